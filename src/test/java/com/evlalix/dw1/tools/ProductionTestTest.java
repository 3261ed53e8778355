package com.evlalix.dw1.tools;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** `dwM4Stest <ip>` runs the dwM4-S production test against the module at that address. */
public class ProductionTestTest {
	private Process standIn;

	@After
	public void stop() {
		if (standIn != null)
			standIn.destroy();
	}

	@Test(timeout = 60000)
	public void productionTestFindsAndChecksTheModule() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--address", "127.0.0.12", "--modbus-port", "0");
		String out = TestSupport.runProgram(50, "dwM4Stest", "127.0.0.12");
		assertTrue(out, out.contains("looking for 127.0.0.12.OK"));
		assertTrue(out, out.contains("checking device type...OK"));
		assertTrue(out, out.contains("loading test program into device...OK"));
		assertTrue(out, out.contains("checking UIP1 (0V)...OK"));
		assertTrue(out, out.contains("production test completed"));
	}
}
