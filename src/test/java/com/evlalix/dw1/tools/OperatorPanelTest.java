package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.find;
import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.PanelRegistry;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.panel.LinkRendererDialog;
import com.evlalix.dw1.tools.panel.PanelSetterDialog;
import com.evlalix.dw1.tools.panel.PTMeter;
import com.evlalix.dw1.tools.panel.PTParameter;
import com.evlalix.dw1.tools.panel.PTPushbuttonStart;
import com.evlalix.dw1.tools.panel.ParameterRendererDialog;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

/**
 * On the operator panel (startup document panel.dvg) a pushbutton and a meter tile act on the stand-in, the
 * meter's setter writes a value, a link tile is added, the panels are exported and imported, a panel key hides them.
 */
public class OperatorPanelTest {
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
		for (String key : new String[] { "startup-document", "panel-keys", "panel-setter-show-keypad" })
			Toolbox.prefs.remove(key);
		Toolbox.prefs.flush();
	}

	/** Starts the program in this JVM (roles open, no demo, the stand-in as the group address), with the given arguments. */
	static void startProgram(String address, String startup, String... args) throws Exception {
		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback(address);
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

	/** Runs the action on the event thread (it may open a modal dialog) and returns the dialog of the type that shows. */
	static Window dialogOf(Runnable action, Class<?> type) throws Exception {
		SwingUtilities.invokeLater(action);
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Clicks the button with the text (or the action command) in the window, on the event thread. */
	static void click(Window w, String... texts) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (String text : texts) {
				AbstractButton b = (AbstractButton) find(w, AbstractButton.class, text);
				assertNotNull(text, b);
				b.doClick();
			}
		});
	}

	/** Answers the file chooser the action opens with the file. */
	static void chooseFile(Runnable action, File file) throws Exception {
		Window w = dialogOf(action, JDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = (JFileChooser) find(w, JFileChooser.class, null);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Copies the parameter (its "copy to dock" item), pastes it as a tile at (x, y) of page 0, picks the renderer. */
	static void addTile(DPanel panel, Parameter p, int x, int y, Class<?> renderer) throws Exception {
		SwingUtilities.invokeAndWait(() -> p.createDockMenuItem().doClick());
		DMenuItem paste = new DMenuItem.PasteTileItem(panel.getController(), panel.getPageName(), 0, x, y);
		assertTrue(paste.isEnabled());
		Window d = dialogOf(() -> paste.doClick(), ParameterRendererDialog.class);
		click(d, Toolbox.getString("TITLE_ALL"));
		SwingUtilities.invokeAndWait(() -> {
			JList list = (JList) find(d, JList.class, null);
			for (int i = 0; i < list.getModel().getSize(); i++) {
				PTParameter.RendererInfo info = (PTParameter.RendererInfo) list.getModel().getElementAt(i);
				assertTrue(info.toString() != null && info.getDescription() != null); // each tile type has a name and a description
				if (info.rendererClass == renderer)
					list.setSelectedIndex(i);
			}
		});
		click(d, Toolbox.getString("BUTTON_OK"));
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
		assertEquals(1234, ((PTMeter) meter).getDisplayParameter().getDoubleValue(), 0);
		Field arc = PTMeter.class.getDeclaredField("scaleArc");
		arc.setAccessible(true);
		assertTrue("the needle moved off zero", ((Arc2D) arc.get(meter)).getAngleExtent() != 0);

		// a click on the meter opens its setter; 300 entered on the keypad is written to the stand-in
		Window setter = dialogOf(() -> {
			view.dispatchEvent(press(view, MouseEvent.MOUSE_PRESSED, 1, 0));
			view.dispatchEvent(press(view, MouseEvent.MOUSE_RELEASED, 1, 0));
		}, PanelSetterDialog.class);
		click(setter, Toolbox.getString("BUTTON_KEYPAD_TOGGLE_FALSE"));
		click(setter, "3", "0", "0", "e", Toolbox.getString("BUTTON_DONE"));
		assertEquals(300, shown.fetchDoubleValue(), 0);

		// a link tile to page 1
		Window link = dialogOf(() -> new DMenuItem.NewLinkTileItem(panel.getController(), panel.getPageName(), 0, 2, 0).doClick(),
				LinkRendererDialog.class);
		SwingUtilities.invokeAndWait(() -> ((JList) find(link, JList.class, null)).setSelectedIndex(0));
		click(link, Toolbox.getString("BUTTON_OK"));
		UserData data = device.getUserData();
		assertEquals(3, data.getPages().size());

		// export the panels, remove the tiles, import them again
		File file = File.createTempFile("panels", ".dw-system");
		chooseFile(() -> new DMenuItem.PanelExportItem(panel.getController()).doClick(), file);
		SwingUtilities.invokeAndWait(() -> {
			for (Object tile : new ArrayList<Object>(data.getPages()))
				data.removePanelTile((UserData.PanelTileD) tile);
		});
		chooseFile(() -> new DMenuItem.PanelImportItem(panel.getController()).doClick(), file);
		click(dialogOf(() -> { }, JDialog.class), javax.swing.UIManager.getString("OptionPane.yesButtonText"));
		for (int i = 0; i < 50 && data.getPages().size() < 3; i++)
			Thread.sleep(100);
		assertEquals("imported tiles", 3, data.getPages().size());

		// a panel key on the device hides its tiles until the key is entered (Panel Keys)
		device.getFirmware().setUnit("k1");
		for (int i = 0; i < 50 && !device.getFirmware().getUnit().equals("k1"); i++) {
			device.getFirmware().refresh();
			Thread.sleep(100);
		}
		assertTrue(PanelRegistry.getVisibleTiles().isEmpty());
		Window keys = dialogOf(() -> new DMenuItem.PanelKeysItem(panel.getController()).doClick(), JDialog.class);
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(keys, JTextField.class, null)).setText("k1"));
		click(keys, javax.swing.UIManager.getString("OptionPane.okButtonText"));
		for (int i = 0; i < 50 && PanelRegistry.getVisibleTiles().size() < 3; i++)
			Thread.sleep(100);
		assertEquals(3, PanelRegistry.getVisibleTiles().size());
	}
}
