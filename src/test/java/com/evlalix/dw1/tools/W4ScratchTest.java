package com.evlalix.dw1.tools;
import org.junit.Test;
import com.evlalix.dw1.tools.model.*;
public class W4ScratchTest {
	@Test
	public void t() throws Exception {
		Process p = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x150", "--id", "0x0A0B0D", "--address", "127.0.0.51", "--modbus-port", "0");
		try {
			Device d = J14DeviceFilesTest.startAndDiscover("127.0.0.51");
			System.out.println(d + " fw=" + d.getFirmware() + " " + d.getFirmware().getClass()+" conn="+d.getFirmware().isConnected()+" open="+d.getFirmware().isOpen());
		} finally { p.destroy(); }
	}
}
