package com.evlalix.dw1.tools;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** `dwM4Scal <ip> check` loads the calibration program into the dwM4-S and prints its error table. */
public class CalibrationTest {
	private Process standIn;

	@After
	public void stop() {
		if (standIn != null)
			standIn.destroy();
	}

	@Test(timeout = 60000)
	public void calibrationCheckPrintsTheErrorTable() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--address", "127.0.0.13", "--modbus-port", "0");
		String out = TestSupport.runProgram(50, "dwM4Scal", "127.0.0.13", "check");
		assertTrue(out, out.contains("loading differential inputs test program into device...OK"));
		assertTrue(out, out.contains("UIP1&2 +0.00% read +0.0mV with +0.0mV applied"));
		assertTrue(out, out.contains("OK, done"));
	}
}
