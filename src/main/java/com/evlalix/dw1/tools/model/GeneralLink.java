/*
 * Diagram tool that runs one of a small set of actions, chosen by its id string, when the mouse is
 * released: it opens the hex converter window, or, if the context's device allows setup and grants
 * access, a setup dialog. While dragged it shows its label, a lazily built icon overlay and a
 * finger cursor; selection resets all three.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.ui.ClearDeviceDialog;
import com.evlalix.dw1.tools.ui.HexConverter;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class GeneralLink extends DiagramTool
{
  private String id;
  private String label;
  private DContext context;
  private DvgShape icon = null;

  public GeneralLink( String id, String label, DContext context )
  {
    this.id = id;
    this.label = label;
    this.context = context;
  }
  public String toString()
  {
    return label;
  }
  
  public void onMouseReleased(Point2D pos,MouseEvent evt,DObject currrent)
  {      
       // Ids are compared exactly; any id other than the two handled ones is only logged, with no
       // action.
       if( id.equals("HexConverter") )
       {
           HexConverter.showWindow();
       }
       else if( id.equals("SetupParameters") )
       {
           Device dev = context.getDevice();
           if(   dev.canSetup()  )
           {
               // The cast holds because MouseEvent extends ComponentEvent; the frame found is
               // passed to both the access check and the dialog.
               Frame frm = UiUtils.getFrameFromEvent( (ComponentEvent)evt );
               if( dev.checkAccess(frm) )
               {
                   new ClearDeviceDialog( frm, dev, false, true );
               }
           }
            
       }
       else
       {
          Toolbox.logFine("Unknown GeneralLink id : " + id );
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
      // The icon is built once, from the local area of the first object passed, and reused for
      // every later object.
      if( icon == null )
      {
          icon = new DvgShape( parent.buildLocalArea(), ShapeStyle.PALETTE_I_2 );
      }
      return icon;
  }
  
  public int getCursor() { return 600; }
  
}
