/*
 * Diagram tool holding a fixed number whose label comes from an attached parent provider; it
 * relays events to its listeners through its own dispatcher.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.ParentProvider;

/**
 * A diagram item with a number assigned.
 */
public class NumberedItem extends DiagramTool implements DEvent.EventListener
{
  private int number;
  private ParentProvider content = null;
  
  private DEvent.EventDispatcher notifier = new DEvent.EventDispatcher(this);
  
  public NumberedItem(int number)
  {
    this.number = number;
  }
  
  public String toString()
  {
    // With nothing attached the label is the number plus a question mark, e.g. 3 gives "3?".
    if(content == null)
      return number+"?";
    else
      return content.getLabel(number);
  }
  
  public void fireUpdate()
  {
    
  }
  
  public void attach(ParentProvider parent)
  {
    // Moves the listener role from the old content to the new one, so only the current provider
    // gets events, then fires a type 24 event so it sees the attach.
    if(content instanceof DEvent.EventListener2)
      removeListener((DEvent.EventListener2)content);
    this.content = parent;
    if(parent instanceof DEvent.EventListener2)
      addListener((DEvent.EventListener2)parent);
    fireEvent(new DEvent(this, 24));
  }

  public boolean addListener(DEvent.EventListener2 listener)
  {
    return notifier.addListener(listener);
  }
  public boolean removeListener(DEvent.EventListener2 listener)
  {
    return notifier.removeListener(listener);
  }
  
  public void fireEvent(DEvent event)
  {
    notifier.fireEvent(event);
  }
  
}
