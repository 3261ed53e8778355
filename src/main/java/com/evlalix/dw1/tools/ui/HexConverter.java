/*
 * A single always-on-top window that reads a decimal number and shows it as sixteen upper-case hex
 * digits in four space-separated groups. showWindow creates the only instance on first use and
 * reuses it afterwards. The window's position is read from Toolbox.prefs when it is built and
 * stored there again by savePosition. Pressing Enter in the field and clicking the button both
 * send the "convert" command to actionPerformed.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HexConverter extends JFrame implements ActionListener {

    private JTextField inputField;

    private JLabel outputLabel;

    private JButton convertButton;

    /**
     * Null until the first showWindow call, then reused by every later call.
     */
    private static HexConverter instance = null;

    /**
     * Private, so instances come only through showWindow.
     */
    private HexConverter() {
        super(Toolbox.getString("TITLE_HEX_CONVERTER"));
        setSize(210, 130);
        setBackground(UiUtils.WHITE_COLOR);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
        setAlwaysOnTop(true);

        inputField = new JTextField("", 24);
        // Uses the same command as the button, so pressing Enter in the field converts as well.
        inputField.setActionCommand("convert");
        inputField.addActionListener(this);

        outputLabel = new JLabel();

        convertButton = new JButton(Toolbox.getString("TITLE_CONVERT"));
        getRootPane().setDefaultButton(convertButton); // convert button is default
        convertButton.setActionCommand("convert");
        convertButton.addActionListener(this); 

        Container contentPane = getContentPane();
        contentPane.setLayout(null);

        inputField.setBounds(5, 5, 200, 28);
        contentPane.add(inputField);

        outputLabel.setBounds(5, 40, 200, 28);
        outputLabel.setBorder(BorderFactory.createEtchedBorder());
        contentPane.add(outputLabel);

        convertButton.setBounds(85, 75, 120, 28);
        contentPane.add(convertButton);

        // Defaults to (20, 30) when no position has been saved yet.
        setLocation(
                Toolbox.prefs.getInt("HexConverter-x", 20),
                Toolbox.prefs.getInt("HexConverter-y", 30));
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            String command = evt.getActionCommand();
            if (command.equals("convert")) {
                long number = 0;
                try {
                    // Long.parseLong reads only signed decimal, so input such as "0x10", "abc" or
                    // an empty field is shown as zero.
                    number = Long.parseLong(inputField.getText());
                }
                catch (NumberFormatException nfe) {
                    // let it be zero
                }
                outputLabel.setText(formatHex(number));
            }
            else {
                throw new RuntimeException("unhandled Action command in HexConverter: " + command);
            }
        }
        catch (Exception exc) {
            // Any other failure is shown through Toolbox.showException instead of escaping the
            // event handler.
            Toolbox.showException(exc);
        }
    }

    // upper-case hex digits, zero-padded, in groups of four separated by spaces
    private String formatHex(long number) {
        // Long.toHexString gives the two's-complement digits without leading zeros, at most 16 of
        // them, so -1 becomes sixteen F's.
        char[] in = Long.toHexString(number).toUpperCase().toCharArray();
        // The 20 slots hold 16 digits plus 4 spaces, at indices 0, 5, 10 and 15, so the result
        // always begins with a space.
        char[] out = new char[20];

        // Digits are copied from the right, and slots left over on the left are padded with '0'.
        // For example, 255 gives " 0000 0000 0000 00FF".
        for (int o = 19, i = in.length-1; o >= 0; o--) {
            if (o % 5 == 0) {
                out[o] = ' ';
            }
            else {
                if (i >= 0) {
                    out[o] = in[i--];
                }
                else {
                    out[o] = '0';
                }
            }
        }
        return new String(out);
    }

    /**
     * The body is empty, so a call has no effect beyond loading and initializing the class on
     * first use.
     */
    public static void doNothing() {
    }

    public static void showWindow() {
        if (instance == null) {
            instance = new HexConverter();
        }
        instance.setVisible(true);
    }

    public static void hideWindow() {
        instance.setVisible(false);
    }

    /**
     * Does nothing if the window has never been shown.
     */
    public static void savePosition() {
        if (instance != null) {
            Toolbox.prefs.putInt("HexConverter-x", instance.getX());
            Toolbox.prefs.putInt("HexConverter-y", instance.getY());
        }
    }
}
