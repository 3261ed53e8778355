package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DPanel;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.PanelRegistry;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * The link and graphic tiles of the operator panel (tile type 2). A link tile
 * takes the operator to another page (the tile's id); a graphic tile shows
 * something on its own page (the date and time). This class is the page link
 * tile itself and keeps the list of link and graphic renderers, the twin of
 * PTParameter's list of parameter renderers.
 */
public class PanelLinkTile extends PanelTile {
    /** renderer ids (stored in the user data, 0-255) */
    public static final int RENDERER_PAGE_LINK = 0;
    public static final int RENDERER_DATE_AND_TIME = 1;

    public static final Color linkColor = new Color(0x3060A0);
    public static final ShapeStyle arrowStyle = new ShapeStyle(linkColor, linkColor, ShapeStyle.SOLID_2);
    private static final String ARROW_PATH =
        "M 56 120 L 106 120 L 106 95 L 146 135 L 106 175 L 106 150 L 56 150 Z";
    public static final DvgShape clickArea = new DvgShape(ARROW_PATH, arrowStyle);
    public static final DvgShape selectAction = new DvgShape(ARROW_PATH, backgroundStyle);

    /** the renderer categories */
    public static final LinkCategory LINKS = new LinkCategory("LINK_CATEGORY_LINKS", false);
    public static final LinkCategory GRAPHICS = new LinkCategory("LINK_CATEGORY_GRAPHICS", true);
    private static final LinkCategory[] categories = new LinkCategory[] {LINKS, GRAPHICS};

    /** the renderers, by category */
    private static final LinkEntry[] renderers = new LinkEntry[] {
        new LinkEntry(RENDERER_PAGE_LINK, LINKS),
        new LinkEntry(RENDERER_DATE_AND_TIME, GRAPHICS),
    };

    /** the page a preview tile (without tile data) links to */
    private final int previewPage;

    public PanelLinkTile(UserData.PanelTileD tileData) {
        super(tileData);
        this.previewPage = tileData == null ? 0 : tileData.getId();
    }

    /** A preview tile linking to the given page. */
    public PanelLinkTile(int page) {
        super(null);
        this.previewPage = page;
    }

    public String toString() {
        return "Page link panel tile to " + getTargetPage();
    }

    /** The page this tile takes the operator to. */
    public int getTargetPage() {
        return tileData == null ? previewPage : tileData.getId();
    }

    /** The label of the target page: its stored name, or "Page n". */
    public String getLabel() {
        int page = getTargetPage();
        if (tileData != null) {
            Device device = tileData.getDevice();
            Firmware firmware = device == null ? null : device.getFirmware();
            if (firmware != null) {
                return PanelRegistry.getLinkLabel(page, firmware.getDescription());
            }
        }
        return PanelRegistry.getPageTitle(page);
    }

    public String getTooltip() {
        return getRendererName(RENDERER_PAGE_LINK) + ": " + getLabel();
    }

    protected void addShapes(ArrayList shapeList, DVGDocument context) {
        shapeList.add(headerShape);
        shapeList.add(bodyShape);
        shapeList.add(new DString(context, 96.0f, 25.0f, 160.0f, titleStyle, 1, getLabel()));
        shapeList.add(clickArea);
    }

    public void onMouseDragged(Point2D p, MouseEvent e, DObject parentTool) {
        if (clickArea.getBounds2().contains(p)) {
            parentTool.setOverlay(selectAction);
            parentTool.setCursorOnCanvas(UiUtils.FINGER_CURSOR);
        } else {
            super.onMouseDragged(p, e, parentTool);
        }
    }

    /** A click on the arrow shows the target page. */
    public void onMouseReleased(Point2D p, MouseEvent e, DObject parentTool) {
        if (clickArea.getBounds2().contains(p)) {
            DVGDocument parent = parentTool.getParent();
            if (parent instanceof DPanel) {
                ((DPanel) parent).setIndex(getTargetPage());
            }
        }
    }

    // ------------------------------------------------------------- renderers

    /** Creates the tile of the tile data's renderer, or null if the renderer is unknown. */
    public static PanelTile createTile(UserData.PanelTileD tileData) {
        switch (tileData.getRenderer()) {
            case RENDERER_PAGE_LINK:
                return new PanelLinkTile(tileData);
            case RENDERER_DATE_AND_TIME:
                return new PTDateAndTime(tileData);
            default:
                Toolbox.logInfo("invalid link renderer encountered: " + tileData.getRenderer());
                return null;
        }
    }

    /** Whether the renderer id is not one this tool can draw. */
    public static boolean isExcludedRenderer(int id) {
        return findEntry(id) == null;
    }

    /** The display name of a renderer. */
    public static String getRendererName(int id) {
        return Toolbox.getString("LINK_TILE_NAME_" + id);
    }

    private static LinkEntry findEntry(int id) {
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i].getRendererId() == id) {
                return renderers[i];
            }
        }
        return null;
    }

    /** The categories for the link dialog (graphicMode) or the graphic dialog. */
    public static Object[] getCategories(boolean graphicMode) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].graphic == graphicMode) {
                list.add(categories[i]);
            }
        }
        return list.toArray();
    }

    /** The renderers of a category that fit the mode; all of the mode when the category is null. */
    public static ListModel createListModel(Device device, boolean graphicMode, LinkCategory category) {
        DefaultListModel list = new DefaultListModel();
        for (int i = 0; i < renderers.length; i++) {
            LinkEntry entry = renderers[i];
            if (entry.category.graphic == graphicMode && (category == null || entry.category == category)) {
                list.addElement(entry);
            }
        }
        return list;
    }

    /** A group of link renderers shown in the dialog's combo box. */
    public static class LinkCategory {
        private final String key;
        public final boolean graphic;

        private LinkCategory(String key, boolean graphic) {
            this.key = key;
            this.graphic = graphic;
        }

        public String toString() {
            return Toolbox.getString(key);
        }
    }

    /** One link or graphic renderer. */
    public static class LinkEntry {
        private final int id;
        public final LinkCategory category;

        private LinkEntry(int id, LinkCategory category) {
            this.id = id;
            this.category = category;
        }

        public int getRendererId() {
            return id;
        }

        /** The HTML description shown in the dialog. */
        public String getDescription() {
            return Toolbox.getString("LINK_TILE_DESC_" + id);
        }

        /** A preview tile of this renderer linking to (or shown on) the given page. */
        public PanelTile createTile(int page) {
            switch (id) {
                case RENDERER_PAGE_LINK:
                    return new PanelLinkTile(page);
                case RENDERER_DATE_AND_TIME:
                    return new PTDateAndTime(null);
                default:
                    return null;
            }
        }

        public String toString() {
            return getRendererName(id);
        }
    }
}
