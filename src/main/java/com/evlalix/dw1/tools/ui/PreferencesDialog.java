/*
 * Builds and shows a modal preferences dialog that loads values from Toolbox.prefs into Swing
 * controls, enables each control according to Capabilities, and writes the values back. The
 * constructor reads every stored value, nests the controls in Boxes and calls setVisible(true),
 * which blocks the caller until the dialog is disposed. Both the OK button and the window close
 * box run applySettings. That method parses and clamps the text fields, stores every value, sends
 * refresh notifications for some changed settings and disposes the dialog. Chosen files travel
 * from the chooser handlers to applySettings as absolute paths held in component tooltips.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/** 
 * User interface dialog for setting user preferences.
 */
public class PreferencesDialog extends JDialog implements ActionListener,
		WindowListener {

	/**
	 * Discovery options panel; it stores its own values through saveSettings when the dialog
	 * applies.
	 */
	private DiscoveryDialog.DiscoveryPanel autoDiscPanel;
	private JCheckBox launchDiscoveryEnable;
	/**
	 * Shows only the file name; the tooltip holds the absolute path, and applySettings reads that
	 * path back as the launch discovery file.
	 */
	private JLabel launchDiscoveryLabel;
	private JButton launchDiscoveryButton;
	private JButton spareButton;
	private JCheckBox autoClose;
	private JCheckBox confirmQuit;
	/**
	 * The four startup radios share one ButtonGroup, so exactly one startup-document value is
	 * written per apply.
	 */
	private JRadioButton blankRadio;
	private JRadioButton devDirRadio;
	private JRadioButton panelRadio;
	/**
	 * Text is the chosen file's name, or the no-file string; the tooltip carries the absolute path
	 * that applySettings persists.
	 */
	private JRadioButton startupFileRadio;
	private JButton startupFileButton;
	/**
	 * Index 0 to 3, stored as clock-autoset and mapped to milliseconds by getClockInterval.
	 */
	private JComboBox clockCombo;
	private JTextField snapGridField;
	private JCheckBox sfdConnArrows;
	private JCheckBox navArrowsAlt;
	private JCheckBox scrollwheelPan;
	private JCheckBox zoomAtPoint;
	private JComboBox borderTypeCombo;
	private JCheckBox homeOnResize;
	private JTextField pollPeriodField;
	private JCheckBox limitToPanel;
	private JCheckBox forcePanel;
	private JTextField panelNameField;
	private JTextField panelPageField;
	private JButton okButton;

	/**
	 * Used as the minimum, preferred and maximum size of the short numeric fields so BoxLayout
	 * cannot stretch them across the row.
	 */
	private static final Dimension smallSize = new Dimension(60, 30);
	private static final Dimension largeSize = new Dimension(120, 30);

	/**
	 * Creating the dialog shows it at once; because it is modal, this constructor only returns
	 * after applySettings has disposed it.
	 */
	public PreferencesDialog(Frame owner) {
		super(owner);
		setTitle(Toolbox.getString("PREFS_DIALOG_TITLE"));
		setModal(true);
		setResizable(false);
		// Closing is handled in windowClosing, which applies the settings rather than discarding
		// them, so closing the window saves just as OK does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		setBackground(UiUtils.TAB_BACKGROUND);
		setLocation(40,60);

		autoDiscPanel = new DiscoveryDialog.DiscoveryPanel();

		// Draw controls on the dialog.
		launchDiscoveryEnable = new JCheckBox(Toolbox
				.getString("PREFS_LAUNCH_DISC_EN"), Toolbox.prefs.getBoolean(
				"launch-discovery-enable", false));
		// With no stored path, the no-file text is used as a file name; that name fails the exists
		// and canRead check below, so the label shows no file.
		File f = new File(Toolbox.prefs.get("launch-discovery-file", Toolbox
				.getString("PREFS_NO_FILE")));
		launchDiscoveryLabel = new JLabel();
		if (f.exists() && f.canRead()) {
			launchDiscoveryLabel.setText(f.getName());
			launchDiscoveryLabel.setToolTipText(f.getAbsolutePath());
		} else
			launchDiscoveryLabel = new JLabel(Toolbox.getString("PREFS_NO_FILE"));
		launchDiscoveryButton = new JButton(Toolbox.getString("SET"));
		launchDiscoveryButton.addActionListener(this);

		autoClose = new JCheckBox(Toolbox.getString("PREFS_AUTOCLOSE"),
				Toolbox.prefs.getBoolean("setter-autoclose", false));
		confirmQuit = new JCheckBox(Toolbox.getString("PREFS_CONFIRM_QUIT"),
				Toolbox.prefs.getBoolean("confirm-quit", true));

		startupFileButton = new JButton(Toolbox.getString("SET"));
		startupFileButton.addActionListener(this);
		// Recognised values: empty string for a blank start, the two fixed document names, or an
		// absolute file path; a missing preference means the directory document.
		String startupDocPref = Toolbox.prefs.get("startup-document",
				"directory.dvg");
		ButtonGroup bg = new ButtonGroup();
		blankRadio = new JRadioButton(Toolbox.getString("PREFS_BLANK"));
		devDirRadio = new JRadioButton(Toolbox.getString("PREFS_DEV_DIR"));
		panelRadio = new JRadioButton(Toolbox.getString("PREFS_PANEL"));
		panelRadio.addActionListener(this);
		startupFileRadio = new JRadioButton(Toolbox.getString("PREFS_NO_FILE"));
		bg.add(blankRadio);
		bg.add(devDirRadio);
		bg.add(panelRadio);
		bg.add(startupFileRadio);
		// Checks run in order, so a stored path that is no longer readable drops to the final else
		// and selects the directory radio.
		if (startupDocPref.equals(""))
			blankRadio.setSelected(true);
		else if (startupDocPref.equals("directory.dvg"))
			devDirRadio.setSelected(true);
		else if (startupDocPref.equals("panel.dvg"))
			panelRadio.setSelected(true);
		else if (Toolbox.isReadableFile(startupDocPref)) {
			File file = new File(startupDocPref);
			startupFileRadio.setText(file.getName());
			startupFileRadio.setToolTipText(file.getAbsolutePath());
			startupFileRadio.setSelected(true);
		} else {
			// Nothing found, default to the directory.
			devDirRadio.setSelected(true);
		}

		JLabel clockLabel = new JLabel(Toolbox.getString("PREFS_CLOCK_LABEL"));
		clockCombo = new JComboBox(new String[] {
				Toolbox.getString("PREFS_CLOCK_OPT0"),
				Toolbox.getString("PREFS_CLOCK_OPT1"),
				Toolbox.getString("PREFS_CLOCK_OPT2"),
				Toolbox.getString("PREFS_CLOCK_OPT3") });
		// The stored index must lie within the four options, because JComboBox rejects an
		// out-of-range index.
		clockCombo
				.setSelectedIndex(Toolbox.prefs.getInt("clock-autoset", 0));

		JLabel dockSnapLabel = new JLabel(Toolbox
				.getString("PREFS_DOCK_SNAP_GRID"));
		// The number is formatted with Toolbox.DECIMAL_FORMAT here, while applySettings parses it
		// back with the default-locale NumberFormat.
		snapGridField = new JTextField(Toolbox.DECIMAL_FORMAT.format(Toolbox.prefs.getDouble(
				"user-snap-grid", 10.0)));
		snapGridField.setMaximumSize(smallSize);
		snapGridField.setPreferredSize(smallSize);
		snapGridField.setMinimumSize(smallSize);
		sfdConnArrows = new JCheckBox(Toolbox.getString("PREFS_SFD_CONN_ARROWS"), Toolbox.prefs.getBoolean(
				"sfd-conn-arrows", true));

		navArrowsAlt = new JCheckBox(Toolbox.getString("PREFS_NAV_ARROWS_ALT"), Toolbox.prefs.getBoolean("nav-arrows-alt", false));
		scrollwheelPan = new JCheckBox(Toolbox.getString("PREFS_SCROLLWHEEL"), Toolbox.prefs.getBoolean("scrollwheel-pan", false));
		zoomAtPoint = new JCheckBox(Toolbox.getString("PREFS_ZOOM_AT_POINT"), Toolbox.prefs.getBoolean("scrollwheel-zoom-at-point", true));
		homeOnResize = new JCheckBox(Toolbox.getString("PREFS_HOME_ON_RESIZE"), Toolbox.prefs.getBoolean("home-on-resize", false));

		JLabel borderTypeLabel = new JLabel(Toolbox.getString("PREFS_BORDERTYPE_LABEL"));
		borderTypeCombo = new JComboBox(new String[] {
				Toolbox.getString("PREFS_BORDERTYPE_OPT0"),
				Toolbox.getString("PREFS_BORDERTYPE_OPT1"),
				Toolbox.getString("PREFS_BORDERTYPE_OPT2") });
		borderTypeCombo.setSelectedIndex(Toolbox.prefs.getInt(
				"border-type", 0));
		
		JLabel marshaledPollPeriodLabel = new JLabel(Toolbox.getString("PREFS_MPOLL_PERIOD"));
		// Shown as a plain integer; the default is 100 when nothing is stored.
		pollPeriodField = new JTextField(Integer.toString(Toolbox.prefs.getInt(
				"marshaled-poll-period", 100)));
		pollPeriodField.setMaximumSize(smallSize);
		pollPeriodField.setPreferredSize(smallSize);
		pollPeriodField.setMinimumSize(smallSize);
		
		limitToPanel = new JCheckBox(Toolbox.getString("PREFS_LIMIT_TO_PANEL"), Toolbox.prefs.getBoolean("limit-to-panel", false));
		forcePanel = new JCheckBox(Toolbox.getString("PREFS_FORCE_PANEL"), Toolbox.prefs.getBoolean("force-panel", false));
		JLabel panelNameLabel = new JLabel(Toolbox.getString("PREFS_PANEL_NAME_LABEL"));
		panelNameField = new JTextField(Toolbox.prefs.get("panel-initial-name", ""), 20);
		panelNameField.setMaximumSize(largeSize);
		panelNameField.setPreferredSize(largeSize);
		panelNameField.setMinimumSize(largeSize);
		JLabel panelPageLabel = new JLabel(Toolbox.getString("PREFS_PANEL_PAGE_LABEL"));
		// Values between -1 and 255 are accepted on apply; the column count of 4 is overridden by
		// the fixed largeSize below.
		panelPageField = new JTextField(Integer.toString(Toolbox.prefs.getInt("panel-initial-page", 0)), 4);
		panelPageField.setMaximumSize(largeSize);
		panelPageField.setPreferredSize(largeSize);
		panelPageField.setMinimumSize(largeSize);

		okButton = new JButton(Toolbox.getString("BUTTON_OK"));
		okButton.addActionListener(this);
		// Pressing Enter anywhere in the dialog triggers OK and so applies and closes.
		getRootPane().setDefaultButton(okButton);

		// Disable various controls depending on Capabilities.
		boolean multiple_panels = Capabilities.hasLauncher() && Capabilities.hasMultiplePanels();
		// Disabled controls still keep their loaded values, and applySettings writes them back
		// unchanged.
		autoDiscPanel.setEnabled(Capabilities.hasNavigation());
		launchDiscoveryEnable.setEnabled(Capabilities.hasLauncher());
		launchDiscoveryButton.setEnabled(Capabilities.hasLauncher());
		autoClose.setEnabled(Capabilities.hasEditor());
		blankRadio.setEnabled(Capabilities.hasLauncher());
		devDirRadio.setEnabled(Capabilities.hasLauncher());
		panelRadio.setEnabled(multiple_panels);
		startupFileRadio.setEnabled(Capabilities.hasLauncher());
		startupFileButton.setEnabled(Capabilities.hasLauncher());
		clockLabel.setEnabled(Capabilities.hasLauncher());
		clockCombo.setEnabled(Capabilities.hasLauncher());
		dockSnapLabel.setEnabled(Capabilities.hasEditor());
		snapGridField.setEnabled(Capabilities.hasEditor());
		marshaledPollPeriodLabel.setEnabled(Capabilities.hasLauncher());
		pollPeriodField.setEnabled(Capabilities.hasLauncher());

		sfdConnArrows.setEnabled(Capabilities.isSupported(null));
		
		navArrowsAlt.setEnabled(Capabilities.hasNavigation());

		scrollwheelPan.setEnabled(Capabilities.hasNavigation());
		zoomAtPoint.setEnabled(Capabilities.hasNavigation());
		homeOnResize.setEnabled(Capabilities.hasNavigation());
		
		limitToPanel.setEnabled(multiple_panels);
		forcePanel.setEnabled(multiple_panels);
		panelNameLabel.setEnabled(multiple_panels);
		panelNameField.setEnabled(multiple_panels);
		panelPageLabel.setEnabled(multiple_panels);
		panelPageField.setEnabled(multiple_panels);

		// Border type can be edited only when both capability checks pass.
		boolean allow_border_design = Capabilities.hasLauncher() && Capabilities.isSupported(null);
		borderTypeCombo.setEnabled(allow_border_design);
		borderTypeLabel.setEnabled(allow_border_design);
		
		// Set up user interface as nested horizontal and vertical Boxes.
		Box blankHorBox = new Box(BoxLayout.X_AXIS);
		// Each row pairs a control with trailing glue so it stays left-aligned inside its vertical
		// group.
		blankHorBox.add(blankRadio);
		blankHorBox.add(Box.createHorizontalGlue());
		Box devDirHorBox = new Box(BoxLayout.X_AXIS);
		devDirHorBox.add(devDirRadio);
		devDirHorBox.add(Box.createHorizontalGlue());
		Box panelHorBox = new Box(BoxLayout.X_AXIS);
		panelHorBox.add(panelRadio);
		panelHorBox.add(Box.createHorizontalGlue());
		Box fileHorBox = new Box(BoxLayout.X_AXIS);
		fileHorBox.add(startupFileRadio);
		fileHorBox.add(Box.createHorizontalStrut(10));
		fileHorBox.add(startupFileButton);
		fileHorBox.add(Box.createHorizontalGlue());
		
		// Startup group: the four radios stacked with 5-pixel gaps under a titled border.
		Box startHorBox = new Box(BoxLayout.Y_AXIS);
		startHorBox.add(blankHorBox);
		startHorBox.add(Box.createVerticalStrut(5));
		startHorBox.add(devDirHorBox);
		startHorBox.add(Box.createVerticalStrut(5));
		startHorBox.add(panelHorBox);
		startHorBox.add(Box.createVerticalStrut(5));
		startHorBox.add(fileHorBox);
		startHorBox.add(Box.createVerticalGlue());
		startHorBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("PREFS_STARTUP_LABEL")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		Box limitHorBox = new Box(BoxLayout.X_AXIS);
		limitHorBox.add(limitToPanel);
		limitHorBox.add(Box.createHorizontalGlue());
		Box forceHorBox = new Box(BoxLayout.X_AXIS);
		forceHorBox.add(forcePanel);
		forceHorBox.add(Box.createHorizontalGlue());
		Box panelNameHorBox = new Box(BoxLayout.X_AXIS);
		panelNameHorBox.add(Box.createHorizontalStrut(10));
		panelNameHorBox.add(panelNameLabel);
		panelNameHorBox.add(Box.createHorizontalStrut(10));
		panelNameHorBox.add(panelNameField);
		panelNameHorBox.add(Box.createHorizontalGlue());
		Box panelPageHorBox = new Box(BoxLayout.X_AXIS);
		panelPageHorBox.add(Box.createHorizontalStrut(10));
		panelPageHorBox.add(panelPageLabel);
		panelPageHorBox.add(Box.createHorizontalStrut(10));
		panelPageHorBox.add(panelPageField);
		panelPageHorBox.add(Box.createHorizontalGlue());
	
		// Operators group: the two panel checkboxes and the indented name and page rows.
		Box panelHorBox2 = new Box(BoxLayout.Y_AXIS);
		panelHorBox2.add(limitHorBox);
		panelHorBox2.add(Box.createVerticalStrut(5));
		panelHorBox2.add(forceHorBox);
		panelHorBox2.add(Box.createVerticalStrut(5));
		panelHorBox2.add(panelNameHorBox);
		panelHorBox2.add(Box.createVerticalStrut(5));
		panelHorBox2.add(panelPageHorBox);
		panelHorBox2.add(Box.createVerticalGlue());
		panelHorBox2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("PREFS_OPERATORS_LABEL")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// The startup and operators groups sit side by side at the top of the left column.
		Box launchGrpHorBox = new Box(BoxLayout.X_AXIS);
		launchGrpHorBox.add(startHorBox);
		launchGrpHorBox.add(Box.createHorizontalStrut(10));
		launchGrpHorBox.add(panelHorBox2);
		launchGrpHorBox.add(Box.createHorizontalGlue());

		autoDiscPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("PREFS_AUTO_DISC")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		// Discovery row: the discovery panel next to the launch-discovery group built below.
		Box discHorBox = new Box(BoxLayout.X_AXIS);
		discHorBox.add(autoDiscPanel);
		discHorBox.add(Box.createHorizontalStrut(10));
		
		Box launchDiscHorBox = new Box(BoxLayout.X_AXIS);
		launchDiscHorBox.add(launchDiscoveryEnable);
		launchDiscHorBox.add(Box.createHorizontalGlue());
		Box launchDiscFileHorBox = new Box(BoxLayout.X_AXIS);
		launchDiscFileHorBox.add(launchDiscoveryLabel);
		launchDiscFileHorBox.add(Box.createHorizontalStrut(10));
		launchDiscFileHorBox.add(launchDiscoveryButton);
		launchDiscFileHorBox.add(Box.createHorizontalGlue());
		Box hundredHorBox = new Box(BoxLayout.Y_AXIS);
		hundredHorBox.add(launchDiscHorBox);
		hundredHorBox.add(Box.createVerticalStrut(5));
		hundredHorBox.add(launchDiscFileHorBox);
		hundredHorBox.add(Box.createVerticalGlue());
		hundredHorBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("PREFS_LAUNCH_DISC")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		discHorBox.add(hundredHorBox);
		discHorBox.add(Box.createHorizontalGlue());

		Box startupBox0 = new Box(BoxLayout.X_AXIS);
		startupBox0.add(confirmQuit);
		startupBox0.add(Box.createHorizontalGlue());
		Box startupBox1 = new Box(BoxLayout.X_AXIS);
		startupBox1.add(autoClose);
		startupBox1.add(Box.createHorizontalGlue());
		Box miscBox7 = new Box(BoxLayout.X_AXIS);
		miscBox7.add(navArrowsAlt);
		miscBox7.add(Box.createHorizontalGlue());
		Box miscBox8 = new Box(BoxLayout.X_AXIS);
		miscBox8.add(scrollwheelPan);
		miscBox8.add(Box.createHorizontalGlue());
		Box miscBox9 = new Box(BoxLayout.X_AXIS);
		miscBox9.add(zoomAtPoint);
		miscBox9.add(Box.createHorizontalGlue());
		Box miscBox10 = new Box(BoxLayout.X_AXIS);
		miscBox10.add(homeOnResize);
		miscBox10.add(Box.createHorizontalGlue());
		Box hundred10HorBox = new Box(BoxLayout.X_AXIS);
		hundred10HorBox.add(sfdConnArrows);
		hundred10HorBox.add(Box.createHorizontalGlue());
		Box snapGridHorBox = new Box(BoxLayout.X_AXIS);
		snapGridHorBox.add(dockSnapLabel);
		snapGridHorBox.add(Box.createHorizontalStrut(10));
		snapGridHorBox.add(snapGridField);
		snapGridHorBox.add(Box.createHorizontalGlue());
		Box hundred12HorBox = new Box(BoxLayout.X_AXIS);
		hundred12HorBox.add(borderTypeLabel);
		hundred12HorBox.add(Box.createHorizontalStrut(10));
		hundred12HorBox.add(borderTypeCombo);
		hundred12HorBox.add(Box.createHorizontalGlue());

		// User-interface group in the right column: the quit, autoclose and navigation checkboxes,
		// then connection arrows, snap grid and border type.
		Box guiBorderBox = new Box(BoxLayout.Y_AXIS);
		guiBorderBox.add(startupBox0);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(startupBox1);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(miscBox7);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(miscBox8);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(miscBox9);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(miscBox10);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(hundred10HorBox);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(snapGridHorBox);
		guiBorderBox.add(Box.createVerticalStrut(5));
		guiBorderBox.add(hundred12HorBox);
		guiBorderBox.add(Box.createVerticalGlue());
		guiBorderBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("PREFS_GROUP_UI")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		Box clockHorBox = new Box(BoxLayout.X_AXIS);
		clockHorBox.add(clockLabel);
		clockHorBox.add(Box.createHorizontalStrut(10));
		clockHorBox.add(clockCombo);
		clockHorBox.add(Box.createHorizontalGlue());
		Box marshaledPollHorBox = new Box(BoxLayout.X_AXIS);
		marshaledPollHorBox.add(marshaledPollPeriodLabel);
		marshaledPollHorBox.add(Box.createHorizontalStrut(10));
		marshaledPollHorBox.add(pollPeriodField);
		marshaledPollHorBox.add(Box.createHorizontalGlue());
		// Miscellaneous group: clock autoset and poll period.
		Box miscBox = new Box(BoxLayout.Y_AXIS);
		miscBox.add(clockHorBox);
		miscBox.add(Box.createVerticalStrut(5));
		miscBox.add(marshaledPollHorBox);
		miscBox.add(Box.createVerticalGlue());
		miscBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Toolbox.getString("PREFS_GROUP_MISC")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		Box leftColumnVerBox = new Box(BoxLayout.Y_AXIS);
		leftColumnVerBox.add(launchGrpHorBox);
		leftColumnVerBox.add(Box.createVerticalStrut(15));
		leftColumnVerBox.add(discHorBox);
		leftColumnVerBox.add(Box.createVerticalGlue());

		Box rightColumnVerBox = new Box(BoxLayout.Y_AXIS);
		rightColumnVerBox.add(guiBorderBox);
		rightColumnVerBox.add(Box.createVerticalStrut(15));
		rightColumnVerBox.add(miscBox);
		rightColumnVerBox.add(Box.createVerticalGlue());

		// Two columns: startup, operators and discovery on the left; interface and miscellaneous
		// on the right.
		Box upperHorBox = new Box(BoxLayout.X_AXIS);
		upperHorBox.add(leftColumnVerBox);
		upperHorBox.add(Box.createHorizontalStrut(15));
		upperHorBox.add(rightColumnVerBox);
		upperHorBox.add(Box.createHorizontalGlue());
		upperHorBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// The leading glue pushes the OK button to the right edge.
		Box buttonHorBox = new Box(BoxLayout.X_AXIS);
		buttonHorBox.add(Box.createHorizontalGlue());
		buttonHorBox.add(okButton);
		buttonHorBox.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		c.add(upperHorBox, BorderLayout.CENTER);
		c.add(buttonHorBox, BorderLayout.SOUTH);

		// Sizes the non-resizable dialog to its content before showing; the chooser handlers pack
		// again when a file name changes width.
		pack();
		setVisible(true);
	}

	/**
	 * Apply all user changes to preferences.
	 */
	private void applySettings() {
		// Receives the parsed panel page number.
		int n;

		// Writes every control back to the preferences, then disposes the dialog; called from both
		// the OK button and the close box.
		autoDiscPanel.saveSettings();
		Toolbox.prefs.putBoolean("launch-discovery-enable", launchDiscoveryEnable.isSelected());
		// The tooltip is null when no file was chosen, and such a value is removed from the
		// preferences instead of being stored.
		String filename = launchDiscoveryLabel.getToolTipText();
		if (Toolbox.isReadableFile(filename))
			Toolbox.prefs.put("launch-discovery-file", filename);
		else
			Toolbox.prefs.remove("launch-discovery-file");
		Toolbox.prefs.putBoolean("setter-autoclose", 
				autoClose.isSelected());
		Toolbox.prefs.putBoolean("confirm-quit", confirmQuit.isSelected());
		if (blankRadio.isSelected()) {
			Toolbox.prefs.put("startup-document", "");
		} else if (devDirRadio.isSelected()) {
			Toolbox.prefs.put("startup-document",
					"directory.dvg");
		} else if (panelRadio.isSelected()) {
			Toolbox.prefs.put("startup-document",
					"panel.dvg");
		} else if (startupFileRadio.isSelected()) {
			// The tooltip is null when the chooser rejected a file, and the label text alone is
			// not used as a path.
			String fileName = startupFileRadio.getToolTipText();
			// No file chosen yet: fall back to the directory.
			if (fileName == null
					|| fileName.equals(Toolbox.getString("PREFS_NO_FILE"))
					|| !Toolbox.isReadableFile(fileName))
				Toolbox.prefs.put("startup-document",
						"directory.dvg");
			else
				Toolbox.prefs.put("startup-document", fileName);
		}
		Toolbox.prefs.putInt("clock-autoset", clockCombo
				.getSelectedIndex());
		// Default when the text does not parse; NumberFormat reads a leading number, so "12abc"
		// gives 12 while "abc" leaves 10.0.
		double dvalue = 10.0;
		try {
			dvalue = NumberFormat.getNumberInstance().parse(snapGridField.getText().trim()).floatValue();
		} catch (Exception e) { }
		// Clamped to the range 1 to 100: "250" is stored as 100, and "0.5" is stored as 1.0.
		if (dvalue > 100.0)
			dvalue = 100.0;
		if (dvalue < 1.0)
			dvalue = 1.0;
		Toolbox.prefs.putDouble("user-snap-grid", dvalue);
		// Set only when the connection-arrow setting actually differs from the stored one, so a
		// later notification goes out only on a real change.
		boolean really_changed=false;
		boolean bvalue = sfdConnArrows.isSelected();
		if (bvalue != Toolbox.prefs.getBoolean("sfd-conn-arrows",true)) {
			Toolbox.prefs.putBoolean("sfd-conn-arrows", bvalue);
			really_changed = true;
		}
		bvalue = navArrowsAlt.isSelected();
		// Frames are reloaded at once, and only when this setting changes.
		if (bvalue != Toolbox.prefs.getBoolean("nav-arrows-alt",false)) {
			Toolbox.prefs.putBoolean("nav-arrows-alt", bvalue);
			FrameManager.getInstance().reloadAll();
		}
		Toolbox.prefs.putBoolean("scrollwheel-pan", scrollwheelPan.isSelected());
		Toolbox.prefs.putBoolean("scrollwheel-zoom-at-point", zoomAtPoint.isSelected());
		Toolbox.prefs.putBoolean("home-on-resize", homeOnResize.isSelected());

		Toolbox.prefs.putBoolean("limit-to-panel", limitToPanel.isSelected());
		Toolbox.prefs.putBoolean("force-panel", forcePanel.isSelected());
		Toolbox.prefs.put("panel-initial-name", panelNameField.getText());
		// Default page 0 when the text does not parse; intValue truncates, so "3.7" becomes 3.
		n = 0;
		try {
			n = NumberFormat.getNumberInstance().parse(panelPageField.getText().trim()).intValue();
		} catch (Exception e) { }
		// Clamped to the range -1 to 255: "300" is stored as 255, and "-5" as -1.
		if (n > 255)
			n = 255;
		if (n < -1)
			n = -1;
		Toolbox.prefs.putInt("panel-initial-page", n);

		Toolbox.prefs.putInt("border-type", borderTypeCombo.getSelectedIndex());

		// Unlike the other fields this uses Integer.parseInt, so grouping separators or decimals
		// give the default of 100, which is then passed through Device.clampPollPeriod.
		int period = 100;
		try {
			period = Integer.parseInt(pollPeriodField.getText().trim());
		} catch (Exception ex) { }
		period = Device.clampPollPeriod(period);
		Toolbox.prefs.putInt("marshaled-poll-period", period);
		
		// The event is sent only after all preferences are written, so listeners see the final
		// values.
		if (really_changed)
			FrameManager.getInstance().notifyEvent(new DEvent(this, 25));
		
		// Disposing ends the modal wait in the constructor.
		dispose();
	}
	
	/**
	 * OK applies and closes; the two Set buttons open file choosers whose result is kept in the
	 * matching tooltip.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			applySettings();
		} else if (e.getSource() == startupFileButton) {
			// Opens in the directory stored as UserFrame-dir and lists only files accepted by
			// DvgFileFilter.
			JFileChooser chooser = new JFileChooser(Toolbox.prefs.get("UserFrame-dir", ""));
			chooser.setFileFilter(new Toolbox.DvgFileFilter());
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// An unreadable choice resets the radio to the no-file state with a null tooltip,
				// which applySettings stores as the directory document.
				if (file != null && file.exists() && file.canRead()) {
					startupFileRadio.setText(file.getName());
					startupFileRadio
							.setToolTipText(file.getAbsolutePath());
					startupFileRadio.setSelected(true);
				} else {
					startupFileRadio.setText(Toolbox.getString("PREFS_NO_FILE"));
					startupFileRadio.setToolTipText(null);
				}
				// Re-packs because the radio text width changed; the dialog is not resizable by
				// the user.
				pack();
			}
		} else if (e.getSource() == launchDiscoveryButton) {
			// Opens in the directory stored as Discovery-dir and lists only files accepted by
			// DiscoverFileFilter.
			JFileChooser chooser = new JFileChooser(Toolbox.prefs.get("Discovery-dir", ""));
			chooser.setFileFilter(new Toolbox.DiscoverFileFilter());
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File file = chooser.getSelectedFile();
				// A null tooltip on an unreadable choice makes applySettings remove the
				// launch-discovery-file preference.
				if (file != null && file.exists() && file.canRead()) {
					launchDiscoveryLabel.setText(file.getName());
					launchDiscoveryLabel
							.setToolTipText(file.getAbsolutePath());
				} else {
					launchDiscoveryLabel.setText(Toolbox.getString("PREFS_NO_FILE"));
					launchDiscoveryLabel.setToolTipText(null);
				}
				pack();
			}
		} else if (e.getSource() == panelRadio) {
		}
	}

	// Things that can cause the dialog to be closed.

	public void windowActivated(WindowEvent arg0) {
	}

	public void windowClosed(WindowEvent arg0) {
	}

	/**
	 * Reached because the close operation is DO_NOTHING_ON_CLOSE; saving and disposing here is the
	 * only way the close box closes the dialog.
	 */
	public void windowClosing(WindowEvent arg0) {
		applySettings();
	}

	public void windowDeactivated(WindowEvent arg0) {
	}

	public void windowDeiconified(WindowEvent arg0) {
	}

	public void windowIconified(WindowEvent arg0) {
	}

	public void windowOpened(WindowEvent arg0) {
	}

	/**
	 * Turns the stored clock-autoset index into milliseconds: 0 gives 0, 1 gives 2000, 2 gives
	 * 10000 and 3 gives 60000; any other value also gives 0.
	 */
	public static long getClockInterval() {
		switch (Toolbox.prefs.getInt("clock-autoset", 0)) {
		// Index 0 falls through to the final return of 0.
		case 0:
			break;
		case 1:
			return 2000L;
		case 2:
			return 10000L;
		case 3:
			return 60000L;
		default:
			break;
		}
		return 0L;
	}
}
