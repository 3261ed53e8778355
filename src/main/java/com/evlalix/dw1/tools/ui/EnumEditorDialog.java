/*
 * A modal Swing dialog for editing the text labels attached to the numeric values of a Parameter's
 * enumeration. The constructor builds an EntryList that shows one EntryRow per existing value and,
 * when the parameter has no range, an input row for adding new values. The dialog itself listens
 * to every button and to both input fields, and every row is also kept in the rows list, which the
 * duplicate check and the save step read. Pressing OK runs confirmAndSave, which hands a
 * value-to-label map of the changed rows to the device's user data and closes the dialog only when
 * that succeeds.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnumEditorDialog extends JDialog implements ActionListener, FocusListener {

    /**
     * Fixed sizes give the value column and the value field the same width in every row, so the
     * label fields line up.
     */
    private final static Dimension labelSize = new Dimension(70, 30);
    private final static Dimension fieldSize = new Dimension(80, 30);
    /**
     * Offset from the parent's top-left corner at which the dialog is placed.
     */
    private final static int locationOffsetX = 10;
    private final static int locationOffsetY = 30;

    private Parameter parameter;

    private EntryList entryList;
    private JScrollPane scrollPane = null;

    private JButton cancelButton;
    private JButton okButton;

    private JTextField valueField;
    private JTextField textField;
    private JButton addButton;

    /**
     * EntryRow objects in display order. EntryList adds and removes them, while isDuplicate and
     * confirmAndSave read them, so this list must always match the rows on screen.
     */
    private ArrayList rows = new ArrayList();

    private final static Dimension viewportSize = new Dimension(500, 300);
    private final static Insets panelInsets = new Insets(2, 5, 2, 5);
    /**
     * Height in pixels used as one vertical scroll step; the scroll increments assume each row is
     * about this tall.
     */
    private final static int rowHeight = 35;
    private final static int textColumns = 64;
    private static LineBorder rowBorder = new LineBorder(UiUtils.WHITE_DEFAULT, 1);

    public EnumEditorDialog(KeyModifiers parent, Parameter parameter) {
        super(parent, true);

        this.parameter = parameter;

        this.setTitle(Toolbox.getString("TITLE_USER_ENUM"));
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setBackground(UiUtils.HEADER_BACKGROUND);

        // The dialog is capped at 20 pixels narrower and 40 pixels shorter than its parent.
        Dimension maxSize = new Dimension(parent.getWidth() - 20, parent.getHeight() - 40);
        this.setMaximumSize(maxSize);
        this.setLocation(parent.getX() + locationOffsetX, parent.getY() + locationOffsetY);

        // Both input fields start with placeholder strings that the focus handlers clear and
        // restore; confirmAndSave compares against the same strings to detect unfinished input.
        this.valueField = new JTextField(Toolbox.getString("TF_VALUE"));
        this.valueField.setMaximumSize(fieldSize);
        this.valueField.setPreferredSize(fieldSize);
        this.valueField.setMinimumSize(fieldSize);
        this.valueField.addFocusListener(this);

        this.textField = new JTextField(Toolbox.getString("TF_TEXT"));
        this.textField.addFocusListener(this);

        this.addButton = new JButton();
        this.addButton.addActionListener(this);
        this.addButton.setContentAreaFilled(false);
        this.addButton.setMargin(UiUtils.ZERO_INSETS);
        this.addButton.setIcon(Toolbox.getIcon("userEnum/Add.gif"));
        this.addButton.setToolTipText(Toolbox.getString("TTT_ADD"));
        // Making the add button the default lets Enter in either input field add an entry.
        this.getRootPane().setDefaultButton(addButton);
        
        this.entryList = new EntryList(this);

        // No horizontal bar is needed because EntryList tracks the viewport width, so rows are
        // sized to the visible width.
        this.scrollPane = new JScrollPane(
                entryList,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        this.scrollPane.setBackground(UiUtils.WHITE_COLOR);

        cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
        cancelButton.addActionListener(this);
        okButton = new JButton(Toolbox.getString("BUTTON_OK"));
        okButton.addActionListener(this);

        Box buttonRow = new Box(BoxLayout.X_AXIS);
        buttonRow.add(Box.createHorizontalGlue());
        buttonRow.add(cancelButton);
        buttonRow.add(Box.createHorizontalStrut(5));
        buttonRow.add(okButton);
        buttonRow.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        Container contentPane = this.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(scrollPane, BorderLayout.CENTER);
        contentPane.add(buttonRow, BorderLayout.SOUTH);

        this.pack();

        // The dialog is modal and this is the last call, so the constructor does not return until
        // the dialog has been disposed.
        this.setVisible(true);
    }

    /**
     * Routes clicks from the add, cancel and OK buttons and from the per-row buttons, which are
     * told apart by their action command.
     */
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == addButton) {
            addNewEntry();
            // Focus returns to the value field for the next entry; without a range there is an
            // input row to return to.
            if (parameter.hasRange() == false) {
                valueField.requestFocusInWindow();
            }
            // Adding removes and re-adds the input row, and a JButton removed from its root pane
            // clears itself as the default button, so it is set again here.
            this.getRootPane().setDefaultButton(addButton);
        } else if (source == cancelButton) {
            this.dispose();
        } else if (source == okButton) {
            boolean dispose = confirmAndSave();
            if (dispose) {
                this.dispose();
            }
        } else {
            // Any other source is the button of an EntryRow, which is the button's direct parent.
            EntryRow row = (EntryRow)((JButton)ae.getSource()).getParent();
            String command = ae.getActionCommand();
            if (command.equals("delete")) {
                entryList.removeEntry(row);
            } else if (command.equals("default")){
                double value = row.entry.getValue();
                // Setting the default label fires the row's document listener, which disables the
                // reset button again.
                String def = parameter.info.enumMapping.getLabel(value);
                row.valueField.setText(def);
            }
        }
    }

    /**
     * Clears a field only while it still shows its placeholder, so typed text is never erased.
     */
    public void focusGained(FocusEvent fe) {
        Component source = fe.getComponent();
        if (source == valueField) {
            if (valueField.getText().equals(Toolbox.getString("TF_VALUE"))) {
                valueField.setText("");
            }
        } else if (source == textField) {
            if (textField.getText().equals(Toolbox.getString("TF_TEXT"))) {
                textField.setText("");
            }
        }
    }

    /**
     * Puts the placeholder back when a field is left empty.
     */
    public void focusLost(FocusEvent fe) {
        Component source = fe.getComponent();
        if (source == valueField) {
            if (valueField.getText().equals("")) {
                valueField.setText(Toolbox.getString("TF_VALUE"));
            }
        } else if (source == textField) {
            if (textField.getText().equals("")) {
                textField.setText(Toolbox.getString("TF_TEXT"));
            }
        }
    }

    /**
     * Holds the dialog's shared value field, text field and add button in one bordered row, with
     * the same insets as EntryRow.
     */
    private class InputPanel extends JPanel {

        private EnumEditorDialog owner;

        private InputPanel() {
            this.setOpaque(true);
            this.setBorder(rowBorder);
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            this.add(valueField);
            this.add(Box.createHorizontalStrut(5));
            this.add(textField);
            this.add(Box.createHorizontalGlue());
            this.add(addButton);
        }

        public Insets getInsets() {
            return panelInsets;
        }
    }

    /**
     * Shows one value with an editable label. For values in the parameter's default mapping the
     * button resets the label and is enabled only while the label differs from the default; other
     * values get a delete button that stays enabled. confirmAndSave uses this enabled state to
     * decide which rows to save.
     */
    private class EntryRow extends JPanel implements DocumentListener {

        private Parameter.EnumMapping.EnumEntry entry;
        private JTextField valueField;
        private JButton defaultButton;

        private EntryRow(Parameter.EnumMapping.EnumEntry entry) {
            this.entry = entry;
            this.setOpaque(true);
            this.setBorder(rowBorder);
            this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

            double value = entry.getValue();

            this.add(Box.createHorizontalStrut(5));

            // The value is shown truncated to an int; values added through the input row are
            // already whole because addNewEntry rounds them.
            JLabel valueDisplay = new JLabel(Integer.toString((int)value));
            valueDisplay.setMaximumSize(labelSize);
            valueDisplay.setPreferredSize(labelSize);
            valueDisplay.setMinimumSize(labelSize);
            this.add(valueDisplay);
            this.add(Box.createHorizontalStrut(10));

            this.valueField = new JTextField(entry.getLabel(), textColumns);
            this.add(valueField);
            this.add(Box.createHorizontalStrut(5));

            boolean hasDefault = parameter.info.enumMapping.containsValue(value);
            // For example, if the default mapping has 3 -> "Off" and this entry's label is "Off",
            // the reset button starts disabled.
            boolean isDefault = hasDefault && parameter.info.enumMapping.getLabel(value).equals(entry.getLabel());

            defaultButton = new JButton();
            defaultButton.setContentAreaFilled(false);
            defaultButton.setMargin(UiUtils.ZERO_INSETS);
            
            if (hasDefault) {
                defaultButton.setIcon(Toolbox.getIcon("userEnum/Default.gif"));
                defaultButton.setDisabledIcon(Toolbox.getIcon("userEnum/DefaultDisabled.gif"));
                defaultButton.setToolTipText(Toolbox.getString("TTT_DEFAULT"));
                defaultButton.setActionCommand("default");

                // Only rows with a default get the listener, since refreshDefault looks up the
                // default label.
                this.valueField.getDocument().addDocumentListener(this);

                defaultButton.setEnabled(isDefault == false);
            } else {
                defaultButton.setIcon(Toolbox.getIcon("userEnum/Delete.gif"));
                defaultButton.setToolTipText(Toolbox.getString("TTT_DELETE"));
                defaultButton.setActionCommand("delete");
            }
            defaultButton.addActionListener(EnumEditorDialog.this);

            this.add(defaultButton);
            this.add(Box.createHorizontalGlue());
        }

        public Insets getInsets() {
            return panelInsets;
        }

        public void changedUpdate(DocumentEvent de) {
            refreshDefault();
        }

        public void insertUpdate(DocumentEvent de) {
            refreshDefault();
        }

        public void removeUpdate(DocumentEvent de) {
            refreshDefault();
        }

        /**
         * Runs after every edit: typing "Off2" over the default "Off" enables the button, and
         * deleting back to "Off" disables it.
         */
        private void refreshDefault() {
            double value = this.entry.getValue();
            String def = parameter.info.enumMapping.getLabel(value);
            this.defaultButton.setEnabled(def.equals(this.valueField.getText()) == false);
        }
    }

    /**
     * Vertical box of EntryRows with the input row kept last. It implements Scrollable so the
     * scroll pane moves in whole rows.
     */
    private class EntryList extends Box implements Scrollable {

        private EnumEditorDialog owner;
        private InputPanel inputRow;

        private EntryList(EnumEditorDialog owner) {
            super(BoxLayout.Y_AXIS);
            this.owner = owner;

            inputRow = new InputPanel();

            setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            // Each existing value gets a row, and each row is also recorded in rows.
            Parameter.EnumMapping.EnumEntry[] entries = parameter.getEnumValues();
            for (int i = 0; i < entries.length; i++) {
                Parameter.EnumMapping.EnumEntry entry = entries[i];
                EntryRow row = new EntryRow(entry);
                rows.add(row);
                add(row);
            }
            // Parameters with a range get no input row, so their values can only be relabelled.
            if (parameter.hasRange() == false) {
                add(inputRow);
            }
            // Invalidating the list and validating the dialog makes the new layout show at once.
            this.invalidate();
            owner.validate();
        }

        private void addEntry(double value, String label) {
            Parameter.EnumMapping.EnumEntry entry = new Parameter.EnumMapping.EnumEntry(value, label);
            EntryRow row = new EntryRow(entry);
            rows.add(row);
            // Removing and re-adding inputRow keeps it below the newest row.
            remove(inputRow);
            add(row);
            add(inputRow);
            this.invalidate();
            owner.validate();
        }

        private void removeEntry(EntryRow row) {
            // Dropping the row from rows as well means it is neither checked as a duplicate nor
            // saved.
            rows.remove(row);
            remove(row);
            this.invalidate();
            owner.validate();
        }

        public Dimension getPreferredScrollableViewportSize() {
            return viewportSize;
        }

        /**
         * Returning false lets the list grow taller than the viewport so the vertical bar can
         * appear.
         */
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        /**
         * Scrolls by as many whole rows as fit in the view, at least one: a 300 pixel view gives
         * 300 / 35 = 8 rows, so 280 pixels.
         */
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (orientation == SwingConstants.VERTICAL) {
                int delta = visibleRect.height / rowHeight;
                if (delta == 0) {
                    delta = 1;
                }
                return rowHeight * delta;
            } else {
                return 50;
            }
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            if (orientation == SwingConstants.VERTICAL) {
                return rowHeight;
            } else {
                return 10;
            }
        }
    }

    /**
     * Parses, rounds and checks the typed value, then adds a row. Returns true only when a row was
     * added; on each rejection a warning is shown and the text is left for correction.
     */
    private boolean addNewEntry() {
        boolean added = true;

        String s = valueField.getText();
        double inputValue = Double.NaN;
        try {
            // Math.rint rounds to the nearest whole number, ties to even: "2.5" becomes 2 and
            // "3.5" becomes 4. The text "NaN" parses to NaN and is rejected like unparsable text.
            inputValue = Math.rint(Double.parseDouble(s));
        } catch (NumberFormatException nfe) {
            // inputValue stays NaN and is reported below
        }
        if (Double.isNaN(inputValue)) {
            Toolbox.showWarning("\"" + s + "\" " + Toolbox.getString("WARN_USER_ENUM_PARSE"));
            added = false;
        } else if (inputValue > parameter.getMaximum()) {
            Toolbox.showWarning("\"" + s + "\" " + Toolbox.getString("WARN_USER_ENUM_MAX"));
            valueField.setText(Integer.toString((int)parameter.getMaximum()));
            added = false;
        } else if (inputValue < parameter.getMinimum()) {
            Toolbox.showWarning("\"" + s + "\" " + Toolbox.getString("WARN_USER_ENUM_MIN"));
            valueField.setText(Integer.toString((int)parameter.getMinimum()));
            added = false;
        } else if (isDuplicate(inputValue)) {
            Toolbox.showWarning("\"" + (int)inputValue + "\" " + Toolbox.getString("WARN_USER_ENUM_DUP"));
            added = false;
        } else {
            // The label is taken exactly as the text field holds it. Both fields are then reset to
            // placeholders so a later OK sees no unfinished input.
            entryList.addEntry(inputValue, textField.getText());
            valueField.setText(Toolbox.getString("TF_VALUE"));
            textField.setText(Toolbox.getString("TF_TEXT"));
        }
        return added;
    }

    /**
     * Linear scan of rows using exact double equality on the stored values.
     */
    private boolean isDuplicate(double input) {
        boolean isDup = false;
        for (int i = 0; i < rows.size(); i++) {
            EntryRow ro = (EntryRow)rows.get(i);
            if (ro.entry.getValue() == input) {
                isDup = true;
                break;
            }
        }
        return (isDup);
    }

    /**
     * Returns whether the dialog should close: true when the save step ran without an exception.
     */
    private boolean confirmAndSave() {
        boolean performUpdate = true;
        boolean saveInstances = true;
        int partialUserEntry = JOptionPane.YES_OPTION;

        // Either field differing from its placeholder counts as unfinished input.
        if ((valueField.getText().equals(Toolbox.getString("TF_VALUE")) &&
            textField.getText().equals(Toolbox.getString("TF_TEXT"))) == false) {
            String dlgMsg[] = {
                Toolbox.getString("MSG_ENUM_PARTIAL_ENTRY_1"),
                "" + valueField.getText() + " = " + textField.getText(),
                Toolbox.getString("MSG_ENUM_PARTIAL_ENTRY_2")
            };
            String dlgTitle = Toolbox.getString("TITLE_ENUM_PARTIAL_ENTRY");
            partialUserEntry = JOptionPane.showConfirmDialog(
                this,
                dlgMsg,
                dlgTitle,
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                Toolbox.getIcon("wrenchWarn.jpg"));
            // Yes tries to add it first and, if that is rejected, saves nothing and keeps the
            // dialog open. No discards the input and saves. Cancel or closing the prompt keeps the
            // dialog open without saving.
            if (partialUserEntry == JOptionPane.YES_OPTION) {
                boolean added = addNewEntry();
                if (added) {
                    saveInstances = true;
                    performUpdate = true;
                } else {
                    saveInstances = false;
                    performUpdate = false;
                }
            } else if (partialUserEntry == JOptionPane.NO_OPTION) {
                saveInstances = true;
                performUpdate = true;
            } else {
                saveInstances = false;
                performUpdate = false;
            }
        }
        
        if (performUpdate == true) {
            HashMap enumMappings = new HashMap();
            for (int i = 0; i < rows.size(); i++) {
                EntryRow ro = (EntryRow)rows.get(i);
                // Saved rows are those with an enabled button: every added value, plus each
                // default value whose label now differs from the default. Rows equal to their
                // default are left out of the map.
                if (ro.defaultButton.isEnabled() == true) {
                    enumMappings.put(new Double(ro.entry.getValue()), ro.valueField.getText());
                }
            }
            try {
                // Any exception is shown to the user, and false keeps the dialog open so the edits
                // are not lost.
                parameter.device.getUserData().setEnumerations(parameter, enumMappings);
            } catch (Exception e) {
                Toolbox.showException(e);
                saveInstances = false;
            }
        }
        return (saveInstances);
    }
}
