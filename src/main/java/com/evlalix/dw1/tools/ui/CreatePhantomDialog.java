/*
 * Modal dialog that leads the user from a device protocol, through a product variant, to an
 * options form that creates one or more phantom devices at a typed address or address range. Radio
 * buttons in ProtocolPanel and in the SelectorPanel subclasses all send action commands to the
 * dialog's actionPerformed, which swaps in a new selector or options panel; replacing the selector
 * always clears the options panel. Each options form defined here turns its checkboxes into a
 * library word and two flag words, builds a CapabilitySet, and calls Device.Factory.create once
 * per address. Those forms send address edits back as an "update" command, and the dialog then
 * enables OK only while the form's refresh accepts the address text. A static counter shared by
 * all these forms supplies each new form's suggested free address.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.CapabilitySet;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.Device.Model;
import com.evlalix.dw1.tools.model.Device.SoftwareVersion;
import com.evlalix.dw1.tools.model.Device.Type;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceE;
import com.evlalix.dw1.tools.model.DeviceYaskawaF7;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.SerialPort;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Dialog for creating phantom devices. Uses a combination of device type
 * selection and descriptive radio buttons to take the user through creating
 * their device.
 */
public class CreatePhantomDialog extends JDialog
								 implements ActionListener {
	
	/**
	 * A 10-pixel empty margin around an etched line with 5 pixels of padding inside. Every options
	 * form gets it from the PhantomPanel constructor.
	 */
	public static final Border etchedBorder = 
		BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10, 10, 10, 10),
				BorderFactory.createCompoundBorder(
							BorderFactory.createEtchedBorder(), 
							BorderFactory.createEmptyBorder(5, 5, 5, 5)));

	/**
	 * Same layering as etchedBorder, but with 3 pixels of inner padding instead of 5, for content
	 * that should sit closer to the etched line.
	 */
	public static final Border etchedInsetBorder = 
		BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10, 10, 10, 10),
				BorderFactory.createCompoundBorder(
							BorderFactory.createEtchedBorder(), 
							BorderFactory.createEmptyBorder(3, 3, 3, 3)));

	/**
	 * Indents the legacy checkbox box by 15 pixels on the left and adds small bottom and right
	 * margins.
	 */
	public static final Border indentBorder = BorderFactory.createEmptyBorder(0, 15, 5, 5);

	/**
	 * Titled frame for the protocol radio list. The title comes from Toolbox.getString and is
	 * resolved once, when the class is initialised, because the field is static final.
	 */
	public static final Border phantomGroupBorder = 
		BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10, 10, 10, 10),
				BorderFactory.createCompoundBorder(
							BorderFactory.createTitledBorder(Toolbox.getString("LABEL_PHANTOM_GROUP")), 
							BorderFactory.createEmptyBorder(5, 5, 5, 5)));
	
	/**
	 * Titled frame shared by every SelectorPanel subclass, built the same way as
	 * phantomGroupBorder.
	 */
	public static final Border phantomSelectorBorder = 
		BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10, 10, 10, 10),
				BorderFactory.createCompoundBorder(
							BorderFactory.createTitledBorder(Toolbox.getString("LABEL_PHANTOM_SELECTOR")), 
							BorderFactory.createEmptyBorder(5, 5, 5, 5)));

	/**
	 * Frame passed to the constructor. Positioning reads the constructor parameter directly.
	 */
	private JFrame owner;

	/**
	 * Options form currently shown in the right-hand column, or null when none is chosen. Its
	 * refresh result drives the OK button, and its submit creates the devices.
	 */
	private PhantomPanel optionsPanel;

	/**
	 * Variant list currently shown below the protocol list, or null. It is replaced whenever a
	 * protocol radio fires, and set to null when ProtocolPanel hides a selected protocol.
	 */
	private SelectorPanel selectorPanel;

	/**
	 * Top-left protocol list. It is built once and refreshed when the legacy checkbox changes.
	 */
	private ProtocolPanel protocolPanel;
	
	/**
	 * Starts disabled and is re-evaluated at the end of every actionPerformed call.
	 */
	private JButton okButton;
	
	private JButton cancelButton;
	
	/**
	 * Read by the refresh methods of ProtocolPanel and of the SelectorPanel subclasses, so it must
	 * exist before any of those panels is constructed.
	 */
	private JCheckBox legacyCheckBox;

	/**
	 * Builds the fixed parts of the dialog, places it relative to the owner and shows it. Because
	 * the dialog is modal, setVisible(true) at the end blocks, so the constructor returns only
	 * after the dialog has been disposed.
	 */
	public CreatePhantomDialog(JFrame owner) {
		super(owner);
		
		this.owner = owner;
		
		setTitle(Toolbox.getString("TITLE_DIR_PHANTOM"));
		setModal(true);
		setResizable(false);
		
		// Closing the window disposes the dialog without creating anything, the same end state as
		// Cancel.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// The initial state comes from the stored preference, defaulting to false, so the legacy
		// choice survives between openings of the dialog.
		legacyCheckBox = new JCheckBox(Toolbox.getString("LABEL_SHOW_LEGACY"),
								Toolbox.prefs.getBoolean("create-phantom-legacy", 
									                 false));
		// The "legacy" command makes actionPerformed store the new state and refresh the visible
		// lists.
		legacyCheckBox.setActionCommand("legacy");
		legacyCheckBox.addActionListener(this);
		
		Box controlBox = new Box(BoxLayout.Y_AXIS);
		controlBox.add(legacyCheckBox);
		controlBox.add(Box.createVerticalGlue());
		controlBox.setBorder(indentBorder);
		
		// Created after legacyCheckBox because the ProtocolPanel constructor calls refresh, which
		// reads that checkbox.
		protocolPanel = new ProtocolPanel(this);
		
		cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		
		okButton = new JButton(Toolbox.getString("BUTTON_OK"));
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		// No options form exists yet, so there is nothing to submit.
		okButton.setEnabled(false);

		// Enter presses OK, which acts only while the button is enabled.
		getRootPane().setDefaultButton(okButton);

		// Glue pushes Cancel and OK to the right edge, and the struts keep 5 pixels between and
		// after them.
		Box buttonBox = new Box(BoxLayout.X_AXIS);
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(cancelButton);
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalStrut(5));

		Container contentPane = getContentPane();
		// Grid plan: protocol list at column 0, row 0; selector at column 0, row 1; options form
		// at column 2 spanning rows 0 and 1; legacy box at column 0, row 3; buttons from column 1
		// across two columns at row 3.
		contentPane.setLayout(new GridBagLayout());

		// One constraints object is reused for all three adds. Fields set for earlier components
		// carry over unless reassigned, which is why gridwidth, fill and insets are set only for
		// the button box, the last one added.
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		contentPane.add(controlBox, constraints);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		contentPane.add(protocolPanel, constraints);

		constraints.gridx = 1;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(2, 2, 10, 2);
		contentPane.add(buttonBox, constraints);
		
		// Runs pack and keepOnScreen with no options form, so the dialog has its starting size
		// before the location below is set.
		setOptionsPanel(null);

		// center on owner
		Rectangle parentBounds = owner.getBounds();
		// The offsets assume a dialog about 800 by 400 pixels. Example: a 1200-pixel-wide owner
		// gives xOff = (1200 - 800) / 2 = 200. A 700-pixel-wide owner gives -50, which is clamped
		// to 10.
		int maxWidth = 800;
		int xOff = (parentBounds.width - maxWidth) / 2;
		if (xOff < 10) {
			xOff = 10;
		}
		int maxHeight = 400;
		// Example: an owner 900 pixels high gives (900 - 400) / 2 = 250. One 300 pixels high gives
		// -50, which is raised to the floor of 20.
		int yOff = (parentBounds.height - maxHeight) / 2;
		if (yOff < 20) {
			yOff = 20;
		}
		// Offsets are added to the owner's top-left corner, so the dialog lands inside the owner's
		// area even when the owner is smaller than the assumed size.
		setLocation(parentBounds.x + xOff, parentBounds.y + yOff);

		// Blocks here until OK succeeds, Cancel is pressed or the window is closed, since each of
		// these calls dispose.
		setVisible(true);
	}

	/**
	 * Single dispatcher for the dialog's buttons, for every radio in the protocol and selector
	 * lists, and for the "update" events that options forms send on address edits. Protocol
	 * commands swap the selector, variant commands swap the options form, and ok or cancel end the
	 * dialog. Whichever branch runs, the OK button is re-evaluated afterwards.
	 */
	public void actionPerformed(ActionEvent e) {
		// The whole chain sits in one try because the options form constructors declare Exception.
		// If a constructor throws, setOptionsPanel is never reached, so the previous form stays in
		// place and the error is reported.
		try {
			String command = e.getActionCommand();
			// Sent by an options form's fireUpdate whenever its address document changes.
			if (command.equals("update")) {
				// only the OK button state below needs refreshing
			}
			else if (command.equals("legacy")) {
				// The new state is stored first so it persists. The protocol and selector lists
				// then re-evaluate which entries to show; hiding a selected entry resets that list
				// and removes the panels below it.
				Toolbox.prefs.putBoolean("create-phantom-legacy", 
									 legacyCheckBox.isSelected());
				protocolPanel.refresh();
				// A selector exists only after a protocol has been picked, so this guard covers a
				// legacy toggle made before any choice.
				if (selectorPanel != null) {
					selectorPanel.refresh();
				}
			}
			else if (command.equals("standalone")) {
				// Replacing the selector also removes any options form, so a newly picked protocol
				// always starts with OK disabled.
				setSelectorPanel(new SelectorPanel.StandaloneRadioPanel(this));
			}
			else if (command.equals("pl")) {
				// Both the PL radio and the ERPL radio send "pl", so either one opens this same
				// variant list.
				setSelectorPanel(new SelectorPanel.PRadioPanel(this));
			}
			else if (command.equals("jl")) {
				setSelectorPanel(new SelectorPanel.JRadioPanel(this));
			}
			else if (command.equals("e")) {
				setSelectorPanel(new SelectorPanel.ERadioPanel(this));
			}
			else if (command.equals("odp")) {
				setSelectorPanel(new SelectorPanel.OdpRadioPanel(this));
			}
			else if (command.equals("odp2")) {
				setSelectorPanel(new SelectorPanel.Odp2RadioPanel(this));
			}
			else if (command.equals("ode2")) {
				setSelectorPanel(new SelectorPanel.OdeRadioPanel(this));
			}
			else if (command.equals("odv2")) {
				setSelectorPanel(new SelectorPanel.OdvRadioPanel(this));
			}
			else if (command.equals("yF7")) {
				setSelectorPanel(new SelectorPanel.YaskawaF7RadioPanel(this));
			}
			else if (command.equals("dw210")) {
				// The dw21x commands open the form with an option combo; the third argument
				// chooses which DeviceOption entries that combo offers. The standalone Smarty type
				// gets allOptions.
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.STANDALONE_SMARTY, 
									PhantomPanel.smartyStandaloneOptions));
			}
			else if (command.equals("dw211")) {
				// PL uses plJlOptions, which is the full list without options 18, 19, 22 and 23.
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.PL, 
									PhantomPanel.plJlOptions));
			}
			else if (command.equals("dw212")) {
				// ODE2 gets basicOptions: options 15, 16, 17, 24, 27 and 28.
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.ODE2, 
									PhantomPanel.ode2Options));
			}
			else if (command.equals("dw213")) {
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.ODP, 
									PhantomPanel.odpOptions));
			}
			else if (command.equals("dw214")) {
				// ODP2 is given allOptions, like the standalone Smarty type.
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.ODP2, 
									PhantomPanel.odp2Options));
			}
			else if (command.equals("dw215")) {
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.YF7, 
									PhantomPanel.yf7Options));
			}
			else if (command.equals("dw216")) {
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.ODV2, 
									PhantomPanel.odv2Options));
			}
			else if (command.equals("dw217")) {
				// JL reuses the PL option list; only the type argument differs from dw211.
				setOptionsPanel(
						new PhantomPanel.TypedOptionsPanel(
									this, 
									Device.Type.JL, 
									PhantomPanel.plJlOptions));
			}
			else if (command.equals("dw220")) {
				// The dw22x commands open the form that has no option combo, no library 4 box and
				// no PoE box; each passes only its device type.
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.STANDALONE_SPEEDY));
			}
			else if (command.equals("dw221")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.PL));
			}
			else if (command.equals("dw222")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.ODE2));
			}
			else if (command.equals("dw223")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.ODP));
			}
			else if (command.equals("dw224")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.ODP2));
			}
			else if (command.equals("dw225")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.YF7));
			}
			else if (command.equals("dw226")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.ODV2));
			}
			else if (command.equals("dw227")) {
				setOptionsPanel(new PhantomPanel.TypedPanel(this, Device.Type.JL));
			}
			else if (command.equals("serial-pl")) {
				// Serial variants are built from classes in SerialPort, each taking this dialog as
				// owner.
				setOptionsPanel(new SerialPort.Pl.SerialPlPanel(this));
			}
			else if (command.equals("serial-jl")) {
				setOptionsPanel(new SerialPort.Jl.SerialJlPanel(this));
			}
			else if (command.equals("serial-e")) {
				setOptionsPanel(new SerialPort.E.SerialEPanel(this));
			}
			else if (command.equals("serial-odp")) {
				setOptionsPanel(new SerialPort.Odp.SerialOdpPanel(this));
			}
			else if (command.equals("serial-odp2")) {
				setOptionsPanel(new SerialPort.Odp2.SerialOdp2Panel(this));
			}
			else if (command.equals("serial-ode2")) {
				setOptionsPanel(new SerialPort.Ode2.SerialOde2Panel(this));
			}
			else if (command.equals("serial-odv2")) {
				setOptionsPanel(new SerialPort.Odv2.SerialOdv2Panel(this));
			}
			else if (command.equals("serial-yF7")) {
				setOptionsPanel(new SerialPort.YaskawaF7.SerialYf7Panel(this));
			}
			else if (command.equals("dw110")) {
				// dw110 and dw114 both open IsoPanel. The boolean only presets the I/O checkbox:
				// false here, true for dw114.
				setOptionsPanel(
						new PhantomPanel.IsoPanel(this, false));
			}
			else if (command.equals("dw111pl")) {
				// The false argument makes the form use PL models, PL software versions and the PL
				// type; dw111jl passes true for JL.
				setOptionsPanel(new PhantomPanel.SpeedyLinkPanel(this, false));
			}
			else if (command.equals("dw111jl")) {
				setOptionsPanel(new PhantomPanel.SpeedyLinkPanel(this, true));
			}
			else if (command.equals("dw112")) {
				// Form for type E devices, reached from the E protocol's Speedy entry.
				setOptionsPanel(new PhantomPanel.CharPanel(this));
			}
			else if (command.equals("dw113")) {
				// dw113 and dw118 both create ODP devices. This one adds the RTU, I/O and encoder
				// checkboxes that ModelVersionPanel lacks.
				setOptionsPanel(new PhantomPanel.ModelVersionRtuPanel(this));
			}
			else if (command.equals("dw114")) {
				setOptionsPanel(new PhantomPanel.IsoPanel(this, true));
			}
			else if (command.equals("dw115")) {
				// Longer YF7 form with RTU, I/O and encoder boxes. dw119 opens the shorter
				// YaskawaF7Panel.
				setOptionsPanel(new PhantomPanel.YaskawaF7RtuPanel(this));
			}
			else if (command.equals("dw117")) {
				// Reached from both Speedy485 radios in the standalone list, because they share
				// this command.
				setOptionsPanel(new PhantomPanel.GotoDevicePanel(this));
			}
			else if (command.equals("dw118")) {
				setOptionsPanel(new PhantomPanel.ModelVersionPanel(this));
			}
			else if (command.equals("dw119")) {
				setOptionsPanel(new PhantomPanel.YaskawaF7Panel(this));
			}
			else if (command.equals("ok")) {
				// submit returns false, after reporting the error, when createDevices throws, so
				// the dialog stays open for correction. Only a completed create closes it.
				if (optionsPanel.submit()) {
					dispose();
				}
			}
			else if (command.equals("cancel")) {
				dispose();
			}
			else {
					// Any other command is logged and otherwise ignored, but the OK refresh below
					// still runs.
					Toolbox.logFine("CreatePhantomDialog unhandled " +
							     "action: " + command);
			}
		}
		catch (Exception ex) {
            // The report is attached to this dialog, and execution continues to the OK refresh
            // below.
            Toolbox.reportException(ex, this);
		}

		// Runs after every command, whether it succeeded or threw. OK is enabled only when an
		// options form exists and its refresh accepts the current input; the base PhantomPanel
		// refresh always returns false.
		if (okButton != null) {
			okButton.setEnabled(optionsPanel != null && optionsPanel.refresh());
		}
	}

	/**
	 * Swaps the variant list at column 0, row 1. p may be null to clear it, as ProtocolPanel does
	 * when its selected entry becomes hidden. It always ends by clearing the options form, and
	 * that call repacks the dialog, so this method does not pack itself.
	 */
	private void setSelectorPanel(SelectorPanel p) {
		Container contentPane = getContentPane();

		// The old panel is removed before the field is reassigned; otherwise it would stay in the
		// content pane beside the new one.
		if (selectorPanel != null) {
			contentPane.remove(selectorPanel);
		}

		selectorPanel = p;

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;

		constraints.gridx = 0;
		constraints.gridy = 1;
		if (selectorPanel != null)
			contentPane.add(selectorPanel, constraints);

		setOptionsPanel(null);
	}

	/**
	 * Swaps the right-hand options form; null clears it. The dialog is repacked every time so its
	 * size follows the new form, then FrameManager.keepOnScreen is applied. The OK button is not
	 * touched here; actionPerformed updates it after its branch finishes.
	 */
	private void setOptionsPanel(PhantomPanel p) {
		Container contentPane = getContentPane();

		if (optionsPanel != null) {
			contentPane.remove(optionsPanel);
		}

		optionsPanel = p;

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.NORTHWEST;

		// Spanning two rows lets the form sit beside both the protocol list and the selector.
		constraints.gridheight = 2;
		constraints.gridx = 2;
		constraints.gridy = 0;

		if (optionsPanel != null)
			contentPane.add(optionsPanel, constraints);

		// Marks the layout stale so that pack recomputes sizes from the new set of components.
		contentPane.invalidate();
		
		pack();
		FrameManager.keepOnScreen(this);
	}

	/**
	 * Top-left list of protocol radios. Each radio sends its command straight to the dialog, which
	 * opens the matching variant list. Which radios are visible depends on the dialog's legacy
	 * checkbox and on Capabilities.isGen2Enabled.
	 */
	private static class ProtocolPanel extends JPanel {
	
		private JRadioButton yf7Radio;
		private JRadioButton standaloneRadio;
		private JRadioButton plRadio;
		private JRadioButton jlRadio;
		private JRadioButton eRadio;
		private JRadioButton odpRadio;
		private JRadioButton odp2Radio;
		private JRadioButton ode2Radio;
		private JRadioButton odv2Radio;
		/**
		 * Belongs to the button group but is never added to the panel. Selecting it deselects
		 * every visible radio, which is how a selection on a hidden radio is cleared.
		 */
		private JRadioButton noneRadio;
		private JRadioButton erplRadio;

		private CreatePhantomDialog owner;
	
		private ProtocolPanel(CreatePhantomDialog owner) {
			this.owner = owner;
		
			// Ten rows, one for each radio added below; noneRadio takes no row.
			setLayout(new GridLayout(10, 1));
			setBorder(CreatePhantomDialog.phantomGroupBorder);
			
			// A single group makes the protocol radios mutually exclusive.
			ButtonGroup group = new ButtonGroup();
			
			noneRadio = new JRadioButton("None");
			group.add(noneRadio);
			
			standaloneRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_STANDALONE"));
			group.add(standaloneRadio);
			standaloneRadio.setActionCommand("standalone");
			standaloneRadio.addActionListener(owner);
			add(standaloneRadio);
	
			plRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_PL"));
			group.add(plRadio);
			plRadio.setActionCommand("pl");
			plRadio.addActionListener(owner);
			add(plRadio);
			
			// Shares the "pl" command with plRadio, so it opens the same PRadioPanel.
			erplRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_ERPL"));
			group.add(erplRadio);
			erplRadio.setActionCommand("pl");
			erplRadio.addActionListener(owner);
			add(erplRadio);
	
			jlRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_JL"));
			group.add(jlRadio);
			jlRadio.setActionCommand("jl");
			jlRadio.addActionListener(owner);
			add(jlRadio);
					
			ode2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_ODE2"));
			group.add(ode2Radio);
			ode2Radio.setActionCommand("ode2");
			ode2Radio.addActionListener(owner);
			add(ode2Radio);
	
			odpRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_ODP"));
			group.add(odpRadio);
			odpRadio.setActionCommand("odp");
			odpRadio.addActionListener(owner);
			add(odpRadio);
			
			odp2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_ODP2"));
			group.add(odp2Radio);
			odp2Radio.setActionCommand("odp2");
			odp2Radio.addActionListener(owner);
			add(odp2Radio);
			
			odv2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_ODV2"));
			group.add(odv2Radio);
			odv2Radio.setActionCommand("odv2");
			odv2Radio.addActionListener(owner);
			add(odv2Radio);
	
			yf7Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_YF7"));
			group.add(yf7Radio);
			yf7Radio.setActionCommand("yF7");
			yf7Radio.addActionListener(owner);
			add(yf7Radio);
	
			eRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_E"));
			group.add(eRadio);
			eRadio.setActionCommand("e");
			eRadio.addActionListener(owner);
			add(eRadio);
	
			// Applies the visibility rules before the panel is first shown. At this point no radio
			// is selected, so setOptionVisible never calls back into the half-built dialog.
			refresh();
		}
	
		/**
		 * Shows the E radio only while the legacy checkbox is on, and shows the ODE2 and ODV2
		 * radios only when Capabilities.isGen2Enabled returns true. The other seven radios are
		 * never hidden.
		 */
		public void refresh() {
			int visibleCount = 0;

			boolean showLegacy = owner.legacyCheckBox.isSelected();
			
			setOptionVisible(eRadio, showLegacy);

			boolean showOpenDevice2 = Capabilities.isGen2Enabled();

			setOptionVisible(ode2Radio, showOpenDevice2);
			setOptionVisible(odv2Radio, showOpenDevice2);
		}

		/**
		 * If the radio being hidden is the current selection, the group first moves to the
		 * invisible none radio and the selector is removed. Removing the selector also removes the
		 * options form, so no form stays open for a protocol the user can no longer see.
		 */
		private void setOptionVisible(AbstractButton option,
									  boolean visible) {
			if (option.isSelected() && !visible) {
				noneRadio.setSelected(true);
				owner.setSelectorPanel(null);
			}
			option.setVisible(visible);
		}
	}

	/**
	 * Base for the variant lists shown under the protocol list. Subclasses add radios to the
	 * shared buttonGroup and send their commands to the dialog. Those that hide entries, by the
	 * legacy checkbox or the gen2 capability, override refresh.
	 */
	private static class SelectorPanel extends JPanel {
		
		/**
		 * Hidden member of the group that is used to clear the selection; it is never added to the
		 * panel.
		 */
		protected JRadioButton noneButton;
		
		/**
		 * Makes the variant radios of one list mutually exclusive; each new selector panel starts
		 * with a fresh group.
		 */
		protected ButtonGroup buttonGroup;
		
		protected CreatePhantomDialog owner;
		
		private SelectorPanel(CreatePhantomDialog owner) {
			this.owner = owner;
	
			setBorder(phantomSelectorBorder);
	
			buttonGroup = new ButtonGroup();
	
			noneButton = new JRadioButton("None");
			buttonGroup.add(noneButton);
		}
	
		/**
		 * Hides nothing. ERadioPanel, OdeRadioPanel and OdvRadioPanel keep this empty version.
		 */
		public void refresh() {
		}
	
		/**
		 * Hides or shows one radio. Hiding the selected radio first selects the hidden none button
		 * and removes the options form, so a form for a variant that is no longer visible cannot
		 * be submitted.
		 */
		protected void setOptionVisible(AbstractButton option, 
									    boolean visible) {
			if (option.isSelected() && !visible) {
				noneButton.setSelected(true);
				owner.setOptionsPanel(null);
			}
			option.setVisible(visible);
		}
	
		/**
		 * Variants for standalone devices: two newer entries listed first and four legacy ones
		 * below, which refresh hides unless the legacy checkbox is on.
		 */
		private static class StandaloneRadioPanel extends SelectorPanel {
	
			private JRadioButton smartyRadio;
			private JRadioButton smartyKRadio;
			private JRadioButton speedy485Radio;
			private JRadioButton speedy485ARadio;
			private JRadioButton speedy485_2Radio;
		
			private StandaloneRadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				// Six rows for the six radios added below.
				setLayout(new GridLayout(6, 1));
	
				smartyRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY"));
				buttonGroup.add(smartyRadio);
				smartyRadio.setActionCommand("dw110");
				smartyRadio.addActionListener(owner);
	
				smartyKRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_K"));
				buttonGroup.add(smartyKRadio);
				smartyKRadio.setActionCommand("dw114");
				smartyKRadio.addActionListener(owner);
	
				// Kept only as a local variable because refresh never hides it.
				JRadioButton smarty2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_2"));
				buttonGroup.add(smarty2Radio);
				smarty2Radio.setActionCommand("dw210");
				smarty2Radio.addActionListener(owner);
	
				speedy485Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485"));
				buttonGroup.add(speedy485Radio);
				// Both Speedy485 radios send dw117 and open the same GotoDevicePanel.
				speedy485Radio.setActionCommand("dw117");
				speedy485Radio.addActionListener(owner);
	
				speedy485ARadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485_A"));
				buttonGroup.add(speedy485ARadio);
				speedy485ARadio.setActionCommand("dw117");
				speedy485ARadio.addActionListener(owner);
	
				speedy485_2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485_2"));
				buttonGroup.add(speedy485_2Radio);
				speedy485_2Radio.setActionCommand("dw220");
				speedy485_2Radio.addActionListener(owner);
	
				// The add order differs from the creation order: newer variants come first and
				// legacy variants after them.
				add(smarty2Radio);
				add(speedy485_2Radio);
				
				add(smartyRadio);
				add(smartyKRadio);
					
				add(speedy485Radio);
				add(speedy485ARadio);
	
				refresh();
			}
	
			/**
			 * The four legacy radios follow the legacy checkbox; the two newer ones are always
			 * visible.
			 */
			public void refresh() {
				boolean showLegacy = owner.legacyCheckBox.isSelected();
				
				setOptionVisible(smartyRadio, showLegacy);
				setOptionVisible(smartyKRadio, showLegacy);
				setOptionVisible(speedy485Radio, showLegacy);
				setOptionVisible(speedy485ARadio, showLegacy);
	
				boolean showOpenDevice2 = Capabilities.isGen2Enabled();
			}
		}
	
		/**
		 * Variants for the PL protocol. The two newer entries appear only when the gen2 capability
		 * is enabled, while the Speedy and serial entries are always shown.
		 */
		private static class PRadioPanel extends SelectorPanel {
	
			private JRadioButton smartyPRadio;
			private JRadioButton speedyPRadio2;
		
			private PRadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				// Four rows for the four radios added below.
				setLayout(new GridLayout(4, 1));
	
				smartyPRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_P_2"));
				buttonGroup.add(smartyPRadio);
				smartyPRadio.setActionCommand("dw211");
				smartyPRadio.addActionListener(owner);
	
				speedyPRadio2 = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_P_2"));
				buttonGroup.add(speedyPRadio2);
				speedyPRadio2.setActionCommand("dw221");
				speedyPRadio2.addActionListener(owner);
	
				JRadioButton speedyPRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_P"));
				buttonGroup.add(speedyPRadio);
				speedyPRadio.setActionCommand("dw111pl");
				speedyPRadio.addActionListener(owner);
	
				JRadioButton serialPRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_P"));
				buttonGroup.add(serialPRadio);
				serialPRadio.setActionCommand("serial-pl");
				serialPRadio.addActionListener(owner);
				
				add(smartyPRadio);
				add(speedyPRadio2);
				add(speedyPRadio);
				add(serialPRadio);
	
				refresh();
			}
	
			/**
			 * Both newer variants depend on Capabilities.isGen2Enabled, not on the legacy
			 * checkbox.
			 */
			public void refresh() {
				boolean showLegacy = owner.legacyCheckBox.isSelected();
				
				boolean showOpenDevice2 = Capabilities.isGen2Enabled();
				setOptionVisible(smartyPRadio, showOpenDevice2);
				setOptionVisible(speedyPRadio2, showOpenDevice2);
			}
		}
	
		/**
		 * JL counterpart of PRadioPanel, with the same layout and gen2 rule, sending dw217, dw227,
		 * dw111jl and serial-jl.
		 */
		private static class JRadioPanel extends SelectorPanel {
	
			private JRadioButton smartyJRadio;
			private JRadioButton speedyJRadio2;
		
			private JRadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				// Four rows for the four radios added below.
				setLayout(new GridLayout(4, 1));
	
				smartyJRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_J_2"));
				buttonGroup.add(smartyJRadio);
				smartyJRadio.setActionCommand("dw217");
				smartyJRadio.addActionListener(owner);
	
				speedyJRadio2 = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_J_2"));
				buttonGroup.add(speedyJRadio2);
				speedyJRadio2.setActionCommand("dw227");
				speedyJRadio2.addActionListener(owner);
	
				JRadioButton speedyJRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_P"));
				buttonGroup.add(speedyJRadio);
				speedyJRadio.setActionCommand("dw111jl");
				speedyJRadio.addActionListener(owner);
	
				JRadioButton serialJRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_P"));
				buttonGroup.add(serialJRadio);
				serialJRadio.setActionCommand("serial-jl");
				serialJRadio.addActionListener(owner);
				
				add(smartyJRadio);
				add(speedyJRadio2);
				add(speedyJRadio);
				add(serialJRadio);
	
				refresh();
			}
	
			/**
			 * As in PRadioPanel, only the two newer entries depend on the gen2 capability.
			 */
			public void refresh() {
				boolean showLegacy = owner.legacyCheckBox.isSelected();
				
				boolean showOpenDevice2 = Capabilities.isGen2Enabled();
				setOptionVisible(smartyJRadio, showOpenDevice2);
				setOptionVisible(speedyJRadio2, showOpenDevice2);
			}
		}
	
		/**
		 * Two fixed variants for the E protocol. The panel keeps the base refresh, so neither
		 * entry is ever hidden. The protocol radio that opens this panel shows only while the
		 * legacy checkbox is on.
		 */
		private static class ERadioPanel extends SelectorPanel {
	
			private ERadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				setLayout(new GridLayout(2, 1));
	
				JRadioButton speedyERadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_E"));
				buttonGroup.add(speedyERadio);
				speedyERadio.setActionCommand("dw112");
				speedyERadio.addActionListener(owner);
				add(speedyERadio);
	
				JRadioButton serialERadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_E"));
				buttonGroup.add(serialERadio);
				serialERadio.setActionCommand("serial-e");
				serialERadio.addActionListener(owner);
				add(serialERadio);
	
				// Calls the empty base refresh.
				refresh();
			}
		}
	
		/**
		 * ODP variants: two newer entries first, then two legacy entries that refresh hides unless
		 * the legacy checkbox is on, then a serial entry.
		 */
		private static class OdpRadioPanel extends SelectorPanel {
			
			private JRadioButton smartyOdpRadio;
			private JRadioButton speedyOdpRadio;
			private JRadioButton speedyOdpRadio2;
			
			private OdpRadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				// Five rows for the five radios added below.
				setLayout(new GridLayout(5, 1));
	
				smartyOdpRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_ODP"));
				buttonGroup.add(smartyOdpRadio);
				smartyOdpRadio.setActionCommand("dw113");
				smartyOdpRadio.addActionListener(owner);
	
				JRadioButton smartyOdpRadio2 = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_ODP_2"));
				buttonGroup.add(smartyOdpRadio2);
				smartyOdpRadio2.setActionCommand("dw213");
				smartyOdpRadio2.addActionListener(owner);
	
				speedyOdpRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485_ODP"));
				buttonGroup.add(speedyOdpRadio);
				speedyOdpRadio.setActionCommand("dw118");
				speedyOdpRadio.addActionListener(owner);
	
				speedyOdpRadio2 = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485_ODP_2"));
				buttonGroup.add(speedyOdpRadio2);
				speedyOdpRadio2.setActionCommand("dw223");
				speedyOdpRadio2.addActionListener(owner);

				JRadioButton serialOdpRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_ODP"));
				buttonGroup.add(serialOdpRadio);
				serialOdpRadio.setActionCommand("serial-odp");
				serialOdpRadio.addActionListener(owner);
				
				add(smartyOdpRadio2);
				add(speedyOdpRadio2);
				add(smartyOdpRadio);
				add(speedyOdpRadio);
				add(serialOdpRadio);
	
				refresh();
			}
			
			/**
			 * Only the two legacy entries are affected; the newer and serial entries are always
			 * shown.
			 */
			public void refresh() {
				boolean showLegacy = owner.legacyCheckBox.isSelected();
				
				setOptionVisible(smartyOdpRadio, showLegacy);
				setOptionVisible(speedyOdpRadio, showLegacy);
	
				boolean showOpenDevice2 = Capabilities.isGen2Enabled();
			}
		}
	
		/**
		 * ODP2 variants. Only the serial entry depends on the gen2 capability; the other two are
		 * always visible.
		 */
		private static class Odp2RadioPanel extends SelectorPanel {
	
			private JRadioButton speedyOdp2Radio;
			private JRadioButton serialOdp2Radio;
			
			private Odp2RadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				setLayout(new GridLayout(3, 1));
	
				JRadioButton smartyOdp2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_ODP2"));
				buttonGroup.add(smartyOdp2Radio);
				smartyOdp2Radio.setActionCommand("dw214");
				smartyOdp2Radio.addActionListener(owner);
	
				speedyOdp2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_ODP2"));
				buttonGroup.add(speedyOdp2Radio);
				speedyOdp2Radio.setActionCommand("dw224");
				speedyOdp2Radio.addActionListener(owner);
	
				serialOdp2Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_ODP2"));
				buttonGroup.add(serialOdp2Radio);
				serialOdp2Radio.setActionCommand("serial-odp2");
				serialOdp2Radio.addActionListener(owner);
				
				add(smartyOdp2Radio);
				add(speedyOdp2Radio);
				add(serialOdp2Radio);
	
				refresh();
			}
	
			/**
			 * The serial entry follows Capabilities.isGen2Enabled; the legacy checkbox plays no
			 * part here.
			 */
			public void refresh() {
				boolean showLegacy = owner.legacyCheckBox.isSelected();
				
				boolean showOpenDevice2 = Capabilities.isGen2Enabled();
	
				setOptionVisible(serialOdp2Radio, showOpenDevice2);
			}
		}
		
		/**
		 * ODE2 variants with no hidden entries. The ODE2 protocol radio that opens this list
		 * appears only when gen2 is enabled.
		 */
		private static class OdeRadioPanel extends SelectorPanel {
	
			private OdeRadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				setLayout(new GridLayout(3, 1));
	
				JRadioButton smartyOdeRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_ODE2"));
				buttonGroup.add(smartyOdeRadio);
				smartyOdeRadio.setActionCommand("dw212");
				smartyOdeRadio.addActionListener(owner);
	
				JRadioButton speedyOdeRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_ODE2"));
				buttonGroup.add(speedyOdeRadio);
				speedyOdeRadio.setActionCommand("dw222");
				speedyOdeRadio.addActionListener(owner);
	
				JRadioButton serialOdeRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_ODE2"));
				buttonGroup.add(serialOdeRadio);
				serialOdeRadio.setActionCommand("serial-ode2");
				serialOdeRadio.addActionListener(owner);
				
				add(smartyOdeRadio);
				add(speedyOdeRadio);
				add(serialOdeRadio);
	
				refresh();
			}
		}
	
		/**
		 * ODV2 variants with no hidden entries. As with ODE2, the protocol radio that opens this
		 * list appears only when gen2 is enabled.
		 */
		private static class OdvRadioPanel extends SelectorPanel {
	
			private OdvRadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				setLayout(new GridLayout(3, 1));
	
				JRadioButton smartyOdvRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_ODV2"));
				buttonGroup.add(smartyOdvRadio);
				smartyOdvRadio.setActionCommand("dw216");
				smartyOdvRadio.addActionListener(owner);
	
				JRadioButton speedyOdvRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY_ODV2"));
				buttonGroup.add(speedyOdvRadio);
				speedyOdvRadio.setActionCommand("dw226");
				speedyOdvRadio.addActionListener(owner);
	
				JRadioButton serialOdvRadio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_ODV2"));
				buttonGroup.add(serialOdvRadio);
				serialOdvRadio.setActionCommand("serial-odv2");
				serialOdvRadio.addActionListener(owner);
				
				add(smartyOdvRadio);
				add(speedyOdvRadio);
				add(serialOdvRadio);
	
				refresh();
			}
		}
	
		/**
		 * YF7 variants, laid out like OdpRadioPanel: newer entries first, two legacy entries
		 * hidden unless the legacy checkbox is on, then the serial entry.
		 */
		private static class YaskawaF7RadioPanel extends SelectorPanel {
	
			private JRadioButton smartyYf7Radio;
			private JRadioButton speedyYf7Radio;
			private JRadioButton speedyYf7Radio2;
			
			private YaskawaF7RadioPanel(CreatePhantomDialog owner) {
				super(owner);
		
				setLayout(new GridLayout(5, 1));
	
				smartyYf7Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_YF7"));
				buttonGroup.add(smartyYf7Radio);
				smartyYf7Radio.setActionCommand("dw115");
				smartyYf7Radio.addActionListener(owner);
	
				JRadioButton smartyYf7Radio2 = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SMARTY_YF7_2"));
				buttonGroup.add(smartyYf7Radio2);
				smartyYf7Radio2.setActionCommand("dw215");
				smartyYf7Radio2.addActionListener(owner);
	
				speedyYf7Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485_YF7"));
				buttonGroup.add(speedyYf7Radio);
				speedyYf7Radio.setActionCommand("dw119");
				speedyYf7Radio.addActionListener(owner);
	
				speedyYf7Radio2 = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SPEEDY485_YF7_2"));
				buttonGroup.add(speedyYf7Radio2);
				speedyYf7Radio2.setActionCommand("dw225");
				speedyYf7Radio2.addActionListener(owner);
	
				JRadioButton serialYf7Radio = new JRadioButton(Toolbox.getString("RADIO_BUTTON_SERIAL_YF7"));
				buttonGroup.add(serialYf7Radio);
				serialYf7Radio.setActionCommand("serial-yF7");
				serialYf7Radio.addActionListener(owner);
				
				add(smartyYf7Radio2);
				add(speedyYf7Radio2);
				add(smartyYf7Radio);
				add(speedyYf7Radio);
				add(serialYf7Radio);
	
				refresh();
			}
	
			/**
			 * Only the two legacy YF7 entries follow the legacy checkbox.
			 */
			public void refresh() {
				boolean showLegacy = owner.legacyCheckBox.isSelected();
				
				setOptionVisible(smartyYf7Radio, showLegacy);
				setOptionVisible(speedyYf7Radio, showLegacy);
	
				boolean showOpenDevice2 = Capabilities.isGen2Enabled();
			}
		}
	}

	/**
	 * Base for the options forms in the right-hand column, and holder of the helpers they share:
	 * the next-address generator, the address validator, model selection and per-type flag words.
	 * Subclasses override refresh to say whether OK may be pressed, and createDevices to make the
	 * devices. submit ties createDevices to error reporting.
	 */
	public static class PhantomPanel extends JPanel {
		
		/**
		 * owner is accepted for the subclasses' sake; this constructor only applies the etched
		 * border.
		 */
		public PhantomPanel(CreatePhantomDialog owner) {
			setBorder(etchedBorder);
		}
	
		/**
		 * Returning false keeps OK disabled for any form that does not override this method.
		 */
		public boolean refresh() {
			return false;
		}
	
		/**
		 * Turns any exception from createDevices into a report and a false result, so the dialog
		 * stays open and the user can correct the input.
		 */
		public boolean submit() {
			try {
				return createDevices();
			}
			catch (Exception e) {
				Toolbox.reportException(e, this);
				return false;
			}
		}
		
		/**
		 * The default does nothing and reports success.
		 */
		protected boolean createDevices() throws Exception {
			return true;
		}
	
		/**
		 * The last address handed out, stored as an int with the first octet in the top byte. It
		 * is static, so it is shared by every options form and every dialog opened in the same
		 * run. nextAddressString increments it before use, and setBaseAddress moves it.
		 */
		private static int baseAddress = 0xc0a80101;

		/**
		 * Each option pairs a display label with two flag words. When the option is picked in a
		 * TypedOptionsPanel, those words are ORed into the device's flag words.
		 */
		private static final DeviceOption option15 = new DeviceOption(Toolbox.getString("OPTION_15"), 67108864, 67108864);
		private static final DeviceOption option16 = new DeviceOption(Toolbox.getString("OPTION_16"), 134217728, 67108864);
		private static final DeviceOption option17 = new DeviceOption(Toolbox.getString("OPTION_17"), 33554432, 16777216);
		private static final DeviceOption option18 = new DeviceOption(Toolbox.getString("OPTION_18"), 134348800, 67174400);
		private static final DeviceOption option19 = new DeviceOption(Toolbox.getString("OPTION_19"), 33619968, 16908288);
		private static final DeviceOption option20 = new DeviceOption(Toolbox.getString("OPTION_20"), 16777216, 33554432);
		private static final DeviceOption option21 = new DeviceOption(Toolbox.getString("OPTION_21"), 33554432, 33554432);
		private static final DeviceOption option22 = new DeviceOption(Toolbox.getString("OPTION_22"), 134283264, 67239936);
		private static final DeviceOption option23 = new DeviceOption(Toolbox.getString("OPTION_23"), 134348800, 67239936);
		private static final DeviceOption option24 = new DeviceOption(Toolbox.getString("OPTION_24"), 268435456, 134217728);
		private static final DeviceOption option27 = new DeviceOption(Toolbox.getString("OPTION_27"), 268435456, 50331648);
		private static final DeviceOption option28 = new DeviceOption(Toolbox.getString("OPTION_28"), 268435456, 83886080);

		/**
		 * The arrays reuse the same DeviceOption objects, so isLib4Enabled can compare by
		 * reference whichever list a form was given.
		 */
		private static final DeviceOption[] allOptions = {option15, option16, option17, option18, option19, option20,
				option21, option22, option23, option24, option27, option28};
		private static final DeviceOption[] basicOptions = {option15, option16, option17, option24, option27, option28};
		/**
		 * These are aliases, not copies; several types share one array.
		 */
		private static final DeviceOption[] smartyStandaloneOptions = allOptions;
		private static final DeviceOption[] plJlOptions = {option15, option16, option17, option20, option21, option24,
				option27, option28};
		private static final DeviceOption[] ode2Options = basicOptions;
		private static final DeviceOption[] odpOptions = basicOptions;
		private static final DeviceOption[] odp2Options = allOptions;
		private static final DeviceOption[] yf7Options = basicOptions;
		private static final DeviceOption[] odv2Options = basicOptions;
	
		public static String nextAddressString() {
			try {
				boolean valid = false;
				InetAddress address;
				// skip addresses already taken by a known device
				while (!valid) {
					// The counter is incremented before the check, so the base value itself is
					// never returned.
					baseAddress++;
					address = Device.toInetAddress(baseAddress);
					valid = DeviceDirectory.getDevice(new DeviceAddress.AddressKey(address)) == null && 
						    !Device.isAddressInUse(address);
				}
				
				// Unsigned shifts masked with 0xff keep each octet between 0 and 255 even when the
				// int is negative, which happens when the first octet is 128 or more.
				return Integer.toString((baseAddress >>> 24) & 0xff) + "." +
						Integer.toString((baseAddress >>> 16) & 0xff) + "." +
						Integer.toString((baseAddress >>> 8) & 0xff) + "." +
						Integer.toString(baseAddress & 0xff);
			}
			catch (Exception e) {
				Toolbox.logException(e);
			}
			// Reached only after an exception has been logged.
			return "";
		}
	
		/**
		* Sets the base address for the next-address generator to use.
		*/
		public static void setBaseAddress(DeviceAddress deviceAddress) {
			// After a successful set, the next nextAddressString call starts checking from the
			// address just after this one. An address with no InetAddress leaves the counter
			// unchanged.
			InetAddress address = deviceAddress.getInetAddress();
			if (address != null) {
				try {
					baseAddress = Device.addressToInt(address);
				}
				catch (Exception e) {
					// A conversion failure is logged and leaves the previous base in place.
					Toolbox.logException(e);
				}
			}
		}
	
		/**
		 * Accepts a dotted address "a.b.c.d" or a range "a.b.c.d-e", every
		 * part being 0 to 255.
		 */
		public static boolean isValidIpRange(String test) {
			if (test == null) {
				return false;
			}
	
			// Slots 0 to 3 hold the octets and slot 4 holds the range end. Without a dash, slot 4
			// is set to "0" so its range check always passes.
			String[] segments = new String[5];
	
			int nextStart = 0;
			// Finds the first three dots. Fewer than three dots means the text is invalid; for
			// example, "10.0.5" fails on the third search.
			for (int i = 0; i < 3; i++) {
				int nextDot = test.indexOf(".", nextStart);
				if (nextDot == -1) {
					return false;
				}
				else {
					segments[i] = test.substring(nextStart, nextDot);
					nextStart = nextDot + 1;
				}
			}
			// The dash is searched for only after the third dot, so a dash in an earlier octet
			// stays inside that octet and fails parsing.
			int dash = test.indexOf("-", nextStart);
			if (dash == -1) {
				// Takes everything after the third dot, so a fourth dot ends up here: "1.2.3.4.5"
				// gives "4.5", which parseInt rejects.
				segments[3] = test.substring(nextStart);
				segments[4] = "0";
			}
			else {
				segments[3] = test.substring(nextStart, dash);
				segments[4] = test.substring(dash+1);
			}
	
			try {
				for (int i = 0; i < 5; i++) {
					int value = Integer.parseInt(segments[i]);
					if (value < 0 || value > 0xff) {
						return false;
					}
				}
			}
			catch (NumberFormatException e) {
				return false;
			}
	
			return true;
		}
	
		/**
		 * Returns a new Model built from the combo's selected item. A selected item that is not a
		 * Model makes the cast throw ClassCastException.
		 */
		public static Model getSelectedModel(JComboBox modelBox) {
			return new Model((Model)modelBox.getSelectedItem());
		}
	
		/**
		 * Starting value of the first flag word for each device type used by the typed forms. Any
		 * type not listed, STANDALONE_SPEEDY included, gets 0.
		 */
		public int getFlagsA(Device.Type type) {
			if (type == Device.Type.PL) {
				return 0x40000;
			}
			else if (type == Device.Type.JL) {
				return 0x100000;
			}
			else if (type == Device.Type.ODP) {
				return 0x10000;
			}
			else if (type == Device.Type.ODP2) {
				return 0x80000;
			}
			else if (type == Device.Type.ODE2) {
				return 0x10000;
			}
			else if (type == Device.Type.ODV2) {
				return 0x10000;
			}
			else if (type == Device.Type.YF7) {
				return 0x10000;
			}
			else if (type == Device.Type.STANDALONE_SMARTY) {
				return 0x10000;
			}
			return 0;
		}
	
		/**
		 * Starting value of the second flag word. PL, JL and unlisted types such as
		 * STANDALONE_SPEEDY start from 0.
		 */
		public int getFlagsB(Device.Type type) {
			if (type == Device.Type.PL) {
				return 0;
			}
			else if (type == Device.Type.JL) {
				return 0;
			}
			else if (type == Device.Type.ODP) {
				return 0x40000;
			}
			else if (type == Device.Type.ODP2) {
				return 0x100000;
			}
			else if (type == Device.Type.ODE2) {
				return 0x30000;
			}
			else if (type == Device.Type.ODV2) {
				return 0x50000;
			}
			else if (type == Device.Type.YF7) {
				return 0x80000;
			}
			else if (type == Device.Type.STANDALONE_SMARTY) {
				return 0x20000;
			}
			return 0;
		}
	
		/**
		 * Immutable entry for the option combo. toString returns the label, so the JComboBox shows
		 * it as plain text.
		 */
		private static class DeviceOption {
	
			public final String label;
			public final int flagsA;
			public final int flagsB;
	
			private DeviceOption(String label, int flagsA, int flagsB) {
				this.label = label;
				this.flagsA = flagsA;
				this.flagsB = flagsB;
			}
	
			public String toString() {
				return label;
			}
		}
	
		/**
		 * Form for standalone devices that has no model list. Its checkboxes become a library word
		 * and two flag words, and createDevices makes one STANDALONE device per address with a
		 * null software version. Its own actionPerformed keeps dependent checkboxes consistent,
		 * and address edits are forwarded to the dialog so OK follows the validator.
		 */
		private static class IsoPanel extends PhantomPanel
									  implements DocumentListener, ActionListener {
	
			private JCheckBox optionPanelBox;
			private JCheckBox mbusRtuBox;
			private JCheckBox ioBox;
			private JCheckBox mbusTcpBox;
			private JCheckBox lib1Box;
			private JCheckBox lib2Box;
			private JCheckBox lib3Box;
			private JCheckBox lib4Box;
			private JCheckBox enc1Box;
			private JCheckBox enc2Box;
			private JCheckBox rtcBox;
			private JCheckBox isoBox;
			private JCheckBox unisoBox;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			/**
			 * ioSelected presets the I/O checkbox; the dialog passes true for dw114 and false for
			 * dw110.
			 */
			private IsoPanel(CreatePhantomDialog owner,
					 		 boolean ioSelected) throws Exception {
				super(owner);
				
				this.owner = owner;
				
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				// Checked by default, so new devices get this form's panel bit in the second flag
				// word unless the user clears it.
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				
				mbusRtuBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_RTU"));
				// Boxes given a listener report clicks to this form's actionPerformed. Boxes
				// without one, such as ioBox, mbusTcpBox, lib3Box and rtcBox, never trigger the
				// dependency rules.
				mbusRtuBox.addActionListener(this);
				
				ioBox = new JCheckBox(Toolbox.getString("OPTION_IO"));
				ioBox.setSelected(ioSelected);
				
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				
				lib4Box = new JCheckBox(Toolbox.getString("OPTION_LIB_4"));
				lib4Box.addActionListener(this);
				
				enc1Box = new JCheckBox(Toolbox.getString("OPTION_ENC1"));
				enc1Box.addActionListener(this);
				
				enc2Box = new JCheckBox(Toolbox.getString("OPTION_ENC2"));
				enc2Box.addActionListener(this);
				
				rtcBox = new JCheckBox(Toolbox.getString("OPTION_RTC"));
	
				isoBox = new JCheckBox(Toolbox.getString("OPTION_MBG_ISO"));
				isoBox.addActionListener(this);
				
				unisoBox = new JCheckBox(Toolbox.getString("OPTION_MBG_UNISO"));
				unisoBox.addActionListener(this);
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				// Pre-filled with the next free address; this call advances the shared counter.
				ipField = new JTextField(nextAddressString());
				// Only the width is changed, to 200 pixels, and the preferred height is kept.
				// Setting the minimum size too stops GridBagLayout from shrinking the field when
				// space is short.
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				// Every insert, removal or attribute change re-runs the OK check through
				// fireUpdate.
				ipField.getDocument().addDocumentListener(this);
	
				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				// The selected firmware entry from this combo is passed to every create call.
				// Other forms build theirs with 3, 4 or 5.
				firmwareBox = Firmware.createVersionCombo(4);
	
				// Labels sit in column 0 anchored east and controls in column 1 anchored west. The
				// label rows 0, 13 and 14 match the rows of their controls.
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				add(optionLabel, constraints);
	
				constraints.gridy = 13;
				add(ipLabel, constraints);
			
				constraints.gridy = 14;
				add(firmwareLabel, constraints);
	
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				add(optionPanelBox, constraints);
	
				constraints.gridy = 1;
				add(mbusRtuBox, constraints);
	
				constraints.gridy = 2;
				add(ioBox, constraints);
	
				constraints.gridy = 3;
				add(mbusTcpBox, constraints);
	
				constraints.gridy = 4;
				add(lib1Box, constraints);
				
				constraints.gridy = 5;
				add(lib2Box, constraints);
				
				constraints.gridy = 6;
				add(enc1Box, constraints);
				
				constraints.gridy = 7;
				add(enc2Box, constraints);
				
				constraints.gridy = 8;
				add(rtcBox, constraints);
				
				constraints.gridy = 9;
				add(lib3Box, constraints);
				
				constraints.gridy = 10;
				add(lib4Box, constraints);
				
				constraints.gridy = 11;
				add(isoBox, constraints);
				
				constraints.gridy = 12;
				add(unisoBox, constraints);
				
				constraints.gridy = 13;
				add(ipField, constraints);
				
				constraints.gridy = 14;
				add(firmwareBox, constraints);
			}
	
			/**
			 * Builds one capability set from the checkboxes and creates a STANDALONE device at
			 * each requested address. The library word starts at 33, each library box ORs in one
			 * bit, and both flag words start at 0. Example: with only the default panel box
			 * checked, the result is library 33, flagsA 0 and flagsB 0x2000; checking ISO as well
			 * gives flagsA 0x40 and flagsB 0x2080.
			 */
			public boolean createDevices() throws Exception {
				// A blank Model is used because this form has no model list.
				Model model = new Model(0, null);
	
				int libraryFlags = 33;
				int flagsA = 0;
				int flagsB = 0;
	
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusRtuBox.isSelected()) {
					flagsB |= 1;
					// RTU sets the same 0x40 bit in flagsA as the ISO box; the UI keeps those two
					// boxes exclusive.
					flagsA |= 0x40;
				}
				if (ioBox.isSelected()) {
					flagsA |= 0xe;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (lib4Box.isSelected()) {
					libraryFlags |= 0x10;
				}
				if (enc1Box.isSelected()) {
					flagsA |= 0x10;
				}
				if (enc2Box.isSelected()) {
					flagsA |= 0x20;
				}
				if (isoBox.isSelected()) {
					flagsB |= 0x80;
					flagsA |= 0x40;
				}
				if (unisoBox.isSelected()) {
					flagsB |= 0x40;
					flagsA |= 0x80;
				}
	
				// The level comes from Capabilities.getDefault, not from the form.
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				// The type is fixed here, and the version argument below is null.
				Device.Type deviceType = Device.Type.STANDALONE;
	
				String ipString = ipField.getText();
	
				// "a.b.c.x-y" creates one device per address in the range
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					// If low is greater than high, the loop body never runs and no device is
					// created, yet the method still returns true.
					for (int i = low; i <= high; i++) {
						// An exception from any create call stops the loop. Devices already
						// created remain, and submit reports the error.
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													null,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					// For a dotted literal, getByName checks the format and parses it without a
					// name lookup.
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												null,
												firmwareBox.getSelectedVersion());
				}
				
				// Returning true lets submit close the dialog.
				return true;
			}
	
			/**
			 * OK is enabled exactly when the address text passes isValidIpRange; checkbox states
			 * never block it.
			 */
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			/**
			 * All three document callbacks route to the same update, so any kind of edit re-checks
			 * the address.
			 */
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			/**
			 * Calls the dialog's actionPerformed directly with "update", so its last step
			 * recomputes the OK button. No other branch runs for that command.
			 */
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Keeps the checkboxes consistent after a user click. Unchecking encoder 1 clears
			 * encoder 2 and library 4. Checking encoder 2 or library 4 checks encoder 1, and
			 * checking encoder 2 also clears un-isolated. RTU and ISO exclude each other, ISO and
			 * un-isolated exclude each other, and checking un-isolated clears encoder 2.
			 * setSelected does not fire action events, so these changes do not trigger further
			 * rules.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == enc1Box) {
					if (!enc1Box.isSelected()) {
						enc2Box.setSelected(false);
						lib4Box.setSelected(false);
					}
				}
				else if (e.getSource() == enc2Box) {
					if (enc2Box.isSelected()) {
						enc1Box.setSelected(true);
						unisoBox.setSelected(false);
					}
				}
				else if (e.getSource() == lib4Box) {
					if (lib4Box.isSelected()) {
						enc1Box.setSelected(true);
					}
				}
				else if (e.getSource() == mbusRtuBox) {
					// Runs on any RTU click, so ISO is cleared even when RTU has just been
					// unchecked.
					if (isoBox.isSelected()) {
						isoBox.setSelected(false);
					}
				}
				else if (e.getSource() == isoBox) {
					// Clears RTU and un-isolated whether ISO has just been checked or unchecked.
					if (mbusRtuBox.isSelected()) {
						mbusRtuBox.setSelected(false);
					}
					if (unisoBox.isSelected()) {
						unisoBox.setSelected(false);
					}
				}
				else if (e.getSource() == unisoBox) {
					// Un-isolated and encoder 2 exclude each other from both sides: this rule and
					// the encoder 2 rule above each clear the other box.
					if (unisoBox.isSelected()) {
						enc2Box.setSelected(false);
					}
					if (isoBox.isSelected()) {
						isoBox.setSelected(false);
					}
				}
			}
		}
	
		/**
		 * Longer YF7 form: a model list plus RTU, I/O and encoder options. Flags are built as in
		 * IsoPanel without the ISO boxes, and every device gets
		 * DeviceYaskawaF7.DEFAULT_SOFTWARE_VERSION.
		 */
		private static class YaskawaF7RtuPanel extends PhantomPanel
											   implements DocumentListener, ActionListener {
	
			private JComboBox modelBox;
			private JCheckBox optionPanelBox;
			private JCheckBox mbusRtuBox;
			private JCheckBox ioBox;
			private JCheckBox mbusTcpBox;
			private JCheckBox lib1Box;
			private JCheckBox lib2Box;
			private JCheckBox lib3Box;
			private JCheckBox lib4Box;
			private JCheckBox enc1Box;
			private JCheckBox enc2Box;
			private JCheckBox rtcBox;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			private YaskawaF7RtuPanel(CreatePhantomDialog owner) throws Exception {
				super(owner);
				
				this.owner = owner;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				// The model choices come from the YF7 type; getSelectedModel turns the pick into
				// the device's model.
				modelBox = new JComboBox(Device.Type.YF7.getModels());
	
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				
				mbusRtuBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_RTU"));
				mbusRtuBox.addActionListener(this);
				
				ioBox = new JCheckBox(Toolbox.getString("OPTION_IO"));
				
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				
				lib4Box = new JCheckBox(Toolbox.getString("OPTION_LIB_4"));
				lib4Box.addActionListener(this);
				
				enc1Box = new JCheckBox(Toolbox.getString("OPTION_ENC1"));
				enc1Box.addActionListener(this);
				
				enc2Box = new JCheckBox(Toolbox.getString("OPTION_ENC2"));
				enc2Box.addActionListener(this);
				
				rtcBox = new JCheckBox(Toolbox.getString("OPTION_RTC"));
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);
	
				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(4);
				
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				// Same two-column label and control layout as IsoPanel, shifted one row down for
				// the model row.
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				add(modelLabel, constraints);
	
				constraints.gridy = 1;
				add(optionLabel, constraints);
	
				constraints.gridy = 12;
				add(ipLabel, constraints);
				
				constraints.gridy = 13;
				add(firmwareLabel, constraints);
	
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				add(modelBox, constraints);
	
				constraints.gridy = 1;
				add(optionPanelBox, constraints);
	
				constraints.gridy = 2;
				add(mbusRtuBox, constraints);
	
				constraints.gridy = 3;
				add(ioBox, constraints);
	
				constraints.gridy = 4;
				add(mbusTcpBox, constraints);
				
				constraints.gridy = 5;
				add(lib1Box, constraints);
				
				constraints.gridy = 6;
				add(lib2Box, constraints);
				
				constraints.gridy = 7;
				add(enc1Box, constraints);
				
				constraints.gridy = 8;
				add(enc2Box, constraints);
				
				constraints.gridy = 9;
				add(rtcBox, constraints);
				
				constraints.gridy = 10;
				add(lib3Box, constraints);
				
				constraints.gridy = 11;
				add(lib4Box, constraints);
				
				constraints.gridy = 12;
				add(ipField, constraints);
	
				constraints.gridy = 13;
				add(firmwareBox, constraints);
			}
	
			public boolean createDevices() throws Exception {
				// Uses the combo's choice where IsoPanel uses a blank Model.
				Model model = getSelectedModel(modelBox);
	
				// Flag building is the same as in IsoPanel without the ISO and un-isolated boxes.
				// Example: the default panel box alone gives library 33, flagsA 0 and flagsB
				// 0x2000.
				int libraryFlags = 33;
				int flagsA = 0;
				int flagsB = 0;
	
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusRtuBox.isSelected()) {
					flagsB |= 1;
					flagsA |= 0x40;
				}
				if (ioBox.isSelected()) {
					flagsA |= 0xe;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (lib4Box.isSelected()) {
					libraryFlags |= 0x10;
				}
				if (enc1Box.isSelected()) {
					flagsA |= 0x10;
				}
				if (enc2Box.isSelected()) {
					flagsA |= 0x20;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				Device.Type deviceType = Device.Type.YF7;
	
				String ipString = ipField.getText();
	
				// Same range expansion as IsoPanel; every device in the range gets the same model,
				// software version and firmware.
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													DeviceYaskawaF7.DEFAULT_SOFTWARE_VERSION,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												DeviceYaskawaF7.DEFAULT_SOFTWARE_VERSION,
												firmwareBox.getSelectedVersion());
				}
				
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
			
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
			
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Applies the same encoder and library 4 rules as IsoPanel, then runs a second,
			 * separate check that makes RTU and encoder 2 exclusive. Because the second check
			 * starts a new if, an encoder 2 click goes through both: checking it sets encoder 1
			 * and clears RTU.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == enc1Box) {
					if (!enc1Box.isSelected()) {
						enc2Box.setSelected(false);
						lib4Box.setSelected(false);
					}
				}
				else if (e.getSource() == enc2Box) {
					if (enc2Box.isSelected()) {
						enc1Box.setSelected(true);
					}
				}
				else if (e.getSource() == lib4Box) {
					if (lib4Box.isSelected()) {
						enc1Box.setSelected(true);
					}
				}
	
				// Checking RTU clears encoder 2; unchecking RTU changes nothing.
				if (e.getSource() == mbusRtuBox) {
					if (mbusRtuBox.isSelected()) {
						enc2Box.setSelected(false);
					}
				}
				else if (e.getSource() == enc2Box) {
					if (enc2Box.isSelected()) {
						mbusRtuBox.setSelected(false);
					}
				}
			}
		}
	
		/**
		 * Short YF7 form: model list, panel, TCP and three library boxes. TCP is checked by
		 * default and the first flag word starts at 1024 instead of 0.
		 */
		private static class YaskawaF7Panel extends PhantomPanel 
										    implements DocumentListener,
											           ActionListener {
	
			private JComboBox modelBox;
			private JCheckBox optionPanelBox;
			private JCheckBox mbusTcpBox;
			private JCheckBox lib1Box;
			private JCheckBox lib2Box;
			private JCheckBox lib3Box;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			private YaskawaF7Panel(CreatePhantomDialog owner) throws Exception {
				super(owner);
				
				this.owner = owner;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				modelBox = new JComboBox(Device.Type.YF7.getModels());
	
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
				mbusTcpBox.setSelected(true);
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);
	
				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(4);
				
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				add(modelLabel, constraints);
	
				constraints.gridy = 1;
				add(optionLabel, constraints);
	
				// The address and firmware rows sit at 6 and 7 because this form has only five
				// option rows.
				constraints.gridy = 6;
				add(ipLabel, constraints);
				
				constraints.gridy = 7;
				add(firmwareLabel, constraints);
	
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				add(modelBox, constraints);
	
				constraints.gridy = 1;
				add(optionPanelBox, constraints);
	
				constraints.gridy = 2;
				add(mbusTcpBox, constraints);
				
				constraints.gridy = 3;
				add(lib1Box, constraints);
				
				constraints.gridy = 4;
				add(lib2Box, constraints);
				
				constraints.gridy = 5;
				add(lib3Box, constraints);
				
				constraints.gridy = 6;
				add(ipField, constraints);
	
				constraints.gridy = 7;
				add(firmwareBox, constraints);
			}
	
			public boolean createDevices() throws Exception {
				Model model = getSelectedModel(modelBox);
	
				int libraryFlags = 33;
				// Starts at 1024, as in ModelVersionPanel and GotoDevicePanel, whereas the RTU and
				// I/O forms start at 0. With the defaults (panel and TCP checked) the result is
				// library 33, flagsA 1024 and flagsB 0x2002.
				int flagsA = 1024;
				int flagsB = 0;
	
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				Device.Type deviceType = Device.Type.YF7;
	
				String ipString = ipField.getText();
	
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													DeviceYaskawaF7.DEFAULT_SOFTWARE_VERSION,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												DeviceYaskawaF7.DEFAULT_SOFTWARE_VERSION,
												firmwareBox.getSelectedVersion());
				}
	
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
			
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
			
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Clicks on lib1 and lib2 arrive here; this form has no dependency rules.
			 */
			public void actionPerformed(ActionEvent e) {
			}
		}

		/**
		 * ODP form with a model chooser, an ODP software version list and the RTU, I/O and encoder
		 * options. It builds flags and applies checkbox rules like YaskawaF7RtuPanel, but passes
		 * the chosen version to every create call.
		 */
		private static class ModelVersionRtuPanel extends PhantomPanel
												  implements DocumentListener, ActionListener {
	
			private ModelSelectorPanel modelChooser;
	
			private JComboBox versionBox;
	
			private JCheckBox optionPanelBox;
			
			private JCheckBox mbusRtuBox;
			
			private JCheckBox ioBox;
			
			private JCheckBox mbusTcpBox;
			
			private JCheckBox lib1Box;
			
			private JCheckBox lib2Box;
			
			private JCheckBox lib3Box;
			
			private JCheckBox lib4Box;
			
			private JCheckBox enc1Box;
			
			private JCheckBox enc2Box;
			
			private JCheckBox rtcBox;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			private ModelVersionRtuPanel(CreatePhantomDialog owner) throws Exception {
				super(owner);
				
				this.owner = owner;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				modelChooser = new ModelSelectorPanel(owner);
	
				JLabel versionLabel = new JLabel(Toolbox.getString("LABEL_VERSION"));
	
				// Versions come from Device.Type.ODP.getSoftwareVersions(0x1000). The last entry
				// is preselected; with an empty list getItemCount() - 1 is -1, which clears the
				// selection, and createDevices then passes a null version.
				versionBox = new JComboBox(Device.Type.ODP.getSoftwareVersions(0x1000));
				versionBox.setToolTipText(Toolbox.getString("TOOLTIP_SW_VERSION"));
				versionBox.setSelectedIndex(versionBox.getItemCount() - 1);
	
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				
				mbusRtuBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_RTU"));
				mbusRtuBox.addActionListener(this);
				
				ioBox = new JCheckBox(Toolbox.getString("OPTION_IO"));
				
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				
				lib4Box = new JCheckBox(Toolbox.getString("OPTION_LIB_4"));
				lib4Box.addActionListener(this);
				
				enc1Box = new JCheckBox(Toolbox.getString("OPTION_ENC1"));
				enc1Box.addActionListener(this);
				
				enc2Box = new JCheckBox(Toolbox.getString("OPTION_ENC2"));
				enc2Box.addActionListener(this);
				
				rtcBox = new JCheckBox(Toolbox.getString("OPTION_RTC"));
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);
				
				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(4);
	
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				add(modelLabel, constraints);
	
				constraints.gridy = 1;
				add(versionLabel, constraints);
				
				constraints.gridy = 2;
				add(optionLabel, constraints);
	
				constraints.gridy = 13;
				add(ipLabel, constraints);
				
				constraints.gridy = 14;
				add(firmwareLabel, constraints);
				
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				add(modelChooser, constraints);
	
				constraints.gridy = 1;
				add(versionBox, constraints);
	
				constraints.gridy = 2;
				add(optionPanelBox, constraints);
	
				constraints.gridy = 3;
				add(mbusRtuBox, constraints);
				
				constraints.gridy = 4;
				add(ioBox, constraints);
				
				constraints.gridy = 5;
				add(mbusTcpBox, constraints);
				
				constraints.gridy = 6;
				add(lib1Box, constraints);
				
				constraints.gridy = 7;
				add(lib2Box, constraints);
				
				constraints.gridy = 8;
				add(enc1Box, constraints);
				
				constraints.gridy = 9;
				add(enc2Box, constraints);
				
				constraints.gridy = 10;
				add(rtcBox, constraints);
				
				constraints.gridy = 11;
				add(lib3Box, constraints);
				
				constraints.gridy = 12;
				add(lib4Box, constraints);
				
				constraints.gridy = 13;
				add(ipField, constraints);
	
				constraints.gridy = 14;
				add(firmwareBox, constraints);
			}
	
			public boolean createDevices() throws Exception {
				// The model comes from ModelSelectorPanel.getModel, not from a combo.
				Model model = modelChooser.getModel();
	
				// The cast assumes the combo holds SoftwareVersion items; the result is null when
				// nothing is selected.
				SoftwareVersion version = (SoftwareVersion)versionBox.getSelectedItem();
	
				int libraryFlags = 33;
				int flagsA = 0;
				int flagsB = 0;
				
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusRtuBox.isSelected()) {
					flagsB |= 1;
					flagsA |= 0x40;
				}
				if (ioBox.isSelected()) {
					flagsA |= 0xe;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (lib4Box.isSelected()) {
					libraryFlags |= 0x10;
				}
				if (enc1Box.isSelected()) {
					flagsA |= 0x10;
				}
				if (enc2Box.isSelected()) {
					flagsA |= 0x20;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				// Both ODP forms create this type; only this one sets RTU, I/O and encoder bits.
				Device.Type deviceType = Device.Type.ODP;
	
				String ipString = ipField.getText();
	
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													version,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												version,
												firmwareBox.getSelectedVersion());
				}
	
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Same two-stage rules as YaskawaF7RtuPanel: encoder dependencies first, then the
			 * exclusion between RTU and encoder 2.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == enc1Box) {
					if (!enc1Box.isSelected()) {
						enc2Box.setSelected(false);
						lib4Box.setSelected(false);
					}
				}
				else if (e.getSource() == enc2Box) {
					if (enc2Box.isSelected()) {
						enc1Box.setSelected(true);
					}
				}
				else if (e.getSource() == lib4Box) {
					if (lib4Box.isSelected()) {
						enc1Box.setSelected(true);
					}
				}
	
				if (e.getSource() == mbusRtuBox) {
					if (mbusRtuBox.isSelected()) {
						enc2Box.setSelected(false);
					}
				}
				else if (e.getSource() == enc2Box) {
					if (enc2Box.isSelected()) {
						mbusRtuBox.setSelected(false);
					}
				}
			}
		}

		/**
		 * Short ODP form: model chooser, version list, and panel, TCP and library boxes. TCP is
		 * checked by default and the first flag word starts at 1024.
		 */
		private static class ModelVersionPanel extends PhantomPanel
											   implements DocumentListener, ActionListener {
	
			private ModelSelectorPanel modelChooser;
	
			private JComboBox versionBox;
	
			private JCheckBox optionPanelBox;
			
			private JCheckBox mbusTcpBox;
			
			private JCheckBox lib1Box;
			
			private JCheckBox lib2Box;
			
			private JCheckBox lib3Box;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			private ModelVersionPanel(CreatePhantomDialog owner) throws Exception {
				super(owner);
				
				this.owner = owner;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				modelChooser = new ModelSelectorPanel(owner);
	
				JLabel versionLabel = new JLabel(Toolbox.getString("LABEL_VERSION"));
				// Created here but placed at row 2 with the other options.
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
	
				versionBox = new JComboBox(Device.Type.ODP.getSoftwareVersions(0x1000));
				versionBox.setToolTipText(Toolbox.getString("TOOLTIP_SW_VERSION"));
				
				// select the highest version by default
				versionBox.setSelectedIndex(versionBox.getItemCount() - 1);
	
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
	
				// Checked by default, so the defaults give flagsB 0x2000 | 2 = 0x2002.
				mbusTcpBox.setSelected(true);
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);
				
				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(4);
	
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				add(modelLabel, constraints);
	
				constraints.gridy = 1;
				add(versionLabel, constraints);
				
				constraints.gridy = 2;
				add(optionLabel, constraints);
	
				constraints.gridy = 7;
				add(ipLabel, constraints);
				
				constraints.gridy = 8;
				add(firmwareLabel, constraints);
				
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				add(modelChooser, constraints);
	
				constraints.gridy = 1;
				add(versionBox, constraints);
	
				constraints.gridy = 2;
				add(optionPanelBox, constraints);
	
				constraints.gridy = 3;
				add(mbusTcpBox, constraints);
				
				constraints.gridy = 4;
				add(lib1Box, constraints);
				
				constraints.gridy = 5;
				add(lib2Box, constraints);
				
				constraints.gridy = 6;
				add(lib3Box, constraints);
				
				constraints.gridy = 7;
				add(ipField, constraints);
	
				constraints.gridy = 8;
				add(firmwareBox, constraints);
			}
	
			public boolean createDevices() throws Exception {
				Model model = modelChooser.getModel();
	
				SoftwareVersion version = (SoftwareVersion)versionBox.getSelectedItem();
	
				int libraryFlags = 33;
				// Same 1024 start as YaskawaF7Panel, so the two short forms differ only in model
				// source, version and device type.
				int flagsA = 1024;
				int flagsB = 0;
				
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				Device.Type deviceType = Device.Type.ODP;
	
				String ipString = ipField.getText();
	
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													version,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												version,
												firmwareBox.getSelectedVersion());
				}
	
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Clicks on lib1 and lib2 arrive here with no effect.
			 */
			public void actionPerformed(ActionEvent e) {
			}
		}
	
		/**
		 * Form for E devices: a model list from the E type, TCP and three library boxes, no RTU or
		 * encoder options, and DeviceE.defaultVersion for every device. Its firmware combo is
		 * built with 3, as in SpeedyLinkPanel.
		 */
		private static class CharPanel extends PhantomPanel
					 				   implements DocumentListener, ActionListener {
	
			private JComboBox charModelBox;
	
			private JCheckBox lib1Box;
			
			private JCheckBox lib2Box;
			
			private JCheckBox lib3Box;
			
			private JCheckBox optionPanelBox;
	
			private JCheckBox mbusTcpBox;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			private CharPanel(CreatePhantomDialog owner) throws Exception {
				super(owner);
				
				this.owner = owner;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				charModelBox = new JComboBox(Device.Type.E.getModels());
				
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
				
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);
	
				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				// Built with 3, where the ODP, YF7 and standalone forms pass 4.
				firmwareBox = Firmware.createVersionCombo(3);
	
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				add(modelLabel, constraints);
	
				constraints.gridy = 1;
				add(optionLabel, constraints);
	
				constraints.gridy = 6;
				add(ipLabel, constraints);
				
				constraints.gridy = 7;
				add(firmwareLabel, constraints);
				
				constraints.anchor = GridBagConstraints.WEST;
				
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				add(charModelBox, constraints);
	
				constraints.gridy = 1;
				add(optionPanelBox, constraints);
	
				constraints.gridy = 2;
				add(mbusTcpBox, constraints);
				
				constraints.gridy = 3;
				add(lib1Box, constraints);
				
				constraints.gridy = 4;
				add(lib2Box, constraints);
				
				constraints.gridy = 5;
				add(lib3Box, constraints);
				
				constraints.gridy = 6;
				add(ipField, constraints);
	
				constraints.gridy = 7;
				add(firmwareBox, constraints);
			}
	
			public boolean createDevices() throws Exception {
				// The model is taken from the combo through getSelectedModel.
				Model model = getSelectedModel(charModelBox);
	
				int libraryFlags = 33;
				// Both flag words start at 0 here; only the panel and TCP boxes add to flagsB.
				int flagsA = 0;
				int flagsB = 0;
	
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				Device.Type deviceType = Device.Type.E;
	
				String ipString = ipField.getText();
	
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													DeviceE.defaultVersion,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												DeviceE.defaultVersion,
												firmwareBox.getSelectedVersion());
				}
	
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Clicks on lib1 and lib2 arrive here with no effect.
			 */
			public void actionPerformed(ActionEvent e) {
			}
		}

		/**
		 * Speedy form for PL or JL, chosen by the jl flag, which picks the model chooser class,
		 * the version list and the device type. RTU and ISO exclude each other through
		 * actionPerformed.
		 */
		private static class SpeedyLinkPanel extends PhantomPanel
											 implements DocumentListener, ActionListener {

			private DevicePanel modelChooser;

			private JComboBox versionBox;

			private JCheckBox optionPanelBox;

			private JCheckBox mbusRtuBox;

			private JCheckBox mbusTcpBox;

			private JCheckBox lib1Box;

			private JCheckBox lib2Box;

			private JCheckBox lib3Box;

			private JCheckBox isoBox;

			private JTextField ipField;

			private Firmware.VersionCombo firmwareBox;

			private CreatePhantomDialog owner;

			/**
			 * Fixed for the life of the form; createDevices reads it to choose between JL and PL.
			 */
			private boolean jl;

			private SpeedyLinkPanel(CreatePhantomDialog owner,
									boolean jl) throws Exception {
				super(owner);

				this.owner = owner;

				this.jl = jl;

				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				// JL uses DeviceModelPanel and PL uses DeviceModelChooser. Both are held as
				// DevicePanel so createDevices can call getModel on either.
				if (jl) {
					modelChooser = new DeviceModelPanel(owner);
				}
				else {
					modelChooser = new DeviceModelChooser(owner);
				}

				JLabel versionLabel = new JLabel(Toolbox.getString("LABEL_VERSION"));

				// The version list matches the chosen type, so the version passed to create always
				// comes from that type's list.
				versionBox = jl ? new JComboBox(Device.Type.JL.getSoftwareVersions(0x1000))
								: new JComboBox(Device.Type.PL.getSoftwareVersions(0x1000));
				versionBox.setToolTipText(Toolbox.getString("TOOLTIP_SW_VERSION"));

				// select the highest version by default
				versionBox.setSelectedIndex(versionBox.getItemCount() - 1);

				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);

				mbusRtuBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_RTU"));
				mbusRtuBox.addActionListener(this);

				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));

				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);

				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);

				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));

				isoBox = new JCheckBox(Toolbox.getString("OPTION_MBG_ISO"));
				isoBox.addActionListener(this);

				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));

				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);

				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(3);

				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);

				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;

				constraints.gridy = 0;
				add(modelLabel, constraints);

				constraints.gridy = 1;
				add(versionLabel, constraints);

				constraints.gridy = 2;
				add(optionLabel, constraints);

				// The address and firmware rows are 9 and 10, after the seven option rows.
				constraints.gridy = 9;
				add(ipLabel, constraints);

				constraints.gridy = 10;
				add(firmwareLabel, constraints);

				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridx = 1;

				constraints.gridy = 0;
				add(modelChooser, constraints);

				constraints.gridy = 1;
				add(versionBox, constraints);

				constraints.gridy = 2;
				add(optionPanelBox, constraints);

				constraints.gridy = 3;
				add(mbusRtuBox, constraints);

				constraints.gridy = 4;
				add(mbusTcpBox, constraints);

				constraints.gridy = 5;
				add(lib1Box, constraints);

				constraints.gridy = 6;
				add(lib2Box, constraints);

				constraints.gridy = 7;
				add(lib3Box, constraints);

				constraints.gridy = 8;
				add(isoBox, constraints);

				constraints.gridy = 9;
				add(ipField, constraints);

				constraints.gridy = 10;
				add(firmwareBox, constraints);
			}

			public boolean createDevices() throws Exception {
				Model model = modelChooser.getModel();

				SoftwareVersion version = (SoftwareVersion)versionBox.getSelectedItem();

				int libraryFlags = 33;
				int flagsA = 0;
				int flagsB = 0;

				// RTU and ISO both set 0x40 in flagsA and differ in flagsB: 1 for RTU, 0x80 for
				// ISO. Example: panel plus RTU gives flagsA 0x40 and flagsB 0x2001.
				if (mbusRtuBox.isSelected()) {
					flagsB |= 1;
					flagsA |= 0x40;
				}
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x2000;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (isoBox.isSelected()) {
					flagsB |= 0x80;
					flagsA |= 0x40;
				}

				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));

				// Same choice as the model and version lists made in the constructor.
				Device.Type deviceType = jl ? Device.Type.JL : Device.Type.PL;

				String ipString = ipField.getText();

				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType,
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)),
													model,
													version,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType,
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)),
												model,
												version,
												firmwareBox.getSelectedVersion());
				}

				return true;
			}

			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}

			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}

			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}

			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}

			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}

			/**
			 * A click on RTU in either direction clears ISO. An ISO click clears RTU if RTU is
			 * checked, even when ISO has just been unchecked.
			 */
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == mbusRtuBox) {
					if (isoBox.isSelected()) {
						isoBox.setSelected(false);
					}
				}
				else if (e.getSource() == isoBox && mbusRtuBox.isSelected()) {
					mbusRtuBox.setSelected(false);
				}
			}
		}

		/**
		 * Form for the newer device variants; the device type and the list of offered options come
		 * from the constructor. The first flag word starts from getFlagsA(type) plus fixed bits
		 * and the second from getFlagsB(type), and the checkboxes and the chosen DeviceOption are
		 * ORed in. Library 4 can be chosen only with certain options, which actionPerformed
		 * enforces.
		 */
		private static class TypedOptionsPanel extends PhantomPanel
											   implements DocumentListener, ActionListener {

			private Device.Type type;

			private DevicePanel modelSelector;
	
			private JComboBox versionBox;
	
			private JCheckBox optionPanelBox;
			
			private JCheckBox mbusTcpBox;

			private JCheckBox eipPcccBox;
			
			private JCheckBox lib1Box;
			
			private JCheckBox lib2Box;
			
			private JCheckBox lib3Box;
			
			private JCheckBox lib4Box;
	
			private JCheckBox lib6Box;
			
			private JCheckBox poeBox;

			private JComboBox optionsBox;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			/**
			 * options fills the combo after a leading "none" text entry; the array itself is not
			 * kept.
			 */
			private TypedOptionsPanel(CreatePhantomDialog owner,
									  Device.Type type,
									  DeviceOption[] options) throws Exception {
				super(owner);
				
				this.owner = owner;

				this.type = type;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				// DevicePanel.create may return null. The model and version rows are then omitted,
				// and createDevices uses a blank model and a null version.
				modelSelector = DevicePanel.create(type, owner);

				JLabel versionLabel = new JLabel(Toolbox.getString("LABEL_VERSION"));
				
				// The version list is built even when there is no model selector; in that case it
				// is neither shown nor read.
				versionBox = new JComboBox(type.getSoftwareVersions(0x2000));
				versionBox.setToolTipText(Toolbox.getString("TOOLTIP_SW_VERSION"));
	
				// select the highest version by default
				versionBox.setSelectedIndex(versionBox.getItemCount() - 1);
	
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
				eipPcccBox = new JCheckBox(Toolbox.getString("OPTION_EIP_PCCC"));
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				lib4Box = new JCheckBox(Toolbox.getString("OPTION_LIB_4"));
				// Disabled until an option that allows library 4 is picked; the initial "none"
				// entry does not allow it.
				lib4Box.setEnabled(false);
				lib6Box = new JCheckBox(Toolbox.getString("OPTION_LIB_6"));
				
				poeBox = new JCheckBox(Toolbox.getString("OPTION_POE"));
				
				optionsBox = new JComboBox();
				// The first entry is a plain string, so getSelectedItem returns a non-DeviceOption
				// for "none" and createDevices adds no option flags.
				optionsBox.addItem(Toolbox.getString("OPTION_NONE"));
				for (int i = 0; i < options.length; i++) {
					optionsBox.addItem(options[i]);
				}
				// One row per option plus the none entry, so the popup shows them all without
				// scrolling. Example: basicOptions has 6 entries, which gives 7 rows.
				optionsBox.setMaximumRowCount(options.length + 1);
				// Changing the option runs actionPerformed, which re-evaluates library 4.
				optionsBox.addActionListener(this);
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);

				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				// Built with 5, as in TypedPanel; the older forms pass 3 or 4.
				firmwareBox = Firmware.createVersionCombo(5);
	
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				// Rows 0 and 1 stay empty when there is no model selector, while the rows below
				// keep their numbers.
				if (modelSelector != null) {
					add(modelLabel, constraints);
				}

				constraints.gridy = 1;
				if (modelSelector != null) {
					add(versionLabel, constraints);
				}
				
				// The options label sits on row 2 beside the option combo; the checkboxes fill
				// rows 3 to 11 with no label of their own.
				constraints.gridy = 2;
				add(optionLabel, constraints);
	
				constraints.gridy = 12;
				add(ipLabel, constraints);

				constraints.gridy = 13;
				add(firmwareLabel, constraints);
				
				constraints.anchor = GridBagConstraints.WEST;
				
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				if (modelSelector != null) {
					add(modelSelector, constraints);
				}

				constraints.gridy = 1;
				if (modelSelector != null) {
					add(versionBox, constraints);
				}
	
				constraints.gridy = 2;
				add(optionsBox, constraints);
	
				constraints.gridy = 3;
				add(optionPanelBox, constraints);
				
				constraints.gridy = 4;
				add(mbusTcpBox, constraints);

				constraints.gridy = 5;
				add(eipPcccBox, constraints);
				
				constraints.gridy = 6;
				add(lib1Box, constraints);
				
				constraints.gridy = 7;
				add(lib2Box, constraints);
				
				constraints.gridy = 8;
				add(lib3Box, constraints);

				constraints.gridy = 9;
				add(lib4Box, constraints);
				
				constraints.gridy = 10;
				add(lib6Box, constraints);

				constraints.gridy = 11;
				add(poeBox, constraints);
				
				constraints.gridy = 12;
				add(ipField, constraints);
				
				constraints.gridy = 13;
				add(firmwareBox, constraints);
			}
	
			/**
			 * Example for ODP with only the default panel box and no option: flagsA = 0x10000 |
			 * 0x8000 | 0x40000000 = 0x40018000, and the non-PL bit then makes it 0xC0018000.
			 * flagsB = 0x40000 | 0x20000000 = 0x20040000. The library word stays 33.
			 */
			public boolean createDevices() throws Exception {
				Model model = new Model(0, null);

				SoftwareVersion version = null;

				if (modelSelector != null) {
					model = modelSelector.getModel();
					version = (SoftwareVersion)versionBox.getSelectedItem();
				}
	
				int libraryFlags = 33;
				// 0x8000 is also set by TypedPanel; 0x40000000 is set only by this form.
				int flagsA = getFlagsA(type) | 0x8000 | 0x40000000;

				// PL is the only type that skips the top bit; every other type, JL included, gets
				// it, which makes flagsA negative as a Java int.
				if (type != Device.Type.PL) {
					flagsA |= 0x80000000;
				}

				int flagsB = getFlagsB(type);
	
				// The typed forms use higher bits than the older forms for the panel and TCP
				// boxes: 0x20000000 and 0x80000000 instead of 0x2000 and 2.
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x20000000;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 0x80000000;
				}
				if (eipPcccBox.isSelected()) {
					flagsB |= 0x40000000;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (lib4Box.isSelected()) {
					// lib4Box can be checked only while enabled, and actionPerformed clears it
					// whenever it is disabled, so its bit is added only under an option that
					// permits it.
					libraryFlags |= 0x10;
				}
				if (lib6Box.isSelected()) {
					libraryFlags |= 0x40;
				}
				if (poeBox.isSelected()) {
					flagsA |= 0x20000000;
				}
				
				// Option flags are applied after the checkboxes; since these are ORs, the order
				// does not change the result.
				Object selectedOption = optionsBox.getSelectedItem();
				if (selectedOption instanceof DeviceOption) {
					DeviceOption option = (DeviceOption)selectedOption;
					flagsA |= option.flagsA;
					flagsB |= option.flagsB;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				Device.Type deviceType = type;
	
				String ipString = ipField.getText();
	
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													version,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												version,
												firmwareBox.getSelectedVersion());
				}
	
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
	
			/**
			 * Only the option combo reports to this method. When the new option does not permit
			 * library 4, the box is unchecked before it is disabled, so its bit cannot be
			 * submitted.
			 */
			public void actionPerformed(ActionEvent e) {
				boolean lib4Enabled = isLib4Enabled();
				if (!lib4Enabled) {
					lib4Box.setSelected(false);
				}
				lib4Box.setEnabled(lib4Enabled);
			}
	
			/**
			 * Compares by reference against the shared DeviceOption constants: true for options
			 * 15, 16, 18, 22 and 23, false for the none string and every other option. Options 18,
			 * 22 and 23 appear only in allOptions, so forms given another list can enable library
			 * 4 only through option 15 or 16.
			 */
			private boolean isLib4Enabled() {
				Object option = optionsBox.getSelectedItem();
				return option == option15 || option == option16 || option == option18 ||
					   option == option22 || option == option23;
			}
		}

		/**
		 * Shorter counterpart of TypedOptionsPanel for the dw22x commands: no option combo,
		 * library 4 box or PoE box, and the first flag word is getFlagsA(type) plus 0x8000 only.
		 * It implements only DocumentListener because it has no checkbox rules.
		 */
		private static class TypedPanel extends PhantomPanel
										implements DocumentListener {
	
			private Device.Type type;

			private DevicePanel modelSelector;
	
			private JComboBox versionBox;
	
			private JCheckBox optionPanelBox;
			
			private JCheckBox mbusTcpBox;

			private JCheckBox eipPcccBox;
			
			private JCheckBox lib1Box;
			
			private JCheckBox lib2Box;
			
			private JCheckBox lib3Box;
			
			private JCheckBox lib6Box;
	
			private JTextField ipField;
	
			private Firmware.VersionCombo firmwareBox;
	
			private CreatePhantomDialog owner;
	
			private TypedPanel(CreatePhantomDialog owner,
							   Device.Type type) throws Exception {
				super(owner);
				
				this.owner = owner;

				this.type = type;
				
				JLabel modelLabel = new JLabel(Toolbox.getString("LABEL_MODEL"));
				// As in TypedOptionsPanel, a null selector removes the model and version rows and
				// leads to a blank model with a null version.
				modelSelector = DevicePanel.create(type, owner);

				JLabel versionLabel = new JLabel(Toolbox.getString("LABEL_VERSION"));
				
				versionBox = new JComboBox(type.getSoftwareVersions(0x2000));
				versionBox.setToolTipText(Toolbox.getString("TOOLTIP_SW_VERSION"));
	
				// select the highest version by default
				versionBox.setSelectedIndex(versionBox.getItemCount() - 1);
	
				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
				eipPcccBox = new JCheckBox(Toolbox.getString("OPTION_EIP_PCCC"));
	
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				lib6Box = new JCheckBox(Toolbox.getString("OPTION_LIB_6"));
				
				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));
				
				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);

				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(5);
	
				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);
	
				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;
	
				constraints.gridy = 0;
				if (modelSelector != null) {
					add(modelLabel, constraints);
				}

				constraints.gridy = 1;
				if (modelSelector != null) {
					add(versionLabel, constraints);
				}
				
				constraints.gridy = 2;
				add(optionLabel, constraints);
	
				// The address and firmware rows move up to 9 and 10 because this form has three
				// fewer rows than TypedOptionsPanel.
				constraints.gridy = 9;
				add(ipLabel, constraints);

				constraints.gridy = 10;
				add(firmwareLabel, constraints);
				
				constraints.anchor = GridBagConstraints.WEST;
				
				constraints.gridx = 1;
	
				constraints.gridy = 0;
				if (modelSelector != null) {
					add(modelSelector, constraints);
				}

				constraints.gridy = 1;
				if (modelSelector != null) {
					add(versionBox, constraints);
				}
	
				constraints.gridy = 2;
				add(optionPanelBox, constraints);
				
				constraints.gridy = 3;
				add(mbusTcpBox, constraints);

				constraints.gridy = 4;
				add(eipPcccBox, constraints);
				
				constraints.gridy = 5;
				add(lib1Box, constraints);
				
				constraints.gridy = 6;
				add(lib2Box, constraints);
				
				constraints.gridy = 7;
				add(lib3Box, constraints);
				
				constraints.gridy = 8;
				add(lib6Box, constraints);

				constraints.gridy = 9;
				add(ipField, constraints);
				
				constraints.gridy = 10;
				add(firmwareBox, constraints);
			}
	
			/**
			 * Example for STANDALONE_SPEEDY, which getFlagsA and getFlagsB do not list: flagsA = 0
			 * | 0x8000 = 0x8000, flagsB starts at 0, and the default panel box adds 0x20000000.
			 */
			public boolean createDevices() throws Exception {
				Model model = new Model(0, null);

				SoftwareVersion version = null;

				if (modelSelector != null) {
					model = modelSelector.getModel();
					version = (SoftwareVersion)versionBox.getSelectedItem();
				}
	
				int libraryFlags = 33;
				// Unlike TypedOptionsPanel, no 0x40000000 or type-dependent top bit is added here.
				int flagsA = getFlagsA(type) | 0x8000;
	
				int flagsB = getFlagsB(type);
	
				if (optionPanelBox.isSelected()) {
					flagsB |= 0x20000000;
				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 0x80000000;
				}
				if (eipPcccBox.isSelected()) {
					flagsB |= 0x40000000;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (lib6Box.isSelected()) {
					libraryFlags |= 0x40;
				}
	
				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));
	
				Device.Type deviceType = type;
	
				String ipString = ipField.getText();
	
				// Same range expansion as the other forms; with a null selector every device gets
				// a null version.
				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType, 
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)), 
													model, 
													version,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType, 
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)), 
												model, 
												version,
												firmwareBox.getSelectedVersion());
				}
	
				return true;
			}
	
			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}
	
			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}
	
			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}
		}

		/**
		 * Form reached from both Speedy485 standalone radios. It has no model or version, checks
		 * TCP and the un-isolated option by default, and creates STANDALONE devices with a null
		 * software version.
		 */
		private static class GotoDevicePanel extends PhantomPanel
											 implements DocumentListener, ActionListener {

			private JCheckBox optionPanelBox;
			private JCheckBox mbusTcpBox;
			private JCheckBox lib1Box;
			private JCheckBox lib2Box;
			private JCheckBox lib3Box;
			private JCheckBox isoBox;

			private JTextField ipField;

			private Firmware.VersionCombo firmwareBox;

			private CreatePhantomDialog owner;

			private GotoDevicePanel(CreatePhantomDialog owner) throws Exception {
				super(owner);

				this.owner = owner;

				JLabel optionLabel = new JLabel(Toolbox.getString("OPTION_LABEL"));
				optionPanelBox = new JCheckBox(Toolbox.getString("OPTION_PANEL"), true);
				mbusTcpBox = new JCheckBox(Toolbox.getString("OPTION_MBUS_TCP"));
				mbusTcpBox.setSelected(true);
				lib1Box = new JCheckBox(Toolbox.getString("OPTION_LIB_1"));
				lib1Box.addActionListener(this);
				lib2Box = new JCheckBox(Toolbox.getString("OPTION_LIB_2"));
				lib2Box.addActionListener(this);
				lib3Box = new JCheckBox(Toolbox.getString("OPTION_LIB_3"));
				// Stored in a field named isoBox but labelled as the un-isolated option.
				// createDevices sets flagsB 0x40 and flagsA 0x80 for it, the same bits IsoPanel's
				// unisoBox sets.
				isoBox = new JCheckBox(Toolbox.getString("OPTION_MBG_UNISO"));
				isoBox.setSelected(true);

				JLabel ipLabel = new JLabel(Toolbox.getString("DIALOG_IP_ADDR"));

				ipField = new JTextField(nextAddressString());
				Dimension ipFieldSize = ipField.getPreferredSize();
				ipFieldSize.width = 200;
				ipField.setMinimumSize(ipFieldSize);
				ipField.setPreferredSize(ipFieldSize);
				ipField.getDocument().addDocumentListener(this);

				JLabel firmwareLabel = new JLabel(Toolbox.getString("LABEL_FIRMWARE_VERSION"));
				firmwareBox = Firmware.createVersionCombo(4);

				setLayout(new GridBagLayout());
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.insets = new Insets(2, 5, 2, 5);

				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx = 0;

				constraints.gridy = 0;
				add(optionLabel, constraints);

				constraints.gridy = 6;
				add(ipLabel, constraints);

				constraints.gridy = 7;
				add(firmwareLabel, constraints);

				constraints.anchor = GridBagConstraints.WEST;

				constraints.gridx = 1;

				constraints.gridy = 0;
				add(optionPanelBox, constraints);

				constraints.gridy = 1;
				add(mbusTcpBox, constraints);

				constraints.gridy = 2;
				add(lib1Box, constraints);

				constraints.gridy = 3;
				add(lib2Box, constraints);

				constraints.gridy = 4;
				add(lib3Box, constraints);

				constraints.gridy = 5;
				add(isoBox, constraints);

				constraints.gridy = 6;
				add(ipField, constraints);

				constraints.gridy = 7;
				add(firmwareBox, constraints);
			}

			/**
			 * Example with all defaults (panel, TCP and un-isolated checked): library 33, flagsA
			 * 1024 | 0x80 = 0x480, flagsB 0x2000 | 2 | 0x40 = 0x2042.
			 */
			public boolean createDevices() throws Exception {
				Model model = new Model(0, null);

				int libraryFlags = 33;
				int flagsA = 1024;
				int flagsB = 0;

 				if (optionPanelBox.isSelected()) {
 					flagsB |= 0x2000;
 				}
				if (mbusTcpBox.isSelected()) {
					flagsB |= 2;
				}
				if (lib1Box.isSelected()) {
					libraryFlags |= 2;
				}
				if (lib2Box.isSelected()) {
					libraryFlags |= 4;
				}
				if (lib3Box.isSelected()) {
					libraryFlags |= 8;
				}
				if (isoBox.isSelected()) {
					flagsB |= 0x40;
					flagsA |= 0x80;
				}

				model.setCapabilities(new CapabilitySet(
										libraryFlags,
										Capabilities.getDefault().level,
										flagsA,
										flagsB));

				// Same type and null version as IsoPanel; the two forms differ only in which
				// options they offer.
				Device.Type deviceType = Device.Type.STANDALONE;

				String ipString = ipField.getText();

				int rangeDash = ipString.indexOf('-');
				if (rangeDash != -1) {
					int dot = ipString.lastIndexOf('.');
					String ipHead = ipString.substring(0, dot);
					int low = Integer.parseInt(ipString.substring(dot + 1, rangeDash));
					int high = Integer.parseInt(ipString.substring(rangeDash + 1));
					for (int i = low; i <= high; i++) {
						Device.Factory.create(deviceType,
													new DeviceAddress.AddressKey(InetAddress.getByName(ipHead + "." + i)),
													model,
													null,
													firmwareBox.getSelectedVersion());
					}
				}
				else {
					Device.Factory.create(deviceType,
												new DeviceAddress.AddressKey(InetAddress.getByName(ipString)),
												model,
												null,
												firmwareBox.getSelectedVersion());
				}

				return true;
			}

			public boolean refresh() {
				return isValidIpRange(ipField.getText());
			}

			public void changedUpdate(DocumentEvent e) {
				fireUpdate();
			}

			public void insertUpdate(DocumentEvent e) {
				fireUpdate();
			}

			public void removeUpdate(DocumentEvent e) {
				fireUpdate();
			}

			private void fireUpdate() {
				owner.actionPerformed(new ActionEvent(this, 0, "update"));
			}

			/**
			 * Clicks on lib1 and lib2 arrive here with no effect.
			 */
			public void actionPerformed(ActionEvent e) {
			}
		}
	}
}
