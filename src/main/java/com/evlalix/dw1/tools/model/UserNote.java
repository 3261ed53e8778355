/*
 * Handles pointer interaction for a user note on a diagram. While dragging, it shows an overlay
 * with a rounded outline and a small menu icon at the lower-right corner, plus a status text and a
 * cursor chosen by whether the pointer is over that icon. Releasing over the icon opens an edit
 * and delete menu. moveTo stores a new position through UserData, which returns a replacement note
 * holder, and then fires a change event. Region detection reads the icon shape kept from the last
 * overlay built.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

public class UserNote extends DiagramTool {

    private DVGDocument canvas;
    private UserData data;
    /**
     * Each successful move replaces this with the holder that moveNote returns.
     */
    private UserData.FontHolder note;

    /**
     * Holds the menu icon from the last overlay. It is null until buildFigure first runs, so
     * earlier events always fall in the body region.
     */
    private DvgShape hoverArea = null;

    private static final int REGION_BODY = 1;
    private static final int REGION_MENU = 2;

    private static final int OUTLINE_PADDING = 4;

    private static final int CORNER_RADIUS = 7;

    private static final int ICON_OFFSET_X = -15;

    private static final int ICON_OFFSET_Y = -15;

    public UserNote(DVGDocument canvas, UserData data, UserData.FontHolder note) {
        this.canvas = canvas;
        this.data = data;
        this.note = note;
    }

    public Device getDevice() {
        return data.getDevice();
    }

    public String toString() {
        return note.getName();
    }

    /**
     * getRegion runs before buildFigure, so the region is judged against the icon from the
     * previous event. The new overlay then colours the icon to match that region.
     */
    public void onMouseDragged(Point2D pos, MouseEvent e, DObject target) {
        int region = getRegion(pos, target);
        target.showStatus(getHoverString(region));
        target.setOverlay(buildFigure(region, target));
        target.setCursorOnCanvas(getHoverCursor(region));
    }

    public void onSelect(DObject target) {
        target.showStatus("");
        target.setCursorOnCanvas((Cursor) null);
        target.setOverlay(null);
    }

    /**
     * Only a release over the menu icon does anything; a release over the body is accepted without
     * action.
     */
    public void onMouseReleased(Point2D pos, MouseEvent e, DObject target) {
        int region = getRegion(pos, target);
        switch (region) {
            case REGION_BODY:
                break;
            case REGION_MENU:
                onPopupTrigger(pos, e);
                break;
            default:
                throw new RuntimeException("invalid region in UserNote.mouseClicked()");
        }
    }

    public void onPopupTrigger(Point2D pos, MouseEvent e) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(new DMenuItem.EditNoteItem(e.getComponent(), data, note));
        menu.add(new DMenuItem.DeleteNoteItem(data, note));
        UiUtils.showPopupAtMouse(menu, e);
    }

    public Symbol createTool(DVGDocument canvas) {
        TextStyle s = new TextStyle(note.getColor().color, note.getFont());
        DString str = new DString((float) 0, (float) 0, s, 0, note.getName());
        return new Symbol(str);
    }

    public int getEventType() {
        return 200;
    }

    /**
     * Returns REGION_MENU only when an earlier overlay exists and pos is not null and lies inside
     * its icon shape.
     */
    public int getRegion(Point2D pos, DObject target) {
        int region = REGION_BODY;
        if (hoverArea != null) {
            if (pos != null && hoverArea.getShape().contains(pos)) {
                region = REGION_MENU;
            }
        }
        return region;
    }

    /**
     * The bounds are rounded out to whole pixels and grown by OUTLINE_PADDING on each side, and
     * the icon sits 15 units in from the grown lower-right corner. For example, bounds at x 100, y
     * 50, sized 60 by 20, grow to 96, 46, 68 by 28, which puts the icon at (149, 59).
     */
    private DItem buildFigure(int region, DObject target) {
        ArrayList figures = new ArrayList();
        Rectangle rect = target.getBounds2().getBounds();
        rect.grow(OUTLINE_PADDING, OUTLINE_PADDING);
        figures.add(new DvgShape(new RoundRectangle2D.Float(rect.x, rect.y, rect.width, rect.height,
            CORNER_RADIUS, CORNER_RADIUS), ShapeStyle.PALETTE_FOR_IF));
        double menuIconX = rect.x + rect.width + ICON_OFFSET_X;
        double menuIconY = rect.y + rect.height + ICON_OFFSET_Y;
        hoverArea =
            new DvgShape("O 0 0 10", region == REGION_MENU ? ShapeStyle.PALETTE_Z
                : ShapeStyle.PALETTE_Y, menuIconX, menuIconY);
        figures.add(hoverArea);
        figures.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z", ShapeStyle.PALETTE_P, menuIconX,
            menuIconY));
        Symbol s = new Symbol(figures);
        return new DObject(0.0, 0.0, s, DRule.IDENTITY);
    }

    private Cursor getHoverCursor(int region) {
        switch (region) {
            case REGION_BODY:
                return UiUtils.FINGER_CURSOR;
            case REGION_MENU:
                return UiUtils.MENU_CURSOR;
            default:
                throw new RuntimeException("invalid region in UserNote.getHoverCursor()");
        }
    }

    private String getHoverString(int region) {
        switch (region) {
            case REGION_BODY:
                return note.getName();
            case REGION_MENU:
                return Toolbox.getString("LABEL_MENU");
            default:
                throw new RuntimeException("invalid region in UserNote.getHoverString()");
        }
    }

    public DiagramTool positionAt(double x, double y) {
        return this;
    }

    public int getModifiers() {
        return getDevice().isReadOnly() ? 0 : 2;
    }

    public Transferable createTransferable() {
        return new StringSelection(note.getName());
    }

    /**
     * With shift held, both coordinates snap to UserData's grid before the comparison. A move that
     * lands back on the current point, including its modifiers, changes nothing and fires no
     * event.
     */
    public void moveTo(double x, double y, int modifiers, boolean shift) {
        if (shift) {
            x = data.snapToGrid(x);
            y = data.snapToGrid(y);
        }
        UserData.UserGraphicPoint p1 = note.getLocation();
        UserData.UserGraphicPoint p2 = new UserData.UserGraphicPoint(x, y, modifiers);
        if (!p2.equals(p1)) {
            note = data.moveNote(note, p2);
            data.fireEvent(new DEvent(this, 8));
        }
    }
}
