package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.lang.reflect.Field;
import java.net.InetAddress;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.panel.PTMeter;
import com.evlalix.dw1.tools.panel.PTParameter;
import com.evlalix.dw1.tools.panel.PTPushbuttonStart;
import com.evlalix.dw1.tools.panel.ParameterRendererDialog;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

/** J12: the operator panel (startup document panel.dvg) gets a pushbutton and a meter tile; both act on the stand-in. */
public class J12OperatorPanelTest {
	static final String ADDRESS = "127.0.0.41";
	Process standIn;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0D", "--address", ADDRESS,
				"--modbus-port", "0", "--set", "4103=1234");
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
	}

	/** Starts the program in this JVM (roles open, no demo, the stand-in as the group address), with the given arguments. */
	static void startProgram(String address, String startup, String... args) throws Exception {
		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
		Toolbox.prefs.putBoolean("demo", false);
		Toolbox.prefs.put("daemon-port", "0");
		Toolbox.prefs.put("daemon-group-address", address);
		Toolbox.prefs.put("startup-document", startup);
		Toolbox.prefs.flush();
		Toolbox.main(args);
	}

	/** Waits until the active frame shows an operator panel and the stand-in is in the directory. */
	static DPanel waitForPanel(String address) throws Exception {
		DeviceAddress a = new DeviceAddress.AddressKey(InetAddress.getByName(address));
		for (int i = 0; i < 150; i++) {
			KeyModifiers frame = FrameManager.getInstance().getActiveFrame();
			Device d = DeviceDirectory.getDevice(a);
			if (frame != null && frame.getDocument() instanceof DPanel && d != null && d.isReady())
				return (DPanel) frame.getDocument();
			Thread.sleep(200);
		}
		throw new Exception("no operator panel with the device at " + address);
	}

	static Component find(Container c, Class<?> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return child;
			if (child instanceof Container) {
				Component found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Copies the parameter (its "copy to dock" item), pastes it as a tile at (x, y) of page 0, picks the renderer. */
	static void addTile(DPanel panel, Parameter p, int x, int y, Class<?> renderer) throws Exception {
		SwingUtilities.invokeAndWait(() -> p.createDockMenuItem().doClick());
		DMenuItem paste = new DMenuItem.PasteTileItem(panel.getController(), panel.getPageName(), 0, x, y);
		assertTrue(paste.isEnabled());
		SwingUtilities.invokeLater(() -> paste.doClick());
		ParameterRendererDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof ParameterRendererDialog && w.isShowing())
					dialog = (ParameterRendererDialog) w;
		}
		assertNotNull("renderer dialog", dialog);
		final ParameterRendererDialog d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			((AbstractButton) find(d.getContentPane(), AbstractButton.class, Toolbox.getString("TITLE_ALL"))).doClick();
			JList list = (JList) find(d.getContentPane(), JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (((PTParameter.RendererInfo) list.getModel().getElementAt(i)).rendererClass == renderer)
					list.setSelectedIndex(i);
			((AbstractButton) find(d.getContentPane(), AbstractButton.class, Toolbox.getString("BUTTON_OK"))).doClick();
		});
	}

	/** A left-button mouse event on the panel at the centre of tile (col, row). */
	static MouseEvent press(DvgPanel view, int id, int col, int row) {
		double docX = DPanel.GROUP_X0 + col * DPanel.TILE_WIDTH + 96, docY = DPanel.GROUP_Y0 + row * DPanel.TILE_HEIGHT + 120;
		double scale = 1000.0 / (view.toDocX(1000) - view.toDocX(0));
		int sx = (int) Math.round((docX - view.toDocX(0)) * scale), sy = (int) Math.round((docY - view.toDocY(0)) * scale);
		return new MouseEvent(view, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, sx, sy, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	public void pushbuttonAndMeter() throws Exception {
		startProgram(ADDRESS, "panel.dvg");
		DPanel panel = waitForPanel(ADDRESS);
		Device device = DeviceDirectory.getDevice(new DeviceAddress.AddressKey(InetAddress.getByName(ADDRESS)));
		Parameter button = device.getParameter(0x1006), shown = device.getParameter(0x1007);
		addTile(panel, button, 0, 0, PTPushbuttonStart.class);
		addTile(panel, shown, 1, 0, PTMeter.class);
		assertEquals(2, device.getUserData().getPages().size());

		DvgPanel view = panel.getPanel();
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(press(view, MouseEvent.MOUSE_PRESSED, 0, 0)));
		Thread.sleep(500);
		assertEquals("pushbutton pressed: the stand-in holds 1", 1.0, button.fetchDoubleValue(), 0);
		SwingUtilities.invokeAndWait(() -> view.dispatchEvent(press(view, MouseEvent.MOUSE_RELEASED, 0, 0)));
		Thread.sleep(500);
		assertEquals("pushbutton released: the stand-in holds 0", 0.0, button.fetchDoubleValue(), 0);

		Object meter = null;
		for (int i = 0; i < 50; i++) {
			meter = panel.objectAt(DPanel.GROUP_X0 + DPanel.TILE_WIDTH + 96, DPanel.GROUP_Y0 + 120).getEventSource();
			if (meter instanceof PTMeter && ((PTMeter) meter).getDisplayParameter().getDoubleValue() == 1234)
				break;
			Thread.sleep(200);
		}
		assertTrue(meter instanceof PTMeter);
		System.out.println("meter " + meter + " pages " + device.getUserData().getPages());
		assertEquals(1234, ((PTMeter) meter).getDisplayParameter().getDoubleValue(), 0);
		Field arc = PTMeter.class.getDeclaredField("scaleArc");
		arc.setAccessible(true);
		assertTrue("the needle moved off zero", ((Arc2D) arc.get(meter)).getAngleExtent() != 0);
	}
}
