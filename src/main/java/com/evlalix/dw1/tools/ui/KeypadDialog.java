package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

/**
 * An on-screen numeric keypad (for touch screens). The keys edit the text of
 * the listener's entry field; Enter applies the text and closes the keypad.
 */
public class KeypadDialog extends JDialog implements ActionListener {

    /** The field the keypad types into. */
    public interface KeypadListener {
        /** Appends the typed characters. */
        void appendText(String text);
        /** Empties the field. */
        void clearText();
        /** Puts a minus sign in front, or takes it away. */
        void toggleSign();
        /** Applies the text; the flag tells whether the editor should close afterwards. */
        void commitText(boolean close);
    }

    private static final Dimension KEY_SIZE = new Dimension(56, 48);
    private static final int DIGIT_COUNT = 10;

    private final KeypadListener listener;

    public KeypadDialog(KeypadListener listener, Point location) {
        this.listener = listener;
        setTitle(Toolbox.getString("TTT_KEYPAD"));
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setBackground(UiUtils.HEADER_BACKGROUND);

        JButton[] digits = new JButton[DIGIT_COUNT];
        for (int i = 0; i < DIGIT_COUNT; i++) {
            digits[i] = createKey(Integer.toString(i), Integer.toString(i));
        }
        JButton point = createKey(".", ".");
        JButton sign = createKey("\u00B1", "s");
        JButton enter = new JButton(Toolbox.getIcon("Enter.gif"));
        enter.setActionCommand("e");
        enter.addActionListener(this);
        JButton cancel = new JButton(Toolbox.getIcon("Cancel.gif"));
        cancel.setActionCommand("c");
        cancel.addActionListener(this);

        // the same layout as the keypad of the panel setter dialog
        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.fill = GridBagConstraints.BOTH;
        g.insets = new Insets(2, 2, 2, 2);
        int[][] rows = {{7, 8, 9}, {4, 5, 6}, {1, 2, 3}};
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < 3; c++) {
                g.gridy = r;
                g.gridx = c;
                pane.add(digits[rows[r][c]], g);
            }
        }
        g.gridy = 3;
        g.gridx = 0; pane.add(sign, g);
        g.gridx = 1; pane.add(digits[0], g);
        g.gridx = 2; pane.add(point, g);
        g.gridy = 4;
        g.gridx = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        pane.add(cancel, g);
        g.gridx = 1; g.gridwidth = 2;
        pane.add(enter, g);
        getRootPane().setDefaultButton(enter);

        pack();
        if (location != null) {
            setLocation(location);
        }
        setVisible(true);
    }

    private JButton createKey(String label, String command) {
        JButton key = new JButton(label);
        key.setPreferredSize(KEY_SIZE);
        key.setActionCommand(command);
        key.addActionListener(this);
        return key;
    }

    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();
        if (cmd.equals("e")) {
            dispose();
            listener.commitText(Toolbox.shouldAutoClose(event));
        }
        else if (cmd.equals("c")) {
            listener.clearText();
        }
        else if (cmd.equals("s")) {
            listener.toggleSign();
        }
        else {
            listener.appendText(cmd);
        }
    }
}
