package com.evlalix.dw1.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.SerialPort;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.VisibleWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each debug tool opens from its entry in the Tools menu's Debug submenu (shown with the
 * "debug" setting) and works against the device stand-in on 127.0.0.70: over UDP, over Modbus TCP
 * (port 502), and over a socat pseudo-terminal pair whose far end is a small RTU-to-TCP bridge
 * to the stand-in (test code). The plotter sweeps a parameter of the device; the hex converter converts.
 */
public class DebugToolsTest {
	static final String IP = "127.0.0.70";
	Process standIn, socat;
	String ptyA, ptyB;
	RandomAccessFile far;

	@Before
	public void setUp() throws Exception {
		Toolbox.prefs.putBoolean("debug", true);
		Toolbox.prefs.putBoolean("demo", false);
		Toolbox.prefs.put("password-admin", "");
		TestSupport.useLoopback(IP);
		Toolbox.prefs.flush();
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0C", "--address", IP, "--modbus-port", "502");
		socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(socat.getInputStream()));
		List<String> ptys = new ArrayList<String>();
		for (String line; ptys.size() < 2 && (line = r.readLine()) != null;) {
			Matcher m = Pattern.compile("PTY is (\\S+)").matcher(line);
			if (m.find())
				ptys.add(m.group(1));
		}
		ptyA = ptys.get(0);
		ptyB = ptys.get(1);
		far = new RandomAccessFile(ptyB, "rw");
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (!(w instanceof VisibleWindow))
					w.dispose();
		});
		if (far != null)
			far.close();
		if (socat != null)
			socat.destroyForcibly().waitFor();
		if (standIn != null)
			standIn.destroyForcibly().waitFor();
		Toolbox.prefs.remove("debug"); // shared with the other tests
		Toolbox.prefs.flush();
	}

	@Test
	public void debugToolsWorkFromTheirMenuEntries() throws Exception {
		VisibleWindow main = startProgram();

		// Debug Parameter: set and get a parameter over UDP
		Container f = open(main, "MENU_DEBUG_PARAMETER", "Debug Parameter", null);
		type(f, 0, IP);
		type(f, 1, "100");
		type(f, 2, "1234");
		click(f, "Set");
		type(f, 2, "");
		click(f, "Get");
		waitFor(() -> text(f, 2).equals("1234"), "Debug Parameter read back");

		// Debug Terminal: a raw type query (decimal bytes) and the device's answer
		Container t = open(main, "MENU_DEBUG_TERMINAL", "Debug Terminal", null);
		type(t, 0, IP);
		type(t, 1, "0 0 0 129 2 130 0 0 0 0 0 0 0 0 0 0");
		click(t, "Send");
		waitFor(() -> text(t, 2).contains(" -> "), "Debug Terminal answer");

		// Debug ModbusTCP (original): reads parameter 100 at port 502
		Container o = open(main, "MENU_DEBUG_TCP", "Debug ModbusTCP (original)", null);
		type(o, 0, IP);
		type(o, 1, "100");
		click(o, "Get");
		waitFor(() -> text(o, 2).equals("1234"), "ModbusTCP (original)");

		// Debug ModbusTCP (new): host asked for, FC03 read of register 99 (id 100)
		Container n = open(main, "MENU_DEBUG_MODBUS_TCP", "Debug ModbusTCP (new)", IP);
		type(n, 0, "00 63 00 01");
		click(n, "Send");
		waitFor(() -> text(n, 2).contains("1234"), "ModbusTCP (new) result");
		// 125 registers from 0: the 259-byte reply is read whole, register 99 is the 100th value
		type(n, 0, "00 00 00 7D");
		SwingUtilities.invokeLater(() -> click(n, "Send")); // a reply read short would stop here in an error dialog
		waitFor(() -> text(n, 2).trim().split(" +").length == 125 && text(n, 2).trim().split(" +")[99].equals("1234"),
				"ModbusTCP (new) 125 registers");
		close(n);

		// Debug ModbusRTU over the pseudo-terminal; the far end bridges to the stand-in's Modbus TCP
		Thread bridge = new Thread(this::bridge);
		bridge.setDaemon(true);
		bridge.start();
		Container m = open(main, "MENU_DEBUG_MODBUS_RTU", "Debug ModbusRTU", ptyA);
		type(m, 0, "00 63 00 01");
		click(m, "Send");
		waitFor(() -> text(m, 1).contains("01 03 02 04 D2"), "ModbusRTU reply");
		close(m);
		bridge.interrupt();
		bridge.join(3000);

		// the sniffers and the encoder monitor read frames sent from the far end
		Container s = open(main, "MENU_DEBUG_SNIFFER", "ModbusRTU \"Sniffer\"", ptyA);
		sendFar(new byte[] { 1, 6, 0, 99, 0, 7 });
		waitFor(() -> text(s, 0).contains("PRESET 100 to 7"), "sniffer log");
		close(s);
		Container h = open(main, "MENU_DEBUG_SERIAL_SNIFFER", "Serial \"Sniffer\"", ptyA);
		far.write(new byte[] { 0x12, 0x34, (byte) 0xAB });
		waitFor(() -> text(h, 0).contains("12 34 ab"), "serial sniffer");
		close(h);
		Container e = open(main, "MENU_DEBUG_ENCODER_MONITOR", "Remote Encoder Monitor", ptyA);
		far.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 6 });
		waitFor(() -> text(e, 0).contains("ENC2 Y+"), "encoder monitor");
		close(e);
		Container z = open(main, "MENU_DEBUG_ENCODER_SNIFFER", "Encoder \"Sniffer\"", ptyA);
		sendFar(new byte[] { 1, 6, 0, 15, 0, 100 });
		sendFar(new byte[] { 1, 6, 0, 15, (byte) 0xFF, (byte) 0x9C });
		sendFar(new byte[] { 1, 6, 0, 17, 0, 3 });
		waitFor(() -> text(z, 0).contains("-100 (100)") && text(z, 0).contains("ERROR: 3"), "encoder sniffer");
		close(z);

		// Plotter: on the device's own page, sweep parameter 0x1008 (0..65535 in steps of 10000)
		Device device = discover(IP);
		SwingUtilities.invokeAndWait(() -> new DMenuItem.DeviceItem(device, main, false, true).doClick());
		waitFor(() -> main.getDocument() != null && main.getDocument().getDevice() == device, "device page");
		Container p = open(main, "MENU_DEBUG_PLOTTER", "Basic Plotter", null);
		type(p, 0, "0x1008");
		type(p, 1, "0x1008");
		type(p, 2, "10000");
		type(p, 3, "10");
		click(p, "Plot");
		waitFor(() -> window("Plot") != null, "the plot window");
		assertEquals(60000, device.getParameter(0x1008).fetchDoubleValue(), 0.5);

		// Hex converter (Tools menu)
		Container x = open(main, "TITLE_HEX_CONVERTER", Toolbox.getString("TITLE_HEX_CONVERTER"), null);
		type(x, 0, "65535");
		click(x, Toolbox.getString("TITLE_CONVERT"));
		waitFor(() -> label(x).contains("0000 FFFF"), "hex");
	}

	/** The program from its start (once per test JVM); its main window (with the Debug menu if debug is set). */
	static VisibleWindow startProgram() throws Exception {
		if (window(null) == null)
			new Thread(() -> Toolbox.main(new String[0])).start();
		waitFor(() -> window(null) != null, "the main window");
		VisibleWindow[] w = new VisibleWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = (VisibleWindow) window(null);
			if (Capabilities.isDebug() && item(w[0].getJMenuBar(), "MENU_DEBUG_TERMINAL") == null) {
				try {
					w[0] = new VisibleWindow(); // a window opened after "debug" was set has the Debug menu
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				w[0].setVisible(true);
			}
		});
		return w[0];
	}

	/** The device at this address, found by the program's discovery. */
	static Device discover(String ip) throws Exception {
		DeviceAddress.AddressKey key = new DeviceAddress.AddressKey(InetAddress.getByName(ip));
		DeviceDiscovery.discover(key);
		waitFor(() -> DeviceDirectory.getDevice(key) != null && DeviceDirectory.getDevice(key).isReady(), "discovery");
		return DeviceDirectory.getDevice(key);
	}

	/** Chooses the menu entry, answers the dialog it asks (if answer is given) and returns the tool's window. */
	Container open(VisibleWindow main, String key, String title, String answer) throws Exception {
		JMenuItem mi = item(main.getJMenuBar(), key);
		assertTrue(key + " in the menu", mi != null);
		SwingUtilities.invokeLater(mi::doClick);
		if (answer != null) {
			waitFor(() -> dialog() != null, "the question of " + key);
			SwingUtilities.invokeAndWait(() -> {
				JDialog d = dialog();
				Component c = find(d, JComboBox.class, 0);
				if (c != null)
					((JComboBox) c).setSelectedItem(answer);
				else
					((JTextComponent) find(d, JTextComponent.class, 0)).setText(answer);
				click(d, javax.swing.UIManager.getString("OptionPane.okButtonText"));
			});
		}
		waitFor(() -> window(title) != null, "window " + title);
		return window(title);
	}

	static Window window(String title) {
		for (Window w : Window.getWindows())
			if (w.isShowing() && (title == null ? w instanceof VisibleWindow && ((VisibleWindow) w).getJMenuBar() != null
					: w instanceof Frame && ((Frame) w).getTitle().startsWith(title)))
				return w;
		return null;
	}

	static JDialog dialog() {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JDialog && find((JDialog) w, JOptionPane.class, 0) != null)
				return (JDialog) w;
		return null;
	}

	static JMenuItem item(Container menu, String key) {
		String label = Toolbox.getString(key) == null ? key : Toolbox.getString(key);
		Component[] c = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents() : menu.getComponents();
		for (Component k : c) {
			if (k instanceof JMenuItem && label.equals(((JMenuItem) k).getText()))
				return (JMenuItem) k;
			if (k instanceof JMenu && item((JMenu) k, key) != null)
				return item((JMenu) k, key);
		}
		return null;
	}

	/** The n-th component of a class in the window, depth first. */
	static Component find(Container c, Class<? extends Component> cls, int n) {
		List<? extends Component> all = TestSupport.all(c, cls);
		return n < all.size() ? all.get(n) : null;
	}

	static void type(Container w, int n, String s) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((JTextComponent) find(w, JTextComponent.class, n)).setText(s));
	}

	static String text(Container w, int n) {
		return ((JTextComponent) find(w, JTextComponent.class, n)).getText();
	}

	static String label(Container w) {
		return ((javax.swing.JLabel) find(w, javax.swing.JLabel.class, 0)).getText();
	}

	static void click(Container w, String text) {
		for (Component b : TestSupport.all(w, AbstractButton.class))
			if (text.equals(((AbstractButton) b).getText())) {
				try {
					if (SwingUtilities.isEventDispatchThread())
						((AbstractButton) b).doClick();
					else
						SwingUtilities.invokeAndWait(((AbstractButton) b)::doClick);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
	}

	static void close(Container w) throws Exception {
		SwingUtilities.invokeAndWait(((Window) w)::dispose);
		Thread.sleep(1200); // the runner closes the port after its read times out
	}

	static void waitFor(Callable<Boolean> done, String what) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				if (done.call())
					return;
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		JDialog d = dialog();
		throw new AssertionError("timed out: " + what + (d == null ? "" : " (dialog: "
				+ java.util.Arrays.deepToString(new Object[] { ((JOptionPane) find(d, JOptionPane.class, 0)).getMessage() }) + ")"));
	}

	/** An RTU frame (CRC added) from the far end of the serial line. */
	void sendFar(byte[] f) throws Exception {
		byte[] b = new byte[f.length + 2];
		System.arraycopy(f, 0, b, 0, f.length);
		SerialPort.putCrc(b, f.length);
		far.write(b);
	}

	/** The far end: Modbus RTU requests (FC 3/6) passed to the stand-in's Modbus TCP, its replies passed back. */
	void bridge() {
		try (Socket tcp = new Socket(IP, 502)) {
			OutputStream out = tcp.getOutputStream();
			InputStream in = tcp.getInputStream();
			byte[] rtu = new byte[8];
			while (!Thread.currentThread().isInterrupted()) {
				far.readFully(rtu);
				byte[] req = { 0, 0, 0, 0, 0, 6, rtu[0], rtu[1], rtu[2], rtu[3], rtu[4], rtu[5] };
				out.write(req);
				byte[] head = new byte[7];
				new java.io.DataInputStream(in).readFully(head);
				byte[] pdu = new byte[head[5] - 1];
				new java.io.DataInputStream(in).readFully(pdu);
				byte[] reply = new byte[pdu.length + 1];
				reply[0] = rtu[0];
				System.arraycopy(pdu, 0, reply, 1, pdu.length);
				sendFar(reply);
			}
		} catch (Exception e) {
		}
	}
}
