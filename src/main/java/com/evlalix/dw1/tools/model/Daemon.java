package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The UDP engine: one socket on the drive.web port (48556) shared by every device, agent and
 * debug window of the program.
 *
 * Bytes 0..2 of every frame carry a 24-bit id that the device echoes in its reply: ids below
 * 65536 name one pending request (a DeviceListener), ids from 65536 up name an agent (a
 * DaemonListener such as a DeviceDiscovery or a debug window) that gets every reply sent to it.
 * The same ids route the replies that come in through USBPort.
 *
 * The multicast group and the broadcast address come from Toolbox.prefs
 * ("daemon-group-address", "daemon-broadcast-address"), the protocol's own by default, so that
 * runs and tests can point them at this machine.
 */
public final class Daemon
{
	// ==================== Interfaces ====================

	/** Receives the reply to a request sent with sendAsync; the id is the request's sequence id. */
	public interface Listener
	{
		public void onFrameReceived(int sequence, byte[] frame);
	}

	/** Receives every frame addressed to an agent, with the address and port it came from. */
	public interface DaemonListener
	{
		public void onPacketReceived(DeviceAddress source, int port, byte[] frame);
	}

	/** Receives the frame whose bytes 0..2 carry its id (below 65536). */
	public interface DeviceListener
	{
		public void receive(int id, byte[] frame);
	}

	/** Synchronous request/reply on the multicast group, addressed by serial number inside the frame. */
	public static class Multicast
	{
		public byte[] send(byte[] frame) throws Exception
		{
			return transact(frame, GROUP_ADDRESS, PORT);
		}
	}

	// ==================== Constants ====================

	/** The drive.web UDP port. */
	public static final int PORT = 48556;

	/** The protocol's multicast group and broadcast address, used when no setting names others. */
	public static final String DEFAULT_GROUP = "224.0.0.189";
	public static final String DEFAULT_BROADCAST = "255.255.255.255";

	/** The address that stands for "no address" (0.0.0.0). */
	public static final InetAddress NO_ADDRESS = toAddress("0.0.0.0", null);

	public static final InetAddress GROUP_ADDRESS =
		toAddress(Toolbox.prefs.get("daemon-group-address", DEFAULT_GROUP), DEFAULT_GROUP);

	public static InetAddress broadcastAddress =
		toAddress(Toolbox.prefs.get("daemon-broadcast-address", DEFAULT_BROADCAST), DEFAULT_BROADCAST);

	public static final Multicast multicast = new Multicast();

	private static final int FIRST_AGENT_ID = 0x10000;
	private static final int MAX_ID = 0xFFFFFF;
	private static final int MAX_FRAME = 2048;

	// ==================== Variables ====================

	private static final Object lock = new Object();

	/** Runs the listeners' callbacks, in the order the frames came. */
	private static final ExecutorService dispatcher = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r, "Daemon dispatcher");
			t.setDaemon(true);
			return t;
		}
	});
	private static MulticastSocket socket = null;
	private static Thread reader = null;

	private static int nextSequence = 1;
	private static int nextAgent = FIRST_AGENT_ID;

	/** id (below 65536) -> DeviceListener waiting for that request's reply */
	private static final Map pending = new HashMap();
	/** id (65536 and up) -> DaemonListener */
	private static final Map agents = new HashMap();
	/** DaemonListener -> Integer id */
	private static final Map agentIds = new HashMap();

	private Daemon()
	{
	}

	// ==================== Public Static Methods ====================

	/** Send a frame as it stands (no id is filled in) to the device port of the address. */
	public static void send(byte[] data, InetAddress address) throws Exception
	{
		sendPacket(data, address, PORT);
	}

	/**
	 * Send a frame to a device on behalf of an agent: the agent's id is put in bytes 0..2 and
	 * every reply goes to listener.onPacketReceived.
	 */
	public static void send(byte[] data, DeviceAddress address, DaemonListener listener) throws Exception
	{
		if (listener != null)
		{
			putId(data, getAgentId(listener));
		}
		sendTo(data, address);
	}

	/**
	 * Send a request to a device and wait for its reply (bytes 0..2 match).
	 *
	 * @return the reply, or null when none came within the timeout ("daemon-timeout", ms)
	 */
	public static byte[] transact(byte[] data, DeviceAddress address) throws Exception
	{
		Waiter w = new Waiter();
		int id = register(w);
		try
		{
			putId(data, id);
			sendTo(data, address);
			return w.await(getTimeout());
		}
		finally
		{
			unregister(id);
		}
	}

	/** Same as transact(byte[], DeviceAddress), to an internet address and port. */
	public static byte[] transact(byte[] data, InetAddress address, int port) throws Exception
	{
		Waiter w = new Waiter();
		int id = register(w);
		try
		{
			putId(data, id);
			sendPacket(data, address, port);
			return w.await(getTimeout());
		}
		finally
		{
			unregister(id);
		}
	}

	/**
	 * Send a request without waiting: the reply goes to listener.onFrameReceived.
	 *
	 * @return the request's sequence id (bytes 0..2 of the frame)
	 */
	public static int sendAsync(byte[] data, DeviceAddress address, final Listener listener) throws Exception
	{
		DeviceListener once = new DeviceListener()
		{
			public void receive(int id, byte[] frame)
			{
				unregister(id);
				if (listener != null)
				{
					listener.onFrameReceived(id, frame);
				}
			}
		};
		int id = register(once);
		putId(data, id);
		try
		{
			sendTo(data, address);
		}
		catch (Exception ex)
		{
			unregister(id);
			throw ex;
		}
		dropLater(id, getTimeout() * 4);
		return id;
	}

	/** The listener waiting for the reply with this id, or null. */
	public static DeviceListener getDeviceListener(int id)
	{
		synchronized (lock)
		{
			return (DeviceListener) pending.get(Integer.valueOf(id));
		}
	}

	/** The agent with this id, or null. */
	public static DaemonListener getDaemonListener(int id)
	{
		synchronized (lock)
		{
			return (DaemonListener) agents.get(Integer.valueOf(id));
		}
	}

	/** The id of an agent (a DeviceDiscovery, a debug window), given on first use and kept. */
	public static int getAgentId(DaemonListener agent)
	{
		synchronized (lock)
		{
			Integer id = (Integer) agentIds.get(agent);
			if (id == null)
			{
				id = Integer.valueOf(nextAgent);
				nextAgent = nextAgent >= MAX_ID ? FIRST_AGENT_ID : nextAgent + 1;
				agentIds.put(agent, id);
				agents.put(id, agent);
			}
			return id.intValue();
		}
	}

	/** Forget an agent; later replies to its id are dropped. */
	public static void removeAgent(DaemonListener agent)
	{
		synchronized (lock)
		{
			Integer id = (Integer) agentIds.remove(agent);
			if (id != null)
			{
				agents.remove(id);
			}
		}
	}

	/**
	 * The frame carried by a message body: the body itself, whose bytes 0..2 are the id and byte 3
	 * the protocol; a body too short to hold them is an error.
	 */
	public static byte[] decodeMessage(byte[] body) throws Exception
	{
		if (body == null || body.length < 4)
		{
			throw new Exception("message too short: " + (body == null ? 0 : body.length) + " bytes");
		}
		byte[] frame = new byte[body.length];
		System.arraycopy(body, 0, frame, 0, body.length);
		return frame;
	}

	/** The 24-bit id in bytes 0..2 of a frame. */
	public static int getId(byte[] frame)
	{
		return ((frame[0] & 0xff) << 16) | ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
	}

	/** Close the socket (a later send opens it again). */
	public static void shutdown()
	{
		synchronized (lock)
		{
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
		}
	}

	// ==================== Private Methods ====================

	private static InetAddress toAddress(String text, String fallback)
	{
		try
		{
			return InetAddress.getByName(text.trim());
		}
		catch (Exception ex)
		{
			Toolbox.logFine("Daemon: bad address setting " + text + ", using " + fallback);
			try
			{
				return fallback == null ? null : InetAddress.getByName(fallback);
			}
			catch (Exception ex2)
			{
				return null;
			}
		}
	}

	private static long getTimeout()
	{
		return Toolbox.prefs.getLong("daemon-timeout", 1000L);
	}

	private static void putId(byte[] data, int id)
	{
		data[0] = (byte) (id >>> 16);
		data[1] = (byte) (id >>> 8);
		data[2] = (byte) id;
	}

	private static int register(DeviceListener listener)
	{
		synchronized (lock)
		{
			// sequence ids stay below the agent range; 0 is left for unsolicited frames
			int id;
			do
			{
				id = nextSequence;
				nextSequence = nextSequence >= FIRST_AGENT_ID - 1 ? 1 : nextSequence + 1;
			}
			while (pending.containsKey(Integer.valueOf(id)));
			pending.put(Integer.valueOf(id), listener);
			return id;
		}
	}

	private static void unregister(int id)
	{
		synchronized (lock)
		{
			pending.remove(Integer.valueOf(id));
		}
	}

	/** An async request nobody answers is forgotten after a while. */
	private static void dropLater(final int id, final long ms)
	{
		Thread t = new Thread("Daemon timeout " + id)
		{
			public void run()
			{
				try
				{
					Thread.sleep(ms);
				}
				catch (InterruptedException ex)
				{
				}
				unregister(id);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void sendTo(byte[] data, DeviceAddress address) throws Exception
	{
		if (address == null)
		{
			throw new Exception("no address to send to");
		}
		if (address.isUsbAddress() || address instanceof USBPort.InetUsbAddress)
		{
			USBPort.sendCommand(data, address);
		}
		else if (address instanceof SerialPort.SPAddress)
		{
			SerialPort.send(data, (SerialPort.SPAddress) address);
		}
		else
		{
			sendPacket(data, address.getInetAddress(), PORT);
		}
	}

	private static void sendPacket(byte[] data, InetAddress address, int port) throws Exception
	{
		if (address == null)
		{
			throw new Exception("no address to send to");
		}
		getSocket().send(new DatagramPacket(data, data.length, address, port));
	}

	/** Open the socket on the drive.web port ("daemon-port"), or on any port when that one is taken. */
	private static MulticastSocket getSocket() throws Exception
	{
		synchronized (lock)
		{
			if (socket == null || socket.isClosed())
			{
				MulticastSocket s;
				try
				{
					s = new MulticastSocket(null);
					s.setReuseAddress(true);
					s.bind(new InetSocketAddress(Toolbox.prefs.getInt("daemon-port", PORT)));
				}
				catch (Exception ex)
				{
					Toolbox.logFine("Daemon: port in use, using any port (" + ex.getMessage() + ")");
					s = new MulticastSocket(0);
				}
				s.setBroadcast(true);
				s.setTimeToLive(Toolbox.prefs.getInt("daemon-ttl", 1));
				socket = s;
				startReader(s);
			}
			return socket;
		}
	}

	private static void startReader(final MulticastSocket s)
	{
		reader = new Thread("Daemon")
		{
			public void run()
			{
				byte[] buffer = new byte[MAX_FRAME];
				while (!s.isClosed())
				{
					try
					{
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						s.receive(packet);
						byte[] frame = new byte[packet.getLength()];
						System.arraycopy(buffer, 0, frame, 0, frame.length);
						dispatch(frame, new DeviceAddress.AddressKey(packet.getAddress()), packet.getPort());
					}
					catch (Exception ex)
					{
						if (!s.isClosed())
						{
							Toolbox.logException(ex);
						}
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * A waiting transact gets its reply on the reader thread; listeners are called one after the
	 * other on the dispatcher thread, so that a listener may itself transact. A window (a debug
	 * tool) gets its frames on the event thread.
	 */
	static void dispatch(final byte[] frame, final DeviceAddress from, final int port)
	{
		if (frame.length < 4)
		{
			return;
		}
		final int id = getId(frame);
		if (id >= FIRST_AGENT_ID)
		{
			final DaemonListener agent = getDaemonListener(id);
			if (agent != null)
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						agent.onPacketReceived(from, port, frame);
					}
				};
				if (agent instanceof java.awt.Window)
				{
					javax.swing.SwingUtilities.invokeLater(r);
				}
				else
				{
					dispatcher.execute(r);
				}
			}
		}
		else
		{
			final DeviceListener l = getDeviceListener(id);
			if (l instanceof Waiter)
			{
				l.receive(id, frame);
			}
			else if (l != null)
			{
				dispatcher.execute(new Runnable()
				{
					public void run()
					{
						l.receive(id, frame);
					}
				});
			}
			else
			{
				Toolbox.logFine("Daemon: dropped frame " + Device.toHex(frame) + " from " + from);
			}
		}
	}

	/** A synchronous request's wait for its reply. */
	private static class Waiter implements DeviceListener
	{
		private byte[] reply = null;

		public synchronized void receive(int id, byte[] frame)
		{
			if (reply == null)
			{
				reply = frame;
				notifyAll();
			}
		}

		synchronized byte[] await(long ms) throws InterruptedException
		{
			long end = System.currentTimeMillis() + ms;
			while (reply == null)
			{
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					break;
				}
				wait(left);
			}
			return reply;
		}
	}
}
