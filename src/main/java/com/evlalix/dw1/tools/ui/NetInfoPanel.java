/*
 * Collapsible panel that edits the optional network settings (subnet mask, router, SNTP and SMTP
 * servers) and turns them into a Firmware.IpSettings. Its toggle button sends the command
 * "disclose" to the listener passed in, and layoutFields has to be called after the toggle changes
 * to rebuild the grid. buildNetInfo fills and validates one shared IpSettings object. saveSettings
 * stores the toggle state and the addresses from the most recent buildNetInfo call in
 * Toolbox.prefs, which also supply each field's starting text.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Daemon;
import com.evlalix.dw1.tools.model.Firmware;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

public class NetInfoPanel extends JPanel {

	/**
	 * Receives the toggle's "disclose" action; the panel does not re-layout itself when the toggle
	 * changes.
	 */
	private ActionListener listener;
	private JToggleButton discloseToggle;
	private Box discloseBox;
	private JTextField maskField;
	private JLabel maskLabel;
	private JTextField routerField;
	private JLabel routerLabel;
	private JTextField sntpField;
	private JLabel sntpLabel;
	private JTextField smtpField;
	private JLabel smtpLabel;
	private JTextArea noteArea;
	/**
	 * The single instance filled and returned by every buildNetInfo call, so a later call
	 * overwrites values held by an earlier caller; saveSettings reads from it too.
	 */
	private Firmware.IpSettings netInfo = new Firmware.IpSettings();

	public NetInfoPanel(ActionListener l) {
		super();
		listener = l;

		setBorder(BorderFactory.createEtchedBorder());
		JLabel discloseLabel = new JLabel(Toolbox.getString("DIALOG_ROUTE_LABEL"));
		discloseLabel.setFont(new Font("sansserif", Font.PLAIN, 9));
		discloseLabel.setToolTipText(Toolbox.getString("TOOLTIP_NI_DISCLOSE"));
		discloseToggle = new JToggleButton();
		discloseToggle.setIcon(Toolbox.getIcon("closed.gif"));
		discloseToggle.setSelectedIcon(Toolbox.getIcon("open.gif"));
		discloseToggle.setBorderPainted(false);
		discloseToggle.setContentAreaFilled(false);
		discloseToggle.setMargin(UiUtils.ZERO_INSETS);
		// The expanded or collapsed state is restored from the "ni-disclose" preference, collapsed
		// by default.
		discloseToggle.setSelected(Toolbox.prefs.getBoolean("ni-disclose", false));
		discloseToggle.setActionCommand("disclose");
		discloseToggle.addActionListener(listener);
		discloseToggle.setToolTipText(Toolbox.getString("TOOLTIP_NI_DISCLOSE"));
		discloseBox = new Box(BoxLayout.X_AXIS);
		discloseBox.add(discloseToggle);
		discloseBox.add(Box.createHorizontalStrut(5));
		discloseBox.add(discloseLabel);
		discloseBox.add(Box.createHorizontalStrut(5));
		discloseBox.add(Box.createHorizontalGlue());

		maskLabel = new JLabel(Toolbox.getString("DIALOG_IP_MASK"));
		maskLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		maskField = new JTextField(Toolbox.prefs.get("ip-mask", "0.0.0.0"), 20);
		maskField.setToolTipText(Toolbox.getString("TOOLTIP_NI_MASK"));

		routerLabel = new JLabel(Toolbox.getString("DIALOG_IP_ROUTER"));
		routerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		routerField = new JTextField(Toolbox.prefs.get("ip-router", "0.0.0.0"), 20);
		routerField.setToolTipText(Toolbox.getString("TOOLTIP_NI_ROUTER"));

		sntpLabel = new JLabel(Toolbox.getString("DIALOG_IP_SNTP"));
		sntpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		sntpField = new JTextField(Toolbox.prefs.get("ip-sntp", "0.0.0.0"), 20);
		sntpField.setToolTipText(Toolbox.getString("TOOLTIP_NI_SNTP"));

		smtpLabel = new JLabel(Toolbox.getString("DIALOG_IP_SMTP"));
		smtpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		smtpField = new JTextField(Toolbox.prefs.get("ip-smtp", "0.0.0.0"), 20);
		smtpField.setToolTipText(Toolbox.getString("TOOLTIP_NI_SMTP"));

		noteArea = new JTextArea(Toolbox.getString("NOTE_NETINFO"));
		noteArea.setBorder(BorderFactory.createEtchedBorder());
		noteArea.setLineWrap(true);
		noteArea.setWrapStyleWord(true);
		noteArea.setEditable(false);
		noteArea.setFont(new Font("sansserif", Font.PLAIN, 10));

		setLayout(new GridBagLayout());
		layoutFields();
	}

	/**
	 * Removes every child and adds back only what the toggle state needs. Expanded gives the
	 * toggle row, then four label/field rows, then the note across both columns. Collapsed gives
	 * just the toggle row. It does not call revalidate or repaint itself.
	 */
	public void layoutFields() {
		removeAll();
		GridBagConstraints gbc = new GridBagConstraints();

		if (discloseToggle.isSelected()) {
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.gridwidth = 2;
			add(discloseBox, gbc);
			// Insets are set after the toggle row is added, so only the field rows and the note
			// get the 5/10 pixel padding.
			gbc.insets = new Insets(5, 10, 5, 10);

			gbc.gridx = 0;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridwidth = 1;
			add(maskLabel, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;
			add(maskField, gbc);

			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 0;
			gbc.gridy++;
			add(routerLabel, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;
			add(routerField, gbc);

			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 0;
			gbc.gridy++;
			add(sntpLabel, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;
			add(sntpField, gbc);

			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 0;
			gbc.gridy++;
			add(smtpLabel, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;
			add(smtpField, gbc);

			gbc.anchor = GridBagConstraints.EAST;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = 2;
			add(noteArea, gbc);

		} else {
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(discloseBox, gbc);
		}
	}

	/**
	 * When collapsed, all four optional addresses become Daemon.NO_ADDRESS whatever the fields
	 * contain. Lookup failures from parseAddress and any exception from validate propagate to the
	 * caller, and the fields set before the failure remain in netInfo.
	 */
	public Firmware.IpSettings buildNetInfo(InetAddress ipAddr) throws Exception {

		// IP address
		netInfo.ipAddress = ipAddr;

		// Subnet mask
		netInfo.subnetMask = discloseToggle.isSelected() ? parseAddress(maskField.getText()) : Daemon.NO_ADDRESS;

		// Router
		netInfo.routerAddress = discloseToggle.isSelected() ? parseAddress(routerField.getText()) : Daemon.NO_ADDRESS;

		// SNTP server
		netInfo.sntpServer = discloseToggle.isSelected() ? parseAddress(sntpField.getText()) : Daemon.NO_ADDRESS;

		// SMTP server
		netInfo.smtpServer = discloseToggle.isSelected() ? parseAddress(smtpField.getText()) : Daemon.NO_ADDRESS;

		// validate settings
		netInfo.validate();

		return netInfo;
	}

	/**
	 * Only an exactly empty string maps to NO_ADDRESS; anything else, including spaces or a host
	 * name, goes to InetAddress.getByName, which may resolve names and throws UnknownHostException
	 * if it can't.
	 */
	private InetAddress parseAddress(String in) throws Exception {
		if ("".equals(in)) {
			return Daemon.NO_ADDRESS;
		} else {
			return InetAddress.getByName(in);
		}
	}

	/**
	 * The toggle state is always saved, but addresses are saved only while expanded, and null ones
	 * are skipped. getHostAddress writes numeric text, so a host name typed in a field is saved as
	 * its resolved address.
	 */
	public void saveSettings() {
		Toolbox.prefs.putBoolean("ni-disclose", discloseToggle.isSelected());
		if (discloseToggle.isSelected()) {
			if (netInfo.subnetMask != null) {
				Toolbox.prefs.put("ip-mask", netInfo.subnetMask.getHostAddress());
			}
			if (netInfo.routerAddress != null) {
				Toolbox.prefs.put("ip-router", netInfo.routerAddress.getHostAddress());
			}
			if (netInfo.sntpServer != null) {
				Toolbox.prefs.put("ip-sntp", netInfo.sntpServer.getHostAddress());
			}
			if (netInfo.smtpServer != null) {
				Toolbox.prefs.put("ip-smtp", netInfo.smtpServer.getHostAddress());
			}
		}
	}

}
