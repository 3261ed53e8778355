package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The document window: a frame that shows one DVG document at a time in a
 * DiagramView, with the navigation bar (back / up / forward), an optional side
 * component supplied by the document, and a menu bar holding the document's
 * own menu, the program's menus and FrameManager's Window menu.
 * <p>
 * VisibleWindow (the viewer) and ReloadingEditor (the editor) extend it;
 * FrameManager keeps every open one. Its settings are the UserFrame-* keys.
 */
public abstract class KeyModifiers extends JFrame implements ActionListener
{
	/** The platform's menu shortcut modifier (Command on the Mac, Control elsewhere). */
	public static final int SHORTCUT_MASK = shortcutMask();

	private static final int HISTORY_LIMIT = 50;
	private static final DecimalFormat POINTER_FORMAT = new DecimalFormat("0.0");

	private DiagramView view;
	private NavigationBar navigationBar;
	private JLabel pointerLabel = new JLabel(" ");
	private PopupPanel popupPanel;
	private Component sideComponent = null;
	private JMenuBar menuBar = new JMenuBar();
	private JMenu windowMenu;
	private JMenu documentMenu = null;
	private int documentMenuIndex = 0;

	private DVGDocument document = null;
	private DocumentLocation current = null;
	private LinkedList backHistory = new LinkedList();
	private LinkedList forwardHistory = new LinkedList();
	private boolean busy = false;
	private String baseTitle = "";

	private static int shortcutMask()
	{
		try
		{
			return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		}
		catch (Throwable e)
		{
			// headless or no toolkit: choose by platform name
			return System.getProperty("os.name", "").startsWith("Mac")
				? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
		}
	}

	public KeyModifiers() throws Exception
	{
		this(FrameManager.getInstance().nextFrameBounds());
	}

	public KeyModifiers(Rectangle location) throws Exception
	{
		super();
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(location);

		FrameManager manager = FrameManager.getInstance();
		addWindowListener(manager);
		addComponentListener(manager);
		manager.setActiveFrame(this);

		view = new DiagramView(this);
		navigationBar = new NavigationBar(this, pointerLabel,
			Toolbox.prefs.getBoolean("nav-arrows-alt", false));

		popupPanel = new PopupPanel(this);
		setGlassPane(popupPanel);
		popupPanel.setVisible(false);

		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		content.add(view, BorderLayout.CENTER);
		content.add(navigationBar, BorderLayout.SOUTH);

		buildMenuBar();
		setJMenuBar(menuBar);
		updateTitle("", "", null, false);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Documents
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Open the named document of the graphics library (e.g. "directory.dvg")
	 * in this frame, with the given context.
	 */
	public void openDocument(String name, DContext context)
	{
		try
		{
			URL url = Toolbox.getGraphicsUrl(name);
			if (url == null)
				throw new Exception(Toolbox.getString("ERROR_NO_DOCUMENT") + name);
			openDocument(url, context);
		}
		catch (Exception e)
		{
			Toolbox.reportException(e, this);
		}
	}

	/**
	 * Open a document in this frame, remembering the one shown now in the
	 * back history.
	 */
	public void openDocument(URL url, DContext context)
	{
		try
		{
			DocumentLocation previous = captureLocation();
			openFile(url, context, false);
			if (previous != null && !previous.sameAs(url, context))
			{
				push(backHistory, previous);
				forwardHistory.clear();
			}
			updateNavigation();
		}
		catch (Exception e)
		{
			Toolbox.reportException(e, this);
		}
	}

	/**
	 * Load a document into the view. Unless forced, a document that is shown
	 * already with the same context is not loaded again.
	 */
	protected void openFile(URL url, DContext context, boolean force) throws Exception
	{
		if (!force && current != null && current.sameAs(url, context) && document != null)
		{
			toFront();
			return;
		}

		busy = true;
		try
		{
			DVGDocument doc = DVGDocument.create(XmlUtilities.load(url, force), context, url, view);
			setDocument(doc, new DocumentLocation(url, context));
		}
		finally
		{
			busy = false;
		}
	}

	private void setDocument(DVGDocument doc, DocumentLocation location) throws Exception
	{
		closeDocument();
		popupPanel.setVisible(false);

		document = doc;
		current = location;
		view.setDrawing(doc);
		setSideComponent(doc.getComponent());
		setDocumentMenu(doc.getMenu());
		doc.onAttach();
		updateTitle(doc.getTitle(), "", null, false);
		updateNavigation();
		if (location.extras != null)
			doc.setExtras(location.extras);
		view.requestFocus();
		validate();
		repaint();
	}

	private void closeDocument()
	{
		if (document != null)
		{
			try
			{
				document.stopExecution();
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
			view.clearDrawing();
			document = null;
		}
	}

	private DocumentLocation captureLocation()
	{
		if (current == null)
			return null;
		DocumentLocation location = new DocumentLocation(current.url, current.context);
		if (document != null)
		{
			try
			{
				location.extras = document.getExtras();
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
		return location;
	}

	private static void push(LinkedList list, DocumentLocation location)
	{
		list.addLast(location);
		if (list.size() > HISTORY_LIMIT)
			list.removeFirst();
	}

	/** Go back to the previously shown document. */
	public void back()
	{
		move(backHistory, forwardHistory);
	}

	/** Go forward again after going back. */
	public void forward()
	{
		move(forwardHistory, backHistory);
	}

	private void move(LinkedList from, LinkedList to)
	{
		if (from.isEmpty())
			return;
		try
		{
			DocumentLocation target = (DocumentLocation)from.removeLast();
			DocumentLocation here = captureLocation();
			openFile(target.url, target.context, true);
			if (target.extras != null && document != null)
				document.setExtras(target.extras);
			if (here != null)
				push(to, here);
		}
		catch (Exception e)
		{
			Toolbox.reportException(e, this);
		}
		updateNavigation();
	}

	/** Go to the document that contains the one shown (its container). */
	public void up()
	{
		try
		{
			if (document instanceof com.evlalix.dw1.tools.diagram.DPanel)
				DMenuItem.GoUpItem.goUp((com.evlalix.dw1.tools.diagram.DPanel)document);
			else if (document != null)
			{
				DocumentLocation source = document.createEditorSource();
				if (source != null)
					openDocument(source.url, source.context);
			}
		}
		catch (Exception e)
		{
			Toolbox.reportException(e, this);
		}
	}

	private void updateNavigation()
	{
		navigationBar.setBackForwardEnabled(!backHistory.isEmpty(), !forwardHistory.isEmpty());
		boolean upEnabled = false;
		try
		{
			upEnabled = document != null && document.hasSource();
		}
		catch (Exception e)
		{
			Toolbox.logException(e);
		}
		navigationBar.setUpEnabled(upEnabled);
	}

	public DVGDocument getDocument()
	{
		return document;
	}

	public DiagramView getDiagramView()
	{
		return view;
	}

	/** Zoom the view to the object that shows the given parameter. */
	public void selectParameter(Parameter parameter)
	{
		if (document != null && parameter != null)
			document.showSelection(parameter);
	}

	/**
	 * Show the editor (or the view only) of a tool over the page, next to the
	 * screen area of the object it belongs to.
	 */
	public void addToPage(DVGDocument parent, DiagramTool tool, Rectangle area,
		Parameter.Orientation orientation, boolean presentToScreen)
	{
		ParameterPanel panel = presentToScreen ? tool.createEditor(parent, popupPanel)
			: tool.createView(parent, popupPanel);
		if (panel == null)
			return;
		SelectionPart part = new SelectionPart(panel);
		Point p = javax.swing.SwingUtilities.convertPoint(view, area.x, area.y + area.height, popupPanel);
		int x = Math.max(0, Math.min(p.x, popupPanel.getWidth() - part.getWidth()));
		int y = p.y;
		if (y + part.getHeight() > popupPanel.getHeight())
			y = Math.max(0, p.y - area.height - part.getHeight());
		part.setLocation(x, y);
		panel.refresh(parent, popupPanel);
		popupPanel.showPart(part, tool);
		panel.activate();
	}

	// ///////////////////////////////////////////////////////////////////////
	// Life cycle (called by FrameManager)
	// ///////////////////////////////////////////////////////////////////////

	/** Close this frame as if its close box were pressed. */
	public void closeFrame()
	{
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/** A frame whose document is busy asks before it closes. */
	boolean canClose()
	{
		// a user diagram with unsaved changes asks to save them (false: cancelled)
		if (document != null && !document.isGraphical())
			return false;
		if (!isBusy())
			return true;
		return javax.swing.JOptionPane.showConfirmDialog(this,
			Toolbox.getString("CONFIRM_CLOSE_BUSY"), getTitle(),
			javax.swing.JOptionPane.YES_NO_OPTION) == javax.swing.JOptionPane.YES_OPTION;
	}

	public void dispose()
	{
		closeDocument();
		super.dispose();
	}

	public void deviceChanged(Device device)
	{
		if (document != null)
			document.onDeviceChanged(device);
	}

	public void blockChanged(FunctionBlock block)
	{
		if (document != null)
			document.onBlockChanged(block);
	}

	public void refresh()
	{
		if (document != null)
			document.repaint();
		view.repaint();
	}

	public void stop()
	{
		if (document != null)
		{
			try
			{
				document.stopExecution();
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
	}

	/** Load the shown document again, keeping its view state. */
	public void reload()
	{
		navigationBar.relayout(Toolbox.prefs.getBoolean("nav-arrows-alt", false));
		if (current == null)
			return;
		try
		{
			DocumentLocation here = captureLocation();
			openFile(here.url, here.context, true);
			if (here.extras != null && document != null)
				document.setExtras(here.extras);
		}
		catch (Exception e)
		{
			Toolbox.reportException(e, this);
		}
	}

	public void frameResized(ComponentEvent event)
	{
		if (document != null && Toolbox.prefs.getBoolean("home-on-resize", false))
			view.fitToPage();
	}

	// ///////////////////////////////////////////////////////////////////////
	// User interface
	// ///////////////////////////////////////////////////////////////////////

	public NavigationBar getNavigationBar()
	{
		return navigationBar;
	}

	/** Show a component of the document beside the view (null removes it). */
	public void setSideComponent(Component component)
	{
		if (sideComponent == component)
			return;
		if (sideComponent != null)
			getContentPane().remove(sideComponent);
		sideComponent = component;
		if (component != null)
			getContentPane().add(component, BorderLayout.WEST);
		validate();
		repaint();
	}

	/**
	 * Set the frame's title from the document's title and subtitle, and
	 * whether the up button leads anywhere.
	 */
	public void updateTitle(String title, String subtitle, String detail, boolean upEnabled)
	{
		StringBuffer buffer = new StringBuffer(title == null ? "" : title);
		if (subtitle != null && subtitle.length() > 0)
			buffer.append(" - ").append(subtitle);
		if (detail != null && detail.length() > 0)
			buffer.append(" (").append(detail).append(")");
		baseTitle = buffer.toString();
		setTitle(baseTitle.length() == 0 ? "drive.web" : baseTitle);
		navigationBar.setUpEnabled(upEnabled);
		navigationBar.setBackForwardEnabled(!backHistory.isEmpty(), !forwardHistory.isEmpty());
	}

	/** Show a message in the navigation bar. */
	public void showStatus(String message)
	{
		navigationBar.setMessage(message == null ? "" : message);
	}

	/** Show the pointer's page coordinates in the navigation bar. */
	public void reportPointer(double x, double y)
	{
		pointerLabel.setText(POINTER_FORMAT.format(x) + ", " + POINTER_FORMAT.format(y));
	}

	public boolean isBusy()
	{
		return busy;
	}

	/** Cancel what the document is doing. */
	public void cancel()
	{
		stop();
		busy = false;
		popupPanel.setVisible(false);
	}

	public Component getFocusComponent()
	{
		return view;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Menus
	// ///////////////////////////////////////////////////////////////////////

	private void buildMenuBar()
	{
		menuBar.add(ShellMenus.createFileMenu(this));
		documentMenuIndex = menuBar.getMenuCount();
		menuBar.add(view.createViewMenu());
		menuBar.add(ShellMenus.createToolsMenu(this));

		JMenu frameMenu = new JMenu(DMenuItem.label("MENU_FRAME"));
		addCommand(frameMenu, "MENU_NEW_VIEWER", "viewer", KeyEvent.VK_N);
		if (Capabilities.hasEditor())
			addCommand(frameMenu, "MENU_NEW_EDITOR", "editor", 0);
		frameMenu.addSeparator();
		addCommand(frameMenu, "MENU_QUIT", "quit", KeyEvent.VK_Q);
		windowMenu = FrameManager.getInstance().createWindowMenu(frameMenu);
		windowMenu.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e)
			{
				FrameManager.getInstance().updateWindowMenu(windowMenu);
			}
			public void menuDeselected(MenuEvent e)
			{
			}
			public void menuCanceled(MenuEvent e)
			{
			}
		});
		menuBar.add(windowMenu);
		menuBar.add(ShellMenus.createHelpMenu(this));
	}

	private static void addCommand(JMenu menu, String key, String command, int shortcut)
	{
		JMenuItem mi = new JMenuItem(DMenuItem.label(key));
		mi.setActionCommand(command);
		mi.addActionListener(FrameManager.getInstance());
		if (shortcut != 0)
			mi.setAccelerator(KeyStroke.getKeyStroke(shortcut, SHORTCUT_MASK));
		menu.add(mi);
	}

	private void setDocumentMenu(JMenu menu)
	{
		if (documentMenu != null)
			menuBar.remove(documentMenu);
		documentMenu = menu;
		if (menu != null)
			menuBar.add(menu, documentMenuIndex);
		menuBar.revalidate();
		menuBar.repaint();
	}

	/**
	 * The navigation bar and the view's keys send back, up, forward and logo.
	 */
	public void actionPerformed(ActionEvent event)
	{
		String cmd = event.getActionCommand();
		if (isBusy())
			return;
		if ("back".equals(cmd))
			back();
		else if ("forward".equals(cmd))
			forward();
		else if ("up".equals(cmd))
			up();
		else if ("logo".equals(cmd))
			Toolbox.showAboutDialog(this);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Nested types
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Where a document comes from: its URL and context, plus the view state
	 * it had when the user left it.
	 */
	public static class DocumentLocation
	{
		public final URL url;
		public final DContext context;
		DVGDocument.ObjectArrayHolder extras = null;

		public DocumentLocation(URL url, DContext context)
		{
			this.url = url;
			this.context = context;
		}

		public URL getUrl()
		{
			return url;
		}

		public DContext getContext()
		{
			return context;
		}

		boolean sameAs(URL otherUrl, DContext otherContext)
		{
			return url != null && otherUrl != null
				&& url.toExternalForm().equals(otherUrl.toExternalForm())
				&& (context == otherContext || (context != null && otherContext != null
					&& context.getDevice() == otherContext.getDevice()
					&& context.getFunctionBlock() == otherContext.getFunctionBlock()));
		}
	}

	/**
	 * A part shown over the page by the PopupPanel: holds a tool's editor and
	 * detaches it when released.
	 */
	public static class SelectionPart extends JPanel
	{
		private ParameterPanel panel;

		public SelectionPart(ParameterPanel panel)
		{
			this.panel = panel;
			setLayout(null);
			setOpaque(false);
			add(panel);
			panel.setLocation(0, 0);
			setSize(panel.getSize());
		}

		public ParameterPanel getPanel()
		{
			return panel;
		}

		/** Detach the editor from what it shows. */
		public void release()
		{
			panel.detach();
		}
	}

	/**
	 * The program's own menus: File, Tools and Help. They give an entry to
	 * every part of the program that no document opens.
	 */
	static class ShellMenus implements ActionListener
	{
		private KeyModifiers frame;
		private String command;

		private ShellMenus(KeyModifiers frame, String command)
		{
			this.frame = frame;
			this.command = command;
		}

		private static JMenuItem add(JMenu menu, KeyModifiers frame, String key, String command, int shortcut)
		{
			JMenuItem mi = new JMenuItem(DMenuItem.label(key));
			mi.addActionListener(new ShellMenus(frame, command));
			if (shortcut != 0)
				mi.setAccelerator(KeyStroke.getKeyStroke(shortcut, SHORTCUT_MASK));
			menu.add(mi);
			return mi;
		}

		static JMenu createFileMenu(KeyModifiers frame)
		{
			JMenu menu = new JMenu(DMenuItem.label("MENU_FILE"));
			menu.add(new DMenuItem.OpenFileItem(frame));
			menu.addSeparator();
			add(menu, frame, "MENU_PAGE_SETUP", "page-setup", 0);
			add(menu, frame, "MENU_PRINT", "print", KeyEvent.VK_P);
			menu.addSeparator();
			add(menu, frame, "PREFS_DIALOG_TITLE", "preferences", 0);
			return menu;
		}

		static JMenu createToolsMenu(KeyModifiers frame)
		{
			JMenu menu = new JMenu(DMenuItem.label("MENU_TOOLS"));
			add(menu, frame, "INFO_WINDOW", "info", KeyEvent.VK_I);
			add(menu, frame, "TITLE_HEX_CONVERTER", "hex", 0);
			menu.addSeparator();
			add(menu, frame, "TITLE_SHOPPING_CART", "cart", 0);
			add(menu, frame, "TITLE_COUPON_MANAGER", "coupons", 0);
			menu.addSeparator();
			add(menu, frame, "TITLE_DIR_PHANTOM", "phantom", 0);
			add(menu, frame, "TITLE_SETUP_DISCOVERY", "discovery", 0);
			add(menu, frame, "TITLE_SETUP_NETWORK", "setup-network", 0);
			add(menu, frame, "DIALOG_SET_ADDR", "set-address", 0);
			menu.addSeparator();
			JMenu levels = new JMenu(DMenuItem.label("MENU_CAPABILITY"));
			levels.add(new ToggleMenuItem.CapabilityMenuItem(DMenuItem.label("MENU_CAPABILITY_VIEW"), Capabilities.VIEW));
			levels.add(new ToggleMenuItem.CapabilityMenuItem(DMenuItem.label("MENU_CAPABILITY_OPERATOR"), Capabilities.OPERATOR));
			levels.add(new ToggleMenuItem.CapabilityMenuItem(DMenuItem.label("MENU_CAPABILITY_ENGINEER"), Capabilities.ENGINEER));
			levels.add(new ToggleMenuItem.CapabilityMenuItem(DMenuItem.label("MENU_CAPABILITY_ADMIN"), Capabilities.ADMIN));
			menu.add(levels);
			menu.add(new ToggleMenuItem.DemoSfdMenuItem());
			menu.addMenuListener(new MenuListener() {
				public void menuSelected(MenuEvent e)
				{
					refreshToggles(((JMenu)e.getSource()).getPopupMenu());
				}
				public void menuDeselected(MenuEvent e)
				{
				}
				public void menuCanceled(MenuEvent e)
				{
				}
			});

			if (Capabilities.isDebug())
			{
				JMenu debug = new JMenu(DMenuItem.label("MENU_DEBUG"));
				add(debug, frame, "MENU_DEBUG_TERMINAL", "debug-terminal", 0);
				add(debug, frame, "MENU_DEBUG_PARAMETER", "debug-parameter", 0);
				add(debug, frame, "MENU_DEBUG_TCP", "debug-tcp", 0);
				add(debug, frame, "MENU_DEBUG_MODBUS_TCP", "debug-modbus-tcp", 0);
				add(debug, frame, "MENU_DEBUG_MODBUS_RTU", "debug-modbus-rtu", 0);
				add(debug, frame, "MENU_DEBUG_SNIFFER", "sniffer", 0);
				add(debug, frame, "MENU_DEBUG_SERIAL_SNIFFER", "serial-sniffer", 0);
				add(debug, frame, "MENU_DEBUG_ENCODER_MONITOR", "encoder-monitor", 0);
				add(debug, frame, "MENU_DEBUG_ENCODER_SNIFFER", "encoder-sniffer", 0);
				add(debug, frame, "MENU_DEBUG_PLOTTER", "plotter", 0);
				menu.addSeparator();
				menu.add(debug);
			}
			return menu;
		}

		private static void refreshToggles(Container menu)
		{
			Component[] items = menu.getComponents();
			for (int i = 0; i < items.length; i++)
			{
				if (items[i] instanceof ToggleMenuItem)
					((ToggleMenuItem)items[i]).refreshState();
				else if (items[i] instanceof JMenu)
					refreshToggles(((JMenu)items[i]).getPopupMenu());
			}
		}

		static JMenu createHelpMenu(KeyModifiers frame)
		{
			JMenu menu = new JMenu(DMenuItem.label("MENU_HELP"));
			add(menu, frame, "MENU_MANUAL", "manual", 0);
			add(menu, frame, "MENU_BLOCK_MANUAL", "block-manual", 0);
			menu.addSeparator();
			add(menu, frame, "UPDATE_TITLE", "check-update", 0);
			add(menu, frame, "MENU_DEBUG_REPORT", "debug-report", 0);
			if (Capabilities.isDemo())
				add(menu, frame, "MENU_DEMO", "demo", 0);
			menu.addSeparator();
			add(menu, frame, "ABOUT_TITLE", "about", 0);
			add(menu, frame, "MENU_ABOUT_WEBSITE", "about-website", 0);
			return menu;
		}

		public void actionPerformed(ActionEvent event)
		{
			try
			{
				perform();
			}
			catch (Exception e)
			{
				Toolbox.reportException(e, frame);
			}
		}

		private void perform() throws Exception
		{
			if (command.equals("page-setup"))
				Toolbox.showPageSetup(frame);
			else if (command.equals("print"))
				Toolbox.printDocument(frame.getDiagramView(), frame.getTitle(), frame);
			else if (command.equals("preferences"))
				new PreferencesDialog(frame);
			else if (command.equals("info"))
				InfoFrame.showFrame();
			else if (command.equals("hex"))
				HexConverter.showWindow();
			else if (command.equals("cart"))
				ShoppingCart.showWindow();
			else if (command.equals("coupons"))
				CouponManager.showWindow();
			else if (command.equals("phantom"))
				new CreatePhantomDialog(frame);
			else if (command.equals("discovery"))
				new DiscoveryDialog(frame);
			else if (command.equals("setup-network"))
				SetupNetworkDialog.runDiscovery();
			else if (command.equals("set-address"))
				new SetAddressDialog();
			else if (command.equals("manual"))
				Toolbox.openManual();
			else if (command.equals("block-manual"))
				openBlockManual();
			else if (command.equals("check-update"))
				Toolbox.checkUpdate();
			else if (command.equals("debug-report"))
				writeDebugReport();
			else if (command.equals("demo"))
				Toolbox.showDemoDialog(Toolbox.getString("DEMO_TEXT"), frame);
			else if (command.equals("about"))
				Toolbox.showAboutDialog(frame);
			else if (command.equals("about-website"))
				Toolbox.showAboutWebsite(frame);
			else
				performDebug();
		}

		/** The manual page of the function block the shown document is about. */
		private void openBlockManual() throws Exception
		{
			DVGDocument doc = frame.getDocument();
			DContext context = doc == null ? null : doc.getContext();
			if (context != null && context.hasFunctionBlock())
				Toolbox.openBlockManual(context.getFunctionBlock());
			else
				Toolbox.openManual();
		}

		private void writeDebugReport() throws Exception
		{
			javax.swing.JFileChooser chooser = new javax.swing.JFileChooser(Toolbox.prefs.get("UserFrame-dir", ""));
			chooser.setFileFilter(new Toolbox.TextFileFilter());
			if (chooser.showSaveDialog(frame) != javax.swing.JFileChooser.APPROVE_OPTION)
				return;
			java.io.File file = Toolbox.getChosenFile(chooser);
			java.io.PrintWriter writer = new java.io.PrintWriter(new java.io.FileWriter(file));
			try
			{
				Toolbox.writeDebugReport(writer);
			}
			finally
			{
				writer.close();
			}
		}

		private void performDebug() throws Exception
		{
			if (command.equals("debug-terminal"))
				new DebugTerminal(false);
			else if (command.equals("debug-parameter"))
				new DebugParameterFrame();
			else if (command.equals("debug-tcp"))
				new DebugTcpFrame();
			else if (command.equals("debug-modbus-tcp"))
			{
				String host = javax.swing.JOptionPane.showInputDialog(frame, DMenuItem.label("PROMPT_HOST"),
					Toolbox.prefs.get("modbus-tcp-debug-host", ""));
				if (host == null || host.trim().length() == 0)
					return;
				Toolbox.prefs.put("modbus-tcp-debug-host", host.trim());
				int port = Toolbox.prefs.getInt("modbus-tcp-port", MODBUS_TCP_PORT);
				new ModbusTcpDebugFrame(new java.net.InetSocketAddress(host.trim(), port), host.trim()).setVisible(true);
			}
			else if (command.equals("plotter"))
			{
				Device device = contextDevice();
				if (device != null)
					new PlotterDialog(device);
			}
			else
			{
				String portName = chooseSerialPort(frame, DMenuItem.label("MENU_DEBUG"), "debug-serial-port");
				if (portName == null)
					return;
				com.evlalix.dw1.tools.model.SerialPort.Connection connection =
					new com.evlalix.dw1.tools.model.SerialPort.Connection(portName,
						com.evlalix.dw1.tools.model.SerialPort.DEFAULT_BAUD,
						com.evlalix.dw1.tools.model.SerialPort.DEFAULT_NODE);
				if (command.equals("debug-modbus-rtu"))
					new DebugModbusRtuFrame(new com.evlalix.dw1.tools.model.SerialPort.ModbusSession(connection));
				else if (command.equals("sniffer"))
					new SnifferFrame(connection);
				else if (command.equals("serial-sniffer"))
					new SerialSnifferFrame(connection);
				else if (command.equals("encoder-monitor"))
					new EncoderMonitorFrame(connection);
				else if (command.equals("encoder-sniffer"))
					new EncoderSniffer(connection);
			}
		}

		private Device contextDevice()
		{
			DVGDocument doc = frame.getDocument();
			Device device = doc == null ? null : doc.getDevice();
			if (device == null)
				Toolbox.showInfo(DMenuItem.label("ERROR_NO_DEVICE_CONTEXT"), frame);
			return device;
		}

		/** The serial port chooser of the debug tools and the serial discovery items; key names its setting. */
		static String chooseSerialPort(java.awt.Component parent, String title, String key)
		{
			String[] names = com.evlalix.dw1.tools.model.SerialPort.getPortNames();
			// editable: ports the system does not list (pseudo-terminals, /dev/serial/by-id links) can be typed
			javax.swing.JComboBox box = new javax.swing.JComboBox(names);
			box.setEditable(true);
			box.setSelectedItem(Toolbox.prefs.get(key, names.length > 0 ? names[0] : ""));
			if (javax.swing.JOptionPane.showConfirmDialog(parent, new Object[] { DMenuItem.label("PROMPT_SERIAL_PORT"), box },
				title, javax.swing.JOptionPane.OK_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE)
				!= javax.swing.JOptionPane.OK_OPTION)
				return null;
			// the editor's text: a typed name counts whether OK is clicked or Enter pressed
			String name = String.valueOf(box.getEditor().getItem()).trim();
			if (name.length() == 0)
				return null;
			Toolbox.prefs.put(key, name);
			return name;
		}
	}

	/** The standard Modbus TCP port, the default of the "modbus-tcp-port" setting. */
	private static final int MODBUS_TCP_PORT = 502;

}
