/*
 * Shows one of three modal dialogs for connecting a device parameter, chosen by showDialog from
 * the parameter's info.type. A PLGOTO parameter gets a list of destinations on its own device, and
 * a PLGETFROM parameter gets a list of sources on its own device. Any other type gets a device
 * list from DeviceDirectory plus the destinations of the picked device. Each dialog places
 * components with absolute bounds and sets its size before its location, so the overridden
 * setLocation can clamp it; it then blocks in its constructor until closed. OK calls
 * Parameter.connectTo with the picked parameter, reports any exception through
 * Toolbox.reportException and then disposes.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *	Device parameter connection dialogs
 */
public abstract class ParameterDialog extends JDialog implements ActionListener, ListSelectionListener
{
	/**
	 * Entry point: (x, y) is the requested top-left corner and comp is used to find the owner
	 * Frame. Each dialog is modal and shows itself from its constructor, so this returns after the
	 * user closes it.
	 */
	public static void showDialog(Parameter param, int x, int y, Component comp)
	{
		Frame frame = UiUtils.getFrame(comp);

		if (param.info.type == ParameterType.PLGOTO)
		{
			new ConnectParameterDialog(param, x, y, frame);
		}
		else if (param.info.type == ParameterType.PLGETFROM)
		{
			new GetFromDialog(param, x, y, frame);
		}
		else
		{
			new ConnectDeviceDialog(param, x, y, frame);
		}
	}

	/**
	 * Private, so only the nested dialog classes can extend this base.
	 */
	private ParameterDialog(Frame owner)
	{
		super(owner);
	}

	/**
	 * Clamps the requested corner so the dialog's right and bottom edges stay inside the maximum
	 * window bounds. With width 400, a bounds width of 1280 and x = 1000, 1000 + 400 = 1400
	 * exceeds 1280, so x becomes 880. Because it reads getWidth and getHeight, callers set the
	 * size first. Only overflow past the right or bottom edge is corrected.
	 */
	public void setLocation(int x, int y)
	{
		Rectangle gb = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if (x + getWidth() > gb.width)
		{
			x = gb.width - getWidth();
		}
		if (y + getHeight() > gb.height)
		{
			y = gb.height - getHeight();
		}
		super.setLocation(x, y);
	}

	/**
	 * Removes, in place through the iterator, every parameter whose isFunctionBlockParameter() is
	 * true; both single-device dialogs apply it before filling their lists.
	 */
	private static void removeConnected(Parameter.ParameterList params)
	{
		Iterator i = params.iterator();
		while (i.hasNext())
		{
			Parameter p = (Parameter)i.next();
			if (p.isFunctionBlockParameter())
			{
				i.remove();
			}
		}
	}

	/**
	 * Removes every PLGETFROM parameter in place; applied to the destination list offered for a
	 * PLGOTO parameter.
	 */
	private static void removeGroupParams(Parameter.ParameterList params)
	{
		Iterator i = params.iterator();
		while (i.hasNext())
		{
			Parameter p = (Parameter)i.next();
			if (p.info.type == ParameterType.PLGETFROM)
			{
				i.remove();
			}
		}
	}

	/**
	 * Removes every PLGOTO parameter in place; applied to the source list offered for a PLGETFROM
	 * parameter.
	 */
	private static void removeSimpleParams(Parameter.ParameterList params)
	{
		Iterator i = params.iterator();
		while (i.hasNext())
		{
			Parameter p = (Parameter)i.next();
			if (p.info.type == ParameterType.PLGOTO)
			{
				i.remove();
			}
		}
	}


	/**
	 *	Renders a parameter by its full name
	 */
	private static class ParameterCellRenderer extends DefaultListCellRenderer
	{
		public ParameterCellRenderer()
		{
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Each list item is cast to Parameter and shown by getFullName rather than toString.
			// The remaining calls redo the orientation, colour, font and border handling of the
			// method this overrides.
			setText(((Parameter)value).getFullName());
			setIcon(null);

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

	/**
	 *	Select a source for a group parameter
	 */
	private static class GetFromDialog extends ParameterDialog
	{
		/**
		 * The PLGETFROM parameter the dialog was opened for.
		 */
		private Parameter sourceParam;
		/**
		 * The parameter picked in paramList; valueChanged sets it and OK uses it.
		 */
		private Parameter selectedParam = null;

		private JList paramList;
		private JButton cancelButton;
		private JButton okButton;

		private GetFromDialog(Parameter sourceParam, int x, int y, Frame owner)
		{
			super(owner);

			this.sourceParam = sourceParam;

			setTitle(Toolbox.getString("CONNECT_DIALOG_TITLE"));
			setModal(true);
			setResizable(false);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setBackground(UiUtils.BUTTON_FACE);

			// Header text: the parameter's info between two localized fragments.
			StringBuffer label1Text = new StringBuffer();
			label1Text.append(Toolbox.getString("CONNECT_DIALOG_GETFROM_TO"));
			label1Text.append(sourceParam.info);
			label1Text.append(Toolbox.getString("CONNECT_DIALOG_GETFROM_FROM"));
			JLabel label1 = new JLabel(label1Text.toString());

			JLabel label2 = new JLabel(Toolbox.getString("LABEL_PARAMETERS"));

			// Candidates are the sources of the parameter's own device, minus function-block
			// parameters and PLGOTO parameters.
			Parameter.ParameterList params = sourceParam.device.getParameterList().getSources();
			removeConnected(params);
			removeSimpleParams(params);
			paramList = new JList(params);
			paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			paramList.addListSelectionListener(this);
			paramList.setCellRenderer(new ParameterCellRenderer());
			JScrollPane sp = new JScrollPane(paramList);

			cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
			cancelButton.addActionListener(this);
			okButton = new JButton(Toolbox.getString("BUTTON_OK"));
			okButton.addActionListener(this);
			// OK starts disabled and is enabled from valueChanged once a selection settles.
			okButton.setEnabled(false);
			getRootPane().setDefaultButton(okButton);

			Container main = getContentPane();
			// Null layout: every component is placed by the fixed setBounds calls below, inside
			// the 400 by 320 dialog.
			main.setLayout(null);
			setSize(400, 320);
			// Called after setSize, so the clamping override sees the final width and height.
			setLocation(x, y);
			label1.setBounds(5, 5, 390, 20);
			main.add(label1);
			label2.setBounds(5, 30, 390, 20);
			main.add(label2);
			sp.setBounds(5, 55, 390, 200);
			main.add(sp);
			cancelButton.setBounds(180, 260, 100, 28);
			main.add(cancelButton);
			okButton.setBounds(300, 260, 100, 28);
			main.add(okButton);

			// The dialog is modal, so this call blocks the constructor until dispose.
			setVisible(true);
		}

		/**
		 *	Handle button clicks
		 */
		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() == cancelButton)
			{
				dispose();
			}
			else if (ae.getSource() == okButton)
			{
				try
				{
					// The direction is reversed compared with the other dialogs: the picked
					// parameter connects to the PLGETFROM parameter. The dialog closes whether or
					// not connectTo throws.
					selectedParam.connectTo(sourceParam);
				}
				catch (Exception e)
				{
					Toolbox.reportException(e, this);
				}
				dispose();
			}
		}

		/**
		 *	Handle parameter list selections
		 */
		public void valueChanged(ListSelectionEvent lse)
		{
			// Events from anything but paramList are ignored, and so are adjusting events.
			if (!lse.getValueIsAdjusting() && lse.getSource() == paramList)
			{
				paramList.ensureIndexIsVisible(paramList.getSelectedIndex());
				selectedParam = (Parameter)paramList.getSelectedValue();
				okButton.setEnabled(true);
			}
		}
	}


	/**
	 *	Select a parameter to connect to another parameter
	 */
	private static class ConnectParameterDialog extends ParameterDialog
	{
		private Parameter sourceParam;
		private Parameter selectedParam = null;

		private JList paramList;
		private JButton cancelButton;
		private JButton okButton;
		private JLabel statusLabel;

		private ConnectParameterDialog(Parameter sourceParam, int x, int y, Frame owner)
		{
			super(owner);

			this.sourceParam = sourceParam;

			setTitle(Toolbox.getString("CONNECT_DIALOG_TITLE"));
			setModal(true);
			setResizable(false);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setBackground(UiUtils.BUTTON_FACE);

			StringBuffer label1Text = new StringBuffer();
			label1Text.append(Toolbox.getString("CONNECT_DIALOG_FROM"));
			label1Text.append(sourceParam.info);
			label1Text.append(Toolbox.getString("CONNECT_DIALOG_TO"));
			JLabel label1 = new JLabel(label1Text.toString());

			JLabel label2 = new JLabel(Toolbox.getString("LABEL_PARAMETERS"));

			// Candidates are the destinations on the source's own device, minus function-block and
			// PLGETFROM parameters.
			Parameter.ParameterList params = sourceParam.device.getParameterList().getDestinations();
			removeConnected(params);
			removeGroupParams(params);
			paramList = new JList(params);
			paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			paramList.addListSelectionListener(this);
			paramList.setCellRenderer(new ParameterCellRenderer());
			JScrollPane sp = new JScrollPane(paramList);

			// Shows the picked parameter, or a not-allowed message, between the list and the
			// buttons.
			statusLabel = new JLabel();

			cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
			cancelButton.addActionListener(this);
			okButton = new JButton(Toolbox.getString("BUTTON_OK"));
			okButton.addActionListener(this);
			okButton.setEnabled(false);
			getRootPane().setDefaultButton(okButton);

			Container main = getContentPane();
			main.setLayout(null);
			setSize(400, 340);
			setLocation(x, y);
			label1.setBounds(5, 5, 390, 20);
			main.add(label1);
			label2.setBounds(5, 30, 390, 20);
			main.add(label2);
			sp.setBounds(5, 55, 390, 200);
			main.add(sp);
			statusLabel.setBounds(5, 260, 350, 20);
			main.add(statusLabel);
			cancelButton.setBounds(180, 280, 100, 28);
			main.add(cancelButton);
			okButton.setBounds(300, 280, 100, 28);
			main.add(okButton);

			setVisible(true);
		}

		/**
		 *	Handle button clicks
		 */
		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() == cancelButton)
			{
				dispose();
			}
			else if (ae.getSource() == okButton)
			{
				try
				{
					// The source PLGOTO parameter connects to the picked destination; a failure is
					// reported and the dialog still closes.
					sourceParam.connectTo(selectedParam);
				}
				catch (Exception e)
				{
					Toolbox.reportException(e, this);
				}
				dispose();
			}
		}

		/**
		 *	Handle parameter list selections
		 */
		public void valueChanged(ListSelectionEvent lse)
		{
			if (!lse.getValueIsAdjusting() && lse.getSource() == paramList)
			{
				// Three outcomes. No selection disables OK and clears the status. A destination
				// passing isConnectableDest enables OK and is shown. Anything else keeps OK
				// disabled and shows CONNECTION_NOT_ALLOWED. OK is therefore only reachable with a
				// connectable selectedParam.
				paramList.ensureIndexIsVisible(paramList.getSelectedIndex());
				selectedParam = (Parameter)paramList.getSelectedValue();
				if (selectedParam == null)
				{
					okButton.setEnabled(false);
					statusLabel.setText("");
				}
				else if (selectedParam.isConnectableDest())
				{
					okButton.setEnabled(true);
					statusLabel.setText(selectedParam.toString());
				}
				else
				{
					okButton.setEnabled(false);
					statusLabel.setText(Toolbox.getString("CONNECTION_NOT_ALLOWED"));
				}
			}
		}
	}


	/**
	 *	Select a device and a parameter to connect to another parameter
	 */
	private static class ConnectDeviceDialog extends ParameterDialog
	{
		private Parameter sourceParam;
		/**
		 * The device whose destinations fill paramList; replaced on each device pick.
		 */
		private Device selectedDevice = null;
		private Parameter selectedParam = null;

		private JList deviceList;
		private JList paramList;
		private JButton cancelButton;
		private JButton okButton;
		private JLabel statusLabel;

		private ConnectDeviceDialog(Parameter sourceParam, int x, int y, Frame owner)
		{
			super(owner);

			this.sourceParam = sourceParam;

			setTitle(Toolbox.getString("CONNECT_DIALOG_TITLE"));
			setModal(true);
			setResizable(false);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setBackground(UiUtils.BUTTON_FACE);

			StringBuffer label1Text = new StringBuffer();
			label1Text.append(Toolbox.getString("CONNECT_DIALOG_FROM"));
			// Unlike the other dialogs, the header appends the parameter itself, through toString,
			// rather than its info.
			label1Text.append(sourceParam);
			label1Text.append(Toolbox.getString("CONNECT_DIALOG_TO"));
			JLabel label1 = new JLabel(label1Text.toString());

			JLabel label2 = new JLabel(Toolbox.getString("LABEL_DEVICES"));
			// Any device in DeviceDirectory's list model can be chosen, not only the source's own
			// device.
			deviceList = new JList(DeviceDirectory.getListModel());
			deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			deviceList.addListSelectionListener(this);
			JScrollPane sp1 = new JScrollPane(deviceList);

			JLabel label3 = new JLabel(Toolbox.getString("LABEL_PARAMETERS"));
			// Starts empty and is filled only when a device is picked.
			paramList = new JList();
			paramList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			paramList.addListSelectionListener(this);
			paramList.setCellRenderer(new ParameterCellRenderer());
			JScrollPane sp2 = new JScrollPane(paramList);

			statusLabel = new JLabel();

			cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
			cancelButton.addActionListener(this);
			okButton = new JButton(Toolbox.getString("BUTTON_OK"));
			okButton.addActionListener(this);
			okButton.setEnabled(false);
			getRootPane().setDefaultButton(okButton);

			Container main = getContentPane();
			main.setLayout(null);
			// Wider than the other dialogs, to fit the 230-pixel device list and the 350-pixel
			// parameter list side by side.
			setSize(595, 320);
			setLocation(x, y);
			label1.setBounds(5, 5, 590, 20);
			main.add(label1);
			label2.setBounds(5, 30, 230, 20);
			main.add(label2);
			sp1.setBounds(5, 55, 230, 200);
			main.add(sp1);
			label3.setBounds(240, 30, 350, 20);
			main.add(label3);
			sp2.setBounds(240, 55, 350, 200);
			main.add(sp2);
			statusLabel.setBounds(5, 268, 390, 20);
			main.add(statusLabel);
			cancelButton.setBounds(380, 260, 100, 28);
			main.add(cancelButton);
			okButton.setBounds(500, 260, 100, 28);
			main.add(okButton);

			setVisible(true);
		}

		/**
		 *	Handle button clicks
		 */
		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() == cancelButton)
			{
				dispose();
			}
			else if (ae.getSource() == okButton)
			{
				try
				{
					// The dialog closes after connectTo, whether it succeeds or its exception is
					// reported.
					sourceParam.connectTo(selectedParam);
				}
				catch (Exception e)
				{
					Toolbox.reportException(e, this);
				}
				dispose();
			}
		}

		/**
		 *	Handle list selections
		 */
		public void valueChanged(ListSelectionEvent lse)
		{
			// A device pick loads that device's destinations without the filtering the
			// single-device dialogs apply, and moves focus to the parameter list. Replacing the
			// list data clears any earlier parameter selection, which resets OK through the branch
			// below.
			if (!lse.getValueIsAdjusting() && lse.getSource() == deviceList)
			{
				selectedDevice = (Device)deviceList.getSelectedValue();
				Parameter.ParameterList params = selectedDevice.getParameterList().getDestinations();
				paramList.setListData(params);
				paramList.requestFocus();
			}
			else if (!lse.getValueIsAdjusting() && lse.getSource() == paramList)
			{
				// Same three-way check as ConnectParameterDialog: OK is enabled only for a
				// destination that passes isConnectableDest.
				paramList.ensureIndexIsVisible(paramList.getSelectedIndex());
				selectedParam = (Parameter)paramList.getSelectedValue();
				if (selectedParam == null)
				{
					okButton.setEnabled(false);
					statusLabel.setText("");
				}
				else if (selectedParam.isConnectableDest())
				{
					okButton.setEnabled(true);
					statusLabel.setText(selectedParam.toString());
				}
				else
				{
					okButton.setEnabled(false);
					statusLabel.setText(Toolbox.getString("CONNECTION_NOT_ALLOWED"));
				}
			}
		}
	}
}
