/*
 * DeviceStandIn: a stand-in for ONE drive.web device, for runs and tests of drive.web on one machine.
 *
 * It is not part of drive.web and uses none of its classes. It plays a device on a loopback address
 * (127.0.0.2 by default, so it does not collide with the program's own socket on 48556):
 *   - UDP 48556: the frames drive.web sends (bytes 0..2 are echoed in every reply):
 *       0x81 drive parameters: type query ([4]=2 [5]=0x82 -> [5]=0x83 [6]=type), read 0x84 -> 0x85,
 *            write 0x86 -> 0x87, byte-array read 0x90 -> 0x91 and write 0x92 -> 0x93, errors 0xA5/0xA7;
 *       0x82 interface commands of the firmware class of its version: 2 version, 4 status/lock holder,
 *            6/8/10/12 disable/lock/latch/release, 14 lock info, 16-30 byte/level/word/address stores,
 *            32 change counters, 34 range read, 36 block write, 40/42 clock, 48/50 flash pages,
 *            52 outgoing slot, 60 header, 104 multi-parameter poll, 108 command;
 *       the multicast/setup wrappers [3]=1 or 2 with the 24-bit id at [4..6] and the inner frame from [7].
 *   - Modbus TCP (port 502 on the same address): function codes 1,2,3,4,5,6,15,16 on the same parameter
 *     table (register address = parameter id - 1; coils are bit 0 of the same values).
 * All state (parameters, configuration pages, change counters, lock, clock) is kept in memory and
 * changes only through the frames above; nothing is answered from a fixed script.
 *
 * Start (Java 11 or later, from the project root):
 *   java stubs/devicestandin/DeviceStandIn.java --type M4S --firmware 0x1036 --id 0x0A0B0C
 *   java stubs/devicestandin/DeviceStandIn.java --type ODP2 --firmware 0x2018 --id 0x000123 --set 94=100 --set 96=4096
 * Options: --type NAME|CODE (E, PL, M4S, ODP, YF7, M5S, M5M, ODP2, ODE2, ODV2, JL, or a number),
 *          --firmware VERSION, --id SERIAL (24 bits), --address 127.0.0.2, --port 48556, --modbus-port 502
 *          (0 disables Modbus), --set ID=VALUE (VALUE: integer, 0x.. hex, f:float or d:double; repeatable),
 *          --table FILE (lines ID=VALUE), --verbose.
 */
package devicestandin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DeviceStandIn
{
	static final int PAGE_SIZE = 256;
	static final int PAGE_COUNT = 32;
	static final long TIME_EPOCH = 318211200000L;   // device seconds count from here (1000/2000 series)
	static final long LOCK_TIMEOUT_MS = 10000L;

	final int typeCode;
	final int firmware;
	final int serial;
	final InetAddress address;
	final int port;
	final int modbusPort;
	final boolean verbose;

	/** parameter id -> 8 value bytes (big-endian; a 16-bit value is in the first two) */
	final Map<Integer, byte[]> parameters = new HashMap<>();
	/** parameter id -> byte array (0x90/0x92) */
	final Map<Integer, byte[]> arrays = new HashMap<>();
	/** configuration pages of the interface */
	final byte[][] pages = new byte[PAGE_COUNT][PAGE_SIZE];
	/** change counters, per group (see group()) */
	final byte[] counters = new byte[32];
	/** byte stores of the older interface commands (16-30) */
	final Map<Integer, Integer> bytes = new HashMap<>();
	final Map<Integer, Integer> levels = new HashMap<>();
	final Map<Integer, Integer> words = new HashMap<>();
	final Map<Integer, Integer> addresses = new HashMap<>();
	/** flash pages (48/50), 264 bytes each */
	final Map<Integer, byte[]> flash = new HashMap<>();
	/** the 1000 series status image of the 300 series (command 4) */
	final byte[] eeprom = new byte[632];

	InetSocketAddress lockHolder = null;
	long lockTime = 0;
	long clockOffsetMs = 0;

	DeviceStandIn(int typeCode, int firmware, int serial, InetAddress address, int port, int modbusPort, boolean verbose)
	{
		this.typeCode = typeCode;
		this.firmware = firmware;
		this.serial = serial & 0xFFFFFF;
		this.address = address;
		this.port = port;
		this.modbusPort = modbusPort;
		this.verbose = verbose;

		// page 0: id at 1..3, IP address 4..7, mask 8..11, router 12..15
		byte[] ip = address.getAddress();
		pages[0][1] = (byte) (serial >>> 16);
		pages[0][2] = (byte) (serial >>> 8);
		pages[0][3] = (byte) serial;
		System.arraycopy(ip, 0, pages[0], 4, 4);
		pages[0][8] = (byte) 255;
		// the 300 series keeps id and address little-endian in its status image
		eeprom[374] = (byte) serial;
		eeprom[375] = (byte) (serial >>> 8);
		eeprom[376] = (byte) (serial >>> 16);
		for (int i = 0; i < 4; i++)
		{
			eeprom[377 + i] = ip[3 - i];
		}
		for (int i = 0; i < counters.length; i++)
		{
			counters[i] = 1;
		}
	}

	// ==================== main ====================

	public static void main(String[] args) throws Exception
	{
		String type = "M4S";
		int firmware = 0x1036;
		int serial = 0x000001;
		String address = "127.0.0.2";
		int port = 48556;
		int modbusPort = 502;
		boolean verbose = false;
		Map<Integer, String> sets = new HashMap<>();
		String table = null;
		for (int i = 0; i < args.length; i++)
		{
			String a = args[i];
			if (a.equals("--type")) type = args[++i];
			else if (a.equals("--firmware")) firmware = parseInt(args[++i]);
			else if (a.equals("--id")) serial = parseInt(args[++i]);
			else if (a.equals("--address")) address = args[++i];
			else if (a.equals("--port")) port = parseInt(args[++i]);
			else if (a.equals("--modbus-port")) modbusPort = parseInt(args[++i]);
			else if (a.equals("--table")) table = args[++i];
			else if (a.equals("--verbose")) verbose = true;
			else if (a.equals("--set"))
			{
				String s = args[++i];
				int eq = s.indexOf('=');
				sets.put(parseInt(s.substring(0, eq)), s.substring(eq + 1));
			}
			else
			{
				System.err.println("unknown option " + a);
				System.exit(2);
			}
		}
		DeviceStandIn d = new DeviceStandIn(typeCode(type), firmware, serial, InetAddress.getByName(address), port, modbusPort, verbose);
		if (table != null)
		{
			try (BufferedReader r = new BufferedReader(new FileReader(table)))
			{
				String line;
				while ((line = r.readLine()) != null)
				{
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.length() > 0 && !line.startsWith("#") && eq > 0)
					{
						d.putValue(parseInt(line.substring(0, eq).trim()), line.substring(eq + 1).trim());
					}
				}
			}
		}
		for (Map.Entry<Integer, String> e : sets.entrySet())
		{
			d.putValue(e.getKey(), e.getValue());
		}
		d.run();
	}

	static int typeCode(String t)
	{
		switch (t.toUpperCase().replace("-", "").replace("DW", ""))
		{
			case "E": return 0x02;
			case "PL": return 0x03;
			case "M4S": case "M4": return 0x06;
			case "ODP": return 0x07;
			case "YF7": case "F7": return 0x08;
			case "M5S": case "M5": return 0x0A;
			case "M5M": return 0x0B;
			case "ODP2": return 0x0C;
			case "ODE2": return 0x0D;
			case "ODV2": return 0x0E;
			case "JL": return 0x0F;
			default: return parseInt(t);
		}
	}

	static int parseInt(String s)
	{
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
		{
			return (int) Long.parseLong(s.substring(2), 16);
		}
		return Integer.parseInt(s);
	}

	void putValue(int id, String text)
	{
		byte[] v = new byte[8];
		if (text.startsWith("f:"))
		{
			ByteBuffer.wrap(v).putFloat(Float.parseFloat(text.substring(2)));
		}
		else if (text.startsWith("d:"))
		{
			ByteBuffer.wrap(v).putDouble(Double.parseDouble(text.substring(2)));
		}
		else
		{
			int n = parseInt(text);
			v[0] = (byte) (n >>> 8);
			v[1] = (byte) n;
		}
		parameters.put(id, v);
	}

	/** True when a device already answers a type query at this address and port. */
	boolean addressTaken()
	{
		try (DatagramSocket probe = new DatagramSocket())
		{
			probe.setSoTimeout(300);
			byte[] q = new byte[16];
			q[3] = (byte) 0x81;
			q[4] = 2;
			q[5] = (byte) 0x82;
			probe.send(new DatagramPacket(q, q.length, address, port));
			byte[] b = new byte[64];
			DatagramPacket p = new DatagramPacket(b, b.length);
			probe.receive(p);
			return p.getLength() > 5 && b[3] == (byte) 0x81 && b[5] == (byte) 0x83;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	void run() throws Exception
	{
		if (addressTaken())
		{
			System.err.println("DeviceStandIn: a device already answers on " + address.getHostAddress() + ":" + port
				+ "; start this one on another loopback address (--address 127.0.0.3)");
			System.exit(1);
		}
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(address, port));
		System.out.println("DeviceStandIn: type 0x" + Integer.toHexString(typeCode) + ", firmware 0x" + Integer.toHexString(firmware)
			+ ", id 0x" + Integer.toHexString(serial) + " on " + address.getHostAddress() + ":" + port + " (UDP)");
		if (modbusPort > 0)
		{
			startModbus();
		}
		byte[] buffer = new byte[2048];
		while (true)
		{
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			socket.receive(p);
			byte[] frame = new byte[p.getLength()];
			System.arraycopy(buffer, 0, frame, 0, frame.length);
			InetSocketAddress from = new InetSocketAddress(p.getAddress(), p.getPort());
			byte[] reply;
			synchronized (this)
			{
				reply = handle(frame, from);
			}
			if (verbose)
			{
				System.out.println("<- " + from + " " + hex(frame) + (reply == null ? "" : "\n-> " + hex(reply)));
			}
			if (reply != null)
			{
				socket.send(new DatagramPacket(reply, reply.length, p.getAddress(), p.getPort()));
			}
		}
	}

	// ==================== frames ====================

	/** The reply to a frame, or null when it is not for this device. */
	byte[] handle(byte[] frame, InetSocketAddress from)
	{
		if (frame.length < 4)
		{
			return null;
		}
		int protocol = frame[3] & 0xff;
		if (protocol == 1 || protocol == 2)
		{
			// wrapper addressed by serial number; the inner frame starts at 7
			if (frame.length < 8)
			{
				return null;
			}
			int id = ((frame[4] & 0xff) << 16) | ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
			if (id != serial)
			{
				return null;
			}
			byte[] inner = new byte[frame.length - 4];
			System.arraycopy(frame, 0, inner, 0, 3);
			System.arraycopy(frame, 7, inner, 3, frame.length - 7);
			return handle(inner, from);
		}
		if (protocol == 0x81)
		{
			return parameterFrame(frame);
		}
		if (protocol == 0x82)
		{
			return interfaceFrame(frame, from);
		}
		return null;
	}

	static byte[] reply(byte[] request, int length)
	{
		byte[] r = new byte[Math.max(length, 16)];
		System.arraycopy(request, 0, r, 0, 4);
		return r;
	}

	static int word(byte[] f, int i)
	{
		return i + 1 < f.length ? ((f[i] & 0xff) << 8) | (f[i + 1] & 0xff) : 0;
	}

	static int at(byte[] f, int i)
	{
		return i < f.length ? f[i] & 0xff : 0;
	}

	byte[] parameterFrame(byte[] f)
	{
		int op = at(f, 5);
		int id = word(f, 6);
		byte[] r;
		switch (op)
		{
			case 0x82:   // device type
				r = reply(f, 16);
				r[4] = 3;
				r[5] = (byte) 0x83;
				r[6] = (byte) typeCode;
				return r;
			case 0x84:   // read
			{
				r = reply(f, 16);
				r[4] = 10;
				r[5] = (byte) 0x85;
				byte[] v = parameters.computeIfAbsent(id, k -> new byte[8]);
				System.arraycopy(v, 0, r, 6, 8);
				return r;
			}
			case 0x86:   // write
			{
				byte[] v = new byte[8];
				System.arraycopy(f, 8, v, 0, Math.max(0, Math.min(8, f.length - 8)));
				parameters.put(id, v);
				r = reply(f, 16);
				r[4] = 4;
				r[5] = (byte) 0x87;
				r[6] = (byte) (id >>> 8);
				r[7] = (byte) id;
				return r;
			}
			case 0x90:   // byte array read
			{
				byte[] v = arrays.getOrDefault(id, new byte[0]);
				r = reply(f, 8 + v.length);
				r[4] = (byte) Math.min(255, 4 + v.length);
				r[5] = (byte) 0x91;
				r[6] = (byte) (v.length >>> 8);
				r[7] = (byte) v.length;
				System.arraycopy(v, 0, r, 8, v.length);
				return r;
			}
			case 0x92:   // byte array write
			{
				int n = Math.min(word(f, 8), Math.max(0, f.length - 10));
				byte[] v = new byte[n];
				System.arraycopy(f, 10, v, 0, n);
				arrays.put(id, v);
				r = reply(f, 16);
				r[4] = 4;
				r[5] = (byte) 0x93;
				r[6] = (byte) (id >>> 8);
				r[7] = (byte) id;
				return r;
			}
			default:
				return error(f, (op | 0x20) & 0xff, 1);
		}
	}

	static byte[] error(byte[] f, int code, int reason)
	{
		byte[] r = reply(f, 16);
		r[4] = 3;
		r[5] = (byte) code;
		r[6] = (byte) reason;
		return r;
	}

	boolean is300()
	{
		return (firmware & 0xFF00) == 0x300 || firmware < 0x100;
	}

	boolean is1000()
	{
		return (firmware & 0xF000) == 0x1000 || (firmware & 0xF000) == 0x2000;
	}

	/** Change-counter group of a page: the 1000/2000 series count pages 0-3 each, 8-15 and 24-31 together; others per page. */
	int group(int page)
	{
		if (!is1000())
		{
			return page & 31;
		}
		if (page <= 3)
		{
			return page;
		}
		if (page >= 8 && page <= 15)
		{
			return 4;
		}
		if (page >= 24)
		{
			return 5;
		}
		return page < 8 ? 2 + page : page - 6;   // 4..7 -> 6..9, 16..23 -> 10..17
	}

	void changed(int page)
	{
		int g = group(page);
		counters[g]++;
		if (counters[g] == 0)
		{
			counters[g] = 1;
		}
	}

	boolean holdsLock(InetSocketAddress from)
	{
		expireLock();
		return lockHolder != null && lockHolder.equals(from);
	}

	void expireLock()
	{
		if (lockHolder != null && System.currentTimeMillis() - lockTime > LOCK_TIMEOUT_MS)
		{
			lockHolder = null;
		}
	}

	byte[] status(byte[] f, int code)
	{
		byte[] r = reply(f, 16);
		r[4] = (byte) code;
		return r;
	}

	byte[] interfaceFrame(byte[] f, InetSocketAddress from)
	{
		int cmd = at(f, 4);
		byte[] r;
		switch (cmd)
		{
			case 2:   // version
				r = status(f, 3);
				r[5] = (byte) (firmware >>> 8);
				r[6] = (byte) firmware;
				return r;

			case 4:   // status
				if (is300())
				{
					r = reply(f, 5 + eeprom.length + 2);
					r[4] = 5;
					System.arraycopy(eeprom, 0, r, 5, eeprom.length);
					putCheck(r);
					return r;
				}
				r = status(f, 5);
				putHolder(r, 5);
				return r;

			case 6:   // disable: end the session
			case 10:  // latch
			case 12:  // release
				if (lockHolder != null && !holdsLock(from) && cmd != 12)
				{
					return status(f, 0x83);
				}
				lockHolder = null;
				return status(f, cmd + 1);

			case 8:   // lock
				expireLock();
				if (lockHolder != null && !lockHolder.equals(from))
				{
					return status(f, 0x82);
				}
				lockHolder = from;
				lockTime = System.currentTimeMillis();
				return status(f, 9);

			case 14:  // lock info (300 series)
				expireLock();
				r = status(f, 15);
				r[5] = (byte) (lockHolder != null ? 0x08 : 0);
				putHolder(r, 6);
				return r;

			case 16: case 20: case 24: case 28:
			{
				Map<Integer, Integer> store = store(cmd);
				int key = cmd == 20 ? at(f, 5) : word(f, 5);
				int v = store.getOrDefault(key, 0);
				if (cmd == 16 && is300() && key < eeprom.length)
				{
					v = eeprom[key] & 0xff;   // the 300 series recalls from its status image
				}
				r = status(f, cmd + 1);
				if (cmd == 16 || cmd == 20)
				{
					r[5] = (byte) v;
				}
				else
				{
					r[5] = (byte) (v >>> 8);
					r[6] = (byte) v;
				}
				return r;
			}

			case 18: case 22: case 26: case 30:
			{
				if (!holdsLock(from))
				{
					return status(f, 0x83);
				}
				Map<Integer, Integer> store = store(cmd);
				int key = cmd == 22 ? at(f, 5) : word(f, 5);
				int v = cmd == 18 ? at(f, 7) : cmd == 22 ? at(f, 6) : word(f, 7);
				store.put(key, v);
				if ((cmd == 22 || (cmd == 18 && is300())) && key < eeprom.length)
				{
					eeprom[key] = (byte) v;
				}
				if (cmd == 30 && is1000() && key < 128)
				{
					// incoming slot: parameter id, page 2
					pages[2][key * 2] = (byte) (v >>> 8);
					pages[2][key * 2 + 1] = (byte) v;
					changed(2);
				}
				return status(f, cmd + 1);
			}

			case 32:  // change counters
				r = reply(f, 5 + counters.length);
				r[4] = 33;
				System.arraycopy(counters, 0, r, 5, counters.length);
				return r;

			case 34:  // range read: page, offset, count (0 = 256); the page's counter follows
			{
				int page = at(f, 5);
				int offset = at(f, 6);
				int count = at(f, 7) == 0 ? 256 : at(f, 7);
				if (page >= PAGE_COUNT)
				{
					return status(f, 0x81);
				}
				r = reply(f, 5 + count + 1);
				r[4] = 35;
				for (int i = 0; i < count && offset + i < PAGE_SIZE; i++)
				{
					r[5 + i] = pages[page][offset + i];
				}
				r[5 + count] = counters[group(page)];
				return r;
			}

			case 36:  // block write: page, offset, count, data
			{
				if (!holdsLock(from))
				{
					return status(f, 0x83);
				}
				int page = at(f, 5);
				int offset = at(f, 6);
				int count = Math.min(at(f, 7) == 0 ? 256 : at(f, 7), Math.max(0, f.length - 8));
				if (page >= PAGE_COUNT || offset + count > PAGE_SIZE)
				{
					return status(f, 0x92);
				}
				System.arraycopy(f, 8, pages[page], offset, count);
				changed(page);
				r = status(f, 37);
				r[5] = counters[group(page)];
				return r;
			}

			case 40:  // clock: seconds from the device epoch
			{
				long s = (System.currentTimeMillis() + clockOffsetMs - TIME_EPOCH) / 1000L;
				r = status(f, 41);
				r[5] = (byte) (s >>> 24);
				r[6] = (byte) (s >>> 16);
				r[7] = (byte) (s >>> 8);
				r[8] = (byte) s;
				return r;
			}

			case 42:  // set clock
			{
				if (!holdsLock(from))
				{
					return status(f, 0x83);
				}
				long s = ((long) at(f, 5) << 24) | (at(f, 6) << 16) | (at(f, 7) << 8) | at(f, 8);
				clockOffsetMs = TIME_EPOCH + s * 1000L - System.currentTimeMillis();
				return status(f, 43);
			}

			case 48:  // flash page read
			{
				byte[] page = flash.getOrDefault(word(f, 5), new byte[264]);
				r = reply(f, 5 + 264);
				r[4] = 49;
				System.arraycopy(page, 0, r, 5, 264);
				return r;
			}

			case 50:  // flash page write
			{
				if (!holdsLock(from))
				{
					return status(f, 0x83);
				}
				byte[] page = new byte[264];
				System.arraycopy(f, 7, page, 0, Math.min(264, Math.max(0, f.length - 7)));
				flash.put(word(f, 5), page);
				return status(f, 51);
			}

			case 52:  // outgoing slot: slot, parameter, rate, port, address (page 1, 8 bytes a slot)
			{
				if (!holdsLock(from))
				{
					return status(f, 0x83);
				}
				int slot = at(f, 5);
				if (slot >= PAGE_SIZE / 8)
				{
					return status(f, 0x92);
				}
				int o = slot * 8;
				pages[1][o] = f[6];
				pages[1][o + 1] = f[7];
				pages[1][o + 2] = f[8];
				pages[1][o + 3] = f[9];
				System.arraycopy(f, 10, pages[1], o + 4, 4);
				changed(1);
				return status(f, 53);
			}

			case 60:  // header: the id little-endian at 20..22 of 192 bytes
			{
				r = reply(f, 5 + 192);
				r[4] = 61;
				System.arraycopy(pages[0], 0, r, 5, 16);
				r[25] = (byte) serial;
				r[26] = (byte) (serial >>> 8);
				r[27] = (byte) (serial >>> 16);
				return r;
			}

			case 104: // multi-parameter poll: count, ids; reply: counters 5..12, count at 13, (id, value) from 14
			{
				int n = at(f, 5);
				r = reply(f, 14 + 4 * n);
				r[4] = 105;
				System.arraycopy(counters, 0, r, 5, 8);
				r[13] = (byte) n;
				for (int i = 0; i < n; i++)
				{
					int id = word(f, 6 + 2 * i);
					byte[] v = parameters.computeIfAbsent(id, k -> new byte[8]);
					r[14 + 4 * i] = (byte) (id >>> 8);
					r[15 + 4 * i] = (byte) id;
					r[16 + 4 * i] = v[0];
					r[17 + 4 * i] = v[1];
				}
				return r;
			}

			case 108: // command
				if (!holdsLock(from))
				{
					return status(f, 0x83);
				}
				return status(f, 109);

			default:
				return status(f, 0x81);
		}
	}

	Map<Integer, Integer> store(int cmd)
	{
		switch (cmd)
		{
			case 16: case 18: return bytes;
			case 20: case 22: return levels;
			case 24: case 26: return words;
			default: return addresses;
		}
	}

	void putHolder(byte[] r, int at)
	{
		expireLock();
		if (lockHolder != null)
		{
			System.arraycopy(lockHolder.getAddress().getAddress(), 0, r, at, 4);
			r[at + 4] = (byte) (lockHolder.getPort() >>> 8);
			r[at + 5] = (byte) lockHolder.getPort();
		}
	}

	/** The two check bytes the 300 series puts after its status image (Firmware.verifyChecksum). */
	static void putCheck(byte[] r)
	{
		int x = 0;
		int y = 0;
		for (int i = 4; i < r.length - 2; ++i)
		{
			x += r[i] & 0xff;
			if ((i & 1) == 1)
			{
				y += x;
			}
		}
		r[r.length - 2] = (byte) x;
		r[r.length - 1] = (byte) y;
	}

	// ==================== Modbus TCP ====================

	void startModbus()
	{
		ServerSocket server;
		try
		{
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(address, modbusPort));
		}
		catch (Exception ex)
		{
			System.out.println("DeviceStandIn: no Modbus TCP on " + address.getHostAddress() + ":" + modbusPort + " (" + ex.getMessage() + ")");
			return;
		}
		System.out.println("DeviceStandIn: Modbus TCP on " + address.getHostAddress() + ":" + modbusPort);
		Thread t = new Thread(() -> {
			while (true)
			{
				try
				{
					Socket s = server.accept();
					Thread c = new Thread(() -> serveModbus(s));
					c.setDaemon(true);
					c.start();
				}
				catch (Exception ex)
				{
					System.out.println("DeviceStandIn: Modbus accept failed: " + ex);
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	void serveModbus(Socket s)
	{
		try (Socket sock = s)
		{
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true)
			{
				byte[] header = new byte[7];
				in.readFully(header);
				int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
				if (length < 2 || length > 260)
				{
					return;
				}
				byte[] pdu = new byte[length - 1];
				in.readFully(pdu);
				byte[] answer;
				synchronized (this)
				{
					answer = modbus(pdu);
				}
				byte[] frame = new byte[7 + answer.length];
				System.arraycopy(header, 0, frame, 0, 4);
				frame[4] = (byte) ((answer.length + 1) >>> 8);
				frame[5] = (byte) (answer.length + 1);
				frame[6] = header[6];
				System.arraycopy(answer, 0, frame, 7, answer.length);
				if (verbose)
				{
					System.out.println("modbus <- " + hex(pdu) + "\nmodbus -> " + hex(answer));
				}
				out.write(frame);
				out.flush();
			}
		}
		catch (Exception ex)
		{
			// connection closed
		}
	}

	int register(int address)
	{
		byte[] v = parameters.computeIfAbsent(address + 1, k -> new byte[8]);
		return ((v[0] & 0xff) << 8) | (v[1] & 0xff);
	}

	void setRegister(int address, int value)
	{
		byte[] v = new byte[8];
		v[0] = (byte) (value >>> 8);
		v[1] = (byte) value;
		parameters.put(address + 1, v);
	}

	byte[] modbus(byte[] pdu)
	{
		int fc = pdu[0] & 0xff;
		int addr = word(pdu, 1);
		int n = word(pdu, 3);
		switch (fc)
		{
			case 1: case 2:   // coils / discrete inputs: bit 0 of each value
			{
				if (n < 1 || n > 2000)
				{
					return exception(fc, 3);
				}
				byte[] r = new byte[2 + (n + 7) / 8];
				r[0] = (byte) fc;
				r[1] = (byte) ((n + 7) / 8);
				for (int i = 0; i < n; i++)
				{
					if ((register(addr + i) & 1) != 0)
					{
						r[2 + i / 8] |= (byte) (1 << (i % 8));
					}
				}
				return r;
			}
			case 3: case 4:
			{
				if (n < 1 || n > 125)
				{
					return exception(fc, 3);
				}
				byte[] r = new byte[2 + 2 * n];
				r[0] = (byte) fc;
				r[1] = (byte) (2 * n);
				for (int i = 0; i < n; i++)
				{
					int v = register(addr + i);
					r[2 + 2 * i] = (byte) (v >>> 8);
					r[3 + 2 * i] = (byte) v;
				}
				return r;
			}
			case 5:
			{
				int v = word(pdu, 3);
				if (v != 0xFF00 && v != 0)
				{
					return exception(fc, 3);
				}
				setRegister(addr, (register(addr) & ~1) | (v == 0xFF00 ? 1 : 0));
				return copy(pdu, 5);
			}
			case 6:
				setRegister(addr, word(pdu, 3));
				return copy(pdu, 5);
			case 15:
			{
				if (n < 1 || pdu.length < 6 + (n + 7) / 8)
				{
					return exception(fc, 3);
				}
				for (int i = 0; i < n; i++)
				{
					int bit = (pdu[6 + i / 8] >> (i % 8)) & 1;
					setRegister(addr + i, (register(addr + i) & ~1) | bit);
				}
				return copy(pdu, 5);
			}
			case 16:
			{
				if (n < 1 || pdu.length < 6 + 2 * n)
				{
					return exception(fc, 3);
				}
				for (int i = 0; i < n; i++)
				{
					setRegister(addr + i, word(pdu, 6 + 2 * i));
				}
				return copy(pdu, 5);
			}
			default:
				return exception(fc, 1);
		}
	}

	static byte[] exception(int fc, int code)
	{
		return new byte[] { (byte) (fc | 0x80), (byte) code };
	}

	static byte[] copy(byte[] b, int n)
	{
		byte[] r = new byte[n];
		System.arraycopy(b, 0, r, 0, Math.min(n, b.length));
		return r;
	}

	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length && i < 64; i++)
		{
			sb.append(String.format("%02X ", b[i] & 0xff));
		}
		if (b.length > 64)
		{
			sb.append("... (" + b.length + " bytes)");
		}
		return sb.toString();
	}
}
