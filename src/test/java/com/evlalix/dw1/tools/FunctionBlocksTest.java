package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.all;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.net.InetAddress;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.FrameManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;

/** On a live dwM4-S the SFD opens from the device page; a placed block, a note and a connection reach the stand-in and read back. */
public class FunctionBlocksTest {
	static final String ADDRESS = "127.0.0.31";
	Process standIn;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0C", "--address", ADDRESS, "--modbus-port", "0");
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}

	/** Starts the program once in this JVM (roles open, no demo) and finds the stand-in. */
	static Device discover(String address) throws Exception {
		if (FrameManager.getInstance().getActiveFrame() == null) {
			for (String role : new String[] { "view", "operator", "engineer", "admin" })
				Toolbox.prefs.put("password-" + role, Capabilities.encodeKey(""));
			Toolbox.prefs.putBoolean("demo", false);
			TestSupport.useLoopback(address);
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

	static KeyModifiers frame() {
		return FrameManager.getInstance().getActiveFrame();
	}

	static MouseEvent mouse(Component c, boolean popup) {
		return mouse(c, popup, 0);
	}

	/** As above, with the given modifiers down too (the menu modifier opens a link in a new frame). */
	static MouseEvent mouse(Component c, boolean popup, int modifiers) {
		return new MouseEvent(c, popup ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
				(popup ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK) | modifiers, 40, 40, 1, popup, popup ? 3 : 1);
	}

	/** From the directory: the device's page, then the link at (x, y) on it, as a click opens them; returns the document. */
	static DVGDocument openFromDirectory(Device d, double x, double y) throws Exception {
		return openFromDirectory(d, x, y, 0);
	}

	/** As above, the link clicked with the given modifiers down. */
	static DVGDocument openFromDirectory(Device d, double x, double y, int modifiers) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			frame().openDocument(Toolbox.DIRECTORY_DOCUMENT, null);
			DVGDocument dir = frame().getDocument();
			d.onMouseReleased(new Point2D.Double(0, 0), mouse(dir.getPanel(), false), dir.findObjectFor(d));
			DVGDocument page = frame().getDocument();
			DObject link = page.objectAt(x, y);
			link.getEventSource().onMouseReleased(new Point2D.Double(x, y), mouse(page.getPanel(), false, modifiers), link);
		});
		return frame().getDocument();
	}

	/** The shown popup menu's item (path of labels), hidden before it is returned. */
	static JMenuItem popupItem(String... path) throws Exception {
		for (Window w : Window.getWindows())
			for (JPopupMenu p : all(w, JPopupMenu.class))
				if (p.isShowing()) {
					MenuElement m = p;
					for (String label : path)
						for (MenuElement e : (m instanceof JMenu ? ((JMenu) m).getPopupMenu() : m).getSubElements())
							if (e.getComponent() instanceof JMenuItem && label.equals(((JMenuItem) e.getComponent()).getText()))
								m = e;
					p.setVisible(false);
					return (JMenuItem) m.getComponent();
				}
		throw new Exception("no popup menu");
	}


	/** Answers the next option pane (from another thread) with the value. */
	static void answer(Object value) {
		answer(value, null, null);
	}

	/** Answers option panes with the value (after clicking the button labelled click, if any): the next one (done null), or all until done[0] is set. */
	static void answer(Object value, boolean[] done, String click) {
		boolean once = done == null;
		Thread t = new Thread(() -> {
			for (int i = 0; i < 300; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						for (Component c : ((JDialog) w).getContentPane().getComponents())
							if (c instanceof JOptionPane && ((JOptionPane) c).getValue() == JOptionPane.UNINITIALIZED_VALUE) {
								JOptionPane pane = (JOptionPane) c;
								SwingUtilities.invokeLater(() -> {
									for (javax.swing.AbstractButton b : all(pane, javax.swing.AbstractButton.class))
										if (b.getText().equals(click))
											b.doClick();
									if (pane.getWantsInput())
										pane.setInputValue(value);
									pane.setValue(pane.getWantsInput() ? JOptionPane.OK_OPTION : value);
								});
								if (once)
									return;
							}
				if (!once && done[0])
					return;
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

	/** Reopens the device: the directory forgets its devices (each stop confirmed), discovery reads it back from the stand-in. */
	static Device reopen(String address) throws Exception {
		boolean[] done = { false };
		answer(JOptionPane.OK_OPTION, done, null);
		DeviceDirectory.clear();
		done[0] = true;
		return discover(address);
	}

	static void choose(JMenuItem item) throws Exception {
		assertTrue(item.getText(), item.isEnabled());
		SwingUtilities.invokeAndWait(item::doClick);
	}

	@Test
	public void placeConnectCommitReopen() throws Exception {
		Device d = discover(ADDRESS);
		DVGDocument doc = openFromDirectory(d, 30, 50);
		assertTrue("SFD opens from the device page: " + doc, doc instanceof DSFD);
		DSFD sfd = (DSFD) doc;

		// place a block with the diagram's popup menu, then a note on page 2 (the page spinner)
		SwingUtilities.invokeAndWait(() -> sfd.showPopupMenu(new Point2D.Double(100, 100), mouse(sfd.getPanel(), true)));
		choose(popupItem("Math", "Add"));
		DObject drawn = sfd.objectAt(150, 140);
		assertTrue("block drawn where placed", drawn != null && drawn.getEventSource() instanceof FunctionBlock);
		// the device reports the written user data back before the next edit, as at a user's pace
		d.refresh();
		// move it by dragging: the gesture starts on the block, the drop arrives 100 further right and down
		java.awt.dnd.DragGestureRecognizer r = new java.awt.dnd.DragGestureRecognizer(java.awt.dnd.DragSource.getDefaultDragSource(), sfd.getPanel()) {
			protected void registerListeners() {}
			protected void unregisterListeners() {}
		};
		java.awt.datatransfer.Transferable[] dragged = { null };
		java.awt.dnd.DragGestureEvent gesture = new java.awt.dnd.DragGestureEvent(r, 2, new java.awt.Point(150, 140), java.util.List.of(mouse(sfd.getPanel(), false))) {
			public void startDrag(java.awt.Cursor c, java.awt.Image i, java.awt.Point o, java.awt.datatransfer.Transferable t, java.awt.dnd.DragSourceListener l) {
				dragged[0] = t;
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(com.evlalix.dw1.tools.ui.DynamicsManager.startDrag(150, 140, gesture, sfd));
			com.evlalix.dw1.tools.ui.DynamicsManager.drop(250, 240, new java.awt.dnd.DropTargetDropEvent(
					new java.awt.dnd.DropTarget().getDropTargetContext(), new java.awt.Point(250, 240), 2, 3), sfd, null);
			com.evlalix.dw1.tools.ui.DynamicsManager.setDragItem(null);
		});
		d.refresh();
		// connect by dragging the block's Sum pin (200 + 161.8, 200 + 50) onto its Input A pin (200, 200 + 30)
		SwingUtilities.invokeAndWait(() -> {
			assertTrue("the drag starts on the pin", com.evlalix.dw1.tools.ui.DynamicsManager.startDrag(361.8, 250, gesture, sfd));
			com.evlalix.dw1.tools.ui.DynamicsManager.drop(200, 230, new java.awt.dnd.DropTargetDropEvent(
					new java.awt.dnd.DropTarget().getDropTargetContext(), new java.awt.Point(200, 230), java.awt.dnd.DnDConstants.ACTION_LINK, java.awt.dnd.DnDConstants.ACTION_LINK) {
				public java.awt.datatransfer.Transferable getTransferable() {
					return dragged[0];
				}
				public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
					return dragged[0].isDataFlavorSupported(f);
				}
			}, sfd, null);
			com.evlalix.dw1.tools.ui.DynamicsManager.setDragItem(null);
		});
		// Diagram > Connect Parameter lists only sources: the block's Sum (id + 2), not its Input A (id)
		java.util.List<Integer> listed = new java.util.ArrayList<>();
		DeviceFilesTest.answer((java.util.function.Consumer<JDialog>) w -> {
			JOptionPane p = TestSupport.find(w, JOptionPane.class);
			for (Object v : p.getSelectionValues())
				listed.add(((com.evlalix.dw1.tools.model.Parameter) v).id);
			p.setValue(JOptionPane.CANCEL_OPTION);
		});
		choose(TestSupport.find(sfd.getMenu(), JMenuItem.class, Toolbox.getString("MENU_CONNECT")));
		int block = ((FunctionBlock) d.getFbe().getSteps().get(1)).getBlockId();
		assertTrue(listed.toString(), listed.contains(block + 2) && !listed.contains(block));
		SwingUtilities.invokeAndWait(() -> all(frame(), javax.swing.JSpinner.class).get(0).setValue(2));
		SwingUtilities.invokeAndWait(() -> sfd.showPopupMenu(new Point2D.Double(300, 60), mouse(sfd.getPanel(), true)));
		answer("pump note");
		choose(popupItem(Toolbox.getString("MENU_ADD_NOTE")));
		// a standard border, with the diagram menu's border dialog
		for (Component item : sfd.getMenu().getMenuComponents())
			if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(Toolbox.getString("MENU_FB_CHANGE_BORDER"))) {
				answer(JOptionPane.OK_OPTION, null, Toolbox.getString("DIALOG_BORDER_STD"));
				SwingUtilities.invokeAndWait(((JMenuItem) item)::doClick);
			}
		FBE fbe = d.getFbe();
		FunctionBlock add = (FunctionBlock) fbe.getSteps().get(1);
		assertEquals("Add", add.definition.name);

		Device again = reopen(ADDRESS);
		assertNotSame(d, again);
		FunctionBlock back = (FunctionBlock) again.getFbe().getSteps().get(1);
		assertEquals("Add", back.definition.name);
		assertEquals(add.getBlockId(), back.getBlockId());
		UserData data = again.getUserData();
		UserData.UserGraphicPoint at = data.getFunctionBlockLocation(back);
		assertEquals(200.0, at.x, 0.01);
		assertEquals(200.0, at.y, 0.01);
		assertEquals(1, data.getFonts().size());
		assertTrue("border: " + data.getUrl(), String.valueOf(data.getUrl()).endsWith("borders/Al.dvg"));
		UserData.FontHolder note = (UserData.FontHolder) data.getFonts().iterator().next();
		assertEquals("pump note", note.getName());
		assertEquals(1, note.getLocation().page);
		assertTrue(again.getFbe().getConnections().toString(),
				again.getFbe().getConnections().toString().contains("connect from " + (add.getBlockId() + 2) + " to " + add.getBlockId()));
		assertTrue(openFromDirectory(again, 30, 50) instanceof DSFD);
		// in the SFD, View > Home View moves the view and back leaves the SFD
		com.evlalix.dw1.tools.ui.DvgPanel view = frame().getDocument().getPanel();
		double[] was = { view.toDocX(0), view.toDocY(0), view.toDocX(100) };
		choose(TestSupport.find(frame().getJMenuBar(), JMenuItem.class, Toolbox.getString("HOME_VIEW")));
		assertFalse(java.util.Arrays.equals(was, new double[] { view.toDocX(0), view.toDocY(0), view.toDocX(100) }));
		SwingUtilities.invokeAndWait(() -> frame().actionPerformed(new java.awt.event.ActionEvent(view, 0, "back")));
		assertFalse(frame().getDocument() instanceof DSFD);
		assertTrue(openFromDirectory(again, 30, 80) instanceof com.evlalix.dw1.tools.diagram.FbeMenu);
	}
}
