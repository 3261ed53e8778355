/*
 * Provides the shared behaviour of panel tiles bound to one device parameter, plus a reflective
 * registry that maps stored renderer numbers to concrete tile classes. A tile listens to its
 * parameter and that parameter's device. For the header parameter of certain function blocks it
 * also listens to the block's following parameters. handleEvent then refreshes either the
 * availability frame or the value display and notifies the drawing context. The same
 * function-block code decides which parameter supplies the shown value and the upper and lower
 * limits, and reset detaches the listeners again. The static side builds the renderer table once,
 * filters and sorts it for selection lists, and constructs tiles through each class's (PanelTileD,
 * Parameter) constructor.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.DMenuItem;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

/**
 * Base class for panel elements operating on/displaying the state of DW-1
 * parameters.
 */
public abstract class PTParameter
        extends PanelTile
        implements DEvent.EventListener2 {

    /**
     * The parameter this element operates on.
     */
    protected Parameter parameter;

    /**
     * The shape defining the background of the title label.
     */
    protected DvgShape frameShape = null;

    /**
     * The warning sign shown while the parameter is unavailable.
     */
    protected DvgShape arrowShape = null;

    /**
     * The text style used to display parameter value strings.
     */
    public static final TextStyle labelStyle
            = new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 22));

    public static final Color blackColor = Color.black;

    /**
     * Both colours feed indicatorStyle below, so changing them recolours the warning sign of every
     * tile.
     */
    public static final Color amberColor2 = new Color(0xFF6040);

    /**
     * The style of the warning sign.
     */
    public static final ShapeStyle indicatorStyle
            = new ShapeStyle(amberColor2, blackColor, ShapeStyle.SOLID_2);

    /**
     * Path data for arrowShape, in the same string syntax as the frame outline built in addShapes;
     * the shape stays hidden until the parameter becomes unavailable.
     */
    protected static final String arrowPath
            = "M 170 9 L 180 26 L 160 26 L 170 9 M 170 16 L 170 20 M 170 23";

    /**
     * createTile and createTileFor use a tile's stored renderer number as an index into this
     * array, so entries must keep their positions. The second argument is the sort key compared by
     * byId. Class objects are looked up once and cached in the static fields at the end of the
     * class. The PTParameter qualifier lets this initializer refer to fields declared further
     * down.
     */
    private static final RendererInfo[] renderers = new RendererInfo[]{
            new RendererInfo(PTParameter.classPTMeter==null?PTParameter.classPTMeter=classForName("com.evlalix.dw1.tools.panel.PTMeter"):PTParameter.classPTMeter, 0),
            new RendererInfo(PTParameter.classPTMeterUnipolar==null?PTParameter.classPTMeterUnipolar=classForName("com.evlalix.dw1.tools.panel.PTMeterUnipolar"):PTParameter.classPTMeterUnipolar, 1),
            new RendererInfo(PTParameter.classPTMeterPercent==null?PTParameter.classPTMeterPercent=classForName("com.evlalix.dw1.tools.panel.PTMeterPercent"):PTParameter.classPTMeterPercent, 10),
            new RendererInfo(PTParameter.classPTMeterPercentUnipolar==null?PTParameter.classPTMeterPercentUnipolar=classForName("com.evlalix.dw1.tools.panel.PTMeterPercentUnipolar"):PTParameter.classPTMeterPercentUnipolar, 11),
            new RendererInfo(PTParameter.classPTIndicatorGreen==null?PTParameter.classPTIndicatorGreen=classForName("com.evlalix.dw1.tools.panel.PTIndicatorGreen"):PTParameter.classPTIndicatorGreen, 1002),
            new RendererInfo(PTParameter.classPTIndicatorRed==null?PTParameter.classPTIndicatorRed=classForName("com.evlalix.dw1.tools.panel.PTIndicatorRed"):PTParameter.classPTIndicatorRed, 1001),
            new RendererInfo(PTParameter.classPTIndicatorAmber==null?PTParameter.classPTIndicatorAmber=classForName("com.evlalix.dw1.tools.panel.PTIndicatorAmber"):PTParameter.classPTIndicatorAmber, 1006),
            new RendererInfo(PTParameter.classPTSwitch==null?PTParameter.classPTSwitch=classForName("com.evlalix.dw1.tools.panel.PTSwitch"):PTParameter.classPTSwitch, 3000),
            new RendererInfo(PTParameter.classPTPushbuttonBlack==null?PTParameter.classPTPushbuttonBlack=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonBlack"):PTParameter.classPTPushbuttonBlack, 2000),
            new RendererInfo(PTParameter.classPTIndicatorWhite==null?PTParameter.classPTIndicatorWhite=classForName("com.evlalix.dw1.tools.panel.PTIndicatorWhite"):PTParameter.classPTIndicatorWhite, 1005),
            new RendererInfo(PTParameter.classPTIndicatorYellow==null?PTParameter.classPTIndicatorYellow=classForName("com.evlalix.dw1.tools.panel.PTIndicatorYellow"):PTParameter.classPTIndicatorYellow, 1004),
            new RendererInfo(PTParameter.classPTPushbuttonRed==null?PTParameter.classPTPushbuttonRed=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonRed"):PTParameter.classPTPushbuttonRed, 2001),
            new RendererInfo(PTParameter.classPTPushbuttonGreen==null?PTParameter.classPTPushbuttonGreen=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonGreen"):PTParameter.classPTPushbuttonGreen, 2002),
            new RendererInfo(PTParameter.classPTPushbuttonWhite==null?PTParameter.classPTPushbuttonWhite=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonWhite"):PTParameter.classPTPushbuttonWhite, 2005),
            new RendererInfo(PTParameter.classPTPushbuttonYellow==null?PTParameter.classPTPushbuttonYellow=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonYellow"):PTParameter.classPTPushbuttonYellow, 2004),
            new RendererInfo(PTParameter.classPTPushbuttonBlue==null?PTParameter.classPTPushbuttonBlue=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonBlue"):PTParameter.classPTPushbuttonBlue, 2003),
            new RendererInfo(PTParameter.classPTPushbuttonAmber==null?PTParameter.classPTPushbuttonAmber=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonAmber"):PTParameter.classPTPushbuttonAmber, 2006),
            new RendererInfo(PTParameter.classPTIndicatorBlue==null?PTParameter.classPTIndicatorBlue=classForName("com.evlalix.dw1.tools.panel.PTIndicatorBlue"):PTParameter.classPTIndicatorBlue, 1003),
            new RendererInfo(PTParameter.classPTBarMeter==null?PTParameter.classPTBarMeter=classForName("com.evlalix.dw1.tools.panel.PTBarMeter"):PTParameter.classPTBarMeter, 2),
            new RendererInfo(PTParameter.classPTBarMeterUnipolar==null?PTParameter.classPTBarMeterUnipolar=classForName("com.evlalix.dw1.tools.panel.PTBarMeterUnipolar"):PTParameter.classPTBarMeterUnipolar, 3),
            new RendererInfo(PTParameter.classPTBarMeterPercent==null?PTParameter.classPTBarMeterPercent=classForName("com.evlalix.dw1.tools.panel.PTBarMeterPercent"):PTParameter.classPTBarMeterPercent, 12),
            new RendererInfo(PTParameter.classPTBarMeterPercentUnipolar==null?PTParameter.classPTBarMeterPercentUnipolar=classForName("com.evlalix.dw1.tools.panel.PTBarMeterPercentUnipolar"):PTParameter.classPTBarMeterPercentUnipolar, 13),
            new RendererInfo(PTParameter.classPTPushbuttonStart==null?PTParameter.classPTPushbuttonStart=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonStart"):PTParameter.classPTPushbuttonStart, 1901),
            new RendererInfo(PTParameter.classPTPushbuttonStop==null?PTParameter.classPTPushbuttonStop=classForName("com.evlalix.dw1.tools.panel.PTPushbuttonStop"):PTParameter.classPTPushbuttonStop, 1902),
            new RendererInfo(PTParameter.classPTEnumerated==null?PTParameter.classPTEnumerated=classForName("com.evlalix.dw1.tools.panel.PTEnumerated"):PTParameter.classPTEnumerated, 3100),
            new RendererInfo(PTParameter.classPTIndicatorAlarm==null?PTParameter.classPTIndicatorAlarm=classForName("com.evlalix.dw1.tools.panel.PTIndicatorAlarm"):PTParameter.classPTIndicatorAlarm, 901),
            new RendererInfo(PTParameter.classPTDigitalMeter==null?PTParameter.classPTDigitalMeter=classForName("com.evlalix.dw1.tools.panel.PTDigitalMeter"):PTParameter.classPTDigitalMeter, 4),
            new RendererInfo(PTParameter.classPTCyclicMeter==null?PTParameter.classPTCyclicMeter=classForName("com.evlalix.dw1.tools.panel.PTCyclicMeter"):PTParameter.classPTCyclicMeter, 5),

    };

    static {
        // The check runs only when Capabilities.isDebug() is true and only prints warnings; the
        // table is used unchanged either way.
        if (Capabilities.isDebug()) {
            // Each renderer's id has to match its position in the table.
            try {
                for (int i = 0; i < renderers.length; i++) {
                    // getId asks the renderer class through its static getID method rather than
                    // reading the id field passed in the table.
                    if (renderers[i].getId() != i) {
                        System.err.println("WARNING: id mismatch for "
                                + renderers[i].rendererClass + " : should be "
                                + i + " but is " + renderers[i].getId());
                    }
                }
            }
            catch (Exception exc) {
                // A failure is only logged, so class initialization still completes.
                Toolbox.logException(exc);
            }
        }
    }

    /**
     * Stores the parameter and attaches listeners at once through register, which runs before any
     * subclass constructor body. A null parameter trips the assertion only when assertions are
     * enabled; otherwise register fails with a NullPointerException.
     */
    public PTParameter(UserData.PanelTileD tile, Parameter parameter) {
        super(tile);
        assert parameter != null;
        this.parameter = parameter;
        register();
    }

    /**
     * Removes listeners registered with the DW-1 device.
     */
    public void reset() {
        unregister();
    }

    /**
     * Adds, in this order, the body, the title frame, the hidden warning sign, the title text and
     * the value text. The value text is bound to getDisplayParameter, which for some function
     * blocks is a neighbouring parameter rather than this one. frameShape and arrowShape exist
     * only after this point, so updateState runs last to apply the current availability to them.
     */
    protected void addShapes(ArrayList shapeList, DVGDocument panel) {
        shapeList.add(bodyShape);
        frameShape = new DvgShape("M 5 30 L 187 30 L 187 10 Q 187 5 182 5 L 10 5 Q 5 5 5 10 Z",
                lightStyle);
        shapeList.add(frameShape);
        arrowShape = new DvgShape(arrowPath, indicatorStyle);
        arrowShape.setVisible(false);
        shapeList.add(arrowShape);
        shapeList.add(new DString(panel, 96.0f, 25.0f, 160.0f, titleStyle, 1,
                parameter.getDisplayName()));
        Parameter displayParam = getDisplayParameter();
        shapeList.add(new DString(panel, 96.0f, 227.0f, 160.0f, labelStyle,
                1, displayParam, displayParam.getFormattedValue()));
        updateState();
    }

    /**
     * Before addShapes has created the shapes this changes nothing, because both are null-checked.
     * An available parameter gets lightStyle and a hidden sign; an unavailable one gets amberStyle
     * and a visible sign.
     */
    protected void updateState() {
        boolean curAv = parameter.isAvailable();
        if (frameShape != null) {
            frameShape.setStyle(curAv ? lightStyle : amberStyle);
        }
        if (arrowShape != null) {
            arrowShape.setVisible(!curAv);
        }
    }

    /**
     * Called by refresh and by handleEvent on value events; subclasses redraw their value part
     * from the parameter state here.
     */
    protected abstract void updateDisplay();

    protected void refresh() {
        updateDisplay();
    }

    /**
     * Entries acting on the shown value (jump, move) use getDisplayParameter, while the value,
     * edit, dock and link entries use the tile's own parameter. The value and jump items appear
     * only while the relevant device is online. Each device-bound item receives the negated
     * read-only flag of its device.
     */
    protected void populateMenu(JPopupMenu popup, Point2D position, MouseEvent event) {
        popup.addSeparator();
        if (parameter.device.isOnline()) {
            popup.add(new DMenuItem.ParameterMenuItem(parameter, event.getComponent(), !parameter.device.isReadOnly()));
        }
        Parameter displayParam = getDisplayParameter();
        if (displayParam.info.type.canJumpTo(displayParam)
                && displayParam.device.isOnline()) {
            popup.add(
                    new DMenuItem.ParameterJumpMenuItem(displayParam, event.getComponent(), !displayParam.device.isReadOnly()));
        }
        if (displayParam.info.type.canMove(displayParam)) {
            popup.add(new DMenuItem.ParameterMoveMenuItem(displayParam, drawContext.getController(),
                    !displayParam.device.isReadOnly()));
        }
        popup.addSeparator();
        popup.add(new DMenuItem.ParameterEditMenuItem(parameter));
        popup.addSeparator();
        popup.add(parameter.createDockMenuItem());
        popup.add(new DMenuItem.ParameterLinkMenuItem(parameter));
        // The jump submenu is added only when Toolbox returns at least one URL context; an empty
        // array leaves it out.
        DContext.UrlContext[] contexts = Toolbox.getParameterUrls(parameter);
        if (contexts.length > 0) {
            JMenu jumpMenu = new JMenu(Toolbox.getString("MENU_JUMP_TO_PARAM"));
            for (int i = 0; i < contexts.length; i++) {
                jumpMenu.add(new DMenuItem.TargetJumpMenuItem(parameter, contexts[i]));
            }
            popup.add(jumpMenu);
        }
    }

    /**
     * Fires event type 33 on the parameter only after the superclass has finished committing the
     * tile.
     */
    public void commitTile() {
        super.commitTile();
        parameter.fireEvent(new DEvent(parameter, 33));
    }

    /**
     * Returns the definition id of the function block whose header is param. It returns -1 for a
     * null parameter, a parameter outside any block, or a non-header member. Every switch on this
     * result falls to its default branch for -1, so ordinary parameters use their own limits and
     * value.
     */
    private static int functionCode(Parameter param) {
        if (param != null) {
            FunctionBlock fb = param.getFunctionBlock();
            // Only the header parameter of a block yields its function code.
            if (fb != null && fb.blockId == param.id) {
                return fb.definition.id;
            }
        }
        return -1;
    }

    /**
     * Besides the parameter and its device, this listens to the next one parameter by id for code
     * 239, the next three for 240, and the next two for 242 and 226. Those neighbours supply the
     * limits and, for 240 and 242, the shown value. The getParameter results are used without a
     * null check here, so those neighbours are expected to exist.
     */
    protected void register() {
        parameter.addListener(this);
        parameter.device.addListener(this);
        switch (functionCode(parameter)) {
            case 239:
                parameter.device.getParameter(parameter.id + 1).addListener(this);
                break;

            case 240:
                parameter.device.getParameter(parameter.id + 1).addListener(this);
                parameter.device.getParameter(parameter.id + 2).addListener(this);
                parameter.device.getParameter(parameter.id + 3).addListener(this);
                break;

            case 242:
                parameter.device.getParameter(parameter.id + 1).addListener(this);
                parameter.device.getParameter(parameter.id + 2).addListener(this);
                break;

            case 226:
                parameter.device.getParameter(parameter.id + 1).addListener(this);
                parameter.device.getParameter(parameter.id + 2).addListener(this);
                break;
        }
    }

    /**
     * Mirrors register case by case. The offsets here must stay in step with register, or
     * neighbour listeners remain attached after reset.
     */
    protected void unregister() {
        parameter.removeListener(this);
        parameter.device.removeListener(this);
        switch (functionCode(parameter)) {
            case 239:
                unregisterLinked(1);
                break;

            case 240:
                unregisterLinked(1);
                unregisterLinked(2);
                unregisterLinked(3);
                break;

            case 242:
                unregisterLinked(1);
                unregisterLinked(2);
                break;

            case 226:
                unregisterLinked(1);
                unregisterLinked(2);
                break;
        }
    }

    /**
     * Looks the neighbour up again by id and skips it when the device returns null.
     */
    private void unregisterLinked(int offset) {
        Parameter param = parameter.device.getParameter(parameter.id + offset);
        if (param != null) {
            param.removeListener(this);
        }
    }

    /**
     * For codes 240 and 226 the upper limit is the value of parameter id+1. For 239 it is id+1 and
     * for 242 it is id+2, each mirrored as the negative lower limit in getLowerValue. Example: a
     * 242 header with id 50 whose parameter 52 holds 8.0 yields upper 8.0 and lower -8.0.
     */
    public double getUpperValue() {
        switch (functionCode(parameter)) {
            case 240:
            case 226:
                return parameter.device.getParameter(parameter.id + 1).getDoubleValue();

            case 239:
                return parameter.device.getParameter(parameter.id + 1).getDoubleValue();

            case 242:
                return parameter.device.getParameter(parameter.id + 2).getDoubleValue();

            default:
                return parameter.getMaximum();
        }
    }

    /**
     * Codes 240 and 226 take an independent lower limit from id+2, so unlike 239 and 242 their
     * range need not be symmetric around zero.
     */
    public double getLowerValue() {
        switch (functionCode(parameter)) {
            case 240:
            case 226:
                return parameter.device.getParameter(parameter.id + 2).getDoubleValue();

            case 239:
                return -parameter.device.getParameter(parameter.id + 1).getDoubleValue();

            case 242:
                return -parameter.device.getParameter(parameter.id + 2).getDoubleValue();

            default:
                return parameter.getMinimum();
        }
    }

    /**
     * Half-width of a zero-centred range that covers both limits. Example: upper 10 and lower -20
     * give max(10, 20) = 20; a 239 block whose neighbour holds 5 gives max(5, 5) = 5.
     */
    public double getRange() {
        return Math.max(getUpperValue(), -getLowerValue());
    }

    /**
     * True for exactly the codes whose displayed value comes from a parameter other than the
     * header; see getDisplayParameter.
     */
    public boolean hasExtraSegments() {
        switch (functionCode(parameter)) {
            case 240:
            case 242:
                return true;

            default:
                return false;
        }
    }

    /**
     * For 240 the shown value is at id+3 and for 242 at id+1; every other tile shows its own
     * parameter. addShapes and populateMenu call methods on this result directly.
     */
    public Parameter getDisplayParameter() {
        switch (functionCode(parameter)) {
            case 240:
                return parameter.device.getParameter(parameter.id + 3);

            case 242:
                return parameter.device.getParameter(parameter.id + 1);

            default:
                return parameter;
        }
    }

    /**
     * The tile's own id always belongs to it. For a 240 or 242 header, the display parameter at
     * offset 3 or 1 also belongs to it, matching getDisplayParameter. Example: tile id 100 whose
     * header has code 240 owns 100 and 103 but not 101.
     */
    public static boolean isOwnedBy(Parameter parameter, UserData.PanelTileD tile) {
        int firstId = tile.getId();
        int id = parameter.id;
        if (id == firstId) {
            return true;
        }
        switch (functionCode(tile.getDevice().getParameter(firstId))) {
            case 240:
                return (id == firstId + 3);

            case 242:
                return (id == firstId + 1);

            default:
                return false;
        }
    }

    /**
     * Boolean and enumerated parameters get the value dialog and all other types the panel setter
     * dialog; both receive the controller from drawContext and this tile.
     */
    public void openEditor(Point2D position, MouseEvent event, DObject object) {
        if (parameter.info.type == ParameterType.BOOLEAN
                || parameter.info.type == ParameterType.ENUMERATED) {
            new ParameterValueDialog(drawContext.getController(), parameter, this);
        }
        else {
            new PanelSetterDialog(drawContext.getController(), parameter, this);
        }
    }

    /**
     * Uses the stored renderer number as the resource key suffix, the same scheme as getNameForId.
     */
    public String getTooltip() {
        return Toolbox.getString("PANEL_TILE_NAME_" + tileData.getRenderer());
    }

    /**
     * Types 14 and 15 touch only the availability frame and warning sign, while value changes and
     * types 30 and 37 redraw the value. drawContext is null-checked so the state still updates
     * when the tile has no drawing context. Returning false leaves all other event types
     * unhandled.
     */
    public boolean handleEvent(DEvent event) {
        switch (event.getType()) {
            case 14:
            case 15:
                updateState();
                if (drawContext != null) {
                    drawContext.onTileUpdate(this);
                }
                return true;

            case Parameter.VALUE_CHANGED:
            case 30:
            case 37:
                updateDisplay();
                if (drawContext != null) {
                    drawContext.onTileUpdate(this);
                }
                return true;

            default:
                return false;
        }
    }

    public DEvent.EventKind getEventType() {
        return DEvent.PARAMETER_EVENTS;
    }


    /**
     * With addManual false, only renderers whose isRecommended accepts the parameter are kept. If
     * the device has settings and hasOpPanel() is true, every renderer passes the second test;
     * otherwise only those whose getId is in validIds pass. Example: no such settings and
     * addManual true keeps the renderers reporting 0, 22 or 23. The result is returned as a
     * ListModel.
     */
    public static ListModel getRecommendedRenderers(Parameter parameter, boolean addManual) {
        int extraRes = parameter.device.hasSettings()
                && parameter.device.getSettings().hasOpPanel() ? 1 : 0;
        RendererList list = new RendererList();

        for (int i = 0; i < renderers.length; i++) {
            if ((addManual || renderers[i].isRecommendedFor(parameter))
                    && (extraRes != 0 || isValidId(renderers[i].getId()))) {
                list.add(renderers[i]);
            }
        }
        // sort list by the renderers' sort keys
        Collections.sort(list, RendererInfo.byId);
        return list;
    }

    /**
     * The renderer number indexes the renderers table, and the parameter is looked up by the
     * tile's id on its device. Each renderer class needs a public (PanelTileD, Parameter)
     * constructor, since getConstructor finds only public ones. Out-of-range numbers and
     * reflective failures are shown through Toolbox.showException and yield null.
     */
    public static PanelTile createTile(UserData.PanelTileD tile) {
        try {
            int id = tile.getRenderer();
            if (id < 0 || id >= renderers.length) {
                throw new Exception("invalid parameter renderer encountered: " + id);
            }
            Constructor cons = renderers[id].rendererClass.getConstructor(new Class[]{
                    classPanelTileD==null?classPanelTileD=classForName("com.evlalix.dw1.tools.model.UserData$PanelTileD"):classPanelTileD,
                    classParameter==null?classParameter=classForName("com.evlalix.dw1.tools.model.Parameter"):classParameter});
            // Checked before construction because the PTParameter constructor asserts a non-null
            // parameter; a missing parameter returns null without any message.
            Parameter param = tile.getDevice().getParameter(tile.getId());
            if (param == null) {
                return null;
            }
            return (PanelTile) cons.newInstance(new Object[]{tile, param});
        }
        catch (Exception exc) {
            Toolbox.showException(exc);
            return null;
        }
    }

    /**
     * Creates a panel tile for the given parameter.
     */
    public static PanelTile createTileFor(UserData.PanelTileD tile, Parameter parameter) {
        assert parameter != null;
        try {
            // Only the renderer number is read from tile, and the tile is built with null tile
            // data. There is no explicit range check, so an invalid number ends in the catch block
            // as an array index exception and returns null.
            Constructor cons = renderers[tile.getRenderer()].rendererClass.getConstructor(new Class[]{classPanelTileD==null?classPanelTileD=classForName("com.evlalix.dw1.tools.model.UserData$PanelTileD"):classPanelTileD,
            classParameter==null?classParameter=classForName("com.evlalix.dw1.tools.model.Parameter"):classParameter});
            return (PanelTile) cons.newInstance(new Object[]{null, parameter});
        }
        catch (Exception exc) {
            Toolbox.showException(exc);
            return null;
        }
    }

    public static String getNameForId(int id) {
        return Toolbox.getString("PANEL_TILE_NAME_" + id);
    }

    /**
     * Renderer ids offered when the device lacks settings with hasOpPanel(); see
     * getRecommendedRenderers.
     */
    private static final int[] validIds = {0, 22, 23};

    /**
     * Linear scan over validIds; for example, 22 returns true and 1 returns false.
     */
    public static boolean isValidId(int id) {
        for (int j = 0; j < validIds.length; j++) {
            if (id == validIds[j]) {
                return true;
            }
        }
        return false;
    }

    /**
     * ArrayList that doubles as a ListModel. getRecommendedRenderers fills and sorts it completely
     * before returning it, and listener registration is accepted but does nothing.
     */
    private static class RendererList
            extends ArrayList
            implements ListModel {
        public int getSize() {
            return size();
        }

        public Object getElementAt(int index) {
            // Indices past the end return null instead of throwing; negative indices still throw
            // from ArrayList.get.
            if (index >= size()) {
                return null;
            }
            return get(index);
        }

        public void addListDataListener(ListDataListener listener) {
        }

        public void removeListDataListener(ListDataListener listener) {
        }
    }


    /**
     * Pairs a renderer class with its sort key and calls the class's static methods by reflection;
     * the label and description come from resource keys built from getId.
     */
    public static class RendererInfo {

        public final Class rendererClass;
        public final int id;

        private RendererInfo(Class rendererClass, int id) {
            this.rendererClass = rendererClass;
            this.id = id;
        }

        /**
         * Calls the static getID declared on the renderer class itself, since getDeclaredMethod
         * does not search superclasses. Any failure, such as a missing method, is logged and gives
         * -1.
         */
        public int getId() {
            try {
                return ((Integer) rendererClass.getDeclaredMethod("getID", new Class[0]).invoke(null, null)).intValue();
            }
            catch (Exception exc) {
                Toolbox.logException(exc);
                return -1;
            }
        }

        /**
         * On any failure the renderer counts as recommended, so a class without a declared
         * isRecommended is still offered.
         */
        public boolean isRecommendedFor(Parameter param) {
            try {
                return ((Boolean) rendererClass.getDeclaredMethod("isRecommended",
                        new Class[]{classParameter==null?classParameter=classForName("com.evlalix.dw1.tools.model.Parameter"):classParameter}).invoke(null,
                        new Object[]{param})).booleanValue();
            }
            catch (Exception exc) {
                Toolbox.logException(exc);
                return true;
            }
        }

        /**
         * Builds a tile with null tile data, like createTileFor; errors are logged rather than
         * shown and give null.
         */
        public PanelTile createFor(Parameter param) {
            try {
                return (PanelTile) rendererClass.getConstructor(new Class[]{classPanelTileD==null?classPanelTileD=classForName("com.evlalix.dw1.tools.model.UserData$PanelTileD"):classPanelTileD,
                classParameter==null?classParameter=classForName("com.evlalix.dw1.tools.model.Parameter"):classParameter}).newInstance(new Object[]{null, param});
            }
            catch (Exception exc) {
                Toolbox.logException(exc);
                return null;
            }
        }

        public String toString() {
            return Toolbox.getString("PANEL_TILE_NAME_" + getId());
        }

        public String getDescription() {
            return Toolbox.getString("PANEL_TILE_DESC_" + getId());
        }

        /**
         * Orders by the id field given in the table, not by getId. A non-RendererInfo a gives -1
         * and a non-RendererInfo b gives 1. Equal ids give 0, so the stable Collections.sort keeps
         * their table order.
         */
        public static final Comparator byId
                = new Comparator() {
            public int compare(Object a, Object b) {
                if (!(a instanceof RendererInfo)) {
                    return -1;
                }
                if (!(b instanceof RendererInfo)) {
                    return 1;
                }
                RendererInfo ainfo = (RendererInfo) a;
                RendererInfo binfo = (RendererInfo) b;
                if (ainfo.id > binfo.id) {
                    return 1;
                }
                if (ainfo.id < binfo.id) {
                    return -1;
                }
                return 0;
            }
        };
    }

    // Cached class objects for the reflective renderer lookup.
    static Class classPTParameter;
    /**
     * Filled on first use by the reflective constructor and method lookups below and in
     * createTile.
     */
    static Class classParameter;
    static Class classPanelTileD;

    /**
     * Filled by the renderers initializer above. These declarations must keep having no
     * initializer, since static initializers run in textual order and one placed here would reset
     * the cached values after the table was built.
     */
    static Class classPTMeter;
    static Class classPTMeterUnipolar;
    static Class classPTMeterPercent;
    static Class classPTMeterPercentUnipolar;
    static Class classPTIndicatorGreen;
    static Class classPTIndicatorRed;
    static Class classPTIndicatorAmber;
    static Class classPTSwitch;
    static Class classPTPushbuttonBlack;
    static Class classPTIndicatorWhite;
    static Class classPTIndicatorYellow;
    static Class classPTPushbuttonRed;
    static Class classPTPushbuttonGreen;
    static Class classPTPushbuttonWhite;
    static Class classPTPushbuttonYellow;
    static Class classPTPushbuttonBlue;
    static Class classPTPushbuttonAmber;
    static Class classPTIndicatorBlue;
    static Class classPTBarMeter;
    static Class classPTBarMeterUnipolar;
    static Class classPTBarMeterPercent;
    static Class classPTBarMeterPercentUnipolar;
    static Class classPTPushbuttonStart;
    static Class classPTPushbuttonStop;
    static Class classPTEnumerated;
    static Class classPTIndicatorAlarm;
    static Class classPTDigitalMeter;
    static Class classPTCyclicMeter;

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the original exception as cause.
     * Thrown from the renderers initializer, it fails initialization of PTParameter itself.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
