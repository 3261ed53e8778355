/*
 * Shows a dialog where the user enters a device's MAC address and a new IP address, then writes
 * that address into the device through Firmware after a confirmation. Creating an instance is
 * enough to open it, because the constructor builds, positions and shows the dialog. On OK,
 * actionPerformed parses both fields and asks the NetInfoPanel for the rest of the settings. It
 * then reads the device's current settings to show old and new addresses side by side. Only if the
 * user confirms does it write the new settings, tell DeviceDirectory of the change and save the
 * panel's settings. A failure at any step is reported and skips dispose, so the dialog stays open.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.Firmware;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
                     * Dialog to manually assign an IP address to a device identified by its MAC address.
                     */
                    public class SetAddressDialog extends JDialog implements ActionListener {
                        /**
                         * addressPanel supplies the MAC and target IP. statusPanel builds the
                         * remaining settings and saves them after a confirmed write.
                         */
                        private AddressPanel addressPanel;
                        private NetInfoPanel statusPanel;
                    
                        private JButton cancelButton;
                        private JButton okButton;
                    
                        /**
                         * Creates and shows the dialog.
                         */
                        public SetAddressDialog() throws Exception {
                            // Anything thrown while the panels are built reaches the caller before
                            // the dialog is shown.
                            setResizable(false);
                            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                            setTitle(Toolbox.getString("DIALOG_SET_ADDR"));
                    
                            addressPanel = new AddressPanel();
                            // The panel is given this dialog.
                            statusPanel = new NetInfoPanel(this);
                    
                            JTextArea warningArea = new JTextArea(Toolbox.getString("WARNING_SETUP_DEVICE"));
                            warningArea.setLineWrap(true);
                            warningArea.setWrapStyleWord(true);
                            warningArea.setEditable(false);
                            // Reuses the highlight border from SetupNetworkDialog so the warning
                            // looks the same in both dialogs.
                            warningArea.setBorder(new SetupNetworkDialog.HighlightBorder());
                    
                            cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
                            cancelButton.setActionCommand("cancel");
                            cancelButton.addActionListener(this);
                    
                            okButton = new JButton(Toolbox.getString("BUTTON_OK"));
                            okButton.setActionCommand("ok");
                            okButton.addActionListener(this);
                            // Pressing Enter anywhere in the dialog triggers the OK branch.
                            getRootPane().setDefaultButton(okButton);
                    
                            Box buttonBox = new Box(BoxLayout.X_AXIS);
                            // The leading glue pushes both buttons to the right edge, and the
                            // trailing strut keeps the OK button 5 pixels in from it.
                            buttonBox.add(Box.createHorizontalGlue());
                            buttonBox.add(cancelButton);
                            buttonBox.add(Box.createHorizontalStrut(5));
                            buttonBox.add(okButton);
                            buttonBox.add(Box.createHorizontalStrut(5));
                    
                            Container pane = getContentPane();
                            pane.setLayout(new GridBagLayout());
                            GridBagConstraints cons = new GridBagConstraints();
                            // Every row fills horizontally, so all four rows stretch to the width
                            // of the widest one.
                            cons.fill = GridBagConstraints.HORIZONTAL;
                            // Only the warning row gets 20 pixels above it. The address and status
                            // rows use 10 on all sides.
                            cons.insets = new Insets(20, 10, 10, 10);
                            cons.anchor = GridBagConstraints.CENTER;
                            cons.gridx = 0;
                            cons.gridy = 0;
                            pane.add(warningArea, cons);
                            cons.insets = new Insets(10, 10, 10, 10);
                            cons.gridy = 1;
                            pane.add(addressPanel, cons);
                            cons.gridy = 2;
                            cons.anchor = GridBagConstraints.WEST;
                            pane.add(statusPanel, cons);
                            cons.gridy = 3;
                            // The button row sits close to the sides, with 10 pixels below it.
                            cons.insets = new Insets(2, 2, 10, 2);
                            cons.anchor = GridBagConstraints.SOUTHEAST;
                            pane.add(buttonBox, cons);
                    
                            // The dialog is packed to its preferred size before it is positioned
                            // and shown.
                            refresh();
                            Rectangle dim = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
                            // Centres an assumed 800 by 400 area in the usable screen and ignores
                            // the packed size. On a 1920 by 1040 area at 0, 0 this gives x 560 and
                            // y 320. A screen narrower than 820 would give x below 10, so x is
                            // clamped to 10, and y is clamped to 20 the same way.
                            int x = (dim.width - 800) / 2;
                            if (x < 10) {
                                x = 10;
                            }
                            int y = (dim.height - 400) / 2;
                            if (y < 20) {
                                y = 20;
                            }
                            setLocation(dim.x + x, dim.y + y);
                            setVisible(true);
                            // lay the dialog out once more after it has been shown
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    refresh();
                                }
                            });
                        }
                    
                        private void refresh() {
                            // Invalidating first makes pack recompute sizes from the current
                            // children. keepOnScreen is applied after every resize.
                            getContentPane().invalidate();
                            pack();
                            FrameManager.keepOnScreen(this);
                        }
                    
                        public void actionPerformed(ActionEvent e) {
                            String command = e.getActionCommand();
                            if (command.equals("ok")) {
                                try {
                                    // getByName accepts a literal address or a host name. Input it
                                    // can't resolve throws and lands in the catch block below.
                                    InetAddress targetIp = InetAddress.getByName(addressPanel.ipField.getText());
                                    Firmware.IpSettings targetSettings = statusPanel.buildNetInfo(targetIp);
                                    // The parsed MAC becomes the integer id used both to read the
                                    // current settings and to write the new ones.
                                    int deviceId = Device.parseMacAddress(addressPanel.macField.getText());
                    
                                    // Read before asking, so the confirmation can show the current
                                    // address. These settings are also passed to DeviceDirectory
                                    // alongside the new ones.
                                    Firmware.IpSettings origSettings = Firmware.readIpSettings(deviceId);
                                    // Each string in the array is shown as its own line: the
                                    // formatted MAC, then the old address followed by the new one.
                                    int opt = JOptionPane.showConfirmDialog(null,
                                                                            new String[] {
                                                                                Toolbox.getString("DIALOG_SET_ADDR_CONF1") + Device.formatMacAddress(deviceId),
                                                                                Toolbox.getString("DIALOG_SET_ADDR_CONF2") + origSettings.ipAddress.getHostAddress()
                                                                                    + Toolbox.getString("DIALOG_SET_ADDR_CONF3")
                                                                                    + targetSettings.ipAddress.getHostAddress()
                                                                            },
                                                                            Toolbox.getString("DIALOG_SET_ADDR_CONF_TITLE"),
                                                                            JOptionPane.OK_CANCEL_OPTION,
                                                                            JOptionPane.WARNING_MESSAGE,
                                                                            Toolbox.getIcon("wrenchWarn.jpg"));
                                    // Anything other than OK, including closing the confirmation,
                                    // skips all three steps.
                                    if (opt == JOptionPane.OK_OPTION) {
                                        // The device is written first. The directory update and
                                        // the saving of the panel settings follow only if the
                                        // write returns without throwing.
                                        Firmware.writeIpSettings(deviceId, targetSettings);
                                        DeviceDirectory.changeFirmwareAddress(origSettings, targetSettings);
                                        statusPanel.saveSettings();
                                    }
                    
                                    // Reached whether the user confirmed or declined, so the
                                    // dialog closes either way once the checks pass.
                                    dispose();
                                }
                                catch (Exception exp) {
                                    // dispose is skipped here, so the dialog stays open with the
                                    // user's input for another try.
                                    Toolbox.reportException(exp, this);
                                }
                            }
                            else if (command.equals("cancel")) {
                                dispose();
                            }
                            else if (command.equals("disclose")) {
                                // The status panel rearranges its fields, and refresh repacks the
                                // dialog to the new size.
                                statusPanel.layoutFields();
                                refresh();
                            }
                            else {
                                // Only the commands handled above are expected here.
                                throw new RuntimeException("unexpected action command " + command);
                            }
                        }
                    
                        // Contains the address entry fields (MAC and target IP).
                        private static class AddressPanel extends JPanel {
                            /**
                             * Private, but the enclosing dialog reads macField and ipField
                             * directly.
                             */
                            private JLabel macLabel;
                            private JTextField macField;
                            private JLabel ipLabel;
                            private JTextField ipField;
                    
                            private AddressPanel() {
                                setBorder(BorderFactory.createEtchedBorder());
                    
                                macLabel = new JLabel(Toolbox.getString("DIALOG_MAC_ADDR"));
                                macLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                                // Starts with preset text in a 20 column field. The IP field
                                // starts empty.
                                macField = new JTextField("0-4-BB-", 20);
                    
                                ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
                                ipLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                                ipField = new JTextField("", 20);
                    
                                // Two columns: labels anchored right in column 0, fields anchored
                                // left in column 1, one row each for MAC and IP.
                                setLayout(new GridBagLayout());
                                GridBagConstraints cons = new GridBagConstraints();
                                cons.insets = new Insets(5, 10, 5, 10);
                                cons.anchor = GridBagConstraints.EAST;
                                cons.gridx = 0;
                                cons.gridy = 0;
                                add(macLabel, cons);
                    
                                cons.anchor = GridBagConstraints.WEST;
                                cons.gridx = 1;
                                add(macField, cons);
                    
                                cons.anchor = GridBagConstraints.EAST;
                                cons.gridx = 0;
                                cons.gridy = 1;
                                add(ipLabel, cons);
                    
                                cons.anchor = GridBagConstraints.WEST;
                                cons.gridx = 1;
                                add(ipField, cons);
                            }
                        }
                    }
