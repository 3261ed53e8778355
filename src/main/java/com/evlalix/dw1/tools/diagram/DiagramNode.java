/*
 * Base for diagram elements that wrap an optional DOM node and keep a reference to the owning
 * DVGDocument; attribute lookups and text dumps fall back to defaults when no node is held.
 */
package com.evlalix.dw1.tools.diagram;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class DiagramNode {
	
	Node node;
	protected DVGDocument parent;
	
	public DiagramNode(Node node, DVGDocument doc) {
		this.node = node;
		this.parent = doc;
	}
	
	public String toString() {
		if (node == null) {
			return Integer.toHexString(hashCode());
		} else {
			return node.getNodeName();
		}
	}
	
	public Node getNode() {
		return node;
	}
	
	boolean hasAttr(String attr) {
		if (node != null) {
			// Assumes the node is an Element; any other node type throws ClassCastException.
			return ((Element)node).hasAttribute(attr);
		} 
		return false;
	}

	String getAttr(String attr) {
		if (node != null) {
			// Per DOM, a missing attribute yields an empty string; null comes only when no node is
			// held.
			return ((Element)node).getAttribute(attr);
		}
		return null;
	}

	void clearParent() {
		parent = null;
	}
	
	public DVGDocument getParent() {
		return parent;
	}
	public void setParent(DVGDocument doc) {
		parent = doc;
	}

	public void attachProvider(ParentProvider pp) {
	}
	
	public String dump() {
		StringBuffer sb = new StringBuffer();
		appendTo(sb,0);
		return sb.toString();
	}

	public void appendTo(StringBuffer sb, int indent) {
		for (int i=0; i<indent; i++) {
			sb.append("\t");
		}
		sb.append(toString());
		sb.append("\n");
	}

	public DiagramNode resolve(DVGDocument doc, DContext context) throws Exception {
		return this;
	}

	public void setSelected2(DItem item, boolean selected) {
	}
}
