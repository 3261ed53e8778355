/*
 * Holds a diagram parsed from an XML DOM and acts as the root item that draws it, hit-tests it and
 * routes repaints for it. loadElements turns the document element's children into styles, fonts,
 * rules and symbols. It then looks up the root symbol and rule by name in a map that putSymbol
 * fills. A locked set of DObject graphic targets backs hit testing, selection, overlap reports and
 * target listings, each of which works on a copy of the set. Drawing, bounds and region repaints
 * go through the rule's transform to the attached DvgPanel. create picks a document class from the
 * "model" attribute, and load builds a panel-less document just to return its root symbol.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.panel.PanelTile;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.KeyModifiers;
import com.evlalix.dw1.tools.ui.UiUtils;
import com.evlalix.dw1.tools.ui.DvgPanel;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * As the root of the item tree it reports depth 0 and accepts no positive index, and as a DEvent
 * listener it reacts to model events by updating the objects under its root symbol.
 */
public class DVGDocument extends DItem implements DEvent.EventListener2
{
    /**
     * Symbol whose direct children are drawn, measured and scanned by handleEvent; it stays null
     * until loadElements finds it, unless the two-argument constructor supplied it.
     */
    Symbol rootSymbol = null;
    /**
     * Supplies the transform, mask and composite used by draw, getBounds2 and repaintRegion, which
     * read it without a null check, so it must be set before those run.
     */
    private DRule rule = null;
    /**
     * Read from the "container" attribute only when loadElements runs with isReload true;
     * createEditorSource resolves it into a file to open.
     */
    private String container;
    /**
     * Maps names to Node2 items for lookupSymbol; reload replaces it with an empty map and
     * clearParent sets it to null.
     */
    private Map symbols = new HashMap();
    /**
     * Top-level items built from the element children in document order; reload and clearParent
     * detach each of them.
     */
    private List children;
    DContext context = null;
    URL docUrl = null;
    /**
     * Every read and write locks on this set, and readers copy it first so their work runs outside
     * the lock.
     */
    private HashSet graphicTargets = new HashSet();
    /**
     * Stays "DDocument" until loadElements(true) replaces it with the localized "title" attribute.
     */
    private String title = "DDocument";
    protected DvgPanel canvas = null;

    /**
     * Only this constructor registers with DeviceDirectory; clearParent removes that registration.
     */
    DVGDocument(Document document, DContext context, URL docUrl, DvgPanel canvas) throws Exception
    {
        super(document, null);
        this.context = context;
        this.docUrl = docUrl;
        this.canvas = canvas;
        DeviceDirectory.addListener(this);
    }

    /**
     * Builds a document around a root symbol and rule given directly, with no DOM node, context or
     * panel.
     */
    public DVGDocument(Symbol rootSymbol, DRule rule)
    {
        super(null, null);

        this.rootSymbol = rootSymbol;
        this.rule = rule;
    }

    /**
     * Used by the static load methods, so the result has no URL or panel and is not registered as
     * a device listener.
     */
    DVGDocument(Document document, DContext context) throws Exception
    {
        super(document, null);

        this.context = context;
    }

    public DVGDocument getDocument()
    {
        return this;
    }

    /**
     * Failures, including those thrown while opening the named document, are shown to the user and
     * are not passed on to the caller.
     */
    void navigate(String symbolName)
    {
        try
        {
            getController().openDocument(symbolName, context);
        }
        catch(Exception exception)
        {
            Toolbox.showException(exception);
        }
    }

    /**
     * Detaches the old root, rule and children, re-reads the DOM from docUrl and rebuilds
     * everything; docUrl must be set, which only the four-argument constructor does.
     */
    public void reload() throws Exception
    {
        rootSymbol.clearParent();
        rule.clearParent();
        for(DiagramNode parent2 : (List<DiagramNode>) children)
            parent2.clearParent();

        // Clearing the root and rule is required, because loadElements only looks them up again
        // while they are null.
        rootSymbol = null;
        rule = null;
        symbols = new HashMap();
        synchronized(graphicTargets)
        {
            graphicTargets = new HashSet();
        }
        node = XmlUtilities.load(docUrl, false);
        loadElements(true);
        repaint();
    }

    /**
     * With isReload false the title, container and rule are left as they are, so a document built
     * by load keeps a null rule and container.
     */
    void loadElements(boolean isReload) throws Exception
    {

        Document document = (Document)node;
        Element documentElement = document.getDocumentElement();

        if(isReload)
            title = Toolbox.selectLocalized(documentElement.getAttribute("title"));

        if(isReload)
            container = documentElement.getAttribute("container");

        NodeList childNodes = documentElement.getChildNodes();

        int length = childNodes.getLength();
        children = new ArrayList(length);
        int i;
        for(i = 0;i < length;i++)
        {
            Node node = childNodes.item(i);
            // Type 1 is the DOM element node type, so text, whitespace and comment nodes between
            // elements are skipped.
            if(node.getNodeType() != 1)
                continue;

            Element element = (Element)node;
            String name = element.getNodeName();

            if(name.equals("style"))
                children.add(new ShapeStyle(element, this));

            else if(name.equals("font"))
                children.add(new TextStyle(element, this));

            else if(name.equals("rule"))
                children.add(new DRule(element, this));

            else if(name.equals("symbol"))
            {
                children.add(new Symbol(element, this));

            } else
            {
                // Any other element name stops the whole load; the localized message ends with the
                // offending tag name.
                throw new DvgException(Toolbox.getString("DVG_INVALID_CHILD") + name);
            }
        }

        // The lookups only find names put in the map by the time the loop ends; an unknown name
        // yields null.
        if(rootSymbol == null)
            rootSymbol = (Symbol)lookupSymbol(document.getDocumentElement().getAttribute("symbol"));

        if(isReload && rule == null)
            rule = (DRule)lookupSymbol(document.getDocumentElement().getAttribute("rule"));

        rootSymbol.setSelected2(this, isReload);
    }

    /**
     * A second put under the same name replaces the first entry.
     */
    void putSymbol(String name, Node2 symbol)
    {
        symbols.put(name, symbol);
    }

    Node2 lookupSymbol(String name)
    {
        return (Node2)symbols.get(name);
    }

    void clearTargets()
    {
        synchronized(graphicTargets)
        {
            graphicTargets.clear();
        }
    }

    void addTarget(DObject graphicTarget)
    {
        synchronized(graphicTargets)
        {
            graphicTargets.add(graphicTarget);
        }
    }

    void removeTarget(DObject graphicTarget)
    {
        synchronized(graphicTargets)
        {
            graphicTargets.remove(graphicTarget);
        }
    }

    void removeTargets(List graphicTargetList)
    {
        synchronized(graphicTargets)
        {
            for(Iterator iterator = graphicTargetList.iterator();iterator.hasNext();)
            {
                graphicTargets.remove(iterator.next());
            }

        }
    }

    /** Stops whatever this document runs on its own; a plain document runs nothing. */
    public void stopExecution() throws Exception
    {
    }

    public void placeTool(DiagramTool tool, double x, double y)
    {
    }

    public void placeSymbol(String name, double x, double y) throws Exception
    {
    }

    /**
     * Each target gives one line, for example "(10, 20, 30x40)" followed by a tab and the target's
     * text, under a header that shows the count.
     */
    public String describeTargets()
    {
        ArrayList graphicTargetsSnapshot;
        synchronized(graphicTargets)
        {
            graphicTargetsSnapshot = new ArrayList(graphicTargets);
        }
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("Graphic targets for ");
        stringbuffer.append(toString());
        stringbuffer.append(" [");
        stringbuffer.append(graphicTargetsSnapshot.size());
        stringbuffer.append("]\n");
        Iterator iterator = graphicTargetsSnapshot.iterator();
        while(iterator.hasNext()) 
        {
            DObject graphicTarget = (DObject)iterator.next();
            Rectangle rectangle = graphicTarget.getBounds2().getBounds();
            stringbuffer.append("(");
            stringbuffer.append(rectangle.x);
            stringbuffer.append(", ");
            stringbuffer.append(rectangle.y);
            stringbuffer.append(", ");
            stringbuffer.append(rectangle.width);
            stringbuffer.append("x");
            stringbuffer.append(rectangle.height);
            stringbuffer.append(")");
            stringbuffer.append("\t");
            stringbuffer.append(graphicTarget.toString());
            stringbuffer.append("\n");
        }

        return stringbuffer.toString();
    }

    /**
     * Compares integer bounding rectangles, not exact shapes, so two L-shaped targets whose boxes
     * cross are reported even if they do not touch; n targets take n(n-1)/2 comparisons.
     */
    void reportOverlaps()
    {
        ArrayList graphicTargetsSnapshot;
        synchronized(graphicTargets)
        {
            graphicTargetsSnapshot = new ArrayList(graphicTargets);
        }
        boolean hasNoOverlaps = true;
        // Each target is removed before comparing, so every pair is checked once
        Iterator iterator = graphicTargetsSnapshot.iterator();
        while(iterator.hasNext()) 
        {
            DObject firstGraphicTarget = (DObject)iterator.next();
            // The removal only touches the copy, never the shared set.
            iterator.remove();
            Rectangle firstRectangle = firstGraphicTarget.getBounds2().getBounds();
            Iterator nestedIterator = graphicTargetsSnapshot.iterator();
            while(nestedIterator.hasNext()) 
            {
                DObject secondGraphicTarget = (DObject)nestedIterator.next();
                Rectangle secondRectangle = secondGraphicTarget.getBounds2().getBounds();
                if(firstRectangle.intersects(secondRectangle))
                {
                    hasNoOverlaps = false;
                    System.out.println(("Graphic target possible overlap between " + firstGraphicTarget) + " and " + secondGraphicTarget);
                }
            }
        }

        if(hasNoOverlaps)
            System.out.println("No graphic target overlaps detected");
    }

    /**
     * Detaches everything and unregisters from DeviceDirectory; afterwards the symbol map and
     * children are null and the panel is gone.
     */
    public void clearParent()
    {
        rootSymbol.clearParent();
        rule.clearParent();
        if(children != null)
        {
            for(Iterator iterator = children.iterator();iterator.hasNext();((DiagramNode)iterator.next()).clearParent());
        }
        DeviceDirectory.removeListener(this);
        symbols = null;
        children = null;
        synchronized(graphicTargets)
        {
            graphicTargets.clear();
        }
        canvas = null;
        super.clearParent();
    }

    /**
     * The panel must not be null; once attached it is asked to refit the view if the diagram is
     * off screen.
     */
    public void attachPanel(DvgPanel dvgPanel)
    {
        canvas = dvgPanel;
        canvas.fitIfOffscreen();
    }

    public DvgPanel getPanel()
    {
        return canvas;
    }

    public void applyCursor(Cursor cursor)
    {
        if(canvas != null)
            canvas.setCursor(cursor);
    }

    /**
     * Returns null while no panel is attached, so callers such as navigate depend on attachPanel
     * or the panel-taking constructor.
     */
    public KeyModifiers getController()
    {
        if(canvas == null)
            return null;
        else
            return canvas.getTool();
    }

    public void onDeviceChanged(Device device)
    {
    }

    public void onBlockChanged(FunctionBlock functionBlock)
    {
    }

    public void repaint()
    {
        if(canvas != null)
            canvas.repaint();
    }

    /**
     * An item without bounds falls back to repainting the whole panel.
     */
    public void repaintFor(DItem item)
    {
        if(item == null)
            return;
        Area bounds = item.getBounds2();
        if(bounds != null)
            repaintRegion(item, bounds);
        else
            repaint();
    }

    public void onTileUpdate(PanelTile panelTile)
    {
        repaint();
    }

    public void repaintArea(Area area)
    {
        repaintRegion(null, area);
    }

    /**
     * The area is given in the item parent's coordinates and is mapped through that parent's
     * transform. With no item it is mapped through the document rule. An item with no parent
     * triggers a full repaint, and the untransformed area is then still passed on.
     */
    public void repaintRegion(DItem dItem, Area area)
    {
        if(canvas == null)
            return;
        Area area1 = new Area(area);
        if(dItem != null)
        {
            DItem item = dItem.getParent2();
            if(item == null)
                repaint();
            else
                area1.transform(item.getTransform());
        } else
        {
            area1.transform(rule.getTransform());
        }
        Rectangle2D rectangle2D = area1.getBounds2D();
        if(rectangle2D != null)
        {
            // Margin around the region so that outlines are repainted too
            double d = 12D;
            // For example, bounds at (100, 50) of size 20x10 repaint the region at (88, 38) of
            // size 44x34.
            canvas.repaintRegion(rectangle2D.getX() - d, rectangle2D.getY() - d, rectangle2D.getWidth() + 2D * d, rectangle2D.getHeight() + 2D * d);
        }
    }

    public void resetPanel()
    {
        DvgPanel panel = getPanel();
        if(panel != null)
            panel.fitIfOffscreen();
    }

    public ArrayList objectsAt(double x, double y)
    {
        return findObjectsAt(new java.awt.geom.Point2D.Double(x, y));
    }

    /**
     * Tests each target with containsPoint against a copy of the set; because the set is a
     * HashSet, the order of the returned list is not fixed.
     */
    public ArrayList findObjectsAt(Point2D point)
    {
        ArrayList result = new ArrayList();
        ArrayList graphicTargetsSnapshot;
        synchronized(graphicTargets)
        {
            graphicTargetsSnapshot = new ArrayList(graphicTargets);
        }
        DObject graphicTarget;
        for(Iterator iterator = graphicTargetsSnapshot.iterator();iterator.hasNext();)
        {
            graphicTarget = (DObject)iterator.next();
            if(graphicTarget.containsPoint(point))
                result.add(graphicTarget);
        }

        return result;
    }

    public DObject objectAt(double x, double y)
    {
        return topObjectAt(new java.awt.geom.Point2D.Double(x, y));
    }

    /**
     * Picks one object among the hits. Any object whose event source has a cursor value above the
     * best so far wins, and the best starts at 0. An object with no event source is taken only
     * while nothing has been picked. For hits A (no source), B (cursor 2) and C (cursor 5), A is
     * picked first and then replaced by B and then C, so C is returned. If only objects with
     * cursor 0 are hit, the result is null.
     */
    public DObject topObjectAt(Point2D point)
    {

        DObject selectedTarget = null;
        int highestCursor = 0;
        ArrayList targetsAtPoint = findObjectsAt(point);
        Iterator targetIterator = targetsAtPoint.iterator();
        label0:
        do
        {
            while (true)
            {
                // The labelled loop ends only here, once the hits run out; on ties the first hit
                // met wins.
                if (!targetIterator.hasNext()) {
                    break label0;
                }

                DObject currentTarget = (DObject)targetIterator.next();
                DiagramTool diagramTool = currentTarget.getEventSource();

                if (diagramTool == null)
                {
                    if (selectedTarget == null)
                    {
                        selectedTarget = currentTarget;
                    }
                } else {
                    int cursorValue = diagramTool.getCursor();
                    if (cursorValue > highestCursor)
                    {
                        selectedTarget = currentTarget;
                        highestCursor = cursorValue;
                    }
                }
            }
        }
        while(true);

        return selectedTarget;
    }

    /**
     * Matches by identity with the event source; if several objects share a source, which one is
     * returned depends on set order.
     */
    public DObject findObjectFor(DiagramTool diagramTool)
    {
        ArrayList targetsWithSourceSnapshot;
        synchronized(graphicTargets)
        {
            targetsWithSourceSnapshot = new ArrayList(graphicTargets);
        }
        DObject result = null;
        DObject currentObject;
        for(Iterator iterator = targetsWithSourceSnapshot.iterator();iterator.hasNext();)
        {
            currentObject = (DObject)iterator.next();
            if(currentObject.getEventSource() == diagramTool)
            {
                result = currentObject;
                break;
            }
        }

        return result;
    }

    /**
     * Does nothing without a panel or when no object shows that tool; otherwise the panel zooms to
     * the object's hit area.
     */
    public void showSelection(DiagramTool diagramTool)
    {
        DObject targetObj = findObjectFor(diagramTool);
        if(targetObj == null || canvas == null)
            return;
        Shape shape = (Shape)targetObj.getHitArea();
        canvas.zoomToShape(shape);
    }

    public void onHover(double x, double y)
    {
    }

    public void onMouseDrag(double x, double y, MouseEvent mouseEvent)
    {
    }

    public void onMouseRelease(double x, double y, MouseEvent mouseEvent)
    {
    }

    /**
     * The menu holds a single context item bound to this panel and mouse event.
     */
    public void showPopupMenu(Point2D point, MouseEvent mouseEvent)
    {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(new DMenuItem.ContextMenuItem(getPanel(), mouseEvent));
        UiUtils.showPopupAtMouse(popupMenu, mouseEvent);
    }

    /**
     * Resolves the container into a document URL and context. "$dev" opens "directory.dvg" for a
     * supported SFD-capable device and the device's own path otherwise. "$fbe" opens "fbe.dvg"
     * with a new context holding only the device when the device is supported or has function
     * blocks off the device; otherwise it opens the device path, or "directory.dvg" when there is
     * no device. Other names are used as given. A null or empty result gives null, so hasSource is
     * false.
     */
    public KeyModifiers.DocumentLocation createEditorSource() throws Exception
    {
        String targetContainer = container;
        DContext targetContext = context;
        if(container != null && context != null && context.hasDevice())
        {
            Device device = context.getDevice();
            if(container.equals("$dev"))
            {
                if(Capabilities.isSupported(device) && device.isSfdCapable())
                    targetContainer = "directory.dvg";
                else
                    targetContainer = device.getDvgPath();
            } else
            if(container.equals("$fbe"))
                if(Capabilities.isSupported(device) || UiUtils.hasFunctionBlockOffDevice(targetContext))
                {
                    targetContainer = "fbe.dvg";
                    targetContext = new DContext(targetContext.getDevice());
                } else
                if(device != null)
                    targetContainer = device.getDvgPath();
                else
                    targetContainer = "directory.dvg";
        }
        // The directory diagram is always opened without a context, whatever branch chose it.
        if("directory.dvg".equals(targetContainer))
            targetContext = null;
        if(targetContainer == null || targetContainer.equals(""))
            return null;
        URL targetUrl = Toolbox.getGraphicsUrl(targetContainer);
        return new KeyModifiers.DocumentLocation(targetUrl, targetContext);
    }

    public boolean hasSource() throws Exception
    {
        return createEditorSource() != null;
    }

    public boolean isResizable()
    {
        return false;
    }

    public void onAttach()
    {
    }

    public DContext getContext()
    {
        return context;
    }

    public void setContext(DContext dContext)
    {
        context = dContext;
    }

    public Device getDevice()
    {
        if(context != null)
            return context.getDevice();
        else
            return null;
    }

    /**
     * The current rule must be non-null; it is detached before the new one replaces it.
     */
    public void setRule(DRule dRule)
    {
        rule.clearParent();
        rule = dRule;
    }

    public URL getUrl()
    {
        return docUrl;
    }

    /**
     * Gives the title, then the runtime class, then hashCode in hex inside parentheses.
     */
    public String toString()
    {
        return title + "(" + getClass() + " @" + Integer.toHexString(hashCode()) + ")";
    }

    /**
     * Writes one tab per indent level, then this document, then the root symbol's tree one level
     * deeper.
     */
    public void appendTo(StringBuffer stringBuffer, int indent)
    {

        for(int i = 0; i < indent; i++) {
            stringBuffer.append("\t");
        }

        stringBuffer.append(toString());
        stringBuffer.append("\n");
        if(rootSymbol != null) {
            rootSymbol.appendTo(stringBuffer, indent + 1);
        }
    }

    /**
     * Builds the document class named by the "model" attribute and fills it through
     * loadElements(true). The empty model and "FB" both give a plain document. Any other model
     * beginning with "T" gives a UserDiagram, which is passed the model. Unknown models throw
     * before anything is loaded.
     */
    public static DVGDocument create(Document document, DContext context, URL url, DvgPanel canvas) throws Exception
    {
        DVGDocument result = null;

        String model = document.getDocumentElement().getAttribute("model");
        switch (model)
        {
            case "":
                result = new DVGDocument(document, context, url, canvas);
                break;

            case "D":
                result = new DirectoryMenu(document, url, canvas);
                break;

            case "C":
                result = new DConnections(document, context, url, canvas);
                break;

            case "FBE":
                // This case needs a non-null context; a supported SFD-capable device gets the DSFD
                // view and all others get the FbeMenu view.
                if(Capabilities.isSupported(context.getDevice()) && context.getDevice().isSfdCapable())
                    result = new DSFD(document, context, url, canvas);
                else
                    result = new FbeMenu(document, context, url, canvas);
                break;

            case "FBX":
                result = new FbeMenu(document, context, url, canvas);
                break;

            case "SFD":
                result = new DSFD(document, context, url, canvas);
                break;

            case "FB":
                result = new DVGDocument(document, context, url, canvas);
                break;

            case "U":
                result = new UserDiagram(document, url, model, canvas);
                break;

            case "PNL":
                result = new DPanel(document, url, canvas);
                break;

            default:
                if (model.startsWith("T")) {
                    result = new UserDiagram(document, url, model, canvas);
                } else {
                    throw new Exception("invalid model: " + model);
                }
                break;
        }

        result.loadElements(true);
        return result;
    }

    public String getTitle()
    {
        return title;
    }

    public static Symbol load(Document document) throws Exception
    {
        return load(document, null);
    }

    /**
     * The temporary document never gets a panel or a listener registration, and only its root
     * symbol is returned.
     */
    public static Symbol load(Document document, DContext context) throws Exception
    {
        DVGDocument dvgDocument = new DVGDocument(document, context);
        dvgDocument.loadElements(false);
        return dvgDocument.getRootSymbol();
    }

    public Symbol getRootSymbol()
    {
        return rootSymbol;
    }

    public boolean isBusy()
    {
        return false;
    }

    /**
     * Handles only types 4, 5 and 29 and returns true for those and false for all others. For 4
     * and 5, each direct child of the root whose event source is a DeviceViewable with a drawing
     * takes that drawing as its new source and gets its own region repainted. Nested symbols are
     * not visited in that case. For 29, parameter-backed objects are refreshed at any depth and
     * the whole panel is repainted.
     */
    public boolean handleEvent(DEvent event)
    {
        switch(event.getType())
        {
        case 4:
        case 5:
            if(rootSymbol != null)
            {
                for(Iterator childIterator = rootSymbol.childIterator(); childIterator.hasNext();)
                {
                    DItem currentChild = (DItem)childIterator.next();
                    if(currentChild instanceof DObject)
                    {
                        DObject targetObject = (DObject)currentChild;
                        DiagramTool eventSource = targetObject.getEventSource();
                        if(eventSource instanceof DeviceDirectory.DeviceViewable)
                        {
                            DiagramTool drawingTool = ((DeviceDirectory.DeviceViewable)eventSource).getDrawing();
                            if(drawingTool != null)
                            {
                                targetObject.setEventSource(drawingTool);
                                repaintFor(targetObject);
                            }
                        }
                    }
                }

            }
            return true;

        case 29:
            removeParameterObjects(rootSymbol);
            repaint();
            return true;
        }
        return false;
    }

    public DEvent.EventKind getEventType()
    {
        return DEvent.MODEL_EVENTS;
    }

    /**
     * Walks the symbol tree depth first. Objects whose event source is a Parameter get
     * refreshVariant, and the walk does not descend below them. Every other object is searched
     * through its own symbol, and a null symbol ends that branch.
     */
    private void removeParameterObjects(Symbol symbol)
    {
        if(symbol != null)
        {
            for(Iterator childIter = symbol.childIterator(); childIter.hasNext();)
            {
                DItem child = (DItem)childIter.next();
                if(child instanceof DObject)
                {
                    DObject obj = (DObject)child;
                    DiagramTool src = obj.getEventSource();
                    if(src instanceof Parameter)
                        obj.refreshVariant();
                    else
                        removeParameterObjects(obj.getSymbol());
                }
            }

        }
    }

    public JMenu getMenu()
    {
        return null;
    }

    public JComponent getComponent()
    {
        return null;
    }

    public boolean isGraphical()
    {
        return true;
    }

    public boolean isSelectable()
    {
        return false;
    }

    public boolean isMovable()
    {
        return false;
    }

    public void onDeselect()
    {
    }

    public boolean isDropTarget()
    {
        return true;
    }

    public void beep2()
    {
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Every drag over the document is rejected, while the cursor still shows the move cursor.
     */
    public void onDragOver(double x, double y, DropTargetDragEvent dropTargetDragEvent)
    {
        dropTargetDragEvent.rejectDrag();
        DynamicsManager.setCursor(DynamicsManager.moveCursor);
        repaint();
    }

    public void onDragExit(DropTargetEvent dropTargetEvent)
    {
        repaint();
    }

    public DiagramTool findDropTarget(double x, double y)
    {
        return null;
    }

    public void onDrop(double x, double y, DropTargetDropEvent dropTargetDropEvent)
    {
        dropTargetDropEvent.rejectDrop();
    }

    public void onDragMove(double x, double y, DropTargetDragEvent dropTargetDragEvent)
    {
    }

    public void onEvent(EventObject eventObject)
    {
    }

    /**
     * Asks for an image one pixel larger than the bounds, so the scale caps at 1 and the diagram
     * is drawn at full size; bounds of 200x100 give a 201x101 image.
     */
    public BufferedImage createSnapshot() throws Exception
    {
        Rectangle boundsRect = getBounds2().getBounds();
        int width = 1 + boundsRect.width;
        int height = 1 + boundsRect.height;
        return createScaledImage(width, height);
    }

    /**
     * Scales to fit the requested size but never enlarges. For bounds at (50, 20) of size 200x100
     * and a request of 100x100, the scale is min(0.5, 1.0, 1) = 0.5. The translation is applied
     * before the scale, so the bounds corner lands at (0, 0), and the image is 101x51.
     */
    public BufferedImage createScaledImage(int originalWidth, int originalHeight) throws Exception
    {

        // The bounds are taken with the original rule, before the temporary one is swapped in.
        Rectangle boundsRect = getBounds2().getBounds();
        double widthScale = (double)originalWidth / (double)boundsRect.width;
        double heightScale = (double)originalHeight / (double)boundsRect.height;
        double scale = Math.min(Math.min(widthScale, heightScale), 1.0d);
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        transform.translate(-boundsRect.x, -boundsRect.y);
        // Render with a temporary rule, then put the original one back
        DRule originalRule = rule;
        rule = new DRule(transform);
        try
        {
            // Type 2 is TYPE_INT_ARGB, so areas the diagram does not paint stay transparent.
            BufferedImage image = new BufferedImage(scaleDimension(boundsRect.width, scale), scaleDimension(boundsRect.height, scale), 2);


            Graphics2D graphics = (Graphics2D)image.getGraphics();
            graphics.setRenderingHints(DvgPanel.HIGH_QUALITY_HINTS);
            draw(graphics, false);

            graphics.dispose();
            return image;
        }
        finally
        {
            // The original rule is restored even when drawing throws, so the document keeps its
            // normal view.
            rule = originalRule;
        }
    }

    /**
     * Adds one pixel before scaling and rounds up, so with a scale of 0.5 a dimension of 100
     * becomes ceil(50.5) = 51.
     */
    private static int scaleDimension(int dimension, double scaleFactor)
    {
        return (int)Math.round(Math.ceil(scaleFactor * (double)(1 + dimension)));
    }

    /**
     * Does nothing while the document is hidden. The rule's transform, mask and composite stay
     * applied to the passed graphics after the call returns. Children are drawn in iteration
     * order, so later ones paint over earlier ones.
     */
    public void draw(Graphics2D graphics, boolean forceDraw) throws DvgException
    {
        if(visible)
        {
            graphics.transform(rule.getTransform());
            Shape mask = rule.getMask();
            if(mask != null)
                graphics.clip(mask);
            graphics.setComposite(rule.getComposite());
            paintSelf(graphics, forceDraw);
            for(Iterator childIterator = rootSymbol.childIterator(); childIterator.hasNext();)
            {
                DItem child = (DItem)childIterator.next();
                child.draw(graphics, forceDraw);
            }

        }
    }

    public void paintSelf(Graphics2D graphics, boolean forceDraw) throws DvgException
    {
    }

    /**
     * Joins the bounds of the root's direct children, skipping any that are null, and maps the
     * result through the rule; with no children the area is empty.
     */
    public Area getBounds2()
    {
        Area boundsArea = new Area();
        for(Iterator childIterator = rootSymbol.childIterator(); childIterator.hasNext();)
        {
            DItem child = (DItem)childIterator.next();
            Area num = child.getBounds2();
            if(num != null)
                boundsArea.add(num);
        }

        boundsArea.transform(rule.getTransform());
        return boundsArea;
    }

    /**
     * Returns a new transform each call, so callers may change it freely; with no rule it is the
     * identity.
     */
    public AffineTransform getTransform()
    {
        if(rule != null)
            return new AffineTransform(rule.getTransform());
        else
            return new AffineTransform();
    }

    public int getPriority()
    {
        return 1;
    }

    public int getDepth()
    {
        return 0;
    }

    /**
     * Only indexes of zero or below are accepted; any positive index throws.
     */
    public void setIndex(int index)
    {
        if(index > 0) {
            throw new IndexOutOfBoundsException();
        }
    }

    public double getWeight(DObject object)
    {
        return 1.0D;
    }

    public double getSpacing()
    {
        return 30D;
    }

    public ObjectArrayHolder getExtras()
    {
        return null;
    }

    public void setExtras(ObjectArrayHolder objectArrayHolder)
    {
    }

    /**
     * Holds the given array as is; getValues returns that same array, so changes made through
     * either reference are seen by both.
     */
    public static class ObjectArrayHolder
    {
        private Object[] values;
        public ObjectArrayHolder(Object[] objects)
        {
            values = objects;
        }
        public Object[] getValues()
        {
            return values;
        }
    }
}
