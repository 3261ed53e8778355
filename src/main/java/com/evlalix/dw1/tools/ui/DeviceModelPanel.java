package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceJL;

import java.awt.GridBagConstraints;

import javax.swing.JComboBox;
import javax.swing.JDialog;

// get the model for a new device
// local variation of DevicePanel: we pick the model
public class DeviceModelPanel extends DevicePanel {
	/**
	 * Filled from DeviceJL.getModels(). setSelectedIndex(0) below throws if that list is empty.
	 */
	private JComboBox modelCombo = new JComboBox<>(DeviceJL.getModels());

	public DeviceModelPanel(JDialog enclosingDialog) throws Exception {
		super(enclosingDialog);

		// add the model selector, anchored right
		modelCombo.setSelectedIndex(0);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		add(modelCombo, gbc);
	}

	public Device.Model getModel() throws Exception {
		// Returns a new Model built from the selected item.
		return new Device.Model((Device.Model)modelCombo.getSelectedItem());
	}
}
