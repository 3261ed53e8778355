/*
 * Keeps a process-wide registry of devices keyed by DeviceAddress, in a HashMap that every access
 * guards by synchronizing on the map itself. Readers take a snapshot copy through getDevices, so
 * the bulk operations iterate without holding the lock. Mutators change the map under the lock and
 * then act outside it: they clear panel entries, notify the Swing UI on the event dispatch thread
 * and fire DEvent values through the "Directory" dispatcher. The event numbers fired here are 4
 * after a replace or move, 5 after an add and 6 after a removal. handleEvent forwards selected
 * device events to the same listeners.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.FrameManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataListener;

import com.evlalix.dw1.tools.diagram.DiagramTool;

/**
 * The directory manages all available Device instances.
 */
public abstract class DeviceDirectory
{
  // ====================================================================
  // CONSTANTS, DEBUG
  // ====================================================================

  private static final boolean debugLogging = false;


  // ====================================================================
  // STORAGE
  // ====================================================================

  /*
   * All recorded devices are located in a Map (for fast retrieval).
   */
  private static Map devicesByAddress = new HashMap();

  public static boolean containsDevice(DeviceAddress a)
  {
    synchronized (devicesByAddress)
    {
      return devicesByAddress.containsKey(a);
    }
  }

  /**
   * Returns null when nothing is stored at the address.
   */
  public static Device getDevice(DeviceAddress a)
  {
    synchronized (devicesByAddress)
    {
      return (Device) devicesByAddress.get(a);
    }
  }

  /**
   * Devices without firmware are skipped. The match returned is the first in HashMap iteration
   * order, which is not defined, so when several devices share the count, which one comes back may
   * differ.
   */
  public static Device getDeviceByParamCount(int count)
  {
    for (Device d : (List<Device>) getDevices())
    {
      Firmware f = d.getFirmware();

      if (f != null && f.getParamCount() == count)
      {
        return d;
      }
    }

    return null;
  }

  /**
   * Another thread may store a device at this address between the failed lookup and
   * addFactoryDevice. addFactoryDevice then leaves that device in place and the second lookup
   * returns it, so the result need not be a Device.Factory.
   */
  public static Device getOrCreateDevice(DeviceAddress a)
  {
    Device d = getDevice(a);

    if (d == null)
    {
      addFactoryDevice(a);
      d = getDevice(a);
    }

    return d;
  }


  // ====================================================================
  // DEVICE SERVICE METHODS
  // ====================================================================

  public static boolean isEmpty()
  {
    synchronized (devicesByAddress)
    {
      return devicesByAddress.isEmpty();
    }
  }

  public static boolean hasFactoryDevice()
  {
    // Scans a snapshot and returns true at the first Device.Factory instance found.
    for (Device d : (List<Device>) getDevices())
    {
      if (d instanceof Device.Factory)
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Each call builds a new ArrayList, so callers may sort or prune it without touching the
   * directory; the order follows the HashMap.
   */
  public static List getDevices()
  {
    synchronized (devicesByAddress)
    {
      return new ArrayList(devicesByAddress.values());
    }
  }

  /**
   * Builds a fixed snapshot with hidden devices dropped and the rest sorted by the current
   * preference. Because the listener methods do nothing, the model never changes or announces
   * changes, so callers must call this again to see updates.
   */
  public static ListModel getListModel()
  {
    // Raw list of devices
    final List devices = getDevices();

    // Leave out devices that are not to be listed
    for (Iterator list = devices.iterator(); list.hasNext();)
    {
      Device d = (Device) list.next();
      if (d.isHidden())
      {
        // Removal affects only the copied list, never the directory.
        list.remove();
      }
    }

    // Sort the list based on the current settings
    Collections.sort(devices, getSortComparator());

    // Build the model
    return new ListModel()
    {
      public int getSize()
      {
        return devices.size();
      }

      public Object getElementAt(int index)
      {
        // An index past the end yields null instead of an exception; a negative index still
        // reaches List.get.
        if (index >= devices.size())
        {
          return null;
        }

        return devices.get(index);
      }

      public void addListDataListener(ListDataListener l)
      {
      }

      public void removeListDataListener(ListDataListener l)
      {
      }
    };
  }

  /**
   * Maps the "Directory-sort" preference to a comparator. The default "sort-none" and any
   * unrecognised value both fall through to DEFAULT_ORDER.
   */
  public static Comparator getSortComparator()
  {
    Comparator result = Device.DEFAULT_ORDER;

    final String sortPref = Toolbox.prefs.get("Directory-sort", "sort-none");

    if (sortPref.equals("sort-name"))
    {
      result = Device.NAME_ORDER;
    }
    else if (sortPref.equals("sort-ip"))
    {
      result = Device.IP_ORDER;
    }
    else if (sortPref.equals("sort-mac"))
    {
      result = Device.MAC_ORDER;
    }
    else if (sortPref.equals("sort-group"))
    {
      result = Device.GROUP_ORDER;
    }

    return result;
  }

  /**
   * Remove a device from the directory, if it's stopped.
   *
   * @param device device to remove
   * @return true if the device is successfully removed
   */
  static boolean removeDevice(Device device)
  {
    // Can only remove stopped devices
    if (device.isRunning() && !Device.confirmStop(device))
    {
      // A running device is removed only when Device.confirmStop returns true; otherwise nothing
      // changes.
      return false;
    }

    DeviceAddress a = device.getAddress();

    if (a == null)
    {
      Toolbox.logInfo("Directory attempted to delete a device with a null address");
      return false;
    }

    final Device d;

    synchronized (devicesByAddress)
    {
      // Removal is keyed by address, so whatever Device object is stored at this address is
      // removed, not necessarily the argument.
      d = (Device) devicesByAddress.remove(a);
    }

    // A null result means nothing was stored at the address, so false is returned without events.
    // Otherwise event 6 fires before the panel entries are cleared and before the UI is told.
    if (d != null)
    {
      fireEvent(new DEvent("Directory", 6));
      PanelRegistry.removeDeviceEntries(d);

      notifyUserInterface(d);

      if (debugLogging)
      {
        System.out.println("Directory deleted: " + device);
      }
    }
    else
    {
      return false;
    }

    return true;
  }

  /**
   * Notify the user interface about the device on the event dispatch thread.
   */
  private static void notifyUserInterface(final Device dev)
  {
    // On the event dispatch thread the UI call runs synchronously; from any other thread it is
    // queued, so this method returns before the UI has updated.
    if (SwingUtilities.isEventDispatchThread())
    {
      FrameManager.getInstance().notifyDeviceChanged(dev);
    }
    else
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          FrameManager.getInstance().notifyDeviceChanged(dev);
        }
      });
    }
  }

  /**
   * Replace the old device reference with the specified device.
   */
  public static void updateDevice(Device device)
  {
    DeviceAddress a = device.getAddress();

    if (a == null)
    {
      Toolbox.logInfo("Directory attempted to update a device with a null address");
      return;
    }

    Device old;

    synchronized (devicesByAddress)
    {
      // put replaces any device at the address. When none was there, the new device is still
      // stored and event 4 is still fired, not 5.
      old = (Device) devicesByAddress.put(a, device);
    }

    // Remove from panels
    if (old != null)
    {
      // Only the replaced device's panel entries are cleared; unlike removeDevice, the UI is not
      // notified here.
      PanelRegistry.removeDeviceEntries(old);
    }
    else
    {
      Toolbox.logInfo("Directory attempted to update a device which couldn't be found");
    }

    if (debugLogging)
      System.out.println("Directory updated: " + device);

    fireEvent(new DEvent("Directory", 4));
  }

  /**
   * Remove every device the directory may remove (the stopped ones, as removeDevice does).
   */
  public static void clear()
  {
    for (Device d : (List<Device>) getDevices())
    {
      // Each device goes through removeDevice, so a running one may prompt for confirmation and
      // stays in the directory when that is declined.
      removeDevice(d);
    }
  }

  public static void changeFirmwareAddress(Firmware.IpSettings oldSettings, Firmware.IpSettings newSettings)
  {
    // Only the ipAddress of each settings object is used, wrapped as an AddressKey.
    moveDevice(new DeviceAddress.AddressKey(oldSettings.ipAddress), new DeviceAddress.AddressKey(newSettings.ipAddress));
  }

  /**
   * Remove the old address from the directory and add the new address as a factory device.
   *
   * @param from old address
   * @param to new address
   */
  public static void moveDevice(DeviceAddress from, DeviceAddress to)
  {
    //
    // Find old device reference
    //

    Device old;

    synchronized (devicesByAddress)
    {
      old = (Device) devicesByAddress.remove(from);
    }

    if (old != null)
    {
      // Remove the existing device reference
      PanelRegistry.removeDeviceEntries(old);
      // The old device is disposed only after its panel entries are removed, then the UI is
      // notified and event 4 fires.
      old.dispose();

      notifyUserInterface(old);

      fireEvent(new DEvent("Directory", 4));
    }

    // A factory device is added at the new address whether or not anything was found at the old
    // one. If the new address is already occupied, addFactoryDevice leaves that device there and
    // fires nothing.
    addFactoryDevice(to);
  }

  public static void addDevice(Device device)
  {
    DeviceAddress a = device.getAddress();

    if (a == null)
    {
      Toolbox.logInfo("Directory attempted to add a device with a null address");
      return;
    }

    synchronized (devicesByAddress)
    {
      // Silently replaces any device at the address without clearing its panel entries, and event
      // 5 fires in every case.
      Device old = (Device) devicesByAddress.put(a, device);
    }

    if (debugLogging)
      System.out.println("Directory added: " + device);

    fireEvent(new DEvent("Directory", 5));
  }

  public static void addFactoryDevice(DeviceAddress a)
  {
    boolean added = false;

    synchronized (devicesByAddress)
    {
      // The check and the insert share one synchronized block, so two threads can't both create a
      // factory device for the same address. The event fires outside the lock and only when an
      // insert happened.
      if (!devicesByAddress.containsKey(a))
      {
        Device d = new Device.Factory(a);
        devicesByAddress.put(a, d);

        added = true;
      }
    }

    if (added)
    {
      if (debugLogging)
        System.out.println("Directory added: " + a);
      fireEvent(new DEvent("Directory", 5));
    }
  }

  /**
   * Return true if no device is running; otherwise the running devices are passed to Device.confirmStopAll.
   */
  public static boolean allDevicesStopped()
  {
    List devices = new ArrayList();

    for (Device d : (List<Device>) getDevices())
    {
      if (d.isRunning())
      {
        devices.add(d);
      }
    }

    if (devices.isEmpty())
    {
      return true;
    }
    else
    {
      // Only the running devices are passed on, and their fate rests with whatever
      // Device.confirmStopAll returns.
      return Device.confirmStopAll(devices);
    }
  }


  public static Connection getConnection(InetAddress a, int id)
  {
    // Looks up the device by an AddressKey built from the InetAddress; returns null when there is
    // no such device.
    Device d = getDevice(new DeviceAddress.AddressKey(a));

    if (d != null)
    {
      return d.getConnection(id);
    }

    return null;
  }

  // ====================================================================
  // APPLICATION METHODS
  // ====================================================================

  public static Connection findConnection(InetAddress a, int port)
  {
    // Returns the first connection found, in snapshot order.
    for (Device d : (List<Device>) getDevices())
    {
      Connection c = d.findConnection(a, port);

      if (c != null)
      {
        return c;
      }
    }

    // No device has a matching connection
    return null;
  }

  public static boolean hasConnection(InetAddress a, int port)
  {
    return findConnection(a, port) != null;
  }

  public static List collectConnections(InetAddress a, int port)
  {
    List connections = new ArrayList();

    for (Device d : (List<Device>) getDevices())
    {
      // Every device appends its matches to the one shared list.
      d.collectConnections(a, port, connections);
    }

    return connections;
  }

  public static List collectDeviceItems()
  {
    List items = new ArrayList();

    for (Device d : (List<Device>) getDevices())
    {
      // Ignored devices contribute nothing; every other device adds all of its connections.
      if (d.isIgnored())
        continue;

      items.addAll(d.getConnections());
    }

    return items;
  }

  public static void sendToAll(String cmd)
  {
    for (Device d : (List<Device>) getDevices())
    {
      d.sendCommand(cmd);
    }
  }

  public static void refreshAllDevices()
  {
    for (Device d : (List<Device>) getDevices())
    {
      d.refresh();
    }
  }

  public static void pingAllDevices()
  {
    for (Device d : (List<Device>) getDevices())
    {
      try
      {
        // Each device has its own try block, so a failure is logged and the loop goes on; only
        // connected devices with user data enabled get level 15.
        if (d.isConnected() && d.isUserDataEnabled())
        {
          d.getUserData().setLevel(15);
        }
      }
      catch (Exception e)
      {
        Toolbox.logException(e);
      }
    }
  }

  public static void resetAll() throws Exception
  {
    for (Device d : (List<Device>) getDevices())
    {
      // An exception stops the loop and propagates, leaving later devices in the snapshot not
      // reset.
      d.reset();
    }
  }

  public static void resetConnected() throws Exception
  {
    for (Device d : (List<Device>) getDevices())
    {
      if (d.isConnected())
      {
        // Same propagation as resetAll, limited to connected devices.
        d.reset();
      }
    }
  }

  public static void flushAllFirmware() throws Exception
  {
    for (Device d : (List<Device>) getDevices())
    {
      Firmware f = d.getFirmware();

      if (f == null)
      {
        continue;
      }

      // Devices without firmware are skipped, and the clock is synced only where the firmware
      // reports its time as set.
      if (f.isTimeSet())
      {
        f.syncClock();
      }
    }
  }


  // ====================================================================
  // EVENT HANDLING
  // ====================================================================

  public static void handleEvent(DEvent e)
  {
    // Only these device event types are forwarded to directory listeners
    switch (e.getType())
    {
    // 9 and 11 are the event numbers that SerialFirmware fires after name and group changes.
    case 9:
    case 11:
    case Device.EVENT_STATE:
      fireEvent(e);
      break;
    }
  }

  /**
   * A single static dispatcher is shared by every listener and every fireEvent call in this class.
   */
  private static DEvent.EventDispatcher deviceEvents = new DEvent.EventDispatcher("Directory");

  public static void addListener(DEvent.EventListener2 listener)
  {
    deviceEvents.addListener(listener);
  }

  public static void removeListener(DEvent.EventListener2 listener)
  {
    deviceEvents.removeListener(listener);
  }

  private static void fireEvent(DEvent e)
  {
    deviceEvents.fireEvent(e);
  }

  public static void dumpDevices()
  {
    System.out.println("\n\n----- devices -----");

    for (Device d : (List<Device>) getDevices())
    {
      System.out.println(d.getDebugInfo());
    }
  }


  /**
   * Provide an entry point to extract a graphical representation of a device
   */
  public interface DeviceViewable
  {
    public DiagramTool getDrawing();
  }
}
