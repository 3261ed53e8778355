/*
 * Diagram tool that opens a manual page for its target when the mouse is released, reporting any
 * failure through the toolbox's exception display instead of letting it escape the mouse handler.
 * While dragged it shows its label, a lazily built icon overlay and a finger cursor; selection
 * resets all three.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class UrlLink extends DiagramTool
{
  private String target;
  private String label;
  private DvgShape icon = null;

  public UrlLink( String target, String label )
  {
    this.target = target;
    this.label = label;
  }
  public String toString()
  {
    return label;
  }

  public void onMouseReleased(Point2D pos,MouseEvent evt,DObject currrent)
  {
    try
    {
      Toolbox.showManualPage( this.target );
    }
    catch(Exception ex)
    {
      Toolbox.showException(ex);
    }
  }

  public void onMouseDragged(Point2D pos,MouseEvent evt,DObject currrent)
  {
    currrent.showStatus(toString());
    currrent.setOverlay( getIcon(currrent) );
    currrent.setCursorOnCanvas(UiUtils.FINGER_CURSOR);
  }

  public void onSelect(DObject currrent)
  {
    currrent.showStatus("");
    currrent.setOverlay(null);
    currrent.setCursorOnCanvas((Cursor)null);
  }

  private DvgShape getIcon( DObject parent )
  {
      // Built once from the first object's local area and shared by every later object.
      if( icon == null )
      {
          icon = new DvgShape( parent.buildLocalArea(), ShapeStyle.PALETTE_I_2 );
      }
      return icon;
  }

  public int getCursor() { return 700; }

}
