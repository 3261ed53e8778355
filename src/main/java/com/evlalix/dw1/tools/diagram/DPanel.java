/*
 * Shows operator-panel tiles as a diagram on a 16 by 16 grid of cells, either as a group page with
 * one tile per page name or as one numbered level of one page name. rebuildPages reads the visible
 * tiles from PanelRegistry into the tiles and linked arrays and the sorted pageNames set, and
 * rebuildTiles then turns that state into DObjects under a new rootSymbol. setIndex and the event
 * handlers run these two steps in that order and then repaint. Drag callbacks track the drop cell
 * and pointer position, and a drop either moves a tile through its UserData or opens a dialog for
 * a dropped Parameter. When editing is allowed, a side LevelPane lists the levels of the current
 * page name.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.Firmware;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.PanelRegistry;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.panel.GroupPanelTile;
import com.evlalix.dw1.tools.panel.ParameterRendererDialog;
import com.evlalix.dw1.tools.panel.PanelTile;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.NavigationBar;
import com.evlalix.dw1.tools.ui.PasswordDialog;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

/**
 * Listens to panel-registry and capability events through handleEvent, and to its own menu through
 * menuSelected, which refills the menu each time it opens.
 */
public class DPanel extends DVGDocument implements DEvent.EventListener2, MenuListener {
    private static final boolean DEBUG = false;

    /**
     * currentPage holds GROUP_PAGE for the list of page names, FIRST_PAGE for level 0, or a higher
     * level number chosen through a LevelRow, selectPage or setExtras.
     */
    private static final int GROUP_PAGE = -1;
    private static final int FIRST_PAGE = 0;
    // Upper-left tile coordinates.
    public static final double GROUP_X0 = -1536.0;
    /**
     * Both origins are minus eight cells, so the grid spans x from -1536 to 1536 and y from -1920
     * to 1920; cell (c, r) has its top-left corner at (GROUP_X0 + c * TILE_WIDTH, GROUP_Y0 + r *
     * TILE_HEIGHT).
     */
    public static final double GROUP_Y0 = -1920.0;
    public static final double TILE_WIDTH = 192.0;
    public static final double TILE_HEIGHT = 240.0;
    /**
     * Group tiles wrap after this many per row: with six page names, four sit on row 0 and the
     * fifth and sixth at columns 0 and 1 of row 1.
     */
    private static final int GROUP_COLUMNS = 4;

    private int currentPage;
    /**
     * Firmware descriptions of all visible tiles plus, when editing is allowed, of unlocked
     * clock-bearing devices; a TreeSet, so the names come out sorted and without duplicates.
     */
    private TreeSet pageNames = new TreeSet();
    /**
     * Name whose levels are shown; null on the group page, and rebuildPages replaces a null or
     * vanished name with the first one in pageNames.
     */
    private String pageName = null;

    /**
     * Cell under the pointer during a drag, or -1 in both when there is none; rebuildTiles only
     * draws the cell outline and the dragged tile while dropCol is not -1.
     */
    private int dropCol = -1;
    private int dropRow = -1;
    /**
     * Set when a drag moves over the panel with editing allowed and cleared when the drag ends;
     * while true, rebuildTiles draws the grid lines.
     */
    private boolean canAddTile = false;

    // Mouse position during drag, as adjusted by DynamicsManager.
    private double dragX = 0;
    private double dragY = 0;

    /**
     * Side list of levels; null whenever the capabilities do not allow panel editing, so every use
     * checks it first.
     */
    private LevelPane canvasPane = null;

    private JMenu menu = null;

    private static final int GRID_COLS = 16;
    private static final int GRID_ROWS = 16;

    // Tiles of the current page, indexed by column and row.
    private UserData.PanelTileD[][] tiles = new UserData.PanelTileD[GRID_COLS][GRID_ROWS];
    /**
     * True for a cell that more than one shown tile claims; only the first claimant is kept in
     * tiles, and it is drawn highlighted.
     */
    private boolean[][] linked = new boolean[GRID_COLS][GRID_ROWS];

    // Largest column and row in use.
    private int maxX = 0;
    /**
     * Upper bounds for the cell scan in rebuildTiles; they start at 0, so cell (0, 0) is always
     * visited.
     */
    private int maxY = 0;

    private static final int MENU_GAP = 64;
    private static final Dimension MIN_PANE_SIZE = new Dimension(100, 200);
    private static final Dimension PREF_LIST_SIZE = new Dimension(200, 200);
    private static final Insets PANE_INSETS = new Insets(2, 5, 2, 5);
    // Row height used for scrolling the level list.
    private static final int ROW_HEIGHT = 25;

    private static LineBorder tileBorder = new LineBorder(UiUtils.WHITE_DEFAULT, 1);

    public static final Color selectionColor = new Color(0x80C8FF);
    public static final ShapeStyle defaultTileLook = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, selectionColor, ShapeStyle.SOLID_1_SCREEN);

    /**
     * Outline of the whole 3072 by 3840 grid plus a line every 240 units down and every 192 units
     * across, matching TILE_HEIGHT and TILE_WIDTH; placed at (GROUP_X0, GROUP_Y0), its lines fall
     * on the cell borders.
     */
    private static final String GRID_LINES_PATH = "M 0 0 L 3072 0 L 3072 3840 L 0 3840 L 0 0 "
                                                + "M 0 240 L 3072 240 M 0 480 L 3072 480 M 0 720 L 3072 720 M 0 960 L 3072 960 "
                                                + "M 0 1200 L 3072 1200 M 0 1440 L 3072 1440 M 0 1680 L 3072 1680 M 0 1920 L 3072 1920 M 0 2160 L 3072 2160 "
                                                + "M 0 2400 L 3072 2400 M 0 2640 L 3072 2640 M 0 2880 L 3072 2880 M 0 3120 L 3072 3120 M 0 3360 L 3072 3360 M 0 3600 L 3072 3600 "
                                                + "M 192 0 L 192 3840 M 384 0 L 384 3840 M 576 0 L 576 3840 M 768 0 L 768 3840 M 960 0 L 960 3840 M 1152 0 L 1152 3840 "
                                                + "M 1344 0 L 1344 3840 M 1536 0 L 1536 3840 M 1728 0 L 1728 3840 M 1920 0 L 1920 3840 M 2112 0 L 2112 3840 M 2304 0 L 2304 3840 "
                                                + "M 2496 0 L 2496 3840 M 2688 0 L 2688 3840 M 2880 0 L 2880 3840 ";
    public static final DvgShape gridPath = new DvgShape(GRID_LINES_PATH, defaultTileLook);
    /**
     * Fixed symbol wrapping the grid path, added by rebuildTiles while canAddTile is set.
     */
    public static final Symbol groupTile = new Symbol.FixedSymbol(gridPath);

    /**
     * Listeners are registered before the first build, and rebuildPages must fill pageNames before
     * the start page is chosen. currentPage is still 0 at that first build, so a page name is
     * auto-selected; with more than one name the panel then opens on the group page. Without the
     * operator panel capability construction fails with an exception.
     */
    DPanel(Document doc, URL url, DvgPanel panel) throws Exception {
        super(doc, null, url, panel);
        if (!Capabilities.hasOperatorPanel())
            throw new Exception("No operator panel capability!");
        PanelRegistry.addListener(this);
        Capabilities.addListener(this);
        if (Capabilities.canEditPanels())
            canvasPane = new LevelPane(this);
        createMenu();
        rebuildPages();
        if (pageNames.size() > 1)
            setIndex(GROUP_PAGE);
        else
            setIndex(0);
        if (DEBUG) System.out.println(this + " instantiated");
    }

    /**
     * Undoes the constructor's registrations; refreshList also takes the level list off
     * PanelRegistry, so no listener from this panel stays registered after detaching.
     */
    public void clearParent() {
        super.clearParent();
        if (canvasPane != null)
            canvasPane.refreshList();
        PanelRegistry.removeListener(this);
        Capabilities.removeListener(this);
        if (DEBUG) System.out.println(this + " disposed");
    }

    public boolean isResizable() {
        return true;
    }

    /**
     * Answers with the same state that drives the go-up menu item and the title update.
     */
    public boolean hasSource() throws Exception {
        return computeFilterState();
    }

    /**
     * False on the group page; on level 0, true only when there is more than one page name; true
     * on any deeper level.
     */
    private boolean computeFilterState() {
        if (currentPage == GROUP_PAGE)
            return false;
        if (currentPage == FIRST_PAGE)
            return (pageNames.size() > 1);
        return true;
    }

    /**
     * Runs after the page or page name changes, so that the level list rows and the controller's
     * title match the new state.
     */
    private void notifyPageChanged() {
        if (canvasPane != null)
            canvasPane.list.rebuildRows();
        KeyModifiers controller = getController();
        if (controller != null)
            controller.updateTitle(getTitle(), "", null, computeFilterState());
    }

    public String getTitle() {
        if (currentPage == GROUP_PAGE)
            return Toolbox.getString("PANEL_GROUP_PAGE");
        else
            return PanelRegistry.getLinkLabel(currentPage, pageName);
    }

    /**
     * The current level, or -1 on the group page.
     */
    public int getDepth() {
        return currentPage;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Reads the stored panel password from preferences and decodes it with Capabilities.decodeKey;
     * if that throws, the exception is logged and the empty string is returned, which callers
     * treat as no password set.
     */
    private String getHomePassword() {
        String s = "";
        try {
            s = Capabilities.decodeKey(Toolbox.prefs.get("password-panel-home", "3wp8vdwn4zpgro"));
        } catch (Exception e) {
            Toolbox.logException(e);
        }
        return s;
    }

    /**
     * When a password is set, a cancelled prompt or a wrong entry (with a beep) leaves the page as
     * it is. Otherwise the page toggles: from level 0 with several page names it goes to the group
     * page, and from anywhere else it goes to level 0.
     */
    public void onAttach() {
        boolean ok = true;
        String key = getHomePassword();
        if (!key.equals("")) {
            String pass = PasswordDialog.promptPasswordIn(getController());
            if (pass == null)                       // User pressed the "cancel" button.
                ok = false;
            else if (!pass.equals(key)) {           // Wrong password.
                ok = false;
                Toolkit.getDefaultToolkit().beep();
            }
        }
        if (ok) {
            if (currentPage == FIRST_PAGE && pageNames.size() > 1)
                setIndex(GROUP_PAGE);
            else
                setIndex(FIRST_PAGE);
        }
    }

    /**
     * The group page clears pageName, so a later setIndex to a level without a chosen name gets
     * the first name. rebuildPages must run before rebuildTiles because the cell arrays it fills
     * depend on currentPage and pageName. The up icon is flagged for the group page and level 0,
     * and the second flag tells whether a password is set.
     */
    public void setIndex(int i) {
        currentPage = i;
        if (currentPage == GROUP_PAGE)
            pageName = null;
        // Rebuild all tiles in diagram.
        rebuildPages();
        rebuildTiles();
        repaint();
        notifyPageChanged();
        DvgPanel dvgPanel = getPanel();
        if (dvgPanel != null)
            dvgPanel.fitToPage();
        // Update the navigation bar state.
        KeyModifiers controller = getController();
        if (controller != null) {
            NavigationBar nav = controller.getNavigationBar();
            if (nav != null) {
                String password = getHomePassword();
                nav.setUpIconState((currentPage == GROUP_PAGE || currentPage == FIRST_PAGE), (!password.equals("")));
            }
        }
    }

    /**
     * Changing the name always lands on level 0 of that name; rebuildPages drops the name again if
     * no page has it.
     */
    public void selectPageName(String name) {
        pageName = name;
        setIndex(FIRST_PAGE);
    }

    /**
     * Unlike selectPageName this keeps the given level, although passing GROUP_PAGE still discards
     * the name inside setIndex.
     */
    public void selectPage(String name, int page) {
        pageName = name;
        setIndex(page);
    }

    /**
     * Returns null when panel editing is not allowed.
     */
    public JComponent getComponent() {
        return canvasPane;
    }

    // Create or destroy canvas pane depending on capabilities.
    private void refreshEditor() {
        // When editing becomes allowed, a new pane is made and handed to the controller; when it
        // is withdrawn, the pane is dropped and the controller is given null. fitToPage and
        // requestFocus run in every case.
        if (Capabilities.canEditPanels()) {
            if (canvasPane == null) {
                canvasPane = new LevelPane(this);
                KeyModifiers controller = getController();
                if (controller != null)
                    controller.setSideComponent(canvasPane);
            }
        } else if (canvasPane != null) {
            canvasPane = null;
            KeyModifiers controller = getController();
            if (controller != null)
                controller.setSideComponent(canvasPane);
        }
        DvgPanel dvgPanel = getPanel();
        if (dvgPanel != null) {
            dvgPanel.fitToPage();
            dvgPanel.requestFocus();
        }
    }

    // Rebuild page names and tile array from the tile list.
    private void rebuildPages() {
        // Reset the cells.
        for (int x = 0; x < GRID_COLS; x++) {
            for (int y = 0; y < GRID_ROWS; y++) {
                tiles[x][y] = null;
            }
        }
        // Reset the grid measurements as well.
        maxX = 0;
        maxY = 0;
        pageNames.clear();

        // Only tiles of the current page name and level enter the cell arrays, but every visible
        // tile adds its page name, so the group page lists all names.
        List list = PanelRegistry.getVisibleTiles();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            UserData.PanelTileD tileData = (UserData.PanelTileD) it.next();
            pageNames.add(tileData.getDevice().getFirmware().getDescription());
            if (isShownOnPage(tileData)) {
                int x = tileData.getX();
                int y = tileData.getY();
                if (x > maxX) {
                    maxX = x;
                }
                if (y > maxY) {
                    maxY = y;
                }
                // A second tile at the same cell marks it linked and is dropped: with two tiles at
                // (3, 2) the first stays in tiles[3][2] and linked[3][2] becomes true.
                linked[x][y] = (tiles[x][y] != null); // Flag if multiply occupied
                if (!linked[x][y]) {                  // Only the first tile is kept
                    tiles[x][y] = tileData;
                }
            }
        }

        // Editors also get the names of unlocked clock-bearing devices even if those devices have
        // no visible tiles; in restricted mode, inaccessible devices are skipped.
        if (Capabilities.canEditPanels()) {
            List devices = DeviceDirectory.getDevices();
            for (Iterator it = devices.iterator(); it.hasNext(); ) {
                Device device = (Device) it.next();
                if (Capabilities.isRestricted() && !device.isAccessible())
                    continue;
                Firmware firmware = device.getFirmware();
                if (firmware != null
                        && firmware.hasClock()
                        && PanelRegistry.isUnlocked(firmware)) {        // Unlocked panel device.
                    pageNames.add(firmware.getDescription());
                }
            }

        }

        // Current page name no longer exists.
        if (currentPage != GROUP_PAGE
                && pageName != null
                && !pageNames.contains(pageName))
        {
            // The name is missing from the rebuilt set, so it is cleared and the next block picks
            // a replacement.
            pageName = null;
        }

        // Current name not set. Auto-select first page name.
        if (currentPage != GROUP_PAGE
                && pageName == null
                && !pageNames.isEmpty())
        {
            // The outer pass ran with a null name and so put no tiles into the arrays; the nested
            // pass fills them for the chosen name. It recurses again only if pageName is null once
            // more, which needs that name to have vanished from the rebuilt set.
            pageName = (String) pageNames.first();
            rebuildPages();                 // recursive rebuild needed to settle the diagram
        }

    }

    /**
     * False on the group page, so the cell arrays stay empty there; otherwise the tile must match
     * both the current page name and the current level.
     */
    private boolean isShownOnPage(UserData.PanelTileD tileData) {
        if (currentPage == GROUP_PAGE)
            return false;
        String tilePage = tileData.getDevice().getFirmware().getDescription();
        return (pageName != null
                && pageName.equals(tilePage)
                && tileData.getPage() == currentPage);
    }

    /**
     * Checks run in order: the device is not locked, user data and clock-bearing firmware exist,
     * the registry holds a key for the firmware unit when one is named, and the firmware
     * description equals the current page name. Each failure shows its own message, and only when
     * all pass is a ParameterRendererDialog opened for the target level and cell.
     */
    public void dropParameter(Parameter p, int page, int x, int y) throws Exception {
        if (!p.device.isLocked()) {
            boolean done = false;
            UserData userData = p.device.getUserData();
            Firmware fi = p.device.getFirmware();
            if (userData != null && fi != null && fi.hasClock()) {
                String unitName = fi.getUnit();
                if (!unitName.equals("")) {
                    if (PanelRegistry.hasKey(unitName))
                        done = true;
                    else
                        Toolbox.showMessage(Toolbox.getString("ERROR_PANEL_NO_KEY"));
                } else
                    done = true;
            } else
                Toolbox.showMessage(Toolbox.getString("ERROR_PT_NO_USER_DATA"));
            if (done) {
                if(fi.getDescription().equals(pageName)){
                  ParameterRendererDialog dialog = new ParameterRendererDialog(getController(), p, page, x, y);
                } else {
                  Toolbox.showMessage(Toolbox.getString("ERROR_PANEL_NAME_MISMATCH"));
                }
            }
        } else
            Toolbox.showMessage(Toolbox.getString("ERROR_DEV_LOCKED"));
    }

    /**
     * The tile is removed while it still has its old position and re-added after setPosition. The
     * data is then written to the device and event 33 is fired, the id that handleEvent and
     * LevelList.handleEvent answer with full rebuilds. A locked device only shows a message;
     * missing user data only logs to standard error.
     */
    private void moveTile(PanelTile dragTile, int newPage, int newX, int newY) throws Exception {
        Device oldDevice = dragTile.tileData.getDevice();
        if (!oldDevice.isLocked()) {
            UserData userData = oldDevice.getUserData();
            if (userData != null) {
                userData.removePanelTile(dragTile.tileData);
                dragTile.onIndexChanged(currentPage);
                dragTile.tileData.setPosition(newPage, newX, newY);
                userData.addPanelTile(dragTile.tileData);
                userData.writeToDevice();
                userData.fireEvent(new DEvent(userData, 33));
            } else
                System.err.println("UserData is null for DPanel.moveTile(" + dragTile + ", " + newPage + ", " + newX + ", " + newY + ")");
        } else
            Toolbox.showMessage(Toolbox.getString("ERROR_DEV_LOCKED"));
    }

    // Build diagram of group tiles, tiles in the current name, beginning from top-left corner.
    private void rebuildTiles() {
        // Each call discards the previous diagram: targets are cleared and the old root symbol is
        // detached before a new one is built from scratch.
        clearTargets();
        if (rootSymbol != null)
            rootSymbol.clearParent();

        PanelTile dragTile = null;
        ArrayList objectList = new ArrayList();
        if (currentPage == GROUP_PAGE) {
            int x = 0;
            int y = 0;

            // Names come out of the TreeSet in sorted order and fill rows left to right from the
            // grid origin.
            for (Iterator it = pageNames.iterator(); it.hasNext(); ) {
                String name = (String) it.next();
                GroupPanelTile tile = new GroupPanelTile(name);
                objectList.add(new DObject(this, GROUP_X0 + x * TILE_WIDTH, GROUP_Y0 + y * TILE_HEIGHT, tile, DRule.IDENTITY));
                if (++x >= GROUP_COLUMNS) {
                    x = 0;
                    y += 1;
                }
            }
        } else {
            // The dragged tile is held back from its own cell so it can be drawn at the drag
            // position instead; every other tile sits at its cell corner.
            for (int y = 0; y <= maxY; y++) {
                for (int x = 0; x <= maxX; x++) {
                    if (tiles[x][y] != null) {
                        PanelTile tile = PanelTile.createTile(tiles[x][y]);
                        if (tile != null) {
                            if (isSelectedTile(tiles[x][y])) {
                                dragTile = tile;
                            } else {
                                // draw this tile at (x, y).
                                tile.highlighted = linked[x][y];
                                objectList.add(new DObject(this, GROUP_X0 + x * TILE_WIDTH, GROUP_Y0 + y * TILE_HEIGHT, tile, DRule.IDENTITY));
                            }
                        }
                    }
                }
            }
            // Show the grid while dragging.
            if (canAddTile)
                objectList.add(new DObject(GROUP_X0, GROUP_Y0, groupTile, DRule.IDENTITY));

            // The cell outline and the dragged tile are added only while a drop cell is set; the
            // dragged tile goes last, at (dragX, dragY).
            if (dropCol != -1) {
                objectList.add(new DObject(GROUP_X0 + dropCol * TILE_WIDTH, GROUP_Y0 + dropRow * TILE_HEIGHT, PanelTile.highlightShapes, DRule.IDENTITY));
                if (dragTile != null)
                    objectList.add(new DObject(this, dragX, dragY, dragTile, DRule.IDENTITY));
            }
        }
        rootSymbol = new Symbol(objectList);
        rootSymbol.setSelected2(this, true);
    }

    // Compare given tileData with the tile currently dragged in DynamicsManager.
    private boolean isSelectedTile(UserData.PanelTileD tileData) {
        // Matches only when the drag belongs to this view and carries a PanelTile whose data
        // equals the given data; tiles dragged in other views stay in their cells.
        DiagramTool dragItem = DynamicsManager.getDragItem();
        return (DynamicsManager.getDragView() == this
                && (dragItem instanceof PanelTile)
                && ((PanelTile) dragItem).tileData.equals(tileData));
    }

    private int toColumn(double x) {
        // Truncating division: x = -1136 gives (-1136 + 1536) / 192 = 2.08, so column 2; toRow
        // works the same way with TILE_HEIGHT.
        return (int) ((x - GROUP_X0) / TILE_WIDTH);
    }

    private int toRow(double y) {
        return (int) ((y - GROUP_Y0) / TILE_HEIGHT);
    }

    /**
     * Repaints only the tile's own rectangle, and only if it is on the shown name and level; a
     * tile at (2, 1) repaints from x -1152, y -1680, 192 wide and 240 high.
     */
    public void onTileUpdate(PanelTile tile) {
        DvgPanel dvgPanel = getPanel();
        if (dvgPanel != null && isShownOnPage(tile.tileData))
            dvgPanel.repaintRegion(GROUP_X0 + tile.tileData.getX() * TILE_WIDTH,
                    GROUP_Y0 + tile.tileData.getY() * TILE_HEIGHT,
                    TILE_WIDTH, TILE_HEIGHT);
    }

    public boolean handleEvent(DEvent e) {
        if (DEBUG) System.out.println(this + " handle event: " + e);
        // Event 22 only rebuilds the drawn tiles from the existing arrays, while event 33 also
        // re-reads the registry, refreshes the level list and title, and resets the panel. Other
        // ids go to the superclass.
        switch (e.getId()) {
            case 22:
                rebuildTiles();
                repaint();
                return true;
            // Rebuild everything in response to change in panel tile contents, order, etc.
            case 33:
                rebuildPages();
                rebuildTiles();
                repaint();
                notifyPageChanged();
                resetPanel();
                return true;
            case Capabilities.EVENT_CAPABILITY_CHANGED:
                refreshEditor();
                return true;
            default:
                return super.handleEvent(e);
        }
    }

    public DEvent.EventKind getEventType() {
        return DEvent.PANEL_EVENTS;
    }

    private static final int ICON_SIZE = 46;
    private static final int IPAD_LANDSCAPE_WIDTH = 1024;
    private static final int IPAD_PORTRAIT_WIDTH = 768;
    private static final int IPHONE_LANDSCAPE_WIDTH = 480;
    private static final int IPHONE_PORTRAIT_WIDTH = 320;

    private void createMenu() {
        menu = new JMenu(Toolbox.getString("PANEL_MENU_TITLE"));
        menu.addMenuListener(this);
    }

    public JMenu getMenu() {
        return menu;
    }

    // implement MenuListener
    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }

    /**
     * The menu is refilled on every opening, so its items follow the current capabilities and
     * go-up state; import, export, keys and password items appear only when panels can be managed.
     */
    public void menuSelected(MenuEvent e) {
        menu.removeAll();
        menu.add(new DMenuItem.GoUpItem(this, computeFilterState()));
        if (Capabilities.canManagePanels()) {
            menu.addSeparator();
            menu.add(new DMenuItem.PanelImportItem(getController()));
            menu.add(new DMenuItem.PanelExportItem(getController()));
            menu.add(new DMenuItem.PanelKeysItem(getController()));
            menu.addSeparator();
            menu.add(new DMenuItem.PanelPasswordItem(getController()));
        }
        // Common padding to account for the list pane when it is visible.
        int gap = 0;
        // The side pane's width is added to each size preset, so the diagram area itself gets the
        // preset width: with a 200-wide pane, the first preset asks for 968 by 1006.
        if (canvasPane != null)
            gap = canvasPane.getWidth();

        menu.addSeparator();
        menu.add(new DMenuItem.WindowSizeItem(this, gap + IPAD_PORTRAIT_WIDTH, 1006, Toolbox.getString("SIZE_IPAD_VERT")));
        menu.add(new DMenuItem.WindowSizeItem(this, gap + IPAD_LANDSCAPE_WIDTH, 750, Toolbox.getString("SIZE_IPAD_HORIZ")));
        menu.add(new DMenuItem.WindowSizeItem(this, gap + IPHONE_PORTRAIT_WIDTH, 462, Toolbox.getString("SIZE_IPHONE_VERT")));
        menu.add(new DMenuItem.WindowSizeItem(this, gap + IPHONE_LANDSCAPE_WIDTH, 302, Toolbox.getString("SIZE_IPHONE_HORIZ")));
    }

    /**
     * Tile-creation items appear only for an empty in-grid cell on a level page when editing is
     * allowed; a right-click at (-1300, -1650) maps to column 1, row 1.
     */
    public void showPopupMenu(Point2D pt, MouseEvent e) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new DMenuItem.ContextMenuItem(getPanel(), e));
        if (Capabilities.canEditPanels() && currentPage != GROUP_PAGE) {
            int x = toColumn(pt.getX());
            int y = toRow(pt.getY());
            if (x >= 0 && x < GRID_COLS && y >= 0 && y < GRID_ROWS && tiles[x][y] == null) {
                popup.addSeparator();
                popup.add(new DMenuItem.NewTileItem(this, currentPage, x, y));
                popup.add(new DMenuItem.NewLinkTileItem(getController(), pageName, currentPage, x, y));
                popup.add(new DMenuItem.PasteTileItem(getController(), pageName, currentPage, x, y));
            }
        }
        UiUtils.showPopupAtMouse(popup, e);
    }

    // Callbacks for DVGPanel.
    // Allows dropping Parameter objects to turn them into PanelTiles, and dropping PanelTiles to move them to other grid positions.
    public void onDragOver(double x, double y, DropTargetDragEvent e) {
        if (Capabilities.canEditPanels()) {
            // dragX and dragY store the DynamicsManager-adjusted position used to draw the dragged
            // tile, while the cell is worked out from the raw pointer position.
            dragX = DynamicsManager.adjustX(x);
            dragY = DynamicsManager.adjustY(y);
            // Ignore grid positions outside the visible area.
            int col = toColumn(x);
            int row = toRow(y);
            // An invalid cell clears the target and falls through to the rejection at the end.
            if (!isValidCell(col, row)) {
                setDropTarget(-1, -1);
            } else {
                DiagramTool dragItem = DynamicsManager.getDragItem();
                // A Parameter, given either as the drag item or as a transferable of
                // Parameter.FLAVOR, is accepted as a copy; a dragged PanelTile is accepted as a
                // move; anything else is rejected.
                if (dragItem instanceof Parameter || e.isDataFlavorSupported(Parameter.FLAVOR)) {
                    e.acceptDrag(DnDConstants.ACTION_COPY);
                    DynamicsManager.setCursor(DynamicsManager.copyCursor);
                    setDropTarget(col, row);
                    return;
                } else if (dragItem instanceof PanelTile) {
                    e.acceptDrag(DnDConstants.ACTION_MOVE);
                    DynamicsManager.setCursor(DynamicsManager.defaultCursor);
                    setDropTarget(col, row);
                    return;
                }
            }
        }
        e.rejectDrag();
        DynamicsManager.setCursor(DynamicsManager.moveCursor);
    }

    public void onDragExit(DropTargetEvent e) {
        setDropTarget(-1, -1);
    }

    /**
     * Returns null, so no single object is picked as a drop target; drops are handled per cell in
     * onDrop.
     */
    public DiagramTool findDropTarget(double x, double y) {
        return null;
    }

    public void onDrop(double x, double y, DropTargetDropEvent e) {
        Parameter p = null;
        PanelTile dragTile = null;

        // Ignore grid positions outside the visible area.
        // Also ignore grid positions that are already in use.
        int col = toColumn(x);
        int row = toRow(y);
        // An invalid cell leaves both p and dragTile null, so the drop is rejected below.
        if (!isValidCell(col, row)) {
            setDropTarget(-1, -1);
        } else {
            // Grab the source object.
            DiagramTool dragItem = DynamicsManager.getDragItem();
            if (dragItem instanceof Parameter) {
                p = (Parameter) dragItem;
            } else if (e.isDataFlavorSupported(Parameter.FLAVOR)) {
                // A failed transfer is ignored and leaves p null, which ends in rejectDrop.
                try {
                    p = (Parameter) e.getTransferable().getTransferData(Parameter.FLAVOR);
                } catch (Exception ignore) {
                }
            } else if (dragItem instanceof PanelTile) {
                dragTile = (PanelTile) dragItem;
            }
        }
        // At most one of dragTile and p is set above; an exception from moving or dropping
        // completes the drop as failed and shows the exception.
        try {
            if (dragTile != null) {
                e.acceptDrop(DnDConstants.ACTION_MOVE);
                moveTile(dragTile, currentPage, col, row);
                e.dropComplete(true);
            } else if (p != null) {
                e.acceptDrop(DnDConstants.ACTION_COPY);
                // Drop-copy Parameter object into the panel.
                dropParameter(p, currentPage, col, row);
                e.dropComplete(true);
            } else
                e.rejectDrop();
        } catch (Exception ex) {
            e.dropComplete(false);
            Toolbox.showException(ex);
        }
    }

    // Return whether (col,row) falls in the grid and is empty or occupied by the selected (dragged) tile.
    private boolean isValidCell(int col, int row) {
        // The bounds test runs first, so tiles is only indexed inside the 16 by 16 array; a cell
        // holding the dragged tile counts as free, so a tile can be dropped back on its own cell.
        return ((col >= 0 && col < GRID_COLS && row >= 0 && row < GRID_ROWS)
                &&
                (tiles[col][row] == null || isSelectedTile(tiles[col][row])));
    }

    public void onDragMove(double x, double y, DropTargetDragEvent e) {
        // Any drag moving over the panel while editing is allowed turns the grid on; onEvent turns
        // it off.
        canAddTile = Capabilities.canEditPanels();
    }

    /**
     * setDropTarget rebuilds while canAddTile is still set, so the flag is cleared afterwards and
     * one more rebuild and repaint remove the grid.
     */
    public void onEvent(EventObject o) {
        // Dragging of parameter or tile ended. Hide the target cell outline and the grid.
        setDropTarget(-1, -1);
        canAddTile = false;
        rebuildTiles();
        repaint();
    }

    /**
     * Each call rebuilds the whole diagram and repaints, so every drag-over event causes a full
     * rebuild.
     */
    private void setDropTarget(int col, int row) {
        dropCol = col;
        dropRow = row;
        rebuildTiles();
        repaint();
    }

    /**
     * Saves the view as two values: the level as an Integer, then the page name, which may be
     * null.
     */
    public DVGDocument.ObjectArrayHolder getExtras() {
        Object[] values = new Object[2];
        values[0] = new Integer(currentPage);
        values[1] = pageName;
        return new DVGDocument.ObjectArrayHolder(values);
    }

    public void setExtras(DVGDocument.ObjectArrayHolder holder) {
        Object[] values = holder.getValues();
        // The name is restored before setIndex so that rebuildPages can check it against the
        // current names; restoring the group page clears it again.
        pageName = (String) values[1];
        setIndex(((Integer) values[0]).intValue());
    }

    /**
     * One row of the level list: the level number, a button with the registry's link label that is
     * disabled for the shown level, the tile count, and a warning icon when no link points at the
     * level. Clicking the button switches to that level, and a popup trigger opens copy and delete
     * items.
     */
    private class LevelRow extends JPanel implements ActionListener, MouseListener {
        private int level;

        private LevelRow(int level, int tileCount, int inLinkCount) {
            super();
            this.level = level;
            addMouseListener(this);
            setOpaque(true);
            setBorder(tileBorder);
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            JLabel label = new JLabel(Integer.toString(level));
            label.addMouseListener(this);
            add(label);
            add(Box.createHorizontalStrut(2));
            JButton button = new JButton(PanelRegistry.getLinkLabel(level, pageName));
            // The level travels as the action command text, and actionPerformed parses it back
            // into the page number.
            button.setActionCommand(Integer.toString(level));
            button.addActionListener(this);
            button.addMouseListener(this);
            button.setEnabled(level != currentPage);
            add(button);
            add(Box.createHorizontalStrut(5));
            // Singular text for exactly one tile, plural otherwise, including zero.
            add(new JLabel(tileCount + Toolbox.getString((tileCount == 1) ? "PANEL_TILE" : "PANEL_TILES")));
            add(Box.createHorizontalStrut(5));
            if (inLinkCount == 0) {
                JLabel warning = new JLabel(Toolbox.getIcon("warn-yellow.gif"));
                warning.setToolTipText(Toolbox.getString("WARN_NO_INCOMING_LINKS"));
                add(warning);
            }
            add(Box.createHorizontalGlue());
        }

        public Insets getInsets() {
            return PANE_INSETS;
        }

        // implement ActionListener
        public void actionPerformed(ActionEvent e) {
            int page = Integer.parseInt(e.getActionCommand());
            setIndex(page);
        }

        // implement MouseListener
        public void mouseClicked(MouseEvent e) {
            if (UiUtils.isPopupTrigger(e))
                showMenu(e);
        }

        public void mousePressed(MouseEvent e) {
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void showMenu(MouseEvent e) {
            JPopupMenu menu = new JPopupMenu();
            menu.add(new DMenuItem.CopyPageItem(getController(), level, DPanel.this));
            // The delete item is told whether the registry holds a link to this level.
            menu.add(new DMenuItem.DeletePageItem(level, DPanel.this, PanelRegistry.hasLink(level, pageName)));
            UiUtils.showPopupAtMouse(menu, e);
        }
    }

    /**
     * Vertical list of LevelRow entries for the current page name, rebuilt from PanelRegistry on
     * event 33; it registers itself when built, and refresh unregisters it.
     */
    private class LevelList extends Box implements Scrollable, DEvent.EventListener2 {
        protected LevelPane owner = null;

        private LevelList(LevelPane parent) {
            super(BoxLayout.Y_AXIS);
            owner = parent;
            PanelRegistry.addListener(this);
            rebuildRows();
        }

        public void refresh() {
            PanelRegistry.removeListener(this);
        }

        private void rebuildRows() {
            removeAll();
            // On the group page the list keeps only the glue added below.
            if (currentPage != GROUP_PAGE) {
                // Count occurences of each level. We can't rely on PanelTile cell array for this.
                int[] counts = new int[256];

                // Count linkages to each level too.
                int[] inLinkCounts = new int[256];
                // Seeding level 0 with one incoming link means level 0 always gets a row and never
                // the warning icon.
                inLinkCounts[FIRST_PAGE]++; // Always indicate a link to the first page. Never display a warning.

                // Counts cover every level of the page name, not only the shown one, since the
                // tiles array holds just the current level. Tiles whose type is 2 add one to the
                // incoming count of the level named by their id: tiles on levels 0 and 3 plus one
                // such tile with id 5 give rows 0, 3 and 5, where row 3 warns and row 5 shows 0
                // tiles.
                List list = PanelRegistry.getVisibleTiles();
                for (Iterator it = list.iterator(); it.hasNext(); ) {
                    UserData.PanelTileD tileData = (UserData.PanelTileD) it.next();
                    String tilePage = tileData.getDevice().getFirmware().getDescription();
                    if (pageName != null
                            && pageName.equals(tilePage)) {
                        counts[tileData.getPage()]++;
                        if (tileData.getType() == 2) {
                            inLinkCounts[tileData.getId()]++;
                        }
                    }
                }

                // Display rows in order of ascending level.
                for (int i = 0; i < 255; i++) {
                    if (counts[i] != 0 || inLinkCounts[i] != 0)
                        add(new LevelRow(i, counts[i], inLinkCounts[i]));
                }
            }
            // Glue at the end keeps the rows packed at the top; invalidating and then validating
            // the owner pane lays out the new rows.
            add(Box.createVerticalGlue());
            invalidate();
            owner.validate();
        }

        // implement Scrollable
        public Dimension getPreferredScrollableViewportSize() {
            return PREF_LIST_SIZE;
        }

        public boolean getScrollableTracksViewportHeight() {
            return false;
        }

        /**
         * Width follows the viewport, so rows never need a horizontal scrollbar; height does not,
         * so the list can grow and scroll vertically.
         */
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect,
                                               int orientation,
                                               int direction) {
            // Block scrolling moves by whole rows: a visible height of 110 gives 4 rows, or 100
            // pixels, and a height under one row still moves 25.
            if (orientation == SwingConstants.VERTICAL) {
                int rows = (visibleRect.height / ROW_HEIGHT);
                if (rows == 0) rows = 1;
                return ROW_HEIGHT * rows;
            }
            return 50;
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect,
                                              int orientation,
                                              int direction) {
            if (orientation == SwingConstants.VERTICAL)
                return ROW_HEIGHT;
            return 10;
        }

        // implement DEvent.EventListener2
        public boolean handleEvent(DEvent e) {
            switch (e.getId()) {
                case 33:
                    rebuildRows();
                    return true;
                default:
                    return false;
            }
        }

        public DEvent.EventKind getEventType() {
            return DEvent.PANEL_EVENTS;
        }
    }

    /**
     * Side pane holding the level list in a scroll pane with vertical scrolling only; its minimum
     * and preferred sizes are fixed constants.
     */
    private class LevelPane extends JPanel {
        private DPanel panel;
        private LevelList list;
        private JScrollPane scrollPane = null;

        private LevelPane(DPanel parent) {
            super(new BorderLayout());
            panel = parent;
            setOpaque(true);
            list = new LevelList(this);
            scrollPane = new JScrollPane(list,
                    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setBackground(UiUtils.WHITE_COLOR);
            add(scrollPane, BorderLayout.CENTER);
        }

        /**
         * Only detaches the list's registry listener; the rows are left as they are.
         */
        public void refreshList() {
            list.refresh();
        }

        public Dimension getMinimumSize() {
            return MIN_PANE_SIZE;
        }

        public Dimension getPreferredSize() {
            return PREF_LIST_SIZE;
        }
    }

}
