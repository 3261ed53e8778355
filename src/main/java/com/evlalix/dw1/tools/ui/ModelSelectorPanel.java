/*
 * Lets the user choose a device model from one of two combo boxes, one holding the US list and one
 * the international list from DeviceODP, or through a modal picker that filters that list by phase
 * and voltage. A pair of radio buttons flips the shared usSelected flag, which enables one combo
 * and decides which list getModel reads and which list the picker loads. The picker is an inner
 * dialog that reads usSelected and, on OK, writes its choice back into the active combo. The
 * starting side is chosen once, when the class loads, from the default locale's country.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceODP;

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

public class ModelSelectorPanel
    extends DevicePanel
    implements ActionListener {

  /**
   * Countries whose default locale starts the panel on the US list; the static block below reads
   * this array, which works because this initializer appears earlier in the class.
   */
  public static final String[] COUNTRY_CODES = new String[]{
      "CA", "MX", "US"};
  private static final boolean US_LOCALE;
  private JButton modelButton;
  private JRadioButton usModelsButton;
  private JRadioButton internationalButton;
  private JComboBox usModelCombo;
  private JComboBox internationalModelCombo;
  /**
   * True while the US list is active; set from US_LOCALE at construction and from the radio
   * buttons afterwards.
   */
  private boolean usSelected;

  public ModelSelectorPanel(JDialog owner)
      throws Exception {
    super(owner);

    modelButton = new JButton(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
    modelButton.addActionListener(this);
    usModelCombo = new JComboBox(DeviceODP.getUsModels());
    internationalModelCombo = new JComboBox(DeviceODP.getInModels());
    usModelsButton = new JRadioButton(Toolbox.getString("DIALOG_US_MODELS"));
    usModelsButton.addActionListener(this);
    internationalButton = new JRadioButton(Toolbox.getString(
        "DIALOG_INTERNATIONAL_MODELS"));
    internationalButton.addActionListener(this);
    ButtonGroup group = new ButtonGroup();
    group.add(usModelsButton);
    group.add(internationalButton);
    // Both combos exist and keep their selections; only the one matching the selected radio button
    // is enabled.
    usSelected = US_LOCALE;

    usModelCombo.setEnabled(usSelected);
    internationalModelCombo.setEnabled(!usSelected);
    usModelsButton.setSelected(usSelected);
    internationalButton.setSelected(!usSelected);

    GridBagConstraints gbc = new GridBagConstraints();

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.EAST;
    add(
        usModelCombo,
        gbc);
    gbc.gridy = 1;
    add(
        internationalModelCombo,
        gbc);
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.WEST;
    add(
        usModelsButton,
        gbc);
    gbc.gridy = 1;
    add(
        internationalButton,
        gbc);
    // The picker button spans both rows, to the right of the radio buttons.
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridheight = 2;
    add(
        modelButton,
        gbc);
  }

  /**
   * Reads whichever combo is active and returns a new Device.Model constructed from its selected
   * item.
   */
  public Device.Model getModel() throws Exception {
    if (usSelected) {
      return new Device.Model( (Device.Model) usModelCombo.getSelectedItem());
    }
    else {
      return new Device.Model( (Device.Model) internationalModelCombo.getSelectedItem());
    }
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == modelButton) {
      // The picker is modal and shows itself in its constructor, so this call returns only after
      // it is closed.
      new ModelPickerDialog(owner);
    }
    else if (source == usModelsButton ||
             source == internationalButton) {
      // Both radio buttons share one group, so reading the US button alone tells which side is
      // active.
      usSelected = usModelsButton.isSelected();
      usModelCombo.setEnabled(usSelected);
      internationalModelCombo.setEnabled(!usSelected);
    }
  }

  // North American locales start with the US model list selected
  static {
    // An empty or unlisted country code leaves US_LOCALE false, so the international list starts
    // selected.
    boolean locatedCountryCode = false;
    String countryCode = Locale.getDefault().getCountry();
    for (int i = 0; i < COUNTRY_CODES.length; i++) {
      if (countryCode.equals(COUNTRY_CODES[i])) {
        locatedCountryCode = true;
        break;
      }
    }
    US_LOCALE = locatedCountryCode;
  }

  private class ModelPickerDialog
      extends JDialog
      implements ActionListener,
      ListSelectionListener {

    /**
     * Pixels by which the picker is shifted right and down from the owner's top-left corner.
     */
    private static final int OFFSET = 40;

    private DefaultListModel modelList;
    private JRadioButton onePhaseButton;
    private JRadioButton threePhaseButton;
    private JRadioButton v230Button;
    private JRadioButton v460Button;
    private JRadioButton v525Button;
    private JRadioButton v575Button;
    private JList modelListView;
    private JLabel descriptionLabel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Model currently highlighted in the list, or null; the OK button is enabled only while it is
     * non-null.
     */
    private DeviceODP.OdpModel selectedModel = null;

    private ModelPickerDialog(JDialog owner) {
      super(owner,
            true);
      modelList = new DefaultListModel();
      setTitle(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
      setResizable(false);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      Container pane = getContentPane();

      pane.setLayout(new GridBagLayout());

      onePhaseButton = new JRadioButton(Toolbox.getString("DIALOG_1_PHASE"));
      onePhaseButton.addActionListener(this);
      threePhaseButton = new JRadioButton(Toolbox.getString("DIALOG_3_PHASE"));
      threePhaseButton.addActionListener(this);
      ButtonGroup group = new ButtonGroup();
      group.add(onePhaseButton);
      group.add(threePhaseButton);
      v230Button = new JRadioButton(Toolbox.getString("DIALOG_230V"));
      v230Button.addActionListener(this);
      v460Button = new JRadioButton(Toolbox.getString("DIALOG_460V"));
      v460Button.addActionListener(this);
      v525Button = new JRadioButton(Toolbox.getString("DIALOG_525V"));
      v525Button.addActionListener(this);
      v575Button = new JRadioButton(Toolbox.getString("DIALOG_575V"));
      v575Button.addActionListener(this);
      group = new ButtonGroup();
      group.add(v230Button);
      group.add(v460Button);
      group.add(v525Button);
      group.add(v575Button);
      modelListView = new JList();
      modelListView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      modelListView.setModel(modelList);
      modelListView.setCellRenderer(new ModelCellRenderer());
      modelListView.addListSelectionListener(this);
      JScrollPane modelScrollPane = new JScrollPane(modelListView);
      descriptionLabel = new JLabel();
      okButton = new JButton(Toolbox.getString("BUTTON_OK"));
      okButton.addActionListener(this);
      getRootPane().setDefaultButton(okButton);
      cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
      cancelButton.addActionListener(this);

      // Defaults applied before the first populateModels call: three-phase and 460V, so the first
      // list shows only models passing those two filters.
      threePhaseButton.setSelected(true);
      v460Button.setSelected(true);

      Box tmpBox1 = new Box(BoxLayout.Y_AXIS);
      tmpBox1.setBorder(DevicePanel.ARMATURE_VOLTAGE_BORDER);
      tmpBox1.add(onePhaseButton);
      tmpBox1.add(Box.createVerticalStrut(2));
      tmpBox1.add(threePhaseButton);
      tmpBox1.add(Box.createVerticalStrut(10));
      tmpBox1.add(v230Button);
      tmpBox1.add(Box.createVerticalStrut(2));
      tmpBox1.add(v460Button);
      // The 525V choice is shown only for the international list; in US mode the button stays in
      // its group but is never displayed, so its filter cannot be switched on.
      if (!usSelected) {
        tmpBox1.add(Box.createVerticalStrut(2));
        tmpBox1.add(v525Button);
      }
      tmpBox1.add(Box.createVerticalStrut(2));
      tmpBox1.add(v575Button);
      tmpBox1.add(Box.createVerticalGlue());

      Box tmpBox2 = new Box(BoxLayout.Y_AXIS);
      tmpBox2.setBorder(DevicePanel.MOTOR_POWER_BORDER);
      tmpBox2.add(modelScrollPane);
      tmpBox2.add(Box.createVerticalGlue());

      Box buttonBox = new Box(BoxLayout.X_AXIS);
      buttonBox.add(Box.createHorizontalGlue());
      buttonBox.add(cancelButton);
      buttonBox.add(Box.createHorizontalStrut(5));
      buttonBox.add(okButton);
      buttonBox.add(Box.createHorizontalStrut(5));

      GridBagConstraints gbc = new GridBagConstraints();

      gbc.insets = new Insets(5,
                              5,
                              5,
                              5);
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.NORTH;
      pane.add(
          tmpBox1,
          gbc);
      gbc.gridx = 1;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.BOTH;
      pane.add(
          tmpBox2,
          gbc);
      gbc.gridx = 0;
      gbc.gridy = 2;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.NORTH;
      pane.add(
          descriptionLabel,
          gbc);
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(2,
                              2,
                              10,
                              2);
      pane.add(
          buttonBox,
          gbc);

      // Fills the list only after all controls and the layout exist, since it reads the radio
      // buttons and calls pack.
      populateModels();

      Rectangle parentBounds = owner.getBounds();
      setLocation(parentBounds.x + OFFSET,
                  parentBounds.y + OFFSET);
      // For this modal dialog setVisible blocks until dispose is called by OK, Cancel or closing
      // the window.
      setVisible(true);
    }

    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();

      if (source == cancelButton) {
        dispose();
        return;
      }

      // JComboBox.setSelectedItem on a non-editable combo changes the selection only if the combo
      // holds an item equal to selectedModel.
      if (source == okButton) {
        if (usSelected) {
          usModelCombo.setSelectedItem(selectedModel);
        }
        else {
          internationalModelCombo.setSelectedItem(selectedModel);
        }
        dispose();
        return;
      }

      // Every other source is a phase or voltage radio button, so any of them refilters the list.
      populateModels();
    }

    public void valueChanged(ListSelectionEvent e) {
      // Ignores intermediate events while a selection is still being adjusted; a null selected
      // value clears the label and disables OK.
      if (!e.getValueIsAdjusting()) {
        modelListView.ensureIndexIsVisible(modelListView.getSelectedIndex());
        selectedModel = (DeviceODP.OdpModel) modelListView.getSelectedValue();
        descriptionLabel.setText( (selectedModel == null ? "" :
                                   selectedModel.toString()));
        okButton.setEnabled(selectedModel != null);
      }
    }

    /**
     * Rebuilds the list from the active side's models, keeping a model only if its brake flag is
     * set and it passes every filter whose radio button is selected. Each filter has the form
     * (!button selected || model test), so an unselected button imposes nothing. Example: with
     * three-phase and 460V selected, a model is kept when isBrakeFlagSet, isBrakeCapable and
     * isDualSupply are all true, and the 1-phase, 525V and 575V tests are skipped. The selection,
     * description and OK state are reset first.
     */
    private void populateModels() {
      selectedModel = null;
      descriptionLabel.setText("");
      okButton.setEnabled(false);
      modelList.clear();
      DeviceODP.OdpModel[] models = (usSelected ? DeviceODP.getUsModels() :
                                      DeviceODP.getInModels());
      for (int i = 0; i < models.length; i++) {

            if ( ( models[i].isBrakeFlagSet()) &&
             (!onePhaseButton.isSelected() || models[i].isMetric()) &&
             (!threePhaseButton.isSelected() || models[i].isBrakeCapable()) &&
             (!v230Button.isSelected() || models[i].isVersion230()) &&
             (!v460Button.isSelected() || models[i].isDualSupply()) &&
             (!v525Button.isSelected() || models[i].is525()) &&
             (!v575Button.isSelected() || models[i].is575())) {

          modelList.addElement(models[i]);


        }
      }
      // Repacks so the dialog's size follows the new list contents, then calls
      // FrameManager.keepOnScreen on it.
      getContentPane().invalidate();
      pack();
      FrameManager.keepOnScreen(this);
    }

    /**
     * Renders each model with getDisplayText, passing whether one-phase is selected, so the phase
     * choice changes the text shown for the same model.
     */
    private class ModelCellRenderer
        extends DefaultListCellRenderer {
      public ModelCellRenderer() {
      }

      /**
       * Sets all label state itself instead of calling the superclass method, then returns this
       * same label for every cell, as a shared rubber stamp.
       */
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        setText( ( (DeviceODP.OdpModel) value).getDisplayText(
            onePhaseButton.isSelected()));
        setIcon(null);
        setComponentOrientation(list.getComponentOrientation());

        if (isSelected) {
          setBackground(list.getSelectionBackground());
          setForeground(list.getSelectionForeground());
        }
        else {
          setBackground(list.getBackground());
          setForeground(list.getForeground());
        }

        setEnabled(list.isEnabled());
        setFont(list.getFont());
        // noFocusBorder is inherited from DefaultListCellRenderer.
        setBorder(cellHasFocus ?
                  UIManager.getBorder("List.focusCellHighlightBorder") :
                  noFocusBorder);

        return this;
      }
    }
  }
}
