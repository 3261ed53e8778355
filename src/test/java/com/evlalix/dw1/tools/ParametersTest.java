package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceODP2;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.ParameterPanel;

/**
 * A click on the discovered ODP2 in the directory opens its page (type0C/odp2.dvg) with the values of the
 * stand-in, which follow changes made there (Modbus TCP); a value typed into the parameter's editor reaches the
 * stand-in's table, an out-of-range one is held to the range, and a read-only parameter gets a readout only.
 */
public class ParametersTest {
	static final String IP = "127.0.0.22";
	Process standIn;

	@After
	public void tearDown() throws Exception {
		if (standIn != null)
			standIn.destroyForcibly().waitFor();
	}

	@Test
	public void pageShowsFollowsAndWritesValues() throws Exception {
		standIn = TestSupport.startStandIn("--type", "ODP2", "--firmware", "0x2018", "--id", "0x000124", "--address", IP,
				"--modbus-port", "502", "--set", "94=100", "--set", "96=0x1000", "--set", "91=0x2140", "--set", "236=21");
		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback(IP);
		Toolbox.prefs.putBoolean("discovery-enabled", true);
		Toolbox.prefs.putBoolean("discovery-filter-group", false);
		Toolbox.prefs.putBoolean("discovery-filter-panel", false);
		Toolbox.prefs.flush();
		Toolbox.main(new String[0]);

		DeviceAddress a = new DeviceAddress.AddressKey(InetAddress.getByName(IP));
		Device device = null;
		for (int i = 0; i < 150 && !(device instanceof DeviceODP2 && device.isReady()); i++) {
			Thread.sleep(100);
			device = DeviceDirectory.getDevice(a);
		}
		assertTrue("ODP2 discovered: " + device, device instanceof DeviceODP2);
		KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
		click(frame, device);
		assertTrue(frame.getDocument().toString(), frame.getDocument().getUrl().toString().endsWith("type0C/odp2.dvg"));

		Parameter p = device.getParameter(236);
		assertNotNull("P2-36 on the page", frame.getDocument().findObjectFor(p));
		waitForValue(p, 21);
		modbus(6, 235, 55);
		waitForValue(p, 55);

		// the editor under the parameter's box
		setText(frame, p, "77");
		assertEquals(77, modbus(3, 235, 1));
		setText(frame, p, "70000");
		assertEquals("held to the maximum", 65535, modbus(3, 235, 1));

		// a read-only parameter gets a readout, no field to type in
		Parameter id = device.getParameter(91);
		assertFalse(id.isWritable());
		int editors = count(frame, ParameterPanel.SpinnerPanel.class);
		click(frame, id);
		assertEquals(editors, count(frame, ParameterPanel.SpinnerPanel.class));
		assertNotNull(find(frame, ParameterPanel.ReadoutPanel.class));

		// the drive stops answering its polls while its page is open: offline; it answers again: back online
		standIn.destroyForcibly().waitFor();
		for (int i = 0; i < 100 && !device.isOffline(); i++)
			Thread.sleep(100);
		assertTrue("silent drive offline", device.isOffline());
		standIn = TestSupport.startStandIn("--type", "ODP2", "--firmware", "0x2018", "--id", "0x000124", "--address", IP,
				"--modbus-port", "0", "--set", "94=100", "--set", "96=0x1000", "--set", "91=0x2140");
		for (int i = 0; i < 100 && device.isOffline(); i++)
			Thread.sleep(100);
		assertFalse("answering drive back online", device.isOffline());
	}

	/** A click on the tool's symbol, as DvgPanel passes it on: the hit test must pick the symbol. */
	static void click(final KeyModifiers frame, final DiagramTool tool) throws Exception {
		for (int i = 0; i < 30 && frame.getDocument().findObjectFor(tool) == null; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
			DVGDocument doc = frame.getDocument();
			DObject o = doc.findObjectFor(tool);
			assertNotNull(tool + " on " + doc, o);
			Rectangle2D b = o.getHitArea().getBounds2D();
			assertSame(o, doc.objectAt(b.getCenterX(), b.getCenterY()));
			MouseEvent e = new MouseEvent(frame.getDiagramView(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 10, 10, 1, false,
					MouseEvent.BUTTON1);
			o.onMouseReleased(new java.awt.geom.Point2D.Double(b.getCenterX(), b.getCenterY()), e, 0);
		});
		Thread.sleep(500);
	}

	/** Opens the parameter's editor and types the text, as the user does (Enter in the field). */
	static void setText(KeyModifiers frame, Parameter p, final String text) throws Exception {
		click(frame, p);
		final ParameterPanel.SpinnerPanel editor = find(frame, ParameterPanel.SpinnerPanel.class);
		assertNotNull("an editor for " + p, editor);
		SwingUtilities.invokeAndWait(() -> {
			JTextField field = find(editor, JTextField.class);
			field.setText(text);
			field.postActionEvent();
		});
		Thread.sleep(500);
	}

	static void waitForValue(Parameter p, double value) throws Exception {
		for (int i = 0; i < 50 && p.getDoubleValue() != value; i++)
			Thread.sleep(100);
		assertEquals(value, p.getDoubleValue(), 0.0);
	}

	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c) && c.isShowing())
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	static int count(Component c, Class<?> type) {
		int n = type.isInstance(c) && c.isShowing() ? 1 : 0;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				n += count(child, type);
		return n;
	}

	/** Modbus TCP at the stand-in: function 6 writes a register, 3 reads one (register = parameter id - 1). */
	static int modbus(int function, int register, int value) throws Exception {
		try (Socket s = new Socket(IP, 502)) {
			s.setSoTimeout(3000);
			s.getOutputStream().write(new byte[] { 0, 1, 0, 0, 0, 6, 1, (byte) function, (byte) (register >> 8), (byte) register,
					(byte) (value >> 8), (byte) value });
			byte[] r = new byte[12];
			new DataInputStream(s.getInputStream()).readFully(r, 0, function == 3 ? 11 : 12);
			return ((r[9] & 0xff) << 8) | (r[10] & 0xff);
		}
	}
}
