/*
 * A diagram tool that shows a text label and, when the mouse is released on it, opens its target
 * string through UiUtils together with the stored DContext. Dragging over it shows the text in the
 * status area, a highlight overlay and a finger cursor, and onSelect clears all three.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * A clickable label in a diagram which opens its target when the mouse is released on it.
 */
public class DeviceNameLabel extends DiagramTool
{
  private String target;
  private DVGDocument style;

  //
  // Friendly name
  //

  private String text;


  //
  // Context Framework
  //

  private DContext context;


  //
  // Calculated hover area
  //

  private DvgShape hoverArea = null;

  public DeviceNameLabel(String target, DVGDocument style, String text, DContext context)
  {
    this.target = target;
    this.style = style;
    this.text = text;
    this.context = context;
  }

  public String toString()
  {
    return text;
  }

  public int getCursor()
  {
    return 800;
  }

  public void onMouseReleased(Point2D p, MouseEvent e, DObject source)
  {
    // The target string and context are passed through unchanged.
    UiUtils.openFromMouseWithContext(e, target, context);
  }

  public void onMouseDragged(Point2D p, MouseEvent e, DObject source)
  {
    //
    // Hovering operation
    //

    source.showStatus(toString());
    source.setOverlay(getHoverArea(source));
    source.setCursorOnCanvas(UiUtils.FINGER_CURSOR);
  }

  public void onSelect(DObject source)
  {
    source.showStatus("");
    source.setOverlay(null);
    source.setCursorOnCanvas((Cursor) null);
  }


  private DvgShape getHoverArea(DObject source)
  {
    if (hoverArea == null)
    {
      // Built once from the first source's local area and kept, so later calls reuse it whatever
      // source they pass.
      hoverArea = new DvgShape(source.buildLocalArea(), ShapeStyle.PALETTE_I_2);
    }

    return hoverArea;
  }
}
