/*
 * Shows a fixed-size window that logs encoder events read from a serial connection. The
 * constructor builds a read-only text area and starts a daemon thread running run, which reads
 * 10-byte packets, labels each by its last byte and appends one timestamped hex line per packet.
 * monitorThread doubles as the loop's run flag: windowClosed sets it to null, and the loop sees
 * this between reads, exits and closes the port. The shortcut-K key stroke sends "clear" to
 * actionPerformed, which empties the text area.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.SerialPort;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.text.Document;

public class EncoderMonitorFrame extends JFrame implements ActionListener, Runnable, WindowListener {
    
    /**
     * Only the monitor thread reads from this connection, and that thread closes it when its loop
     * ends.
     */
    private SerialPort.Connection serialPort;
    private JTextArea outputArea;
    /**
     * Non-null while monitoring should continue; the monitor thread tests it before each read, and
     * windowClosed clears it.
     */
    private Thread monitorThread = null;
    /**
     * Bytes per packet; a read that returns fewer bytes is ignored, and index 9, the last byte,
     * holds the event code.
     */
    private static final int PACKET_SIZE = 10;
    /**
     * Shared by every frame through timestamp; the pattern gives month-day-year and 12-hour time
     * with milliseconds and an AM/PM marker.
     */
    private static DateFormat timestampFormat = new SimpleDateFormat("MM-dd-yy hh:mm:ss.SSS a");
    
    public EncoderMonitorFrame(SerialPort.Connection port) {
        super("Remote Encoder Monitor");
        this.serialPort = port;
        setLocation(20,30);
        setSize(800,600);
        setBackground(UiUtils.WHITE_COLOR);
        // DISPOSE_ON_CLOSE makes closing the window fire windowClosed, which is what stops the
        // monitor thread.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(this);
        setResizable(false);
        
        outputArea = new JTextArea();
        outputArea.setFont(new Font("monospaced", Font.PLAIN, 14));
        outputArea.setEditable(false);
        outputArea.setLineWrap(true);
        outputArea.append("# cmd-K to clear\n\n");
        JScrollPane scrollPane = new JScrollPane(outputArea);
        Container pane = getContentPane();
        ((JComponent)pane).registerKeyboardAction(this, "clear", KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Null layout: the scroll pane is placed only by absolute bounds, 790x570 at (5,5), inside
        // the 800x600 frame, which cannot be resized.
        pane.setLayout(null);
        scrollPane.setBounds(5, 5, 790, 570);
        pane.add(scrollPane);

        monitorThread = new Thread(this);
        monitorThread.setName("Remote Encoder Monitor runner");
        monitorThread.setDaemon(true);
        monitorThread.start();
        setVisible(true);
    }
    
    public void run() {
        byte[] packet = new byte[PACKET_SIZE];
        try {
            // Set once before the loop; monitorThread is rechecked only when a read call returns,
            // so this timeout affects how soon closing the window stops the thread.
            serialPort.setReadTimeout(1000);
            while(monitorThread != null) {
                int bytesRead;
                // Only a read that fills all 10 bytes is decoded; a short read is dropped, and the
                // next read again fills the buffer from offset 0.
                if((bytesRead = serialPort.read(packet, 0, PACKET_SIZE)) == PACKET_SIZE) {
                    // Codes 1-3 belong to encoder 1 and 5-7 to encoder 2 (Z, Y+, Y-); any other
                    // code, such as 0 or 4, prints nothing. Example: when byte 9 is 6, the line is
                    // the timestamp, " ENC2 Y+ " and the hex of all 10 bytes.
                    switch(packet[9]) {
                        case 1:
                            outputArea.append(timestamp());
                            outputArea.append(" ENC1 Z  ");
                            outputArea.append(Device.toHex(packet));
                            outputArea.append("\n");
                            break;
                        case 2:
                            outputArea.append(timestamp());
                            outputArea.append(" ENC1 Y+ ");
                            outputArea.append(Device.toHex(packet));
                            outputArea.append("\n");
                            break;
                        case 3:
                            outputArea.append(timestamp());
                            outputArea.append(" ENC1 Y- ");
                            outputArea.append(Device.toHex(packet));
                            outputArea.append("\n");
                            break;
                        case 5:
                            outputArea.append(timestamp());
                            outputArea.append(" ENC2 Z  ");
                            outputArea.append(Device.toHex(packet));
                            outputArea.append("\n");
                            break;
                        case 6:
                            outputArea.append(timestamp());
                            outputArea.append(" ENC2 Y+ ");
                            outputArea.append(Device.toHex(packet));
                            outputArea.append("\n");
                            break;
                        case 7:
                            outputArea.append(timestamp());
                            outputArea.append(" ENC2 Y- ");
                            outputArea.append(Device.toHex(packet));
                            outputArea.append("\n");
                            break;
                    }
                }
            }
            // Reached only when the loop ends because monitorThread is null; an exception from a
            // read skips this and is only logged.
            serialPort.close();
        } catch(Exception e) {
            Toolbox.logException(e);
        }
    }

    /**
     * Any command other than "clear" raises an exception, which is shown to the user instead of
     * being propagated.
     */
    public void actionPerformed(ActionEvent evt) {
        try {
            String cmd = evt.getActionCommand();
            if (cmd.equals("clear")) {
                Document doc = outputArea.getDocument();
                // Deletes the whole document, including the hint line added at construction.
                doc.remove(0, doc.getLength());
            }
            else {
                throw new RuntimeException("unhandled Action command in DebugEncoderSniffer: " + cmd);
            }
        }
        catch (Exception e) {
            Toolbox.showException(e);
        }
    }

    public void windowActivated(WindowEvent evt) {}
    public void windowClosing(WindowEvent evt) {}
    public void windowDeactivated(WindowEvent evt) {}
    public void windowDeiconified(WindowEvent evt) {}
    public void windowIconified(WindowEvent evt) {}
    public void windowOpened(WindowEvent evt) {}
    /**
     * Clearing the field ends the monitor loop at its next check; a read already in progress is
     * not interrupted.
     */
    public void windowClosed(WindowEvent evt) {
        monitorThread = null;
    }

    public static String timestamp() {
        return timestampFormat.format(new Date());
    }
}
