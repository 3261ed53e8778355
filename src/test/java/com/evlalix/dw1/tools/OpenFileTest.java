package com.evlalix.dw1.tools;

import static org.junit.Assert.assertTrue;

import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import org.junit.After;
import org.junit.Test;

/**
 * A file named on the command line is opened by its root element: a
 * diagram in the window, a discovery file through DeviceDiscovery (the
 * device stand-in it names joins the directory), a system file (Yes to
 * loading it) adds its phantom and the directory's window redraws.
 */
public class OpenFileTest {
	private Process standIn;

	@After
	public void stop() {
		if (standIn != null)
			standIn.destroy();
	}

	@Test(timeout = 60000)
	public void opensDiagramAndDiscoveryFile() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--address", "127.0.0.11", "--modbus-port", "0");
		Capabilities.saveCredentials("", "", "", "");
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback("127.0.0.11");
		File dvg = File.createTempFile("openfile", ".dvg");
		dvg.deleteOnExit();
		try (FileWriter w = new FileWriter(dvg)) {
			w.write("<com.evlalix.dvg title=\"|en|Opened\" model=\"D\" container=\"\" symbol=\"main\" rule=\"r\">"
					+ "<rule id=\"r\" transform=\"X 0 0\" composite=\"src-over\"/><symbol id=\"main\"/></com.evlalix.dvg>");
		}
		Toolbox.main(new String[] { "-open", dvg.getPath() });
		String path = null;
		while (path == null || !path.endsWith(dvg.getName())) {
			Thread.sleep(200);
			KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
			DVGDocument doc = (frame == null) ? null : frame.getDocument();
			path = (doc == null) ? null : doc.getUrl().getPath();
		}

		File discover = File.createTempFile("openfile", ".dw-discover");
		discover.deleteOnExit();
		try (FileWriter w = new FileWriter(discover)) {
			w.write("<com.evlalix.discover><device ip=\"127.0.0.11\"/></com.evlalix.discover>");
		}
		Toolbox.openDocument(discover.toURI().toURL());
		DeviceAddress address = new DeviceAddress.AddressKey(InetAddress.getByName("127.0.0.11"));
		while (!DeviceDirectory.containsDevice(address))
			Thread.sleep(200);
		assertTrue(DeviceDirectory.getDevice(address) != null);

		File system = File.createTempFile("openfile", ".dw-system");
		system.deleteOnExit();
		try (FileWriter w = new FileWriter(system)) {
			w.write("<com.evlalix.system version=\"1\"><device address=\"127.0.0.15\" type=\"13\"/></com.evlalix.system>");
		}
		final DeviceAddress phantom = new DeviceAddress.AddressKey(InetAddress.getByName("127.0.0.15"));
		final boolean[] redrawn = new boolean[1];
		RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				redrawn[0] |= c instanceof DvgPanel && DeviceDirectory.containsDevice(phantom);
				super.addDirtyRegion(c, x, y, w, h);
			}
		});
		SerialUsbTest.answer(1, new Object[0]);
		Toolbox.openDocument(system.toURI().toURL());
		for (int i = 0; i < 50 && !redrawn[0]; i++)
			Thread.sleep(100);
		assertTrue(DeviceDirectory.containsDevice(phantom));
		assertTrue("the directory's window redraws", redrawn[0]);
	}
}
