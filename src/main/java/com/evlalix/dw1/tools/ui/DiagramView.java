package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Interactive drawing workspace.
 * <p>
 * Provides navigation (pan/zoom keyboard shortcuts), drag and drop,
 * autoscrolling and printing for the current drawing.
 */

public class DiagramView extends DvgPanel
								implements Pageable, Printable,
									DragGestureListener,
									DragSourceListener,
									DropTargetListener,
									Autoscroll {

	public static final int NORMAL_MODE = 0;

	private static DObject dropTarget = null;
	/**
	 * Set once by the constructor. It receives pointer positions from reportPointer, the back,
	 * forward and up keystrokes, and cancel requests while busy. It is also brought to the front
	 * when a drag enters; getTool hands it out.
	 */
	private KeyModifiers controller;
	/** Size of the scroll edge region in pixels. */
	private static final int EDGE_SIZE = 10;
	/** Fraction of visible bounds to pan when scrolling. */
	private static final double EDGE_SCROLL_FACTOR = 0.25;
	/** Minimum interval between automatic scroll steps in milliseconds. */
	private static final long SCROLL_DELAY_MS = 350;
	/** Autoscroll margins in screen pixels. */
	private static final Insets SCROLL_INSETS = new Insets(EDGE_SIZE, EDGE_SIZE, EDGE_SIZE, EDGE_SIZE);
	/** Size of the hot corner region for paging controls. */
	private static final int CORNER_SIZE = 20;
	/** Minimum interval between page-turn actions in milliseconds. */
	private static final long ZOOM_DELAY_MS = 1000;
	
	/**
	 * The corner icons are static, so every instance shares them. An icon stays null if the static
	 * block fails before reaching its assignment.
	 */
	private static Image pageUpIcon = null;
	private static Image pageDownIcon = null;
	private static Image pageHomeIcon = null;
	private static Image pageEndIcon = null;

	static {
		// Loading runs once, when the class initializes. An exception is logged rather than
		// thrown, so the class still loads, and any images assigned before the failure are kept.
		try {
			pageUpIcon = Toolbox.getImage("page-up.gif");
			pageDownIcon = Toolbox.getImage("page-down.gif");
			pageHomeIcon = Toolbox.getImage("page-home.gif");
			pageEndIcon = Toolbox.getImage("page-end.gif");
		} catch (Exception e) {
			Toolbox.logException(e);
		}
	}

	/** Timestamp of the most recent page-turn action. */
	private static long lastZoomTime = 0;
	/** Timestamp of the most recent autoscroll step. */
	private static long lastScrollTime = 0;
	/** Minimum printable scale (50%). */
	private static final double MIN_PRINT_SCALE = 0.50;
	/** Default printable scale (98%). */
	private static final double DEFAULT_PRINT_SCALE = 0.98;
	/** Maximum printable scale (110%). */
	private static final double MAX_PRINT_SCALE = 1.10;

	/**
	 * Creates a new diagram view with keyboard shortcuts and drag/drop enabled.
	 *
	 * @param controller receives navigation commands and pointer updates
	 * @throws Exception if initialization fails
	 */

	public DiagramView(KeyModifiers controller) throws Exception {
		super();
		this.controller = controller;

	    // Registers this view as the drag gesture listener. A recognized gesture reaches
	    // dragGestureRecognized, which may start a copy, move or link drag.
	    DragSource.getDefaultDragSource()
		.createDefaultDragGestureRecognizer(
			this,	
			DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK,
			this);

		// The DropTarget constructor attaches the new target to this component, so the instance
		// need not be stored. This view then receives the DropTargetListener callbacks and,
		// because it implements Autoscroll, the autoscroll calls.
		new DropTarget(
			this, 
			DnDConstants.ACTION_NONE,
			this);
		
			
		// All zoom and pan bindings follow one scheme: no modifier for the normal step, Alt for
		// the fast variant and Shift for the slow one. WHEN_FOCUSED means they fire only while
		// this view holds keyboard focus, and each command string is delivered to this view's
		// actionPerformed.
		registerKeyboardAction(this, "zoom-out", KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-out", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-out", KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-out", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-out", KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-out", KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "zoom-in", KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-in", KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-in", KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-in", KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-in", KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-in", KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		// The cursor zoom family uses either C or F1 for zooming in, but only X for zooming out,
		// each with the same Alt and Shift variants.
		registerKeyboardAction(this, "zoom-in-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-in-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-in-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-in-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-in-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-in-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_F1, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "zoom-out-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_X, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-fast-out-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "zoom-slow-out-cursor", KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		// Each straight pan command is bound to an arrow key, a keypad arrow, a numpad digit and
		// two letters. For example, Up, keypad Up, numpad 8, Y and W all send pan-S. Diagonal
		// commands have only a numpad digit and one letter.
		registerKeyboardAction(this, "pan-S", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-S", KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-S", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-S", KeyStroke.getKeyStroke(KeyEvent.VK_Y, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-S", KeyStroke.getKeyStroke(KeyEvent.VK_W, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-SW", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-SW", KeyStroke.getKeyStroke(KeyEvent.VK_U, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-W", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-W", KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-W", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-W", KeyStroke.getKeyStroke(KeyEvent.VK_J, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-W", KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-NW", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-NW", KeyStroke.getKeyStroke(KeyEvent.VK_M, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-N", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-N", KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-N", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-N", KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-N", KeyStroke.getKeyStroke(KeyEvent.VK_S, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-NE", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-NE", KeyStroke.getKeyStroke(KeyEvent.VK_B, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-E", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-E", KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-E", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-E", KeyStroke.getKeyStroke(KeyEvent.VK_G, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-E", KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-SE", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-SE", KeyStroke.getKeyStroke(KeyEvent.VK_T, 0), JComponent.WHEN_FOCUSED);

		// The fast and slow pan blocks repeat exactly the key sets of the plain block, with Alt or
		// Shift added.
		registerKeyboardAction(this, "pan-fast-S", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-S", KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-S", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);		
		registerKeyboardAction(this, "pan-fast-S", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-S", KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-SW", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-SW", KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-W", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-W", KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-W", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-W", KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-W", KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-NW", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-NW", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-N", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-N", KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-N", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-N", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-N", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-NE", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-NE", KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-E", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-E", KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-E", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-E", KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-E", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-fast-SE", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-fast-SE", KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.ALT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-S", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-S", KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-S", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-S", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-S", KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-SW", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-SW", KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-W", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-W", KeyStroke.getKeyStroke(KeyEvent.VK_KP_RIGHT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-W", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-W", KeyStroke.getKeyStroke(KeyEvent.VK_J, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-W", KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-NW", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-NW", KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-N", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-N", KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-N", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-N", KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-N", KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-NE", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-NE", KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-E", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-E", KeyStroke.getKeyStroke(KeyEvent.VK_KP_LEFT, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-E", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-E", KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-E", KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		registerKeyboardAction(this, "pan-slow-SE", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "pan-slow-SE", KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_MASK), JComponent.WHEN_FOCUSED);

		// Numpad 5, Clear and H all send go-home.
		registerKeyboardAction(this, "go-home", KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "go-home", KeyStroke.getKeyStroke(KeyEvent.VK_CLEAR, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "go-home", KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), JComponent.WHEN_FOCUSED);

		// Paste uses the SHORTCUT_MASK defined by KeyModifiers rather than a fixed modifier, so
		// changing that constant changes this binding.
		registerKeyboardAction(this, "paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_FOCUSED);

		// The page keys have no fast or slow variants, and each sends its own command string.
		registerKeyboardAction(this, "page-up", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "page-down", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "page-home", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(this, "page-end", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), JComponent.WHEN_FOCUSED);
		
		// These three bindings use the controller as listener, so back, forward and up go straight
		// to it and skip this class's actionPerformed and its busy check.
		registerKeyboardAction(controller, "back", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(controller, "forward", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_FOCUSED);
		registerKeyboardAction(controller, "up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyModifiers.SHORTCUT_MASK), JComponent.WHEN_FOCUSED);
	}

	/**
	 * Returns the controller this view reports to.
	 *
	 * @return current tool controller
	 */

	public KeyModifiers getTool() {
		return this.controller;
	}

	/**
	 * Builds the View menu for this panel.
	 *
	 * @return a JMenu containing view/navigation commands
	 */

	public JMenu createViewMenu() {
		
		JMenuItem mi;
		// A new menu and new items are built on every call. Each item carries the same command
		// string as a key binding and uses this view as listener, so menu choices pass through
		// actionPerformed exactly like keystrokes.
		JMenu menu = new JMenu(Toolbox.getString("VIEW"));
		
		mi = new JMenuItem(Toolbox.getString("HOME_VIEW"));
		mi.setActionCommand("go-home");
		mi.addActionListener(this);
		menu.add(mi);

		menu.addSeparator();

		mi = new JMenuItem(Toolbox.getString("ZOOM_IN"));
		mi.setActionCommand("zoom-in");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(Toolbox.getString("ZOOM_OUT"));
		mi.setActionCommand("zoom-out");
		mi.addActionListener(this);
		menu.add(mi);

		menu.addSeparator();

		mi = new JMenuItem(Toolbox.getString("PAN_LEFT"));
		mi.setActionCommand("pan-W");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(Toolbox.getString("PAN_RIGHT"));
		mi.setActionCommand("pan-E");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(Toolbox.getString("PAN_UP"));
		mi.setActionCommand("pan-N");
		mi.addActionListener(this);
		menu.add(mi);

		mi = new JMenuItem(Toolbox.getString("PAN_DOWN"));
		mi.setActionCommand("pan-S");
		mi.addActionListener(this);
		menu.add(mi);

		return menu;
	}

	/**
	 * Forwards pointer updates to the tool controller.
	 *
	 * @param pageX page-space x coordinate
	 * @param pageY page-space y coordinate
	 */

	protected void reportPointer(double pageX, double pageY) {
		// The superclass handles the position first, then the controller receives the same
		// page-space values.
		super.reportPointer(pageX, pageY);
		this.controller.reportPointer(pageX, pageY);
	}

	/**
	 * Starts a drag operation when a gesture begins inside this view.
	 *
	 * @param dge drag gesture event
	 */

	public void dragGestureRecognized(DragGestureEvent dge) {
		// No drag starts while zoomBoxMode is set or a dragPoint is held. Both branches are empty,
		// so the gesture is ignored in those states.
		if (zoomBoxMode == true) {
		} else if (this.dragPoint != null) {
		} else {
			// A null cursor makes the component use its parent's cursor before the drag begins.
			setCursor(null);
			if (this.drawing != null) {
				// The drag origin is in component pixels. It is turned into document coordinates
				// before DynamicsManager decides whether to start a drag.
				Point p = dge.getDragOrigin();
				if (DynamicsManager.startDrag(toDocX(p.x), toDocY(p.y), dge, this.drawing) ) {
					// objectPressed is cleared only when startDrag reports that a drag began.
					objectPressed = false;
				}
			}
		}

	}

	/**
	 * Updates drag state when the drag source enters.
	 *
	 * @param dsde drag source event
	 */

    public void dragEnter(DragSourceDragEvent dsde) {
		// This class implements both the source and the target listener interfaces, so dragEnter,
		// dragOver, dragExit and dropActionChanged each exist twice, chosen by event type. On the
		// source side, enter is handled exactly like a drag-over update.
		dragOver(dsde);
	}

	/**
	 * Updates drag state when the drag source exits.
	 *
	 * @param dse drag source event
	 */

    public void dragExit(DragSourceEvent dse) {
		// The source-side exit is passed to DynamicsManager unchanged.
		DynamicsManager.onDragSourceEvent(dse);
	}

	/**
	 * Updates drag-over feedback on the drag source.
	 *
	 * @param dsde drag source event
	 */

    public void dragOver(DragSourceDragEvent dsde) {
		// Source-side feedback is delegated whole; no coordinates are computed here.
		DynamicsManager.onDragSourceDrag(dsde);
	}

	/**
	 * Ends the drag operation on the source side.
	 *
	 * @param dsde drag source event
	 */

    public void dragDropEnd(DragSourceDropEvent dsde) {
		// The drag's outcome goes to DynamicsManager.endDrag, for both successful and failed
		// drops.
		DynamicsManager.endDrag(dsde);
	}

	/**
	 * Drag action change callback for the source.
	 *
	 * @param dsde drag source event
	 */

    public void dropActionChanged(DragSourceDragEvent dsde) {
	}

    /**
     * Brings the controller window to the front when a drag enters this view.
     *
     * @param e drop target event
     */

    public void dragEnter(DropTargetDragEvent e) {
		// The controller is brought forward before the first target drag-over update, so its
		// window is raised as soon as a drag enters.
		controller.toFront();
		dragOver(e);
	}

	/**
	 * Updates drag state when the drop target exits.
	 *
	 * @param e drop target event
	 */

    public void dragExit(DropTargetEvent e) {
		// A target exit hands DynamicsManager the current drawing along with the event.
		DynamicsManager.dragLeave(e, this.drawing);
	}

	/**
	 * Updates drag action feedback on the drop target.
	 *
	 * @param e drop target event
	 */

    public void dropActionChanged(DropTargetDragEvent e) {
		// A change of drop action passes the event to DynamicsManager.dragOver without document
		// coordinates. dragOver below, by contrast, computes them.
		DynamicsManager.dragOver(e, this.drawing);
	}

	/**
	 * Updates drag-over feedback on the drop target.
	 *
	 * @param e drop target event
	 */

    public void dragOver(DropTargetDragEvent e) {
		Point p = e.getLocation();
		DynamicsManager.updateDragOver(toDocX(p.x), toDocY(p.y), e, this.drawing);
	}

	/**
	 * Completes a drop operation in this view.
	 *
	 * @param dtde drop target event
	 */

    public void drop(DropTargetDropEvent dtde) {
		Point p = dtde.getLocation();
		// The view itself is passed along with the drawing and the converted drop point.
		DynamicsManager.drop(toDocX(p.x), toDocY(p.y), dtde, this.drawing, this);
	}
    
	/**
	 * Performs automatic scrolling when dragging near the view edges.
	 *
	 * @param p pointer location in screen coords
	 */

	public void autoscroll(Point p) {
		// Nothing happens unless DynamicsManager accepts this view as the active workspace. The
		// point p is compared against getWidth and getHeight, so it is in this component's pixel
		// space. For a SetupListener drawing, each 20-pixel corner triggers a callback, and only
		// points outside all four corners pan.
		if (DynamicsManager.setActiveWorkspace(this)) {
			if (drawing instanceof SetupListener) {
				// Example: with a width of 800, the point (790, 5) has x >= 780 and y <= 20. It
				// hits the top-right corner and calls onFinish if more than 1000 ms have passed
				// since lastZoomTime.
				if (p.x >= this.getWidth() - CORNER_SIZE && p.y <= CORNER_SIZE) {
					if (System.currentTimeMillis() > lastZoomTime + ZOOM_DELAY_MS) {
						((SetupListener)drawing).onFinish();
						// lastZoomTime is static and shared by both top corners. The one-second
						// gap therefore applies across every DiagramView, and onAccept right after
						// onFinish also waits.
						lastZoomTime = System.currentTimeMillis();
					}
				} else if (p.x <= CORNER_SIZE && p.y <= CORNER_SIZE) {
					if (System.currentTimeMillis() > lastZoomTime + ZOOM_DELAY_MS) {
						((SetupListener)drawing).onAccept();
						lastZoomTime = System.currentTimeMillis();
					}
				} else if (p.x <= CORNER_SIZE && p.y >= this.getHeight() - CORNER_SIZE) {
					((SetupListener)drawing).onError();
				} else if (p.x >= this.getWidth() - CORNER_SIZE && p.y >= this.getHeight() - CORNER_SIZE) {
					((SetupListener)drawing).onCancel();
				} else {
					// A point between the corners still reaches panForEdge. For example, at (15,
					// 300) with a height of 600, x = 15 exceeds EDGE_SIZE, so there is no
					// horizontal pan.
					panForEdge(p);
				}
			} else {
				panForEdge(p);
			}
		}
	}

	/**
	 * Pans by a quarter of the view's width or height, converted to document units by dividing by
	 * scale, at most once per SCROLL_DELAY_MS. Example: with width 800 and scale 2, a point near
	 * the left edge gives panX = 800 * 0.25 / 2 = 100, so offsetX grows by 100. The x and y checks
	 * are independent, so a point near a corner changes both offsets.
	 */
	private void panForEdge(Point p) {
		if (System.currentTimeMillis() > lastScrollTime + SCROLL_DELAY_MS) {
			double panX = 0.0;
			double panY = 0.0;
			if (p.x <= EDGE_SIZE) {
				// Near the left or top edge the offset increases; near the right or bottom edge it
				// decreases by the same amount.
				panX = ((double) this.getWidth() * EDGE_SCROLL_FACTOR) / scale;
			} else if (p.x >= this.getWidth() - EDGE_SIZE) {
				panX = -((double) this.getWidth() * EDGE_SCROLL_FACTOR) / scale;
			}
			if (p.y <= EDGE_SIZE) {
				panY = ((double) this.getHeight() * EDGE_SCROLL_FACTOR) / scale;
			} else if (p.y >= this.getHeight() - EDGE_SIZE) {
				panY = -((double) this.getHeight() * EDGE_SCROLL_FACTOR) / scale;
			}
			setOffset(offsetX + panX, offsetY + panY);
			// lastScrollTime is static and is set only when a step is taken, so the 350 ms gap is
			// shared across all views.
			lastScrollTime = System.currentTimeMillis();
		}
	}

	/**
	 * Provides autoscroll margins.
	 *
	 * @return autoscroll insets
	 */

	public Insets getAutoscrollInsets() {
		// The same Insets object is returned every time, with a 10-pixel margin on each side that
		// matches EDGE_SIZE.
		return SCROLL_INSETS;
	}

	/**
	 * Draws the edge overlay and paging hints.
	 *
	 * @param g2 graphics context
	 */

	protected void paintOverlay(Graphics2D g2) {
		// With a SetupListener drawing, the four shaded strips stop CORNER_SIZE short of each end,
		// which leaves the corners free for the paging icons. For an 800 by 600 view, the left
		// strip starts at x 0, y 20 and is 10 wide and 560 tall.
		if (this.drawing instanceof SetupListener) {
			g2.setPaint(UiUtils.SHADOW_MEDIUM);
			g2.fill(new Rectangle(0, CORNER_SIZE, EDGE_SIZE, getHeight()-CORNER_SIZE*2));
			g2.fill(new Rectangle(this.getWidth()-EDGE_SIZE, CORNER_SIZE, EDGE_SIZE, getHeight()-CORNER_SIZE*2));
			g2.fill(new Rectangle(CORNER_SIZE, 0, getWidth()-CORNER_SIZE*2, EDGE_SIZE));
			g2.fill(new Rectangle(CORNER_SIZE, this.getHeight()-EDGE_SIZE, getWidth()-CORNER_SIZE*2, EDGE_SIZE));

			// One transform is moved step by step, so each icon lands at the top-left of its
			// 20-pixel corner: page-down at (0, 0), page-up at (width-20, 0), page-end at
			// (width-20, height-20) and page-home at (0, height-20).
			AffineTransform at = new AffineTransform();
			g2.drawImage(pageDownIcon, at, null);
			at.translate(getWidth()-CORNER_SIZE, 0);
			g2.drawImage(pageUpIcon, at, null);
			at.translate(0, getHeight()-CORNER_SIZE);
			g2.drawImage(pageEndIcon, at, null);
			at.translate(-getWidth()+CORNER_SIZE, 0);
			g2.drawImage(pageHomeIcon, at, null);
		} else {
			// Otherwise the strips run the full length of each side and overlap in the corners.
			g2.setPaint(UiUtils.SHADOW_MEDIUM);
			g2.fill(new Rectangle(0, 0, EDGE_SIZE, getHeight()));
			g2.fill(new Rectangle(this.getWidth()-EDGE_SIZE, 0, EDGE_SIZE, getHeight()));
			g2.fill(new Rectangle(0, 0, getWidth(), EDGE_SIZE));
			g2.fill(new Rectangle(0, this.getHeight()-EDGE_SIZE, getWidth(), EDGE_SIZE));
		}
	}

	/**
	 * Handles action events, with additional support for cancel while busy.
	 *
	 * @param e action event
	 */

	public void actionPerformed(ActionEvent e) {
		// While the controller is busy, every command except cancel is dropped, including the
		// keystroke and menu commands set up above. When the controller is idle, all commands go
		// to the superclass handler.
		if (this.controller.isBusy()) {
			String cmd = e.getActionCommand();
			if (cmd.equals("cancel")) {
				this.controller.cancel();
			}
		} else {
			super.actionPerformed(e);
		}
	}

	/**
	 * Returns the number of printable pages for the current drawing.
	 *
	 * @return page count
	 */

	public int getNumberOfPages() {
		// The drawing's getPriority supplies the page count, and print uses the same value as its
		// upper bound. With no drawing, one page is reported.
		return (drawing == null) ? 1 : drawing.getPriority();
	}

	/**
	 * Returns the page format used for printing the drawing.
	 *
	 * @param pageIndex zero-based page index (unused)
	 * @return page format
	 */

	public PageFormat getPageFormat(int pageIndex) {
		// Every page uses the format from Toolbox, whatever the index.
		return Toolbox.getPageFormat();
	}

	/**
	 * Returns the Printable implementation for the given page.
	 *
	 * @param pageIndex zero-based page index (unused)
	 * @return printable instance
	 */

	public Printable getPrintable(int pageIndex) {
		// This object serves as both the Pageable and the Printable, and it renders every page
		// itself.
		return this;
	}

	/**
	 * Renders a single page into the printer graphics of the current drawing.
	 *
	 * @param g printer graphics
	 * @param pageFormat page format for the target page
	 * @param pageIndex zero-based page index
	 * @return printer status code
	 * @throws PrinterException if printing fails
	 */

	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Both checks return NO_SUCH_PAGE, which tells the printing system the page does not
		// exist. Valid indices run from 0 to getPriority() minus one.
		if (drawing == null) {
			return NO_SUCH_PAGE;
		}
		if (pageIndex >= drawing.getPriority()) {
			return NO_SUCH_PAGE;
		}
		// View state and the drawing's getDepth value are saved first because printing overwrites
		// scale, the offsets and the drawing index. The finally block puts them back, so the
		// on-screen view is unchanged even if painting throws. Printing systems may call print
		// more than once per page, and this keeps each call independent.
		ViewState state = createState();
		int pageIx = drawing.getDepth();
		boolean storedDoubleBuffered = isDoubleBuffered();
		try {
			drawing.setIndex(pageIndex);
			// Double buffering is off during printing, so painting goes straight to the printer
			// graphics rather than an offscreen buffer.
			setDoubleBuffered(false);

			// Calculate page scaling and centering.
			Rectangle2D totalBounds = drawing.getBounds2().getBounds2D();
			// The print-scale preference defaults to 0.98 and is clamped to the range 0.5 to 1.1.
			double printScale = Toolbox.prefs.getDouble("print-scale", DEFAULT_PRINT_SCALE);
			if (printScale < MIN_PRINT_SCALE) {
				printScale = MIN_PRINT_SCALE;
			} else if (printScale > MAX_PRINT_SCALE) {
				printScale = MAX_PRINT_SCALE;
			}
			// The scale fits the whole drawing bounds into the imageable area on the tighter axis,
			// then applies printScale. Example: imageable area 468 by 648, bounds 1000 by 500 at
			// (100, 50), printScale 0.98. Then min(0.468, 1.296) = 0.468, so scale = 0.45864.
			scale = printScale * Math.min(
				pageFormat.getImageableWidth() / totalBounds.getWidth(),
				pageFormat.getImageableHeight() / totalBounds.getHeight());
			// The margins centre the scaled drawing. In the example, x = (468 - 458.64) / 2 = 4.68
			// and y = (648 - 229.32) / 2 = 209.34.
			double x = (pageFormat.getImageableWidth() 
				- scale * totalBounds.getWidth()) / 2;
			double y = (pageFormat.getImageableHeight() 
				- scale * totalBounds.getHeight()) / 2;
			// The offsets are chosen so that (bounds.x + offsetX) * scale equals x, and likewise
			// for y. In the example, offsetX is about -89.80 and offsetY about 406.44.
			offsetX = x / scale - totalBounds.getX();
			offsetY = y / scale - totalBounds.getY();

			// Move everything into the imageable area.
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHints(HIGH_QUALITY_HINTS);
			// Translating to the imageable origin makes the margins above relative to the
			// printable area rather than the paper edge.
			g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			paintDrawing(g2, true);

		} finally {

			// Restore state.

			restoreState(state);
			// The drawing's index goes back to the value saved from getDepth before printing.
			drawing.setIndex(pageIx);
			setDoubleBuffered(storedDoubleBuffered);
		}
		// Reaching this line means the page was painted without an exception.
		return PAGE_EXISTS;
	}
}
