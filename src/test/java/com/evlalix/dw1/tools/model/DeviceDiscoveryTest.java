package com.evlalix.dw1.tools.model;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

import com.evlalix.dw1.tools.TestSupport;
import com.evlalix.dw1.tools.Toolbox;

/** The discovery filters on a device's group and panel names, as rules and on a device that answers (the stand-in). */
public class DeviceDiscoveryTest {

	Process standIn;

	@After
	public void restore() throws Exception {
		if (standIn != null) {
			standIn.destroy();
		}
		for (String key : new String[] { "enabled", "filter-group", "group", "filter-panel", "panel", "and-mode" }) {
			Toolbox.prefs.remove("discovery-" + key);
		}
		Toolbox.prefs.remove("daemon-group-address");
		Toolbox.prefs.remove("daemon-port");
		Toolbox.prefs.flush();
	}

	@Test
	public void filterRules() {
		DeviceDiscovery.setSettings(false, false, "Line 2", false, "Press", true);
		assertTrue(DeviceDiscovery.accepts("Line 1", "Oven"));   // filters off
		DeviceDiscovery.setSettings(false, true, "", true, "", true);
		assertTrue(DeviceDiscovery.accepts("Line 1", "Oven"));   // nothing to match: no filter

		DeviceDiscovery.setSettings(false, true, " line 2 ", false, "Press", true);
		assertTrue(DeviceDiscovery.accepts("LINE 2", "Oven"));
		assertFalse(DeviceDiscovery.accepts("Line 1", "Press"));
		assertFalse(DeviceDiscovery.accepts(null, null));

		DeviceDiscovery.setSettings(false, true, "Line 2", true, "Press", true);
		assertTrue(DeviceDiscovery.accepts("Line 2", "Press"));
		assertFalse(DeviceDiscovery.accepts("Line 2", "Oven"));
		DeviceDiscovery.setSettings(false, true, "Line 2", true, "Press", false);
		assertTrue(DeviceDiscovery.accepts("Line 1", "Press"));
		assertFalse(DeviceDiscovery.accepts("Line 1", "Oven"));
	}

	@Test
	public void aDeviceOutsideTheGroupIsNotListed() throws Exception {
		TestSupport.useLoopback("127.0.0.83");
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0D",
				"--address", "127.0.0.83", "--modbus-port", "0");
		DeviceAddress address = new DeviceAddress.AddressKey(InetAddress.getByName("127.0.0.83"));

		DeviceDiscovery.setSettings(false, true, "Line 2", false, "", true);   // the stand-in's group is "0"
		DeviceDiscovery.discover(address);
		Thread.sleep(2000);
		assertFalse(DeviceDirectory.containsDevice(address));

		DeviceDiscovery.setSettings(false, true, "0", false, "", true);
		DeviceDiscovery.discover(address);
		for (int i = 0; i < 50 && !DeviceDirectory.containsDevice(address); i++) {
			Thread.sleep(100);
		}
		assertTrue(DeviceDirectory.containsDevice(address));
	}
}
