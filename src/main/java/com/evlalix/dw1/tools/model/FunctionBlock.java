package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DContext.UrlContext;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.FbeMenu;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.model.Parameter.ParameterInfo;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.DynamicsManager;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.ByteArrayInputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.ComboBoxModel;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Represents a specific <em>function block</em> in the
 * function block diagram, distinguished by its engine, its definition
 * and its block number.
 *
 */
public class FunctionBlock extends DiagramTool implements DEvent.EventListener, UserData.OrientationHolder, Transferable {
    // constants
    public static final String SYSTEM_SYMBOL = "system";
    public static final int FIRMWARE_CODE_0 = 0;
    public static final int NO_STATUS = -4;
    public static final int INVALID_STATUS = NO_STATUS - 1;
    public static final int SYSTEM_KIND = 1;
    public static final int DEFAULT_STATUS = NO_STATUS;
    public static final int STATUS_CODE_226 = 226;
    public static final int STATUS_CODE_227 = 227;
    public static final int STATUS_CODE_239 = 239;
    public static final int STATUS_CODE_240 = 240;
    public static final int STATUS_CODE_242 = 242;
    private static final double CIRCLE_RADIUS = 10;
    private static final double HIT_RADIUS_SQUARED = CIRCLE_RADIUS * CIRCLE_RADIUS;
    private static GeneralPath OUTLINE_CIRCLE = null;
    private static GeneralPath OUTLINE_ARROW_LEFT = null;
    private static GeneralPath OUTLINE_ARROW_RIGHT = null;

    /** parent block engine */
    public final FBE owner;
    /** absolute offset of the block */
    public int blockId;
    /** immutable block definition shared by all instances */
    public final Definition definition;
    /** current "hovered" one, for actions */
    private Parameter hoveredParameter = null;
    /** current drop target for drag events */
    private Parameter dropTargetParameter = null;
    /** current "hovered" one, for drawing */
    private Parameter selectedParameter = null;
    /** the current outline for drawing */
    private DvgShape hoverOutline = null;
    /** flag and bit masks for potential hover regions */
    private static final int HOVER_BIT = 0x0010;
    private static final int REGION_BODY = 1;
    private static final int REGION_TITLE = 2;
    private static final int REGION_PARAMETER = 3;
    private static final int REGION_BODY_HOVER = REGION_BODY | HOVER_BIT;
    private static final int REGION_TITLE_HOVER = REGION_TITLE | HOVER_BIT;
    private static final int REGION_PARAMETER_HOVER = REGION_PARAMETER | HOVER_BIT;
    /** offset for hover ring */
    private static final double HOVER_OFFSET = -15;
    private static final double PARAMETER_HOVER_OFFSET = -11.5;
    /** helper transformations for parameter symbols */
    private static AffineTransform TRANSFORM_IDENTITY = new AffineTransform(1f, 0f, 0f, 1f, 0f, 0f);
    private static AffineTransform TRANSFORM_ROTATE_LEFT = new AffineTransform(0f, -1f, -1f, 0f, 0f, 0f);
    private static AffineTransform TRANSFORM_ROTATE_HALF = new AffineTransform(-1f, 0f, 0f, -1f, 0f, 0f);
    private static AffineTransform TRANSFORM_ROTATE_RIGHT = new AffineTransform(0f, 1f, 1f, 0f, 0f, 0f);
    /** event dispatcher */
    private DEvent.EventDispatcher eventHandler = new DEvent.EventDispatcher(this);
    /** metrics for label */
    private static final double LABEL_RADIUS = 10;
    private static final double LABEL_EXTRA = 20;
    /** data format supported */
    public static DataFlavor TRANSFER_FLAVOR;
    private static DataFlavor[] transferFlavors;
    /** protection levels */
    public static final Protection PROT_NORMAL = new Protection.NormalProtection();
    public static final Protection PROT_SYSTEM = new Protection.SystemProtection();
    public static final Protection PROT_DEV = new Protection.DevProtection();
    /** the default definition set to load */
    private static final String DEFINITIONS_PATH = "com/evlalix/dw1/tools/data/FBs.txt";
    /** the function block definition registry */
    public static DefinitionRegistry definitions;

    static {

        try {
            OUTLINE_CIRCLE = DvgShape.parsePath("O -10 -10 20");
            OUTLINE_ARROW_LEFT = DvgShape.parsePath("M 0 -10 L 10 0 L 0 10 B -13.5 9.5 -13.5 -9.5 0 -10");
            OUTLINE_ARROW_RIGHT = DvgShape.parsePath("M -7 -7 L 0 0 L -7 7 Q -4 10 0 10 B 13.5 9.5 13.5 -9.5 0 -10 Q -4 -10 -7 -7");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
        TRANSFER_FLAVOR = new DataFlavor(FunctionBlock.class, null);
        TRANSFER_FLAVOR.setHumanPresentableName(Toolbox.getString("FUNCTION_BLOCK_FLAVOR"));
        transferFlavors = new DataFlavor[] {
                TRANSFER_FLAVOR,
                DataFlavor.stringFlavor,
                DataFlavor.getTextPlainUnicodeFlavor()
        };
        // load the function block definitions
        definitions = FileUtilities.loadFunctionBlockSet(DEFINITIONS_PATH);
    }

    /** contructor */
    public FunctionBlock(FBE owner, Definition definition, int blockId) {
        this.owner = owner;
        this.definition = definition;
        this.blockId = blockId;
    }

    /** equality check */
    public boolean equals(Object o) {
        if(!(o instanceof FunctionBlock))
            return false;
        FunctionBlock other = (FunctionBlock)o;
        return owner == other.owner && other.definition == definition && blockId == other.blockId;
    }

    /** @return the hashcode is something folksy based on content */
    public int hashCode() {
        int code = blockId;
        if(definition != null)
            code += 37 * (17 + 17 + 595 + definition.hashCode());
        if(owner != null)
            code += 37 * (17 + 17 + 595 + owner.hashCode());
        return code;
    }

    /** @return the device we belong to */
    public Device getDevice() {
        return owner.getDevice();
    }

    /** @return the owner firmware */
    public Firmware getFirmware() {
        return owner.getFirmware();
    }

    /** @return final absolute trailing offset */
    public int getBlockId() {
        return blockId;
    }

    /** @return the number of parameters associated with the block */
    public int getParameterCount() {
        return definition.parameterCount;
    }

    /** @return the block function block id */
    public int getFunctionKind() {
        return (isSystemBlock() ? SYSTEM_KIND : definition.id);
    }

    public boolean isSystemBlock() {
        return definition == getDefinition(SYSTEM_KIND, owner);
    }

    /** hands the block to the engine if its protection allows editing */
    public void saveIfNeeded() throws Exception {
        if (definition.protection.isEditable())
            owner.addBlock(this);
    }

    /** @return whether the block has a parameter with dynamic values */
    public boolean hasDynamicParameter() {
        ParameterIterator pit = definition.parameterIterator();
        while(pit.hasNext())
                if (pit.next().type instanceof ParameterType.ChoiceType)
                    return true;
        return false;
    }

    /**
     * @return false if any choice type parameter of the block currently holds zero, true otherwise
     */
    public boolean isUnset() {
        ParameterIterator pi = definition.parameterIterator();
        while(pi.hasNext()) {
            ParameterInfo info = pi.next();
            if (info.type instanceof ParameterType.ChoiceType && pi.resolve(this).getDoubleValue() == 0)
                return false;
        }
        return true;
    }

    /** modify the block's custom name */
    public void setCustomName(final String value) throws Exception {
        getDevice().getUserData().setFunctionBlockName(this, value);
    }

    /** display this editor */
    public void openEditor() throws Exception {
        Toolbox.showWarning(this);
    }

    /** @return a string display */
    public String getIdentifierString() {
        return definition.name + "@" + blockId;
    }

    /** @return just a label, suitable for contexts where there is no space for an operation */
    public String getLabel() {
        String name = null;
        UserData data = getDevice().getUserData();
        if(data != null)
            name = data.getFunctionBlockName(this);
        if(name == null)
            name = "@" + blockId;
        return name;
    }

    /** @return a string display */
    public String describe() {
        String name = null;
        UserData data = getDevice().getUserData();
        if(data != null)
            name = data.getFunctionBlockName(this);
        if(name == null)
            name = getIdentifierString();
        return name;
    }

    /** @return the object as a string, which combines the description and the address */
    public String toString() {
        return describe();
    }

    /** @return the object as a pure text string */
    public String getTextRepresentation() {
        StringBuffer s = new StringBuffer();
        s.append(this);
        s.append("\n");
        s.append(getIdentifierString());
        s.append("\n");
        s.append(definition.description);
        return s.toString();
    }

    /**
     * Find a parameter by screen location. Returns null in
     * the event the parameter symbol isn't directly touched.
     * For use in event callbacks.
     * @param point the location
     * @return a parameter, if any
     */
    protected Parameter findParameterAt(Point2D point) {
        // the block lists open the block menu without a point (onPopupTrigger(null, e))
        return point == null ? null : findParameterAt(point.getX(), point.getY());
    }

    /**
     * Find a parameter by screen location. Returns null in
     * the event the parameter symbol isn't directly touched.
     * For use in event callbacks.
     * @param x the x
     * @param y the y
     * @return a parameter, if any
     */
    protected Parameter findParameterAt(double x, double y) {
        ParameterIterator it = definition.parameterIterator();
        while(it.hasNext()) {
            ParameterInfo info = it.next();
            if(info.direction == Parameter.DIRECTION_INTERNAL)
                continue;
            double dx = info.offsetX - definition.bounds.getX() - x;
            double dy = info.offsetY - definition.bounds.getY() - y;
            if(dx * dx + dy * dy < HIT_RADIUS_SQUARED)
                return it.resolve(this);
        }
        return null;
    }

    /**
     * Return a parameter, if it exists. The Id passed in must be a
     * valid identifier, otherwise the debugger asserts.
     * @param id the id to look for
     * @return a parameter, if any
     */
    public Parameter getParameter(int id) {
        assert id >= blockId && id < blockId + definition.parameterCount;
        int key = id - blockId;
        ParameterInfo info = FBE.FbeErrors.lookupParameter(definition.id, key, owner);
        return getDevice().resolveParameter(id, this, info);
    }

    /** @return the url contexts, if any */
    public UrlContext[] getUrlContexts(final Parameter parameter) {
        return getUrlContexts(parameter, false);
    }

    /** @return the url contexts, if any */
    public UrlContext[] getUrlContexts(final Parameter parameter, final boolean symbolOnly) {
        try {
            UserData userData = getDevice().getUserData();
            if (!symbolOnly && Capabilities.isSupported(getDevice()) & userData != null) {
                if (userData.hasFunctionBlockLocation(this) || userData.hasLocation(parameter))
                    return new UrlContext[]{new UrlContext(this, "sfd.dvg"), new UrlContext(this, definition.helpTarget)};
            }
            return new UrlContext[]{new UrlContext(this, definition.helpTarget)};
        } catch(Exception e) {
            Toolbox.logException(e);
            return null;
        }
    }

    /** @return true whether we know of a certain parameter */
    public boolean containsParameterId(int parameterId) {
        int key = parameterId - blockId;
        return key >= 0 && key < definition.parameterCount;
    }

    /**
     * Fills in the values inside the argument array with the values this block may be able to
     * contain. Read-only values are always recomputed.
     * @param array a sparse array
     */
    public void fillValues(final DoubleValueMap array) {
        for(int i = 0; i < definition.parameterCount; ++i) {
            ParameterInfo info = FBE.FbeErrors.lookupParameter(definition.id, i, owner);
            int id = blockId + i;
            if(info.protection.isReadOnly() || !array.hasValue(id))
                array.setValue(id, info.type.computeValue(this, info));
        }
    }

    /** removes parameters from the array */
    public void removeValues(final DoubleValueMap array) {
        for(int i = 0; i < definition.parameterCount; ++i)
            array.removeValue(blockId + i);
    }

    /**
     * @return whether the specified (read write) parameter is supported given its protection level,
     * and the type of block.
     */
    protected boolean isParameterAllowed(Parameter parameter) {
        if (!parameter.info.protection.allows(parameter))
            return false;
        else if (isSystemBlock())
            return owner.supports(parameter);
        return true;
    }

    /** read the parameters from the device into the attached application data objects */
    public void refreshParameters() throws Exception {
        for(int i = 0; i < definition.parameterCount; ++i)
            getParameter(blockId + i).fetchDoubleValue();
    }

    /** copy parameters from another block to this one */
    public void copyParameters(FunctionBlock other) {
        if(getFunctionKind() == other.getFunctionKind()) {
            try {
                for(int i = 0; i < definition.parameterCount; ++i) {
                    Parameter otherParameter = other.getParameter(other.blockId + i);
                    Parameter parameter = getParameter(blockId + i);
                    if(parameter.isWritable())
                        parameter.setValue(otherParameter.fetchDoubleValue());
                }
            } catch(Exception e) {
                Toolbox.logException(e);
            }
        } else
            Toolbox.logInfo("unable to clone parameters from " + other + " to " + this + " due to function block ID mismatch");
    }

    /**
     * Updates status text, overlay and cursor for the region under the mouse.
     * @param p the location of the mouse
     * @param e the mouse event
     * @param c the diagram object under the mouse
     */
    public void onMouseDragged(Point2D p, MouseEvent e, DObject c) {
        // compute some heuristics on where this happens, and which popup to choose
        int region = getRegion(p, e);
        // say something about the event on the status bar
        c.showStatus(getHoverString(region));
        // draw the hover ring
        c.setOverlay(getHoverShape(region, c));
        // and set the appropriate cursor
        c.setCursorOnCanvas(getHoverCursor(region));
    }

    /**
     * Executed when item is unselected.
     * @param c hierarchial point of this object
     */
    public void onSelect(DObject c) {
        c.showStatus("");
        c.setCursorOnCanvas((Cursor)null);
        c.setOverlay(null);
    }


    /**
     * The mouse is up, usually in reaction to having previously pressed the
     * mouse button and then released it.
     * @param p the location where we clicked
     * @param e the mouse event
     * @param c the diagram object that's being clicked on
     */
    public void onMouseReleased(Point2D p, MouseEvent e, DObject c) {
        // compute some heuristics on where this happens, and which popup to choose
        switch(getRegion(p, e)) {
            case REGION_BODY:
            case REGION_TITLE:
                UiUtils.openFromMouseWithContext(e, definition.helpTarget, new DContext(this));
                break;
            case REGION_PARAMETER:
                Rectangle2D bounds = new Rectangle2D.Double(selectedParameter.info.offsetX + c.getOriginX() - definition.bounds.getX(), selectedParameter.info.offsetY + c.getOriginY() - definition.bounds.getY(), 1 , 1);
                selectedParameter.handleClick(e, c, new Area(bounds), selectedParameter.info.orientation);
                break;
            case REGION_BODY_HOVER:
            case REGION_TITLE_HOVER:
            case REGION_PARAMETER_HOVER:
                onPopupTrigger(p, e);
                break;
            default:
                throw new RuntimeException("invalid region in FunctionBlock.mouseClicked()");
        }
    }

    /**
     * A POPUP event was triggered and we must show an action menu.
     * @param p the location where we clicked
     * @param e the mouse event
     */
    public void onPopupTrigger(Point2D p, MouseEvent e) {
        // compute some heuristics on where this happens, and which popup to choose
        JPopupMenu menu = null;
        switch(getRegion(p, e)) {
            case REGION_BODY:
            case REGION_TITLE:
            case REGION_BODY_HOVER:
            case REGION_TITLE_HOVER:
                // info item always
                menu = new JPopupMenu();
                menu.add(new DMenuItem.InfoItem(this));
                if(Capabilities.hasMenuFeature()) {
                    // properties item
                    menu.addSeparator();
                    menu.add(new DMenuItem.PropertiesItem(this, UiUtils.getFrameFromEvent((ComponentEvent)e), owner.hasWritableSteps()));
                    // block editors
                    menu.add(new DMenuItem.BlockEditItem(this, e.getComponent(), owner.hasWritableSteps()));
                    if(definition.protection.isEditable()) {
                        menu.addSeparator();
                        // block clear
                        menu.add(new DMenuItem.ClearItem(this, owner.hasWritableSteps()));
                    }
                    // system items only
                    if(isSystemBlock()) {
                        menu.addSeparator();
                        // import and export
                        menu.add(new DMenuItem.ImportItem(owner, UiUtils.getFrameFromEvent((ComponentEvent)e), owner.hasWritableSteps()));
                        menu.add(new DMenuItem.ExportItem(owner, owner.hasWritableSteps()));
                        menu.add(new DMenuItem.ResetItem(getDevice(), UiUtils.getFrameFromEvent((ComponentEvent)e), false, owner.hasWritableSteps()));
                    }
                    // the default item, if it exists
                    if(definition.defaultParameterIndex != -1) {
                        final Parameter parameter = getParameter(blockId + definition.defaultParameterIndex);
                        if(parameter != null) {
                            menu.addSeparator();
                            menu.add(new DMenuItem.ParameterItem(parameter, e, owner.hasWritableSteps()));
                            menu.add(parameter.info.type.createValueItem(parameter, e, owner.hasWritableSteps()));
                            menu.add(parameter.info.type.createModeItem(parameter, e, owner.hasWritableSteps()));
                            menu.add(parameter.info.type.createLimitItem(parameter, e, owner.hasWritableSteps()));
                        }
                    }
                }
                break;
            case REGION_PARAMETER:
            case REGION_PARAMETER_HOVER:
                menu = selectedParameter.buildPopupMenu(e);
                break;
            default:
                throw new RuntimeException("invalid region in FunctionBlock.popupTriggered()");
        }
        UiUtils.showPopupAtMouse(menu, e);
    }

    /**
     * Compute the correct intrinsic "region" in the parameters system.
     * @param p the location of the mouse on screen
     * @param e the mouse event itself
     * @return a valid region code
     */
    public int getRegion(Point2D p, MouseEvent e) {
        int region = 0;
        boolean menu = DSFD.isFromFunctionPanel(e);
        // regions or parts of the fbs
        if(menu) {
                region = REGION_TITLE;
                selectedParameter = findParameterAt(p);
            } else {
            region = REGION_BODY;
            selectedParameter = null;
        }
        // parameters now
        if(selectedParameter != null) {
            region = REGION_PARAMETER;
        }
        // hover or not?
        if(hoverOutline != null && p != null && hoverOutline.getShape().contains(p))
                region += HOVER_BIT;
        return region;
    }

    /**
     * @param region
     * @param c
     * @return the hover shape
     */
    private DItem getHoverShape(int region, DObject c) {
        ArrayList temp = new ArrayList();
        Shape outline = null;
        Rectangle outlineBounds = null;
        double xo = HOVER_OFFSET, yo = HOVER_OFFSET;

        switch(region) {
            case REGION_BODY:
            case REGION_BODY_HOVER:
                outlineBounds = DvgShape.roundBox161AltPath.getShape().getBounds();
                temp.add(DvgShape.roundBox161AltPath);
                break;
            case REGION_TITLE:
            case REGION_TITLE_HOVER:
                Shape bounds = buildOutline(c.getParent());
                outlineBounds = bounds.getBounds();
                temp.add(new DvgShape(bounds, ShapeStyle.PALETTE_I_2));
                break;
            case REGION_PARAMETER:
            case REGION_PARAMETER_HOVER:
                xo = yo = PARAMETER_HOVER_OFFSET;
                DvgShape item = buildShape(selectedParameter, OUTLINE_CIRCLE);
                outlineBounds = item.getShape().getBounds();
                temp.add(item);
                break;
            default:
                throw new RuntimeException("invalid region in FunctionBlock.getHoverShape()");
        }
        // color depends on whether we clicked or not
        if(outlineBounds != null) {
            double x = outlineBounds.x + outlineBounds.width + xo;
            double y = outlineBounds.y + outlineBounds.height + yo;
            hoverOutline = new DvgShape("O 0 0 10", (region & HOVER_BIT) != 0 ? ShapeStyle.PALETTE_Z : ShapeStyle.PALETTE_I_ALT, x, y);
            // add the base disk
            temp.add(hoverOutline);
            // and the little menu arrow there
            temp.add(new DvgShape("M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z", ShapeStyle.PALETTE_P, x, y));
        }
        return new DObject(0, 0, new Symbol(temp), DRule.IDENTITY);
    }

    /** get the hover cursor */
    private Cursor getHoverCursor(int region) {
        switch(region) {
            case REGION_BODY:
            case REGION_TITLE:
                return UiUtils.FINGER_CURSOR;
            case REGION_PARAMETER:
                return null;
            case REGION_BODY_HOVER:
            case REGION_TITLE_HOVER:
            case REGION_PARAMETER_HOVER:
                return UiUtils.MENU_CURSOR;
            default:
                throw new RuntimeException("invalid region in FunctionBlock.getHoverCursor()");
        }
    }

    /** @return the default hover label */
    public String getHoverLabel() {
        return getHoverString(REGION_BODY);
    }

    /** @return the hover string for this situation */
    private String getHoverString(int region) {
        switch(region) {
            case REGION_BODY:
            case REGION_TITLE:
                return describe();
            case REGION_PARAMETER:
                return selectedParameter.getFullName();
            case REGION_BODY_HOVER:
            case REGION_TITLE_HOVER:
            case REGION_PARAMETER_HOVER:
                return Toolbox.getString("LABEL_MENU");
            default:
                throw new RuntimeException("invalid region in FunctionBlock.getHoverString()");
        }
    }

    /**
     * Picks the parameter under the click point, or this block if there is none.
     *
     * @param x the click point, in screen coordinates
     * @param y the click point, in screen coordinates
     * @return an object capable of supporting for further manipulations starting from the click point
     */
    public DiagramTool positionAt(double x, double y) {
        hoveredParameter = findParameterAt(x, y);
        return hoveredParameter == null ? this : hoveredParameter;
    }

    /** @return the supported drag/drop actions */
    public int getModifiers() {
        return getDevice().isReadOnly() ? DnDConstants.ACTION_NONE : DnDConstants.ACTION_MOVE;
    }

    /** drag hook */
    public Transferable createTransferable() {
        return this;
    }

    /** drag event callback */
    public void onDragSourceDrag(final DragSourceDragEvent event, final DObject source) {
        if(source != null) {
            source.setOverlay(buildDragShape());
        }
    }

    /** drag event callback */
    public void onDragSourceEvent(final DragSourceEvent event, final DObject source) {
        if(source != null)
            source.setOverlay(buildDragShape());
    }

    /** drag event callback */
    public void onDragSourceDrop(final DragSourceDropEvent event, final DObject source) {
        if(source != null)
            source.setOverlay(buildDragShape());
    }

    /** @return the parameter at a certain point, if any */
    public DiagramTool scaleAt(double x, double y) {
        // parameters?
        Parameter parameter = findParameterAt(x, y);
        return parameter == null ? null : parameter;
    }

    /**
     * Drag effects locate a parameter and then overlays an indication if the parameter
     * is in some state that supports a drag and drop effect.
     *
     * @param x the port location on drop, in diagram coordinates
     * @param y the port location on drop, in diagram coordinates
     * @param event information related to the drag gesture
     * @param c the diagram object of this block, if any
     * @return whether we can accept a drop based on the drag hint
     */
    public boolean onDropTargetDrag(double x, double y, DropTargetDragEvent event, DObject c) {
        boolean accept = false;
        selectedParameter = null;
        DiagramTool dragged = DynamicsManager.getDragItem();
        if(dragged instanceof Parameter) {
            selectedParameter = findParameterAt(x, y);
            if(selectedParameter != dropTargetParameter) {
                // just notify who is interested
                DynamicsManager.setDropItem(selectedParameter);
                dropTargetParameter = selectedParameter;
            }
            if(selectedParameter != null)
                accept = selectedParameter.onDropTargetDrag(Double.NaN, Double.NaN, event, null);
        }
        if(c != null) {
            c.setOverlay(buildDragShape());
            c.showStatus(selectedParameter == null ? "" : getHoverString(REGION_PARAMETER));
        }
        return accept;
    }

    /** drop target mode callback */
    public void onDropTargetExit(DropTargetEvent event, DObject source) {
        if(source != null) {
            source.setOverlay(buildDragShape());
            source.showStatus("");
        }
    }

    /** actual drop callback, which pretty much calls the other guy */
    public boolean onDropTargetDrop(double x, double y, DropTargetDropEvent event) {
        boolean done = false;
        selectedParameter = findParameterAt(x, y);
        if(selectedParameter != null)
            done = selectedParameter.onDropTargetDrop(Double.NaN, Double.NaN, event);
        return done;
    }

    /** handle dragging */
    private DvgShape buildDragShape() {
        Parameter source = null;
        DiagramTool item = DynamicsManager.getDragItem();
        if(item instanceof Parameter)
            source = (Parameter)item;
        // we are active if the source is us
        boolean sourceActive = source != null && source == hoveredParameter;
        // get the corresponding target
        Parameter target = null;
        item = DynamicsManager.getDropItem();
        if(item instanceof Parameter)
            target = (Parameter)item;
        // we are active if the target is us
        boolean targetActive = target != null && target == dropTargetParameter;
        boolean validSource = Parameter.isValidDropSource();
        if(sourceActive && !validSource)
            return buildShape(source, OUTLINE_CIRCLE);
        else if(sourceActive && !targetActive && validSource)
            return buildShape(source, OUTLINE_ARROW_LEFT);
        else if(!sourceActive && targetActive && validSource)
            return buildShape(target, OUTLINE_ARROW_RIGHT);
        else if(sourceActive && targetActive && validSource)
            return buildConnectionShape(source, OUTLINE_ARROW_LEFT, target, OUTLINE_ARROW_RIGHT);
        return null;
    }

    /** pick transform based on what we stand on */
    private static AffineTransform pickTransform(Parameter p) {
        if(p.info.orientation == Parameter.ORIENTATION_RIGHT) {
            if(p.info.direction == Parameter.DIRECTION_INPUT)
                return TRANSFORM_ROTATE_HALF;
            else return TRANSFORM_IDENTITY;
        } else if(p.info.orientation == Parameter.ORIENTATION_TOP) {
            if(p.info.direction == Parameter.DIRECTION_INPUT)
                return TRANSFORM_ROTATE_RIGHT;
            else return TRANSFORM_ROTATE_LEFT;
        } else if(p.info.orientation == Parameter.ORIENTATION_LEFT) {
            if(p.info.direction == Parameter.DIRECTION_INPUT)
                return TRANSFORM_IDENTITY;
            else return TRANSFORM_ROTATE_HALF;
        } else if(p.info.orientation == Parameter.ORIENTATION_BOTTOM) {
            if(p.info.direction == Parameter.DIRECTION_INPUT)
                return TRANSFORM_ROTATE_LEFT;
            else return TRANSFORM_ROTATE_RIGHT;
        }
        return TRANSFORM_IDENTITY;
    }

    /** applies a transform to a path */
    private GeneralPath transformPath(Parameter p, GeneralPath c) {
        c = new GeneralPath(c);
        c.transform(pickTransform(p));
        c.transform(AffineTransform.getTranslateInstance(p.info.offsetX - definition.bounds.getX(), p.info.offsetY - definition.bounds.getY()));
        return c;
    }

    /** build a shape */
    private DvgShape buildShape(Parameter p, GeneralPath c) {
        return new DvgShape(transformPath(p, c), ShapeStyle.PALETTE_I_2);
    }

    /** @return a two way shape */
    private DvgShape buildConnectionShape(Parameter s, GeneralPath sc, Parameter t, GeneralPath tc) {
        sc = transformPath(s, sc);
        sc.append(transformPath(t, tc), false);
        return new DvgShape(sc, ShapeStyle.PALETTE_I_2);
    }

    /** @return the cursor that must be active over this diagram tool */
    public int getCursor() {
        return 300;
    }

    /** event subscription */
    public boolean addListener(DEvent.EventListener2 l) {
        return eventHandler.addListener(l);
    }

    /** event cancelation */
    public boolean removeListener(DEvent.EventListener2 l) {
        return eventHandler.removeListener(l);
    }

    /** event notification */
    public void fireEvent(DEvent e) {
        eventHandler.fireEvent(e);
    }

    /** hook, does nothing */
    public void fireUpdate() {
    }

    /** builds a symbol either for the definition list, or for the machine */
    public Symbol createTool(DVGDocument document) {
        if (document instanceof FbeMenu)
            return buildDefinitionSymbol(document);
        return buildBlockSymbol(document);
    }

    /**
     * Builds a scaled down symbol of the block for the definition list.
     * @param owner the document
     */
    private Symbol buildDefinitionSymbol(DVGDocument owner) {
        ArrayList<DItem> temp = new ArrayList<DItem>();
        temp.add(DObject.CLOCK_OBJECT);
        // label and text
        temp.add(new DString(owner, 158, 10, 130, TextStyle.BOLD_ITALIC_9_GRAY, 2, getLabel()));
        // scale down the symbol
        double xFactor = 141.8 / definition.bounds.getWidth(),
                yFactor = (100 - 20) / definition.bounds.getHeight(),
                factor = Math.min(xFactor, yFactor);
        double xo = 10 - factor * definition.bounds.getX(), yo = 10 - factor * definition.bounds.getY();
        if (xFactor > yFactor)
            xo += (141.8 - factor * definition.bounds.getWidth()) / 2;
        else
            yo += (100 - 20 - factor * definition.bounds.getHeight()) / 2;
        temp.add(new DObject(xo, yo, createParameterLayer(owner), new DRule(AffineTransform.getScaleInstance(factor, factor), null, AlphaComposite.SrcOver)));
        // values
        if(isSystemBlock())
            temp.add(new DObject(xo, yo, buildParameterValues(owner), DRule.IDENTITY));
        return new Symbol(temp);
    }

    /**
     * Builds the symbol of the block as drawn in the diagram: outline, title,
     * parameter layer and, for system blocks, the parameter values.
     * @param owner the document
     */
    private Symbol buildBlockSymbol(DVGDocument owner) {
        ArrayList<DItem> temp = new ArrayList<DItem>();
        // build and attach the outline as a shape
        temp.add(new DObject(0, 0, new Symbol(new DvgShape(buildOutline(owner), getOutlineMode())), DRule.IDENTITY));
        // build and attach the actual label
        temp.add(new DString(owner, 0, getTitleY(owner), (float)definition.bounds.getWidth(), createTextStyle(owner), 0, describe()));
        // the parameter layer, shifted by the definition bounds
        temp.add(new DObject(-definition.bounds.getX(), -definition.bounds.getY(), createParameterLayer(owner), DRule.IDENTITY));
        // values
        if(isSystemBlock())
            temp.add(new DObject(0, 0, buildParameterValues(owner), DRule.IDENTITY));
        return new Symbol(temp);
    }

    /** @return the correct shape mode based on content */
    protected ShapeStyle getOutlineMode() {
        return isUnset() ? ShapeStyle.PALETTE_K_N : ShapeStyle.PALETTE_U_F;
    }

    /** @return the bold title text style, scaled to the document */
    private TextStyle createTextStyle(DVGDocument owner) {
        return new TextStyle(getTextColor(), new Font("sansserif", Font.BOLD, Math.round(12 * getScale(owner))));
    }

    /** @return color to be used for the title */
    protected Color getTextColor() {
        return UiUtils.TEAL_TEXT;
    }

    /** build the outline */
    private Shape buildOutline(DVGDocument owner) {
        double labelExtra = LABEL_EXTRA * getScale(owner);
        return new RoundRectangle2D.Double(-LABEL_RADIUS, -LABEL_RADIUS - labelExtra, definition.bounds.getWidth() + 2 * LABEL_RADIUS, definition.bounds.getHeight() + 2 * LABEL_RADIUS + labelExtra, LABEL_RADIUS, LABEL_RADIUS);
    }

    /** @return the label y-position */
    private float getTitleY(DVGDocument owner) {
        return (float)(-LABEL_RADIUS - 4.0f * getScale(owner));
    }

    /** @return the graphic parameter layer */
    public Symbol createParameterLayer(DVGDocument owner) {
        return Symbol.bindToBlock(definition.getSymbol(), owner, this);
    }

    /** @return a symbol showing the values of three system parameters */
    private Symbol buildParameterValues(DVGDocument owner) {
        assert isSystemBlock();
        ArrayList<DItem> temp = new ArrayList<DItem>();
        Parameter parameter = getParameter(4097);
        temp.add(new DString(owner, 65, 43, 0, TextStyle.BOLD_ITALIC_10, 0, parameter, parameter.getFormattedValue()));
        parameter = getParameter(4101);
        temp.add(new DString(owner, 65, 55, 75, TextStyle.BOLD_ITALIC_10, 0, parameter, parameter.getFormattedValue()));
        parameter = getParameter(4100);
        temp.add(new DString(owner, 65, 67, 0, TextStyle.BOLD_ITALIC_10, 0, parameter, parameter.getFormattedValue()));
        return new Symbol(temp);
    }

    /** @return the selection listener layer, which is by default just the outline */
    public Symbol createSelectionLayer(DVGDocument owner) {
        return new Symbol(new DvgShape(buildOutline(owner), ShapeStyle.WHITE_FILL_GRAY_PEN_SOLID1));
    }

    /** @return draw scale, if the owner owns one... */
    private float getScale(DVGDocument owner) {
        return owner instanceof DSFD ? ((DSFD)owner).getScale() : 1f;
    }

    // functions for user data
    public UserData.UserGraphicPoint getLocation() {
        UserData data = getDevice().getUserData();
        if(data != null)
            return data.getFunctionBlockLocation(this);
        else
            return null;
    }

    public UserData.GraphicOrientation getOrientation() {
        UserData data = getDevice().getUserData();
        if(data != null)
            return data.getFunctionBlockOrientation(this);
        else return null;
    }

    public void setLocation(UserData.UserGraphicPoint location, UserData.GraphicOrientation orientation) throws Exception {
        UserData data = getDevice().getUserData();
        if(data != null) {
            data.setFunctionBlockLocation(this, location, orientation);
            data.writeToDevice();
        } else
            throw new Exception("UserData not available");
    }

    /** get the current page we have */
    public int getDropAction() {
        UserData.UserGraphicPoint point = getLocation();
        return point == null ? 0 : point.page;
    }

    // transfer data interface
    public final DataFlavor[] getTransferDataFlavors() {
        return transferFlavors;
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor.equals(TRANSFER_FLAVOR))
            return true;
        else if (flavor.equals(DataFlavor.stringFlavor))
            return true;
        else if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor()))
            return true;
        return false;
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (flavor.equals(TRANSFER_FLAVOR))
            return this;
        else if (flavor.equals(DataFlavor.stringFlavor))
            return getTextRepresentation();
        else if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor())) {
            try {
                return new ByteArrayInputStream(getTextRepresentation().getBytes("Unicode"));
            } catch (Exception e) {
                Toolbox.logException(e);
                throw new UnsupportedFlavorException(flavor);
            }
        }
        throw new UnsupportedFlavorException(flavor);
    }

    /** simple struct for definitions */
    public static class Definition implements Comparable{
        public final int id;
        public final String symbolName;
        public final String category;
        public final String name;
        public final String description;
        public final Protection protection;
        public final int parameterCount;
        private final String symbolSource;
        /** the block's drawing, which its title and its SFD list entry open */
        public final String helpTarget;
        /** the block's page of the manual (null: none) */
        public final String manualPage;
        public final Rectangle2D bounds;
        /** the library bits (1 << n for each function block library n) the block belongs to */
        public final int capabilities;
        public final int slot;
        public final int variant;
        public final String iconName;
        public final boolean enabled;
        public final ArrayList requirements;
        public final boolean inLibrary;
        public final boolean inCatalog;
        // -1 is none
        public final int defaultParameterIndex;
        /** connections the block needs, its owner (0: any) and whether it can be removed (FBs.txt has no columns for these) */
        public final int connections = 0;
        public final int ownerId = 0;
        public final boolean permanent;
        private Symbol symbol = null;

        /** the label comparator */
        public static final Comparator BY_LABEL =
            new Comparator() {
                public int compare(Object o1, Object o2) {
                return Collator.getInstance().compare(((Definition)o1).getSortKey(), ((Definition)o2).getSortKey());
                }
            };

        /** constructor */
        public Definition(int id, String symbolName, String category, String name, String description, Protection protection, int parameterCount, String symbolSource, String helpTarget, String manualPage, Rectangle2D bounds, int capabilities, int slot, int variant, String iconName, boolean enabled, ArrayList requirements, boolean inLibrary, boolean inCatalog, int defaultParameterIndex) {
            this.id = id;
            this.symbolName = symbolName;
            this.category = category;
            this.name = name;
            this.description = description;
            this.protection = protection;
            this.parameterCount = parameterCount;
            this.symbolSource = symbolSource;
            this.helpTarget = helpTarget;
            this.manualPage = manualPage;
            this.bounds = bounds;
            this.capabilities = capabilities;
            this.slot = slot;
            this.variant = variant;
            this.iconName = iconName;
            this.enabled = enabled;
            this.requirements = requirements;
            this.inLibrary = inLibrary;
            this.inCatalog = inCatalog;
            this.defaultParameterIndex = defaultParameterIndex;
            this.permanent = !protection.isEditable();
        }

        /** compatibility constructor */
        protected Definition(int id, String symbolName, String name, String description, int parameterCount, String symbolSource, String helpTarget, Rectangle2D bounds, String iconName) {
            this.id = id;
            this.symbolName = symbolName;
            this.category = null;
            this.name = name;
            this.description = description;
            this.protection = PROT_DEV;
            this.parameterCount = parameterCount;
            this.symbolSource = symbolSource;
            this.helpTarget = helpTarget;
            this.manualPage = null;
            this.bounds = bounds;
            this.capabilities = 0;
            this.slot = 0;
            this.variant = 0;
            this.iconName = iconName;
            this.enabled = true;
            this.requirements = null;
            this.inLibrary = true;
            this.inCatalog = true;
            this.defaultParameterIndex = -1;
            this.permanent = true;
        }

        public String toString() {
            return name;
        }

        /** @return a symbol, loading it if need be */
        public Symbol getSymbol() {
            if(symbol == null)
                symbol = Toolbox.loadDiagramByName(symbolSource);
            return symbol;
        }

        /** @return a descriptive symbol for the definition */
        public Symbol describe() {
            RoundRectangle2D outline = new RoundRectangle2D.Double(-LABEL_RADIUS, -LABEL_RADIUS - LABEL_EXTRA, bounds.getWidth() + 2 * LABEL_RADIUS, bounds.getHeight() + 2 * LABEL_RADIUS + LABEL_EXTRA, LABEL_RADIUS, LABEL_RADIUS);
            ArrayList temp = new ArrayList();
            // build and attach the outline as a shape
            temp.add(new DObject(0, 0, new Symbol(new DvgShape(outline, ShapeStyle.PALETTE_K_N)), DRule.IDENTITY));
            // build and attach the actual label
            temp.add(new DString(0, (float)(-LABEL_RADIUS - 4), (float)bounds.getWidth(), new TextStyle((UiUtils.TEAL_TEXT), new Font("sansserif", Font.BOLD, 12)), 0, name));
            // the symbol itself, shifted by the definition bounds
            temp.add(new DObject(-bounds.getX(), -bounds.getY(), getSymbol(), DRule.IDENTITY));
            return new Symbol(temp);
        }

        // setters and getters
        public boolean isEnabled() {
            return enabled;
        }

        public boolean hasRequirements() {
            return requirements != null && !requirements.isEmpty();
        }

        public String getRequirementText() {
            StringBuffer s = new StringBuffer();
            boolean notFirst = false;
            String or = Toolbox.getString("LABEL_OR");
            for(final Iterator i = requirements.iterator(); i.hasNext(); ) {
                CapabilitySet.Requirement entry = (CapabilitySet.Requirement)i.next();
                if(notFirst)
                    s.append(or);
                s.append(entry.toString());
                notFirst = true;
            }
            return s.toString();
        }

        /** fast comparison */
        public int compareTo(Object object) {
            Definition defn = (Definition)object;
            if(id < defn.id)
                return -1;
            else if(defn.id < id)
                return 1;
            else return 0;
        }

        /** fast equality comparison */
        public boolean equals(Object o) {
            if (!(o instanceof Definition))
                return false;
            final Definition other = (Definition)o;
            if (id != other.id)
                return false;
            return true;
        }

        /** hashcode is just the id */
        public int hashCode() {
            return id;
        }

        /** @return the name, with a single digit after a leading T zero padded for sorting */
        public String getSortKey() {
            return name.startsWith("T") && Character.isDigit(name.charAt(1)) && name.charAt(2) == ' ' ? "T0" + name.substring(1) : name;
        }

        /** provides an iterator */
        public ParameterIterator parameterIterator() {
            return new ParameterIterator() {
                int index = 0;
                ParameterInfo current = null;

                public boolean hasNext() {
                    return index < parameterCount;
                }

                public ParameterInfo next() {
                    return current = FBE.FbeErrors.lookupParameter(id, index++, null);
                }

                public Parameter resolve(FunctionBlock block) {
                return block.getDevice().resolveParameter(block.getBlockId() + index - 1 , block, current);
                }
            };
        }
    }

    /** a parameter iterator */
    public static interface ParameterIterator {
        /** @return true if next() will return a parameter */
        public boolean hasNext();

        /** @return the parameter descriptor, modifying an internal index */
        public ParameterInfo next();

        /** @return the parameter instance for the descriptor last returned by next() */
        public Parameter resolve(FunctionBlock block);
    }

    /** implements some simple bookkeeping for definitions stored in the block */
    public static class DefinitionRegistry {
        /** hashed on the id */
        private HashMap byId = new HashMap();

        /** the id comparator */
        public static final Comparator BY_ID =
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    Definition d1 = (Definition)o1, d2 = (Definition)o2;
                    if(d1 != null && d2 != null) {
                        if(d1.id < d2.id)
                            return -1;
                        else if(d2.id < d1.id)
                            return 1;
                        else return 0;
                    } else return 0;
                }
            };

        /** the category and name comparator */
        public static final Comparator BY_CATEGORY_AND_NAME =
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    Collator collator = Collator.getInstance();
                    Definition d1 = (Definition)o1, d2 = (Definition)o2;
                    return d1.category.equals(d2.category) ? collator.compare(d1.name, d2.name) : collator.compare(d1.category, d2.category);
                }
            };

        /** adds a function block per id */
        public void add(Definition definition) {
            if (definition != null)
                byId.put(new Integer(definition.id), definition);
        }

        /** @return a function block definition per id */
        public Definition get(int id) {
            return (Definition)byId.get(new Integer(id));
        }

        public int size() {
            return byId.size();
        }

        public Collection values() {
            return byId.values();
        }

        public Set ids() {
            return byId.keySet();
        }

        public boolean contains(int id) {
            return byId.containsKey(new Integer(id));
        }

        void dump() {
            for(final Iterator i = byId.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry element = (Map.Entry)i.next();
                System.out.println(element.getKey() + ": " + element.getValue());
            }
        }

        /** compute text representation on the definitions for export tools and the likes */
        public String describeSizes(final boolean requireLibrary, final boolean requireCatalog) {
            ArrayList temp = new ArrayList(values());
            Collections.sort(temp, BY_CATEGORY_AND_NAME);
            StringBuffer buffer = new StringBuffer();
            buffer.append(Toolbox.getString("FBE_INFO_SIZES_HEADER"));
            buffer.append("\n");
            String lastCategory = "";
            for(final Iterator i = temp.iterator(); i.hasNext(); ) {
                Definition definition = (Definition)i.next();
                if (definition.protection != PROT_NORMAL)
                    continue;
                else if (definition.category.equals("R&D"))
                    continue;
                else if (requireLibrary && !definition.inLibrary)
                    continue;
                else if (requireCatalog && !definition.inCatalog)
                    continue;
                if(!lastCategory.equals(definition.category)) {
                    buffer.append("\n");
                    buffer.append(definition.category);
                    buffer.append("\n");
                    lastCategory = definition.category;
                }
                buffer.append(pad(definition.parameterCount, 3));
                buffer.append(" ");
                buffer.append(definition.name);
                buffer.append("\n");
            }
            return buffer.toString();
        }

        /** left-pads a number with spaces to the given width */
        private String pad(int value, int digits) {
            StringBuffer pad = new StringBuffer(3);
            String temp = Integer.toString(value);
            for(int i = temp.length(); i < digits; ++i)
                pad.append(" ");
            pad.append(temp);
            return pad.toString();
        }

    }

    /**
     * Protection level of a function block definition.
     */
    static public abstract class Protection {
        private final String key;

        private Protection(String key) {
            this.key = key;
        }

        // externals
        public String toString() {
            return Toolbox.getString(key);
        }

        public boolean isEditable() {
            return true;
        }

        public boolean isVisible() {
            return true;
        }

        // protection levels
        public static class NormalProtection extends Protection {
            private NormalProtection() {
                super("PROT_NORMAL");
            }
        }

        public static class SystemProtection extends Protection {
            private SystemProtection() {
                super("PROT_SYSTEM");
            }

            public boolean isEditable() {
                return false;
            }
        }

        public static class DevProtection extends Protection {
            private DevProtection() {
                super("PROT_DEV");
            }

            public boolean isEditable() {
                return false;
            }
        }
    }

    /** validation */
    public static boolean isValidIndex(int id, final int index, final FBE owner) {
        Definition definition = getDefinition(id, owner);
        if(definition == null)
            definition = definitions.get(0);
        return index >= 0 && index < definition.parameterCount;
    }

    /** id mapping */
    public static Definition getDefinition(int id, final FBE owner) {
        if (id == SYSTEM_KIND) {
            id = getEngineFirmwareCode(owner);
            // the generic system block stands for the firmware versions without their own
            if (!definitions.contains(id))
                id = FIRMWARE_CODE_0;
        }
        return definitions.get(id);
    }

    /**
     * Creates a full symbol for a function block, either the system symbol of the
     * context's firmware or the definition with the given symbol name.
     * @param name the name of the symbol to load
     * @param engine the engine hosting the block
     * @param context a diagram context
     */
    public static Symbol createSymbol(final String name, final DVGDocument engine, final DContext context) throws Exception {
        if(name != null) {
            if (name.equals(SYSTEM_SYMBOL)) {
                final int code = getFirmwareCode(context);
                final Symbol symbol = definitions.get(definitions.contains(code) ? code : FIRMWARE_CODE_0).getSymbol();
                return Symbol.bindSymbol(symbol, engine, context);
            } else {
                Collection values = definitions.values();
                for(final Iterator i = values.iterator(); i.hasNext(); ) {
                    Definition definition = (Definition)i.next();
                    if(name.equals(definition.symbolName)) {
                        return Symbol.bindSymbol(definition.getSymbol(), engine, context);
                    }
                }
            }
        }
        throw new Exception(Toolbox.getString("ERR_FB_SYM_NOT_FOUND") + name);
    }

    /**
     * @return the firmware code of the context's device, or the default status
     */
    public static int getFirmwareCode(DContext context) {
        if(context != null) {
            Device device = context.getDevice();
            if(device != null)
                return getFirmwareCode(device.getFirmware());
        }
        return DEFAULT_STATUS;
    }

    /** the firmware code for this block engine */
    public static int getEngineFirmwareCode(FBE engine) {
        if(engine != null)
            return getFirmwareCode(engine.getFirmware());
        else return DEFAULT_STATUS;
    }

    /** the firmware code for this firmware */
    public static int getFirmwareCode(final Firmware firmware) {
        return firmware != null ? firmware.getStatus() : DEFAULT_STATUS;
    }

    /** The combo box model over the categories */
    public static class BlockComboModel extends ArrayList implements ComboBoxModel {
        private int selectedIndex = 0;

        private BlockComboModel() {
        }

        public Object getSelectedItem() {
        return get(selectedIndex);
        }

        public void setSelectedItem(final Object item) {
            selectedIndex = indexOf(item);
        }

        public int getSize() {
            return size();
        }

        public Object getElementAt(int index) {
            return index >= size() ? null : get(index);
       }

        public void addListDataListener(ListDataListener l) {
        }

        public void removeListDataListener(ListDataListener l) {
        }
    }

    /** The category of a function block, with an associated list */
    public static class Category {
        public final String name;
        public final BlockList blocks;

        /** category comparator */
        public static final Comparator BY_NAME =
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    return Collator.getInstance().compare(((Category)o1).name, ((Category)o2).name);
                }
            };

        private Category(String name, BlockList blocks) {
            this.name = name;
            this.blocks = blocks;
        }

        public String toString() {
            return name;
        }
    }

    /** The list of definitions of a category */
    public static class BlockList extends ArrayList implements ListModel {
        private BlockList() {
        }

        public int getSize() {
            return size();
        }

        public Object getElementAt(int index) {
            return index >= size() ? null : get(index);
        }

        public void addListDataListener(ListDataListener l) {
        }

        public void removeListDataListener(ListDataListener l) {
        }
    }

    /**
     * Groups the known definitions into sorted categories.
     * @param engine a block engine, filtering the definitions that it can connect
     * @param all whether to add a first category holding every definition
     */
    public static BlockComboModel categorize(FBE engine, boolean all) {
        BlockComboModel categories = new BlockComboModel();
        BlockList all_category = null;
        if (all)
            categories.add(new Category(Toolbox.getString("FB_CATEGORY_ALL"), all_category = new BlockList()));
        // subdivide across the several categories and sort them
        for(Iterator iter = definitions.values().iterator(); iter.hasNext();) {
            final Definition definition = (Definition)iter.next();
            if (engine != null && !engine.isConnectable(definition))
                continue;
            if (all)
                all_category.add(definition);
            // try to find the category
            boolean match = true;
            for(final Iterator i = categories.iterator(); i.hasNext(); ) {
                Category category = (Category)i.next();
                if (category.name.equals(definition.category)) {
                    match = false;
                    category.blocks.add(definition);
                    break;
                }
            }
            // create it if it is missing
            if(match) {
                BlockList blocks = new BlockList();
                blocks.add(definition);
                categories.add(new Category(definition.category, blocks));
            }
        }
        for(Iterator iter = categories.iterator(); iter.hasNext();) {
            Category category = (Category)iter.next();
            Collections.sort(category.blocks, Definition.BY_LABEL);
            category.blocks.trimToSize();
        }
        Collections.sort(categories, Category.BY_NAME);
        categories.trimToSize();
        return categories;
    }

    /** categorize an external list */
    public static BlockComboModel categorize(ArrayList defs) {
        BlockComboModel categories = new BlockComboModel();
        // subdivide across the several categories and sort them
        for(Iterator iter = defs.iterator(); iter.hasNext();) {
            final Definition definition = (Definition)iter.next();
            // try to find the category
            boolean match = true;
            for(final Iterator i = categories.iterator(); i.hasNext(); ) {
                Category category = (Category)i.next();
                if (category.name.equals(definition.category)) {
                    match = false;
                    category.blocks.add(definition);
                    break;
                }
            }
            // create it if it is missing
            if(match) {
                BlockList blocks = new BlockList();
                blocks.add(definition);
                categories.add(new Category(definition.category, blocks));
            }
        }
        for(Iterator iter = categories.iterator(); iter.hasNext();) {
            Category category = (Category)iter.next();
            Collections.sort(category.blocks, Definition.BY_LABEL);
        }
        Collections.sort(categories, Category.BY_NAME);
        return categories;
    }
}
