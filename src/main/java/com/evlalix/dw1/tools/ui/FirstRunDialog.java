/*
 * Runs the first-start password setup as a modal dialog and reports whether the user accepted it.
 * runFirstRun warns about caps lock and constructs the dialog; because the constructor makes the
 * dialog modal and calls setVisible(true), construction blocks until actionPerformed disposes it,
 * and only then is the static accepted flag returned. A logo sits above a scroll pane holding
 * SetupPanel, which stacks a demo panel, intro and demo texts, a license viewer, the password
 * header and text, five password fields and Cancel/Accept buttons. Accept saves the passwords only
 * when the admin password and its confirmation match.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.WindowConstants;

/**
 * Modal dialog shown on first run, where the access passwords are set up
 *
 */
public class FirstRunDialog extends JDialog implements ActionListener {

    /**
     * Width in columns of each of the five password fields.
     */
    public static final int fieldColumns = 20;
    private static final Color headerColor = Color.RED;
    private static final Color introColor = Color.BLUE;
    private static final Font headerFont = new Font("sansserif", Font.BOLD, 16);
    private static final Font labelFont = new Font("serif", Font.PLAIN, 14);
    private static final Color labelColor = Color.black;
    private static final Font descriptionFont = labelFont;
    /**
     * Static result that runFirstRun reads after the modal dialog closes; actionPerformed sets it
     * on accept, on mismatch and on cancel.
     */
    private static boolean accepted = false;
    
        /**
         * Returns true only if Accept was pressed with matching admin entries and the credentials
         * were saved; throws if the usable screen is smaller than 600x400.
         */
        public static boolean runFirstRun() throws Exception {
        Toolbox.warnCapsLock();
        // The constructor does not return until the dialog is disposed, so the instance is not
        // used afterwards; accepted carries the result.
        FirstRunDialog dialog = new FirstRunDialog();
        return accepted;
    }
    
    /**
     * Created in SetupPanel's constructor and read in actionPerformed on accept.
     */
    private JPasswordField adminPasswordField;
    private JPasswordField adminConfirmField;
    private JPasswordField engineerPasswordField;
    private JPasswordField operatePasswordField;
    private JPasswordField viewPasswordField;
        
    private FirstRunDialog() throws Exception {
        setModal(true);
        setResizable(false);
        // The title-bar close does nothing, so only the Cancel and Accept buttons can end the
        // modal wait.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        setTitle(Toolbox.getString("FIRST_RUN"));

        // Usable screen area, which excludes areas such as task bars; an area smaller than 600x400
        // aborts with an error.
        Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (r.width < 600 || r.height < 400)
            throw new Exception(Toolbox.getString("ERROR_SCREEN_TOO_SMALL"));
        // A wider screen gets a dialog 600 pixels wide, centred horizontally: a width of 1440
        // gives x = (1440 - 600) / 2 = 420. A screen exactly 600 wide keeps its own x.
        if (r.width > 600) {
            r.x = (r.width - 600)/2;
            r.width = 600;
        }
        // Leaves 10 pixels above and below the dialog: a height of 900 at y 0 becomes 880 at y 10.
        r.height -= 20;
        r.y += 10;
        setBounds(r);
        // From here r describes the content area in its own coordinates: origin (0,0), 6 pixels
        // narrower except on Mac, and 22 pixels shorter than the dialog bounds.
        r.x = 0;
        r.y = 0;
        r.width -= Toolbox.isMac() ? 0 : 6;
        r.height -= 22;
        
        // Now we have the client area, nibble away at it.
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setBackground(UiUtils.WHITE_COLOR);
        contentPane.setOpaque(true);
        // Null layout: the logo and the scroll pane are positioned only by their setBounds calls.
        contentPane.setLayout(null);
        
        JLabel logoLabel = new JLabel(Toolbox.getIcon("logotype-savvy.jpg"));
        // The logo is 128 pixels tall at y 10, so the scroll pane starting at y 150 clears it.
        logoLabel.setBounds(r.x + 20, r.y + 10, 600, 128);
        contentPane.add(logoLabel);
        
        SetupPanel setupPanel = new SetupPanel();
        // No horizontal scroll bar is needed because SetupPanel tracks the viewport width, so its
        // wrapping text areas wrap to the visible width.
        JScrollPane spane = new JScrollPane(setupPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Fills the rest of the client area with 10-pixel margins: a client area 594 by 858 gives
        // a pane 574 wide and 698 tall.
        spane.setBounds(r.x + 10, r.y + 150, r.width - 20, r.height - 160);
        spane.setBorder(BorderFactory.createEtchedBorder());
        contentPane.add(spane);
        // Because the dialog is modal, this call blocks until actionPerformed calls dispose.
        setVisible(true);
    }
    
    /**
     * Scrollable content of the dialog. Its constructor builds the password grid as a separate
     * panel, then places every row using one GridBagConstraints object that is changed between
     * adds, so each add uses whatever values were set last.
     */
    private class SetupPanel extends JPanel implements Scrollable {
        SetupPanel() {
            int vspace = 5;
            int hspace = 20;
            setBackground(UiUtils.WHITE_COLOR);
            setOpaque(true);
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            // gridy stays RELATIVE for the password grid while gridx alternates between 0 and 1,
            // giving one label and field row per pair of adds.
            gbc.gridy = GridBagConstraints.RELATIVE;
            gbc.insets.top = vspace;
            gbc.insets.bottom = vspace;
            
            JLabel label;
            
            //First, let's make a panel for the password fields
            JPanel outputPanel = new JPanel(new GridBagLayout());
            outputPanel.setBackground(UiUtils.WHITE_COLOR);
            outputPanel.setOpaque(true);
            // Every password row repeats one pattern: a label in column 0, anchored east with an
            // hspace gap on its right, then a field in column 1, centred with no right inset. The
            // right inset must be reset before each field, or the gap carries over.
            gbc.gridx = 0;
            gbc.insets.right = hspace;
            gbc.anchor = GridBagConstraints.EAST;
            label = new JLabel(Toolbox.getString("LABEL_ADMIN"));
            label.setFont(labelFont);
            label.setForeground(labelColor);
            label.setHorizontalAlignment(JLabel.RIGHT);
            outputPanel.add(label, gbc);
            gbc.gridx = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            adminPasswordField = new JPasswordField(fieldColumns);
            outputPanel.add(adminPasswordField, gbc);
            
            gbc.gridx = 0;
            gbc.insets.right = hspace;
            gbc.anchor = GridBagConstraints.EAST;
            label = new JLabel(Toolbox.getString("LABEL_ADMIN_CONFIRM"));
            label.setFont(labelFont);
            label.setForeground(labelColor);
            label.setHorizontalAlignment(JLabel.RIGHT);
            outputPanel.add(label, gbc);
            gbc.gridx = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            adminConfirmField = new JPasswordField(fieldColumns);
            outputPanel.add(adminConfirmField, gbc);
            
            gbc.gridx = 0;
            gbc.insets.right = hspace;
            gbc.anchor = GridBagConstraints.EAST;
            label = new JLabel(Toolbox.getString("LABEL_ENGINEER"));
            label.setFont(labelFont);
            label.setForeground(labelColor);
            label.setHorizontalAlignment(JLabel.RIGHT);
            outputPanel.add(label, gbc);
            gbc.gridx = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            engineerPasswordField = new JPasswordField(fieldColumns);
            outputPanel.add(engineerPasswordField, gbc);
            
            gbc.gridx = 0;
            gbc.insets.right = hspace;
            gbc.anchor = GridBagConstraints.EAST;
            label = new JLabel(Toolbox.getString("LABEL_OPERATE"));
            label.setFont(labelFont);
            label.setForeground(labelColor);
            label.setHorizontalAlignment(JLabel.RIGHT);
            outputPanel.add(label, gbc);
            gbc.gridx = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            operatePasswordField = new JPasswordField(fieldColumns);
            outputPanel.add(operatePasswordField, gbc);

            gbc.gridx = 0;
            gbc.insets.right = hspace;
            gbc.anchor = GridBagConstraints.EAST;
            label = new JLabel(Toolbox.getString("LABEL_VIEW"));
            label.setFont(labelFont);
            label.setForeground(labelColor);
            label.setHorizontalAlignment(JLabel.RIGHT);
            outputPanel.add(label, gbc);
            gbc.gridx = 1;
            gbc.insets.right = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            viewPasswordField = new JPasswordField(fieldColumns);
            outputPanel.add(viewPasswordField, gbc);            
            
            //Demo panel
            gbc.gridx = 0;
            // From here the same constraints serve SetupPanel itself: each row spans both columns
            // and fills horizontally, so the wrapping text areas take the full width minus their
            // side insets.
            gbc.weightx = 1.0;
            gbc.gridwidth = 2;  // Spans two columns
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets.top = 20;
            gbc.insets.bottom = 20;
            gbc.insets.left = 0;
            gbc.insets.right = 0;
            
            // The default FlowLayout of a plain JPanel centres the demo panel at its preferred
            // size instead of stretching it to the row width.
            JPanel centerit = new JPanel();
            centerit.setBackground(UiUtils.WHITE_COLOR);
            JPanel demoPanel = Capabilities.buildPanel();
            demoPanel.setBackground(UiUtils.WHITE_COLOR);
            centerit.add(demoPanel);
            
            // An explicit gridy replaces RELATIVE from here on, fixing each item's row: 0 demo
            // panel, 1 intro, 2 demo text, 3 license, 4 header, 5 description, 6 password grid, 7
            // buttons.
            gbc.gridy = 0;
            add(centerit, gbc);
            
            //Description panel
            JTextArea text = new JTextArea(Toolbox.getString("INTRO_TEXT"));
            text.setFont(labelFont);
            text.setForeground(introColor);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            gbc.gridy = 1;
            // 40-pixel side margins for the text rows; they also apply to row 2 because gbc is not
            // reset in between.
            gbc.insets.left = 40;
            gbc.insets.right = 40;
            add(text, gbc);
            
            text = new JTextArea(Toolbox.getString("DEMO_TEXT"));
            text.setFont(labelFont);
            text.setForeground(UiUtils.BROWN);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            gbc.gridy = 2;
            add(text, gbc);
            
            // The license viewer is built with a 300x400 size and gets narrower 10-pixel side
            // insets.
            final Dimension sizeOfST = new Dimension(300,400);
            LicenseViewer v = new LicenseViewer(sizeOfST);
            gbc.gridy = 3;
            gbc.insets.left = 10;
            gbc.insets.right = 10;
            add(v, gbc);
            
            // Now, put back the margins for the rest of the objects
            gbc.insets.left = 40;
            gbc.insets.right = 40;
            gbc.insets.bottom = 10;
            
            //Password page
            label = new JLabel(Toolbox.getString("PASSWORD_HEADER"));
            label.setFont(headerFont);
            label.setForeground(headerColor);
            label.setHorizontalAlignment(JLabel.CENTER);
            gbc.gridy = 4;
            add(label, gbc);
            // Raised after the header is added, so the larger bottom gap applies only to the
            // description and password grid rows.
            gbc.insets.bottom = 20;
            
            text = new JTextArea(Toolbox.getString("PASSWORD_DESCRIPTION"));
            text.setFont(descriptionFont);
            text.setForeground(introColor);
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            gbc.gridy = 5;
            add(text, gbc);
            
            gbc.gridy = 6;
            add(outputPanel, gbc);
            
            //Bottom buttons
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridy = 7;
            
            JButton cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
            cancelButton.setActionCommand("cancel");
            // Both buttons report to the enclosing dialog's actionPerformed through their "cancel"
            // and "accept" commands.
            cancelButton.addActionListener(FirstRunDialog.this);
            cancelButton.setBackground(UiUtils.WHITE_COLOR);
            gbc.gridx = 0;
            add(cancelButton, gbc);
            
            JButton acceptButton = new JButton(Toolbox.getString("BUTTON_ACCEPT"));
            acceptButton.setActionCommand("accept");
            acceptButton.addActionListener(FirstRunDialog.this);
            acceptButton.setBackground(UiUtils.WHITE_COLOR);
            gbc.gridx = 1;
            add(acceptButton, gbc);
            
        }
        
        /**
         * Fixed scroll steps whatever the orientation or direction: 20 pixels per unit step and
         * 350 per block step.
         */
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 350;
        }
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
        /**
         * Tracking the viewport width but not its height keeps the content as wide as the visible
         * area and allows only vertical scrolling.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }
    }

    /**
     * Handles the two button commands; any other command is ignored.
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        
        if (cmd.equals("accept")) {
            String admin = new String(adminPasswordField.getPassword());
            String confirm = new String(adminConfirmField.getPassword());
            // Only the admin entry is confirmed; the other three are saved as typed. Two empty
            // admin fields count as a match. On a mismatch the dialog stays open so the user can
            // retype.
            if (admin.equals(confirm)) {
                // Passwords are passed in the order admin, engineer, operate, view; if this call
                // throws, the dialog is not disposed and accepted keeps its previous value.
                Capabilities.saveCredentials(admin, new String(engineerPasswordField.getPassword()),
                                        new String(operatePasswordField.getPassword()), new String(viewPasswordField.getPassword()));

                // Set before dispose so runFirstRun reads the result once its blocking constructor
                // returns.
                accepted = true;
                dispose();                
            } else {
                accepted = false;
                Toolbox.showInfo(Toolbox.getString("PASSWORD_MISMATCH"), this);
            }
        }
        else if (cmd.equals("cancel")) {
            // Cancel always closes the dialog with accepted false.
            accepted = false;
            dispose();
        }
    }
}
