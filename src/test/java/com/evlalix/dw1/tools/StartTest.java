package com.evlalix.dw1.tools;

import static org.junit.Assert.assertTrue;

import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

import org.junit.Test;

/** With no arguments the program opens its main window on the device directory and runs discovery. */
public class StartTest {
	@Test(timeout = 60000)
	public void startShowsDirectoryAndDiscovers() throws Exception {
		TestSupport.useLoopback("127.0.0.1");
		Capabilities.saveCredentials("", "", "", "");
		Toolbox.prefs.putBoolean("demo", false);
		Toolbox.main(new String[0]);
		String path = null;
		while (path == null || !DeviceDiscovery.isRunning()) {
			Thread.sleep(200);
			KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
			DVGDocument doc = (frame == null) ? null : frame.getDocument();
			path = (doc == null) ? null : doc.getUrl().getPath();
		}
		assertTrue(path, path.endsWith("graphics/directory.dvg"));
		assertTrue(FrameManager.getInstance().getActiveFrame().isShowing());
	}
}
