/*
 * Builds a diagram of parameter connections, either for the context's device or, when there is
 * none, for the items from DeviceDirectory.collectDeviceItems. rebuild merges the connections into
 * source/destination pairs and sorts them by the Sort submenu choice if one is made. It then lays
 * the pairs out on a grid, where addConnectionPair and addParameter append labels, objects and a
 * joining line to the list that becomes the root Symbol. Connection events and sort menu actions
 * trigger a rebuild and repaint, and clearParent drops the listener registrations made at
 * construction.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Connection;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.ui.DvgPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

public class DConnections extends DVGDocument implements DEvent.EventListener2, MenuListener, ActionListener {

    /**
     * Each pair occupies a cell COLUMN_WIDTH wide and ROW_HEIGHT tall; the source parameter sits
     * at the cell's left edge and the destination half a column (180) to its right.
     */
    private static final double COLUMN_WIDTH = 360;
    private static final double ROW_HEIGHT = 80;
    /**
     * Shapes the grid through rows = ceil(sqrt(pairs / COLUMN_FACTOR)), so a smaller factor gives
     * taller, fewer columns.
     */
    private static final double COLUMN_FACTOR = 0.3;
    private static final double PARAM_OFFSET_X = 40;
    private static final double SPARE_OFFSET = 60;
    /**
     * The joining line runs from x+160 to x+220; 220 is exactly where the destination label starts
     * (180 + PARAM_OFFSET_X), and 160 clears the source label, which spans 40 to 140.
     */
    private static final double LINE_START_X = PARAM_OFFSET_X + 120;
    private static final double BRANCH_END_X = PARAM_OFFSET_X + 137;
    private static final double LINE_END_X = 220;
    private static final double LINE_OFFSET_Y = 30;
    private static final double OBJECT_OFFSET_X = 40;
    private static final double OBJECT_DELTA_X = 6;
    private static final double OBJECT_DELTA_Y = -12;
    private static final double ZERO_OFFSET = 0;
    private static final double UPPER_LABEL_DY = -5;
    private static final double LOWER_LABEL_DY = 5;
    private static final double OBJECT_LABEL_DY = 10;
    private static final float LABEL_WIDTH = 100;

    private JMenu connectionsMenu;
    private JMenu sortMenu;
    private JRadioButtonMenuItem sortNoneItem;
    private JRadioButtonMenuItem sortSourceItem;
    private JRadioButtonMenuItem sortDestinationItem;

    /**
     * createMenus must run before rebuild, because rebuild reads the selection state of the sort
     * radio items.
     */
    DConnections(Document dvg, DContext context, URL baseUrl, DvgPanel panel) throws Exception {
        super(dvg, context, baseUrl, panel);
        createMenus();
        Connection.addListener(this);
        rebuild();
    }

    @Override
    public void clearParent() {
        // Unregisters everything the constructor and createMenus registered before the superclass
        // tears down the rest.
        Connection.removeListener(this);
        connectionsMenu.removeMenuListener(this);
        connectionsMenu = null;
        super.clearParent();
    }

    /**
     * Discards the previous targets and root symbol, then rebuilds the whole symbol tree from the
     * current connections and sort choice.
     */
    private synchronized void rebuild() {
        clearTargets();
        if (rootSymbol != null) {
            rootSymbol.clearParent();
        }

        Device  device = (context == null)? null :  context.getDevice();
        // With no device in the context, every item from the directory is shown instead of one
        // device's connections.
        List items = (device == null)? DeviceDirectory.collectDeviceItems() : device.getConnections();
        List pairs = new ArrayList();
        // The marked flag lives on the Connection objects and survives between rebuilds, so it is
        // reset before the pairing passes rely on it.
        for (Iterator it = items.iterator(); it.hasNext();) {
            ((Connection) it.next()).setMarked(false);
        }
        for (Iterator it = items.iterator(); it.hasNext();) {
            Connection connection = (Connection) it.next();
            // A source connection is joined with every matching partner into one pair (source side
            // of this one, target side of the partner), and both are marked so neither is drawn
            // again alone.
            if (connection instanceof Connection.SourceConnection) {
                for (Iterator it2 = items.iterator(); it2.hasNext();) {
                    Connection partner = (Connection) it2.next();
                    // Several matching partners each yield their own pair, so one source can
                    // appear in more than one row.
                    if (connection.matches(partner)) {
                        pairs.add(new ConnectionPair(connection.getSourceParameter(), partner.getTargetParameter()));
                        connection.setMarked(true);
                        partner.setMarked(true);
                    }
                }
                // A source with no matching partner is still shown, paired with its own target
                // parameter.
                if (!connection.isMarked()) {
                    pairs.add(new ConnectionPair(connection.getSourceParameter(), connection.getTargetParameter()));
                    connection.setMarked(true);
                }
            } else if (connection instanceof Connection.DestinationConnection) {
                // unpaired ones are added in the second pass
            } else {
                // Connections that are neither source nor destination kinds are drawn as they are,
                // with no pairing.
                pairs.add(new ConnectionPair(connection.getSourceParameter(), connection.getTargetParameter()));
                connection.setMarked(true);
            }
        }
        // Any connection still unmarked after the first pass was matched by no source, so it is
        // drawn on its own.
        for (Iterator it = items.iterator(); it.hasNext();) {
            Connection connection = (Connection) it.next();
            if (!connection.isMarked()) {
                assert (connection instanceof Connection.DestinationConnection) :
                    "Expected Connection.Incoming, but saw: " + 
                    connection.getClass() + " (" + connection + ")";
                pairs.add(new ConnectionPair(connection.getSourceParameter(), connection.getTargetParameter()));
            }
        }
        
        // If the stored preference matched no item, no radio item is selected and the pairs keep
        // the order of the items list.
        int sortChoice = 0;
        if (sortSourceItem.isSelected()) {
            sortChoice = 1;
            Collections.sort(pairs, ConnectionPair.BY_SOURCE);
        } else if (sortDestinationItem.isSelected()) {
            sortChoice = 2;
            Collections.sort(pairs, ConnectionPair.BY_DESTINATION);
        }
        
        // Example: 12 pairs give 12 / 0.3 = 40, sqrt = 6.32, so 7 rows, which fill one column of 7
        // and a second of 5; with no pairs rows is 0 and the loop below never runs.
        final int rows = (int) Math.ceil(Math.sqrt(pairs.size() / COLUMN_FACTOR));
        int n = 0;
        int c = 0;
        // The items variable is reused to collect the drawn elements for the new root symbol.
        items = new ArrayList();
        ConnectionPair prevCp = null;
        double pprevy = ZERO_OFFSET;
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            // Pairs fill the grid column by column: with 7 rows the 8th pair (n = 1, c = 0) lands
            // at x = 360, y = 0.
            double x = n * COLUMN_WIDTH;
            double y = c * ROW_HEIGHT;
            ConnectionPair cp = (ConnectionPair) it.next();
            items.add(new DObject(x, y, Symbol.FILTER_SYMBOL, DRule.NO_OP));
            items.add(new DObject(x + COLUMN_WIDTH * 0.5, y, Symbol.FILTER_SYMBOL, DRule.NO_OP));
            addConnectionPair(x, y, cp, items);
            prevCp = null;
            pprevy = y;
            // continue in the next column once this one is full
            if (++c >= rows) {
                c = 0;
                n++;
            }
        }
        // The drawn elements become the new root symbol, replacing the one cleared at the start of
        // rebuild.
        rootSymbol = new Symbol((ArrayList) items);
        rootSymbol.setSelected2(this, true);
    }

    /**
     * Draws one complete pair in its cell: empty boxes at the source and destination positions,
     * the joining line, then both parameters.
     */
    private void addConnectionPair(double x, double y, ConnectionPair cp, List items) {
        // "invisible" parameter-boxes for consistent frame dimensions
        items.add(new DObject(x, y, Symbol.FILTER_SYMBOL, DRule.NO_OP));
        items.add(new DObject(x + COLUMN_WIDTH * 0.5, y, Symbol.FILTER_SYMBOL, DRule.NO_OP));

        // connecting line
        items.add(new DvgShape(new Line2D.Double(x + LINE_START_X, y + LINE_OFFSET_Y, x + LINE_END_X, y + LINE_OFFSET_Y), ShapeStyle.BLACK_BLACK_SQUARE));

        // Parameters
        addParameter(x, y, cp.sourceParameter, items);
        // The destination is drawn half a column (180) to the right of the source.
        addParameter(x + COLUMN_WIDTH * 0.5, y, cp.destinationParameter, items);
    }

    /**
     * Draws only the source half of a pair and joins it to a vertical line at BRANCH_END_X (x+177)
     * that reaches up or down to the row at yref.
     */
    private void addIfBranch(double x, double y, double yref, ConnectionPair cp, List items) {
        // "invisible" parameter-boxes for consistent frame dimensions
        items.add(new DObject(x, y, Symbol.FILTER_SYMBOL, DRule.NO_OP));

        // connecting line
        items.add(new DvgShape(new Line2D.Double(x + LINE_START_X, y + LINE_OFFSET_Y, x + BRANCH_END_X, y + LINE_OFFSET_Y), ShapeStyle.BLACK_BLACK_SQUARE));
        // Vertical segment from the reference row's line height down or up to this row's line
        // height.
        items.add(new DvgShape(new Line2D.Double(x + BRANCH_END_X, yref + LINE_OFFSET_Y, x + BRANCH_END_X, y + LINE_OFFSET_Y), ShapeStyle.BLACK_BLACK_SQUARE));

        // Parameters
        addParameter(x, y, cp.sourceParameter, items);
    }

    /**
     * Draws only the destination half of a pair, fed from the vertical line at x+177 between the
     * row at yref and this row.
     */
    private void addForBranch(double x, double y, double yref, ConnectionPair cp, List items) {
        items.add(new DObject(x + COLUMN_WIDTH * 0.5, y, Symbol.FILTER_SYMBOL, DRule.NO_OP));

        // connecting lines
        items.add(new DvgShape(new Line2D.Double(x + BRANCH_END_X, yref + LINE_OFFSET_Y, x + BRANCH_END_X, y + LINE_OFFSET_Y), ShapeStyle.BLACK_BLACK_SQUARE));
        // Horizontal segment from the branch at x+177 to x+220, where the destination label
        // begins.
        items.add(new DvgShape(new Line2D.Double(x + BRANCH_END_X, y + LINE_OFFSET_Y, x + LINE_END_X, y + LINE_OFFSET_Y), ShapeStyle.BLACK_BLACK_SQUARE));

        // Parameters
        addParameter(x + COLUMN_WIDTH * 0.5, y, cp.destinationParameter, items);
    }

    /**
     * Draws nothing for a null parameter, so a pair missing one side shows only its other side.
     */
    private void addParameter(double x, double y, Parameter fp, List items) {
        if (fp != null) {
            FunctionBlock fb = fp.getFunctionBlock();
            // A parameter with a function block gets two stacked labels (device name 5 above the
            // row, block description 5 below); without one, the single device-name label sits on
            // the row.
            if (fb != null) {
                items.add(new DString(this, (float) (x + PARAM_OFFSET_X), (float) (y + UPPER_LABEL_DY), LABEL_WIDTH, TextStyle.BOLD_10, 0, fp.device, fp.device.getDisplayName()));
                items.add(new DString(this, (float) (x + PARAM_OFFSET_X), (float) (y + LOWER_LABEL_DY), LABEL_WIDTH, TextStyle.BOLD_9, 0, fb, fb.describe()));
            } else {
                items.add(new DString(this, (float) (x + PARAM_OFFSET_X), (float) (y + ZERO_OFFSET), LABEL_WIDTH, TextStyle.BOLD_10, 0, fp.device, fp.device.getDisplayName()));
            }

            // Device object drawn at a tenth scale just left of and above the labels (x+6, y-12).
            DObject d2 = new DObject(this, x + OBJECT_DELTA_X, y + OBJECT_DELTA_Y, fp.device, DRule.SCALE_TENTH);
            items.add(d2);
            // Both objects are registered with addTarget; rebuild begins with clearTargets, so
            // each rebuild registers a fresh set.
            addTarget(d2);
            d2 = new DObject(this, x + OBJECT_OFFSET_X, y + OBJECT_LABEL_DY, fp, DRule.DEFAULT);
            items.add(d2);
            addTarget(d2);
        }
    }
    
    /**
     * Event ids 1, 2, 3 and 7 cause a full rebuild and repaint and count as handled; all other ids
     * go to the superclass.
     */
    public boolean handleEvent(DEvent event) {
        switch (event.getId()) {
            case 1:
            case 2:
            case 3:
            case 7:
                rebuild();
                repaint();
                return true;
            default:
                return super.handleEvent(event);
        }
    }

    public DEvent.EventKind getEventType() { return DEvent.CONNECTIONS; }

    /**
     * Builds the top menu and a Sort submenu whose three radio items share one ButtonGroup,
     * preselecting the one whose action command equals the saved preference.
     */
    private void createMenus() {
        connectionsMenu = new JMenu(Toolbox.getString("CONN_MENU_TITLE"));
        connectionsMenu.addMenuListener(this);
        // Re-create settings from Preferences
        String sort = Toolbox.prefs.get("Connections-sort", "sort-none");
        sortMenu = new JMenu(Toolbox.getString("MENU_SORT"));
        ButtonGroup sortGroup = new ButtonGroup();
        sortNoneItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_NONE"));
        sortGroup.add(sortNoneItem);
        if (sort.equals("sort-none"))
            sortNoneItem.setSelected(true);
        sortNoneItem.setActionCommand("sort-none");
        sortNoneItem.addActionListener(this);
        sortMenu.add(sortNoneItem);
        sortSourceItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_SRC_NAME"));
        sortGroup.add(sortSourceItem);
        if (sort.equals("sort-src-name"))
            sortSourceItem.setSelected(true);
        sortSourceItem.setActionCommand("sort-src-name");
        sortSourceItem.addActionListener(this);
        sortMenu.add(sortSourceItem);
        sortDestinationItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_DST_NAME"));
        sortGroup.add(sortDestinationItem);
        if (sort.equals("sort-dst-name"))
            sortDestinationItem.setSelected(true);
        sortDestinationItem.setActionCommand("sort-dst-name");
        sortDestinationItem.addActionListener(this);
        sortMenu.add(sortDestinationItem);
    }
    
    public JMenu getMenu() { return connectionsMenu; }

    public void menuCanceled(MenuEvent e) {}
    public void menuDeselected(MenuEvent e) {}

    /**
     * The menu is emptied and refilled with the Sort submenu each time it opens.
     */
    public void menuSelected(MenuEvent e) {
        connectionsMenu.removeAll();
        connectionsMenu.add(sortMenu);
    }

    /**
     * Sort commands save the choice as the new preference and rebuild; by then the ButtonGroup has
     * already moved the selection, so rebuild sees the new item selected.
     */
    public void actionPerformed(ActionEvent e) {
        String ac = e.getActionCommand();
        if (ac.startsWith("sort")) {
            Toolbox.prefs.put("Connections-sort", ac);
            rebuild();
            repaint();
        } else {
            // Any command not starting with "sort" is treated as an error and thrown.
            throw new RuntimeException("unhandled Action command in DConnections: " + ac);
        }
    }

    /**
     * One drawn row: a source and a destination parameter, either of which may be null.
     */
    private static class ConnectionPair {
        private Parameter sourceParameter;
        private Parameter destinationParameter;

        private ConnectionPair(Parameter sourceParameter, Parameter destinationParameter) {
            this.sourceParameter = sourceParameter;
            this.destinationParameter = destinationParameter;
        }

        /**
         * Orders pairs by the source parameter's text using the default-locale Collator; a null
         * source compares as empty text.
         */
        public static final Comparator BY_SOURCE = new Comparator() {
            public int compare(Object o1, Object o2) {
                Parameter p1 = ((ConnectionPair) o1).sourceParameter;
                Parameter p2 = ((ConnectionPair) o2).sourceParameter;
                String s1 = (p1 == null)? "" : p1.toString();
                String s2 = (p2 == null)? "" : p2.toString();
                return Collator.getInstance().compare(s1, s2);
            }
        };

        /**
         * Same ordering as BY_SOURCE, but on the destination parameter.
         */
        public static final Comparator BY_DESTINATION = new Comparator() {
            public int compare(Object o1, Object o2) {
                Parameter p1 = ((ConnectionPair) o1).destinationParameter;
                Parameter p2 = ((ConnectionPair) o2).destinationParameter;
                String s1 = (p1 == null)? "" : p1.toString();
                String s2 = (p2 == null)? "" : p2.toString();
                return Collator.getInstance().compare(s1, s2);
            }
        };
    }

}
