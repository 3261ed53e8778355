package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

/** `drive.web <any> panel` starts the operator-panel program, only for a user with operator access. */
public class PanelProgramTest {
	static final String ADDRESS = "127.0.0.43";
	Process standIn;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0F", "--address", ADDRESS, "--modbus-port", "0");
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback(ADDRESS);
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
	}

	static void setPasswords(String password) throws Exception {
		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(password));
		Toolbox.prefs.flush();
	}

	@Test
	public void panelProgramShowsTheDevicePanel() throws Exception {
		setPasswords("");
		Toolbox.main(new String[] { "x", "panel" });
		Device device = null;
		KeyModifiers frame = null;
		for (int i = 0; i < 150 && !(frame != null && frame.getDocument() instanceof DPanel && device != null
				&& device.getFirmware().getDescription().equals(((DPanel) frame.getDocument()).getPageName())); i++) {
			Thread.sleep(200);
			frame = FrameManager.getInstance().getActiveFrame();
			device = DeviceDirectory.getDevice(new DeviceAddress.AddressKey(InetAddress.getByName(ADDRESS)));
		}
		assertTrue("panel mode", Capabilities.isPanelMode());
		assertFalse("no navigation in the panel program", Capabilities.hasNavigation());
		assertTrue(frame.getDocument() instanceof DPanel);
		assertEquals("the device's panel page is shown", device.getFirmware().getDescription(), ((DPanel) frame.getDocument()).getPageName());
	}

	@Test
	public void panelProgramNeedsOperatorAccess() throws Exception {
		setPasswords("secret");
		String out = TestSupport.runProgram(10, "x", "panel");
		assertTrue(out, out.contains("No Operator panel capability!"));
	}
}
