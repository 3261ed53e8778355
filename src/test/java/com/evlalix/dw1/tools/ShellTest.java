package com.evlalix.dw1.tools;

import static com.evlalix.dw1.tools.TestSupport.find;
import static org.junit.Assert.*;

import com.evlalix.dw1.tools.ui.*;
import java.awt.*;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** The shell, from the program's start (Toolbox.main): windows, navigation, menus, preferences, quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {
	static File dir, doc;
	static KeyModifiers main;
	static String home;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("shell").toFile();
		System.setProperty("user.home", dir.getPath()); // the manual unpacks under the home directory
		doc = new File(dir, "j18.dvg");
		write("One");
		Toolbox.prefs.clear(); // a first run (the preferences root is shared with the other tests)
		TestSupport.useLoopback("127.0.0.60");
		Toolbox.prefs.putBoolean("demo", false);
		Toolbox.prefs.put("recent-directory-files", doc.getCanonicalPath());
		Toolbox.prefs.flush();
		new Thread(() -> Toolbox.main(new String[0])).start();
		press(dialog("FirstRunDialog"), Toolbox.getString("BUTTON_ACCEPT")); // no passwords: every role open
		waitFor(() -> FrameManager.getInstance().getActiveFrame() != null
			&& FrameManager.getInstance().getActiveFrame().getDocument() != null, 20000);
		SwingUtilities.invokeAndWait(() -> {}); // the start document is shown
		main = FrameManager.getInstance().getActiveFrame();
		home = main.getTitle(); // the device directory
	}

	@AfterClass
	public static void closeDialogs() throws Exception {
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) if (w instanceof Dialog) w.dispose(); });
		Toolbox.prefs.remove("nav-arrows-alt");
		Toolbox.prefs.remove("demo-sfd");
		Toolbox.prefs.flush();
	}

	static void write(String title) throws Exception {
		Files.writeString(doc.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<com.evlalix.dvg title=\"|en|" + title
			+ "\" container=\"directory.dvg\" symbol=\"main\" rule=\"r\">\n<rule id=\"r\" transform=\"X 0 0\" composite=\"src-over\"/>\n<symbol id=\"main\"/>\n</com.evlalix.dvg>\n");
	}

	static void waitFor(BooleanSupplier condition, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); Thread.sleep(100))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Chooses a menu entry (by its language key or text) the way a user does; the menus are refreshed as when opened. */
	static void choose(KeyModifiers frame, String key) throws Exception {
		String text = Toolbox.getString(key) != null ? Toolbox.getString(key) : key;
		JMenuBar bar = frame.getJMenuBar();
		SwingUtilities.invokeAndWait(() -> { for (int i = 0; i < bar.getMenuCount(); i++)
			for (javax.swing.event.MenuListener l : bar.getMenu(i).getMenuListeners()) l.menuSelected(new javax.swing.event.MenuEvent(bar.getMenu(i))); });
		JMenuItem item = find(bar, JMenuItem.class, text);
		assertNotNull(key, item);
		SwingUtilities.invokeLater(item::doClick);
		Thread.sleep(700);
	}

	static Dialog dialog(String title) throws Exception {
		Dialog[] found = new Dialog[1];
		waitFor(() -> { for (Window w : Window.getWindows()) if (w.isShowing() && w instanceof Dialog && (title.equals(((Dialog)w).getTitle()) || title.equals(w.getClass().getSimpleName()))) found[0] = (Dialog)w; return found[0] != null; }, 5000);
		return found[0];
	}

	static void press(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, text);
		assertNotNull(text, b);
		SwingUtilities.invokeLater(b::doClick);
		Thread.sleep(700);
	}

	@Test
	public void a_recentFileNavigationZoomAndPan() throws Exception {
		choose(main, doc.getName()); // the directory's recent-file entry
		assertEquals("One", main.getTitle());
		press(main.getNavigationBar(), "back");
		assertEquals(home, main.getTitle());
		press(main.getNavigationBar(), "forward");
		assertEquals("One", main.getTitle());
		press(main.getNavigationBar(), "up");
		assertEquals(home, main.getTitle());
		DiagramView view = main.getDiagramView();
		double span = view.toDocX(100) - view.toDocX(0);
		choose(main, "ZOOM_IN");
		assertTrue(view.toDocX(100) - view.toDocX(0) < span);
		double left = view.toDocX(0);
		choose(main, "PAN_LEFT"); // moves the drawing left (west)
		assertTrue(view.toDocX(0) > left);
	}

	@Test
	public void b_editorReloadsAndWindowMenu() throws Exception {
		choose(main, "MENU_NEW_EDITOR");
		KeyModifiers editor = FrameManager.getInstance().getActiveFrame();
		assertTrue(editor instanceof ReloadingEditor);
		Toolbox.openDocument(doc.toURI().toURL()); // what File > Open does with the chosen file
		waitFor(() -> "Edit:One".equals(editor.getTitle()), 5000);
		write("Two");
		doc.setLastModified(System.currentTimeMillis() + 2000);
		waitFor(() -> "Edit:Two".equals(editor.getTitle()), 5000);
		choose(editor, "TILE");
		assertTrue(main.getY() == editor.getY() && main.getX() != editor.getX()); // side by side
		JMenu window = editor.getJMenuBar().getMenu(editor.getJMenuBar().getMenuCount() - 2);
		choose(editor, "STACK");
		assertEquals(2, window.getMenuComponentCount() - 6); // one entry per window after frame menu, stack, tile, info
		SwingUtilities.invokeAndWait(editor::closeFrame); // not the last window: closes without asking
		waitFor(() -> FrameManager.getInstance().getFrames().size() == 1, 5000);
	}

	@Test
	public void c_infoAboutCapabilityAndManual() throws Exception {
		choose(main, "ABOUT_TITLE");
		press(dialog(Toolbox.getString("ABOUT_TITLE")), "OK");
		choose(main, "MENU_CAPABILITY_VIEW");
		assertEquals(Capabilities.VIEW, Capabilities.currentCapability());
		choose(main, "MENU_CAPABILITY_ADMIN");
		assertEquals(Capabilities.ADMIN, Capabilities.currentCapability());
		choose(main, "MENU_DEMO_SFD");
		assertTrue(Capabilities.isDemoSfd());
		choose(main, "MENU_MANUAL"); // unpacks data/manual.zip and writes the block pages
		File manual = new File(dir, "drive.web/manual.tmp");
		waitFor(() -> new File(manual, "en_fbe_index.html").exists() && new File(manual, "en_eng_parm.html").exists(), 20000);
	}

	@Test
	public void d_preferencesAppliedAndQuitAsks() throws Exception {
		choose(main, "PREFS_DIALOG_TITLE");
		Dialog prefs = dialog(Toolbox.getString("PREFS_DIALOG_TITLE"));
		press(prefs, Toolbox.getString("PREFS_NAV_ARROWS_ALT"));
		press(prefs, "OK");
		assertTrue(Toolbox.prefs.getBoolean("nav-arrows-alt", false));
		assertTrue(main.getNavigationBar().getComponent(0) instanceof JLabel); // message first: the bar was laid out again
		SwingUtilities.invokeLater(main::closeFrame); // the last window asks before the program quits
		press(dialog(Toolbox.getString("CONFIRM_QUIT_TITLE")), UIManager.getString("OptionPane.noButtonText"));
		assertTrue(main.isDisplayable());
	}
}
