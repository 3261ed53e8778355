/*
 * Provides a panel with a combo box of the DeviceYaskawaF7 models, with the first one preselected;
 * getModel returns a new Device.Model copied from whichever item is selected.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceYaskawaF7;

import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JDialog;

/**
 * YaskawaModelChooser allows user selection of controller model.
 */
public class YaskawaModelChooser extends DevicePanel
{
   private JComboBox modelCombo = new JComboBox(DeviceYaskawaF7.getModels());
   
   public YaskawaModelChooser(JDialog owner)
      throws Exception
   {
      super(owner);
      
      // Index 0 requires at least one model; an empty list makes JComboBox throw
      // IllegalArgumentException.
      modelCombo.setSelectedIndex(0);
      
      GridBagConstraints pc = new GridBagConstraints();
      
      pc.gridx = 0;
      pc.gridy = 0;
      pc.anchor = GridBagConstraints.EAST;
      add(modelCombo, pc);
   }
   
   public Device.Model getModel()
      throws Exception
   {
      // The cast requires every combo item to be a Device.Model.
      return new Device.Model((Device.Model)modelCombo.getSelectedItem());
   }
}
