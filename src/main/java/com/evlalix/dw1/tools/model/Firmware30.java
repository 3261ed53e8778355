/*
 * Models one device firmware by caching a byte image of the device, read with pollStatus when the
 * object is built. Name, password, group, IP and connection-slot queries are answered from fixed
 * offsets in that image. Setters place their writeLevel and writeParameter calls between
 * sendEnable and sendLatch, and mirror slot changes into the Device object. When a received frame
 * carries a transaction version byte that differs from image[6], a daemon FirmwareUpdater thread
 * reloads the image, compares old against new and fires change events. At most one updater exists
 * at a time, guarded by updaterLock; getStatusText builds a readable report, and static helpers
 * read and write per-slot tags.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.net.InetAddress;

public class Firmware30 extends Firmware implements Daemon.Listener
{
  private static final int DEFAULT_SLOT_COUNT = 16;
  private static final int MAX_SLOT_COUNT = 16;

  /**
   * The name limit of 32 and the password limit of 16 count UTF-8 encoded bytes, not characters.
   */
  private static final String CHARSET_NAME = "UTF-8";
  private static final int MAX_NAME_LENGTH = 32;
  private static final int MAX_PASSWORD_LENGTH = 16;

  /** Transaction management version */
  protected static final int TXN_VERSION_OFFSET = 0x06;

  /** the updater thread (not null if an image update is in progress) */
  private FirmwareUpdater updater = null;

  /** used solely as a monitor */
  private int[] updaterLock = new int[0];

  /**
   * Cached device image from pollStatus; the getters index into it without locking, and
   * FirmwareUpdater replaces the whole array instead of editing it in place.
   */
  protected byte[] image;

  protected static final int TIMEOUT_TABLE_OFFSET = 0x66;
  protected static final int MAC_TABLE_OFFSET = 0xb6;
  protected static final int ADDRESS_TABLE_OFFSET = 0x116;
  protected static final int EE_DUMP_OFFSET  = 0x176;
  /**
   * 0x176 + 0x100 = 630, one past the last byte of the 256-byte region that dumpEeprom prints.
   */
  protected static final int EEPROM_LENGTH = EE_DUMP_OFFSET + 0x100;

  private static final int LOCK_OFFSET = 0x20;
  private static final int FLAGS_OFFSET = 0x21;
  private static final int FIFO_FLAG_OFFSET = 0x22;
  private static final int TIMEOUT_FLAG_OFFSET = 0x23;
  private static final int STATUS_OFFSET = 0x27;
  private static final int ARP_STATE_OFFSET = 0xb0;
  private static final int CONNECTION_TABLE_OFFSET = 0xd0;
  private static final int PARAM_OFFSET = 32;
  private static final int TABLE_END_OFFSET = 400;

  private static final int OUTGOING_FLAG_BASE = 0x60;

  private static final int SLOT_NONE = 0;
  private static final int SLOT_FIRST = 1;
  private static final int SLOT_SECOND = 2;
  private static final int SLOT_THIRD = 3;
  private static final int SLOT_FOURTH = 4;
  private static final int SLOT_FIFTH = 5;
  private static final int SLOT_SIXTH = 6;
  private static final int SLOT_SEVENTH = 7;
  private static final int SLOT_EIGHTH = 8;
  private static final int SLOT_NINTH = 9;

  private static final int BLOCK_SIZE = 16;

  private static final int PAGE_OFFSET = 48;
  private static final int INCOMING_BASE = 64;
  private static final int OUTGOING_BASE = 96;
  private static final int OUTGOING_ENTRY_BASE = 112;
  //starts at 128
  private static final int INCOMING_ENTRY_BASE = OUTGOING_ENTRY_BASE + 16;

  private static final int MAC_LENGTH_FIELD = 6;
  private static final int FLAG_BYTE_INDEX = 7;

  private static final int CONFIG_OFFSET = 13;
  private static final int CONFIG_SHIFT = 2;

  protected Firmware30(Device device, int userFlags) throws Exception
  {
    super(device, userFlags);
    // Loads the image before any getter can run, since every getter indexes into it.
    image = pollStatus();
  }


  public String toString()
  {
    return "Firmware30 " + device;
  }


  /* **[ Firmware ]*********************************************************** */

  /**
   * Reads the holder of the transaction lock.
   *
   * @return 4 address bytes followed by 2 port bytes, or null if
   *         bit 3 of reply byte 5 is clear
   */
  protected byte[] readSettings() throws Exception
  {
    // Sends a 16-byte command with only bytes 3 and 4 set; from the reply, byte 5 holds the flag
    // and bytes 6..11 the result.
    byte[] cmd = new byte[16];
    cmd[3] = (byte) 0x82;
    cmd[4] = 14;
    byte[] reply = transact(cmd);
    int config = reply[5];
    if ((config & 0x08) == 0) return null;

    byte[] result = new byte[6];
    System.arraycopy(reply, 6, result, 0, 6);
    return result;
  }


  /** {@inheritDoc} */
  public int getParamCount()
  {
    // 374 is EE_DUMP_OFFSET; the bytes at 376, 375 and 374 are passed to toInt24 in that order.
    int i = 374;
    return Device.toInt24(image[i + 2], image[i + 1], image[i]);
  }


  /** {@inheritDoc} */
  public IpSettings getIpSettings()
  {
    IpSettings result = new IpSettings();
    // 377 is EE_DUMP_OFFSET + 3; the four bytes are passed to toInetAddress in reverse, from 380
    // down to 377, as getIpAddress also does.
    int i = 377;
    result.ipAddress = Device.toInetAddress(image[i + 3],
                                  image[i + 2],
                                  image[i + 1],
                                  image[i]);
    return result;
  }


  /** {@inheritDoc} */
  public InetAddress getIpAddress()
  {
    int i = 377;
    return Device.toInetAddress(image[i + 3],
                      image[i + 2],
                      image[i + 1],
                      image[i]);
  }


  /** {@inheritDoc} */
  public InetAddress getGatewayAddress()
  {
    // No gateway or netmask is read from the image, so both getters report Daemon.NO_ADDRESS.
    return Daemon.NO_ADDRESS;
  }


  /** {@inheritDoc} */
  public InetAddress getNetmask()
  {
    return Daemon.NO_ADDRESS;
  }


  /** {@inheritDoc} */
  public String getModelName()
  {
    String result = null;
    try
    {
      // 382 is EE_DUMP_OFFSET + 8 and 390 is EE_DUMP_OFFSET + 16, the relative addresses
      // setModelName writes the length and the text to. A length of 0 or above 32 yields null; a
      // length of 5 decodes bytes 390..394 as UTF-8.
      int i = 382; //size byte
      int size = image[i] & 0xff;
      if ((size <= 0) || (size > MAX_NAME_LENGTH)) return null;
      result = new String(image, 390, size, CHARSET_NAME);
    }
    catch (Exception ex)
    {
      // A decoding failure is logged and null is returned.
      Toolbox.logException(ex);
    }
    return result;
  }


  /** {@inheritDoc} */
  public String getSerial()
  {
    String result = "";
    try
    {
      // 383 and 422 are EE_DUMP_OFFSET + 9 and + 48, matching the addresses setValue writes; only
      // lengths 1..15 are decoded, and any other length returns the empty string.
      int i = 383; //offset to size byte
      int size = image[i] & 0xff;
      if ((size <= 0) || (size >= MAX_PASSWORD_LENGTH)) return result;
      result = new String(image, 422, size, CHARSET_NAME);
    }
    catch (Exception ex)
    {
      Toolbox.logException(ex);
    }
    return result;
  }


  /** {@inheritDoc} */
  public String getLabel()
  {
    // 381 is EE_DUMP_OFFSET + 7, the address setLabel writes; a stored 0xC8 reads as "200".
    return Integer.toString(image[381] & 0xff);   // value is an unsigned byte
  }


  /** {@inheritDoc} */
  public int getOutputBase()
  {
    //source slots start at 16
    return 16;
  }


  /**
   * @return null if the slot is unused
   */
  private ChannelInfo readOutgoingConnection(byte[] image, int index)
  {
    if (isOutgoingSlotUsed(image, index))
    {
      // 502 is EE_DUMP_OFFSET + INCOMING_ENTRY_BASE; each 8-byte entry follows the layout
      // setOutput writes: a 16-bit value, param, channel, then four address bytes. Slot 2 starts
      // at 518.
      int i = 502 + index * 8;
      int value = Device.toInt16(image[i], image[i + 1]);
      int param = image[i + 2] & 0xff;
      int channel = image[i + 3] & 0xff;
      InetAddress address = Device.toInetAddress(image, i + 4);
      return new ChannelInfo(value, param, channel, address);
    }
    return null;
  }


  /**
   * @return true if bit 0 of the slot's flag byte is clear
   */
  private static boolean isOutgoingSlotUsed(byte[] image, int index)
  {
    // 486 is EE_DUMP_OFFSET + OUTGOING_ENTRY_BASE; setOutput writes 0 there and setSlot writes -1,
    // so a set bit 0 marks a free slot.
    return (image[486 + index] & 0x01) == 0;
  }


  /** {@inheritDoc} */
  public int getInputBase()
  {
    //destination slots start at 16
    return 16;
  }


  /**
   * @return true if bit 0 of the slot's flag byte is clear
   */
  private static boolean isIncomingSlotUsed(byte[] image, int index)
  {
    // 470 is EE_DUMP_OFFSET + OUTGOING_BASE, the flag byte that readValue writes 0 to and
    // selectOutput writes -1 to.
    return (image[470 + index] & 0x01) == 0;
  }


  /**
   * @return null if the slot is unused
   */
  private SlotInfo readIncomingConnection(byte[] image, int index)
  {
    if (isIncomingSlotUsed(image, index))
    {
      // 438 is EE_DUMP_OFFSET + INCOMING_BASE; each incoming entry is the 2-byte value readValue
      // writes, so slot 3 reads bytes 444..445.
      int i = 438 + index * 2;
      int value = Device.toInt16(image[i], image[i + 1]);
      return new SlotInfo(value);
    }
    return null;
  }


  /** {@inheritDoc} */
  protected SlotInfo getInputSlot(int slot)
  {
    SlotInfo result = null;
    // Out-of-range slots and unused slots both yield null.
    if ((slot >= 0) && (slot < getInputCount()))
    {
      result = readIncomingConnection(image, slot);
    }
    return result;
  }


  /** {@inheritDoc} */
  protected ChannelInfo getOutputSlot(int slot)
  {
    ChannelInfo result = null;
    if ((slot >= 0) && (slot < getOutputCount()))
    {
      result = readOutgoingConnection(image, slot);
    }
    return result;
  }


  /** {@inheritDoc} */
  protected int findSlot(InetAddress address, int dstPortNum)
  {
    // Scans the cached image rather than a fresh poll, and returns the first used slot whose port
    // and address both match, or -1 if none does.
    for (int i = 0; i < getOutputCount(); i++)
    {
      ChannelInfo info = readOutgoingConnection(image, i);
      if (info != null)
      {
        if ((info.port == dstPortNum) && (info.address.equals(address)))
        {
          return i;
        }
      }
    }
    return -1;
  }


  /* **[ Configuration methods ]***************************************** */

  /**
   * Writes the device name (at most 32 bytes).
   */
  public synchronized void setModelName(String s) throws Exception
  {
    // Sent before validation, so the finally block sends the latch even when the name is rejected.
    sendEnable();
    try
    {
      byte[] data = null;
      data = s.getBytes(CHARSET_NAME);
      if (data.length > MAX_NAME_LENGTH)
      {
        throw new Exception(Toolbox.getString("ERR_NAME_TOO_LONG"));
      }
      // The length goes to address 8 and the bytes to 16 onward, so a 32-byte name occupies
      // 16..47.
      writeLevel(8, data.length);
      for (int i = 0; i < data.length; i++)
      {
        writeLevel(16+i, data[i]);
      }
    }
    finally
    {
      sendLatch();
    }
  }


  /**
   * Our "serial number" is a user-defined password
   */
  public synchronized void setValue(String s, boolean verified) throws Exception
  {
    sendEnable();
    try
    {
      byte[] data = null;
      data = s.getBytes(CHARSET_NAME);
      if (data.length > 16)
      {
        throw new Exception(Toolbox.getString("ERR_PASSWORD_TOO_LONG"));
      }
      // The length goes to address 9 and the bytes to 48 onward, so a 16-byte value fills 48..63.
      writeLevel(9, data.length);
      for (int i = 0; i < data.length; i++)
      {
        writeLevel(48+i, data[i]);
      }
    }
    finally
    {
      sendLatch();
    }
  }


  /**
   * Writes the group number.
   */
  public synchronized void setLabel(String s) throws Exception
  {
    sendEnable();
    try
    {
      // parseInt throws on non-numeric text; the finally block still sends the latch.
      writeLevel(7, Integer.parseInt(s));
    }
    finally
    {
      sendLatch();
    }
  }


  public synchronized void setOutput(int input, int destParam, int destField, InetAddress address) throws Exception
  {
    int index = 0;
    sendEnable();
    try
    {
      // Polls a fresh image so the free-slot search sees the device's current flags rather than
      // the cache.
      byte[] image = pollStatus();

      //find an empty channel slot
      for (index = 0; index < getOutputCount(); index++)
      {
        if (!isOutgoingSlotUsed(image, index))
        {
          break;
        }
      }
      // Reached only when every slot is in use.
      if (index >= getOutputCount())
      {
        throw new Exception(Toolbox.getString("ERR_CREATE_SRC_CONN"));
      }

      //configure an empty channel slot
      int i = 128 + 8*index;
      // 128 + 8*index equals INCOMING_ENTRY_BASE + 8*index, the entry readOutgoingConnection reads
      // at image offset 502 + 8*index; input is stored high byte first.
      writeLevel(i++, (byte)(input >>> 8));
      writeLevel(i++, (byte)input);
      writeLevel(i++, (byte)destParam);
      writeLevel(i++, (byte)destField);
      // Only the first four octets are written, which covers an IPv4 address.
      byte[] octets = address.getAddress();
      writeLevel(i++, octets[0]);
      writeLevel(i++, octets[1]);
      writeLevel(i++, octets[2]);
      writeLevel(i++, octets[3]);

      // Clearing bit 0 of the flag byte makes isOutgoingSlotUsed report this slot as used once the
      // image is read again.
      writeLevel(OUTGOING_ENTRY_BASE + index, 0); //enable
      writeParameter(ARP_STATE_OFFSET + index, 1); //ARP on

      //poke connection status field
      int flags = readParameterValue(TIMEOUT_FLAG_OFFSET);
      // The current flags are read from the device and combined with the new connection number
      // before being written back.
      int newFlags = computeConnectionFlag(index, flags);
      writeParameter(TIMEOUT_FLAG_OFFSET, newFlags);

      // Mirrors the new slot into the Device object only after all device writes have succeeded.
      device.setOutgoing(index, input, destParam);
    }
    finally
    {
      sendLatch();
    }
  }


  /**
   * Keeps the high nibble of the current flags and adds the connection
   * number (index + 1).
   */
  private int computeConnectionFlag(int index, int flags)
  {
    // Keeps the high nibble and adds index + 1: flags 0x35 with index 2 give 0x30 + 3 = 0x33. With
    // index up to 14, the connection number stays within the low nibble.
    int nibble = (flags & 0xf0) + index + 1;
    if (nibble == 0x100)
    {
      index = 0;
    }
    if (nibble == 1)
    {
      index += 0x10;
    }
    return nibble;
  }


  public synchronized void setSlot(int index) throws Exception
  {
    sendEnable();
    try
    {
      // Writing -1 sets bit 0 of the flag, which isOutgoingSlotUsed reads as a free slot; the
      // entry bytes are left untouched.
      writeLevel(OUTGOING_ENTRY_BASE + index, -1); // disable
      writeParameter(ARP_STATE_OFFSET + index, 0); // ARP disabled
      device.clearOutgoing(index);
    }
    finally
    {
      sendLatch();
    }
  }


  public synchronized void setValueAt(int outputNum, int value) throws Exception
  {
    sendEnable();
    try
    {
      byte[] image = pollStatus();
      // i addresses the same entry that setOutput writes, so i + 2 is its destParam byte and
      // EE_DUMP_OFFSET + i gives its first two bytes in the polled image.
      int i = INCOMING_ENTRY_BASE + 8 * outputNum;

      // set the new parameter value
      writeLevel(i + 2, (byte) value);

      // parse the field
      int destParam = Device.toInt16(image[EE_DUMP_OFFSET + i], image[EE_DUMP_OFFSET + i + 1]);

      device.setOutgoing(outputNum, destParam, value);
    }
    finally
    {
      sendLatch();
    }
  }


  /**
   * @return the index that we chose (if "index" was given as -1)
   */
  public synchronized int readValue(int index, int value) throws Exception
  {
    sendEnable();
    try
    {
      // A negative index asks for the first free slot in a freshly polled image.
      if (index < 0) // find an empty slot
      {
        byte[] image = pollStatus();
        for (index = 0; index < getInputCount(); index++)
        {
          if (!isIncomingSlotUsed(image, index))
          {
            break; //remember: "index" points to empty slot
          }
        }
        if (index >= getInputCount())
        {
          throw new Exception(Toolbox.getString("ERR_CREATE_DST_CONN"));
        }
      }
      else if (isIncomingSlotUsed(image, index))
      {
        // A caller-chosen index is checked against the cached image field, because the polled
        // array exists only in the branch above.
        throw new Exception("Incoming connection already exists at " + index);
      }
      // INCOMING_BASE + 2*index is the entry read back at image offset 438 + 2*index; the value is
      // stored high byte first, so 0x0102 writes 0x01 and then 0x02.
      int i = INCOMING_BASE + 2 * index;
      writeLevel(i++, (byte)(value >>> 8));
      writeLevel(i++, (byte)value);
      writeLevel(OUTGOING_BASE + index, 0); //enable
      device.setIncoming(index, value);
    }
    finally
    {
      sendLatch();
    }
    // Returns the caller's index unchanged when one was given, otherwise the free slot that was
    // found.
    return index;
  }


  public synchronized void selectOutput(int index) throws Exception
  {
    sendEnable();
    try
    {
      // OUTGOING_BASE + index is the incoming flag byte read at image offset 470 + index; -1 marks
      // it free.
      writeLevel(OUTGOING_BASE + index, -1); //disable
      device.clearIncoming(index);
    }
    finally
    {
      sendLatch();
    }
  }


  /**
   * Disables every used slot; the flag is not consulted.
   */
  public synchronized void setEnabled(boolean enable) throws Exception
  {
    sendEnable();
    try
    {
      // Uses a fresh poll so only slots currently in use are cleared; outgoing slots also have ARP
      // turned off.
      byte[] image = pollStatus();

      for (int i = 0; i < getOutputCount(); i++)
      {
        if (isOutgoingSlotUsed(image, i))
        {
          writeLevel(OUTGOING_ENTRY_BASE + i, -1);
          writeParameter(ARP_STATE_OFFSET + i, 0); //ARP disabled
          device.clearOutgoing(i);
        }
      }

      for (int i = 0; i < getInputCount(); i++)
      {
        if (isIncomingSlotUsed(image, i))
        {
          writeLevel(OUTGOING_BASE + i, -1);
          device.clearIncoming(i);
        }
      }
    }
    finally
    {
      sendLatch();
    }
  }


  /* **[ FirmwareUpdater ]***************************************************** */

  private boolean nameChanged(byte[] image) throws Exception
  {
    int i = 382; //size byte
    // Compares the length byte first, then only as many name bytes as the new image's length
    // gives; bytes beyond that length are ignored.
    if (image[i] != this.image[i]) return true;
    int len = image[i] & 0xff;
    for (int j = 0; j < len; j++)
    {
      if (image[390 + j] != this.image[390 + j]) return true;
    }
    return false;
  }


  private boolean passwordChanged(byte[] image) throws Exception
  {
    // Same length-then-bytes comparison as nameChanged, over the password bytes at 422 onward.
    int i = 383; //size byte
    if (image[i] != this.image[i]) return true;
    int len = image[i] & 0xff;
    for (int j = 0; j < len; j++)
    {
      if (image[422 + j] != this.image[422 + j]) return true;
    }
    return false;
  }


  private boolean groupChanged(byte[] image)
  {
    int i = 381; //label
    return (image[i] != this.image[i]);
  }


  private boolean outgoingChanged(int index, byte[] image)
  {
    // Compares the slot's flag byte and then its 8 entry bytes between the two images.
    int i = 486 + index;
    if (image[i] != this.image[i]) return true;
    for (int j = 0; j < 8; j++)
    {
      i = 502 + 8 * index + j;
      if (image[i] != this.image[i]) return true;
    }
    return false;
  }


  private boolean incomingChanged(int index, byte[] image)
  {
    // Compares the slot's flag byte and then its 2 value bytes between the two images.
    int i = 470 + index;
    if (image[i] != this.image[i]) return true;
    for (int j = 0; j < 2; j++)
    {
      i = 438 + 2 * index + j;
      if (image[i] != this.image[i])
      {
        return true;
      }
    }
    return false;
  }


  /**
   * Writes a flash word and reads it back, making up to two write attempts.
   */
  private void writeFlashVerified(int address, int data) throws Exception
  {
    // Reads before writing, so a word that already holds data is not rewritten; otherwise it
    // writes and re-reads up to twice, then throws with the address, the wanted value and the
    // read-back value in hex.
    int value = readCount(address);
    int retry = 2;
    while (value != data)
    {
      if (retry-- == 0)
      {
        throw new Exception("Write to Flash failed at address 0x" + Integer.toHexString(address) + " for data 0x" + Integer.toHexString(data) + " (read back 0x" + Integer.toHexString(value) + ")");
      }
      writeCount(address, data);
      value = readCount(address);
    }
  }


  /** {@inheritDoc} */
  public int startListening() throws Exception
  {
    // Passes 32 and this object, which implements Daemon.Listener, to queryParameter and returns
    // its result.
    return queryParameter(32, this);
  }


  /* **[ event handling ]***************************************************** */

  /**
   * Starts an asynchronous image refresh when a received frame reports a
   * transaction version that differs from the cached image.
   */
  public final void onFrameReceived(int flags, byte[] data)
  {
    // The sequence is updated for every frame, whether or not it is a lock acknowledgement.
    device.updateSequence(flags);

    if (isLockAck(data))
    {
      // data[5] is compared with the byte at TXN_VERSION_OFFSET (6) of the cached image.
      if (data[5] != image[6])
      {
        synchronized (updaterLock)
        {
          // At most one updater exists; a frame arriving while one is active triggers nothing
          // more, and the updater clears the field when it finishes.
          if (updater == null)
          {
            // The constructor starts the thread itself.
            updater = new FirmwareUpdater();
          }
        }
      }
    }
  }


  /**
   * Hex dump of the 256 bytes starting at EE_DUMP_OFFSET, 8 bytes per line.
   */
  public static String dumpEeprom(byte[] image)
  {
    try
    {
      StringBuffer buf = new StringBuffer(1000);
      for (int i = 0; i < 256; i += 8)
      {
        buf.append(Device.toHexByte((byte) i));
        buf.append(": ");
        StringBuffer chars = new StringBuffer(10);
        chars.append("  ");
        for (int j = 0; j < 8; j++)
        {
          byte b = image[EE_DUMP_OFFSET + i + j];
          chars.append(Device.toPrintableChar(b));
          buf.append(Device.toHexByte(b));
        }
        buf.append(chars.toString());
        buf.append("\n");
      }
      return buf.toString();
    }
    catch (Exception ex)
    {
      // An image shorter than 630 bytes causes an index exception, which is returned as this
      // message.
      return "dumpEE failed: " + ex.toString();
    }
  }


  /** {@inheritDoc} */
  public void commit() throws Exception
  {
    // Sends the enable and disable commands back to back, with no writes between them.
    sendEnable();
    sendDisable();
  }


  /** {@inheritDoc} */
  public void restart() throws Exception
  {
    sendRelease();
  }


  /** {@inheritDoc} */
  public String getStatusText() throws Exception
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\n== Detailed Information Example Devices netlink M1 ========\n\n");

    buf.append("-- Library -------------------------------------------\n");

    // Word 0x0003 of each library area holds its version, and 0x3fff is reported as empty.
    int version = readCount(0x0003);
    if (version == 0x3fff)
      buf.append("library 0 is empty\n");
    else
      buf.append("library 0 contains version 0x" + Integer.toHexString(version) + "\n");

    version = readCount(0x1003);
    if (version == 0x3fff)
      buf.append("library 1 is empty\n");
    else
      buf.append("library 1 contains version 0x" + Integer.toHexString(version) + "\n");

    // word 0x0000 tells which library is active
    boolean slot0 = readCount(0x0000) == 0x3000;
    // Word 0 equal to 0x3000 means library 0 is active; any other value is reported as library 1.
    buf.append("library " + (slot0 ? "0" : "1") + " is active\n");

    buf.append("\n");
    buf.append("-- User Info ------------------------------------------\n");

    buf.append("Group:    " + getLabel() + "\n");
    // The raw length bytes are signed, so a length above 127 prints as a negative number.
    buf.append("Name:     " + getModelName() + " (byte length " + image[382] + ")\n");
    if (Capabilities.showPasswords())
    {
      buf.append("Password: " + getSerial() + " (byte length " + image[383] + ")\n");
    }

    buf.append("\n");
    buf.append("-- Miscellaneous --------------------------------------\n");

    buf.append("EEPROM transaction mgmt version:     " + (image[6] & 0xff) + "\n");

    // Bits 0..3 of status byte 7 are reported as four independent flags.
    boolean flag = (image[7] & 0x01) == 0x01;
    buf.append("Connection initialization complete?: " + flag + "\n");

    flag = (image[7] & 0x02) == 0x02;
    buf.append("Connection initialization error?:    " + flag + "\n");

    flag = (image[7] & 0x04) == 0x04;
    buf.append("FIFO error?:                         " + flag + "\n");

    flag = (image[7] & 0x08) == 0x08;
    buf.append("Transaction lock active?:            " + flag + "\n");

    if (flag)
    {
      buf.append("Transaction lock held by ");
      // The device is asked for the holder only when bit 3 is set; the six bytes print as
      // a.b.c.d:port.
      byte[] settings = readSettings();
      buf.append(settings[0] & 0xff);
      buf.append(".");
      buf.append(settings[1] & 0xff);
      buf.append(".");
      buf.append(settings[2] & 0xff);
      buf.append(".");
      buf.append(settings[3] & 0xff);
      buf.append(":");
      buf.append(Device.toInt16(settings[4], settings[5]));
      buf.append("\n");
    }

    double timeUnit = 9.99; //msec per tick
    // Ticks are multiplied by 9.99 ms, so a byte of 100 prints about 999 ms.
    double timeout = (image[8] & 0xff) * timeUnit;
    buf.append("Device timeout time :                " + timeout + " ms\n");
    double timer = (image[10] & 0xff) * timeUnit;
    buf.append("Device timeout timer:                ");
    // A zero byte means the timer is not running.
    if (timer == 0)
      buf.append("inactive\n");
    else
      buf.append(timer + " ms remaining\n");

    buf.append("\n");
    buf.append("-- Incoming Connections ----------------------------------\n");

    for (int i = 0; i < getInputCount(); i++)
    {
      buf.append("[" + i + "] ");
      int dstAddress = 0;
      try
      {
        // A read failure leaves the address at 0 instead of aborting the report.
        byte[] data = device.readIncoming(i);
        dstAddress = Device.toInt16(data[1], data[2]);
      }
      catch (Exception ex) {}

      int index = 470 + i;
      // A clear bit 0 means the slot is in use, shown as ENABLED.
      boolean enable = (image[index] & 0x01) == 0;
      index = 438 + i * 2;
      int parameter = Device.toInt16(image[index], image[index + 1]);
      buf.append((enable ? "ENABLED  " : "DISABLED ") + "parameter " + dstAddress + " {" + parameter + "}\n");
    }

    buf.append("\n");
    buf.append("-- Outgoing Connections ----------------------------------\n");

    for (int i = 0; i < getOutputCount(); i++)
    {
      buf.append("[" + i + "] ");
      int srcAddress = 0;
      double tick = 0.0;
      try
      {
        byte[] data = device.readOutgoing(i);
        srcAddress = Device.toInt16(data[1], data[2]);
        // The rate byte is multiplied by the device's rate unit.
        tick = (data[3] & 0xff) * device.getRateUnit();
      }
      catch (Exception ex) {}

      int index = 486 + i;
      boolean enable = (image[index] & 0x01) == 0;
      index = 502 + i * 8;
      int parameter = Device.toInt16(image[index], image[index + 1]);
      double connTimeout = (image[index + 2] & 0xff) * device.getRateUnit();
      // This is the byte after the timeout, shown in brackets after the address; the variable is
      // reused below for the ARP byte.
      int ip = image[index + 3] & 0xff;
      buf.append((enable ? "ENABLED  " : "DISABLED ") + "parameter " + srcAddress + " {" + parameter + "} ");
      buf.append(", rate " + tick + " ms {" + connTimeout + " ms}\n");
      InetAddress dstAddress = Device.toInetAddress(image, index + 4);
      if (dstAddress == null)
      {
        buf.append("--> to IP <null>");
      }
      else
      {
        buf.append("--> to IP " + dstAddress.getHostAddress() + " [" + ip + "]");
      }

      // image[118 + i] is the ARP state: 0 means off, 1 means unresolved or local, and larger
      // values show a resolved MAC and are converted into a timer.
      ip = image[118 + i] & 0xff;
      if (ip == 0)
      {
        buf.append(", ARP disabled");
      }
      else if (ip == 1)
      {
        // A destination equal to the device's local address is reported as local rather than
        // unresolved.
        if (dstAddress.equals(device.getLocalAddress()))
        {
          buf.append(", ARP local");
        }
        else
        {
          buf.append(", ARP unresolved");
        }
      }
      else
      {
        buf.append(", MAC ");
        // 182 is MAC_TABLE_OFFSET; each slot has six MAC bytes, printed in hex without zero
        // padding.
        index = 182 + i * 6;
        buf.append(Integer.toHexString(image[index++] & 0xff) + "-");
        buf.append(Integer.toHexString(image[index++] & 0xff) + "-");
        buf.append(Integer.toHexString(image[index++] & 0xff) + "-");
        buf.append(Integer.toHexString(image[index++] & 0xff) + "-");
        buf.append(Integer.toHexString(image[index++] & 0xff) + "-");
        buf.append(Integer.toHexString(image[index++] & 0xff));
        // The state byte is multiplied by 1024 ticks of 9.99 ms: a value of 2 gives 20459.52 ms,
        // printed as 20s.
        double arpTimer = ip * 16 * 2 * 32 * 9.99;
        buf.append(", ARP timer " + Math.round(arpTimer / 1000.0) + "s");
      }

      buf.append("\n\n");
    }

    return buf.toString();
  }


  /* **[ static tag I/O ]***************************************************** */

  public static IpSettings readIpSettings(int slot) throws Exception
  {
    byte[] ip = new byte[4];
    // Tags 6 down to 3 hold the address octets in order, the same mapping writeIpSettings uses.
    ip[0] = readTag(slot, 6);
    ip[1] = readTag(slot, 5);
    ip[2] = readTag(slot, 4);
    ip[3] = readTag(slot, 3);

    IpSettings result = new IpSettings();
    result.ipAddress = InetAddress.getByAddress(ip);
    return result;
  }


  public static void writeIpSettings(int slot, IpSettings settings) throws Exception
  {
    try
    {
      // sendFlush comes before the tag writes, and sendClear in finally always follows them, even
      // if a write throws.
      sendFlush(slot);

      byte[] address = settings.ipAddress.getAddress();
      writeTag(slot, 6, address[0]);
      writeTag(slot, 5, address[1]);
      writeTag(slot, 4, address[2]);
      writeTag(slot, 3, address[3]);
    }
    finally
    {
      sendClear(slot);
    }
  }


  /**
   * Writes 3 bytes.
   */
  public static void writeMediumValue(int slot, int value) throws Exception
  {
    try
    {
      sendFlush(slot);
      // Least significant byte first: 0x123456 writes 0x56 to tag 0, 0x34 to tag 1 and 0x12 to tag
      // 2; bits above 23 are dropped.
      writeTag(slot, 0, value & 0xff);
      writeTag(slot, 1, (value >>> 8) & 0xff);
      writeTag(slot, 2, (value >>> 16) & 0xff);
    }
    finally
    {
      sendClear(slot);
    }
  }


  /* **[ FirmwareUpdater ]***************************************************** */

  private class FirmwareUpdater extends Thread
  {
    private static final int PRIORITY = 3;

    private FirmwareUpdater()
    {
      setName(device.getDisplayName() + " firmware updater");
      setPriority(PRIORITY);
      setDaemon(true); //never keep alive
      // Starting the thread here means creating the object in onFrameReceived is enough to run it.
      start();
    }


    /** Reloads the image and fires events for whatever changed. */
    public synchronized void run()
    {
      try
      {
        // Keeps the old image for comparison, then replaces the cached one, so the getters already
        // report the new state while events fire.
        byte[] oldImage = image;
        image = pollStatus();

        if (nameChanged(oldImage)) device.fireEvent(new DEvent(Firmware30.this, 9));
        if (passwordChanged(oldImage)) device.fireEvent(new DEvent(Firmware30.this, 10));
        if (groupChanged(oldImage)) device.fireEvent(new DEvent(Firmware30.this, 11));

        boolean mappingChanged = false;
        ChannelInfo cInfo;
        SlotInfo sInfo;

        for (int i = 0; i < getOutputCount(); i++)
        {
          if (outgoingChanged(i, oldImage))
          {
            mappingChanged = true;

            // Both the old and the new connection of a changed slot are notified, so a removal, an
            // addition and a replacement are all reported.
            cInfo = readOutgoingConnection(oldImage, i);
            if (cInfo != null) notifyConnectionChange(cInfo.index);

            cInfo = readOutgoingConnection(image, i);
            if (cInfo != null) notifyConnectionChange(cInfo.index);
          }
        }

        for (int i = 0; i < getInputCount(); i++)
        {
          if (incomingChanged(i, oldImage))
          {
            mappingChanged = true;

            sInfo = readIncomingConnection(oldImage, i);
            if (sInfo != null) notifyConnectionChange(sInfo.number);

            sInfo = readIncomingConnection(image, i);
            if (sInfo != null) notifyConnectionChange(sInfo.number);
          }
        }

        if (mappingChanged)
        {
          // One mapping event is fired after all per-slot notifications, and only if some slot
          // changed.
          Connection.fireEvent(new DEvent(Firmware30.this, 1));
        }
      }
      catch (Exception ex)
      {
        Toolbox.logException(ex);
      }
      // Cleared outside the try, so a failed refresh still lets the next mismatching frame start a
      // new updater.
      synchronized (updaterLock)
      {
        updater = null;
      }
    }
  }
}
