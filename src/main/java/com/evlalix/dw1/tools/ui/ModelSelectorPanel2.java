/*
 * Lets the user pick a device model from one of two combo boxes, one filled from DeviceODV2's odd
 * models and one from its even models, with two radio buttons choosing which box is active. The
 * starting choice depends on whether the default locale's country is CA, MX or US. The usModels
 * flag is the shared state: it decides which combo is enabled, which combo getModel reads, which
 * model array the helper dialog filters, and which combo the dialog's OK button writes back to.
 * The model button opens a modal dialog that lists variant models filtered by phase and voltage
 * radio buttons. Because that dialog shows itself in its constructor, the button handler blocks
 * until the dialog closes.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceODV2;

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

/**
 * Panel for selecting the desired device model.
 */
public class ModelSelectorPanel2 extends DevicePanel implements ActionListener
{
    /**
     * List of "North America" locale ISO country codes.
     */
    public static final String[] NORTH_AMERICA_CODES = new String[] { "CA", "MX", "US" };

    /**
     * Whether or not the current locale is in North America.
     */
    private static final boolean inNorthAmerica;

    /**
     * Computed once at class load from the JVM default locale, so changing the default locale
     * later has no effect on it.
     */
    static
    {
        boolean northAmerica = false;
        String locale = Locale.getDefault().getCountry();
        // Linear scan over the codes: the first match sets the flag and stops, and no match leaves
        // it false.
        for (int ccode = 0; ccode < NORTH_AMERICA_CODES.length; ++ccode)
        {
            if (locale.equals(NORTH_AMERICA_CODES[ccode]))
            {
                northAmerica = true;
                break;
            }
        }
        inNorthAmerica = northAmerica;
    }

    //----------------------------------------------------------------------------------------------------
    // Private instance variables
    private JButton modelButton = new JButton(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
    private JRadioButton usModelsRadio;
    private JRadioButton internationalRadio;
    private JComboBox usModelCombo;
    private JComboBox internationalCombo;
    /**
     * True while the odd-model combo and the US radio are active; getModel and the dialog both
     * read it, and only the radio handler changes it after construction.
     */
    private boolean usModels;

    //--------------------------------------------------
    // Construction etc.

    /**
     * Constructor.
     */
    public ModelSelectorPanel2(JDialog owner) throws Exception
    {
        super(owner);

        modelButton.addActionListener(this);

        // Each combo is filled once here; the dialog fetches the model arrays again on every
        // refresh.
        usModelCombo = new JComboBox(DeviceODV2.getOddModels());
        internationalCombo = new JComboBox(DeviceODV2.getEvenModels());

        usModelsRadio = new JRadioButton(Toolbox.getString("DIALOG_US_MODELS"));
        usModelsRadio.addActionListener(this);
        internationalRadio = new JRadioButton(Toolbox.getString("DIALOG_INTERNATIONAL_MODELS"));
        internationalRadio.addActionListener(this);
        ButtonGroup radioGroup = new ButtonGroup();
        radioGroup.add(usModelsRadio);
        radioGroup.add(internationalRadio);

        // The starting state follows the locale: with country "US" the odd-model combo is enabled
        // and the US radio selected, while with "DE" the even-model side is active.
        usModels = inNorthAmerica;
        usModelCombo.setEnabled(usModels);
        internationalCombo.setEnabled(!usModels);
        // setSelected fires no action events, so the combos are enabled explicitly above rather
        // than through actionPerformed.
        usModelsRadio.setSelected(usModels);
        internationalRadio.setSelected(!usModels);

        // A single constraints object is reused, so fields set earlier carry over to later adds:
        // anchor EAST applies to both combos, and gridheight 2 is set last so only the button
        // spans both rows.
        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        this.add(usModelCombo, c);
        c.gridy = 1;
        this.add(internationalCombo, c);
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        this.add(usModelsRadio, c);
        c.gridy = 1;
        this.add(internationalRadio, c);
        c.gridx = 2;
        c.gridy = 0;
        c.gridheight = 2;
        this.add(modelButton, c);
    }

    //--------------------------------------------------
    // Other methods

    /**
     * Returns a copy of the model selected in the active combo box.
     */
    public Device.Model getModel() throws Exception
    {
        if (usModels)
        {
            // Returns a new Device.Model built from the combo's selection rather than the entry
            // itself; the cast requires that selection to be a Device.Model.
            return (new Device.Model((Device.Model)usModelCombo.getSelectedItem()));
        }
        else
        {
            return (new Device.Model((Device.Model)internationalCombo.getSelectedItem()));
        }
    }

    /**
     * Handles action events.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object o = e.getSource();
        if (o == modelButton)
        {
            // The dialog is modal and calls setVisible(true) in its constructor, so this call
            // returns only after it is disposed, by which time any OK choice is already in a
            // combo.
            new PhaseVoltageDialog(owner);
        }
        else if ((o == usModelsRadio) || (o == internationalRadio))
        {
            // The flag is read back from the radio after the group has updated it, so either
            // radio's event gives the same result; for example, clicking International sets the
            // flag false, disables the US combo and enables the international one.
            usModels = usModelsRadio.isSelected();
            usModelCombo.setEnabled(usModels);
            internationalCombo.setEnabled(!usModels);
        }
    }

    //----------------------------------------------------------------------------------------------------
    /**
     * Modal dialog for selecting a model.
     */
    private class PhaseVoltageDialog extends JDialog implements ActionListener, ListSelectionListener
    {
        //--------------------------------------------------
        // Constants

        private static final int OFFSET = 40;

        //--------------------------------------------------
        // Private instance variables

        private DefaultListModel modelListModel = new DefaultListModel();
        private JRadioButton singlePhaseRadio;
        private JRadioButton threePhaseRadio;
        private JRadioButton v230Radio;
        private JRadioButton v460Radio;
        private JRadioButton v525Radio;
        private JRadioButton v575Radio;
        private JList modelList;
        private JLabel detailLabel;
        private JButton okButton;
        private JButton cancelButton;
        /**
         * Set only by list selection and reset to null whenever the list is rebuilt; OK copies it
         * into the active combo.
         */
        private DeviceODV2.ModelSpec selectedModel = null;

        //--------------------------------------------------
        // Construction etc.

        private PhaseVoltageDialog(JDialog owner)
        {
            // Modal with the given owner, so the setVisible(true) at the end of this constructor
            // blocks its caller.
            super(owner, true);
            setTitle(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
            setResizable(false);
            // Closing the window just disposes it, like Cancel, leaving both combos unchanged.
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            Container content = getContentPane();
            content.setLayout(new GridBagLayout());

            singlePhaseRadio = new JRadioButton(Toolbox.getString("DIALOG_1_PHASE"));
            singlePhaseRadio.addActionListener(this);
            threePhaseRadio = new JRadioButton(Toolbox.getString("DIALOG_3_PHASE"));
            threePhaseRadio.addActionListener(this);
            // Phase and voltage are separate groups, so one choice is kept in each.
            ButtonGroup phaseGroup = new ButtonGroup();
            phaseGroup.add(singlePhaseRadio);
            phaseGroup.add(threePhaseRadio);
            v230Radio = new JRadioButton(Toolbox.getString("DIALOG_230V"));
            v230Radio.addActionListener(this);
            v460Radio = new JRadioButton(Toolbox.getString("DIALOG_460V"));
            v460Radio.addActionListener(this);
            v525Radio = new JRadioButton(Toolbox.getString("DIALOG_525V"));
            v525Radio.addActionListener(this);
            v575Radio = new JRadioButton(Toolbox.getString("DIALOG_575V"));
            v575Radio.addActionListener(this);
            ButtonGroup voltageGroup = new ButtonGroup();
            voltageGroup.add(v230Radio);
            voltageGroup.add(v460Radio);
            voltageGroup.add(v525Radio);
            voltageGroup.add(v575Radio);
            modelList = new JList();
            modelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            modelList.setModel(modelListModel);
            // The renderer reads the phase radio at paint time, so row texts follow the phase
            // choice.
            modelList.setCellRenderer(new ModelCellRenderer());
            modelList.addListSelectionListener(this);

            JScrollPane modelScroller = new JScrollPane(modelList);

            detailLabel = new JLabel();

            okButton = new JButton(Toolbox.getString("BUTTON_OK"));
            okButton.addActionListener(this);
            // Enter triggers OK only while the button is enabled, and refreshModelList and
            // valueChanged enable it only when a model is selected.
            getRootPane().setDefaultButton(okButton);
            cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
            cancelButton.addActionListener(this);

            // Set default selections.

            threePhaseRadio.setSelected(true);
            // These defaults fire no action events, so the list is filled by the explicit
            // refreshModelList call after layout.
            v460Radio.setSelected(true);

            // Set up layout.

            Box phaseBox = new Box(BoxLayout.Y_AXIS);
            // Phase radios sit above the voltage radios, with a 10-pixel strut separating the two
            // groups.
            phaseBox.setBorder(ARMATURE_VOLTAGE_BORDER);
            phaseBox.add(singlePhaseRadio);
            phaseBox.add(Box.createVerticalStrut(2));
            phaseBox.add(threePhaseRadio);
            phaseBox.add(Box.createVerticalStrut(10));
            phaseBox.add(v230Radio);
            phaseBox.add(Box.createVerticalStrut(2));
            phaseBox.add(v460Radio);
            if (!usModels)
            {
                // No further voltage buttons are shown.
            }
            phaseBox.add(Box.createVerticalGlue());

            Box modelBox = new Box(BoxLayout.Y_AXIS);
            modelBox.setBorder(MOTOR_POWER_BORDER);
            modelBox.add(modelScroller);
            modelBox.add(Box.createVerticalGlue());

            Box buttonBox = new Box(BoxLayout.X_AXIS);
            buttonBox.add(Box.createHorizontalGlue());
            buttonBox.add(cancelButton);
            buttonBox.add(Box.createHorizontalStrut(5));
            buttonBox.add(okButton);
            buttonBox.add(Box.createHorizontalStrut(5));

            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(5,5,5,5);

            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTH;
            content.add(phaseBox, c);

            c.gridx = 1;
            c.gridy = 0;
            // Fill BOTH lets the list box stretch to the full height of row 0.
            c.fill = GridBagConstraints.BOTH;
            content.add(modelBox, c);

            c.gridx = 0;
            c.gridy = 2;
            // Fill and anchor are reset because the constraints object is reused.
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.NORTH;
            content.add(detailLabel, c);

            c.gridx = 1;
            c.anchor = GridBagConstraints.CENTER;
            c.fill = GridBagConstraints.HORIZONTAL;
            // Changed last, so these insets apply only to the button row.
            c.insets = new Insets(2,2,10,2);
            content.add(buttonBox, c);

            // Filling the list packs the dialog, so its size is settled before it is placed and
            // shown.
            refreshModelList();

            Rectangle frameBounds = owner.getBounds();
            // Places the dialog OFFSET pixels right of and below the owner's top-left corner; for
            // an owner at (100, 50) that gives (140, 90).
            setLocation(frameBounds.x + OFFSET, frameBounds.y + OFFSET);
            // Blocks here until OK, Cancel or the window close disposes the dialog.
            setVisible(true);
        }

        //--------------------------------------------------
        // Event handlers

        /**
         * Handles action events.
         */
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            if (o == cancelButton)
            {
                dispose();
            }
            else if (o == okButton)
            {
                // The outer flag picks the combo, and the same flag picked which model array the
                // list was built from.
                if (ModelSelectorPanel2.this.usModels)
                {
                    // A non-editable combo changes its selection only when the object equals one
                    // of its entries; otherwise the selection stays as it was.
                    usModelCombo.setSelectedItem(selectedModel);
                }
                else
                {
                    internationalCombo.setSelectedItem(selectedModel);
                }
                dispose();
            }
            else  // Changed a filter.
            {
                // Every other registered source is one of the six phase or voltage radios, so any
                // filter click rebuilds the list and drops the current selection.
                refreshModelList();
            }
        }

        /**
         * Handles selection events in the model list.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            // Intermediate events, for example during a mouse drag, are skipped, so the update
            // runs once the selection settles.
            if (!e.getValueIsAdjusting())
            {
                modelList.ensureIndexIsVisible(modelList.getSelectedIndex());
                // Null when nothing is selected, which empties the label and disables OK.
                selectedModel = (DeviceODV2.ModelSpec)modelList.getSelectedValue();
                detailLabel.setText((selectedModel == null) ? "" : selectedModel.toString());
                okButton.setEnabled(selectedModel != null);
            }
        }

        //--------------------------------------------------
        // Other methods

        /**
         * Refreshes the selected list of models.
         */
        private void refreshModelList()
        {
            // Selection state is cleared first so OK cannot apply a model that is no longer
            // listed.
            selectedModel = null;
            detailLabel.setText("");
            okButton.setEnabled(false);

            modelListModel.clear();
            DeviceODV2.ModelSpec[] models = ModelSelectorPanel2.this.usModels ? DeviceODV2.getOddModels() : DeviceODV2.getEvenModels();
            for (int model = 0; model < models.length; ++model)
            {
                // Non-variant models are never listed, whatever the filters say.
                if (models[model].isVariant())
                {
                    // Each filter applies only while its radio is selected, and failing any one
                    // skips the model: single-phase requires isSupported, and three-phase requires
                    // isMultiPhase.
                    if (singlePhaseRadio.isSelected() && !models[model].isSupported())
                    {
                        continue;
                    }

                    if (threePhaseRadio.isSelected() && !models[model].isMultiPhase())
                    {
                        continue;
                    }

                    // 230V requires isVoltage230 and 460V requires isVoltage400Or460; with the
                    // defaults of three-phase and 460V, a variant is listed only when isMultiPhase
                    // and isVoltage400Or460 are both true.
                    if (v230Radio.isSelected() && !models[model].isVoltage230())
                    {
                        continue;
                    }

                    if (v460Radio.isSelected() && !models[model].isVoltage400Or460())
                    {
                        continue;
                    }

                    modelListModel.addElement(models[model]);
                }
            }
            // Invalidating and packing resize the dialog to the new list contents, and
            // keepOnScreen then adjusts its position.
            getContentPane().invalidate();
            this.pack();
            FrameManager.keepOnScreen(this);
        }

        //--------------------------------------------------
        // Private inner classes

        /**
         * Renders a list cell with the model's description for the selected phase.
         */
        private class ModelCellRenderer extends DefaultListCellRenderer
        {
            //--------------------------------------------------
            // Construction etc.

            /**
             * Constructor.
             */
            public ModelCellRenderer() {}

            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // Text comes from describe with the current phase flag, so the same spec can read
                // differently for single and three phase; each value must be a ModelSpec.
                setText(((DeviceODV2.ModelSpec)value).describe(singlePhaseRadio.isSelected()));
                setIcon(null);
                setComponentOrientation(list.getComponentOrientation());

                // Selection colours come from the list, as in the default renderer.
                if (isSelected)
                {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                }
                else
                {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                }

                setEnabled(list.isEnabled());
                setFont(list.getFont());

                // The focus highlight border comes from the look and feel; other cells get the
                // inherited noFocusBorder.
                setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

                // This one renderer component is reconfigured and returned for every cell.
                return (this);
            }
        }

    }
}
