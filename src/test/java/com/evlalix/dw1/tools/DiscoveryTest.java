package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.DeviceE;
import com.evlalix.dw1.tools.model.DeviceM4S;
import com.evlalix.dw1.tools.model.DeviceODP2;
import com.evlalix.dw1.tools.model.Firmware1000;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DiscoveryDialog;
import com.evlalix.dw1.tools.ui.FrameManager;

/**
 * From the program's start a dwM4-S (multicast group) and an ODP2 drive (discovery file) are found on two
 * addresses, identified and shown in the directory; the discovery settings dialog stops discovery and filters
 * by group name; Start discovery and Refresh search again; a device that stopped answering does not come back.
 */
public class DiscoveryTest {
	Process m4s, odp2, e;

	@After
	public void tearDown() throws Exception {
		for (Process p : new Process[] { m4s, odp2, e })
			if (p != null)
				p.destroyForcibly().waitFor();
	}

	@Test
	public void discoverIdentifyFilterRefresh() throws Exception {
		m4s = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0C", "--address", "127.0.0.20", "--modbus-port", "0");
		odp2 = TestSupport.startStandIn("--type", "ODP2", "--firmware", "0x2018", "--id", "0x000123", "--address", "127.0.0.21",
				"--modbus-port", "0", "--set", "94=100", "--set", "96=0x1000", "--set", "91=0x2140");
		// a second drive family: an E drive, software version 4.7 (40140), model 1 (40613)
		e = TestSupport.startStandIn("--type", "E", "--firmware", "0x0310", "--id", "0x000456", "--address", "127.0.0.100",
				"--modbus-port", "0", "--set", "40140=47", "--set", "40613=1");
		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback("127.0.0.20");
		Toolbox.prefs.put("discovery-interval", "1000");
		DeviceDiscovery.setSettings(true, false, "", false, "", true);
		Toolbox.prefs.flush();
		File discover = File.createTempFile("discovery", ".dw-discover");
		discover.deleteOnExit();
		Files.write(discover.toPath(), "<com.evlalix.discover><device ip=\"127.0.0.21\"/><device ip=\"127.0.0.100\"/></com.evlalix.discover>".getBytes());
		Toolbox.main(new String[] { discover.getPath() });

		Device m = waitFor("127.0.0.20", DeviceM4S.class);
		Device o = waitFor("127.0.0.21", DeviceODP2.class);
		Device de = waitFor("127.0.0.100", DeviceE.class);
		assertEquals("4.7", de.getSoftwareVersion().toString());
		assertTrue(m.getController() instanceof Firmware1000);
		assertEquals(0x0A0B0C, m.getSerialNumber());
		DVGDocument directory = FrameManager.getInstance().getActiveFrame().getDocument();
		assertNotNull("dwM4-S in the directory diagram", directory.findObjectFor(m));
		assertNotNull("ODP2 in the directory diagram", directory.findObjectFor(o));
		assertNotNull("E drive in the directory diagram", directory.findObjectFor(de));

		// the discovery dialog: discovery off, group filter on
		discoverySettings(false, "Line1");
		assertFalse(DeviceDiscovery.isRunning());
		odp2.destroyForcibly().waitFor();
		e.destroyForcibly().waitFor();
		answerConfirm();
		SwingUtilities.invokeAndWait(new DMenuItem.ClearDirectoryItem(true)::doClick);
		assertTrue(DeviceDirectory.getDevices().toString(), DeviceDirectory.isEmpty());
		SwingUtilities.invokeAndWait(new DMenuItem.StartDiscoveryItem()::doClick);
		assertTrue(DeviceDiscovery.isRunning());
		Thread.sleep(3000);
		assertTrue("the group filter keeps the dwM4-S out", DeviceDirectory.isEmpty());

		discoverySettings(true, "");
		SwingUtilities.invokeAndWait(new DMenuItem.DirectoryRefreshItem(null)::doClick);
		assertTrue(waitFor("127.0.0.20", DeviceM4S.class).isOnline());
		Thread.sleep(2000);
		assertNull("the silent ODP2 stays away", DeviceDirectory.getDevice(address("127.0.0.21")));

		// the directory menu's Sort submenu: Sort by name is kept in the settings
		for (Component c : FrameManager.getInstance().getActiveFrame().getJMenuBar().getComponents())
			if (c instanceof JMenu && Toolbox.getString("DVG_DIR_MENU_TITLE").equals(((JMenu) c).getText()))
				SwingUtilities.invokeAndWait(() -> ((JMenu) c).setSelected(true));
		JMenuItem byName = PhantomTest.toolsItem("MENU_SORT_BY_NAME");
		assertNotNull("Sort by name in the directory menu", byName);
		SwingUtilities.invokeAndWait(byName::doClick);
		assertEquals("sort-name", Toolbox.prefs.get("Directory-sort", null));
		Toolbox.prefs.remove("Directory-sort");
	}

	static DeviceAddress address(String ip) throws Exception {
		return new DeviceAddress.AddressKey(InetAddress.getByName(ip));
	}

	static Device waitFor(String ip, Class<?> type) throws Exception {
		for (int i = 0; i < 150; i++) {
			Device d = DeviceDirectory.getDevice(address(ip));
			if (type.isInstance(d) && d.isReady())
				return d;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " at " + ip + ": " + DeviceDirectory.getDevice(address(ip)));
	}

	/** Opens the discovery dialog (not modal), sets discovery and the group filter, and presses OK. */
	static void discoverySettings(final boolean enabled, final String group) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DiscoveryDialog dialog = new DiscoveryDialog(FrameManager.getInstance().getActiveFrame());
			List<javax.swing.JCheckBox> checks = TestSupport.all(dialog.getContentPane(), javax.swing.JCheckBox.class);
			checks.get(0).setSelected(enabled);
			checks.get(1).setSelected(group.length() > 0);
			TestSupport.find(dialog.getContentPane(), JTextField.class).setText(group);
			dialog.getRootPane().getDefaultButton().doClick();
		});
	}

	/** Presses OK in the confirmations of the next 10 s (a polled device is stopped before it is removed). */
	static void answerConfirm() {
		Thread t = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (java.awt.Window w : java.awt.Window.getWindows()) {
					for (JOptionPane c : TestSupport.all(w, JOptionPane.class))
						if (c.isShowing())
							SwingUtilities.invokeLater(() -> c.setValue(JOptionPane.OK_OPTION));
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
