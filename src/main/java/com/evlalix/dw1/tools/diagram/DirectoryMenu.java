/*
 * Draws every device in the directory as a grid of quarter-scale symbols, each with its label
 * underneath, and supplies the directory menu with sort choices, discovery and service items, and
 * recently opened directory files. The constructor builds the sort submenu once and then lays out
 * the grid. The listed device events and any sort choice rebuild the grid from scratch. The rest
 * of the directory menu is emptied and refilled each time it opens, reusing the same sort submenu.
 * The recent-file list is static and shared by every instance; it is read from preferences as
 * tab-separated paths when the class loads and written back by saveRecentFiles.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceDiscovery;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DvgPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

// Diagram of all devices in the directory, with the directory menu
// and the list of recently opened directory files.

public class DirectoryMenu extends DVGDocument
        implements DEvent.EventListener2,MenuListener,ActionListener{

    DirectoryMenu(Document xmlDoc,
                  URL url,
                  DvgPanel panel)throws Exception{
        // The context argument is null; nothing in this class reads context.
        super(xmlDoc,null,url,panel);
        // The sort submenu must exist before the menu first opens, because menuSelected adds this
        // same sortMenu instance on every open.
        buildSortMenu ();
        rebuildLayout ();
    }

    // stop listening to the menu before the document is dropped
    public void clearParent(){
        // From here on getMenu returns null.
        directoryMenu.removeMenuListener(this);
        directoryMenu = null;
        super.clearParent();
    }


    ///////////////
    // layout

    private static final double COLUMN_WIDTH = 100;
    private static final double ROW_HEIGHT = 120;

    /**
     * Discards the previous targets and root symbol, then places devices left to right, row by
     * row. It is synchronized on the document, so two rebuilds cannot interleave their clear and
     * add steps.
     */
    private synchronized void rebuildLayout(){
        clearTargets();
        if (rootSymbol!=null) rootSymbol.clearParent();

        // get list of discovered devices, and sort them
        List devices = DeviceDirectory.getDevices();
        // Sorts the returned list in place, using whatever comparator the directory reports at
        // this moment.
        Collections.sort(devices,DeviceDirectory.getSortComparator());

        // number of columns per row
        int vext = (int)Math.ceil(Math.sqrt(devices.size()*1.5));

        // layout series of symbols
        int vpos=0,upos=0;
        ArrayList list = new ArrayList();
        // There are ceil(sqrt(n*1.5)) columns per row, so the grid is wider than tall. For
        // example, 10 devices give ceil(sqrt(15)) = 4 columns, in rows of 4, 4 and 2, and a single
        // device gives 2 columns. With no devices the loop never runs and the root symbol wraps an
        // empty list.
        for (Iterator it=devices.iterator();it.hasNext();){
            Device dev = (Device)it.next();
            // The symbol sits at x = 100*column + 18, y = 120*row; column 2 of row 1 gives (218,
            // 120).
            DObject obj = new DObject(this,
                                      COLUMN_WIDTH*upos+18,
                                      ROW_HEIGHT*vpos,
                                      dev,DRule.SCALE_QUARTER);
            list.add(obj);
            // Only the device symbol is registered as a target; its label is drawn but not passed
            // to addTarget.
            addTarget(obj);
            // The label is anchored at the column centre, x = 100*column + 50, and 95 below the
            // row top, with 95 passed as its width, just under the 100-wide column.
            list.add(new DString(this,
                                 (float)(COLUMN_WIDTH*upos+COLUMN_WIDTH/2),
                                 (float)(ROW_HEIGHT*vpos+95),95f,
                                 TextStyle.PLAIN_12_ALT,1,dev,dev.getLabel()));
            upos++;
            // Wraps to the next row once vext symbols are on the current one.
            if ( upos>=vext ){
                upos = 0;
                vpos++;
            }
        }
        // The new root holds symbols and labels interleaved in device order.
        rootSymbol = new Symbol(list);
        rootSymbol.setSelected2(this,true);
    }


    // DEventListener
    public boolean handleEvent(DEvent ev){
        // Event types 4, 6, 9 and 11 only rebuild and repaint. Type 5 also calls fitIfOffscreen on
        // the panel, when one is attached. Every other type goes to the superclass.
        switch (ev.getType()){
          case 4:
          case 6:
          case 9:
          case 11:
               rebuildLayout ();
               repaint ();
               return true;
          case 5:
               rebuildLayout ();
               repaint ();
               DvgPanel panel = getPanel ();
               if ( panel!=null ) panel.fitIfOffscreen ();
               return true;
          default:
               return super.handleEvent (ev);
        }
    }
    public DEvent.EventKind getEventType(){
          return DEvent.DEVICE_EVENT;
    }




    // directory menu and popup menu
    private void buildSortMenu(){
        directoryMenu = new JMenu(Toolbox.getString("DVG_DIR_MENU_TITLE"));
        // Registering as MenuListener is what makes menuSelected rebuild the contents on each
        // open; clearParent removes this listener again.
        directoryMenu.addMenuListener(this);
        // A radio item starts selected only if its constant is the very same object as the current
        // comparator (== rather than equals); if none matches, none starts selected.
        Comparator st = DeviceDirectory.getSortComparator();
        sortMenu = new JMenu(Toolbox.getString("MENU_SORT"));
        // One ButtonGroup keeps at most one sort item selected at a time.
        ButtonGroup group = new ButtonGroup();
        sortNoneItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_NONE"));
        group.add(sortNoneItem);
        if ( st==Device.SORT_NONE ) sortNoneItem.setSelected(true);
        // Every sort command begins with "sort", the prefix that actionPerformed checks for.
        sortNoneItem.setActionCommand("sort-none");
        sortNoneItem.addActionListener(this);
        sortMenu.add(sortNoneItem);
        sortNameItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_NAME"));
        group.add(sortNameItem);
        if ( st==Device.SORT_BY_NAME ) sortNameItem.setSelected(true);
        sortNameItem.setActionCommand("sort-name");
        sortNameItem.addActionListener(this);
        sortMenu.add(sortNameItem);
        sortIpItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_IP"));
        group.add(sortIpItem);
        if ( st==Device.SORT_BY_IP ) sortIpItem.setSelected(true);
        sortIpItem.setActionCommand("sort-ip");
        sortIpItem.addActionListener(this);
        sortMenu.add(sortIpItem);
        sortMacItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_MAC"));
        group.add(sortMacItem);
        if ( st==Device.SORT_BY_MAC ) sortMacItem.setSelected(true);
        sortMacItem.setActionCommand("sort-mac");
        sortMacItem.addActionListener(this);
        sortMenu.add(sortMacItem);
        sortGroupItem = new JRadioButtonMenuItem(Toolbox.getString("MENU_SORT_BY_GROUP"));
        group.add(sortGroupItem);
        if ( st==Device.SORT_BY_GROUP ) sortGroupItem.setSelected(true);
        sortGroupItem.setActionCommand("sort-group");
        sortGroupItem.addActionListener(this);
        sortMenu.add(sortGroupItem);
    }



    // the menu is built once; its items are rebuilt each time it opens
    public JMenu getMenu(){
        return directoryMenu;
    }
    public void menuCanceled(MenuEvent e){}
    public void menuDeselected(MenuEvent e){}
    public void menuSelected(MenuEvent e){
        // Starting from empty stops items from the previous open being duplicated, and lets the
        // new items reflect the current discovery state, capabilities and device count.
        directoryMenu.removeAll();

        directoryMenu.add(new DMenuItem.DirectoryRefreshItem(getController()));
        // The start-discovery item appears only while discovery is not running.
        if ( !DeviceDiscovery.isRunning() )
            directoryMenu.add(new DMenuItem.StartDiscoveryItem());
        directoryMenu.add(new DMenuItem.DirectoryViewItem(getController()));
        directoryMenu.add(sortMenu);

        directoryMenu.add(buildFileMenu ());

        // The USB submenu is built on every open but is added only when USB is enabled.
        JMenu sub1 = new JMenu(Toolbox.getString("MENU_DIR_DISC_USB"));
        sub1.add(new DMenuItem.UsbScanItem());
        sub1.add(new DMenuItem.UsbResetItem());
        if ( Capabilities.isUsbEnabled() )
             directoryMenu.add(sub1);

        JMenu sub3 = new JMenu(Toolbox.getString("MENU_DIR_DISC_SERIAL"));
        // serial
        sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.SERIAL));
        // The serial items differ by device type. The USB_SERIAL item is included only when USB is
        // enabled, and a second DRIVE item carries the ERPL drive label.
        sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.DRIVE));
        sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.MODEM));
        sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.BRIDGE));
        if ( Capabilities.isUsbEnabled() )
             sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.USB_SERIAL));
        sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.OTHER));
        // ERPL drive
        sub3.add(new DMenuItem.SerialDiscoveryItem(getController(),Device.Type.DRIVE,Toolbox.getString("TYPE_DRIVE_ERPL")));
        directoryMenu.add(sub3);

        directoryMenu.addSeparator ();

        // device services, enabled only when the directory has devices
        boolean has_devices = !DeviceDirectory.isEmpty();
        // The service items and their closing separator appear only when services are enabled;
        // otherwise the editing and transfer groups follow directly after the first separator.
        if ( Capabilities.isServiceEnabled() ){
            directoryMenu.add(new DMenuItem.LoadToDeviceItem(getController(),has_devices));
            directoryMenu.add(new DMenuItem.UpgradeItem(has_devices));
            directoryMenu.add(new DMenuItem.LoaderItem(getController(),has_devices));
            directoryMenu.add(new DMenuItem.MaintenanceItem(getController(),has_devices));

            directoryMenu.addSeparator ();
        }
        if ( Capabilities.isEditingEnabled() )
            directoryMenu.add(new DMenuItem.VariantItem(getController(),has_devices));
        if (Capabilities.isTransferEnabled() ){
            directoryMenu.add(new DMenuItem.ExportItem(getController(),has_devices));
            directoryMenu.add(new DMenuItem.ImportItem(getController(),has_devices));
        }
        if ( Capabilities.isEditingEnabled() ){
            directoryMenu.addSeparator();
            directoryMenu.add(new DMenuItem.BackupItem(getController(),has_devices));
            directoryMenu.add(new DMenuItem.RestoreItem(getController(),has_devices));
            directoryMenu.addSeparator();
            directoryMenu.add(new DMenuItem.ResetItem(has_devices));
            directoryMenu.addSeparator();
        }
        // The clear-directory and properties items are always present, whatever capabilities are
        // set.
        directoryMenu.add(new DMenuItem.ClearDirectoryItem(has_devices));
        directoryMenu.addSeparator();
        directoryMenu.add(new DMenuItem.DirectoryPropertiesItem(getController(),has_devices));
    }

    public void actionPerformed(ActionEvent event){
        // Any command starting with "sort" is accepted and stored as-is under the Directory-sort
        // preference, for example "sort-ip". Any other command throws a RuntimeException.
        String cmd = event.getActionCommand ();
        if ( cmd.startsWith("sort")){
            Toolbox.prefs.put("Directory-sort",cmd);
            // The rebuild sorts with DeviceDirectory.getSortComparator, so the new order shows
            // only if that comparator reflects the stored preference.
            rebuildLayout ();
            repaint ();
        } else throw new RuntimeException ("unhandled Action command in DDirectory: "+cmd);
    }



////////////////////
// file history menu

    private static ArrayList getRecentFiles(){
        // Removes entries whose file no longer exists from the shared list itself, then returns
        // that same list rather than a copy.
        Iterator it = recentFiles.iterator();
        while (it.hasNext()){
            if ( !((File)it.next()).exists() )
                 it.remove();
        }
        return recentFiles;
    }

    public static void addRecentFile(File f){
        // Null, missing and already listed files are ignored. contains uses File.equals, which
        // compares path strings, so two different paths to the same file are both added.
        if ( f!=null && f.exists() && !recentFiles.contains(f) )
             recentFiles.add(f);
    }

    public static void saveRecentFiles(){
        // Writes canonical paths joined by tabs, with no trailing tab. A path that fails to
        // resolve is logged and skipped; if that path is the last one, a trailing tab remains,
        // which the tokenizer in the static block ignores on reload.
        StringBuffer sb = new StringBuffer ();
        Iterator it = recentFiles.iterator();
        while (it.hasNext()){
            File f = (File)it.next();
            try {
                sb.append (f.getCanonicalPath());
                if ( it.hasNext() )
                     sb.append ("\t");
            } catch (Exception e){
                Toolbox.logException(e);
            }
        }
        // This is the same key the static block reads, and the paths are written in insertion
        // order.
        Toolbox.prefs.put("recent-directory-files",sb.toString ());
    }

    private JMenu buildFileMenu(){
        JMenu sub4 = new JMenu(Toolbox.getString("MENU_DIR_DISC_FILE"));
        sub4.add(new DMenuItem.OpenFileItem(getController()));
        // The separator and file entries appear only when the list is non-empty. Files are listed
        // as stored, with no existence check here.
        if ( !recentFiles.isEmpty() ){
            sub4.addSeparator ();
            Iterator it = recentFiles.iterator();
            while (it.hasNext()){
                File f = (File)it.next();
                sub4.add(new DMenuItem.RecentFileItem(f));
            }
        }
        return sub4;
    }


    // global discovery menu
    private JMenu directoryMenu,sortMenu;
    /**
     * One item per sort order; buildSortMenu creates and wires all five.
     */
    private JRadioButtonMenuItem sortNoneItem,sortNameItem,sortIpItem,sortMacItem,sortGroupItem;

    private static final String RECENT_FILES_KEY = "recent-directory-files";
    private static final String TAB_SEPARATOR = "\t";
    /**
     * Shared by every instance. It is declared before the static block, and static initializers
     * run in textual order, so the list already exists when that block fills it.
     */
    private static ArrayList recentFiles = new ArrayList();

    // set up list of recently opened files
    static {
        // Runs once when the class loads; an empty preference yields no tokens and leaves the list
        // empty. Each tab-separated path is kept only if its file exists at that moment, and an
        // error on one path is logged while the rest still load.
        StringTokenizer tok = new StringTokenizer(
            Toolbox.prefs.get(RECENT_FILES_KEY,""),TAB_SEPARATOR);
        while (tok.hasMoreTokens()){
            try {
                File f = new File(tok.nextToken ());
                if ( f.exists() )
                     recentFiles.add(f);
            } catch (Exception e){
                Toolbox.logException(e);
            }
        }
    }
}
