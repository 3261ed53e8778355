/*
 * Finds devices on the local network and lets the user give each one a new IPv4 address.
 * runDiscovery multicasts two discovery requests on every interface that has a non-loopback IPv4
 * address, and turns each reply into a DeviceEntry. It then drops entries with a repeated MAC
 * suffix, asks each remaining device for its type and firmware, and opens this dialog with one row
 * per device. The user types new addresses or fills them with auto-address, and OK writes IP
 * settings to each device whose field parses. One shared log collects every step and is shown when
 * the dialog closes.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Daemon;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.Firmware;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.border.Border;

/**
 * Non-modal dialog that owns the discovered entries and the log; every button is routed through
 * actionPerformed by its action command.
 */
public class SetupNetworkDialog
  extends JDialog
  implements ActionListener, WindowListener
{
  /**
   * One reply from a device: its address, three 32-bit ids and a 24-bit MAC suffix, plus the
   * interface it arrived on so later requests go out on that same interface.
   */
  private static class DeviceEntry
  {
    private final int address;
    private final int makerID;
    private final int modelID;
    private final int serialID;
    private final int macSuf;
    private final NetworkInterface device;
    
    private DeviceEntry(DatagramPacket packet, NetworkInterface device)
      throws Exception
    {
      this.address = Device.addressToInt(packet.getAddress());
      // The packet's full buffer is indexed, not just the received length, so bytes beyond a short
      // reply hold leftovers from earlier receives.
      byte[] data = packet.getData();
      // the reply layout depends on the response code in byte 4
      if (data[4] == 35)
      {
        // Big-endian packing: bytes 8..11 of 00 00 01 02 give 0x00000102, which is 258; the & 0xFF
        // stops sign extension of negative bytes.
        this.makerID = ((data[8] & 0xFF) << 24 | (data[9] & 0xFF) << 16 | (data[10] & 0xFF) << 8 | data[11] & 0xFF);
        this.modelID = ((data[12] & 0xFF) << 24 | (data[13] & 0xFF) << 16 | (data[14] & 0xFF) << 8 | data[15] & 0xFF);
        this.serialID = ((data[16] & 0xFF) << 24 | (data[17] & 0xFF) << 16 | (data[18] & 0xFF) << 8 | data[19] & 0xFF);
        this.macSuf = ((data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | data[7] & 0xFF);
      }
      else
      {
        if (data[4] != 61) {
          throw new Exception("Unexpected response: " + Device.toHex(data));
        }
        // The other layout carries the same ids at offsets 69..80; any other code in byte 4 throws
        // before a field is set.
        this.makerID = ((data[69] & 0xFF) << 24 | (data[70] & 0xFF) << 16 | (data[71] & 0xFF) << 8 | data[72] & 0xFF);
        this.modelID = ((data[73] & 0xFF) << 24 | (data[74] & 0xFF) << 16 | (data[75] & 0xFF) << 8 | data[76] & 0xFF);
        this.serialID = ((data[77] & 0xFF) << 24 | (data[78] & 0xFF) << 16 | (data[79] & 0xFF) << 8 | data[80] & 0xFF);
        // In this layout the suffix is little-endian: bytes 25, 26 and 27 of 03 02 01 give
        // 0x010203.
        this.macSuf = ((data[27] & 0xFF) << 16 | (data[26] & 0xFF) << 8 | data[25] & 0xFF);
      }
      this.device = device;
    }
    
    /**
     * Filled in by runDiscovery after duplicate removal; a firmware of -1 or 0 is left out of
     * toString.
     */
    private Device.Type deviceType = null;
    private int firmwareVersion = -1;
    /**
     * Stays null until createRow builds this entry's row, and getNewAddress returns null until
     * then.
     */
    private JTextField addressField = null;
    
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append(Device.formatMacAddress(this.macSuf));
      buf.append("  ");
      buf.append(Device.formatAddress(this.address));
      buf.append(" on ");
      buf.append(this.device.getName());
      if (this.deviceType != null)
      {
        buf.append(" is a ");
        buf.append(this.deviceType);
      }
      if (this.firmwareVersion > 0)
      {
        buf.append(" with firmware 0x");
        buf.append(Integer.toHexString(this.firmwareVersion));
      }
      return buf.toString();
    }
    
    public String getAddressString()
    {
      return Device.formatAddress(this.address);
    }
    
    /**
     * Returns null for a row not yet built and for a blank or unparseable field, and
     * applyAddresses skips such entries.
     */
    public InetAddress getNewAddress()
    {
      if (this.addressField == null) {
        return null;
      }
      try { return Device.toInetAddress(Device.parseAddress(this.addressField.getText().trim())); }
      catch (Exception e) { return null; } // empty or not an address: no new address
    }
    
    public InetAddress getCurrentAddress()
      throws Exception
    {
      return Device.toInetAddress(this.address);
    }
    
    /**
     * Sorts by MAC suffix in ascending order, so entries that share a suffix end up next to each
     * other for the duplicate pass.
     */
    public static final Comparator BY_MAC_ADDRESS = new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        SetupNetworkDialog.DeviceEntry e1 = (SetupNetworkDialog.DeviceEntry)o1;
        SetupNetworkDialog.DeviceEntry e2 = (SetupNetworkDialog.DeviceEntry)o2;
        if (e1.macSuf < e2.macSuf) {
          return -1;
        }
        if (e2.macSuf < e1.macSuf) {
          return 1;
        }
        return 0;
      }
    };
  }
  
  private static final int ROW_HEIGHT_LIMIT = 100;
  /**
   * Discovered entries. The dialog is only built when this list is non-empty, which autoAddress
   * relies on when it reads entry 0.
   */
  private ArrayList entries;
  /**
   * Shared with runDiscovery; each step appends here and closeDialog shows the whole text.
   */
  private StringBuffer log;
  private NetInfoPanel addressTable;
  
  /**
   * Scrollable list of rows, one per entry, shown inside scrollPane; a row is 25 px tall with a 3
   * px strut below it.
   */
  private class AddressListPanel
    extends JPanel
    implements Scrollable
  {
    private AddressListPanel()
    {
      rebuildRows();
    }
    
    /**
     * BoxLayout axis 1 is Y_AXIS, so rows stack vertically; removeAll first keeps a rebuild from
     * adding the rows twice.
     */
    private void rebuildRows()
    {
      removeAll();
      setLayout(new BoxLayout(this, 1));
      setBackground(UiUtils.MID_GRAY);
      for (Iterator it = SetupNetworkDialog.this.entries.iterator(); it.hasNext();)
      {
        DeviceEntry entry = (DeviceEntry)it.next();
        JPanel row = createRow(entry);
        add(row);
        add(Box.createVerticalStrut(3));
      }
    }
    
    /**
     * Layout sizes for the rows; createRow, createHeaderRow and the scroll methods use the same
     * numbers as literals.
     */
    private static final int LABEL_HEIGHT = 22;
    private static final int STRUT_HEIGHT = 3;
    private static final int LABEL_Y_OFFSET = 2;
    private static final int ROW_HEIGHT = 25;
    private static final int ROW_PITCH = 28;
    private static final int ROW_BOTTOM_MARGIN = 8;
    private static final int ROW_TOP_MARGIN = 5;
    private static final int SERIAL_LABEL_WIDTH = 150;
    private static final int ADDRESS_LABEL_WIDTH = 120;
    private static final int TYPE_LABEL_WIDTH = 150;
    private static final int ROW_WIDTH = 200;
    private static final int TOTAL_WIDTH = 645;
    private static final int HEADER_GAP = 5;
    private static final int ROW_VERTICAL_GAP = 160;
    private static final int HEADER_COLUMN_X = 315;
    private static final int FIELD_X = 440;
    
    /**
     * Uses absolute bounds with no layout manager. The columns start at x 5, 160, 315 and 440, so
     * 440 plus a 200-px field plus a 5-px margin gives the 645-px row width.
     */
    private JPanel createRow(DeviceEntry entry)
    {
      JPanel row = new JPanel();
      row.setLayout(null);
      row.setPreferredSize(new Dimension(645, 25));
      row.setMinimumSize(new Dimension(645, 25));
      
      JLabel serialLabel = new JLabel(Device.formatMacAddress(entry.macSuf));
      row.add(serialLabel);
      JLabel typeLabel = new JLabel(entry.deviceType.getDisplayName());
      row.add(typeLabel);
      JLabel addressLabel = new JLabel(Device.formatAddress(entry.address));
      row.add(addressLabel);
      // Each build gives the entry a fresh field, so text typed in an earlier build is not carried
      // over.
      entry.addressField = new JTextField(15);
      row.add(entry.addressField);
      serialLabel.setBounds(5, 2, 150, 22);
      typeLabel.setBounds(160, 2, 150, 22);
      addressLabel.setBounds(315, 2, 120, 22);
      entry.addressField.setBounds(440, 2, 200, 22);
      
      return row;
    }
    
    /**
     * Built by the dialog and placed outside the scroll pane, so the column titles stay in view
     * while rows scroll.
     */
    private JPanel createHeaderRow()
    {
      JPanel row = new JPanel();
      row.setLayout(null);
      row.setPreferredSize(new Dimension(645, 25));
      row.setMinimumSize(new Dimension(645, 25));
      
      JLabel serialLabel = new JLabel("Serial Number");
      row.add(serialLabel);
      JLabel typeLabel = new JLabel("Device Type");
      row.add(typeLabel);
      JLabel addressLabel = new JLabel("Current Address");
      row.add(addressLabel);
      JLabel fieldLabel = new JLabel("New Address");
      row.add(fieldLabel);
      serialLabel.setBounds(5, 2, 150, 22);
      typeLabel.setBounds(160, 2, 150, 22);
      addressLabel.setBounds(315, 2, 120, 22);
      fieldLabel.setBounds(442, 2, 200, 22);
      
      return row;
    }
    
    private static final int VIEW_WIDTH = 675;
    private static final int VIEW_MAX_HEIGHT = 224;
    
    /**
     * Each row takes 28 px (a 25-px row and a 3-px strut), capped at 224, which is eight rows: 3
     * entries give 84, and 10 give 280, cut to 224.
     */
    public Dimension getPreferredScrollableViewportSize()
    {
      int height = 28 * SetupNetworkDialog.this.entries.size();
      if (height > 224) {
        height = 224;
      }
      return new Dimension(675, height);
    }
    
    public boolean getScrollableTracksViewportHeight()
    {
      return false;
    }
    
    public boolean getScrollableTracksViewportWidth()
    {
      return true;
    }
    
    /**
     * Orientation 1 is vertical, so a block scroll moves one full view height of 224 px.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
      if (orientation == 1) {
        return 224;
      }
      return 50;
    }
    
    /**
     * A vertical unit scroll moves by one row pitch of 28 px.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
      if (orientation == 1) {
        return 28;
      }
      return 10;
    }
  }
  
  public static final byte[] DISCOVER_REQUEST = {
    0, 0, 0, -126, 34, 0, 1, 15 };
  public static final byte[] DISCOVER_REQUEST_ALT = {
    0, 0, 0, -126, 60 };
  public static final byte[] ASSIGN_REQUEST = {
    0, 0, 0, 2, 0, 0, 0, -127, 2, -126 };
  public static final byte[] ASSIGN_REQUEST_ALT = {
    0, 0, 0, 2, 0, 0, 0, -126, 2 };
  private static final int PACKET_BUFFER_SIZE = 256;
  
  /**
   * Runs the whole discovery on the calling thread, with each receive waiting up to 100 ms. If no
   * device answers, the log is shown with a link to the admin_net page and no dialog opens.
   */
  public static void runDiscovery()
    throws Exception
  {
    StringBuffer log = new StringBuffer();
    
    MulticastSocket socket = new MulticastSocket();
    socket.setSoTimeout(100);
    ArrayList interfaces = new ArrayList();
    log.append("searching for network interfaces...\n");
    // Keeps only interfaces with at least one non-loopback IPv4 address; the rest are never
    // searched.
    Enumeration ifEnum = NetworkInterface.getNetworkInterfaces();
    while (ifEnum.hasMoreElements())
    {
      NetworkInterface iface = (NetworkInterface)ifEnum.nextElement();
      InetAddress v4Address = null;
      Enumeration ipEnum = iface.getInetAddresses();
      while (ipEnum.hasMoreElements())
      {
        InetAddress addr = (InetAddress)ipEnum.nextElement();
        if ((addr instanceof Inet4Address)) {
          if (!addr.isLoopbackAddress()) {
            v4Address = addr;
          }
        }
      }
      if (v4Address != null)
      {
        interfaces.add(iface);
        log.append(" found " + iface.getName() + "\n");
      }
    }
    log.append("\n");
    
    ArrayList devices = new ArrayList();
    // One 256-byte buffer and packet are reused for every reply on every interface.
    byte[] receiveBytes = new byte[256];
    DatagramPacket packet = new DatagramPacket(receiveBytes, receiveBytes.length);
    log.append("searching for drive.web devices...\n");
    for (Iterator it = interfaces.iterator(); it.hasNext();)
    {
      NetworkInterface iface = (NetworkInterface)it.next();
      // Sets the outgoing interface for the multicast so each interface is probed in turn.
      socket.setNetworkInterface(iface);
      
      DatagramPacket discoverPacket = new DatagramPacket(DISCOVER_REQUEST, DISCOVER_REQUEST.length, Daemon.GROUP_ADDRESS, 48556);
      socket.send(discoverPacket);
      discoverPacket = new DatagramPacket(DISCOVER_REQUEST_ALT, DISCOVER_REQUEST_ALT.length, Daemon.GROUP_ADDRESS, 48556);
      socket.send(discoverPacket);
      // collect replies until the socket times out
      try
      {
        for (;;)
        {
          // receive shrinks the packet length to the last datagram's size, so the length is reset
          // each time; otherwise a longer later reply would be cut short.
          packet.setLength(receiveBytes.length);
          socket.receive(packet);
          // Each entry is tagged with the interface that is currently being probed.
          DeviceEntry entry = new DeviceEntry(packet, iface);
          if (entry != null) {
            devices.add(entry);
          }
          log.append(" found " + entry.getAddressString() + "\n");
        }
      }
      catch (SocketTimeoutException ste) {}
    }
    log.append("\n");
    if (devices.isEmpty())
    {
      log.append("no drive.web devices were found - check firewall?\n");
      log.append("\nDone\n");
      InfoFrame.addLinkedText(
        Toolbox.getString("TITLE_SETUP_NETWORK"),
        log.toString(),
        "admin_net"
      );
      socket.close();
      return;
    }
    log.append("checking for duplicates...\n");
    // After sorting, a repeated MAC suffix is always next to the entry it repeats. The first entry
    // in sorted order is kept, and each later one with the same suffix is removed.
    Collections.sort(devices, DeviceEntry.BY_MAC_ADDRESS);
    DeviceEntry prev = null;
    for (Iterator it = devices.iterator(); it.hasNext();)
    {
      DeviceEntry entry = (DeviceEntry)it.next();
      if ((prev != null) && (prev.macSuf == entry.macSuf))
      {
        it.remove();
        log.append(" removing duplicate " + Device.formatMacAddress(entry.macSuf) + "\n");
      }
      else
      {
        prev = entry;
      }
    }
    log.append("\n");
    
    log.append("getting device information...\n");
    // Makes two request-reply rounds per device, each waiting up to 100 ms when the device is
    // silent.
    for (Iterator it = devices.iterator(); it.hasNext();)
    {
      DeviceEntry entry = (DeviceEntry)it.next();
      entry.deviceType = readDeviceType(socket, entry);
      entry.firmwareVersion = readFirmwareVersion(socket, entry);
      log.append(" " + entry + "\n");
    }
    log.append("\n");
    

    // The dialog is not modal, so this returns once it is shown and the socket is closed right
    // after.
    new SetupNetworkDialog(devices, log);
    

    socket.close();
  }
  
  // asks the device for its type; the code is -2 when it does not answer
  private static Device.Type readDeviceType(MulticastSocket socket, DeviceEntry entry)
    throws Exception
  {
    // The request is multicast to the group on the entry's interface; bytes 4..6 carry the MAC
    // suffix big-endian, for example 0x010203 as 01 02 03.
    socket.setNetworkInterface(entry.device);
    byte[] bytes = new byte[10];
    bytes[3] = 1;
    bytes[4] = ((byte)(entry.macSuf >>> 16));
    bytes[5] = ((byte)(entry.macSuf >>> 8));
    bytes[6] = ((byte)entry.macSuf);
    bytes[7] = -127;
    bytes[8] = 2;
    bytes[9] = -126;
    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, Daemon.GROUP_ADDRESS, 48556);
    socket.send(packet);
    int value = -2;
    try
    {
      // The reply is read into the request's own 10-byte array, so only its first 10 bytes are
      // kept.
      socket.receive(packet);
      byte[] data = packet.getData();
      // Only a reply with the expected bytes 3..5 counts; anything else leaves the value at -2,
      // and Device.Type.fromCode turns it into a type.
      if ((data[3] == -127) && (data[4] == 3) && (data[5] == -125)) {
        value = data[6] & 0xFF;
      }
    }
    catch (SocketTimeoutException ste) {}
    return Device.Type.fromCode(value);
  }
  
  // asks the device for its firmware version; -1 when it does not answer
  private static int readFirmwareVersion(MulticastSocket socket, DeviceEntry entry)
    throws Exception
  {
    socket.setNetworkInterface(entry.device);
    // Uses the same layout as the type request but is one byte shorter, so the reply is cut to 9
    // bytes.
    byte[] bytes = new byte[9];
    bytes[3] = 1;
    bytes[4] = ((byte)(entry.macSuf >>> 16));
    bytes[5] = ((byte)(entry.macSuf >>> 8));
    bytes[6] = ((byte)entry.macSuf);
    bytes[7] = -126;
    bytes[8] = 2;
    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, Daemon.GROUP_ADDRESS, 48556);
    socket.send(packet);
    int value = -1;
    try
    {
      socket.receive(packet);
      byte[] data = packet.getData();
      if ((data[3] == -126) && (data[4] == 3)) {
        // Big-endian 16-bit version: bytes 01 23 give 0x123, which is 291, shown in toString as
        // 0x123.
        value = (data[5] & 0xFF) << 8 | data[6] & 0xFF;
      }
    }
    catch (SocketTimeoutException ste) {}
    return value;
  }
  
  private JScrollPane scrollPane;
  private AddressListPanel addressPanel;
  private JTextArea warningArea;
  private JButton autoButton;
  private JButton okButton;
  private JButton cancelButton;
  
  /**
   * Builds and shows the dialog straight away; only runDiscovery calls this, always with a
   * non-empty list.
   */
  private SetupNetworkDialog(ArrayList entries, StringBuffer log)
  {
    this.entries = entries;
    this.log = log;
    setResizable(false);
    setTitle(Toolbox.getString("TITLE_SETUP_NETWORK"));
    // 0 is DO_NOTHING_ON_CLOSE, so the close box only reaches windowClosing, which logs the cancel
    // and runs closeDialog.
    setDefaultCloseOperation(0);
    addWindowListener(this);
    this.addressTable = new NetInfoPanel(this);
    this.addressPanel = new AddressListPanel();
    // 20 shows the vertical scrollbar when needed, and 31 never shows a horizontal one.
    this.scrollPane = new JScrollPane(this.addressPanel, 20, 31);
    this.scrollPane.getViewport().setBackground(UiUtils.LIGHT_GRAY);
    this.scrollPane.setBorder(BorderFactory.createEtchedBorder());
    
    JPanel headerRow = this.addressPanel.createHeaderRow();
    this.warningArea = new JTextArea(Toolbox.getString("WARNING_SETUP_NETWORK"));
    this.warningArea.setLineWrap(true);
    this.warningArea.setWrapStyleWord(true);
    this.warningArea.setEditable(false);
    this.warningArea.setBorder(new HighlightBorder());
    this.autoButton = new JButton(Toolbox.getString("BUTTON_AUTO_ADDRESS"));
    this.autoButton.setActionCommand("auto");
    this.autoButton.addActionListener(this);
    this.okButton = new JButton(Toolbox.getString("BUTTON_OK"));
    this.okButton.setActionCommand("ok");
    this.okButton.addActionListener(this);
    // Enter presses OK, which applies the addresses.
    getRootPane().setDefaultButton(this.okButton);
    this.cancelButton = new JButton(Toolbox.getString("BUTTON_CANCEL"));
    this.cancelButton.setActionCommand("cancel");
    this.cancelButton.addActionListener(this);
    Box buttonBox = new Box(0);
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(this.cancelButton);
    buttonBox.add(Box.createHorizontalStrut(5));
    buttonBox.add(this.okButton);
    buttonBox.add(Box.createHorizontalStrut(5));
    
    this.infoButton = new JButton(Toolbox.getIcon("info.png"));
    this.infoButton.setPressedIcon(Toolbox.getIcon("infoPressed.png"));
    this.infoButton.setToolTipText(Toolbox.getString("TOOLTIP_INFO_PAGE"));
    this.infoButton.setBorderPainted(false);
    this.infoButton.setContentAreaFilled(false);
    this.infoButton.setActionCommand("info");
    this.infoButton.addActionListener(this);
    
    // Grid: the warning, header and list each fill a row across both columns; below them the
    // net-info panel takes column 0 for three rows, and auto, info and the OK/Cancel box stack in
    // column 1. Fill 2 is horizontal, 1 is both and 0 is none; anchor 10 is center, 18 northwest,
    // 13 east and 14 southeast.
    Container contentPane = getContentPane();
    contentPane.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    
    gbc.fill = 2;
    gbc.insets = new Insets(20, 10, 10, 10);
    gbc.anchor = 10;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy = 0;
    contentPane.add(this.warningArea, gbc);
    
    gbc.insets = new Insets(10, 10, 0, 10);
    gbc.gridy = 1;
    contentPane.add(headerRow, gbc);
    
    gbc.fill = 1;
    gbc.insets = new Insets(0, 10, 10, 10);
    gbc.gridy = 2;
    contentPane.add(this.scrollPane, gbc);
    
    gbc.fill = 0;
    gbc.insets = new Insets(10, 10, 10, 10);
    gbc.anchor = 18;
    gbc.gridwidth = 1;
    gbc.gridheight = 3;
    gbc.gridy = 3;
    contentPane.add(this.addressTable, gbc);
    
    gbc.anchor = 13;
    gbc.insets = new Insets(7, 10, 7, 10);
    gbc.gridheight = 1;
    gbc.gridx = 1;
    contentPane.add(this.autoButton, gbc);
    
    gbc.gridy = 4;
    contentPane.add(this.infoButton, gbc);
    
    gbc.anchor = 14;
    gbc.gridy = 5;
    contentPane.add(buttonBox, gbc);
    
    // Reopens where closeDialog last saved the position, or at (50, 80) the first time.
    setLocation(Toolbox.prefs.getInt("SetupNetwork-x", 50), Toolbox.prefs.getInt("SetupNetwork-y", 80));
    
    setVisible(true);
    refreshLayout();
  }
  
  /**
   * Packs once so keepOnScreen sees the real size, then packs again after it has moved the window.
   */
  private void refreshLayout()
  {
    getContentPane().invalidate();
    pack();
    FrameManager.keepOnScreen(this);
    pack();
  }
  
  /**
   * Fills the new-address fields from a base address. Any failure is logged and shown as a
   * warning, and the dialog stays open.
   */
  public void autoAddress()
  {
    try
    {
      this.log.append("starting auto-address...\n");
      // Entry 0 always exists, because the dialog is built only for a non-empty list.
      DeviceEntry first = (DeviceEntry)this.entries.get(0);
      InetAddress serverAddress = first.getNewAddress();
      // If entry 1 already has a typed address, that entry keeps it and numbering starts with
      // entry 2; otherwise every entry gets a new address.
      int baseIdx; if (serverAddress != null)
      {
        this.log.append(" using entry 1 (" + serverAddress.getHostAddress() + ") as the base address\n");
        baseIdx = 1;
      }
      else
      {
        serverAddress = findLocalAddress();
        if (serverAddress == null)
        {
          serverAddress = InetAddress.getByName(Toolbox.prefs.get("SetupNetwork-base-address", "192.168.1.1"));
          this.log.append(" using the default base address (" + serverAddress.getHostAddress() + ")\n");
        }
        else
        {
          this.log.append(" using one of the computer's addresses (" + serverAddress.getHostAddress() + ") as the base address\n");
        }
        baseIdx = 0;
      }
      assignAddresses(serverAddress, baseIdx);
      this.log.append("\n");
    }
    catch (Exception e)
    {
      this.log.append("EXCEPTION: " + e + "\n"); Toolbox.showWarning(e, this);
      Toolbox.logException(e);
    }
  }
  
  /**
   * Returns the first non-loopback, non-reserved IPv4 address in enumeration order, or null when
   * there is none.
   */
  private InetAddress findLocalAddress()
    throws Exception
  {
    Enumeration ifEnum = NetworkInterface.getNetworkInterfaces();
    while (ifEnum.hasMoreElements())
    {
      NetworkInterface iface = (NetworkInterface)ifEnum.nextElement();
      Enumeration ipEnum = iface.getInetAddresses();
      while (ipEnum.hasMoreElements())
      {
        InetAddress addr = (InetAddress)ipEnum.nextElement();
        if ((addr instanceof Inet4Address)) {
          if (!addr.isLoopbackAddress()) {
            if (!Device.isReservedAddress(addr)) {
              return addr;
            }
          }
        }
      }
    }
    return null;
  }
  
  private void assignAddresses(InetAddress baseAddr, int baseIdx)
    throws Exception
  {
    int address = Device.addressToInt(baseAddr);
    for (int i = baseIdx; i < this.entries.size(); i++)
    {
      DeviceEntry entry = (DeviceEntry)this.entries.get(i);
      address = nextFreeAddress(address);
      String string = Device.formatAddress(address);
      this.log.append(" using " + string + " for entry " + (i + 1) + "\n");
      entry.addressField.setText(string);
    }
  }
  
  private int nextFreeAddress(int address)
    throws Exception
  {
    boolean found = false;
    while (!found)
    {
      address++;
      InetAddress candidate = Device.toInetAddress(address);
      found = true;
      if (Device.isLoopback(candidate))
      {
        this.log.append(" skipping " + Device.formatAddress(address) + " because it is the loopback address\n");
        found = false;
      }
      if (DeviceDirectory.getDevice(new DeviceAddress.AddressKey(candidate)) != null)
      {
        this.log.append(" skipping " + Device.formatAddress(address) + " because it is present in the Device Directory\n");
        found = false;
      }
      if (Device.isAddressInUse(candidate))
      {
        this.log.append(" skipping " + Device.formatAddress(address) + " because it appears to be in use\n");
        found = false;
      }
    }
    return address;
  }
  
  /**
   * Writes settings only for entries whose field parses, and skips the rest. The dialog closes
   * afterwards whether or not a write failed.
   */
  public void applyAddresses(Firmware.IpSettings settings)
  {
    try
    {
      this.log.append("applying the new addresses...\n");
      HashSet used = new HashSet();
      for (Iterator it = this.entries.iterator(); it.hasNext();)
      {
        DeviceEntry entry = (DeviceEntry)it.next();
        InetAddress newAddress = entry.getNewAddress();
        InetAddress curAddress = entry.getCurrentAddress();
        if (newAddress != null)
        {
          // A repeated new address is only logged; it is still written to the device.
          boolean added = used.add(newAddress);
          if (!added) {
            this.log.append(" WARNING: " + Device.formatMacAddress(entry.macSuf) + " has a duplicate new address " + newAddress.getHostAddress() + "\n");
          }
          // The same settings object is reused for every device, with only its address changed
          // before each write.
          settings.ipAddress = newAddress;
          Firmware.writeIpSettings(entry.macSuf, settings);
          
          // The directory entry is moved only after the device write has returned without
          // throwing.
          DeviceDirectory.moveDevice(new DeviceAddress.AddressKey(curAddress), new DeviceAddress.AddressKey(newAddress));
          this.log.append(" changing ");this.log.append(Device.formatMacAddress(entry.macSuf));this.log.append(" from ");this.log.append(curAddress
            .getHostAddress());this.log.append(" to ");this.log.append(newAddress
            .getHostAddress());this.log.append("\n");
        }
      }
      this.log.append("\n");
      

      // Reached only if every write succeeded.
      this.addressTable.saveSettings();
    }
    catch (Exception e)
    {
      this.log.append("EXCEPTION: " + e + "\n"); Toolbox.showWarning(e, this);
      Toolbox.logException(e);
    }
    closeDialog();
  }
  
  /**
   * Saves the window position for the next opening, disposes of the dialog and shows the finished
   * log in an InfoFrame.
   */
  public void closeDialog()
  {
    Toolbox.prefs.putInt("SetupNetwork-x", getX());
    Toolbox.prefs.putInt("SetupNetwork-y", getY());
    setVisible(false);
    dispose();
    this.log.append("Done");
    InfoFrame.addText(
      Toolbox.getString("TITLE_SETUP_NETWORK"),
      this.log.toString()
    );
  }
  
  /**
   * Matches the action command strings set on the buttons; any other command throws a
   * RuntimeException.
   */
  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    if (command.equals("ok")) {
      try
      {
        // If building the settings throws, the error is reported and the dialog stays open,
        // because applyAddresses is never reached.
        applyAddresses(this.addressTable.buildNetInfo(null));
      }
      catch (Exception e2)
      {
        Toolbox.reportException(e2, this);
      }
    } else if (command.equals("auto")) {
      autoAddress();
    } else if (command.equals("cancel"))
    {
      this.log.append("CANCELLED by user button\n\n");
      closeDialog();
    }
    else if (command.equals("info"))
    {
      try
      {
        Toolbox.showManualPage("admin_net");
      }
      catch (Exception e2)
      {
        Toolbox.reportException(e2, this);
      }
    }
    else if (command.equals("disclose"))
    {
      // Re-lays out the net-info panel's fields, then repacks the dialog around them.
      this.addressTable.layoutFields();
      refreshLayout();
    }
    else
    {
      throw new RuntimeException("unexpected action command " + command);
    }
  }
  
  public void windowActivated(WindowEvent e) {}
  
  public void windowClosed(WindowEvent e) {}
  
  public void windowDeactivated(WindowEvent e) {}
  
  public void windowDeiconified(WindowEvent e) {}
  
  public void windowIconified(WindowEvent e) {}
  
  public void windowOpened(WindowEvent e) {}
  
  /**
   * The only window event handled; the default close operation is disabled, so this is how closing
   * the window cancels.
   */
  public void windowClosing(WindowEvent e)
  {
    this.log.append("CANCELLED by user closing window\n\n");
    closeDialog();
  }
  
  /**
   * Red outline with 3 px insets above and below and 4 px at the sides, used around the warning
   * text.
   */
  public static class HighlightBorder
    implements Border
  {
    public Insets getBorderInsets(Component c)
    {
      return new Insets(3, 4, 3, 4);
    }
    
    public boolean isBorderOpaque()
    {
      return true;
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
      Color normal = g.getColor();
      g.setColor(Color.RED);
      // Width and height minus one keep the one-pixel outline inside the component.
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(normal);
    }
  }
  
  /**
   * Placed in column 1 under the auto button; it opens the admin_net manual page.
   */
  private JButton infoButton;
}
