/*
 * Shows the device discovery settings in a non-modal dialog with Cancel and OK buttons. OK makes
 * the embedded DiscoveryPanel write its values to DeviceDiscovery before disposing, and Cancel
 * disposes without saving. The panel loads the current DeviceDiscovery settings into its controls
 * when it is built. It enables each filter text field only while its checkbox is ticked, and
 * enables the AND/OR choice only while both filters are on. Its own enabled flag blocks those
 * fields and also blocks saveSettings when it is false.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DeviceDiscovery;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * DiscoveryDialog provides a UI for configuring the device discovery options.
 */
public class DiscoveryDialog extends JDialog
   implements ActionListener
{
   private DiscoveryPanel discoveryPanel;
   private JButton cancelButton;
   private JButton okButton;
   
   public DiscoveryDialog(Frame owner)
   {
      super(owner);
      setTitle(Toolbox.getString("TITLE_SETUP_DISCOVERY"));
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setBackground(UiUtils.HEADER_BACKGROUND);
      
      // position dialog offset from its owner
      setLocation(owner.getX() + 20, owner.getY() + 40);
      
      discoveryPanel = new DiscoveryPanel();
      discoveryPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
      cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
      cancelButton.addActionListener(this);
      
      okButton = new JButton(Toolbox.getString("BUTTON_OK"));
      okButton.addActionListener(this);
      getRootPane().setDefaultButton(okButton);
      
      Box buttonBox = new Box(BoxLayout.X_AXIS);
      buttonBox.add(Box.createHorizontalGlue());
      buttonBox.add(cancelButton);
      buttonBox.add(Box.createHorizontalStrut(5));
      buttonBox.add(okButton);
      buttonBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      
      Container mainPanel = getContentPane();
      mainPanel.setLayout(new BorderLayout());
      mainPanel.add(discoveryPanel, BorderLayout.CENTER);
      mainPanel.add(buttonBox, BorderLayout.SOUTH);
      
      // Sizes the dialog to its contents before showing it; the dialog is not modal, so the
      // constructor returns at once.
      pack();
      
      setVisible(true);
   }
   
   public void actionPerformed(ActionEvent event)
   {
      Object source = event.getSource();
      if (source == cancelButton)
      {
         dispose();
      }
      else if (source == okButton)
      {
         // Settings are written before dispose; Cancel and the window close button skip this step.
         discoveryPanel.saveSettings();
         dispose();
      }
   }
   
   /**
    * DiscoveryPanel is the UI panel that shows the discovery settings.
    */
   public static class DiscoveryPanel extends Box
      implements ActionListener
   {
      /**
       * Kept separately from the component's own enabled state; it gates the text fields, the
       * radio buttons and saveSettings, while the three checkboxes stay usable.
       */
      private boolean enabled = true;
      
      private JCheckBox discoveryCheck;
      private JCheckBox filterGroupCheck;
      private JTextField groupFilterField;
      private JCheckBox filterPanelCheck;
      private JTextField panelFilterField;
      private JRadioButton andRadio;
      private JRadioButton orRadio;
      
      public DiscoveryPanel()
      {
         super(BoxLayout.Y_AXIS);
         
         // The discovery checkbox has no listener, because no other control depends on it.
         discoveryCheck = new JCheckBox(Toolbox.getString("PREFS_DISCOVERY"),
            DeviceDiscovery.isDiscoveryEnabled());
         
         filterGroupCheck = new JCheckBox(Toolbox.getString("LABEL_DISCOVERY_FILTER_GROUP"), 
            DeviceDiscovery.isFilterGroupEnabled());
         // Toggling either filter checkbox re-runs updateFieldStates, so the matching text field
         // and the AND/OR radios follow it.
         filterGroupCheck.addActionListener(this);
         groupFilterField = new JTextField(DeviceDiscovery.getGroupFilter());
         
         filterPanelCheck = new JCheckBox(Toolbox.getString("LABEL_DISCOVERY_FILTER_PANEL"),
            DeviceDiscovery.isFilterPanelEnabled());
         filterPanelCheck.addActionListener(this);
         panelFilterField = new JTextField(DeviceDiscovery.getPanelFilter());
         
         ButtonGroup filterButtonGroup = new ButtonGroup();
         // Both radios share one group and start from the same isAndMode value with opposite
         // flags, so exactly one starts selected.
         andRadio = new JRadioButton(Toolbox.getString("LABEL_DISCOVERY_FILTER_AND"), DeviceDiscovery.isAndMode());
         filterButtonGroup.add(andRadio);
         orRadio = new JRadioButton(Toolbox.getString("LABEL_DISCOVERY_FILTER_OR"), !DeviceDiscovery.isAndMode());
         filterButtonGroup.add(orRadio);
         
         // Must run after all the controls above exist, since it reads and updates them.
         updateFieldStates();
         
         // top row: Discovery
         Box discoveryBox = new Box(BoxLayout.X_AXIS);
         discoveryBox.add(discoveryCheck);
         discoveryBox.add(Box.createHorizontalGlue());
         
         // Group Name filter
         Box groupFilterBox = new Box(BoxLayout.X_AXIS);
         groupFilterBox.add(filterGroupCheck);
         groupFilterBox.add(Box.createHorizontalStrut(5));
         groupFilterBox.add(groupFilterField);
         groupFilterBox.add(Box.createHorizontalGlue());
         
         // AND/OR combination of both filters
         Box filterModeBox = new Box(BoxLayout.X_AXIS);
         filterModeBox.add(andRadio);
         filterModeBox.add(Box.createHorizontalStrut(5));
         filterModeBox.add(orRadio);
         filterModeBox.add(Box.createHorizontalGlue());
         
         // Panel Name filter
         Box panelFilterBox = new Box(BoxLayout.X_AXIS);
         panelFilterBox.add(filterPanelCheck);
         panelFilterBox.add(Box.createHorizontalStrut(5));
         panelFilterBox.add(panelFilterField);
         panelFilterBox.add(Box.createHorizontalGlue());
         
         // Box containing the filter rows
         Box filterBox = new Box(BoxLayout.Y_AXIS);
         filterBox.add(groupFilterBox);
         filterBox.add(Box.createVerticalStrut(5));
         filterBox.add(filterModeBox);
         filterBox.add(Box.createVerticalStrut(5));
         filterBox.add(panelFilterBox);
         filterBox.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(Toolbox.getString("LABEL_DISCOVER_FILTER")), 
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
         
         add(discoveryBox);
         add(Box.createVerticalStrut(5));
         add(filterBox);
         add(Box.createVerticalGlue());
      }
      
      /**
       * Does not call the superclass method; it only updates the flag and refreshes the dependent
       * controls.
       */
      public void setEnabled(boolean flag)
      {
         enabled = flag;
         updateFieldStates();
      }
      
      public void actionPerformed(ActionEvent event)
      {
         updateFieldStates();
      }
      
      private void updateFieldStates()
      {
         groupFilterField.setEnabled(enabled && filterGroupCheck.isSelected());
         panelFilterField.setEnabled(enabled && filterPanelCheck.isSelected());
         // The AND/OR choice only matters when both filters are on; for example, with the group
         // filter on and the panel filter off, the group field is enabled and the panel field and
         // both radios are disabled.
         boolean modesEnabled = enabled && filterGroupCheck.isSelected() && filterPanelCheck.isSelected();
         andRadio.setEnabled(modesEnabled);
         orRadio.setEnabled(modesEnabled);
      }
      
      /**
       * Does nothing while the panel is disabled; otherwise all six values are saved together,
       * including text from disabled fields and the AND choice even when the radios are disabled.
       */
      public void saveSettings()
      {
         if (enabled)
         {
            DeviceDiscovery.setSettings(
               discoveryCheck.isSelected(),
               filterGroupCheck.isSelected(),
               groupFilterField.getText(),
               filterPanelCheck.isSelected(),
               panelFilterField.getText(),
               andRadio.isSelected());
         }
      }
   }
}
