package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.UserDiagram;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.FunctionBlock;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A singleton that maintains a list of all open application frames and aids
 * in writing code that works on them collectively.
 */
public class FrameManager
	implements WindowListener, ComponentListener, ActionListener
{
	private static final String KEY_FRAME_X = "UserFrame-x";
	private static final String KEY_FRAME_Y = "UserFrame-y";
	private static final String KEY_FRAME_WIDTH = "UserFrame-width";
	private static final String KEY_FRAME_HEIGHT = "UserFrame-height";
	private static final int STACK_OFFSET = 22;
	private static final int CASCADE_STEP = 22;
	private static final int DEFAULT_WIDTH = 600;
	private static final int DEFAULT_HEIGHT = 400;
	private static final int MIN_WIDTH = 300;
	private static final int MIN_HEIGHT = 200;
	
	/**
	 * This instance is created eagerly at class load; the private constructor keeps it the only
	 * one.
	 */
	private static FrameManager INSTANCE = new FrameManager();
	
	public static FrameManager getInstance()
	{
		return INSTANCE;	
	}
	
	private HashSet frames = new HashSet();
	private Rectangle bounds = null;
	private KeyModifiers activeFrame = null;
	private boolean quitConfirmed = false;
	
	private FrameManager()
	{
		// nothing to do
	}
	
	/**
	 * Quit by closing all frames in an orderly fashion.
	 */
	public void quit()
	{
		// No frame is closed unless every device is stopped. The loop iterates a copy, so changes
		// to the registered set while frames close do not disturb it.
		if (DeviceDirectory.allDevicesStopped())
		{
			quitConfirmed = true;
			for (Iterator it = getFrames().iterator(); it.hasNext();)
				((KeyModifiers)it.next()).closeFrame();
		}	
	}
	
	/**
	 * Open a new application frame based on the same class as the
	 * described frame.
	 * @return the newly-created frame.
	 */
	public static KeyModifiers openFrame(KeyModifiers frame)
	{
		try
		{
			if (frame instanceof VisibleWindow)
				frame = new VisibleWindow();	
			else if (frame instanceof ReloadingEditor)
				frame = new ReloadingEditor();
			else
				throw new RuntimeException("unrecognized frame type");
		}
		catch (Exception e)
		{
			Toolbox.showException(e);
		}

		frame.setVisible(true);
		// Registration is a set add, so a later windowOpened for this frame adds nothing more.
		INSTANCE.registerFrame(frame);
		INSTANCE.saveFrameBounds(frame);
		return frame;
		
	}
	
	/**
	 * Compute the bounds we should apply to the next frame window to be 
	 * opened. This is typically just a little bit to one side of the
	 * last one created, so that window stacking order is clear to the
	 * user.
	 */
	public Rectangle nextFrameBounds()
	{
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// This is seeded lazily from saved preferences on first use, defaulting to the screen
		// origin at 600 by 400.
		if (bounds == null)
			bounds = new Rectangle(
				Toolbox.prefs.getInt(KEY_FRAME_X, maxBounds.x),
				Toolbox.prefs.getInt(KEY_FRAME_Y, maxBounds.y),
				Toolbox.prefs.getInt(KEY_FRAME_WIDTH, DEFAULT_WIDTH),
				Toolbox.prefs.getInt(KEY_FRAME_HEIGHT, DEFAULT_HEIGHT));

		// The offset applies only when other frames are already open, so the first frame lands at
		// the stored or origin position. Because bounds persists between calls, each later frame
		// moves 22 pixels right and down from the previous result.
		if (!frames.isEmpty())
		{
			bounds.x += STACK_OFFSET;
			bounds.y += STACK_OFFSET;
		}
		
		if (bounds.x > maxBounds.width)
			bounds.x = maxBounds.x;
		if (bounds.y > maxBounds.height)
			bounds.y = maxBounds.y;

		// The frame is shrunk rather than moved so its right and bottom edges stay in the usable
		// area. For example, x=400 on a 900-wide area trims a 600-wide frame to 500.
		if (bounds.x + bounds.width > maxBounds.width)
			bounds.width = maxBounds.width - bounds.x;
		if (bounds.y + bounds.height > maxBounds.height)
			bounds.height = maxBounds.height - bounds.y;
			
		// If shrinking left less than 300 by 200, restart at the screen origin at minimum size
		// instead.
		if (bounds.width < MIN_WIDTH || bounds.height < MIN_HEIGHT)
		{
			bounds.x = maxBounds.x;
			bounds.y = maxBounds.y;
			bounds.width = MIN_WIDTH;
			bounds.height = MIN_HEIGHT;
		}
		// This returns the shared field itself, so callers that change it also change the base for
		// the next call.
		return bounds;
	}
	
	/**
	 * Given a menu object that contains Frame-specific items, add a menu
	 * that contains those plus generic ones used by all our frames.
	 */
	public JMenu createWindowMenu(JMenu m)
	{
		JMenu windowMenu = new JMenu(Toolbox.getString("WINDOW"));
		windowMenu.add(m);

		JMenuItem mi = new JMenuItem(Toolbox.getString("STACK"));
		mi.setActionCommand("stack");
		mi.addActionListener(this);
		windowMenu.add(mi);
		
		mi = new JMenuItem(Toolbox.getString("TILE"));
		mi.setActionCommand("tile");
		mi.addActionListener(this);
		windowMenu.add(mi);
		
		windowMenu.addSeparator();
		
		mi = new JMenuItem(Toolbox.getString("INFO_WINDOW"));
		mi.setActionCommand("info");
		mi.addActionListener(this);
		windowMenu.add(mi);

		return windowMenu;
	}

	/**
	 * Update the set of windows in a given window menu.
	 */
	public synchronized void updateWindowMenu(JMenu m)
	{
		// This relies on the layout from createWindowMenu, where index 3 is the separator and info
		// is at 4. Everything is rebuilt, followed by one item per registered frame with the
		// active one marked.
		JMenuItem frameMenu = m.getItem(0);
		JMenuItem stack = m.getItem(1);
		JMenuItem tile = m.getItem(2);
		JMenuItem info = m.getItem(4);
		
		m.removeAll();
		m.add(frameMenu);
		m.add(stack);
		m.add(tile);
		m.addSeparator();
		m.add(info);

		m.addSeparator();
		for (Iterator it = frames.iterator(); it.hasNext();)
		{
			KeyModifiers f = (KeyModifiers)it.next();
			m.add(new ToggleMenuItem.WindowMenuItem(f, f == activeFrame));
		}
	}
	
	private synchronized void registerFrame(KeyModifiers frame)
	{
		frames.add(frame);
	}
	
	private synchronized void unregisterFrame(KeyModifiers frame)
	{
		frames.remove(frame);
		// Removing the last registered frame exits the application.
		if (frames.isEmpty())
			Toolbox.exit(0);
	}

	/**
	 * Record the last frame to become active, so that we know what to
	 * raise if the user chooses to stack or tile the open windows.
	 */
	public synchronized void setActiveFrame(KeyModifiers frame)
	{
		activeFrame = frame; 
	}

	/**
	 * Notify all frames of a device with some changed properties.
	 */
	public synchronized void notifyDeviceChanged(Device d)
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
			((KeyModifiers)it.next()).deviceChanged(d);
	}
	
	/**
	 * Notify all frames of a changed function block.
	 */
	public synchronized void notifyBlockChanged(FunctionBlock b)
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
			((KeyModifiers)it.next()).blockChanged(b);
	}

	/**
	 * Refresh all frames.
	 */
	public synchronized void refreshAll()
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
			((KeyModifiers)it.next()).refresh();
	}

	/**
	 * Stop whatever is running in every frame.
	 */
	public synchronized void stopAll()
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
			((KeyModifiers)it.next()).stop();
	}
	
	public synchronized void setCursorForAll(Cursor c)
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
			((KeyModifiers)it.next()).setCursor(c);
	}
	
	public synchronized KeyModifiers getActiveFrame()
	{
		return activeFrame;
	}

	public synchronized ArrayList getFrames()
	{
		// This is a snapshot copy, so callers can iterate it without holding this lock.
		return new ArrayList(frames);
	}
	
	/**
	 * Get a list of frames that either hold no document or hold a
	 * user diagram.
	 */
	public synchronized List getEventFrames()
	{
		ArrayList ret = new ArrayList();
		for (Iterator it = frames.iterator(); it.hasNext();)
		{
			KeyModifiers f = (KeyModifiers)it.next();
			DVGDocument doc;
			if ((doc = f.getDocument()) == null 
				|| doc instanceof UserDiagram)
			{
				ret.add(f);
			}
		}
		return ret;
	}

	/**
	 * Stop the documents of all frames whose context is attached to a
	 * given device.
	 */
	public synchronized void stopDeviceFrames(Device d)
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
		{
			// Frames with no document, no context, or a context on another device are skipped. A
			// failure stopping one document is logged so the rest are still stopped.
			DVGDocument doc = ((KeyModifiers)it.next()).getDocument();
			if (doc == null)
				continue;
			
			if (doc.getContext() == null)
				continue;
			
			if (doc.getContext().getDevice() != d)
				continue;
			
			try
			{
				doc.stopExecution();
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
	}
	
	/**
	 * Reload all open frames.
	 */
	public synchronized void reloadAll()
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
			((KeyModifiers)it.next()).reload();
	}
	
	/** 
	 * Pass an event to all documents that listen for events.
	 */
	public synchronized void notifyEvent(DEvent ev)
	{
		for (Iterator it = frames.iterator(); it.hasNext();)
		{
			DVGDocument doc = ((KeyModifiers)it.next()).getDocument();
			if (doc instanceof DEvent.EventListener2)
				doc.handleEvent(ev);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// Handlers for window system events.
	//
	// ///////////////////////////////////////////////////////////////////////
	
	public void componentHidden(ComponentEvent ce)
	{
		// nothing to do
	}
	
	public void componentShown(ComponentEvent ce)
	{
		// nothing to do
	}
	
	public void componentMoved(ComponentEvent ce)
	{
		Component comp = ce.getComponent();
		if (comp instanceof KeyModifiers)
		{
			KeyModifiers f = (KeyModifiers)comp;
			bounds.x = f.getX();
			bounds.y = f.getY();
		}
	}
	
	public void componentResized(ComponentEvent ce)
	{
		Component comp = ce.getComponent();
		if (comp instanceof KeyModifiers)
		{
			KeyModifiers f = (KeyModifiers)comp;
			// A resize is written to preferences immediately, while a move only updates the
			// in-memory base for the next frame.
			Toolbox.prefs.putInt(KEY_FRAME_WIDTH, f.getWidth());
			Toolbox.prefs.putInt(KEY_FRAME_HEIGHT, f.getHeight());

			f.frameResized(ce);
		}
	}
	
	public void windowActivated(WindowEvent we)
	{
		Window w = we.getWindow();
		if (w instanceof KeyModifiers)
			this.setActiveFrame((KeyModifiers)w);
	}
	
	public void windowDeactivated(WindowEvent we)
	{
		// nothing to do
	}
	
	public void windowDeiconified(WindowEvent we)
	{
		// nothing to do
	}
	
	public void windowIconified(WindowEvent we)
	{
		// nothing to do
	}
	
	public void windowClosing(WindowEvent we)
	{
		Window w = we.getWindow();
		if (w instanceof KeyModifiers)
		{
			KeyModifiers f = (KeyModifiers)w;
			if (f.canClose())
			{
				// With one frame left, closing means quitting: its bounds are saved and the
				// application shut down, but only if confirmQuit agrees.
				if (frames.size() == 1)
				{
					// For the last window, confirm that we haven't
					// unwittingly left some device un-stopped.
					if (confirmQuit(f))
					{
						saveFrameBounds(f);
						f.dispose();
						Toolbox.shutdown();
					}
				}
				else
				{
					// Removing a frame from the set is idempotent, so the later windowClosed event
					// for this frame changes nothing further.
					f.dispose();
					unregisterFrame(f);
				}
			}
		}
	}
	
	/**
	 * Return true if it's OK to quit the application, asking the user
	 * first if the preferences say so.
	 */
	private boolean confirmQuit(KeyModifiers f)
	{
		// This is set by quit(), which has already checked that all devices are stopped, so the
		// frames it closes are not asked again.
		if (quitConfirmed)
			return true;

		if (Toolbox.prefs.getBoolean("confirm-quit", true))
		{
			int result = JOptionPane.showConfirmDialog(f,
				Toolbox.getString("CONFIRM_QUIT"), 
				Toolbox.getString("CONFIRM_QUIT_TITLE"), 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE, 
				Toolbox.getIcon("wrenchQuery.jpg"));
			if (result != JOptionPane.YES_OPTION)
				return false;
		}
		// Even after the user says yes, quitting still requires every device to be stopped.
		return DeviceDirectory.allDevicesStopped();
	}
	
	private void saveFrameBounds(KeyModifiers f)
	{
		// This stores the position and size that nextFrameBounds reads on the next launch.
		Toolbox.prefs.putInt("UserFrame-state", f.getExtendedState());
		Rectangle bounds = f.getBounds();
		Toolbox.prefs.putInt(KEY_FRAME_X, bounds.x);
		Toolbox.prefs.putInt(KEY_FRAME_Y, bounds.y);
		Toolbox.prefs.putInt(KEY_FRAME_WIDTH, bounds.width);
		Toolbox.prefs.putInt(KEY_FRAME_HEIGHT, bounds.height);
	}
	
	public void windowOpened(WindowEvent we)
	{
		Window w = we.getWindow();
		if (w instanceof KeyModifiers)
			registerFrame((KeyModifiers)w);
	}
	
	public void windowClosed(WindowEvent we)
	{
		Window w = we.getWindow();
		if (w instanceof KeyModifiers)
			unregisterFrame((KeyModifiers)w);
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			String cmd = ae.getActionCommand();
			if (cmd.equals("stack"))
				cascadeFrames();
			else if (cmd.equals("info"))
				InfoFrame.showFrame();
			else if (cmd.equals("tile"))
				tileFrames();
			else if (cmd.equals("viewer"))
				new VisibleWindow(nextFrameBounds());
			else if (cmd.equals("editor"))
				new ReloadingEditor();
			else if (cmd.equals("quit"))
				quit();
		}
		catch (Exception e)
		{
			Toolbox.showException(e);
		}
	}
	
	/**
	 * Attempt to lay out all open frames in a staggered cascade arrangement,
	 * with the focused frame placed last.
	 */
	public void cascadeFrames()
	{
		LinkedList ll = orderedFrames();
		Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Each frame shrinks by one step per open frame so the last offset still fits. For
		// example, 4 frames on a 1280-wide area get width 1192 at x offsets 0, 22, 44 and 66, so
		// the last one ends at 1258.
		int w = maxBounds.width - ll.size() * CASCADE_STEP;
		int h = maxBounds.height - ll.size() * CASCADE_STEP;
		int pos = 0;
		
		for (Iterator it = ll.iterator(); it.hasNext(); pos++)
		{
			((KeyModifiers)it.next()).setBounds(
				maxBounds.x + pos * CASCADE_STEP,
				maxBounds.y + pos * CASCADE_STEP,
				w, h);		
		}
	}

	/**
	 * Attempt to lay out all open frames in a grid arrangement, with the
	 * focused frame placed last.
	 */
	public void tileFrames()
	{
		LinkedList ll = orderedFrames();
		// This builds a near-square grid: cols is the ceiling of the square root, and the last row
		// is dropped if it would be empty. For 5 frames, cols=3 and 3*2=6>=5, so rows=2; for 7
		// frames, rows stay at 3.
		int cols = (int)Math.ceil(Math.sqrt(ll.size()));
		int rows = cols;
		if (cols * (rows - 1) >= ll.size())
			--rows;
		
		Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int w = maxBounds.width / cols;
		int h = maxBounds.height / rows;
		int row = 0, col = 0;
		
		// Nothing is moved if a grid cell would be smaller than the minimum frame size.
		if (w < MIN_WIDTH || h < MIN_HEIGHT)
		{
			Toolbox.showMessage(Toolbox.getString("UNABLE_TILE"));
			return;
		}

		for (Iterator it = ll.iterator(); it.hasNext();)
		{
			((KeyModifiers)it.next()).setBounds(
				maxBounds.x + col * w, maxBounds.y + row * h, w, h);
			
			if (++col >= cols)
			{
				col = 0;
				row++;
			}
		}
	}
	
	private LinkedList orderedFrames()
	{
		// This reads the frames from AWT rather than the registered set and lays out only visible
		// ones. The focused frame goes last, so it gets the final cascade offset or grid cell.
		Frame[] framearray = Frame.getFrames();
		LinkedList ll = new LinkedList();
		KeyModifiers highlight = null;
		for (int i = 0; i < framearray.length; ++i)
			if ((framearray[i] instanceof KeyModifiers)
				&& framearray[i].isVisible())
			{
				KeyModifiers f = (KeyModifiers)framearray[i];
				if (f.isFocused())
					highlight = f;
				else
					ll.add(framearray[i]);
			}
			
		if (highlight != null)
			ll.add(highlight);

		return ll;
	}
	
	/** 
	 * Make sure a given frame is entirely on-screen
	 */
	public static void keepOnScreen(Window w)
	{
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int x = w.getX();
		int y = w.getY();
		boolean dirty = false;
		
		// This clamps against the usable width and height from origin 0 and moves the window
		// without resizing it. A window larger than the area is pinned at 0.
		if (x < 0)
        {
        	x = 0;
        	dirty = true;
        }
        
        if (x + w.getWidth() > maxBounds.width)
		{
			x = maxBounds.width - w.getWidth();
			if (x < 0)
				x = 0;
			dirty = true;
		}
		
		if (y < 0)
        {
        	y = 0;
        	dirty = true;
        }
        
        if (y + w.getHeight() > maxBounds.height)
		{
			y = maxBounds.height - w.getHeight();
			if (y < 0)
				y = 0;
			dirty = true;
		}
		
		// The position is only set when a clamp actually changed it.
		if (dirty)
			w.setLocation(x, y);
	}
}
