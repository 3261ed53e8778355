package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.find;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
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

/** Export/Import, Backup/Load to device write and read .dw-system files from and to the stand-in's values. */
public class DeviceFilesTest {
	static final String ADDRESS = "127.0.0.50";
	Process standIn;

	/** Starts the program once in this JVM (all roles open, no demo). */
	static void startProgram() throws Exception {
		if (FrameManager.getInstance().getActiveFrame() == null) {
			for (String role : new String[] { "view", "operator", "engineer", "admin" })
				Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
			Toolbox.prefs.putBoolean("demo", false);
			Toolbox.prefs.put("daemon-port", "0");
			for (String key : new String[] { "daemon-group-address", "daemon-broadcast-address" })
				if (Toolbox.prefs.get(key, null) == null)
					Toolbox.prefs.put(key, "127.0.0.54"); // searches stay on loopback (the network setup test's stand-in)
			Toolbox.prefs.flush();
			Toolbox.main(new String[0]);
			for (int i = 0; i < 100 && (FrameManager.getInstance().getActiveFrame() == null
					|| FrameManager.getInstance().getActiveFrame().getJMenuBar() == null); i++)
				Thread.sleep(100);
		}
	}

	/** Starts the program and finds the stand-in at the address. */
	static Device startAndDiscover(String address) throws Exception {
		startProgram();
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
			// a dialog is answered a poll after it shows: by then its pane's shown event (which resets the value) is queued
			java.util.Set<Window> shown = new java.util.HashSet<Window>();
			for (int i = 0; i < 300 && next < values.length; i++) {
				for (Window w : Window.getWindows()) {
					if (!(w instanceof JDialog) || !w.isShowing() || shown.add(w) || !answered.add(w))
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

	/** The texts of the dialogs answered, once they hold the text (a dialog that is not modal is answered later). */
	static String awaitSeen(String text) throws InterruptedException {
		for (int i = 0; i < 100 && !seen.toString().contains(text); i++)
			Thread.sleep(100);
		return seen.toString();
	}

	static String text(Component c) {
		String s = c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() + " "
				: c instanceof javax.swing.text.JTextComponent ? ((javax.swing.text.JTextComponent) c).getText() + " " : "";
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				s += text(child);
		return s;
	}

	/** The button or box whose text starts with the name or whose action command is the name, or null. */
	static Component named(Component c, String name) {
		if (c instanceof AbstractButton && (String.valueOf(((AbstractButton) c).getText()).startsWith(name)
				|| name.equals(((AbstractButton) c).getActionCommand()))
				|| c instanceof JComboBox && name.equals(((JComboBox<?>) c).getActionCommand()))
			return c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				Component found = named(child, name);
				if (found != null)
					return found;
			}
		return null;
	}

	static AbstractButton button(Component c, String name) {
		return (AbstractButton) named(c, name);
	}

	/** The answers to an item that first asks for the device when the directory has more than one. */
	static Object[] withDevice(Device device, Object... answers) {
		if (DeviceDirectory.getDevices().size() < 2)
			return answers;
		Object[] all = new Object[answers.length + 1];
		all[0] = device;
		System.arraycopy(answers, 0, all, 1, answers.length);
		return all;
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

	static JMenuItem backingItem(Device device, String key) {
		for (Component c : device.createBackingMenu(FrameManager.getInstance().getActiveFrame()).getComponents())
			if (Toolbox.getString(key).equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
		return null;
	}

	@Test
	public void serialBackingStoreIsCreatedAndReopened() throws Exception {
		Process serial = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x150", "--id", "0x0A0B0D", "--address",
				"127.0.0.51", "--modbus-port", "0");
		try {
			Device d = startAndDiscover("127.0.0.51");
			File store = new File(Files.createTempDirectory("devicefiles").toFile(), "store.dw-graphics");
			choose(backingItem(d, "MENU_NEW_BACKING_STORE"), store);
			assertTrue(store.exists());
			assertEquals(store, d.getFirmware().getFile());
			d.getFirmware().setModelName("Store A"); // kept in the file

			choose(new DMenuItem.ClearDirectoryItem(true));
			Device again = startAndDiscover("127.0.0.51");
			assertNotSame(d, again);
			assertNull(again.getFirmware().getModelName());
			choose(backingItem(again, "MENU_SET_BACKING_STORE"), store);
			assertEquals("Store A", again.getFirmware().getModelName());

			// a file too short to be a store is refused, and the store in use stays
			File other = new File(store.getParentFile(), "short.dw-graphics");
			Files.write(other.toPath(), "ten bytes!".getBytes());
			choose(backingItem(again, "MENU_SET_BACKING_STORE"), other, JOptionPane.OK_OPTION);
			assertEquals(store, again.getFirmware().getFile());
		} finally {
			serial.destroy();
			serial.waitFor();
		}
	}

	@Test
	public void filesCarryTheDeviceValues() throws Exception {
		startProgram();
		choose(new DMenuItem.ClearDirectoryItem(true)); // Load to device takes the file's first device
		Device d = startAndDiscover(ADDRESS);
		Parameter scanRate = d.getParameter(4097);
		File dir = Files.createTempDirectory("devicefiles").toFile();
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
		choose(new DMenuItem.LoadToDeviceItem(FrameManager.getInstance().getActiveFrame(), true), withDevice(d, backup));
		assertEquals(30, scanRate.fetchDoubleValue(), 0);
	}
}
