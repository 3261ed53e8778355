/*
 * Draws one device's FBE as a header with the device symbol and labels, a rounded box sized to the
 * block count, and the function blocks laid out inside it in a grid, and supplies the FBE menu.
 * The constructor takes the FBE from the context's device, listens to it, builds the menu and then
 * lays out; clearParent stops the listening. Editing items are enabled or disabled each time the
 * menu opens, and the listed event types rebuild the layout. Without an FBE, the menu holds at
 * most the switch item and the box is drawn empty.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FBE;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.FunctionBlockDialog;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

// Diagram of a device's FBE with its function blocks, and the FBE menu.

public class FbeMenu extends DVGDocument
        implements DEvent.EventListener2 ,ActionListener,MenuListener{


    FbeMenu(Document xmlDoc,DContext ctx,URL url,DvgPanel panel)throws Exception{
        super(xmlDoc,ctx,url,panel);
        // fbe stays null when the device has no FBE, and the menu and layout code check for that
        // case.
        fbe = ctx.getDevice().getFbe();
        if ( fbe!=null ) fbe.addListener(this);
        buildMenu ();
        rebuildLayout ();
    }

    // stop listening to the FBE before the document is dropped
    public void clearParent(){
        if ( fbe!=null )
             fbe.removeListener(this);
        fbeMenu = null;
        super.clearParent();
    }


    // FBE diagram and menu

    private boolean canEdit(){
        // This is re-evaluated on every call, so a device locked after the menu was built still
        // has editing disabled the next time the menu opens.
        return Capabilities.isEditingEnabled()
                && !context.getDevice ().isLocked();
    }

    private void buildMenu(){
        fbeMenu = new JMenu(Toolbox.getString("FBE_MENU_TITLE"));
        fbeMenu.addMenuListener(this);

        // devices that support it can switch back to the SFD
        if ( Capabilities.isSupported(context.getDevice())){
            JMenuItem item = new JMenuItem(Toolbox.getString("MENU_SWITCH_SFD"));
            item.setActionCommand("switch-sfd");
            item.addActionListener(this);
            fbeMenu.add(item);
            fbeMenu.addSeparator();
        }

        // Without an FBE the build stops here, leaving the item fields and functionBlockMenus
        // null; menuSelected returns early in that case.
        if ( fbe==null ) return;

        propertiesItem = new DMenuItem.FbePropertiesItem(fbe,getController(),true);
        fbeMenu.add(propertiesItem);
        renameItem = new DMenuItem.FbeRenameItem(fbe,true);
        fbeMenu.add(renameItem);
        deviceItem = new DMenuItem.DeviceItem(fbe.getDevice(),getController(),false,true);
        fbeMenu.add(deviceItem);

        fbeMenu.addSeparator();

        // function blocks
        addFunctionBlockItem = new JMenuItem(Toolbox.getString("MENU_NEW_FUNCTION_BLOCK"));
        addFunctionBlockItem.setActionCommand("add-fb");
        addFunctionBlockItem.addActionListener(this);
        fbeMenu.add(addFunctionBlockItem);

        // Builds one submenu per category in the model returned by createBlock(false), in model
        // order, and populateMenu fills each one.
        FunctionBlock.BlockComboModel cat = fbe.createBlock(false);
        functionBlockMenus = new JMenu[cat.size()];
        for (int i=0;i<functionBlockMenus.length;i++){
            FunctionBlock.Category cc = (FunctionBlock.Category)cat.get(i);
            functionBlockMenus[i] = new JMenu(cc.name);
            fbeMenu.add(functionBlockMenus[i]);
            populateMenu (functionBlockMenus[i],cc);
        }
        // Called only after every category is populated, so the list is at its final size.
        menuItemsToRefresh.trimToSize();
    }

    private void populateMenu(JMenu fbm,FunctionBlock.Category cc){
        Iterator it = cc.blocks.iterator();
        while (it.hasNext()){
            FunctionBlock.Definition def = (FunctionBlock.Definition)it.next();
            DMenuItem.FunctionBlockItem item = new DMenuItem.FunctionBlockItem(def,fbe);
            fbm.add(item);
            // Only definitions with requirements are remembered, because those are the items
            // refreshed on each menu open.
            if ( def.hasRequirements() )
                 menuItemsToRefresh.add(item);
        }
    }

    public JMenu getMenu(){
        return fbeMenu;
    }

    public void actionPerformed(ActionEvent evt){
        String cmd = evt.getActionCommand();
        if ( cmd.equals("add-fb")){
            // open the dialog for a new function block next to the view
            Point p = getController().getLocation ();
            new FunctionBlockDialog (fbe,p.x+10,p.y+30,getController());
        } else if (cmd.equals("switch-sfd")){
            // This item exists only for devices that Capabilities reports as supported.
            navigate("sfd.dvg");
        } else throw new RuntimeException ("unhandled Action command in DFBE: "+cmd);
     }


     // menu events
     public void menuCanceled(MenuEvent e){}
     public void menuDeselected(MenuEvent e){}
     public void menuSelected(MenuEvent e){
        // Without an FBE only the switch item was built, so there is nothing to update.
        if ( fbe==null ) return;
        addFunctionBlockItem.setEnabled (canEdit());
        propertiesItem.setEnabled (canEdit());
        deviceItem.setEnabled (canEdit());
        for (int i=0;i<functionBlockMenus.length;i++)
             functionBlockMenus[i].setEnabled (canEdit());
        Iterator it = menuItemsToRefresh.iterator();
        while (it.hasNext()){
            DMenuItem.FunctionBlockItem item = (DMenuItem.FunctionBlockItem)it.next();
            item.refresh();
        }
     }



     // DEventListener
     public boolean handleEvent(DEvent ev){
        // these event types change the layout
        switch (ev.getType()){
          // Types 7, 8 and 19 rebuild and repaint; every other type goes to the superclass.
          case 7:
          case 8:
          case 19:
               rebuildLayout ();
               repaint ();
               return true;

         default:
               return super.handleEvent(ev);
        }
    }
    public DEvent.EventKind getEventType(){
         return DEvent.DEVICE_EVENT;
    }

    ///////////////////////
    // layout to symbol

    private synchronized void rebuildLayout(){
        clearTargets ();
        if (rootSymbol!=null) rootSymbol.clearParent();

        // get function blocks for this FBE
        final double factor = 1.3;
        List fbl = fbe==null ? new ArrayList() : fbe.getSteps();
        int n = fbl.size();
        // Uses ceil(sqrt(n*1.3)) columns with a minimum of 2, and ceil(n/columns) rows with a
        // minimum of 1. For example, 7 blocks give ceil(sqrt(9.1)) = 4 columns and 2 rows, and no
        // blocks give 2 columns and 1 row.
        int n1 = (int)Math.ceil(Math.sqrt(n*factor));
        if ( n1<2 ) n1 = 2;
        int n2 = (int)Math.ceil((double)n/n1);
        if ( n2<1 ) n2 = 1;
        ArrayList list = new ArrayList();
        // add name
        Device dev = context.getDevice();
        // The header sits above the box at y = -62, left of the grid origin.
        DObject devObj = new DObject(this,-10,-62,dev,DRule.SCALE_TWELFTH);
        list.add(devObj);
        addTarget (devObj);
        list.add(new DString(this,30,-62+16f,200,TextStyle.BOLD_24_ALT, 0,dev,dev.getLabel()));
        list.add(new DString(30,-26f,TextStyle.BOLD_24_ALT, 0,Toolbox.getString("LABEL_FBE")));
        // add enclosing box
        list.add(new DObject(0,0,new Symbol(new DvgShape(new RoundRectangle2D.Double(-20,-20,n1*191.8+10,n2*130.0+10,10,10),ShapeStyle.PALETTE_TRY_2_ALT)),DRule.IDENTITY));
        // add all function blocks in a grid
        int xx=0,yy=0;
        // The box starts at (-20,-20) and is columns*191.8+10 wide by rows*130+10 high, so 7
        // blocks give 777.2 by 270 and an empty FBE gives 393.6 by 140. Each block sits at
        // (column*191.8, row*130).
        for (int i=0;i<fbl.size();i++){
            FunctionBlock fb = (FunctionBlock)fbl.get(i);
            DObject obj = new DObject(this,xx*191.8,yy*130.0,fb,DRule.IDENTITY);
            list.add(obj);
            // The device symbol and each block are targets; the text and the box are not.
            addTarget (obj);
            xx++;
            if ( xx>=n1 ){
                xx = 0;
                yy++;
            }
        }
        rootSymbol = new Symbol(list);
        rootSymbol.setSelected2(this,true);
    }




    private JMenu fbeMenu;
    private JMenuItem renameItem,addFunctionBlockItem;
    private JMenuItem propertiesItem,deviceItem;
    private JMenuItem removeItem;
    private JMenu[] functionBlockMenus;
    /**
     * Field initializers run before the constructor body, so this list exists when buildMenu calls
     * populateMenu to fill it.
     */
    private ArrayList menuItemsToRefresh = new ArrayList();
    private FBE        fbe;
    private UserData   userData;
}
