/*
 * Provides a transparent panel with no layout manager that hosts one KeyModifiers.SelectionPart at
 * a time, together with the DiagramTool it belongs to. showPart adds the part and shows the panel.
 * Any mouse press that reaches the panel calls hidePart, which releases and removes the part and
 * calls onDragStart on the tool. hidePart then clears both references, hides the panel and returns
 * focus to the active frame's focus component.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.diagram.DiagramTool;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/**
 * PopupPanel is a transparent panel that hosts a popup part; pressing the
 * background closes it.
 */
public class PopupPanel extends JPanel
   implements MouseListener
{
   private KeyModifiers owner;
   private KeyModifiers.SelectionPart currentPart = null;
   private DiagramTool currentItem = null;
   
   public PopupPanel(KeyModifiers owner)
      throws Exception
   {
      this.owner = owner;
      
      addMouseListener(this);
      
      // With no layout manager, the part keeps whatever bounds it already has when it is added.
      setLayout(null);
      setOpaque(false);
   }
   
   public void showPart(KeyModifiers.SelectionPart part, DiagramTool item)
   {
      currentPart = part;
      currentItem = item;
      
      // A null part is allowed; the panel is still shown, but it hosts nothing.
      if (currentPart != null)
      {
         add(currentPart);
      }
      
      // show this panel
      setWaiting(false);
      setVisible(true);
   }
   
   public void hidePart()
   {
      setWaiting(true);
      
      // The item is used only when a part was shown, so any call that passes a non-null part must
      // also pass a non-null item.
      if (currentPart != null)
      {
         currentPart.release();
         remove(currentPart);
         
         currentItem.onDragStart();
      }
      
      currentItem = null;
      currentPart = null;
      
      setWaiting(false);
      setVisible(false);
      
      FrameManager fm = FrameManager.getInstance();
      // Requires FrameManager to have an active frame with a focus component.
      fm.getActiveFrame().getFocusComponent().requestFocus();
   }
   
   public void setWaiting(boolean waiting)
   {
      if (waiting)
      {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      else
      {
         setCursor(Cursor.getDefaultCursor());
      }
   }
   
   public void mouseEntered(MouseEvent event)
   {
   }
   
   public void mouseExited(MouseEvent event)
   {
   }
   
   public void mouseClicked(MouseEvent event)
   {
   }
   
   /**
    * Presses on the panel's background reach this listener and close the part.
    */
   public void mousePressed(MouseEvent event)
   {
      // clicking the background cancels the part
      hidePart();
   }
   
   public void mouseReleased(MouseEvent event)
   {
   }
}
