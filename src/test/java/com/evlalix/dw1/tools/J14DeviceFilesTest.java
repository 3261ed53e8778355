package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.FrameManager;

/** J14: Export/Import, Backup/Load to device write and read .dw-system files from and to the stand-in's values. */
public class J14DeviceFilesTest {
	static final String ADDRESS = "127.0.0.50";
	Process standIn;

	/** Starts the program once in this JVM (all roles open, no demo) and finds the stand-in at the address. */
	static Device startAndDiscover(String address) throws Exception {
		if (FrameManager.getInstance().getActiveFrame() == null) {
			for (String role : new String[] { "view", "operator", "engineer", "admin" })
				Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
			Toolbox.prefs.putBoolean("demo", false);
			Toolbox.prefs.put("daemon-port", "0");
			Toolbox.prefs.flush();
			Toolbox.main(new String[0]);
		}
		DeviceAddress a = new DeviceAddress.AddressKey(InetAddress.getByName(address));
		for (int i = 0; i < 100; i++) {
			if (i % 20 == 0)
				DeviceDiscovery.discover(a);
			Device d = DeviceDirectory.getDevice(a);
			if (d != null && d.isReady())
				return d;
			Thread.sleep(200);
		}
		throw new Exception("no device at " + address);
	}

	/** The texts of the dialogs answered so far. */
	static final StringBuffer seen = new StringBuffer();
	static final java.util.Set<Window> answered = java.util.Collections.synchronizedSet(new java.util.HashSet<Window>());

	/**
	 * Answers the next modal dialog from another thread: a Consumer gets the dialog, else a file chooser gets the
	 * file, an option pane the value (its input for an input pane).
	 */
	@SuppressWarnings("unchecked")
	static void answer(final Object... values) {
		Thread t = new Thread(() -> {
			int next = 0;
			for (int i = 0; i < 300 && next < values.length; i++) {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing() || !answered.add(w))
						continue;
					final Object value = values[next++];
					SwingUtilities.invokeLater(() -> {
						seen.append(text(w)).append('\n');
						JFileChooser chooser = find(w, JFileChooser.class);
						JOptionPane pane = find(w, JOptionPane.class);
						if (value instanceof java.util.function.Consumer)
							((java.util.function.Consumer<JDialog>) value).accept((JDialog) w);
						else if (chooser != null) {
							chooser.setSelectedFile((File) value);
							chooser.approveSelection();
						} else if (pane.getWantsInput()) {
							pane.setInputValue(value);
							pane.setValue(JOptionPane.OK_OPTION);
						} else
							pane.setValue(value);
					});
					break;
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

	static String text(Component c) {
		String s = c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() + " "
				: c instanceof javax.swing.text.JTextComponent ? ((javax.swing.text.JTextComponent) c).getText() + " " : "";
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				s += text(child);
		return s;
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Chooses a menu item as the user does, on the event thread; dialogs it opens must be answered first. */
	static void choose(JMenuItem item, Object... answers) throws Exception {
		assertTrue(item.getText(), item.isEnabled());
		answer(answers);
		onEventThread(item::doClick);
	}

	/** Runs on the event thread; a dialog left open fails the test (and is closed) rather than blocking it. */
	static void onEventThread(Runnable r) throws Exception {
		java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<Void>(r, null);
		SwingUtilities.invokeLater(task);
		try {
			task.get(30, java.util.concurrent.TimeUnit.SECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					SwingUtilities.invokeLater(w::dispose);
			fail("a dialog stayed open: " + seen);
		}
	}

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0C", "--address", ADDRESS,
				"--modbus-port", "0", "--set", "4097=30");
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}

	@Test
	public void filesCarryTheDeviceValues() throws Exception {
		Device d = startAndDiscover(ADDRESS);
		Parameter scanRate = d.getParameter(4097);
		File dir = Files.createTempDirectory("j14").toFile();
		File exported = new File(dir, "export.dw-system");
		choose(new DMenuItem.ExportItem(FrameManager.getInstance().getActiveFrame(), true), exported);
		String text = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
		assertTrue(text, text.contains("<parameter id=\"4097\" value=\"30"));

		scanRate.setValue(55);
		choose(new DMenuItem.ImportItem(FrameManager.getInstance().getActiveFrame(), true), exported, JOptionPane.YES_OPTION);
		assertEquals(30, scanRate.fetchDoubleValue(), 0);

		File backup = new File(dir, "backup.dw-system");
		choose(new DMenuItem.BackupItem(FrameManager.getInstance().getActiveFrame(), true), backup);
		scanRate.setValue(77);
		choose(new DMenuItem.LoadToDeviceItem(FrameManager.getInstance().getActiveFrame(), true), backup);
		assertEquals(30, scanRate.fetchDoubleValue(), 0);
	}
}
