/*
 * Runs one daemon thread that keeps a native USB link open, splits each block it reads into framed
 * messages and hands them to Daemon listeners; static helpers frame outgoing packets. Loading the
 * native library in the static initializer also creates the single instance, whose constructor
 * starts the thread. If loading fails, instance stays null and scan and reset throw. Each frame
 * has a 12-byte header with little-endian fields: a type word, a body length, a fixed cookie and a
 * four-byte routing or address field. The nested address classes carry reads and writes through
 * ParameterTransferType packets and Device.transact.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;

import java.net.InetAddress;

public class USBPort extends Thread
{
    /**
     * Header layout: bytes 0-1 type, 2-3 body length, 4-7 cookie, 8-11 routing id or source
     * address.
     */
    private static final int HEADER_SIZE = 12;
    private static final int PAYLOAD_LIMIT = 588;
    private static final int BUFFER_SIZE = 65000;
    private static final int MAGIC_NUMBER = 0x6A8421B9;
    private static final int STATUS_NONE = 0;
    private static final int STATUS_ALREADY_OPEN = -4;
    private static final int STATUS_SUCCESS = 0;
    private static final int SUBTYPE_DATA = 1;
    private static final int SUBTYPE_ACK = 2;
    private static final int MESSAGE_TYPE = 0x0101;
    private static final long RETRY_DELAY_MS = 2000L;

    /**
     * Stays null if the native library cannot be loaded; scan and reset test for that.
     */
    private static USBPort instance = null;

    // Loading a nonexistent native library results in java.lang.UnsatisfiedLinkError
    static
    {
        try
        {
            System.loadLibrary("dwUSB");
            // Creating the instance starts the reader thread, so the thread exists only when the
            // library has loaded.
            instance = new USBPort();
        }
        catch (UnsatisfiedLinkError ex)
        {
            Toolbox.logFine("Unable to find USB native library file; "
                          + "ensure that the working directory contains dwusb.dll or libdwusb.jnilib");
        }
        catch (Exception ex)
        {
            Toolbox.showMessage("Exception while initializing USBPort " + ex.getMessage());
        }
    }

    private USBPort()
    {
        try
        {
            this.setName("USB Daemon");
            this.setPriority(NORM_PRIORITY);
            // As a daemon thread it does not keep the program alive, even though run loops
            // forever.
            this.setDaemon(true);
            start();
        }
        catch (Exception ex)
        {
            Toolbox.showException(ex);
        }
    }

    protected void finalize()
    {
        if (Capabilities.isDebug())
        {
            Toolbox.logFine("Closing USB port");
        }
        // Closes the native port if this object is ever garbage-collected.
        close();
    }

    /**
     * The body is empty; calling it triggers class initialization, which runs the static block
     * that loads the library.
     */
    public static void ensureLoaded()
    {
    }

    /**
     * Open the UsbPort device.
     */
    public native int open();

    public native boolean isOpen();

    public native int test();

    /**
     * Transfer a data packet to the device.
     */
    public native int transmit(byte[] header, byte[] payload);

    /**
     * Read a block of data from the device into the given buffer.
     *
     * @return the number of bytes read, or a negative error code.
     */
    public native int receive(byte[] buffer);

    /**
     * Close the USB port.
     */
    public native void close();

    @Override
    public void run()
    {
        // Any exception closes the port, and the next pass of this loop reopens it.
        while (true)
        {
            try
            {
                // result starts at 0, the same as STATUS_SUCCESS, so a port that is already open
                // goes straight to readLoop without calling open.
                int result = 0;
                if (!isOpen())
                {
                    result = open();
                    if (Capabilities.isDebug())
                    {
                        if (result == STATUS_SUCCESS)
                        {
                            Toolbox.logFine("Opened USB port successfully");
                        }
                        else if (result != STATUS_ALREADY_OPEN)
                        {
                            Toolbox.logFine("Open USB port failed with result " + result);
                        }
                    }
                }
                if (result == STATUS_SUCCESS)
                {
                    readLoop();
                }
                else
                {
                    // A failed open waits two seconds before the next attempt.
                    sleep(RETRY_DELAY_MS);
                }
            }
            catch (Exception ex)
            {
                Toolbox.logException(ex);
                close();
            }
        }
    }

    /**
     * Returns only by throwing; a negative receive count ends it, and run then closes and reopens
     * the port.
     */
    private void readLoop() throws Exception
    {
        // One buffer is reused for every read; parseMessage copies each body out before the next
        // receive overwrites it.
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true)
        {
            int count = receive(buffer);
            if (count < 0)
            {
                throw new Exception("USB driver error (" + count + ")");
            }
            // parseMessage returns the index just past the message it consumed, so several
            // messages in one block are handled in order; a count of zero skips the loop.
            for (int i=0; i < count; )
            {
                i = parseMessage(buffer, i, count);
            }
        }
    }

    private int parseMessage(byte[] buffer, int i, int count) throws Exception
    {
        // Decode the six-word USBHeader:
        if (i + HEADER_SIZE > count)
        {
            throw new Exception("USB message header too short " + (count - i) + " < " + HEADER_SIZE);
        }
        // Little-endian, so bytes 0x01 0x01 give the expected type 0x0101.
        int bodyType = (buffer[i] & 0xff) | ((buffer[i+1] & 0xff) << 8);
        if (bodyType != MESSAGE_TYPE)
        {
            throw new Exception("USB bad type (0x" + Integer.toHexString(bodyType) + ")");
        }
        int bodyLen = (buffer[i+2] & 0xff) | ((buffer[i+3] & 0xff) << 8);
        int cookie = (buffer[i+4] & 0xff) | ((buffer[i+5] & 0xff) << 8)
                   | ((buffer[i+6] & 0xff) << 16) | ((buffer[i+7] & 0xff) << 24);
        if (cookie != MAGIC_NUMBER)
        {
            throw new Exception("USB bad magic number (0x" + Integer.toHexString(cookie) + ")");
        }
        // Skip the header:
        i += HEADER_SIZE;
        // The whole body must lie within this block; a message split across two receive calls
        // throws instead of being joined.
        if (i + bodyLen > count)
        {
            throw new Exception("USB message body too short " + (count - i) + " < " + bodyLen);
        }
        // Decode the UsbMsgBody:
        int sendingDevID = ((buffer[i] & 0xff) << 16)
                         | ((buffer[i+1] & 0xff) << 8)
                         | (buffer[i+2] & 0xff);
        // The sender id is the first three body bytes read big-endian, unlike the header fields,
        // and those bytes stay at the start of the copied value.
        byte[] value = new byte[bodyLen];
        System.arraycopy(buffer, i, value, 0, value.length);

        // Ids below 65536 go to a device listener with the decoded message, and larger ids go to a
        // daemon listener with the raw body and the header address. A missing listener throws,
        // which makes run close and reopen the port.
        if (sendingDevID < 65536)
        {
            Daemon.DeviceListener drecipient = Daemon.getDeviceListener(sendingDevID);
            if (drecipient == null)
            {
                throw new Exception("null receiver for USB packet " + Device.toHex(value));
            }
            drecipient.receive(sendingDevID, Daemon.decodeMessage(value));
        }
        else
        {
            Daemon.DaemonListener    srecipient = Daemon.getDaemonListener(sendingDevID);
            if (srecipient == null)
            {
                throw new Exception("null agent for USB packet " + Device.toHex(value));
            }
            // the source address is in the last four header bytes
            InetUsbAddress    source = new InetUsbAddress(Device.toInetAddress(buffer, i-4));
            srecipient.onPacketReceived(source, 0, value);
        }

        // The returned index is where the next message starts.
        return i + bodyLen;
    }


    /**
     * Methods connecting the Daemon class to the native layer:
     */

    static void sendCommand(byte[] payload, DeviceAddress destinationAddress) throws Exception
    {
        // Header bytes 0-1 hold 2 and 0, bytes 2-3 the payload length low byte first, and bytes
        // 4-7 the cookie low byte first, so a 300-byte payload gives 0x2C then 0x01. Only 16 bits
        // of the length are kept.
        byte[] header = new byte[HEADER_SIZE];
        header[0] = 2;
        header[1] = 0;
        header[2] = (byte) payload.length;
        header[3] = (byte) (payload.length >> 8);
        header[4] = (byte) (MAGIC_NUMBER & 0xff);
        header[5] = (byte) ((MAGIC_NUMBER >>> 8) & 0xff);
        header[6] = (byte) ((MAGIC_NUMBER >>> 16) & 0xff);
        header[7] = (byte) ((MAGIC_NUMBER >>> 24) & 0xff);
        // Add the destination id just before sending:
        Device.putRoutingId(destinationAddress.getRoutingId(), header, 8);
        instance.transmit(header, payload);
    }


    static void sendDiscoveryRequest(byte[] payload, DeviceDiscovery agent) throws Exception
    {
        byte[] header = new byte[HEADER_SIZE];
        // Header bytes 8-11 stay zero. The agent id overwrites the first three payload bytes, high
        // byte first, so the payload needs at least three bytes and the caller's array is changed.
        header[0] = SUBTYPE_DATA;
        header[1] = 0;
        header[2] = (byte) payload.length;
        header[3] = (byte) (payload.length >> 8);
        header[4] = (byte) (MAGIC_NUMBER & 0xff);
        header[5] = (byte) ((MAGIC_NUMBER >>> 8) & 0xff);
        header[6] = (byte) ((MAGIC_NUMBER >>> 16) & 0xff);
        header[7] = (byte) ((MAGIC_NUMBER >>> 24) & 0xff);
        int    dest = Daemon.getAgentId(agent);
        // Add the destination id just before sending:
        payload[0] = (byte) (dest >>> 16);
        payload[1] = (byte) (dest >>> 8);
        payload[2] = (byte) dest;
        instance.transmit(header, payload);
    }


    static void sendDiscoveryReply(byte[] payload, DeviceDiscovery agent) throws Exception
    {
        byte[] header = new byte[HEADER_SIZE];
        // Like sendDiscoveryRequest, but with type byte 2 and fixed values in header bytes 8-11.
        header[0] = 2;
        header[1] = 0;
        header[2] = (byte) payload.length;
        header[3] = (byte) (payload.length >> 8);
        header[4] = (byte) (MAGIC_NUMBER & 0xff);
        header[5] = (byte) ((MAGIC_NUMBER >>> 8) & 0xff);
        header[6] = (byte) ((MAGIC_NUMBER >>> 16) & 0xff);
        header[7] = (byte) ((MAGIC_NUMBER >>> 24) & 0xff);
        header[8] = (byte) 0xe0;
        header[9] = 0;
        header[10] = 0;
        header[11] = (byte) 0xBD;
        int    dest = Daemon.getAgentId(agent);
        // Add the destination id just before sending:
        payload[0] = (byte) (dest >>> 16);
        payload[1] = (byte) (dest >>> 8);
        payload[2] = (byte) dest;
        instance.transmit(header, payload);
    }


    /**
     * Ask the devices on the USB link to answer a discovery request;
     * the answers reach DeviceDiscovery like those from the network.
     */
    public static void scan() throws Exception
    {
        if (instance == null)
        {
            throw new Exception("USB native library not loaded");
        }
        sendDiscoveryRequest(DeviceDiscovery.request(), DeviceDiscovery.getAgent());
    }


    /**
     * Close the USB port; the reader thread opens it again.
     */
    public static void reset() throws Exception
    {
        if (instance == null)
        {
            throw new Exception("USB native library not loaded");
        }
        instance.close();
    }


    /**
     * Parsing and formatting of USB address strings.
     */

    public static DeviceAddress parseInetAddress(String hostname) throws Exception
    {
        // The first character is removed before InetAddress.getByName resolves the rest, which may
        // do a name lookup; an empty string throws StringIndexOutOfBoundsException.
        return new InetUsbAddress(InetAddress.getByName(hostname.substring(1)));
    }


    public static class InetUsbAddress extends DeviceAddress.AddressKey
    {
        public InetUsbAddress(InetAddress inetAddress)
        {
            super(inetAddress);
        }

        public String toString()
        {
            return "(USB)" + inetAddress.getHostAddress();
        }

        public boolean equals(Object o)
        {
            // Equality requires the same class and an equal InetAddress, so a USB key and a plain
            // network key for one host are not equal.
            if (!(o instanceof InetUsbAddress))
            {
                return false;
            }
            InetUsbAddress that = (InetUsbAddress) o;
            return inetAddress.equals(that.inetAddress);
        }

        public int hashCode()
        {
            int k = super.hashCode();
            return k + 42;
        }

        public byte[] readValue(Device device, int paddr, ParameterTransferType xtype)
                throws Exception
        {
            // The same transfer type builds the request and parses the reply, so a reply that
            // fails its header check comes back as null.
            byte[] command = xtype.readRequest(paddr);
            byte[] response = device.transact(command);
            return xtype.parseResponse(response);
        }

        /**
         * Returns -1 for a null parameter, and also for an offline device, where the value is
         * fetched locally instead of over the link. Otherwise the result comes from
         * Device.readParameterValue with the parameter's own transfer type.
         */
        public int readParameter(Device device, Parameter param) throws Exception
        {
            if (param == null)
            {
                return -1;
            }
            if (device.isOffline())
            {
                param.fetchDoubleValue();
                return -1;
            }
            ParameterTransferType rtype = param.info.transferType;
            return Device.readParameterValue(rtype, device, param);
        }

        public void writeValue(Device device, int paddr, ParameterTransferType xtype, byte[] value)
                throws Exception
        {
            byte[] command = xtype.writeRequest(device, paddr, value);
            // The reply to a write is not examined.
            device.transact(command);
        }
    }


    public static DeviceAddress parseUsbAddress(String hostname) throws Exception
    {
        return new StringUsbAddress(hostname);
    }


    public static class StringUsbAddress extends DeviceAddress
    {
        private String address;

        public StringUsbAddress(String address)
        {
            this.address = address;
        }

        public String toString()
        {
            // Keeps the raw string, and formatAddress builds the display text from it on each
            // call.
            return formatAddress(address);
        }

        public String getAddress()
        {
            return address;
        }

        public boolean isUsbAddress()
        {
            return true;
        }
    }


    public static String describeAddress(String address)
    {
        // Drops the first character before adding the suffix; an empty string throws
        // StringIndexOutOfBoundsException.
        return address.substring(1) + " via USB";
    }

}
