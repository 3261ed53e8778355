/*
 * Modal password prompts built on JOptionPane. Each prompt method first warns about Caps Lock,
 * shows a dialog that blocks until it closes, then returns the typed password as a String, or null
 * when the user cancels or closes the window. The init prompt calls showOptionDialog directly with
 * licence text, an agreement component and, in demo mode, a warning; the other prompts construct a
 * PasswordDialog whose mode selects the message layout and icon. The two setting modes add a
 * confirmation field and re-show the same dialog, clearing both fields, until the entries match or
 * the user cancels.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class PasswordDialog extends JOptionPane {

    /**
     * Created once at class load and placed in a new scroll pane on each init prompt.
     */
    private static final LicenseViewer scrollContent = new LicenseViewer(new Dimension(250, 150));
    private static final Dimension DEFAULT_SIZE = new Dimension(400, 250);
    /**
     * Mode values select the layout in the constructor; any other value makes it throw.
     */
    private static final int MODE_GET_PASSWORD = 0;
    private static final int MODE_CAP_PASSWORD = 1;
    private static final int MODE_GET_TITLED = 2;
    private static final int MODE_SET = 3;
    private static final int MODE_SET_WITH_PARENT = 4;

    /**
     * Does nothing; calling it loads this class, which creates the shared licence viewer used
     * by the init dialog ahead of time.
     */
    public static void warmUp() {
    }

    ////////////////////
    // fields

    private JPasswordField passwordField = null;
    /**
     * Created only in MODE_SET and MODE_SET_WITH_PARENT, so clearFields and confirmPassword
     * require one of those modes.
     */
    private JPasswordField confirmField = null;

    ////////////////////
    // constructors

    private PasswordDialog(int mode) {
        // Used by the reading modes, which ignore the above and below components.
        this(mode, null, null);
    }

    private PasswordDialog(int mode, Component above, Component below) {

        passwordField = new JPasswordField(20);
        // Gives the field keyboard focus when the dialog first displays it.
        passwordField.addAncestorListener(new FocusRequestListener());
        switch (mode) {

            case MODE_GET_PASSWORD:
                setMessage(new Object[]{
                        Toolbox.getString("DIALOG_GET_PASSWORD_LABEL"),
                        passwordField
                });
                setMessageType(QUESTION_MESSAGE);
                setOptionType(OK_CANCEL_OPTION);
                setIcon(Toolbox.getIcon("wrenchSavvy.gif"));
                break;

            // Same layout and icon as MODE_GET_PASSWORD; only the title passed by
            // promptCapPassword differs.
            case MODE_CAP_PASSWORD:
                setMessage(new Object[]{
                        Toolbox.getString("DIALOG_GET_PASSWORD_LABEL"),
                        passwordField
                });
                setMessageType(QUESTION_MESSAGE);
                setOptionType(OK_CANCEL_OPTION);
                setIcon(Toolbox.getIcon("wrenchSavvy.gif"));
                break;

            case MODE_GET_TITLED:
                setMessage(new Object[]{
                        Toolbox.getString("DIALOG_GET_PASSWORD_LABEL"),
                        passwordField
                });
                setMessageType(QUESTION_MESSAGE);
                setOptionType(OK_CANCEL_OPTION);
                setIcon(Toolbox.getIcon("wrench.jpg"));
                break;

            case MODE_SET:
                // Message order is label, password, confirmation label, confirmation field, then
                // the caller's optional component.
                confirmField = new JPasswordField(20);
                setMessage(new Object[]{
                        Toolbox.getString("DIALOG_SET_PASSWORD_LABEL"),
                        passwordField,
                        Toolbox.getString("DIALOG_SET_PASSWORD_CONF"),
                        confirmField,
                        below
                });
                setMessageType(QUESTION_MESSAGE);
                setOptionType(OK_CANCEL_OPTION);
                setIcon(Toolbox.getIcon("wrench.jpg"));
                break;

            case MODE_SET_WITH_PARENT:
                confirmField = new JPasswordField(20);
                // As MODE_SET, with the caller's component placed above the fields.
                setMessage(new Object[]{
                        above,
                        Toolbox.getString("DIALOG_SET_PASSWORD_LABEL"),
                        passwordField,
                        Toolbox.getString("DIALOG_SET_PASSWORD_CONF"),
                        confirmField,
                        below
                });
                setMessageType(QUESTION_MESSAGE);
                setOptionType(OK_CANCEL_OPTION);
                setIcon(Toolbox.getIcon("wrench.jpg"));
                break;

            default:
                throw new RuntimeException("PasswordDialog constructor with invalid type " + mode);

        }

    }

    ////////////////////
    // static methods: dialogues

    public static String promptInitPassword() {
        // The warning comes before any dialog is shown.
        Toolbox.warnCapsLock();

        // Struts give 20 pixels on each outer side and 5 between label and field; the glue takes
        // any leftover width.
        Box passwordPanel = Box.createHorizontalBox();
        passwordPanel.add(Box.createHorizontalStrut(20));
        passwordPanel.add(new JLabel(Toolbox.getString("DIALOG_GET_PASSWORD_LABEL")));
        passwordPanel.add(Box.createHorizontalStrut(5));
        // A local field, because this prompt does not construct a PasswordDialog and so cannot use
        // its instance field.
        JPasswordField passwordField = new JPasswordField(20);
        passwordField.addAncestorListener(new FocusRequestListener());
        passwordPanel.add(passwordField);
        passwordPanel.add(Box.createHorizontalStrut(20));
        passwordPanel.add(Box.createHorizontalGlue());

        // The horizontal bar is disabled, so the licence viewer is fitted to the 400-pixel width
        // and scrolls only vertically.
        JScrollPane licenseScrollPane = new JScrollPane(scrollContent, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        licenseScrollPane.setPreferredSize(new Dimension(400, 200));

        JPanel checkboxPanel = new JPanel();
        checkboxPanel.add(Capabilities.createAgreementComponent());

        // Another notice for when the init password dialogue is used in demo mode.
        Object[] dialogContent;
        // Demo mode puts the warning above the licence; otherwise the dialog starts with the
        // licence.
        if (Capabilities.isDemo()) {
            JTextArea demoField = new JTextArea(Toolbox.getString("DEMO_MODE_WARNING"));
            demoField.setFont(new Font("serif", Font.PLAIN, 14));
            demoField.setForeground(UiUtils.BROWN);
            demoField.setLineWrap(true);
            demoField.setWrapStyleWord(true);
            demoField.setEditable(false);
            JScrollPane demoFieldPane = new JScrollPane(demoField, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            demoFieldPane.setPreferredSize(new Dimension(400, 60));
            dialogContent = new Object[]{demoFieldPane, licenseScrollPane, checkboxPanel, passwordPanel};
        } else {
            dialogContent = new Object[]{licenseScrollPane, checkboxPanel, passwordPanel};
        }

        // showOptionDialog returns the index of the chosen option, 0 for accept and 1 for decline,
        // or CLOSED_OPTION (-1) when the window is closed.
        int answer = JOptionPane.showOptionDialog(
                null,
                dialogContent,
                Toolbox.getString("DIALOG_INIT_PASSWORD_TITLE"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                Toolbox.getIcon("wrenchSavvy.gif"),
                new Object[]{Toolbox.getString("DIALOG_ACCEPT"), Toolbox.getString("DIALOG_DECLINE")},
                Toolbox.getString("DIALOG_ACCEPT"));
        // Only accept returns the password, which is the empty string if nothing was typed.
        if (answer == 0) {
            return new String(passwordField.getPassword());
        } else {
            return null;
        }
    }

    public static String promptPassword() {
        Toolbox.warnCapsLock();
        PasswordDialog panel = new PasswordDialog(MODE_GET_PASSWORD);
        panel.setPreferredSize(DEFAULT_SIZE);

        // The dialog from createDialog is modal, so setVisible blocks until it closes.
        JDialog dialog = panel.createDialog(null, Toolbox.getString("DIALOG_INIT_PASSWORD_TITLE"));
        dialog.setVisible(true);
        // getValue holds the pressed button as an Integer, or null when the window was closed.
        Object answer = panel.getValue();
        if (answer != null && answer.equals(new Integer(OK_OPTION))) {
            return panel.firstPassword();
        } else {
            return null;
        }
    }

    public static String promptCapPassword(Component parent) {
        Toolbox.warnCapsLock();
        PasswordDialog panel = new PasswordDialog(MODE_CAP_PASSWORD);
        panel.setPreferredSize(DEFAULT_SIZE);

        JDialog dialog = panel.createDialog(parent, Toolbox.getString("DIALOG_CAP_PASSWORD_TITLE"));
        dialog.setVisible(true);
        Object answer = panel.getValue();
        if (answer != null && answer.equals(new Integer(OK_OPTION))) {
            return panel.firstPassword();
        } else {
            return null;
        }
    }

    public static String promptPasswordIn(Component parent) {
        return promptPasswordTitled(parent, Toolbox.getString("DIALOG_GET_PASSWORD_TITLE"));
    }

    /**
     * No preferred size is set here, so the dialog takes its content's natural size.
     */
    public static String promptPasswordTitled(Component parent, String title) {
        Toolbox.warnCapsLock();
        PasswordDialog panel = new PasswordDialog(MODE_GET_TITLED);

        JDialog dialog = panel.createDialog(parent, title);
        dialog.setVisible(true);
        Object answer = panel.getValue();
        if (answer != null && answer.equals(new Integer(OK_OPTION))) {
            return panel.firstPassword();
        } else {
            return null;
        }
    }

    public static String promptCheckedPassword(Component parent, String title) throws Exception {
        return promptNewPassword(parent, title, null);
    }

    public static String promptNewPassword(Component parent, String title, Component below) throws Exception {
        Toolbox.warnCapsLock();
        PasswordDialog panel = new PasswordDialog(MODE_SET, null, below);

        JDialog dialog = panel.createDialog(parent, title);
        // The same dialog is shown again on each pass, and its value is read afresh after every
        // close.
        while (true) {
            dialog.setVisible(true);
            Object answer = panel.getValue();
            if (answer == null || !answer.equals(new Integer(OK_OPTION))) {
                return null;
            }
            String first = panel.firstPassword();
            String second = panel.confirmPassword();
            // Matching entries end the loop, including two empty ones, which return the empty
            // string; a mismatch clears both fields and shows the dialog again.
            if (first.equals(second)) {
                return first;
            }
            panel.clearFields();
        }
    }

    public static String promptConfirmedPassword(Component parent, String title, Component above) throws Exception {
        return promptNewPasswordFull(parent, title, above, null);
    }

    public static String promptNewPasswordFull(Component parent, String title, Component above, Component below) throws Exception {
        Toolbox.warnCapsLock();
        PasswordDialog panel = new PasswordDialog(MODE_SET_WITH_PARENT, above, below);

        JDialog dialog = panel.createDialog(parent, title);
        // Same confirm loop as promptNewPassword, with the extra component above the fields.
        while (true) {
            dialog.setVisible(true);
            Object answer = panel.getValue();
            if (answer == null || !answer.equals(new Integer(OK_OPTION))) {
                return null;
            }
            String first = panel.firstPassword();
            String second = panel.confirmPassword();
            if (first.equals(second)) {
                return first;
            }
            panel.clearFields();
        }
    }

    ////////////////////
    // internals

    private void clearFields() {
        passwordField.setText("");
        confirmField.setText("");
        // FocusRequestListener removed itself after the first display, so this is the only focus
        // request before the dialog is shown again.
        passwordField.requestFocus();
    }

    private String firstPassword() {
        // getPassword returns a char array, which is turned into a String for callers.
        return new String(passwordField.getPassword());
    }

    private String confirmPassword() {
        return new String(confirmField.getPassword());
    }



    /**
     * Requests focus the first time its component gets an ancestor, then unregisters so later
     * moves in the hierarchy do not grab focus again.
     */
    private static class FocusRequestListener implements AncestorListener {

        public void ancestorAdded(AncestorEvent event) {
            JComponent component = event.getComponent();
            component.requestFocusInWindow();
            component.removeAncestorListener(this);
        }

        public void ancestorRemoved(AncestorEvent event) {
        }

        public void ancestorMoved(AncestorEvent event) {
        }

    }


}
