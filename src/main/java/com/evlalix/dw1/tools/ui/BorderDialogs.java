/*
 * Builds and runs two modal option dialogs over a UserData object. showBorderDialog offers three
 * exclusive border choices (none, a standard paper size, or a custom URL) above a panel of numeric
 * fields. It preselects every control from the current UserData and, on OK, parses the fields and
 * stores them in one setDocument call. showAttributeDialog loads the diagram at the UserData URL,
 * shows one text field per named attribute and, on OK, writes the edited values back through
 * readList. Both dialogs change UserData only after OK, and they report any exception to the
 * parent component instead of throwing it.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Dialog to guide user to select Border options
 */
public abstract class BorderDialogs {

	/**
	 * Shared formatters for the initial field text: "##0" shows whole numbers (150.0 becomes
	 * "150"), and "##0.0" always shows one decimal place (3 becomes "3.0").
	 */
	public static final DecimalFormat integerFormat = new DecimalFormat("##0");
	public static final DecimalFormat decimalFormat = new DecimalFormat("##0.0");
	private static final Font monoFont = new Font("monospaced", Font.PLAIN, 11);

	/**
	 * Blocks until the user closes the dialog. Percent fields are shown multiplied by 100 and
	 * divided by 100 again when read back, and all numbers are parsed with the default-locale
	 * NumberFormat.
	 */
	public static void showBorderDialog(final Component parent, final UserData userData) {
		final Box b1 = new Box(BoxLayout.X_AXIS);
		final JRadioButton borderNone = new JRadioButton(Toolbox.getString("DIALOG_BORDER_NONE"));
		b1.add(borderNone);
		b1.add(Box.createHorizontalGlue());

		final Box b2 = new Box(BoxLayout.X_AXIS);
		final JRadioButton borderStd = new JRadioButton(Toolbox.getString("DIALOG_BORDER_STD"));
		// Choices come straight from the UserData.PaperSize.sizes array, so the selected item is
		// cast back to PaperSize on OK.
		final JComboBox borderStdSizes = new JComboBox(UserData.PaperSize.sizes);
		b2.add(borderStd);
		b2.add(Box.createHorizontalStrut(10));
		b2.add(borderStdSizes);
		b2.add(Box.createHorizontalGlue());

		final Box b3 = new Box(BoxLayout.X_AXIS);
		final JRadioButton borderURL = new JRadioButton(Toolbox.getString("DIALOG_BORDER_URL"));
		// The custom URL radio, text area and file button are all enabled or disabled by the same
		// capability check.
		borderURL.setEnabled(Capabilities.isCustomBorderEnabled());
		final JTextArea borderURLField = new JTextArea(4, 40);
		borderURLField.setFont(monoFont);
		borderURLField.setLineWrap(true);
		borderURLField.setEnabled(Capabilities.isCustomBorderEnabled());
		final JButton borderFileButton = new JButton(Toolbox.getString("DIALOG_BORDER_FILE_BUTTON"));
		borderFileButton.setEnabled(Capabilities.isCustomBorderEnabled());
		b3.add(borderURL);
		b3.add(Box.createHorizontalStrut(10));
		b3.add(borderURLField);
		b3.add(Box.createHorizontalStrut(10));
		b3.add(borderFileButton);
		b3.add(Box.createHorizontalGlue());

		// Grouping makes the three radios mutually exclusive; the listeners added further down
		// select the matching radio whenever its row's control is used.
		final ButtonGroup bgroup = new ButtonGroup();
		bgroup.add(borderNone);
		bgroup.add(borderStd);
		bgroup.add(borderURL);

		final JPanel subPanel = new JPanel();
		final Dimension dd = new Dimension(600, 180);
		subPanel.setMinimumSize(dd);
		subPanel.setPreferredSize(dd);
		subPanel.setMaximumSize(dd);
		// With a null layout every child is placed by setBounds, so the panel's size has to be
		// fixed by hand; 600x180 fits the label column at x=0, the fields at x=200 and up to six
		// rows.
		subPanel.setLayout(null);

		final double propHeight = userData.getHeight();
		// Width and the two margins are shown as percentages, so a stored 1.5 appears as "150";
		// height and origin are shown unscaled.
		final float propZoom = userData.getWidth() * 100.0f;
		final Point2D propOrigin = userData.getOrigin();
		final float propLabelScale = userData.getMarginTop() * 100.0f;
		final float propSplitScale = userData.getMarginLeft() * 100.0f;

		// q is the y offset of the current row; rows are 22 pixels high and each new row starts 30
		// pixels lower.
		int q = 0;
		final JLabel oZoom = new JLabel(Toolbox.getString("ZOOM"));
		oZoom.setBounds(0, q, 200, 22);
		subPanel.add(oZoom);
		final JTextField propZoomField = new JTextField(integerFormat.format(propZoom));
		propZoomField.setBounds(200, q, 80, 22);
		subPanel.add(propZoomField);

		q += 30;
		final JLabel oOrigin = new JLabel(Toolbox.getString("ORIGIN_LABEL"));
		oOrigin.setBounds(0, q, 185, 22);
		subPanel.add(oOrigin);
		final JLabel oOriginX = new JLabel(Toolbox.getString("ORIGIN_X"));
		oOriginX.setBounds(185, q, 15, 22);
		subPanel.add(oOriginX);
		final JTextField propOriginXField = new JTextField(decimalFormat.format(propOrigin.getX()));
		propOriginXField.setBounds(200, q, 80, 22);
		subPanel.add(propOriginXField);
		final JLabel oOriginY = new JLabel(Toolbox.getString("ORIGIN_Y"));
		oOriginY.setBounds(305, q, 15, 22);
		subPanel.add(oOriginY);
		final JTextField propOriginYField = new JTextField(decimalFormat.format(propOrigin.getY()));
		propOriginYField.setBounds(320, q, 80, 22);
		subPanel.add(propOriginYField);

		q += 30;
		final JLabel oScaleLabel = new JLabel(Toolbox.getString("LABEL_SCALE"));
		oScaleLabel.setBounds(0, q, 200, 22);
		subPanel.add(oScaleLabel);
		final JTextField propLabelScaleField = new JTextField(integerFormat.format(propLabelScale));
		propLabelScaleField.setBounds(200, q, 80, 22);
		subPanel.add(propLabelScaleField);

		q += 30;
		final JLabel oSplitLabel = new JLabel(Toolbox.getString("SPLIT_SCALE"));
		oSplitLabel.setBounds(0, q, 200, 22);
		subPanel.add(oSplitLabel);
		final JTextField propSplitScaleField = new JTextField(integerFormat.format(propSplitScale));
		propSplitScaleField.setBounds(200, q, 80, 22);
		subPanel.add(propSplitScaleField);

		q += 30;
		final JLabel oHeight = new JLabel(Toolbox.getString("GRID"));
		oHeight.setBounds(0, q, 200, 22);
		subPanel.add(oHeight);
		final JTextField propHeightField = new JTextField(decimalFormat.format(propHeight));
		propHeightField.setBounds(200, q, 80, 22);
		subPanel.add(propHeightField);

		q += 30;
		// The vendor id stored in UserData's count picks the preselected vendor. The standard
		// vendor is always first. The alternate vendor is selected if its id matches or UserData
		// is not visible. Any other nonzero id that findVendor resolves is added and selected
		// last, overriding both. With a count of 0, a visible UserData and an alternate vendor
		// available, the standard vendor stays selected.
		final int pat = userData.getCount();
		final int altVendorId = Capabilities.getAlternateVendorId();
		final JComboBox cbox = new JComboBox();
		cbox.addItem(Capabilities.getStandardVendor());
		if (Capabilities.hasAlternateVendor()) {
			final Capabilities.Vendor altVendor = Capabilities.getAlternateVendor();
			cbox.addItem(altVendor);
			if (pat == altVendorId || !userData.isVisible()) {
				cbox.setSelectedItem(altVendor);
			}
		}
		if (pat != 0 && pat != altVendorId) {
			final Capabilities.Vendor vnd = Capabilities.findVendor(pat);
			if (vnd != null) {
				cbox.addItem(vnd);
				cbox.setSelectedItem(vnd);
			}
		}
		// With only one vendor the combo is never added to the panel, but it is still read on OK,
		// so the standard vendor's id is stored.
		if (cbox.getItemCount() > 1) {
			final JLabel hTypeLabel = new JLabel(Toolbox.getString("TITLE_BOX"));
			hTypeLabel.setBounds(0, q, 200, 22);
			subPanel.add(hTypeLabel);
			cbox.setBounds(200, q, 250, 22);
			subPanel.add(cbox);
		}

		final Box bpanel = new Box(BoxLayout.Y_AXIS);
		bpanel.add(b1);
		bpanel.add(Box.createVerticalStrut(10));
		bpanel.add(b2);
		bpanel.add(Box.createVerticalStrut(10));
		bpanel.add(b3);
		bpanel.add(Box.createVerticalStrut(30));
		bpanel.add(subPanel);
		bpanel.add(Box.createVerticalGlue());

		// The current URL picks the radio: null means no border; a URL under BORDERS_BASE_URL
		// selects the standard size whose file name matches the relative path; any other URL is
		// shown as text in the custom field.
		final URL url = userData.getUrl();
		if (url == null) {
			borderNone.setSelected(true);
		} else {
			if (Toolbox.isUnderBase(url, Toolbox.BORDERS_BASE_URL)) {
				borderStd.setSelected(true);
				final UserData.PaperSize g = UserData.PaperSize.findByFileName(Toolbox.relativeTo(url, Toolbox.BORDERS_BASE_URL));
				borderStdSizes.setSelectedItem(g);
			} else {
				borderURL.setSelected(true);
				borderURLField.setText(url.toExternalForm());
			}
		}

		// Clicking into the URL text area selects the custom URL radio, so typed text is used on
		// OK without a separate click.
		borderURLField.addFocusListener(new FocusListener() {
			public void focusGained(final FocusEvent e) {
				borderURL.setSelected(true);
			}

			public void focusLost(final FocusEvent e) {
			}
		});

		borderStdSizes.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				borderStd.setSelected(true);
			}
		});

		// The chooser starts in the folder of the URL the dialog opened with, and only if that URL
		// is a file URL whose folder exists. The chosen file is written to the text area as a URL
		// string; nothing is stored until OK.
		borderFileButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent ae) {
				borderURL.setSelected(true);
				final JFileChooser fileChooser = new JFileChooser();
				if (url != null && "file".equals(url.getProtocol())) {
					final File curFile = new File(url.getFile());
					final File curDir = curFile.getParentFile();
					if (curDir != null && curDir.exists()) {
						fileChooser.setCurrentDirectory(curDir);
					}
				}
				if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
					final File f = fileChooser.getSelectedFile();
					try {
						borderURLField.setText(f.toURI().toURL().toExternalForm());
					} catch (final Exception e1) {
					}
				}

			}
		});

		// Everything below runs only for OK; Cancel or closing the dialog leaves UserData
		// unchanged.
		if (JOptionPane.showConfirmDialog(parent, bpanel, Toolbox.getString("DIALOG_BORDER_TITLE"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, Toolbox.getIcon("wrenchQuery.jpg")) == JOptionPane.OK_OPTION) {
			try {
				final float zoom = NumberFormat.getNumberInstance().parse(propZoomField.getText().trim()).floatValue() / 100.0f;
				final Point2D.Double origin = new Point2D.Double(NumberFormat.getNumberInstance().parse(
						propOriginXField.getText().trim()).doubleValue(), NumberFormat.getNumberInstance().parse(
								propOriginYField.getText().trim()).doubleValue());
				// Both scales are clamped to 0.5-3.0 after the division, so "40" becomes 0.4 and
				// then 0.5, and "350" becomes 3.5 and then 3.0.
				float labelScale = NumberFormat.getNumberInstance().parse(propLabelScaleField.getText().trim()).floatValue() / 100.0f;
				if (labelScale < 0.5f) {
					labelScale = 0.5f;
				} else if (labelScale > 3.0f) {
					labelScale = 3.0f;
				}
				float splitScale = NumberFormat.getNumberInstance().parse(propSplitScaleField.getText().trim()).floatValue() / 100.0f;
				if (splitScale < 0.5f) {
					splitScale = 0.5f;
				} else if (splitScale > 3.0f) {
					splitScale = 3.0f;
				}
				final double height = NumberFormat.getNumberInstance().parse(propHeightField.getText().trim()).doubleValue();
				// Reads the id of whichever vendor is selected, including the hidden single-vendor
				// case.
				final int vendor = ((Capabilities.Vendor) cbox.getSelectedItem()).id;
				// Only the selected radio decides the URL passed to setDocument. If the standard
				// option has no size selected, nothing is stored. A custom URL is built from the
				// untrimmed text, and malformed text throws, landing in the catch below.
				if (borderNone.isSelected()) {
					userData.setDocument(null, zoom, origin, height, labelScale, splitScale, vendor);
				} else if (borderStd.isSelected()) {
					final UserData.PaperSize g = (UserData.PaperSize) borderStdSizes.getSelectedItem();
					if (g != null) {
						userData.setDocument(g.getUrl(), zoom, origin, height, labelScale, splitScale, vendor);
					}
				} else if (borderURL.isSelected()) {
					userData.setDocument(new URL(borderURLField.getText()), zoom, origin, height, labelScale, splitScale, vendor);
				}
			} catch (final Exception e) {
				// An empty or non-numeric field makes parse throw before setDocument runs, so a
				// failure here leaves UserData as it was.
				Toolbox.reportException(e, parent);
			}
		}
	}

	/**
	 * Shows an info message and returns when there is no border URL, the diagram does not load, or
	 * it has no non-null attribute names.
	 */
	public static void showAttributeDialog(final Component parent, final UserData userData) {

		// Raw list of UserData.NamedOption objects, one per editable attribute, in attribute
		// order.
		final ArrayList lnos = new ArrayList(); // <NamedOption>

		final URL url = userData.getUrl();
		if (url != null) {
			final Symbol sym = Toolbox.loadDiagram(url);
			if (sym != null) {
				final String[] ann = sym.getAttributeNames();
				if (ann != null) {
					for (int i = 0; i < ann.length; i++) {
						// Null names are skipped, so list positions can differ from attribute
						// indexes; each option keeps its own index i for readList.
						if (ann[i] != null) {
							lnos.add(new UserData.NamedOption(i, ann[i], userData.getLabel(i)));
						}
					}
				}
			}
		}
		final int len = lnos.size();

		if (len == 0) {
			Toolbox.showInfo(Toolbox.getString("MSG_NO_ATTR_FOR_BORDER"), parent);
			return;
		}

		// attrField[i] always belongs to lnos.get(i), and the OK branch relies on this pairing.
		final JTextField[] attrField = new JTextField[len];

		final JPanel panel1 = new JPanel(new GridBagLayout());
		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;

		// Two-column grid: names right-aligned in column 0 and 40-column fields in column 1, one
		// row per attribute.
		for (int i = 0; i < len; i++) {
			final UserData.NamedOption lno = (UserData.NamedOption) lnos.get(i);
			gbc.gridy = i;
			gbc.gridx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			final JLabel l1 = new JLabel(lno.getName());
			l1.setHorizontalAlignment(SwingConstants.RIGHT);
			panel1.add(l1, gbc);
			gbc.gridx = 1;
			attrField[i] = new JTextField(lno.getValue());
			attrField[i].setColumns(40);
			panel1.add(attrField[i], gbc);
		}
		if (JOptionPane.showConfirmDialog(parent, panel1, Toolbox.getString("DIALOG_ATTR_TITLE"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, Toolbox.getIcon("wrenchQuery.jpg")) == JOptionPane.OK_OPTION) {
			try {
				// Copies the edited text into every option before the single readList call, so
				// either all values are handed over at once or none are.
				for (int i = 0; i < len; i++) {
					final UserData.NamedOption lno = (UserData.NamedOption) lnos.get(i);
					lno.setValue(attrField[i].getText());
				}
				userData.readList(lnos);
			} catch (final Exception e) {
				Toolbox.reportException(e, parent);
			}
		}
	}

}
