package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.net.InetAddress;
import java.util.Arrays;

/** Firmware implementation with paged configuration memory. */

public class Firmware80 extends Firmware implements Daemon.Listener {
  /** Number of bytes in a connection record. */
  private static final int RECORD_SIZE = 0x10;
  
  /** Number of bytes in a block. */
  private static final int BLOCK_SIZE = 0x0f+1;

  /** Number of bytes containing the digest. */
  private static final int DIGEST_LENGTH = BLOCK_SIZE*2;
  
  /** Array of page data. */
  protected byte[][] pages = new byte[32][];
  
  /** Firmware digest bytes. */
  private byte[] digest;
  
  /** The name encoding. */
  private static final String CHARSET_NAME = "UTF-8";
  
  /** Max name bytes. */
  private static final int MAX_NAME_LENGTH = 78+1;
  
  /** Max password bytes. */
  private static final int MAX_PASSWORD_LENGTH = 63+1;
  
  /** The firmware updater. */
  private FirmwareUpdater updater = null;
  
  /** Reads the digest and all pages from the device. */
  protected Firmware80(Device device, int bootVersion) throws Exception {
    super(device, bootVersion);
    
    digest = readBlock(DIGEST_LENGTH);

    for (int page = 0; page < 32; page++) pages[page] = readRange(page, 0, 0x100);
  }
  
  /** Returns a printable ID. */
  public String toString() { return "Firmware80 "+device; }
  
  /** Read and return a page (a map of bytes). */
  protected byte[] getPage(int page) {
    return pages[page];
  }
  
  /** Read and return special transaction lock information. */
  protected byte[] readSettings() throws Exception {
    byte[] command = new byte[BLOCK_SIZE];
    command[3] = (byte)0x82;  // command code
    command[4] = (byte)0x04;  // command argument
    byte[] raw = transact(command);
    
    // any bytes
    int sum = raw[5]|raw[6]|raw[7]|raw[8]|raw[9]|raw[10];
    if (sum == 0) return null;
    else return new byte[] { raw[5], raw[6], raw[7], raw[8], raw[9], raw[10] };
  }
    
  /** Return the parameter count, which is in system page. */
  public int getParamCount() {
    byte[] page = getPage(SYSTEM_PAGE);
    return Device.toInt24(page[PARAM_COUNT_OFFSET1], page[PARAM_COUNT_OFFSET2],
                page[PARAM_COUNT_OFFSET3]);
  }
  
  /** Returns the IP settings. */
  public Firmware.IpSettings getIpSettings() {
    Firmware.IpSettings settings = new Firmware.IpSettings();
    
    byte[] page = getPage(SYSTEM_PAGE);
    settings.ipAddress     = Device.toInetAddress(page[IP_OFFSET], page[IP_OFFSET+1],
                                         page[IP_OFFSET+2], page[IP_OFFSET+3]);
    settings.subnetMask    = Device.toInetAddress(page[SUBNET_OFFSET], page[SUBNET_OFFSET+1],
                                         page[SUBNET_OFFSET+2], page[SUBNET_OFFSET+3]);
    settings.routerAddress = Device.toInetAddress(page[ROUTER_OFFSET], page[ROUTER_OFFSET+1],
                                         page[ROUTER_OFFSET+2], page[ROUTER_OFFSET+3]);
    return settings;
  }
  
  /** Returns the model name. */
  public String getModelName() {
    byte[] page = getPage(SYSTEM_PAGE);

    String name = null;
        
    try {
      int codepage_length = page[NAME_SIZE] & 0xff;
      if (codepage_length > 0 && codepage_length <= MAX_NAME_LENGTH) {
        name = new String(page, NAME_OFFSET, codepage_length, CHARSET_NAME);
      }
    }
    catch (Exception error) {
      Toolbox.logException(error);
    }
    
    return name;
  }
  
  /** Returns the current password. */
  public String getSerial() {
    byte[] page = getPage(SYSTEM_PAGE);
    
    String password = "";
    
    try {
      int codepage_length = page[PASS_SIZE] & 0xff;
      if (codepage_length > 0 && codepage_length <= MAX_PASSWORD_LENGTH) {
        password = new String(page, PASS_OFFSET, codepage_length, CHARSET_NAME);
      }
    }
    catch (Exception error) {
      Toolbox.logException(error);
    }
    
    return password;
  }
  
  /** Returns the current logical group. */
  public String getLabel() {
    byte[] page = getPage(SYSTEM_PAGE);
    return Integer.toString(page[LABEL_OFFSET] & 0xff);
  }
  
  /** Returns the number of bytes in one outgoing connection. */
  public int getOutputBase() { return CONNECTION_PAGE; }
  
  /** Read the outgoing connection from a page. */
  private Firmware.ChannelInfo readOutgoing(byte[] page, int which) {
    Firmware.ChannelInfo connection = null;
    
    if (page != null && isOutgoingEnabled(page, which)) {
      int base = RECORD_SIZE*which;
      
      connection = new Firmware.ChannelInfo(
        Device.toInt16(page[base+PARAM_OFFSET+0],
                       page[base+PARAM_OFFSET+1]),
        page[base+RATE_OFFSET]&0xff,
        page[base+PORT_OFFSET]&0xff,
        Device.toInetAddress(page,base+IPADDRESS_OFFSET));
    }

    return connection;
  }
  
  /** Gets the enable flag. */
  private static boolean isOutgoingEnabled(byte[] page, int which)
  { return (page[which*RECORD_SIZE+ENABLED_OFFSET] & ENABLED_FLAG) == ENABLED_FLAG; }

  /** Returns the number of bytes in one incoming connection. */
  public int getInputBase() { return CONNECTION_PAGE; }
  
  /** Read the incoming connection from a page. */
  private Firmware.SlotInfo readIncoming(byte[] page, int which) {
    Firmware.SlotInfo connection = null;
    
    if (page != null && isIncomingEnabled(page, which)) {
      int base = RECORD_SIZE*which;
      
      connection = new Firmware.SlotInfo(
        Device.toInt16(page[base+DST_SLOT_OFFSET+1], // miss offset 0
                       page[base+DST_SLOT_OFFSET+2]));
    }
    
    return connection;
  }
  
  /** Gets the enable flag. */
  private static boolean isIncomingEnabled(byte[] page, int which)
  { return (page[which*RECORD_SIZE+DST_SLOT_OFFSET] & ENABLED_FLAG) == ENABLED_FLAG; }
  
  /** Get incoming connection information. */
  protected Firmware.SlotInfo getInputSlot(int which) {
    Firmware.SlotInfo connection = null;
        
    if (which >= 0 && which < getInputCount()) connection = readIncoming(pages[CONNECTION_PAGE], which);
            
    return connection;
  }
  
  /** Get outgoing connection information. */
  protected Firmware.ChannelInfo getOutputSlot(int which) {
    Firmware.ChannelInfo connection = null;
    
    if (which >= 0 && which < getOutputCount()) connection = readOutgoing(pages[CONNECTION_PAGE], which);
    
    return connection;
  }

  /** Find an active pipe specified by host, port pair. */
  protected int findSlot(InetAddress address, int port) {
    for (int which = 0; which < getOutputCount(); which++) {
      Firmware.ChannelInfo connection =
        readOutgoing(pages[CONNECTION_PAGE], which);
      if (connection != null && connection.port == port && connection.address.equals(address)) return which;
    }
    return -1;
  }
  
  /** Change the name. */
  public synchronized void setModelName(String name) throws Exception {
    sendEnable();
    try {
      byte[] raw = null;

      raw = name.getBytes(CHARSET_NAME);
      if (raw.length >= MAX_NAME_LENGTH) throw new Exception(Toolbox.getString("ERR_NAME_TOO_LONG"));
      byte[] value = new byte[1+raw.length];
      value[0] = (byte) raw.length;
      System.arraycopy(raw,0,value,1,raw.length);
      writeBlock(SYSTEM_PAGE, NAME_SIZE, value);
    }
    finally {
      sendLatch();
    }
  }
  
  /** Change the password. */
  public synchronized void setValue(String password, boolean isNew) throws Exception {
    sendEnable();
    try {
      byte[] raw = null;
      
      raw = password.getBytes(CHARSET_NAME);
      if (raw.length > MAX_PASSWORD_LENGTH) throw new Exception(Toolbox.getString("ERR_PASSWORD_TOO_LONG"));
      byte[] value = new byte[1+raw.length];
      value[0] = (byte) raw.length;
      System.arraycopy(raw,0,value,1,raw.length);
      writeBlock(SYSTEM_PAGE, PASS_SIZE, value);
    }
    finally {
      sendLatch();
    }
  }
 
  /** Change the group label. */
  public synchronized void setLabel(String label) throws Exception {
    sendEnable();
    try {
      byte[] value = new byte[1];
      
      value[0] = (byte) Integer.parseInt(label);
      writeBlock(SYSTEM_PAGE, LABEL_OFFSET, value);
    }
    finally {
      sendLatch();
    }
  }

  /** Set up or alter an outgoing connection. */
  public synchronized void setOutput(int param, int rate, int port, InetAddress IP) throws Exception {
    sendEnable();
    try {
      byte[] connectionPage = readRange(CONNECTION_PAGE, 0, 0x100);
      int which = 0;
      while (which < getOutputCount() && isOutgoingEnabled(connectionPage, which)) { which += 1; }
      if (which >= getOutputCount()) throw new Exception(Toolbox.getString("ERR_CREATE_SRC_CONN"));
      
      byte[] ipbytes = IP.getAddress();
      byte[] record = new byte[9];
      
      record[0] = ENABLED_FLAG;
      record[1] = (byte) port;
      record[2] = ipbytes[0];
      record[3] = ipbytes[1];
      record[4] = ipbytes[2];
      record[5] = ipbytes[3];
      record[6] = (byte) (param >>> 8);
      record[7] = (byte) param;
      record[8] = (byte) rate;

      writeBlock(CONNECTION_PAGE, RECORD_SIZE*which, record);
      
      device.setOutgoing(which, param, rate);
    }
    finally {
      sendLatch();
    }
  }

  /** Disable one outgoing connection. */
  public synchronized void setSlot(int which) throws Exception {
    sendEnable();
    try {
      byte[] value = new byte[1];
      
      value[0] = 0;
      writeBlock(CONNECTION_PAGE, RECORD_SIZE*which, value);
      device.clearOutgoing(which);
    }
    finally {
      sendLatch();
    }
  }
  
  /** Setup an outgoing connection by specifying a value. */
  public synchronized void setValueAt(int which, int value) throws Exception {
    sendEnable();
    try {
      byte[] page = readRange(CONNECTION_PAGE, 0, 0x100);
      byte[] record = new byte[1];
      
      record[0] = (byte) value;
      writeBlock(CONNECTION_PAGE, RECORD_SIZE*which+RATE_OFFSET, record);
      
      int param = Device.toInt16(page[RECORD_SIZE*which+PARAM_OFFSET],
                         page[RECORD_SIZE*which+PARAM_OFFSET+1]);
      device.setOutgoing(which, param, value);
    }
    finally {
      sendLatch();
    }
  }
  
  /** Setup an incoming connection. */
  public synchronized int readValue(int which, int dst_param) throws Exception {
    sendEnable();
    try {
      byte[] page = readRange(CONNECTION_PAGE, 0, 0x100);
      
      if (which < 0) {
        which = 0;
        while (which < getInputCount() && isIncomingEnabled(page, which)) which += 1;
        if (which >= getInputCount()) throw new Exception(Toolbox.getString("ERR_CREATE_DST_CONN"));
      }
      else if (isIncomingEnabled(page, which)) throw new Exception("Incoming connection already exists at "+which);
      
      byte[] record = new byte[3];
      
      record[0] = ENABLED_FLAG;
      record[1] = (byte) (dst_param >>> 8);
      record[2] = (byte) dst_param;

      writeBlock(CONNECTION_PAGE, RECORD_SIZE*which+DST_SLOT_OFFSET, record);
      
      device.setIncoming(which, dst_param);
    }
    finally {
      sendLatch();
    }

    return which;
  }
  
  /** Disable incoming connection. */
  public synchronized void selectOutput(int which) throws Exception {
    sendEnable();
    try {
      byte[] record = new byte[1];
      
      record[0] = 0;
      writeBlock(CONNECTION_PAGE, RECORD_SIZE*which+DST_SLOT_OFFSET, record);
      device.clearIncoming(which);
    }
    finally {
      sendLatch();
    }
  }

  /** Disables all incoming and outgoing connections. */
  public synchronized void setEnabled(boolean enabled) throws Exception {
    sendEnable();
    try {
      byte[] page = readRange(CONNECTION_PAGE, 0, 0x100);
      for (int which = 0; which < getOutputCount(); which++) {
        if (isOutgoingEnabled(page, which)) {
          // write single byte to disable
          writeBlock(CONNECTION_PAGE, RECORD_SIZE*which, new byte[] { 0 });
          device.clearOutgoing(which);
        }
      }
      for (int which = 0; which < getInputCount(); which++) {
        if (isIncomingEnabled(page, which)) {
          // write single byte to disable
          writeBlock(CONNECTION_PAGE, RECORD_SIZE*which+DST_SLOT_OFFSET, new byte[] { 0 });
          device.clearIncoming(which);
        }
      }
    }
    finally {
      sendLatch();
    }
  }
    
  /** Has the name changed? */
  private boolean nameChanged(byte[] buffer) throws Exception {
    byte[] page = getPage(SYSTEM_PAGE);
    
    // compares the length byte and the name bytes after it
    for (int i = 0, limit = buffer[NAME_SIZE]; i <= limit; i++) {
      if (buffer[NAME_SIZE+i] != page[NAME_SIZE+i]) {
        return true;
      }
    }
    
    return false;
  }
  
  /** Has the password changed? */
  private boolean passwordChanged(byte[] buffer) throws Exception {
    byte[] page = getPage(SYSTEM_PAGE);
    
    // compares the length byte and the password bytes after it
    for (int i = 0, limit = buffer[PASS_SIZE]; i <= limit; i++) {
      if (buffer[PASS_SIZE+i] != page[PASS_SIZE+i]) {
        return true;
      }
    }
    
    return false;
  }
  
  /** Has the group name changed? */
  private boolean groupChanged(byte[] buffer) {
    byte[] page = getPage(SYSTEM_PAGE);
    return buffer[LABEL_OFFSET] != page[LABEL_OFFSET];
  }

  /** Has an outgoing connection changed? */
  private boolean outgoingChanged(int which, byte[] buffer) {
    byte[] page = getPage(CONNECTION_PAGE);
    for (int o = 0; o < DST_SLOT_OFFSET; o++) {
      if (buffer[RECORD_SIZE*which+o] != page[RECORD_SIZE*which+o]) return true;
    }
    return false;
  }
  
  /** Has an incoming connection changed? */
  private boolean incomingChanged(int which, byte[] buffer) {
    byte[] page = getPage(CONNECTION_PAGE);
    for (int o = DST_SLOT_OFFSET; o < DST_SLOT_OFFSET+3; o++) {
      if (buffer[RECORD_SIZE*which+o] != page[RECORD_SIZE*which+o]) return true;
    }
    return false;
  }

  /** Writing flash not supported. */
  private void writeFlash(int offset, int bits) throws Exception {
    throw new Exception("Flash writing not supported");
  }

  public int getMode() throws Exception { return queryVersion(this); }

  /** Handles a message from the daemon. */
  public final void onFrameReceived(int instance, byte[] message) {
    device.updateSequence(instance);

    if (isQueryResponse(message)) {
      // Once a new firmware image has been discovered, firmware watcher
      // triggers.
      
      synchronized (digest) {
        // Start a firmware watcher if none is running and the digest
        // has changed.
        
        if (updater == null) {
          byte[] current = extractPayload(message, DIGEST_LENGTH);
          
          if (Arrays.equals(current,digest)) return;
          else {
            digest = current;
            updater = new FirmwareUpdater();
          }
        }
      }
    }
  }
  
  public void commit() throws Exception {
    sendEnable();
    sendDisable();
  }

  public void restart() throws Exception {
    sendRelease();
  }
  
  /** Make firmware watcher for this device. */
  private class FirmwareUpdater extends Thread {
    private static final int priority = 3;

    private FirmwareUpdater() {
      setName(device.getDisplayName()+" firmware updater");
      setPriority(priority);
      setDaemon(true);
      start();
    }

    /** Update local copies of page contents when the firmware image changes.
        Run on updater thread. */
    public void run() {
      try {
        // If system page has changed, update local page copy.

        if (digest[SYSTEM_PAGE]!=pages[SYSTEM_PAGE][256]) {
          byte[] old = pages[SYSTEM_PAGE];
          pages[SYSTEM_PAGE] = readRange(SYSTEM_PAGE, 0, 0x100);
          
          if (nameChanged(old)) device.fireEvent(new DEvent(Firmware80.this,9));
          if (passwordChanged(old)) device.fireEvent(new DEvent(Firmware80.this,10));
          if (groupChanged(old)) device.fireEvent(new DEvent(Firmware80.this,11));
        }
        
        // If connection page has changed, update local page copies.  Also
        // notify every changed connection.
        
        if (digest[CONNECTION_PAGE]!=pages[CONNECTION_PAGE][256]) {
          byte[] old = pages[CONNECTION_PAGE];
          pages[CONNECTION_PAGE] = readRange(CONNECTION_PAGE, 0, 0x100);
          
          for (int which = 0; which < getOutputCount(); which++) {
            if (outgoingChanged(which,old)) {
              // clear old outgoing connection
              Firmware.ChannelInfo connection = readOutgoing(old, which);
              if (connection != null) notifyConnectionChange(connection.index);
              
              // create new outgoing connection
              connection = readOutgoing(pages[CONNECTION_PAGE], which);
              if (connection != null) notifyConnectionChange(connection.index);
            }
          }
          for (int which = 0; which < getInputCount(); which++) {
            if (incomingChanged(which,old)) {
              // clear old incoming connection
              Firmware.SlotInfo connection = readIncoming(old, which);
              if (connection != null) notifyConnectionChange(connection.number);
              
              // create new incoming connection
              connection = readIncoming(pages[CONNECTION_PAGE], which);
              if (connection != null) notifyConnectionChange(connection.number);
            }
          }
          
          Connection.fireEvent(new DEvent(Firmware80.this,1));
        }
      }
      catch (Exception error) {
        Toolbox.logException(error);
      }
      
      synchronized (digest) {
        // Allow the next firmware watcher to start.

        updater = null;
      }
    }
  }

  public String getStatusText() throws Exception {
    StringBuffer status = new StringBuffer();
    byte[] info = getPage(SYSTEM_PAGE);
    status.append("\n== Detailed Information Acme Motion mc3 ========\n\n");
    status.append("-- User Info ------------------------------------------\n");
    status.append("Group:    "+getLabel()+"\n");
    status.append("Name:     "+getModelName()+" (byte length "+info[NAME_SIZE]+")\n");
    if (Capabilities.showPasswords()) {
      status.append("Password: "+getSerial()+" (byte length "+info[PASS_SIZE]+")\n");
    }
    status.append("\n");
    status.append("-- Miscellaneous --------------------------------------\n");
    byte[] lock_info = readSettings();
    boolean locked = lock_info != null;
    status.append("Transaction lock active?:            "+locked+"\n");
    if (locked) {
      status.append("Transaction lock held by ");
      status.append(lock_info[0]&0xff);
      status.append(".");
      status.append(lock_info[1]&0xff);
      status.append(".");
      status.append(lock_info[2]&0xff);
      status.append(".");
      status.append(lock_info[3]&0xff);
      status.append(":");
      status.append(Device.toInt16(lock_info[4],lock_info[5]));
      status.append("\n");
    }
    status.append("\n");
    byte[] cxn_info = getPage(CONNECTION_PAGE);
    status.append("-- Incoming Connections ----------------------------------\n");
    for (int slotno = 0; slotno < getInputCount(); slotno++) {
      // [#] ENABLED  parameter # {actual parameter #}
      status.append("["+slotno+"] ");
      int param = 0;
      try {
        byte[] parbytes = device.readIncoming(slotno);
        param = Device.toInt16(parbytes[1],parbytes[2]);
      }
      catch (Exception e) {}
      boolean enabled = isIncomingEnabled(cxn_info, slotno);
      int value = Device.toInt16(cxn_info[slotno*RECORD_SIZE+DST_VALUE_OFFSET],
        cxn_info[slotno*RECORD_SIZE+DST_VALUE_OFFSET+1]);
      status.append((enabled ? "ENABLED  " : "DISABLED ")+"parameter "+param+" {"+value+"}\n");
    }
    status.append("\n");
    status.append("-- Outgoing Connections ----------------------------------\n");
    for (int slotno = 0; slotno < getOutputCount(); slotno++) {
      // [#] ENABLED  parameter # {actual parameter #} , rate MM ms {0xRR ms}
      // --> to IP <ip> [port]
      status.append("["+slotno+"] ");
      int param = 0;
      double rate = 0;
      try {
        byte[] parbytes = device.readOutgoing(slotno);
        param = Device.toInt16(parbytes[1],parbytes[2]);
        rate = (parbytes[3]&0xff)*device.getRateUnit();
      }
      catch (Exception e) {}
      boolean enabled = isOutgoingEnabled(cxn_info, slotno);
      int actual_param = Device.toInt16(cxn_info[slotno*RECORD_SIZE+PARAM_OFFSET],
        cxn_info[slotno*RECORD_SIZE+PARAM_OFFSET+1]);
      double actual_rate = (cxn_info[slotno*RECORD_SIZE+RATE_OFFSET]&0xff)*device.getRateUnit();
      int port = cxn_info[slotno*RECORD_SIZE+PORT_OFFSET]&0xff;
      status.append((enabled ? "ENABLED  " : "DISABLED ")+"parameter "+param+" {"+
        actual_param+"} ");
      status.append(", rate "+rate+" ms {"+actual_rate+" ms}\n");
      InetAddress ip = Device.toInetAddress(cxn_info,slotno*RECORD_SIZE+IPADDRESS_OFFSET);
      if (ip == null) status.append("--> to IP <null>");
      else status.append("--> to IP "+ip.getHostAddress()+" ["+port+"]");
      status.append("\n\n");
    }
    return status.toString();
  }
  
  /** Reads the IP address. */
  public static Firmware.IpSettings readIpSettings(int instance) throws Exception {
     byte[] bytes = readPayload(instance, SYSTEM_PAGE, IP_OFFSET, 4);
     
     Firmware.IpSettings settings = new Firmware.IpSettings();
     
     settings.ipAddress = InetAddress.getByAddress(bytes);
     return settings;
  }
  
  /** Writes IP settings. */
  public static void writeIpSettings(int instance, Firmware.IpSettings settings) throws Exception {
    byte[] record = new byte[12];
    
    InetAddress address = settings.ipAddress;
    byte[] bytes = address.getAddress();
    for (int b = 0; b < 4; b++) record[b] = bytes[b];
    
    address = settings.subnetMask;
    if (address == null) address = Daemon.NO_ADDRESS;
    bytes = address.getAddress();
    for (int b = 0; b < 4; b++) {
      record[4+b] = bytes[b];
    }

    address = settings.routerAddress;
    if (address == null) address = Daemon.NO_ADDRESS;
    bytes = address.getAddress();
    for (int b = 0; b < 4; b++) {
      record[8+b] = bytes[b];
    }

    try {
      sendFlush(instance);
      writePayload(instance, SYSTEM_PAGE, IP_OFFSET, record);
    }
    finally {
      sendClear(instance);
    }
  }
  
  public static void writeCounter(int instance, int newValue) throws Exception {
    byte[] data = new byte[3];
    data[0] = (byte)(newValue >>> 16);
    data[1] = (byte)(newValue >>> 8);
    data[2] = (byte)( newValue);
    try {
      sendFlush(instance);
      writePayload(instance, SYSTEM_PAGE, PARAM_COUNT_OFFSET1, data);
    } finally {
      sendClear(instance);
    }
  }
  
  /** Length of the name. */
  private static final int NAME_SIZE =  0x11;

  /** Name offset. */
  private static final int NAME_OFFSET = 0x12;

  /** Length of the password. */
  private static final int PASS_SIZE = 0x60;

  /** Password offset. */
  private static final int PASS_OFFSET = 0x61;

  /** Label offset. */
  private static final int LABEL_OFFSET = 0xff;
  
  /** Information page. */
  private static final int  SYSTEM_PAGE = 0x00;

  /** Page where all connections reside. */
  private static final int CONNECTION_PAGE = 0x10;
  
  /** Rate offset. */
  private static final int RATE_OFFSET = 0x08;
  
  // miscellaneous constants and masks
  
  /** Port offset. */
  private static final int PORT_OFFSET = 0x01;

  /** IP offset. */
  private static final int IPADDRESS_OFFSET =  0x02;

  /** Subnet offset. */
  private static final int SUBNET_OFFSET = 0x08;

  /** Router offset. */
  private static final int ROUTER_OFFSET = 0x0c;

  /** Parameter offset. */
  private static final int PARAM_OFFSET = 0x06;

  /** Enabled offset. */
  private static final int ENABLED_OFFSET = 0x00;

  /** Enabled flag. */
  private static final int ENABLED_FLAG = 0x01;

  /** Slot offset. */
  private static final int DST_SLOT_OFFSET = 0x09;

  /** Slot value offset. */
  private static final int DST_VALUE_OFFSET = 0x0a;
  
  /** Parameter count offset. */
  private static final int PARAM_COUNT_OFFSET1 = 0x01;
  
  /** Parameter count offset. */
  private static final int PARAM_COUNT_OFFSET2 = 0x02;
  
  /** Parameter count offset. */
  private static final int PARAM_COUNT_OFFSET3 = 0x03;

  /** IP address offset. */
  private static final int IP_OFFSET = 0x04;
}
