package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.CreatePhantomDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Serial (RS-232/RS-485) access through jSerialComm: the port class (Connection), a Modbus RTU
 * session on top of it, the address of a serial-attached device (SPAddress) and the option
 * panels CreatePhantomDialog shows for the serial drive families.
 */
public final class SerialPort
{
	public static final int DEFAULT_BAUD = 19200;
	public static final int DEFAULT_NODE = 1;

	/** Every Connection opened and not yet closed; shutdown closes them. */
	private static final List open = new ArrayList();

	private SerialPort()
	{
	}

	/** Start of the serial subsystem: loads the native part of jSerialComm and logs the ports seen. */
	public static void init()
	{
		try
		{
			com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
			StringBuffer sb = new StringBuffer("serial ports:");
			for (int i = 0; i < ports.length; i++)
			{
				sb.append(' ').append(ports[i].getSystemPortName());
			}
			Toolbox.logFine(sb.toString());
		}
		catch (Throwable ex)
		{
			// no native serial support on this platform: the serial items simply find no port
			Toolbox.logFine("serial ports unavailable: " + ex);
		}
	}

	/** Close every port still open. */
	public static void shutdown()
	{
		List copy;
		synchronized (open)
		{
			copy = new ArrayList(open);
		}
		for (Iterator i = copy.iterator(); i.hasNext();)
		{
			((Connection) i.next()).close();
		}
	}

	/** The system names of the serial ports present. */
	public static String[] getPortNames()
	{
		try
		{
			com.fazecast.jSerialComm.SerialPort[] ports = com.fazecast.jSerialComm.SerialPort.getCommPorts();
			String[] names = new String[ports.length];
			for (int i = 0; i < ports.length; i++)
			{
				names[i] = ports[i].getSystemPortName();
			}
			return names;
		}
		catch (Throwable ex)
		{
			return new String[0];
		}
	}

	/** The Modbus RTU CRC-16 (polynomial 0xA001, start 0xFFFF) of count bytes. */
	public static int crc16(byte[] data, int offset, int count)
	{
		int crc = 0xFFFF;
		for (int i = offset; i < offset + count; i++)
		{
			crc ^= data[i] & 0xff;
			for (int b = 0; b < 8; b++)
			{
				if ((crc & 1) != 0)
				{
					crc = (crc >>> 1) ^ 0xA001;
				}
				else
				{
					crc >>>= 1;
				}
			}
		}
		return crc;
	}

	/**
	 * True when the last two of the first length bytes hold the Modbus RTU CRC (low byte first)
	 * of the bytes before them.
	 */
	public static boolean crcOk(byte[] frame, int length)
	{
		if (length < 3 || length > frame.length)
		{
			return false;
		}
		int crc = crc16(frame, 0, length - 2);
		return (frame[length - 2] & 0xff) == (crc & 0xff) && (frame[length - 1] & 0xff) == (crc >>> 8);
	}

	/** Append the CRC to the first length bytes of frame (which must have two bytes more). */
	public static void putCrc(byte[] frame, int length)
	{
		int crc = crc16(frame, 0, length);
		frame[length] = (byte) crc;
		frame[length + 1] = (byte) (crc >>> 8);
	}

	// ==================== The port ====================

	/**
	 * An open serial port. nodeId is the Modbus node (first byte of every frame) the sniffers
	 * sync on and the session addresses.
	 */
	public static class Connection
	{
		public final String portName;
		public final int baudRate;
		public int nodeId;
		private com.fazecast.jSerialComm.SerialPort port;
		private int readTimeout = 1000;

		public Connection(String portName, int baudRate, int nodeId) throws Exception
		{
			this.portName = portName;
			this.baudRate = baudRate;
			this.nodeId = nodeId;
			port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
			port.setComPortParameters(baudRate, 8, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
				com.fazecast.jSerialComm.SerialPort.NO_PARITY);
			if (!port.openPort())
			{
				throw new Exception("unable to open serial port " + portName);
			}
			setReadTimeout(readTimeout);
			synchronized (open)
			{
				open.add(this);
			}
		}

		/** Reads wait at most this long (ms) for the bytes asked for. */
		public void setReadTimeout(int ms)
		{
			readTimeout = ms;
			port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, ms, 0);
		}

		public int getReadTimeout()
		{
			return readTimeout;
		}

		/** Read what arrives within the timeout, up to buffer.length bytes; 0 when nothing came. */
		public int read(byte[] buffer) throws Exception
		{
			port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, readTimeout, 0);
			try
			{
				return check(port.readBytes(buffer, buffer.length));
			}
			finally
			{
				port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, readTimeout, 0);
			}
		}

		/** Read count bytes into buffer at offset, waiting at most the timeout; returns the number read (0 on timeout). */
		public int read(byte[] buffer, int offset, int count) throws Exception
		{
			return check(port.readBytes(buffer, count, offset));
		}

		public void write(byte[] data, int offset, int count) throws Exception
		{
			byte[] out = data;
			if (offset != 0)
			{
				out = new byte[count];
				System.arraycopy(data, offset, out, 0, count);
			}
			if (port.writeBytes(out, count) != count)
			{
				throw new Exception("serial write failed on " + portName);
			}
		}

		public void write(byte[] data) throws Exception
		{
			write(data, 0, data.length);
		}

		/** Drop whatever is waiting in the input buffer. */
		public void flushInput()
		{
			int n = port.bytesAvailable();
			if (n > 0)
			{
				port.readBytes(new byte[n], n);
			}
		}

		public boolean isOpen()
		{
			return port.isOpen();
		}

		public void close()
		{
			port.closePort();
			synchronized (open)
			{
				open.remove(this);
			}
		}

		private int check(int n) throws Exception
		{
			if (n < 0)
			{
				throw new Exception("serial read failed on " + portName);
			}
			return n;
		}

		public String toString()
		{
			return portName + " " + baudRate + " node " + nodeId;
		}
	}

	// ==================== Device frames ====================

	/** port name -> the Connection that carries device frames (one per port, opened on first use) */
	private static final java.util.Map links = new java.util.HashMap();

	/**
	 * Send a device frame (the bytes of a UDP datagram) over the port of the address. A reader
	 * thread per port hands every frame that comes back to the Daemon, as from that address.
	 */
	static void send(byte[] frame, final SPAddress address) throws Exception
	{
		Connection link;
		synchronized (links)
		{
			link = (Connection) links.get(address.getPortName());
			if (link == null || !link.isOpen())
			{
				final Connection c = new Connection(address.getPortName(), DEFAULT_BAUD, address.getNodeId());
				c.setReadTimeout(100);
				Thread reader = new Thread("serial " + c.portName)
				{
					public void run()
					{
						byte[] buffer = new byte[2048];
						while (c.isOpen())
						{
							try
							{
								int n = c.read(buffer);
								if (n >= 4)
								{
									byte[] reply = new byte[n];
									System.arraycopy(buffer, 0, reply, 0, n);
									Daemon.dispatch(reply, address, 0);
								}
							}
							catch (Exception ex)
							{
								Toolbox.logFine("serial read on " + c.portName + ": " + ex.getMessage());
								c.close();
							}
						}
					}
				};
				reader.setDaemon(true);
				reader.start();
				links.put(address.getPortName(), c);
				link = c;
			}
		}
		link.write(frame);
	}

	// ==================== Modbus RTU ====================

	/** A Modbus RTU master talking to one node over a Connection. */
	public static class ModbusSession
	{
		private final Connection connection;
		private final int nodeId;

		public ModbusSession(Connection connection)
		{
			this.connection = connection;
			this.nodeId = connection.nodeId;
		}

		public ModbusSession(String portName, int baudRate, int nodeId) throws Exception
		{
			this(new Connection(portName, baudRate, nodeId));
		}

		/**
		 * Send function code fc with its data (address, count/value...; the node and CRC are added)
		 * and return the reply as hex text, or a text naming the exception or the fault.
		 */
		public synchronized String sendRequest(int fc, byte[] data) throws Exception
		{
			byte[] frame = new byte[data.length + 4];
			frame[0] = (byte) nodeId;
			frame[1] = (byte) fc;
			System.arraycopy(data, 0, frame, 2, data.length);
			putCrc(frame, data.length + 2);
			connection.flushInput();
			connection.write(frame);

			byte[] reply = new byte[260];
			if (connection.read(reply, 0, 3) < 3)
			{
				return "timeout (no reply)";
			}
			int length;
			if ((reply[1] & 0x80) != 0)
			{
				length = 5;  // node, fc|0x80, exception code, CRC
			}
			else if (fc == 1 || fc == 2 || fc == 3 || fc == 4)
			{
				length = 5 + (reply[2] & 0xff);
			}
			else
			{
				length = 8;  // echo of address and value/count
			}
			if (length > 3 && connection.read(reply, 3, length - 3) < length - 3)
			{
				return "timeout (short reply) " + Device.toHex(copy(reply, 3));
			}
			String hex = Device.toHex(copy(reply, length));
			if (!crcOk(reply, length))
			{
				return "bad CRC " + hex;
			}
			if ((reply[1] & 0x80) != 0)
			{
				return "exception " + (reply[2] & 0xff) + " " + hex;
			}
			return hex;
		}

		public void close()
		{
			connection.close();
		}

		private static byte[] copy(byte[] b, int n)
		{
			byte[] out = new byte[n];
			System.arraycopy(b, 0, out, 0, n);
			return out;
		}
	}

	// ==================== Address ====================

	/** The address of a device reached through a serial port: "port" or "port#node". */
	public static class SPAddress extends DeviceAddress
	{
		private final String address;

		public SPAddress(String address)
		{
			this.address = address;
		}

		public String getAddress()
		{
			return address;
		}

		public String getPortName()
		{
			int i = address.indexOf('#');
			return i < 0 ? address : address.substring(0, i);
		}

		public int getNodeId()
		{
			int i = address.indexOf('#');
			return i < 0 ? DEFAULT_NODE : Integer.parseInt(address.substring(i + 1));
		}

		public boolean equals(Object o)
		{
			return (o instanceof SPAddress) && ((SPAddress) o).address.equals(address);
		}

		public int hashCode()
		{
			return address.hashCode() + 17;
		}

		public String toString()
		{
			return "(serial)" + address;
		}
	}

	// ==================== Phantom option panels ====================

	/**
	 * The options of a phantom device on a serial port: port, node and software version;
	 * createDevices adds the phantom through Device.Factory.create.
	 */
	public static class SerialPhantomPanel extends CreatePhantomDialog.PhantomPanel
	{
		private final Device.Type type;
		private JComboBox portBox;
		private JTextField nodeField;
		private JComboBox versionBox;

		public SerialPhantomPanel(CreatePhantomDialog owner, Device.Type type)
		{
			super(owner);
			this.type = type;

			portBox = new JComboBox(getPortNames());
			portBox.setEditable(true);
			nodeField = new JTextField(Integer.toString(DEFAULT_NODE), 4);
			versionBox = new JComboBox(type.getSoftwareVersions(0x100));
			if (versionBox.getItemCount() > 0)
			{
				versionBox.setSelectedIndex(versionBox.getItemCount() - 1);
			}

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(2, 5, 2, 5);
			c.anchor = GridBagConstraints.EAST;
			c.gridx = 0;
			c.gridy = 0;
			add(new JLabel(Toolbox.getString("LABEL_VERSION")), c);
			c.gridy = 1;
			add(new JLabel("Port"), c);
			c.gridy = 2;
			add(new JLabel("Node"), c);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 1;
			c.gridy = 0;
			add(versionBox, c);
			c.gridy = 1;
			add(portBox, c);
			c.gridy = 2;
			add(nodeField, c);
		}

		public boolean refresh()
		{
			try
			{
				int node = Integer.parseInt(nodeField.getText().trim());
				return node >= 1 && node <= 247 && portBox.getSelectedItem() != null;
			}
			catch (NumberFormatException ex)
			{
				return false;
			}
		}

		protected boolean createDevices() throws Exception
		{
			String port = String.valueOf(portBox.getSelectedItem()).trim();
			int node = Integer.parseInt(nodeField.getText().trim());
			Device.SoftwareVersion version = (Device.SoftwareVersion) versionBox.getSelectedItem();
			Device.Factory.create(type, new SPAddress(port + "#" + node), Device.Model.STANDARD, version, 0x100);
			return true;
		}
	}

	public static class Pl
	{
		public static class SerialPlPanel extends SerialPhantomPanel
		{
			public SerialPlPanel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.PL);
			}
		}
	}

	public static class Jl
	{
		public static class SerialJlPanel extends SerialPhantomPanel
		{
			public SerialJlPanel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.JL);
			}
		}
	}

	public static class E
	{
		public static class SerialEPanel extends SerialPhantomPanel
		{
			public SerialEPanel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.E);
			}
		}
	}

	public static class Odp
	{
		public static class SerialOdpPanel extends SerialPhantomPanel
		{
			public SerialOdpPanel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.ODP);
			}
		}
	}

	public static class Odp2
	{
		public static class SerialOdp2Panel extends SerialPhantomPanel
		{
			public SerialOdp2Panel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.ODP2);
			}
		}
	}

	public static class Ode2
	{
		public static class SerialOde2Panel extends SerialPhantomPanel
		{
			public SerialOde2Panel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.ODE2);
			}
		}
	}

	public static class Odv2
	{
		public static class SerialOdv2Panel extends SerialPhantomPanel
		{
			public SerialOdv2Panel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.ODV2);
			}
		}
	}

	public static class YaskawaF7
	{
		public static class SerialYf7Panel extends SerialPhantomPanel
		{
			public SerialYf7Panel(CreatePhantomDialog owner)
			{
				super(owner, Device.Type.YF7);
			}
		}
	}
}
