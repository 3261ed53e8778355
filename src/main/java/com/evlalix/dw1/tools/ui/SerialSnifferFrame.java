/*
 * Opens a fixed-size window showing bytes read from a SerialPort.Connection as two-digit hex
 * values, using a daemon thread started by the constructor. The thread polls the port while the
 * runner field is non-null. Closing the window clears runner, the loop ends, and the thread closes
 * the port. A read error also clears runner and ends the loop. The shortcut-K key clears the text
 * through actionPerformed.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.SerialPort;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.text.Document;

/**
 * Serial port "sniffer" window -- displays anything received on the serial
 * port.
 */
public class SerialSnifferFrame extends JFrame implements ActionListener, Runnable, WindowListener {

	private SerialPort.Connection port;
	private JTextArea outputArea;
	/**
	 * Holds the reader thread and also serves as its run flag; setting it to null stops the read
	 * loop.
	 */
	private Thread runner = null;

	public SerialSnifferFrame(final SerialPort.Connection p) {
		super("Serial \"Sniffer\"");
		port = p;

		// Create GUI contents
		setLocation(20, 30);
		setSize(800, 600);
		setBackground(UiUtils.PANEL_BACKGROUND);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(this);
		setResizable(false);

		outputArea = new JTextArea();
		outputArea.setFont(new Font("monospaced", Font.PLAIN, 14));
		outputArea.setEditable(false);
		outputArea.setLineWrap(true);
		outputArea.setWrapStyleWord(true);
		outputArea.append("# cmd-K to clear\n");

		final JScrollPane scrollPane = new JScrollPane(outputArea);

		// The "clear" keystroke is registered WHEN_IN_FOCUSED_WINDOW, so it works even when the
		// text area lacks focus; KeyModifiers.SHORTCUT_MASK supplies the modifier.
		final Container contentCanvas = getContentPane();
		((JComponent) contentCanvas).registerKeyboardAction(this, "clear", KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyModifiers.SHORTCUT_MASK),
				JComponent.WHEN_IN_FOCUSED_WINDOW);

		contentCanvas.setLayout(null);

		scrollPane.setBounds(5, 5, 790, 570);
		contentCanvas.add(scrollPane);

		// Start update thread and display
		runner = new Thread(this);
		runner.setName("Serial Debugger runner");
		runner.setDaemon(true);
		// The reader starts before the window is shown, so early bytes are appended as soon as
		// they arrive.
		runner.start();
		setVisible(true);

	}

	public void run() {
		try {
			final byte[] buf = new byte[16];

			// The 100 ms timeout makes read return regularly, so the loop can notice runner
			// cleared by windowClosed even when no data comes in.
			port.setReadTimeout(100);

			while (runner != null) {
				try {
					final int l = port.read(buf);
					// A count of 0 means the timeout passed with no data. Each byte is masked to
					// 0-255 and padded to two digits, so -1 prints "ff" and 10 prints "0a".
					if (l != 0) {
						final StringBuffer b = new StringBuffer();

						for (int i = 0; i < l; i++) {
							final String s = Integer.toHexString(buf[i] & 0xff);
							if (s.length() == 1) {
								b.append("0");
							}
							b.append(s);
							b.append(" ");
						}

						outputArea.append(b.toString());
					}
				} catch (final Exception e) {
					Toolbox.logException(e);
					runner = null;
				}
			}

			// Reached once the loop ends for either reason, so the port is closed by this thread
			// and not by the window.
			port.close();

		} catch (final Exception e) {
			Toolbox.showException(e);
		}
	}

	/**
	 * Handles only the "clear" command by deleting the whole document; any other command is logged
	 * as an error.
	 */
	public void actionPerformed(final ActionEvent ev) {
		try {
			final String op = ev.getActionCommand();
			if (op.equals("clear")) {
				final Document d = outputArea.getDocument();
				d.remove(0, d.getLength());
			} else {
				throw new RuntimeException("unhandled Action command in DebugSerial: " + op);
			}
		} catch (final Exception e) {
			Toolbox.logException(e);
		}
	}

	public void windowActivated(final WindowEvent e) {
	}

	public void windowClosing(final WindowEvent e) {
	}

	public void windowDeactivated(final WindowEvent e) {
	}

	public void windowDeiconified(final WindowEvent e) {
	}

	public void windowIconified(final WindowEvent e) {
	}

	public void windowOpened(final WindowEvent e) {
	}

	/**
	 * Called after DISPOSE_ON_CLOSE disposes the window; clearing runner ends the read loop within
	 * one read timeout.
	 */
	public void windowClosed(final WindowEvent e) {
		runner = null;

	}

}
