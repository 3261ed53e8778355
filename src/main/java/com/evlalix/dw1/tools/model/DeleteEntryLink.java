/*
 * Diagram tool that deletes one fixed entry from its owning user diagram when the mouse is
 * released over it. While dragged over an object it shows its localized label in the status line
 * with a small rectangle overlay, and selection clears both again.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.UserDiagram;

public class DeleteEntryLink extends DiagramTool
{
  private UserDiagram owner;
  private UserDiagram.DUserEntry entry;

  public DeleteEntryLink(UserDiagram.DUserEntry e,UserDiagram owner)
  {
    this.owner = owner;
    this.entry = e;
  }
  public String toString()
  {
    return Toolbox.getString("LABEL_DELETE_ENTRY");
  }
  public Symbol createTool(DVGDocument doc)
  {
    return Symbol.DRYER_SYMBOL;
  }
  
  public void onMouseReleased(java.awt.geom.Point2D pos,java.awt.event.MouseEvent evt,DObject currrent)
  {
    // Removes the entry given at construction, whatever the release position or the object under
    // it.
    owner.removeEntry(entry);  
  }
  
  public void onMouseDragged(java.awt.geom.Point2D pos,java.awt.event.MouseEvent evt,DObject currrent)
  {
    currrent.showStatus(toString());
    currrent.setOverlay(DvgShape.smallRectPath);
  }
  
  public void onSelect(DObject currrent)
  {
    currrent.showStatus("");
    currrent.setOverlay(null);  
  }
  
  public int getCursor() { return 900; }  
}
