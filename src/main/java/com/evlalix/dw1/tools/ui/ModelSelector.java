/*
 * Lets the user pick a DeviceODP2 model from one of two combo boxes, one filled from
 * DeviceODP2.getOddModels() and one from getEvenModels(). A pair of radio buttons chooses which
 * box is active. The shared usSelected flag starts from the default locale and is switched by the
 * radio buttons. It is read by getModel, by the OK handler of the nested dialog and by that
 * dialog's filter, so all three always work on the same group. The select button opens a modal
 * ModelListDialog that filters the active group by phase and voltage and, on OK, writes the choice
 * back into the active combo box, which getModel then reads.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceODP2;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *	DeviceODP2 model selection tool
 */
public class ModelSelector extends DevicePanel implements ActionListener
{
	/**
	 * Default-locale country codes that make the US group the initial choice.
	 */
	public static final String[] countries = {"CA", "MX", "US"};
	private static final boolean usLocale;
	/**
	 * Runs once at class load: usLocale becomes true only when the default locale's country code
	 * equals one of countries, so "MX" gives true and "DE" gives false; later changes to the
	 * default locale are not seen, since the result is a static final.
	 */
	static
	{
		boolean us = false;
		String country = Locale.getDefault().getCountry();
		for (int i = 0; i < countries.length; i++)
		{
			if (country.equals(countries[i]))
			{
				us = true;
				break;
			}
		}
		usLocale = us;
	}

	private JButton selectButton = new JButton(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
	private JRadioButton usRadio;
	private JRadioButton intlRadio;
	private JComboBox usCombo;
	private JComboBox intlCombo;
	/**
	 * True while the US group is active; every read of the combos and of the model arrays branches
	 * on it.
	 */
	private boolean usSelected;

	public ModelSelector(JDialog dlg) throws Exception
	{
		super(dlg);

		selectButton.addActionListener(this);

		usCombo = new JComboBox(DeviceODP2.getOddModels());
		intlCombo = new JComboBox(DeviceODP2.getEvenModels());

		usRadio = new JRadioButton(Toolbox.getString("DIALOG_US_MODELS"));
		usRadio.addActionListener(this);
		intlRadio = new JRadioButton(Toolbox.getString("DIALOG_INTERNATIONAL_MODELS"));
		intlRadio.addActionListener(this);

		// Grouping the radios makes them mutually exclusive, so after the setSelected calls below
		// exactly one of them reports isSelected.
		ButtonGroup bg = new ButtonGroup();
		bg.add(usRadio);
		bg.add(intlRadio);

		// set default selection based on the current locale
		usSelected = usLocale;

		// The enable and radio states must mirror usSelected from the start, since actionPerformed
		// only resyncs them after a radio click.
		usCombo.setEnabled(usSelected);
		intlCombo.setEnabled(!usSelected);
		usRadio.setSelected(usSelected);
		intlRadio.setSelected(!usSelected);

		// Grid: the combos sit in column 0, their radios beside them in column 1, and the select
		// button in column 2 spans both rows via gridheight 2.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.EAST;
		add(usCombo, gbc);
		gbc.gridy = 1;
		add(intlCombo, gbc);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		add(usRadio, gbc);
		gbc.gridy = 1;
		add(intlRadio, gbc);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridheight = 2;
		add(selectButton, gbc);
	}

	/**
	 * Builds a new Device.Model from the selected item of whichever combo is active; the cast
	 * assumes the combo items are Device.Model instances, and anything the Device.Model
	 * constructor throws propagates.
	 */
	public Device.Model getModel() throws Exception
	{
		if (usSelected)
		{
			return new Device.Model((Device.Model)usCombo.getSelectedItem());
		}
		else
		{
			return new Device.Model((Device.Model)intlCombo.getSelectedItem());
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		Object source = ae.getSource();
		if (source == selectButton)
		{
			// The dialog is modal and its constructor calls setVisible(true), so this call returns
			// only after the dialog is disposed.
			new ModelListDialog(owner);
		}
		else if (source == usRadio || source == intlRadio)
		{
			// Reads the radio state rather than the event source, so both radios share one path;
			// only the active group's combo stays enabled.
			usSelected = usRadio.isSelected();
			usCombo.setEnabled(usSelected);
			intlCombo.setEnabled(!usSelected);
		}
	}

	/**
	 *	Dialog to choose a DeviceODP2 model using a flat model list
	 */
	private class ModelListDialog extends JDialog implements ActionListener, ListSelectionListener
	{
		/**
		 * Pixel offset of the dialog's top-left corner from the owner dialog's corner.
		 */
		private static final int OFFSET = 40;
		/**
		 * Backs modelJList; filterModels clears and refills it on every radio change.
		 */
		private DefaultListModel listModel = new DefaultListModel();

		private JRadioButton phase1Radio;
		private JRadioButton phase3Radio;
		private JRadioButton volts230Radio;
		private JRadioButton volts460Radio;
		private JRadioButton volts525Radio;
		private JRadioButton volts575Radio;
		private JList modelJList;
		private JLabel descLabel;
		private JButton okButton;
		private JButton cancelButton;

		/**
		 * The model shown in descLabel; null whenever nothing is picked, and OK is enabled only
		 * while it is non-null.
		 */
		private DeviceODP2.ModelSpec selectedModel = null;

		private ModelListDialog(JDialog dialog)
		{
			// true makes the dialog modal, so the owner is blocked until dispose.
			super(dialog, true);
			setTitle(Toolbox.getString("DIALOG_MODEL_SELECTOR"));
			setResizable(false);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			Container main = getContentPane();
			main.setLayout(new GridBagLayout());

			phase1Radio = new JRadioButton(Toolbox.getString("DIALOG_1_PHASE"));
			phase1Radio.addActionListener(this);
			phase3Radio = new JRadioButton(Toolbox.getString("DIALOG_3_PHASE"));
			phase3Radio.addActionListener(this);
			ButtonGroup bg = new ButtonGroup();
			bg.add(phase1Radio);
			bg.add(phase3Radio);

			volts230Radio = new JRadioButton(Toolbox.getString("DIALOG_230V"));
			volts230Radio.addActionListener(this);
			volts460Radio = new JRadioButton(Toolbox.getString("DIALOG_460V"));
			volts460Radio.addActionListener(this);
			volts525Radio = new JRadioButton(Toolbox.getString("DIALOG_525V"));
			volts525Radio.addActionListener(this);
			volts575Radio = new JRadioButton(Toolbox.getString("DIALOG_575V"));
			volts575Radio.addActionListener(this);
			bg = new ButtonGroup();
			bg.add(volts230Radio);
			bg.add(volts460Radio);
			bg.add(volts525Radio);
			bg.add(volts575Radio);

			modelJList = new JList();
			modelJList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			modelJList.setModel(listModel);
			modelJList.setCellRenderer(new ModelCellRenderer());
			modelJList.addListSelectionListener(this);

			JScrollPane sp = new JScrollPane(modelJList);

			descLabel = new JLabel();

			okButton = new JButton(Toolbox.getString("BUTTON_OK"));
			okButton.addActionListener(this);
			getRootPane().setDefaultButton(okButton);
			cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
			cancelButton.addActionListener(this);

			// The default filter is 3-phase and 460 V, set before filterModels so the first fill
			// already uses it.
			phase3Radio.setSelected(true);
			volts460Radio.setSelected(true);

			Box b1 = new Box(BoxLayout.Y_AXIS);
			b1.setBorder(ARMATURE_VOLTAGE_BORDER);
			b1.add(phase1Radio);
			b1.add(Box.createVerticalStrut(2));
			b1.add(phase3Radio);
			b1.add(Box.createVerticalStrut(10));
			b1.add(volts230Radio);
			b1.add(Box.createVerticalStrut(2));
			b1.add(volts460Radio);
			if (!usSelected)
			{
			}
			b1.add(Box.createVerticalGlue());

			Box b2 = new Box(BoxLayout.Y_AXIS);
			b2.setBorder(MOTOR_POWER_BORDER);
			b2.add(sp);
			b2.add(Box.createVerticalGlue());

			Box b3 = new Box(BoxLayout.X_AXIS);
			b3.add(Box.createHorizontalGlue());
			b3.add(cancelButton);
			b3.add(Box.createHorizontalStrut(5));
			b3.add(okButton);
			b3.add(Box.createHorizontalStrut(5));

			// layout components
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.anchor = GridBagConstraints.NORTH;
			main.add(b1, gbc);
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.fill = GridBagConstraints.BOTH;
			main.add(b2, gbc);
			gbc.gridx = 0;
			gbc.gridy = 2;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTH;
			main.add(descLabel, gbc);
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(2, 2, 10, 2);
			main.add(b3, gbc);

			// Fills the list and packs the dialog; it must run before the location is set and the
			// dialog shown, because setVisible blocks here until the dialog closes.
			filterModels();

			// Places the dialog OFFSET pixels right of and below the owner; an owner at (100, 50)
			// gives (140, 90).
			Rectangle bounds = dialog.getBounds();
			setLocation(bounds.x + OFFSET, bounds.y + OFFSET);
			setVisible(true);
		}

		/**
		 *	Handle action events
		 */
		public void actionPerformed(ActionEvent ae)
		{
			Object source = ae.getSource();
			if (source == cancelButton)
			{
				dispose();
			}
			else if (source == okButton)
			{
				// set the selected item to the currently selected model
				if (usSelected)
				{
					// Pushes the pick into the active combo, so ModelSelector.getModel returns it
					// after the dialog closes; OK can only be clicked while selectedModel is
					// non-null.
					usCombo.setSelectedItem(selectedModel);
				}
				else
				{
					intlCombo.setSelectedItem(selectedModel);
				}
				dispose();
			}
			else
			{
				// Any other source is a phase or voltage radio, so the list is rebuilt.
				filterModels();
			}
		}

		/**
		 *	Handle list selection events
		 */
		public void valueChanged(ListSelectionEvent lse)
		{
			// Skips intermediate events during a drag, so the label and the OK button update once
			// per settled selection.
			if (!lse.getValueIsAdjusting())
			{
				// keep the selected item in view
				modelJList.ensureIndexIsVisible(modelJList.getSelectedIndex());

				// ensures that the model description label is updated
				selectedModel = (DeviceODP2.ModelSpec)modelJList.getSelectedValue();
				descLabel.setText(selectedModel == null ? "" : selectedModel.toString());

				okButton.setEnabled(selectedModel != null);
			}
		}

		/**
		 *	Filter the model list
		 */
		private void filterModels()
		{
			// Resets the selection state first, because the list is about to be rebuilt and an
			// earlier pick may no longer be in it.
			selectedModel = null;
			descLabel.setText("");
			okButton.setEnabled(false);

			listModel.clear();

			// The source array follows the same usSelected group as the combo that OK writes to.
			DeviceODP2.ModelSpec[] models = usSelected ? DeviceODP2.getOddModels() : DeviceODP2.getEvenModels();

			for (int i = 0; i < models.length; i++)
			{
				// Each radio test has the form "not selected or matches", so it only filters while
				// its radio is on. With the defaults, 3-phase and 460 V, a model stays only if
				// isSelectable, isMultiPhase and isHighVoltage all hold. With 1-phase and 230 V it
				// needs isSelectable and isLowVoltage, and isMultiPhase must be false.
				if (models[i].isSelectable()
					&& (!phase1Radio.isSelected() || !models[i].isMultiPhase())
					&& (!phase3Radio.isSelected() || models[i].isMultiPhase())
					&& (!volts230Radio.isSelected() || models[i].isLowVoltage())
					&& (!volts460Radio.isSelected() || models[i].isHighVoltage())
				)
				{
					listModel.addElement(models[i]);
				}
			}

			// Invalidates and packs so the dialog resizes to the new list contents, then hands the
			// resized dialog to FrameManager.keepOnScreen.
			getContentPane().invalidate();
			pack();
			FrameManager.keepOnScreen(this);
		}

		private class ModelCellRenderer extends DefaultListCellRenderer
		{
			public ModelCellRenderer()
			{
			}

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Shows each ModelSpec by its power rating for the chosen phase, so switching
				// phase changes the text once filterModels refills the list.
				setText(((DeviceODP2.ModelSpec)value).getPowerRating(phase1Radio.isSelected()));
				setIcon(null);

				// This override replaces the inherited method entirely, so the steps below copy
				// the list's orientation, colours, enabled state, font and focus border
				// themselves.
				setComponentOrientation(list.getComponentOrientation());

				if (isSelected)
				{
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				}
				else
				{
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}

				setEnabled(list.isEnabled());
				setFont(list.getFont());
				setBorder((cellHasFocus) ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);

				return this;
			}

		}
	}
}
