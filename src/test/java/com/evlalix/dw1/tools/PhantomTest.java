package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.DeviceFilesTest.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.ui.UiUtils;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

/** Tools > Create phantom device makes an offline device of each family through its model choosers. */
public class PhantomTest {
	/** The menu item with the label of this key in the frame's menu bar. */
	static JMenuItem menuItem(Component[] items, String key) {
		for (Component c : items) {
			if (c instanceof JMenuItem && Toolbox.getString(key).equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
			if (c instanceof JMenu) {
				JMenuItem found = menuItem(((JMenu) c).getMenuComponents(), key);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static JMenuItem toolsItem(String key) {
		return menuItem(FrameManager.getInstance().getActiveFrame().getJMenuBar().getComponents(), key);
	}

	/** Clicks the enabled button with this action command, if there is one. */
	static boolean click(Component c, String command) {
		AbstractButton b = (AbstractButton) named(c, command);
		if (b == null || !b.isEnabled())
			return false;
		b.doClick();
		return true;
	}

	@Test
	public void phantomOfEachFamily() throws Exception {
		startProgram();
		String[][] families = { { "pl", "dw221" }, { "jl", "dw227" }, { "e", "dw112" }, { "odp", "dw223" },
				{ "odp2", "dw224" }, { "ode2", "dw222" }, { "odv2", "dw226" }, { "yF7", "dw225" }, { "standalone", "dw220" } };
		KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
		assertNotNull(frame.getJMenuBar());
		for (String[] family : families) {
			List<Object> before = new ArrayList<Object>(DeviceDirectory.getDevices());
			choose(toolsItem("TITLE_DIR_PHANTOM"), (java.util.function.Consumer<JDialog>) dialog -> {
				click(dialog, family[0]);
				click(dialog, family[1]);
				if (!click(dialog, "ok"))
					click(dialog, "cancel");
			});
			List<Object> added = new ArrayList<Object>(DeviceDirectory.getDevices());
			added.removeAll(before);
			assertEquals(family[0] + ": one phantom more", 1, added.size());
			Device phantom = (Device) added.get(0);
			assertTrue(phantom + " is offline", phantom.isOffline());
			// its pages open as from the directory ("$dev")
			DContext context = new DContext(phantom);
			String page = UiUtils.resolveTarget("$dev", context);
			onEventThread(() -> frame.openDocument(page, context));
			assertTrue(phantom + ": " + page, frame.getDocument().getUrl().getPath().endsWith(page));
		}
	}
}
