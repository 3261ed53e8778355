/*
 * Modal dialog that names a panel page and chooses which online device stores that name. On
 * opening, it looks up any existing link for the page, pre-fills the link's name, and lists the
 * devices that belong to this page. On OK, the link is replaced, moved or removed on the devices'
 * user data, and each change is written back to its device and announced by an event. Because the
 * dialog is modal, the constructor returns only after the dialog has been disposed.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.PanelRegistry;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PanelPageNameDialog extends JDialog implements ActionListener {

    private int pageIndex;
    private DPanel panelContext = null;

    /**
     * Link already stored for this page, or null; it decides the preselected device and which user
     * data the old link is removed from.
     */
    private UserData.ScalableTile existingName = null;

    private JTextField nameField = null;
    private JComboBox deviceCombo = null;
    private JButton cancelButton = null;
    private JButton okButton = null;

    public PanelPageNameDialog(KeyModifiers parent, int index, DPanel panel) {
        super(parent);
        pageIndex = index;
        panelContext = panel;
        setTitle(Toolbox.getString("PANEL_PANEL_NAME_DIALOG_TITLE"));
        setModal(true);
        setResizable(false);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        setBackground(UiUtils.HEADER_BACKGROUND);

        nameField = new JTextField();
        existingName = PanelRegistry.findLink(index, panel.getPageName());
        if (existingName != null)
            nameField.setText(existingName.getName());

        JLabel label = new JLabel(Toolbox.getString("LABEL_STORE_IN"));
        deviceCombo = new JComboBox();

        cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        okButton = new JButton(Toolbox.getString("BUTTON_OK"));
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        getRootPane().setDefaultButton(okButton);

        Container pane = getContentPane();
        pane.setLayout(new GridBagLayout());

        GridBagConstraints g = new GridBagConstraints();
        g.fill = GridBagConstraints.BOTH;
        g.gridy = 0; g.gridx = 0;
        g.insets = new Insets(20, 20, 5, 20);
        g.gridwidth = 4;
        pane.add(nameField, g);
        g.gridy = 1; g.gridx = 0;
        g.insets = new Insets(5, 20, 10, 0);
        g.gridwidth = 1;
        pane.add(label, g);
        g.gridx = 1;
        g.insets = new Insets(5, 0, 10, 5);
        pane.add(deviceCombo, g);
        g.gridy = 2; g.gridx = 2;
        g.gridwidth = 1;
        g.insets = new Insets(5, 5, 5, 5);
        pane.add(cancelButton, g);
        g.gridx = 3;
        pane.add(okButton, g);

        // Must run after okButton exists, since populateDevices enables or disables it.
        populateDevices();

        pack();
        UiUtils.centerOnComponent(this, parent);
        setVisible(true);
    }

    private void populateDevices() {
        deviceCombo.removeAllItems();
        Device bestResident = null;
        // Starts at 1, so only a device whose scale is below 1 can become the default; with scales
        // 1.0, 0.5 and 0.75 the 0.5 device wins, and if every scale is 1 or more none is chosen.
        double min_scale = 1;
        for (Device dev : (List<Device>) DeviceDirectory.getDevices()) {
            // Offline devices and devices without user data are never offered.
            if (dev.isOnline() && dev.getUserData() != null) {
                // filter out the devices on other pages
                if (panelContext.getPageName().equals(dev.getFirmware().getDescription())) {
                    deviceCombo.addItem(dev);
                    double scale = dev.getUserData().getScale();
                    if (scale < min_scale) {
                        min_scale = scale;
                        bestResident = dev;
                    }
                }
            }
        }

        // keep the device of an existing link, otherwise default to the device with the smallest scale
        if (existingName != null)
            deviceCombo.setSelectedItem(existingName.getDevice());
        else
            deviceCombo.setSelectedItem(bestResident);

        // OK stays disabled while nothing is selected, so the OK handler can rely on a selected
        // device when a name is given.
        okButton.setEnabled(deviceCombo.getSelectedItem() != null);
    }

    public void actionPerformed(ActionEvent act) {
        String cmd = act.getActionCommand();

        if (cmd.equals("cancel"))
            dispose();
        else if (cmd.equals("ok")) {
            // if the name field is empty, or still holds the page number or the default
            // page title, use null as the page name

            String name = nameField.getText();
            // For example, on page 3 the text "3" clears the name just as an empty field does.
            if (name.equals("") || name.equals(Integer.toString(pageIndex)) ||
                    name.equals(PanelRegistry.getPageTitle(pageIndex)))
                name = null;

            try {
                UserData oldUD = null;
                if (existingName != null)
                    oldUD = existingName.getDevice().getUserData();

                UserData newUD = null;
                // With a null name no new link is made, so OK only removes an existing one.
                if (name != null)
                    newUD = ((Device)deviceCombo.getSelectedItem()).getUserData();

                // equals on a null newUD is false, so clearing a name always takes the else
                // branch.
                if (oldUD != null && oldUD.equals(newUD)) {
                    // same device: replace the existing link there and notify once

                    oldUD.removePanelPageName(existingName);
                    oldUD.createPanelPageName(pageIndex, name);
                    oldUD.writeToDevice();
                    oldUD.fireEvent(new DEvent(oldUD, 34));
                }
                else {
                    // The link leaves its old device before it is created on the new one; with a
                    // null name only this removal happens.
                    if (oldUD != null) {
                        oldUD.removePanelPageName(existingName);
                        oldUD.writeToDevice();
                        oldUD.fireEvent(new DEvent(oldUD, 34));
                    }

                    if (newUD != null) {
                        newUD.createPanelPageName(pageIndex, name);
                        newUD.writeToDevice();
                        newUD.fireEvent(new DEvent(newUD, 34));
                    }
                }

                // Reached only when every write succeeded; on an exception the error is shown and
                // the dialog stays open.
                dispose(); // close the name dialog
            }
            catch (Exception e) {
                Toolbox.showException(e);
            }

        }
        else
            throw new RuntimeException("unhandled Action command in PanelPageNameDialog: " + cmd);
    }
}
