/*
 * A modal dialog that sets an enumerated parameter, with a tile preview beside a vertical slider
 * over the parameter's enum entries. Every slider move applies the matching entry's value to the
 * parameter at once. With normal controls the slider labels are buttons that apply their entry's
 * value directly. When setting a value fails, the error is shown and the slider is moved back to
 * the parameter's current entry, with a flag that stops the revert from looping. The preview tile
 * is built once when the dialog opens and is released on dispose.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

	/**
	Modal, interactive parameter value control.
	State of the parameter is immediately updated as the slider position changes.
	Close the dialog to end interaction.
	*/
	public class ParameterValueDialog extends JDialog implements 
		ActionListener, ChangeListener {
		
		/**
		 * Applied to the Done button only when large controls are in use.
		 */
		private static final Dimension smallSize = new Dimension(64, 48);
		private static final Dimension largeSize = new Dimension(128, 48);
		
		/**
		 * Margin used for the dialog's maximum size, its left offset from the owner, and the grid
		 * insets.
		 */
		private static final int labelSpacing = 10;
		
		private static final int dialogOffsetY = 30;
		
		private Parameter parameter;
		private PTParameter tileParameter;
		/**
		 * Slider positions are indices into this array, not raw parameter values.
		 */
		private Parameter.EnumMapping.EnumEntry[] values;
		
		/**
		 * Guards the revert in applyValue. Moving the slider back fires stateChanged, which calls
		 * applyValue again; if that also fails, no second revert is attempted. The flag is cleared
		 * by the next successful set.
		 */
		private boolean updating = false;
		
		private DvgPanel previewPane;
		private JSlider valueSlider;
		private JButton doneButton;
		
		private PanelTile previewTile = null;
		
		public ParameterValueDialog(KeyModifiers owner, 
			Parameter parameter, PTParameter tileParameter) {
			super(owner);
			this.parameter = parameter;
			this.tileParameter = tileParameter;
			setModal(true);
			setResizable(false);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setBackground(UiUtils.HEADER_BACKGROUND);
			// Keeps the dialog within the owner less the margins; for example, an 800x600 owner
			// gives at most 780x560.
			setMaximumSize(new Dimension(owner.getWidth() - labelSpacing * 2,
				owner.getHeight() - (labelSpacing + dialogOffsetY)));
			setLocation(owner.getX() + labelSpacing, owner.getY() + dialogOffsetY);
			
			// display the tile with a dynamic preview
			previewPane = new DvgPanel();
			previewPane.setBorder(BorderFactory.createEtchedBorder());
			previewPane.setPreferredSize(new Dimension(384, 480));
			
			values = parameter.getEnumValues();
			// Integer.MAX_VALUE is treated as "not found", in which case the slider starts at the
			// first entry.
			int currentIndex = PTSwitch.indexOf(values, parameter.getDoubleValue());
			if(currentIndex == Integer.MAX_VALUE) {
				currentIndex = 0;
			}
			// The slider range is 0..values.length-1, one step per entry.
			valueSlider = new JSlider(JSlider.VERTICAL, 0, values.length - 1, currentIndex);
			if(Capabilities.useLargeControls()) {
				valueSlider.setUI(new RoundThumbSliderUI(valueSlider));
			}
			// Inverted so that the first entry sits at the top of the vertical slider.
			valueSlider.setInverted(true);
			valueSlider.setMajorTickSpacing(1);
			valueSlider.setPaintTicks(true);
			valueSlider.setSnapToTicks(true);
			// Labels are drawn only for 16 entries or fewer.
			if(values.length <= 16) {
				valueSlider.setLabelTable(buildLabelTable());
				valueSlider.setPaintLabels(true);
			}
			valueSlider.addChangeListener(this);
			
			doneButton = new JButton(Toolbox.getString("BUTTON_DONE"));
			if(Capabilities.useLargeControls()) {
				doneButton.setPreferredSize(smallSize);
			}
			doneButton.addActionListener(this);
			getRootPane().setDefaultButton(doneButton);
			
			GridBagConstraints c = new GridBagConstraints();
			Container pane = getContentPane();
			pane.setLayout(new GridBagLayout());
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 1;

			c.insets = new Insets(5, labelSpacing, 5, 5);
			// The preview sits in column 1 and the slider in column 3. The Done button is in the
			// row below, at column 2, spanning two columns.
			c.gridy = 0;
			c.gridx = 1;
			pane.add(previewPane, c);
			c.insets = new Insets(labelSpacing * 2, 5, labelSpacing * 2, 5);
			c.gridx = 3;
			pane.add(valueSlider, c);

			c.insets = new Insets(5, 5, 5, 5);
			c.gridy = 1;
			c.gridx = 2;
			c.gridwidth = 2;
			pane.add(doneButton, c);

			pack();
			// The preview is built after pack and before the dialog is shown; setVisible then
			// blocks until the modal dialog closes.
			refreshPreview();
			setVisible(true);
		}
		
		/**
		 * Maps each slider index to a label component. Labels longer than 15 characters show their
		 * first 12 characters plus "..." and carry the full text as a tooltip. With large controls
		 * these are plain labels. Otherwise they are buttons whose action command is the entry's
		 * value as text, which actionPerformed parses and applies.
		 */
		private Dictionary buildLabelTable() {
			Hashtable table = new Hashtable(values.length);
			for(int i = 0; i < values.length; ++i) {
				// display labels of up to 15 characters, or optionally add a tooltip
				String displayLabel = values[i].getLabel();
				if(Capabilities.useLargeControls()) {
					JLabel thickLabel = null;
					if(displayLabel.length() > 15) {
						thickLabel = new JLabel(displayLabel.substring(0, 12) + "...");
						thickLabel.setToolTipText(displayLabel);
					} else {
						thickLabel = new JLabel(displayLabel);
					}
					table.put(new Integer(i), thickLabel);
				} else {
					JButton b = null;
					if(displayLabel.length() > 15) {
						b = new JButton(displayLabel.substring(0, 12) + "...");
						b.setToolTipText(displayLabel);
					} else {
						b = new JButton(displayLabel);
					}
					b.setActionCommand(Double.toString(values[i].getValue()));
					b.addActionListener(this);
					table.put(new Integer(i), b);
				}
			}
			return table;
		}
		
		public void dispose() {
			if(previewTile != null) {
				previewTile.reset();
			}
			if(previewPane != null) {
				previewPane.clearDrawing();
			}
			super.dispose();
		}
		
		/**
		 * Builds a fresh tile from the tile data and the live parameter. It is given its own
		 * document with the identity rule and fitted into the preview pane.
		 */
		private void refreshPreview() {
			if(previewTile != null) {
				previewTile.reset();
			}
			previewTile = PTParameter.createTileFor(tileParameter.tileData, 
				parameter);
			Symbol shape = previewTile.createTool((DVGDocument) null);
			DVGDocument drawContext = new DVGDocument(shape, DRule.IDENTITY);
			previewTile.drawContext = drawContext;
			previewPane.setDrawing(drawContext);
			previewPane.fitToPage();
		}
		
		/**
		 * Any source other than Done is a label button. applyValue handles its own failures, so
		 * the catch here only sees a bad number, which is logged rather than shown.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == doneButton) {
				dispose();
			} else {
				try {
					double value = Double.parseDouble(e.getActionCommand());
					applyValue(value);
				} catch(Exception ex) {
					Toolbox.logException(ex);
				}
			}
		}
		
		/**
		 * There is no check for an adjusting value, so the parameter is updated on every step
		 * while the slider is dragged.
		 */
		public void stateChanged(ChangeEvent e) {
			applyValue(values[valueSlider.getValue()].getValue());
		}
		
		/**
		 * On success the revert guard is cleared. On failure the slider is moved, at most once per
		 * failure chain, to the index of the parameter's current value, and the error is always
		 * shown.
		 */
		private void applyValue(double value) {
			try {
				parameter.setValue(value);
				updating = false;
			} catch(Exception ex) {
				if(!updating) {
					updating = true;
					// the slider works on indices into the value list, not on raw values
					int index = PTSwitch.indexOf(values, parameter.getDoubleValue());
					if(index != Integer.MAX_VALUE) {
						valueSlider.setValue(index);
					}
				}
				Toolbox.showException(ex);
			}
		}
		
	}
