package com.evlalix.dw1.tools.diagram;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

// Node with an optional id; registers itself with the document when one is given.
public abstract class Node2 extends DiagramNode
{
  private String id;
  protected Set children = new HashSet();

  public Node2(Element element, DVGDocument doc)
  {
    super(element, doc);

    if (element != null)
    {
      id = getAttr("id");
    }
    if (doc != null)
    {
      // Registration happens even when id stayed null.
      doc.putSymbol(id, this);
    }
  }

  public String getId()
  {
    // Nodes without an id, such as the built-in style constants, report their hash in hex instead.
    return (id == null) ? Integer.toHexString(hashCode()) : id;
  }

  void addChild(DiagramNode node)
  {
    children.add(node);
  }

  void removeChild(DiagramNode node)
  {
    children.remove(node);
  }

}
