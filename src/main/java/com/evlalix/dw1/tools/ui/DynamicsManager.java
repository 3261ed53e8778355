/*
 * Holds the state of a single drag-and-drop gesture in static fields and routes AWT drag source
 * and drop target events to the diagram objects and document views involved. startDrag records the
 * grabbed object, its source tool item and the press point, then hands a transferable to AWT. The
 * drag source callbacks forward to that object until endDrag clears the source state. On the
 * target side, updateDragOver, dragLeave and drop find the object under the cursor and let it
 * accept first, falling back to the document view. Hover tracking outside drags uses its own
 * field, reset by clearHover.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Tracks state for drag & drop manipulation.
 * All members are static.
 */
public abstract class DynamicsManager {
    public static final boolean debugLogging = false;

    // Tracks over which view is the mouse/cursor hovering?
    private static DiagramView activeWorkspace = null;
    /**
     * Object found under the mouse at the last updateHover call; fireActivate is called on it when
     * the mouse moves off it.
     */
    private static DObject hoverObject = null;

    // Cursors
    public static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor copyCursor = DragSource.DefaultCopyDrop;
    public static final Cursor linkCursor = DragSource.DefaultLinkDrop;
    public static final Cursor moveCursor = DragSource.DefaultMoveNoDrop;
    /**
     * Drag image passed to startDrag; stays null if loading fails, in which case the exception is
     * logged.
     */
    private static Image blankImage = null;
    static {
        try {
            blankImage = Toolbox.getImage("blank.gif");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
    }

    // Tracks stuff during drag operations
    private static DVGDocument dragView = null;
    private static DObject dragObject = null;
    private static DiagramTool dragItem = null;
    private static DragSourceContext dragSourceContext = null;
    /**
     * The press point and the dragged object's origin at that moment; adjustX and adjustY combine
     * them to map a cursor coordinate to the object's new origin.
     */
    private static double pressX = 0;
    private static double pressY = 0;
    private static double offsetX = 0;
    private static double offsetY = 0;
    private static int dragAction = DnDConstants.ACTION_NONE;

    /**
     * Position last given to updateDragOver, reused by dragOver when an AWT event arrives without
     * diagram coordinates.
     */
    private static double lastX = 0;
    private static double lastY = 0;
    private static DVGDocument dropView = null;
    private static DObject dropObject = null;
    private static DiagramTool dropItem = null;
    /**
     * True when dropObject accepted the latest drag-over, in which case the view's own onDragOver
     * is skipped.
     */
    private static boolean dropAccepted = false;

    /**
     * Stores the view under the cursor; the result is true when the given canvas is the one
     * already stored.
     */
    public static boolean setActiveWorkspace(DiagramView canvas) {
        boolean changed = (canvas == activeWorkspace);
        activeWorkspace = canvas;
        return changed;
    }

    public static void updateHover(DVGDocument docView,
                                   MouseEvent event,
                                   double x, double y) {
        Point2D.Double pos = new Point2D.Double(x, y);

        // When the top object differs from the previous one, the old object gets fireActivate
        // before it is replaced, so it is notified as the mouse leaves it.
        DObject object = docView.topObjectAt(pos);
        if (object != hoverObject) {
            if (hoverObject != null) {
                hoverObject.fireActivate();
            }
            hoverObject = object;
        }
        if (hoverObject != null) {
            // The mouse move is forwarded as onMouseDragged together with the object's weight in
            // this view.
            hoverObject.onMouseDragged(pos, event, docView.getWeight(hoverObject));
        }
    }

    public static void clearHover() {
        if (hoverObject != null) {
            hoverObject.fireActivate();
        }
        hoverObject = null;
    }


    public static DVGDocument getDragView() {
        return dragView;
    }

    public static DObject getDragObject() {
        return dragObject;
    }

    public static DiagramTool getDragItem() {
        return dragItem;
    }

    /**
     * Tool that the dragged object reports as its event source, or null when no object is being
     * dragged, for example after setDragItem.
     */
    public static DiagramTool getDragObjectItem() {
        return (dragObject != null) ? dragObject.getEventSource() : null;
    }

    public static DVGDocument getDropView() {
        return dropView;
    }

    public static DObject getDropObject() {
        return dropObject;
    }

    public static DiagramTool getDropItem() {
        return dropItem;
    }

    public static DiagramTool getDropObjectItem() {
        return (dropObject instanceof DObject) ? dropObject.getEventSource() : null;
    }


    /**
     * Example: press at x=50 on an object whose origin x is 40; at cursor x=70 this gives
     * 70+40-50=60, so the grab point stays under the cursor.
     */
    public static double adjustX(double x) {
        return x + offsetX - pressX;
    }

    public static double adjustY(double y) {
        return y + offsetY - pressY;
    }

    public static double getGrabOffsetX() {
        return offsetX;
    }

    public static double getGrabOffsetY() {
        return offsetY;
    }

    public static int getDragAction() {
        return dragAction;
    }


    public static void setDragSourceContext(DragSourceContext context) {
        dragSourceContext = context;
    }

    /**
     * Has an effect only while a context is stored, that is from the first onDragSourceDrag until
     * endDrag.
     */
    public static void setCursor(Cursor cursor) {
        if (dragSourceContext != null) {
            dragSourceContext.setCursor(cursor);
        }
    }


    /**
     * Returns false without starting the AWT drag when there is no object at the point, the object
     * has no source item there, or the item's modifiers are zero.
     */
    public static boolean startDrag(double x, double y,
                                    DragGestureEvent event,
                                    DVGDocument view) {
        dragObject = view.objectAt(x, y);
        if (dragObject == null) {
            return false;
        }

        dragItem = dragObject.hitTestSource(x, y);
        if (dragItem == null)
            return false;
        int modifiers = dragItem.getModifiers();
        if (modifiers == 0)
            return false;
        dragView = view;
        // The drop view starts as the source view, so the first drag-over in the same view does
        // not count as entering a new view.
        dropView = view;
        pressX = x;
        pressY = y;
        offsetX = dragObject.getOriginX();
        offsetY = dragObject.getOriginY();
        dragAction = dragItem.getDropAction();

        // The cursor image is the blank image at offset (0,0), and the dragged object's canvas,
        // cast to DiagramView, receives the drag source events.
        event.startDrag(defaultCursor, blankImage, new Point(0, 0), 
                        dragItem.createTransferable(), 
                        (DiagramView)dragObject.getCanvas());
    
        return true;
    }

    public static void onDragSourceDrag(DragSourceDragEvent event) {
        setDragSourceContext(event.getDragSourceContext());
        // The context is refreshed on every drag event so that setCursor can reach it.
        dragObject.onDragSourceDrag(event);
    }

    public static void onDragSourceEvent(DragSourceEvent event) {
        dragObject.onDragSourceEvent(event);
    }

    /**
     * The drop result goes first to the dragged object and then to the source view; then all
     * source state and the active workspace are cleared for the next gesture.
     */
    public static void endDrag(DragSourceDropEvent event) {
        if (dragObject != null) {
            dragObject.onDragSourceDrop(event);
            dragObject = null;
        }
        dragItem = null;
        if (dragView != null) {
            dragView.onEvent(event);
            dragView = null;
        }
        setCursor(null);
        setDragSourceContext(null);
        activeWorkspace = null;
    }


    /**
     * Starts tracking a bare tool item that belongs to no object or view, so getDragObjectItem
     * returns null during this drag.
     */
    public static void setDragItem(DiagramTool item) {
        dragView = null;
        dragObject = null;
        dragItem = item;
    }

    public static void dragOver(DropTargetDragEvent event, DVGDocument view) {
        updateDragOver(lastX, lastY, event, view);
    }

    public static void updateDragOver(double x, double y,
                                      DropTargetDragEvent event,
                                      DVGDocument view) {
        lastX = x;
        lastY = y;

        DObject oldDropObject = dropObject;
        boolean oldDropAccepted = dropAccepted;
        dropObject = findObjectAt(x, y, view);
        dropAccepted = false;
        // True when the cursor has moved to a different object, or to or from no object; only then
        // does the previous object get onDropTargetExit.
        boolean startedBlinking = (oldDropObject != dropObject);
        if (dropObject != null) {
            dropItem = dropObject.hitTestTarget(x, y);
            dropAccepted = dropObject.onDropTargetDrag(x, y, event);
        } else {
            dropItem = null;
        }

        if (startedBlinking && (oldDropObject != null)) {
            oldDropObject.onDropTargetExit(event);
        }

        // The view handles the drag-over only when no object accepted it.
        if (!dropAccepted && (view != null)) {
            view.onDragOver(x, y, event);
        }

        // The previous view gets onDragExit either when an object starts accepting, which hands
        // the drag from the view to the object, or when the cursor enters another view. For
        // example, moving from view A to view B calls A.onDragExit and then B.onDragMove.
        if ((dropAccepted && !oldDropAccepted) ||
            (view != dropView)) {
            if (dropView != null) {
                dropView.onDragExit(event);
            }
        }
        dropView = view;
        if (dropView != null) {
            dropView.onDragMove(x, y, event);
        }
    }
    
    public static void setDropItem (DiagramTool item) {
        dropItem = item;
    }
    

    /**
     * Copy of a drag event that prints its source actions and each accept or reject decision to
     * standard output.
     */
    public static class TracingDragEvent extends DropTargetDragEvent {
        private TracingDragEvent(DropTargetDragEvent event) {
            super(event.getDropTargetContext(), event.getLocation(),
                  event.getDropAction(), event.getSourceActions());
            System.out.println(this + ": created with source actions 0x" +
                               Integer.toHexString(event.getSourceActions()));
        }

        public void acceptDrag(int dropAction) {
            super.acceptDrag(dropAction);
            System.out.println(this + ": acceptDrag 0x" +
                               Integer.toHexString(dropAction));
        }

        public void rejectDrag() {
            super.rejectDrag();
            System.out.println(this + ": rejectDrag");
        }
    }

    /**
     * Copy of a drop event that prints its source actions, the accept or reject decision and the
     * completion result.
     */
    public static class TracingDropEvent extends DropTargetDropEvent {
        private TracingDropEvent(DropTargetDropEvent event) {
            super(event.getDropTargetContext(), event.getLocation(),
                  event.getDropAction(), event.getSourceActions());
            System.out.println(this + ": created with source actions 0x" +
                               Integer.toHexString(event.getSourceActions()));
        }

        public void acceptDrop(int dropAction) {
            super.acceptDrop(dropAction);
            System.out.println(this + ": acceptDrop 0x" +
                               Integer.toHexString(dropAction));
        }

        public void rejectDrop() {
            super.rejectDrop();
            System.out.println(this + ": rejectDrop");
        }

        public void dropComplete(boolean success) {
            super.dropComplete(success);
            System.out.println(this + ": dropComplete " + success);
        }
    }
    
    /**
     * Tells the current drop object and then the view about the exit, clearing both. The assertion
     * expects the view being left to be the one recorded by updateDragOver.
     */
    public static void dragLeave(DropTargetEvent event, DVGDocument view) {
        if (dropObject != null) {
            dropObject.onDropTargetExit(event);
            dropObject = null;
            dropItem = null;
        }
        assert view == dropView;
        if (dropView != null) {
            dropView.onEvent(event);
            dropView.onDragExit(event);
            dropView = null;
        }
    }

    /**
     * The object under the point gets the first chance at the drop. If it declines, the view
     * handles it. When there is no view, the canvas tool opens "dock.dvg" and the canvas's drawing
     * then takes the drop.
     */
    public static void drop(double x, double y,
                            DropTargetDropEvent event,
                            DVGDocument view, DiagramView canvas) {
        dropObject = findObjectAt(x, y, view);
        boolean accepted = false;
        if (dropObject != null) {
            accepted = dropObject.onDropTargetDrop(x, y, event);
        }
        if (!accepted) {
            if (view == null) {
                canvas.getTool().openDocument("dock.dvg", (DContext) null);
                view = canvas.getDrawing();
            }
            view.onDrop(x, y, event);
        }
        // Runs whether or not an object accepted the drop; after it, all drop target state is
        // reset.
        view.onEvent(event);

        dropView = null;
        dropObject = null;
        dropItem = null;
        setCursor(null);
        activeWorkspace = null;
    }

    /**
     * Returns the topmost object at the point, unless that object's target item is the item being
     * dragged; then the second object is returned. Example: with [A, B] and A.hitTestTarget equal
     * to dragItem, the result is B. A single object is returned even if it matches.
     */
    private static DObject findObjectAt(double x, double y, DVGDocument view) {
        DObject object = null;
        if (view != null) {
            ArrayList items = view.objectsAt(x, y);
            if (items.size() > 0) {
                object = (DObject)items.get(0);
                if (items.size() > 1) {
                    if (object.hitTestTarget(x, y) == dragItem) {
                        object = (DObject)items.get(1);
                    }
                }
            }
        }
        return object;
    }
}
