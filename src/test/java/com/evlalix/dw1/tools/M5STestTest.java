package com.evlalix.dw1.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** `dwM5Stest <ip>` finds the dwM5-S, checks its type and reads back its status. */
public class M5STestTest {
	private Process standIn;

	@After
	public void stop() {
		if (standIn != null)
			standIn.destroy();
	}

	@Test(timeout = 60000)
	public void m5TestPassesOnAnM5AndRefusesAnM4() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M5S", "--address", "127.0.0.14", "--modbus-port", "0");
		String out = TestSupport.runProgram(50, "dwM5Stest", "127.0.0.14");
		assertTrue(out, out.contains("checking device type...OK"));
		assertTrue(out, out.contains("checking status...OK"));
		assertTrue(out, out.contains("production test completed successfully"));
		standIn.destroy();
		standIn.waitFor();

		standIn = TestSupport.startStandIn("--type", "M4S", "--address", "127.0.0.14", "--modbus-port", "0");
		out = TestSupport.runProgram(15, "dwM5Stest", "127.0.0.14");
		assertTrue(out, out.contains("wrong device type!"));
		assertFalse(out, out.contains("production test completed successfully"));
	}
}
