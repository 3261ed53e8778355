package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

/**
 * A tile that gets drawn on the panel.
 * 
 * <P>It also implements Transferable so a panel tile can be used to represent
 * itself as a Transferable.
 */
public abstract class PanelTile extends DiagramTool implements Transferable {
    // Internal panel tiles have at least these types
    public static final int TYPE_PARAMETER = 0;
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_CONTROL = 2;
    public static final int TYPE_NAV_LINK = 3;

    public DVGDocument drawContext = null;
    
    public UserData.PanelTileD tileData;
    public boolean highlighted = false;

    public static DataFlavor tileFlavor = new DataFlavor(PanelTile.class, null);

    static {
        tileFlavor.setHumanPresentableName(Toolbox.getString("PARAMETER_TILE_FLAVOR"));
    }

    protected static DataFlavor[] flavors = new DataFlavor[] {tileFlavor, DataFlavor.stringFlavor, DataFlavor.getTextPlainUnicodeFlavor()};

    // The colors we use to draw.
    public static final Color skyColor = new Color(0xBbFF);
    public static final Color lightGreyColor = new Color(0xE0E0E0);
    public static final Color amberColor = new Color(0xFFD000);
    public static final Color paleGreyColor = new Color(0xF0F0F0);
    public static final Color whiteSmokeColor = new Color(0xF8F8F8);
    public static final Color redColor = new Color(0xFF1010);
    public static final Color warningColor = new Color(0xFFD000);

    public static final TextStyle titleStyle =
            new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 20));

    public static final ShapeStyle backgroundStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, UiUtils.TRANSPARENT_WHITE, ShapeStyle.ZERO_WIDTH_STROKE);
    public static final ShapeStyle lightStyle = new ShapeStyle(lightGreyColor, lightGreyColor, ShapeStyle.ZERO_WIDTH_STROKE);
    public static final ShapeStyle amberStyle = new ShapeStyle(amberColor, amberColor, ShapeStyle.ZERO_WIDTH_STROKE);
    public static final ShapeStyle paleStyle = new ShapeStyle(paleGreyColor, paleGreyColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public static final ShapeStyle frameStyle = new ShapeStyle(whiteSmokeColor, whiteSmokeColor, ShapeStyle.ZERO_WIDTH_STROKE);

    // Border styles drawn around a highlighted tile.
    public static final ShapeStyle amberBorderStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, warningColor, ShapeStyle.SOLID_2);
    public static final ShapeStyle redBorderStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, redColor, ShapeStyle.DASH_3_6);

    // Outlines of the tile.
    public static final String HEADER_PATH = "M 5 30 L 187 30 L 187 10 Q 187 5 182 5 L 10 5 Q 5 5 5 10 Z";
    private static final String BODY_PATH = "M 5 30 L 5 230 Q 5 235 10 235 L 182 235 Q 187 235 187 230 L 187 30 Z";
    private static final String SHADOW_PATH = "S 2 2 188 236 14 14";
    
    public static final DvgShape clipShape = new DvgShape("R 5 5 182 230", ShapeStyle.WHITE_FILL_WHITE_PEN);
    public static final DvgShape headerShape = new DvgShape(HEADER_PATH, lightStyle);
    public static final DvgShape bodyShape = new DvgShape(BODY_PATH, paleStyle);

    public static final DvgShape headerHighlight = new DvgShape(HEADER_PATH, frameStyle);
    public static final DvgShape bodyHighlight = new DvgShape(BODY_PATH, frameStyle);

    // Drawn when the tile is highlighted.
    public static final DvgShape selectionShape = new DvgShape(SHADOW_PATH, amberBorderStyle);
    public static final DvgShape dragShape = new DvgShape(SHADOW_PATH, redBorderStyle);

    public static final Symbol highlightShapes = new Symbol.FixedSymbol(new DItem[] {headerHighlight, bodyHighlight});

    /**
     * Creates a tile for a given type.
     *
     * @param tileData the meta-data describing the tile.
     * @return the newly created panel tile.
     */
    public static PanelTile createTile(UserData.PanelTileD tileData) {
        switch (tileData.getType()) {
            case TYPE_PARAMETER:
                return PTParameter.createTile(tileData);
            case TYPE_DEVICE:
                return createDeviceTile(tileData);
            case TYPE_CONTROL:
                return PanelLinkTile.createTile(tileData);
            case TYPE_NAV_LINK:
                throw new RuntimeException("nav links not yet supported");
            default:
                throw new RuntimeException("invalid type encountered");
        }
    }

    /**
     * Returns whether a tile for a given type is supported by this tool.
     * 
     * @param tileData the meta-data describing the tile.
     * @return whether a corresponding tile is supported.
     */
    public static boolean isSupported(UserData.PanelTileD tileData) {
        switch (tileData.getType()) {
            case TYPE_PARAMETER:
                return PTParameter.isValidId(tileData.getRenderer());
            case TYPE_DEVICE:
                return false;
            case TYPE_CONTROL:
                return !PanelLinkTile.isExcludedRenderer(tileData.getRenderer());
            case TYPE_NAV_LINK:
                return false; // nav links are not yet supported
            default:
                throw new RuntimeException("invalid type encountered");
        }
    }

    private static PanelTile createDeviceTile(UserData.PanelTileD tileData) {
        tileData.getDevice();
        final int renderer = tileData.getRenderer();
        switch (renderer) {
            default:
                throw new RuntimeException("invalid device renderer encountered: " + tileData.getRenderer());
        }
    }

    /**
     * Creates a new instance.
     * 
     * @param tileData the data in the tile, or null for a new tile.
     */
    public PanelTile(UserData.PanelTileD tileData) {
        this.tileData = tileData;
    }

    /**
     * Returns the meta-data for this tile.
     */
    public UserData.PanelTileD getTileData() {
        return tileData;
    }

    public void onPopupTrigger(Point2D pt, MouseEvent ev) {
        if (Capabilities.canEditPanels()) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new DMenuItem.TileItem(this));
            populateMenu(menu, pt, ev);
            UiUtils.showPopupAtMouse(menu, ev);
        }
    }

    /**
     * Called to add per-tile menu items, if desired.
     * 
     * @param menu the menu to add to.
     * @param pt the point where the menu will appear.
     * @param ev the event which triggered us.
     */
    protected void populateMenu(JPopupMenu menu, Point2D pt, MouseEvent ev) {
        // do nothing.
    }

    /**
     * Stores this tile's data in the user data, saves it and notifies listeners.
     */
    public void commitTile() {
        try {
            UserData ud = tileData.getDevice().getUserData();
            ud.addPanelTile(tileData);
            ud.writeToDevice();
            ud.fireEvent(new DEvent(ud, 33));
        } catch (Exception ex) {
            Toolbox.showException(ex);
        }
    }

    public int getCursor() {
        return 1000;
    }

    /**
     * Creates the tool images for a tile, reflecting any new selection or
     * dragging state.
     */
    public Symbol createTool(DVGDocument drawContext) {
        this.drawContext = drawContext;

        ArrayList displayList = new ArrayList();
        if (highlighted) {
            displayList.add(selectionShape);
            displayList.add(dragShape);
        }

        addShapes(displayList, drawContext);
        return new Symbol(displayList);
    }

    /**
     * Does the real work of adding shapes to use to represent the tile.
     */
    protected abstract void addShapes(ArrayList displayList, DVGDocument drawContext);

    /**
     * Called when a tile's index changes.
     * 
     * @param index the new index value.
     */
    public void onIndexChanged(int index) throws Exception {
        // default is to do nothing.
    }

    public void onMouseDragged(Point2D pt, MouseEvent ev, DObject dobj) {
        if (Capabilities.canEditPanels()) {
            dobj.showStatus(getTooltip());
        }
        else {
            onSelect(dobj);
        }
    }

    /**
     * Returns the tooltip to show over this tile.
     */
    public String getTooltip() {
        return "";
    }

    public void onSelect(DObject dobj) {
        // clear the status text, overlay and cursor
        dobj.showStatus("");
        dobj.setOverlay(null);
        dobj.setCursorOnCanvas((Cursor) null);
    }

    public DiagramTool positionAt(double x, double y) {
        if (Capabilities.canEditPanels()) {
            return this;
        }
        else {
            return null;
        }
    }

    /**
     * Returns 2 when capabilities are available, otherwise 0.
     */
    public int getModifiers() {
        if (Capabilities.canEditPanels()) {
            return 2;
        }
        else {
            return 0;
        }
    }

    public Transferable createTransferable() {
        if (Capabilities.canEditPanels()) {
            return this;
        }
        else {
            return null;
        }
    }

    /**
     * Returns all the flavors we support for a transferable.
     */
    public final DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    /**
     * Returns whether or not a particular flavor is supported.
     */
    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor.equals(tileFlavor)) {
            return true;
        }
        else if (flavor.equals(DataFlavor.stringFlavor)) {
            return true;
        }
        else if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns the actual data carried by our transferable for a given flavor.
     * 
     * @throws UnsupportedFlavorException if the flavor is not supported.
     */
    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(tileFlavor)) {
            return this;
        }
        else if (flavor.equals(DataFlavor.stringFlavor)) {
            return toString();
        }
        else if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
            try {
                return new ByteArrayInputStream(toString().getBytes("Unicode"));
            } catch (Exception ex) {
                Toolbox.logException(ex);
                throw new UnsupportedFlavorException(flavor);
            }
        }
        else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
