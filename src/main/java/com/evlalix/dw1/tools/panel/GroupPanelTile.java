/*
 * A panel tile that stands for a named group: it draws the inherited header and body shapes, the
 * group name as a title, a small icon and a clickable icon area. Dragging over the icon area shows
 * a highlight overlay and a finger cursor, and releasing over it asks the enclosing DPanel to
 * select the page with the group's name. Popup, positioning, modifiers and drag-and-drop transfer
 * do nothing or return null or 0.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

	/**
	Representation of a page group on a panel.
	*/
	public class GroupPanelTile extends PanelTile {
		
		/**
		 * Used both as the drawn title text and as the page name passed to selectPageName on
		 * release.
		 */
		private String groupName;
		
		private static final String smallIconPathData = 
			"R 70 170 52 3.8 R 50 110 92 2";
		
		public static final String groupIconPath = 
			"M 70 170 L 122 170 L 112 110 L 142 110 L 96 85 L 50 110 L 80 110 Z";
		
		public static final Color darkColor = new Color(0x306030);
		public static final Color lightColor = new Color(0xD8E8D8);
		
		public static final ShapeStyle tileStyle = new ShapeStyle(lightColor, darkColor, 
			ShapeStyle.SOLID_4);

		private static final DvgShape smallIconShape = new DvgShape(
			smallIconPathData, tileStyle);
		/**
		 * Static, so every group tile shares one instance; it is drawn as part of the tile and its
		 * bounds serve as the hit area for drag and release.
		 */
		public static final DvgShape clickArea = new DvgShape(
			groupIconPath, tileStyle);
		/**
		 * Same outline as clickArea but with the inherited backgroundStyle; set as the overlay
		 * while the pointer is dragged over the icon.
		 */
		public static final DvgShape selectAction = new DvgShape(
			groupIconPath, backgroundStyle);
				
		public GroupPanelTile(String groupName) {
			super(null);
			this.groupName = groupName;
		}
		
		public String toString() {
			return "Group panel tile " + groupName;
		}
		
		public void onPopupTrigger(Point2D startPoint, MouseEvent e) {
			// do nothing
		}
		
		public DiagramTool positionAt(double x, double y) {
			return null; // not implemented
		}
		
		public int getModifiers() {
			return 0;
		}

		public Transferable createTransferable() {
			return null; // not valid
		}

		/**
		 * Adds header, body, title, small icon and then clickArea in that fixed order; the title
		 * is a new DString built from the fixed numbers 96, 25 and 160 with the inherited
		 * titleStyle.
		 */
		protected void addShapes(ArrayList shapeList, DVGDocument context) {
			shapeList.add(headerShape);
			shapeList.add(bodyShape);
			shapeList.add(new DString(context, 96.0f, 25.0f, 160.0f,
				titleStyle, 1, groupName));
			shapeList.add(smallIconShape);
			shapeList.add(clickArea);
		}

		public void onMouseDragged(Point2D p, MouseEvent e, DObject parentTool) {
			// The hit test uses the bounding box from getBounds2, so points inside that box but
			// outside the icon outline still count; any other point falls back to the superclass
			// drag handling.
			if (clickArea.getBounds2().contains(p)) {
				parentTool.setOverlay(selectAction);
				parentTool.setCursorOnCanvas(UiUtils.FINGER_CURSOR);
			} else {
				super.onMouseDragged(p, e, parentTool);
			}
		}

		public void onMouseReleased(Point2D p, MouseEvent e, DObject parentTool) {
			// A release outside the icon area does nothing, and there is no call to the superclass
			// here.
			if (clickArea.getBounds2().contains(p)) {
				DVGDocument parent = parentTool.getParent();
				// Selection happens only when the tool's parent document is a DPanel; any other
				// parent ignores the click.
				if (parent instanceof DPanel) {
					((DPanel) parent).selectPageName(groupName);
				}
			}
		}
		
		
	}
