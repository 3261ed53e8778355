package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.EnumEditorDialog;
import com.evlalix.dw1.tools.ui.ParameterDialog;
import com.evlalix.dw1.tools.ui.ParameterPanel;
import com.evlalix.dw1.tools.ui.PopupPanel;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * One parameter of a device: its id, the device that holds its value and
 * the description read from the device family's parameter table.
 * Values are got and set through the device.
 */
public class Parameter extends DiagramTool implements DEvent.EventListener, Transferable
{
	/* transfer types, named after the spec strings FileUtilities maps to them */
	public static final ParameterTransferType TRANSFER_DOUBLE = new ParameterTransferType.Uint16Type();	// UINT16
	public static final ParameterTransferType TRANSFER_RAW = new ParameterTransferType.Int16Type();		// INT16
	public static final ParameterTransferType TRANSFER_SCALED = new ParameterTransferType.FloatType();	// FLOAT
	public static final ParameterTransferType TRANSFER_BOOL = new ParameterTransferType.DoubleType();	// DOUBLE
	public static final ParameterTransferType TRANSFER_ENUM = new ParameterTransferType.Uint16BooleanType();	// UINT16B
	public static final ParameterTransferType TRANSFER_HIGH_BYTE = new ParameterTransferType.HighByteType();
	public static final ParameterTransferType TRANSFER_ADDITIVE = new ParameterTransferType.LowByteType();	// LOW_BYTE
	public static final ParameterTransferType TRANSFER_BYTE0 = new ParameterTransferType.NybbleType(0);	// NYBBLE_0
	public static final ParameterTransferType TRANSFER_BYTE1 = new ParameterTransferType.NybbleType(1);
	public static final ParameterTransferType TRANSFER_BYTE2 = new ParameterTransferType.NybbleType(2);
	public static final ParameterTransferType TRANSFER_BYTE3 = new ParameterTransferType.NybbleType(3);
	public static final ParameterTransferType TRANSFER_TIME = new ParameterTransferType.AsciiStringType();	// ASCII_STRING
	public static final ParameterTransferType TRANSFER_HEX = new ParameterTransferType.ByteArrayType();	// BYTE_ARRAY
	public static final ParameterTransferType TRANSFER_STRING = new ParameterTransferType.DummyType();	// DUMMY

	public static final Orientation ORIENTATION_RIGHT = new Orientation("Right", 1, 0);
	public static final Orientation ORIENTATION_BOTTOM = new Orientation("Bottom", 0, 1);
	public static final Orientation ORIENTATION_LEFT = new Orientation("Left", -1, 0);
	public static final Orientation ORIENTATION_TOP = new Orientation("Top", 0, -1);

	public static final Direction DIRECTION_INPUT = new Direction("Input");
	public static final Direction DIRECTION_OUTPUT = new Direction("Output");
	public static final Direction DIRECTION_INTERNAL = new Direction("Internal");

	public static final Protection PROTECTION_OPERATE = new Protection("Operate", true, false, true);
	public static final Protection PROTECTION_ENGINEER = new Protection("Engineer", true, false, true);
	public static final Protection PROTECTION_PHANTOM = new Protection("Phantom", true, false, true);
	public static final Protection PROTECTION_RESERVED = new Protection("Reserved", false, true, false);
	public static final Protection PROTECTION_FACTORY = new Protection("Factory", true, true, false);
	public static final Protection PROTECTION_HIDDEN = new Protection("Hidden", false, false, true);
	public static final Protection PROTECTION_IMPORT = new Protection("Import", false, false, true);
	public static final Protection PROTECTION_NO_EXPORT = new Protection("NoExport", true, false, false);
	public static final Protection PROTECTION_DUMMY = new Protection("Dummy", false, true, false);

	/** orders parameters by their table order (bank, then position), then by id */
	public static final Comparator DISPLAY_ORDER = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			ParameterInfo ia = infoOf(a);
			ParameterInfo ib = infoOf(b);
			if (ia.order != ib.order)
				return (ia.order < ib.order) ? -1 : 1;
			return (ia.id < ib.id) ? -1 : ((ia.id == ib.id) ? 0 : 1);
		}
	};

	/** orders parameters by id */
	public static final Comparator ID_ORDER = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			int ia = infoOf(a).id;
			int ib = infoOf(b).id;
			return (ia < ib) ? -1 : ((ia == ib) ? 0 : 1);
		}
	};

	public static final DataFlavor FLAVOR;

	static
	{
		DataFlavor flavor = null;
		try
		{
			flavor = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + Parameter.class.getName());
		}
		catch (ClassNotFoundException e)
		{
			flavor = new DataFlavor(Parameter.class, null);
		}
		FLAVOR = flavor;
	}

	/** event id fired when the value (or its display) changed */
	public static final int VALUE_CHANGED = 20;

	private static int nextOrder = 0;

	private static ParameterInfo infoOf(Object o)
	{
		return (o instanceof Parameter) ? ((Parameter) o).info : (ParameterInfo) o;
	}

	/** @return whether the id lies in the function block parameter range */
	public static boolean isFunctionBlockId(int id)
	{
		return id >= FBE.FUNCTION_BLOCK_BASE
			&& id < FBE.FUNCTION_BLOCK_BASE + FBE.FUNCTION_BLOCK_RANGE;
	}

	/** @return whether the item being dragged is a parameter that can be a connection source */
	public static boolean isValidDropSource()
	{
		DiagramTool item = DynamicsManager.getDragItem();
		return (item instanceof Parameter) && ((Parameter) item).isConnectableSource();
	}


	public final int id;
	public final Device device;
	public final ParameterInfo info;
	/** the function block this parameter belongs to, or null */
	public final FunctionBlock functionBlock;

	private final DEvent.EventDispatcher listeners = new DEvent.EventDispatcher(this);

	// the last value bytes read from or written to the device; null until known
	private byte[] value = null;


	public Parameter(Device device, ParameterInfo info)
	{
		this(device, info.id, info, null);
	}

	public Parameter(Device device, int id, ParameterInfo info)
	{
		this(device, id, info, null);
	}

	public Parameter(Device device, int id, ParameterInfo info, FunctionBlock functionBlock)
	{
		this.device = device;
		this.id = id;
		this.info = info;
		this.functionBlock = functionBlock;
	}


	/* values (through the device) */

	/**
	 * @return the last known value bytes; a phantom's parameter takes its value from the
	 * model image, else the table's default
	 */
	private byte[] knownValue()
	{
		byte[] bytes = value;
		if (bytes == null && device != null && info != null && device.isVirtual())
		{
			try
			{
				bytes = device.readParameter(id, info.transferType);
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
			if (bytes == null && info.ranges.length > 2 && !Double.isNaN(info.ranges[2]))
				bytes = info.transferType.encodeValue(info.ranges[2]);
			value = bytes;
		}
		return bytes;
	}

	/** @return the last known value (no I/O on a live device); NaN until one is known */
	public double getDoubleValue()
	{
		byte[] bytes = knownValue();
		if (bytes == null)
			return Double.NaN;
		try
		{
			return info.transferType.decodeValue(bytes);
		}
		catch (RuntimeException e)
		{
			return Double.NaN;
		}
	}

	/** @return the last known value bytes (no I/O); an empty array until known */
	public byte[] getValueBytes()
	{
		byte[] bytes = knownValue();
		return bytes == null ? new byte[0] : bytes;
	}

	/** Keeps value bytes without telling the listeners (the caller does, through valueChanged). */
	public void setValueBytes(byte[] value)
	{
		this.value = value == null ? null : (byte[]) value.clone();
	}

	/** @return whether the parameter is in use: its device is online and its value known */
	public boolean isAvailable()
	{
		return device != null && device.isOnline() && value != null;
	}

	/** @return whether a value has been read or written */
	public boolean hasValue()
	{
		return value != null;
	}

	/** Reads the value from the device. */
	public double fetchDoubleValue() throws Exception
	{
		byte[] bytes = device.readParameter(id, info.transferType);
		if (bytes == null)
			throw new Exception(getQualifiedName() + ": no value");
		updateValue(bytes);
		return info.transferType.decodeValue(bytes);
	}

	/**
	 * @param refresh read the value from the device first; on failure the held value is returned
	 * @return the value
	 */
	public double readDoubleValue(boolean refresh)
	{
		if (refresh)
		{
			try
			{
				return fetchDoubleValue();
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
		return getDoubleValue();
	}

	/** Writes a value to the device. */
	public void setValue(double value) throws Exception
	{
		writeValue(info.transferType.encodeValue(value));
	}

	/** Writes bytes (variable length types) to the device. */
	public void writeValue(byte[] value) throws Exception
	{
		device.writeParameter(id, info.transferType, value);
		updateValue(value);
	}

	/** The device holds new bytes for this parameter: keep them and notify. */
	public void updateValue(byte[] value)
	{
		this.value = value == null ? null : (byte[]) value.clone();
		info.type.valueChanged(this);
	}

	/** @return the value the parameter returns to on a reset */
	public double getDefaultValue()
	{
		if (info.ranges.length > 2 && !Double.isNaN(info.ranges[2]))
			return info.ranges[2];
		if (info.type instanceof ParameterType.ScalarParameterType
			&& !Double.isNaN(((ParameterType.ScalarParameterType) info.type).defaultValue))
			return ((ParameterType.ScalarParameterType) info.type).defaultValue;
		return Math.max(0.0, getMinimum());
	}

	public double getMinimum()
	{
		return (info.ranges.length > 0 && !Double.isNaN(info.ranges[0])) ? info.ranges[0] : 0.0;
	}

	public double getMaximum()
	{
		return (info.ranges.length > 1 && !Double.isNaN(info.ranges[1])) ? info.ranges[1] : 65535.0;
	}

	/** @return whether the parameter has a numeric range besides its enumeration */
	public boolean hasRange()
	{
		return info.ranges.length > 1 && !Double.isNaN(info.ranges[0])
			&& !Double.isNaN(info.ranges[1]) && info.ranges[0] < info.ranges[1];
	}


	/* writability */

	public boolean isWritable()
	{
		return info.writable && info.protection.allows(this) && !device.isReadOnly();
	}

	/** @return whether the user may set the value directly (writable and not driven by a connection) */
	public boolean canDrag()
	{
		return isWritable() && getSourceConnections().isEmpty();
	}

	public boolean isConnectableSource()
	{
		return info.canBeSource && !device.isLocked();
	}

	public boolean isConnectableDest()
	{
		return info.canBeDestination && !device.isLocked();
	}

	public boolean isFunctionBlockParameter()
	{
		return functionBlock != null;
	}

	public FunctionBlock getFunctionBlock()
	{
		return functionBlock;
	}


	/* connections */

	/** @return the connections that feed this parameter */
	public List getSourceConnections()
	{
		return new ArrayList(device.getConnectionsTo(id));
	}

	/** @return the connections this parameter feeds */
	public List getDestConnections()
	{
		return new ArrayList(device.getConnectionsFrom(id));
	}

	/** @return all connections of this parameter */
	public List getConnections()
	{
		List list = getSourceConnections();
		list.addAll(getDestConnections());
		return list;
	}

	public boolean hasMultipleSources()
	{
		return getSourceConnections().size() > 1;
	}

	/** Connects this parameter (the source) to a destination parameter. */
	public void connectTo(Parameter destination) throws Exception
	{
		device.connect(this, destination);
	}


	/* naming */

	/** @return the name the user gave the parameter in the device's user data, else the table's name */
	public String getDisplayName()
	{
		UserData data = getUserData();
		String custom = (data == null) ? null : data.getName(this);
		return (custom != null) ? custom : info.name;
	}

	/** @return the name with the device name */
	public String getQualifiedName()
	{
		return (device == null ? "?" : device.getName()) + ": " + getDisplayName();
	}

	/** @return the name alone on the given device, else the qualified name */
	public String getNameRelativeTo(Device other)
	{
		return (other == device) ? getDisplayName() : getQualifiedName();
	}

	/** @return the id and name (with the function block's name, if any) */
	public String getFullName()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(id).append(' ');
		if (functionBlock != null)
			buffer.append(functionBlock.toString()).append(' ');
		buffer.append(getDisplayName());
		return buffer.toString();
	}

	public String toString()
	{
		return getQualifiedName();
	}

	public String describe()
	{
		return getFullName();
	}


	/* display: scaling, units, format */

	public double getDefaultScaler()
	{
		return (info.scaleFactors.length > 0 && !Double.isNaN(info.scaleFactors[0]) && info.scaleFactors[0] != 0)
			? info.scaleFactors[0] : 1.0;
	}

	public String getDefaultUnits()
	{
		return info.units;
	}

	public DecimalFormat getDefaultFormat()
	{
		return info.formats.length > 0 ? info.formats[0] : new DecimalFormat("0.###");
	}

	private UserData getUserData()
	{
		return (device == null) ? null : device.getUserData();
	}

	/** @return the scale the user chose (kept in the device's user data), else the default */
	public double getScaler()
	{
		UserData data = getUserData();
		double scaler = (data == null) ? Double.NaN : data.getScaler(this);
		return Double.isNaN(scaler) ? getDefaultScaler() : scaler;
	}

	public String getUnits()
	{
		UserData data = getUserData();
		String units = (data == null) ? null : data.getUnits(this);
		return (units == null) ? getDefaultUnits() : units;
	}

	public DecimalFormat getFormat()
	{
		UserData data = getUserData();
		DecimalFormat format = (data == null) ? null : data.getFormat(this);
		return (format == null) ? getDefaultFormat() : format;
	}

	/** Keeps the user's display settings in the device's user data; the defaults clear them. */
	public void setCustomizedValue(double scaler, String units, DecimalFormat format) throws Exception
	{
		UserData data = getUserData();
		if (data == null)
			throw new Exception(getQualifiedName() + ": the device keeps no user data");
		data.setScaling(this,
			(units == null || units.equals(getDefaultUnits())) ? null : units,
			(scaler == getDefaultScaler()) ? Double.NaN : scaler,
			(format == null || format.equals(getDefaultFormat())) ? null : format);
	}

	/** @return the labelled values, with the labels the user gave in the device's user data */
	public EnumMapping.EnumEntry[] getEnumValues()
	{
		EnumMapping.EnumEntry[] entries =
			info.enumMapping == null ? new EnumMapping.EnumEntry[0] : info.enumMapping.getEntries();
		Map custom = getCustomEnumerations();
		for (int i = 0; custom != null && i < entries.length; i++)
		{
			Object label = custom.get(new Double(entries[i].getValue()));
			if (label != null)
				entries[i] = new EnumMapping.EnumEntry(entries[i].getValue(), label.toString());
		}
		return entries;
	}

	private Map getCustomEnumerations()
	{
		UserData data = getUserData();
		return (data == null) ? null : data.getEnumerations(this);
	}

	/** @return the user's or the table's label of a value, or null */
	private String labelOf(double value)
	{
		Map custom = getCustomEnumerations();
		Object label = (custom == null) ? null : custom.get(new Double(value));
		if (label != null)
			return label.toString();
		return (info.enumMapping == null) ? null : info.enumMapping.getLabel(value);
	}

	/** @return the label of an enumerated value, or the formatted number */
	public String getEnumLabel(double value)
	{
		String label = labelOf(value);
		return (label != null) ? label : formatValue(value, false);
	}

	public String getFormattedValue()
	{
		return formatValue(getDoubleValue());
	}

	public String formatValue(double value)
	{
		return formatValue(value, true);
	}

	public String formatValue(double value, boolean withUnits)
	{
		return formatValue(value, withUnits, true);
	}

	/** Formats a raw value: its enumeration label (if useLabels), else the scaled number (with the units). */
	public String formatValue(double value, boolean withUnits, boolean useLabels)
	{
		if (Double.isNaN(value))
			return "?";
		String label = useLabels ? labelOf(value) : null;
		if (label != null)
			return label;
		String text = getFormat().format(value * getScaler());
		String units = getUnits();
		if (withUnits && units != null && units.length() > 0)
			text = text + " " + units;
		return text;
	}

	/** Parses a label or a scaled number into a raw value. */
	public double parseValue(String text) throws ParseException
	{
		String s = text.trim();
		if (info.enumMapping != null)
		{
			EnumMapping.EnumEntry[] entries = getEnumValues();
			EnumMapping.EnumEntry[] defaults = info.enumMapping.getEntries();
			for (int i = 0; i < entries.length; i++)
				if (entries[i].getLabel().equalsIgnoreCase(s) || defaults[i].getLabel().equalsIgnoreCase(s))
					return entries[i].getValue();
		}
		String units = getUnits();
		if (units != null && units.length() > 0 && s.endsWith(units))
			s = s.substring(0, s.length() - units.length()).trim();
		Number n = getFormat().parse(s);
		return n.doubleValue() / getScaler();
	}


	/* events */

	/** Adds a listener; the device polls the parameter while it has listeners. */
	public boolean addListener(DEvent.EventListener2 listener)
	{
		boolean first = listeners.isEmpty();
		boolean added = listeners.addListener(listener);
		if (first && added && device != null)
			device.requestUpdate(this);
		return added;
	}

	public boolean removeListener(DEvent.EventListener2 listener)
	{
		boolean removed = listeners.removeListener(listener);
		if (removed && listeners.isEmpty() && device != null)
			device.cancelUpdate(this);
		return removed;
	}

	public void fireEvent(DEvent event)
	{
		listeners.fireEvent(event);
	}

	public void fireUpdate()
	{
		fireEvent(new DEvent(this, VALUE_CHANGED));
	}


	/* editors shown over a page */

	/** @return the control that sets the value, chosen by the type; a readout if the value cannot be set */
	public ParameterPanel createEditor(DVGDocument parent, PopupPanel popup)
	{
		ParameterType type = info.type;
		if (!isWritable() || !(type instanceof ParameterType.ScalarParameterType))
			return new ParameterPanel.ReadoutPanel(this);
		if (type instanceof ParameterType.ChoiceType)
			return new ParameterPanel.FunctionBlockPanel(this);
		if (type == ParameterType.MOMENTARY || type == ParameterType.ODP_MOMENTARY)
			return new ParameterPanel.PulseButtonPanel(this);
		if (type == ParameterType.BOOLEAN_WRITE_ONLY)
			return new ParameterPanel.ToggleButtonPanel(this);
		if (type == ParameterType.RESETTABLE_ANALOG || type == ParameterType.RESETTABLE_ENUM)
			return new ParameterPanel.ResetButtonPanel(this);
		if (type == ParameterType.BOOLEAN)
			return new ParameterPanel.BooleanRadioPanel(this);
		if (type.isEnumerated())
			return new ParameterPanel.EnumerationPanel(this, true);
		if (type == ParameterType.HEXADECIMAL || type == ParameterType.PLGOTO || type == ParameterType.PLGETFROM)
			return new ParameterPanel.CoarseSpinnerPanel(this);
		return new ParameterPanel.SpinnerPanel(this);
	}

	/** @return a readout of the value */
	public ParameterPanel createView(DVGDocument parent, PopupPanel popup)
	{
		return new ParameterPanel.ReadoutPanel(this);
	}


	/* diagram and drag and drop */

	/** @return the drag actions: a pin is linked to another pin, or copied into a view */
	public int getModifiers()
	{
		return DnDConstants.ACTION_COPY | DnDConstants.ACTION_LINK;
	}

	public Transferable createTransferable()
	{
		return this;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { FLAVOR, DataFlavor.stringFlavor };
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		if (FLAVOR.equals(flavor))
			return this;
		if (DataFlavor.stringFlavor.equals(flavor))
			return getQualifiedName();
		throw new UnsupportedFlavorException(flavor);
	}

	/** Accepts a dragged parameter that may be connected to this one. */
	public boolean onDropTargetDrag(double x, double y, DropTargetDragEvent event, DObject active)
	{
		DiagramTool item = DynamicsManager.getDragItem();
		if (item instanceof Parameter && item != this
			&& ((Parameter) item).isConnectableSource() && isConnectableDest())
		{
			event.acceptDrag(DnDConstants.ACTION_LINK);
			return true;
		}
		event.rejectDrag();
		return false;
	}

	/** Connects a dropped parameter to this one. */
	public boolean onDropTargetDrop(double x, double y, DropTargetDropEvent event)
	{
		try
		{
			if (!event.isDataFlavorSupported(FLAVOR))
			{
				event.rejectDrop();
				return false;
			}
			event.acceptDrop(DnDConstants.ACTION_LINK);
			Parameter source = (Parameter) event.getTransferable().getTransferData(FLAVOR);
			if (source == this || !source.isConnectableSource() || !isConnectableDest())
			{
				event.dropComplete(false);
				return false;
			}
			source.connectTo(this);
			event.dropComplete(true);
			return true;
		}
		catch (Exception e)
		{
			Toolbox.showException(e);
			event.dropComplete(false);
			return false;
		}
	}

	/** A click on the parameter's pin opens its editor next to the pin. */
	public void handleClick(MouseEvent event, DObject object, Area pin, Orientation orientation)
	{
		object.addToPage(this, pin, orientation, true);
	}

	/** The parameter's box on a page: its name, and its value (which follows the parameter). */
	public Symbol createTool(DVGDocument parent)
	{
		ArrayList items = new ArrayList();
		items.add(DvgShape.roundBoxAlt);
		items.add(new DString(parent, 60.0f, 15.0f, 112.0f, TextStyle.BOLD_9, 1, getDisplayName()));
		items.add(new DString(parent, 60.0f, 32.0f, 112.0f, TextStyle.PLAIN_12, 1, this, getFormattedValue()));
		return new Symbol(items);
	}

	/** A click on the parameter's box opens its editor below it. */
	public void onMouseReleased(Point2D p, MouseEvent e, DObject active)
	{
		if (active != null && !UiUtils.isPopupTrigger(e))
			active.addToPage(this, null, ORIENTATION_BOTTOM, true);
	}

	/** The popup trigger shows the parameter's menu. */
	public void onPopupTrigger(Point2D p, MouseEvent e)
	{
		UiUtils.showPopupAtMouse(buildPopupMenu(e), e);
	}

	/** Hit priority of the box: above its function block (300), below links and labels. */
	public int getCursor()
	{
		return 400;
	}

	/** Builds the parameter's popup menu: set the value, connect, copy to the dock. */
	public JPopupMenu buildPopupMenu(final MouseEvent event)
	{
		JPopupMenu menu = new JPopupMenu(getFullName());
		menu.add(info.type.createValueItem(this, event, !isWritable()));
		if (info.type.isEnumerated() && info.enumMapping != null && device.getUserData() != null)
		{
			// the labels of the values, kept in the device's user data
			JMenuItem labels = new JMenuItem(Toolbox.getString("TITLE_USER_ENUM") + "...");
			labels.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					new EnumEditorDialog(UiUtils.getToolWindow(event.getComponent()), Parameter.this);
				}
			});
			menu.add(labels);
		}
		if (info.canBeSource)
		{
			JMenuItem connect = new JMenuItem(Toolbox.getString("CONNECT_DIALOG_TITLE"));
			connect.setEnabled(!device.isLocked());
			connect.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					ParameterDialog.showDialog(Parameter.this, event.getXOnScreen(), event.getYOnScreen(), event.getComponent());
				}
			});
			menu.add(connect);
		}
		menu.addSeparator();
		menu.add(createDockMenuItem());
		return menu;
	}

	/** @return an item that copies the parameter to the clipboard, from where the dock pastes it */
	public JMenuItem createDockMenuItem()
	{
		JMenuItem item = new JMenuItem(Toolbox.getString("MENU_COPY_TO_DOCK"));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(Parameter.this, null);
			}
		});
		return item;
	}


	/*************************************************************/
	/* Table entries                                             */
	/*************************************************************/

	/**
	 * The description of one parameter, one line of a parameter table.
	 */
	public static class ParameterInfo
	{
		public final int id;
		public final ParameterType type;
		public final EnumMapping enumMapping;
		/** raw minimum, maximum and (optional) default */
		public final double[] ranges;
		/** display formats, minima, maxima, scale factors and unit labels, one each per display */
		public final DecimalFormat[] formats;
		public final double[] minValues;
		public final double[] maxValues;
		public final double[] scaleFactors;
		public final String[] extraLabels;
		public final String name;
		public final String[] legend;
		public final String description;
		public final String hoverText;
		public final String units;
		public final String displayValues;
		public final double resolution;
		/** -1 for "auto" */
		public final double autoMaximum;
		public final Protection protection;
		public final ParameterTransferType transferType;
		public final boolean writable;
		public final boolean serialWritable;
		/** transient values are not written back after an import */
		public final boolean noWriteBack;
		public final boolean canBeDestination;
		public final boolean canBeSource;
		public final boolean defaultOnInit;
		public final int bank;
		public final Direction direction;
		public final Orientation orientation;
		/** pin location on the function block symbol */
		public final double offsetX;
		public final double offsetY;
		public final int[][] matrix;
		/** position in the table */
		public final int order;

		public ParameterInfo(
			int id, ParameterType type, EnumMapping enumMapping, double[] ranges,
			DecimalFormat[] formats, String[] legend, String description, String hoverText,
			String units, String displayValues, double resolution, double autoMaximum,
			Protection protection, double[] minValues, double[] maxValues, double[] scaleFactors,
			ParameterTransferType transferType,
			boolean writable, boolean serialWritable, boolean noWriteBack,
			boolean canBeDestination, boolean canBeSource, boolean defaultOnInit, int bank,
			Direction direction, Orientation orientation,
			double offsetX, double offsetY, int[][] matrix)
		{
			this.id = id;
			this.type = type;
			this.enumMapping = enumMapping;
			this.ranges = ranges == null ? new double[0] : ranges;
			this.formats = formats == null ? new DecimalFormat[0] : formats;
			this.legend = (legend == null || legend.length == 0) ? new String[] { "" } : legend;
			this.name = this.legend[0];
			this.description = description == null ? "" : description;
			this.hoverText = hoverText == null ? "" : hoverText;
			this.units = units == null ? "" : units;
			this.displayValues = displayValues == null ? "" : displayValues;
			this.extraLabels = splitUnits(this.units, this.formats.length);
			this.resolution = resolution;
			this.autoMaximum = autoMaximum;
			this.protection = protection;
			this.minValues = fill(minValues, this.ranges, 0);
			this.maxValues = fill(maxValues, this.ranges, 1);
			this.scaleFactors = (scaleFactors == null || scaleFactors.length == 0) ? new double[] { 1.0 } : scaleFactors;
			this.transferType = transferType;
			this.writable = writable;
			this.serialWritable = serialWritable;
			this.noWriteBack = noWriteBack;
			this.canBeDestination = canBeDestination;
			this.canBeSource = canBeSource;
			this.defaultOnInit = defaultOnInit;
			this.bank = bank;
			this.direction = direction;
			this.orientation = orientation;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.matrix = matrix;
			synchronized (ParameterInfo.class)
			{
				this.order = nextOrder++;
			}
		}

		/** A copy of a table entry under another id (a block's parameter at its absolute id). */
		public ParameterInfo(ParameterInfo other, int id)
		{
			this.id = id;
			this.type = other.type;
			this.enumMapping = other.enumMapping;
			this.ranges = other.ranges;
			this.formats = other.formats;
			this.minValues = other.minValues;
			this.maxValues = other.maxValues;
			this.scaleFactors = other.scaleFactors;
			this.extraLabels = other.extraLabels;
			this.name = other.name;
			this.legend = other.legend;
			this.description = other.description;
			this.hoverText = other.hoverText;
			this.units = other.units;
			this.displayValues = other.displayValues;
			this.resolution = other.resolution;
			this.autoMaximum = other.autoMaximum;
			this.protection = other.protection;
			this.transferType = other.transferType;
			this.writable = other.writable;
			this.serialWritable = other.serialWritable;
			this.noWriteBack = other.noWriteBack;
			this.canBeDestination = other.canBeDestination;
			this.canBeSource = other.canBeSource;
			this.defaultOnInit = other.defaultOnInit;
			this.bank = other.bank;
			this.direction = other.direction;
			this.orientation = other.orientation;
			this.offsetX = other.offsetX;
			this.offsetY = other.offsetY;
			this.matrix = other.matrix;
			this.order = other.order;
		}

		private static double[] fill(double[] values, double[] ranges, int index)
		{
			if (values != null && values.length > 0)
				return values;
			return new double[] { ranges.length > index ? ranges[index] : Double.NaN };
		}

		private static String[] splitUnits(String units, int count)
		{
			String[] labels = units.split("\013", -1);
			if (labels.length >= Math.max(count, 1))
				return labels;
			String[] filled = new String[Math.max(count, 1)];
			for (int i = 0; i < filled.length; i++)
				filled[i] = i < labels.length ? labels[i] : labels[labels.length - 1];
			return filled;
		}

		/** @return the label of a digit (the legend's entries after the name), or "?" */
		public String getDigitName(int index)
		{
			return (index >= 0 && index + 1 < legend.length) ? legend[index + 1] : "?";
		}

		public String toString()
		{
			return name;
		}
	}


	/**
	 * The parameter table of a device family (one software version),
	 * keyed by id, or by bank and id for function block tables.
	 */
	public static class ParameterIndex
	{
		/**
		 * The table of the dwM4 / dwM5 interfaces, whose own parameters are those of their
		 * engine's system block (bank 0 of the function block table) at their absolute ids.
		 */
		public static final ParameterIndex INSTANCE = systemBlockIndex();

		private static final String FUNCTION_BLOCK_TABLE = "com/evlalix/dw1/tools/data/FBE.txt";

		private static ParameterIndex systemBlockIndex()
		{
			ParameterIndex blocks = FileUtilities.loadParameters(
				FUNCTION_BLOCK_TABLE, Device.SoftwareVersion.DEFAULT, true);
			ParameterIndex index = new ParameterIndex();
			for (Iterator it = blocks.getParameters().iterator(); it.hasNext(); )
			{
				ParameterInfo info = (ParameterInfo) it.next();
				if (info.bank == 0)
					index.register(new ParameterInfo(info, FBE.FUNCTION_BLOCK_BASE + info.id));
			}
			index.setComparator(ID_ORDER);
			return index;
		}

		private final TreeMap map = new TreeMap();
		private Comparator comparator = null;

		public ParameterIndex()
		{
		}

		/** Adds a table entry under its id; null entries (skipped lines) are ignored. */
		public void register(ParameterInfo info)
		{
			if (info != null)
				map.put(new Integer(info.id), info);
		}

		/** Adds a table entry under (bank << 16) + id. */
		public void registerWithBank(ParameterInfo info)
		{
			if (info != null)
				map.put(new Integer((info.bank << 16) + info.id), info);
		}

		public void setComparator(Comparator comparator)
		{
			this.comparator = comparator;
		}

		/** @return the order for listing the parameters, by default the id order */
		public Comparator getComparator()
		{
			return comparator == null ? ID_ORDER : comparator;
		}

		public ParameterInfo getInfo(int key)
		{
			return (ParameterInfo) map.get(new Integer(key));
		}

		public boolean contains(int key)
		{
			return map.containsKey(new Integer(key));
		}

		public int size()
		{
			return map.size();
		}

		/** @return the keys in ascending order */
		public int[] getIds()
		{
			int[] ids = new int[map.size()];
			int i = 0;
			for (Iterator it = map.keySet().iterator(); it.hasNext(); )
				ids[i++] = ((Integer) it.next()).intValue();
			return ids;
		}

		/** @return the entries in the index's order */
		public Collection getParameters()
		{
			List list = new ArrayList(map.values());
			Collections.sort(list, getComparator());
			return list;
		}
	}


	/**
	 * The labels of an enumerated parameter's values.
	 */
	public static class EnumMapping
	{
		private final EnumEntry[] entries;

		public EnumMapping(EnumEntry[] entries)
		{
			this.entries = entries == null ? new EnumEntry[0] : entries;
		}

		public EnumEntry[] getEntries()
		{
			return (EnumEntry[]) entries.clone();
		}

		public boolean isEmpty()
		{
			return entries.length == 0;
		}

		public boolean containsValue(double value)
		{
			return find(value) != null;
		}

		/** @return the label of a value, or null */
		public String getLabel(double value)
		{
			EnumEntry entry = find(value);
			return entry == null ? null : entry.getLabel();
		}

		private EnumEntry find(double value)
		{
			for (int i = 0; i < entries.length; i++)
				if (entries[i].getValue() == value)
					return entries[i];
			return null;
		}

		/** @return the values and labels as HTML lines */
		public String describe()
		{
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < entries.length; i++)
			{
				buffer.append(new DecimalFormat("0.###").format(entries[i].getValue()))
					.append(" = ").append(entries[i].getLabel()).append("<br />\r\n");
			}
			return buffer.toString();
		}

		public static class EnumEntry
		{
			private final double value;
			private final String label;

			public EnumEntry(double value, String label)
			{
				this.value = value;
				this.label = label;
			}

			public double getValue()
			{
				return value;
			}

			public String getLabel()
			{
				return label;
			}

			public String toString()
			{
				return label;
			}

			public boolean equals(Object o)
			{
				return (o instanceof EnumEntry) && ((EnumEntry) o).value == value
					&& String.valueOf(label).equals(String.valueOf(((EnumEntry) o).label));
			}

			public int hashCode()
			{
				return Double.valueOf(value).hashCode() ^ String.valueOf(label).hashCode();
			}
		}
	}


	/**
	 * A list of parameters (a Vector, so that it can back a JList).
	 */
	public static class ParameterList extends Vector
	{
		public ParameterList()
		{
		}

		public ParameterList(Collection parameters)
		{
			super(parameters);
		}

		/** @return a new list of the parameters that can be connection sources */
		public ParameterList getSources()
		{
			ParameterList list = new ParameterList();
			for (Iterator it = iterator(); it.hasNext(); )
			{
				Parameter p = (Parameter) it.next();
				if (p.info.canBeSource)
					list.add(p);
			}
			return list;
		}

		/** @return a new list of the parameters that can be connection destinations */
		public ParameterList getDestinations()
		{
			ParameterList list = new ParameterList();
			for (Iterator it = iterator(); it.hasNext(); )
			{
				Parameter p = (Parameter) it.next();
				if (p.info.canBeDestination)
					list.add(p);
			}
			return list;
		}
	}


	/**
	 * A parameter named in a diagram whose device is not present.
	 */
	public static class UnknownParameter extends Parameter
	{
		private final DeviceAddress address;

		public UnknownParameter(DeviceAddress address, int id)
		{
			super(null, id, null, null);
			this.address = address;
		}

		public DeviceAddress getAddress()
		{
			return address;
		}

		public int getId()
		{
			return id;
		}

		public String getDisplayName()
		{
			return "#" + id;
		}

		public String toString()
		{
			return address + ": #" + id;
		}
	}


	/**
	 * Side of a function block symbol a parameter's pin points to.
	 */
	public static class Orientation
	{
		private final String name;
		/** screen direction (y grows downwards) */
		public final int dx;
		public final int dy;

		private Orientation(String name, int dx, int dy)
		{
			this.name = name;
			this.dx = dx;
			this.dy = dy;
		}

		private static Orientation of(int dx, int dy)
		{
			if (dx > 0) return ORIENTATION_RIGHT;
			if (dx < 0) return ORIENTATION_LEFT;
			return (dy > 0) ? ORIENTATION_BOTTOM : ORIENTATION_TOP;
		}

		/** @return the orientation turned by 180 degrees */
		public Orientation opposite()
		{
			return of(-dx, -dy);
		}

		/**
		 * @return this orientation seen from a frame turned clockwise by 90 degrees
		 * (the frame whose x axis points to the bottom): right becomes top
		 */
		public Orientation rotateClockwise()
		{
			return of(dy, -dx);
		}

		/**
		 * @return this orientation seen from a frame turned counterclockwise by 90 degrees
		 * (the frame whose x axis points to the top): right becomes bottom
		 */
		public Orientation rotateCounterClockwise()
		{
			return of(-dy, dx);
		}

		/** @return the orientation turned by 180 degrees (as opposite()) */
		public Orientation rotateOpposite()
		{
			return opposite();
		}

		public String toString()
		{
			return name;
		}
	}


	/**
	 * Whether a parameter is an input, an output or internal to its block.
	 */
	public static class Direction
	{
		private final String name;

		private Direction(String name)
		{
			this.name = name;
		}

		public String toString()
		{
			return name;
		}
	}


	/**
	 * Who may see, change and export a parameter.
	 */
	public static class Protection
	{
		private final String name;
		private final boolean shown;
		private final boolean readOnly;
		private final boolean exportable;

		private Protection(String name, boolean shown, boolean readOnly, boolean exportable)
		{
			this.name = name;
			this.shown = shown;
			this.readOnly = readOnly;
			this.exportable = exportable;
		}

		/** @return whether the parameter is listed to the user */
		public boolean isShown()
		{
			return shown;
		}

		/** @return whether no user may change the parameter */
		public boolean isReadOnly()
		{
			return readOnly;
		}

		/** @return whether the parameter's value goes into exports and may be imported */
		public boolean isExportable()
		{
			return exportable;
		}

		/** @return whether the parameter may be changed now (phantom-only ones on phantom devices) */
		public boolean allows(Parameter parameter)
		{
			if (readOnly)
				return false;
			if (this == PROTECTION_PHANTOM)
				return parameter.device != null && parameter.device.isOffline();
			return true;
		}

		public String toString()
		{
			return name;
		}
	}
}
