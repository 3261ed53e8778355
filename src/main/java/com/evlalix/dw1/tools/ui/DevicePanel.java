/*
 * Abstract base for the panels that let a user pick a device model, each hosted in a
 * CreatePhantomDialog. The static create method maps a Device.Type to one concrete subclass and
 * returns null for any type it does not list. Subclasses build their controls on the GridBagLayout
 * set up here and report the chosen model through getModel. The two shared borders frame titled
 * sections for armature voltage and motor power.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;

import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;

public abstract class DevicePanel extends JPanel {

    /**
     * The outer empty border adds 15 pixels top and left and 5 bottom and right; inside it, the
     * titled border is padded by 5 pixels on every side.
     */
    public static final Border ARMATURE_VOLTAGE_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(15, 15, 5, 5),
            BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(Toolbox.getString("DIALOG_ARMATURE_VOLTAGE")),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)
            )
    );

    public static final Border MOTOR_POWER_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(15, 15, 5, 5),
            BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(Toolbox.getString("DIALOG_MOTOR_POWER")),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)
            )
    );

    /**
     * Any type not tested below falls through to null, so callers must check the result;
     * exceptions from subclass constructors propagate.
     */
    public static DevicePanel create(Device.Type deviceType, CreatePhantomDialog owner) throws Exception {
        if (deviceType == Device.Type.PL) {
            return new DeviceModelChooser(owner);
        } else if (deviceType == Device.Type.JL) {
            return new DeviceModelPanel(owner);
        } else if (deviceType == Device.Type.ODP) {
            return new ModelSelectorPanel(owner);
        } else if (deviceType == Device.Type.ODP2) {
            return new ModelSelector(owner);
        } else if (deviceType == Device.Type.ODE2) {
            return new ModelSelectorPanel3(owner);
        } else if (deviceType == Device.Type.ODV2) {
            return new ModelSelectorPanel2(owner);
        } else if (deviceType == Device.Type.YF7) {
            return new YaskawaModelChooser(owner);
        }
        return null;
    }


    protected JDialog owner;

    public DevicePanel(JDialog owner) throws Exception {
        // Subclasses are expected to lay out their controls with GridBagConstraints.
        super(new GridBagLayout());
        this.owner = owner;
        setBorder(CreatePhantomDialog.etchedInsetBorder);
    }

    /**
     * Returns the device model built from the panel's current selections.
     */
    public abstract Device.Model getModel() throws Exception;

}
