/*
 * A diagram tool that sends the device's pending changes to it when the mouse is released, unless
 * there is no device or it is locked. While dragging, it shows a status text based on the device
 * state and paints a cached overlay shape; selecting the tool clears both.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * tool used to send device modifications to the device
 */
public class CommitChangesButton extends DiagramTool {

   private Device device;

   /**
    * Built on the first drag from that DObject's local area and reused on later drags, even when a
    * different DObject is passed.
    */
   private DvgShape cachedPainter = null;


   public CommitChangesButton(DContext diagramContext) {
      device = diagramContext.getDevice();
   }


   /** 
    * {@inheritDoc}
    */
   public String toString() {
      // The checks run in this order, so a locked device with no pending changes shows the "none"
      // text rather than the "locked" one.
      if (device == null) {
         return Toolbox.getString("BUTTON_COMMIT_CHANGES_NO_DEV");
      } else if (!device.hasPendingChanges()) {
         return Toolbox.getString("BUTTON_COMMIT_CHANGES_NONE");
      } else if (device.isLocked()) {
         return Toolbox.getString("BUTTON_COMMIT_CHANGES_LOCKED");
      } else {
         return Toolbox.getString("BUTTON_COMMIT_CHANGES");
      }
   }


   /** 
    * {@inheritDoc}
    */
   public void onMouseReleased(Point2D point, MouseEvent event, DObject gc) {
      try {
         // The commit is skipped silently when the device is null or locked; any exception it
         // throws is shown to the user instead of propagating.
         if ((device != null) && !device.isLocked()) {
            device.commitChanges();
         }
      } catch (Exception e) {
         Toolbox.showException(e);
      }
   }


   /** 
    * {@inheritDoc}
    */
   public void onMouseDragged(Point2D point, MouseEvent event, DObject gc) {
      gc.showStatus(toString());
      gc.setOverlay(getCachedPainter(gc));
   }


   /** 
    * {@inheritDoc}
    */
   public void onSelect(DObject gc) {
      // Clears any status text and overlay left over from an earlier drag.
      gc.showStatus("");
      gc.setOverlay(null);
   }


   /** 
    * Returns the overlay shape, created on first use and reused afterwards
    * @param gc DObject whose local area the shape covers
    * @return overlay shape
    */
   private DvgShape getCachedPainter(DObject gc) {
      if (cachedPainter == null) {
         cachedPainter = new DvgShape(gc.buildLocalArea(), ShapeStyle.PALETTE_I_2);
      }

      return cachedPainter;
   }


   /** 
    * {@inheritDoc}
    */
   public int getCursor() {
      return 800;
   }
}
