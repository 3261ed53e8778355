/*
 * Base for interactive diagram tools: every mouse, selection and drag-and-drop callback does
 * nothing here, and every factory or query returns null, false, zero or the default cursor, so a
 * subclass overrides only the events it handles.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.ui.ParameterPanel;
import com.evlalix.dw1.tools.ui.PopupPanel;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public abstract class DiagramTool {
	
	public void reset() {};
	public String describe() {
		return toString();
	};

	/**
	 * Returns null here, so callers get no symbol unless a subclass overrides this.
	 */
	public Symbol createTool(DVGDocument parent) {

		return null;
	}
	public ParameterPanel createEditor(final DVGDocument parent, PopupPanel popup) {
		return null;
	};
	public ParameterPanel createView(final DVGDocument parent, PopupPanel popup) {
		return null;
	};
	public void onDragStart() {};
	public void attach(ParentProvider parentprovider) {};
	public void onMousePressed(Point2D p, MouseEvent e, DObject active) {};
	public void onMouseReleased(Point2D p, MouseEvent e, DObject active) {};
	public void onPopupTrigger(Point2D p, MouseEvent e) {};
	/**
	 * Returns an AWT predefined cursor type code rather than a Cursor object.
	 */
	public int getCursor() {
		return Cursor.DEFAULT_CURSOR;
	}
	public void onMouseDragged(Point2D p, MouseEvent e, DObject active) {};
	public void onSelect(DObject active) {};
	
	/**
	 * Default returns null rather than a repositioned tool; scaleAt does the same.
	 */
	public DiagramTool positionAt(double x,double y) {
		return null;
	};
	public int getModifiers() {
		return 0;
	}
	public Transferable createTransferable() {
		return null;
	}
	public void onDragSourceDrag(DragSourceDragEvent dge, DObject active) {};
	public void onDragSourceEvent(DragSourceEvent dgevt, DObject active) {};
	public void onDragSourceDrop(DragSourceDropEvent event, DObject active) {};
	public DiagramTool scaleAt(double sx, double sy) {
		return null;
	}
	/**
	 * Both drop-target hooks return false in the base class; only subclasses can report true.
	 */
	public boolean onDropTargetDrag(double dx, double dy, DropTargetDragEvent dtde, DObject active) {
		return false;
	}
	public void onDropTargetExit(DropTargetEvent evt, DObject active) {};
	public boolean onDropTargetDrop(double dx, double dy, DropTargetDropEvent evt) {
		return false;
	}
	/**
	 * Zero equals DnDConstants.ACTION_NONE in java.awt.dnd.
	 */
	public int getDropAction() {
		return 0;
	}
}
