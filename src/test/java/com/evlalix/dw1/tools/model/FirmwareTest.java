package com.evlalix.dw1.tools.model;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evlalix.dw1.tools.TestSupport;
import com.evlalix.dw1.tools.Toolbox;

/**
 * Firmware.transact's handling of the interface's replies: busy is retried, a setup failure is retried and then
 * reported, a lock another client holds (or no lock at all) ends in an InterfaceLockException naming the holder.
 * The dwM4-S is the device stand-in on 127.0.0.80 (it never answers busy: a scripted answerer on 127.0.0.81 does).
 */
public class FirmwareTest {

	static Process standIn;
	static Firmware firmware;
	static final DeviceAddress ADDRESS = address("127.0.0.80");

	static DeviceAddress address(String ip) {
		try {
			return new DeviceAddress.AddressKey(InetAddress.getByName(ip));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@BeforeClass
	public static void findDevice() throws Exception {
		TestSupport.useLoopback("127.0.0.80");
		Toolbox.prefs.flush();
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0C",
				"--address", "127.0.0.80", "--modbus-port", "0");
		DeviceDiscovery.discover(ADDRESS);
		for (int i = 0; i < 200 && firmware == null; i++) {
			Device d = DeviceDirectory.getDevice(ADDRESS);
			if (d != null && d.getFirmware() instanceof Firmware1000) {
				firmware = d.getFirmware();
			}
			Thread.sleep(100);
		}
		assertNotNull("the stand-in was not identified", firmware);
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		if (standIn != null) {
			standIn.destroy();
		}
		Toolbox.prefs.remove("daemon-group-address");
		Toolbox.prefs.remove("daemon-port");
		Toolbox.prefs.flush();
	}

	/** An interface command (8 lock, 12 release) from another client; returns the reply's code. */
	static int command(DatagramSocket client, int command) throws Exception {
		byte[] frame = { 0, 0, 1, (byte) 0x82, (byte) command, 0, 0, 0 };
		client.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.80"), Daemon.PORT));
		DatagramPacket reply = new DatagramPacket(new byte[64], 64);
		client.receive(reply);
		return reply.getData()[4];
	}

	@Test
	public void lockHeldElsewhereIsReportedWithItsHolderThenFreed() throws Exception {
		try (DatagramSocket other = new DatagramSocket(new InetSocketAddress("127.0.0.82", 0))) {
			other.setSoTimeout(3000);
			assertEquals(9, command(other, 8));
			try {
				firmware.setLabel("Line 2");
				fail("lock taken from its holder");
			} catch (InterfaceLockException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("unable to get interface lock (held by 127.0.0.82:" + other.getLocalPort()));
			}
			assertEquals(13, command(other, 12));
		}
		firmware.setLabel("Line 2");
		assertEquals("Line 2", Firmware1000.parseGroup(firmware.readRange(0, 0, 256)));
	}

	/** A group of the field's full 44 bytes is refused: with its length byte it would reach the panel name's. */
	@Test
	public void groupOfTheFullLengthIsRefused() throws Exception {
		firmware.setDescription("Panel");
		try {
			firmware.setLabel("g".repeat(44));
			fail("a 44-byte group written");
		} catch (Exception e) {
			assertEquals(Toolbox.getString("ERR_GROUP_TOO_LONG"), e.getMessage());
		}
		assertEquals("Panel", Firmware1000.parsePanelName(firmware.readRange(0, 0, 256)));
	}

	@Test
	public void writeWithoutLockAndSetupFailure() throws Exception {
		try {
			firmware.writeBlock(0, 0, new byte[] { 0 });
			fail("written without the lock");
		} catch (InterfaceLockException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("does not hold interface lock"));
		}
		long start = System.currentTimeMillis();
		try {
			firmware.readRange(40, 0, 1);   // no such page: setup failure, retried once
			fail("read of page 40");
		} catch (InterfaceLockException e) {
			fail(e.getMessage());
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("setup busy"));
		}
		assertTrue(System.currentTimeMillis() - start >= Firmware.RETRY_DELAY_MS);
	}

	@Test
	public void busyIsRetried() throws Exception {
		final DatagramSocket answerer = new DatagramSocket(null);
		answerer.setReuseAddress(true);   // a program elsewhere may hold *:48556
		answerer.bind(new InetSocketAddress("127.0.0.81", Daemon.PORT));
		final int[] count = new int[1];
		Thread t = new Thread(() -> {
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(new byte[64], 64);
					answerer.receive(p);
					byte[] reply = new byte[16];
					System.arraycopy(p.getData(), 0, reply, 0, 4);
					reply[4] = ++count[0] <= 2 ? Firmware.RESP_NEG128B : (byte) (p.getData()[4] + 1);
					answerer.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (Exception closed) {
			}
		});
		t.setDaemon(true);
		t.start();
		try {
			Device phantom = Device.Factory.create(Device.Type.DWM4_S, address("127.0.0.81"), Device.Model.STANDARD, null, 0x1036);
			byte[] frame = { 0, 0, 0, (byte) 0x82, Firmware.CMD_32 };
			assertEquals(Firmware.CMD_32 + 1, phantom.getFirmware().transact(frame)[4]);
			assertEquals(3, count[0]);
		} finally {
			answerer.close();
		}
	}
}
