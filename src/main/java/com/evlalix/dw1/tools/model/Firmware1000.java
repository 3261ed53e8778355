/*
 * Models one device of this firmware family as cached 256-byte pages read at construction: four
 * configuration pages (identity strings, IP settings, outgoing and incoming connection tables),
 * eight program pages for the block engine and eight user-data pages. Getters decode these caches.
 * Setters write to the device between sendEnable and sendLatch (or sendRelease), and usually also
 * update the device's own connection state. Change tracking compares a small status image of
 * per-page counters, arriving from refresh or from onFrameReceived, with the last image seen. When
 * the image differs, a FirmwareUpdater thread rereads the changed pages, compares old with new and
 * fires events; imageLock keeps lastImage and updater consistent. Static helpers reach a device by
 * serial number to read or write its IP settings and id.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.PreferencesDialog;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Receives frames as a Daemon.Listener through onFrameReceived, which feeds the same image check
 * that refresh uses.
 */
public class Firmware1000 extends Firmware implements Daemon.Listener {
    /**
     * Bytes per device page, and the unit used to split writes in setRawData, clearRange and
     * writeProgramBlocks.
     */
    static final int BLOCK_SIZE = 256;

    /**
     * Returned by getOutputBase; each outgoing slot takes SLOT_SIZE bytes, so 32 slots fill the
     * 256-byte page 1.
     */
    private static final int MAX_OUTGOING = 32;

    /**
     * Returned by getInputBase; incoming slots take two bytes each, so 32 slots span the 64 bytes
     * of page 2 read by createIncoming.
     */
    private static final int MAX_INCOMING = 32;
    /**
     * Device pages 0 to 3 are cached in configBlocks by the constructor.
     */
    private static final int CONFIG_BLOCK_COUNT = 4;


    /**
     * Used both as the count of program pages and as the device page number of the first of them,
     * so the program lives in pages 8 to 15.
     */
    static final int LEGACY_BLOCK_COUNT = 8;

    /**
     * Count of user-data pages, matching the range USER_BLOCK_START to USER_BLOCK_END.
     */
    static final int GROUP_BLOCK_COUNT = 8;

    /**
     * Chosen when the firmware version is below 0x1010, both for the first image read and for
     * later image reads.
     */
    private static final int OLD_IMAGE_TYPE = 0x05;

    private static final int NEW_IMAGE_TYPE = 0x06;

    private static final int STATE_IDLE = 0;

    private static final int STATE_ACTIVE = 1;

    private static final int STATE_LOCKED = 2;
    /**
     * Outgoing slot layout: two parameter bytes, a rate byte, a port byte and four IPv4 address
     * bytes; slot n starts at byte 8n of page 1.
     */
    static final int SLOT_SIZE = 8;

    private static final int FIELD_MAX = (1 << 4) - 1;
    /**
     * User pages are device pages 24 to 31 inclusive, eight pages matching GROUP_BLOCK_COUNT.
     */
    static final int USER_BLOCK_START = 24;

    static final int USER_BLOCK_END = 31;

    /**
     * Page whose first three bytes readLog uses as log pointers (position, first, last) and
     * clearLog zeroes.
     */
    private static final int VERSION_BLOCK = 4;

    /**
     * Page that readLog decodes last, starting at the stored position, and that clearLog fills
     * with zeros.
     */
    private static final int PARAM_BLOCK = 5;

    /**
     * Used as a page number: writeCapabilities writes into page 16.
     */
    private static final int GROUP_OFFSET = 16;

    /**
     * Byte offset of the eight capability bytes inside that page.
     */
    private static final int CAPABILITIES_OFFSET = 38;

    private static final int CAPABILITIES_LENGTH = 8;

    private static final int CLOCK_ADDRESS = 0x1013;
    private static final int CLOCK_ADDRESS_2 = 0x1014;
    /**
     * Address that isLicensed reads once; only bit 0x100 of the value is kept.
     */
    private static final int CLOCK_FLAGS_ADDRESS = 0x1015;
    private static final int CLOCK_ENABLE_ADDRESS = 0x1016;
    private static final int VERSION_ONE = 0x01;

    private static final int SERIAL_OFFSET = 0x04;

    private static final int DATE_OFFSET = 0x08;

    private static final int PARAM_OFFSET = 0x0C;

    /**
     * One byte in page 0 holding the group as a plain number; setLabel writes 0 when the group
     * text is not a number.
     */
    private static final int LEGACY_GROUP_OFFSET = 0x10;

    /**
     * Each text field in page 0 is a length byte followed by UTF-8 bytes. The writer limits keep
     * fields apart: a name of at most 78 bytes ends at 0x5F, just before PASSWORD_OFFSET.
     */
    private static final int NAME_OFFSET = 0x11;

    /**
     * A password of at most 64 bytes ends at 0xA0, before FLAGS_OFFSET.
     */
    private static final int PASSWORD_OFFSET = 0x60;

    /**
     * Bit FLAG_BIT of this byte is the lock flag; setValue keeps the other bits.
     */
    private static final int FLAGS_OFFSET = 0xA4;

    /**
     * A group name of at most 43 bytes ends at 0xD3, just before PANEL_NAME_OFFSET.
     */
    private static final int GROUP_NAME_OFFSET = 0xA8;

    /**
     * A panel name of at most 21 bytes ends at 0xE9, just before PANEL_KEY_OFFSET.
     */
    private static final int PANEL_NAME_OFFSET = 0xD4;

    /**
     * A panel key of at most 21 bytes ends at 0xFF, the last byte of the page.
     */
    private static final int PANEL_KEY_OFFSET = 0xEA;

    private static final int FLAG_BIT = 1;

    /**
     * Built from this object after the program pages are cached, and registered with the device in
     * the constructor.
     */
    FBE blockEngine;
    private UserData userData;
    /**
     * Page caches. FirmwareUpdater replaces whole entries with fresh arrays rather than editing
     * them in place, so a reader holding an old array sees a consistent page.
     */
    protected byte[][] configBlocks = new byte[CONFIG_BLOCK_COUNT][];
    protected byte[][] fbeBlocks = new byte[LEGACY_BLOCK_COUNT][];
    protected byte[][] userBlocks = new byte[GROUP_BLOCK_COUNT][];

    private static final String CHARSET = "UTF-8";
    private static final int MAX_NAME_LENGTH = 79;

    private static final int MAX_PASSWORD_LENGTH = 64;

    private static final int MAX_GROUP_LENGTH = 44;

    private static final int MAX_PANEL_NAME_LENGTH = 22;

    private static final int MAX_PANEL_KEY_LENGTH = 22;

    /**
     * Last status image that was fully processed; checkImage compares new images with it.
     */
    private byte[] lastImage;

    /**
     * Non-null while an update thread is running; read and written under imageLock.
     */
    private FirmwareUpdater updater = null;

    /**
     * Guards lastImage and updater together, so at most one FirmwareUpdater is started per
     * differing image.
     */
    private final Object imageLock = new Object();


    private static final int NO_VALUE = -1;

    private static final int ZERO = 0;

    private static final int MAX_BLOCK = 256;
    /**
     * Cached clock flags: NO_VALUE until isLicensed reads them successfully; it stays NO_VALUE
     * after a failed read, so the next call tries again.
     */
    private int clockFlags = NO_VALUE;

    /**
     * A log entry with this code is followed by an ERROR_ADDRESS entry that completes the same
     * output line.
     */
    private static final int LOG_ERROR_EVENT = 17;

    private static final int LOG_ERROR_ADDRESS_EVENT = 18;

    // Device time is counted in seconds from this instant
    private static final long TIME_EPOCH = 318211200000L;

    /**
     * Order matters: the image is read before the pages, so any counter change after this point
     * shows up as a difference at the next image check. The block engine and user data are created
     * only after their pages are cached.
     */
    protected Firmware1000(Device dev, int epType) throws Exception{
        super(dev, epType);
        lastImage = readBlock(epType < 0x1010 ? OLD_IMAGE_TYPE : NEW_IMAGE_TYPE);

        for(int ii = 0; ii < CONFIG_BLOCK_COUNT; ii++){
            // Reads the full 256 bytes of each configuration page starting at offset 0.
            configBlocks[ii] = readRange(ii, ZERO, MAX_BLOCK);
        }

        for(int ii = 0; ii < LEGACY_BLOCK_COUNT; ii++){
            // Program pages come from device pages 8 to 15.
            fbeBlocks[ii] = readRange(LEGACY_BLOCK_COUNT + ii, ZERO, MAX_BLOCK);
        }

        for(int ii = 0; ii < GROUP_BLOCK_COUNT; ii++){
            // User pages come from device pages 24 to 31.
            userBlocks[ii] = readRange(USER_BLOCK_START + ii, ZERO, MAX_BLOCK);
        }
        blockEngine = createBlockEngine();
        dev.setFbe(blockEngine);

        userData = createUserData();

        if(isLicensed()){
            long clockTime = getTimestamp();
            long hostTime = System.currentTimeMillis();
            // A device clock that isAfterEpoch rejects marks the device's clock as stale.
            if(!isAfterEpoch(clockTime))
                dev.markClockStale();
            long clockInterval = PreferencesDialog.getClockInterval();
            // The clock is set only when getSerial() is empty, the preference interval is non-zero
            // and the drift exceeds it. For example, an interval of 60000 with a device 90000 ms
            // behind sets the clock and logs "error was 90.0s".
            if(getSerial().equals("") && clockInterval != 0 &&
               Math.abs(hostTime - clockTime) > clockInterval){
                setTimestamp(System.currentTimeMillis());
                Toolbox.logFine("setting clock on "+ dev +
                  ", error was " +
                  Math.abs((hostTime - clockTime) / 1000.) +
                  "s");
            }
        }
    }

    public String toString(){
        return "Firmware1000 "+ device;
    }

    /**
     * Factory that subclasses can override to supply another block engine; the constructor calls
     * it once.
     */
    protected FBE createBlockEngine(){
        return new Fbe1000(this);
    }

    /**
     * Factory for the user-data model, called by the constructor after the user pages are cached.
     */
    protected UserData createUserData(){
        return new UserData1000(this);
    }

    /**
     * Returns the cached array itself, so callers see later replacements only when they call
     * again.
     */
    protected byte[] getConfigBlock(int index){
        return configBlocks[index];
    }

    /**
     * Sends a 16-byte request with bytes 3 and 4 set and reads back six response bytes (5 to 10).
     * All zero means no holder and gives null; otherwise getDiagnostics prints the first four as
     * an address and the last two as a port.
     */
    protected byte[] readSettings() throws Exception{
        byte[] request = new byte[4 + 12];
        request[3] = (byte) 0x82;
        request[4] = (byte) 0x04;

        byte[] response = transact(request);

        if((response[5] | response[6] | response[7] | response[8] |
           response[9] | response[10]) == 0)
            return null;

        return new byte[]{response[5], response[6], response[7],
          response[8], response[9], response[10]};
    }

    /**
     * Decodes bytes 1 to 3 of page 0 as a 24-bit number; checkDuplicateId compares the same three
     * bytes.
     */
    public int getParamCount(){
        byte[] block = getConfigBlock(0);
        return Device.toInt24(block[1],
          block[2],
          block[3]);
    }

    /**
     * Bytes 4 to 15 of page 0 hold the address, the mask and the router, four bytes each, in that
     * order.
     */
    public IpSettings getIpSettings(){
        IpSettings settings = new IpSettings();
        byte[] block = getConfigBlock(0);

        settings.ipAddress = Device.toInetAddress(block[4],
          block[5],
          block[6],
          block[7]);
        settings.subnetMask =
          Device.toInetAddress(block[8],
            block[9],
            block[10],
            block[11]);
        settings.routerAddress =
          Device.toInetAddress(block[12],
            block[13],
            block[14],
            block[15]);
        return settings;
    }

    /**
     * Returns null when the length byte is 0 or above 79, or when decoding fails (which is
     * logged).
     */
    public String getModelName(){
        byte[] block = getConfigBlock(0);
        String name = null;

        try{
            int length = block[NAME_OFFSET] & 0xff;
            if(length > ZERO && length <= MAX_NAME_LENGTH)
                name = new String(block, NAME_OFFSET + 1, length, CHARSET);
        } catch(Exception e){
            Toolbox.logException(e);
        }

        return name;
    }

    /**
     * Decodes the length-prefixed field at PASSWORD_OFFSET; returns "" when the length is 0 or 64
     * and above. The constructor uses an empty result as one condition for setting the clock.
     */
    public String getSerial(){
        byte[] block = getConfigBlock(0);
        String serial = "";

        try{
            int length = block[PASSWORD_OFFSET] & 0xff;
            if(length > ZERO && length < MAX_PASSWORD_LENGTH)
                serial = new String(block, PASSWORD_OFFSET + 1, length, CHARSET);
        } catch(Exception e){
            Toolbox.logException(e);
        }

        return serial;
    }

    public boolean isLocked(){
        byte[] block = getConfigBlock(0);
        // Bit 0 of the flags byte is the lock state.
        return (block[FLAGS_OFFSET] & FLAG_BIT) != 0;
    }

    public boolean isCalibrated(){
        return true;
    }

    public boolean supportsPolling(){
        return true;
    }

    public String getLabel(){
        return parseGroup(getConfigBlock(0));
    }

    /**
     * The legacy number wins whenever it is non-zero and differs from the text. For example:
     * legacy 5 with text "Lobby" gives "5"; legacy 0 with "Lobby" gives "Lobby"; length 0 gives
     * the legacy number, e.g. "0". An out-of-range length leaves "0", which is replaced by the
     * number if that is non-zero.
     */
    public static String parseGroup(byte[] block){
        int group;
        String groupName, newGroup;

        groupName = "0";
        try{
            group = block[LEGACY_GROUP_OFFSET] & 0xff;
            newGroup = Integer.toString(group);
            int length = block[GROUP_NAME_OFFSET] & 0xff;
            if(length > 0 && length < MAX_GROUP_LENGTH)
                groupName = new String(block, GROUP_NAME_OFFSET + 1, length, CHARSET);

            if(length == 0)
                groupName = newGroup;
            else if(group != 0 && !groupName.equals(newGroup))
                groupName = newGroup;
        } catch(Exception e){
            Toolbox.logException(e);
        }
        return groupName;
    }

    public boolean hasClock(){
        return true;
    }

    public String getDescription(){
        return parsePanelName(getConfigBlock(0));
    }

    /**
     * Returns "" when the length byte is 0 or above 21.
     */
    public static String parsePanelName(byte[] block){
        String panelName = "";

        try{
            int length = block[PANEL_NAME_OFFSET] & 0xff;
            if(length > 0 && length < MAX_PANEL_NAME_LENGTH)
                panelName = new String(block, PANEL_NAME_OFFSET + 1, length, CHARSET);
        } catch(Exception e){
            Toolbox.logException(e);
        }
        return panelName;
    }

    /**
     * Decodes the field at PANEL_KEY_OFFSET; returns "" when its length byte is 0 or above 21.
     */
    public String getUnit(){
        byte[] block = getConfigBlock(0);
        String unitNo = "";

        try{
            int length = block[PANEL_KEY_OFFSET] & 0xff;
            if(length > 0 && length < MAX_PANEL_KEY_LENGTH)
                unitNo = new String(block, PANEL_KEY_OFFSET + 1, length, CHARSET);
        } catch(Exception e){
            Toolbox.logException(e);
        }
        return unitNo;
    }

    public int getOutputBase(){
        return MAX_OUTGOING;
    }

    /**
     * Returns null for a null page or a slot whose rate byte is zero. Slot 3, for example,
     * occupies bytes 24 to 31: parameter at 24 and 25, rate 26, port 27, address 28 to 31.
     */
    private ChannelInfo parseOutgoing(byte[] block, int slotNo){
        ChannelInfo slot = null;
        if(block != null && isOutgoingEnabled(block, slotNo)){
            int offset = slotNo * SLOT_SIZE;
            int parameter = Device.toInt16(block[offset + 0], block[offset + 1]);

            int rate = block[offset + 2] & 0xff;
            int port = block[offset + 3] & 0xff;
            InetAddress address =
              Device.toInetAddress(block, offset + 4);
            slot = new ChannelInfo(parameter, rate, port, address);
        }
        return slot;
    }

    /**
     * A slot is in use exactly when its rate byte is non-zero, so createOutgoing treats a
     * zero-rate slot as free.
     */
    private static boolean isOutgoingEnabled(byte[] block, int slotNo){
        return (block[slotNo * SLOT_SIZE + 2] != 0);
    }


    public int getInputBase(){
        return MAX_INCOMING;
    }

    /**
     * Slot n is the two bytes at 2n of page 2; a parameter of 0 means the slot is empty, and then
     * null is returned.
     */
    private SlotInfo parseIncoming(byte[] block, int slotNo){
        SlotInfo slot = null;
        if(block != null && isIncomingEnabled(block, slotNo)){
            int offset = slotNo * 2;
            int parameter = Device.toInt16(block[offset + 0], block[offset + 1]);
            slot = new SlotInfo(parameter);
        }

        return slot;
    }

    private static boolean isIncomingEnabled(byte[] block, int slotNo){
        int parameter = Device.toInt16(block[slotNo * 2 + 0], block[slotNo * 2 + 1]);
        return parameter != 0;
    }

    /**
     * Out-of-range slot numbers give null, just like empty slots.
     */
    protected SlotInfo getInputSlot(int slotNo){
        SlotInfo slot = null;
        if(slotNo >= 0 && slotNo < getInputCount())
            slot = parseIncoming(configBlocks[2], slotNo);
        return slot;
    }

    protected ChannelInfo getOutputSlot(int slotNo){
        ChannelInfo slot = null;
        if(slotNo >= 0 && slotNo < getOutputCount())
            slot = parseOutgoing(configBlocks[1], slotNo);
        return slot;
    }

    /**
     * Scans the cached outgoing table and returns the first enabled slot with the same port and an
     * equal address, or -1 when none matches.
     */
    protected int findSlot(InetAddress address, int port){
        for(int slotNo = 0; slotNo < getOutputCount(); slotNo++){
            ChannelInfo slot = parseOutgoing(configBlocks[1], slotNo);

            if(slot != null &&
              slot.port == port &&
              slot.address.equals(address))
                return slotNo;
        }

        return -1;
    }

    /**
     * Index 0 is a fixed first step. Any other step is four bytes at 4 × index across the program
     * pages; index 70, for example, gives byte 280, which is page 1 at offset 24.
     */
    public FBE.ProgramStep getBlockInfoAt(int index){
        if(index == 0)
            return FBE.ProgramStep.EXECUTE_FIRST;

        int addr = 4 * index;
        return new FBE.ProgramStep(fbeBlocks[addr >> 8], addr & 0xff);
    }


    /**
     * Writes only the length byte and the text, not the whole page. The cached page 0 is left as
     * it is here and is reread only by FirmwareUpdater.
     */
    public synchronized void setModelName(String name) throws Exception{
        sendEnable();
        try{
            byte[] newName = null;
            if(name.equals("")){
                // An empty name is stored as a single zero length byte, which getModelName reads
                // back as null.
                newName = new byte[1];
                newName[0] = 0;
            }else{
                byte[] rawName = name.getBytes(CHARSET);
                if(rawName.length >= MAX_NAME_LENGTH)
                    throw new Exception(Toolbox.getString("ERR_NAME_TOO_LONG"));

                newName = new byte[rawName.length + 1];
                newName[0] = (byte) rawName.length;
                System.arraycopy(rawName, 0, newName, 1, rawName.length);
            }

            writeBlock(0, NAME_OFFSET, newName);

        } finally{
            // Runs even when the write throws, so every sendEnable is paired with a latch.
            sendLatch();
        }
    }


    /**
     * Writes the password field, then the lock bit, in one enable/latch pair.
     */
    public synchronized void setValue(String password, boolean locked) throws Exception{
        sendEnable();
        try{
            byte[] newPassword = null;
            {
                byte[] rawPassword = password.getBytes(CHARSET);
                if(rawPassword.length > MAX_PASSWORD_LENGTH)
                    throw new Exception(Toolbox.getString("ERR_PASSWORD_TOO_LONG"));

                newPassword = new byte[rawPassword.length + 1];
                newPassword[0] = (byte) rawPassword.length;
                System.arraycopy(rawPassword, 0, newPassword, 1, rawPassword.length);
            }

            writeBlock(0, PASSWORD_OFFSET, newPassword);

            byte[] lockByte = new byte[1];
            // Reads the current flags byte from the device rather than from the cache, so only bit
            // 0 is changed and the other bits keep their device values.
            lockByte[0] = readRange(0, FLAGS_OFFSET, 1)[0];

            if(locked)
                lockByte[0] |= FLAG_BIT;
            else
                lockByte[0] &= ~FLAG_BIT;
            writeBlock(0, FLAGS_OFFSET, lockByte);
        } finally{
            sendLatch();
        }
    }

    /**
     * Writes the group text and then the legacy number byte. setLabel("7") stores text "7" and
     * byte 7; setLabel("Lobby") stores byte 0, so parseGroup then returns "Lobby".
     */
    public synchronized void setLabel(String group) throws Exception{
        sendEnable();
        try{
            byte[] rawGroup = group.getBytes(CHARSET);
            if(rawGroup.length >= MAX_GROUP_LENGTH)
                throw new Exception(Toolbox.getString("ERR_GROUP_TOO_LONG"));

            byte[] newGroup = new byte[rawGroup.length + 1];
            newGroup[0] = (byte) rawGroup.length;
            System.arraycopy(rawGroup, 0, newGroup, 1, rawGroup.length);
            writeBlock(0, GROUP_NAME_OFFSET, newGroup);

            // The legacy group byte holds the group as a number, or 0 if it is not one
            byte[] legacyGroup = new byte[1];
            legacyGroup[0] = 0;
            try{
                legacyGroup[0] = (byte) Integer.parseInt(group);
            } catch(NumberFormatException e){
            }
            writeBlock(0, LEGACY_GROUP_OFFSET, legacyGroup);
        } finally{
            sendLatch();
        }
    }

    public synchronized void setDescription(String panelName) throws Exception{
        sendEnable();
        try{
            byte[] rawName = panelName.getBytes(CHARSET);
            if(rawName.length >= MAX_PANEL_NAME_LENGTH)
                throw new Exception(Toolbox.getString("ERR_PANEL_NAME_TOO_LONG"));

            byte[] newName = new byte[rawName.length + 1];
            newName[0] = (byte) rawName.length;
            System.arraycopy(rawName, 0, newName, 1, rawName.length);
            writeBlock(0, PANEL_NAME_OFFSET, newName);
        } finally{
            sendLatch();
        }
    }

    public synchronized void setUnit(String panelKey) throws Exception{
        sendEnable();
        try{
            byte[] rawKey = panelKey.getBytes(CHARSET);
            if(rawKey.length >= MAX_PANEL_KEY_LENGTH)
                throw new Exception(Toolbox.getString("ERR_PANEL_KEY_TOO_LONG"));

            byte[] newKey = new byte[rawKey.length + 1];
            newKey[0] = (byte) rawKey.length;
            System.arraycopy(rawKey, 0, newKey, 1, rawKey.length);
            writeBlock(0, PANEL_KEY_OFFSET, newKey);
        } finally{
            sendLatch();
        }
    }

    public synchronized void createOutgoing(int parameter, int rate, int port, InetAddress address) throws Exception{
        sendEnable();
        try{
            // Reads page 1 fresh from the device, so the free-slot search does not depend on a
            // cache that may lag behind.
            byte[] block = readRange(1, 0, BLOCK_SIZE);
            int slotNo;
            // Stops at the first slot whose rate byte is zero.
            for(slotNo = 0; slotNo < getOutputCount() && isOutgoingEnabled(block, slotNo); slotNo++){
            }
            if(slotNo >= getOutputCount())
                throw new Exception(Toolbox.getString("ERR_CREATE_SRC_CONN"));

            setAddress(slotNo, parameter, rate, port, address);
            // Keeps the device's own connection state in step with what was written.
            device.setOutgoing(slotNo, parameter, rate);
        } finally{
            sendLatch();
        }
    }

    public synchronized void removeOutgoing(int slotNo) throws Exception{
        sendEnable();
        try{
            // Zeroing the rate byte frees the slot for isOutgoingEnabled and createOutgoing.
            setAddress(slotNo, 0, 0, 0, Daemon.NO_ADDRESS);
            device.clearOutgoing(slotNo);
        } finally{
            sendLatch();
        }
    }

    public synchronized void setOutgoingRate(int slotNo, int rate) throws Exception{
        sendEnable();
        try{
            ChannelInfo slot = getOutputSlot(slotNo);
            // Keeps parameter, port and address from the cached slot and writes only the new rate.
            setAddress(slotNo, slot.index, rate, slot.port, slot.address);
            device.setOutgoing(slotNo, slot.index, rate);
        } finally{
            sendLatch();
        }
    }

    /**
     * A negative slotNo asks for the first free slot that is not reserved; an explicit slot
     * ignores reservations but must be empty. Returns the slot actually used.
     */
    public synchronized int createIncoming(int slotNo, int parameter) throws Exception{
        sendEnable();
        try{
            // Sixty-four bytes cover thirty-two two-byte incoming slots.
            byte[] block = readRange(2, 0, 64);
            if(slotNo < 0){
                // Take the first free slot that is not reserved for this kind of device
                for(slotNo = 0; slotNo < getInputCount() &&
                  (Reservations.isReserved(device.getTypeId(), slotNo) ||
                   isIncomingEnabled(block, slotNo)); slotNo++){
                }
                if(slotNo >= getInputCount())
                    throw new Exception(Toolbox.getString("ERR_CREATE_DST_CONN"));
            }else if(isIncomingEnabled(block, slotNo)){
                throw new Exception("Incoming connection already exists at " + slotNo);
            }
            writeAddress(slotNo, parameter);
            device.setIncoming(slotNo, parameter);
        } finally{
            sendLatch();
        }
        return slotNo;
    }

    public synchronized void removeIncoming(int slotNo) throws Exception{
        sendEnable();
        try{
            writeAddress(slotNo, 0);
            device.clearIncoming(slotNo);
        } finally{
            sendLatch();
        }
    }

    public synchronized void removeAllConnections(boolean clearUserData) throws Exception{
        sendEnable();
        try{
            // Both tables are read fresh from the device, and only slots in use are cleared and
            // reported to the device.
            byte[] outgoing = readRange(1, 0, BLOCK_SIZE);
            for(int slotNo = 0; slotNo < getOutputCount(); slotNo++){
                if(isOutgoingEnabled(outgoing, slotNo)){
                    setAddress(slotNo, 0, 0, 0, Daemon.NO_ADDRESS);
                    device.clearOutgoing(slotNo);
                }
            }
            byte[] incoming = readRange(2, 0, 64);
            for(int slotNo = 0; slotNo < getInputCount(); slotNo++){
                if(isIncomingEnabled(incoming, slotNo)){
                    writeAddress(slotNo, 0);
                    device.clearIncoming(slotNo);
                }
            }
        } finally{
            sendLatch();
        }
        // Runs after the latch, outside the enable/latch pair.
        if(clearUserData)
            getUserData().setLevel(0x1FF);
    }

    /**
     * Encodes each step into the eight 256-byte program buffers, appends END_STEP, writes the
     * pages that were used and then refreshes the caches.
     */
    public void downloadProgram(List list) throws Exception{
        byte[][] blocks = new byte[LEGACY_BLOCK_COUNT][BLOCK_SIZE];
        int offset = 0;
        for(FBE.ProgramStep step : (List<FBE.ProgramStep>) list){
            offset = appendStep(offset, blocks, step);
        }
        writeProgramBlocks(appendStep(offset, blocks, FBE.ProgramStep.END_STEP), blocks);
        refresh();
    }

    /**
     * Offsets grow in steps of 4, so pos is always at most 252 and a step never spans pages;
     * offset 1020 gives page 3 at position 252 and returns 1024. The code is stored high byte
     * first.
     */
    private int appendStep(int offset, byte[][] blocks, FBE.ProgramStep step){
        int blockNo = offset / BLOCK_SIZE;
        int pos = offset % BLOCK_SIZE;
        int code = step.encode();
        assert pos <= 252;
        blocks[blockNo][pos++] = (byte) (code >>> 24);
        blocks[blockNo][pos++] = (byte) (code >>> 16);
        blocks[blockNo][pos++] = (byte) (code >>> 8);
        blocks[blockNo][pos++] = (byte) (code >>> 0);
        return offset + 4;
    }

    /**
     * length is the byte count including END_STEP. Pages 0 to length/256 go to device pages 8 and
     * up: 11 steps (44 bytes) write only page 8, while exactly 256 bytes write pages 8 and 9, the
     * second all zero.
     */
    private void writeProgramBlocks(int length, byte[][] blocks) throws Exception{
        sendEnable();
        int blockNo = 0;
        try{
            for(; blockNo <= length / BLOCK_SIZE; blockNo++){
                writeBlock(blockNo + LEGACY_BLOCK_COUNT, 0, blocks[blockNo]);
            }
            // sendDisable follows the last page write and comes before the latch.
            sendDisable();
        } finally{
            sendLatch();
        }
    }

    /**
     * Runs the enable, disable and latch sequence without writing anything; resetProgram does
     * exactly this.
     */
    public void applyProgram() throws Exception{
        sendEnable();
        try{
            sendDisable();
        } finally{
            sendLatch();
        }
    }

    public void resetProgram() throws Exception{
        applyProgram();
    }

    public UserData getUserData(){
        return userData;
    }

    /**
     * Equals the size of the buffer that getRawData builds.
     */
    public int getCounter(){
        return 2048;
    }

    /**
     * Splits data into 256-byte pieces with a shorter last piece and writes them to pages 24 and
     * up. For example, 600 bytes become 256, 256 and 88 bytes on pages 24, 25 and 26. userBlocks
     * is not updated here.
     */
    public synchronized void setRawData(byte[] data) throws Exception{
        int blockCount = data.length / BLOCK_SIZE;
        int remainder = data.length % BLOCK_SIZE;
        if(remainder != 0)
            blockCount++;

        int[] lengths = new int[blockCount];
        Arrays.fill(lengths, BLOCK_SIZE);
        if(remainder != 0)
            lengths[lengths.length - 1] = remainder;

        byte[][] blocks = new byte[blockCount][];
        for(int ii = 0; ii < blockCount; ii++){
            blocks[ii] = new byte[lengths[ii]];
            System.arraycopy(data, ii * BLOCK_SIZE, blocks[ii], 0, lengths[ii]);
        }

        sendEnable();
        int blockNo = 0;
        try{
            for(; blockNo < blocks.length; blockNo++){
                writeBlock(blockNo + USER_BLOCK_START, 0, blocks[blockNo]);
            }
        } finally{
            sendLatch();
        }
    }

    /**
     * Concatenates the eight cached user pages into one 2048-byte array, page n at byte 256n.
     */
    public byte[] getRawData(){
        byte[] data = new byte[2048];
        for(int ii = 0; ii < userBlocks.length; ii++){
            System.arraycopy(userBlocks[ii], 0, data, ii * BLOCK_SIZE, BLOCK_SIZE);
        }
        return data;
    }

    public boolean hasUserData(){
        return true;
    }

    /**
     * Accepts exactly eight bytes and writes them to page 16 at offset 38, ending with
     * sendRelease.
     */
    public synchronized void writeCapabilities(byte[] capabilities) throws Exception{
        if(capabilities.length != CAPABILITIES_LENGTH)
            throw new Exception("Bad capabilities byte length");

        sendEnable();
        try{
            writeBlock(GROUP_OFFSET, CAPABILITIES_OFFSET, capabilities);
        } finally{
            sendRelease();
        }
    }

    // Warns when the device id in a freshly read block differs from the known one
    private void checkDuplicateId(byte[] oldBlock){
        byte[] block = getConfigBlock(0);
        int currentId = Device.toInt24(block[1], block[2], block[3]);
        int oldId = Device.toInt24(oldBlock[1], oldBlock[2], oldBlock[3]);
        if(oldId != 0 && currentId != oldId){
            String[] lines = new String[6];
            lines[0] = Toolbox.getString("WARN_DUP_0");
            lines[1] = Toolbox.getString("WARN_DUP_1");
            lines[2] = Toolbox.getString("WARN_DUP_2");
            lines[3] = device.getDisplayName();
            lines[4] = Device.formatMacAddress(oldId);
            lines[5] = Device.formatMacAddress(currentId);
            Toolbox.showWarning(lines, null);
        }
    }

    /**
     * Compares the length byte and then the old length's worth of bytes, so a change in length is
     * already caught at index 0.
     */
    private boolean nameChanged(byte[] oldBlock) throws Exception{
        byte[] block = getConfigBlock(0);
        byte length = oldBlock[NAME_OFFSET];
        for(int ii = 0; ii <= length; ii++){
            if(oldBlock[NAME_OFFSET + ii] != block[NAME_OFFSET + ii])
                return true;
        }
        return false;
    }

    private boolean passwordChanged(byte[] oldBlock) throws Exception{
        byte[] block = getConfigBlock(0);
        byte length = oldBlock[PASSWORD_OFFSET];
        for(int ii = 0; ii <= length; ii++){
            if(oldBlock[PASSWORD_OFFSET + ii] != block[PASSWORD_OFFSET + ii])
                return true;
        }
        return false;
    }

    /**
     * Compares the whole flags byte, so any bit change counts, not only the lock bit.
     */
    private boolean lockChanged(byte[] oldBlock) throws Exception{
        byte[] block = getConfigBlock(0);
        return oldBlock[FLAGS_OFFSET] != block[FLAGS_OFFSET];
    }

    /**
     * Also reports a change when only the legacy number byte differs.
     */
    private boolean groupChanged(byte[] oldBlock) throws Exception{
        byte[] block = getConfigBlock(0);
        byte length = oldBlock[GROUP_NAME_OFFSET];
        for(int ii = 0; ii <= length; ii++){
            if(oldBlock[GROUP_NAME_OFFSET + ii] != block[GROUP_NAME_OFFSET + ii])
                return true;
        }
        if(oldBlock[LEGACY_GROUP_OFFSET] != block[LEGACY_GROUP_OFFSET])
            return true;
        return false;
    }

    private boolean panelNameChanged(byte[] oldBlock) throws Exception{
        byte[] block = getConfigBlock(0);
        byte length = oldBlock[PANEL_NAME_OFFSET];
        for(int ii = 0; ii <= length; ii++){
            if(oldBlock[PANEL_NAME_OFFSET + ii] != block[PANEL_NAME_OFFSET + ii])
                return true;
        }
        return false;
    }

    private boolean panelKeyChanged(byte[] oldBlock) throws Exception{
        byte[] block = getConfigBlock(0);
        byte length = oldBlock[PANEL_KEY_OFFSET];
        for(int ii = 0; ii <= length; ii++){
            if(oldBlock[PANEL_KEY_OFFSET + ii] != block[PANEL_KEY_OFFSET + ii])
                return true;
        }
        return false;
    }

    /**
     * Compares all eight bytes of the slot: parameter, rate, port and address.
     */
    private boolean outgoingChanged(int slotNo, byte[] oldBlock){
        byte[] block = getConfigBlock(1);
        for(int ii = 0; ii < SLOT_SIZE; ii++){
            if(oldBlock[SLOT_SIZE * slotNo + ii] != block[SLOT_SIZE * slotNo + ii])
                return true;
        }
        return false;
    }

    /**
     * Compares the two parameter bytes of the incoming slot.
     */
    private boolean incomingChanged(int slotNo, byte[] oldBlock){
        byte[] block = getConfigBlock(2);
        for(int ii = 0; ii < 2; ii++){
            if(oldBlock[2 * slotNo + ii] != block[2 * slotNo + ii])
                return true;
        }
        return false;
    }

    private void writeFlash(int address, int value) throws Exception{
        throw new Exception("Flash writing not supported");
    }

    /**
     * network refreshes parameter 4102; parameters refreshes 4104 to 4114 and 4119 to 4125 (4096
     * plus 8 to 18 and 23 to 29).
     */
    public void setFlags(boolean network, boolean parameters) throws Exception{
        if(network)
            refreshParameter(4102);
        if(parameters){
            for(int ii = 8; ii <= 18; ii++)
                refreshParameter(4096 + ii);
            for(int ii = 23; ii <= 29; ii++)
                refreshParameter(4096 + ii);
        }
    }

    /**
     * Ten rounds: write seven bytes (four varying, three zero) to page 3, check page 0 byte 0
     * against -27, wait five seconds, then read back and compare the first four bytes. Results go
     * to standard output.
     */
    public void testNovram() throws Exception{
        System.out.println("Starting NOVRAM test");
        byte[] written = new byte[7];
        for(int ii = 0; ii < 10; ii++){
            written[0] = (byte) ii;
            written[1] = (byte) (ii + 2);
            written[2] = (byte) (ii + 5);
            written[3] = (byte) (ii + 8);
            sendEnable();
            try{
                writeBlock(3, 0, written);
                if(readRange(0, 0, 1)[0] != -27)
                    throw new Exception("Corruption detected after write");
            } finally{
                sendRelease();
            }
            Thread.sleep(5000L);
            byte[] read = readRange(3, 0, 7);
            if(written[0] == read[0] && written[1] == read[1] && written[2] == read[2] && written[3] == read[3])
                System.out.println(ii + " OK");
            else
                System.out.println(ii + " ERROR: " + Device.toHex(written) +
                  " / " + Device.toHex(read));
        }
        System.out.println("NOVRAM test finished");
    }

    /**
     * Parameter numbers 4096 to 5119 map to two bytes each from byte 4096. For example, 4100 to
     * 4200 gives bytes 4104 to 4305, all in page 16, so 202 zero bytes are written at offset 8.
     */
    public void clearRange(int first, int last) throws Exception{
        first -= 4096;
        last -= 4096;
        if(first >= 0 && first <= 1023 && last >= first && last <= 1023){
            // Each parameter takes two bytes starting at byte 4096
            int startAddr = 4096 + 2 * first;
            int endAddr = 4096 + 2 * last;
            int startBlock = startAddr / BLOCK_SIZE;
            int endBlock = endAddr / BLOCK_SIZE;
            sendEnable();
            try{
                for(int blockNo = startBlock; blockNo <= endBlock; blockNo++){
                    int start = 0;
                    if(blockNo == startBlock)
                        start = startAddr % BLOCK_SIZE;
                    int length = BLOCK_SIZE - start;
                    if(blockNo == endBlock)
                        length = 2 + endAddr % BLOCK_SIZE - start;
                    writeBlock(blockNo, start, new byte[length]);
                }
            } finally{
                sendRelease();
            }
            return;
        }
        throw new Exception("Invalid Parameter Range");
    }

    // Firmware.getStatus() throws nothing: a failed query is logged
    public int getStatus(){
        try{
            return queryVersion(this);
        } catch(Exception e){
            Toolbox.logException(e);
            return 0;
        }
    }

    public final void onFrameReceived(int sequence, byte[] packet){
        // Every frame updates the device sequence; only query responses carry an image to check.
        device.updateSequence(sequence);
        if(isQueryResponse(packet))
            checkImage(extractPayload(packet, version < 0x1010 ? OLD_IMAGE_TYPE : NEW_IMAGE_TYPE));
    }

    // Firmware.refresh() throws nothing: a failed read is logged
    public void refresh(){
        try{
            if(updater != null)
                updater.join();
            checkImage(readBlock(version < 0x1010 ? OLD_IMAGE_TYPE : NEW_IMAGE_TYPE));
            if(updater != null)
                updater.join();
        } catch(Exception e){
            Toolbox.logException(e);
        }
    }

    // Starts an update when the block change counters differ from the last ones seen
    private void checkImage(byte[] image){
        synchronized(imageLock){
            if(updater == null && !Arrays.equals(image, lastImage))
                updater = new FirmwareUpdater(image);
        }
    }

    /**
     * An enable followed at once by a release, with no write in between.
     */
    public void sync() throws Exception{
        sendEnable();
        sendRelease();
    }

    public void restart() throws Exception{
        sendRelease();
    }

    /**
     * Shows identity fields with their raw length bytes, the block engine text, the clock, the
     * lock holder and both connection tables. Passwords appear only when
     * Capabilities.showPasswords allows it.
     */
    public String getDiagnostics() throws Exception{
        StringBuffer buffer = new StringBuffer();
        byte[] block = getConfigBlock(0);
        buffer.append("\n\n");
        buffer.append("-- User Info ---------------------------------------------\n");
        buffer.append("Name ................... " + getModelName() + " (byte length " +
          block[NAME_OFFSET] + ")\n");
        buffer.append("Legacy Group ........... " + (block[LEGACY_GROUP_OFFSET] & 0xff) + "\n");
        buffer.append("Group .................. " + getLabel() + " (byte length " +
          block[GROUP_NAME_OFFSET] + ")\n");
        buffer.append(Toolbox.getString("INFO_OP_PANEL_SYSTEM") + getDescription() + " (byte length " +
          block[PANEL_NAME_OFFSET] + ")\n");
        if(Capabilities.showPasswords()){
            buffer.append("Password ............... " + getSerial() + " (byte length " +
              block[PASSWORD_OFFSET] + ")\n");
            buffer.append(Toolbox.getString("INFO_OP_PANEL_PASSWORD") + getUnit() +
              " (byte length " + block[PANEL_KEY_OFFSET] + ")\n");
        }
        buffer.append("\n\n");
        buffer.append(blockEngine.describe());
        buffer.append("-- Miscellaneous -----------------------------------------\n");
        if(isLicensed()){
            buffer.append("Device Clock: ");
            buffer.append(formatTime(getTimestamp()));
            buffer.append("\n");
        }
        byte[] lockHolder = readSettings();
        boolean lockActive = lockHolder != null;
        buffer.append("Transaction lock active?: " + lockActive + "\n");
        if(lockActive){
            buffer.append("Transaction lock held by ");
            buffer.append(lockHolder[0] & 0xff);
            buffer.append(".");
            buffer.append(lockHolder[1] & 0xff);
            buffer.append(".");
            buffer.append(lockHolder[2] & 0xff);
            buffer.append(".");
            buffer.append(lockHolder[3] & 0xff);
            buffer.append(":");
            buffer.append(Device.toInt16(lockHolder[4], lockHolder[5]));
            buffer.append("\n");
        }
        buffer.append("\n\n");
        byte[] incoming = getConfigBlock(2);
        if(getInputCount() > 0){
            buffer.append("-- Incoming Connections ----------------------------------\n");
            for(int slotNo = 0; slotNo < getInputCount(); slotNo++){
                buffer.append("[" + slotNo + "] ");
                int parameter = 0;
                try{
                    // The live value from the device is shown first and the cached value in
                    // braces; a failed read leaves the live value at 0.
                    byte[] reply = device.readIncoming(slotNo);
                    parameter = Device.toInt16(reply[1], reply[2]);
                } catch(Exception e){
                }
                boolean enabled = isIncomingEnabled(incoming, slotNo);
                int storedParameter = Device.toInt16(incoming[slotNo * 2 + 0], incoming[slotNo * 2 + 1]);
                buffer.append((enabled ? "ENABLED  " : "DISABLED ") + "parameter " + parameter +
                  " {" + storedParameter + "}\n");
            }
            buffer.append("\n\n");
        }
        if(getOutputCount() > 0){
            byte[] outgoing = getConfigBlock(1);
            buffer.append("-- Outgoing Connections ----------------------------------\n");
            for(int slotNo = 0; slotNo < getOutputCount(); slotNo++){
                buffer.append("[" + slotNo + "] ");
                int parameter = 0;
                double rate = 0.0;
                try{
                    byte[] reply = device.readOutgoing(slotNo);
                    parameter = Device.toInt16(reply[1], reply[2]);
                    // Rate is the raw byte times the device's rate unit, for the live and for the
                    // stored value alike.
                    rate = (reply[3] & 0xff) * device.getRateUnit();
                } catch(Exception e){
                }
                boolean enabled = isOutgoingEnabled(outgoing, slotNo);
                int storedParameter = Device.toInt16(outgoing[slotNo * SLOT_SIZE + 0], outgoing[slotNo * SLOT_SIZE + 1]);
                double storedRate = (outgoing[slotNo * SLOT_SIZE + 2] & 0xff) * device.getRateUnit();
                int port = outgoing[slotNo * SLOT_SIZE + 3] & 0xff;
                buffer.append((enabled ? "ENABLED  " : "DISABLED ") + "parameter " + parameter +
                  " {" + storedParameter + "} ");
                buffer.append(", rate " + rate + " ms {" + storedRate + " ms} ");
                InetAddress address = Device.toInetAddress(outgoing, slotNo * SLOT_SIZE + 4);
                if(address == null)
                    buffer.append("--> to IP <null>");
                else
                    buffer.append("--> to IP " + address.getHostAddress() + " [" + port + "]");
                buffer.append("\n");
            }
            buffer.append("\n\n");
        }
        return buffer.toString();
    }

    // IP settings are 12 bytes of page 0 from byte 4 (address, mask, router), reached by serial number
    public static IpSettings readIpSettings(int serial) throws Exception{
        // readPayload arguments are serial, page, byte offset and length.
        byte[] bytes = readPayload(serial, 0, 4, 12);
        IpSettings settings = new IpSettings();
        settings.ipAddress = Device.toInetAddress(bytes, 0);
        settings.subnetMask = Device.toInetAddress(bytes, 4);
        settings.routerAddress = Device.toInetAddress(bytes, 8);
        return settings;
    }

    /**
     * Mask and router may be null and are then written as Daemon.NO_ADDRESS. The write sits
     * between sendFlush and a sendClear that runs even on failure.
     */
    public static void writeIpSettings(int serial, IpSettings settings) throws Exception{
        byte[] record = new byte[12];
        Device.putAddress(settings.ipAddress, record, 0);
        Device.putAddress(settings.subnetMask == null ? Daemon.NO_ADDRESS : settings.subnetMask, record, 4);
        Device.putAddress(settings.routerAddress == null ? Daemon.NO_ADDRESS : settings.routerAddress, record, 8);
        try{
            sendFlush(serial);
            writePayload(serial, 0, 4, record);
        } finally{
            sendClear(serial);
        }
    }

    public static void assignAddress(int serial, int value) throws Exception{
        writeLinkValue(serial, value);
    }

    // Writes the 3-byte value at page 0 byte 1 (the device id)
    public static void writeLinkValue(int serial, int value) throws Exception{
        byte[] data = new byte[3];
        data[0] = (byte) (value >>> 16);
        data[1] = (byte) (value >>> 8);
        data[2] = (byte) value;
        try{
            sendFlush(serial);
            writePayload(serial, 0, 1, data);
        } finally{
            sendClear(serial);
        }
    }

    /**
     * Virtual devices get 0 and so are never licensed. Real devices keep bit 0x100 of the value
     * read from CLOCK_FLAGS_ADDRESS, and the result is cached after the first successful read.
     */
    public boolean isLicensed(){
        if(clockFlags == NO_VALUE){
            if(device.isVirtual()){
                clockFlags = 0;
            }else{
                try{
                    clockFlags = (int) device.readValue(CLOCK_FLAGS_ADDRESS, Parameter.TRANSFER_DOUBLE) & 0x100;
                } catch(Exception e){
                    Toolbox.logException(e);
                }
            }
        }
        return clockFlags == 0x100;
    }

    public long getTimestamp() throws Exception{
        return readChecksum();
    }

    /**
     * The clock write sits in its own enable/latch pair.
     */
    public void setTimestamp(long timestamp) throws Exception{
        sendEnable();
        try{
            writeTimestamp(timestamp);
        } finally{
            sendLatch();
        }
    }

    public boolean canSetClock(){
        return !device.isVirtual();
    }

    public String readLog() throws Exception{
        StringBuffer buffer = new StringBuffer();
        // Byte 0 is the write position in the current log page; bytes 1 and 2 bound a ring of
        // older pages.
        byte[] pointers = readRange(VERSION_BLOCK, 0, 3);
        int position = pointers[0] & 0xff;
        int first = pointers[1] & 0xff;
        int last = pointers[2] & 0xff;
        if(first != last){
            // The block list is a ring of 256 entries
            if(last < first)
                last += 256;
            // For example, first 250 and last 3 become 250 to 258, and ii & 0xff reads pages 250
            // to 255 and then 0 to 2.
            for(int ii = first; ii < last; ii++)
                appendLog(buffer, readPage(ii & 0xff), 0);
        }
        appendLog(buffer, readRange(PARAM_BLOCK, 0, BLOCK_SIZE), position);
        return buffer.toString();
    }

    /**
     * Decodes 32 eight-byte entries: bytes 0 to 3 are the time, the low nibble of byte 4 with byte
     * 5 is a 12-bit code, and bytes 6 and 7 are data. Entries with code 0 produce no output.
     */
    private void appendLog(StringBuffer buffer, byte[] block, int start) throws Exception{
        for(int entry = 0; entry < 32; entry++){
            // + binds tighter than &, so the sum wraps inside the page; start 200 with entry 10
            // gives 280 & 0xff = 24.
            int offset = start + entry * 8 & 0xff;
            int code = (block[offset + 4] & 0xf) << 8 | block[offset + 5] & 0xff;
            // Error entries print without a newline; the following address entry completes the
            // line.
            if(code == LOG_ERROR_EVENT){
                int errorCode = block[offset + 6] & 0xff;
                int address = block[offset + 7] & 0xff;
                String text = Toolbox.getString("LOG_ERR_" + errorCode);
                if(text == null)
                    text = Toolbox.getString("LOG_ERR_UNKNOWN") + errorCode;
                buffer.append(formatTime(readLongValue(block, offset)));
                buffer.append(" :  ");
                buffer.append(text);
                buffer.append(" @ ");
                buffer.append(Integer.toHexString(address));
                buffer.append(":");
            }else if(code == LOG_ERROR_ADDRESS_EVENT){
                buffer.append(Integer.toHexString((block[offset + 6] & 0xff) << 8 | block[offset + 7] & 0xff));
                buffer.append("\n");
            }else if((code & 0xf00) == 0xf00){
                buffer.append(formatTime(readLongValue(block, offset)));
                buffer.append(Toolbox.getString("LOG_USER_1"));
                buffer.append(code & 0xff);
                buffer.append(Toolbox.getString("LOG_USER_2"));
                int value = (block[offset + 6] & 0xff) << 8 | block[offset + 7] & 0xff;
                // Reads the data as signed 16 bits; 0xFFFF becomes -1.
                if(value > 32767)
                    value -= 65536;
                buffer.append(value);
                buffer.append("\n");
            }else if(code != 0 && code != 0xfff){
                // The text is a MessageFormat pattern whose {0} receives the signed data; codes
                // without a text print their hex code and data.
                String text = Toolbox.getString(logKey(code));
                buffer.append(formatTime(readLongValue(block, offset)));
                int value = (block[offset + 6] & 0xff) << 8 | block[offset + 7] & 0xff;
                if(value > 32767)
                    value -= 65536;
                Object[] args = {new Integer(value)};
                if(text != null){
                    buffer.append(MessageFormat.format(text, args));
                }else{
                    buffer.append(" :  Unknown event code 0x");
                    buffer.append(Integer.toHexString(code));
                    buffer.append(", data ");
                    buffer.append(value);
                }
                buffer.append("\n");
            }
        }
    }

    /**
     * Pads the lowercase hex code to three digits: 0x5 gives "LOG_005", 0x2a "LOG_02a" and 0x123
     * "LOG_123".
     */
    public static String logKey(int code){
        StringBuffer buffer = new StringBuffer(8);
        String hex = Integer.toHexString(code);
        switch(hex.length()){
            case 1:
                buffer.append("LOG_00");
                break;
            case 2:
                buffer.append("LOG_0");
                break;
            default:
                buffer.append("LOG_");
                break;
        }
        buffer.append(hex);
        return buffer.toString();
    }

    /**
     * Zeroes the three pointer bytes and the whole current page, so readLog then finds an empty
     * ring and no entries.
     */
    public void clearLog() throws Exception{
        sendEnable();
        try{
            writeBlock(VERSION_BLOCK, 0, new byte[3]);
            writeBlock(PARAM_BLOCK, 0, new byte[BLOCK_SIZE]);
        } finally{
            sendLatch();
        }
    }

    /**
     * Four bytes, high first, as unsigned seconds, converted to milliseconds after TIME_EPOCH; a
     * value of 60 gives TIME_EPOCH + 60000.
     */
    public long readLongValue(byte[] data, int offset) throws Exception{
        return TIME_EPOCH + 1000L
          * ((data[offset] & 0xffL) << 24 | (data[offset + 1] & 0xffL) << 16 |
             (data[offset + 2] & 0xffL) << 8 | data[offset + 3] & 0xffL);
    }

    /**
     * Inverse of readLongValue, dropping milliseconds; TIME_EPOCH + 1500 encodes as 00 00 00 01.
     */
    public byte[] encodeTimestamp(long time){
        byte[] data = new byte[4];
        long seconds = (time - TIME_EPOCH) / 1000L;
        data[0] = (byte) (int) (seconds >> 24);
        data[1] = (byte) (int) (seconds >> 16);
        data[2] = (byte) (int) (seconds >> 8);
        data[3] = (byte) (int) seconds;
        return data;
    }

    /**
     * Times that isAfterEpoch rejects are shown as whole seconds after TIME_EPOCH, e.g. "+5" for
     * TIME_EPOCH + 5000.
     */
    public String formatTime(long time){
        if(isAfterEpoch(time))
            return DateFormat.getDateTimeInstance().format(new Date(time));

        StringBuffer buffer = new StringBuffer();
        buffer.append("+");
        buffer.append((time - TIME_EPOCH) / 1000L);
        return buffer.toString();
    }

    public int getModelCode(){
        return -4;
    }

    public FBE getBlockInfo(){
        return blockEngine;
    }

    // Rereads the blocks whose change counters moved and reports what changed
    private class FirmwareUpdater extends Thread {
        private static final int PRIORITY = 3;
        private byte[] image;

        private FirmwareUpdater(byte[] image){
            this.image = image;
            setName(Firmware1000.this.device.getName() + " firmware updater");
            setPriority(PRIORITY);
            setDaemon(true);
            start();
        }

        /**
         * Image bytes 0, 1, 2, 4 and 5 are compared with byte 256 of config pages 0 to 2, program
         * page 0 and user page 0; only pages whose bytes differ are reread.
         */
        public void run(){
            try{
                if(image[0] != Firmware1000.this.configBlocks[0][256]){
                    byte[] oldBlock = Firmware1000.this.configBlocks[0];
                    // The old page is kept and the cache replaced first, because the change
                    // helpers compare oldBlock against getConfigBlock.
                    Firmware1000.this.configBlocks[0] = Firmware1000.this.readRange(0, 0, BLOCK_SIZE);
                    Firmware1000.this.checkDuplicateId(oldBlock);
                    if(Firmware1000.this.nameChanged(oldBlock))
                        Firmware1000.this.device.fireEvent(new DEvent(Firmware1000.this, 9));
                    if(Firmware1000.this.passwordChanged(oldBlock))
                        Firmware1000.this.device.fireEvent(new DEvent(Firmware1000.this, 10));
                    if(Firmware1000.this.lockChanged(oldBlock))
                        Firmware1000.this.device.fireEvent(new DEvent(Firmware1000.this, 38));
                    if(Firmware1000.this.groupChanged(oldBlock))
                        Firmware1000.this.device.fireEvent(new DEvent(Firmware1000.this, 11));
                    if(Firmware1000.this.panelNameChanged(oldBlock))
                        Firmware1000.this.device.fireEvent(new DEvent(Firmware1000.this, 34));
                    if(Firmware1000.this.panelKeyChanged(oldBlock))
                        Firmware1000.this.device.fireEvent(new DEvent(Firmware1000.this, 35));
                }
                boolean connectionsChanged = false;
                if(image[1] != Firmware1000.this.configBlocks[1][256]){
                    connectionsChanged = true;
                    byte[] oldBlock = Firmware1000.this.configBlocks[1];
                    Firmware1000.this.configBlocks[1] = Firmware1000.this.readRange(1, 0, BLOCK_SIZE);
                    for(int slotNo = 0; slotNo < Firmware1000.this.getOutputCount(); slotNo++){
                        if(Firmware1000.this.outgoingChanged(slotNo, oldBlock)){
                            // Both the old and the new parameter of a changed slot are notified,
                            // so moving a slot from one parameter to another updates both.
                            ChannelInfo oldSlot = Firmware1000.this.parseOutgoing(oldBlock, slotNo);
                            if(oldSlot != null)
                                Firmware1000.this.notifyConnectionChange(oldSlot.index);
                            ChannelInfo newSlot = Firmware1000.this.parseOutgoing(Firmware1000.this.configBlocks[1], slotNo);
                            if(newSlot != null)
                                Firmware1000.this.notifyConnectionChange(newSlot.index);
                        }
                    }
                }
                if(image[2] != Firmware1000.this.configBlocks[2][256]){
                    connectionsChanged = true;
                    byte[] oldBlock = Firmware1000.this.configBlocks[2];
                    Firmware1000.this.configBlocks[2] = Firmware1000.this.readRange(2, 0, BLOCK_SIZE);
                    for(int slotNo = 0; slotNo < Firmware1000.this.getInputCount(); slotNo++){
                        if(Firmware1000.this.incomingChanged(slotNo, oldBlock)){
                            SlotInfo oldSlot = Firmware1000.this.parseIncoming(oldBlock, slotNo);
                            if(oldSlot != null)
                                Firmware1000.this.notifyConnectionChange(oldSlot.number);
                            SlotInfo newSlot = Firmware1000.this.parseIncoming(Firmware1000.this.configBlocks[2], slotNo);
                            if(newSlot != null)
                                Firmware1000.this.notifyConnectionChange(newSlot.number);
                        }
                    }
                }
                // One combined event after both tables, even if both changed.
                if(connectionsChanged)
                    Connection.fireEvent(new DEvent(Firmware1000.this, 1));
                if(image[4] != Firmware1000.this.fbeBlocks[0][256]){
                    // All eight program pages are reread, not just the first.
                    for(int blockNo = 8; blockNo <= 15; blockNo++)
                        Firmware1000.this.fbeBlocks[blockNo - 8] = Firmware1000.this.readRange(blockNo, 0, BLOCK_SIZE);
                    Firmware1000.this.blockEngine.fireEvent(new DEvent(Firmware1000.this, 7));
                    Connection.fireEvent(new DEvent(Firmware1000.this, 7));
                }
                // User pages are followed only from firmware version 0x1010 on.
                if(Firmware1000.this.version >= 0x1010 && image[5] != Firmware1000.this.userBlocks[0][256]){
                    for(int blockNo = USER_BLOCK_START; blockNo <= USER_BLOCK_END; blockNo++)
                        Firmware1000.this.userBlocks[blockNo - USER_BLOCK_START] = Firmware1000.this.readRange(blockNo, 0, BLOCK_SIZE);
                    Firmware1000.this.userData.loadFromDevice();
                }
                // lastImage is published and updater cleared together, so the next checkImage
                // compares against this image.
                synchronized(Firmware1000.this.imageLock){
                    Firmware1000.this.lastImage = image;
                    Firmware1000.this.updater = null;
                }
            } catch(Exception e){
                Toolbox.logException(e);
                // On failure lastImage stays as it was, so the next image that differs starts a
                // new updater and retries.
                synchronized(Firmware1000.this.imageLock){
                    Firmware1000.this.updater = null;
                }
            }
        }
    }

    // Incoming slots kept free on a kind of device (type id): setting "reserved-slots-<id>", a comma list; none by default
    static class Reservations {
        /**
         * For example, the setting "3, 7" reserves slots 3 and 7, since each entry is trimmed. The
         * empty default splits to a single "", which matches no slot.
         */
        static boolean isReserved(int productCode, int slotNo){
            String[] slots = Toolbox.prefs.get("reserved-slots-" + productCode, "").split(",");
            for(int ii = 0; ii < slots.length; ii++){
                if(slots[ii].trim().equals(Integer.toString(slotNo)))
                    return true;
            }
            return false;
        }
    }
}
