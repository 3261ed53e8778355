/*
 * Holds a diagram symbol as a list of drawable children, built either from a DVG symbol element or
 * directly from DItem values. Loading walks the element's children and skips any whose condition
 * attribute evaluates false against the document's device and capabilities. It expands include and
 * title-box sections in place with their own offsets, and records attribute names. The child list
 * is shared state guarded by synchronizing on the list itself; locked symbols, such as the static
 * FixedSymbol constants, ignore clearParent. Binding to a function block resolves the children
 * into a new symbol only when some nested symbol reports an unbound variant.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A symbol.
 */
public class Symbol extends Node2 {
    
    //Symbol's children; access is synchronized on the list
    protected ArrayList children2 = null;
    
    //when set, clearParent leaves this symbol and its children untouched
    protected boolean locked = false;
    
    //String names for block-specific parameters
    private String[] attributeNames = null;
    
    //an empty symbol
    public static final Symbol EMPTY = new Symbol(new ArrayList());
    
    /**
     * Each FixedSymbol constant is built locked, so calling clearParent on it does nothing and its
     * children keep their links; the constants are created once, when the class is initialized.
     */
    public static final Symbol WIRE_SYMBOL = new FixedSymbol(DvgShape.roundBoxPlain);
    
    public static final Symbol PUMP_SYMBOL = new FixedSymbol(DvgShape.roundBoxAlt);
    
    public static final Symbol VALVE_SYMBOL = new FixedSymbol(DvgShape.roundBoxThird);
    
    public static final Symbol MOTOR_SYMBOL = new FixedSymbol(DvgShape.roundBoxFourth);
    
    public static final Symbol SENSOR_SYMBOL = new FixedSymbol(DvgShape.roundBoxFifth);
    
    public static final Symbol TANK_SYMBOL = new FixedSymbol(DvgShape.crossedBoxPath);
    
    public static final Symbol HEATER_SYMBOL = new FixedSymbol(DvgShape.bottomBarPath);
    
    public static final Symbol FAN_SYMBOL = new FixedSymbol(DvgShape.arrowUpSmall);
    
    public static final Symbol BREAKER_SYMBOL = new FixedSymbol(DvgShape.arrowDownSmall);
    
    public static final Symbol RELAY_SYMBOL = new FixedSymbol(DvgShape.arrowDownSmallAlt);
    
    public static final Symbol LAMP_SYMBOL = new FixedSymbol(DvgShape.roundedSmallPath);
    
    public static final Symbol SWITCH_SYMBOL = new FixedSymbol(DvgShape.wavePath);
    
    public static final Symbol VFD_SYMBOL = new FixedSymbol(DvgShape.zigzagPath);
    
    public static final Symbol CONTROLLER_SYMBOL = new FixedSymbol(DvgShape.treePath);
    
    /**
     * A constant may mix strings and shapes; the array order becomes the child order, which
     * appendTo and resolve follow.
     */
    public static final Symbol SERVER_SYMBOL = new FixedSymbol(new DItem[]{
        DString.SAMPLE_LINE_1, DString.SAMPLE_LINE_2, DString.SAMPLE_LINE_3
    });
    
    public static final Symbol BUS_SYMBOL = new FixedSymbol(DvgShape.symbolsPath);
    
    public static final Symbol ENCODER_SYMBOL = new FixedSymbol(DvgShape.arrowBothPath);
    
    public static final Symbol GAUGE_SYMBOL = new FixedSymbol(DvgShape.emptyPath);
    
    public static final Symbol METER_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.slashPath,DvgShape.diagonalLinePath
    });
    
    public static final Symbol DRIVE_SYMBOL = new FixedSymbol(DvgShape.bracketPath);
    
    public static final Symbol PANEL_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bracketPath,DvgShape.triangleDownPath,DvgShape.tickPath
    });
    
    public static final Symbol ALARM_SYMBOL = new FixedSymbol(DvgShape.horizontalLinePath);
    
    public static final Symbol FILTER_SYMBOL = new FixedSymbol(DvgShape.roundBox173Path);
    
    public static final Symbol DAMPER_SYMBOL = new FixedSymbol(DvgShape.roundBox173Styled);
    
    public static final Symbol DRYER_SYMBOL = new FixedSymbol(DvgShape.gridPath);
    
    public static final Symbol PUMP_ALT_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bigRoundAltPath,DvgShape.bigCirclePath,DvgShape.bigTrianglePath
    });
    
    public static final Symbol PUMP_ALT2_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bigRoundAltPath,DvgShape.bigCircleAltPath,DvgShape.bigTrianglePath
    });
    
    public static final Symbol CHILLER_SYMBOL = new FixedSymbol(DvgShape.bigRoundPath);
    
    public static final Symbol VALVE_ALT_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBoxSixth,DvgShape.dotRight,DvgShape.arrowRightSmall
    });
    
    public static final Symbol MOTOR_ALT_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bracketLeftPath,DvgShape.dotLeft,DvgShape.arrowLeftSmall
    });
    
    public static final Symbol SENSOR_ALT_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bracketRightPath,DvgShape.dotRightEnd,DvgShape.arrowRightEnd
    });
    
    public static final Symbol VALVE_ALT2_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBoxSixth,DvgShape.dotRightAlt,DvgShape.arrowRightSmall
    });
    
    public static final Symbol MOTOR_ALT2_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bracketLeftPath,DvgShape.dotLeftAlt,DvgShape.arrowLeftSmall
    });
    
    public static final Symbol SENSOR_ALT2_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.bracketRightPath,DvgShape.dotRightEndAlt,DvgShape.arrowRightEnd
    });
    
    public static final Symbol SWITCH_ALT_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.arrowLeftTip,DvgShape.tailLinePath,DvgShape.arrowRightTip
    });
    
    public static final Symbol COMMS_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x145Path,DvgShape.arcPath,DvgShape.archPath
    });
    
    public static final Symbol COMMS_SERVER_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x145Path,DvgShape.arcPath,DvgShape.archPath,DvgShape.circleMidPath,DvgShape.buttonPath
    });
    
    public static final Symbol MODBUS_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.gridLinesPath,DvgShape.lozengeAltPath,DvgShape.keyPath
    });
    
    public static final Symbol MODBUS_ALT_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.tablePath,DvgShape.lozengePath,DvgShape.keyPath
    });
    
    public static final Symbol MODBUS_ALT2_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.tablePath,DvgShape.circlePathLarge,DvgShape.linePath
    });
    
    public static final Symbol ETHERNET_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.bricksPath,DvgShape.lozengePath,DvgShape.keyPath
    });
    
    public static final Symbol NETWORK_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.arrowLinePath,DvgShape.lozengePath,DvgShape.keyPath
    });
    
    public static final Symbol REMOTE_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.compositePath,DvgShape.lozengeAltPath,DvgShape.keyPath
    });
    
    public static final Symbol DEVICE_SYMBOL = new FixedSymbol(new DItem[]{
        DvgShape.roundBox120x70Path,DvgShape.ellipseBoxPath,DString.LABEL_SAVE,DvgShape.lozengePath,DvgShape.keyPath
    });
    
    public static final Symbol CLOCK_SYMBOL = new FixedSymbol(DvgShape.roundBox161Path);
    
    //private symbols
    
    private static final Symbol BOX_SHAPE = new FixedSymbol(
        new DvgShape(
            "M 5 20 L 30 20 M 5 40 L 30 40 " +
            "M 30 10 L 30 50 L 60 30 L 30 10 " +
            "M 60 30 L 100 30 L 100 55 M 5 70 L 85 70 L 78 68 L 78 72 L 85 70 " +
            "O 85 55 30 " +
            "M 90 60 L 110 80 M 110 60 L 90 80 " +
            "M 115 70 L 165 70 L 158 68 L 158 72 L 165 70 " +
            "M 180 10 L 180 55 R 165 55 30 30 " +
            "M 173 63 L 187 77 M 187 63 L 173 77 " +
            "M 195 70 L 285 70 M 255 70 L 248 68 L 248 72 L 255 70",
            ShapeStyle.PALETTE_IF_GRAY
        ));
    
    /**
     * Static fields initialize in textual order, so BOX_SHAPE and LABEL_GROUP must stay declared
     * above DEVICE_FRAME, which embeds them; moved below it, they would still be null when the
     * frame is built. The localized text is fetched only once, at class initialization.
     */
    private static final Symbol LABEL_GROUP = new FixedSymbol(
        new DItem[] {
            new DString(0, 0, TextStyle.BOLD_12, Toolbox.getString("LABEL_SYM_FBE_1")),
            new DString(45, 12, TextStyle.BOLD_12, Toolbox.getString("LABEL_SYM_FBE_2")),
        });
    
    /**
     * Device frame.
     */
    public static final Symbol DEVICE_FRAME = new FixedSymbol(new DItem[]
    {
        new DvgShape(
            "S 0 0 120 40 15 15",
            ShapeStyle.PALETTE_ELSE_ALT),
        new DObject(0, 0, BOX_SHAPE, DRule.SCALED_OFFSET),
        new DObject(50, 18, LABEL_GROUP, DRule.IDENTITY),
    });
    
    /**
     * Server frame.
     */
    public static final Symbol SERVER_FRAME = new FixedSymbol(new DItem[]
    {
        new DvgShape(
            "S 0 0 80 40 15 15",
            ShapeStyle.PALETTE_ELSE_ALT2),
        new DString(30, 18, TextStyle.BOLD_12_ALT, Toolbox.getString("LABEL_SYM_COMMS")),
        new DString(54, 30, TextStyle.BOLD_12_ALT, Toolbox.getString("LABEL_SYM_SERVER")),
    });

    /**
     * Loads a symbol from the element of another symbol.
     */
    public Symbol(Symbol original, DVGDocument parent) throws Exception {
        // Reparses the original's node rather than sharing its children; the node is cast to
        // Element, so the original must have been loaded from an element.
        this((Element) original.getNode(), parent);
    }
    
    /**
     * Loads a symbol element.
     */
    public Symbol(Element symbolElement, DVGDocument parent) throws Exception {
        this(symbolElement, parent, false);
    }
    
    /**
     * Loads a symbol element, optionally as a locked symbol.
     */
    public Symbol(Element symbolElement, DVGDocument parent, boolean locked) throws Exception {
        super(symbolElement, parent);
        this.locked = locked;
        // children2 must exist before addChildren runs, since every loaded child is appended to
        // it; loading starts at offset 0, 0.
        children2 = new ArrayList();
        addChildren(symbolElement, 0, 0);
    }
    
    /**
     * Appends one child per element node, in document order, and passes the offsets on to each
     * child's constructor. Text and comment nodes are skipped, and an element whose condition is
     * false is dropped together with everything inside it. An include or title-box element is
     * expanded in place using its own x and y as the offsets, which replace the current offsets
     * rather than adding to them. A title-box takes its children from loadTitleBox. Malformed
     * numbers in x, y or a condition propagate as exceptions.
     */
    private void addChildren(Node node, float xOffset, float yOffset) throws Exception {
        //Load all child nodes
        NodeList childList = node.getChildNodes();
        int length = childList.getLength();
        for (int i = 0; i < length; i++) {
            Node child = childList.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) continue;
            Element element = (Element) child;
            //check condition, if present
            if (!checkCondition(element)) continue;
            
            String tag = element.getNodeName();
            //construct string, object, image or shape
            if (tag.equals("object")) {
                children2.add(new DObject(element, parent, xOffset, yOffset));
            } else if (tag.equals("string")) {
                children2.add(new DString(element, parent, xOffset, yOffset));
            } else if (tag.equals("image")) {
                children2.add(new DImage(element, parent, xOffset, yOffset));
            } else if (tag.equals("shape")) {
                children2.add(new DvgShape(element, parent, xOffset, yOffset));
            } else if (tag.equals("attribute")) {
                // An attribute element adds no drawable child; it only stores a localized name for
                // getAttributeNames.
                loadAttributeName(element);
                
            } else if (tag.equals("include")) {
                //a section of symbol source which gets included into the symbol
                addChildren(
                    element,
                    Float.parseFloat(element.getAttribute("x")),
                    Float.parseFloat(element.getAttribute("y"))
                );
                
            } else if (tag.equals("title-box")) {
                //the title box symbol comes from an external file;
                //if it is not found, the default one is substituted.
                addChildren(
                    loadTitleBox(titleBoxCode()),
                    Float.parseFloat(element.getAttribute("x")),
                    Float.parseFloat(element.getAttribute("y"))
                );
            
            } else {
                // Only the tag is appended to the localized message, so the error names the
                // offending element but not its position.
                throw new DvgException(Toolbox.getString("DVG_INVALID_CHILD_S") + tag);
            }
        }
    }
    
    //the title box code from the capabilities, or from the device's settings when it has them
    private int titleBoxCode() {
        // Example: with a capabilities default of 2 and a device whose settings give 5, the result
        // is 5; with no parent, no device, or a device without settings, it stays 2.
        int code = Capabilities.getDefaultTitleBox();
        if (parent != null) {
            Device device = parent.getDevice();
            if (device != null && device.hasSettings()) {
                code = device.getSettings().getTitleBoxCode();
            }
        }
        return code;
    }
    
    //loads the title-box symbol from the code-specific file
    //falls back to the default code 0 when the file or the symbol is missing
    private Element loadTitleBox(int code) throws Exception {
        // Example: code 7 gives the file 7.dvg, resolved against BORDERS_BASE_URL.
        String name = Integer.toString(code) + ".dvg";
        URL url = new URL(Toolbox.BORDERS_BASE_URL, name);
        // A missing file for a nonzero code retries once with code 0; code 0 itself has no
        // fallback, so the recursion stops there with an exception.
        if (!XmlUtilities.isReachable(url)) {
            //fall back
            if (code == 0) {
                throw new Exception("unable to find default title box file");
            }
            Toolbox.logFine("unable to find title box file for code " + code + ", using default");
            return loadTitleBox(0);
        }
        
        // Only direct children of the root are searched, and the first symbol element whose id is
        // title-box wins; the returned element belongs to the loaded document, and addChildren
        // reads its children in place.
        Document doc = XmlUtilities.load(url, false);
        NodeList children = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) child;
                if (element.getNodeName().equals("symbol")) {
                    if (element.getAttribute("id").equals("title-box")) {
                        return element;
                    }
                }
            }
        }
        
        //fall back
        if (code == 0) {
            throw new Exception("no symbol found in default title box");
        }
            
        // Same fallback as for a missing file: a file that lacks the title-box symbol retries with
        // code 0.
        Toolbox.logFine("unable to find title box symbol for code " + code + ", using default");
        return loadTitleBox(0);
    }
    
    /**
     * Constructs an symbol directly from an array-list of children.
     */
    public Symbol(ArrayList children) {
        this(children, false);
    }
        
    public Symbol(ArrayList children, boolean locked) {
        super(null, null);
        // The caller's list becomes the child list itself, with no copy, so later changes through
        // either reference are seen by both; no element is loaded, so no condition is checked.
        children2 = children;
        this.locked = locked;
    }
    
    /**
     * Constructs a symbol containing a single DItem.
     */
    public Symbol(DItem item) {
        this(item, false);
    }
        
    public Symbol(DItem item, boolean locked) {
        super(null, null);
        ArrayList list = new ArrayList(1);
        list.add(item);
        children2 = list;
        this.locked = locked;
    }
        
    /**
     * Constructs a symbol containing an array of DItems.
     */
    public Symbol(DItem[] items) {
        this(items, false);
    }
        
    public Symbol(DItem[] items, boolean locked) {
        super(null, null);
        // Copies the array into a fresh list, so later changes to the array do not reach the
        // symbol.
        ArrayList list = new ArrayList(items.length);
        for (int i = 0; i < items.length; i++) {
            list.add(items[i]);
        }
        children2 = list;
        this.locked = locked;
    }
        
    //for use by subclasses
    private Symbol() {
        // Leaves children2 null; FixedSymbol(DItem[]) must assign the list and the locked flag
        // itself right after calling this.
        super(null,null);
    }

    //evaluates the element's condition attribute; true when there is none
    private boolean checkCondition(Element element) throws Exception {
        // Returns true when there is no condition attribute, when the condition has no tokens, or
        // when the document has no context. Tokens are read left to right: a variable token sets
        // val, ! flips val, and =, *, + and ^ fold val into acc by assignment, and, or and xor.
        // acc starts true, so a variable never followed by one of these operators has no effect.
        // Example: P 5 1 = A * sets acc to whether parameter 5 equals 1, then ands in option A.
        if (!element.hasAttribute("condition")) return true;
        
        int ln = 0;
        boolean acc = true;
        boolean val = true;
        //calculate condition
        String condition = element.getAttribute("condition");
        StringTokenizer s = new StringTokenizer(condition);
        
        DContext context = parent.getContext();
        // Without a context nothing can be tested, so the element is kept.
        if (context == null) return true;
        
        Device device = context.getDevice();
        
        while (s.hasMoreTokens()) {
            String token = s.nextToken();
            
            // Only the first character selects the case. Each variable consumes its own arguments
            // from the same tokenizer, so a missing argument throws NoSuchElementException and a
            // non-numeric one throws NumberFormatException.
            switch (token.charAt(0)) {
                // negate
                case '!':
                    // Negation applies to the value already in val, so ! must follow the variable
                    // it negates: A ! = gives the opposite of option A, while ! A = gives option
                    // A.
                    val = !val;
                    break;
                // final
                case '=':
                    acc = val;
                    break;
                // accumulate
                case '*':
                    acc &= val;
                    break;
                case '+':
                    acc |= val;
                    break;
                case '^':
                    acc ^= val;
                    break;
                // variable
                case 'P':
                    // P compares the parameter's double value for exact equality; a parameter the
                    // device does not have counts as false.
                    ln = Integer.parseInt(s.nextToken());
                    double test = Double.parseDouble(s.nextToken());                
                    Parameter parameter = device.getParameter(ln);
                    
                    if (parameter == null) {
                        val = false;
                    } else {
                        val = parameter.getDoubleValue() == test;
                    }
                    break;
                case 'M':
                    ln = Integer.parseInt(s.nextToken());
                    int mask = Integer.parseInt(s.nextToken());                
                    parameter = device.getParameter(ln);
                    
                    if (parameter == null) {
                        val = false;
                    } else {
                        // The value is truncated to int and every mask bit must be set. Example:
                        // value 13 (binary 1101) with mask 5 (0101) gives 13 & 5 = 5, true; with
                        // mask 6 (0110) it gives 4, false.
                        val = ((int)parameter.getDoubleValue() & mask) == mask;
                    }
                    break;  
                case 'T':
                    ln = Integer.parseInt(s.nextToken());
                    test = Double.parseDouble(s.nextToken());                
                    parameter = device.getParameter(ln);
                    
                    if (parameter == null) {
                        val = false;
                    } else {
                        // T is a strict test: a value equal to the threshold gives false.
                        val = parameter.getDoubleValue() > test;
                    }
                    break;  
                // capabilities
                case 'A':
                    val = Capabilities.hasOptionA();
                    break;
                case 'B':
                    val = Capabilities.hasOptionB();
                    break;
                case 'C':
                    // C reads a capability name as the next token. Each comms feature first
                    // requires hasCommsModule, which short-circuits before getCommsModule is
                    // called, while m5 accepts either the M5 or the M5M device type. An unknown
                    // name throws with the name appended.
                    String capability = s.nextToken();
                    if ("modbus".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasModbus();
                    } else if ("eipServer".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasEipServer();
                    } else if ("commsServer".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasCommsServer();
                    } else if ("modbusRTU".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasModbusRtu();
                    } else if ("modbusTCP".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasModbusTcp();
                    } else if ("modbusMaster".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasModbusMaster();
                    } else if ("modbusDevice".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasModbusDevice();
                    } else if ("localEncoder".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasLocalEncoder();
                    } else if ("remoteEncoder".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasRemoteEncoder();
                    } else if ("m5".equals(capability)) {
                        val = device.getType() == Device.Type.M5 || device.getType() == Device.Type.M5M;
                    } else if ("temperatureSensor".equals(capability)) {
                        val = device.hasCommsModule() && device.getCommsModule().getFeatures().hasTemperatureSensor();
                    } else {
                        throw new DvgException(Toolbox.getString("DVG_INVALID_COND") + "C " + capability);
                    }
                    break;
                case 'E':
                    val = Capabilities.hasOptionE();
                    break;
                case 'F':
                    val = device.hasCommsModule();
                    break;
                case 'O':
                    val = Capabilities.hasOptionO();
                    break;
                case 'S':
                    val = device.isSfdCapable();
                    break;
                case 'V':
                    // V is true when the firmware version is at least the given integer; for
                    // example, V 12 holds for version 12 and above.
                    val = device.getFirmware().getVersion() >= Integer.parseInt(s.nextToken());
                    break;
                default:
                    // An unknown leading character aborts loading, with the whole condition string
                    // in the message.
                    throw new DvgException(Toolbox.getString("DVG_INVALID_COND") + condition);
            }
        }   
        return acc;
    }

    /**
     * Checks if a child is contained in the symbol.
     */
    public boolean containsChild(DItem item) {
        // containsChild, addChild, removeChild, removeChildren and copyChildren each hold the
        // list's own lock for their whole operation.
        synchronized (children2) {
            return children2.contains(item);
        }
    }
        
    /**
     * Adds a child to the symbol.
     */
    public void addChild(DItem item) {
        synchronized (children2) {
            children2.add(item);
        }
    }
        
    /**
     * Removes a child from the symbol.
     */
    public void removeChild(DItem item) {
        synchronized (children2) {
            children2.remove(item);
        }
    }

    /**
     * Removes multiple children from the symbol.
     */
    public void removeChildren(List children) {
        // Every listed item gets clearParent, whether or not it was in this symbol; items must be
        // DItem or the cast throws ClassCastException, possibly after earlier items were already
        // removed.
        synchronized (children2) {
            Iterator iterator = children.iterator();
            while (iterator.hasNext()) {
                DItem next = (DItem) iterator.next(); 
                children2.remove(next);
                next.clearParent();
            } 
        }
    }

    /**
     * Gets an iterator over the symbol's children.
     */
    Iterator childIterator() {
        // Iterates a snapshot taken under the lock, so callers can walk it without holding the
        // lock, and later adds or removes are not seen.
        return copyChildren().iterator();
    }
        
    /**
     * Makes a copy of the symbol's children.
     */
    ArrayList copyChildren() {
        synchronized (children2) {
            return new ArrayList(children2);
        }
    }
        
    /**
     * Sets a new list of children for the symbol.
     */
    void setChildren(ArrayList children) {
        synchronized (children2) {
            // The given list is used as-is, not copied.
            children2 = children;
        }
    }       
    
    /**
     * Clears the references to this symbol from its subcomponents.
     */
    void clearParent() {
        // A locked symbol returns at once and keeps both its children's links and its own.
        // Otherwise the children are cleared before this symbol's own link is cleared through the
        // superclass.
        if (!locked) {
            Iterator iterator = children2.iterator();
            while (iterator.hasNext()) {
                DiagramNode child = (DiagramNode) iterator.next();
                child.clearParent();
            }
        
            super.clearParent();
        }
    }
        
    public String toString() {
        StringBuffer buffer = new StringBuffer();
                
        buffer.append("DSymbol: ");
        buffer.append(getId());
                
        return buffer.toString();
    }

    public void appendTo(StringBuffer buffer, int depth) {
        // Each level is one tab deeper: a symbol at depth 0 prints its line unindented, its
        // children at one tab and their children at two; null entries are skipped.
        for (int i = 0; i < depth; i++) {
            buffer.append("\t");
        }
        buffer.append(toString());
        buffer.append("\n");
        
        Iterator iterator = children2.iterator();
        
        while (iterator.hasNext()) {
            DiagramNode child = (DiagramNode) iterator.next();
            if (child != null) child.appendTo(buffer, depth + 1);
        }
    }
    
    //read an attribute name from file
    private void loadAttributeName(Element child) throws Exception {
        if (attributeNames == null) {
            // Created on the first attribute element only, so getAttributeNames returns null for a
            // symbol without any. The ids index the array directly, and a repeated id overwrites
            // the earlier name.
            attributeNames = new String[256];
        }
        int id = Integer.parseInt(child.getAttribute("id"));
        attributeNames[id] = Toolbox.selectLocalized(child.getAttribute("name"));
    }
    
    public void attachProvider(ParentProvider provider) {
        // Passes the provider to each direct child in list order.
        Iterator iterator = children2.iterator();
        
        while (iterator.hasNext()) {
            DiagramNode child = (DiagramNode) iterator.next();
            
            child.attachProvider(provider);
        }
    }
    
    //String names for block-specific parameters
    public String[] getAttributeNames() {
        // Returns the internal array itself, so changes made by the caller affect this symbol.
        return attributeNames;
    }
    
    private TextStyle noteFont(Element shapeNode) {
        return (TextStyle) parent.lookupSymbol(getAttr("note-font"));
    }
    
    public void setSelected2(DItem selection, boolean select) {
        // The superclass handles this node first, then each child gets the same selection and
        // flag, so the whole subtree is updated.
        super.setSelected2(selection, select);
        
        Iterator iterator = children2.iterator();
        
        while (iterator.hasNext()) {
            DiagramNode child = (DiagramNode) iterator.next();
            
            child.setSelected2(selection, select);
        }
    }
    
    //a symbol will always resolve to a symbol, unless it fails fatally
    public static Symbol bindToBlock(Symbol raw, DVGDocument document, FunctionBlock block) {
        // Builds a DContext from the document's context with the block set on it, and binds with
        // that context instead of the document's own.
        DContext context = new DContext(document.getContext());
        context.setFunctionBlock(block);
        return bindSymbol(raw, document, context);
    }
    
    public static Symbol bindSymbol(Symbol raw, DVGDocument document, DContext context) {
        // A null symbol, or one with no unbound variant anywhere inside, is returned unchanged, so
        // resolve runs only when needed. A failing resolve is logged and the raw symbol is
        // returned, so callers get a symbol instead of an exception.
        if (raw == null || !raw.hasUnboundVariant()) return raw;
        
        try {
            return (Symbol) raw.resolve(document, context);
        } catch (Exception exception) {
            Toolbox.logException(exception);
            return raw;
        }
    }
    
    //returns true if any child symbol, or the symbol of any child object, has an unbound variant
    protected boolean hasUnboundVariant() {
        // Searches depth-first over direct children and the symbols of DObject children, returning
        // on the first true. UnboundVariant overrides this to report true, so the search finds
        // such a variant nested at any depth.
        Iterator iterator = children2.iterator();
        
        while (iterator.hasNext()) {
            Object child = iterator.next();
            
            if (child instanceof Symbol) {
                if (((Symbol) child).hasUnboundVariant()) {
                    return true;
                }
            } else if (child instanceof DObject) {
                DObject object = (DObject) child;
                Symbol symbol = object.getSymbol();
                if (symbol != null && symbol.hasUnboundVariant()) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * The symbol implementation of resolve makes a new symbol from the resolved children.
     */
    public DiagramNode resolve(DVGDocument document, DContext context) throws Exception {
        // Each child resolves itself, and the results form a new unlocked symbol with no element
        // or document; this symbol and its list are left unchanged.
        ArrayList children = new ArrayList();
        
        Iterator iterator = children2.iterator();
        
        while (iterator.hasNext()) {
            DiagramNode child = (DiagramNode) iterator.next();
            
            children.add(child.resolve(document, context));
        }
        
        return new Symbol(children);
    }
    
    /**
     * Makes a buffered image with the specified size from the symbol
     */
    public BufferedImage renderImage(int width, int height) throws Exception {
        // Wraps this symbol in a temporary document with the identity rule, renders it at the
        // requested size, then calls clearParent on that document once the image exists.
        DVGDocument clone = new DVGDocument(this, DRule.IDENTITY);
        BufferedImage image = clone.createScaledImage(width, height);
        clone.clearParent();
        return image;
    }
    
    public static class FixedSymbol extends Symbol {
        /**
         * Passing true makes the single-item form locked, like the array form below.
         */
        public FixedSymbol(DItem item) {
            super(item, true);
        }
        
        public FixedSymbol(DItem[] items) {
            // Calls the private no-argument constructor, which leaves children2 null, then fills
            // the list and sets locked, giving the same result as Symbol(items, true).
            super();
            
            ArrayList list = new ArrayList(items.length);
            
            for (int i = 0; i < items.length; i++) {
                list.add(items[i]);
            }
            
            children2 = list;
            locked = true;
        }
    }
    
    //shares the original's children but always reports an unbound variant
    static class UnboundVariant extends Symbol {
        UnboundVariant(Symbol original) {
            // Uses the one-argument list constructor, so the variant shares the original's exact
            // list: children added or removed on either are seen by both, and the variant is not
            // locked.
            super(original.children2);
        }
        
        /**
         * Always true, which makes bindSymbol resolve any symbol that contains this variant at any
         * depth.
         */
        protected boolean hasUnboundVariant() {
            return true;
        }
        
        public String toString() {
            return "DSymbol.UnboundVariant";
        }
    }
}
