package com.evlalix.dw1.tools;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.UserDiagram;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DiagramView;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

/** A parameter dragged into a new viewer opens the dock; paste adds another; as a trend it exports CSV, saves, reopens. */
public class UserDiagramTest {
	static final String ADDRESS = "127.0.0.42";
	Process standIn;
	File dir;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0E", "--address", ADDRESS,
				"--modbus-port", "0", "--set", "4102=5", "--set", "4103=77");
		dir = Files.createTempDirectory("userdiagram").toFile();
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
	}

	/** Runs the menu item on the event thread and answers its file chooser with the file. */
	static void chooseFile(JMenuItem item, File file) throws Exception {
		SwingUtilities.invokeLater(() -> item.doClick());
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					JFileChooser chooser = findChooser(((JDialog) w).getContentPane());
					if (chooser != null) {
						SwingUtilities.invokeAndWait(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
						return;
					}
				}
		}
		fail("no file chooser");
	}

	static JFileChooser findChooser(Container c) {
		for (Component child : c.getComponents()) {
			JFileChooser found = child instanceof JFileChooser ? (JFileChooser) child
					: child instanceof Container ? findChooser((Container) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static JMenuItem menuItem(UserDiagram dock, String key) {
		dock.menuSelected(null);
		for (int i = 0; i < dock.getMenu().getItemCount(); i++) {
			JMenuItem item = dock.getMenu().getItem(i);
			if (item != null && item.getText().equals(Toolbox.getString(key) == null ? key : Toolbox.getString(key)))
				return item;
		}
		throw new AssertionError("no menu item " + key);
	}

	@Test
	public void dockTrendCsvSaveReopen() throws Exception {
		for (String role : new String[] { "view", "operator", "engineer", "admin" })
			Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
		Toolbox.prefs.putBoolean("demo", false);
		TestSupport.useLoopback(ADDRESS);
		Toolbox.prefs.put("startup-document", "directory.dvg");
		Toolbox.prefs.flush();
		Toolbox.main(new String[0]);
		DeviceAddress address = new DeviceAddress.AddressKey(InetAddress.getByName(ADDRESS));
		for (int i = 0; i < 100 && !(DeviceDirectory.getDevice(address) != null && DeviceDirectory.getDevice(address).isReady()); i++)
			Thread.sleep(200);
		Device device = DeviceDirectory.getDevice(address);
		Parameter dragged = device.getParameter(0x1006), pasted = device.getParameter(0x1007);

		// Window menu "new viewer", then a parameter dragged into its empty view opens the dock
		SwingUtilities.invokeAndWait(() -> FrameManager.getInstance().actionPerformed(new ActionEvent(this, 0, "viewer")));
		KeyModifiers viewer = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof KeyModifiers && f.isShowing() && ((KeyModifiers) f).getDocument() == null)
				viewer = (KeyModifiers) f;
		DiagramView view = viewer.getDiagramView();
		SwingUtilities.invokeAndWait(() -> {
			DynamicsManager.setDragItem(dragged);
			view.drop(new DropTargetDropEvent(view.getDropTarget().getDropTargetContext(), new Point(40, 40),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
		});
		assertTrue(viewer.getDocument() instanceof UserDiagram);
		UserDiagram dock = (UserDiagram) viewer.getDocument();

		// copy ("copy to dock") and paste
		SwingUtilities.invokeAndWait(() -> {
			pasted.createDockMenuItem().doClick();
			new DMenuItem.PasteParameterItem(0, 0, dock).doClick();
		});
		SwingUtilities.invokeAndWait(() -> menuItem(dock, "USER_MENU_SHOW_TREND").doClick());
		Thread.sleep(3000);

		File csv = new File(dir, "trend.csv"), saved = new File(dir, "trend.dvg");
		chooseFile(menuItem(dock, "MENU_EXPORT_CSV"), csv);
		for (int i = 0; i < 50 && !(csv.exists() && new String(Files.readAllBytes(csv.toPath())).contains("77")); i++)
			Thread.sleep(100);
		String text = new String(Files.readAllBytes(csv.toPath()));
		assertTrue(text, text.contains(dragged.getQualifiedName()) && text.contains(pasted.getQualifiedName()) && text.contains("77"));

		chooseFile(menuItem(dock, "MENU_SAVE_AS"), saved);
		for (int i = 0; i < 50 && !saved.exists(); i++)
			Thread.sleep(100);
		String dvg = new String(Files.readAllBytes(saved.toPath()));
		assertTrue(dvg, dvg.contains("model=\"T ") && dvg.contains("P 4102") && dvg.contains("P 4103"));

		// reopen in the main window: a trend with both parameters bound to the device
		KeyModifiers main = viewer;
		for (Frame f : Frame.getFrames())
			if (f instanceof KeyModifiers && f != viewer && f.isShowing())
				main = (KeyModifiers) f;
		final KeyModifiers frame = main;
		java.net.URL url = saved.toURI().toURL();
		SwingUtilities.invokeAndWait(() -> frame.openDocument(url, null));
		assertTrue(frame.getDocument() instanceof UserDiagram);
		UserDiagram reopened = (UserDiagram) frame.getDocument();
		String report = "";
		for (int i = 0; i < 50 && !(report.contains(dragged.getQualifiedName()) && report.contains(pasted.getQualifiedName())); i++) {
			Thread.sleep(100);
			report = reopened.describeAt(0, 0, null);
		}
		assertTrue(report, report.contains(dragged.getQualifiedName()) && report.contains(pasted.getQualifiedName()));
	}
}
