package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.find;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evlalix.dw1.tools.diagram.DConnections;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;

/** The connections overview lists the dwM4-S's connection; its menu (title, delete) acts on it and on the stand-in. */
public class ConnectionsTest {
	static final String ADDRESS = "127.0.0.32";
	Process standIn;

	@Before
	public void setUp() throws Exception {
		standIn = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0D", "--address", ADDRESS, "--modbus-port", "0");
	}

	@After
	public void tearDown() throws Exception {
		standIn.destroy();
		standIn.waitFor();
	}

	/** Right-clicks the SFD list's entry of the connection, as the user opens its menu. */
	static void popupOnConnectionEntry() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			DSFD.FbeList list = find(FunctionBlocksTest.frame(), DSFD.FbeList.class);
			for (Component entry : list.getComponents())
				if (entry.getClass().getSimpleName().equals("ConnectionEntry")) {
					list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
							InputEvent.BUTTON3_DOWN_MASK, entry.getX() + 5, entry.getY() + 5, 1, true, 3));
					return;
				}
			fail("no connection in the SFD list");
		});
	}

	/** Right-clicks the connection's route in the SFD. */
	static void routeMenu(DSFD sfd) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (int x = -100; x < 500; x += 2)
				for (int y = -100; y < 400; y += 2) {
					com.evlalix.dw1.tools.diagram.DObject o = sfd.objectAt(x, y);
					if (o != null && o.getEventSource() instanceof com.evlalix.dw1.tools.model.ConnectionGraphic) {
						o.getEventSource().onPopupTrigger(new java.awt.geom.Point2D.Double(x, y), new MouseEvent(sfd.getPanel(), MouseEvent.MOUSE_PRESSED,
								System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 40, 40, 1, true, 3));
						return;
					}
				}
			fail("no route drawn");
		});
	}

	@Test
	public void overviewAndMenu() throws Exception {
		Device d = FunctionBlocksTest.discover(ADDRESS);
		FBE fbe = d.getFbe();
		fbe.addBlock(new FunctionBlock(fbe, FunctionBlock.getDefinition(2, fbe), fbe.getFunctionBlockIndex(3)));
		FunctionBlock add = (FunctionBlock) fbe.getSteps().get(1);
		Parameter sum = add.getParameter(add.getBlockId() + 2);
		Parameter input = add.getParameter(add.getBlockId());
		// the overview, from the device page's link, Ctrl-clicked into its own frame and left open
		com.evlalix.dw1.tools.ui.KeyModifiers main = FunctionBlocksTest.frame();
		DVGDocument doc = FunctionBlocksTest.openFromDirectory(d, 30, 110, InputEvent.CTRL_DOWN_MASK);
		assertTrue("overview: " + doc, doc instanceof DConnections);
		com.evlalix.dw1.tools.ui.KeyModifiers overview = FunctionBlocksTest.frame();
		assertNotSame(main, overview);
		Thread.sleep(500); // the new frame's activation, then the main frame's again, as the user clicks it
		com.evlalix.dw1.tools.ui.FrameManager.getInstance().setActiveFrame(main);
		// the connect dialog of the Sum pin lists the block's inputs: the user picks the device and Input A
		DeviceFilesTest.answer((java.util.function.Consumer<javax.swing.JDialog>) w -> {
			java.util.List<javax.swing.JList> lists = TestSupport.all(w, javax.swing.JList.class);
			lists.get(0).setSelectedValue(d, false);
			lists.get(1).setSelectedValue(input, false);
			javax.swing.JButton ok = find(w, javax.swing.JButton.class, Toolbox.getString("BUTTON_OK"));
			if (ok.isEnabled())
				ok.doClick();
			else
				w.dispose();
		});
		SwingUtilities.invokeAndWait(() -> com.evlalix.dw1.tools.ui.ParameterDialog.showDialog(sum, 0, 0, FunctionBlocksTest.frame()));
		assertEquals("connected from the dialog", 1, d.getConnectionsTo(input.id).size());
		ShellTest.waitFor(() -> doc.findObjectFor(sum) != null, 5000); // source listed, once the updater rereads the program pages
		assertNotNull("destination listed", doc.findObjectFor(input));

		// the connection's menu in the SFD list: its title item, then delete
		DSFD sfd = (DSFD) FunctionBlocksTest.openFromDirectory(d, 30, 50);
		// the menu's jump item opens the source block's page
		popupOnConnectionEntry();
		boolean[] done = { false };
		FunctionBlocksTest.answer(javax.swing.JOptionPane.OK_OPTION, done, null); // an exception dialog would block
		FunctionBlocksTest.choose(FunctionBlocksTest.popupItem(Toolbox.getString("MENU_PARM_JUMP_IN")));
		done[0] = true;
		DVGDocument jumped = FunctionBlocksTest.frame().getDocument();
		assertTrue("jump: " + jumped.getUrl(), jumped.getUrl().toString().endsWith("fbe-add.dvg"));
		sfd = (DSFD) FunctionBlocksTest.openFromDirectory(d, 30, 50);
		// placed block and route (as a drop of the list entries does): split and join from the route's menu
		UserData data = d.getUserData();
		data.setFunctionBlockLocation(add, new UserData.UserGraphicPoint(100, 100, 0), UserData.STANDARD);
		data.setConnectionData(data.createConnectionData((com.evlalix.dw1.tools.model.Connection) d.getConnections().get(0)));
		data.writeToDevice();
		routeMenu(sfd);
		FunctionBlocksTest.choose(FunctionBlocksTest.popupItem(Toolbox.getString("MENU_CONN_SPLIT")));
		assertTrue(data.getConnections().iterator().next().toString(), ((UserData.ConnectionSettings) data.getConnections().iterator().next()).isSplit());
		d.refresh(); // the user data read back from the stand-in, as at the device's start, keeps the split
		UserData back = new com.evlalix.dw1.tools.model.UserData1000(d.getFirmware());
		assertTrue("split kept: " + back.getConnections(), ((UserData.ConnectionSettings) back.getConnections().iterator().next()).isSplit());
		routeMenu(sfd);
		FunctionBlocksTest.choose(FunctionBlocksTest.popupItem(Toolbox.getString("MENU_CONN_JOIN")));
		assertFalse(((UserData.ConnectionSettings) data.getConnections().iterator().next()).isSplit());
		popupOnConnectionEntry();
		FunctionBlocksTest.choose(FunctionBlocksTest.popupItem(d.getConnections().get(0).toString()));
		popupOnConnectionEntry();
		FunctionBlocksTest.choose(FunctionBlocksTest.popupItem(Toolbox.getString("MENU_CONN_DELETE")));
		assertTrue(d.getConnections().toString(), d.getConnections().isEmpty());
		ShellTest.waitFor(() -> doc.findObjectFor(sum) == null, 5000); // the open overview drops the deleted connection
		SwingUtilities.invokeAndWait(() -> overview.dispatchEvent(new java.awt.event.WindowEvent(overview, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		com.evlalix.dw1.tools.ui.FrameManager.getInstance().setActiveFrame(main);

		// the stand-in holds the program without the connection
		Device again = FunctionBlocksTest.reopen(ADDRESS);
		assertEquals(again.getFbe().getConnections().toString(), 2, again.getFbe().getSteps().size());
		assertTrue(again.getConnections().toString(), again.getConnections().isEmpty());
	}

	/** A network connection between two dwM4-S: made as the parameter dialog connects, its period changed from its menu. */
	@Test
	public void networkConnectionPeriod() throws Exception {
		Process second = TestSupport.startStandIn("--type", "M4S", "--firmware", "0x1036", "--id", "0x0A0B0E", "--address", "127.0.0.120", "--modbus-port", "0");
		try {
			Device src = FunctionBlocksTest.discover(ADDRESS), dst = FunctionBlocksTest.discover("127.0.0.120");
			Parameter[] ends = new Parameter[2];
			for (Device dev : new Device[] { src, dst }) {
				FBE fbe = dev.getFbe();
				fbe.addBlock(new FunctionBlock(fbe, FunctionBlock.getDefinition(2, fbe), fbe.getFunctionBlockIndex(3)));
				FunctionBlock add = (FunctionBlock) fbe.getSteps().get(1);
				ends[dev == src ? 0 : 1] = add.getParameter(add.getBlockId() + (dev == src ? 2 : 0));
			}
			Parameter from = ends[0], to = ends[1];
			FunctionBlocksTest.openFromDirectory(src, 30, 50);
			from.connectTo(to);
			com.evlalix.dw1.tools.model.Connection c = (com.evlalix.dw1.tools.model.Connection) src.getConnectionsFrom(from.id).get(0);
			assertEquals(to, c.getTargetParameter());
			// the open SFD's device list names the new connection's destination, without reopening
			java.util.List<String> labels = new java.util.ArrayList<>();
			SwingUtilities.invokeAndWait(() -> TestSupport.all(find(FunctionBlocksTest.frame(), DSFD.DeviceList.class), javax.swing.JLabel.class).forEach(l -> labels.add(l.getText())));
			assertTrue(labels.toString(), labels.contains(c.describe(src)) && c.describe(src).endsWith(to.getNameRelativeTo(src)));
			javax.swing.JPopupMenu[] menu = { null };
			SwingUtilities.invokeAndWait(() -> menu[0] = c.createPopupMenu(FunctionBlocksTest.mouse(FunctionBlocksTest.frame(), true)));
			FunctionBlocksTest.answer("50");
			FunctionBlocksTest.choose(PhantomTest.menuItem(menu[0].getComponents(), "MENU_CONN_PERIOD"));
			Device again = FunctionBlocksTest.reopen(ADDRESS);
			com.evlalix.dw1.tools.model.Connection back = (com.evlalix.dw1.tools.model.Connection) again.getConnectionsFrom(from.id).get(0);
			assertEquals("50 ms read back: " + back, 50.0, back.getPeriod(), 0.01);
			// Delete Connection from the source's menu: the destination's list drops it too, with no refresh of the test's own
			Device target = FunctionBlocksTest.discover("127.0.0.120");
			assertEquals(1, target.getConnectionsTo(to.id).size());
			SwingUtilities.invokeAndWait(() -> menu[0] = back.createPopupMenu(FunctionBlocksTest.mouse(FunctionBlocksTest.frame(), true)));
			FunctionBlocksTest.choose(PhantomTest.menuItem(menu[0].getComponents(), "MENU_CONN_DELETE"));
			assertEquals(java.util.Collections.emptyList(), target.getConnectionsTo(to.id));
		} finally {
			// both stand-ins stop before the directory forgets them, so discovery cannot bring the old devices back
			second.destroy();
			second.waitFor();
			tearDown();
			boolean[] done = { false };
			FunctionBlocksTest.answer(javax.swing.JOptionPane.OK_OPTION, done, null);
			com.evlalix.dw1.tools.model.DeviceDirectory.clear();
			done[0] = true;
		}
	}
}
