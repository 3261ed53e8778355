package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds drive.web devices on the network and puts each one found into the DeviceDirectory as a
 * Device.Factory, which identifies it.
 *
 * A discovery request is a range read of configuration page 0 (serial number and stored IP
 * settings), sent to the multicast group and the broadcast address, or to one address. Every
 * device that answers is a candidate: when a group or panel-name filter is on, its page 0 is
 * read and the filters decide whether it is added.
 *
 * Each DeviceDiscovery instance is an agent of the Daemon (replies to it carry its agent id).
 */
public class DeviceDiscovery implements Daemon.DaemonListener
{
	/** range read (CMD 34) of page 0 from byte 1, 15 bytes: serial number, IP address, mask, router */
	static final byte[] DISCOVER_REQUEST = { 0, 0, 0, (byte) 0x82, Firmware.CMD_34, 0, 1, 15 };

	private static final int PAGE_SIZE = 256;

	private static final String PREF_ENABLED = "discovery-enabled";
	private static final String PREF_FILTER_GROUP = "discovery-filter-group";
	private static final String PREF_GROUP = "discovery-group";
	private static final String PREF_FILTER_PANEL = "discovery-filter-panel";
	private static final String PREF_PANEL = "discovery-panel";
	private static final String PREF_AND = "discovery-and-mode";
	private static final String PREF_INTERVAL = "discovery-interval";
	private static final String PREF_WINDOW = "discovery-window";

	private static DeviceDiscovery agent = null;
	private static Thread worker = null;
	private static volatile boolean running = false;
	private static volatile long pendingUntil = 0;

	/** addresses that answered and are being checked against the filters */
	private final Set checking = new HashSet();

	// ==================== Settings ====================

	public static boolean isDiscoveryEnabled()
	{
		return Toolbox.prefs.getBoolean(PREF_ENABLED, true);
	}

	public static boolean isFilterGroupEnabled()
	{
		return Toolbox.prefs.getBoolean(PREF_FILTER_GROUP, false);
	}

	public static String getGroupFilter()
	{
		return Toolbox.prefs.get(PREF_GROUP, "");
	}

	public static boolean isFilterPanelEnabled()
	{
		return Toolbox.prefs.getBoolean(PREF_FILTER_PANEL, false);
	}

	public static String getPanelFilter()
	{
		return Toolbox.prefs.get(PREF_PANEL, "");
	}

	/** true: a device must pass both filters; false: either one */
	public static boolean isAndMode()
	{
		return Toolbox.prefs.getBoolean(PREF_AND, true);
	}

	public static void setSettings(boolean enabled, boolean filterGroup, String group,
	                               boolean filterPanel, String panel, boolean andMode)
	{
		Toolbox.prefs.putBoolean(PREF_ENABLED, enabled);
		Toolbox.prefs.putBoolean(PREF_FILTER_GROUP, filterGroup);
		Toolbox.prefs.put(PREF_GROUP, group == null ? "" : group.trim());
		Toolbox.prefs.putBoolean(PREF_FILTER_PANEL, filterPanel);
		Toolbox.prefs.put(PREF_PANEL, panel == null ? "" : panel.trim());
		Toolbox.prefs.putBoolean(PREF_AND, andMode);

		if (enabled && !running)
		{
			start();
		}
		else if (!enabled && running)
		{
			stop();
		}
	}

	/** Whether a device with this group name and panel name passes the filters. */
	public static boolean accepts(String group, String panel)
	{
		boolean useGroup = isFilterGroupEnabled() && getGroupFilter().length() > 0;
		boolean usePanel = isFilterPanelEnabled() && getPanelFilter().length() > 0;
		if (!useGroup && !usePanel)
		{
			return true;
		}
		boolean groupOk = group != null && group.equalsIgnoreCase(getGroupFilter());
		boolean panelOk = panel != null && panel.equalsIgnoreCase(getPanelFilter());
		if (useGroup && usePanel)
		{
			return isAndMode() ? (groupOk && panelOk) : (groupOk || panelOk);
		}
		return useGroup ? groupOk : panelOk;
	}

	// ==================== Control ====================

	/** Make the discovery agent ready, without the periodic search (for programs that discover by address). */
	public static synchronized void init()
	{
		if (agent == null)
		{
			agent = new DeviceDiscovery();
			Daemon.getAgentId(agent);
		}
	}

	/** Start the periodic search of the network (when enabled in the settings). */
	public static synchronized void start()
	{
		init();
		if (running || !isDiscoveryEnabled())
		{
			return;
		}
		running = true;
		pendingUntil = System.currentTimeMillis() + getWindow();
		worker = new Thread("DeviceDiscovery")
		{
			public void run()
			{
				while (running)
				{
					try
					{
						agent.search();
						Thread.sleep(Toolbox.prefs.getLong(PREF_INTERVAL, 10000L));
					}
					catch (InterruptedException ex)
					{
						// refresh or stop
					}
					catch (Exception ex)
					{
						Toolbox.logException(ex);
						try
						{
							Thread.sleep(1000L);
						}
						catch (InterruptedException ie)
						{
						}
					}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	public static synchronized void stop()
	{
		running = false;
		if (worker != null)
		{
			worker.interrupt();
			worker = null;
		}
	}

	public static boolean isRunning()
	{
		return running;
	}

	/** Search again now. */
	public static synchronized void refresh()
	{
		init();
		pendingUntil = System.currentTimeMillis() + getWindow();
		if (running && worker != null)
		{
			worker.interrupt();
		}
		else
		{
			try
			{
				agent.search();
			}
			catch (Exception ex)
			{
				Toolbox.logException(ex);
			}
		}
	}

	/** True while answers to a recent search may still come in or answers are being checked. */
	public static boolean hasPendingDiscovery()
	{
		if (agent == null)
		{
			return false;
		}
		synchronized (agent.checking)
		{
			if (!agent.checking.isEmpty())
			{
				return true;
			}
		}
		return System.currentTimeMillis() < pendingUntil;
	}

	/** Ask the device at this address to answer; when it does, it goes into the directory. */
	public static void discover(DeviceAddress address) throws Exception
	{
		init();
		pendingUntil = System.currentTimeMillis() + getWindow();
		Daemon.send(request(), address, agent);
	}

	/**
	 * Identify the device at this address again (after its configuration changed): its entry is
	 * replaced by a factory device, and it is asked to answer up to tries times until it is back.
	 */
	public static void scan(final DeviceAddress address, final int tries, final Runnable whenFound)
	{
		init();
		DeviceDirectory.moveDevice(address, address);
		Thread t = new Thread("DeviceDiscovery scan " + address)
		{
			public void run()
			{
				for (int i = 0; i < tries; i++)
				{
					try
					{
						discover(address);
						Thread.sleep(getWindow());
					}
					catch (Exception ex)
					{
						Toolbox.logException(ex);
					}
					Device d = DeviceDirectory.getDevice(address);
					if (d != null && !(d instanceof Device.Factory))
					{
						break;
					}
				}
				if (whenFound != null)
				{
					whenFound.run();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Load a discovery file (root element com.evlalix.discover): every element with an "ip"
	 * attribute names an address, or a range "a.b.c.d-e", to discover.
	 */
	public static void loadDiscovery(Document doc) throws Exception
	{
		init();
		NodeList nodes = doc.getElementsByTagName("*");
		List addresses = new ArrayList();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			String ip = e.getAttribute("ip").trim();
			if (ip.length() == 0)
			{
				continue;
			}
			int dash = ip.indexOf('-');
			if (dash < 0)
			{
				addresses.add(InetAddress.getByName(ip));
			}
			else
			{
				int dot = ip.lastIndexOf('.', dash);
				String head = ip.substring(0, dot);
				int low = Integer.parseInt(ip.substring(dot + 1, dash));
				int high = Integer.parseInt(ip.substring(dash + 1).trim());
				for (int n = low; n <= high; n++)
				{
					addresses.add(InetAddress.getByName(head + "." + n));
				}
			}
		}
		for (int i = 0; i < addresses.size(); i++)
		{
			discover(new DeviceAddress.AddressKey((InetAddress) addresses.get(i)));
		}
	}

	// ==================== Agent ====================

	private DeviceDiscovery()
	{
	}

	/** One round: the request to the multicast group and to the broadcast address (a failure of one does not stop the other). */
	private void search() throws Exception
	{
		pendingUntil = Math.max(pendingUntil, System.currentTimeMillis() + getWindow());
		Exception failure = null;
		if (Daemon.GROUP_ADDRESS != null)
		{
			try
			{
				Daemon.send(request(), new DeviceAddress.AddressKey(Daemon.GROUP_ADDRESS), this);
			}
			catch (Exception ex)
			{
				failure = ex;
			}
		}
		if (Daemon.broadcastAddress != null && !Daemon.broadcastAddress.equals(Daemon.GROUP_ADDRESS))
		{
			Daemon.send(request(), new DeviceAddress.AddressKey(Daemon.broadcastAddress), this);
		}
		if (failure != null)
		{
			throw failure;
		}
	}

	/** An answer to a discovery request: the device at source is a candidate. */
	public void onPacketReceived(final DeviceAddress source, int port, byte[] frame)
	{
		if (frame.length < 8 || frame[3] != (byte) 0x82 || frame[4] != Firmware.CMD_34 + 1)
		{
			return;
		}
		if (DeviceDirectory.containsDevice(source))
		{
			return;
		}
		if (!isFilterGroupEnabled() && !isFilterPanelEnabled())
		{
			DeviceDirectory.addFactoryDevice(source);
			return;
		}
		synchronized (checking)
		{
			if (!checking.add(source))
			{
				return;
			}
		}
		Thread t = new Thread("DeviceDiscovery filter " + source)
		{
			public void run()
			{
				try
				{
					if (passesFilters(source))
					{
						DeviceDirectory.addFactoryDevice(source);
					}
				}
				finally
				{
					synchronized (checking)
					{
						checking.remove(source);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Read page 0 of the device and check its group and panel names against the filters. */
	private static boolean passesFilters(DeviceAddress source)
	{
		byte[] request = new byte[8];
		request[3] = (byte) 0x82;
		request[4] = Firmware.CMD_34;
		request[5] = 0;      // page
		request[6] = 0;      // offset
		request[7] = 0;      // count: 0 stands for 256
		try
		{
			byte[] reply = Daemon.transact(request, source);
			if (reply == null || reply[4] != Firmware.CMD_34 + 1 || reply.length < 5 + PAGE_SIZE)
			{
				// a device without page 0 cannot be filtered: it is shown
				return true;
			}
			byte[] block = new byte[PAGE_SIZE];
			System.arraycopy(reply, 5, block, 0, PAGE_SIZE);
			return accepts(Firmware1000.parseGroup(block), Firmware1000.parsePanelName(block));
		}
		catch (Exception ex)
		{
			Toolbox.logException(ex);
			return true;
		}
	}

	/** The discovery agent (made by init()). */
	static synchronized DeviceDiscovery getAgent()
	{
		init();
		return agent;
	}

	/** A new discovery request frame. */
	static byte[] request()
	{
		byte[] r = new byte[DISCOVER_REQUEST.length];
		System.arraycopy(DISCOVER_REQUEST, 0, r, 0, r.length);
		return r;
	}

	private static long getWindow()
	{
		return Toolbox.prefs.getLong(PREF_WINDOW, 2000L);
	}
}
