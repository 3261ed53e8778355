package com.evlalix.dw1.tools.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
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
import java.io.IOException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A JList whose elements can be reordered by drag and drop.
 * The list model must implement {@link MovableListModel}.
 */
public class ReorderableList extends JList implements DragSourceListener, DropTargetListener, DragGestureListener {
    
    /**
     * A JVM-local object reference, so a drop receives the dragged object itself.
     */
    private static DataFlavor localObjectFlavor;
    static {
        try {
            localObjectFlavor = new DataFlavor("application/x-java-jvm-local-objectref");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Static initialisers run in source order, so this array must stay below the block that
     * creates the flavor.
     */
    private static DataFlavor[] localObjectFlavors = { localObjectFlavor };

    // This class wraps the element being dragged in a "Transferrable" object
    // which keeps track of the data being dragged and what kinds of data
    // flavors are supported.
    private class ElementTransferable implements Transferable {

        private Object value;

        public ElementTransferable(Object value) {
            this.value = value;
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (isDataFlavorSupported(flavor)) {
                return value;
            }
            throw new UnsupportedFlavorException(flavor);
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.equals(localObjectFlavor);
        }

        public DataFlavor[] getTransferDataFlavors() {
            return localObjectFlavors;
        }
    }

    private DragSource dragSource;
    private DropTarget dropTarget;
    private Object dragElement;
    private boolean dropBelow = false;

    /**
     * -1 while no drag from this list is in progress.
     */
    private int dragIndex = -1;

    /**
     * The MovableListModel is a ListModel that has a "move" method for moving
     * one element to a different position in the list
     */
    public interface MovableListModel extends ListModel {

        /**
         * Move the "element" from "oldIndex" to "newIndex".
         */
        public void moveElement(int oldIndex, int newIndex, Object element);

    }

    /**
     * Construct an empty reorderable list
     */
    public ReorderableList() {
        // Our special renderer here will indicate to the user where
        // the element is being dropped (in the list)
        setCellRenderer(new DropIndicatorRenderer());

        // Declare a DragSource and create a default DragGestureRecognizer to
        // respond to user UI gestures and implement Drag and Drop operations
        dragSource = new DragSource();
        // As a drag source this list offers only MOVE.
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

        // Registers the list as its own drop target; the drop callbacks compare event sources with
        // this field.
        dropTarget = new DropTarget(this, this);
    }

    /****************** Drag Gesture callback ***********************/
    public void dragGestureRecognized(DragGestureEvent dge) {
        // Cache the index of the dragged element for the drop later
        dragIndex = locationToIndex(dge.getDragOrigin());
        Object bean = getModel().getElementAt(dragIndex);
        Transferable t = new ElementTransferable(bean);
        // Start the Drag operation with the default cursor
        dragSource.startDrag(dge, Cursor.getDefaultCursor(), t, this);
    }

    /****************** Drag Source callback methods ***********************/
    public void dragDropEnd(DragSourceDropEvent dsde) {
        // Reset our tracking objects
        dragElement = null;
        dragIndex = -1;
        // Redraw the screen to remove the drop indicator
        repaint();
    }

    public void dragEnter(DragSourceDragEvent dsde) {/* ignore */
    }

    public void dragExit(DragSourceEvent dse) {/* ignore */
    }

    public void dragOver(DragSourceDragEvent dsde) {/* ignore */
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {/* ignore */
    }

    /****************** Drop Target callback methods ***********************/
    public void dragEnter(DropTargetDragEvent dtde) {
        // Only handle events from this list's drop target.
        if (dtde.getSource() != this.dropTarget) {
            // Drags from any other drop target are refused.
            dtde.rejectDrag();
            return;
        }
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragExit(DropTargetEvent dte) {/* ignore */
    }

    /**
     * Cache the element that we're dragging over and also determine if we need
     * to put the cursor above or below the element
     */
    private int updateDropLocation(Point p) {
        // Points past the last cell map to the last index. The point then lies outside that cell's
        // bounds, so dropBelow is true only when dragging below the end of the list.
        int index = locationToIndex(p);
        dragElement = getModel().getElementAt(index);
        dropBelow = !getCellBounds(index, index).contains(p);
        return index;
    }

    public void dragOver(DropTargetDragEvent dtde) {
        // Only handle events from this list's drop target.
        if (dtde.getSource() != dropTarget) {
            dtde.rejectDrag();
            return;
        }

        // Update the location of the drop cursor and force a repaint
        updateDropLocation(dtde.getLocation());
        repaint();
    }

    public void drop(DropTargetDropEvent dtde) {
        boolean dropped = false;

        // Only handle events from this list's drop target
        if (dtde.getSource() != dropTarget) {
            dtde.rejectDrop();
        } else {
            int index = updateDropLocation(dtde.getLocation());

            try {
                // If we're dropping at the same place, do nothing
                if (index == dragIndex) {
                    dtde.rejectDrop();
                } else {
                    dtde.acceptDrop(DnDConstants.ACTION_MOVE);
                    // Get the element being transferred over
                    Object transferObject = dtde.getTransferable().getTransferData(localObjectFlavor);

                    // The model index is worked out as if the dragged element had already been
                    // taken out. In a 5-item list, dragging from 1 onto cell 4 gives 3, just above
                    // that item. Dragging below the end gives 3 and then 4. Dragging from 3 onto 0
                    // stays 0.
                    boolean wasBefore = dragIndex < index;
                    if (wasBefore) {
                        // Offset the index by one to account for the element
                        // currently where we started dragging.
                        index--;
                    }

                    if (dropBelow) {
                        // Insert after the element under the cursor
                        index++;
                    }

                    // Adjust the model and set the selection to the new index
                    MovableListModel model = (MovableListModel) getModel();
                    model.moveElement(dragIndex, index, transferObject);
                    setSelectedIndex(index);
                    dropped = true;
                }
            } catch (Exception e) {
                // Any failure leaves dropped false, so dropComplete reports that no drop took
                // place.
                e.printStackTrace();
            }
        }
        // Indicate drop operation completion with "true" or "false".
        dtde.dropComplete(dropped);
    }

    public void dropActionChanged(DropTargetDragEvent event) {/* ignore */
    }

    /**
     * This is our custom cell renderer, which extends DefaultListCellRenderer
     * and adds some baggage to render the selection and drop targets
     */
    private class DropIndicatorRenderer extends DefaultListCellRenderer {
        /**
         * True while rendering the cell that is the current drag-over target.
         */
        private boolean selected;
        private Insets baseInsets;
        private Insets paddedInsets;
        private int extraBottomPadding = 30;
        
        public DropIndicatorRenderer() {
            baseInsets = super.getInsets();
            paddedInsets = new Insets(baseInsets.top, baseInsets.left, baseInsets.bottom + this.extraBottomPadding, baseInsets.right);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Mark the cell currently under the drag cursor
            selected = value == dragElement;

            // Suppress the selection highlight while a drag is in progress
            return super.getListCellRendererComponent(list, value, index, isSelected & dragElement == null, cellHasFocus);
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (selected) {
                g.setColor(Color.black);
                // Draw the drop indicator below or above the cell
                if (dropBelow) {
                    // The marker is drawn on the cell's last pixel row below the last element, and
                    // on its top row otherwise.
                    g.drawLine(0, getSize().height - 1, getSize().width, getSize().height - 1);
                } else {
                    g.drawLine(0, 0, getSize().width, 0);
                }
            }
        }
    }

}
