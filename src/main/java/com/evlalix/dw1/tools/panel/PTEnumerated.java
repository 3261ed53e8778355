/*
 * Switch tile for writable enumerated parameters that reuses PTSwitch's knob and draws tick marks
 * but no labels. A drag over the knob only shows a hint, and a left-click release on it opens the
 * value editor.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class PTEnumerated extends PTSwitch {

   public static int getID() {
       return 24;
   }

   /**
    * Read-only enumerated parameters are not recommended.
    */
   public static boolean isRecommended(Parameter param) {
       return param.info.type == ParameterType.ENUMERATED && param.isWritable();
   }

   public PTEnumerated(final UserData.PanelTileD tile, final Parameter param) {
       super(tile, param);
   }

   @Override
   public String toString() {
       return "Enumerated Switch panel tile " + parameter.toString();
   }

   @Override
   protected boolean showsLabels() {
       return false;
   }

   @Override
   protected boolean showsTicks() {
       return true;
   }

   @Override
   public void onMouseDragged(final Point2D pt, final MouseEvent e, final DObject dob) {
       if (knob.getBounds2().contains(pt) && parameter.canDrag()) {
           // Allow editing by clicking
           dob.showStatus(Toolbox.getString("NOTE_CLICK_TO_SET"));
       } else {
           super.onMouseDragged(pt, e, dob);
       }
   }

   @Override
   public void onMouseReleased(final Point2D pt, final MouseEvent e, final DObject dob) {
       // Needs a left click, a point on the knob and a draggable parameter. Any other release is
       // ignored, and the base release handling is not called.
       if (UiUtils.isLeftClick(e) && knob.getBounds2().contains(pt) && parameter.canDrag()) {
           // Allow editing by clicking
           openEditor(pt, e, dob);
       }
   }

}
