/*
 * Models one kind of device firmware and speaks its binary request/reply protocol, with subclasses
 * overriding the behaviour that differs by firmware family. A factory takes a reported version,
 * moves old two-digit versions up one hex place, and picks a subclass from the high byte. Static
 * helpers reach a unit by its 24-bit serial number through the multicast interface. Instance
 * helpers build short frames for the bound device and send each one through transact, which
 * applies a shared retry policy to the reply's status byte. Connection listings are built from the
 * per-slot SlotInfo and ChannelInfo that subclasses return, and input and output counts are
 * computed once and cached.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.StatusListener;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComboBox;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Most instance methods either return a neutral default (false, 0, null or an empty string) or
 * throw UnsupportedOperationException, so a subclass only overrides what its device supports.
 */
public abstract class Firmware {

// ==================== Inner Classes ====================

public static class IpSettings {
	/**
	 * A null ipAddress makes validate return at once, so none of the other fields are checked in
	 * that case.
	 */
	public InetAddress ipAddress = null;
	public InetAddress subnetMask = null;
	public InetAddress routerAddress = null;
	/**
	 * Each element is dereferenced by both validate and appendTo, so the array may be null but
	 * must not contain null entries.
	 */
	public InetAddress[] dnsServers = null;
	public InetAddress sntpServer = null;
	public InetAddress smtpServer = null;

	/**
	 * Validate the IP addresses and throw exceptions with human-readable error messages if illegal IP configurations are set
	 */
	public void validate() throws Exception {
		// no stored address: nothing to check
		if (IpSettings.this.ipAddress == null) {
			return;
		}

		if (IpSettings.this.ipAddress.isLoopbackAddress()) {
			throw new Exception("Cannot use loopback address (127.0.0.1)");
		}

		// The catch also wraps the exception thrown inside the try, so any failure while
		// converting or checking the mask surfaces with the same "Invalid Subnet Mask" message.
		try {
			boolean bValid = Device.isValidSubnetMask(Device.addressToInt(IpSettings.this.subnetMask));
			if (!bValid) {
				throw new Exception("Invalid Subnet Mask");
			}
		} catch (Exception ex) {
			throw new Exception("Invalid Subnet Mask");
		}

		if (IpSettings.this.routerAddress != null && IpSettings.this.routerAddress.isLoopbackAddress()) {
			throw new Exception("Cannot use loopback address (127.0.0.1)");
		}

		if (IpSettings.this.dnsServers != null) {
			for (int i = 0; i < IpSettings.this.dnsServers.length; i++) {
				if (IpSettings.this.dnsServers[i].isLoopbackAddress()) {
					throw new Exception("Cannot use loopback address (127.0.0.1)");
				}
			}
		}

		// simple network time protocol
		if (IpSettings.this.sntpServer != null && IpSettings.this.sntpServer.isLoopbackAddress()) {
			throw new Exception("Cannot use loopback address (127.0.0.1)");
		}

		// Simple Mail Transfer Protocol
		if (IpSettings.this.smtpServer != null && IpSettings.this.smtpServer.isLoopbackAddress()) {
			throw new Exception("Cannot use loopback address (127.0.0.1)");
		}
	}

	/**
	 * Appends one localized label plus dotted address and a newline for each non-null field, in
	 * field order. Unset fields add nothing, so a settings object with every field null leaves the
	 * buffer unchanged.
	 */
	public void appendTo(StringBuffer buffer) {
		if (IpSettings.this.ipAddress != null) {
			buffer.append(Toolbox.getString("INFO_LABEL_IP_ADDR_STORED") + IpSettings.this.ipAddress.getHostAddress() + "\n");
		}

		if (IpSettings.this.subnetMask != null) {
			buffer.append(Toolbox.getString("INFO_LABEL_SUBNET") + IpSettings.this.subnetMask.getHostAddress() + "\n");
		}

		if (IpSettings.this.routerAddress != null) {
			buffer.append(Toolbox.getString("INFO_LABEL_ROUTER") + IpSettings.this.routerAddress.getHostAddress() + "\n");
		}

		if (IpSettings.this.dnsServers != null) {
			buffer.append(Toolbox.getString("INFO_LABEL_DNS"));
			for (int i = 0; i < IpSettings.this.dnsServers.length; i++) {
				// Every DNS entry is followed by a space, so the DNS line ends with a space before
				// its newline.
				buffer.append(IpSettings.this.dnsServers[i].getHostAddress() + " ");
			}
			buffer.append("\n");
		}

		if (IpSettings.this.sntpServer != null) {
			buffer.append(Toolbox.getString("INFO_LABEL_SNTP") + IpSettings.this.sntpServer.getHostAddress() + "\n");
		}

		if (IpSettings.this.smtpServer != null) {
			buffer.append(Toolbox.getString("INFO_LABEL_SMTP") + IpSettings.this.smtpServer.getHostAddress() + "\n");
		}
	}

	/**
	 * Uses a fresh buffer, so the text is the same as appendTo would add to an empty buffer.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		appendTo(buffer);
		return buffer.toString();
	}
}

/**
 * Describes what occupies one input slot; listInputsFor compares number against a device index.
 */
protected static class SlotInfo {
	protected int number;
	protected SlotInfo(int number) {
		this.number = number;
	}
	/**
	 * Copies the number field from the given instance.
	 */
	protected SlotInfo(SlotInfo si) {
		this.number = si.number;
	}
	/**
	 * Renders as " -> " followed by the number, for example " -> 7".
	 */
	public String toString() {
		return " -> " + this.number;
	}
}

/**
 * Describes one output slot; connection listings turn slot into a byte offset by multiplying it by
 * the device's block size.
 */
protected static class ChannelInfo {
	protected int index;     // device index
	protected int slot;      // block offset
	protected int port;      // udp port
	protected InetAddress address;
	protected ChannelInfo(int index, int slot, int port, InetAddress address) {
		this.index = index;
		this.slot = slot;
		this.port = port;
		this.address = address;
	}
	/**
	 * Copies all four fields; the address reference is shared, which is harmless because
	 * InetAddress instances are immutable.
	 */
	protected ChannelInfo(ChannelInfo ci) {
		this.index = ci.index;
		this.slot = ci.slot;
		this.port = ci.port;
		this.address = ci.address;
	}
	public String toString() {
		return this.index + " -> " + this.address.getHostAddress() + ":" + this.port + " @ " + this.slot;
	}
}

/**
 * One id/value pair parsed from a multi-parameter poll reply; parsePollEntry always supplies a
 * two-byte value.
 */
public static class PollEntry {
	public PollEntry(int parameterId, byte[] data) {
		this.parameterId = parameterId;
		this.data = data;
	}
	public final int parameterId;
	public final byte[] data;
}

/**
 * Stands in when no real firmware object applies; it has no device and version 0, so writeXml
 * emits nothing for it and only getModelName has its own answer.
 */
private static class UnknownFirmware extends Firmware {
	private UnknownFirmware() {
		super(null, 0);
	}
	public String getModelName() {
		return Toolbox.getString("UNKNOWN");
	}
}

/**
 * Version picker whose items are the hex strings of a fixed version list, kept in the same order
 * as that list.
 */
public static class VersionCombo extends JComboBox {
	private int[] versions;
	private VersionCombo(int[] _versions) {
		versions = _versions;
		for (int i = 0; i < versions.length; i++) {
			// Item text is "0x" plus upper-case hex, for example 0x101A becomes "0x101A".
			addItem("0x" + Integer.toHexString(versions[i]).toUpperCase());
		}
		// Preselects the last entry, which is the highest value in both version lists.
		setSelectedIndex(versions.length - 1);
	}
	public int getSelectedVersion() {
		// The selected index maps straight back to the versions array because items were added in
		// array order.
		return versions[getSelectedIndex()];
	}
}

// ==================== Constants ====================

public static final int SIZE_8 = 8;
public static final int SIZE_128 = 128;
public static final int SIZE_192 = 192;
public static final int SIZE_256 = 256;
public static final int SIZE_272 = 272;
public static final int SIZE_320 = 320;
public static final int SIZE_512 = 512;
public static final int SIZE_512_ALT = 512;
public static final int SIZE_256_ALT = 256;

public static final int OPT_1 = 1;
public static final int OPT_2 = 2;
public static final int OPT_4 = 4;
public static final int OPT_8 = 8;

/**
 * Lower bound used by isAfterEpoch.
 */
protected static final long EPOCH_MS = 1075593600000L;  // 2004-02-01 00:00:00 UTC

/**
 * Shared instance; its constructor passes a null device, so anything that reaches device, such as
 * the connection listings, cannot be used on it.
 */
public static final UnknownFirmware UNKNOWN = new UnknownFirmware();
public static final int MODE_IDLE = 0;

public static final int MODE_RUN = 3;
public static final int MODE_PROGRAM = 4;
public static final int MODE_SETUP = 5;

private static final int DEFAULT_MODE = MODE_IDLE;

// ---- 1000 series ----
private static final int[] VERSIONS_1000 =
{
	0x1008,
	0x1009,
	0x100A,
	0x100B,
	0x100C,
	0x100D,
	0x100E,
	0x100F,
	0x1010,
	0x1011,
	0x1012,
	0x1013,
	0x1014,
	0x1015,
	0x1016,
	0x1017,
	0x1018,
	0x1019,
	0x101A,
	0x101B,
	0x101C,
	0x101D,
	0x101E,
	0x101F,
	0x1020,
	0x1021,
	0x1022,
	0x1023,
	0x1024,
	0x1025,
	0x1026,
	0x1027,
	0x1028,
	0x1029,
	0x102A,
	0x102B,
	0x102C,
	0x102D,
	0x102E,
	0x102F,
	0x1030,
	0x1031,
	0x1032,
	0x1033,
	0x1034,
	0x1035,
	0x1036,
};

// ---- 2000 series ----
private static final int[] VERSIONS_2000 =
{
	0x2000,
	0x2001,
	0x2002,
	0x2003,
	0x2004,
	0x2005,
	0x2006,
	0x2007,
	0x2008,
	0x2010,
	0x2011,
	0x2012,
	0x2013,
	0x2014,
	0x2015,
	0x2016,
	0x2017,
	0x2018
};

// ---- interface specifics ----
public static final int SUB_1 = 1;
public static final int SUB_2 = 2;
public static final int SUB_3 = 3;
/**
 * Command codes are even, and transact and multicastTransact accept a reply whose status byte
 * equals the command plus one, so CMD_16 is answered with 17 and CMD_104 with 105.
 */
public static final byte CMD_2 = 2;  // query version
public static final byte CMD_4 = 4;  // status poll
public static final byte CMD_6 = 6;
public static final byte CMD_8 = 8;
public static final byte CMD_10 = 10;
public static final byte CMD_12 = 12;

public static final byte CMD_14 = 14;
public static final byte CMD_16 = 16;  // recall parameter value
public static final byte CMD_18 = 18;  // store parameter value
public static final byte CMD_20 = 20;  // recall level
public static final byte CMD_22 = 22;  // store level
public static final byte CMD_24 = 24;  // recall counter
public static final byte CMD_26 = 26;  // store counter
public static final byte CMD_28 = 28;  // recall address
public static final byte CMD_30 = 30;  // store address
public static final byte CMD_32 = 32;
public static final byte CMD_34 = 34;
public static final byte CMD_36 = 36;
public static final byte CMD_38 = 38;
public static final byte CMD_40 = 40;
public static final byte CMD_42 = 42;

public static final byte CMD_48 = 48;
public static final byte CMD_50 = 50;
public static final byte CMD_52 = 52;
public static final byte CMD_54 = 54;
public static final byte CMD_56 = 56;
public static final byte CMD_58 = 58;
public static final byte CMD_60 = 60;
public static final byte CMD_62 = 62;
public static final byte CMD_64 = 64;
public static final byte CMD_66 = 66;
public static final byte CMD_68 = 68;
public static final byte CMD_70 = 70;
public static final byte CMD_72 = 72;
public static final byte CMD_74 = 74;
public static final byte CMD_76 = 76;
public static final byte CMD_78 = 78;
public static final byte CMD_80 = 80;
public static final byte CMD_82 = 82;

public static final byte CMD_84 = 84;
public static final byte CMD_86 = 86;
public static final byte CMD_88 = 88;
public static final byte CMD_90 = 90;
public static final byte CMD_92 = 92;
public static final byte CMD_96 = 96;
public static final byte CMD_98 = 98;
public static final byte CMD_100 = 100;
public static final byte CMD_102 = 102;
public static final byte CMD_104 = 104;  // multiparameter poll
public static final byte CMD_106 = 106;
public static final byte CMD_108 = 108;

/**
 * These byte values are compared against byte 4 of a reply in transact and multicastTransact.
 */
public static final byte RESP_NEG128 = (byte) 0x80;
public static final byte RESP_NEG126A = (byte) 0x82;
public static final byte RESP_NEG124 = (byte) 0x84;
public static final byte RESP_NEG126B = (byte) 0x82;
public static final byte FLAG_ALL = (byte) 0xff;
public static final byte FLAG_ONE = (byte) 1;
public static final byte FLAG_TWO = (byte) 2;
public static final int FRAME_HEADER = 16;

public static final byte RESP_NEG128B = (byte) 0x80;  // busy
public static final byte RESP_NEG127 = (byte) 0x81;  // setup fail
public static final byte RESP_NEG126C = (byte) 0x82;
public static final byte RESP_NEG125 = (byte) 0x83;  // no lock
public static final byte RESP_NEG124B = (byte) 0x84;
public static final byte RESP_NEG111 = (byte) 0x91;  // firmware busy
public static final byte RESP_NEG110 = (byte) 0x92;  // firmware data error
public static final byte RESP_NEG109 = (byte) 0x93;  // firmware programming error
public static final byte RESP_NEG108 = (byte) 0x94;  // firmware lock error

public static final int BASE_2048 = 0x800;

/**
 * Retry budgets for transact and multicastTransact: each counter is decremented before it is
 * tested, so a budget of 3 allows three failures, with the third one throwing.
 */
public static final int RETRIES_A = 3;
public static final int RETRIES_B = 3;
public static final int RETRIES_C = 3;
public static final int SETUP_RETRIES = 2;
public static final int BUSY_RETRIES = 25;
/**
 * Sleep after a busy reply and after a setup-fail reply, in milliseconds.
 */
public static final long POLL_DELAY_MS = 50;
public static final long RETRY_DELAY_MS = 200;

// ==================== Variables ====================

public final Device device;

protected int version;

/**
 * -1 marks "not yet computed"; once set, the counts are never recomputed for this object.
 */
private int cachedOutputCount = -1;
private int cachedInputCount = -1;

/**
 * Open and close of the element written by writeXml and read back by readVersion.
 */
private static final String XML_OPEN = "\t\t<firmware version=\"0x";
private static final String XML_CLOSE = "\"/>\r\n";

// ==================== Constructor/Destructor ====================

public static Firmware openFirmware(Device device, int firmwareVersion, Device.Model model) throws Exception {
	// Always builds a ModelFirmware from the given model, without the version-based subclass
	// choice that createFirmware makes.
	return new ModelFirmware(device, model, firmwareVersion);
}

/**
 * Chooses the subclass from the normalized version's high byte, so every minor revision within a
 * family shares one class.
 */
public static Firmware createFirmware(Device device, int collectedVersion, Device.Model model) throws Exception {
	// Only checked when assertions are enabled; otherwise 0 reaches the switch and ends in the
	// unsupported-version exception.
	assert (collectedVersion > 0);
	// older firmware versions were stored as 0x00fy instead of 0x0fy0
	if (collectedVersion < 0x100) {
		collectedVersion = collectedVersion * 0x10;  // 0x05 upgraded to 0x50
	}

	// make sure version is fully supported
	switch (collectedVersion & 0xFF00) {
		// Worked cases: 0x1A becomes 0x1A0 and selects SerialFirmware, 0x35 becomes 0x350 and
		// selects Firmware30, 0x1012 masks to 0x1000, and 0x2010 masks to 0x2000.
		case 0x100:
			return new SerialFirmware(device, collectedVersion);
		case 0x300:
			return new Firmware30(device, collectedVersion);
		case 0x800:
			return new Firmware80(device, collectedVersion);
		case 0x1000:
			return new Firmware1000(device, collectedVersion);
		case 0x2000:
			return new Firmware2000(device, collectedVersion);
		default:
			throw new Exception("unsupported firmware version: 0x" + Integer.toHexString(collectedVersion));
	}
}

/**
 * Subclasses pass the device they serve and the normalized version; UNKNOWN passes null and 0.
 */
protected Firmware(Device device, int version) {
	this.device = device;
	this.version = version;
}

// ==================== Public Static Methods ====================
public static IpSettings readIpSettings(int sn) throws Exception {
	// Asks the unit for its version over multicast and normalizes it as createFirmware does; there
	// is no 0x100 case here, so serial firmware ends in the unsupported-version exception.
	int version = Firmware.queryDeviceVersion(sn);
	if (version < 0x100) {
		version = version * 0x10;
	}
	switch (version & 0xFF00) {
		case 0x300:
			return Firmware30.readIpSettings(sn);
		case 0x800:
			return Firmware80.readIpSettings(sn);
		case 0x1000:
			return Firmware1000.readIpSettings(sn);
		case 0x2000:
			return Firmware2000.readIpSettings(sn);
		default:
			throw new Exception("unsupported firmware version: 0x" + Integer.toHexString(version));
	}
}

public static void writeIpSettings(int sn, IpSettings iset) throws Exception {
	// Dispatches by the same normalization and masking as readIpSettings, so both methods accept
	// the same version families.
	int version = Firmware.queryDeviceVersion(sn);
	if (version < 0x100) {
		version = version * 0x10;
	}
	switch (version & 0xFF00) {
		case 0x300:
			Firmware30.writeIpSettings(sn, iset);
			break;
		case 0x800:
			Firmware80.writeIpSettings(sn, iset);
			break;
		case 0x1000:
			Firmware1000.writeIpSettings(sn, iset);
			break;
		case 0x2000:
			Firmware2000.writeIpSettings(sn, iset);
			break;
		default:
			throw new Exception("unsupported firmware version: 0x" + Integer.toHexString(version));
	}
}

public static void sendSetupPackets(int sn) throws Exception {
	// Sends four fire-and-forget broadcast frames with no reply awaited; each uses the multicast
	// layout of multicastTransact, with 1 at byte 3, the serial in bytes 4 to 6, the marker byte
	// at 7 and the command at 8.
	byte[] payload = new byte[9];
	payload[3] = 1;
	// The serial is sent high byte first, for example 0x123456 becomes 0x12, 0x34, 0x56.
	payload[4] = (byte) (sn >>> 16);
	payload[5] = (byte) (sn >>> 8);
	payload[6] = (byte) sn;
	payload[7] = RESP_NEG126C;
	payload[8] = CMD_8;
	Daemon.send(payload, Daemon.broadcastAddress);

	// Follows the writePayload layout: offset 0 at byte 9, sub-command 4 at byte 10, and a length
	// of 12 matching the twelve data bytes at 12 through 23.
	payload = new byte[24];
	payload[3] = 1;
	payload[4] = (byte) (sn >>> 16);
	payload[5] = (byte) (sn >>> 8);
	payload[6] = (byte) sn;
	payload[7] = RESP_NEG126C;
	payload[8] = CMD_36;  // command
	payload[9] = 0x00;
	payload[10] = 0x04;
	payload[11] = 0x0C;  // data length
	payload[12] = 0x0A;
	payload[13] = (byte) 0xBD;
	payload[14] = (byte) 0xBD;
	payload[15] = (byte) 0xBD;
	payload[16] = 0;
	payload[17] = 0;
	payload[18] = 0;
	payload[19] = 0;
	payload[20] = 0;
	payload[21] = 0;
	payload[22] = 0;
	payload[23] = 0;
	Daemon.send(payload, Daemon.broadcastAddress);

	// Third frame uses CMD_88 in the same short nine-byte form as the first.
	payload = new byte[9];
	payload[3] = 1;
	payload[4] = (byte) (sn >>> 16);
	payload[5] = (byte) (sn >>> 8);
	payload[6] = (byte) sn;
	payload[7] = RESP_NEG126C;
	payload[8] = CMD_88;
	Daemon.send(payload, Daemon.broadcastAddress);

	// Last frame uses CMD_6, the same command that sendClear sends with a wait for the reply.
	payload = new byte[9];
	payload[3] = 1;
	payload[4] = (byte) (sn >>> 16);
	payload[5] = (byte) (sn >>> 8);
	payload[6] = (byte) sn;
	payload[7] = RESP_NEG126C;
	payload[8] = CMD_6;
	Daemon.send(payload, Daemon.broadcastAddress);

}

/**
 * Targets serial 0 both for the version query and for the write; the value is written through the
 * counter call on 0x800 firmware and through the link-value call on the two newer families, while
 * 0x300 and serial firmware throw.
 */
public static void setMode(int mode) throws Exception {
	int version = queryDeviceVersion(0);

	if (version < 0x100) {
		version *= 0x10;
	}
	switch (version & 0xFF00) {
		case 0x800:
			Firmware80.writeCounter(0, mode);
			break;
		case 0x1000:
			Firmware1000.writeLinkValue(0, mode);
			break;
		case 0x2000:
			Firmware2000.writeLinkValue(0, mode);
			break;
		default:
			throw new Exception("unsupported firmware version: 0x" + Integer.toHexString(version));
	}
}

public static void sendPing(InetAddress address) throws Exception {
	// Only the marker and command bytes are set; the frame goes straight to the given address and
	// no reply is read.
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_12;
	Daemon.send(data, address);
}

public static int getLatestVersion() {
	// Last element of the 2000-series list, 0x2018.
	return VERSIONS_2000[VERSIONS_2000.length - 1];
}

/**
 * Reads a version stored by writeXml; the element is used only when it occurs exactly once and its
 * attribute is "0x" plus exactly four hex digits, for example "0x2012" gives 0x2012.
 */
public static int readVersion(Device.Type type, Element elem) {
	try {
		NodeList nl = elem.getElementsByTagName("firmware");

		// firmware element is optional, but takes precedence when provided
		if (nl.getLength() == 1) {
			String s = ((Element) nl.item(0)).getAttribute("version");
			if (s.startsWith("0x") && s.length() == 6) {
				// parseInt with radix 16 also accepts the lower-case digits that writeXml
				// produces.
				return Integer.parseInt(s.substring(2), 16);
			}
		}
	} catch (Exception ex) {
		// A parse failure is only logged, and control falls through to the per-type default below.
		Toolbox.logException(ex);
	}

	// otherwise fall back to the latest version for the device type
	switch (type.getId()) {
		// These type ids default to 0x1036, the newest 1000-series entry; every other id defaults
		// to 0x2018.
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
			return VERSIONS_1000[VERSIONS_1000.length - 1];
		default:
			return VERSIONS_2000[VERSIONS_2000.length - 1];
	}
}

public static VersionCombo createVersionCombo(int deviceType) {
	// Only device types 3 and 4 get the 1000-series list; every other id gets the 2000-series
	// list.
	switch (deviceType) {
		case 3:
		case 4:
			return new VersionCombo(VERSIONS_1000);
		default:
			return new VersionCombo(VERSIONS_2000);
	}
}

// ==================== Public Instance (Non-Static) Methods ====================
public void writeXml(PrintWriter writer) {
	// Version 0, as held by UNKNOWN, writes no element at all; otherwise the version is written as
	// lower-case hex without padding.
	if (version != 0) {
		writer.print(XML_OPEN);
		writer.print(Integer.toHexString(version));
		writer.print(XML_CLOSE);
	}
}

public int getVersion() {
	return version;
}

public int getMajorVersion() {
	// Versions below 0x1000 drop their last hex digit, so 0x350 gives 0x35; newer versions are
	// returned whole, so 0x2012 stays 0x2012.
	return (version < 0x1000) ? (version / 0x10) : version;
}

// Override -------------------------------------------------------------------
public int getParamCount() {
	// Base behaviour for operations a firmware family may lack: callers on a plain Firmware,
	// including UNKNOWN, get UnsupportedOperationException.
	throw new UnsupportedOperationException();
}

public void setPreset(int presetId) throws Exception {
	throw new UnsupportedOperationException();
}

/**
 * @return IpSettings where each property is null or valid host IP
 *         or return null to indicate that the device cannot set/get IP addresses 
 */
public IpSettings getIpSettings() {
	return null;
}

public String getModelName() {
	throw new UnsupportedOperationException();
}

public void setModelName(String text) throws Exception {
	throw new UnsupportedOperationException();
}

public String getSerial() {
	throw new UnsupportedOperationException();
}

public void setValue(final String text, boolean sendToDevice) throws Exception {
	throw new UnsupportedOperationException();
}

/**
 * Capability queries in the base answer false, so code branching on them treats a plain Firmware
 * as lacking the feature rather than calling the throwing operations.
 */
public boolean isLocked() {
	return false;
}

public boolean isCalibrated() {
	return false;
}

public boolean supportsPolling() {
	return false;
}

public String getLabel() {
	throw new UnsupportedOperationException();
}

public void setLabel(String label) throws Exception {
	throw new UnsupportedOperationException();
}

public boolean hasClock() {
	return false;
}

public String getDescription() {
	throw new UnsupportedOperationException();
}

public void setDescription(final String text) throws Exception {
	throw new UnsupportedOperationException();
}

public String getUnit() {
	throw new UnsupportedOperationException();
}

public void setUnit(String uom) throws Exception {
	throw new UnsupportedOperationException();
}

public boolean isWritable() {
	return false;
}

public int getFirstSlot() {
	return 0;
}

/**
 * @param slot the input slot to query.
 * @return SlotInfo or null if nothing in specified slot.
 */
protected SlotInfo getInputSlot(int slot) {
	// Base returns null for every slot, so the listing methods below add nothing unless a subclass
	// overrides it.
	return null;
}

protected ChannelInfo getOutputSlot(int slot) {
	return null;
}

/**
 * -1 means no matching slot; getOutputConnection returns null in that case.
 */
protected int findSlot(InetAddress address, int port) {
	return -1;
}

/**
 * Number of outputs of this device, limited by the device's maximum; computed once and cached.
 */
public int getOutputCount() {
	// The count is the smaller of the firmware's own output base and the device's maximum; with
	// the base default of 0 it caches 0, and any override of getOutputBase must be stable because
	// the first answer is kept for good.
	if (cachedOutputCount == -1) {
		cachedOutputCount = Math.min(getOutputBase(), device.getMaxOutputCount());
	}

	return cachedOutputCount;
}

public int getOutputBase() {
	return 0;
}

public void setOutput(int outputNumber, int deviceIndex, int offset, InetAddress address) throws Exception {
	throw new UnsupportedOperationException();
}

public void setSlot(int slot) throws Exception {
	throw new UnsupportedOperationException();
}

public void setValueAt(int row, int column) throws Exception {
	throw new UnsupportedOperationException();
}

/**
 * Number of inputs of this device, limited by the device's maximum; computed once and cached.
 */
public int getInputCount() {
	// Same caching rule as getOutputCount, applied to inputs; for example an input base of 16 on a
	// device whose maximum is 8 caches 8.
	if (cachedInputCount == -1) {
		cachedInputCount = Math.min(getInputBase(), device.getMaxInputCount());
	}

	return cachedInputCount;
}

public int getInputBase() {
	return 0;
}

public int readValue(int parameterId, int index) throws Exception {
	throw new UnsupportedOperationException();
}

public void selectOutput(int outputSlot) throws Exception {
	throw new UnsupportedOperationException();
}

public void setEnabled(boolean enabled) throws Exception {
	throw new UnsupportedOperationException();
}

public void listConnections(List connections) {
	// Lists inputs first, then outputs, skipping any slot for which the subclass returns null.
	for (int i = 0; i < getInputCount(); ++i) {
		SlotInfo info = getInputSlot(i);
		if (info != null) {
			connections.add(new Connection.DestinationConnection(device, i, info.number));
		}
	}

	for (int i = 0; i < getOutputCount(); ++i) {
		ChannelInfo info = getOutputSlot(i);
		if (info != null) {
			// The slot is a block index, so the offset passed on is slot times block size; for
			// example slot 3 with a block size of 16 gives offset 48.
			connections.add(new Connection.SourceConnection(device, i, info.index, info.slot * device.getBlockSize(), info.port, info.address));
		}
	}
}

public void listInputsFor(int deviceIndex, List connections) {
	for (int i = 0; i < getInputCount(); ++i) {
		SlotInfo slotInfo = getInputSlot(i);
		// Keeps only inputs whose SlotInfo number equals the requested device index.
		if (slotInfo != null && slotInfo.number == deviceIndex) {
			connections.add(new Connection.DestinationConnection(device, i, slotInfo.number));
		}
	}
}

public void listOutputsFor(int deviceIndex, List connections) {
	for (int i = 0; i < getOutputCount(); ++i) {
		ChannelInfo c = getOutputSlot(i);
		// Keeps only outputs whose ChannelInfo index equals the requested device index, using the
		// same offset arithmetic as listConnections.
		if (c != null && c.index == deviceIndex) {
			connections.add(new Connection.SourceConnection(device, i, c.index, c.slot * device.getBlockSize(), c.port, c.address));
		}
	}
}

public Connection.DestinationConnection getInputConnection(int dstSlot) {
	// Returns null both for an empty slot and for every slot in the base class.
	SlotInfo slotInfo = getInputSlot(dstSlot);
	if (slotInfo != null) {
		return new Connection.DestinationConnection(device, dstSlot, slotInfo.number);
	}
	return null;
}

public Connection.SourceConnection getOutputConnection(InetAddress address, int port) {
	// Resolves the slot through findSlot first; the base findSlot returns -1, so the base result
	// is always null.
	int dstCh = findSlot(address, port);
	if (dstCh >= 0) {
		ChannelInfo c = getOutputSlot(dstCh);
		if (c != null) {
			return new Connection.SourceConnection(device, dstCh, c.index, c.slot * device.getBlockSize(), c.port, c.address);
		}
	}
	return null;
}

public void listOutputsAt(InetAddress address, int port, List connections) {
	for (int i = 0; i < getOutputCount(); ++i) {
		ChannelInfo c = getOutputSlot(i);
		// The address argument is dereferenced, so it must not be null; an output matches only
		// when both address and port are equal.
		if (c != null && address.equals(c.address) && port == c.port) {
			connections.add(new Connection.SourceConnection(device, i, c.index, c.slot * device.getBlockSize(), c.port, c.address));
		}
	}
}

/** Get header size */
public int getHeaderSize() {
	// Default header size of 8 for subclasses that do not override it.
	return 8;
}

public boolean supportsRemote() {
	return false;
}

public boolean isBusy() {
	return false;
}

public boolean isLicensed() {
	return false;
}

public long getTimestamp() throws Exception {
	throw new UnsupportedOperationException();
}

public void setTimestamp(final long ms) throws Exception {
	throw new UnsupportedOperationException();
}

public boolean isTimeSet() {
	return false;
}

public String getSerialText() throws Exception {
	throw new UnsupportedOperationException();
}

public void syncClock() throws Exception {
	throw new UnsupportedOperationException();
}

public void sendRaw(byte[] data) throws Exception {
	throw new UnsupportedOperationException();
}

public int getStatus() {
	return 0;
}

public FBE getBlockInfo() {
	return null;
}

public FBE.ProgramStep getBlockInfoAt(int screen) {
	return null;
}

public void readBlocks(List engines) throws Exception {
	throw new UnsupportedOperationException();
}

public void downloadProgram(List program) throws Exception {
	throw new UnsupportedOperationException();
}

public void applyProgram() throws Exception {
	throw new UnsupportedOperationException();
}

public void resetProgram() throws Exception {
	throw new UnsupportedOperationException();
}

public void programFirmware() throws Exception {
	throw new UnsupportedOperationException();
}

public void verifyFirmware() throws Exception {
	throw new UnsupportedOperationException();
}

/**
 * Lifecycle hooks finish, close and reset do nothing in the base, so they are safe to call on any
 * firmware object.
 */
public void finish() throws Exception {
}

public void close() throws Exception {
}

public UserData getUserData() {
	return null;
}

public byte[] getRawData() {
	return null;
}

public void setRawData(final byte[] data) throws Exception {
	throw new UnsupportedOperationException();
}

public int getCounter() {
	return 0;
}

public int getMode() throws Exception {
	return 0;
}

public boolean isPresent() {
	return false;
}

public int applyParameters(final Set parameterSet) throws Exception {
	throw new UnsupportedOperationException();
}

public void reset() throws Exception {
}

public void commit() throws Exception {
	throw new UnsupportedOperationException();
}

public void restart() throws Exception {
	throw new UnsupportedOperationException();
}

public boolean isReady() {
	return false;
}

public void saveTo(File _file, StatusListener listener) throws Exception {
	throw new UnsupportedOperationException();
}

public boolean canSaveFile() {
	return false;
}

public void loadFrom(File _file, StatusListener listener) throws Exception {
	throw new UnsupportedOperationException();
}

public String getStatusText() throws Exception {
	return "";
}

public String getInfoText() {
	return "";
}

public boolean isConnected() {
	return false;
}

public boolean isOpen() {
	return false;
}

public File getFile() {
	return null;
}

public void exportTo(File file) throws Exception {
	throw new UnsupportedOperationException();
}

public boolean isEditable() {
	return false;
}

/**
 * The base reports itself valid, unlike most other queries here, which default to false.
 */
public boolean isValid() throws Exception {
	return true;
}

public void refresh() {
}

public String getObjectDataText(boolean farlo) throws Exception {
	return "Object Data is not supported in this device";
}

public void setFlags(boolean bl, boolean bl1) throws Exception {
	throw new UnsupportedOperationException();
}

public void clearLog() throws Exception {
	throw new UnsupportedOperationException();
}

public void removeAllConnections(boolean clearUserData) throws Exception {
	throw new UnsupportedOperationException();
}

protected void notifyConnectionChange(int parameterId) {
	// Looks the parameter up by id on this firmware's device; an unknown id is only logged at fine
	// level.
	Parameter parameter = device.getParameter(parameterId);
	if (parameter != null) {
		// The event goes first to the parameter and then, when the parameter has an owning device,
		// to that device as well, each with this firmware as the source.
		parameter.fireEvent(new DEvent(this, Device.EVENT_CONNECTIONS));
		if (parameter.device != null) {
			parameter.device.fireEvent(new DEvent(this, Device.EVENT_CONNECTIONS));
		}
	} else {
		Toolbox.logFine("Firmware.notifyParameterOfConnectionChange(): unable to find parameter " + parameterId + " in " + device);
	}
}

protected void refreshParameter(int parameterId) throws Exception {
	Parameter parameter = device.getParameter(parameterId);
	// Only parameters that answer canDrag are reset, and they are reset to their default value;
	// others are left as they are.
	if (parameter != null && parameter.canDrag()) {
		parameter.setValue(parameter.getDefaultValue());
	}
}

public void writeRegister(int register, int value) throws Exception {
	throw new UnsupportedOperationException();
}

// ==================== Package-Private Methods ====================
static int queryDeviceVersion(int sn) throws Exception {
	// Static multicast helpers build frames with the marker at byte 7 and the command at byte 8;
	// multicastTransact fills bytes 3 to 6 with the serial address.
	byte[] data = new byte[16];
	data[7] = RESP_NEG126C;
	data[8] = CMD_2;
	data = multicastTransact(data, sn);

	// The version comes back in reply bytes 5 and 6, combined by Device.toInt16.
	return Device.toInt16(data[5], data[6]);
}

/**
 * Same command as the last setup broadcast, but sent to one serial and awaited through the retry
 * loop.
 */
static void sendClear(int sn) throws Exception {
	byte[] data = new byte[16];
	data[7] = RESP_NEG126C;
	data[8] = CMD_6;
	multicastTransact(data, sn);
}

static void sendFlush(int sn) throws Exception {
	byte[] data = new byte[16];
	data[7] = RESP_NEG126C;
	data[8] = CMD_8;
	multicastTransact(data, sn);
}

static byte readTag(int sn, int tag) throws Exception {
	byte[] data = new byte[16];
	data[7] = RESP_NEG126C;
	data[8] = CMD_20;
	data[9] = (byte) tag;
	data = multicastTransact(data, sn);

	// Returned as a signed byte, so values from 0x80 upward come back negative.
	return data[5];
}

static void writeTag(int sn, int tag, int data) throws Exception {
	byte[] message = new byte[16];
	message[7] = RESP_NEG126C;
	message[8] = CMD_22;
	message[9] = (byte) tag;
	message[10] = (byte) data;
	multicastTransact(message, sn);
}

/**
 * Reads count bytes starting at reply byte 5; offset, sub-command and count are each sent as one
 * byte, so each should fit in 0 to 255.
 */
static byte[] readPayload(int sn, int offset, int command, int count) throws Exception {
	byte[] message = new byte[16];
	message[7] = RESP_NEG126C;
	message[8] = CMD_34;
	message[9] = (byte) offset;
	message[10] = (byte) command;
	message[11] = (byte) count;
	message = multicastTransact(message, sn);

	// Copies exactly count bytes, so a reply shorter than count plus 5 makes arraycopy throw.
	byte[] data = new byte[count];
	System.arraycopy(message, 5, data, 0, count);
	return data;
}

static int writePayload(int sn, int offset, int command, byte[] data) throws Exception {
	// Twelve header bytes followed by the data; the length byte at 11 carries data.length, which
	// therefore should not exceed 255.
	byte[] message = new byte[data.length + 12];
	message[7] = RESP_NEG126C;
	message[8] = CMD_36;
	message[9] = (byte) offset;
	message[10] = (byte) command;
	message[11] = (byte) data.length;
	System.arraycopy(data, 0, message, 12, data.length);
	// Returns the reply's first payload byte as an unsigned value from 0 to 255.
	return multicastTransact(message, sn)[5] & 0xFF;
}

static void multicastReadHeader(int sn, byte[] buffer) throws Exception {
	byte[] data = new byte[9];
	data[7] = RESP_NEG126C;
	data[8] = CMD_60;
	// Copies a 192-byte header from reply byte 5, so the caller's buffer must hold at least 192
	// bytes.
	System.arraycopy(multicastTransact(data, sn), 5, buffer, 0, SIZE_192);
}

static void multicastWriteConfig(int sn, byte[] buffer) throws Exception {
	// Nine header bytes plus exactly 128 bytes taken from the start of buffer.
	byte[] data = new byte[137];
	data[7] = RESP_NEG126C;
	data[8] = CMD_68;
	System.arraycopy(buffer, 0, data, 9, 128);
	multicastTransact(data, sn);
}

static void multicastSetFeature(int sn, int feature) throws Exception {
	byte[] data = new byte[12];
	data[7] = RESP_NEG126C;
	data[8] = CMD_86;
	data[9] = (byte) feature;
	// Feature is sent as three bytes, low byte first, so 0x012345 becomes 0x45, 0x23, 0x01.
	data[10] = (byte) (feature >>> 8);
	data[11] = (byte) (feature >>> 16);
	multicastTransact(data, sn);
}

/**
 * Sends a multicast frame to one serial and loops until a success reply arrives or a failure
 * budget runs out; each kind of failure has its own counter, so mixed failures can take more
 * rounds than any single budget.
 */
protected static byte[] multicastTransact(byte[] message, int sn) throws Exception {
	int busyTries = BUSY_RETRIES;
	int setupTries = SETUP_RETRIES;
	int commTries = RETRIES_A;

	// address the message to the serial number
	message[3] = 1;
	// Writes the 24-bit serial high byte first into bytes 4 to 6, overwriting whatever the caller
	// put there; byte 3 is set to 1 just above.
	message[4] = (byte) (sn >>> 16);
	message[5] = (byte) (sn >>> 8);
	message[6] = (byte) sn;

	byte[] response;

	// send the message, possibly retrying a few times
	while (true) {
		// A null reply counts as a timeout and is retried at once, with no sleep.
		response = Device.multicast.send(message);

		if (response == null) {
			if (--commTries == 0) {
				throw new Exception("multicast comms timed out on " + Device.toHex(message));
			}
			Toolbox.logFine("multicast comms timeout, retrying");

		} else if (response[4] == (message[8] + 1)) {
			// Success is the command at byte 8 plus one, echoed in reply byte 4; the whole reply
			// is returned with its payload starting at byte 5.
			return response;

		} else if (response[4] == RESP_NEG128B) {
			// Busy replies allow up to 25 tries, 50 ms apart.
			if (--busyTries == 0) {
				throw new Exception("multicast busy timed out on " + Device.toHex(message));
			}
			Toolbox.logFine("multicast busy, retrying");
			Thread.sleep(POLL_DELAY_MS);

		} else if (response[4] == RESP_NEG127) {
			// Setup-fail replies allow only two tries, 200 ms apart.
			if (--setupTries == 0) {
				throw new Exception("multicast setup busy for " + Device.toHex(message));
			}
			Toolbox.logFine("multicast setup fail, retrying");
			Thread.sleep(RETRY_DELAY_MS);

		} else if (response[4] == RESP_NEG126C) {
			// Both lock-related replies throw immediately here, unlike transact, which retries
			// them.
			throw new Exception("multicast unable to get interface lock for " + Device.toHex(message));

		} else if (response[4] == RESP_NEG125) {
			throw new Exception("multicast does not hold interface lock for " + Device.toHex(message));

		} else {
			throw new Exception("multicast interface unexpected response " + Device.toHex(response) + " for " + Device.toHex(message));
		}
	}
}

/**
 * Device-frame counterpart of multicastTransact: frames carry the marker at byte 3 and the command
 * at byte 4, and success is the command plus one echoed in reply byte 4.
 */
protected byte[] transact(final byte[] txMessage) throws Exception {
	int busyTries = BUSY_RETRIES;
	int setupTries = SETUP_RETRIES;
	int commTries = RETRIES_A;
	int readTries = RETRIES_B;
	int lockTries = RETRIES_C;
	byte[] rxMessage;

	// send the message, possibly retrying a few times
	while (true) {
		// device.send returns null on timeout, which uses the communication budget of three tries.
		rxMessage = device.send(txMessage);

		if (rxMessage == null) {
			if (--commTries == 0) {
				throw new Exception(device.getName() + ": comms timed out on " + Device.toHex(txMessage));
			}
			Toolbox.logFine(device.getName() + ": comms timeout, retrying " + Device.toHex(txMessage));

		} else if (rxMessage[4] == (txMessage[4] + 1)) {
			return rxMessage;

		} else if (rxMessage[4] == RESP_NEG128B) {
			// Plain busy and firmware busy share one counter of 25 tries; only plain busy sleeps
			// 50 ms before the next send.
			if (--busyTries == 0) {
				throw new Exception(device.getName() + " busy retries exhausted on " + Device.toHex(txMessage));
			}
			Toolbox.logFine(device.getName() + ": busy, retrying");
			Thread.sleep(POLL_DELAY_MS);

		} else if (rxMessage[4] == RESP_NEG127) {
			if (--setupTries == 0) {
				throw new Exception(device.getName() + " setup busy for " + Device.toHex(txMessage));
			}
			Toolbox.logFine(device.getName() + ": setup fail, retrying");
			Thread.sleep(RETRY_DELAY_MS);

		} else if (rxMessage[4] == RESP_NEG111) {
			if (--busyTries == 0) {
				throw new Exception(device.getName() + " firmware busy retries exhausted " + Device.toHex(txMessage));
			}

		} else if (rxMessage[4] == RESP_NEG110) {
			// The three firmware error replies share a single counter of three tries, so for
			// example one data error followed by two programming errors exhausts it.
			if (--readTries == 0) {
				throw new Exception(device.getName() + " firmware data error retries exhausted on " + Device.toHex(txMessage));
			}
			Toolbox.logFine(device.getName() + ": firmware data error, retrying");

		} else if (rxMessage[4] == RESP_NEG109) {
			if (--readTries == 0) {
				throw new Exception(device.getName() + " firmware programming error retries exhausted on " + Device.toHex(txMessage));
			}
			Toolbox.logFine(device.getName() + ": firmware programming error, retrying");

		} else if (rxMessage[4] == RESP_NEG108) {
			if (--readTries == 0) {
				throw new Exception(device.getName() + " firmware lock error retries exhausted on " + Device.toHex(txMessage));
			}
			Toolbox.logFine(device.getName() + ": firmware lock error, retrying");

		} else if (rxMessage[4] == RESP_NEG126C) {
			// Both lock replies share a counter of three tries; running out throws
			// InterfaceLockException carrying the status byte, unlike the plain Exception thrown
			// for other failures.
			if (--lockTries == 0) {
				throw new InterfaceLockException(rxMessage[4], device);
			}
			Toolbox.logFine(device.getName() + ": unable to obtain lock, retrying");

		} else if (rxMessage[4] == RESP_NEG125) {
			if (--lockTries == 0) {
				throw new InterfaceLockException(rxMessage[4], device);
			}
			Toolbox.logFine(device.getName() + ": no lock, retrying");

		} else {
			throw new Exception(device.getName() + ": interface unexpected response " + Device.toHex(rxMessage) + " for " + Device.toHex(txMessage));
		}
	}
}

// ==================== Protected Methods ====================
protected void sendDisable() throws Exception {
	// Single-command device frames: 16 bytes with only the marker and command set, and the reply
	// is checked by transact and then discarded.
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_6;  // 0x06
	transact(data);
}

protected void sendEnable() throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_8;  // 0x08
	transact(data);
}

protected void sendLatch() throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_10;  // 0x0a
	transact(data);
}

protected void sendRelease() throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_12;  // 0x0c
	transact(data);
}

/**
 * Base returns null; subclasses that can read their settings override it.
 */
protected byte[] readSettings() throws Exception {
	return null;
}

protected int readParameterValue(int parameterId) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_16;  // 0x10
	data[5] = Device.highByte(parameterId);
	data[6] = Device.lowByte(parameterId);
	data = transact(data);
	// Returns one unsigned byte, so the parameter value ranges from 0 to 255.
	return data[5] & 0xff;
}

protected void writeParameter(int parameterId, int value) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_18;  // 0x12
	data[5] = Device.highByte(parameterId);
	data[6] = Device.lowByte(parameterId);
	// Only the low byte of value is sent.
	data[7] = (byte) value;
	transact(data);
}

protected int readLevel(int b) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_20;  // 0x14
	data[5] = (byte) b;
	data = transact(data);
	return data[5] & 0xff;
}

protected void writeLevel(int index, int value) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_22;  // 0x16
	data[5] = (byte) index;
	data[6] = (byte) value;
	transact(data);
}

protected int readCount(int counter) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_24;  // 0x18
	data[5] = Device.highByte(counter);
	data[6] = Device.lowByte(counter);
	data = transact(data);
	// Counter values come back as a 16-bit number built from reply bytes 5 and 6.
	return Device.toInt16(data[5], data[6]);
}

protected void writeCount(int parameterId, int value) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_26;  // 0x1A
	data[5] = Device.highByte(parameterId);
	data[6] = Device.lowByte(parameterId);
	// Sends a 16-bit id and a 16-bit value in bytes 5 to 8, each split into high and low byte by
	// Device.
	data[7] = Device.highByte(value);
	data[8] = Device.lowByte(value);
	transact(data);
}

protected int readAddress(int addressSlot) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_28;  // 0x1C
	data[5] = Device.highByte(addressSlot);
	data[6] = Device.lowByte(addressSlot);
	data = transact(data);
	return Device.toInt16(data[5], data[6]);
}

/**
 * Stores which parameter id the given address slot refers to; the read counterpart returns that id
 * through readAddress.
 */
protected void writeAddress(int addressSlot, int parameterId) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_30;  // 0x1E
	data[5] = Device.highByte(addressSlot);
	data[6] = Device.lowByte(addressSlot);
	data[7] = Device.highByte(parameterId);
	data[8] = Device.lowByte(parameterId);
	transact(data);
}

public int readFirmwareVersion() throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_2;  // 0x02
	data = transact(data);
	// Same version query as queryDeviceVersion, but sent on the device link and with the version
	// in reply bytes 5 and 6.
	return Device.toInt16(data[5], data[6]);
}

/**
 * Sent asynchronously; the reply goes to the listener, which can recognise it with
 * isQueryResponse, and the value returned is whatever Device.sendAsync returns.
 */
protected int queryVersion(final Daemon.Listener listener) throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_32;  // 0x20
	return Device.sendAsync(data, device, listener);
}

protected boolean isQueryResponse(final byte[] data) {
	// Matches the marker at byte 3 and command 33 at byte 4.
	return data[3] == RESP_NEG126C && data[4] == (CMD_32 + 1);
}

protected byte[] pollStatus() throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_4;
	data = transact(data);
	// Status replies carry a two-byte checksum at their end, so a corrupted reply throws here
	// rather than reaching the caller.
	verifyChecksum(data);
	return data;
}

protected void verifyChecksum(final byte[] response) throws Exception {
	// compute checksum
	int x = 0;
	// x is a running sum of bytes from index 4 up to the two checksum bytes, and y adds the
	// running x after every odd index; for an 8-byte reply with 0x01 and 0x02 at indices 4 and 5,
	// x becomes 3 and y becomes 3, and bytes 6 and 7 must both be 3.
	int y = 0;
	for (int i = 4; i < (response.length - 2); ++i) {
		x += (response[i] & 0xff);
		if ((i & 0x01) == 1) {
			y += x;
		}
	}

	// compare with the checksum in the last two bytes
	if ((x & 0xff) != (response[response.length - 2] & 0xff) || (y & 0xff) != (response[response.length - 1] & 0xff)) {
		// Only the low eight bits of each sum are compared.
		throw new Exception(Toolbox.getString("ERR_BAD_POLL_CHECKSUM"));
	}
}

protected boolean isPollResponse(final byte[] data) {
	// Matches replies to the multi-parameter poll, command 105 at byte 4.
	return data[3] == RESP_NEG126C && data[4] == (CMD_104 + 1);
}

/**
 * Return payload from response to poll
 */
protected byte[] extractPayload(byte[] data, int length) {
	// Copies length bytes that start right after the five-byte reply header.
	byte[] buffer = new byte[length];
	System.arraycopy(data, 5, buffer, 0, length);
	return buffer;
}

protected int getByteAt(byte[] data, int offset) {
	// Should not throw IndexOutOfBounds
	if (data.length >= (offset + 6)) {
		// Payload byte offset sits at index offset plus 5, so offset 2 needs at least 8 bytes and
		// reads index 7; shorter data yields 0 instead of an exception.
		return data[offset + 5] & 0xFF;
	} else {
		return 0x00;
	}
}

protected int getFlag(byte[] data) {
	// Byte 13 is read unsigned; data of 13 bytes or fewer yields 0.
	if (data.length > 13) {
		return data[13] & 0xFF;
	}
	return 0;
}

/**
 * Parse the 4-byte entry (2-byte id, 2-byte value) at the given index of a poll response
 */
protected PollEntry parsePollEntry(byte[] data, int offset) {
	// Entry n occupies bytes 14 + 4n to 17 + 4n, so entry 1 has its id in 18 and 19, its value in
	// 20 and 21, and needs at least 22 bytes.
	if (data.length > (offset * 4 + 17)) {
		final int id = Device.toInt16(data[offset * 4 + 14], data[offset * 4 + 15]);
		// An id of 0 marks an empty entry and yields null, as does data too short to hold the
		// entry.
		if (id != 0) {
			return new PollEntry(id, new byte[]{data[offset * 4 + 16], data[offset * 4 + 17]});
		}
	}
	return null;
}

/**
 * Same request as readParameterValue, sent asynchronously so the reply goes to the listener.
 */
protected int queryParameter(int parameterId, final Daemon.Listener listener) throws Exception {
	byte[] data = new byte[16];
	data[3] = RESP_NEG126C;
	data[4] = CMD_16;
	data[5] = Device.highByte(parameterId);
	data[6] = Device.lowByte(parameterId);
	return Device.sendAsync(data, device, listener);
}

protected boolean isLockAck(final byte[] data) {
	// Matches command 17, the reply to CMD_16, at byte 4.
	return data[3] == RESP_NEG126C && data[4] == (CMD_16 + 1);
}

protected ArrayList pollParameters(final int[] parameterIds) throws Exception {
	ArrayList results = new ArrayList();
	// Sends the poll and parses the reply synchronously; entries are expected in request order.
	byte[] frame = buildPollRequest(parameterIds);
	for (int i = 0; i < parameterIds.length; i++) {
		PollEntry entry = parsePollEntry(frame, i);
		if (entry != null) {
			// A present entry whose id differs from the one requested at that position throws;
			// missing or empty entries are skipped, so the list can be shorter than the request.
			if (entry.parameterId != parameterIds[i]) {
				throw new Exception("id mismatch in marshaled poll");
			}
			results.add(entry);
		}
	}
	return results;
}

protected byte[] buildPollRequest(final int[] parameterIds) throws Exception {
	// Six header bytes plus two per id, for example two ids need a 10-byte frame.
	byte[] message = new byte[6 + 2 * parameterIds.length];
	message[3] = RESP_NEG126C;
	message[4] = CMD_104;
	// The count is one byte, so at most 255 ids fit in one poll.
	message[5] = (byte) parameterIds.length;

	// append parameterIds to params
	int offset = 6;
	for (int i = 0; i < parameterIds.length; ++i) {
		// Each id is written high byte first, so ids 0x0102 and 0x0304 fill bytes 6 to 9 with 01
		// 02 03 04.
		message[offset++] = (byte) (parameterIds[i] >>> 8);
		message[offset++] = (byte) parameterIds[i];
	}

	return transact(message);
}

protected int pollSet(final Daemon.Listener listener, final Set parameters) throws Exception {
	int length = parameters.size();

	// Same frame layout as buildPollRequest, filled in the set's iteration order and sent
	// asynchronously.
	byte[] data = new byte[6 + 2 * length];
	data[3] = RESP_NEG126C;
	data[4] = CMD_104;  // 0x68
	data[5] = (byte) length;
	int offset = 6;
	Iterator i = parameters.iterator();
	while (i.hasNext()) {
		// Every element of the set must be a Parameter, or the cast throws ClassCastException.
		int parameterId = ((Parameter) i.next()).id;
		data[offset++] = (byte) (parameterId >>> 8);
		data[offset++] = (byte) parameterId;
	}

	return Device.sendAsync(data, device, listener);
}

protected byte readStatusByte(final byte[] buffer) throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_56;  // 0x38
	data = transact(data);
	// Copies 320 bytes of payload and then returns the byte that follows them, at 5 + 320 = 325.
	System.arraycopy(data, 5, buffer, 0, SIZE_320);
	return data[325];
}

protected void readSector(int sector, final byte[] buffer) throws Exception {
	byte[] data = new byte[6];
	data[3] = RESP_NEG126C;
	data[4] = CMD_58;  // 0x3A
	data[5] = (byte) sector;
	data = transact(data);
	// Data lands at sector times 512 in the caller's buffer, so the buffer must hold at least
	// (sector + 1) * 512 bytes; the sector number is sent as one byte.
	System.arraycopy(data, 5, buffer, sector * 512, 512);
}

protected void readHeader(final byte[] buffer) throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_60;
	data = transact(data);
	System.arraycopy(data, 5, buffer, 0, SIZE_192);
}

protected byte readTail(final byte[] buffer) throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_62;
	data = transact(data);
	System.arraycopy(data, 5, buffer, 0, 256);
	// Returns the byte right after the 256 copied bytes, at index 261.
	return data[261];
}

protected byte readBlock512(int sector, final byte[] buffer) throws Exception {
	byte[] data = new byte[6];
	data[3] = RESP_NEG126C;
	data[4] = CMD_64;  // 0x40
	data[5] = (byte) sector;
	data = transact(data);
	System.arraycopy(data, 5, buffer, sector * 512, 512);
	// Same placement rule as readSector, and returns the trailing byte at 5 + 512 = 517.
	return data[517];
}

protected byte readBlock256(int sector, final byte[] buffer) throws Exception {
	byte[] data = new byte[7];
	data[3] = RESP_NEG126C;
	data[4] = CMD_66;  // 0x42
	data[5] = (byte) sector;
	// Sector is sent low byte first, so 0x0123 becomes 0x23, 0x01; data lands at sector times 256
	// and the byte at 261 is returned.
	data[6] = (byte) (sector >>> 8);
	data = transact(data);
	System.arraycopy(data, 5, buffer, sector * 256, 256);
	return data[261];
}

protected void writeBlock256(int sector, final byte[] buffer) throws Exception {
	// Seven header bytes plus the 256-byte block taken from sector times 256 in buffer, with the
	// sector number low byte first as in readBlock256.
	byte[] data = new byte[263];
	data[3] = RESP_NEG126C;
	data[4] = CMD_92;  // 0x5C
	data[5] = (byte) sector;
	data[6] = (byte) (sector >>> 8);
	System.arraycopy(buffer, sector * 256, data, 7, 256);
	transact(data);
}

protected void writeConfig(final byte[] buffer) throws Exception {
	byte[] data = new byte[133];
	data[3] = RESP_NEG126C;
	data[4] = CMD_68;  // 0x44
	// Only the first 128 bytes of buffer are sent.
	System.arraycopy(buffer, 0, data, 5, 128);
	transact(data);
}

protected void setFeature(int feature) throws Exception {
	byte[] data = new byte[8];
	data[3] = RESP_NEG126C;
	data[4] = CMD_86;  // 0x56
	// Same three-byte, low-first encoding as multicastSetFeature.
	data[5] = (byte) feature;
	data[6] = (byte) (feature >>> 8);
	data[7] = (byte) (feature >>> 16);
	transact(data);
}

protected void writeFrame(final byte[] buffer) throws Exception {
	byte[] data = new byte[261];
	data[3] = RESP_NEG126C;
	data[4] = CMD_70;  // 0x46
	// Sends the first 256 bytes of buffer.
	System.arraycopy(buffer, 0, data, 5, 256);
	transact(data);
}

protected void writeSector(int sector, final byte[] buffer) throws Exception {
	byte[] data = new byte[518];
	data[3] = RESP_NEG126C;
	data[4] = CMD_72;  // 0x48
	data[5] = (byte) sector;
	// The sector number is one byte, and the 512 bytes come from sector times 512 in buffer,
	// giving a 518-byte frame.
	System.arraycopy(buffer, (sector * 512), data, 6, 512);
	transact(data);
}

protected void writeChunk(int chunk, final byte[] buffer) throws Exception {
	byte[] data = new byte[263];
	data[3] = RESP_NEG126C;
	data[4] = CMD_74;  // 0x4A
	data[5] = (byte) chunk;
	data[6] = (byte) (chunk >>> 8);
	// Same layout as writeBlock256, but with command CMD_74 and data taken from chunk times 256.
	System.arraycopy(buffer, (chunk * 256), data, 7, 256);
	transact(data);
}

protected void writeHeader(final byte[] buffer) throws Exception {
	byte[] data = new byte[13];
	data[3] = RESP_NEG126C;
	data[4] = CMD_76;  // 0x4C
	// Only eight bytes from the start of buffer are sent.
	System.arraycopy(buffer, 0, data, 5, 8);
	transact(data);
}

protected void startUpgrade() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_38;  // 0x26
	transact(data);
}

protected void sendStatusQuery() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_78;  // 0x4E
	transact(data);
}

protected void sendInfoQuery() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_80;  // 0x50
	transact(data);
}

protected void writeSettingsBlock(final byte[] buffer) throws Exception {
	byte[] data = new byte[277];
	data[3] = RESP_NEG126C;
	data[4] = CMD_82;  // 0x52
	// Sends the first 272 bytes of buffer after the five-byte header.
	System.arraycopy(buffer, 0, data, 5, SIZE_272);
	transact(data);
}

protected void sendCommand(byte command, final byte[] args) throws Exception {
	// A null args array gives a six-byte frame carrying only the sub-command; otherwise the args
	// follow it from byte 6.
	byte[] data = new byte[args == null ? 6 : 6 + args.length];
	data[3] = RESP_NEG126C;
	data[4] = CMD_108;  // 0x6C
	data[5] = command;
	if (args != null) {
		System.arraycopy(args, 0, data, 6, args.length);
	}
	transact(data);
}

protected int readLong(final int offset) throws Exception {
	byte[] data = new byte[9];
	data[3] = RESP_NEG126C;
	// The command byte is 0x80 here rather than one of the named CMD constants.
	data[4] = (byte) 0x80;
	data[5] = (byte) (offset >>> 24);
	data[6] = (byte) (offset >>> 16);
	data[7] = (byte) (offset >>> 8);
	data[8] = (byte) offset;
	data = transact(data);
	// Offset and result are both four bytes, high byte first; reply bytes 00 00 01 02 give 258.
	return ((data[5] & 0xff) << 24) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 8) | (data[8] & 0xff);
}

protected void readSector2(int sector, final byte[] buffer) throws Exception {
	byte[] data = new byte[6];
	data[3] = RESP_NEG126C;
	data[4] = CMD_100;
	data[5] = (byte) sector;
	data = transact(data);
	// Same transfer as readSector, but using command CMD_100.
	System.arraycopy(data, 5, buffer, sector * 512, 512);
}

protected void setLevelMode(int mode) throws Exception {
	byte[] data = new byte[6];
	data[3] = RESP_NEG126C;
	data[4] = CMD_84;  // 0x54
	data[5] = (byte) mode;
	transact(data);
}

protected void clearFlags() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_90;  // 0x5A
	transact(data);
}

protected void sendNoop() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_102;
	transact(data);
}

protected void selectChannel(int channel) throws Exception {
	byte[] data = new byte[6];
	data[3] = RESP_NEG126C;
	data[4] = CMD_96;  // 0x60
	data[5] = (byte) channel;
	transact(data);
}

protected void resetChannel() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_98;  // 0x62
	transact(data);
}

protected void setAddress(int descriptor, int parameterId, int count, int node, final InetAddress address) throws Exception {
	byte[] data = new byte[14];
	data[3] = RESP_NEG126C;
	data[4] = CMD_52;  // 0x34
	data[5] = (byte) descriptor;
	data[6] = Device.highByte(parameterId);
	data[7] = Device.lowByte(parameterId);
	data[8] = (byte) count;
	data[9] = (byte) node;
	// Device.putAddress fills the address starting at byte 10 of the 14-byte frame.
	Device.putAddress(address, data, 10);
	transact(data);
}

protected void setOption(int channel, int option) throws Exception {
	byte[] data = new byte[8];
	data[3] = RESP_NEG126C;
	data[4] = CMD_54;  // 0x36
	data[5] = (byte) channel;
	// Option is sent as two bytes after a one-byte channel number.
	data[6] = Device.highByte(option);
	data[7] = Device.lowByte(option);
	transact(data);
}

protected byte[] readBlock(int pageCount) throws Exception {
	byte[] buffer = new byte[5];
	buffer[3] = RESP_NEG126C;
	buffer[4] = CMD_32;  // 0x20
	buffer = transact(buffer);

	byte[] data = new byte[pageCount];
	// Copies pageCount bytes from reply byte 5, so the reply must be at least pageCount + 5 bytes
	// long.
	System.arraycopy(buffer, 5, data, 0, pageCount);
	return data;
}

protected byte[] readRange(int offset, int data, int count) throws Exception {
	byte[] buffer = new byte[8];
	buffer[3] = RESP_NEG126C;
	buffer[4] = CMD_34;  // 0x22
	buffer[5] = (byte) offset;
	buffer[6] = (byte) data;
	buffer[7] = (byte) count;
	buffer = transact(buffer);

	byte[] message = new byte[count + 1];
	// Returns count + 1 bytes, one more than the count sent in the request.
	System.arraycopy(buffer, 5, message, 0, count + 1);
	return message;
}

protected int writeBlock(int offset, int length, final byte[] data) throws Exception {
	byte[] message = new byte[8 + data.length];
	message[3] = RESP_NEG126C;
	message[4] = CMD_36;  // 0x24
	message[5] = (byte) offset;
	message[6] = (byte) length;
	message[7] = (byte) data.length;
	System.arraycopy(data, 0, message, 8, data.length);
	message = transact(message);
	// Returns the reply's first payload byte unsigned, as writePayload does over multicast.
	return message[5] & 0xFF;
}

protected byte[] readPage(int pageNumber) throws Exception {
	byte[] data = new byte[7];
	data[3] = RESP_NEG126C;
	data[4] = CMD_48;  // 0x30
	data[5] = Device.highByte(pageNumber);
	data[6] = Device.lowByte(pageNumber);
	data = transact(data);
	// Pages are a fixed 264 bytes, and writePage sends the same size.
	byte[] buffer = new byte[264];
	System.arraycopy(data, 5, buffer, 0, 264);
	return buffer;
}

protected void writePage(int pageNumber, final byte[] buffer) throws Exception {
	// Seven header bytes plus the 264-byte page taken from the start of buffer.
	byte[] data = new byte[7 + 264];
	data[3] = RESP_NEG126C;
	data[4] = CMD_50;  // 0x32
	data[5] = Device.highByte(pageNumber);
	data[6] = Device.lowByte(pageNumber);
	System.arraycopy(buffer, 0, data, 7, 264);
	transact(data);
}

protected long readChecksum() throws Exception {
	byte[] data = new byte[5];
	data[3] = RESP_NEG126C;
	data[4] = CMD_40;
	data = transact(data);
	// Decoding is left to readLongValue, which returns 0 in the base.
	return readLongValue(data, 5);
}

protected void writeTimestamp(long ms) throws Exception {
	// Relies on a subclass override of encodeTimestamp that returns the encoded bytes; their
	// length sets the frame size.
	byte[] buffer = encodeTimestamp(ms);
	byte[] data = new byte[5 + buffer.length];
	data[3] = RESP_NEG126C;
	data[4] = CMD_42;
	System.arraycopy(buffer, 0, data, 5, buffer.length);
	transact(data);
}

public byte[] encodeTimestamp(long ms) {
	return null;
}

public long readLongValue(byte[] buffer, int offset) throws Exception {
	return 0L;
}

public boolean isAfterEpoch(long ms) {
	// Strictly greater, so a timestamp exactly equal to EPOCH_MS counts as not after it.
	return ms > EPOCH_MS;
}

public String formatDate(long ms) {
	// Uses the JVM's default locale and time zone, so the same value can print differently on
	// different machines.
	return DateFormat.getDateTimeInstance().format(new Date(ms));
}
}
