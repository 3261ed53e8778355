package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.ProgressFrame;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Base of every device the tool knows: a drive with its network interface, a standalone
 * network module, or a phantom (offline) device built from a model.
 * <p>
 * A device is found at a DeviceAddress, first stands in the DeviceDirectory as a
 * Device.Factory, which identifies its Type and firmware and then replaces itself by the
 * family's device class (DeviceE, DevicePL, ...). Construction of a family device is always:
 * setParameterIndex(table), setFirmware(Firmware.createFirmware(..)), initialize().
 * Parameter values are read and written through the address (DeviceAddress.AddressKey)
 * which encodes them with a ParameterTransferType and calls transact(byte[]).
 */
public abstract class Device extends DiagramTool implements DEvent.EventListener
{
	// ====================================================================
	// CONSTANTS
	// ====================================================================

	/** Event ids fired by a device: 31 its state (online, identified, user data) changed, forwarded to the directory; 21 its connections changed. */
	public static final int EVENT_STATE = 31;
	public static final int EVENT_CONNECTIONS = 21;

	/** Sort orders of the directory (DeviceDirectory.getSortComparator, DirectoryMenu). */
	public static final Comparator DEFAULT_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			return IP_ORDER.compare(o1, o2);
		}
	};

	public static final Comparator NAME_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			int res = Collator.getInstance().compare(((Device) o1).getName(), ((Device) o2).getName());
			return res != 0 ? res : IP_ORDER.compare(o1, o2);
		}
	};

	public static final Comparator IP_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			long a1 = addressToLong((Device) o1);
			long a2 = addressToLong((Device) o2);
			if (a1 != a2)
			{
				return a1 < a2 ? -1 : 1;
			}
			return String.valueOf(((Device) o1).getAddress()).compareTo(String.valueOf(((Device) o2).getAddress()));
		}
	};

	public static final Comparator MAC_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			int m1 = ((Device) o1).getSerialNumber();
			int m2 = ((Device) o2).getSerialNumber();
			if (m1 != m2)
			{
				return m1 < m2 ? -1 : 1;
			}
			return IP_ORDER.compare(o1, o2);
		}
	};

	public static final Comparator GROUP_ORDER = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			int res = Collator.getInstance().compare(((Device) o1).getGroupName(), ((Device) o2).getGroupName());
			return res != 0 ? res : NAME_ORDER.compare(o1, o2);
		}
	};

	/** Aliases used by the menus: the selected order is compared by identity. */
	public static final Comparator SORT_NONE = DEFAULT_ORDER;
	public static final Comparator SORT_BY_NAME = NAME_ORDER;
	public static final Comparator SORT_BY_IP = IP_ORDER;
	public static final Comparator SORT_BY_MAC = MAC_ORDER;
	public static final Comparator SORT_BY_GROUP = GROUP_ORDER;

	/** Stable order of devices (panel registry). */
	public static final Comparator ORDER = DEFAULT_ORDER;

	/** Synchronous request/reply on the multicast group. */
	public static final Daemon.Multicast multicast = Daemon.multicast;

	private static final int MIN_POLL_PERIOD = 20;
	private static final int MAX_POLL_PERIOD = 10000;

	// ====================================================================
	// STATE
	// ====================================================================

	protected DeviceAddress address;
	private final Type type;
	private Parameter.ParameterIndex parameterIndex;
	private final Map parameters = new HashMap();
	private Firmware firmware;
	private FBE fbe;
	private boolean active = true;
	private String inactiveReason;
	private boolean initialized;
	private boolean disposed;
	private boolean pendingChanges;
	private Parameter focusParameter;
	private final Set watchedParameters = new LinkedHashSet();
	private Thread pollThread;
	private final DEvent.EventDispatcher events = new DEvent.EventDispatcher(this);
	private final ParameterStore parameterStore = new ParameterStore();

	protected Device(DeviceAddress address, Type type)
	{
		this.address = address;
		this.type = type;
	}

	// ====================================================================
	// CONSTRUCTION HOOKS (register table, attach firmware, finish)
	// ====================================================================

	/** Register the parameter table of the family and version. */
	protected void setParameterIndex(Parameter.ParameterIndex index)
	{
		this.parameterIndex = index;
		synchronized (parameters)
		{
			parameters.clear();
		}
	}

	/** Attach the firmware (the network interface) the device talks through. */
	protected void setFirmware(Firmware firmware)
	{
		this.firmware = firmware;
	}

	/** Finish construction: create the parameters of the table and start polling. */
	protected void initialize()
	{
		if (parameterIndex != null)
		{
			for (Iterator it = ((Collection) parameterIndex.getParameters()).iterator(); it.hasNext();)
			{
				Parameter.ParameterInfo info = (Parameter.ParameterInfo) it.next();
				getParameter(info.id);
			}
		}
		initParameters();
		initialized = true;
		fireEvent(new DEvent(this, EVENT_STATE));
		if (usesRoundRobin())
		{
			startPolling();
		}
	}

	/** The device polls its parameters in turn (nextPollParameter) from the start. */
	protected boolean usesRoundRobin()
	{
		return false;
	}

	/** Hook run by initialize() once the parameters exist. */
	protected void initParameters()
	{
	}

	/** Mark the device active or not; reason tells why it is not (may be null). */
	public void setActive(boolean active, String reason)
	{
		this.active = active;
		this.inactiveReason = reason;
		fireEvent(new DEvent(this, EVENT_STATE));
	}

	/** Stop using the device (before it is replaced in the directory by a re-probe). */
	protected void detach()
	{
		stopPolling();
		active = false;
		synchronized (watchedParameters)
		{
			watchedParameters.clear();
		}
		focusParameter = null;
	}

	// ====================================================================
	// IDENTITY
	// ====================================================================

	public DeviceAddress getAddress()
	{
		return address;
	}

	public Type getType()
	{
		return type;
	}

	public int getTypeId()
	{
		return type == null ? 0 : type.getId();
	}

	/** Index of the device family (0 = unknown), used to pick the family's tables. */
	public int getFamilyIndex()
	{
		return getTypeId();
	}

	public Model getModel()
	{
		return Model.UNKNOWN;
	}

	public SoftwareVersion getSoftwareVersion()
	{
		return SoftwareVersion.NONE;
	}

	public Firmware getFirmware()
	{
		return firmware;
	}

	/** The network interface's controller, when it is a Firmware1000 (dwM4 etc.). */
	public Firmware1000 getController()
	{
		return firmware instanceof Firmware1000 ? (Firmware1000) firmware : null;
	}

	/** The device's name: the name stored in the interface, else its address. */
	public String getName()
	{
		String name = null;
		if (firmware != null)
		{
			try
			{
				name = firmware.getModelName();
			}
			catch (RuntimeException e)
			{
				name = null;
			}
		}
		if (name == null || name.trim().length() == 0)
		{
			return getDisplayName();
		}
		return name.trim();
	}

	/** Type and address, e.g. "ODP 10.1.1.5". */
	public String getDisplayName()
	{
		String a = address == null ? "" : address.toString();
		return type == null ? a : (type.getDisplayName() + " " + a).trim();
	}

	public String getLabel()
	{
		return getName();
	}

	public String getGroupName()
	{
		try
		{
			String g = firmware == null ? null : firmware.getLabel();
			return g == null ? "" : g;
		}
		catch (RuntimeException e)
		{
			return "";
		}
	}

	/** The 24-bit id (serial number) of the network interface, or 0. */
	public int getSerialNumber()
	{
		try
		{
			return firmware == null ? 0 : firmware.getParamCount();
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public String toString()
	{
		return getName();
	}

	public String getDebugInfo()
	{
		return getClass().getName() + " " + getDisplayName() + " firmware=" + firmware
			+ " model=" + getModel() + " version=" + getSoftwareVersion()
			+ (active ? "" : " inactive" + (inactiveReason == null ? "" : " (" + inactiveReason + ")"));
	}

	// ====================================================================
	// STATE
	// ====================================================================

	/** A phantom device has no live unit behind it. */
	public boolean isVirtual()
	{
		return firmware instanceof ModelFirmware;
	}

	public boolean isOffline()
	{
		return isVirtual() || !active;
	}

	public boolean isOnline()
	{
		return !isOffline();
	}

	public boolean isConnected()
	{
		return !isOffline() && firmware != null; // not isOnline(): DeviceYaskawaF7.isOnline() asks isConnected()
	}

	public boolean isReady()
	{
		return initialized && active && !disposed;
	}

	public boolean isRunning()
	{
		return pollThread != null && pollThread.isAlive();
	}

	public boolean isBusy()
	{
		return firmware != null && firmware.isBusy();
	}

	public boolean isLocked()
	{
		return firmware != null && firmware.isLocked();
	}

	public boolean isReadOnly()
	{
		return isLocked() || !active;
	}

	public boolean isHidden()
	{
		return false;
	}

	public boolean isIgnored()
	{
		return disposed;
	}

	private boolean faulted;

	/** The last poll got an error reply. */
	public boolean isFaulted()
	{
		return faulted;
	}

	/** The interface's firmware can be updated from the tool. */
	public boolean isFirmwareUpdatable()
	{
		return firmware != null && !isVirtual() && firmware.isWritable();
	}

	public boolean hasPendingChanges()
	{
		return pendingChanges;
	}

	protected void setPendingChanges(boolean pending)
	{
		this.pendingChanges = pending;
	}

	public boolean supportsFbe()
	{
		return getFbe() != null;
	}

	public boolean hasFbEditor()
	{
		return supportsFbe();
	}

	public boolean isSfdCapable()
	{
		return getFunctionBlocks() != null && getFunctionBlocks().length > 0;
	}

	public boolean hasDiagram()
	{
		return getDvgPath() != null;
	}

	// ====================================================================
	// PARAMETERS
	// ====================================================================

	public ParameterStore getParameterStore()
	{
		return parameterStore;
	}

	/** The parameter with this id, created on first use; null when the table has no such id. */
	public Parameter getParameter(int id)
	{
		synchronized (parameters)
		{
			Integer key = Integer.valueOf(id);
			Parameter p = (Parameter) parameters.get(key);
			if (p == null && parameterIndex != null)
			{
				Parameter.ParameterInfo info = parameterIndex.getInfo(id);
				if (info != null)
				{
					p = new Parameter(this, info);
					parameters.put(key, p);
				}
			}
			if (p != null || !Parameter.isFunctionBlockId(id))
				return p;
		}
		FBE engine = getFbe(); // a function block's parameter (a connection's end)
		return engine == null ? null : engine.getParameter(id);
	}

	/** Same as getParameter(int). */
	public Parameter findParameter(int id)
	{
		return getParameter(id);
	}

	/** The parameters created so far, in id order. */
	public List getParameters()
	{
		List list;
		synchronized (parameters)
		{
			list = new ArrayList(parameters.values());
		}
		Collections.sort(list, Parameter.ID_ORDER);
		return list;
	}

	/** Read raw bytes at a parameter address. */
	public byte[] readParameter(int address, ParameterTransferType type) throws Exception
	{
		if (firmware instanceof ModelFirmware)
		{
			// phantom: the value is held by the model image (null when unset); it holds no byte arrays
			if (type.isVariableLength())
			{
				return new byte[0];
			}
			double value = ((ModelFirmware) firmware).getParameter(address);
			return Double.isNaN(value) ? null : type.encodeValue(value);
		}
		return getAddressKey().readValue(this, address, type);
	}

	/** Write raw bytes at a parameter address. */
	public void writeParameter(int address, ParameterTransferType type, byte[] data) throws Exception
	{
		if (firmware instanceof ModelFirmware)
		{
			((ModelFirmware) firmware).setParameter(address, type.decodeValue(data));
			return;
		}
		getAddressKey().writeValue(this, address, type, data);
	}

	/** Read a scalar value at a parameter address. */
	public double readValue(int address, ParameterTransferType type) throws Exception
	{
		byte[] data = readParameter(address, type);
		if (data == null)
		{
			throw new Exception(getName() + ": no value for parameter " + address);
		}
		return type.decodeValue(data);
	}

	/** Write a scalar value at a parameter address. */
	public void setValue(int address, ParameterTransferType type, double value) throws Exception
	{
		writeParameter(address, type, type.encodeValue(value));
	}

	/** Read a parameter with the transfer type given, return its raw int value (-1 when none). */
	public static int readParameterValue(ParameterTransferType type, Device device, Parameter parameter) throws Exception
	{
		byte[] data = device.readParameter(parameter.id, type);
		if (data == null)
		{
			return -1;
		}
		parameter.updateValue(data);
		return (int) type.decodeValue(data);
	}

	private DeviceAddress.AddressKey getAddressKey() throws Exception
	{
		if (address instanceof DeviceAddress.AddressKey)
		{
			return (DeviceAddress.AddressKey) address;
		}
		if (address == null)
		{
			throw new Exception("device has no address");
		}
		return new DeviceAddress.AddressKey(address.getInetAddress());
	}

	/** Start polling a parameter (a view shows it). */
	public void requestUpdate(Parameter parameter)
	{
		if (parameter == null)
		{
			return;
		}
		synchronized (watchedParameters)
		{
			watchedParameters.add(parameter);
		}
		startPolling();
	}

	/** Stop polling a parameter. */
	public void cancelUpdate(Parameter parameter)
	{
		synchronized (watchedParameters)
		{
			watchedParameters.remove(parameter);
		}
		if (focusParameter == parameter)
		{
			focusParameter = null;
		}
	}

	/** The parameter being edited is polled first (null: none). */
	public void setFocusParameter(Parameter parameter)
	{
		focusParameter = parameter;
		if (parameter != null)
		{
			startPolling();
		}
	}

	public Parameter getFocusParameter()
	{
		return focusParameter;
	}

	/** Next parameter to poll, or null. */
	protected Parameter nextPollParameter()
	{
		return focusParameter;
	}

	/** A value read for a parameter arrived (frame is the whole reply). */
	protected void handleResponse(Parameter parameter, byte[] frame)
	{
		if (frame == null || frame.length < 6)
		{
			return;
		}
		faulted = (frame[5] & 0x20) != 0;
		if (faulted)
		{
			// error reply, code in frame[6]
			return;
		}
		ParameterTransferType tt = parameter.info.transferType;
		byte[] value = tt.parseResponse(frame);
		if (value != null)
		{
			parameter.updateValue(value);
		}
	}

	/** The reason a device that stopped answering its polls is inactive. */
	private static final String NO_REPLY = "no reply";

	/** Poll one parameter now; a device that stops answering goes offline until it answers again. */
	public void pollParameter(Parameter parameter)
	{
		if (parameter == null || isVirtual())
		{
			return;
		}
		try
		{
			ParameterTransferType tt = parameter.info.transferType;
			byte[] reply = transact(tt.readRequest(parameter.id));
			if (reply != null)
			{
				if (!active && NO_REPLY.equals(inactiveReason))
				{
					setActive(true, null);
				}
				handleResponse(parameter, reply);
			}
			else if (active)
			{
				setActive(false, NO_REPLY);
			}
		}
		catch (Exception e)
		{
			Toolbox.logFine(getName() + ": poll failed " + e);
		}
	}

	private synchronized void startPolling()
	{
		if (isVirtual() || disposed || (pollThread != null && pollThread.isAlive()))
		{
			return;
		}
		pollThread = new Thread("poll " + address)
		{
			public void run()
			{
				pollLoop();
			}
		};
		pollThread.setDaemon(true);
		pollThread.start();
	}

	private synchronized void stopPolling()
	{
		Thread t = pollThread;
		pollThread = null;
		if (t != null)
		{
			t.interrupt();
		}
	}

	private void pollLoop()
	{
		while (pollThread == Thread.currentThread() && !disposed)
		{
			Parameter next = nextPollParameter();
			if (next != null)
			{
				pollParameter(next);
			}
			List watched;
			synchronized (watchedParameters)
			{
				watched = new ArrayList(watchedParameters);
			}
			for (Iterator it = watched.iterator(); it.hasNext();)
			{
				pollParameter((Parameter) it.next());
			}
			if (next == null && watched.isEmpty())
			{
				break;
			}
			try
			{
				Thread.sleep(getPollPeriod());
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		synchronized (this)
		{
			if (pollThread == Thread.currentThread())
			{
				pollThread = null;
			}
		}
	}

	public static int getPollPeriod()
	{
		return clampPollPeriod(Toolbox.prefs.getInt("marshaled-poll-period", 100));
	}

	public static int clampPollPeriod(int period)
	{
		return Math.max(MIN_POLL_PERIOD, Math.min(MAX_POLL_PERIOD, period));
	}

	// ====================================================================
	// I/O
	// ====================================================================

	/** Send a frame to the device and wait for its reply (null on timeout). */
	public byte[] transact(byte[] frame) throws Exception
	{
		return Daemon.transact(frame, address);
	}

	/** Same as transact(byte[]): used by the firmware classes. */
	public byte[] send(byte[] frame) throws Exception
	{
		return transact(frame);
	}

	/** Send without waiting; the reply goes to the listener. Returns the sequence id. */
	public static int sendAsync(byte[] frame, Device device, Daemon.Listener listener) throws Exception
	{
		return Daemon.sendAsync(frame, device.getAddress(), listener);
	}

	/** Send a text command (script) to the device's interface. */
	public void sendCommand(String command)
	{
		if (firmware == null || command == null)
		{
			return;
		}
		try
		{
			firmware.sendRaw(command.getBytes("US-ASCII"));
		}
		catch (Exception e)
		{
			Toolbox.logException(e);
		}
	}

	/** Reboot the interface. */
	public void restart() throws Exception
	{
		if (firmware != null)
		{
			firmware.restart();
		}
	}

	/**
	 * Reset the tool's state of the device (DiagramTool.reset: a view that showed it went away):
	 * forget the focus. The parameters other views still show stay polled (their listeners
	 * cancel their own updates); the interface itself is not touched.
	 */
	public void reset()
	{
		focusParameter = null;
		faulted = false;
	}

	/** Re-read the device state. */
	public void refresh()
	{
		if (firmware != null)
		{
			firmware.refresh();
		}
		fireEvent(new DEvent(this, EVENT_STATE));
	}

	/** Write pending changes to the device's non-volatile memory. */
	public void commitChanges() throws Exception
	{
		if (firmware != null)
		{
			firmware.commit();
		}
		pendingChanges = false;
	}

	/** Release the interface lock this tool holds. */
	public void release() throws Exception
	{
		if (firmware != null)
		{
			firmware.close();
		}
	}

	/** The device leaves the directory: stop everything. */
	public void dispose()
	{
		disposed = true;
		detach();
	}

	// ====================================================================
	// FIRMWARE CALLBACKS (connections, timing, events)
	// ====================================================================

	/** Ticks of the interface's connection timers, in ms per tick. */
	public double getRateUnit()
	{
		return 5.0d;
	}

	/** Multiplier of an outgoing slot's rate to its period in ms (Firmware: period = rate x block size): the rate unit. */
	public int getBlockSize()
	{
		return (int) getRateUnit();
	}

	public int getMaxInputCount()
	{
		return 32;
	}

	public int getMaxOutputCount()
	{
		return 32;
	}

	/** Outgoing (source) connection slot set: slot, parameter id, period in ticks. */
	public void setOutgoing(int slot, int parameterId, int period)
	{
		fireEvent(new DEvent(this, EVENT_CONNECTIONS));
	}

	public void clearOutgoing(int slot)
	{
		fireEvent(new DEvent(this, EVENT_CONNECTIONS));
	}

	/** Incoming (destination) connection slot set: slot, parameter id. */
	public void setIncoming(int slot, int parameterId)
	{
		fireEvent(new DEvent(this, EVENT_CONNECTIONS));
	}

	public void clearIncoming(int slot)
	{
		fireEvent(new DEvent(this, EVENT_CONNECTIONS));
	}

	/**
	 * Read the live incoming connection record of a slot through the interface
	 * (CMD 28, recall address): [0]=0, [1..2]=parameter id, [3]=0.
	 */
	public byte[] readIncoming(int slot) throws Exception
	{
		if (firmware == null)
		{
			throw new Exception(getName() + ": no interface");
		}
		int parameterId = firmware.readAddress(slot);
		return new byte[] { 0, highByte(parameterId), lowByte(parameterId), 0 };
	}

	/**
	 * Read the live outgoing connection record of a slot through the interface
	 * (CMD 24, recall counter: the link value of the slot): [0]=0, [1..2]=parameter id, [3]=0
	 * (the period is not part of the reply).
	 */
	public byte[] readOutgoing(int slot) throws Exception
	{
		if (firmware == null)
		{
			throw new Exception(getName() + ": no interface");
		}
		int parameterId = firmware.readCount(slot);
		return new byte[] { 0, highByte(parameterId), lowByte(parameterId), 0 };
	}

	/** Sequence number of the last interface frame received. */
	private int lastSequence = -1;

	public void updateSequence(int sequence)
	{
		lastSequence = sequence;
	}

	public int getLastSequence()
	{
		return lastSequence;
	}

	/** The interface's clock needs to be set again. */
	public void markClockStale()
	{
		fireEvent(new DEvent(this, EVENT_STATE));
	}

	/** The function block engine: the one the firmware attached (setFbe), else the firmware's own. */
	public FBE getFbe()
	{
		if (fbe == null && firmware != null)
		{
			return firmware.getBlockInfo();
		}
		return fbe;
	}

	public void setFbe(FBE fbe)
	{
		this.fbe = fbe;
	}

	public UserData getUserData()
	{
		return firmware == null ? null : firmware.getUserData();
	}

	/** Function blocks of the device (may be empty). */
	public DeviceFunctionBlock[] getFunctionBlocks()
	{
		return new DeviceFunctionBlock[0];
	}

	/** Connections whose source is the parameter id. */
	public List getConnectionsFrom(int id)
	{
		List list = new ArrayList();
		if (firmware != null)
		{
			firmware.listOutputsFor(id, list);
		}
		addProgramConnections(list, id, -1);
		return list;
	}

	/** Connections whose destination is the parameter id. */
	public List getConnectionsTo(int id)
	{
		List list = new ArrayList();
		if (firmware != null)
		{
			firmware.listInputsFor(id, list);
		}
		addProgramConnections(list, -1, id);
		return list;
	}

	/** All connections of the device: the interface's and the family's internal (fixed) ones. */
	public List getConnections()
	{
		List list = new ArrayList();
		if (firmware != null)
		{
			firmware.listConnections(list);
		}
		addProgramConnections(list, -1, -1);
		addInternalConnections(list);
		return list;
	}

	/** Add the function block program's own connections (from the source id / to the target id; -1: any). */
	private void addProgramConnections(List list, int source, int target)
	{
		FBE engine = getFbe();
		for (Iterator it = engine == null ? Collections.emptyIterator() : engine.getConnections().iterator(); it.hasNext();)
		{
			FBE.ProgramStep step = (FBE.ProgramStep) it.next();
			Connection c = step.isConnect() ? step.createConnection(engine) : null;
			if (c != null && (source < 0 || c.getSourceParameter() != null && c.getSourceParameter().id == source)
				&& (target < 0 || c.getTargetParameter() != null && c.getTargetParameter().id == target))
				list.add(c);
		}
	}

	/** Add the family's internal (fixed) connections to the list. */
	public void addInternalConnections(List list)
	{
	}

	public Connection getConnection(int slot)
	{
		return firmware == null ? null : firmware.getInputConnection(slot);
	}

	public Connection findConnection(InetAddress a, int port)
	{
		return firmware == null ? null : firmware.getOutputConnection(a, port);
	}

	public void collectConnections(InetAddress a, int port, List connections)
	{
		if (firmware != null)
		{
			firmware.listOutputsAt(a, port, connections);
		}
	}

	// ====================================================================
	// EVENTS
	// ====================================================================

	public boolean addListener(DEvent.EventListener2 listener)
	{
		return events.addListener(listener);
	}

	public boolean removeListener(DEvent.EventListener2 listener)
	{
		return events.removeListener(listener);
	}

	public void fireEvent(DEvent e)
	{
		events.fireEvent(e);
		DeviceDirectory.handleEvent(e);
	}

	public void fireUpdate()
	{
		fireEvent(new DEvent(this, EVENT_STATE));
	}

	// ====================================================================
	// PRESENTATION
	// ====================================================================

	/** Picture of the device for the diagrams. */
	protected DItem getPicture()
	{
		try
		{
			return new DImage(0.0d, 0.0d, 1.0d, Toolbox.getImage(DEFAULT_IMAGE));
		}
		catch (Exception e)
		{
			Toolbox.logException(e);
			return null;
		}
	}

	/** Picture of a device whose family has none (a resource under graphics/). */
	private static final String DEFAULT_IMAGE = "blank.gif";

	public Icon getIcon()
	{
		return Toolbox.getIcon(DEFAULT_IMAGE);
	}

	/** Path of the .dvg diagram of the device, or null. */
	public String getDvgPath()
	{
		return null;
	}

	/** Text of an error code reported by the device. */
	public String getErrorMessage(int code)
	{
		return Toolbox.getString("ERRCODE_UNKNOWN") + code;
	}

	/** Entries of the device's menu. */
	protected List getMenuEntries()
	{
		return new ArrayList();
	}

	/** Add the family's entries to a popup menu. */
	protected void populateMenu(JPopupMenu menu, MouseEvent event)
	{
	}

	/** Build the device's popup menu. */
	public JPopupMenu createMenu(MouseEvent event)
	{
		JPopupMenu menu = new JPopupMenu();
		populateMenu(menu, event);
		return menu;
	}

	/** Ask for confirmation before a running device is stopped. */
	public static boolean confirmStop(Device device)
	{
		return JOptionPane.showConfirmDialog(null,
			text("CONFIRM_STOP_DEVICE", "Stop") + " " + device.getName() + "?",
			text("CONFIRM_STOP_TITLE", "Confirm stop"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/** Ask for confirmation before several running devices are stopped. */
	public static boolean confirmStopAll(List devices)
	{
		StringBuffer names = new StringBuffer();
		for (Iterator it = devices.iterator(); it.hasNext();)
		{
			names.append("\n").append(((Device) it.next()).getName());
		}
		return JOptionPane.showConfirmDialog(null,
			text("CONFIRM_STOP_DEVICES", "Stop these devices?") + names,
			text("CONFIRM_STOP_TITLE", "Confirm stop"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	// ====================================================================
	// DIAGRAM TOOL (the device's symbol in the directory and the diagrams)
	// ====================================================================

	/** The device's picture as a symbol. */
	public Symbol createTool(DVGDocument parent)
	{
		return new Symbol(getPicture());
	}

	/** A click opens the device's page. */
	public void onMouseReleased(Point2D p, MouseEvent e, DObject active)
	{
		UiUtils.openFromMouseWithContext(e, "$dev", new DContext(this));
	}

	/** The popup trigger shows the device's menu. */
	public void onPopupTrigger(Point2D p, MouseEvent e)
	{
		UiUtils.showPopupAtMouse(createMenu(e), e);
	}

	/** Hit priority of the symbol (DVGDocument.topObjectAt takes the highest; 0 is never hit). */
	public int getCursor()
	{
		return 200;
	}

	public String describe()
	{
		return getDisplayName();
	}

	// ====================================================================
	// FEATURES AND ACCESS
	// ====================================================================

	/** "$dev" opens the directory of the devices behind this one (a hub without a page of its own). */
	public boolean hasDirectory()
	{
		return getDvgPath() == null && supportsFbe();
	}

	/** The parameter table is registered (parameters can be looked up). */
	public boolean isDirectoryLoaded()
	{
		return parameterIndex != null;
	}

	/** The device's interface is open (connected and not locked by another tool). */
	public boolean isOpen()
	{
		return firmware != null && isConnected() && !firmware.isLocked();
	}

	/** Usable in restricted mode: a live or phantom device whose interface this tool can write. */
	public boolean isAccessible()
	{
		return firmware != null && !firmware.isLocked();
	}

	/** Documents of the device not to be offered as jump targets (null: none). */
	public URL[] getExcludedUrls()
	{
		return null;
	}

	/** Path of the quick-start view, or null. */
	public String getQuickstartPath()
	{
		return null;
	}

	/** Blocks can be added to the function block editor as copies. */
	public boolean supportsExtras()
	{
		return supportsFbe() && !isReadOnly();
	}

	/** Filters of the function block editor. */
	public DSFD.Filter[] getFilters()
	{
		return DSFD.ALL_FILTERS;
	}

	public ComboBoxModel getFilterModel()
	{
		return new DefaultComboBoxModel(getFilters());
	}

	/** The function block editor lists the device's function blocks, connections and quick-start page: also where the interface has connection slots. */
	public boolean hasDeviceList()
	{
		DeviceFunctionBlock[] blocks = getFunctionBlocks();
		return blocks != null && blocks.length > 0 || firmware != null && firmware.getInputCount() + firmware.getOutputCount() > 0;
	}

	/** Menu on the editor's background: re-open the interface. */
	public JPopupMenu createBackingMenu(Component component)
	{
		JPopupMenu menu = new JPopupMenu();
		JMenuItem item = new JMenuItem(text("MENU_REFRESH", "Refresh"));
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refresh();
			}
		});
		menu.add(item);
		if (firmware instanceof SerialFirmware)
		{
			menu.add(new com.evlalix.dw1.tools.ui.DMenuItem.NewBackingStore(component, (SerialFirmware) firmware));
			menu.add(new com.evlalix.dw1.tools.ui.DMenuItem.OpenBackingStore(component, (SerialFirmware) firmware));
		}
		return menu;
	}

	/** The device can be set up (cleared to defaults) from the tool. */
	public boolean canSetup()
	{
		return firmware != null && !isReadOnly();
	}

	/** Setting up (clearing) a device needs engineer access; tells the user when it is missing. */
	public boolean checkAccess(Frame frame)
	{
		if (Capabilities.hasEngineerAccess())
		{
			return true;
		}
		JOptionPane.showMessageDialog(frame, text("ERR_NO_ACCESS", "Engineer access is needed."), getName(), JOptionPane.WARNING_MESSAGE);
		return false;
	}

	/** The user data (graphics, names) is kept for the device. */
	public boolean isUserDataEnabled()
	{
		return getUserData() != null;
	}

	/** A parameter value was changed by the tool: the device has unsaved changes. */
	public void parameterChanged(int id) throws Exception
	{
		setPendingChanges(true);
		fireEvent(new DEvent(this, 17));
	}

	/** Polling of the device's parameters (start or stop). */
	public void setRunning(boolean run)
	{
		if (run)
		{
			startPolling();
		}
		else
		{
			stopPolling();
		}
	}

	/** A value may be chosen for the parameter (in the device's current mode). */
	public boolean isValueAllowed(Parameter parameter, double value)
	{
		return true;
	}

	/** The host's address on the network that reaches the device. */
	public InetAddress getLocalAddress()
	{
		InetAddress a = address == null ? null : address.getInetAddress();
		if (a == null)
		{
			return null;
		}
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket();
			socket.connect(a, Daemon.PORT);
			return socket.getLocalAddress();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (socket != null)
			{
				socket.close();
			}
		}
	}

	/** The parameters, those of the function blocks included, as a list that gives the connectable sources and destinations. */
	public Parameter.ParameterList getParameterList()
	{
		Parameter.ParameterList list = new Parameter.ParameterList(getParameters());
		FBE engine = getFbe();
		int[] ids = engine == null ? new int[0] : engine.getParameterIds();
		for (int i = 0; i < ids.length; i++)
		{
			list.add(engine.getParameter(ids[i]));
		}
		return list;
	}

	private final Map blockParameters = new HashMap();

	/** The parameter with the id inside a function block, created on first use. */
	public Parameter resolveParameter(int id, FunctionBlock block, Parameter.ParameterInfo info)
	{
		synchronized (blockParameters)
		{
			Integer key = Integer.valueOf(id);
			Parameter p = (Parameter) blockParameters.get(key);
			if (p == null || p.functionBlock != block)
			{
				p = new Parameter(this, id, info, block);
				blockParameters.put(key, p);
			}
			return p;
		}
	}

	/** The function block with this name, or null. */
	public DeviceFunctionBlock findFunctionBlock(String name)
	{
		DeviceFunctionBlock[] blocks = getFunctionBlocks();
		for (int i = 0; blocks != null && i < blocks.length; i++)
		{
			if (blocks[i] != null && (name.equals(blocks[i].getLabel()) || name.equals(blocks[i].getIdentifierString())))
			{
				return blocks[i];
			}
		}
		return null;
	}

	/** Map a parameter id of an older user data file format to the current id (families whose ids moved override it). */
	public int mapParameterId(int fileVersion, int firmwareVersion, int id)
	{
		return id;
	}

	/** Connect two parameters; families with internal connections override it. */
	protected boolean connect(Parameter source, Parameter destination) throws Exception
	{
		Device other = destination.device;
		if (other != this && firmware instanceof Firmware1000 && other.firmware instanceof Firmware1000)
		{
			// a network connection: the destination's incoming slot, then this device's outgoing slot sending to it
			int slot = ((Firmware1000) other.firmware).createIncoming(-1, destination.id);
			((Firmware1000) firmware).createOutgoing(source.id, (int) Math.round(100 / getRateUnit()), slot, other.getAddress().getInetAddress());
			// both updaters reread their slot pages and tell the connection lists, as after Firmware1000.downloadProgram
			other.refresh();
			refresh();
			return true;
		}
		FBE engine = getFbe();
		if (engine != null && engine.supports(source) && engine.supports(destination))
		{
			// both are parameters of this device's function block engine
			engine.linkParameters(source, destination);
			return true;
		}
		throw new Exception(Toolbox.getString("ERR_DST_P_NOT_CONN"));
	}

	/** Remove the destination connection at the interface's incoming slot (the firmware then calls clearIncoming). */
	public void removeDestinationConnection(int ref) throws Exception
	{
		Firmware f = requireFirmware();
		if (f instanceof Firmware1000)
		{
			((Firmware1000) f).removeIncoming(ref);
			refresh(); // the updater rereads the slot pages and tells the connection lists, as after connect
		}
		else
		{
			f.selectOutput(ref);
		}
	}

	/** Remove the source connection at the interface's outgoing slot (the firmware then calls clearOutgoing). */
	public void removeSourceConnection(int index) throws Exception
	{
		Firmware f = requireFirmware();
		if (f instanceof Firmware1000)
		{
			((Firmware1000) f).removeOutgoing(index);
			refresh(); // the updater rereads the slot pages and tells the connection lists, as after connect
		}
		else
		{
			f.setSlot(index);
		}
	}

	/** Set the period (ms) of an outgoing connection, in ticks of getRateUnit(). */
	public void setSourceConnectionPeriod(int index, double ms) throws Exception
	{
		Firmware f = requireFirmware();
		int ticks = (int) Math.max(1, Math.min(255, Math.round(ms / getRateUnit())));
		if (f instanceof Firmware1000)
		{
			((Firmware1000) f).setOutgoingRate(index, ticks);
		}
		else
		{
			f.setValueAt(index, ticks);
		}
	}

	private Firmware requireFirmware() throws Exception
	{
		if (firmware == null)
		{
			throw new Exception(getName() + ": no interface");
		}
		return firmware;
	}

	/** The device has setup parameters that can be loaded from the defaults. */
	public boolean hasSetupParms()
	{
		return false;
	}

	/** Load the setup parameters' defaults. */
	public void loadSetupParms() throws Exception
	{
	}

	/** The interface can be reset to its system defaults. */
	public boolean supportsSystemDefaults()
	{
		return firmware != null && firmware.isWritable();
	}

	/** The device holds nothing to clear (phantom without user data). */
	public boolean isTotalClear()
	{
		return getUserData() == null && getFbe() == null;
	}

	/** The function block engine's settings (capabilities) are known. */
	public boolean hasSettings()
	{
		FBE engine = getFbe();
		return engine != null && engine.getSettings() != null;
	}

	/** The function block engine's capability set. */
	public CapabilitySet getSettings()
	{
		FBE engine = getFbe();
		return engine == null ? null : engine.getSettings();
	}

	/** The device has a communications module (a function block engine with its capability set). */
	public boolean hasCommsModule()
	{
		return hasSettings();
	}

	public CommsModule getCommsModule()
	{
		return new CommsModule(getSettings());
	}

	/** The communications module of a device: its features are the capability set's flags. */
	public static class CommsModule
	{
		private final CapabilitySet features;

		public CommsModule(CapabilitySet features)
		{
			this.features = features == null ? CapabilitySet.DEFAULT : features;
		}

		public CapabilitySet getFeatures()
		{
			return features;
		}
	}

	/** URL of the device's default graphics (user data XML), or null. */
	public URL getDefaultGraphicsUrl() throws Exception
	{
		return null;
	}

	/** Load the device's default graphics into its user data (keepProgram: the FBE program stays). */
	public void loadDefaultGraphics(ProgressFrame progress, boolean keepProgram) throws Exception
	{
		UserData ud = getUserData();
		URL url = getDefaultGraphicsUrl();
		if (ud == null || url == null)
		{
			return;
		}
		org.w3c.dom.Document doc = XmlUtilities.load(url, true);
		ud.readXml(doc.getDocumentElement(), 0, null);
		fireEvent(new DEvent(this, EVENT_STATE));
	}

	/** The language string of the key, or the fallback when the language file has none. */
	static String text(String key, String fallback)
	{
		String s = Toolbox.getString(key);
		return s == null ? fallback : s;
	}

	// ====================================================================
	// STATIC HELPERS: BYTES
	// ====================================================================

	public static byte highByte(int value)
	{
		return (byte) (value >> 8);
	}

	public static byte lowByte(int value)
	{
		return (byte) value;
	}

	/** Unsigned big-endian 16-bit value. */
	public static int toInt16(byte high, byte low)
	{
		return ((high & 0xff) << 8) | (low & 0xff);
	}

	/** Unsigned big-endian 24-bit value. */
	public static int toInt24(byte b2, byte b1, byte b0)
	{
		return ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
	}

	/** Bytes as hex text "01 A2 ..". */
	public static String toHex(byte[] data)
	{
		return data == null ? "null" : toHex(data, data.length);
	}

	/** The first length bytes as hex text. */
	public static String toHex(byte[] data, int length)
	{
		if (data == null)
		{
			return "null";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < length && i < data.length; i++)
		{
			if (i > 0)
			{
				buf.append(' ');
			}
			buf.append(toHexByte(data[i]));
		}
		return buf.toString();
	}

	public static String toHexByte(byte b)
	{
		String s = Integer.toHexString(b & 0xff).toUpperCase();
		return s.length() < 2 ? "0" + s : s;
	}

	public static char toPrintableChar(byte b)
	{
		int c = b & 0xff;
		return (c >= 0x20 && c < 0x7f) ? (char) c : '.';
	}

	/** Parse hex bytes separated by blanks or commas. */
	public static byte[] parseBytes(String text)
	{
		return parseBytes(text, 16);
	}

	/** Parse bytes in a radix, separated by blanks or commas. */
	public static byte[] parseBytes(String text, int radix)
	{
		String t = text == null ? "" : text.trim();
		if (t.length() == 0)
		{
			return new byte[0];
		}
		String[] parts = t.split("[\\s,;]+");
		if (parts.length == 1 && radix == 16 && t.length() > 2)
		{
			// contiguous hex digits "0A1B2C"
			String s = t.startsWith("0x") || t.startsWith("0X") ? t.substring(2) : t;
			if (s.length() % 2 == 1)
			{
				s = "0" + s;
			}
			byte[] data = new byte[s.length() / 2];
			for (int i = 0; i < data.length; i++)
			{
				data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
			}
			return data;
		}
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			String p = parts[i];
			if (radix == 16 && (p.startsWith("0x") || p.startsWith("0X")))
			{
				p = p.substring(2);
			}
			data[i] = (byte) Integer.parseInt(p, radix);
		}
		return data;
	}

	// ====================================================================
	// STATIC HELPERS: ADDRESSES
	// ====================================================================

	public static InetAddress toInetAddress(byte b0, byte b1, byte b2, byte b3)
	{
		try
		{
			return InetAddress.getByAddress(new byte[] { b0, b1, b2, b3 });
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The four bytes at offset as an address. */
	public static InetAddress toInetAddress(byte[] data, int offset)
	{
		return toInetAddress(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
	}

	/** An address from its big-endian int. */
	public static InetAddress toInetAddress(int address)
	{
		return toInetAddress((byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address);
	}

	/** An address from a network prefix (big-endian int) and a host number. */
	public static InetAddress toInetAddress(int network, int host)
	{
		return toInetAddress(network | host);
	}

	/** Big-endian int of an IPv4 address (0 for null). */
	public static int addressToInt(InetAddress address)
	{
		if (address == null)
		{
			return 0;
		}
		byte[] b = address.getAddress();
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	private static long addressToLong(Device d)
	{
		DeviceAddress a = d.getAddress();
		InetAddress ia = a == null ? null : a.getInetAddress();
		return ia == null ? Long.MAX_VALUE : (addressToInt(ia) & 0xFFFFFFFFL);
	}

	/** Put the four bytes of an address at offset. */
	public static void putAddress(InetAddress address, byte[] data, int offset)
	{
		byte[] b = address == null ? new byte[4] : address.getAddress();
		System.arraycopy(b, 0, data, offset, 4);
	}

	/** Put a 32-bit routing id (big-endian, like the address E0 00 00 BD in a USB header) at offset. */
	public static void putRoutingId(int id, byte[] data, int offset)
	{
		data[offset] = (byte) (id >>> 24);
		data[offset + 1] = (byte) (id >>> 16);
		data[offset + 2] = (byte) (id >>> 8);
		data[offset + 3] = (byte) id;
	}

	/** "a.b.c.d" of a big-endian int. */
	public static String formatAddress(int address)
	{
		return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "." + ((address >>> 8) & 0xff) + "." + (address & 0xff);
	}

	/** Big-endian int of "a.b.c.d"; throws on bad text. */
	public static int parseAddress(String text) throws Exception
	{
		String[] parts = text.trim().split("\\.");
		if (parts.length != 4)
		{
			throw new Exception("invalid address " + text);
		}
		int result = 0;
		for (int i = 0; i < 4; i++)
		{
			int b = Integer.parseInt(parts[i]);
			if (b < 0 || b > 255)
			{
				throw new Exception("invalid address " + text);
			}
			result = (result << 8) | b;
		}
		return result;
	}

	/** The 24-bit device id as the last three bytes of its MAC address, "12:34:56". */
	public static String formatMacAddress(int id)
	{
		return toHexByte((byte) (id >> 16)) + ":" + toHexByte((byte) (id >> 8)) + ":" + toHexByte((byte) id);
	}

	/** Inverse of formatMacAddress: the 24-bit id of "12:34:56" (also full MAC addresses, and plain hex). */
	public static int parseMacAddress(String text) throws Exception
	{
		String s = text.trim().replace(":", "").replace("-", "").replace(" ", "");
		if (s.length() == 0 || s.length() > 12)
		{
			throw new Exception("invalid MAC address " + text);
		}
		long value = Long.parseLong(s, 16);
		return (int) (value & 0xFFFFFF);
	}

	/** True for a valid (contiguous) subnet mask. */
	public static boolean isValidSubnetMask(int mask)
	{
		int inverted = ~mask;
		return mask != 0 && (inverted & (inverted + 1)) == 0;
	}

	public static boolean isLoopback(InetAddress address)
	{
		return address != null && address.isLoopbackAddress();
	}

	/** Network and broadcast addresses of a /24, multicast and 0.x are reserved. */
	public static boolean isReservedAddress(InetAddress address)
	{
		if (address == null)
		{
			return true;
		}
		int a = addressToInt(address);
		int last = a & 0xff;
		int first = (a >>> 24) & 0xff;
		return first == 0 || first >= 224 || last == 0 || last == 255;
	}

	/** True if a device in the directory uses the address, or a host answers on it. */
	public static boolean isAddressInUse(InetAddress address)
	{
		if (address == null)
		{
			return false;
		}
		if (DeviceDirectory.containsDevice(new DeviceAddress.AddressKey(address)))
		{
			return true;
		}
		try
		{
			return address.isReachable(250);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Apply new IP settings: check them; with the flag, log them. */
	public static void applyIpSettings(Firmware.IpSettings settings, boolean log) throws Exception
	{
		settings.validate();
		if (log)
		{
			Toolbox.logInfo("IP settings: " + settings);
		}
	}

	// ====================================================================
	// NESTED TYPES
	// ====================================================================

	/** Access to the registered parameter table. */
	public class ParameterStore
	{
		public Parameter.ParameterIndex getIndex()
		{
			return parameterIndex;
		}

		public Parameter getParameter(int id)
		{
			return Device.this.getParameter(id);
		}
	}

	/**
	 * Kind of device (family, serial kind, or model chooser); compared with ==.
	 */
	public static class Type
	{
		private static final List ALL = new ArrayList();

		public static final Type NONE = new Type(0, "TYPE_NONE");
		public static final Type STANDALONE = new Type(1, "TYPE_STANDALONE");
		public static final Type E = new Type(2, "TYPE_E");
		public static final Type PL = new Type(3, "TYPE_PL");
		public static final Type DWM4_S = new Type(6, "TYPE_DWM4_S");
		public static final Type ODP = new Type(7, "TYPE_ODP");
		public static final Type YF7 = new Type(8, "TYPE_YF7");
		public static final Type M5 = new Type(0x0A, "TYPE_M5S");
		public static final Type M5M = new Type(0x0B, "TYPE_M5M");
		public static final Type ODP2 = new Type(0x0C, "TYPE_ODP2");
		public static final Type ODE2 = new Type(0x0D, "TYPE_ODE2");
		public static final Type ODV2 = new Type(0x0E, "TYPE_ODV2");
		public static final Type JL = new Type(0x0F, "TYPE_JL");

		// standalone variants of the phantom dialog
		public static final Type STANDALONE_SMARTY = new Type(1, "TYPE_STANDALONE_SMARTY", false);
		public static final Type STANDALONE_SPEEDY = new Type(1, "TYPE_STANDALONE_SPEEDY", false);

		// serial discovery kinds
		public static final Type SERIAL = new Type(-1, "TYPE_SERIAL", false);
		public static final Type DRIVE = new Type(-1, "TYPE_DRIVE", false);
		public static final Type MODEM = new Type(-1, "TYPE_MODEM", false);
		public static final Type BRIDGE = new Type(-1, "TYPE_BRIDGE", false);
		public static final Type USB_SERIAL = new Type(-1, "TYPE_USB_SERIAL", false);
		public static final Type OTHER = new Type(-1, "TYPE_OTHER", false);

		private final int id;
		private final String nameKey;

		private Type(int id, String nameKey)
		{
			this(id, nameKey, true);
		}

		private Type(int id, String nameKey, boolean coded)
		{
			this.id = id;
			this.nameKey = nameKey;
			if (coded)
			{
				ALL.add(this);
			}
		}

		/** The type code the device reports. */
		public int getId()
		{
			return id;
		}

		public String getDisplayName()
		{
			return text(nameKey, nameKey.substring(nameKey.indexOf('_') + 1));
		}

		public String toString()
		{
			return getDisplayName();
		}

		/** The family type of a reported type code (NONE if unknown). */
		public static Type fromCode(int code)
		{
			for (Iterator it = ALL.iterator(); it.hasNext();)
			{
				Type t = (Type) it.next();
				if (t.id == code)
				{
					return t;
				}
			}
			return NONE;
		}

		/** The models of the family (empty if it has no model table). */
		public Model[] getModels()
		{
			if (this == E) return DeviceE.getModels();
			if (this == YF7) return DeviceYaskawaF7.getModels();
			if (this == JL) return DeviceJL.getModels();
			if (this == ODE2) return DeviceODE2.getModels();
			if (this == ODP) return DeviceODP.getUsModels();
			return new Model[0];
		}

		/** Software versions a phantom of the family can have, for a firmware or model id. */
		public SoftwareVersion[] getSoftwareVersions(int id)
		{
			if (this == E) return DeviceE.getSoftwareVersionsForPhantoms(id);
			if (this == PL) return DevicePL.getSoftwareVersionsForPhantoms(id);
			if (this == JL) return DeviceJL.getSoftwareVersionsForPhantoms(id);
			if (this == DWM4_S) return DeviceM4S.getSoftwareVersionsForPhantoms(id);
			if (this == M5) return DeviceM5S.getSoftwareVersionsForPhantoms(id);
			if (this == M5M) return DeviceM5m.getSoftwareVersionsForPhantoms(id);
			if (this == ODP) return DeviceODP.getSoftwareVersionsForPhantoms(id);
			if (this == ODP2) return DeviceODP2.getSoftwareVersionsForPhantoms(id);
			if (this == ODE2) return DeviceODE2.getSoftwareVersionsForPhantoms(id);
			if (this == ODV2) return DeviceODV2.getSoftwareVersionsForPhantoms(id);
			if (this == YF7) return DeviceYaskawaF7.getSoftwareVersionsForPhantoms(id);
			return new SoftwareVersion[] { SoftwareVersion.NONE };
		}

		/** Build the family device for an identified unit. */
		Device create(Factory factory) throws Exception
		{
			if (this == E) return DeviceE.create(factory);
			if (this == PL) return DevicePL.create(factory);
			if (this == JL) return DeviceJL.create(factory);
			if (this == DWM4_S) return DeviceM4S.create(factory);
			if (this == M5) return DeviceM5S.create(factory);
			if (this == M5M) return DeviceM5m.create(factory);
			if (this == ODP) return DeviceODP.create(factory);
			if (this == ODP2) return DeviceODP2.create(factory);
			if (this == ODE2) return DeviceODE2.create(factory);
			if (this == ODV2) return DeviceODV2.create(factory);
			if (this == YF7) return DeviceYaskawaF7.create(factory);
			return new GenericDevice(factory.getAddress(), this, factory.getFirmwareVersion(), Model.NONE, false);
		}

		/** Build a phantom (offline) device of the family. */
		Device createPhantom(DeviceAddress address, Model model, SoftwareVersion version, int firmwareVersion) throws Exception
		{
			if (this == E) return DeviceE.createPhantom(address, model, version, firmwareVersion);
			if (this == PL) return DevicePL.createPhantom(address, model, version, firmwareVersion);
			if (this == JL) return DeviceJL.createPhantom(address, model, version, firmwareVersion);
			if (this == DWM4_S) return DeviceM4S.createPhantom(address, model, version, firmwareVersion);
			if (this == M5) return DeviceM5S.createPhantom(address, model, version, firmwareVersion);
			if (this == M5M) return DeviceM5m.createPhantom(address, model, version, firmwareVersion);
			if (this == ODP) return DeviceODP.createPhantom(address, model, version, firmwareVersion);
			if (this == ODP2) return DeviceODP2.createPhantom(address, model, version, firmwareVersion);
			if (this == ODE2) return DeviceODE2.createPhantom(address, model, version, firmwareVersion);
			if (this == ODV2) return DeviceODV2.createPhantom(address, model, version, firmwareVersion);
			if (this == YF7) return DeviceYaskawaF7.createPhantom(address, model, version, firmwareVersion);
			return new GenericDevice(address, this, firmwareVersion, model, true);
		}
	}

	/**
	 * A model of a family: id (the code the drive reports), code (the model's name),
	 * frame size and the capability set of the network interface.
	 */
	public static class Model
	{
		public static final Model UNKNOWN = new Model(-1, "?");
		public static final Model NONE = new Model(0, "");
		public static final Model UNIDENTIFIED = new Model(-2, "?");
		public static final Model UNDETERMINED = new Model(-3, "?");
		public static final Model STANDARD = new Model(0, "");

		public int id;
		public String code;
		public int frame;
		public CapabilitySet attributes;

		public Model(int id, String code)
		{
			this(id, code, 0, null);
		}

		public Model(int id, String code, int frame)
		{
			this(id, code, frame, null);
		}

		public Model(int id, String code, int frame, CapabilitySet attributes)
		{
			this.id = id;
			this.code = code;
			this.frame = frame;
			this.attributes = attributes;
		}

		/** Copy, so that the capabilities can be set on the copy. */
		public Model(Model model)
		{
			this(model.id, model.code, model.frame, model.attributes);
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return code;
		}

		public int getFrame()
		{
			return frame;
		}

		public CapabilitySet getCapabilities()
		{
			return attributes;
		}

		public void setCapabilities(CapabilitySet capabilities)
		{
			this.attributes = capabilities;
		}

		public String toString()
		{
			return code;
		}
	}

	/** A model entry of a family's table. */
	public static class DeviceDefinition extends Model
	{
		public DeviceDefinition(int id, String code)
		{
			super(id, code);
		}

		public DeviceDefinition(int id, String code, int frame)
		{
			super(id, code, frame);
		}

		public DeviceDefinition(int id, String code, int frame, CapabilitySet attributes)
		{
			super(id, code, frame, attributes);
		}
	}

	/** A software version of a family: its number and its display name. */
	public static class SoftwareVersion
	{
		public static final SoftwareVersion UNKNOWN = new SoftwareVersion(-1, "?");
		public static final SoftwareVersion UNDETERMINED = new SoftwareVersion(-2, "?");
		public static final SoftwareVersion UNRESOLVED = new SoftwareVersion(-3, "?");
		public static final SoftwareVersion UNRECOGNIZED = new SoftwareVersion(-4, "?");
		public static final SoftwareVersion UNSUPPORTED = new SoftwareVersion(-5, "?");
		public static final SoftwareVersion NONE = new SoftwareVersion(0, "");
		public static final SoftwareVersion DEFAULT = new SoftwareVersion(0, "");
		public static final SoftwareVersion CURRENT = new SoftwareVersion(Integer.MAX_VALUE, "");

		public final int number;
		public final String name;

		public SoftwareVersion(int number, String name)
		{
			this.number = number;
			this.name = name;
		}

		public int getNumber()
		{
			return number;
		}

		public String toString()
		{
			return name;
		}
	}

	/** An entry of a device's menu. */
	public static class MenuEntry
	{
		public final String label;

		public MenuEntry(String label)
		{
			this.label = label;
		}

		public String toString()
		{
			return label;
		}
	}

	/** A menu entry that opens a template (.dvg resource). */
	public static class TemplateMenuEntry extends MenuEntry
	{
		public final String resource;

		public TemplateMenuEntry(String label, String resource)
		{
			super(label);
			this.resource = resource;
		}
	}

	/** A device of a type without a family class (standalone module, unknown type). */
	public static class GenericDevice extends Device
	{
		private final Model model;
		private final boolean phantom;

		GenericDevice(DeviceAddress address, Type type, int firmwareVersion, Model model, boolean phantom) throws Exception
		{
			super(address, type);
			this.model = model == null ? Model.NONE : model;
			this.phantom = phantom;
			setFirmware(phantom ? Firmware.openFirmware(this, firmwareVersion, this.model)
								: Firmware.createFirmware(this, firmwareVersion, this.model));
			initialize();
		}

		public Model getModel()
		{
			return model;
		}

		public boolean isVirtual()
		{
			return phantom;
		}
	}

	/**
	 * Stands in the directory for a unit found at an address until it is identified:
	 * reads its type code and firmware version, then builds the family device
	 * (Type.create) and puts it in the directory in its place.
	 */
	public static class Factory extends Device
	{
		private int firmwareVersion = -1;
		private int typeCode = -1;

		public Factory(DeviceAddress address)
		{
			super(address, Type.NONE);
			startIdentification();
		}

		/** Re-probe the unit of a device (its version or model changed). */
		public Factory(Device device)
		{
			this(device.getAddress());
		}

		/** Create a phantom device and add it to the directory. */
		public static Device create(Type type, DeviceAddress address, Model model, SoftwareVersion version, int firmwareVersion) throws Exception
		{
			if (version == null)
			{
				SoftwareVersion[] versions = type.getSoftwareVersions(firmwareVersion);
				version = versions.length > 0 ? versions[versions.length - 1] : SoftwareVersion.NONE;
			}
			Device device = type.createPhantom(address, model, version, firmwareVersion);
			if (DeviceDirectory.containsDevice(address))
			{
				DeviceDirectory.updateDevice(device);
			}
			else
			{
				DeviceDirectory.addDevice(device);
			}
			return device;
		}

		private void startIdentification()
		{
			Thread t = new Thread("identify " + getAddress())
			{
				public void run()
				{
					identify();
				}
			};
			t.setDaemon(true);
			t.start();
		}

		private static final long RETRY_MS = 5000;

		/**
		 * Identify the unit and put the family device in the directory in this placeholder's place.
		 * While the unit does not answer, retry as long as this placeholder stands in the directory.
		 */
		private void identify()
		{
			waitUntilListed();
			while (true)
			{
				try
				{
					final Device device = Type.fromCode(readTypeCode()).create(this);
					if (device != null)
					{
						DeviceDirectory.updateDevice(device);
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								FrameManager.getInstance().notifyDeviceChanged(device);
							}
						});
					}
					return;
				}
				catch (Exception e)
				{
					Toolbox.logFine("identification of " + getAddress() + " failed: " + e);
					setActive(false, e.getMessage());
				}
				try
				{
					Thread.sleep(RETRY_MS);
				}
				catch (InterruptedException e)
				{
					return;
				}
				if (DeviceDirectory.getDevice(getAddress()) != this)
				{
					return;
				}
				firmwareVersion = -1;
				typeCode = -1;
			}
		}

		/** The directory puts a new placeholder in its map right after constructing it: wait for that (1 s at most). */
		private void waitUntilListed()
		{
			for (int i = 0; i < 20 && DeviceDirectory.getDevice(getAddress()) == null; i++)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}

		/** The device type code: 0x81 frame [4]=2 [5]=0x82, reply [5]=0x83 [6]=type. */
		public int readTypeCode() throws Exception
		{
			if (typeCode < 0)
			{
				byte[] request = new byte[16];
				request[3] = (byte) 0x81;
				request[4] = 2;
				request[5] = (byte) 0x82;
				byte[] reply = transactRetry(request);
				if (reply[5] != (byte) 0x83)
				{
					throw new Exception("unexpected type reply " + toHex(reply));
				}
				typeCode = reply[6] & 0xff;
			}
			return typeCode;
		}

		/** The interface firmware version: 0x82 frame CMD 2, reply [4]=3 [5..6]=version. */
		public int getFirmwareVersion()
		{
			if (firmwareVersion < 0)
			{
				try
				{
					byte[] request = new byte[16];
					request[3] = (byte) 0x82;
					request[4] = Firmware.CMD_2;
					byte[] reply = transactRetry(request);
					if (reply[4] != Firmware.CMD_2 + 1)
					{
						throw new Exception("unexpected version reply " + toHex(reply));
					}
					firmwareVersion = toInt16(reply[5], reply[6]);
				}
				catch (Exception e)
				{
					Toolbox.logFine(getAddress() + ": no firmware version: " + e);
					firmwareVersion = 0;
				}
			}
			return firmwareVersion;
		}

		private byte[] transactRetry(byte[] request) throws Exception
		{
			for (int i = 0; i < 3; i++)
			{
				byte[] reply = transact((byte[]) request.clone());
				if (reply != null)
				{
					return reply;
				}
			}
			throw new Exception(getAddress() + ": no reply");
		}

		public String getName()
		{
			return getDisplayName();
		}

		public boolean isReady()
		{
			return false;
		}
	}
}
