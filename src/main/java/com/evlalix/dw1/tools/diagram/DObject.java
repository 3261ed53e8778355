/*
 * Places one drawable symbol on a diagram at an origin, with a rule that supplies the transform,
 * clip mask and composite used when drawing. Objects loaded from an element read x, y, symbol and
 * an optional model string. The model string is parsed into a DiagramTool event source that builds
 * the symbol, or into a variant map that picks a symbol from incoming values. setSelected2
 * attaches the object and its symbol to a document, and clearParent undoes that in reverse. While
 * attached, the object listens to its event source so that events either swap the variant or
 * rebuild the symbol. Mouse, drag and drop input is passed to the event source in the object's
 * local coordinates.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.CommitChangesButton;
import com.evlalix.dw1.tools.model.DEvent;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceAddress;
import com.evlalix.dw1.tools.model.DeviceDirectory;
import com.evlalix.dw1.tools.model.DeviceFunctionBlock;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.SyntheticData;
import com.evlalix.dw1.tools.model.DeviceNameLabel;
import com.evlalix.dw1.tools.model.GeneralLink;
import com.evlalix.dw1.tools.model.UrlLink;
import com.evlalix.dw1.tools.ui.DvgPanel;
import com.evlalix.dw1.tools.ui.KeyModifiers;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class DObject extends DItem implements DEvent.EventListener2 {

    /**
     * Key for the 'W' bitmask in the variant map. As an Integer it never equals the Double value
     * keys or the Boolean keys stored beside it.
     */
    public static final Integer VARIANT_MASK_KEY = new Integer(48556);

    /**
     * Values of the symbol attribute. The element constructor and bindSymbol compare against these
     * to decide how the symbol is obtained.
     */
    public static final String PARAM_SYMBOL = "dw_param";
    public static final String PARAM_USER_SYMBOL = "dw_param_user";
    public static final String DEVICE_SYMBOL = "dw_dev";
    public static final String VAR_SYMBOL = "dw_var";
    public static final String FUNCTION_BLOCK_SYMBOL = "dw_fb";
    public static final String DEVICE_FUNCTION_BLOCK_SYMBOL =
        "dw_dfb";
    public static final String FUNCTION_BLOCK_EVENT_SYMBOL = "dw_fbe";
    public static final String COMMS_SERVER_SYMBOL = "dw_comms_server";

    /**
     * Built only by the element constructor or assigned by resolve. parseModelString sets the
     * device on it, so any object without a context cannot parse a model string.
     */
    private DContext context = null;

    /**
     * Translation applied before the rule's transform, in the parent's coordinate space.
     */
    private double originX;
    private double originY;

    /**
     * Raw symbol attribute. It is set only by the element constructor, and bindSymbol switches on
     * it.
     */
    private String symbolString = null;
    private Symbol symbol = null;
    /**
     * Supplies the transform, mask and composite that draw and getTransform2 read.
     */
    private DRule rule = null;

    /**
     * When non-null, attachProvider re-parses this string to rebind the event source instead of
     * delegating to the symbol.
     */
    private String modelString = null;

    /**
     * Tool that builds the symbol through createTool and receives forwarded input. Registration as
     * its listener has to be kept in step whenever this field changes.
     */
    private DiagramTool eventSource = null;

    /**
     * Drawn over the symbol, in the same transformed space, only when draw is called with now
     * false.
     */
    private DItem overlay = null;

    // Maps values (or bitmask states) to variant symbols.
    private HashMap variantMap = null;

    // Invalidate whenever originX, originY or rule are modified.
    private AffineTransform cachedTransform = null;

    /**
     * Prototype objects built with the symbol-only constructor, so they have no element, parent,
     * context or event source.
     */
    public static final DObject WIRE_OBJECT =
        new DObject(0, 0, Symbol.WIRE_SYMBOL, DRule.DEFAULT);
    public static final DObject VALVE_OBJECT =
        new DObject(0, 0, Symbol.VALVE_SYMBOL, DRule.DEFAULT);
    public static final DObject MOTOR_OBJECT =
        new DObject(0, 0, Symbol.MOTOR_SYMBOL, DRule.DEFAULT);
    public static final DObject SENSOR_OBJECT =
        new DObject(0, 0, Symbol.SENSOR_SYMBOL, DRule.DEFAULT);
    public static final DObject HEATER_OBJECT =
        new DObject(0, 0, Symbol.HEATER_SYMBOL, DRule.DEFAULT);
    public static final DObject TANK_OBJECT =
        new DObject(0, 0, Symbol.TANK_SYMBOL, DRule.DEFAULT);
    public static final DObject FAN_OBJECT =
        new DObject(0, 0, Symbol.FAN_SYMBOL, DRule.DEFAULT);
    public static final DObject BREAKER_OBJECT =
        new DObject(0, 0, Symbol.BREAKER_SYMBOL, DRule.DEFAULT);
    public static final DObject RELAY_OBJECT =
        new DObject(0, 0, Symbol.RELAY_SYMBOL, DRule.DEFAULT);
    public static final DObject LAMP_OBJECT =
        new DObject(0, 0, Symbol.LAMP_SYMBOL, DRule.DEFAULT);

    public static final DObject SWITCH_OBJECT =
        new DObject(40, 22, Symbol.SWITCH_SYMBOL, DRule.DEFAULT);
    public static final DObject VFD_OBJECT =
        new DObject(40, 22, Symbol.VFD_SYMBOL, DRule.DEFAULT);
    public static final DObject CONTROLLER_OBJECT =
        new DObject(40, 10, Symbol.CONTROLLER_SYMBOL, DRule.DEFAULT);
    public static final DObject SERVER_OBJECT =
        new DObject(0, 0, Symbol.SERVER_SYMBOL, DRule.DEFAULT);
    public static final DObject BUS_OBJECT =
        new DObject(0, 0, Symbol.BUS_SYMBOL, DRule.DEFAULT);
    public static final DObject ENCODER_WIDE_OBJECT =
        new DObject(66, 13, Symbol.ENCODER_SYMBOL, DRule.DEFAULT);
    public static final DObject ENCODER_SMALL_OBJECT =
        new DObject(20, 13, Symbol.ENCODER_SYMBOL, DRule.DEFAULT);
    public static final DObject GAUGE_OBJECT =
        new DObject(40, 22, Symbol.GAUGE_SYMBOL, DRule.DEFAULT);

    public static final DObject ENCODER_MEDIUM_OBJECT =
        new DObject(43, 13, Symbol.ENCODER_SYMBOL, DRule.DEFAULT);

    public static final DObject METER_OBJECT =
        new DObject(100, 15, Symbol.METER_SYMBOL, DRule.DEFAULT);
    /**
     * The two drive objects share a symbol and rule and differ only in x origin (-3 versus 117).
     */
    public static final DObject DRIVE_LEFT_OBJECT =
        new DObject(-3, 5, Symbol.DRIVE_SYMBOL, DRule.DRIVE);
    public static final DObject DRIVE_RIGHT_OBJECT =
        new DObject(117, 5, Symbol.DRIVE_SYMBOL, DRule.DRIVE);

    public static final DObject PUMP_ALT_OBJECT =
        new DObject(0, 0, Symbol.PUMP_ALT_SYMBOL, DRule.PANEL);
    public static final DObject PUMP_ALT2_OBJECT =
        new DObject(0, 0, Symbol.PUMP_ALT2_SYMBOL, DRule.PANEL);
    public static final DObject CHILLER_OBJECT =
        new DObject(0, 0, Symbol.CHILLER_SYMBOL, DRule.PANEL);
    public static final DObject VALVE_ALT_OBJECT =
        new DObject(0, 0, Symbol.VALVE_ALT_SYMBOL, DRule.PANEL);
    public static final DObject MOTOR_ALT_OBJECT =
        new DObject(0, 0, Symbol.MOTOR_ALT_SYMBOL, DRule.PANEL);
    public static final DObject SENSOR_ALT_OBJECT =
        new DObject(0, 0, Symbol.SENSOR_ALT_SYMBOL, DRule.PANEL);

    public static final DObject VALVE_ALT2_OBJECT =
        new DObject(0, 0, Symbol.VALVE_ALT2_SYMBOL, DRule.PANEL);
    public static final DObject MOTOR_ALT2_OBJECT =
        new DObject(0, 0, Symbol.MOTOR_ALT2_SYMBOL, DRule.PANEL);
    public static final DObject SENSOR_ALT2_OBJECT =
        new DObject(0, 0, Symbol.SENSOR_ALT2_SYMBOL, DRule.PANEL);

    /**
     * Float literals widen to the double origin fields.
     */
    public static final DObject COMMS_OBJECT =
        new DObject(2.5f, 2.5f, Symbol.COMMS_SYMBOL, DRule.PANEL);
    public static final DObject COMMS_SERVER_OBJECT =
        new DObject(2.5f, 2.5f, Symbol.COMMS_SERVER_SYMBOL, DRule.PANEL);
    public static final DObject MODBUS_OBJECT =
        new DObject(2.5f, 152.5f, Symbol.MODBUS_SYMBOL, DRule.PANEL);
    public static final DObject MODBUS_ALT_OBJECT =
        new DObject(2.5f, 152.5f, Symbol.MODBUS_ALT_SYMBOL, DRule.PANEL);
    public static final DObject MODBUS_ALT2_OBJECT =
        new DObject(2.5f, 152.5f, Symbol.MODBUS_ALT2_SYMBOL, DRule.PANEL);
    public static final DObject ETHERNET_OBJECT =
        new DObject(2.5f, 227.5f, Symbol.ETHERNET_SYMBOL, DRule.PANEL);
    public static final DObject NETWORK_OBJECT =
        new DObject(127.5f, 2.5f, Symbol.NETWORK_SYMBOL, DRule.PANEL);
    public static final DObject REMOTE_OBJECT =
        new DObject(127.5f, 77.5f, Symbol.REMOTE_SYMBOL, DRule.PANEL);
    public static final DObject DEVICE_OBJECT =
        new DObject(127.5f, 227.5f, Symbol.DEVICE_SYMBOL, DRule.PANEL);

    public static final DObject CLOCK_OBJECT =
        new DObject(0, 0, Symbol.CLOCK_SYMBOL, DRule.PANEL);

    // PERSISTANCE

    public DObject(Element e, DVGDocument creator, float originX,
                   float originY) throws Exception {
        super(e, creator);

        // A new DContext derived from the document's context, so setDevice calls made in
        // parseModelString land on this object's context.
        context = new DContext(creator.getContext());

        // Stored coordinates are the attribute value plus the offset argument. For example, x="10"
        // with originX 5 gives 15.
        this.originX = Double.parseDouble(getAttr("x")) + originX;
        this.originY = Double.parseDouble(getAttr("y")) + originY;
        symbolString = getAttr("symbol");

        if (symbolString.equals(FUNCTION_BLOCK_SYMBOL)) {
            // Function block symbols are built straight from the model attribute, and no event
            // source is bound.
            symbol = FunctionBlock.createSymbol(getAttr("model"), creator, context);
        } else if (symbolString.equals(DEVICE_FUNCTION_BLOCK_SYMBOL)) {
            // This uses the document's context, not the per-object copy. If there is no device, or
            // no block matches, symbol stays null and setSelected2 later looks it up by the symbol
            // attribute.
            DContext dContext = creator.getContext();
            if (dContext != null) {
                Device dThisDevice = dContext.getDevice();
                if (dThisDevice != null) {
                    DeviceFunctionBlock fb = dThisDevice.findFunctionBlock(getAttr("model"));
                    if (fb != null) {
                        symbol = fb.createParameterLayer(creator);
                    }
                }
            }
        } else if (hasAttr("model")) {
            // The model attribute is optional. It usually references a device
            // or parameter, but may specify "fixed" symbols.
            modelString = getAttr("model");
            // Parsing must come first, because bindSymbol branches on whether eventSource is set.
            eventSource = parseModelString();
            bindSymbol();
        }
    }

    public DObject(double originX, double originY, Symbol symbol, DRule rule) {
        super(null, null);

        // context stays null here, and cachedTransform is built lazily from origin and rule on
        // first use.
        this.originX = originX;
        this.originY = originY;
        assert(symbol != null);
        this.symbol = symbol;
        this.rule = rule;
    }

    public DObject(DVGDocument parent, double originX, double originY,
                   DiagramTool source, DRule rule) {
        // The symbol comes from the source's createTool with the document as argument, after
        // listener registration.
        super(null, parent);

        this.originX = originX;
        this.originY = originY;
        this.rule = rule;

        // Cache event source.
        eventSource = source;

        if (source instanceof DEvent.EventListener) {
            ((DEvent.EventListener)source).addListener(this);
        }

        symbol = source.createTool(parent);
    }

    public DObject(DVGDocument parent, double originX, double originY,
                   DiagramTool source, Symbol symbol, DRule rule) {
        // The caller supplies the symbol; resolve uses this form to carry a resolved symbol.
        super(null, parent);

        this.originX = originX;
        this.originY = originY;
        this.rule = rule;

        // Cache event source.
        eventSource = source;
        if (source instanceof DEvent.EventListener) {
            ((DEvent.EventListener)source).addListener(this);
        }

        this.symbol = symbol;
    }

    private void bindSymbol() throws Exception {
        // With an event source, this registers as its listener and chooses the symbol by
        // symbolString. Without one, it falls back to built-in symbols. For PARAM_USER_SYMBOL the
        // document places the tool or named symbol itself, and this object's symbol is left
        // unchanged. An unrecognised symbolString also leaves symbol as it was.
        if (eventSource != null) {
            if (eventSource instanceof DEvent.EventListener) {
                ((DEvent.EventListener)eventSource).addListener(this);
            }

            if (symbolString.equals(PARAM_SYMBOL)) {
                symbol = eventSource.createTool(parent);
            } else if (symbolString.equals(DEVICE_SYMBOL)) {
                symbol = eventSource.createTool(parent);
            } else if (symbolString.equals(FUNCTION_BLOCK_EVENT_SYMBOL)) {
                symbol = Symbol.DEVICE_FRAME;
            } else if (symbolString.equals(COMMS_SERVER_SYMBOL)) {
                symbol = Symbol.SERVER_FRAME;
            } else if (symbolString.equals(PARAM_USER_SYMBOL)) {
                parent.placeTool(eventSource,originX,originY);
            } else if (symbolString.equals(VAR_SYMBOL)) {
                // A variant object starts blank, and the first value event picks its real symbol
                // from the map.
                symbol = Symbol.EMPTY;
                parseVariantMap(modelString);
            }
        } else {
            if (symbolString.equals(PARAM_SYMBOL)) {
                symbol = Symbol.WIRE_SYMBOL;
            } else if (symbolString.equals(DEVICE_SYMBOL)) {
                symbol = Symbol.CHILLER_SYMBOL;
            } else if (symbolString.equals(PARAM_USER_SYMBOL)) {
                parent.placeSymbol(modelString,originX,originY);
            } else if (symbolString.equals(VAR_SYMBOL)) {
                // With no event source, the variant map is still built, but symbol stays unset
                // until setSelected2 chooses an unbound variant.
                parseVariantMap(modelString);
            }
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DObject)) {
            return false;
        }
        DObject dobj = (DObject)obj;

        // Origins must match exactly. If both sides have event sources, equality then rests on
        // those alone, so two objects at (10,20) bound to equal sources are equal even with
        // different symbols. Otherwise DItem's comparison decides.
        if (originX != dobj.originX) {
            return false;
        }
        if (originY != dobj.originY) {
            return false;
        }

        if (eventSource != null && dobj.eventSource != null) {
            return eventSource.equals(dobj.eventSource);
        }

        return super.equals(obj);
    }

    // RUNTIME

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public void refreshVariant() {
        // Only non-variant objects are refreshed. The old symbol is detached before a new one is
        // built from the event source, so eventSource must be set.
        if (!hasVariantMap()) {
            symbol.clearParent();
            symbol = eventSource.createTool(parent);
            symbol.setSelected2(this, true);
        }
    }

    public boolean isEventSource(DiagramTool dt) {
        // Calls equals on the argument, so dt must not be null.
        return dt.equals(eventSource);
    }

    public DiagramTool getEventSource() {
        return eventSource;
    }

    public void setEventSource(DiagramTool source) {
        DiagramTool oldSource = eventSource;
        // The symbol is rebuilt from the new source before the listener registration moves from
        // the old source to the new one.
        eventSource = source;

        symbol = source.createTool(parent);

        if (oldSource instanceof DEvent.EventListener) {
            ((DEvent.EventListener)oldSource).removeListener(this);
        }
        if (source instanceof DEvent.EventListener) {
            ((DEvent.EventListener)source).addListener(this);
        }
    }

    public void attachProvider(ParentProvider provider) {
        // Model-backed objects are rebound under the provider's parent: unregister, set the
        // parent, re-parse, bind, then register again. An exception is only logged, leaving
        // whatever state had been reached. Objects without a model string hand the provider to
        // their symbol.
        if (modelString != null) {
            try {
                if (eventSource != null && eventSource instanceof DEvent.EventListener) {
                    ((DEvent.EventListener)eventSource).removeListener(this);
                }

                setParent(provider.getParent());
                eventSource = parseModelString();
                bindSymbol();

                if (eventSource instanceof DEvent.EventListener) {
                    ((DEvent.EventListener)eventSource).addListener(this);
                }
            } catch (Exception e) {
                Toolbox.logException(e);
            }
        } else {
            symbol.attachProvider(provider);
        }
    }

    public DiagramNode resolve(DVGDocument doc,
                               DContext context) throws Exception {
        // An unbound variant becomes a fresh object with a blank symbol that shares this object's
        // variant map and model string. Its model string is then re-parsed under the given
        // context, so the event source is bound against that context's device.
        if (symbol instanceof Symbol.UnboundVariant) {
            DObject dobj =
                new DObject(doc, originX, originY, eventSource, Symbol.EMPTY, rule);
            dobj.context = context;
            dobj.variantMap = variantMap;
            dobj.modelString = modelString;
            // parseModelString runs against dobj's context, which was just set to the context
            // argument.
            dobj.eventSource = dobj.parseModelString();
            if (dobj.eventSource instanceof DEvent.EventListener) {
                ((DEvent.EventListener)dobj.eventSource).addListener(dobj);
            } else {
                Toolbox.logFine("WARNING: variant DObject with no event source " +
                                dobj);
            }

            return dobj;
        }
        // A symbol that only contains unbound variants is resolved into a new object at the same
        // placement. Otherwise this object needs no resolving and is returned.
        if (symbol != null && symbol.hasUnboundVariant()) {
            return new DObject(doc, originX, originY, eventSource,
                               (Symbol)symbol.resolve(doc, context), rule);
        }
        return this;
    }

    private DiagramTool parseModelString() throws Exception {
        // Tokens are whitespace-separated, and only each token's first character is tested.
        // Letters that return end the parse, so later tokens are ignored. An empty string throws.
        // Example: "A addr P 5" sets the device from the address, then returns that device's
        // parameter 5.
        StringTokenizer st = new StringTokenizer(modelString);
        DeviceAddress address = null;
        int base = 0;

        while (st.hasMoreTokens()) {
            // charAt(0) is safe because StringTokenizer never yields empty tokens. A missing
            // argument token makes nextToken throw NoSuchElementException.
            switch (st.nextToken().charAt(0)) {
                case 'A': {
                    address = DeviceAddress.parse(st.nextToken());
                    // The device is created on demand from the address, so a later 'D' or
                    // parameter token resolves against it.
                    context.setDevice(DeviceDirectory.getOrCreateDevice(address));
                    continue;
                }
                case 'B': {
                    // The argument of 'B' is consumed and ignored, keeping the tokens aligned.
                    st.nextToken();
                    continue;
                }
                case 'C': {
                    return new CommitChangesButton(context);
                }
                case 'D': {
                    return context.getDevice();
                }
                case 'F': {
                    return new DeviceNameLabel(st.nextToken(), parent,
                            Toolbox.selectLocalized(getAttr("title")), context);
                }
                case 'L': {
                    return new GeneralLink(st.nextToken(),
                            Toolbox.selectLocalized(getAttr("title")), context);
                }
                // 'N' and 'P' leave base at 0, so their index is absolute.
                case 'N':
                case 'P':
                    break;
                case 'R':
                case 'T': {
                    // The parameter index is relative to the current function block.
                    if (context.hasFunctionBlock()) {
                        // Example: with a function block whose id is 100, "T 3" selects parameter
                        // 103. With no function block, base stays 0.
                        base = context.getFunctionBlock().getBlockId();
                    }
                    break;
                }
                case 'S': {
                    // The rest of the tokenizer is handed to SyntheticData, which reads its own
                    // arguments.
                    return SyntheticData.parseSyntheticData(context, st);
                }
                case 'U': {
                    return new UrlLink(st.nextToken(),
                            Toolbox.selectLocalized(getAttr("title")));
                }
                default: {
                    throw new DvgException(Toolbox.getString("DVG_INVALID_MODEL"));
                }
            }

            // 'N', 'P', 'R' and 'T' are followed by a parameter index.
            int parameterIndex = base + Integer.parseInt(st.nextToken());
            // Integer.parseInt above throws NumberFormatException on a non-numeric index. The
            // device's parameter is preferred, and UnknownParameter is used only when an address
            // was read but the context holds no device.
            if (context.hasDevice()) {
                return context.getDevice().getParameter(parameterIndex);
            }
            if (address != null) {
                return new Parameter.UnknownParameter(address, parameterIndex);
            }
            return null;
        }
        throw new DvgException(Toolbox.getString("DVG_INVALID_MODEL"));
    }

    private void parseVariantMap(String modelString) throws Exception {
        // Rescans the whole model string. 'V' maps a Double value to a symbol name, and 'W' stores
        // a mask plus the names for false and true. Every other known letter consumes exactly one
        // argument, or its synthetic data, so the tokens stay aligned. Example: "P 4 V 0 off V 1
        // on" yields {0.0=off, 1.0=on}. A repeated value keeps the later name, and 'C' is not
        // accepted here.
        variantMap = new HashMap();

        StringTokenizer st = new StringTokenizer(modelString);

        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            char info = tok.charAt(0);

            switch (info) {
                case 'V': {
                    // Symbol names are resolved once a parent is known.
                    variantMap.put(Double.valueOf(st.nextToken()), st.nextToken());

                    break;
                }
                case 'W': {
                    variantMap.put(VARIANT_MASK_KEY, Integer.valueOf(st.nextToken()));
                    variantMap.put(Boolean.FALSE, st.nextToken());
                    variantMap.put(Boolean.TRUE, st.nextToken());

                    break;
                }
                case 'D':
                case 'U':
                case 'F': {
                    st.nextToken();
                    break;
                }
                case 'P':
                case 'N': {
                    st.nextToken();
                    break;
                }
                case 'L':
                case 'A':
                case 'T':
                case 'R':
                case 'B':
                    st.nextToken();
                    break;
                case 'S': {
                    // Called with a null context only to consume the synthetic data tokens; the
                    // result is discarded.
                    SyntheticData.parseSyntheticData(null, st);
                    break;
                }
                default: {
                    throw new DvgException(Toolbox.getString("DVG_INVALID_MODEL") + " \"" + info + "\"" + "in model string " + modelString);
                }
            }
        }
    }

    private boolean hasVariantMap() {
        // The presence of the map, not its contents, marks a variant object. Such objects skip
        // rebinding, target registration, addToPage and press, release and popup forwarding.
        return variantMap != null;
    }

    public void setSelected2(DItem newParent, boolean first) {
        // Attaches this object to its document. Missing symbol and rule are looked up by attribute
        // name, variant names are turned into symbols, a starting symbol is chosen, the symbol is
        // attached, and finally non-variant objects with a source become document targets.
        super.setSelected2(newParent, first);

        if (parent == null) {
            // A non-document parent passes on its own document.
            parent = (newParent instanceof DVGDocument)
                       ? (DVGDocument)newParent : newParent.parent;
        }
        if (symbol == null && parent != null) {
            symbol = (Symbol)parent.lookupSymbol(getAttr("symbol"));
        }
        if (rule == null && parent != null) {
            rule = (DRule)parent.lookupSymbol(getAttr("rule"));
            // A newly looked-up rule changes the transform, so the cached one is dropped.
            cachedTransform = null;
        }
        if (hasVariantMap()) {
            // Resolve the variant symbol names to their symbols.
            for (Iterator i = variantMap.entrySet().iterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                // Values are replaced in place through the entry, which does not change the
                // HashMap's structure during iteration. The Integer mask and values that are
                // already Symbols are skipped.
                if (entry.getValue() instanceof String && parent != null) {
                    Symbol sym =
                        (Symbol)parent.lookupSymbol((String)entry.getValue());
                    entry.setValue(sym);
                    sym.setSelected2(this, false);
                }
            }

            // If an event source backs this variant object, its first event
            // sets this object's symbol.
            if (eventSource != null && eventSource instanceof
                DEvent.EventListener) {
                ((DEvent.EventListener)eventSource).fireUpdate();
            } else {
                // Otherwise show the first variant as an unbound symbol.
                Iterator i = variantMap.values().iterator();
                // HashMap iteration order, not value order, decides which variant is shown. If
                // that first value is the mask Integer, only a log line results.
                Object obj2 = i.next();
                if (obj2 instanceof Symbol) {
                    symbol = new Symbol.UnboundVariant((Symbol)obj2);
                } else {
                    Toolbox.logFine("unresolved variant " + obj2);
                }
            }

        }

        if (symbol != null) {
            symbol.setSelected2(this, first);
        }

        // Only on the first selection, so the document holds this object once as a target;
        // clearParent removes it.
        if (first && eventSource != null && !hasVariantMap() && parent !=
            null) {
            parent.addTarget(this);
        }
    }

    public void clearParent() {
        // Teardown runs in order: reset the source, leave the document's targets, stop listening,
        // then detach symbol and rule before DItem's own cleanup.
        if (eventSource != null) {
            eventSource.reset();
        }

        if (parent != null) {
            parent.removeTarget(this);
        }

        if (eventSource instanceof DEvent.EventListener) {
            ((DEvent.EventListener)eventSource).removeListener(this);
        }
        if (symbol != null) {
            symbol.clearParent();
        }
        if (rule != null) {
            rule.clearParent();
        }
        super.clearParent();
    }

    // DEBUG/TRACING

    public String toString() {
        // The separators are always written, so an object with none of the fields prints as
        // "DObject: <hex> (, , )".
        StringBuffer sb = new StringBuffer();

        sb.append("DObject: ");
        sb.append(Integer.toHexString(hashCode()));

        if (eventSource != null) {
            sb.append(", ");
            sb.append(eventSource.toString());
        }

        sb.append(" (");
        if (symbolString != null) {
            sb.append("symbolString: ");
            sb.append(symbolString);
        }
        sb.append(", ");
        if (modelString != null) {
            sb.append("modelString: ");
            sb.append(modelString);
        }
        sb.append(", ");
        if (variantMap != null) {
            sb.append("variantMap: ");
            sb.append(variantMap);
        }
        sb.append(")");

        return sb.toString();
    }

    public void appendTo(StringBuffer sb, int level) {
        // One tab per level, then the symbol's tree one level deeper.
        for (int i = 0; i < level;i++) {
            sb.append("\t");
        }

        sb.append(toString());
        sb.append("\n");

        if (symbol != null) {
            symbol.appendTo(sb, level + 1);
        }
    }

    // INTERACTION

    public DvgPanel getCanvas() {
        // Null until the object is attached to a document.
        return (parent == null) ? null : parent.getPanel();
    }

    public KeyModifiers getStatusBar() {
        return (parent == null) ? null : parent.getController();
    }

    public void showStatus(String msg) {
        KeyModifiers statusBar = getStatusBar();
        if (statusBar != null) {
            statusBar.showStatus(msg);
        }
    }

    public void setCursorOnCanvas(Cursor cursor) {
        DvgPanel canvas = getCanvas();
        if (canvas != null) {
            canvas.setCursor(cursor);
        }
    }

    public void moveTo(double x, double y) {
        // Any origin change must drop the cached transform, or hit tests and bounds keep the old
        // position.
        originX = x;
        originY = y;
        cachedTransform = null;
    }
    public double getOriginX() {
        return originX;
    }
    public double getOriginY() {
        return originY;
    }
    public boolean updatePlacement(double x, double y, DRule rule) {
        // Returns true only if origin or rule actually changed, and the cache is cleared only
        // then. this.rule must be non-null for the comparison.
        boolean result = false;

        if (originX != x) {
            originX = x;
            result = true;
        }
        if (originY != y) {
            originY = y;
            result = true;
        }
        if (!this.rule.equals(rule)) {
            this.rule = rule;
            result = true;
        }
        if (result) {
            cachedTransform = null;
        }
        return result;
    }

    // EVENT HANDLER

    public boolean handleEvent(DEvent ev) {
        // Every event reports as handled. Parameter value changes, and events with id 26 whose
        // source is SyntheticData, pick a variant from the value. Any other event rebuilds the
        // symbol of a non-variant object.
        switch(ev.getId()) {
            case Parameter.VALUE_CHANGED: {
                if(hasVariantMap()) {
                    Parameter param = (Parameter)ev.getSource();
                    selectVariantByValue(param.getDoubleValue());
                }
                return true;
            }
            case 26: {
                if(hasVariantMap()) {
                    SyntheticData sd = (SyntheticData)ev.getSource();
                    selectVariantByValue(sd.getValue());
                }
                return true;
            }
            default: {
                if(!hasVariantMap()) {
                    rebindSymbol(ev);
                }
                return true;
            }
        }
    }

    public DEvent.EventKind getEventType() {
        return DEvent.DIAGRAM_OBJECT;
    }

    private void selectVariantByValue(double val) {
        // An exact Double match is tried first, then the mask. Example: mask 4 and value 6.0 give
        // 4 & 6 = 4, so the true symbol is used, while 3.0 gives 0 and the false symbol. intValue
        // truncates, so 6.7 tests as 6. A name found by lookup is cached under the numeric key,
        // and a value with no entry shows Symbol.EMPTY.
        Symbol value = null;
        Object obj;
        Double key = new Double(val);

        obj = variantMap.get(key);
        if (obj == null) {
            // Look up direct mapping by a bitmask.
            Integer mask = (Integer)variantMap.get(VARIANT_MASK_KEY);
            if (mask != null) {
                boolean on = (mask.intValue() & key.intValue()) != 0;
                obj = variantMap.get(Boolean.valueOf(on));
            }
        }

        if (obj instanceof Symbol) {
            value = (Symbol)obj;
        } else if (obj instanceof String) {
            value = (Symbol)parent.lookupSymbol((String)obj);
            if (value != null) {
                variantMap.put(key, value);
            }
        }

        if (value == null) {
            value = Symbol.EMPTY;
        }

        if (symbol == null || !symbol.equals(value)) {
            try {
                // The variant is resolved against the current document and context before it
                // replaces the old symbol. A failure is logged and leaves the old symbol in place.
                Symbol rValue = (Symbol)value.resolve(parent, context);
                symbol.clearParent();
                symbol = rValue;
                symbol.setSelected2(this, true);
            } catch (Exception e) {
                Toolbox.logException(e);
            }
            if (parent != null) {
                parent.repaintFor(this);
            }
        }
    }

    private void rebindSymbol(DEvent ev) {
        // The same rebuild runs in both branches. Without parent2 it is deferred to the Swing
        // event thread through invokeLater, and with parent2 it runs immediately.
        if (parent2 == null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (symbol != null) {
                        symbol.clearParent();
                    }

                    symbol = eventSource.createTool(parent);

                    assert(symbol != null);
                    symbol.setSelected2(DObject.this, true);

                    if (parent != null) {
                        parent.repaintFor(DObject.this);
                    }
                }
            });
        } else {
            if (symbol != null) {
                symbol.clearParent();
            }

            symbol = eventSource.createTool(parent);

            assert(symbol != null);
            symbol.setSelected2(this, true);

            if (parent != null) {
                parent.repaintFor(this);
            }
        }
    }

    // ITEM INTERACTION

    public void onMousePressed(Point2D pt, MouseEvent ev, double tolerance) {
        // The point is mapped back through the full parent, origin and rule chain into
        // symbol-local space before being forwarded.
        if (!hasVariantMap()) {
            eventSource.onMousePressed(getInverseTransform().transform(pt,
                    null), ev, this);
        }
    }

    public void onMouseReleased(Point2D pt, MouseEvent ev, double tolerance) {
        if (!hasVariantMap()) {
            eventSource.onMouseReleased(getInverseTransform().transform(
                    pt, null), ev, this);
        }
    }

    public void onPopupTrigger(Point2D pt, MouseEvent ev, double tolerance) {
        if (!hasVariantMap()) {
            // Unlike press and release, the popup call does not pass this object to the source.
            eventSource.onPopupTrigger(getInverseTransform().transform(pt,
                    null), ev);
        }
    }

    public void addToPage(DiagramTool tool, Area area, Parameter.Orientation orientation,
                          boolean presentToScreen) {
        if (parent != null && !hasVariantMap()) {
            // The default area is the object's bounds in parent space, which the canvas converts
            // to a screen rectangle.
            if (area == null) {
                area = getBounds2();
            }
            parent.getController().addToPage(
                parent, tool, getCanvas().toScreenRect(area), orientation,
                presentToScreen);
        }
    }

    // RENDERING

    public void draw(Graphics2D g, boolean now) throws DvgException {
        // Invisible objects draw nothing and do not trigger a source update.
        if (!visible) {
            return;
        }

        // On an immediate draw, the source is asked to push its current state first, so the symbol
        // is up to date.
        if (now && eventSource != null && eventSource instanceof DEvent.EventListener) {
            ((DEvent.EventListener)eventSource).fireUpdate();
        }

        // Work on a copy, so the translation, clip and composite do not leak to the caller. The
        // copy is disposed at the end.
        g = (Graphics2D)g.create();
        // Translate first, then apply the rule, matching getTransform2. The symbol's children are
        // drawn rather than the symbol itself.
        g.translate(originX, originY);
        g.transform(rule.getTransform());
        Shape mask = rule.getMask();
        if (mask != null) {
            g.clip(mask);
        }
        g.setComposite(rule.getComposite());

        for (Iterator i = symbol.childIterator();i.hasNext();) {
            ((DItem)i.next()).draw(g, now);
        }

        if (!now && overlay != null) {
            overlay.draw(g, false);
        }

        g.dispose();
    }

    // GEOMETRY

    public Area buildLocalArea() {
        // Union of the children's bounds in symbol space. Children with null bounds are skipped,
        // so a symbol with no children gives an empty Area.
        Area area = new Area();
        for (Iterator i = symbol.childIterator();i.hasNext();){
            Area hitArea = ((DItem)i.next()).getBounds2();
            if (hitArea != null) {
                area.add(hitArea);
            }
        }
        return area;
    }
    public Area getBounds2() {
        Area area = buildLocalArea();
        // Maps the local area into parent space with the cached origin-and-rule transform.
        area.transform(getTransform2());
        return area;
    }
    public AffineTransform getTransform2() {
        // A local point p maps to origin + rule(p). Example: origin (40,22) and an identity rule
        // send (5,5) to (45,27). The cached instance itself is returned to every caller.
        if (cachedTransform == null) {
            AffineTransform affine = new AffineTransform();
            affine.translate(originX, originY);
            if (rule != null) {
                affine.concatenate(rule.getTransform());
            }
            cachedTransform = affine;
        }
        return cachedTransform;
    }
    public AffineTransform getInverseTransform() {
        try {
            // A singular rule transform, such as a zero scale, falls back to identity.
            return getTransform().createInverse();
        } catch (NoninvertibleTransformException nitex) {
            Toolbox.logException(nitex);
            // Fall back to the identity transform.
            return new AffineTransform();
        }
    }
    public AffineTransform getTransform() {
        // With parent2 this is the full chain from the parent down through origin and rule.
        // Without it, only the rule's transform is returned, with no origin translation.
        if (parent2 != null) {
            AffineTransform affine = parent2.getTransform();
            affine.translate(originX, originY);
            affine.concatenate(rule.getTransform());
            return affine;
        } else {
            return rule.getTransform();
        }
    }
    public Area getHitArea() {
        // The bounds in parent space are carried into the parent's frame through parent2. If
        // parent2 is missing, the code waits 150 ms once and checks again. If it is still missing,
        // the untransformed bounds are returned.
        Area area = new Area(getBounds2());
        // The parent may still be set by another thread; give it a moment.
        if (parent2 == null) {
            System.out.println("Warning: null parent for " + this +
                               " on Thread " + Thread.currentThread());
            try {
                Thread.sleep(150);
            } catch (InterruptedException iex) {}
        }
        if (parent2 != null) {
            area.transform(parent2.getTransform());
        } else {
            System.out.println("Warning: parent for " + this +
                               " was unresolved");
        }
        return area;
    }

    public boolean containsPoint(double x, double y) {
        // Rebuilds the hit area on every call.
        return getHitArea().contains(x, y);
    }
    public boolean containsPoint(Point2D point) {
        return getHitArea().contains(point);
    }

    public void setOverlay(DItem overlay) {
        // Setting the same overlay again does nothing. A replaced overlay is detached, null
        // removes the overlay, and the new one is not attached here.
        if (overlay != this.overlay) {
            if (this.overlay != null) {
                this.overlay.clearParent();
            }
            this.overlay = overlay;
            if (parent != null) {
                parent.repaintFor(this);
            }
        }
    }

    // ACTION INTERACTION

    public void onMouseDragged(Point2D pt, MouseEvent ev, double tolerance) {
        // Unlike press and release, drags are forwarded for variant objects too, whenever a source
        // exists.
        if (eventSource != null) {
            eventSource.onMouseDragged(getInverseTransform().transform
                                       (pt,null), ev, this);
        }
    }

    public void fireActivate() {
        if (eventSource != null) {
            eventSource.onSelect(this);
        }
    }

    public DiagramTool hitTestSource(double x, double y) {
        // Only the origin is subtracted; the rule and parent transforms are not applied. Example:
        // (50,30) with origin (40,22) queries (10,8).
        return (eventSource != null) ? eventSource.positionAt(x-originX, y-originY) : null;
    }

    public void onDragSourceDrag(DragSourceDragEvent dsde) {
        // These drag source callbacks expect an event source to be set.
        eventSource.onDragSourceDrag(dsde, this);
    }
    public void onDragSourceEvent(DragSourceEvent dse) {
        eventSource.onDragSourceEvent(dse, this);
    }
    public void onDragSourceDrop(DragSourceDropEvent dsde) {
        eventSource.onDragSourceDrop(dsde, this);
    }

    public DiagramTool hitTestTarget(double x, double y) {
        // Uses the same origin-only offset as hitTestSource.
        return (eventSource != null) ? eventSource.scaleAt(x-originX, y-originY) : null;
    }
    public boolean onDropTargetDrag(double x, double y, DropTargetDragEvent evt) {
        boolean result = false;
        if (eventSource != null) {
            result = eventSource.onDropTargetDrag(x-originX, y-originY, evt, this);
        }
        return result;
    }
    public void onDropTargetExit(DropTargetEvent dte) {
        if (eventSource!=null) {
            eventSource.onDropTargetExit(dte, this);
        }
    }
    public boolean onDropTargetDrop(double x, double y, DropTargetDropEvent evt) {
        // Expects an event source and offsets the point by the origin, as in onDropTargetDrag.
        return eventSource.onDropTargetDrop(x-originX, y-originY, evt);
    }
}
