/*
 * Provides a panel with a combo box of every DevicePL model, plus a button that opens a modal
 * ModelSelectorDialog. The dialog filters the same model list by a regen checkbox and by the 240V
 * and 750V voltage choices, and shows each entry's rating text for the chosen voltage. On OK it
 * writes the chosen entry back into the outer combo box, and getModel then returns a new
 * Device.Model copied from the combo's selected item. The default locale's country, read once when
 * the class loads, sets the dialog's initial voltage to 500V for the listed codes and to 460V for
 * any other.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DevicePL;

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
import javax.swing.JCheckBox;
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
 * DeviceModelChooser presents the UI for entering the device model.
 */
public class DeviceModelChooser extends DevicePanel
   implements ActionListener
{
   /**
    * Countries that get the 500V default in the selector dialog; compared against the default
    * locale's country once in the static block below.
    */
   public static final String[] countryCodes =
   { "US" };
   private static final boolean usLocale;
   /**
    * Runs once at class load, so later changes to the default locale do not affect usLocale.
    */
   static
   {
      boolean flag = false;
      String country = Locale.getDefault().getCountry();
      for (int i = 0; i < countryCodes.length; i++)
      {
         if (country.equals(countryCodes[i]))
         {
            flag = true;
            break;
         }
      }
      usLocale = flag;
   }

   private JButton modelButton = new JButton(Toolbox
         .getString("DIALOG_MODEL_SELECTOR"));
   private JComboBox modelCombo;

   public DeviceModelChooser(JDialog owner) throws Exception
   {
      super(owner);

      modelButton.addActionListener(this);

      modelCombo = new JComboBox(DevicePL.getAllModels());
      // Index 3 requires getAllModels to return at least four models; JComboBox throws
      // IllegalArgumentException for an index out of range.
      modelCombo.setSelectedIndex(3);

      GridBagConstraints pc = new GridBagConstraints();

      pc.gridx = 0;
      pc.gridy = 0;
      pc.anchor = GridBagConstraints.EAST;
      add(modelCombo, pc);

      pc.gridx = 1;
      pc.gridy = 0;
      add(modelButton, pc);
   }

   public Device.Model getModel() throws Exception
   {
      // The cast requires the combo items, which are DevicePL.ModelInfo objects, to be
      // Device.Model instances; the caller receives a new object, not the combo's item.
      return new Device.Model((Device.Model) modelCombo.getSelectedItem());
   }

   public void actionPerformed(ActionEvent event)
   {
      if (event.getSource() == modelButton)
      {
         // The dialog is modal and shows itself in its constructor, so this call returns only
         // after the dialog is closed.
         new ModelSelectorDialog(owner);
      }
   }

   private class ModelSelectorDialog extends JDialog implements ActionListener,
         ListSelectionListener
   {
      /**
       * Pixel offset of the dialog's top-left corner from its owner's.
       */
      private static final int MARGIN = 40;
      private DefaultListModel listModel = new DefaultListModel();
      private JRadioButton v240Button;
      private JRadioButton v460Button;
      private JRadioButton v500Button;
      private JRadioButton v750Button;
      private JCheckBox regenCheck;
      private JList modelList;
      private JLabel detailLabel;
      private JButton selectButton;
      private JButton cancelButton;
      /**
       * Null until the user picks a row; cleared on every refreshList, and the OK button is
       * enabled only while it is non-null.
       */
      private DevicePL.ModelInfo selectedProfile = null;

      private ModelSelectorDialog(JDialog owner)
      {
         // Modal, so the setVisible(true) at the end of this constructor blocks until the dialog
         // is disposed.
         super(owner, true);
         setTitle(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
         setResizable(false);
         setDefaultCloseOperation(DISPOSE_ON_CLOSE);

         Container panel = getContentPane();
         panel.setLayout(new GridBagLayout());

         // armature voltage
         v240Button = new JRadioButton("240V");
         // All voltage buttons and the regen checkbox go through the final else branch of
         // actionPerformed, which rebuilds the list.
         v240Button.addActionListener(this);
         v460Button = new JRadioButton("460V");
         v460Button.addActionListener(this);
         v500Button = new JRadioButton("500V");
         v500Button.addActionListener(this);
         v750Button = new JRadioButton("750V");
         v750Button.addActionListener(this);
         ButtonGroup group = new ButtonGroup();
         group.add(v240Button);
         group.add(v460Button);
         group.add(v500Button);
         group.add(v750Button);

         // regen
         regenCheck = new JCheckBox(Toolbox.getString("STRING_REGEN"));
         regenCheck.addActionListener(this);

         // model selection
         modelList = new JList();
         modelList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
         modelList.setModel(listModel);
         modelList.setCellRenderer(new ModelCellRenderer());
         modelList.addListSelectionListener(this);
         JScrollPane modelListScrollPane = new JScrollPane(modelList);
         detailLabel = new JLabel();

         // select/cancel buttons
         selectButton = new JButton(Toolbox.getString("BUTTON_OK"));
         selectButton.addActionListener(this);
         getRootPane().setDefaultButton(selectButton);
         cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
         cancelButton.addActionListener(this);

         // initialize settings
         if (usLocale)
         {
            // us defaults
            v500Button.setSelected(true);
         }
         else
         {
            v460Button.setSelected(true);
         }
         // Regen starts checked, so the first list shows only models whose isPlx is true.
         regenCheck.setSelected(true);

         // layout components
         Box voltageBox = new Box(BoxLayout.Y_AXIS);
         voltageBox.setBorder(DevicePanel.ARMATURE_VOLTAGE_BORDER);
         voltageBox.add(v240Button);
         voltageBox.add(Box.createVerticalStrut(2));
         voltageBox.add(v460Button);
         voltageBox.add(Box.createVerticalStrut(2));
         voltageBox.add(v500Button);
         voltageBox.add(Box.createVerticalStrut(2));
         voltageBox.add(v750Button);
         voltageBox.add(Box.createVerticalStrut(10));
         voltageBox.add(Box.createVerticalGlue());
         voltageBox.add(regenCheck);

         Box modelBox = new Box(BoxLayout.Y_AXIS);
         modelBox.setBorder(DevicePanel.MOTOR_POWER_BORDER);
         modelBox.add(modelListScrollPane);
         modelBox.add(Box.createVerticalGlue());

         Box buttonBox = new Box(BoxLayout.X_AXIS);
         buttonBox.add(Box.createHorizontalGlue());
         buttonBox.add(cancelButton);
         buttonBox.add(Box.createHorizontalStrut(5));
         buttonBox.add(selectButton);
         buttonBox.add(Box.createHorizontalStrut(5));

         GridBagConstraints pc = new GridBagConstraints();

         // voltages on left
         pc.insets = new Insets(5, 5, 5, 5);
         pc.gridx = 0;
         pc.gridy = 0;
         pc.anchor = GridBagConstraints.NORTH;
         panel.add(voltageBox, pc);

         // models on right
         pc.gridx = 1;
         pc.gridy = 0;
         pc.fill = GridBagConstraints.BOTH;
         panel.add(modelBox, pc);

         pc.gridx = 0;
         pc.gridy = 2;
         pc.fill = GridBagConstraints.NONE;
         pc.anchor = GridBagConstraints.NORTH;
         panel.add(detailLabel, pc);

         // buttons on bottom
         pc.gridx = 1;
         pc.anchor = GridBagConstraints.CENTER;
         pc.fill = GridBagConstraints.HORIZONTAL;
         pc.insets = new Insets(2, 2, 10, 2);

         panel.add(buttonBox, pc);

         // refreshList packs the dialog, so its size is known before it is positioned and shown.
         refreshList();

         Rectangle r = owner.getBounds();
         setLocation(r.x + MARGIN, r.y + MARGIN);
         setVisible(true);
      }

      public void actionPerformed(ActionEvent event)
      {
         Object source = event.getSource();

         if (source == cancelButton)
         {
            dispose();
         }
         else if (source == selectButton)
         {
            // OK is enabled only when selectedProfile is non-null, so the combo always receives a
            // chosen entry here.
            modelCombo.setSelectedItem(selectedProfile);
            dispose();
         }
         else
         {
            // Any other source is a voltage button or the regen checkbox; rebuilding the list also
            // clears the current selection.
            refreshList();
         }
      }

      public void valueChanged(ListSelectionEvent event)
      {
         // Skips the intermediate events fired while a selection is still being dragged, so the
         // state updates once per final choice.
         if (!event.getValueIsAdjusting())
         {
            modelList.ensureIndexIsVisible(modelList.getSelectedIndex());
            selectedProfile = (DevicePL.ModelInfo) modelList
                  .getSelectedValue();
            detailLabel
                  .setText((selectedProfile == null) ? "" : selectedProfile
                        .toString());
            selectButton.setEnabled(selectedProfile != null);
         }
      }

      private void refreshList()
      {
         // The previous choice may be filtered out, so the selection state, detail text and OK
         // button are reset before rebuilding.
         selectedProfile = null;
         detailLabel.setText("");
         selectButton.setEnabled(false);

         listModel.clear();
         DevicePL.ModelInfo[] models = DevicePL.getAllModels();
         for (int i = 0; i < models.length; i++)
         {
            // The regen checkbox must match isPlx: checked keeps only PLX models, unchecked keeps
            // only non-PLX models.
            if ((regenCheck.isSelected() != models[i].isPlx()))
            {
               continue;
            }
            // Only 240V and 750V need a matching rating; 460V and 500V keep the same entries, and
            // for those the voltage changes only the rating text the renderer shows.
            if (v240Button.isSelected() && !models[i].has240Rating())
            {
               continue;
            }
            if (v750Button.isSelected() && !models[i].has750Rating())
            {
               continue;
            }
            listModel.addElement(models[i]);
         }

         // Invalidating and packing resizes the dialog to fit the new list before keepOnScreen
         // adjusts its position.
         getContentPane().invalidate();
         pack();
         FrameManager.keepOnScreen(this);
      }

      /**
       * Maps the selected radio button to its voltage; the exception is reached only if no button
       * is selected.
       */
      private int getSelectedVoltage()
      {
         if (v240Button.isSelected())
         {
            return 240;
         }
         else if (v460Button.isSelected())
         {
            return 460;
         }
         else if (v500Button.isSelected())
         {
            return 500;
         }
         else if (v750Button.isSelected())
         {
            return 750;
         }
         throw new RuntimeException("invalid radio button state");
      }

      /**
       * Renders each ModelInfo as its rating text for the currently selected voltage, so the text
       * follows the radio buttons each time the list is rebuilt.
       */
      private class ModelCellRenderer extends DefaultListCellRenderer
      {
         public ModelCellRenderer()
         {
         }

         public Component getListCellRendererComponent(JList list, Object value,
               int index, boolean isSelected, boolean cellHasFocus)
         {
            // Every element is a ModelInfo, because refreshList adds nothing else to listModel.
            setText(((DevicePL.ModelInfo) value)
                  .getRatingText(getSelectedVoltage()));
            setIcon(null);
            setComponentOrientation(list.getComponentOrientation());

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
            // Uses the look and feel's focus border for the focused cell, and the inherited
            // noFocusBorder for every other cell.
            setBorder((cellHasFocus) ? UIManager
                  .getBorder("List.focusCellHighlightBorder") : noFocusBorder);
            return this;
         }
      }
   }

}
