package com.evlalix.dw1.tools.model;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

/** Function block requirements as FBs.txt names them, matched against a device's capability flags. */
public class CapabilitySetTest {

	static ArrayList m4(String... names) throws Exception {
		ArrayList list = new ArrayList();
		CapabilitySet.parseM4Requirements(list, names);
		return list;
	}

	static ArrayList m5(String... names) throws Exception {
		ArrayList list = new ArrayList();
		CapabilitySet.parseM5Requirements(list, names);
		return list;
	}

	@Test
	public void noRequirementsAlwaysMatch() {
		assertTrue(CapabilitySet.matchesAll(null, 0, 0));
		assertTrue(CapabilitySet.matchesAll(new ArrayList(), 0, 0));
	}

	@Test
	public void dwM4HardwareAndFirmwareFlags() throws Exception {
		assertTrue(CapabilitySet.matchesAll(m4("ENC1"), 0, CapabilitySet.HW_BIT_4));
		assertFalse(CapabilitySet.matchesAll(m4("ENC1"), CapabilitySet.HW_BIT_4, CapabilitySet.HW_BIT_5));
		// "Modbus" is met by either of its two firmware flags
		assertTrue(CapabilitySet.matchesAll(m4("Modbus"), CapabilitySet.EXT_BIT_1, 0));
		assertFalse(CapabilitySet.matchesAll(m4("Modbus"), CapabilitySet.EXT_BIT_6, 0));
	}

	@Test
	public void dwM5PortTypesAndKinds() throws Exception {
		assertTrue(CapabilitySet.matchesAll(m5("ModbusMaster"), CapabilitySet.KIND_B, 0));
		assertFalse(CapabilitySet.matchesAll(m5("ModbusMaster"), CapabilitySet.TYPE_A, 0));
		assertTrue(CapabilitySet.matchesAll(m5("ModbusSlave"), CapabilitySet.TYPE_A, 0));
		assertTrue(CapabilitySet.matchesAll(m5("Encoder"), CapabilitySet.KIND_D, CapabilitySet.FLAG_BIT_26));
		assertFalse(CapabilitySet.matchesAll(m5("DualEncoder"), CapabilitySet.KIND_D, CapabilitySet.FLAG_BIT_26));
		assertFalse(CapabilitySet.matchesAll(m5("XDIO"), CapabilitySet.KIND_C, CapabilitySet.FLAG_BIT_28));
		assertTrue(CapabilitySet.matchesAll(m5("XDIO", "FreqIO"), CapabilitySet.KIND_C, CapabilitySet.FLAG_BIT_28));
	}

	@Test(expected = Exception.class)
	public void unknownRequirementIsRefused() throws Exception {
		m5("Teleport");
	}
}
