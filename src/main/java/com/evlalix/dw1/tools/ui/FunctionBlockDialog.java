/*
 * A modal dialog for choosing a function block definition by category, previewing its symbol and
 * HTML description, and adding it to the editor either at an automatically chosen address or at
 * one the user types. The combo box holds the categories from editor.createBlock(true), and
 * picking one swaps the list model. Selecting a list entry refreshes the preview, the info pane,
 * the info button and whether OK is enabled. On OK a FunctionBlock is built and added, and when a
 * graphic point was supplied its location is stored in the device's user data and written back.
 * The constructor ends with setVisible(true), so for this modal dialog it returns only after the
 * dialog is closed.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FunctionBlockDialog extends JDialog
        implements ActionListener, ListSelectionListener {

    /**
     * Supplies the category model, addresses and the used-state check, and receives the new block
     * on OK.
     */
    private FBE editor;

    /**
     * Optional graphic point for the new block; when null, OK adds the block without recording a
     * location.
     */
    private UserData.UserGraphicPoint dataTarget;

    private JComboBox groupCombo;

    private JList itemList;

    private DvgPanel graphPanel;

    private JEditorPane infoPane;

    private JTextField addressField;

    private JCheckBox autoAddressBox;

    private JButton cancelButton;

    private JButton okButton;

    private JButton infoButton;

    /**
     * Passes a null data target, so OK only adds the block.
     */
    public FunctionBlockDialog(FBE editor, int x, int y, Frame owner) {
        this(editor, null, x, y, owner);
    }

    public FunctionBlockDialog(FBE editor,
            UserData.UserGraphicPoint dataTarget, int x, int y, Frame owner) {
        super(owner);
        this.editor = editor;
        this.dataTarget = dataTarget;
        setTitle(Toolbox.getString("FB_DIALOG_TITLE"));
        setModal(true);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setBackground(UiUtils.HEADER_BACKGROUND);

        // The list below starts with the blocks of element 0, so this model needs at least one
        // element, and that element must be a Category.
        FunctionBlock.BlockComboModel cats = editor.createBlock(true);

        JLabel categoryLabel = new JLabel(Toolbox.getString("DIALOG_LABEL_CATEGORY"), SwingConstants.RIGHT);
        itemList = new JList(((FunctionBlock.Category) cats.get(0)).blocks);
        itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        itemList.addListSelectionListener(this);
        JScrollPane sp = new JScrollPane(itemList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        groupCombo = new JComboBox(cats);
        groupCombo.setActionCommand("popup");
        groupCombo.addActionListener(this);
        // Pins the combo to the first category so that it matches the list model set above.
        groupCombo.setSelectedIndex(0);

        graphPanel = new DvgPanel();
        graphPanel.setBorder(BorderFactory.createEtchedBorder());
        infoPane = new JEditorPane();
        infoPane.setEditorKitForContentType("text/html", new InfoFrame.LinkHtmlEditorKit());
        infoPane.setFont(new java.awt.Font("monospaced", java.awt.Font.PLAIN, 12));
        infoPane.setEditable(false);
        JScrollPane infoSp = new JScrollPane(infoPane,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JLabel addressLabel = new JLabel(Toolbox.getString("DIALOG_LABEL_ADDRESS"), SwingConstants.RIGHT);
        addressField = new JTextField();
        // Starts disabled because the auto-address box starts checked, and the "auto" branch keeps
        // the two in step after that.
        addressField.setEnabled(false);
        autoAddressBox = new JCheckBox(Toolbox.getString("DIALOG_LABEL_AUTO_ADDRESS"), true);
        autoAddressBox.setActionCommand("auto");
        autoAddressBox.addActionListener(this);

        infoButton = new JButton(Toolbox.getIcon("info.png"));
        infoButton.setPressedIcon(Toolbox.getIcon("infoPressed.png"));
        infoButton.setToolTipText(Toolbox.getString("TOOLTIP_INFO_PAGE"));
        infoButton.setBorderPainted(false);
        infoButton.setContentAreaFilled(false);
        infoButton.setActionCommand("info");
        infoButton.addActionListener(this);
        // Stays hidden until the selected definition has a manual page.
        infoButton.setVisible(false);
        okButton = new JButton(Toolbox.getString("BUTTON_OK"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        getRootPane().setDefaultButton(okButton); // OK-button is default
        cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        Container contentPane = getContentPane();
        // With a null layout, every component is placed by its setBounds call below at fixed pixel
        // positions, which is why the dialog is not resizable.
        contentPane.setLayout(null);

        // The size must be set before the location, because the overridden setLocation clamps with
        // getWidth() and getHeight(), and those would still be 0 if the order were reversed.
        this.setSize(600, 500);
        this.setLocation(x, y);
        
        categoryLabel.setBounds(385, 9, 60, 20);
        contentPane.add(categoryLabel);
        groupCombo.setBounds(450, 5, 140, 28);
        contentPane.add(groupCombo);

        sp.setBounds(385, 40, 200, 390);
        contentPane.add(sp);

        graphPanel.setBounds(5, 5, 370, 240);
        contentPane.add(graphPanel);

        infoSp.setBounds(5, 250, 370, 180);
        contentPane.add(infoSp);

        addressLabel.setBounds(5, 444, 80, 20);
        contentPane.add(addressLabel);
        addressField.setBounds(90, 440, 60, 28);
        contentPane.add(addressField);
        autoAddressBox.setBounds(155, 440, 140, 28);
        contentPane.add(autoAddressBox);
        infoButton.setBounds(325, 429, 50, 50);
        contentPane.add(infoButton);
        cancelButton.setBounds(400, 440, 100, 28);
        contentPane.add(cancelButton);
        okButton.setBounds(505, 440, 80, 28);
        contentPane.add(okButton);

        // The dialog is modal, so this call blocks until cancel, OK or the close box disposes it.
        setVisible(true);
    }

    /**
     * Dispatches on the command strings set in the constructor, and any other command throws.
     */
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        if (command.equals("popup")) {
            // A null selection means the combo currently has no category selected.
            FunctionBlock.Category c = (FunctionBlock.Category)groupCombo.getSelectedItem();
            if (c != null) {
                itemList.setModel(c.blocks);
            }
            else {
                itemList.setModel(null);
            }
        }
        else if (command.equals("auto")) {
            if (autoAddressBox.isSelected()) {
                // The typed address is cleared when automatic addressing is switched back on, so
                // an old value is not left showing in the disabled field.
                addressField.setText("");
                addressField.setEnabled(false);
            }
            else {
                addressField.setEnabled(true);
            }
        }
        else if (command.equals("info")) {
            FunctionBlock.Definition d = (FunctionBlock.Definition)itemList.getSelectedValue();
            if (d != null && d.manualPage != null) {
                try {
                    Toolbox.showManualPage(d.manualPage);
                }
                catch (Exception exc) {
                    // A failure to open the page is reported with this dialog as parent, and the
                    // dialog stays open.
                    Toolbox.reportException(exc, this);
                }
            }
        }
        else if (command.equals("cancel")) {
            dispose();
        }
        else if (command.equals("ok")) {
            // Any failure here, such as a non-numeric address, is reported, and the dialog stays
            // open because dispose is skipped.
            try {
                FunctionBlock.Definition d = (FunctionBlock.Definition)itemList.getSelectedValue();
                // With no selection, OK closes the dialog without adding anything.
                if (d != null) {
                    int minAddress;
                    if (autoAddressBox.isSelected()) {
                        minAddress = editor.getFunctionBlockIndex(d.parameterCount);
                    }
                    else {
                        // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, so
                        // "0x10" and "16" both give 16 while "010" gives 8. moveBlock is then
                        // called with that address and the parameter count before the block is
                        // created.
                        minAddress = Integer.decode(addressField.getText()).intValue();
                        editor.moveBlock(minAddress, d.parameterCount);
                    }
                    FunctionBlock b = new FunctionBlock(editor, d, minAddress);
                    editor.addBlock(b);
                    // A location is recorded only when a target point was given and the device has
                    // user data, and it is written to the device right away.
                    if (dataTarget != null) {
                        UserData ud = editor.getDevice().getUserData();
                        if (ud != null) {
                            ud.setFunctionBlockLocation(b, dataTarget, UserData.STANDARD);
                            ud.writeToDevice();
                        }
                    }
                }
                dispose();
            }
            catch (Exception exc) {
                Toolbox.reportException(exc, this);
            }
        }
        else {
            throw new RuntimeException("unhandled Action command in FBDialog: " + command);
        }
    }

    public void valueChanged(ListSelectionEvent evt) {
        // Adjusting events are ignored so the preview updates once for each final selection.
        if (!evt.getValueIsAdjusting() && evt.getSource() == itemList) {
            int selectedIndex = itemList.getSelectedIndex();
            itemList.ensureIndexIsVisible(selectedIndex);
            FunctionBlock.Definition d = (FunctionBlock.Definition)itemList.getSelectedValue();
            if (d != null) {
                // The definition's symbol is previewed with the identity rule and scaled to fit
                // the panel.
                graphPanel.setDrawing(new DVGDocument(d.describe(), DRule.IDENTITY));
                graphPanel.fitToPage();
                // The content type is set before the text so the description is parsed as HTML
                // using the link editor kit registered in the constructor.
                infoPane.setContentType("text/html");
                infoPane.setText(d.description);
                infoButton.setVisible(d.manualPage != null);
                // OK is enabled only when editor.isUsed returns true for this definition.
                okButton.setEnabled(editor.isUsed(d));
            }
            else {
                // With no selection, the preview shows the empty symbol and is repainted rather
                // than refitted.
                graphPanel.setDrawing(new DVGDocument(Symbol.EMPTY, DRule.IDENTITY));
                graphPanel.repaint();
                infoPane.setText("");
                infoButton.setVisible(false);
                okButton.setEnabled(false);
            }
        }
    }

    // keeps the dialog inside the usable screen area
    public void setLocation(int x, int y) {
        // Only the right and bottom edges are clamped. For example, with a usable height of 1040,
        // y = 700 and a dialog height of 500, the sum 1200 is too large, so y becomes 540.
        Rectangle w = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (x + getWidth() > w.width) {
            x = w.width - getWidth();
        }
        if (y + getHeight() > w.height) {
            y = w.height - getHeight();
        }
        super.setLocation(x, y);
    }
}
