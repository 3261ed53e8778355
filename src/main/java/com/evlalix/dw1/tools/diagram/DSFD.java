/*
 * Shows a device's function block diagram one page at a time and keeps it in step with the device
 * model. Two side lists beside the drawing are held in ViewPanel and filtered by the Filter chosen
 * in a combo box: FbeList shows the program steps and DeviceList shows the device's blocks and
 * connections. Their rows are Entry subclasses that handle hover, popup, activation and the start
 * of a drag. Drags over the drawing get live feedback from onDragOver and onDragMove, and onDrop
 * applies the change to UserData and writes it to the device. Model events and previews end in
 * rebuildDrawing, which rebuilds the current page from UserData and reuses earlier DObjects.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Connection;
import com.evlalix.dw1.tools.model.ConnectionGraphic;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceFunctionBlock;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.GraphicRoute;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.model.UserNote;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.BorderDialogs;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;
import com.evlalix.dw1.tools.ui.ScreenMenu;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.SetupListener;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.Autoscroll;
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
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

/**
 * Document panel for a function block
 * diagram, i.e. a drawing of a device's
 * function blocks.
 */
public class DSFD extends DVGDocument
	implements DEvent.EventListener2, ActionListener, MenuListener, ChangeListener,
			   ParentProvider, SetupListener {

	/**
	 * A choice in the list filter combo: toString gives the shown label and matches decides
	 * whether a list row is kept. Both implementations return false for null and true for rows
	 * that are not selectable, so headers, links and placeholders stay under every filter.
	 */
	public static interface Filter {

		public String toString();

		public boolean matches(Entry e);
	}

	/**
	 * Filters rows by kind and by three tri-state flags, where 0 ignores the flag, 1 keeps rows
	 * for which it holds and 2 keeps rows for which it does not. Kind 1 drops connection rows, and
	 * kind 2 drops function block and timebase rows.
	 */
	public static class FlagFilter implements Filter {

		private String label;
		private int kind;
		/**
		 * The shorter constructors leave the later states at 0, so those tests are skipped.
		 */
		private int placedState = 0;
		private int activeState = 0;
		private int resolvedState = 0;

		private FlagFilter(String s, int i) {
			label = s;
			kind = i;
		}

		private FlagFilter(String s, int i, int j) {
			label = s;
			kind = i;
			placedState = j;
		}

		private FlagFilter(String s, int i, int j, int k) {
			label = s;
			kind = i;
			placedState = j;
			activeState = k;
		}

		private FlagFilter(String s, int i, int j, int k, int l) {
			label = s;
			kind = i;
			placedState = j;
			activeState = k;
			resolvedState = l;
		}

		public String toString() {
			return label;
		}

		/**
		 * Tests run in order and the first failing one rejects the row. Example with the
		 * unplaced-active filter (kind 1, placed 2, active 1): a ConnectionEntry fails the kind
		 * test, a placed FunctionBlockEntry fails the placed test, and an unplaced one whose block
		 * isUnset is kept. Rows that do not override isPlaced, isActive and isVisibleFilter report
		 * true for all three.
		 */
		public boolean matches(Entry e) {
			if (e == null) {
				return false;
			}
			if (!e.isSelectable()) {
				return true;
			}
			if (kind == 1 && (e instanceof ConnectionEntry)) {
				return false;
			}
			if (kind == 2 &&
				(e instanceof FunctionBlockEntry || e instanceof TimebaseEntry)) {
				return false;
			}
			if (placedState == 1 && !e.isPlaced()) {
				return false;
			}
			if (placedState == 2 && e.isPlaced()) {
				return false;
			}
			if (activeState == 1 && !e.isActive()) {
				return false;
			}
			if (activeState == 2 && e.isActive()) {
				return false;
			}
			// resolvedState tests isVisibleFilter, which ConnectionEntry answers from
			// Connection.isComplete; the other rows report true.
			if (resolvedState == 1 && !e.isVisibleFilter()) {
				return false;
			}
			if (resolvedState == 2 && e.isVisibleFilter()) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Keeps only function block rows whose block is a DeviceFunctionBlock with a definition order
	 * between min and max, both inclusive. Any other selectable row is dropped, timebase and
	 * connection rows included.
	 */
	public static class RangeFilter implements Filter {

		private String label;
		private int min;
		private int max;

		private RangeFilter(String s, int i, int j) {
			label = s;
			min = i;
			max = j;
		}

		public String toString() {
			return label;
		}

		public boolean matches(Entry e) {
			if (e == null) {
				return false;
			}
			if (!e.isSelectable()) {
				return true;
			}
			if (!(e instanceof FunctionBlockEntry)) {
				return false;
			}
			FunctionBlock fb = ((FunctionBlockEntry)e).block;
			if (!(fb instanceof DeviceFunctionBlock)) {
				return false;
			}
			// Relies on a DeviceFunctionBlock's definition being a DevInfo, whose order field is
			// compared with the bounds.
			DeviceFunctionBlock.DevInfo info = (DeviceFunctionBlock.DevInfo)fb.definition;
			if (info.order < min || info.order > max) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Lists the FBE's program steps in execution order and lets the user reorder function blocks
	 * by dragging a row. While a drag hovers, a TemporaryEntry placeholder shows where the dragged
	 * block would land. A drop swaps the block through FBE.swapBlocks.
	 */
	public class FbeList extends EntryListBase
    	implements DEvent.EventListener2, DropTargetListener, Autoscroll {

	    /**
	     * Rows added by the last refresh, in display order; findBlockAt walks this list to find
	     * the block after a given row.
	     */
	    private ArrayList entries;
	    /**
	     * Created once and reused by later refreshes, so its parameter and device listeners are
	     * registered only once; dispose releases them.
	     */
	    private TimebaseEntry timebaseEntry;
	    /**
	     * Block before which the dragged block would be inserted, or null when no drag hovers;
	     * every change triggers a refresh to move the placeholder.
	     */
	    private FunctionBlock hoverBlock;

	    public FbeList(Device device, FBE fbe, ViewPanel viewpanel1) {
	        super(device, fbe, viewpanel1);
	        timebaseEntry = null;
	        hoverBlock = null;
	        fbe.addListener(this);
	        listDevice.addListener(this);
	        listDevice.getUserData().addListener(this);
	        // The list is both the drop target and its listener, and accepts the move action only
	        // (DnDConstants value 2).
	        new DropTarget(this, 2, this);
	        refresh();
	    }

	    /**
	     * Undoes the constructor's registrations and releases the shared timebase row; clearParent
	     * calls it when the document closes.
	     */
	    public void dispose() {
	        listFbe.removeListener(this);
	        listDevice.removeListener(this);
	        listDevice.getUserData().removeListener(this);
	        if (timebaseEntry != null) {
	            timebaseEntry.dispose();
	        }
	    }

	    /**
	     * Rebuilds every row from scratch: the device header, an optional link, then one row per
	     * program step. An execute step becomes a block row, or the shared timebase row for a
	     * system block. Connect, incoming and outgoing steps become connection rows. A step whose
	     * block cannot be resolved is skipped, and rows failing the selected filter are dropped by
	     * nulling them before addEntry.
	     */
	    public void refresh() {
	        List list = listFbe.getConnections();
	        removeAll();
	        entries = new ArrayList();
	        addEntry(new DeviceEntry(listDevice, this));
	        // The comms server link appears only for devices with an FB editor whose FBE has no
	        // settings yet.
	        if (listDevice.hasFbEditor() && listDevice.getFbe().getSettings().isEmpty()) {
	            addEntry(new FileLinkEntry("commsServer.dvg", Toolbox.getString("LINK_COMMS_SERVER"), new DContext(listDevice), this));
	        }
	        Filter filter = getSelectedFilter();
	        FunctionBlock functionblock = null;
	        Entry entry1;
	        // addEntry runs as the loop update, also after continue; entry1 is reset to null at
	        // the top of each pass, so a step that fails to resolve adds nothing.
	        for (Iterator iterator = list.iterator(); iterator.hasNext(); addEntry(entry1)) {
	            FBE.ProgramStep programstep = (FBE.ProgramStep)iterator.next();
	            entry1 = null;
	            if (programstep.isExecute()) {
	                try {
	                    FunctionBlock functionblock1 = programstep.resolveBlock(listFbe);
	                    if (functionblock1.isSystemBlock()) {
	                        if (timebaseEntry == null) {
	                            timebaseEntry = new TimebaseEntry(functionblock1, this);
	                        }
	                        entry1 = timebaseEntry;
	                    } else {
	                        // The placeholder goes before the hovered block, except when that
	                        // block is the dragged one or directly follows it, because a drop
	                        // there would not change the order. At this point functionblock still
	                        // holds the previous non-system block.
	                        if (functionblock1 == hoverBlock && functionblock1 != selected && functionblock != selected) {
	                            addEntry(new TemporaryEntry(this));
	                        }
	                        entry1 = new FunctionBlockEntry(functionblock1, this);
	                        functionblock = functionblock1;
	                    }
	                } catch (Exception _ex) {
	                    continue;
	                }
	            } else if (programstep.isConnect()) {
	                entry1 = new ConnectionEntry(programstep.createConnection(listFbe), this, listDevice);
	            } else if (programstep.isSetupIncoming()) {
	                entry1 = new ConnectionEntry(programstep.toIncomingConnection(listDevice), this, listDevice);
	            } else if (programstep.isOutgoing()) {
	                // An outgoing step takes the next two program steps from the same iterator to
	                // build its connection, so those two steps get no rows of their own.
	                entry1 = new ConnectionEntry(programstep.createOutgoingConnection(listDevice, (FBE.ProgramStep)iterator.next(), (FBE.ProgramStep)iterator.next()), this, listDevice);
	            }
	            if (filter != null && !filter.matches(entry1)) {
	                entry1 = null;
                }
	        }
	        // After the loop, functionblock is the last block listed. When hoverBlock equals the
	        // timebase's block, which findBlockAt returns for the end of the list, the placeholder
	        // goes last unless the dragged block is already last.
	        if (hoverBlock == getCurrentFunctionBlock() && selected != functionblock) {
	            addEntry(new TemporaryEntry(this));
	        }
	        // The glue takes up the remaining height so the rows stay packed at the top.
	        add(Box.createVerticalGlue());
	        invalidate();
	        // Validating the ViewPanel lays out the changed rows and updates the scroll pane.
	        view.validate();
	    }

	    private void addEntry(Entry entry1) {
	        if (entry1 != null) {
	            add(entry1);
	            entries.add(entry1);
	            entry1.updateBorder();
	        }
	    }

	    /**
	     * Block model of the shared timebase row, or null before any system block has been listed.
	     */
	    private FunctionBlock getCurrentFunctionBlock() {
	        if (timebaseEntry == null) {
	            return null;
	        } else {
	            return (FunctionBlock)timebaseEntry.getModel();
	        }
	    }

	    /**
	     * Refreshes for the listed event types and returns true to report them handled; any other
	     * type returns false and leaves the rows as they are.
	     */
	    public boolean handleEvent(DEvent devent) {
	        switch (devent.getType()) {
	        case 8:
	        case 9:
	        case 14:
	        case 15:
	        case 19:
	        case Device.EVENT_CONNECTIONS:
	        case 22:
	        case 30:
	        case Device.EVENT_STATE:
	        case 32:
	        case 7:
	        case 1:
	            refreshOnEventThread();
	            return true;

	        default:
	            return false;
	        }
	    }

	    public DEvent.EventKind getEventType() {
	        return DEvent.GENERAL;
	    }

	    /**
	     * Insets are measured from the whole list's edges, so adding the hidden part above and
	     * below the view puts the autoscroll band 15 pixels inside the visible edges. Example:
	     * list height 1000, visible y 200 and height 300 give a top inset of 215 and a bottom
	     * inset of 515.
	     */
	    public Insets getAutoscrollInsets() {
	        Rectangle rectangle = getVisibleRect();
	        Dimension dimension = getSize();
	        Insets insets = new Insets(rectangle.y + AUTOSCROLL_MARGIN, 0, (dimension.height - rectangle.y - rectangle.height) + AUTOSCROLL_MARGIN, 0);
	        return insets;
	    }

	    /**
	     * Scrolls one unit toward the edge the cursor is near. Nothing happens when the list is
	     * not inside a JScrollPane.
	     */
	    public void autoscroll(Point point1) {
	        Component component = SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
	        if (component != null) {
	            JScrollBar jscrollbar = ((JScrollPane)component).getVerticalScrollBar();
	            Rectangle rectangle = getVisibleRect();
	            if (point1.y <= rectangle.y + AUTOSCROLL_MARGIN) {
	                jscrollbar.setValue(jscrollbar.getValue() - jscrollbar.getUnitIncrement(-1));
	            } else if (point1.y >= rectangle.y + rectangle.height - AUTOSCROLL_MARGIN) {
	                jscrollbar.setValue(jscrollbar.getValue() + jscrollbar.getUnitIncrement(1));
	            }
	        }
	    }

	    /**
	     * Entering is handled like moving, so the placeholder appears at once.
	     */
	    public void dragEnter(DropTargetDragEvent droptargetdragevent) {
	        dragOver(droptargetdragevent);
	    }

	    /**
	     * Removes the placeholder when the drag leaves, refreshing only if one was showing.
	     */
	    public void dragExit(DropTargetEvent droptargetevent) {
	        if (hoverBlock != null) {
	            hoverBlock = null;
	            refresh();
	        }
	    }

	    public void dropActionChanged(DropTargetDragEvent droptargetdragevent) {
	    }

	    /**
	     * Accepts a move only when the FBE has writable steps and the data is a function block.
	     * hoverBlock then tracks the insertion point, and the list refreshes only when that point
	     * changes, not on every drag event.
	     */
	    public void dragOver(DropTargetDragEvent droptargetdragevent) {
	        FunctionBlock functionblock = null;
	        if (listFbe.hasWritableSteps() && droptargetdragevent.isDataFlavorSupported(FunctionBlock.TRANSFER_FLAVOR)) {
	            functionblock = findBlockAt(droptargetdragevent.getLocation());
	            droptargetdragevent.acceptDrag(2);
	        } else {
	            droptargetdragevent.rejectDrag();
	        }
	        if (functionblock != hoverBlock) {
	            hoverBlock = functionblock;
	            refresh();
	        }
	    }

	    /**
	     * Reorders only when the dragged row's model (selected) is a function block. The code
	     * replays refresh's placeholder rules over the program steps to decide whether the drop
	     * changes anything, then swaps selected with hoverBlock. In every case the hover state is
	     * cleared and the list rebuilt at the end.
	     */
	    public void drop(DropTargetDropEvent droptargetdropevent) {
	    	if (selected instanceof FunctionBlock &&
	    		listFbe.hasWritableSteps() &&
	    		droptargetdropevent.isDataFlavorSupported(FunctionBlock.TRANSFER_FLAVOR)) {
	            boolean flag = false;
	            hoverBlock = findBlockAt(droptargetdropevent.getLocation());
	            List list = listFbe.getConnections();
	            FunctionBlock functionblock = null;
	            FBE.ProgramStep programstep;
	            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
	                programstep = (FBE.ProgramStep)iterator.next();
	                if (programstep.isExecute()) {
	                    try {
	                        FunctionBlock functionblock1 = programstep.resolveBlock(listFbe);
	                        if (functionblock1.isSystemBlock()) {
	                            continue;
	                        }
	                        if (functionblock1 == hoverBlock &&
	                        	functionblock1 != selected &&
	                        	functionblock != selected) {
	                            flag = true;
	                            break;
	                        }
	                        functionblock = functionblock1;
	                    } catch (Exception _ex) {
	                        continue;
	                    }
	                }
	            }
	            // This is the same end-of-list case as in refresh; hoverBlock is cleared, so
	            // swapBlocks receives null for a drop at the end.
	            if (hoverBlock == getCurrentFunctionBlock() && selected != functionblock) {
	                hoverBlock = null;
	                flag = true;
	            }
	            if (flag) {
	                // The drop must be accepted before dropComplete is reported; 2 is the move
	                // action.
	                droptargetdropevent.acceptDrop(2);
	                try {
	                	listFbe.swapBlocks((FunctionBlock)selected, hoverBlock);
	                    droptargetdropevent.dropComplete(true);
	                } catch (Exception _ex) {
	                    droptargetdropevent.dropComplete(false);
	                    Toolbox.showException(_ex);
	                }
	            } else {
	                droptargetdropevent.rejectDrop();
	            }
	        } else {
	            droptargetdropevent.rejectDrop();
	        }
	        hoverBlock = null;
	        refresh();
	    }

	    /**
	     * Returns the first function block row after the row under the point, so the dragged block
	     * would be inserted just below that row. When no block row follows, or the point is not
	     * over a row, it returns the timebase block, which refresh and drop treat as the end of
	     * the list.
	     */
	    private FunctionBlock findBlockAt(Point point1) {
	        boolean flag = false;
	        Entry entry1 = getEntryAt(point1);
	        for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
	            Entry entry2 = (Entry)iterator.next();
	            if (flag) {
	                if (entry2 instanceof FunctionBlockEntry) {
	                    return (FunctionBlock)entry2.getModel();
	                }
	            } else if (entry2 == entry1) {
	                flag = true;
	            }
	        }
	        return getCurrentFunctionBlock();
	    }

	}

	/**
	 * Lists the device's function blocks in definition order, each followed by its outgoing
	 * connections. Incoming connections, link rows and an optional device row sit at the top.
	 */
	public class DeviceList extends EntryListBase
	    implements DEvent.EventListener2 {

	    /**
	     * Mixed list of blocks, connections, the device and ready-made rows; the second loop of
	     * refresh turns each element into an Entry.
	     */
	    private ArrayList entries;

	    public DeviceList(Device device, ViewPanel viewpanel1) {
	        super(device, null, viewpanel1);
	        device.addListener(this);
	        device.getUserData().addListener(this);
	        // Connection.addListener is a static registration, so dispose must remove it or this
	        // list stays registered.
	        Connection.addListener(this);
	        refresh();
	    }

	    public void dispose() {
	        listDevice.removeListener(this);
	        listDevice.getUserData().removeListener(this);
	        Connection.removeListener(this);
	    }

	    /**
	     * Builds the mixed list, then converts it to rows. The order from the top is: the device
	     * row when there is no FbeList, the backing store row, the quickstart link, incoming
	     * connections in reverse order, blocks sorted by ORDER each followed by its outgoing
	     * connections, and last any outgoing connections whose block is not listed.
	     */
	    public void refresh() {
	        removeAll();
	        entries = new ArrayList();
	        DeviceFunctionBlock adevicefunctionblock[] = listDevice.getFunctionBlocks();
	        for (int i1 = 0; i1 < adevicefunctionblock.length; i1++) {
	            if (adevicefunctionblock[i1] != null) {
	                entries.add(adevicefunctionblock[i1]);
	            }
	        }
	        Collections.sort(entries, DeviceFunctionBlock.ORDER);
	        for (Iterator iterator = listDevice.getConnections().iterator(); iterator.hasNext();) {
	            Connection connection = (Connection)iterator.next();
	            Parameter parameter = connection.getSourceParameter();
	            if (!(connection instanceof Connection.DestinationConnection) &&
	            		parameter != null &&
	            		parameter.device == listDevice) {
	                // outgoing connections follow the block they come from
	                boolean flag1 = false;
	                // listiterator.add inserts right after the block just returned and the scan
	                // continues past it. Two outgoing connections from the same block therefore
	                // end up in reverse order, with the later one directly under the block.
	                for (ListIterator listiterator = entries.listIterator(); listiterator.hasNext();) {
	                    if (parameter != null && listiterator.next().equals(parameter.getFunctionBlock())) {
	                        listiterator.add(connection);
	                        flag1 = true;
	                    }
	                }
	                if (!flag1) {
		                entries.add(connection);
	                }
	                continue;
	            }
	            // Connections not handled above go to the front: destination connections, and
	            // those whose source parameter is missing or on another device.
	            entries.add(0, connection);
	        }
	        String s1 = listDevice.getQuickstartPath();
	        if (s1 != null) {
				entries.add(0, new FileLinkEntry(s1, Toolbox.getString("LINK_QUICKSTART"), new DContext(listDevice), this));
			}
			Firmware firmware = listDevice.getFirmware();
			if (firmware != null && firmware.isConnected()) {
	            entries.add(0, new BackingStoreEntry(firmware.getFile(), this, listDevice));
			}
	        // without an FBE list, the device itself heads this list
	        if (fbList == null)
	            entries.add(0, listDevice);
	        // A null filter keeps every row.
	        Filter filter = getSelectedFilter();
	        Object obj1;
	        for (Iterator iterator1 = entries.iterator(); iterator1.hasNext(); ) {
	            obj1 = iterator1.next();
	            Entry entry2;
	            if (obj1 instanceof Entry) {
	            	entry2 = (Entry)obj1;
	            } else if (obj1 instanceof FunctionBlock) {
	            	entry2 = new FunctionBlockEntry((FunctionBlock)obj1, this);
	            } else if (obj1 instanceof Connection) {
	            	entry2 = new ConnectionEntry((Connection)obj1, this, listDevice);
	            } else if (obj1 instanceof Device) {
	            	entry2 = new DeviceEntry(listDevice, this);
	            } else {
	                throw new RuntimeException("unexpected element in list " + obj1);
	            }
	            if (filter == null || filter.matches(entry2)) {
	                add(entry2);
	                entry2.updateBorder();
	            }
	        }

	        add(Box.createVerticalGlue());
	        invalidate();
	        view.validate();
	    }

	    /**
	     * Refreshes for the listed event types and reports them handled; other types are left to
	     * other listeners.
	     */
	    public boolean handleEvent(DEvent devent) {
	        switch (devent.getType()) {
	        case 3:
	        case 8:
	        case 9:
	        case 19:
	        case Device.EVENT_CONNECTIONS:
	        case 22:
	        case 28:
	        case 30:
	        case 7:
	        case 1:
	        case 2:
	            refreshOnEventThread();
	            return true;

	        default:
	            return false;
	        }
	    }

	    public DEvent.EventKind getEventType() {
	        return DEvent.GENERAL;
	    }

	}

	/**
	 * Shared base of both lists: a vertical Box of Entry rows that sends hover, press, release and
	 * popup to the row under the cursor and starts drags from rows. selected holds the model of
	 * the row being dragged so that updateBorder can highlight it; dragDropEnd clears it.
	 */
	public abstract class EntryListBase extends Box
		implements Scrollable, MouseListener, MouseMotionListener,
			DragGestureListener, DragSourceListener {

		protected Device listDevice;
		protected FBE listFbe;
		protected ViewPanel view;
		protected DiagramTool selected;
		/**
		 * Row under the cursor, kept so it can be told about hover exit when the cursor moves on.
		 */
		private Entry hoverEntry;
		/**
		 * Set when a popup opened during the current click, so that the release does not also
		 * activate the row.
		 */
		private boolean popupShown;
		/**
		 * Marks a plain press on a row; only then can the matching release activate it.
		 */
		private boolean pressed;

		private EntryListBase(Device device, FBE fbe, ViewPanel viewpanel) {
			super(BoxLayout.Y_AXIS);
			selected = null;
			hoverEntry = null;
			popupShown = false;
			pressed = false;
			listDevice = device;
			listFbe = fbe;
			view = viewpanel;
			addMouseListener(this);
			addMouseMotionListener(this);
			DragSource dragsource = DragSource.getDefaultDragSource();
			// Rows can be dragged as copy or move (DnDConstants value 3).
			dragsource.createDefaultDragGestureRecognizer(this, 3, this);
		}

		public abstract void refresh();

		/** Refresh now on the event thread; from a device's updater thread, later on the event thread (laying out there deadlocks on the tree lock). */
		protected void refreshOnEventThread() {
			if (SwingUtilities.isEventDispatchThread())
				refresh();
			else
				SwingUtilities.invokeLater(this::refresh);
		}

	    /**
	     * getCanvas and getEditor give the rows the enclosing document's panel and controller.
	     */
	    public DvgPanel getCanvas() {
	        return getPanel();
	    }

	    public KeyModifiers getEditor() {
	        return getController();
	    }

	    public void setStatus(String s) {
	        view.setStatus(s);
	    }

	    public UserData getUserData() {
	        return listDevice.getUserData();
	    }

	    /**
	     * A block counts as displayed when UserData holds a location for it, on any page.
	     */
	    public boolean isBlockDisplayed(FunctionBlock functionblock) {
	        UserData userdata = getUserData();
	        return userdata.hasFunctionBlockLocation(functionblock);
	    }

		public boolean isConnectionDisplayed(Connection connection) {
			UserData userdata = getUserData();
			return userdata.isConnectionUsable(connection);
		}

	    public DiagramTool getSelected() {
	        return selected;
	    }

	    public void setSelected(DiagramTool diagramtool) {
	        selected = diagramtool;
	    }

	    public Dimension getPreferredScrollableViewportSize() {
	        return PREFERRED_VIEWPORT_SIZE;
	    }

	    public boolean getScrollableTracksViewportHeight() {
	        return false;
	    }

	    /**
	     * Tracking the viewport width keeps rows as wide as the pane, which matches the scroll
	     * panes built without a horizontal bar.
	     */
	    public boolean getScrollableTracksViewportWidth() {
	        return true;
	    }

	    /**
	     * For vertical scrolling (orientation 1, SwingConstants.VERTICAL) the block step is the
	     * visible height rounded down to a multiple of 25, with a minimum of 25. A height of 210
	     * gives 200 and a height of 10 gives 25. Horizontal scrolling uses 50.
	     */
	    public int getScrollableBlockIncrement(Rectangle rectangle, int i1, int j1) {
	        if (i1 == 1) {
	            int k = rectangle.height / 25;
	            if (k == 0) {
	                k = 1;
	            }
	            return 25 * k;
	        } else {
	            return 50;
	        }
	    }

	    /**
	     * One unit is 25 vertically and 10 horizontally; autoscroll moves the vertical bar by this
	     * unit.
	     */
	    public int getScrollableUnitIncrement(Rectangle rectangle, int i1, int j1) {
	        if (i1 == 1) {
	            return 25;
	        } else {
	            return 10;
	        }
	    }

	    public void mouseEntered(MouseEvent mouseevent1) {
	        mouseMoved(mouseevent1);
	    }

	    public void mouseExited(MouseEvent mouseevent1) {
	        if (hoverEntry != null) {
	        	hoverEntry.onHoverExit(mouseevent1);
	        	hoverEntry = null;
	        }
	    }

	    public void mouseClicked(MouseEvent mouseevent1) {
	    }

	    /**
	     * The popup trigger is checked on both press and release because platforms raise it on one
	     * or the other. pressed is reset on every press, so a press outside any row cannot
	     * activate a row on release.
	     */
	    public void mousePressed(MouseEvent mouseevent1) {
	        pressed = false;
	        Entry entry1 = getEntryAt(mouseevent1.getPoint());
	        if (entry1 != null) {
	            if (mouseevent1.isPopupTrigger()) {
	                popupShown = true;
	                entry1.onPopup(mouseevent1);
	            } else {
	                pressed = true;
	            }
	        }
	    }

	    /**
	     * Activates only when the click began with a plain press and no popup appeared; popupShown
	     * is cleared after every release.
	     */
	    public void mouseReleased(MouseEvent mouseevent1) {
	        Entry entry1 = getEntryAt(mouseevent1.getPoint());
	        if (entry1 != null) {
	            if (!mouseevent1.isPopupTrigger()) {
	                if (!popupShown && pressed) {
	                    entry1.onActivate(mouseevent1);
	                    pressed = false;
	                }
	            } else {
	                entry1.onPopup(mouseevent1);
	            }
	        }
	        popupShown = false;
	    }

	    /**
	     * The previous row gets exit before the new row gets enter, so at most one row is hovered
	     * and the status line shows the new row's text.
	     */
	    public void mouseMoved(MouseEvent mouseevent1) {
	        Entry entry1 = getEntryAt(mouseevent1.getPoint());
	        if (entry1 != hoverEntry) {
	            if (hoverEntry != null) {
	                hoverEntry.onHoverExit(mouseevent1);
	            }
	            if (entry1 != null) {
	                entry1.onHoverEnter(mouseevent1);
	            }
	            hoverEntry = entry1;
	        }
	    }

	    public void mouseDragged(MouseEvent mouseevent1) {
	    }

	    /**
	     * Returns null over glue or empty space, because only Entry components count as rows.
	     */
	    protected Entry getEntryAt(Point point1) {
	        Component component = getComponentAt(point1.x, point1.y);
	        if (component instanceof Entry) {
	            return (Entry)component;
	        } else {
	            return null;
	        }
	    }

	    /**
	     * Drags start only while the device is unlocked; the row decides whether it can be dragged
	     * and what it transfers.
	     */
	    public void dragGestureRecognized(DragGestureEvent draggestureevent1) {
	        if (!listDevice.isLocked()) {
	            Entry entry1 = getEntryAt(draggestureevent1.getDragOrigin());
	            if (entry1 != null && entry1.beginDrag(draggestureevent1)) {
	            }
	        }
	    }

	    public void dragEnter(DragSourceDragEvent dragsourcedragevent1) {
	    }

	    public void dragExit(DragSourceEvent dragsourceevent1) {
	    }

	    /**
	     * Passes the live drag context to DynamicsManager on each move.
	     */
	    public void dragOver(DragSourceDragEvent dragsourcedragevent1) {
	        DynamicsManager.setDragSourceContext(dragsourcedragevent1.getDragSourceContext());
	    }

	    public void dropActionChanged(DragSourceDragEvent dragsourcedragevent1) {
	    }

	    /**
	     * Clears the dragged model and rebuilds, so the selected border goes away whether or not
	     * the drop succeeded.
	     */
	    public void dragDropEnd(DragSourceDropEvent dragsourcedropevent1) {
	        DynamicsManager.endDrag(dragsourcedropevent1);
	        selected = null;
	        refresh();
	    }

	}

	/**
	 * One list row: a horizontal box with fixed insets. Subclasses supply the model, hover text,
	 * popup, activation and drag. The is* methods feed the filters, and the defaults here make a
	 * row non-selectable, so filters keep it.
	 */
	private static class Entry extends JPanel {

		/**
		 * The thick border marks the row whose model is being dragged; otherwise the thin border
		 * is used and the background shows hover and flagged state.
		 */
		private static LineBorder BORDER_SELECTED = new LineBorder(UiUtils.GRAY_DARK, 5);
		private static LineBorder BORDER_NORMAL = new LineBorder(UiUtils.WHITE_DEFAULT, 1);
		protected EntryListBase owner;
		protected boolean hovered;
		protected boolean flagged;

		private Entry(EntryListBase entrylistbase) {
			hovered = false;
			flagged = false;
			owner = entrylistbase;
			setOpaque(true);
			setLayout(new BoxLayout(this, 0));
		}

		public Insets getInsets() {
			return ENTRY_INSETS;
		}

		public void onHoverEnter(MouseEvent mouseevent1) {
			hovered = true;
			updateBorder();
			owner.setStatus(getHoverText(mouseevent1));
		}

		public void onHoverExit(MouseEvent mouseevent1) {
			hovered = false;
			updateBorder();
			owner.setStatus("");
		}

		public void onActivate(MouseEvent mouseevent1) {
		}

		public void onPopup(MouseEvent mouseevent1) {
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return "";
		}

		public DiagramTool getModel() {
			return null;
		}

		/**
		 * A row is drawn as selected only when it has a model that is the same object as its
		 * list's selected. Otherwise the background is one of four colours chosen by hovered and
		 * flagged.
		 */
		protected void updateBorder() {
			if (getModel() == null || getModel() != owner.getSelected()) {
				setBorder(BORDER_NORMAL);
	    		setBackground(hovered ? (flagged ? UiUtils.GRAY_BG_2 : UiUtils.PALE_GRAY_2) : (flagged ? UiUtils.GRAY_BG : UiUtils.LAVENDER));
			} else {
				setBorder(BORDER_SELECTED);
		    	setBackground(UiUtils.LAVENDER);
			}
		}

		public boolean beginDrag(DragGestureEvent draggestureevent1) {
			return false;
		}

		/**
		 * A missing drag image is logged and the drag goes on without one. On success the model is
		 * handed to DynamicsManager, which the drawing's drag and drop handlers read through
		 * getDragItem, and the row is marked selected with its hover text cleared. Returns false
		 * if the platform refuses the drag.
		 */
		protected boolean startDrag(DragGestureEvent draggestureevent1, String s1, Point point1, Transferable transferable) {
	    	try {
	    		Image image = null;
	    		try {
	    			image = Toolbox.getImage(s1);
	    		} catch (Exception e) {
	    			Toolbox.logException(e);
	    		}
				draggestureevent1.startDrag(DynamicsManager.defaultCursor, image, point1, transferable, owner);
				DynamicsManager.setDragItem(getModel());
				owner.setSelected(getModel());
				hovered = false;
				owner.setStatus("");
				updateBorder();
				return true;
			} catch (InvalidDnDOperationException invaliddndoperationexception) {
				Toolbox.logException(invaliddndoperationexception);
			}
			return false;
		}

		public boolean isSelectable() {
			return false;
		}

		public boolean isActive() {
			return true;
		}

		public boolean isVisibleFilter() {
			return true;
		}

		public boolean isPlaced() {
			return true;
		}

	}

	/**
	 * Row for one Connection, labelled by Connection.describe relative to the list's device;
	 * dragging it transfers the connection itself.
	 */
	private static class ConnectionEntry extends Entry {

		private Connection connection;
		private Device device;

		private ConnectionEntry(Connection connection1, EntryListBase entrylistbase, Device dev) {
			super(entrylistbase);
			assert connection1 != null;
			connection = connection1;
			device = dev;
		        add(new JLabel(connection1.describe(dev), getIcon(), 2));
		        add(Box.createHorizontalGlue());
		}

		/**
		 * An error takes precedence, then incomplete connections show as unresolved, and complete
		 * ones as placed or unplaced. This is called from the constructor after super has set
		 * owner, which isPlaced needs.
		 */
		private ImageIcon getIcon() {
			if (hasError()) {
				return Toolbox.getIcon("connError.gif");
			}
			if (isVisibleFilter()) {
				if (isPlaced()) {
					return Toolbox.getIcon("connection.gif");
				}
				return Toolbox.getIcon("connUnplaced.gif");
			} else {
				return Toolbox.getIcon("connUnresolved.gif");
			}
		}

		public DiagramTool getModel() {
			return connection;
		}

		public String toString() {
			return (new StringBuffer()).append("DSFD.ConnEntry: ").append(connection).toString();
		}

		public void onPopup(MouseEvent mouseevent1) {
			UiUtils.showPopupAtMouse(connection.createPopupMenu(mouseevent1), mouseevent1);
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return connection.toString();
		}

		public boolean beginDrag(DragGestureEvent draggestureevent1) {
			return startDrag(draggestureevent1, "connection.gif", new Point(0, 0), connection);
		}

		public boolean isSelectable() {
			return true;
		}

		public boolean isPlaced() {
			return owner.isConnectionDisplayed(connection);
		}

		public boolean isVisibleFilter() {
			return connection.isComplete();
		}

		/**
		 * A connection is in error when its target parameter has more than one source; a
		 * connection with no target is never in error.
		 */
		public boolean hasError() {
			Parameter parameter = connection.getTargetParameter();
			if (parameter != null && parameter.hasMultipleSources()) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Row for the FBE's system block. It shows one parameter's value as the time and a second
	 * value coloured by device and comms state. Because it listens to both parameters and to the
	 * device, FbeList keeps one instance across refreshes and disposes it once.
	 */
	private static class TimebaseEntry extends Entry
		implements DEvent.EventListener2 {

		/**
		 * Parameter ids looked up on the system block; the constructor uses both results without a
		 * null check.
		 */
		private static final int SYSTEM_TIME_ID = 0x1001;
		private static final int SYSTEM_TIME_VALUE_ID = 0x1005;
		private FunctionBlock block;
		private Parameter timeParameter;
		private Parameter valueParameter;
		private JLabel timeLabel;
		private JLabel valueLabel;

		private TimebaseEntry(FunctionBlock functionblock, EntryListBase entrylistbase) {
			super(entrylistbase);
			assert functionblock != null;
			block = functionblock;
			timeParameter = block.getParameter(SYSTEM_TIME_ID);
			valueParameter = block.getParameter(SYSTEM_TIME_VALUE_ID);
			timeLabel = new JLabel(timeParameter.getFormattedValue(), Toolbox.getIcon("timebase.gif"), 2);
			valueLabel = new JLabel("-", 2);
			updateDisplay();
			add(timeLabel);
			add(Box.createHorizontalStrut(10));
			add(valueLabel);
			add(Box.createHorizontalGlue());
			timeParameter.addListener(this);
			valueParameter.addListener(this);
			block.getDevice().addListener(this);
		}

		public void dispose() {
			timeParameter.removeListener(this);
			valueParameter.removeListener(this);
			block.getDevice().removeListener(this);
		}

		public String toString() {
			return "DSFD.SystemEntry";
		}

		public DiagramTool getModel() {
			return block;
		}

		public void onPopup(MouseEvent mouseevent1) {
			block.onPopupTrigger(null, mouseevent1);
		}

		public void onActivate(MouseEvent mouseevent1) {
			UiUtils.openFromMouseWithContext(mouseevent1, block.definition.helpTarget, new DContext(block));
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return (new StringBuffer()).append(getDisplayText()).append(" [").append(block.getHoverLabel()).append("]").toString();
		}

		/**
		 * Truncates toward zero before comparing. 1.0 and 1.9 give green, -1.0 and -1.5 give
		 * olive, -2 and below give light blue, and 0, 0.7 or 2 give red.
		 */
		private Color colorFor(double d1) {
			int i1 = (int)d1;
			if (i1 == 1) {
				return UiUtils.GREEN_TEXT;
			}
			if (i1 == -1) {
				return UiUtils.OLIVE_TEXT;
			}
			if (i1 < -1) {
				return UiUtils.LIGHT_BLUE;
			}
			return UiUtils.RED_TEXT;
		}

		/**
		 * A change to the time parameter updates only its label; value changes and the listed
		 * device event types redo the coloured status.
		 */
		public boolean handleEvent(DEvent devent) {
			switch (devent.getType()) {
			case Parameter.VALUE_CHANGED:
				if (timeParameter.equals(devent.getSource())) {
					timeLabel.setText(timeParameter.getFormattedValue());
					return true;
				}
				if (valueParameter.equals(devent.getSource())) {
					updateDisplay();
					return true;
				}
				return false;

			case 14:
			case 15:
			case Device.EVENT_STATE:
				updateDisplay();
				return true;
			}
			return false;
		}

		/**
		 * Checks the same conditions in the same order as getDisplayText, so colour and text
		 * describe the same state: device not open, not connected, comms not OK, then the live
		 * value.
		 */
		private void updateDisplay() {
			Device device = block.getDevice();
			if (!device.isOpen()) {
				valueLabel.setForeground(UiUtils.ERROR_TEXT);
			} else if (!device.isConnected()) {
				valueLabel.setForeground(UiUtils.SELECTED_BLUE);
			} else if (!isCommsOk()) {
				valueLabel.setForeground(UiUtils.HIGHLIGHT_BLUE);
			} else {
				valueLabel.setForeground(colorFor(valueParameter.getDoubleValue()));
			}
			valueLabel.setText(getDisplayText());
		}

		private String getDisplayText() {
			Device device = block.getDevice();
			if (!device.isOpen()) {
				return Toolbox.getString("ERR_COMMS_FAIL");
			}
			if (!device.isConnected()) {
				return Toolbox.getString("ERR_DEV_COMMS_FAIL");
			}
			if (!isCommsOk()) {
				return Toolbox.getString("ERR_ENC_COMMS_FAIL");
			} else {
				return valueParameter.getFormattedValue();
			}
		}

		public DEvent.EventKind getEventType() {
			return DEvent.GENERAL;
		}

		public boolean beginDrag(DragGestureEvent draggestureevent1) {
			return startDrag(draggestureevent1, "timebase.gif", new Point(0, 0), block);
		}

		public boolean isSelectable() {
			return true;
		}

		public boolean isPlaced() {
			return owner.isBlockDisplayed(block);
		}

		/**
		 * Comms count as OK with no firmware, with firmware that is not writable, or when the
		 * status bit with mask 2 is clear.
		 */
		private boolean isCommsOk() {
			Firmware firmware = block.getFirmware();
			return firmware == null || !firmware.isWritable() || (firmware.getStatus() & 2) == 0;
		}

	}

	/**
	 * Row for one function block; activation opens the definition's help target, and dragging
	 * transfers the block.
	 */
	private static class FunctionBlockEntry extends Entry {

		protected FunctionBlock block;

		private FunctionBlockEntry(FunctionBlock functionblock, EntryListBase entrylistbase) {
			super(entrylistbase);
			assert functionblock != null;
			block = functionblock;
		        add(new JLabel(functionblock.describe(), getIcon(), 2));
		        add(Box.createHorizontalGlue());
		}

		/**
		 * Four icons from two tests: whether the block is placed (UserData has a location for it)
		 * and isUnset, which isActive also reports for the filters.
		 */
		private ImageIcon getIcon() {
			if (isPlaced()) {
				if (block.isUnset()) {
					return Toolbox.getIcon("execute.gif");
				} else {
					return Toolbox.getIcon("exeInactive.gif");
				}
			}
			if (block.isUnset()) {
				return Toolbox.getIcon("exeUnplaced.gif");
			} else {
				return Toolbox.getIcon("exeInactiveUnplaced.gif");
			}
		}

		public DiagramTool getModel() {
			return block;
		}

		public String toString() {
			return (new StringBuffer()).append("DSFD.FBEntry: ").append(block).toString();
		}

		public void onPopup(MouseEvent mouseevent1) {
			block.onPopupTrigger(null, mouseevent1);
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return block.getHoverLabel();
		}

		public boolean beginDrag(DragGestureEvent draggestureevent1) {
			return startDrag(draggestureevent1, "execute.gif", new Point(0, 0), block);
		}

		public void onActivate(MouseEvent mouseevent1) {
			UiUtils.openFromMouseWithContext(mouseevent1, block.definition.helpTarget, new DContext(block));
		}

		public boolean isSelectable() {
			return true;
		}

		public boolean isPlaced() {
			return owner.isBlockDisplayed(block);
		}

		public boolean isActive() {
			return block.isUnset();
		}

	}

	/**
	 * Placeholder row with an icon and no model, inserted by FbeList where a dragged block would
	 * land; it is not selectable, so filters keep it.
	 */
	private static class TemporaryEntry extends Entry {

		private TemporaryEntry(EntryListBase entrylistbase) {
			super(entrylistbase);
	        add(new JLabel(Toolbox.getIcon("exeUnplaced.gif"), 2));
	        add(Box.createHorizontalGlue());
		}

		public String toString() {
			return "DSFD.TemporaryEntry";
		}

	}

	/**
	 * Header row for the device; popup and activation go to the device's own handlers, with no
	 * drawing object passed.
	 */
	private static class DeviceEntry extends Entry {

		private Device device;

		private DeviceEntry(Device device1, EntryListBase entrylistbase) {
			super(entrylistbase);
			assert device1 != null;
			device = device1;
		        add(new JLabel(device1.getName(), device1.getIcon(), 2));
		        add(Box.createHorizontalGlue());
		}

		public String toString() {
			return (new StringBuffer()).append("DSFD.DeviceEntry: ").append(device).toString();
		}

		public void onPopup(MouseEvent mouseevent1) {
			device.onPopupTrigger(null, mouseevent1);
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return device.getLabel();
		}

		public void onActivate(MouseEvent mouseevent1) {
			device.onMouseReleased(null, mouseevent1, null);
		}

	}

	/**
	 * Row that opens target with the stored context when activated; label is both the row text and
	 * the hover text.
	 */
	private static class FileLinkEntry extends Entry {

		private String target;
		private String label;
		private DContext context;

		private FileLinkEntry(String s1, String s2, DContext dcontext, EntryListBase entrylistbase) {
			super(entrylistbase);
	        target = s1;
	        label = s2;
	        context = dcontext;
	        add(new JLabel(s2, Toolbox.getIcon("filelink.gif"), 2));
	        add(Box.createHorizontalGlue());
		}

		public String toString() {
			return (new StringBuffer()).append("DSFD.FileLinkEntry: ").append(label).toString();
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return label;
		}

		public void onActivate(MouseEvent mouseevent1) {
			UiUtils.openFromMouseWithContext(mouseevent1, target, context);
		}

	}

	/**
	 * Row for the firmware's backing store file, or a placeholder text when the file is null.
	 */
	private static class BackingStoreEntry extends Entry {

		private File file;
		private Device device;

		private BackingStoreEntry(File file1, EntryListBase entrylistbase, Device device1) {
			super(entrylistbase);
	        file = file1;
	        device = device1;
	        if (file1 != null) {
            	add(new JLabel(file1.getName(), Toolbox.getIcon("backingStore.gif"), 2));
	        } else {
            	add(new JLabel(Toolbox.getString("NO_BACKING_STORE"), Toolbox.getIcon("backingStoreNull.gif"), 2));
            }
      		add(Box.createHorizontalGlue());
		}

		public String toString() {
			return (new StringBuffer()).append("DSFD.BackingStoreEntry: ").append(file).toString();
		}

		/**
		 * Offers the backing store menu only while the firmware is connected but not open;
		 * otherwise the popup does nothing.
		 */
		public void onPopup(MouseEvent mouseevent1) {
			Firmware firmware = device.getFirmware();
			if (firmware != null && firmware.isConnected() && !firmware.isOpen()) {
				UiUtils.showPopupAtMouse(device.createBackingMenu(mouseevent1.getComponent()), mouseevent1);
			}
		}

		public String getHoverText(MouseEvent mouseevent1) {
			return file != null ? file.getPath() : Toolbox.getString("NO_BACKING_STORE");
		}

	}

	/**
	 * Side panel of the document: the filter combo on top, one or both lists in the centre and a
	 * page spinner at the bottom. Its constructor sets the enclosing document's filterCombo,
	 * fbList, deviceList and pageModel, so those stay null until it has run.
	 */
	private class ViewPanel extends JPanel {

		private DVGDocument host;
		private JSplitPane splitPane;
		private JScrollPane deviceScroll;
		private JScrollPane fbScroll;

		private ViewPanel(DVGDocument document) {
			super(new BorderLayout());
			splitPane = null;
			deviceScroll = null;
			fbScroll = null;
			host = document;
			setOpaque(true);
			// Choosing a filter fires change-filter, which actionPerformed turns into a refresh of
			// both lists.
			filterCombo = new JComboBox(device.getFilterModel());
			filterCombo.setActionCommand("change-filter");
			filterCombo.addActionListener(DSFD.this);
			filterCombo.setMaximumRowCount(MAX_ROW_COUNT);
			add(filterCombo, "North");
			// The FBE list goes into deviceScroll and the device list into fbScroll;
			// saveScrollPositions and restoreScrollPositions follow this pairing.
			if (fbe != null) {
				fbList = new FbeList(device, fbe, this);
				// Vertical scroll bar as needed and no horizontal bar (ScrollPaneConstants 20 and
				// 31).
				deviceScroll = new JScrollPane(fbList, 20, 31);
				deviceScroll.setBackground(UiUtils.WHITE_COLOR);
			}
			if (device.hasDeviceList()) {
				deviceList = new DeviceList(device, this);
				fbScroll = new JScrollPane(deviceList, 20, 31);
				fbScroll.setBackground(UiUtils.WHITE_COLOR);
			}
			if (fbList != null && deviceList != null) {
				// Split vertically (JSplitPane constant 0) with continuous layout, FBE list above
				// the device list.
				splitPane = new JSplitPane(0, true, deviceScroll, fbScroll);
				splitPane.setResizeWeight(0.5); // both lists share the height the window gains
				// Deferred so that the split pane has been laid out and its minimum and maximum
				// divider locations are known when the saved value is clamped. For example, a
				// saved 500 with a maximum of 300 becomes 300.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						int i = Toolbox.prefs.getInt("sfd-device-divider-location", splitPane.getDividerLocation());
						if (i < 0) // nothing saved and not laid out yet: the lists keep their preferred sizes
							return;
						if (i < splitPane.getMinimumDividerLocation()) {
							i = splitPane.getMinimumDividerLocation();
						} else if (i > splitPane.getMaximumDividerLocation()) {
							i = splitPane.getMaximumDividerLocation();
						}
						splitPane.setDividerLocation(i);
					}

				});
				add(splitPane, "Center");
			} else if (fbList != null) {
				add(deviceScroll, "Center");
			} else if (deviceList != null) {
				add(fbScroll, "Center");
			} else {
				throw new RuntimeException("layout failed: no lists!");
			}
			// The spinner shows pages 1 to 256 while page is 0-based; this matches the 0 to 255
			// range that setPageIfChanged accepts.
			pageModel = new SpinnerNumberModel(page + 1, 1, 256, 1);
			pageModel.addChangeListener(DSFD.this);
			Box box = Box.createHorizontalBox();
			box.add(new JLabel(Toolbox.getString("LABEL_PAGE")));
			box.add(Box.createHorizontalStrut(5));
			box.add(new JSpinner(pageModel));
			box.add(Box.createHorizontalGlue());
			add(box, "South");
		}

		/**
		 * Stores the divider position for the next document; clearParent calls this on close.
		 */
		public void saveDividerLocation() {
			if (splitPane != null) {
				Toolbox.prefs.putInt("sfd-device-divider-location", splitPane.getDividerLocation());
			}
		}

		public Dimension getMinimumSize() {
			return MIN_SIZE;
		}

		public Dimension getPreferredSize() {
			return PREFERRED_VIEWPORT_SIZE;
		}

		/**
		 * Shows row hover text through the document's controller; the text is dropped while there
		 * is no controller.
		 */
		public void setStatus(String s1) {
			KeyModifiers keymodifiers = host.getController();
			if (keymodifiers != null) {
				keymodifiers.showStatus(s1);
			}
		}

		/**
		 * Writes two slots starting at i1, FBE list first and device list second. It returns i1 +
		 * 2 even if a list is absent, so the array layout never shifts, and an absent list leaves
		 * its slot untouched.
		 */
		public int saveScrollPositions(Object aobj[], int i1) {
			if (deviceScroll != null) {
				JScrollBar jscrollbar = deviceScroll.getVerticalScrollBar();
				if (jscrollbar != null) {
					aobj[i1] = new Integer(jscrollbar.getValue());
				}
			}
			i1++;
			if (fbScroll != null) {
				JScrollBar jscrollbar1 = fbScroll.getVerticalScrollBar();
				if (jscrollbar1 != null) {
					aobj[i1] = new Integer(jscrollbar1.getValue());
				}
			}
			i1++;
			return i1;
		}

		/**
		 * Reads the same two slots in the same order as saveScrollPositions and returns the index
		 * after them.
		 */
		public int restoreScrollPositions(Object aobj[], int i1) {
			if (deviceScroll != null) {
				JScrollBar jscrollbar = deviceScroll.getVerticalScrollBar();
				if (jscrollbar != null) {
					jscrollbar.setValue(((Integer)aobj[i1]).intValue());
				}
			}
			i1++;
			if (fbScroll != null) {
				JScrollBar jscrollbar1 = fbScroll.getVerticalScrollBar();
				if (jscrollbar1 != null) {
					jscrollbar1.setValue(((Integer)aobj[i1]).intValue());
				}
			}
			i1++;
			return i1;
		}

	}

	/**
	 * Preview symbol drawn by rebuildDrawing at previewX and previewY under previewTransform; null
	 * when no block or placement preview is showing.
	 */
	private Symbol dragPreview;
	private DRule previewTransform;
	private double previewX;
	private double previewY;
	private FBE fbe;
	private UserData userData;
	/**
	 * Built lazily by buildMenu. The FB-editor and copy items stay null on devices without those
	 * features, which is why menuSelected tests them.
	 */
	private JMenu menu;
	private JMenuItem changeBorderItem;
	private JMenuItem setAttrItem;
	private JMenuItem pageItem;
	private JMenuItem addFbItem;
	private JMenuItem connectItem;
	private JMenuItem addBlockItem;
	private JMenuItem addBlockCopyItem;
	private ViewPanel panel;
	private JComboBox filterCombo;
	private FbeList fbList;
	private DeviceList deviceList;
	private SpinnerNumberModel pageModel;
	/**
	 * Current page, 0-based; only items whose location is on this page are drawn.
	 */
	private int page;
	private Device device;
	/**
	 * Dashed route of a connection being dragged; rebuildDrawing adds it to the drawing while it
	 * is set.
	 */
	private Shape connectionPreview;

	/**
	 * True when the event comes from a DvgPanel that is currently showing a DSFD drawing.
	 */
	public static boolean isFromFunctionPanel(MouseEvent mouseevent) {
		Component component = mouseevent.getComponent();
		if (component instanceof DvgPanel) {
			DVGDocument dvgdocument = ((DvgPanel)component).getDrawing();
			if (dvgdocument instanceof DSFD) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rejects devices without the capability before registering anything, so a failed construction
	 * leaves no listeners behind. Listeners go on the device, on its FBE and UserData when
	 * present, and on the static Connection registry; clearParent removes the same set. ViewPanel
	 * is built before the first rebuild because it reads fbe, device and page and creates
	 * pageModel.
	 */
	DSFD(Document document, DContext dcontext, URL url, DvgPanel dvgpanel)
	throws Exception {
		super(document, dcontext, url, dvgpanel);
		dragPreview = null;
		previewTransform = DRule.IDENTITY;
		previewX = 0.0D;
		previewY = 0.0D;
		menu = null;
		pageItem = null;
		addFbItem = null;
		connectItem = null;
		addBlockItem = null;
		addBlockCopyItem = null;
		filterCombo = null;
		fbList = null;
		deviceList = null;
		page = 0;
		connectionPreview = null;
		device = dcontext.getDevice();
		if (!Capabilities.isSupported(device))
			throw new Exception("No SFD capability!");
		fbe = device.getFbe();
		userData = device.getUserData();
		device.addListener(this);
		if (fbe != null) {
			fbe.addListener(this);
		}
		if (userData != null)
			userData.addListener(this);
		Connection.addListener(this);
		panel = new ViewPanel(this);
		rebuildDrawing();
	}

	/**
	 * Unregisters the constructor's listeners and disposes both lists so their own listeners go
	 * too. The split divider position is stored before the superclass is told.
	 */
	public void clearParent() {
		context.getDevice().removeListener(this);
		if (fbe != null)
			fbe.removeListener(this);
		if (userData != null)
			userData.removeListener(this);
		Connection.removeListener(this);
		menu = null;
		if (fbList != null)
			fbList.dispose();
		if (deviceList != null)
			deviceList.dispose();
		if (panel != null)
			panel.saveDividerLocation();
		super.clearParent();
	}

	public boolean isBusy() {
		return true;
	}

	/**
	 * Scale used for parameters and notes, read from UserData.getMarginTop.
	 */
	public float getScale() {
		return userData.getMarginTop();
	}

	/**
	 * Uniform scale by that value with source-over compositing; notes and the placement marker are
	 * drawn with it.
	 */
	public DRule createScaleRule() {
		return new DRule(AffineTransform.getScaleInstance(userData.getMarginTop(), userData.getMarginTop()),
	            null, AlphaComposite.SrcOver);
	}

	public float getHorizontalScale() {
		return userData.getMarginLeft();
	}

	public DRule createHorizontalRule() {
		return new DRule(AffineTransform.getScaleInstance(getHorizontalScale(), getHorizontalScale()),
	            null, AlphaComposite.SrcOver);
	}

	/**
	 * Editing needs the global capability and an unlocked device; menu items and the edit part of
	 * the popup depend on this.
	 */
	private boolean canEdit() {
		return Capabilities.isEditingEnabled() && !device.isLocked();
	}

	public int getPriority() {
		return userData.getIndex();
	}

	public int getDepth() {
		return page;
	}

	/**
	 * Rebuilds and fits the page only when setPageIfChanged accepts the new page. On page 0,
	 * onAccept asks for page -1, which is rejected, so nothing happens.
	 */
	public void setIndex(int newIndex) {
		if (setPageIfChanged(newIndex)) {
			rebuildDrawing();
			getPanel().fitToPage();
		}
	}

	public void onAccept() {
		setIndex(page - 1);
	}

	public void onFinish() {
		setIndex(page + 1);
	}

	public void onError() {
		setIndex(0);
	}

	/**
	 * Goes to page index getIndex() - 1, whose 1-based number is the value getLabel(-2) reports.
	 */
	public void onCancel() {
		setIndex(userData.getIndex() - 1);
	}

	/**
	 * Switches page if needed, then centres on the point; centring happens even when the page does
	 * not change.
	 */
	public void placeAt(UserData.UserGraphicPoint userGraphicPoint) {
		if (setPageIfChanged(userGraphicPoint.page)) {
			rebuildDrawing();
		}
		getPanel().centerOn(userGraphicPoint.x, userGraphicPoint.y);
	}

	/**
	 * Accepts pages 0 to 255. page is updated before the spinner, so the stateChanged call the
	 * spinner triggers finds the page unchanged and stops there instead of rebuilding a second
	 * time.
	 */
	private boolean setPageIfChanged(int newPage) {
		if (newPage == page)
			return false;
		if (newPage < 0 || newPage > 255)
			return false;
		page = newPage;
		pageModel.setValue(new Integer(newPage + 1));
		return true;
	}

	/**
	 * View state in five slots: page, controller state, filter index, then the two list scroll
	 * positions. A slot stays null when its source is missing.
	 */
	public DVGDocument.ObjectArrayHolder getExtras() {
		Object aobj[] = new Object[5];
		aobj[0] = new Integer(page);
		KeyModifiers keymodifiers = getController();
		if (keymodifiers != null)
			aobj[1] = new Integer(keymodifiers.getState());
		if (filterCombo != null)
			aobj[2] = new Integer(filterCombo.getSelectedIndex());
		if (panel != null)
			panel.saveScrollPositions(aobj, 3);
		return new DVGDocument.ObjectArrayHolder(aobj);
	}

	/**
	 * Sets page directly and rebuilds, then restores controller state, filter and scroll
	 * positions. Choosing the filter can refresh the lists through change-filter, so the scroll
	 * positions are applied last.
	 */
	public void setExtras(DVGDocument.ObjectArrayHolder objectarrayholder) {
		Object aobj[] = objectarrayholder.getValues();
		page = ((Integer)aobj[0]).intValue();
		pageModel.setValue(new Integer(page + 1));
		rebuildDrawing();
		KeyModifiers keymodifiers = getController();
		if (keymodifiers != null)
			keymodifiers.setState(((Integer)aobj[1]).intValue());
		if (filterCombo != null)
			filterCombo.setSelectedIndex(((Integer)aobj[2]).intValue());
		if (panel != null)
			panel.restoreScrollPositions(aobj, 3);
	}

	/**
	 * A parameter with its own location is zoomed to directly. A parameter of a block that is
	 * placed is zoomed to at its pin on the block. Anything else goes to the superclass.
	 */
	public void showSelection(DiagramTool diagramtool) {
		if (diagramtool instanceof Parameter) {
			Parameter parameter = (Parameter)diagramtool;
			if (userData.hasLocation(parameter)) {
				placeParameter(parameter);
				return;
			}
			if (parameter.isFunctionBlockParameter() && userData.hasFunctionBlockLocation(parameter.functionBlock)) {
				placeBlockAtParameter(parameter.functionBlock, parameter);
				return;
			}
		}
		super.showSelection(diagramtool);
	}

	/**
	 * Shows a connection by its end on this device: the source end when the source parameter
	 * belongs to this device, otherwise the target end. Only the chosen end is tried, so an
	 * unplaced source end is logged without trying the target. Switches page if needed and zooms
	 * to a 1 by 1 box at the computed point.
	 */
	public void setLocationToConnection(Connection c) {
		UserData.ConnectionSettings cs = userData.getConnectionData(c);
		if (cs == null)
			return;
		Parameter source = c.getSourceParameter();
		Parameter dest = c.getTargetParameter();
		UserData.UserGraphicPoint srcPoint = null, dstPoint = null;
		if (source != null && device == source.device) {
			srcPoint = userData.getOrientation(source);
			if (srcPoint != null) {
				if (setPageIfChanged(srcPoint.page)) {
					rebuildDrawing();
				}
				UserData.UserGraphicPoint cp = ConnectionGraphic.computeFromPoint(source, srcPoint, cs);
				getPanel().zoomToShape(new Rectangle2D.Double(cp.x, cp.y, 1.0, 1.0));
				return;
			}
			Toolbox.logFine("DSFD.setLocationToConnection failed (outgoing not placed) for " + c);
		}
		else if (dest != null && device == dest.device) {
			dstPoint = userData.getOrientation(dest);
			if (dstPoint != null) {
				if (setPageIfChanged(dstPoint.page)) {
					rebuildDrawing();
				}
				UserData.UserGraphicPoint cp =
					ConnectionGraphic.computeToPoint(dest, dstPoint, cs);
				getPanel().zoomToShape(new Rectangle2D.Double(cp.x, cp.y, 1.0, 1.0));
				return;
			}
			Toolbox.logFine("DSFD.setLocationToConnection failed (incoming not placed) for " + c);
		}
		else {
			Toolbox.logFine("DSFD.setLocationToConnection failed (unplaced) for " + c);
		}
	}

	/**
	 * Needs a location for the parameter, which showSelection checks first. The zoom box is 120 by
	 * 40 scaled by getMarginTop; a value of 0.5 gives 60 by 20.
	 */
	private void placeParameter(Parameter parameter) {
		UserData.UserGraphicPoint userGraphicPoint = userData.getGraphicPoint(parameter);
		if (setPageIfChanged(userGraphicPoint.page)) {
			rebuildDrawing();
		}
		getPanel().zoomToShape(
			new Rectangle2D.Double(
				userGraphicPoint.x,
				userGraphicPoint.y,
            	120F * userData.getMarginTop(),
            	40F * userData.getMarginTop()));
	}

	/**
	 * The pin position is the block location minus its definition bounds origin, plus the
	 * parameter offset; a 20 by 20 box is then centred on it. Example: location (100, 50), bounds
	 * origin (10, 5) and offset (30, 0) give the pin (120, 45) and a box from (110, 35).
	 */
	private void placeBlockAtParameter(FunctionBlock functionblock, Parameter parameter) {
		UserData.UserGraphicPoint userGraphicPoint = userData.getFunctionBlockLocation(functionblock);
		if (setPageIfChanged(userGraphicPoint.page)) {
			rebuildDrawing();
		}
		double x = (
				(userGraphicPoint.x - functionblock.definition.bounds.getX()) +
				parameter.info.offsetX) - 10D;
		double y = (
			(userGraphicPoint.y - functionblock.definition.bounds.getY()) +
			parameter.info.offsetY) - 10D;
		getPanel().zoomToShape(
				new Rectangle2D.Double(x, y, 20.0, 20.0));
	}

	// Negative ids ask for the page, the page count and the device address.
	public String getLabel(int id) {
		// Page -1 is reported 1-based. Non-negative ids come from UserData, with null turned into
		// an empty string.
		if (id == -1)
			return Integer.toString(page + 1);
		if (id == -2)
			return Integer.toString(userData.getIndex());
		if (id == -3) {
			if (device != null) {
				DeviceAddress devAdd = device.getAddress();
				return devAdd != null ? devAdd.toString() : "?";
			}
			else
				return "?";
		}
		String label = userData.getLabel(id);
		if (label == null)
			label = "";
		return label;
	}

	/**
	 * The border and attribute items are always built. Editor items are built only for devices
	 * with an FB editor, and the copy item only when extras are supported. Enabled state is set in
	 * menuSelected, not here.
	 */
	private void buildMenu() {
		menu = new JMenu(Toolbox.getString("SFD_MENU_TITLE"));
		menu.addMenuListener(this);
		changeBorderItem = new JMenuItem(Toolbox.getString("MENU_FB_CHANGE_BORDER"));
		changeBorderItem.setActionCommand("change-border");
		changeBorderItem.addActionListener(this);
		menu.add(changeBorderItem);
		setAttrItem = new JMenuItem(Toolbox.getString("MENU_FB_SET_ATTR"));
		setAttrItem.setActionCommand("set-user-attr");
		setAttrItem.addActionListener(this);
		menu.add(setAttrItem);
		if (device.hasFbEditor()) {
		    menu.addSeparator();
	    	connectItem = new DMenuItem.ConnectItem(fbe, getController(), true);
	    	menu.add(connectItem);
	    	pageItem = new DMenuItem.PageItem(fbe, true);
	    	menu.add(pageItem);
	    	addFbItem = new JMenuItem(Toolbox.getString("MENU_NEW_FUNCTION_BLOCK"));
	    	addFbItem.setActionCommand("add-fb");
	    	addFbItem.addActionListener(this);
	    	menu.add(addFbItem);
		    menu.addSeparator();
	    	addBlockItem = new DMenuItem.AddBlockItem(device, getController(), false, true);
	    	menu.add(addBlockItem);
		}
		if (device.supportsExtras()) {
	    	addBlockCopyItem = new DMenuItem.AddBlockItem(device, getController(), true, true);
	    	menu.add(addBlockCopyItem);
		}
	}

	/**
	 * clearParent sets menu to null, so a later call would build a new one.
	 */
	public JMenu getMenu() {
		if (menu == null) {
			buildMenu();
		}
		return menu;
	}

	/**
	 * Dispatches on the action command. An unknown command throws, so every command set on a
	 * component that reports to this listener needs a branch here.
	 */
	public void actionPerformed(ActionEvent actionevent) {
		String action = actionevent.getActionCommand();
	    if (action.equals("add-fb"))
	    	Toolbox.showMessage(
	    		Toolbox.isMac() ?
	       			Toolbox.getString("INFO_CREATE_FB_SFD_MAC") :
	       			Toolbox.getString("INFO_CREATE_FB_SFD"));
	    else
	    if (action.equals("change-border"))
	    	BorderDialogs.showBorderDialog(getController(), userData);
	    else
	    if (action.equals("set-user-attr"))
	        BorderDialogs.showAttributeDialog(getController(), userData);
	    else
	    if (action.equals("switch-fbe"))
	        navigate("fbx.dvg");
	    else
	    if (action.equals("change-filter")) {
	        // Both lists read getSelectedFilter again when they refresh.
	        if (fbList != null)
	            fbList.refresh();
	        if (deviceList != null)
	            deviceList.refresh();
	    } else
	    if (action.equals("select-fbe"))
	        System.out.println("select FBE");
	    else
	    if (action.equals("select-dev"))
	        System.out.println("select device");
	    else
	        throw new RuntimeException((new StringBuffer()).append("unhandled Action command in DSFD: ").append(action).toString());
	}

	public void menuCanceled(MenuEvent menuevent) {
	}

	public void menuDeselected(MenuEvent menuevent) {
	}

	/**
	 * Recomputed each time the menu opens, since the device lock and the editing capability can
	 * change between openings.
	 */
	public void menuSelected(MenuEvent menuevent) {
		changeBorderItem.setEnabled(canEdit());
		setAttrItem.setEnabled(canEdit());
		if (addFbItem != null) {
			addFbItem.setEnabled(canEdit());
		}
		if (connectItem != null) {
			connectItem.setEnabled(canEdit());
		}
		if (addBlockItem != null) {
			addBlockItem.setEnabled(canEdit());
		}
		if (addBlockCopyItem != null) {
			addBlockCopyItem.setEnabled(canEdit());
		}
	}

	/**
	 * The context item is always present. When editing is allowed, items for the clicked point
	 * snapped to the grid on the current page follow, and for FB-editor devices there is one group
	 * of submenus per block category from fbe.createBlock(false).
	 */
	public void showPopupMenu(Point2D point2d, MouseEvent mouseevent) {
		JPopupMenu jpopupmenu = new JPopupMenu();
		jpopupmenu.add(new DMenuItem.ContextMenuItem(getPanel(), mouseevent));
		if (canEdit()) {
			UserData.UserGraphicPoint userGraphicPoint =
				new UserData.UserGraphicPoint(
					userData.snapToGrid(point2d.getX()),
					userData.snapToGrid(point2d.getY()),
					page);
			jpopupmenu.addSeparator();
			jpopupmenu.add(new DMenuItem.PointComponentItem(mouseevent.getComponent(), userData, userGraphicPoint));
			jpopupmenu.add(new DMenuItem.PointItem(userData, userGraphicPoint));
			if (device.hasFbEditor()) {
				jpopupmenu.add(
					new DMenuItem.FbePointItem(
						fbe,
						userGraphicPoint,
						mouseevent.getX(),
						mouseevent.getY(),
						mouseevent.getComponent()));
				FunctionBlock.BlockComboModel functiongroups =
					fbe.createBlock(false);
				for (int j = 0; j < functiongroups.size(); j++) {
					addFunctionGroup(
						(FunctionBlock.Category)functiongroups.get(j),
						jpopupmenu,
						userGraphicPoint,
						mouseevent);
				}
			}
		}
		UiUtils.showPopupAtMouse(jpopupmenu, mouseevent);
	}

	// Large groups are split into several submenus of at most MAX_MENU_ITEMS entries.
	private void addFunctionGroup(
		FunctionBlock.Category functiongroup,
		JPopupMenu jpopupmenu,
		UserData.UserGraphicPoint userGraphicPoint,
		MouseEvent mouseevent) {
		int j = functiongroup.blocks.getSize();
		if (j > MAX_MENU_ITEMS) {
			// Uses k submenus of l items, where l is the smallest count with k * l >= j. Example j
			// = 70: k = 1 + 70 / 30 = 3; l starts at 23, but 3 * 23 = 69 falls short, so l = 24,
			// and the submenus hold items 0-23, 24-47 and 48-69. A group of exactly 30 stays in
			// one submenu.
			int k = 1 + j / MAX_MENU_ITEMS;
			int l;
			for (l = j / k; k * l < j; l++) { }
			JMenu jmenu;
			for (int i1 = 0; i1 < k; i1++) {
				jmenu =
					new ScreenMenu(
						functiongroup.name + " (" + (i1 + 1) + ")",
						mouseevent.getComponent().getGraphicsConfiguration());
				jpopupmenu.add(jmenu);
				for (int j1 = 0; j1 < l; j1++) {
					int k1 = (i1 * l) + j1;
					// The last submenu may be shorter; indices past the end of the list are
					// skipped.
					if (k1 < functiongroup.blocks.size()) {
						FunctionBlock.Definition definition = (FunctionBlock.Definition)functiongroup.blocks.get(k1);
						jmenu.add(new DMenuItem.DefinitionItem(definition, fbe, userGraphicPoint));
					}
				}

			}

		} else {
			JMenu jmenu1 = new ScreenMenu(functiongroup.name,
				mouseevent.getComponent().getGraphicsConfiguration());
			jpopupmenu.add(jmenu1);
			Iterator iterator = functiongroup.blocks.iterator();
			while (iterator.hasNext()) {
				FunctionBlock.Definition definition =
					(FunctionBlock.Definition)iterator.next();
				jmenu1.add(new DMenuItem.DefinitionItem(definition, fbe, userGraphicPoint));
			}

		}
	}

	/**
	 * Null when the combo is not built yet or the selection is not a Filter; both lists then keep
	 * every row.
	 */
	private Filter getSelectedFilter() {
	    Filter filter = null;
	    if (filterCombo != null) {
	    	Object obj = filterCombo.getSelectedItem();
		    if (obj instanceof Filter)
		        filter = (Filter)obj;
	    }
	    return filter;
	}

	/**
	 * Drags started inside the application are recognised first through
	 * DynamicsManager.getDragItem, whatever their flavours; the transfer flavour is used only
	 * otherwise. Anything unknown is rejected and clears the previews. Repaints after every call
	 * so that live moves show.
	 */
	public void onDragOver(double x, double y, DropTargetDragEvent event) {
		DiagramTool diagramtool = DynamicsManager.getDragItem();
		if (diagramtool instanceof FunctionBlock) {
			acceptBlockDrag((FunctionBlock)diagramtool, x, y, event);
		} else if (diagramtool instanceof Parameter) {
			acceptParameterOver((Parameter)diagramtool, x, y, event);
		} else if (diagramtool instanceof ConnectionGraphic) {
			acceptGraphicDrag((ConnectionGraphic)diagramtool, x, y, event);
		} else if (diagramtool instanceof UserNote) {
			acceptNoteDrag((UserNote)diagramtool, x, y, event);
		} else if (event.isDataFlavorSupported(FunctionBlock.TRANSFER_FLAVOR)) {
			acceptFunctionBlockDrag(x, y, event);
		} else if (event.isDataFlavorSupported(Parameter.FLAVOR)) {
			acceptParameterDrag(x, y, event);
		} else if (event.isDataFlavorSupported(Connection.FLAVOR)) {
			acceptConnectionDrag(x, y, event);
		} else {
			clearAllPreviews();
			event.rejectDrag();
			DynamicsManager.setCursor(DynamicsManager.moveCursor);
		}
		repaint();
	}

	/**
	 * Blocks of another device are refused. Within this view, copy or link (DnDConstants 1 and
	 * 0x40000000) is accepted only when the FBE uses the block's definition, and the block is put
	 * back at the grab offset values while the copy is previewed. A move drags the block live to
	 * the adjusted cursor position. From another view the block is offered as a copy.
	 */
	private void acceptBlockDrag(FunctionBlock functionblock, double x, double y, DropTargetDragEvent event) {
		if (functionblock.getDevice() != userData.getDevice()) {
			event.rejectDrag();
			DynamicsManager.setCursor(DynamicsManager.moveCursor);
		} else if (DynamicsManager.getDragView() == this) {
			if (event.getDropAction() == 1 || event.getDropAction() == 0x40000000) {
				if (fbe == null || !fbe.isUsed(functionblock.definition)) {
					event.rejectDrag();
					DynamicsManager.setCursor(DynamicsManager.moveCursor);
				} else {
					event.acceptDrag(event.getDropAction());
					DynamicsManager.setCursor(DynamicsManager.copyCursor);
					userData.moveFunctionBlock(
						functionblock,
						DynamicsManager.getGrabOffsetX(),
						DynamicsManager.getGrabOffsetY(),
						page);
				}
			} else {
				event.acceptDrag(2);
				DynamicsManager.setCursor(DynamicsManager.defaultCursor);
				userData.moveFunctionBlock(
					functionblock,
					DynamicsManager.adjustX(x),
					DynamicsManager.adjustY(y),
					page);
			}
		} else {
			event.acceptDrag(1);
			DynamicsManager.setCursor(DynamicsManager.copyCursor);
		}
	}

	/**
	 * Within this view, a parameter already on this page is moved live, but only when the dragged
	 * object is the parameter itself and not a block it belongs to. Off this page, a non-copy
	 * action becomes a link (0x40000000) and a copy stays a copy.
	 */
	private void acceptParameterOver(Parameter parameter, double x, double y, DropTargetDragEvent event) {
		if (parameter.device != userData.getDevice()) {
			event.rejectDrag();
			DynamicsManager.setCursor(DynamicsManager.moveCursor);
		} else if (DynamicsManager.getDragView() == this) {
			if (isParameterOnPage(parameter)) {
				event.acceptDrag(2);
				DynamicsManager.setCursor(DynamicsManager.defaultCursor);
				if (DynamicsManager.getDragObjectItem() == parameter) {
			        userData.setLocationXY(
			        	parameter,
			            DynamicsManager.adjustX(x),
			            DynamicsManager.adjustY(y));
				}
			} else if (event.getDropAction() != 1) {
				event.acceptDrag(0x40000000);
				DynamicsManager.setCursor(DynamicsManager.linkCursor);
			} else {
				event.acceptDrag(1);
				DynamicsManager.setCursor(DynamicsManager.copyCursor);
			}
		} else {
			event.acceptDrag(1);
			DynamicsManager.setCursor(DynamicsManager.copyCursor);
		}
	}

	/**
	 * Connection graphics move only within their own view and device. The segment follows the
	 * cursor with false here, and dropGraphic commits it with true.
	 */
	private void acceptGraphicDrag(ConnectionGraphic connectiongraphic, double x, double y, DropTargetDragEvent event) {
		if (DynamicsManager.getDragView() != this ||
			connectiongraphic.getDevice() != userData.getDevice()) {
			event.rejectDrag();
			DynamicsManager.setCursor(DynamicsManager.moveCursor);
		} else {
			event.acceptDrag(2);
			DynamicsManager.setCursor(DynamicsManager.defaultCursor);
			connectiongraphic.moveSegment(x, y, false);
		}
	}

	/**
	 * Notes follow the same rule: moveTo gets false while dragging and true on drop.
	 */
	private void acceptNoteDrag(UserNote usernote, double x, double y, DropTargetDragEvent event) {
		if (DynamicsManager.getDragView() != this ||
			usernote.getDevice() != userData.getDevice()) {
			event.rejectDrag();
			DynamicsManager.setCursor(DynamicsManager.moveCursor);
		} else {
			event.acceptDrag(2);
			DynamicsManager.setCursor(DynamicsManager.defaultCursor);
			usernote.moveTo(
				DynamicsManager.adjustX(x),
				DynamicsManager.adjustY(y),
				page, false);
		}
	}

	/**
	 * Data from outside the application is accepted as a copy without a preview; the device check
	 * happens on drop.
	 */
	private void acceptFunctionBlockDrag(double x, double y, DropTargetDragEvent event) {
		event.acceptDrag(1);
		DynamicsManager.setCursor(DynamicsManager.copyCursor);
	}

	private void acceptParameterDrag(double x, double y, DropTargetDragEvent event) {
		event.acceptDrag(1);
		DynamicsManager.setCursor(DynamicsManager.copyCursor);
	}

	private void acceptConnectionDrag(double x, double y, DropTargetDragEvent event) {
		event.acceptDrag(1);
		DynamicsManager.setCursor(DynamicsManager.copyCursor);
	}

	/**
	 * A locked device refuses every drop. Otherwise dispatch matches onDragOver, with internal
	 * items tried first.
	 */
	public void onDrop(double x, double y, DropTargetDropEvent event) {
		if (device.isLocked()) {
			event.rejectDrop();
		}
		else {
    		DiagramTool diagramtool = DynamicsManager.getDragItem();
    		if (diagramtool instanceof FunctionBlock) {
    			dropBlock((FunctionBlock)diagramtool, x, y, event);
    		} else if (diagramtool instanceof Parameter) {
    			dropParameterOn((Parameter)diagramtool, x, y, event);
    		} else if (diagramtool instanceof ConnectionGraphic) {
    			dropGraphic((ConnectionGraphic)diagramtool, x, y, event);
    		} else if (diagramtool instanceof UserNote) {
    			dropNote((UserNote)diagramtool, x, y, event);
    		} else if (event.isDataFlavorSupported(FunctionBlock.TRANSFER_FLAVOR)) {
    			dropFunctionBlock(x, y, event);
    		} else if (event.isDataFlavorSupported(Parameter.FLAVOR)) {
    			dropParameter(x, y, event);
    		} else if (event.isDataFlavorSupported(Connection.FLAVOR)) {
    			dropConnection(x, y, event);
    		} else {
    			event.rejectDrop();
    		}
		}
	}

	/**
	 * There are three outcomes. A copy or link within this view adds a new block for the same
	 * definition at the drop point, and a link also copies the dragged block's parameters. A move
	 * within this view moves the block to the snapped, adjusted point. A drop from another view
	 * places the existing block on this page at the snapped point. Each accepted drop writes
	 * UserData to the device; a failure shows the error and reports dropComplete(false).
	 */
	private void dropBlock(FunctionBlock functionblock, double x, double y, DropTargetDropEvent event) {
		if (functionblock.getDevice() != userData.getDevice()) {
			event.rejectDrop();
		} else if (DynamicsManager.getDragView() == this) {
			if (event.getDropAction() == 1 || event.getDropAction() == 0x40000000) {
				if (fbe == null || !fbe.isUsed(functionblock.definition)) {
					event.rejectDrop();
				} else {
					event.acceptDrop(event.getDropAction());
					try {
						FunctionBlock.Definition definition = functionblock.definition;
						// The new block's index comes from the FBE, based on the definition's
						// parameter count.
						int i = fbe.getFunctionBlockIndex(definition.parameterCount);
						FunctionBlock functionblock1 = new FunctionBlock(fbe, definition, i);
						fbe.addBlock(functionblock1);
						userData.setFunctionBlockLocation(
							functionblock1,
							new UserData.UserGraphicPoint(x, y, page),
							UserData.STANDARD);

						userData.writeToDevice();
						if (event.getDropAction() == 0x40000000)
							functionblock1.copyParameters(functionblock);
						event.dropComplete(true);
					} catch (Exception exception) {
						event.dropComplete(false);
						Toolbox.showException(exception);
					}
				}
			} else {
				event.acceptDrop(2);
				try {
					userData.moveFunctionBlock(
						functionblock,
						userData.snapToGrid(DynamicsManager.adjustX(x)),
						userData.snapToGrid(DynamicsManager.adjustY(y)),
						page);
					userData.writeToDevice();
					event.dropComplete(true);
				} catch (Exception exception1) {
					event.dropComplete(false);
					Toolbox.showException(exception1);
				}
			}
		} else {
			event.acceptDrop(1);
			try {
				userData.setFunctionBlockLocation(
					functionblock,
					new UserData.UserGraphicPoint(
						userData.snapToGrid(x),
						userData.snapToGrid(y),
						page),
	    			UserData.STANDARD);
				userData.writeToDevice();
				event.dropComplete(true);
			} catch (Exception exception2) {
				event.dropComplete(false);
				Toolbox.showException(exception2);
			}
		}
	}

	/**
	 * When the dragged object is the parameter itself, a drop from another view, or onto a page
	 * where the parameter is not placed, gives it a new STANDARD location; otherwise it is moved
	 * within the page. When the parameter is dragged out of a block, only a copy action is
	 * accepted, and the parameter is placed on its own.
	 */
	private void dropParameterOn(Parameter parameter, double x, double y, DropTargetDropEvent event) {
		if (parameter.device != userData.getDevice()) {
			event.rejectDrop();
		}
		else if (DynamicsManager.getDragObjectItem() == parameter) {
			if ((DynamicsManager.getDragView() != this) ||
				(!isParameterOnPage(parameter))) {
				event.acceptDrop(1);
				try {
					userData.setLocation(
						parameter,
						new UserData.UserGraphicPoint(
							userData.snapToGrid(x),
							userData.snapToGrid(y),
							page),
		    			UserData.STANDARD);
					userData.writeToDevice();
					event.dropComplete(true);
				} catch(Exception e) {
					event.dropComplete(false);
					Toolbox.showException(e);
				}
			}
			else {
				event.acceptDrop(2);
				try {
					userData.setLocationXY(
						parameter,
						userData.snapToGrid(DynamicsManager.adjustX(x)),
						userData.snapToGrid(DynamicsManager.adjustY(y)));
					userData.writeToDevice();
					event.dropComplete(true);
				} catch(Exception e) {
					event.dropComplete(false);
					Toolbox.showException(e);
				}
			}
		}
		else if (event.getDropAction() != 1) {
			event.rejectDrop();
		}
		else {
			event.acceptDrop(1);
			try {
				userData.setLocation(
					parameter,
					new UserData.UserGraphicPoint(
						userData.snapToGrid(x),
						userData.snapToGrid(y),
						page),
    			UserData.STANDARD);
				userData.writeToDevice();
				event.dropComplete(true);
			} catch(Exception e) {
				event.dropComplete(false);
				Toolbox.showException(e);
			}
		}
	}

	/**
	 * Commits the segment move and saves it; drops from other views or devices are refused, as in
	 * acceptGraphicDrag.
	 */
	private void dropGraphic(ConnectionGraphic connectiongraphic, double x, double y, DropTargetDropEvent event) {
		if (DynamicsManager.getDragView() != this ||
			connectiongraphic.getDevice() != userData.getDevice()) {
			event.rejectDrop();
		} else {
			event.acceptDrop(2);
			try {
				connectiongraphic.moveSegment(x, y, true);
				userData.writeToDevice();
				event.dropComplete(true);
			} catch (Exception e) {
				event.dropComplete(false);
				Toolbox.showException(e);
			}
		}
	}

	private void dropNote(UserNote usernote, double x, double y, DropTargetDropEvent event) {
		if (DynamicsManager.getDragView() != this ||
			usernote.getDevice() != userData.getDevice()) {
			event.rejectDrop();
		} else {
			event.acceptDrop(2);
			try {
				usernote.moveTo(
					DynamicsManager.adjustX(x),
					DynamicsManager.adjustY(y),
					page, true);
				userData.writeToDevice();
				event.dropComplete(true);
			} catch (Exception e) {
				event.dropComplete(false);
				Toolbox.showException(e);
			}
		}
	}

	/**
	 * A failed getTransferData rejects the drop and leaves functionblock null, so nothing else
	 * runs. Blocks of another device are rejected, and others are placed at the snapped point on
	 * this page.
	 */
	private void dropFunctionBlock(double x, double y, DropTargetDropEvent event) {
		FunctionBlock functionblock = null;
		try {
			functionblock = (FunctionBlock)
			                event.getTransferable().
			                        getTransferData(FunctionBlock.TRANSFER_FLAVOR);
		} catch (Exception exception) {
			event.rejectDrop();
			Toolbox.showException(exception);
		}
		if (functionblock != null) {
			if (functionblock.getDevice() != userData.getDevice()) {
				event.rejectDrop();
			} else {
				event.acceptDrop(1);
				try {
					userData.setFunctionBlockLocation(
						functionblock,
						new UserData.UserGraphicPoint(
							userData.snapToGrid(x),
							userData.snapToGrid(y),
							page),
		    			UserData.STANDARD);
					userData.writeToDevice();
					event.dropComplete(true);
				} catch (Exception exception1) {
					event.dropComplete(false);
					Toolbox.showException(exception1);
				}
			}
		}
	}

	/**
	 * Same pattern as dropFunctionBlock: a parameter from this device is placed at the snapped
	 * point with a STANDARD location.
	 */
	private void dropParameter(double x, double y, DropTargetDropEvent event) {
		Parameter parameter = null;
		try {
			parameter = (Parameter)
			            event.getTransferable().
			                    getTransferData(Parameter.FLAVOR);
		} catch (Exception exception) {
			event.rejectDrop();
			Toolbox.showException(exception);
		}
		if (parameter != null) {
			if (parameter.device != userData.getDevice()) {
				event.rejectDrop();
			} else {
				event.acceptDrop(1);
				try {
					userData.setLocation(
						parameter,
						new UserData.UserGraphicPoint(
							userData.snapToGrid(x),
							userData.snapToGrid(y),
							page),
		    			UserData.STANDARD);
					userData.writeToDevice();
					event.dropComplete(true);
				} catch (Exception exception1) {
					event.dropComplete(false);
					Toolbox.showException(exception1);
				}
			}
		}
	}

	/**
	 * Accepted when either end belongs to this device; UserData then gets fresh connection data
	 * for the connection.
	 */
	private void dropConnection(double x, double y, DropTargetDropEvent event) {
		Connection connection = null;
		try {
			connection = (Connection)
			             event.getTransferable().getTransferData(Connection.FLAVOR);
		} catch (Exception exception) {
			event.rejectDrop();
			Toolbox.showException(exception);
		}
		if (connection != null) {
			Parameter parameter = connection.getSourceParameter();
			Parameter parameter1 = connection.getTargetParameter();
			if ((parameter == null || parameter.device != userData.getDevice()) &&
				(parameter1 == null || parameter1.device != userData.getDevice())) {
				event.rejectDrop();
			} else {
				event.acceptDrop(1);
				try {
					userData.setConnectionData(
						userData.createConnectionData(connection));
					userData.writeToDevice();
					event.dropComplete(true);
				} catch (Exception exception1) {
					event.dropComplete(false);
					Toolbox.showException(exception1);
				}
			}
		}
	}

	/**
	 * Chooses the preview for the current drag. A parameter dragged out of a block follows the
	 * drop action, and other parameters follow their own placement. A block follows its page and
	 * the action. Anything else clears both previews.
	 */
	public void onDragMove(double x, double y, DropTargetDragEvent event) {
		DiagramTool diagramtool = DynamicsManager.getDragItem();
		if (diagramtool instanceof Parameter) {
			Parameter parameter = (Parameter)diagramtool;
			if (DynamicsManager.getDragObjectItem() instanceof FunctionBlock)
				updateParameterDropAction(x, y, event, parameter);
			else
				updateParameterDrag(x, y, event, parameter);
		} else if (diagramtool instanceof FunctionBlock) {
			updateBlockDrag(x, y, event, (FunctionBlock)diagramtool);
		} else {
			clearPlacement();
			clearConnectionPreview();
		}
	}

	/**
	 * When Parameter.isValidDropSource holds, a connection route is previewed. Otherwise a
	 * parameter already on this page needs no preview because acceptParameterOver moves it live,
	 * and one not on the page gets the placement marker.
	 */
	private void updateParameterDrag(double x, double y, DropTargetDragEvent event, Parameter parameter) {
		if (Parameter.isValidDropSource()) {
			clearPlacement();
			showParameterPreview(parameter, x, y);
		}
		else if (isParameterOnPage(parameter)) {
			clearPlacement();
			clearConnectionPreview();
		}
		else {
			setPlacementLocation(x, y);
			clearConnectionPreview();
		}
	}

	/**
	 * A copy action places the parameter, so the marker shows; any other action previews a
	 * connection from its pin.
	 */
	private void updateParameterDropAction(
		double x,
		double y,
		DropTargetDragEvent event,
		Parameter parameter) {
		if (event.getDropAction() == 1) {
			setPlacementLocation(x, y);
			clearConnectionPreview();
		}
		else {
			clearPlacement();
			showParameterPreview(parameter, x, y);
		}
	}

	/**
	 * A copy or link, or a block not on this page, is previewed only when the FBE uses its
	 * definition, as in acceptBlockDrag. A move on this page needs no preview because the block
	 * itself moves.
	 */
	private void updateBlockDrag(double x, double y, DropTargetDragEvent event, FunctionBlock functionblock) {
		if (event.getDropAction() == 1 || event.getDropAction() == 0x40000000 ||
			!isBlockOnPage(functionblock)) {
			if (fbe == null || !fbe.isUsed(functionblock.definition)) {
				clearPlacement();
				clearConnectionPreview();
			} else {
				previewBlock(x, y, functionblock);
				clearConnectionPreview();
			}
		} else {
			clearPlacement();
			clearConnectionPreview();
		}
	}

	/**
	 * The preview is a fresh symbol of the block under the identity transform; the drawing is
	 * rebuilt on every drag move.
	 */
	private void previewBlock(double x, double y, FunctionBlock functionblock) {
		previewX = x;
		previewY = y;
		dragPreview = functionblock.createTool(this);
		previewTransform = DRule.IDENTITY;
		rebuildDrawing();
		repaint();
	}

	/**
	 * The placement marker is Symbol.PUMP_SYMBOL under the same scale as notes.
	 */
	private void setPlacementLocation(double x, double y) {
		previewX = x;
		previewY = y;
		dragPreview = Symbol.PUMP_SYMBOL;
		previewTransform = createScaleRule();
		rebuildDrawing();
		repaint();
	}

	/**
	 * Rebuilds only when a preview was showing, so repeated calls during a drag do no work.
	 */
	private void clearPlacement() {
		boolean flag = false;
		if (dragPreview != null) {
			dragPreview = null;
			flag = true;
		}
		if (flag) {
			rebuildDrawing();
			repaint();
		}
	}

	/**
	 * Draws a dashed route from the parameter's pin to the cursor, or to the pin under the cursor.
	 * Nothing is shown for a parameter that cannot be a source or whose device is locked. The
	 * start is the parameter's pin when its block is on this page, and the end defaults to the
	 * cursor, facing left.
	 */
	public void showParameterPreview(Parameter parameter, double x, double y) {
		if (!parameter.isConnectableSource() || parameter.device.isLocked()) {
			if (connectionPreview != null)
				clearConnectionPreview();
			return;
		}
		FunctionBlock functionblock = parameter.getFunctionBlock();
		DynamicsManager.clearHover();
		UserData.UserGraphicPoint fromPoint = null;
        Parameter.Orientation fromOrientation = null;
		if (isBlockOnPage(functionblock)) {
			UserData.UserGraphicPoint userGraphicPoint =
				userData.getFunctionBlockLocation(functionblock);
			fromPoint =
				new UserData.UserGraphicPoint(
					(userGraphicPoint.x -  functionblock.definition.bounds.getX()) +
						parameter.info.offsetX,
					(userGraphicPoint.y -  functionblock.definition.bounds.getY()) +
						parameter.info.offsetY,
					page);
			fromOrientation = parameter.info.orientation;
		}
		UserData.UserGraphicPoint toPoint =
			new UserData.UserGraphicPoint(x, y, page);
        Parameter.Orientation toOrientation = Parameter.ORIENTATION_LEFT;
		// Over a pin of a block placed on this page, the route ends at that pin with the pin's
		// orientation. Over a standalone parameter on this page, it ends 20 units below that
		// parameter's point, facing left.
		DiagramTool diagramtool = DynamicsManager.getDropObjectItem();
		if (diagramtool instanceof Parameter) {
			Parameter parameter1 = (Parameter)diagramtool;
			diagramtool = DynamicsManager.getDropItem();
			if (diagramtool instanceof FunctionBlock) {
				FunctionBlock functionblock1 = (FunctionBlock)diagramtool;
				if (isBlockOnPage(functionblock1)) {
					DObject dobject = DynamicsManager.getDropObject();
					UserData.UserGraphicPoint userGraphicPoint1 =
						new UserData.UserGraphicPoint(
							(dobject.getOriginX() -
								functionblock1.definition.bounds.getX()) +
								parameter1.info.offsetX,
							(dobject.getOriginY() -
								functionblock1.definition.bounds.getY()) +
								parameter1.info.offsetY,
							page);
					toPoint = userGraphicPoint1;
                    toOrientation = parameter1.info.orientation;
				}
			} else if (isParameterOnPage(parameter1)) {
				UserData.UserGraphicPoint userGraphicPoint2 =
					userData.getGraphicPoint(parameter1);
				toPoint =
					new UserData.UserGraphicPoint(
						userGraphicPoint2.x,
						userGraphicPoint2.y + 20D,
						page);
				toOrientation = Parameter.ORIENTATION_LEFT;
			}
		}
		// Without a placed block, a start point is made 60 units opposite the end's facing.
		// Example: an end at (200, 100) facing left gives a start at (140, 100) facing right.
		if (fromPoint == null) {
			if (toOrientation == Parameter.ORIENTATION_LEFT) {
				fromPoint =
					new UserData.UserGraphicPoint(toPoint.x - 60D, toPoint.y, page);
				fromOrientation = Parameter.ORIENTATION_RIGHT;
			} else if (toOrientation == Parameter.ORIENTATION_RIGHT) {
				fromPoint =
					new UserData.UserGraphicPoint(toPoint.x + 60D, toPoint.y, page);
				fromOrientation = Parameter.ORIENTATION_LEFT;
			} else if (toOrientation == Parameter.ORIENTATION_TOP) {
				fromPoint =
					new UserData.UserGraphicPoint(toPoint.x, toPoint.y - 60D, page);
				fromOrientation = Parameter.ORIENTATION_BOTTOM;
			} else if (toOrientation == Parameter.ORIENTATION_BOTTOM) {
				fromPoint =
					new UserData.UserGraphicPoint(toPoint.x, toPoint.y + 60D, page);
				fromOrientation = Parameter.ORIENTATION_TOP;
			} else {
				throw new RuntimeException("invalid orientation: " + toOrientation);
			}
		}
		// The route's end is always an input, whatever the dragged parameter's direction.
		connectionPreview =
		    new GraphicRoute(
		        	fromPoint.x,
		        	fromPoint.y,
		        	fromOrientation,
		        	parameter.info.direction,
		        	toPoint.x,
		        	toPoint.y,
		        	toOrientation,
		        	Parameter.DIRECTION_INPUT,
		        0D, 0D, 0D).getPath();

		rebuildDrawing();
		repaint();
	}

	private void clearConnectionPreview() {
		if (connectionPreview != null) {
			connectionPreview = null;
			rebuildDrawing();
			repaint();
		}
	}

	/**
	 * Any event delivered here drops both previews.
	 */
	public void onEvent(EventObject eventobject) {
		clearAllPreviews();
	}

	/**
	 * Clears both previews with at most one rebuild.
	 */
	private void clearAllPreviews() {
		boolean flag = false;
		if (connectionPreview != null) {
			connectionPreview = null;
			flag = true;
		}
		if (dragPreview != null) {
			dragPreview = null;
			flag = true;
		}
		if (flag) {
			rebuildDrawing();
			repaint();
		}
	}

	/**
	 * False when the block has no location at all, as well as when it is on another page.
	 */
	private boolean isBlockOnPage(FunctionBlock functionblock) {
		UserData.UserGraphicPoint userGraphicPoint =
			userData.getFunctionBlockLocation(functionblock);
		return userGraphicPoint != null && userGraphicPoint.page == page;
	}

	private boolean isParameterOnPage(Parameter parameter1) {
		UserData.UserGraphicPoint userGraphicPoint =
			userData.getGraphicPoint(parameter1);
		return userGraphicPoint != null && userGraphicPoint.page == page;
	}

	/**
	 * When a drag from this view leaves it, items that onDragOver moved live are put back at the
	 * grab offset values. Parameters dragged out of a block were not moved and are left alone.
	 */
	public void onDragExit(DropTargetEvent event) {
		if (DynamicsManager.getDragView() == this) {
			DiagramTool diagramtool = DynamicsManager.getDragItem();
			if (diagramtool instanceof Parameter) {
				Parameter parameter1 = (Parameter)diagramtool;
				if (!(DynamicsManager.getDragObjectItem() instanceof FunctionBlock)) {
				    userData.setLocationXY(
				    	parameter1,
				        DynamicsManager.getGrabOffsetX(),
				        DynamicsManager.getGrabOffsetY());
				}
			} else if (diagramtool instanceof FunctionBlock) {
				userData.moveFunctionBlock(
					(FunctionBlock)diagramtool,
					DynamicsManager.getGrabOffsetX(),
					DynamicsManager.getGrabOffsetY(),
					page);
			}
		}
		repaint();
	}

	/**
	 * The spinner is 1-based, so a value of 3 selects page 2. Unchanged or out-of-range values are
	 * ignored by setPageIfChanged.
	 */
	public void stateChanged(ChangeEvent changeevent) {
		setIndex(pageModel.getNumber().intValue() - 1);
	}

	/**
	 * The listed event types rebuild with the existing root symbol. Types 25 and 27 first detach
	 * and discard it, so rebuildDrawing starts a fresh one. Unlisted types go to the superclass
	 * without a rebuild.
	 */
	public boolean handleEvent(DEvent devent) {
		switch (devent.getType()) {
		case 3:
		case 8:
		case 9:
	    case 19:
	    case Device.EVENT_CONNECTIONS:
	    case 22:
	    case 30:
	    case 1:
	    case 7:
		case 32:
			break;

		case 25:
			if (rootSymbol != null) {
				rootSymbol.clearParent();
			}
			rootSymbol = null;
			break;

		case 27:
			if (rootSymbol != null) {
				rootSymbol.clearParent();
			}
			rootSymbol = null;
			break;

		default:
			return super.handleEvent(devent);
		}
		rebuildDrawing();
		repaint();
		return true;
	}

	public DEvent.EventKind getEventType() {
		return DEvent.GENERAL;
	}

	/**
	 * Rebuilds the root symbol's children for the current page from UserData, in this list order:
	 * background diagram, blocks, parameters, notes, connections, then the previews. DObjects of
	 * blocks and parameters are reused from the previous children when their model matches, and
	 * any that are left over are detached at the end. Targets are cleared and re-added for each
	 * drawn item, but previews are never added as targets.
	 */
	private synchronized void rebuildDrawing() {
        clearTargets();
        if (rootSymbol == null) {
        	rootSymbol = new Symbol(new ArrayList());
        }
        ArrayList children = new ArrayList();
        // Previous children; findDObject removes each one it reuses, so whatever remains
        // afterwards is stale.
        ArrayList unclaimed = rootSymbol.copyChildren();
        URL url = userData.getUrl();
        if (url != null) {
            // The background is loaded fresh from the UserData URL on each rebuild and scaled
            // uniformly by getWidth at getOrigin.
            Symbol symbol = Toolbox.loadDiagram(url, context);
            if (symbol != null) {
            	symbol.attachProvider(this);
				double d3 = userData.getWidth();
				DRule drule = new DRule(
		                AffineTransform.getScaleInstance(d3, d3),
		                null, AlphaComposite.SrcOver);
				Point2D point2d = userData.getOrigin();
				children.add(
					new DObject(
						point2d.getX(),
						point2d.getY(),
						symbol, drule));
				symbol.clearParent();
            }
        }
        for (Iterator iterator =
        		userData.getFunctionBlocks().iterator(); iterator.hasNext();) {
			UserData.FunctionBlockHolder functionBlockHolder =
        				(UserData.FunctionBlockHolder)iterator.next();
			UserData.UserGraphicPoint userGraphicPoint =
				functionBlockHolder.getLocation();
			// Only items on the current page are drawn; unplaced items have no location.
			if (userGraphicPoint == null || userGraphicPoint.page != page) {
				continue;
			}
        	FunctionBlock functionblock = functionBlockHolder.getFunctionBlock();
        	DObject dobject = findDObject(functionblock, unclaimed);
        	if (dobject == null){
	        	dobject =
	        		new DObject(
	        			this,
	        			userGraphicPoint.x,
	        			userGraphicPoint.y,
	        			functionblock,
	        			functionBlockHolder.getOrientation().toTransform(1.0D));
        	}
        	else {
        		// blocks with dynamic parameters need a fresh symbol
        		if (functionblock.hasDynamicParameter())
        			dobject.setSymbol(functionblock.createTool(this));
	        	// A reused object keeps its identity and only moves to the stored location and
	        	// orientation.
	        	dobject.updatePlacement(
	    			userGraphicPoint.x,
	    			userGraphicPoint.y,
		        	functionBlockHolder.getOrientation().toTransform(1.0D));
        	}
        	addTarget(dobject);
        	children.add(dobject);
        }

        for (Iterator iterator2 =
        		userData.getParameters().iterator(); iterator2.hasNext();) {
			UserData.FormatHolder formatHolder =
        				(UserData.FormatHolder)iterator2.next();
			UserData.UserGraphicPoint userGraphicPoint =
				formatHolder.getLocation();
			// Same page test as for blocks; parameter orientation transforms are scaled by
			// getMarginTop.
			if (userGraphicPoint == null || userGraphicPoint.page != page) {
				continue;
			}
        	Parameter p = formatHolder.getParameter();
        	DObject dobject = findDObject(p, unclaimed);
        	if (dobject == null){
	        	dobject =
	        		new DObject(
	        			this,
	        			userGraphicPoint.x,
	        			userGraphicPoint.y,
	        			p,
	        			formatHolder.getOrientation().toTransform(userData.getMarginTop()));
        	}
        	else {
	        	dobject.updatePlacement(
	    			userGraphicPoint.x,
	    			userGraphicPoint.y,
	        	formatHolder.getOrientation().toTransform(userData.getMarginTop()));
        	}
        	addTarget(dobject);
        	children.add(dobject);
        }

        for (Iterator iterator2 =
        		userData.getFonts().iterator(); iterator2.hasNext();) {
			UserData.FontHolder fontHolder =
        				(UserData.FontHolder)iterator2.next();
			UserData.UserGraphicPoint userGraphicPoint =
				fontHolder.getLocation();
			if (userGraphicPoint == null || userGraphicPoint.page != page) {
				continue;
			}
        	// Notes are created as new objects on each rebuild rather than reused.
        	UserNote n = new UserNote(this, userData, fontHolder);
        	DObject dobject =
        		new DObject(
        			this,
        			userGraphicPoint.x,
        			userGraphicPoint.y,
        			n,
        			createScaleRule());
        	addTarget(dobject);
        	children.add(dobject);
        }

        for (Iterator iterator1 =
        		userData.getConnections().iterator(); iterator1.hasNext();) {
			UserData.ConnectionSettings connectionSettings =
        				(UserData.ConnectionSettings)iterator1.next();
			// A connection is drawn only when refreshConnectionData accepts its settings. The
			// graphic carries its own coordinates, so it sits at the origin with the identity
			// transform.
			if (userData.refreshConnectionData(connectionSettings)) {
				DObject dobject =
					new DObject(
						this,
						0D,
						0D,
						new ConnectionGraphic(this, userData, connectionSettings),
						DRule.IDENTITY);
				addTarget(dobject);
				children.add(dobject);
			}
        }
        if (connectionPreview != null) {
        	children.add(
        		new DObject(0D, 0D,
        			new Symbol(
        					new DvgShape(connectionPreview,
        								 ShapeStyle.PALETTE_IF_224_DASH,
        								 true)
        								 ),
        		DRule.IDENTITY));
        }
        if (dragPreview != null) {
        	children.add(
        		new DObject(
        			previewX,
        			previewY,
        			dragPreview, previewTransform));
        }
        // Children not reclaimed above are detached with clearParent.
        for (Iterator iterator3 = unclaimed.iterator(); iterator3.hasNext();) {
            DItem ditem1 = (DItem)iterator3.next();
            ditem1.clearParent();
        }
        rootSymbol.setChildren(children);
        rootSymbol.setSelected2(this, true);
    }

	/**
	 * Removes the match from the list, so each DObject is reused at most once per rebuild and the
	 * list ends up holding only unmatched items.
	 */
	private DObject findDObject(DiagramTool diagramtool, ArrayList arraylist) {
		Iterator iterator = arraylist.iterator();
		while (iterator.hasNext())  {
			Object obj = iterator.next();
			if (obj instanceof DObject) {
				DObject dobject = (DObject)obj;
				if (dobject.isEventSource(diagramtool)) {
					iterator.remove();
					return dobject;
				}
			}
		}
		return null;
	}

	/**
	 * Parameters are weighted by getMarginTop; everything else uses the superclass weight.
	 */
	public double getWeight(DObject dobject) {
		if (dobject.getEventSource() instanceof Parameter)
			return userData.getMarginTop();
		return super.getWeight(dobject);
	}

	public JComponent getComponent() {
		return panel;
	}

	/**
	 * Category size above which addFunctionGroup splits a category into several submenus.
	 */
	private static final int MAX_MENU_ITEMS = 30;
	private static final Dimension MIN_SIZE = new Dimension(100, 200);
	private static final Dimension PREFERRED_VIEWPORT_SIZE = new Dimension(150, 200);
	private static final String DIVIDER_KEY = "sfd-device-divider-location";
	private static final Insets ENTRY_INSETS = new Insets(2, 5, 2, 5);
	private static final int BLOCK_UNIT = 25;
	/**
	 * Distance in pixels from the visible top or bottom at which the FBE list starts autoscrolling
	 * during a drag.
	 */
	private static final int AUTOSCROLL_MARGIN = 15;

	/**
	 * Kinds for FlagFilter: no restriction, function blocks only, connections only.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_ONE = 1;
	private static final int MODE_TWO = 2;

	/**
	 * Flag states for FlagFilter: ignored, must hold, must not hold.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_ONE = 1;
	private static final int STATE_TWO = 2;

	private static final Filter ALL_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_ALL"), MODE_NONE);
	private static final Filter FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_FB"), MODE_ONE);
	private static final Filter CONN_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_CONN"), MODE_TWO);
	private static final Filter PLACED_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_PLACED"), MODE_NONE, STATE_ONE);
	private static final Filter UNPLACED_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_UNPLACED"), MODE_NONE, STATE_TWO);
	private static final Filter PLACED_FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_PLACED_FB"), MODE_ONE, STATE_ONE);
	private static final Filter PLACED_CONN_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_PLACED_CONN"), MODE_TWO, STATE_ONE);
	private static final Filter UNPLACED_FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_UNPLACED_FB"), MODE_ONE, STATE_TWO);
	private static final Filter UNPLACED_CONN_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_UNPLACED_CONN"), MODE_TWO, STATE_TWO);
	private static final Filter ACTIVE_FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_ACTIVE_FB"),
			MODE_ONE, STATE_NONE, STATE_ONE);
	private static final Filter INACTIVE_FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_INACTIVE_FB"),
			MODE_ONE, STATE_NONE, STATE_TWO);
	private static final Filter UNPLACED_ACTIVE_FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_UNPLACED_ACTIVE_FB"),
			MODE_ONE, STATE_TWO, STATE_ONE);
	private static final Filter PLACED_INACTIVE_FB_FILTER =
		new FlagFilter(Toolbox.getString("LIST_FILTER_PLACED_INACTIVE_FB"),
			MODE_ONE, STATE_ONE, STATE_TWO);

	private static final Filter UNRESOLVED_CONN_FILTER=
		new FlagFilter(Toolbox.getString("LIST_FILTER_UNRESOLVED_CONN"),
			MODE_TWO, STATE_NONE, STATE_NONE, STATE_TWO);

	/**
	 * Definition order ranges, inclusive. Each range starts one above the previous end, so no
	 * order from 0x01 to 0x2a8 falls in two of them.
	 */
	private static final Filter PL_CHG_PARM_FILTER =
		new RangeFilter(Toolbox.getString("LIST_FILTER_PL_CHG_PARM"), 0x01, 0x6d);
	private static final Filter PL_OTHER_FILTER =
		new RangeFilter(Toolbox.getString("LIST_FILTER_PL_OTHER"), 0x6e, 0xbd);
	private static final Filter PL_APPL_FILTER =
		new RangeFilter(Toolbox.getString("LIST_FILTER_PL_APPL"), 0xbe, 0x1e9);
	private static final Filter PL_CFG_FILTER =
		new RangeFilter(Toolbox.getString("LIST_FILTER_PL_CFG"), 0x1ea, 0x2a8);

	/**
	 * Ten filters, identical to the first ten of ALL_FILTERS; ALL_FILTERS adds the active and
	 * inactive filters and the order range filters.
	 */
	public static final Filter BASIC_FILTERS[] =
		new Filter[] {
			ALL_FILTER,
			FB_FILTER,
			CONN_FILTER,
			PLACED_FILTER,
			UNPLACED_FILTER,
			PLACED_FB_FILTER,
			PLACED_CONN_FILTER,
			UNPLACED_FB_FILTER,
			UNPLACED_CONN_FILTER,
			UNRESOLVED_CONN_FILTER };

	public static final Filter ALL_FILTERS[] =
		new Filter[] {
			ALL_FILTER,
			FB_FILTER,
			CONN_FILTER,
			PLACED_FILTER,
			UNPLACED_FILTER,
			PLACED_FB_FILTER,
			PLACED_CONN_FILTER,
			UNPLACED_FB_FILTER,
			UNPLACED_CONN_FILTER,
			UNRESOLVED_CONN_FILTER,
			ACTIVE_FB_FILTER,
			INACTIVE_FB_FILTER,
			UNPLACED_ACTIVE_FB_FILTER,
			PLACED_INACTIVE_FB_FILTER,
			PL_CHG_PARM_FILTER,
			PL_APPL_FILTER,
			PL_CFG_FILTER,
			PL_OTHER_FILTER };

	/**
	 * Number of rows the filter combo shows before it scrolls.
	 */
	private static final int MAX_ROW_COUNT = 20;

}
