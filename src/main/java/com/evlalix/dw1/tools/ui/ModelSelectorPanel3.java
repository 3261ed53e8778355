/*
 * Lets the user pick a device model from one of two lists, chosen by a pair of radio buttons whose
 * starting state follows the country of the default locale. getModel builds its result from the
 * selection in whichever combo is active. The selector button opens a modal dialog that filters
 * the active list with phase and voltage radio buttons and shows matching entries through a custom
 * renderer. On OK the dialog writes the chosen entry back into the active combo. The dialog reads
 * the panel's usModelsSelected flag, which cannot change while the dialog is open because the
 * dialog is modal.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceODE2;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ModelSelectorPanel3 extends DevicePanel implements ActionListener {

    // Locales US, Canada, and Mexico are "north american"
    public static final String[] NORTH_AMERICA_COUNTRY_CODES = {"CA", "MX", "US"};
    /**
     * Set once when the class loads, from the JVM default locale. It decides which list is active
     * when each panel is built.
     */
    private static final boolean northAmerican;

    private JButton modelSelectorButton = new JButton(Toolbox.getString("DIALOG_MODEL_SELECTOR"));

    private JRadioButton usModelsButton;
    private JRadioButton internationalModelsButton;

    private JComboBox usModelCombo;
    private JComboBox internationalModelCombo;

    /**
     * True when the US list is active. The dialog shares it, both to choose which list to filter
     * and to choose which combo to update on OK.
     */
    private boolean usModelsSelected;

    static {
        // A country code such as "US" matches an entry and gives true, while "DE" matches none and
        // gives false.
        String code = Locale.getDefault().getCountry();
        boolean found = false;
        for(int i = 0; i < NORTH_AMERICA_COUNTRY_CODES.length; i++) {
            if (code.equals(NORTH_AMERICA_COUNTRY_CODES[i])) {
                found = true;
                break;
            }
        }
        northAmerican = found;
    }

    public ModelSelectorPanel3(JDialog dialog) throws Exception {
        super(dialog);

        modelSelectorButton.addActionListener(this);

        // Initialize the model combos
        usModelCombo = new JComboBox(DeviceODE2.getHModels());
        // Both combos are filled from DeviceODE2 lists, the US one from getHModels and the
        // international one from getKModels, the same sources the dialog filters.
        internationalModelCombo = new JComboBox(DeviceODE2.getKModels());

        // Initialize the buttons
        usModelsButton = new JRadioButton(Toolbox.getString("DIALOG_US_MODELS"));
        usModelsButton.addActionListener(this);
        internationalModelsButton = new JRadioButton(Toolbox.getString("DIALOG_INTERNATIONAL_MODELS"));
        internationalModelsButton.addActionListener(this);

        // Make sure they're grouped together
        ButtonGroup bg = new ButtonGroup();
        bg.add(usModelsButton);
        bg.add(internationalModelsButton);

        // Set initial state based on locale
        usModelsSelected = northAmerican;
        // The inactive combo is disabled, so the user can change only the one that getModel reads.
        usModelCombo.setEnabled(usModelsSelected);
        internationalModelCombo.setEnabled(!usModelsSelected);

        usModelsButton.setSelected(usModelsSelected);
        internationalModelsButton.setSelected(!usModelsSelected);

        // Create the panel itself
        GridBagConstraints c = new GridBagConstraints();
        // Combos sit right-aligned in column 0, each beside its radio button left-aligned in
        // column 1. The selector button spans both rows in column 2.
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        add(usModelCombo, c);
        c.gridy = 1;
        add(internationalModelCombo, c);
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        add(usModelsButton, c);
        c.gridy = 1;
        add(internationalModelsButton, c);
        c.gridx = 2;
        c.gridy = 0;
        c.gridheight = 2;
        add(modelSelectorButton, c);
    }

    /**
     * Builds a new Device.Model from the selected item of whichever combo the radio buttons have
     * made active.
     */
    public Device.Model getModel() throws Exception {
        if (usModelsSelected) {
            return new Device.Model((Device.Model)usModelCombo.getSelectedItem());
        } else {
            return new Device.Model((Device.Model)internationalModelCombo.getSelectedItem());
        }
    }

    //-------------------
    // Widget listeners
    //-------------------

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == modelSelectorButton) {
            // The dialog is modal and does all its work in its constructor, so this call returns
            // only after the dialog is disposed. owner becomes its parent and the reference point
            // for its position.
            new ModelSelectionDialog(owner);
        } else if ((source == usModelsButton) || (source == internationalModelsButton)) {
            // Both radio buttons share this branch. The group keeps one of them selected, so
            // reading the US button alone decides the flag.
            usModelsSelected = usModelsButton.isSelected();
            usModelCombo.setEnabled(usModelsSelected);
            internationalModelCombo.setEnabled(!usModelsSelected);
        }
    }


    //----------------------------------------------
    // Model selection dialog
    //----------------------------------------------

    private class ModelSelectionDialog extends JDialog implements ActionListener, ListSelectionListener {

        // Amount of offset to use when initially placing the dialog
        private static final int LOCATION_OFFSET = 40;

        /**
         * Backing model for modelList, emptied and refilled by refreshModelList on each filter
         * change.
         */
        private DefaultListModel modelListModel = new DefaultListModel();

        private JRadioButton singlePhaseButton;
        private JRadioButton threePhaseButton;

        private JRadioButton volt230Button;
        private JRadioButton volt460Button;
        private JRadioButton volt525Button;
        private JRadioButton volt575Button;

        private JList modelList;

        private JLabel descriptionLabel;

        private JButton okButton;
        private JButton cancelButton;

        /**
         * Entry selected in the list, or null. OK is enabled only while it is non-null, and OK
         * copies it into the active combo.
         */
        private DeviceODE2.ModelEntry selectedModel = null;

        private ModelSelectionDialog(JDialog frame) {
            // Create the dialog and set defaults
            super(frame, true);
            setTitle(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
            setResizable(false);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            Container c = getContentPane();
            c.setLayout(new GridBagLayout());

            // Initialize the phase selection buttons
            singlePhaseButton = new JRadioButton(Toolbox.getString("DIALOG_1_PHASE"));
            singlePhaseButton.addActionListener(this);
            threePhaseButton = new JRadioButton(Toolbox.getString("DIALOG_3_PHASE"));
            threePhaseButton.addActionListener(this);



            // Make sure phase buttons are grouped together
            ButtonGroup fileButtonGroup = new ButtonGroup();
            fileButtonGroup.add(singlePhaseButton);
            fileButtonGroup.add(threePhaseButton);

            // Initialize the voltage selection buttons
            volt230Button = new JRadioButton(Toolbox.getString("DIALOG_230V"));
            volt230Button.addActionListener(this);
            volt460Button = new JRadioButton(Toolbox.getString("DIALOG_460V"));
            volt460Button.addActionListener(this);
            volt525Button = new JRadioButton(Toolbox.getString("DIALOG_525V"));
            volt525Button.addActionListener(this);
            volt575Button = new JRadioButton(Toolbox.getString("DIALOG_575V"));
            volt575Button.addActionListener(this);


            // Make sure voltage selection buttons are grouped together
            ButtonGroup powerButtonGroup = new ButtonGroup();
            powerButtonGroup.add(volt230Button);
            powerButtonGroup.add(volt460Button);
            powerButtonGroup.add(volt525Button);
            powerButtonGroup.add(volt575Button);

            // Initialize the model list
            modelList = new JList();
            // With single selection, getSelectedValue in valueChanged yields exactly one entry or
            // null.
            modelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            modelList.setModel(modelListModel);
            modelList.setCellRenderer(new ModelCellRenderer());
            modelList.addListSelectionListener(this);
            JScrollPane sp = new JScrollPane(modelList);

            // Initialize the description label
            descriptionLabel = new JLabel();

            // Initialize the ok & cancel buttons
            okButton = new JButton(Toolbox.getString("BUTTON_OK"));
            okButton.addActionListener(this);
            // Enter triggers OK, which does nothing until a model is selected because
            // refreshModelList starts OK disabled.
            getRootPane().setDefaultButton(okButton);
            cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
            cancelButton.addActionListener(this);

            // Add default selections
            threePhaseButton.setSelected(true);
            // Three-phase and 460V are the starting filters. They take effect through the
            // refreshModelList call near the end of the constructor.
            volt460Button.setSelected(true);

            // Create pane with phase & voltage selection buttons
            Box filterPane = new Box(BoxLayout.Y_AXIS);
            filterPane.setBorder(DevicePanel.ARMATURE_VOLTAGE_BORDER);
            filterPane.add(singlePhaseButton);
            filterPane.add(Box.createVerticalStrut(2));
            filterPane.add(threePhaseButton);
            filterPane.add(Box.createVerticalStrut(10));
            filterPane.add(volt230Button);
            filterPane.add(Box.createVerticalStrut(2));
            filterPane.add(volt460Button);
            if (!usModelsSelected) {
            }
            filterPane.add(Box.createVerticalGlue());

            // Create pane with model list
            Box modelPane = new Box(BoxLayout.Y_AXIS);
            modelPane.setBorder(DevicePanel.MOTOR_POWER_BORDER);
            modelPane.add(sp);
            modelPane.add(Box.createVerticalGlue());

            // Create the button bar
            Box buttonBar = new Box(BoxLayout.X_AXIS);
            buttonBar.add(Box.createHorizontalGlue());
            buttonBar.add(cancelButton);
            buttonBar.add(Box.createHorizontalStrut(5));
            buttonBar.add(okButton);
            buttonBar.add(Box.createHorizontalStrut(5));

            // Add the components
            GridBagConstraints c2 = new GridBagConstraints();
            // The filter pane and the model list share row 0. The description and the button bar
            // share row 2 beneath them, with the bar keeping its own smaller insets.
            c2.insets = new Insets(5, 5, 5, 5);
            c2.gridx = 0;
            c2.gridy = 0;
            c2.anchor = GridBagConstraints.NORTH;
            c.add(filterPane, c2);
            c2.gridx = 1;
            c2.gridy = 0;
            c2.fill = GridBagConstraints.BOTH;
            c.add(modelPane, c2);
            c2.gridx = 0;
            c2.gridy = 2;
            c2.fill = GridBagConstraints.NONE;
            c2.anchor = GridBagConstraints.NORTH;
            c.add(descriptionLabel, c2);
            c2.gridx = 1;
            c2.anchor = GridBagConstraints.CENTER;
            c2.fill = GridBagConstraints.HORIZONTAL;
            c2.insets = new Insets(2, 2, 10, 2);
            c.add(buttonBar, c2);

            // The first refresh fills the list and packs the dialog before it is placed and shown.
            refreshModelList();

            // The dialog is placed 40 pixels right and down from the parent's corner, so a parent
            // at (100, 50) puts it at (140, 90). setVisible then blocks until dispose because the
            // dialog is modal.
            Rectangle r = frame.getBounds();
            setLocation(r.x + LOCATION_OFFSET, r.y + LOCATION_OFFSET);
            setVisible(true);
        }

        //-------------------
        // Widget listeners
        //-------------------

        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            if (source == cancelButton) {
                this.dispose();
            } else if (source == okButton) {
                // OK is enabled only with a non-null selection, so the active combo always
                // receives an entry taken from the filtered list.
                if (usModelsSelected) {
                    usModelCombo.setSelectedItem(selectedModel);
                } else {
                    internationalModelCombo.setSelectedItem(selectedModel);
                }
                this.dispose();
            } else {
                // Every other source is a phase or voltage radio button, so any filter click
                // rebuilds the list.
                refreshModelList();
            }
        }

        public void valueChanged(ListSelectionEvent e) {
            // Events fired while a selection is still adjusting are skipped, so each settled
            // selection updates the label and OK once.
            if (!e.getValueIsAdjusting()) {
                modelList.ensureIndexIsVisible(modelList.getSelectedIndex());
                selectedModel = (DeviceODE2.ModelEntry)modelList.getSelectedValue();
                String description = (selectedModel == null) ? "" : selectedModel.toString();
                descriptionLabel.setText(description);
                okButton.setEnabled(selectedModel != null);
            }
        }

        private void refreshModelList() {
            // The rebuilt list starts with nothing selected, so the previous choice, its
            // description and the OK state are reset first.
            selectedModel = null;
            descriptionLabel.setText("");
            okButton.setEnabled(false);
            modelListModel.clear();
            DeviceODE2.ModelEntry[] models = usModelsSelected ? DeviceODE2.getHModels()
                                                             : DeviceODE2.getKModels();
            for(int i = 0; i < models.length; i++) {
                // Each optional filter has the form "button not selected or predicate", so it
                // narrows the list only while its button is selected. With the defaults,
                // three-phase and 460V, an entry stays only if isVariant, isPolyphase and
                // isHighVoltage are all true. Selecting 525V or 575V leaves just the variant and
                // phase tests.
                if (models[i].isVariant()
                    && (!singlePhaseButton.isSelected() || models[i].isValid())
                    && (!threePhaseButton.isSelected() || models[i].isPolyphase())
                    && (!volt230Button.isSelected() || models[i].is230V())
                    && (!volt460Button.isSelected() || models[i].isHighVoltage())) {
                    modelListModel.addElement(models[i]);
                }
            }

            // The list's size may change with each refresh, so the dialog is re-packed and then
            // handed to FrameManager.keepOnScreen.
            getContentPane().invalidate();
            pack();
            FrameManager.keepOnScreen(this);
        }

        //----------------------
        // Renderer for models
        //----------------------

        private class ModelCellRenderer extends DefaultListCellRenderer {

            public ModelCellRenderer() {
                super();
            }

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The text depends on the single-phase button, so an entry reads differently under
                // each phase filter. The cast holds because refreshModelList adds only ModelEntry
                // values.
                setText(((DeviceODE2.ModelEntry)value).describePower(singlePhaseButton.isSelected()));
                setIcon(null);
                setComponentOrientation(list.getComponentOrientation());

                // Colors
                if (isSelected) {
                    // Colors follow the list's own selection and normal colors, so custom text
                    // does not change the look of selected rows.
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }
                setEnabled(list.isEnabled());
                setFont(list.getFont());
                // The focused cell gets the look and feel's focus border, and every other cell
                // gets the inherited no-focus border.
                setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

                return this;
            }
        }
    }
}
