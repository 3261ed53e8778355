/*
 * Sends Modbus RTU requests typed by the user over a session passed in by the caller and shows the
 * replies. The function code comes from the first two characters of the combo item and the payload
 * from the data field via Device.parseBytes. Both go to sendRequest, and the returned text is
 * appended to the output area. Continuous mode runs the same send in a loop on a daemon thread,
 * which reads the widgets on the event thread and posts replies back there. Closing the window
 * stops that loop and closes the session.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.SerialPort;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

public class DebugModbusRtuFrame extends JFrame implements ActionListener, ItemListener, Runnable, WindowListener {

    /**
     * Help text appended to the output when the matching function code is picked. Each string ends
     * in a newline and appendText adds another, so a blank line follows it, or two after
     * FC06_HELP.
     */
    private static final String FC03_HELP = "# FC=03 data: <ah> <al> <ch> <cl>\n# -> <sa> <03> <ah> <al> <ch> <cl> <crc> <crc>\n# <- <sa> <03> <bc> <dh> <dl> ... <crc> <crc>\n";
    private static final String FC06_HELP = "# FC=06 data: <ah> <al> <dh> <dl>\n# -> <sa> <06> <ah> <al> <dh> <dl> <crc> <crc>\n# <- <sa> <06> <ah> <al> <dh> <dl> <crc> <crc>\n\n";
    private static final String FC16_HELP = "# FC=16 data: <ah> <al> <ch> <cl> <bc> <dh> <dl> ...\n# -> <sa> <10> <ah> <al> <ch> <cl> <bc> <dh> <dl> ... <crc> <crc>\n# <- <sa> <10> <ah> <al> <ch> <cl> <crc> <crc>\n";

    /**
     * Used for every request, whether from the event thread or from the runner thread, and closed
     * when the window closes.
     */
    private SerialPort.ModbusSession serialPort;

    private JComboBox functionCodeCombo;
    private JTextField dataField;
    private JButton sendButton;
    private JCheckBox continuousCheckBox;
    private JTextArea outputArea;

    /**
     * True while continuous mode is on. The runner checks it before each request, so clearing it
     * stops the loop after the request in progress.
     */
    private boolean running = false;
    private Thread runnerThread = null;

    public DebugModbusRtuFrame(SerialPort.ModbusSession serialPort) throws Exception {
        super("Debug ModbusRTU");
        this.serialPort = serialPort;
        setLocation(20, 30);
        setSize(800, 600);
        setBackground(UiUtils.WHITE_COLOR);
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(this);
        setResizable(false);

        // Initialize components
        functionCodeCombo = new JComboBox(new String[] {"03 Read Holding Registers", "06 Preset Single Register", "16 Preset Multiple Registers"});
        functionCodeCombo.setActionCommand("fc");
        functionCodeCombo.addActionListener(this);

        JLabel dataFieldLabel = new JLabel("Data:", SwingConstants.RIGHT);
        dataField = new JTextField("", 30);
        dataField.setActionCommand("send");
        dataField.addActionListener(this);

        sendButton = new JButton("Send");
        getRootPane().setDefaultButton(sendButton);
        sendButton.setActionCommand("send");
        sendButton.addActionListener(this);

        continuousCheckBox = new JCheckBox("Continuous");
        continuousCheckBox.addItemListener(this);

        outputArea = new JTextArea();
        outputArea.setFont(new Font("monospaced", Font.PLAIN, 14));
        outputArea.setEditable(false);
        JScrollPane sp = new JScrollPane(outputArea);

        // Install clear key combination
        Container c = getContentPane();
        JComponent jc = (JComponent)c;
        // Registered with WHEN_IN_FOCUSED_WINDOW, so the K shortcut clears the output whichever
        // child has focus. It reaches actionPerformed as the clear command.
        jc.registerKeyboardAction(this, "clear", KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Lay out components (we're using an absolute layout)
        c.setLayout(null);
        functionCodeCombo.setBounds(5, 5, 220, 28);
        c.add(functionCodeCombo);
        dataFieldLabel.setBounds(230, 5, 40, 28);
        c.add(dataFieldLabel);
        dataField.setBounds(280, 5, 300, 28);
        c.add(dataField);
        sendButton.setBounds(590, 5, 80, 28);
        c.add(sendButton);
        continuousCheckBox.setBounds(680, 5, 110, 28);
        c.add(continuousCheckBox);
        sp.setBounds(5, 35, 790, 540);
        c.add(sp);

        // Post help
        appendText(FC03_HELP);

        setVisible(true);
    }

    /**
     * Moving the caret to the end first makes replaceSelection insert after all existing output
     * rather than wherever the user clicked.
     */
    public void appendText(String s) {
        Document d = outputArea.getDocument();
        outputArea.setCaretPosition(d.getLength());
        outputArea.replaceSelection(s + "\n");
    }

    //-------------------
    // Widget listeners
    //-------------------

    public void actionPerformed(ActionEvent e) {
        try {
            String cmd = e.getActionCommand();
            if (cmd.equals("send")) {
                byte[] data = Device.parseBytes(dataField.getText());
                // The code is read as a decimal number from the first two characters of the item,
                // so "16 Preset Multiple Registers" gives 16, which equals 0x10.
                int fc = Integer.parseInt(((String)functionCodeCombo.getSelectedItem()).substring(0, 2));
                try {
                    String resp = serialPort.sendRequest(fc, data);
                    appendText(resp);
                } catch (Exception ex) {
                    Toolbox.showException(ex);
                }
            } else if (cmd.equals("fc")) {
                int fc = Integer.parseInt(((String)functionCodeCombo.getSelectedItem()).substring(0, 2));
                // The cases use hex literals that match the decimal values parsed above: 03, 06
                // and 16 become 0x03, 0x06 and 0x10.
                switch(fc) {
                case 0x03:
                    appendText(FC03_HELP);
                    break;
                case 0x06:
                    appendText(FC06_HELP);
                    break;
                case 0x10:
                    appendText(FC16_HELP);
                    break;
                }
            } else if (cmd.equals("clear")) {
                Document d = outputArea.getDocument();
                d.remove(0, d.getLength());
            } else {
                throw new RuntimeException("unhandled Action command in DebugModbusRTU: " + cmd);
            }
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    /**
     * Ticking or clearing the box, by the user or by setContinuous itself, routes back into
     * setContinuous.
     */
    public void itemStateChanged(ItemEvent e) {
        setContinuous(continuousCheckBox.isSelected());
    }

    // Turn continuous mode on/off
    public void setContinuous(boolean continuous) {
        // Acting only on a change keeps the re-entrant call harmless. setSelected below fires
        // itemStateChanged again, but by then running already equals the requested value.
        if (continuous != running) {
            running = continuous;
            continuousCheckBox.setSelected(running);
            // The manual send controls are disabled while the runner is sending, so requests come
            // from one thread at a time.
            functionCodeCombo.setEnabled(!running);
            dataField.setEnabled(!running);
            sendButton.setEnabled(!running);
            if (running) {
                runnerThread = new Thread(this);
                runnerThread.setName("ModbusRTU runner");
                runnerThread.setDaemon(true);
                runnerThread.start();
            } else {
                // The thread is not interrupted; it ends by itself when it next sees running
                // false.
                runnerThread = null;
            }
        }
    }

    //-------------------
    // Thread based runner
    //-------------------

    public void run() {
        while (running) {
            try {
                final String[] input = new String[2];
                // The thread waits while the widget values are read on the event thread, so each
                // request uses the field contents at that moment.
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        input[0] = dataField.getText();
                        input[1] = (String)functionCodeCombo.getSelectedItem();
                    }
                });
                byte[] data = Device.parseBytes(input[0]);
                int fc = Integer.parseInt(input[1].substring(0, 2));
                // The request runs on this thread, which keeps it off the event thread. The reply
                // is then handed back to the event thread for display.
                final String resp = serialPort.sendRequest(fc, data);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        appendText(resp);
                    }
                });
            } catch (Exception ex) {
                // On any failure the error is shown and continuous mode is switched off on the
                // event thread, which also clears the box and re-enables the controls. The loop
                // then exits at once.
                Toolbox.showException(ex);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setContinuous(false);
                    }
                });
                break;
            }
        }
    }

    //-------------------
    // WindowListener implementation
    //-------------------

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * With dispose on close this runs when the frame goes away. Clearing running lets a runner
     * thread finish, and a failure while closing the session is only logged.
     */
    public void windowClosed(WindowEvent e) {
        running = false;
        runnerThread = null;
        try {
            serialPort.close();
        } catch (Exception ex) {
            Toolbox.logException(ex);
        }
    }
}
