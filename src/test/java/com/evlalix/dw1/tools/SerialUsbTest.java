package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.find;
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.DeviceODP2;
import com.evlalix.dw1.tools.model.SerialPort;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.FrameManager;

/**
 * The USB items report the missing dwUSB library and the program goes on; a serial discovery item opens the
 * port typed into its chooser (one end of a socat pseudo-terminal pair, not listed by jSerialComm) through
 * SerialPort, and the drive behind it (a stand-in, reached through a small relay on the other end that passes each
 * frame on as a datagram) is identified.
 */
public class SerialUsbTest {
	static final String IP = "127.0.0.24";
	Process standIn, socat;

	@After
	public void tearDown() throws Exception {
		for (Process p : new Process[] { standIn, socat })
			if (p != null)
				p.destroyForcibly().waitFor();
		Toolbox.prefs.remove("discovery-enabled"); // shared with the other tests
		Toolbox.prefs.flush();
	}

	@Test
	public void usbFailsSerialDiscovers() throws Exception {
		standIn = TestSupport.startStandIn("--type", "ODP2", "--firmware", "0x2018", "--id", "0x000125", "--address", IP,
				"--modbus-port", "0", "--set", "94=100", "--set", "96=0x1000", "--set", "91=0x2140");
		socat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0", "pty,raw,echo=0").redirectErrorStream(true).start();
		BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
		List<String> ptys = new ArrayList<String>();
		Pattern pty = Pattern.compile("PTY is (\\S+)");
		while (ptys.size() < 2) {
			Matcher m = pty.matcher(log.readLine());
			if (m.find())
				ptys.add(m.group(1));
		}
		relay(ptys.get(1));

		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback("127.0.0.25");
		Toolbox.prefs.putBoolean("discovery-enabled", false);
		Toolbox.prefs.put("serial-discovery-port", ""); // the chooser starts empty
		Toolbox.prefs.flush();
		Toolbox.main(new String[0]);
		for (int i = 0; i < 50 && FrameManager.getInstance().getActiveFrame() == null; i++)
			Thread.sleep(100);

		List<String> messages = answer(2, new Object[0]);
		SwingUtilities.invokeAndWait(new DMenuItem.UsbScanItem()::doClick);
		SwingUtilities.invokeAndWait(new DMenuItem.UsbResetItem()::doClick);
		assertTrue(messages.toString(), messages.toString().contains("USB native library not loaded"));
		assertTrue("the program goes on", FrameManager.getInstance().getActiveFrame().isShowing());

		answer(3, new Object[] { ptys.get(0), "1" });
		SwingUtilities.invokeAndWait(new DMenuItem.SerialDiscoveryItem(null, Device.Type.DRIVE)::doClick);
		SerialPort.SPAddress a = new SerialPort.SPAddress(ptys.get(0) + "#1");
		Device d = null;
		for (int i = 0; i < 150 && !(d instanceof DeviceODP2 && d.isReady()); i++) {
			Thread.sleep(100);
			d = DeviceDirectory.getDevice(a);
		}
		assertTrue("ODP2 behind " + a + ": " + d, d instanceof DeviceODP2);
		assertEquals(0x2140, d.readValue(91, com.evlalix.dw1.tools.model.Parameter.TRANSFER_DOUBLE), 0.0);
		assertFalse(DeviceDiscovery.isRunning());
	}

	/** The far end of the line: each frame read from the pseudo-terminal goes to the stand-in, its reply comes back. */
	static void relay(final String path) throws Exception {
		final RandomAccessFile line = new RandomAccessFile(path, "rw");
		final DatagramSocket udp = new DatagramSocket();
		udp.setSoTimeout(1000);
		Thread t = new Thread(() -> {
			byte[] b = new byte[2048];
			try {
				while (true) {
					int n = line.read(b);
					udp.send(new DatagramPacket(b, n, InetAddress.getByName(IP), 48556));
					DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
					try {
						udp.receive(reply);
						line.write(reply.getData(), 0, reply.getLength());
					} catch (java.net.SocketTimeoutException e) {
					}
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Answers the next count option panes in turn with the values (a port chooser gets it typed and OK clicked; an
	 * error message is closed and kept).
	 */
	static List<String> answer(final int count, final Object[] values) {
		final List<String> messages = new ArrayList<String>();
		Thread t = new Thread(() -> {
			int next = 0;
			List<JOptionPane> seen = new ArrayList<JOptionPane>();
			java.util.Set<JOptionPane> shown = new java.util.HashSet<JOptionPane>(); // answered a poll after it shows
			for (int i = 0; i < 100 && seen.size() < count; i++) {
				for (Window w : Window.getWindows()) {
					JOptionPane pane = find(w, JOptionPane.class);
					if (pane == null || !pane.isShowing() || shown.add(pane) || seen.contains(pane))
						continue;
					seen.add(pane);
					JTextArea text = find(pane, JTextArea.class);
					if (text != null)
						synchronized (messages) {
							messages.add(text.getText());
						}
					final Object value = next < values.length ? values[next++] : null;
					SwingUtilities.invokeLater(() -> {
						JComboBox<?> box = find(pane, JComboBox.class);
						if (value != null && box != null) { // the port chooser: the name typed, OK clicked
							((JTextField) box.getEditor().getEditorComponent()).setText((String) value);
							TestSupport.find(pane, JButton.class, UIManager.getString("OptionPane.okButtonText")).doClick();
							return;
						}
						if (value != null && pane.getWantsInput())
							pane.setInputValue(value);
						pane.setValue(JOptionPane.OK_OPTION);
					});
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
		return messages;
	}
}
