/*
 * A modal dialog that creates a link or graphic renderer tile at a given page and position on a
 * chosen device. The constructor builds the widgets, fills the device box and renderer list, then
 * shows the dialog, which blocks until it closes. A change in the category or device box rebuilds
 * the renderer list and disables OK. Selecting a renderer shows its HTML description and a live
 * tile preview and enables OK. OK checks the destination page, then writes a new panel tile into
 * the device's user data, pushes it to the device and fires an event. In graphic mode there is no
 * destination field and the destination is the source page.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.PanelRegistry;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.InfoFrame;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

	/**
	A modal dialog for the user to choose a LinkRenderer to create.
	*/
	public class LinkRendererDialog extends JDialog implements 
		ActionListener, FocusListener, ListSelectionListener, ItemListener {
		
		/**
		 * Devices are offered only if their firmware description equals this value, unless no
		 * panel tiles are visible at all.
		 */
		private String storeName;
		/**
		 * sourcePage, x and y are passed unchanged to createPanelTile when OK succeeds.
		 */
		private int sourcePage;
		private int x;
		private int y;
		private boolean graphicMode;
		
		private JComboBox rendererTypeBox;
		private JList rendererList;
		private JComboBox deviceBox;
		/**
		 * Null in graphic mode, so any code that reads it must check graphicMode first.
		 */
		private JTextField destinationField; // only used for non-graphic renderers
		private DvgPanel previewPanel;
		private JEditorPane htmlPreview;
		private JButton cancelButton;
		private JButton okButton;
		
		/**
		 * The tile currently shown in the preview; it is reset before being replaced and when the
		 * dialog is disposed.
		 */
		private PanelTile previewTile = null;
		
		public LinkRendererDialog(KeyModifiers owner, String storeName, 
			int sourcePage, int x, int y, boolean graphicMode) {
			super(owner);
			this.storeName = storeName;
			this.sourcePage = sourcePage;
			this.x = x;
			this.y = y;
			this.graphicMode = graphicMode;
			// Because the dialog is modal and setVisible is called at the end of the constructor,
			// the constructor returns only after the dialog closes.
			setModal(true);
			setResizable(false);
			String title = Toolbox.getString(graphicMode ? "GRAPHIC_RENDERER_DIALOG_TITLE" :
				"LINK_RENDERER_DIALOG_TITLE");
			setTitle(title);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			setBackground(UiUtils.HEADER_BACKGROUND);

			// The categories offered depend on graphicMode.
			rendererTypeBox = new JComboBox(PanelLinkTile.getCategories(graphicMode));
			rendererTypeBox.addItemListener(this);
			rendererList = new JList();
			rendererList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			rendererList.addListSelectionListener(this);
			JScrollPane rendererPane = new JScrollPane(rendererList, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			
			JLabel storeInLabel = new JLabel(Toolbox.getString("LABEL_STORE_IN"));
			deviceBox = new JComboBox();
			deviceBox.addItemListener(this);
			JLabel destinationLabel = null;
			if(!graphicMode) {
				destinationLabel = new JLabel(Toolbox.getString("LABEL_DESTINATION"));
				destinationField = new JTextField();
				destinationField.addFocusListener(this);
			}
			
			previewPanel = new DvgPanel();
			previewPanel.setBorder(BorderFactory.createEtchedBorder());
			previewPanel.setPreferredSize(new Dimension(384, 480));
			htmlPreview = new JEditorPane();
			htmlPreview.setEditorKitForContentType("text/html", new InfoFrame.LinkHtmlEditorKit());
			htmlPreview.setEditable(false);
			htmlPreview.setPreferredSize(new Dimension(384, 120));
			JScrollPane htmlPane = new JScrollPane(htmlPreview, 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);
			okButton = new JButton(Toolbox.getString("BUTTON_OK"));
			okButton.setActionCommand("ok");
			okButton.addActionListener(this);
			// Pressing Enter triggers OK, which runs the same validation as a click.
			getRootPane().setDefaultButton(okButton);
			
			// The grid layout puts the preview in rows 0-1 over columns 0-1 and the HTML
			// description in row 2. The category box and renderer list take columns 2-3. The
			// device row is row 4 and the buttons are in row 5.
			Container pane = getContentPane();
			GridBagConstraints c = new GridBagConstraints();
			pane.setLayout(new GridBagLayout());
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 1;
			
			c.insets = new Insets(10, 10, 5, 5);
			c.gridy = 0;
			c.gridx = 0;
			c.gridheight = 2;
			c.gridwidth = 2;
			pane.add(previewPanel, c);
			
			c.gridy = 2;
			c.gridheight = 1;
			c.insets = new Insets(5, 10, 5, 5);
			pane.add(htmlPane, c);
			
			c.gridy = 0;
			c.gridx = 2;
			c.insets = new Insets(10, 5, 5, 10);
			pane.add(rendererTypeBox, c);
			c.gridy = 1;
			c.gridx = 2;
			c.gridheight = 2;
			c.insets = new Insets(10, 5, 5, 10);
			pane.add(rendererPane, c);
			
			c.gridwidth = 1;
			c.gridheight = 1;
			c.gridy = 4;
			c.gridx = 0;
			c.insets = new Insets(5, 10, 5, 5);
			pane.add(storeInLabel, c);
			c.gridx = 1;
			c.insets = new Insets(5, 5, 5, 10);
			pane.add(deviceBox, c);
			if(!graphicMode) {
				c.gridx = 2;
				c.insets = new Insets(5, 10, 5, 5);
				pane.add(destinationLabel, c);
				c.gridx = 3;
				c.insets = new Insets(5, 5, 5, 10);
				pane.add(destinationField, c);
			}
			
			c.gridy = 5;
			c.fill = GridBagConstraints.NONE;
			c.gridx = 2;
			c.insets = new Insets(5, 5, 10, 10);
			pane.add(cancelButton, c);
			c.gridx = 3;
			pane.add(okButton, c);
			
			// refreshDevices comes before refreshRenderers because the renderer list model is
			// built from the selected device. Filling the device box can already fire
			// itemStateChanged, and the explicit call ensures the list is built even when no such
			// event fires.
			updateDestinationDefault();
			refreshDevices();
			refreshRenderers();
			pack();
			UiUtils.centerOnComponent(this, owner);
			setVisible(true);
		}
		
		/**
		 * Releases the preview tile and drawing before the window itself is disposed.
		 */
		public void dispose() {
			if(previewTile != null) {
				previewTile.reset();
			}
			if(previewPanel != null) {
				previewPanel.clearDrawing();
			}
			super.dispose();
		}
		
		/**
		 * Resets the destination field to the page after the source page, wrapping past 255 to 0.
		 * For example, source 3 gives 4 and source 255 gives 0. Does nothing in graphic mode.
		 */
		private void updateDestinationDefault() {
			if(!graphicMode) {
				int defaultDestinationPage = sourcePage + 1;
				if(defaultDestinationPage > 255) {
					defaultDestinationPage = 0;
				}
				destinationField.setText(Integer.toString(defaultDestinationPage));
			}
		}
		
		/**
		 * Clears both previews and swaps in a new list model for the selected device, mode and
		 * category. The selected device may be null. OK is disabled until valueChanged sees a
		 * renderer selected in the new list.
		 */
		private void refreshRenderers() {
			PanelLinkTile.LinkCategory category = (PanelLinkTile.LinkCategory) rendererTypeBox.getSelectedItem();
			previewPanel.setDrawing((DVGDocument) null);
			htmlPreview.setText("");
			rendererList.setModel(PanelLinkTile.createListModel((Device) deviceBox.getSelectedItem(), 
				graphicMode, category));
			okButton.setEnabled(false);
		}
		
		/**
		 * Lists only devices that have user data, sorted by the directory comparator. The one with
		 * the smallest scale below 1.0 is preselected; ties keep the earliest in sort order. For
		 * example, scales 1.0 and 0.5 select the 0.5 device, and if every scale is 1.0 or more
		 * nothing is selected.
		 */
		private void refreshDevices() {
			deviceBox.removeAllItems();
			boolean noPanel = PanelRegistry.getVisibleTiles().isEmpty();
			Device smallestMatch = null;
			double smallestFactor = 1.0f;
			List devices = DeviceDirectory.getDevices();
			Collections.sort(devices, DeviceDirectory.getSortComparator());
			for(Iterator i = devices.iterator(); i.hasNext();) {
				Device device = (Device) i.next();
				if(device.getUserData() != null && (noPanel || storeName.equals(device.getFirmware().getDescription()))) {
					deviceBox.addItem(device);
					double scale = device.getUserData().getScale();
					if(scale < smallestFactor) {
						smallestFactor = scale;
						smallestMatch = device;
					}
				}
			}
			deviceBox.setSelectedItem(smallestMatch);
		}
		
		/**
		 * Shared by the category and device boxes; a combo box reports both a deselection and a
		 * selection, so the list may be rebuilt twice per change.
		 */
		public void itemStateChanged(ItemEvent e) {
			refreshRenderers();
		}
		
		/**
		 * OK keeps the dialog open on any validation or write failure, showing the error and
		 * restoring the default destination. A locked device only shows a message, and the dialog
		 * still closes.
		 */
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			
			if(command.equals("cancel")) {
				dispose();
			} else if(command.equals("ok")) {
				try {
					int destinationPage;
					if(graphicMode) {
						destinationPage = sourcePage;
					} else {
						// A non-numeric entry throws NumberFormatException, which the catch below
						// reports like any other validation error.
						destinationPage = Integer.parseInt(destinationField.getText());
						if(destinationPage == sourcePage) {
							throw new Exception(Toolbox.getString("ERROR_PT_LINK_SAME_PAGE"));
						}
					}
					// Page numbers must lie in 0..255, the same range updateDestinationDefault
					// wraps within.
					if(destinationPage < 0 || destinationPage > 255) {
						throw new Exception(Toolbox.getString("ERROR_PT_LINK_RANGE"));
					}
					
					PanelLinkTile.LinkEntry renderer = (PanelLinkTile.LinkEntry) rendererList.getSelectedValue();
					Device device = (Device) deviceBox.getSelectedItem();
					if(device == null) {
						throw new RuntimeException("Null device in LinkRendererDialog");
					}
					if(!device.isLocked()) {
						UserData userData = device.getUserData();
						if(userData == null) {
							throw new RuntimeException(device + " has null user data (LinkRendererDialog)");
						}
						userData.createPanelTile(2, sourcePage, x, y, destinationPage, 
							renderer.getRendererId());
						// The tile is first added to the in-memory user data, then written to the
						// device, and only then are listeners notified.
						userData.writeToDevice();
						userData.fireEvent(new DEvent(userData, 33));
					} else {
						Toolbox.showMessage(Toolbox.getString("ERROR_DEV_LOCKED"));
					}
					dispose();
				} catch(Exception ex) {
					Toolbox.showException(ex);
					updateDestinationDefault();
				}
			} else {
				// Only the two commands set on the buttons are expected here.
				throw new RuntimeException("unhandled Action command in " +
					"LinkRendererDialog: " + command);
			}
		}
		
		public void valueChanged(ListSelectionEvent e) {
			// Events are ignored while the selection is still adjusting. OK requires both a
			// renderer and a device.
			if(!e.getValueIsAdjusting() && e.getSource() == rendererList) {
				rendererList.ensureIndexIsVisible(rendererList.getSelectedIndex());
				PanelLinkTile.LinkEntry renderer = (PanelLinkTile.LinkEntry) rendererList.getSelectedValue();
				okButton.setEnabled(renderer != null && deviceBox.getSelectedItem() != null);
				
				if(renderer != null) {
					htmlPreview.setContentType("text/html");
					htmlPreview.setText(renderer.getDescription());
					
					if(previewTile != null) {
						previewTile.reset();
					}
					// The preview is built for the destination page typed in link mode, or for the
					// source page in graphic mode; the previous preview tile is reset first.
					previewTile = renderer.createTile(graphicMode ? 
						sourcePage : Integer.parseInt(destinationField.getText()));
					if(previewTile != null) {
						// The tool is created without a document, then wrapped in a new document
						// with the identity rule, which is stored back on the tile before the
						// panel shows and fits it.
						Symbol s = previewTile.createTool((DVGDocument) null);
						DVGDocument drawContext = new DVGDocument(s, DRule.IDENTITY);
						previewTile.drawContext = drawContext;
						previewPanel.setDrawing(drawContext);
						previewPanel.fitToPage();
					}
				}
			}
		}
		
		public void focusGained(FocusEvent e) {
			// do nothing
		}
		
		/**
		 * Applies the same same-page and 0..255 checks as OK when focus leaves the destination
		 * field. An invalid value, such as the source page itself, shows the error and restores
		 * the default.
		 */
		public void focusLost(FocusEvent e) {
			if(e.getOppositeComponent() != okButton) { 
				// focus moving to the OK button is validated in actionPerformed instead
				try {
					int destinationPage = Integer.parseInt(destinationField.getText());
					if(destinationPage == sourcePage) {
						throw new Exception(Toolbox.getString("ERROR_PT_LINK_SAME_PAGE"));
					}
					if(destinationPage < 0 || destinationPage > 255) {
						throw new Exception(Toolbox.getString("ERROR_PT_LINK_RANGE"));
					}
				} catch(Exception ex) {
					Toolbox.showException(ex);
					updateDestinationDefault();
				}
			}
		}
		
	}
