package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.ECommerce;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.UiUtils;
import com.evlalix.dw1.tools.ui.ShoppingCart;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class Fbe2000 extends Fbe1000 {
    /**
     * These ids are 4096 plus 8 through 15, the same range that supports() maps to serial I/O.
     * Change both places together.
     */
    private static final int[] ioParamIds = { 4104,
                                              4105,
                                              4106,
                                              4107,
                                              4108,
                                              4109,
                                              4110,
                                              4111 };
    /**
     * These ids are 4096 plus 17, 18, 23 and 24, the offsets that supports() maps to comm params.
     */
    private static final int[] commParamIds = { 4113,
                                                4114,
                                                4119,
                                                4120 };
    /**
     * This id is 4096 plus 16, the offset that supports() maps to the option port.
     */
    private static final int[] extParamIds = { 4112 };

    public Fbe2000(Firmware firmware) {
        super(firmware);
    }

    public Fbe2000(Firmware firmware, CapabilitySet cs, DoubleValueMap dvm) {
        this.firmware = firmware;
        listener = dvm;
        events = new DEvent.EventDispatcher(toString());

        try {
            // A failure to fill values from block 4096 is only logged. Construction goes on, so
            // the capability values below are still written and the blocks are still rebuilt.
            findFunctionBlock(FunctionBlock.getFirmwareCode(firmware), 4096).fillValues(dvm);
        } catch (Exception ex) {
            Toolbox.logException(ex);
        }

        // Save the capability settings.
        dvm.setValue(4115, cs.getCapabilities());
        dvm.setValue(4116, cs.getOwner());
        // Only the upper 16 bits of the hardware and firmware capabilities are stored.
        // getHardwareFlags and getProtocolFlags shift them back up, so the low halves read back
        // from these parameters are never the original ones.
        dvm.setValue(4117, cs.getHardwareCaps() >>> 16);
        dvm.setValue(4118, cs.getFirmwareCaps() >>> 16);
        // This runs after the capability values are in dvm, so the rebuild sees the new settings.
        rebuildBlocks();
    }

    /**
     * Get the text description of this device.
     */
    public String toString() {
        return new StringBuffer().append("FBE2000 ").append(firmware.device
          ).toString();
    }

    protected FBE.ProgramStep getEndStep() {
        return FBE.ProgramStep.SET_PARAM_B;
    }

    /**
     * Remove parameters from the collection, according to the capability
     * settings.
     */
    public void applySteps(Collection steps) {
        // Parameters are removed by object, so Collection.remove matches them through equals. An
        // id whose parameter is not in the collection is simply skipped. This method must give the
        // same answers as supports().
        CapabilitySet cs = getSettings();

        // Serial parameters are only used when serial I/O is supported.
        if (!cs.supportsSerialIo()) {
            for (int i = 0; i < ioParamIds.length; ++i) {
                steps.remove(getParameter(ioParamIds[i]));
            }
        }

        // These parameters are only used when comm parameters are supported.
        if (!cs.supportsCommParams()) {
            for (int i = 0; i < commParamIds.length; ++i) {
                steps.remove(getParameter(commParamIds[i]));
            }
        }

        // Same for the option port.
        if (!cs.supportsOptionPort()) {
            for (int i = 0; i < extParamIds.length; ++i) {
                steps.remove(getParameter(extParamIds[i]));
            }
        }
    }

    /**
     * Return true if this device supports a given parameter.
     */
    public boolean supports(Parameter p) {
        CapabilitySet cs = getSettings();
        int id = p.id;
        // The id becomes an offset from 4096. Example: parameter 4113 gives 17, a comm param.
        id = id - 4096;
        if (id >= 8 && id <= 15) {
            return cs.supportsSerialIo();
        }
        if (id == 16) {
            return cs.supportsOptionPort();
        }
        // 17, 18, 23 and 24 are the offsets of commParamIds. 19 to 22 fall through and are always
        // supported.
        if (id == 17 || id == 18 ||
            id == 23 || id == 24) {
            return cs.supportsCommParams();
        }
        return true;
    }

    /**
     * Get the capability configuration by examining capability parameters.
     */
    protected int getCapabilityFlags() {
        return (int)getParameter(4115).getDoubleValue();
    }
    protected int getOwnerId() {
        return (int)getParameter(4116).getDoubleValue();
    }
    protected int getHardwareFlags() {
        // The stored upper half is shifted back up, and 0x8000 is always set in the low half.
        // Example: a stored 3 gives 0x00038000.
        return ((int)getParameter(4117).getDoubleValue()
          << 16) + 0x8000;
    }
    protected int getProtocolFlags() {
        // This is the same as the hardware flags but with nothing in the low half. Example: a
        // stored 0x2000 gives 0x20000000.
        return (int)getParameter(4118).getDoubleValue()
          << 16;
    }

    /**
     * Return true if this device can support the Function Block specified.
     */
    public boolean supportsBlock(FunctionBlock.Definition def) {
        // Every check must pass. The first failing check returns false.
        if (def.protection != FunctionBlock.PROT_NORMAL) {
            return false;
        }
        if (!def.inCatalog) {
            return false;
        }
        if (def.connections > getConnectionCount()) {
            return false; // needs more connections than device has
        }
        // A definition owner of 0 matches any device, and a device owner of 0x7fff accepts any
        // definition owner. Otherwise the two ids must be equal.
        if (def.ownerId != 0 && getOwnerId() != 0x7fff && def.ownerId != getOwnerId()) {
            return false; // owner ID mismatch
        }
        // One shared capability bit is enough. A definition whose capabilities are 0 is never
        // supported.
        if ((def.capabilities & getCapabilityFlags()) == 0) {
            return false; // capability mismatch
        }
        if (!CapabilitySet.matchesAll(def.requirements,
                                            getProtocolFlags(),
                                            getHardwareFlags())) {
            return false; // missing support
        }
        return true; // OK
    }

    /**
     * Return false if the given block already appears in the program and is
     * marked permanent, true otherwise.
     */
    public boolean canRemoveBlock(FunctionBlock.Definition def) {
        // At most 512 steps are scanned. The end step is checked before the loop stops, so a
        // permanent block sitting on the end step still counts.
        for (int i = 0; i < 512; ++i) {
            FBE.ProgramStep step = firmware.getBlockInfoAt(i);
            FunctionBlock.Definition found = step.findBlockInfo(this);
            // Only permanent definitions block removal. A non-permanent block that is found still
            // allows removal.
            if (found != null && def.equals(found) && def.permanent) {
                return false;
            }
            if (step.isEnd()) {
                break;
            }
        }
        return true;
    }

    /**
     * Get an editable representation of the current set of capabilities.
     */
    public CapabilitySet getSettings() {
        return new CapabilitySet(getCapabilityFlags(), getOwnerId(),
          getHardwareFlags(), getProtocolFlags());
    }

    /**
     * Add the given capability and protocol bits to the current settings and
     * write them to the device.
     */
    public void linkBlocks(int capabilities, int upgrades) throws Exception {
        // Bits are only ever added here; none is cleared. A feature already present stays present.
        int cap = getCapabilityFlags();
        int id = getOwnerId();
        // This brings the flags back to their stored 16-bit form. The 0x8000 that getHardwareFlags
        // adds is dropped by the shift.
        int hw = getHardwareFlags() >>> 16;
        int pr = getProtocolFlags() >>> 16;
        // Only the low 16 bits of the new capabilities are used, and only the low 16 bits of cap
        // are sent.
        cap |= ((capabilities & 0xFFFF) << 0);
        pr |= (upgrades & 0xFFFF);

        // The layout is big-endian, two bytes each of capabilities, owner id, hardware and
        // protocol. CapabilityEditor sends the same layout.
        byte data[] = { (byte)(cap >>> 8), (byte)(cap >>> 0),
                        (byte)(id >>> 8), (byte)(id >>> 0),
                        (byte)(hw >>> 8), (byte)(hw >>> 0),
                        (byte)(pr >>> 8), (byte)(pr >>> 0), };
        firmware.sendRaw(data);
    }

    /**
     * Let the user edit the device capabilities and write them to the
     * device.  Returns false if the dialog was cancelled.
     */
    public boolean verify() throws Exception {
        // Bring up the capability editor.
        CapabilityEditor ce = new CapabilityEditor();
        return ce.showDialog();
    }

    /**
     * Return a text description of why the given upgrade bits can't be
     * applied to this device, or null if they can.
     */
    public String getParameterName(int id) {
        // id holds upgrade option bits moved into protocol-flag positions, as UpgradeCoupon passes
        // optionBits << 16. Example: option 0x4000 arrives as 0x40000000 and is checked at the
        // third test.
        int hw = getHardwareFlags();
        int proto = getProtocolFlags();
        // The firmware major version is held in devConns and compared against the thresholds
        // below.
        int devConns = firmware.getMajorVersion();
        // This handles option 0x0004. Port1 already set to any protocol with bit 0x10000, 0x20000
        // or 0x80000 collides, which is every port1 value but none and 0x40000. Example: 0x50000
        // contains 0x10000. A port1 EIA-485 transceiver (0x10000 or 0x20000) is also required.
        if ((id & 0x40000) != 0) {
            if ((proto & 0x10000) != 0 ||
                (proto & 0x20000) != 0 ||
                (proto & 0x80000) != 0) {
                return Toolbox.getString("ERR_DEP_COLLISION");
            }
            if ((hw & 0x30000) == 0) {
                return Toolbox.getString("ERR_DEP_MISSING");
            }
        }
        // This handles option 0x0400. Port2 protocol values 0x1000000, 0x2000000, 0x3000000 and
        // 0x5000000 collide; 0x4000000 and 0x8000000 do not. A port2 local or remote encoder
        // (0xc000000) is also required.
        if ((id & 0x4000000) != 0) {
            if ((proto & 0x1000000) != 0 ||
                (proto & 0x2000000) != 0) {
                return Toolbox.getString("ERR_DEP_COLLISION");
            }
            if ((hw & 0xc000000) == 0) {
                return Toolbox.getString("ERR_DEP_MISSING");
            }
        }
        if ((id & 0x40000000) != 0) {
            // Major version 8200 or below cannot take the upgrade at all. 8201 to 8210 needs newer
            // firmware. 8211 and up passes, the same threshold selectUpgrades warns at.
            if (devConns <= 8200) {
                return Toolbox.getString("ERR_HW_NOT_CAPABLE");
            }
            if (devConns < 8211) {
                return Toolbox.getString("ERR_REQUIRES_FIRMWARE");
            }
        }
        return null;
    }

    /**
     * Let the user pick upgrades for this device and add them to the
     * shopping cart.
     */
    public void selectUpgrades(Component parent) throws Exception {
        // The four capability parameters are refreshed from the device so that the check boxes
        // below reflect its present state and not cached values.
        for (int id = 4115; id <= 4118; id++)
            getParameter(id).fetchDoubleValue(); // the device's present capabilities
        // The parameter count serves as the coupon's serial number. onCheckRowCreated and
        // applyItem look the device up by this same value.
        int sn = firmware.getParamCount();
        // Option bits are the upper half of the protocol flags shifted down. 0x2000 here is the
        // 0x20000000 tested for hasOpPanel, 0x8000 is 0x80000000 and 0x4000 is 0x40000000.
        UpgradeCoupon opPanel = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_OP_PANEL"), 99.0, sn, 0, 0x2000);
        UpgradeCoupon modbusTcp = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_MODBUS_TCP"), 99.0, sn, 0, 0x8000);
        UpgradeCoupon eipServer = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_EIP_SERVER"), 99.0, sn, 0, 0x4000);
        // Lib bits are capability flag bits. 2, 4, 8, 16 and 64 are the bits 1, 2, 3, 4 and 6
        // tested for the FB boxes below.
        UpgradeCoupon fb1 = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_FB1"), 99.0, sn, 2, 0);
        UpgradeCoupon fb2 = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_FB2"), 198.0, sn, 4, 0);
        UpgradeCoupon fb3 = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_FB3"), 99.0, sn, 8, 0);
        UpgradeCoupon fb4 = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_FB4"), 198.0, sn, 16, 0);
        UpgradeCoupon fb6 = new UpgradeCoupon(
          Toolbox.getString("SHOPPING_CART_FB6"), 198.0, sn, 64, 0);

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 1;

        // A feature the device already has is shown checked but disabled. The OK handler adds only
        // boxes that are enabled and selected, so owned features never reach the cart.
        JCheckBox opPanelBox = new JCheckBox(opPanel.getLabel());
        boolean hasOpPanel = (getProtocolFlags() & 0x20000000) != 0;
        opPanelBox.setSelected(hasOpPanel);
        opPanelBox.setEnabled(!hasOpPanel);
        gbc.gridy = 0;
        panel.add(opPanelBox, gbc);

        JCheckBox modbusTcpBox = new JCheckBox(modbusTcp.getLabel());
        boolean hasModbusTcp = (getProtocolFlags() & 0x80000000) != 0;
        modbusTcpBox.setSelected(hasModbusTcp);
        modbusTcpBox.setEnabled(!hasModbusTcp);
        gbc.gridy = 1;
        panel.add(modbusTcpBox, gbc);

        JCheckBox eipServerBox = new JCheckBox(eipServer.getLabel());
        boolean hasEipServer = (getProtocolFlags() & 0x40000000) != 0;
        eipServerBox.setSelected(hasEipServer);
        eipServerBox.setEnabled(!hasEipServer);
        // The EIP row is shown only from 8208 on. From 8208 to 8210 it carries a warning, matching
        // the 8211 threshold in getParameterName. Below 8208 the box is never added to the panel,
        // so it cannot be selected.
        if (firmware.getMajorVersion() >= 8208) {
            gbc.gridy = 2;
            if (firmware.getMajorVersion() < 8211) {
                // Warning icons go in column 0 and boxes in column 1. gridx must be set back to 1
                // before the box is added.
                gbc.gridx = 0;
                JLabel warning = new JLabel(Toolbox.getIcon("warn-red.gif"));
                warning.setToolTipText(
                  Toolbox.getString("WARN_NEEDS_FIRWARE_UPGRADE"));
                panel.add(warning, gbc);
                gbc.gridx = 1;
                eipServerBox.setToolTipText(
                  Toolbox.getString("WARN_NEEDS_FIRWARE_UPGRADE"));
            }
            panel.add(eipServerBox, gbc);
        }

        JCheckBox fb1Box = new JCheckBox(fb1.getLabel());
        boolean hasFb1 = (getCapabilityFlags() & 2) != 0;
        fb1Box.setSelected(hasFb1);
        fb1Box.setEnabled(!hasFb1);
        gbc.gridy = 3;
        panel.add(fb1Box, gbc);

        JCheckBox fb2Box = new JCheckBox(fb2.getLabel());
        boolean hasFb2 = (getCapabilityFlags() & 4) != 0;
        fb2Box.setSelected(hasFb2);
        fb2Box.setEnabled(!hasFb2);
        gbc.gridy = 4;
        panel.add(fb2Box, gbc);

        JCheckBox fb3Box = new JCheckBox(fb3.getLabel());
        boolean hasFb3 = (getCapabilityFlags() & 8) != 0;
        fb3Box.setSelected(hasFb3);
        fb3Box.setEnabled(!hasFb3);
        gbc.gridy = 5;
        panel.add(fb3Box, gbc);

        JCheckBox fb4Box = new JCheckBox(fb4.getLabel());
        boolean hasFb4 = (getCapabilityFlags() & 0x10) != 0;
        fb4Box.setSelected(hasFb4);
        fb4Box.setEnabled(!hasFb4);
        // FB4 is offered only when the hardware flags show a port2 local or remote encoder.
        if ((getHardwareFlags() & 0x4000000) != 0 ||
            (getHardwareFlags() & 0x8000000) != 0) {
            gbc.gridy = 6;
            if (firmware.getMajorVersion() < 8200) {
                gbc.gridx = 0;
                JLabel warning = new JLabel(Toolbox.getIcon("warn-red.gif"));
                warning.setToolTipText(
                  Toolbox.getString("WARN_NEEDS_FIRWARE_UPGRADE"));
                panel.add(warning, gbc);
                gbc.gridx = 1;
                fb4Box.setToolTipText(
                  Toolbox.getString("WARN_NEEDS_FIRWARE_UPGRADE"));
            }
            panel.add(fb4Box, gbc);
        }

        JCheckBox fb6Box = new JCheckBox(fb6.getLabel());
        boolean hasFb6 = (getCapabilityFlags() & 0x40) != 0;
        fb6Box.setSelected(hasFb6);
        fb6Box.setEnabled(!hasFb6);
        gbc.gridy = 7;
        // FB6 is always offered, but below major version 8215 it carries a warning.
        if (firmware.getMajorVersion() < 8215) {
            gbc.gridx = 0;
            JLabel warning = new JLabel(Toolbox.getIcon("warn-red.gif"));
            warning.setToolTipText(
              Toolbox.getString("WARN_NEEDS_FIRWARE_UPGRADE"));
            panel.add(warning, gbc);
            gbc.gridx = 1;
            fb6Box.setToolTipText(
              Toolbox.getString("WARN_NEEDS_FIRWARE_UPGRADE"));
        }
        panel.add(fb6Box, gbc);

        if (JOptionPane.showConfirmDialog(parent, panel,
          Toolbox.getString("TITLE_SELECT_UPGRADES"),
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
          Toolbox.getIcon("wrenchQuery.jpg"))
          == JOptionPane.OK_OPTION) {
            // Each item is added at most once per dialog. Nothing is sent to the device here; that
            // happens later through applyItem.
            if (opPanelBox.isEnabled() && opPanelBox.isSelected()) {
                ECommerce.addItem(opPanel);
            }
            if (modbusTcpBox.isEnabled() && modbusTcpBox.isSelected()) {
                ECommerce.addItem(modbusTcp);
            }
            if (eipServerBox.isEnabled() && eipServerBox.isSelected()) {
                ECommerce.addItem(eipServer);
            }
            if (fb1Box.isEnabled() && fb1Box.isSelected()) {
                ECommerce.addItem(fb1);
            }
            if (fb2Box.isEnabled() && fb2Box.isSelected()) {
                ECommerce.addItem(fb2);
            }
            if (fb3Box.isEnabled() && fb3Box.isSelected()) {
                ECommerce.addItem(fb3);
            }
            if (fb4Box.isEnabled() && fb4Box.isSelected()) {
                ECommerce.addItem(fb4);
            }
            if (fb6Box.isEnabled() && fb6Box.isSelected()) {
                ECommerce.addItem(fb6);
            }
            // The cart window opens on OK even if nothing was added, and it stays closed on
            // cancel.
            ShoppingCart.showWindow();
        }
    }

    /**
     * Internal dialog box that lets the user pick and choose the capability
     * settings.
     */
    private class CapabilityEditor implements ActionListener {
        private JButton resetButton;
        private JButton smart210Button;
        private JButton smart211Button;
        private JButton smart212Button;
        private JButton smart213Button;
        private JButton smart214Button;
        private JButton smart215Button;
        private JButton smart216Button;
        private JButton speedy220Button;
        private JButton speedy221Button;
        private JButton speedy222Button;
        private JButton speedy223Button;
        private JButton speedy224Button;
        private JButton speedy225Button;
        private JButton speedy226Button;
        private JButton modbusTcpSlaveButton;
        private JButton lib1Button;
        private JButton lib2Button;
        private JButton lib3Button;
        private JButton lib4Button;
        private JButton poeButton;
        private JButton localEncoderButton;
        private JButton remoteEncoderButton;
        private JButton rtuSlaveIsolatedButton;
        private JButton rtuSlaveRemoteEncButton;
        private JButton rtuSlaveMasterEncButton;
        private JButton rtuMasterUnisolatedButton;
        private JButton rtuMasterIsolatedButton;
        private JButton rtuMasterRemoteEncButton;
        private JButton rtuMasterIsolatedEncButton;
        private JButton digitalInputsButton;
        private JButton eipServerButton;
        private JButton savvyPanelButton;
        private JButton frequencyIoButton;
        private JButton extendedDigitalIoButton;
        private JButton solarButton;
        private JCheckBox analogDigitalIoBox;
        private JCheckBox rtcBox;
        private JCheckBox poeBox;
        private JCheckBox port1UnisolatedBox;
        private JCheckBox port1IsolatedBox;
        private JCheckBox port1PlxBox;
        private JCheckBox port1JlxBox;
        private JCheckBox canbusBox;
        private JCheckBox port2UnisolatedBox;
        private JCheckBox port2IsolatedBox;
        private JCheckBox port2LocalEncBox;
        private JCheckBox port2RemoteEncBox;
        private JCheckBox port2OptionBox;
        private ButtonGroup port1Group;
        private JRadioButton port1NoneRadio;
        private JRadioButton port1ModbusSlaveRadio;
        private JRadioButton port1ModbusMasterRadio;
        private JRadioButton port1Ode2Radio;
        private JRadioButton port1OdpRadio;
        private JRadioButton port1Odv2Radio;
        private JRadioButton port1YaskawaRadio;
        private ButtonGroup port2Group;
        private JRadioButton port2NoneRadio;
        private JRadioButton port2ModbusSlaveRadio;
        private JRadioButton port2ModbusMasterRadio;
        private JRadioButton port2FrequencyRadio;
        private JRadioButton port2EncoderRadio;
        private JRadioButton port2ExtDioRadio;
        private JRadioButton port2DigitalInputsRadio;
        private JCheckBox canopenBox;
        private JCheckBox modbusTcpSlaveBox;
        private JCheckBox eipServerBox;
        private JCheckBox savvyPanelBox;
        /**
         * There are 15 boxes, for capability bits 0 to 14, the same count that
         * generateUpgradeCoupon uses.
         */
        private JCheckBox capabilityBoxes[] =
            new JCheckBox[15];
        private JTextField ownerIdField;

        public boolean showDialog() throws Exception {
            resetButton = new JButton("Reset");
            resetButton.setToolTipText("Reset all capabilities");
            resetButton.addActionListener(this);

            smart210Button = new JButton("dw210");
            smart210Button.setToolTipText("Smarty");
            smart210Button.addActionListener(this);

            smart211Button = new JButton("dw211");
            smart211Button.setToolTipText("Smarty for PL");
            smart211Button.addActionListener(this);

            smart212Button = new JButton("dw212");
            smart212Button.setToolTipText("Smarty for Optidrive E2");
            smart212Button.addActionListener(this);

            smart213Button = new JButton("dw213");
            smart213Button.setToolTipText("Smarty for Optidrive Plus");
            smart213Button.addActionListener(this);

            smart214Button = new JButton("dw214");
            smart214Button.setToolTipText("Smarty for Optidrive P2");
            smart214Button.addActionListener(this);

            smart215Button = new JButton("dw215");
            smart215Button.setToolTipText("Smarty for Yaskawa F7");
            smart215Button.addActionListener(this);

            smart216Button = new JButton("dw216");
            smart216Button.setToolTipText("Smarty for Optidrive V2");
            smart216Button.addActionListener(this);

            speedy220Button = new JButton("dw220");
            speedy220Button.setToolTipText("Speedy for Modbus");
            speedy220Button.addActionListener(this);

            speedy221Button = new JButton("dw221");
            speedy221Button.setToolTipText("Speedy for PL");
            speedy221Button.addActionListener(this);

            speedy222Button = new JButton("dw222");
            speedy222Button.setToolTipText("Speedy for Optidrive E2");
            speedy222Button.addActionListener(this);

            speedy223Button = new JButton("dw223");
            speedy223Button.setToolTipText("Speedy for Optidrive Plus");
            speedy223Button.addActionListener(this);

            speedy224Button = new JButton("dw224");
            speedy224Button.setToolTipText("Speedy for Optidrive P2");
            speedy224Button.addActionListener(this);

            speedy225Button = new JButton("dw225");
            speedy225Button.setToolTipText("Speedy for Yaskawa F7");
            speedy225Button.addActionListener(this);

            speedy226Button = new JButton("dw226");
            speedy226Button.setToolTipText("Speedy for Optidrive V2");
            speedy226Button.addActionListener(this);

            Box col1 = Box.createVerticalBox();
            col1.add(smart210Button);
            col1.add(smart211Button);
            col1.add(smart212Button);
            col1.add(smart213Button);
            col1.add(smart214Button);
            col1.add(smart215Button);
            col1.add(smart216Button);
            col1.add(Box.createVerticalStrut(10));
            col1.add(speedy220Button);
            col1.add(speedy221Button);
            col1.add(speedy222Button);
            col1.add(speedy223Button);
            col1.add(speedy224Button);
            col1.add(speedy225Button);
            col1.add(speedy226Button);
            col1.add(Box.createVerticalGlue());
            col1.add(resetButton);
            col1.add(Box.createVerticalStrut(5));

            modbusTcpSlaveButton = new JButton("-04");
            modbusTcpSlaveButton.setToolTipText("ModbusTCP Slave");
            modbusTcpSlaveButton.addActionListener(this);

            lib1Button = new JButton("-05");
            lib1Button.setToolTipText("Lib1 Process Control");
            lib1Button.addActionListener(this);

            lib2Button = new JButton("-06");
            lib2Button.setToolTipText("Lib2 Winder Control");
            lib2Button.addActionListener(this);

            lib3Button = new JButton("-10");
            lib3Button.setToolTipText("Lib3 Advanced Math");
            lib3Button.addActionListener(this);

            lib4Button = new JButton("-11");
            lib4Button.setToolTipText("Lib4 Encoder Control");
            lib4Button.addActionListener(this);

            poeButton = new JButton("-14");
            poeButton.setToolTipText("Power Over Ethernet");
            poeButton.addActionListener(this);

            localEncoderButton = new JButton("-15");
            localEncoderButton.setToolTipText("Local Encoder");
            localEncoderButton.addActionListener(this);

            remoteEncoderButton = new JButton("-16");
            remoteEncoderButton.setToolTipText("Remote Encoder I2I");
            remoteEncoderButton.addActionListener(this);

            rtuSlaveIsolatedButton = new JButton("-17");
            rtuSlaveIsolatedButton.setToolTipText("ModbusRTU Slave Isolated");
            rtuSlaveIsolatedButton.addActionListener(this);

            rtuSlaveRemoteEncButton = new JButton("-18");
            rtuSlaveRemoteEncButton.setToolTipText(
              "ModbusRTU Slave Isolated + Remote Encoder I2I");
            rtuSlaveRemoteEncButton.addActionListener(this);

            rtuSlaveMasterEncButton = new JButton("-19");
            rtuSlaveMasterEncButton.setToolTipText(
              "ModbusRTU Master Unisolated + ModbusRTU Slave Isolated");
            rtuSlaveMasterEncButton.addActionListener(this);

            rtuMasterUnisolatedButton = new JButton("-20");
            rtuMasterUnisolatedButton.setToolTipText(
              "ModbusRTU Master Unisolated");
            rtuMasterUnisolatedButton.addActionListener(this);

            rtuMasterIsolatedButton = new JButton("-21");
            rtuMasterIsolatedButton.setToolTipText(
              "ModbusRTU Master Isolated");
            rtuMasterIsolatedButton.addActionListener(this);

            rtuMasterRemoteEncButton = new JButton("-22");
            rtuMasterRemoteEncButton.setToolTipText(
              "ModbusRTU Master Unisolated + Remote Encoder I2I");
            rtuMasterRemoteEncButton.addActionListener(this);

            rtuMasterIsolatedEncButton = new JButton("-23");
            rtuMasterIsolatedEncButton.setToolTipText(
              "ModbusRTU Master Isolated + Remote Encoder I2I");
            rtuMasterIsolatedEncButton.addActionListener(this);

            digitalInputsButton = new JButton("-24");
            digitalInputsButton.setToolTipText("Digital Inputs");
            digitalInputsButton.addActionListener(this);

            eipServerButton = new JButton("-25");
            eipServerButton.setToolTipText("EIP/PCCC Server");
            eipServerButton.addActionListener(this);

            savvyPanelButton = new JButton("-26");
            savvyPanelButton.setToolTipText("savvyPanel");
            savvyPanelButton.addActionListener(this);

            frequencyIoButton = new JButton("-27");
            frequencyIoButton.setToolTipText("Frequency I/O");
            // These three add-ons start disabled below major version 8215, as do the matching port
            // radios further down.
            frequencyIoButton.setEnabled(firmware.getMajorVersion() >= 8215);
            frequencyIoButton.addActionListener(this);

            extendedDigitalIoButton = new JButton("-28");
            extendedDigitalIoButton.setToolTipText("Extended Digital I/O");
            extendedDigitalIoButton.setEnabled(firmware.getMajorVersion() >= 8215);
            extendedDigitalIoButton.addActionListener(this);

            solarButton = new JButton("-29");
            solarButton.setToolTipText("Lib 6 Solar");
            solarButton.setEnabled(firmware.getMajorVersion() >= 8215);
            solarButton.addActionListener(this);

            Box col2 = Box.createVerticalBox();
            col2.add(modbusTcpSlaveButton);
            col2.add(lib1Button);
            col2.add(lib2Button);
            col2.add(lib3Button);
            col2.add(lib4Button);
            col2.add(poeButton);
            col2.add(localEncoderButton);
            col2.add(remoteEncoderButton);
            col2.add(rtuSlaveIsolatedButton);
            col2.add(rtuSlaveRemoteEncButton);
            col2.add(rtuSlaveMasterEncButton);
            col2.add(rtuMasterUnisolatedButton);
            col2.add(rtuMasterIsolatedButton);
            col2.add(rtuMasterRemoteEncButton);
            col2.add(rtuMasterIsolatedEncButton);
            col2.add(digitalInputsButton);
            col2.add(eipServerButton);
            col2.add(savvyPanelButton);
            col2.add(frequencyIoButton);
            col2.add(extendedDigitalIoButton);
            col2.add(solarButton);
            col2.add(Box.createVerticalStrut(5));
            col2.add(Box.createVerticalGlue());

            Box columns = Box.createHorizontalBox();
            columns.setBorder(BorderFactory.createEtchedBorder());
            columns.add(Box.createHorizontalStrut(5));
            columns.add(col1);
            columns.add(Box.createHorizontalStrut(10));
            columns.add(col2);
            columns.add(Box.createHorizontalStrut(5));

            // The dialog starts from the device's current flags. Nothing is sent unless the user
            // presses OK.
            int flags = getCapabilityFlags();
            int id = getOwnerId();
            int hw = getHardwareFlags();
            int pr = getProtocolFlags();

            analogDigitalIoBox = new JCheckBox("Analog and Digital I/O",
                            (hw & 0x80000000) != 0);
            rtcBox = new JCheckBox("Real Time Clock",
                            (hw & 0x40000000) != 0);
            poeBox = new JCheckBox("Power over Ethernet",
                            (hw & 0x20000000) != 0);
            port1UnisolatedBox = new JCheckBox("Port1 Unisolated EIA-485");
            port1IsolatedBox = new JCheckBox("Port1 Isolated EIA-485");
            port1PlxBox = new JCheckBox("Port1 PL/X Interface");
            port1JlxBox = new JCheckBox("Port1 JL/X Interface");
            // The bit for each box must match the packing after OK, where the same constants are
            // added back into hw.
            port1UnisolatedBox.setSelected((hw & 0x10000) != 0);
            port1IsolatedBox.setSelected((hw & 0x20000) != 0);
            port1PlxBox.setSelected((hw & 0x40000) != 0);
            port1JlxBox.setSelected((hw & 0x100000) != 0);
            canbusBox = new JCheckBox("CANbus");
            canbusBox.setSelected((hw & 0x80000) != 0);
            port2UnisolatedBox = new JCheckBox("Port2 Unisolated EIA-485");
            port2IsolatedBox = new JCheckBox("Port2 Isolated EIA-485");
            port2LocalEncBox = new JCheckBox("Port2 Local Encoder I2I");
            port2RemoteEncBox = new JCheckBox("Port2 Remote Encoder I2I");
            port2OptionBox = new JCheckBox("Port2 Option I2I");
            port2UnisolatedBox.setSelected((hw & 0x1000000) != 0);
            port2IsolatedBox.setSelected((hw & 0x2000000) != 0);
            port2LocalEncBox.setSelected((hw & 0x4000000) != 0);
            port2RemoteEncBox.setSelected((hw & 0x8000000) != 0);
            port2OptionBox.setSelected((hw & 0x10000000) != 0);

            port1NoneRadio = new JRadioButton("Port1 None");
            port1ModbusSlaveRadio = new JRadioButton("Port1 ModbusRTU Slave");
            port1ModbusMasterRadio = new JRadioButton("Port1 ModbusRTU Master");
            port1Ode2Radio = new JRadioButton("Port1 ODE2");
            port1Ode2Radio.setEnabled(firmware.getMajorVersion() >= 8215);
            port1OdpRadio = new JRadioButton("Port1 ODP");
            port1Odv2Radio = new JRadioButton("Port1 ODV2");
            port1Odv2Radio.setEnabled(firmware.getMajorVersion() >= 8215);
            port1YaskawaRadio = new JRadioButton("Port1 Yaskawa F7");
            port1Group = new ButtonGroup();
            port1Group.add(port1NoneRadio);
            port1Group.add(port1ModbusSlaveRadio);
            port1Group.add(port1ModbusMasterRadio);
            port1Group.add(port1Ode2Radio);
            port1Group.add(port1OdpRadio);
            port1Group.add(port1Odv2Radio);
            port1Group.add(port1YaskawaRadio);
            // None is selected first. setSelected(false) on a grouped radio never clears the
            // group's selection, so None stays unless a test below is true, and when several are
            // true the last one wins. Port1 is written back as one value, not as separate bits.
            port1NoneRadio.setSelected(true);
            port1ModbusSlaveRadio.setSelected(CapabilitySet.isTypeA(pr));
            port1ModbusMasterRadio.setSelected(CapabilitySet.isTypeB(pr));
            port1Ode2Radio.setSelected(CapabilitySet.isTypeC(pr));
            port1OdpRadio.setSelected(CapabilitySet.isTypeD(pr));
            port1Odv2Radio.setSelected(CapabilitySet.isTypeE(pr));
            port1YaskawaRadio.setSelected(CapabilitySet.isTypeH(pr));

            port2NoneRadio = new JRadioButton("Port2 None");
            port2ModbusSlaveRadio = new JRadioButton("Port2 ModbusRTU Slave");
            port2ModbusMasterRadio = new JRadioButton("Port2 ModbusRTU Master");
            port2FrequencyRadio = new JRadioButton("Port2 Frequency I/O");
            port2FrequencyRadio.setEnabled(firmware.getMajorVersion() >= 8215);
            port2EncoderRadio = new JRadioButton("Port2 Encoder");
            port2ExtDioRadio = new JRadioButton("Port2 Extended Digital I/O");
            port2ExtDioRadio.setEnabled(firmware.getMajorVersion() >= 8215);
            port2DigitalInputsRadio = new JRadioButton("Port2 Digital Inputs");
            port2Group = new ButtonGroup();
            port2Group.add(port2NoneRadio);
            port2Group.add(port2ModbusSlaveRadio);
            port2Group.add(port2ModbusMasterRadio);
            port2Group.add(port2FrequencyRadio);
            port2Group.add(port2EncoderRadio);
            port2Group.add(port2ExtDioRadio);
            port2Group.add(port2DigitalInputsRadio);
            // The same applies to port2: None stays unless a test below selects another radio.
            port2NoneRadio.setSelected(true);
            port2ModbusSlaveRadio.setSelected(CapabilitySet.isKindA(pr));
            port2ModbusMasterRadio.setSelected(CapabilitySet.isKindB(pr));
            port2FrequencyRadio.setSelected(CapabilitySet.isKindC(pr));
            port2EncoderRadio.setSelected(CapabilitySet.isKindD(pr));
            port2ExtDioRadio.setSelected(CapabilitySet.isKindE(pr));
            port2DigitalInputsRadio.setSelected(CapabilitySet.isKindH(pr));

            canopenBox = new JCheckBox("CANopen Optidrive P2");
            canopenBox.setSelected((pr & 0x100000) != 0);
            modbusTcpSlaveBox = new JCheckBox("ModbusTCP Slave",
                            (pr & 0x80000000) != 0);
            eipServerBox = new JCheckBox("EIP/PCCC Server",
                            (pr & 0x40000000) != 0);
            savvyPanelBox = new JCheckBox("savvyPanel",
                            (pr & 0x20000000) != 0);

            Box col3 = Box.createVerticalBox();
            col3.add(analogDigitalIoBox);
            col3.add(rtcBox);
            col3.add(poeBox);
            col3.add(Box.createVerticalStrut(10));
            col3.add(port1UnisolatedBox);
            col3.add(port1IsolatedBox);
            col3.add(port1PlxBox);
            col3.add(port1JlxBox);
            col3.add(Box.createVerticalStrut(10));
            col3.add(canbusBox);
            col3.add(Box.createVerticalStrut(10));
            col3.add(port2UnisolatedBox);
            col3.add(port2IsolatedBox);
            col3.add(port2LocalEncBox);
            col3.add(port2RemoteEncBox);
            col3.add(port2OptionBox);
            col3.add(Box.createVerticalStrut(20));
            col3.add(port1NoneRadio);
            col3.add(port1ModbusSlaveRadio);
            col3.add(port1ModbusMasterRadio);
            col3.add(port1Ode2Radio);
            col3.add(port1OdpRadio);
            col3.add(port1Odv2Radio);
            col3.add(port1YaskawaRadio);
            col3.add(Box.createVerticalStrut(20));
            col3.add(port2NoneRadio);
            col3.add(port2ModbusSlaveRadio);
            col3.add(port2ModbusMasterRadio);
            col3.add(port2FrequencyRadio);
            col3.add(port2EncoderRadio);
            col3.add(port2ExtDioRadio);
            col3.add(port2DigitalInputsRadio);
            col3.add(Box.createVerticalStrut(20));
            col3.add(canopenBox);
            col3.add(Box.createVerticalStrut(10));
            col3.add(modbusTcpSlaveBox);
            col3.add(eipServerBox);
            col3.add(Box.createVerticalStrut(10));
            col3.add(savvyPanelBox);
            col3.add(Box.createVerticalGlue());

            JPanel transceiverRow = new JPanel();
            JLabel idLabel = new JLabel("Owner ID");
            transceiverRow.add(idLabel);
            // The owner id is edited as decimal text and parsed on OK.
            ownerIdField = new JTextField(Integer.toString(id), 6);
            transceiverRow.add(ownerIdField);

            Box col4 = Box.createVerticalBox();
            for (int i = 0; i < capabilityBoxes.length; ++i) {
                capabilityBoxes[i] = new JCheckBox(CapabilitySet.fbeLibName(i),
                                        (flags & (1 << i)) != 0);
                col4.add(capabilityBoxes[i]);
            }
            // Bits 0 and 5 are highlighted when clear. resetSelections sets both, and the presets
            // start from that reset.
            if (!capabilityBoxes[0].isSelected()) {
                capabilityBoxes[0].setBackground(UiUtils.ORANGE);
            }
            if (!capabilityBoxes[5].isSelected()) {
                capabilityBoxes[5].setBackground(UiUtils.ORANGE);
            }
            col4.add(Box.createVerticalStrut(10));
            col4.add(Box.createVerticalGlue());
            col4.add(transceiverRow);

            Box result = Box.createHorizontalBox();
            result.add(columns);
            result.add(Box.createHorizontalStrut(20));
            result.add(col3);
            result.add(Box.createHorizontalStrut(5));
            result.add(col4);
            result.add(Box.createHorizontalGlue());
            if (JOptionPane.showConfirmDialog(null, result,
              "Modify Device Capabilities",
              JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
              Toolbox.getIcon("wrenchQuery.jpg"))
              == JOptionPane.OK_OPTION) {
                // Flags are rebuilt only from the 15 boxes, so any device bit above bit 14 is
                // dropped.
                flags = 0;
                for (int i = 0; i < capabilityBoxes.length; ++i) {
                    if (capabilityBoxes[i].isSelected()) {
                        flags += (1 << i);
                    }
                }
                // Text that is not a decimal integer makes parseInt throw NumberFormatException
                // out of showDialog, and nothing is sent.
                id = Integer.parseInt(ownerIdField.getText());
                // hw is rebuilt from zero. Each += adds a distinct single bit, so it acts as OR.
                // Adding 0x80000000 makes the int negative, which does no harm because the packing
                // uses >>>.
                hw = 0;
                if (analogDigitalIoBox.isSelected()) {
                    hw += 0x80000000;
                }
                if (rtcBox.isSelected()) {
                    hw += 0x40000000;
                }
                if (poeBox.isSelected()) {
                    hw += 0x20000000;
                }
                if (port1UnisolatedBox.isSelected()) {
                    hw += 0x10000;
                }
                if (port1IsolatedBox.isSelected()) {
                    hw += 0x20000;
                }
                if (port1PlxBox.isSelected()) {
                    hw += 0x40000;
                }
                if (port1JlxBox.isSelected()) {
                    hw += 0x100000;
                }
                if (canbusBox.isSelected()) {
                    hw += 0x80000;
                }
                if (port2UnisolatedBox.isSelected()) {
                    hw += 0x1000000;
                }
                if (port2IsolatedBox.isSelected()) {
                    hw += 0x2000000;
                }
                if (port2LocalEncBox.isSelected()) {
                    hw += 0x4000000;
                }
                if (port2RemoteEncBox.isSelected()) {
                    hw += 0x8000000;
                }
                if (port2OptionBox.isSelected()) {
                    hw += 0x10000000;
                }
                // Port1 and port2 each get one value from an else-if chain, so the sums never
                // carry into another field. Example: ODE2, Frequency I/O and CANopen give 0x30000
                // + 0x3000000 + 0x100000 = 0x3130000.
                pr = 0;
                if (port1ModbusSlaveRadio.isSelected()) {
                    pr += 0x10000;
                }
                else if (port1ModbusMasterRadio.isSelected()) {
                    pr += 0x20000;
                }
                else if (port1Ode2Radio.isSelected()) {
                    pr += 0x30000;
                }
                else if (port1OdpRadio.isSelected()) {
                    pr += 0x40000;
                }
                else if (port1Odv2Radio.isSelected()) {
                    pr += 0x50000;
                }
                else if (port1YaskawaRadio.isSelected()) {
                    pr += 0x80000;
                }
                if (port2ModbusSlaveRadio.isSelected()) {
                    pr += 0x1000000;
                }
                else if (port2ModbusMasterRadio.isSelected()) {
                    pr += 0x2000000;
                }
                else if (port2FrequencyRadio.isSelected()) {
                    pr += 0x3000000;
                }
                else if (port2EncoderRadio.isSelected()) {
                    pr += 0x4000000;
                }
                else if (port2ExtDioRadio.isSelected()) {
                    pr += 0x5000000;
                }
                else if (port2DigitalInputsRadio.isSelected()) {
                    pr += 0x8000000;
                }
                if (canopenBox.isSelected()) {
                    pr += 0x100000;
                }
                if (modbusTcpSlaveBox.isSelected()) {
                    pr += 0x80000000;
                }
                if (eipServerBox.isSelected()) {
                    pr += 0x40000000;
                }
                if (savvyPanelBox.isSelected()) {
                    pr += 0x20000000;
                }
                // This is the same layout as linkBlocks. Flags and id contribute their low 16
                // bits, and hw and pr their upper halves. Example: Analog/Digital I/O plus Port1
                // Unisolated gives hw 0x80010000, sent as 0x80, 0x01.
                byte data[] = { (byte)(flags >>> 8), (byte)(flags >>> 0),
                                (byte)(id >>> 8), (byte)(id >>> 0),
                                (byte)(hw >>> 24), (byte)(hw >>> 16),
                                (byte)(pr >>> 24), (byte)(pr >>> 16), };
                firmware.sendRaw(data);
                return true;
            }
            return false;
        }

        /**
         * Device presets reset everything first, so they replace the settings. Add-on buttons set
         * their feature on top and disable themselves, so each applies only once. Port buttons
         * disable all port buttons, so only one port combination is chosen.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == resetButton) {
                resetSelections();
            }
            else if (e.getSource() == smart210Button) {
                resetSelections();
                analogDigitalIoBox.setSelected(true);
                rtcBox.setSelected(true);
                disableFirmwareButtons();
            }
            else if (e.getSource() == smart211Button) {
                resetSelections();
                rtcBox.setSelected(true);
                port1PlxBox.setSelected(true);
                disableFirmwareButtons();
                disableSerialButtons();
                extendedDigitalIoButton.setEnabled(false);
            }
            else if (e.getSource() == smart212Button) {
                resetSelections();
                analogDigitalIoBox.setSelected(true);
                rtcBox.setSelected(true);
                port1UnisolatedBox.setSelected(true);
                port1Ode2Radio.setSelected(true);
                disableFirmwareButtons();
                disableSerialButtons();
            }
            else if (e.getSource() == smart213Button) {
                resetSelections();
                analogDigitalIoBox.setSelected(true);
                rtcBox.setSelected(true);
                port1UnisolatedBox.setSelected(true);
                port1OdpRadio.setSelected(true);
                disableFirmwareButtons();
                disableSerialButtons();
            }
            else if (e.getSource() == smart214Button) {
                resetSelections();
                analogDigitalIoBox.setSelected(true);
                rtcBox.setSelected(true);
                canbusBox.setSelected(true);
                canopenBox.setSelected(true);
                disableFirmwareButtons();
            }
            else if (e.getSource() == smart215Button) {
                resetSelections();
                analogDigitalIoBox.setSelected(true);
                rtcBox.setSelected(true);
                port1UnisolatedBox.setSelected(true);
                port1YaskawaRadio.setSelected(true);
                disableFirmwareButtons();
                disableSerialButtons();
            }
            else if (e.getSource() == smart216Button) {
                resetSelections();
                analogDigitalIoBox.setSelected(true);
                rtcBox.setSelected(true);
                port1UnisolatedBox.setSelected(true);
                port1Odv2Radio.setSelected(true);
                disableFirmwareButtons();
                disableSerialButtons();
            }
            else if (e.getSource() == speedy220Button) {
                applyModbusPreset();
                port1UnisolatedBox.setSelected(true);
                port1ModbusMasterRadio.setSelected(true);
            }
            else if (e.getSource() == speedy221Button) {
                applyModbusPreset();
                port1PlxBox.setSelected(true);
            }
            else if (e.getSource() == speedy222Button) {
                applyModbusPreset();
                port1UnisolatedBox.setSelected(true);
                port1Ode2Radio.setSelected(true);
            }
            else if (e.getSource() == speedy223Button) {
                applyModbusPreset();
                port1UnisolatedBox.setSelected(true);
                port1OdpRadio.setSelected(true);
            }
            else if (e.getSource() == speedy224Button) {
                applyModbusPreset();
                canbusBox.setSelected(true);
                canopenBox.setSelected(true);
            }
            else if (e.getSource() == speedy225Button) {
                applyModbusPreset();
                port1UnisolatedBox.setSelected(true);
                port1YaskawaRadio.setSelected(true);
            }
            else if (e.getSource() == speedy226Button) {
                applyModbusPreset();
                port1UnisolatedBox.setSelected(true);
                port1Odv2Radio.setSelected(true);
            }
            else if (e.getSource() == modbusTcpSlaveButton) {
                modbusTcpSlaveBox.setSelected(true);
                modbusTcpSlaveButton.setEnabled(false);
            }
            else if (e.getSource() == lib1Button) {
                capabilityBoxes[1].setSelected(true);
                lib1Button.setEnabled(false);
            }
            else if (e.getSource() == lib2Button) {
                // Lib2 also sets bit 1, the Lib1 bit.
                capabilityBoxes[1].setSelected(true);
                capabilityBoxes[2].setSelected(true);
                lib2Button.setEnabled(false);
            }
            else if (e.getSource() == lib3Button) {
                capabilityBoxes[3].setSelected(true);
                lib3Button.setEnabled(false);
            }
            else if (e.getSource() == lib4Button) {
                capabilityBoxes[4].setSelected(true);
                lib4Button.setEnabled(false);
            }
            else if (e.getSource() == poeButton) {
                poeBox.setSelected(true);
                poeButton.setEnabled(false);
            }
            else if (e.getSource() == localEncoderButton) {
                port2LocalEncBox.setSelected(true);
                port2EncoderRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == remoteEncoderButton) {
                port2RemoteEncBox.setSelected(true);
                port2EncoderRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuSlaveIsolatedButton) {
                port2IsolatedBox.setSelected(true);
                port2ModbusSlaveRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuSlaveRemoteEncButton) {
                port1IsolatedBox.setSelected(true);
                port1ModbusSlaveRadio.setSelected(true);
                port2RemoteEncBox.setSelected(true);
                port2EncoderRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuSlaveMasterEncButton) {
                port1UnisolatedBox.setSelected(true);
                port1ModbusMasterRadio.setSelected(true);
                port2IsolatedBox.setSelected(true);
                port2ModbusSlaveRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuMasterUnisolatedButton) {
                port2UnisolatedBox.setSelected(true);
                port2ModbusMasterRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuMasterIsolatedButton) {
                port2IsolatedBox.setSelected(true);
                port2ModbusMasterRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuMasterRemoteEncButton) {
                port1UnisolatedBox.setSelected(true);
                port1ModbusMasterRadio.setSelected(true);
                port2RemoteEncBox.setSelected(true);
                port2EncoderRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == rtuMasterIsolatedEncButton) {
                port1IsolatedBox.setSelected(true);
                port1ModbusMasterRadio.setSelected(true);
                port2RemoteEncBox.setSelected(true);
                port2EncoderRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == digitalInputsButton) {
                port2OptionBox.setSelected(true);
                port2DigitalInputsRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == eipServerButton) {
                eipServerBox.setSelected(true);
                eipServerButton.setEnabled(false);
            }
            else if (e.getSource() == savvyPanelButton) {
                savvyPanelBox.setSelected(true);
                savvyPanelButton.setEnabled(false);
            }
            else if (e.getSource() == frequencyIoButton) {
                port2OptionBox.setSelected(true);
                port2FrequencyRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == extendedDigitalIoButton) {
                port2OptionBox.setSelected(true);
                port2ExtDioRadio.setSelected(true);
                disableHardwareButtons();
            }
            else if (e.getSource() == solarButton) {
                capabilityBoxes[6].setSelected(true);
                solarButton.setEnabled(false);
            }
            else {
                // Every button that registers this listener needs a branch above, or clicking it
                // throws.
                throw new RuntimeException("unknown event source");
            }
        }

        private void resetSelections() {
            analogDigitalIoBox.setSelected(false);
            rtcBox.setSelected(false);
            poeBox.setSelected(false);
            port1UnisolatedBox.setSelected(false);
            port1IsolatedBox.setSelected(false);
            port1PlxBox.setSelected(false);
            port1JlxBox.setSelected(false);
            canbusBox.setSelected(false);
            port2UnisolatedBox.setSelected(false);
            port2IsolatedBox.setSelected(false);
            port2LocalEncBox.setSelected(false);
            port2RemoteEncBox.setSelected(false);
            port2OptionBox.setSelected(false);
            // Enabling the whole group has to come before the version checks. Swapping the two
            // would re-enable the radios that below 8215 must stay off.
            enableGroup(port1Group);
            port1Ode2Radio.setEnabled(firmware.getMajorVersion() >= 8215);
            port1Odv2Radio.setEnabled(firmware.getMajorVersion() >= 8215);
            port1NoneRadio.setSelected(true);
            enableGroup(port2Group);
            port2FrequencyRadio.setEnabled(firmware.getMajorVersion() >= 8215);
            port2ExtDioRadio.setEnabled(firmware.getMajorVersion() >= 8215);
            port2NoneRadio.setSelected(true);
            canopenBox.setSelected(false);
            modbusTcpSlaveBox.setSelected(false);
            eipServerBox.setSelected(false);
            savvyPanelBox.setSelected(false);
            for (int i = 0; i < capabilityBoxes.length; ++i) {
                capabilityBoxes[i].setSelected(false);
            }
            // After a reset only capability bits 0 and 5 are set, and the owner id is 0.
            capabilityBoxes[0].setSelected(true);
            capabilityBoxes[5].setSelected(true);
            ownerIdField.setText("0");
            smart210Button.setEnabled(true);
            smart211Button.setEnabled(true);
            smart212Button.setEnabled(true);
            smart213Button.setEnabled(true);
            smart214Button.setEnabled(true);
            smart215Button.setEnabled(true);
            smart216Button.setEnabled(true);
            speedy220Button.setEnabled(true);
            speedy221Button.setEnabled(true);
            speedy222Button.setEnabled(true);
            speedy223Button.setEnabled(true);
            speedy224Button.setEnabled(true);
            speedy225Button.setEnabled(true);
            speedy226Button.setEnabled(true);
            modbusTcpSlaveButton.setEnabled(true);
            lib1Button.setEnabled(true);
            lib2Button.setEnabled(true);
            lib3Button.setEnabled(true);
            lib4Button.setEnabled(true);
            poeButton.setEnabled(true);
            localEncoderButton.setEnabled(true);
            remoteEncoderButton.setEnabled(true);
            rtuSlaveIsolatedButton.setEnabled(true);
            rtuSlaveRemoteEncButton.setEnabled(true);
            rtuSlaveMasterEncButton.setEnabled(true);
            rtuMasterUnisolatedButton.setEnabled(true);
            rtuMasterIsolatedButton.setEnabled(true);
            rtuMasterRemoteEncButton.setEnabled(true);
            rtuMasterIsolatedEncButton.setEnabled(true);
            digitalInputsButton.setEnabled(true);
            eipServerButton.setEnabled(true);
            savvyPanelButton.setEnabled(true);
            // These three are re-enabled here without the 8215 check that showDialog applies when
            // creating them.
            frequencyIoButton.setEnabled(true);
            extendedDigitalIoButton.setEnabled(true);
            solarButton.setEnabled(true);
        }

        private void disableFirmwareButtons() {
            smart210Button.setEnabled(false);
            smart211Button.setEnabled(false);
            smart212Button.setEnabled(false);
            smart213Button.setEnabled(false);
            smart214Button.setEnabled(false);
            smart215Button.setEnabled(false);
            smart216Button.setEnabled(false);
            speedy220Button.setEnabled(false);
            speedy221Button.setEnabled(false);
            speedy222Button.setEnabled(false);
            speedy223Button.setEnabled(false);
            speedy224Button.setEnabled(false);
            speedy225Button.setEnabled(false);
            speedy226Button.setEnabled(false);
        }

        private void disableHardwareButtons() {
            localEncoderButton.setEnabled(false);
            remoteEncoderButton.setEnabled(false);
            rtuSlaveIsolatedButton.setEnabled(false);
            rtuSlaveRemoteEncButton.setEnabled(false);
            rtuSlaveMasterEncButton.setEnabled(false);
            rtuMasterUnisolatedButton.setEnabled(false);
            rtuMasterIsolatedButton.setEnabled(false);
            rtuMasterRemoteEncButton.setEnabled(false);
            rtuMasterIsolatedEncButton.setEnabled(false);
            digitalInputsButton.setEnabled(false);
            frequencyIoButton.setEnabled(false);
            extendedDigitalIoButton.setEnabled(false);
        }

        private void disableSerialButtons() {
            rtuSlaveRemoteEncButton.setEnabled(false);
            rtuSlaveMasterEncButton.setEnabled(false);
            rtuMasterUnisolatedButton.setEnabled(false);
            rtuMasterRemoteEncButton.setEnabled(false);
            rtuMasterIsolatedEncButton.setEnabled(false);
        }

        /**
         * Speedy presets start from a reset plus ModbusTCP Slave. The caller then adds only the
         * port settings.
         */
        private void applyModbusPreset() {
            resetSelections();
            modbusTcpSlaveBox.setSelected(true);
            modbusTcpSlaveButton.setEnabled(false);
            lib4Button.setEnabled(false);
            poeButton.setEnabled(false);
            disableHardwareButtons();
            disableFirmwareButtons();
        }

        private void enableGroup(ButtonGroup bg) {
            // Every member of the group is cast to JRadioButton. Any other kind of button would
            // throw ClassCastException.
            for (Enumeration e = bg.getElements(); e.hasMoreElements(); ) {
                JRadioButton jr = (JRadioButton)e.nextElement();
                jr.setEnabled(true);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Cart item for a device upgrade.
     */
    public static class UpgradeCoupon extends ECommerce.CartItem
      implements DEvent.EventListener2 {
        /**
         * The serial number is the device's parameter count. libBits are capability flag bits, and
         * optionBits are the upper half of the protocol flags shifted down 16.
         */
        private final int serialNumber;
        private final int libBits;
        private final int optionBits;

        UpgradeCoupon(String desc, double price, int sn, int lib, int opts) {
            super(desc, price);
            serialNumber = sn;
            libBits = lib;
            optionBits = opts;
        }
        public String toString() {
            return new StringBuffer().append(description).append(
              " [").append(Device.formatMacAddress(serialNumber)).append("]"
              ).toString();
        }

        /**
         * The fields are separated by "|" in constructor order. Example: "FB1|99.0|1234|2|0".
         * fromString reads the same order back.
         */
        protected String getItemCode() {
            return new StringBuffer()
              .append(description).append("|")
              .append(price).append("|")
              .append(serialNumber).append("|")
              .append(libBits).append("|")
              .append(optionBits)
              .toString();
        }
        /**
         * StringTokenizer skips empty tokens and splits on every "|". The description must
         * therefore be non-empty and contain no "|". Too few fields throw NoSuchElementException,
         * and a non-numeric field throws NumberFormatException.
         */
        public static UpgradeCoupon fromString(String s) throws Exception {
            StringTokenizer st = new StringTokenizer(s, "|");
            String desc = st.nextToken();
            double price = Double.parseDouble(st.nextToken());
            int sn = Integer.parseInt(st.nextToken());
            int lib = Integer.parseInt(st.nextToken());
            int opts = Integer.parseInt(st.nextToken());
            return new UpgradeCoupon(desc, price, sn, lib, opts);
        }

        protected void onCheckRowCreated() {
            // The check box is enabled only while the device is found, not busy, and accepts the
            // options. Otherwise it is disabled, and the reason from getParameterName, if there is
            // one, becomes the tooltip.
            Device dev = DeviceDirectory.getDeviceByParamCount(serialNumber);
            if (dev == null) {
                checkBox.setEnabled(false);
            }
            else {
                // This registration lets handleEvent follow the busy state. It happens only when
                // the device is found.
                dev.addListener(this);
                String err = dev.getFbe().getParameterName(
                  optionBits << 16);
                checkBox.setEnabled(!dev.isBusy() && err == null);
                checkBox.setToolTipText(err);
            }
        }

        protected boolean applyItem() throws Exception {
            // Returns false, without changing anything, when no device has this serial number.
            Device dev = DeviceDirectory.getDeviceByParamCount(serialNumber);
            if (dev != null) {
                dev.getFbe().linkBlocks(libBits,
                  optionBits);
                dev.refresh();
                // Linking writes the new bits, refresh reloads the device, and the scan runs after
                // that, in this order.
                DeviceDiscovery.scan(dev.getAddress(),
                  3, null);
                dev.removeListener(this);
                return true;
            }
            return false;
        }

        public boolean handleEvent(DEvent evt) {
            Device dev;
            switch (evt.getType()) {
            // Only event types 12 and 13 update the check box. All other events return false.
            case 12:
            case 13:
                dev = (Device)evt.getSource();
                // A busy change re-enables the box without repeating the getParameterName check
                // done when the row was created.
                checkBox.setEnabled(!dev.isBusy());
                return true;
            }
            return false;
        }

        //////////////////////////////////////////////////////////////////////

        /**
         * The kind of device events this coupon listens to.
         */
        public DEvent.EventKind getEventType() {
            return DEvent.DEVICE_EVENT;
        }

        /**
         * Store this coupon as a byte sequence.
         */
        public byte[] getEncoded() {
            // The layout is a type byte 'E', then a 24-bit serial number and the 16-bit lib and
            // option bits, all big-endian. Higher bits are lost. Example: serial 0x012345 becomes
            // 0x01, 0x23, 0x45.
            byte data[] = new byte[8];
            data[0] = 'E';
            data[1] = (byte)(serialNumber >> 16);
            data[2] = (byte)(serialNumber >> 8);
            data[3] = (byte)(serialNumber >> 0);
            data[4] = (byte)(libBits >> 8);
            data[5] = (byte)(libBits >> 0);
            data[6] = (byte)(optionBits >> 8);
            data[7] = (byte)(optionBits >> 0);
            return data;
        }
        public static ECommerce.CartItem decodeItem(byte[] data)
          throws Exception {
            // The first byte must be 'E', and at least 8 bytes are read.
            if (data[0] != 'E') {
                throw new Exception(
                  Toolbox.getString("ERR_COUPON_WRONG_TYPE"));
            }
            // & 0xFF stops sign extension. Without it, a byte of 0x80 would become 0xFFFFFF80 and
            // corrupt the upper bits.
            int sn = (((int)data[1] & 0xFF) << 16) | (((int)data[2] & 0xFF) << 8) | (((int)data[3] & 0xFF));
            int lb = ((int)data[4] & 0xFF) << 8 | ((int)data[5] & 0xFF);
            int op = ((int)data[6] & 0xFF) << 8 | ((int)data[7] & 0xFF);
            String desc = describeFeatures(lb, op);
            // Decoded coupons carry the fixed price 99999.0, as merged ones do.
            return new UpgradeCoupon(desc, 99999.0, sn, lb, op);
        }

        /**
         * Generate the "receipt" version of this coupon.
         */
        public String getReceipt() throws Exception {
            return Capabilities.encodeCoupon(
              58, serialNumber,
              libBits, optionBits);
        }

        //////////////////////////////////////////////////////////////////////

        /**
         * Create an ECommerce cart item from a receipt.
         */
        public static ECommerce.CartItem fromBytes(byte data[]) throws Exception {
            // This is the same layout as getEncoded but without the type byte, so it reads 7 bytes
            // starting at index 0.
            int sn = (((int)data[0] & 0xFF) << 16) | (((int)data[1] & 0xFF) << 8) | (((int)data[2] & 0xFF));
            int lb = ((int)data[3] & 0xFF) << 8 | ((int)data[4] & 0xFF);
            int op = ((int)data[5] & 0xFF) << 8 | ((int)data[6] & 0xFF);
            String desc = describeFeatures(lb, op);
            return new UpgradeCoupon(desc, 99999.0, sn, lb, op);
        }

        private static String describeFeatures(int libs, int opts) {
            StringBuffer sb = new StringBuffer();
            if (libs != 0) {
                sb.append(Toolbox.getString("LABEL_FB_LIB"));
                // Lib numbers are listed by bit position. Example: libs 0x6 lists "1, 2, ".
                for (int i = 0; i < 16; ++i) {
                    if ((libs & (1 << i)) != 0) {
                        sb.append(i);
                        sb.append(", ");
                    }
                }
            }
            if (opts != 0) {
                // Only these five option bits are named. Any other set bit is not described.
                if ((opts & 0x2000) != 0) {
                    sb.append(Toolbox.getString("LABEL_OP_PANEL"));
                    sb.append(", ");
                }
                if ((opts & 0x8000) != 0) {
                    sb.append(Toolbox.getString("LABEL_MBUS_TCP"));
                    sb.append(", ");
                }
                if ((opts & 0x4000) != 0) {
                    sb.append(Toolbox.getString("LABEL_EIP_SERVER"));
                    sb.append(", ");
                }
                if ((opts & 0x0004) != 0) {
                    sb.append(Toolbox.getString("LABEL_SER1_ODP"));
                    sb.append(", ");
                }
                if ((opts & 0x0400) != 0) {
                    sb.append(Toolbox.getString("LABEL_ENC_I2I"));
                    sb.append(", ");
                }
            }
            // Only the last comma is removed and its space is kept, so "1, 2, " becomes "1, 2 ".
            if (sb.lastIndexOf(", ") > 0) {
                sb.deleteCharAt(sb.length() - 2);
            }
            return sb.toString();
        }

        /**
         * Both coupons must be for the same device, or this throws. The bits are ORed, so merging
         * never drops a feature.
         */
        public ECommerce.CartItem mergeWith(ECommerce.CartItem ci) {
            UpgradeCoupon that = (UpgradeCoupon)ci;
            UpgradeCoupon other = this;
            if (that.serialNumber != other.serialNumber) {
                throw new RuntimeException("serial number mismatch");
            }
            int libs = that.libBits | other.libBits;
            int opts = that.optionBits | other.optionBits;
            String desc = describeFeatures(libs, opts);
            return new UpgradeCoupon(desc, 99999.0,
              that.serialNumber, libs, opts);
        }
        /**
         * Two coupons for the same device overlap whatever their bits are. This is the same
         * condition mergeWith requires.
         */
        public boolean overlaps(ECommerce.CartItem ci) {
            if (ci instanceof UpgradeCoupon) {
                UpgradeCoupon that = (UpgradeCoupon)ci;
                UpgradeCoupon other = this;
                return that.serialNumber == other.serialNumber;
            }
            return false;
        }
        public boolean equals(Object o) {
            if (!(o instanceof UpgradeCoupon)) {
                return false;
            }
            UpgradeCoupon fbe = (UpgradeCoupon)o;
            if (this.serialNumber != fbe.serialNumber) {
                return false;
            }
            if (this.libBits != fbe.libBits) {
                return false;
            }
            if (this.optionBits != fbe.optionBits) {
                return false;
            }
            return true;
        }
        /**
         * Uses the same three fields as equals, so equal coupons get equal hashes. Description and
         * price are ignored by both.
         */
        public int hashCode() {
            int result = 17;
            result = (37 * result + serialNumber);
            result = (37 * result + libBits);
            result = (37 * (37 * 17 + result) + optionBits);
            return result;
        }
        /**
         * Coupons are ordered by serial number, then lib bits, then option bits, which is
         * consistent with equals. Any other item type is left to compareItems.
         */
        public int compareTo(Object o) {
            ECommerce.CartItem ci = (ECommerce.CartItem)o;
            if (ci instanceof UpgradeCoupon) {
                UpgradeCoupon fbe = (UpgradeCoupon)ci;
                if (this.serialNumber < fbe.serialNumber) {
                    return -1;
                }
                if (this.serialNumber > fbe.serialNumber) {
                    return 1;
                }
                if (this.libBits < fbe.libBits) {
                    return -1;
                }
                if (this.libBits > fbe.libBits) {
                    return 1;
                }
                if (this.optionBits < fbe.optionBits) {
                    return -1;
                }
                if (this.optionBits > fbe.optionBits) {
                    return 1;
                }
                return 0;
            }
            return ECommerce.CartItem.compareItems(this, ci);
        }
    }

    //////////////////////////////////////////////////////////////////////////

    public static String generateUpgradeCoupon() throws Exception {
        // Stays null if the dialog is cancelled.
        String rv = null;

        Box col1 = Box.createVerticalBox();
        JCheckBox capBoxes[] = new JCheckBox[15];
        for (int i = 0; i < capBoxes.length; ++i) {
            capBoxes[i] = new JCheckBox(CapabilitySet.fbeLibName(i));
            col1.add(capBoxes[i]);
        }
        col1.add(Box.createVerticalGlue());

        JPanel col2 = new JPanel();
        col2.add(new JLabel("MAC Address"));
        JTextField macField = new JTextField("0-4-BB-", 20);
        col2.add(macField);
        JCheckBox savvyPanelBox = new JCheckBox("savvyPanel");
        JCheckBox modbusTcpBox = new JCheckBox("Modbus TCP Slave");
        JCheckBox eipBox = new JCheckBox("EIP/PCCC Server");
        JCheckBox port1OdpBox = new JCheckBox("Port1 ODP");
        JCheckBox port2EncoderBox = new JCheckBox("Port2 Encoder");
        Box col2impl = Box.createVerticalBox();
        col2impl.add(col2);
        col2impl.add(Box.createVerticalStrut(20));
        col2impl.add(savvyPanelBox);
        col2impl.add(modbusTcpBox);
        col2impl.add(Box.createVerticalStrut(20));
        JLabel eipLabel = new JLabel("Check firmware version!");
        eipLabel.setForeground(UiUtils.BROWN);
        col2impl.add(eipLabel);
        col2impl.add(eipBox);
        col2impl.add(Box.createVerticalStrut(30));
        JLabel optionLabel = new JLabel("Check hardware capabilities!");
        optionLabel.setForeground(UiUtils.BROWN);
        col2impl.add(optionLabel);
        col2impl.add(port1OdpBox);
        col2impl.add(port2EncoderBox);
        col2impl.add(Box.createVerticalGlue());

        Box row = Box.createHorizontalBox();
        row.add(col2impl);
        row.add(Box.createHorizontalStrut(5));
        row.add(col1);
        row.add(Box.createHorizontalGlue());
        if (JOptionPane.showConfirmDialog(null, row,
          "Generate Device Upgrade Coupon",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
          Toolbox.getIcon("wrenchQuery.jpg"))
          == JOptionPane.OK_OPTION) {
            int id = Device.parseMacAddress(macField.getText());
            int caps = 0;
            for (int i = 0; i < capBoxes.length; ++i) {
                if (capBoxes[i].isSelected()) {
                    // Box i sets bit i, so at most bits 0 to 14 are set, as in CapabilityEditor.
                    caps += (1 << i);
                }
            }
            // Options are collected in protocol-flag positions and shifted down at the end.
            // Example: 0x20000000 becomes 0x2000, 0x40000 becomes 0x0004 and 0x4000000 becomes
            // 0x0400, the bits that describeFeatures and getParameterName handle.
            int options = 0;
            if (savvyPanelBox.isSelected()) {
                options += 0x20000000;
            }
            if (modbusTcpBox.isSelected()) {
                options += 0x80000000;
            }
            if (eipBox.isSelected()) {
                options += 0x40000000;
            }
            if (port1OdpBox.isSelected()) {
                options += 0x40000;
            }
            if (port2EncoderBox.isSelected()) {
                options += 0x4000000;
            }
            // This uses the same leading argument as getReceipt, so both produce the same kind of
            // coupon.
            rv = Capabilities.encodeCoupon(
              58, id, caps, options>>>16);
        }
        return rv;
    }
};
