/*
 * Keeps a device's user-side annotations: where function blocks and parameters are drawn, their
 * names, parameter scaling and enumerations, connection routing, free-text notes, document
 * settings, panel tiles and panel page names. These are held in keyed collections and mirrored
 * into a compact binary image stored through the firmware. Each record kind has its own binary
 * encoder and decoder plus an XML writer and reader. loadFromDevice and readXml both parse into
 * fresh collections and hand them to mergeData, which diffs them against the live ones and fires
 * change events. Name, scaling, enumeration, document, level and removal methods call
 * writeToDevice, which re-encodes everything and rejects images that reach the firmware's capacity
 * before storing the bytes.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.XmlUtilities;
import com.evlalix.dw1.tools.panel.PTParameter;
import com.evlalix.dw1.tools.panel.PanelLinkTile;
import com.evlalix.dw1.tools.ui.ColorChoice;
import com.evlalix.dw1.tools.ui.StatusListener;

import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The record classes inside are non-static and reach this instance for the device, the firmware
 * and parameter lookups, so they can only be created through an instance of this class. Many
 * methods synchronize on the instance, so one lock guards all the collections.
 */
public class UserData1000
implements UserData {
    /**
     * Function block entries keyed by the FunctionBlock they describe; an entry is dropped once it
     * holds neither a location nor a name, so a missing key means no user data for that block.
     */
    private HashMap functionBlockDatas = new HashMap();
    /**
     * Parameter entries keyed by Parameter and removed whenever ParameterData.isEmpty() becomes
     * true after a setter; the getters below therefore answer null or NaN for a parameter without
     * an entry.
     */
    private HashMap parameterDatas = new HashMap();
    /**
     * Connection entries keyed by UserData.ConnKey, built either from a destination address and
     * reference or from the destination parameter, as ConnectionData.getKey chooses.
     */
    private HashMap connectionDatas = new HashMap();
    /**
     * NoteData values whose equality and hash cover text, location, font and colour, so a held
     * note has to be removed before any of these change and re-added afterwards, as updateNote and
     * moveNote do.
     */
    private HashSet notes = new HashSet();
    /**
     * Null stands for all-default document settings; setDocument, readList and mergeData keep it
     * null rather than storing a default instance, and the document getters then return the
     * built-in defaults.
     */
    private DocumentData document = null;
    /**
     * PanelTile2 entries compared on every field; adding or removing one here does not by itself
     * trigger writeToDevice.
     */
    private HashSet panelTiles = new HashSet();
    /**
     * Page names keyed by an Integer page number, so each page carries at most one name.
     */
    private HashMap panelPageNames = new HashMap();
    /**
     * Supplies the device, the raw user-data bytes, the byte capacity from getCounter() and the
     * getBlockInfo() object used for function block ids.
     */
    protected Firmware firmware;
    /**
     * Shared by getOrigin and by every new DocumentData as the origin (0, 0).
     */
    private static final Point2D DEFAULT_ORIGIN = new Point2D.Double(0.0, 0.0);
    /**
     * Delivers events to listeners added through addListener; fireEvent also posts each event to
     * PanelRegistry.
     */
    private DEvent.EventDispatcher eventDispatcher = new DEvent.EventDispatcher(this);
    /**
     * Each binary record opens with a code byte: the top three bits (CODE_MASK, 0xE0) select the
     * record kind from the CODE_ values and the low five bits (OPERAND_MASK) carry that kind's
     * flags. A CODE_END byte of 0 ends the stream. For example, 32 | 1 | 8 = 41 is a function
     * block record with a location and a name.
     */
    public static final int CODE_END = 0;
    public static final int CODE_FUNCTION_BLOCK = 32;
    public static final int CODE_PARAMETER = 64;
    public static final int CODE_CONNECTION = 96;
    public static final int CODE_DOCUMENT = 128;
    public static final int CODE_NOTE = 160;
    public static final int CODE_PANEL_TILE = 192;
    public static final int CODE_MASK = 224;
    public static final int OPCODE_MASK = 224;
    public static final int OPERAND_MASK = 31;
    /**
     * Function block flags: a location follows the block id as two signed shorts; the page adds
     * one byte when it is non-zero; the orientation adds one byte and only together with a
     * location; the name adds a string.
     */
    public static final int FB_LOCATION_FLAG = 1;
    public static final int FB_PAGE_FLAG = 2;
    public static final int FB_ORIENTATION_FLAG = 4;
    public static final int FB_NAME_FLAG = 8;
    public static final int FB_EXTRA_FLAG = 16;
    /**
     * Parameter flags. PARAM_EXTRAS_FLAG announces one extra byte whose sub-flags say whether an
     * orientation byte, an enumeration list, or both follow.
     */
    public static final int PARAM_LOCATION_FLAG = 1;
    public static final int PARAM_PAGE_FLAG = 2;
    public static final int PARAM_EXTRAS_FLAG = 4;
    public static final int PARAM_NAME_FLAG = 8;
    public static final int PARAM_SCALER_FLAG = 16;
    /**
     * Sub-flags of the parameter extras byte. An extras value of 3 means an orientation byte
     * followed by the enumeration count and its entries.
     */
    public static final int PARAM_ORIENTATION_SUBFLAG = 1;
    public static final int PARAM_ENUMERATION_SUBFLAG = 2;
    /**
     * Connection flags. CONN_ADDRESS_FLAG switches the destination from a two-byte parameter id to
     * an address plus a one-byte reference. The two split-point flags each announce a coordinate
     * pair, and CONN_SPLIT_FLAG is a bare flag with no payload.
     */
    public static final int CONN_ADDRESS_FLAG = 1;
    public static final int CONN_SOURCE_SPLIT_FLAG = 2;
    public static final int CONN_DEST_SPLIT_FLAG = 4;
    public static final int CONN_SPLIT_FLAG = 8;
    public static final int CONN_OFFSET_FLAG = 16;
    public static final int PANEL_ID_FLAG = 1;
    public static final int PANEL_PAGE_FLAG = 2;
    public static final int PANEL_POSITION_FLAG = 4;
    public static final int PANEL_RENDERER_FLAG = 8;
    public static final int PANEL_EXTRA_FLAG = 16;
    /**
     * Document flags, each ORed into the code byte after its optional part is written: border
     * string, attribute list, origin pair, the two scale bytes and the title box short.
     */
    public static final int DOC_BORDER_FLAG = 1;
    public static final int DOC_ATTRIBUTE_FLAG = 2;
    public static final int DOC_ORIGIN_FLAG = 4;
    public static final int DOC_SCALE_FLAG = 8;
    public static final int DOC_TITLE_BOX_FLAG = 16;
    /**
     * Panel tile types, stored in the low five bits of the panel code byte. PANEL_NAME_TYPE 31
     * marks page name records, so a page name code is 192 | 31 = 223 and tile codes run from 192
     * to 195.
     */
    private static final int TYPE_PARAMETER = 0;
    private static final int TYPE_DEVICE = 1;
    private static final int TYPE_PAGE_LINK = 2;
    private static final int TYPE_NAV_LINK = 3;
    private static final int PANEL_NAME_TYPE = 31;

    /**
     * Loads the stored annotations at once, so the firmware must already hold its raw user data
     * when this constructor runs.
     */
    public UserData1000(Firmware firmware) {
        this.firmware = firmware;
        this.loadFromDevice();
    }

    public Device getDevice() {
        return this.firmware.device;
    }

    /**
     * Ids that Parameter.isFunctionBlockId accepts are looked up through the firmware's
     * getBlockInfo() object and give null when that object is absent; every other id goes to the
     * device. Both the binary and XML readers resolve parameters through this method.
     */
    public Parameter getParameter(int id) {
        if (Parameter.isFunctionBlockId(id)) {
            FBE engine = this.firmware.getBlockInfo();
            if (engine == null) {
                return null;
            }
            return engine.getParameter(id);
        }
        return this.getDevice().getParameter(id);
    }

    public String toString() {
        return new StringBuffer().append("UserData1000 ").append(this.getDevice()).toString();
    }

    /**
     * Clears categories of user data chosen by bits of level: 1 device block and device parameter
     * locations, 2 other block and function block parameter locations, 4 notes, 8 document, 16
     * block names, 32 parameter names, 64 units, scaler and format, 128 enumerations, 256 panel
     * tiles and page names. For example, level 3 drops every location but keeps names. Entries
     * left empty are removed, and the device is written and events fired once, only when a set bit
     * met an entry or named a whole category.
     */
    public synchronized void setLevel(int level) throws Exception {
        boolean changed = false;
        boolean changedParams = false;
        Iterator iterator = this.functionBlockDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            FunctionBlock functionBlock = (FunctionBlock)entry.getKey();
            FunctionBlockData data = (FunctionBlockData)entry.getValue();
            // Device blocks answer to bit 1 and all other blocks to bit 2; the parameter loop
            // below pairs them the other way round, with function block parameters going with bit
            // 2.
            if (functionBlock instanceof DeviceFunctionBlock) {
                if ((level & 1) != 0) {
                    data.clearLocation();
                    changed = true;
                }
            } else if ((level & 2) != 0) {
                data.clearLocation();
                changed = true;
            }
            if ((level & 16) != 0) {
                data.name = null;
                changed = true;
            }
            // Removing through the iterator keeps the loop valid. An entry left with no location
            // and no name would otherwise still be encoded as a record holding only its id.
            if (!data.isEmpty()) continue;
            iterator.remove();
        }
        Iterator iterator2 = this.parameterDatas.entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator2.next();
            Parameter parameter = (Parameter)entry.getKey();
            ParameterData data = (ParameterData)entry.getValue();
            if (parameter.isFunctionBlockParameter()) {
                if ((level & 2) != 0) {
                    data.clearLocation();
                    changed = true;
                }
            } else if ((level & 1) != 0) {
                data.clearLocation();
                changed = true;
            }
            if ((level & 32) != 0) {
                data.name = null;
                changed = true;
            }
            if ((level & 64) != 0) {
                data.units = null;
                // NaN is the "no scaling" marker tested by isEmpty, writeBinary and writeXml, so
                // clearing the scaler also stops the units and format from being stored.
                data.scaler = Double.NaN;
                data.format = null;
                changed = true;
            }
            if ((level & 128) != 0) {
                data.enumerations = null;
                changed = true;
            }
            if (!data.isEmpty()) continue;
            iterator2.remove();
        }
        if ((level & 4) != 0) {
            this.notes = new HashSet();
            changed = true;
        }
        if ((level & 8) != 0) {
            this.document = null;
            changed = true;
        }
        // Panel changes also fire events 33 and 34 after event 8, matching what replaceAll fires.
        if ((level & 256) != 0) {
            this.panelTiles = new HashSet();
            this.panelPageNames = new HashMap();
            changed = true;
            changedParams = true;
        }
        if (changed) {
            this.writeToDevice();
            this.fireEvent(new DEvent(this, 8));
            if (changedParams) {
                this.fireEvent(new DEvent(this, 33));
                this.fireEvent(new DEvent(this, 34));
            }
        }
    }

    /**
     * True only when no block, parameter, connection or note data is held and the document is
     * absent or default; panel tiles and page names are not consulted.
     */
    public synchronized boolean isEnabled() {
        if (!this.functionBlockDatas.isEmpty()) {
            return false;
        }
        if (!this.parameterDatas.isEmpty()) {
            return false;
        }
        if (!this.connectionDatas.isEmpty()) {
            return false;
        }
        if (!this.notes.isEmpty()) {
            return false;
        }
        if (this.document != null && !this.document.isDefault()) {
            return false;
        }
        return true;
    }

    /**
     * Pushes this object's data into the argument rather than reading from it. The argument, which
     * must be a UserData1000, receives new maps and sets holding the same entry objects, a cloned
     * document, and only the connections that pruneConnections keeps. It then writes its own
     * device and fires its own events through replaceAll.
     */
    public synchronized void copyFrom(UserData finalOld) throws Exception {
        UserData1000 old = (UserData1000)finalOld;
        // Pruning works on a copy, so this object's own connection map is left as it was.
        HashMap oldConnections = new HashMap(this.connectionDatas);
        this.pruneConnections(oldConnections);
        old.replaceAll(new HashMap(this.functionBlockDatas), new HashMap(this.parameterDatas), oldConnections, new HashSet(this.notes), this.document == null ? null : (DocumentData)this.document.clone(), new HashSet(this.panelTiles), new HashMap(this.panelPageNames));
    }

    /**
     * Keeps only connections whose destination parameter belongs to this device and whose first
     * incoming connection also starts on it; entries without a parameter fail isOnDevice and go.
     * Removal happens in place, so callers pass the very map they want trimmed.
     */
    private void pruneConnections(HashMap connections) {
        Iterator iterator = connections.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            ConnectionData data = (ConnectionData)entry.getValue();
            if (data.isOnDevice() && data.isIncomingOnDevice()) continue;
            iterator.remove();
        }
    }

    /**
     * Swaps in every collection at once, then writes the device and fires events 8, 33 and 34. If
     * the write throws, the new collections stay in place and no events fire.
     */
    synchronized void replaceAll(HashMap functionBlockDatas, HashMap parameterDatas, HashMap connectionDatas, HashSet notes, DocumentData document, HashSet panelTiles, HashMap panelPageNames) throws Exception {
        this.functionBlockDatas = functionBlockDatas;
        this.parameterDatas = parameterDatas;
        this.connectionDatas = connectionDatas;
        this.notes = notes;
        this.document = document;
        this.panelTiles = panelTiles;
        this.panelPageNames = panelPageNames;
        this.writeToDevice();
        this.fireEvent(new DEvent(this, 8));
        this.fireEvent(new DEvent(this, 33));
        this.fireEvent(new DEvent(this, 34));
    }

    /**
     * Ratio of the encoded size to the firmware's byte capacity: 300 bytes against 1200 gives
     * 0.25. writeToDevice refuses anything at 1.0 or above. Returns NaN when encoding throws.
     */
    public double getScale() {
        try {
            return (double)this.encodeData().bytes.length / (double)this.firmware.getCounter();
        }
        catch (Exception ex) {
            Toolbox.logException(ex);
            return Double.NaN;
        }
    }

    /**
     * Returns a new set of the ParameterData values, so callers can iterate it while the map
     * changes.
     */
    public synchronized Collection getParameters() {
        return new HashSet(this.parameterDatas.values());
    }

    public synchronized String getName(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        return data != null ? data.name : null;
    }

    /**
     * An empty name means "no name". Nothing is written when the stored name already matches, null
     * against null included. A new entry starts with no location and the standard orientation. The
     * entry is dropped if clearing the name left it empty; then the device is written and event 22
     * fires on the parameter, through ParameterData.fireEvent, and on this object.
     */
    public synchronized void setName(Parameter parameter, String name) throws Exception {
        if (name.equals("")) {
            name = null;
        }
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null) {
            if (data.name == null) {
                if (name == null) {
                    return;
                }
            } else if (data.name.equals(name)) {
                return;
            }
            data.name = name;
        } else {
            if (name == null) {
                return;
            }
            data = new ParameterData(parameter, null, UserData.STANDARD, name, null, Double.NaN, null, null);
            this.parameterDatas.put(parameter, data);
        }
        if (data.isEmpty()) {
            this.parameterDatas.remove(parameter);
        }
        this.writeToDevice();
        data.fireEvent(22);
        this.fireEvent(new DEvent(this, 22));
    }

    public synchronized String getUnits(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        return data != null ? data.units : null;
    }

    public synchronized double getScaler(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        return data != null ? data.scaler : Double.NaN;
    }

    public synchronized DecimalFormat getFormat(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        return data != null ? data.format : null;
    }

    /**
     * Replaces all three values together and writes the device even when nothing changed. A NaN
     * scaler makes the entry count as empty unless it has a location, a name or enumerations, so
     * setScaling(p, "V", NaN, f) on an otherwise blank parameter removes its entry and the units
     * with it.
     */
    public synchronized void setScaling(Parameter parameter, String units, double scaler, DecimalFormat format) throws Exception {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null) {
            data.units = units;
            data.scaler = scaler;
            data.format = format;
        } else {
            data = new ParameterData(parameter, null, UserData.STANDARD, null, units, scaler, format, null);
            this.parameterDatas.put(parameter, data);
        }
        if (data.isEmpty()) {
            this.parameterDatas.remove(parameter);
        }
        this.writeToDevice();
        data.fireEvent(30);
        this.fireEvent(new DEvent(this, 30));
    }

    /**
     * Enumeration keys are Double objects, so the value is boxed for the lookup. Because
     * writeBinary stores keys as int, a key of 2.7 comes back from the device as 2.0 and is then
     * found only by 2.0.
     */
    public String getEnumName(Parameter parameter, double value) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null && data.enumerations != null) {
            return (String)data.enumerations.get(new Double(value));
        }
        return null;
    }

    /**
     * Linear search that returns the key of the first entry whose text equals name (in HashMap
     * order if two entries share a text), or NaN when none matches; name must not be null.
     */
    public double getEnumValue(Parameter parameter, String name) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null && data.enumerations != null) {
            Iterator iterator = data.enumerations.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if (!name.equals(entry.getValue())) continue;
                return (Double)entry.getKey();
            }
        }
        return Double.NaN;
    }

    /**
     * Hands out the stored map itself, not a copy, so changes made through it bypass writeToDevice
     * and the events.
     */
    public Map getEnumerations(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null && data.enumerations != null) {
            return data.enumerations;
        }
        return null;
    }

    /**
     * An empty map clears the enumerations. Follows the same compare, create, prune, write and
     * event sequence as setName, with event 37; this method is not synchronized.
     */
    public void setEnumerations(Parameter parameter, Map enumerations) throws Exception {
        if (enumerations.isEmpty()) {
            enumerations = null;
        }
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null) {
            if (data.enumerations == null) {
                if (enumerations == null) {
                    return;
                }
                data.enumerations = enumerations;
            } else {
                if (data.enumerations.equals(enumerations)) {
                    return;
                }
                data.enumerations = enumerations;
            }
        } else {
            if (enumerations == null) {
                return;
            }
            data = new ParameterData(parameter, null, UserData.STANDARD, null, null, Double.NaN, null, enumerations);
            this.parameterDatas.put(parameter, data);
        }
        if (data.isEmpty()) {
            this.parameterDatas.remove(parameter);
        }
        this.writeToDevice();
        data.fireEvent(37);
        this.fireEvent(new DEvent(this, 37));
    }

    public synchronized UserGraphicPoint getGraphicPoint(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null) {
            return data.location;
        }
        return null;
    }

    public boolean hasLocation(Parameter parameter) {
        return this.getGraphicPoint(parameter) != null;
    }

    public synchronized GraphicOrientation getOrientationValue(Parameter parameter) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null) {
            return data.orientation;
        }
        return null;
    }

    /**
     * A changed location or orientation only fires event 8. writeToDevice is not called, so the
     * new placement reaches the device with the next write made elsewhere. A null location is
     * ignored when none is stored; on an entry that has a location it clears it and may leave the
     * entry empty.
     */
    public synchronized void setLocation(Parameter parameter, UserGraphicPoint location, GraphicOrientation orientation) throws Exception {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null) {
            if (data.location == null) {
                if (location == null) {
                    return;
                }
            } else if (data.location.equals(location) && data.orientation.equals(orientation)) {
                return;
            }
            data.location = location;
            data.orientation = orientation;
        } else {
            if (location == null) {
                return;
            }
            data = new ParameterData(parameter, location, orientation, null, null, Double.NaN, null, null);
            this.parameterDatas.put(parameter, data);
        }
        if (data.isEmpty()) {
            this.parameterDatas.remove(parameter);
        }
        this.fireEvent(new DEvent(this, 8));
    }

    /**
     * Moves an existing placement to (x, y) on its current page. Parameters without a location
     * stay unplaced, and like setLocation this fires event 8 without writing.
     */
    public void setLocationXY(Parameter parameter, double x, double y) {
        ParameterData data = (ParameterData)this.parameterDatas.get(parameter);
        if (data != null && data.location != null) {
            UserGraphicPoint location = new UserGraphicPoint(x, y, data.location.page);
            if (!location.equals(data.location)) {
                data.location = location;
                this.fireEvent(new DEvent(this, 8));
            }
        }
    }

    public synchronized Collection getFunctionBlocks() {
        return new HashSet(this.functionBlockDatas.values());
    }

    /**
     * Drops all user data tied to a block: the parameter entries at ids getBlockId() to
     * getBlockId() + getParameterCount() - 1, the connection entries of each parameter's source
     * and destination connections, the panel tiles using those parameters, and the block's own
     * entry. A block at id 4100 with 3 parameters clears ids 4100, 4101 and 4102.
     */
    public synchronized void removeFunctionBlock(FunctionBlock fb) throws Exception {
        boolean changed = false;
        boolean changedLinks = false;
        int id = fb.getBlockId();
        int n = fb.getParameterCount();
        for (int i = 0; i < n; ++i) {
            Parameter parameter = this.getParameter(id + i);
            if (parameter == null) continue;
            changed |= null != this.parameterDatas.remove(parameter);
            List connections = parameter.getSourceConnections();
            connections.addAll(parameter.getDestConnections());
            Iterator iterator = connections.iterator();
            while (iterator.hasNext()) {
                Connection connection = (Connection)iterator.next();
                changed |= null != this.connectionDatas.remove(new UserData.ConnKey(connection));
            }
            changedLinks |= this.removePanelTilesFor(parameter);
        }
        // The non-short-circuit | makes the block entry's removal run even when earlier removals
        // already set changed.
        if (changed | changedLinks | null != this.functionBlockDatas.remove(fb)) {
            this.writeToDevice();
            this.fireEvent(new DEvent(this, 8));
            if (changedLinks) {
                this.fireEvent(new DEvent(this, 33));
            }
        }
    }

    public synchronized String getFunctionBlockName(FunctionBlock parent) {
        FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(parent);
        return data != null ? data.name : null;
    }

    /**
     * Follows the same compare, create, prune and write sequence as setName for blocks; event 19
     * goes to the block through fireNameChanged and then to this object.
     */
    public synchronized void setFunctionBlockName(FunctionBlock parent, String name) throws Exception {
        if (name.equals("")) {
            name = null;
        }
        FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(parent);
        if (data != null) {
            if (data.name == null) {
                if (name == null) {
                    return;
                }
            } else if (data.name.equals(name)) {
                return;
            }
            data.name = name;
        } else {
            if (name == null) {
                return;
            }
            data = new FunctionBlockData(parent, null, UserData.STANDARD, name);
            this.functionBlockDatas.put(parent, data);
        }
        if (data.isEmpty()) {
            this.functionBlockDatas.remove(parent);
        }
        this.writeToDevice();
        data.fireNameChanged();
        this.fireEvent(new DEvent(this, 19));
    }

    public boolean hasFunctionBlockLocation(FunctionBlock parent) {
        return this.getFunctionBlockLocation(parent) != null;
    }

    public synchronized UserGraphicPoint getFunctionBlockLocation(FunctionBlock parent) {
        FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(parent);
        if (data != null) {
            return data.location;
        }
        return null;
    }

    public synchronized GraphicOrientation getFunctionBlockOrientation(FunctionBlock parent) {
        FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(parent);
        if (data != null) {
            return data.orientation;
        }
        return null;
    }

    /**
     * Mirrors setLocation for blocks: it fires event 8 only and does not write the device.
     */
    public synchronized void setFunctionBlockLocation(FunctionBlock parent, UserGraphicPoint location, GraphicOrientation orientation) throws Exception {
        FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(parent);
        if (data != null) {
            if (data.location == null) {
                if (location == null) {
                    return;
                }
            } else if (data.location.equals(location) && data.orientation.equals(orientation)) {
                return;
            }
            data.location = location;
            data.orientation = orientation;
        } else {
            if (location == null) {
                return;
            }
            data = new FunctionBlockData(parent, location, orientation, null);
            this.functionBlockDatas.put(parent, data);
        }
        if (data.isEmpty()) {
            this.functionBlockDatas.remove(parent);
        }
        this.fireEvent(new DEvent(this, 8));
    }

    /**
     * Unlike setLocationXY this can also change the page. Blocks without a stored location are
     * left alone.
     */
    public void moveFunctionBlock(FunctionBlock parent, double x, double y, int page) {
        FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(parent);
        if (data != null && data.location != null) {
            UserGraphicPoint location = new UserGraphicPoint(x, y, page);
            if (!location.equals(data.location)) {
                data.location = location;
                this.fireEvent(new DEvent(this, 8));
            }
        }
    }

    public synchronized Collection getConnections() {
        return new HashSet(this.connectionDatas.values());
    }

    public void removeConnection(Connection connection) throws Exception {
        this.dropConnection(new UserData.ConnKey(connection));
    }

    /**
     * Writes and fires only when the key was present, so dropping an unknown key does nothing.
     */
    public synchronized void dropConnection(UserData.ConnKey key) throws Exception {
        if (null != this.connectionDatas.remove(key)) {
            this.writeToDevice();
            this.fireEvent(new DEvent(this, 8));
        }
    }

    /**
     * Keeps just the connections that pruneConnections accepts, then writes and fires even if
     * nothing was removed.
     */
    public synchronized void clearConnections() throws Exception {
        this.pruneConnections(this.connectionDatas);
        this.writeToDevice();
        this.fireEvent(new DEvent(this, 8));
    }

    /**
     * Tries the connection's own key first and then the key for its target parameter, because an
     * entry may be stored under either form (see ConnectionData.getKey).
     */
    public boolean hasConnection(Connection connection) {
        if (this.connectionDatas.get(new UserData.ConnKey(connection)) != null) {
            return true;
        }
        Parameter parameter = connection.getTargetParameter();
        if (parameter != null) {
            return this.connectionDatas.get(new UserData.ConnKey(parameter)) != null;
        }
        return false;
    }

    /**
     * Requires stored data for the connection and a placed function block at the source end or the
     * destination end; a missing end passes null to hasFunctionBlockLocation.
     */
    public boolean isConnectionUsable(Connection connection) {
        if (this.connectionDatas.get(new UserData.ConnKey(connection)) == null) {
            return false;
        }
        Parameter source = connection.getSourceParameter();
        Parameter dest = connection.getTargetParameter();
        if (!(this.hasFunctionBlockLocation(source == null ? null : source.functionBlock) || this.hasFunctionBlockLocation(dest == null ? null : dest.functionBlock))) {
            return false;
        }
        return true;
    }

    public synchronized UserData.ConnectionSettings getConnectionData(Connection connection) {
        return (UserData.ConnectionSettings)this.connectionDatas.get(new UserData.ConnKey(connection));
    }

    /**
     * Stores or replaces by key and fires event 8 without writing the device. Exceptions from
     * getKey or the listeners are logged, not thrown.
     */
    public synchronized void setConnectionData(UserData.ConnectionSettings data) {
        try {
            this.connectionDatas.put(data.getKey(), data);
            this.fireEvent(new DEvent(this, 8));
        }
        catch (Exception ex) {
            Toolbox.logException(ex);
        }
    }

    /**
     * Fires event 8 whether or not anything was removed, and does not write the device.
     */
    public synchronized void removeConnectionData(Connection connection) {
        this.connectionDatas.remove(new UserData.ConnKey(connection));
        this.fireEvent(new DEvent(this, 8));
    }

    /**
     * Decides whether stored connection data stays, based on one test: the target is on this
     * device and has no source connections. An invalid entry that meets the test is removed
     * (false); one that fails it is marked valid again (true). A valid entry with no target stays
     * (true); one meeting the test becomes invalid (false); the rest stay valid (true). Nothing
     * here writes the device.
     */
    public synchronized boolean refreshConnectionData(UserData.ConnectionSettings data) {
        Parameter target = data.getParameter();
        boolean connectionExists = target != null && target.device == this.getDevice() && target.getSourceConnections().isEmpty();
        if (data.isInvalid()) {
            if (connectionExists) {
                this.connectionDatas.remove(data.getKey());
                return false;
            }
            data.setInvalid(false);
            return true;
        }
        if (target == null) {
            return true;
        }
        if (connectionExists) {
            data.setInvalid(true);
            return false;
        }
        data.setInvalid(false);
        return true;
    }

    /**
     * The created objects are not stored; setConnectionData has to be called to keep them.
     */
    public UserData.ConnectionSettings createConnectionData(Connection connection) {
        return new ConnectionData(connection);
    }

    public UserData.ConnectionSettings createConnectionData(Parameter destination, int destRef) {
        return new ConnectionData(destination, destRef);
    }

    public UserData.ConnectionSettings createConnectionDataFor(Parameter parameter) {
        return new ConnectionData(parameter);
    }

    /**
     * Returns a copy of the note set.
     */
    public synchronized Collection getFonts() {
        return new HashSet(this.notes);
    }

    /**
     * Adds without writing the device or firing events. A note equal in every field to one already
     * held is not added again, and the returned object is then not the one in the set.
     */
    public synchronized UserData.FontHolder addNote(UserGraphicPoint location, String noteText, Font font, ColorChoice color) {
        NoteData note = new NoteData(location, noteText, font, color);
        this.notes.add(note);
        return note;
    }

    public synchronized void removeNote(UserData.FontHolder note) {
        this.notes.remove(note);
    }

    /**
     * Notes are hashed on their contents, so the old note is removed and a new one added instead
     * of editing it in place. Returns null, changing nothing, when old is not held.
     */
    public synchronized UserData.FontHolder updateNote(UserData.FontHolder old, String noteText, Font font, ColorChoice color) {
        if (this.notes.remove(old)) {
            NoteData note = new NoteData(old.getLocation(), noteText, font, color);
            this.notes.add(note);
            return note;
        }
        return null;
    }

    public synchronized UserData.FontHolder moveNote(UserData.FontHolder old, UserGraphicPoint location) {
        if (this.notes.remove(old)) {
            NoteData note = new NoteData(location, old.getName(), old.getFont(), old.getColor());
            this.notes.add(note);
            return note;
        }
        return null;
    }

    private void printNotes() {
        Iterator iterator = this.notes.iterator();
        while (iterator.hasNext()) {
            NoteData data = (NoteData)iterator.next();
            System.out.println(data);
        }
        System.out.println("");
    }

    /**
     * Returns the document's zoom, or 1.0 with no document. The getters that follow use the same
     * pattern with the defaults a new DocumentData has.
     */
    public synchronized float getWidth() {
        return this.document != null ? this.document.zoom : 1.0f;
    }

    public synchronized float getMarginTop() {
        return this.document != null ? this.document.labelScale : 1.0f;
    }

    public synchronized float getMarginLeft() {
        return this.document != null ? this.document.splitScale : 1.0f;
    }

    public synchronized Point2D getOrigin() {
        return this.document != null ? this.document.origin : DEFAULT_ORIGIN;
    }

    public synchronized double getHeight() {
        return this.document != null ? this.document.grid : 10.0;
    }

    /**
     * Rounds to the nearest multiple of the grid pitch with Math.rint, which rounds halves to
     * even: with a pitch of 10, 23 gives 20, 25 gives 20 and 35 gives 40. A zero grid yields NaN.
     */
    public double snapToGrid(double value) {
        double pitch = 10.0;
        if (this.document != null) {
            pitch = this.document.grid;
        }
        return pitch * Math.rint(value / pitch);
    }

    public synchronized URL getUrl() {
        return this.document != null ? this.document.border : null;
    }

    public synchronized boolean isVisible() {
        return this.document != null;
    }

    public synchronized int getCount() {
        return this.document != null ? this.document.titleBox : 0;
    }

    /**
     * Sets every document field, then drops the document if it now equals the defaults. Zoom 1,
     * origin (0, 0), grid 10, no URL, both scales 1 and title box 0, with no attributes set, leave
     * the field null. Always writes and fires event 27.
     */
    public synchronized void setDocument(URL url, float zoom, Point2D origin, double grid, float labelScale, float splitScale, int titleBox) throws Exception {
        if (this.document == null) {
            this.document = new DocumentData();
        }
        this.document.border = url;
        this.document.zoom = zoom;
        this.document.origin = origin;
        this.document.grid = grid;
        this.document.labelScale = labelScale;
        this.document.splitScale = splitScale;
        this.document.titleBox = titleBox;
        if (this.document.isDefault()) {
            this.document = null;
        }
        this.writeToDevice();
        this.fireEvent(new DEvent(this, 27));
    }

    /**
     * key indexes the 256-slot attribute array; a key outside 0 to 255 throws
     * ArrayIndexOutOfBoundsException.
     */
    public synchronized String getLabel(int key) {
        if (this.document != null) {
            return this.document.attributes[key];
        }
        return null;
    }

    /**
     * Applies every option before deciding anything. applyOption only reports a change after
     * making sure a document exists, so the document is non-null here when changed is true; it is
     * dropped again if the options cleared it back to defaults.
     */
    public synchronized void readList(List list) throws Exception {
        boolean changed = false;
        for (UserData.NamedOption option : (List<UserData.NamedOption>)list) {
            changed |= this.applyOption(option);
        }
        if (changed) {
            if (this.document.isDefault()) {
                this.document = null;
            }
            this.writeToDevice();
            this.fireEvent(new DEvent(this, 8));
        }
    }

    /**
     * The option code picks an attribute slot and an empty value clears that slot. Returns false
     * for no-ops, and creates a document only when there is a non-null value to store.
     */
    private boolean applyOption(UserData.NamedOption option) throws Exception {
        int code = option.getCode();
        String value = option.getValue();
        if (value.equals("")) {
            value = null;
        }
        if (this.document != null) {
            if (this.document.attributes[code] == null) {
                if (value == null) {
                    return false;
                }
            } else if (this.document.attributes[code].equals(value)) {
                return false;
            }
            this.document.attributes[code] = value;
        } else {
            if (value == null) {
                return false;
            }
            this.document = new DocumentData();
            this.document.attributes[code] = value;
        }
        return true;
    }

    /**
     * Returns one more than the highest page used by any block, parameter or note location: pages
     * 0 and 3 give 4, and no placements at all give 1. Panel tiles are not counted.
     */
    public synchronized int getIndex() {
        int max = 0;
        for (UserData.OrientationHolder data : (Collection<UserData.OrientationHolder>)this.functionBlockDatas.values()) {
            UserGraphicPoint point = data.getLocation();
            if (point == null || point.page <= max) continue;
            max = point.page;
        }
        for (UserData.OrientationHolder data : (Collection<UserData.OrientationHolder>)this.parameterDatas.values()) {
            UserGraphicPoint point = data.getLocation();
            if (point == null || point.page <= max) continue;
            max = point.page;
        }
        for (UserData.OrientationHolder data : (HashSet<UserData.OrientationHolder>)this.notes) {
            UserGraphicPoint point = data.getLocation();
            if (point == null || point.page <= max) continue;
            max = point.page;
        }
        return max + 1;
    }

    /**
     * Returns a copy of the panel tile set.
     */
    public synchronized Collection getPages() {
        return new HashSet(this.panelTiles);
    }

    /**
     * Returns a copy of the page name values.
     */
    public synchronized Collection getTiles() {
        return new HashSet(this.panelPageNames.values());
    }

    /**
     * The PanelTile2 constructor checks every range and throws before anything is added.
     */
    public UserData.PanelTileD createPanelTile(int type, int page, int x, int y, int id, int renderer) throws Exception {
        PanelTile2 tile = new PanelTile2(type, page, x, y, id, renderer);
        return this.addPanelTile(tile);
    }

    /**
     * No writeToDevice and no event here; the tile reaches the device with the next write. Adding
     * a tile equal in every field to an existing one leaves the set unchanged.
     */
    public synchronized UserData.PanelTileD addPanelTile(UserData.PanelTileD tile) throws Exception {
        this.panelTiles.add(tile);
        return tile;
    }

    public synchronized void removePanelTile(UserData.PanelTileD tile) {
        this.panelTiles.remove(tile);
    }

    /**
     * Removes every tile that reports, through usesParameter, that it uses the parameter, and
     * tells whether any went.
     */
    private synchronized boolean removePanelTilesFor(Parameter parameter) {
        boolean removed = false;
        Iterator iterator = this.panelTiles.iterator();
        while (iterator.hasNext()) {
            UserData.PanelTileD tile = (UserData.PanelTileD)iterator.next();
            if (!tile.usesParameter(parameter)) continue;
            iterator.remove();
            removed = true;
        }
        return removed;
    }

    public UserData.ScalableTile createPanelPageName(int page, String name) throws Exception {
        PanelPageName pageName = new PanelPageName(page, name);
        return this.addPanelPageName(pageName);
    }

    /**
     * Replaces any name already stored for the same page; not synchronized and does not write the
     * device.
     */
    public UserData.ScalableTile addPanelPageName(UserData.ScalableTile name) throws Exception {
        this.panelPageNames.put(name.getKey(), name);
        return name;
    }

    public void removePanelPageName(UserData.ScalableTile name) throws Exception {
        this.panelPageNames.remove(name.getKey());
    }

    private void printPanelTiles() {
        Iterator iterator = this.panelTiles.iterator();
        while (iterator.hasNext()) {
            UserData.PanelTileD tile = (UserData.PanelTileD)iterator.next();
            System.out.println((Object)tile);
        }
    }

    /**
     * Derives a parameter's drawing position from its block's stored centre: centre minus the
     * block definition's bounds origin plus the parameter's offset. A centre of (100, 50), bounds
     * at (-20, -10) and an offset of (5, 0) give (125, 60) on the block's page. Returns null when
     * the parameter, its block or the block's location is missing.
     */
    public synchronized UserGraphicPoint getOrientation(Parameter parameter) {
        if (parameter == null) {
            return null;
        }
        FunctionBlock fb = parameter.getFunctionBlock();
        if (fb != null) {
            FunctionBlockData data = (FunctionBlockData)this.functionBlockDatas.get(fb);
            if (data != null) {
                UserGraphicPoint center = data.location;
                if (center != null) {
                    return new UserGraphicPoint(-fb.definition.bounds.getX() + center.x + (double)parameter.info.offsetX, -fb.definition.bounds.getY() + center.y + (double)parameter.info.offsetY, center.page);
                }
            }
        }
        return null;
    }

    /**
     * Caps strings at 254 UTF-8 bytes: 254 ASCII characters or 127 two-byte characters pass, 128
     * two-byte characters throw.
     */
    public void checkName(String name) throws Exception {
        if (name.getBytes("UTF-8").length > 254) {
            throw new Exception(Toolbox.getString("ERROR_UDATA_STRING_TOO_LONG"));
        }
    }

    /**
     * Writes one element per entry in the same kind order the binary encoder uses, each followed
     * by CRLF, all inside a user-data element.
     */
    public synchronized void writeXml(PrintWriter writer) throws Exception {
        writer.print("\t\t<user-data>");
        writer.print("\r\n");
        for (FunctionBlockData data : (Collection<FunctionBlockData>)this.functionBlockDatas.values()) {
            data.writeXml(writer);
            writer.print("\r\n");
        }
        for (ParameterData data2 : (Collection<ParameterData>)this.parameterDatas.values()) {
            data2.writeXml(writer);
            writer.print("\r\n");
        }
        for (ConnectionData data3 : (Collection<ConnectionData>)this.connectionDatas.values()) {
            data3.writeXml(writer);
            writer.print("\r\n");
        }
        for (NoteData data4 : (HashSet<NoteData>)this.notes) {
            data4.writeXml(writer);
            writer.print("\r\n");
        }
        if (this.document != null) {
            this.document.writeXml(writer);
            writer.print("\r\n");
        }
        for (PanelTile2 data5 : (HashSet<PanelTile2>)this.panelTiles) {
            data5.writeXml(writer);
            writer.print("\r\n");
        }
        for (PanelPageName data6 : (Collection<PanelPageName>)this.panelPageNames.values()) {
            data6.writeXml(writer);
            writer.print("\r\n");
        }
        writer.print("\t\t</user-data>");
        writer.print("\r\n");
    }

    /**
     * Empties the block, parameter, connection and note collections and the document before
     * parsing, so mergeData below treats every parsed entry of those kinds as new and fires its
     * per-entry events. Panel tiles and page names are instead diffed against what is held.
     * Unreadable blocks, parameters and connections are reported and skipped; a bad note,
     * document, tile or page name throws out of the method. The merged result is then written to
     * the device.
     */
    public synchronized void readXml(Element parent, int version, StatusListener status) throws Exception {
        this.functionBlockDatas = new HashMap();
        this.parameterDatas = new HashMap();
        this.connectionDatas = new HashMap();
        this.notes = new HashSet();
        this.document = null;
        HashMap fbMap = new HashMap();
        HashMap paramMap = new HashMap();
        HashMap connMap = new HashMap();
        HashSet noteSet = new HashSet();
        DocumentData docData = null;
        HashSet tdSet = new HashSet();
        HashMap PageNameMap = new HashMap();
        NodeList children = parent.getChildNodes();
        int n = children.getLength();
        // Only element nodes (node type 1 in the DOM) are examined; text and comments between
        // elements are skipped.
        for (int i = 0; i < n; ++i) {
            Node node = children.item(i);
            if (node.getNodeType() != 1) continue;
            Element child = (Element)node;
            String name = child.getNodeName();
            if (name.equals("user-fb")) {
                try {
                    FunctionBlockData fbd = new FunctionBlockData(child);
                    // A later duplicate replaces the earlier one in the map; the clash is only
                    // logged.
                    FunctionBlockData collision = (FunctionBlockData)fbMap.put(fbd.functionBlock, fbd);
                    if (collision != null && status != null) {
                        status.logWarning(new StringBuffer().append("Error: duplicate function block entry in user data ").append(fbd.functionBlock).toString());
                    }
                }
                catch (Exception ex) {
                    if (status == null) continue;
                    status.reportError(ex);
                }
                continue;
            }
            if (name.equals("user-parameter")) {
                try {
                    ParameterData pd = new ParameterData(child, this.getDevice(), version);
                    ParameterData collision = (ParameterData)paramMap.put(pd.parameter, pd);
                    if (collision != null && status != null) {
                        status.logWarning(new StringBuffer().append("Error: duplicate parameter entry in user data ").append(pd.parameter).toString());
                    }
                }
                catch (Exception ex) {
                    if (status == null) continue;
                    status.reportError(ex);
                }
                continue;
            }
            if (name.equals("user-connection")) {
                try {
                    ConnectionData cd = new ConnectionData(child, this.getDevice(), version);
                    ConnectionData collision = (ConnectionData)connMap.put(cd.getKey(), cd);
                    if (collision != null && status != null) {
                        status.logWarning(new StringBuffer().append("Error: duplicate connection entry in user data ").append(cd.getKey()).toString());
                    }
                }
                catch (Exception ex) {
                    if (status == null) continue;
                    status.reportError(ex);
                }
                continue;
            }
            if (name.equals("user-note")) {
                NoteData data = new NoteData(child);
                if (noteSet.add(data)) continue;
                if (status != null) {
                    status.logWarning(new StringBuffer().append("Error: duplicate note entry in user data ").append(data).toString());
                }
                continue;
            }
            if (name.equals("user-document")) {
                // A second user-document element replaces the first without a warning.
                docData = new DocumentData(child);
                continue;
            }
            if (name.equals("user-panel-tile")) {
                PanelTile2 tdData = new PanelTile2(child);
                if (tdSet.add(tdData)) continue;
                if (status != null) {
                    status.logWarning(new StringBuffer().append("Error: duplicate panel tile entry in user data ").append(tdData).toString());
                }
                continue;
            }
            // Elements with other names are ignored.
            if (!name.equals("user-panel-page-name")) continue;
            PanelPageName tnData = new PanelPageName(child);
            PanelPageName collision = (PanelPageName)PageNameMap.put(tnData.getKey(), tnData);
            if (collision == null || status == null) continue;
            status.logWarning(new StringBuffer().append("Error: duplicate panel page name entry in user data ").append(tnData.getKey()).toString());
        }
        this.mergeData(fbMap, paramMap, connMap, noteSet, docData, tdSet, PageNameMap);
        this.writeToDevice();
    }

    /**
     * Rejects an image whose compressed length reaches the firmware's capacity: with a
     * getCounter() of 1000, a 999-byte image is stored and a 1000-byte one throws before anything
     * is written.
     */
    public synchronized void writeToDevice() throws Exception {
        DataStream stream = this.encodeData();
        if (stream.bytes.length >= this.firmware.getCounter()) {
            throw new Exception(Toolbox.getString("ERR_OUT_OF_USER_SPACE"));
        }
        this.firmware.setRawData(stream.bytes);
    }

    /**
     * Encodes every record kind in a fixed order, followed by the CODE_END byte, into a buffer
     * four times the capacity, then compresses it in place; writeToDevice checks the compressed
     * size.
     */
    private UserData.DataStream encodeData() throws Exception {
        DataStream stream = new DataStream(this.firmware.getCounter() * 4);
        for (FunctionBlockData data : (Collection<FunctionBlockData>)this.functionBlockDatas.values()) {
            data.writeBinary(stream);
        }
        for (ParameterData data2 : (Collection<ParameterData>)this.parameterDatas.values()) {
            data2.writeBinary(stream);
        }
        for (ConnectionData data3 : (Collection<ConnectionData>)this.connectionDatas.values()) {
            data3.writeBinary(stream);
        }
        for (NoteData data4 : (HashSet<NoteData>)this.notes) {
            data4.writeBinary(stream);
        }
        if (this.document != null) {
            this.document.writeBinary(stream);
        }
        for (PanelTile2 data5 : (HashSet<PanelTile2>)this.panelTiles) {
            data5.writeBinary(stream);
        }
        for (PanelPageName data6 : (Collection<PanelPageName>)this.panelPageNames.values()) {
            data6.writeBinary(stream);
        }
        // This terminating zero is what makes loadFromDevice stop and merge.
        stream.writeByte(0);
        stream.compress();
        return stream;
    }

    public boolean addListener(DEvent.EventListener2 el) {
        return this.eventDispatcher.addListener(el);
    }

    public boolean removeListener(DEvent.EventListener2 el) {
        return this.eventDispatcher.removeListener(el);
    }

    /**
     * Listeners on this object are notified first, then PanelRegistry receives the same event.
     */
    public void fireEvent(DEvent e) {
        this.eventDispatcher.fireEvent(e);
        PanelRegistry.postEvent(e);
    }

    public void fireUpdate() {
    }

    /**
     * Parses the stored image into fresh collections, dispatching each record on the top three
     * bits of its code byte, and merges them when the CODE_END byte is reached. A record that
     * fails is logged and skipped. An unrecognised code stops parsing and returns without merging,
     * so nothing from that image is applied. An image that does not decompress is ignored.
     */
    public void loadFromDevice() {
        int type;
        DataStream stream = new DataStream(this.firmware.getRawData());
        if (!stream.isDecompressed()) {
            return;
        }
        HashMap fbMap = new HashMap();
        HashMap paramMap = new HashMap();
        HashMap connMap = new HashMap();
        HashSet noteSet = new HashSet();
        DocumentData docData = null;
        HashSet tdSet = new HashSet();
        HashMap PageNameMap = new HashMap();
        do {
            // the record code is only peeked here; each record reads its own code byte
            switch (type = stream.readUnsignedByte() & 224) {
                case 32: {
                    try {
                        FunctionBlockData fbd = new FunctionBlockData(stream);
                        // If a block id appears twice in the image, its last record wins.
                        fbMap.put(fbd.functionBlock, fbd);
                        break;
                    }
                    catch (Exception ex) {
                        Toolbox.logException(ex);
                        break;
                    }
                }
                case 64: {
                    try {
                        ParameterData pd = new ParameterData(stream);
                        paramMap.put(pd.parameter, pd);
                        break;
                    }
                    catch (Exception ex) {
                        Toolbox.logException(ex);
                        break;
                    }
                }
                case 96: {
                    try {
                        ConnectionData cd = new ConnectionData(stream);
                        connMap.put(cd.getKey(), cd);
                        break;
                    }
                    catch (Exception ex) {
                        Toolbox.logException(ex);
                        break;
                    }
                }
                case 160: {
                    try {
                        noteSet.add(new NoteData(stream));
                        break;
                    }
                    catch (Exception ex) {
                        Toolbox.logException(ex);
                        break;
                    }
                }
                case 128: {
                    try {
                        docData = new DocumentData(stream);
                        break;
                    }
                    catch (Exception ex) {
                        Toolbox.logException(ex);
                        break;
                    }
                }
                case 192: {
                    try {
                        // Panel records share one code range: the full byte 223 (192 | 31) marks a
                        // page name, and every other value is a tile.
                        int type2 = stream.readUnsignedByte();
                        if (type2 == 223) {
                            PanelPageName tnData = new PanelPageName(stream);
                            PageNameMap.put(tnData.getKey(), tnData);
                            break;
                        }
                        PanelTile2 tdData = new PanelTile2(stream);
                        // Tiles equal in every field collapse into one.
                        tdSet.add(tdData);
                        break;
                    }
                    catch (Exception ex) {
                        Toolbox.logException(ex);
                        break;
                    }
                }
                case 0: {
                    this.mergeData(fbMap, paramMap, connMap, noteSet, docData, tdSet, PageNameMap);
                    return;
                }
                default: {
                    // Logs the byte at the current position and abandons the parse; records
                    // already read are discarded.
                    Toolbox.logFine(new StringBuffer().append("processDeviceData() unrecognized code ").append(stream.readUnsignedByte()).toString());
                    return;
                }
            }
        } while (true);
    }

    /**
     * Reconciles the live collections with freshly parsed ones, which it consumes. Keyed maps are
     * walked entry by entry: the matching incoming entry is taken out of the incoming map; equal
     * entries are kept, missing ones removed, and changed ones updated in place with copyFrom.
     * Whatever remains incoming is then added. Notes and tiles are diffed as sets, the document is
     * replaced when it differs, and events 8, 33 and 34 fire according to what changed.
     */
    private void mergeData(HashMap fbs, HashMap params, HashMap conns, HashSet notes, DocumentData doc, HashSet tiles, HashMap pageNames) {
        boolean changed = false;
        boolean changedLinks = false;
        boolean changedPageNames = false;
        Iterator iterator0 = this.functionBlockDatas.entrySet().iterator();
        while (iterator0.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator0.next();
            FunctionBlockData olddata = (FunctionBlockData)entry.getValue();
            // Taking the incoming entry out with remove leaves only new entries in fbs for the
            // loop that follows.
            FunctionBlockData newdata = (FunctionBlockData)fbs.remove(olddata.functionBlock);
            if (olddata.equals(newdata)) continue;
            changed = true;
            if (newdata == null) {
                iterator0.remove();
                continue;
            }
            // copyFrom keeps the held object, so code already holding it sees the new values and
            // receives the events copyFrom fires.
            olddata.copyFrom(newdata);
        }
        Iterator iterator1 = fbs.values().iterator();
        while (iterator1.hasNext()) {
            changed = true;
            FunctionBlockData data = (FunctionBlockData)iterator1.next();
            // A new block fires its name event only if it carries a name.
            data.refreshName();
            data.hasLocation();
            this.functionBlockDatas.put(data.functionBlock, data);
        }
        Iterator iterator2 = this.parameterDatas.entrySet().iterator();
        while (iterator2.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator2.next();
            ParameterData olddata = (ParameterData)entry.getValue();
            ParameterData newdata = (ParameterData)params.remove(olddata.parameter);
            if (olddata.equals(newdata)) continue;
            changed = true;
            if (newdata == null) {
                iterator2.remove();
                continue;
            }
            olddata.copyFrom(newdata);
        }
        Iterator iterator3 = params.values().iterator();
        while (iterator3.hasNext()) {
            changed = true;
            ParameterData data = (ParameterData)iterator3.next();
            // A new parameter fires the name, scaling and enumeration events only for the groups
            // it carries.
            data.notifyChanged();
            changed |= data.hasLocation();
            this.parameterDatas.put(data.parameter, data);
        }
        Iterator iterator4 = this.connectionDatas.entrySet().iterator();
        while (iterator4.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator4.next();
            ConnectionData olddata = (ConnectionData)entry.getValue();
            // Connection entries are paired by getKey, so an entry whose key form differs between
            // old and new counts as one removal and one addition.
            ConnectionData newdata = (ConnectionData)conns.remove(olddata.getKey());
            if (olddata.equals(newdata)) continue;
            changed = true;
            if (newdata == null) {
                iterator4.remove();
                continue;
            }
            olddata.copyFrom(newdata);
        }
        Iterator iterator5 = conns.values().iterator();
        while (iterator5.hasNext()) {
            changed = true;
            ConnectionData data = (ConnectionData)iterator5.next();
            data.refresh();
            changed |= data.isValid();
            this.connectionDatas.put(data.getKey(), data);
        }
        Iterator iterator6 = this.notes.iterator();
        while (iterator6.hasNext()) {
            NoteData note = (NoteData)iterator6.next();
            // A matching note is taken out of the incoming set, so only new notes remain for the
            // next loop.
            if (notes.remove(note)) continue;
            changed = true;
            iterator6.remove();
        }
        Iterator iterator7 = notes.iterator();
        while (iterator7.hasNext()) {
            changed = true;
            NoteData note = (NoteData)iterator7.next();
            this.notes.add(note);
        }
        if (this.document == null) {
            if (doc != null) {
                this.document = doc;
                changed = true;
            }
        } else if (!this.document.equals(doc)) {
            // Reached when the held document differs from doc, which includes a null doc, so an
            // image without a document clears the held one.
            this.document = doc;
            changed = true;
        }
        // Each parameter of a removed or added parameter tile gets event 33 once, because the set
        // removes duplicates.
        HashSet affectedParameters = new HashSet();
        Iterator iterator8 = this.panelTiles.iterator();
        while (iterator8.hasNext()) {
            PanelTile2 data = (PanelTile2)iterator8.next();
            if (tiles.remove(data)) continue;
            data.collectParameters(affectedParameters);
            changedLinks = true;
            iterator8.remove();
        }
        Iterator iterator9 = tiles.iterator();
        while (iterator9.hasNext()) {
            PanelTile2 data = (PanelTile2)iterator9.next();
            data.collectParameters(affectedParameters);
            changedLinks = true;
            this.panelTiles.add(data);
        }
        for (Parameter parameter : (HashSet<Parameter>)affectedParameters) {
            parameter.fireEvent(new DEvent(parameter, 33));
        }
        Iterator iterator10 = this.panelPageNames.entrySet().iterator();
        while (iterator10.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator10.next();
            PanelPageName olddata = (PanelPageName)entry.getValue();
            // Page names are paired by page number; a renamed page is updated in place through
            // copyFrom.
            PanelPageName newdata = (PanelPageName)pageNames.remove(olddata.getKey());
            if (olddata.equals(newdata)) continue;
            changedPageNames = true;
            if (newdata == null) {
                iterator10.remove();
                continue;
            }
            olddata.copyFrom(newdata);
        }
        Iterator iterator11 = pageNames.values().iterator();
        while (iterator11.hasNext()) {
            changedPageNames = true;
            PanelPageName data = (PanelPageName)iterator11.next();
            this.panelPageNames.put(data.getKey(), data);
        }
        for (PanelPageName data : (Collection<PanelPageName>)this.panelPageNames.values()) {
        }
        if (changed) {
            this.fireEvent(new DEvent(this, 8));
        }
        // Tile and page-name changes are posted only to PanelRegistry, not to listeners on this
        // object.
        if (changedLinks) {
            PanelRegistry.postEvent(new DEvent(this, 33));
        }
        if (changedPageNames) {
            PanelRegistry.postEvent(new DEvent(this, 34));
        }
    }

    /**
     * Human-readable listing of the in-memory collections, one entry per line under a heading for
     * each kind.
     */
    public synchronized String toDumpString() throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Function Block data\n");
        for (FunctionBlockData data : (Collection<FunctionBlockData>)this.functionBlockDatas.values()) {
            data.describe(buffer);
            buffer.append("\n");
        }
        buffer.append("\n\nParameter data\n");
        for (ParameterData data2 : (Collection<ParameterData>)this.parameterDatas.values()) {
            data2.describe(buffer);
            buffer.append("\n");
        }
        buffer.append("\n\nNote data\n");
        for (NoteData data3 : (HashSet<NoteData>)this.notes) {
            data3.describe(buffer);
            buffer.append("\n");
        }
        buffer.append("\n\nConnection data\n");
        Iterator iterator = this.connectionDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            buffer.append("key = [");
            buffer.append(entry.getKey());
            buffer.append("], ");
            ConnectionData connData = (ConnectionData)entry.getValue();
            connData.describe(buffer);
            buffer.append("\n");
        }
        buffer.append("\n\nDocument data\n");
        if (this.document != null) {
            this.document.describe(buffer);
            buffer.append("\n");
        }
        buffer.append("\n\nPanel Tile data\n");
        for (PanelTile2 data4 : (HashSet<PanelTile2>)this.panelTiles) {
            data4.describe(buffer);
            buffer.append("\n");
        }
        buffer.append("\n\nPanel Page Name data\n");
        for (PanelPageName data5 : (Collection<PanelPageName>)this.panelPageNames.values()) {
            data5.describe(buffer);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Walks the stored image record by record and prints each field, reading the same layouts the
     * record constructors read, and stops at CODE_END. An unknown code appends a note with the
     * next byte and reading goes on.
     */
    public synchronized String rawDump2() throws Exception {
        StringBuffer buffer = new StringBuffer();
        DataStream stream = new DataStream(this.firmware.getRawData());
        do {
            int b = stream.readByte();
            switch (b & 224) {
                case 32: {
                    buffer.append("CODE_FB ");
                    int i = stream.readUnsignedShort();
                    buffer.append(new StringBuffer().append("address = ").append(i).toString());
                    if ((b & 1) != 0) {
                        double x = stream.readSignedShort();
                        double y = stream.readSignedShort();
                        int page = 0;
                        if ((b & 2) != 0) {
                            page = stream.readByte();
                        }
                        GraphicOrientation orient = UserData.STANDARD;
                        if ((b & 4) != 0) {
                            orient = UserData.GraphicOrientation.fromCode(stream.readByte());
                        }
                        buffer.append(new StringBuffer().append(", location = (").append(x).append(", ").append(y).append(") on page ").append(page).append(" with orientation ").append(orient).toString());
                    }
                    if ((b & 8) != 0) {
                        String name = stream.readString();
                        buffer.append(new StringBuffer().append(", name = ").append(name).toString());
                    }
                    buffer.append("\n");
                    continue;
                }
                case 64: {
                    buffer.append("CODE_PARM ");
                    int i = stream.readUnsignedShort();
                    buffer.append(new StringBuffer().append("id = ").append(i).toString());
                    if ((b & 1) != 0) {
                        double x = stream.readSignedShort();
                        double y = stream.readSignedShort();
                        int page = 0;
                        if ((b & 2) != 0) {
                            page = stream.readByte();
                        }
                        buffer.append(new StringBuffer().append(", location = (").append(x).append(", ").append(y).append(") on page ").append(page).toString());
                    }
                    if ((b & 8) != 0) {
                        String name = stream.readString();
                        buffer.append(new StringBuffer().append(", name = ").append(name).toString());
                    }
                    if ((b & 0x10) != 0) {
                        float scaler = stream.readFloat();
                        String units = stream.readString();
                        String format = stream.readString();
                        buffer.append(new StringBuffer().append(", scaler = ").append(scaler).append(", units = ").append(units).append(", format = ").append(format).toString());
                    }
                    if ((b & 4) != 0) {
                        int ex = stream.readByte();
                        if ((ex & 1) != 0) {
                            GraphicOrientation orient = UserData.GraphicOrientation.fromCode(stream.readByte());
                            buffer.append(new StringBuffer().append(", orientation ").append(orient).toString());
                        }
                        if ((ex & 2) != 0) {
                            int count = stream.readByte();
                            for (int e = 0; e < count; ++e) {
                                int val = stream.readInt();
                                String text = stream.readString();
                                buffer.append(new StringBuffer().append(", enumeration ").append(val).append(" = ").append(text).toString());
                            }
                        }
                    }
                    buffer.append("\n");
                    continue;
                }
                case 96: {
                    buffer.append("CODE_CONN ");
                    if ((b & 1) != 0) {
                        InetAddress destAddress = stream.readInetAddress();
                        int destRef = stream.readByte();
                        buffer.append(new StringBuffer().append(" destination = ").append(destAddress.getHostAddress()).append("/").append(destRef).toString());
                    } else {
                        int destId = stream.readUnsignedShort();
                        buffer.append(new StringBuffer().append(" destination = ").append(destId).toString());
                    }
                    int offsetCount = stream.readByte();
                    for (int i = 0; i < offsetCount; ++i) {
                        int index = stream.readByte();
                        double value = stream.readSignedShort();
                        buffer.append(new StringBuffer().append(", offset ").append(index).append(" = ").append(value).toString());
                    }
                    boolean split = (b & 8) != 0;
                    if (split) {
                        buffer.append(", split");
                    }
                    if ((b & 2) != 0) {
                        double x = stream.readSignedShort();
                        double y = stream.readSignedShort();
                        buffer.append(new StringBuffer().append(", source split = (").append(x).append(", ").append(y).append(")").toString());
                    }
                    if ((b & 4) != 0) {
                        double x = stream.readSignedShort();
                        double y = stream.readSignedShort();
                        buffer.append(new StringBuffer().append(", destination split = (").append(x).append(", ").append(y).append(")").toString());
                    }
                    buffer.append("\n");
                    continue;
                }
                case 128: {
                    buffer.append("CODE_DOC  ");
                    float zoom = stream.readFloat();
                    // The grid is held in the image as a 16-bit unsigned whole number.
                    double grid = stream.readChar();
                    buffer.append(new StringBuffer().append(" zoom = ").append(zoom).append(", grid = ").append(grid).toString());
                    if ((b & 1) != 0) {
                        String border = stream.readString();
                        buffer.append(new StringBuffer().append(", border = ").append(border).toString());
                    }
                    if ((b & 2) != 0) {
                        int count = stream.readByte();
                        for (int e = 0; e < count; ++e) {
                            int key = stream.readByte();
                            String val = stream.readString();
                            buffer.append(new StringBuffer().append(", attribute ").append(key).append(" = ").append(val).toString());
                        }
                    }
                    if ((b & 4) != 0) {
                        double x = stream.readSignedShort();
                        double y = stream.readSignedShort();
                        buffer.append(new StringBuffer().append(", origin = (").append(x).append(", ").append(y).append(")").toString());
                    }
                    if ((b & 8) != 0) {
                        // Each scale byte holds scale * 100 - 50, so a byte of 75 prints as 1.25.
                        float scale = (float)((stream.readByte() + 50) / 100.0);
                        buffer.append(new StringBuffer().append(", fb scale = ").append(scale).toString());
                        scale = (float)((stream.readByte() + 50) / 100.0);
                        buffer.append(new StringBuffer().append(", split scale = ").append(scale).toString());
                    }
                    if ((b & 0x10) != 0) {
                        int titleBox = stream.readUnsignedShort();
                        buffer.append(new StringBuffer().append(", title box = ").append(titleBox).toString());
                    }
                    buffer.append("\n");
                    continue;
                }
                case 160: {
                    buffer.append("CODE_NOTE ");
                    // The size byte holds the font size minus one.
                    int size = 1 + stream.readByte();
                    buffer.append(new StringBuffer().append("size = ").append(size).toString());
                    int style = stream.readByte();
                    buffer.append(new StringBuffer().append(", style = ").append(style).toString());
                    double x = stream.readSignedShort();
                    double y = stream.readSignedShort();
                    int page = stream.readByte();
                    buffer.append(new StringBuffer().append(", location = (").append(x).append(", ").append(y).append(") on page ").append(page).toString());
                    String text = stream.readString();
                    buffer.append(new StringBuffer().append(", text = ").append(text).toString());
                    buffer.append("\n");
                    continue;
                }
                case 192: {
                    buffer.append("CODE_PANEL ");
                    int type = b & 31;
                    buffer.append(new StringBuffer().append("type = ").append(type).toString());
                    int page = stream.readByte();
                    buffer.append(new StringBuffer().append(", page = ").append(page).toString());
                    // Type 31 is a page name, which carries a name string instead of a position,
                    // renderer and id.
                    if (type == 31) {
                        String name = stream.readString();
                        buffer.append(new StringBuffer().append(", name = ").append(name).toString());
                    } else {
                        int xy = stream.readByte();
                        // The high nibble is x and the low nibble y.
                        buffer.append(new StringBuffer().append(", x = ").append(xy >>> 4).toString());
                        buffer.append(new StringBuffer().append(", y = ").append(xy & 15).toString());
                        int renderer = stream.readByte();
                        buffer.append(new StringBuffer().append(", renderer = ").append(renderer).toString());
                        buffer.append(", type = ");
                        int id = 0;
                        switch (type) {
                            case 0: {
                                buffer.append("parameter");
                                id = stream.readUnsignedShort();
                                break;
                            }
                            case 1: {
                                buffer.append("device");
                                id = 0;
                                break;
                            }
                            case 2: {
                                buffer.append("page-link");
                                id = stream.readByte();
                                break;
                            }
                            case 3: {
                                buffer.append("nav-link");
                                id = stream.readByte();
                                break;
                            }
                            default: {
                                buffer.append(" invalid type ");
                            }
                        }
                        buffer.append(new StringBuffer().append(", id = ").append(id).toString());
                    }
                    buffer.append("\n");
                    continue;
                }
                case 0: {
                    buffer.append("CODE_END");
                    buffer.append("\n");
                    return buffer.toString();
                }
            }
            buffer.append(new StringBuffer().append("rawDump() unrecognized code ").append(stream.readUnsignedByte()).append("\n").toString());
        } while (true);
    }

    /**
     * Lists connection entries with their keys. Parameter keys print as they are; Long keys split
     * into the low 32 bits, shown as a device address, and bits 32 to 47, shown as a number; any
     * other key type is labelled as a key error.
     */
    public synchronized String connectionDump() throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\nConnection data\n");
        Iterator iterator = this.connectionDatas.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            Object key = entry.getKey();
            if (key instanceof Parameter) {
                buffer.append(key);
            } else if (key instanceof Long) {
                long key_long = (Long)key;
                buffer.append(Long.toHexString(key_long));
                buffer.append(": ");
                buffer.append(Device.formatAddress((int)(key_long & 0xFFFFFFFFL)));
                buffer.append(", ");
                buffer.append(key_long >> 32 & 65535L);
            } else {
                buffer.append(new StringBuffer().append("KEY ERROR ").append(key).toString());
            }
            buffer.append("  ->  ");
            ConnectionData connData = (ConnectionData)entry.getValue();
            connData.describe(buffer);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Name of one panel page, filed in panelPageNames under its page number. Its binary form is
     * 223, a page byte and the name string. It equals another only with the same device, page and
     * name, and the name must not be null for equals and hashCode.
     */
    private class PanelPageName
    implements UserData.ScalableTile {
        private int page;
        private String name;

        public PanelPageName(int page, String name) {
            this.page = page;
            this.name = name;
        }

        public PanelPageName(UserData.DataStream stream) throws Exception {
            int code = stream.readByte();
            assert (code == 223);
            this.page = stream.readByte();
            this.name = stream.readString();
        }

        /**
         * page is parsed but not range-checked here, unlike in setPage; a missing name attribute
         * gives an empty string, since DOM getAttribute returns "" for absent attributes.
         */
        public PanelPageName(Element elt) throws Exception {
            this.page = Integer.parseInt(elt.getAttribute("page"));
            this.name = elt.getAttribute("name");
        }

        public void writeXml(PrintWriter writer) {
            writer.print("\t\t\t<user-panel-page-name page=\"");
            writer.print(this.page);
            writer.print("\" name=\"");
            XmlUtilities.printEscaped(writer, this.name);
            writer.print("\" />");
        }

        public void writeBinary(UserData.DataStream stream) throws Exception {
            stream.writeByte(223);
            stream.writeByte(this.page);
            stream.writeString(this.name);
        }

        /**
         * Only the name is taken, because mergeData pairs entries by page.
         */
        public void copyFrom(PanelPageName copy) {
            assert (this.page == copy.page);
            this.name = copy.name;
        }

        public Device getDevice() {
            return UserData1000.this.firmware.device;
        }

        public int getPage() {
            return this.page;
        }

        /**
         * Boxes the page for use as the map key; setPage on an entry already in panelPageNames
         * leaves it filed under its old page.
         */
        public Integer getKey() {
            return new Integer(this.page);
        }

        public String getName() {
            return this.name;
        }

        public void setPage(int page) throws Exception {
            if (page < 0 || page > 255) {
                throw new Exception("page invalid");
            }
            this.page = page;
        }

        public void setName(String name) throws Exception {
            this.name = name;
        }

        /**
         * Builds the page label and then a dashed underline of the same length: a 12-character
         * first line gets 12 dashes beneath it.
         */
        public String getDescription() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(Toolbox.getString("PAGE"));
            buffer.append(" ");
            buffer.append(this.page);
            buffer.append(" \"");
            buffer.append(this.name);
            buffer.append("\"");
            int length = buffer.length();
            buffer.append("\n");
            for (int i = 0; i < length; ++i) {
                buffer.append('-');
            }
            return buffer.toString();
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            this.describe(buffer);
            return buffer.toString();
        }

        public void describe(StringBuffer buffer) {
            buffer.append("Panel Page Name: page = ");
            buffer.append(this.page);
            buffer.append(", name = ");
            buffer.append(this.name);
            buffer.append("; device = ");
            buffer.append(this.getDevice());
        }

        public boolean isEmpty() {
            return false;
        }

        public boolean equals(Object o) {
            if (!(o instanceof PanelPageName)) {
                return false;
            }
            PanelPageName other = (PanelPageName)o;
            if (!this.getDevice().equals(other.getDevice())) {
                return false;
            }
            if (this.page != other.page) {
                return false;
            }
            if (!this.name.equals(other.name)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            // each field is folded in as 37 * (629 + hash) + field
            int hash = this.getDevice().hashCode();
            hash = 37 * (629 + hash) + this.page;
            hash = 37 * (629 + hash) + this.name.hashCode();
            return hash;
        }
    }

    /**
     * One panel tile: a type, a page, a cell on a 16 by 16 grid, a renderer number and an id whose
     * range depends on the type. Binary form: code 192 | type, a page byte, a packed position
     * byte, a renderer byte, then a two-byte id for parameters, none for the device, and one byte
     * for page and nav links.
     */
    private class PanelTile2
    implements UserData.PanelTileD {
        private int type;
        private int page;
        private int x;
        private int y;
        private int id;
        private int renderer;

        /**
         * Validates instead of clamping: ids 0 to 65535 for parameter tiles and 0 to 255 for
         * links; page and renderer 0 to 255; x and y 0 to 15. Device tiles always get id 0, and
         * any other type throws.
         */
        public PanelTile2(int type, int page, int x, int y, int id, int renderer) throws Exception {
            switch (type) {
                case 0: {
                    if (id < 0 || id > 65535) {
                        throw new Exception("id invalid");
                    }
                    break;
                }
                case 1: {
                    id = 0;
                    break;
                }
                case 2: {
                    if (id < 0 || id > 255) {
                        throw new Exception("id invalid");
                    }
                    break;
                }
                case 3: {
                    if (id < 0 || id > 255) {
                        throw new Exception("id invalid");
                    }
                    break;
                }
                default: {
                    throw new Exception("type invalid");
                }
            }
            if (page < 0 || page > 255) {
                throw new Exception("page invalid");
            }
            if (x < 0 || x > 15) {
                throw new Exception("x invalid");
            }
            if (y < 0 || y > 15) {
                throw new Exception("y invalid");
            }
            if (renderer < 0 || renderer > 255) {
                throw new Exception("renderer invalid");
            }
            this.type = type;
            this.page = page;
            this.x = x;
            this.y = y;
            this.id = id;
            this.renderer = renderer;
        }

        /**
         * Reads the fields in the order writeBinary writes them; the position byte splits as x =
         * byte >>> 4 and y = byte & 15, so 58 (0x3A) gives x 3 and y 10.
         */
        public PanelTile2(UserData.DataStream stream) throws Exception {
            int code = stream.readByte();
            assert ((code & 224) == 192);
            this.type = code & 31;
            this.page = stream.readByte();
            int xy = stream.readByte();
            this.x = xy >>> 4;
            this.y = xy & 15;
            this.renderer = stream.readByte();
            switch (this.type) {
                case 0: {
                    this.id = stream.readUnsignedShort();
                    break;
                }
                case 1: {
                    this.id = 0;
                    break;
                }
                case 2: {
                    this.id = stream.readByte();
                    break;
                }
                case 3: {
                    this.id = stream.readByte();
                    break;
                }
                default: {
                    throw new Exception("type invalid");
                }
            }
        }

        /**
         * Clamps out-of-range numbers into range instead of rejecting them, so x 20 becomes 15 and
         * page -1 becomes 0. Unknown type names and non-numeric values throw.
         */
        public PanelTile2(Element elt) throws Exception {
            this.type = this.parseType(elt.getAttribute("type"));
            this.page = Integer.parseInt(elt.getAttribute("page"));
            if (this.page < 0) {
                this.page = 0;
            } else if (this.page > 255) {
                this.page = 255;
            }
            this.x = Integer.parseInt(elt.getAttribute("x"));
            if (this.x < 0) {
                this.x = 0;
            } else if (this.x > 15) {
                this.x = 15;
            }
            this.y = Integer.parseInt(elt.getAttribute("y"));
            if (this.y < 0) {
                this.y = 0;
            } else if (this.y > 15) {
                this.y = 15;
            }
            this.renderer = Integer.parseInt(elt.getAttribute("renderer"));
            if (this.renderer < 0) {
                this.renderer = 0;
            } else if (this.renderer > 255) {
                this.renderer = 255;
            }
            if (elt.hasAttribute("id")) this.id = Integer.parseInt(elt.getAttribute("id")); // left out for device tiles
            switch (this.type) {
                case 0: {
                    if (this.id < 0) {
                        this.id = 0;
                        break;
                    }
                    if (this.id <= 65535) break;
                    this.id = 65535;
                    break;
                }
                case 1: {
                    this.id = 0;
                    break;
                }
                case 2: {
                    if (this.id < 0) {
                        this.id = 0;
                        break;
                    }
                    if (this.id <= 255) break;
                    this.id = 255;
                    break;
                }
                case 3: {
                    if (this.id < 0) {
                        this.id = 0;
                        break;
                    }
                    if (this.id <= 255) break;
                    this.id = 255;
                    break;
                }
                default: {
                    throw new Exception("type invalid");
                }
            }
        }

        public void writeXml(PrintWriter writer) {
            writer.print("\t\t\t<user-panel-tile type=\"");
            writer.print(this.getTypeName());
            writer.print("\" page=\"");
            writer.print(this.page);
            writer.print("\" x=\"");
            writer.print(this.x);
            writer.print("\" y=\"");
            writer.print(this.y);
            writer.print("\" renderer=\"");
            writer.print(this.renderer);
            if (this.type != 1) {
                writer.print("\" id=\"");
                writer.print(this.id);
            }
            writer.print("\" />");
        }

        public void writeBinary(UserData.DataStream stream) throws Exception {
            stream.writeByte(192 | this.type);
            stream.writeByte(this.page);
            // Packs x into the high nibble and y into the low one: x 3 and y 10 give 58. The
            // checking constructor, the XML reader and setPosition keep both within 0 to 15, so
            // the nibbles do not overlap.
            stream.writeByte(this.x << 4 | this.y);
            stream.writeByte(this.renderer);
            switch (this.type) {
                case 0: {
                    stream.writeShort(this.id);
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    stream.writeByte(this.id);
                    break;
                }
                case 3: {
                    stream.writeByte(this.id);
                    break;
                }
                default: {
                    throw new Exception("type invalid");
                }
            }
        }

        /**
         * Maps the XML type names to the TYPE_ numbers; any other name throws.
         */
        private int parseType(String string) throws Exception {
            if (string.equals("parameter")) {
                return 0;
            }
            if (string.equals("device")) {
                return 1;
            }
            if (string.equals("page-link")) {
                return 2;
            }
            if (string.equals("nav-link")) {
                return 3;
            }
            throw new Exception("type invalid");
        }

        private String getTypeName() {
            switch (this.type) {
                case 0: {
                    return "parameter";
                }
                case 1: {
                    return "device";
                }
                case 2: {
                    return "page-link";
                }
                case 3: {
                    return "nav-link";
                }
            }
            return "invalid";
        }

        public Device getDevice() {
            return UserData1000.this.firmware.device;
        }

        public int getType() {
            return this.type;
        }

        public int getPage() {
            return this.page;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public void setPosition(int page, int x, int y) throws Exception {
            if (page < 0 || page > 255) {
                throw new Exception("page invalid");
            }
            if (x < 0 || x > 15) {
                throw new Exception("x invalid");
            }
            if (y < 0 || y > 15) {
                throw new Exception("y invalid");
            }
            this.page = page;
            this.x = x;
            this.y = y;
        }

        public int getId() {
            return this.id;
        }

        /**
         * Checks id against the range for the tile's current type; device tiles accept any id
         * here.
         */
        public void setId(int id) throws Exception {
            switch (this.type) {
                case 0: {
                    if (id < 0 || id > 65535) {
                        throw new Exception("id invalid");
                    }
                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    if (id < 0 || id > 255) {
                        throw new Exception("id invalid");
                    }
                    break;
                }
                case 3: {
                    if (id < 0 || id > 255) {
                        throw new Exception("id invalid");
                    }
                    break;
                }
                default: {
                    throw new Exception("type invalid");
                }
            }
            this.id = id;
        }

        public int getRenderer() {
            return this.renderer;
        }

        public void setRenderer(int renderer) throws Exception {
            if (renderer < 0 || renderer > 255) {
                throw new Exception("renderer invalid");
            }
            this.renderer = renderer;
        }

        /**
         * Parameter tiles describe their renderer and parameter, and page-link tiles their
         * renderer and, when id differs from the page, the target page. Every other type prints
         * "unknown type" with its number.
         */
        public String getDescription() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("(");
            buffer.append(this.x);
            buffer.append(", ");
            buffer.append(this.y);
            buffer.append(") ");
            if (this.type == 0) {
                buffer.append(PTParameter.getNameForId(this.renderer));
                buffer.append(" ");
                buffer.append(Toolbox.getString("WITH"));
                buffer.append(" ");
                Device device = this.getDevice();
                buffer.append(device.getParameter(this.id));
            } else if (this.type == 2) {
                buffer.append(PanelLinkTile.getRendererName(this.renderer));
                if (this.page != this.id) {
                    buffer.append(" ");
                    buffer.append(Toolbox.getString("LINKING_TO"));
                    buffer.append(" ");
                    buffer.append(this.id);
                }
            } else {
                buffer.append(new StringBuffer().append("unknown type ").append(this.type).toString());
            }
            return buffer.toString();
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            this.describe(buffer);
            return buffer.toString();
        }

        public void describe(StringBuffer buffer) {
            buffer.append("Panel Tile (");
            buffer.append(this.getTypeName());
            buffer.append(") page ");
            buffer.append(this.page);
            buffer.append(" @ (");
            buffer.append(this.x);
            buffer.append(", ");
            buffer.append(this.y);
            buffer.append(")");
            if (this.type != 1) {
                buffer.append("; id = ");
                buffer.append(this.id);
            }
            buffer.append("; renderer = ");
            buffer.append(this.renderer);
            buffer.append("; device = ");
            buffer.append(this.getDevice());
        }

        public boolean isDetached() {
            return false;
        }

        /**
         * Only parameter tiles can use a parameter, and PTParameter.isOwnedBy decides whether this
         * one does.
         */
        public boolean usesParameter(Parameter parameter) {
            if (this.type == 0) {
                return PTParameter.isOwnedBy(parameter, this);
            }
            return false;
        }

        /**
         * Adds the device parameter whose id this parameter tile holds; other types and unknown
         * ids add nothing.
         */
        private void collectParameters(HashSet set) {
            if (this.type == 0) {
                Parameter parameter = null;
                Device device = this.getDevice();
                if (device != null) {
                    parameter = device.getParameter(this.id);
                }
                if (parameter != null) {
                    set.add(parameter);
                }
            }
        }

        public boolean equals(Object o) {
            if (!(o instanceof PanelTile2)) {
                return false;
            }
            PanelTile2 other = (PanelTile2)o;
            if (!this.getDevice().equals(other.getDevice())) {
                return false;
            }
            if (this.type != other.type) {
                return false;
            }
            if (this.page != other.page) {
                return false;
            }
            if (this.x != other.x) {
                return false;
            }
            if (this.y != other.y) {
                return false;
            }
            if (this.id != other.id) {
                return false;
            }
            if (this.renderer != other.renderer) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int hash = this.getDevice().hashCode();
            hash = 37 * (629 + hash) + this.type;
            hash = 37 * (629 + hash) + this.page;
            hash = 37 * (629 + hash) + this.x;
            hash = 37 * (629 + hash) + this.y;
            hash = 37 * (629 + hash) + this.id;
            hash = 37 * (629 + hash) + this.renderer;
            return hash;
        }
    }

    /**
     * Document-wide settings: zoom, grid pitch, origin, border image URL, 256 attribute slots,
     * label and split scales and a title box number. isDefault reports when an instance matches a
     * fresh one, so the enclosing code can keep its field null instead.
     */
    private class DocumentData
    implements Cloneable {
        public float zoom = 1.0f;
        public Point2D origin = DEFAULT_ORIGIN;
        public double grid = 10.0;
        public URL border = null;
        /**
         * One slot per attribute code 0 to 255; null means unset, and only non-null slots are
         * written or counted.
         */
        public String[] attributes = new String[256];
        public float labelScale = 1.0f;
        public float splitScale = 1.0f;
        public int titleBox = 0;

        public DocumentData() {
        }

        /**
         * Reads the fields in writeBinary's order; optional ones keep their defaults when their
         * flag bit is clear. The grid comes back as a 16-bit unsigned whole number, so a grid of
         * 12.5 does not return from the device unchanged.
         */
        public DocumentData(UserData.DataStream stream) throws Exception {
            int i;
            int count;
            int code = stream.readByte();
            assert ((code & 224) == 128);
            this.zoom = stream.readFloat();
            this.grid = stream.readChar();
            if ((code & 1) != 0) {
                this.border = Toolbox.resolveGraphicsUrl(stream.readString(), "borders/");
            }
            if ((code & 2) != 0) {
                count = stream.readByte();
                for (i = 0; i < count; ++i) {
                    int index = stream.readByte();
                    this.attributes[index] = stream.readString();
                }
            }
            if ((code & 4) != 0) {
                this.origin = new Point2D.Double(stream.readSignedShort(), stream.readSignedShort());
            }
            if ((code & 8) != 0) {
                // Each scale byte holds scale * 100 - 50, so a byte of 75 gives (75 + 50) / 100 =
                // 1.25. The 0.5 to 3.0 range that the XML reader clamps to maps to bytes 0 to 250.
                this.labelScale = (float)((stream.readByte() + 50) / 100.0);
                this.splitScale = (float)((stream.readByte() + 50) / 100.0);
            }
            if ((code & 0x10) != 0) {
                this.titleBox = stream.readUnsignedShort();
            }
        }

        public DocumentData(Element parent) throws Exception {
            // the writer leaves out the attributes at their default values
            if (parent.hasAttribute("zoom")) this.zoom = Float.parseFloat(parent.getAttribute("zoom"));
            if (parent.hasAttribute("grid")) this.grid = Double.parseDouble(parent.getAttribute("grid"));
            if (parent.hasAttribute("border")) {
                this.border = Toolbox.getBorderUrl(parent.getAttribute("border"));
            }
            NodeList children = parent.getElementsByTagName("user-attribute");
            int length = children.getLength();
            for (int i = 0; i < length; ++i) {
                int id;
                Element child = (Element)children.item(i);
                // The id is not range-checked, so an id outside 0 to 255 throws
                // ArrayIndexOutOfBoundsException.
                this.attributes[id = Integer.parseInt(child.getAttribute("id"))] = child.getAttribute("value");
            }
            if (parent.hasAttribute("origin-x") && parent.hasAttribute("origin-y")) {
                this.origin = new Point2D.Double(Double.parseDouble(parent.getAttribute("origin-x")), Double.parseDouble(parent.getAttribute("origin-y")));
            }
            if (parent.hasAttribute("label-scale")) this.labelScale = Float.parseFloat(parent.getAttribute("label-scale"));
            // Scales are clamped to 0.5 to 3.0, so 4 becomes 3.0, which keeps each one encodable
            // in a single byte.
            if (this.labelScale < 0.5f) {
                this.labelScale = 0.5f;
            } else if (this.labelScale > 3.0f) {
                this.labelScale = 3.0f;
            }
            if (parent.hasAttribute("split-scale")) this.splitScale = Float.parseFloat(parent.getAttribute("split-scale"));
            if (this.splitScale < 0.5f) {
                this.splitScale = 0.5f;
            } else if (this.splitScale > 3.0f) {
                this.splitScale = 3.0f;
            }
            Attr attr = parent.getAttributeNode("title-box");
            // When the title-box attribute is specified in the element it is parsed; a defaulted
            // one falls back to Capabilities.getDefaultTitleBox().
            this.titleBox = attr.getSpecified() ? Integer.parseInt(attr.getValue()) : Capabilities.getDefaultTitleBox();
        }

        /**
         * Writes only the settings that differ from their defaults, except title-box, which is
         * always written; attribute slots are written as child elements.
         */
        public void writeXml(PrintWriter writer) {
            writer.print("\t\t\t<user-document");
            if (this.zoom != 1.0f) {
                writer.print(" zoom=\"");
                writer.print(this.zoom);
                writer.print("\"");
            }
            if (this.grid != 10.0) {
                writer.print(" grid=\"");
                writer.print(this.grid);
                writer.print("\"");
            }
            if (this.border != null) {
                writer.print(" border=\"");
                XmlUtilities.printEscaped(writer, Toolbox.relativeTo(this.border, Toolbox.BORDERS_BASE_URL));
                writer.print("\"");
            }
            if (this.origin.getX() != 0.0 || this.origin.getY() != 0.0) {
                writer.print(" origin-x=\"");
                writer.print(this.origin.getX());
                writer.print("\" origin-y=\"");
                writer.print(this.origin.getY());
                writer.print("\"");
            }
            if (this.labelScale != 1.0f) {
                writer.print(" label-scale=\"");
                writer.print(this.labelScale);
                writer.print("\"");
            }
            if (this.splitScale != 1.0f) {
                writer.print(" split-scale=\"");
                writer.print(this.splitScale);
                writer.print("\"");
            }
            writer.print(" title-box=\"");
            writer.print(this.titleBox);
            writer.print("\"");
            writer.print(">\r\n");
            for (int i = 0; i < this.attributes.length; ++i) {
                if (this.attributes[i] == null) continue;
                writer.print("\t\t\t\t<user-attribute id=\"");
                writer.print(i);
                writer.print("\" value=\"");
                XmlUtilities.printEscaped(writer, this.attributes[i]);
                writer.print("\"/>\r\n");
            }
            writer.print("\t\t\t</user-document>");
        }

        /**
         * Writes the code byte as a bare 128 and ORs in each flag once its optional part has been
         * written, so the flags always match what follows. The border is stored relative to the
         * borders base URL.
         */
        public void writeBinary(UserData.DataStream stream) throws Exception {
            int lengthPos;
            int code = stream.position;
            stream.writeByte(128);
            stream.writeFloat(this.zoom);
            stream.writeUnsignedShortRounded(this.grid);
            if (this.border != null) {
                stream.writeString(Toolbox.relativeTo(this.border, Toolbox.BORDERS_BASE_URL));
                stream.orByteAt(code, 1);
            }
            int count = 0;
            // reserve a byte for the attribute count, dropped again if there are none
            lengthPos = stream.position++;
            for (int i = 0; i < this.attributes.length; ++i) {
                if (this.attributes[i] == null) continue;
                stream.writeByte(i);
                stream.writeString(this.attributes[i]);
                ++count;
            }
            // With no attributes the reserved count byte is taken back, so the origin and later
            // fields start straight after the border.
            if (count == 0) {
                --stream.position;
            } else {
                stream.setByteAt(lengthPos, count);
                stream.orByteAt(code, 2);
            }
            if (this.origin.getX() != 0.0 || this.origin.getY() != 0.0) {
                stream.writeSignedShortRounded(this.origin.getX());
                stream.writeSignedShortRounded(this.origin.getY());
                stream.orByteAt(code, 4);
            }
            if (this.labelScale != 1.0f || this.splitScale != 1.0f) {
                // A label scale of 1.25 is written as 75; both bytes are written whenever either
                // scale differs from 1.0.
                stream.writeByte((int)(this.labelScale * 100.0f - 50.0f));
                stream.writeByte((int)(this.splitScale * 100.0f - 50.0f));
                stream.orByteAt(code, 8);
            }
            // A title box of 0 is the default and is left out, so the reader keeps 0.
            if (this.titleBox != 0) {
                stream.writeShort(this.titleBox);
                stream.orByteAt(code, 16);
            }
        }

        public void describe(StringBuffer buffer) {
            buffer.append(" zoom = ");
            buffer.append(this.zoom);
            buffer.append(" grid = ");
            buffer.append(this.grid);
            buffer.append(" ");
            buffer.append(" origin = (");
            buffer.append(this.origin.getX());
            buffer.append(", ");
            buffer.append(this.origin.getY());
            buffer.append(") ");
            buffer.append(" title boc code = ");
            buffer.append(this.titleBox);
            buffer.append(" FB label scale = ");
            buffer.append(this.labelScale);
            buffer.append(" connection split scale = ");
            buffer.append(this.splitScale);
            if (this.border != null) {
                buffer.append("border = ");
                buffer.append(Toolbox.relativeTo(this.border, Toolbox.BORDERS_BASE_URL));
                buffer.append(" ");
            }
            for (int i = 0; i < this.attributes.length; ++i) {
                if (this.attributes[i] == null) continue;
                buffer.append("attribute ");
                buffer.append(i);
                buffer.append(" = ");
                buffer.append(this.attributes[i]);
                buffer.append(", ");
            }
        }

        /**
         * True when every field equals a new DocumentData's value; setDocument, readList,
         * isEnabled and readList's caller rely on it to decide whether a document is worth
         * keeping.
         */
        public boolean isDefault() {
            if (this.zoom != 1.0f) {
                return false;
            }
            if (this.grid != 10.0) {
                return false;
            }
            if (this.border != null) {
                return false;
            }
            for (int i = 0; i < this.attributes.length; ++i) {
                if (this.attributes[i] == null) continue;
                return false;
            }
            if (this.origin.getX() != 0.0) {
                return false;
            }
            if (this.origin.getY() != 0.0) {
                return false;
            }
            if (this.titleBox != 0) {
                return false;
            }
            if (this.labelScale != 1.0f) {
                return false;
            }
            if (this.splitScale != 1.0f) {
                return false;
            }
            return true;
        }

        /**
         * All fields take part, the attribute arrays compared slot by slot with Arrays.equals;
         * hashCode covers the same fields and skips a null border and empty slots.
         */
        public boolean equals(Object o) {
            if (!(o instanceof DocumentData)) {
                return false;
            }
            DocumentData other = (DocumentData)o;
            if (this.zoom != other.zoom) {
                return false;
            }
            if (!this.origin.equals(other.origin)) {
                return false;
            }
            if (this.grid != other.grid) {
                return false;
            }
            if (this.titleBox != other.titleBox) {
                return false;
            }
            if (this.labelScale != other.labelScale) {
                return false;
            }
            if (this.splitScale != other.splitScale) {
                return false;
            }
            if (this.border == null ? other.border != null : !this.border.equals(other.border)) {
                return false;
            }
            if (!Arrays.equals(this.attributes, other.attributes)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int hash = Float.floatToIntBits(this.zoom);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.grid) ^ Double.doubleToLongBits(this.grid) >>> 32);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.origin.getX()) ^ Double.doubleToLongBits(this.origin.getX()) >>> 32);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.origin.getY()) ^ Double.doubleToLongBits(this.origin.getY()) >>> 32);
            hash = 37 * (629 + hash) + this.titleBox;
            hash = 37 * (629 + hash) + Float.floatToIntBits(this.labelScale);
            hash = 37 * (629 + hash) + Float.floatToIntBits(this.splitScale);
            if (this.border != null) {
                hash = 37 * (629 + hash) + this.border.hashCode();
            }
            for (int i = 0; i < this.attributes.length; ++i) {
                if (this.attributes[i] == null) continue;
                hash = 37 * (629 + hash) + this.attributes[i].hashCode();
            }
            return hash;
        }

        /**
         * Copies into a new instance with its own attribute array and origin point, so changes to
         * the clone's array or origin leave this one unchanged.
         */
        protected Object clone() {
            DocumentData clone = new DocumentData();
            clone.zoom = this.zoom;
            clone.origin = (Point2D)this.origin.clone();
            clone.grid = this.grid;
            clone.titleBox = this.titleBox;
            clone.labelScale = this.labelScale;
            clone.splitScale = this.splitScale;
            clone.border = this.border;
            for (int i = 0; i < this.attributes.length; ++i) {
                if (this.attributes[i] == null) continue;
                clone.attributes[i] = this.attributes[i];
            }
            return clone;
        }
    }

    /**
     * A free-text note at a graphic point, with a font and a colour. Equality and hash depend on
     * all four fields, so a note is replaced rather than edited while it sits in the notes set.
     */
    private class NoteData
    implements UserData.FontHolder {
        public UserGraphicPoint location = null;
        public String text = null;
        public Font font = new Font("sansserif", 0, 12);
        public ColorChoice color = ColorChoice.BLACK;

        public NoteData(UserGraphicPoint point, String note, Font font, ColorChoice color) {
            this.location = point;
            this.text = note;
            this.font = font;
            this.color = color;
        }

        /**
         * Layout: code byte 160, the font size minus one, a style byte packing colour, family and
         * bold and italic (see encodeStyle), x and y as signed shorts, a page byte, then the text.
         */
        public NoteData(UserData.DataStream stream) throws Exception {
            int code = stream.readByte();
            assert ((code & 224) == 160);
            int size = 1 + stream.readByte();
            int style = stream.readByte();
            this.font = this.decodeFont(style, size);
            // The low four bits of the style byte are the colour index.
            this.color = ColorChoice.fromIndex((int)(style & 15));
            this.location = new UserGraphicPoint(stream.readSignedShort(), stream.readSignedShort(), stream.readByte());
            this.text = stream.readString();
        }

        /**
         * face is read even when absent; getAttribute then returns an empty string, which
         * parseFaceStyle maps to plain. The location is taken from the first user-graphic-point
         * child.
         */
        public NoteData(Element elt) throws Exception {
            // font, size and color are left out at sansserif, 12 and black
            this.font = new Font(elt.hasAttribute("font") ? elt.getAttribute("font") : "sansserif", this.parseFaceStyle(elt.getAttribute("face")), elt.hasAttribute("size") ? Integer.parseInt(elt.getAttribute("size")) : 12);
            this.color = elt.hasAttribute("color") ? ColorChoice.fromKey(elt.getAttribute("color")) : ColorChoice.BLACK;
            NodeList children = elt.getElementsByTagName("user-graphic-point");
            this.location = new UserGraphicPoint((Element)children.item(0));
            this.text = elt.getAttribute("text");
        }

        /**
         * Each optional attribute starts by closing the quote of the one before it, and the final
         * "> closes whichever came last. A plain face, 12-point sansserif and black are left out.
         */
        public void writeXml(PrintWriter writer) {
            writer.print("\t\t\t<user-note text=\"");
            XmlUtilities.printEscaped(writer, this.text);
            String name = this.font.getName();
            if (!name.equals("sansserif")) {
                writer.print("\" font=\"");
                writer.print(name);
            }
            if (this.font.getSize() != 12) {
                writer.print("\" size=\"");
                writer.print(this.font.getSize());
            }
            if (!this.font.isPlain()) {
                writer.print("\" face=\"");
                if (this.font.isBold()) {
                    if (this.font.isItalic()) {
                        writer.print("bold-italic");
                    } else {
                        writer.print("bold");
                    }
                } else {
                    writer.print("italic");
                }
            }
            if (this.color != ColorChoice.BLACK) {
                writer.print("\" color=\"");
                writer.print(this.color.key);
            }
            writer.print("\">\r\n");
            this.location.writeXml(writer);
            writer.print("\r\n");
            writer.print("\t\t\t</user-note>");
        }

        public void writeBinary(UserData.DataStream stream) throws Exception {
            stream.writeByte(160);
            stream.writeByte(this.font.getSize() - 1);
            stream.writeByte(this.encodeStyle(this.font, this.color));
            stream.writeSignedShortRounded(this.location.x);
            stream.writeSignedShortRounded(this.location.y);
            stream.writeByte(this.location.page);
            stream.writeString(this.text);
        }

        /**
         * Decodes bits 0x30 as the family (16 serif, 32 monospaced, anything else sansserif), 0x40
         * as bold and 0x80 as italic. The style sum matches java.awt.Font's PLAIN 0, BOLD 1 and
         * ITALIC 2, so bold italic gives 3.
         */
        private Font decodeFont(int descriptionEntry, int size) {
            String family;
            if ((descriptionEntry & 0x30) == 16) {
                family = "serif";
            } else if ((descriptionEntry & 0x30) == 32) {
                family = "monospaced";
            } else {
                family = "sansserif";
            }
            boolean bold = (descriptionEntry & 0x40) != 0;
            boolean italic = (descriptionEntry & 0x80) != 0;
            int style = bold ? 1 : 0;
            if (italic) {
                style += 2;
            }
            return new Font(family, style, size);
        }

        /**
         * Unknown and empty face names fall back to plain, 0.
         */
        private int parseFaceStyle(String face) {
            if (face.equals("plain")) {
                return 0;
            }
            if (face.equals("bold")) {
                return 1;
            }
            if (face.equals("italic")) {
                return 2;
            }
            if (face.equals("bold-italic")) {
                return 3;
            }
            return 0;
        }

        /**
         * Adds the colour index to the family and style bits that decodeFont reads: a bold serif
         * note in colour index 3 gives 3 + 16 + 64 = 83. Fonts other than serif and monospaced
         * encode as sansserif, and the colour index must stay below 16 to stay clear of the family
         * bits.
         */
        private int encodeStyle(Font font, ColorChoice color) {
            int code = 0;
            String name = font.getName();
            code += color.index;
            if (name.equals("serif")) {
                code += 16;
            } else if (name.equals("monospaced")) {
                code += 32;
            }
            if (font.isBold()) {
                code += 64;
            }
            if (font.isItalic()) {
                code += 128;
            }
            return code;
        }

        public String getName() {
            return this.text;
        }

        public void setName(String text) throws Exception {
            this.text = text;
        }

        public UserGraphicPoint getLocation() {
            return this.location;
        }

        public GraphicOrientation getOrientation() {
            return UserData.STANDARD;
        }

        /**
         * The orientation argument is ignored; notes always report STANDARD.
         */
        public void setLocation(UserGraphicPoint location, GraphicOrientation orientation) throws Exception {
            this.location = location;
        }

        public Font getFont() {
            return this.font;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public ColorChoice getColor() {
            return this.color;
        }

        public void setColor(ColorChoice color) {
            this.color = color;
        }

        public void copyFrom(NoteData other) {
            this.location = other.location;
            this.text = other.text;
            this.font = other.font;
            this.color = other.color;
        }

        public boolean isSupported() {
            return true;
        }

        /**
         * A note with null or empty text counts as empty.
         */
        public boolean isEmpty() {
            return this.text == null || this.text.equals("");
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            this.describe(buffer);
            return buffer.toString();
        }

        public void describe(StringBuffer buffer) {
            buffer.append("\"");
            buffer.append(this.text);
            buffer.append("\" : ");
            buffer.append(" location = (");
            buffer.append(this.location.x);
            buffer.append(", ");
            buffer.append(this.location.y);
            buffer.append(")");
            buffer.append(" on page ");
            buffer.append(this.location.page);
            buffer.append("; ");
            buffer.append(this.font);
            buffer.append("; ");
            buffer.append(this.color);
        }

        public boolean equals(Object o2) {
            if (!(o2 instanceof NoteData)) {
                return false;
            }
            NoteData other = (NoteData)o2;
            if (!this.text.equals(other.text)) {
                return false;
            }
            if (!this.location.equals(other.location)) {
                return false;
            }
            if (!this.font.equals(other.font)) {
                return false;
            }
            if (!this.color.equals(other.color)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int hash = this.text.hashCode();
            hash = 37 * (629 + hash) + this.location.hashCode();
            hash = 37 * (629 + hash) + this.font.hashCode();
            hash = 37 * (629 + hash) + this.color.hashCode();
            return hash;
        }
    }

    /**
     * Routing data for one connection: the destination it belongs to, offsets by index, a split
     * flag and optional source and destination split coordinates. The destination is either a
     * Parameter or an address and reference for another device's input; invalid marks entries
     * whose destination could not be resolved.
     */
    private class ConnectionData
    implements UserData.ConnectionSettings {
        private Parameter parameter = null;
        private InetAddress address = null;
        /**
         * -1 means no reference; getKey and getDestinationReference test for it.
         */
        private int reference = -1;
        /**
         * Maps an Integer index to a Double offset; values within half a unit of zero are not
         * stored (see setOffset).
         */
        private HashMap offsets = new HashMap();
        private boolean split = false;
        private double sourceX = 0.0;
        private double sourceY = 0.0;
        private double destX = 0.0;
        private double destY = 0.0;
        private boolean invalid = false;

        /**
         * Takes the target parameter when there is one. Otherwise the connection must be a
         * Connection.SourceConnection, whose address and reference identify the far end, and
         * anything else throws.
         */
        public ConnectionData(Connection destinationConnection) {
            this.parameter = destinationConnection.getTargetParameter();
            if (this.parameter == null) {
                if (!(destinationConnection instanceof Connection.SourceConnection)) {
                    throw new RuntimeException(new StringBuffer().append("UserData1000.ConnData constructor passed invalid connection ").append(destinationConnection).toString());
                }
                Connection.SourceConnection sc2 = (Connection.SourceConnection)destinationConnection;
                this.address = sc2.getAddress();
                this.reference = sc2.getRef();
            }
        }

        /**
         * Records both the parameter and its device address with the given reference, so getKey
         * uses the address form for this entry.
         */
        public ConnectionData(Parameter dest, int destReference) {
            assert (dest != null);
            this.parameter = dest;
            this.address = dest.device.getAddress().getInetAddress();
            this.reference = destReference;
        }

        /**
         * A null parameter is reported on standard error with a stack trace but still stored.
         */
        public ConnectionData(Parameter dest) {
            if (dest == null) {
                System.err.println("ConnData constructor passed a null parameter");
                Thread.dumpStack();
            }
            this.parameter = dest;
        }

        /**
         * An address record resolves its parameter through the partner device. An id record that
         * cannot be resolved keeps the id in reference and is marked invalid instead of throwing,
         * so loadFromDevice still keeps it. Offsets, the split flag and the split coordinates
         * follow in writeBinary's order.
         */
        public ConnectionData(UserData.DataStream stream) throws Exception {
            int code = stream.readByte();
            assert ((code & 224) == 96);
            if ((code & 1) != 0) {
                this.address = stream.readInetAddress();
                this.reference = stream.readByte();
                this.resolveParameter();
            } else {
                int id = stream.readUnsignedShort();
                this.parameter = UserData1000.this.getParameter(id);
                if (this.parameter == null) {
                    Toolbox.logFine(new StringBuffer().append("Warning: unable to find parameter (ConnData constructor marking as invalid)").append(id).append(" in ").append(UserData1000.this.getDevice()).toString());
                    this.reference = id;
                    this.invalid = true;
                }
            }
            int offsetCount = stream.readByte();
            for (int i = 0; i < offsetCount; ++i) {
                int index = stream.readByte();
                double offset = stream.readSignedShort();
                this.setOffset(index, offset);
            }
            this.split = (code & 8) != 0;
            if ((code & 2) != 0) {
                this.sourceX = stream.readSignedShort();
                this.sourceY = stream.readSignedShort();
            }
            if ((code & 4) != 0) {
                this.destX = stream.readSignedShort();
                this.destY = stream.readSignedShort();
            }
        }

        /**
         * Without an id attribute the destination is an ip-address and ref pair. With one,
         * device.mapParameterId translates the id from the file's version to this firmware's major
         * version, and an unknown parameter throws so readXml skips the entry. Optional split and
         * coordinate attributes default to false and 0.
         */
        public ConnectionData(Element elt, Device device, int version) throws Exception {
            if (!elt.hasAttribute("id")) {
                this.address = InetAddress.getByName(elt.getAttribute("ip-address"));
                this.reference = Integer.parseInt(elt.getAttribute("ref"));
                this.resolveParameter();
            } else {
                int id = Integer.parseInt(elt.getAttribute("id"));
                int fwType = device.getFirmware().getMajorVersion();
                id = device.mapParameterId(version, fwType, id);
                this.parameter = UserData1000.this.getParameter(id);
                if (this.parameter == null) {
                    throw new Exception(new StringBuffer().append("Warning: Unable to find parameter ").append(id).append(" in ").append(device).toString());
                }
            }
            if (elt.hasAttribute("split")) {
                this.split = elt.getAttribute("split").equals("true");
            }
            if (elt.hasAttribute("src-x")) {
                this.sourceX = Double.parseDouble(elt.getAttribute("src-x"));
            }
            if (elt.hasAttribute("src-y")) {
                this.sourceY = Double.parseDouble(elt.getAttribute("src-y"));
            }
            if (elt.hasAttribute("dst-x")) {
                this.destX = Double.parseDouble(elt.getAttribute("dst-x"));
            }
            if (elt.hasAttribute("dst-y")) {
                this.destY = Double.parseDouble(elt.getAttribute("dst-y"));
            }
            NodeList children = elt.getElementsByTagName("offset");
            int length = children.getLength();
            for (int i = 0; i < length; ++i) {
                Element child = (Element)children.item(i);
                Integer index = Integer.valueOf(child.getAttribute("index"));
                Double value = Double.valueOf(child.getAttribute("value"));
                this.offsets.put(index, value);
            }
        }

        /**
         * Invalid entries are left out. On-device destinations write their parameter id; others
         * write the address and reference, with "<unknown>" if the reference lookup throws.
         */
        public void writeXml(PrintWriter writer) {
            if (this.isInvalid()) {
                return;
            }
            if (this.isOnDevice()) {
                writer.print("\t\t\t<user-connection id=\"");
                writer.print(((Parameter)this.parameter).id);
            } else {
                writer.print("\t\t\t<user-connection ip-address=\"");
                writer.print(this.getDestinationAddress().getHostAddress());
                writer.print("\" ref=\"");
                try {
                    writer.print(this.getDestinationReference());
                }
                catch (Exception ex) {
                    writer.print("<unknown>");
                }
            }
            if (this.split) {
                writer.print("\" split=\"true");
            }
            if (this.sourceX != 0.0) {
                writer.print("\" src-x=\"");
                writer.print(this.sourceX);
            }
            if (this.sourceY != 0.0) {
                writer.print("\" src-y=\"");
                writer.print(this.sourceY);
            }
            if (this.destX != 0.0) {
                writer.print("\" dst-x=\"");
                writer.print(this.destX);
            }
            if (this.destY != 0.0) {
                writer.print("\" dst-y=\"");
                writer.print(this.destY);
            }
            writer.print("\">\r\n");
            Iterator iterator = this.offsets.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                writer.print("\t\t\t\t<offset index=\"");
                writer.print(entry.getKey());
                writer.print("\" value=\"");
                writer.print(entry.getValue());
                writer.print("\"/>\r\n");
            }
            writer.print("\t\t\t</user-connection>");
        }

        /**
         * Nothing is written when the destination is neither on this device nor addressable, which
         * leaves that entry out of the device image; getDestinationAddress marks the entry invalid
         * in that case. The code byte is written as 96 and its flags are ORed in afterwards.
         */
        public void writeBinary(UserData.DataStream stream) throws Exception {
            if (this.isOnDevice() || this.getDestinationAddress() != null) {
                int code = stream.position;
                stream.writeByte(96);
                if (this.isOnDevice()) {
                    stream.writeShort(((Parameter)this.parameter).id);
                } else {
                    stream.writeInetAddress(this.getDestinationAddress());
                    stream.writeByte(this.getDestinationReference());
                    stream.orByteAt(code, 1);
                }
                // The offset count and each index take one byte; each value is written as a
                // rounded signed short.
                stream.writeByte(this.offsets.size());
                for (Map.Entry entry : (Set<Map.Entry>)this.offsets.entrySet()) {
                    stream.writeByte((Integer)entry.getKey());
                    stream.writeSignedShortRounded((Double)entry.getValue());
                }
                if (this.split) {
                    stream.orByteAt(code, 8);
                }
                if (this.sourceX != 0.0 || this.sourceY != 0.0) {
                    stream.writeSignedShortRounded(this.sourceX);
                    stream.writeSignedShortRounded(this.sourceY);
                    stream.orByteAt(code, 2);
                }
                if (this.destX != 0.0 || this.destY != 0.0) {
                    stream.writeSignedShortRounded(this.destX);
                    stream.writeSignedShortRounded(this.destY);
                    stream.orByteAt(code, 4);
                }
            }
        }

        /**
         * True when the destination parameter belongs to this device, compared by identity.
         */
        private boolean isOnDevice() {
            return this.parameter != null && this.parameter.device == UserData1000.this.getDevice();
        }

        /**
         * True when the first source connection into the parameter starts at a parameter on this
         * device, false when there are no source connections, and true when no parameter is set.
         */
        private boolean isIncomingOnDevice() {
            if (this.parameter != null) {
                List connections = this.parameter.getSourceConnections();
                Parameter source = null;
                if (connections == null || connections.size() == 0) {
                    return false;
                }
                source = ((Connection)connections.get(0)).getSourceParameter();
                return source != null && source.device == UserData1000.this.getDevice();
            }
            return true;
        }

        /**
         * Looks up the partner device by address, asks its firmware for the input connection at
         * reference and, failing that, asks its getFbe() object for getSourceAt(reference); the
         * target parameter of whichever answers is kept. The parameter stays null when the device
         * or connection is unknown.
         */
        private void resolveParameter() {
            if (this.address != null) {
                Device partner = DeviceDirectory.getDevice(new DeviceAddress.AddressKey(this.address));
                if (partner != null) {
                    Firmware partnerFirmware = partner.getFirmware();
                    if (partnerFirmware != null) {
                        Connection.DestinationConnection incoming = partnerFirmware.getInputConnection(this.reference);
                        if (incoming != null) {
                            this.parameter = incoming.getTargetParameter();
                        }
                    }
                    if (this.parameter == null) {
                        FBE partnerBlockEngine = partner.getFbe();
                        if (partnerBlockEngine != null) {
                            Connection.DestinationConnection incoming = partnerBlockEngine.getSourceAt(this.reference);
                            if (incoming != null) {
                                this.parameter = incoming.getTargetParameter();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Tries the explicit address first and then the parameter's device address; with neither,
         * it logs, marks the entry invalid and returns null.
         */
        public InetAddress getDestinationAddress() {
            if (this.address != null) {
                return this.address;
            }
            if (this.parameter != null) {
                return this.parameter.device.getAddress().getInetAddress();
            }
            Toolbox.logFine(new StringBuffer().append(UserData1000.this.getDevice()).append(" ").append("UserData1000.ConnData.getDestinationAddress() has no destination parameter and no destination address").toString());
            this.invalid = true;
            return null;
        }

        /**
         * Tries the explicit reference first, then the reference of the parameter's first source
         * connection when that is a Connection.DestinationConnection. Each failure returns -1 and
         * marks the entry invalid.
         */
        public int getDestinationReference() {
            if (this.reference != -1) {
                return this.reference;
            }
            if (this.parameter != null) {
                List connections = this.parameter.getSourceConnections();
                if (connections == null || connections.size() < 1) {
                    Toolbox.logFine(new StringBuffer().append(UserData1000.this.getDevice()).append(" ").append("UserData1000.ConnData.getDestinationReference() ").append("was unable to find incoming connection to ").append(this.parameter).toString());
                    this.invalid = true;
                    return -1;
                }
                Object outgoing = connections.get(0);
                if (outgoing instanceof Connection.DestinationConnection) {
                    return ((Connection.DestinationConnection)outgoing).getRef();
                }
                this.invalid = true;
                return -1;
            }
            Toolbox.logFine(new StringBuffer().append(UserData1000.this.getDevice()).append(" ").append("UserData1000.ConnData.getDestinationReference() has no destination parameter and not destination reference").toString());
            this.invalid = true;
            return -1;
        }

        /**
         * Resolution is retried on each call while the parameter is null, so a partner device that
         * appears later can still be found.
         */
        public Parameter getParameter() {
            if (this.parameter == null) {
                this.resolveParameter();
            }
            return this.parameter;
        }

        /**
         * The address form is used only when both address and reference are set; otherwise the key
         * is built from the parameter, which may be null.
         */
        public UserData.ConnKey getKey() {
            if (this.address != null && this.reference != -1) {
                return new UserData.ConnKey(this.address, this.reference);
            }
            return new UserData.ConnKey(this.parameter);
        }

        public double getOffset(int key) {
            Double value = (Double)this.offsets.get(new Integer(key));
            if (value == null) {
                return 0.0;
            }
            return (double)value;
        }

        /**
         * Offsets between -0.5 and 0.5 are removed instead of stored, so setOffset(2, 0.3) leaves
         * getOffset(2) at 0.0 and can make isEmpty true.
         */
        public void setOffset(int key, double value) {
            if (value > -0.5 && value < 0.5) {
                this.offsets.remove(new Integer(key));
            } else {
                this.offsets.put(new Integer(key), new Double(value));
            }
        }

        public boolean isSplit() {
            return this.split;
        }

        public void setSplit(boolean split) {
            this.split = split;
        }

        public double getSourceX() {
            return this.sourceX;
        }

        public double getSourceY() {
            return this.sourceY;
        }

        public void setSource(double x, double y) {
            this.sourceX = x;
            this.sourceY = y;
        }

        public double getDestX() {
            return this.destX;
        }

        public double getDestY() {
            return this.destY;
        }

        public void setDestination(double x, double y) {
            this.destX = x;
            this.destY = y;
        }

        /**
         * Copies the routing only; the destination stays, because mergeData pairs entries by key.
         * Afterwards the offsets map is shared with copy.
         */
        public void copyFrom(ConnectionData copy) {
            this.offsets = copy.offsets;
            this.split = copy.split;
            this.sourceX = copy.sourceX;
            this.sourceY = copy.sourceY;
            this.destX = copy.destX;
            this.destY = copy.destY;
        }

        public void refresh() {
        }

        public boolean isValid() {
            return true;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            this.describe(buffer);
            return buffer.toString();
        }

        public void describe(StringBuffer buffer) {
            buffer.append("destination = ");
            if (this.parameter != null) {
                buffer.append(this.parameter);
            } else {
                if (this.address != null) {
                    String string = this.address.getHostAddress();
                    buffer.append(string);
                }
                buffer.append(" / ");
                buffer.append(this.reference);
            }
            buffer.append(" ");
            Iterator iterator = this.offsets.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                buffer.append("[");
                buffer.append(entry.getKey());
                buffer.append(": ");
                buffer.append(entry.getValue());
                buffer.append("], ");
            }
            if (this.isSplit()) {
                buffer.append(" src(");
                buffer.append(this.sourceX);
                buffer.append(", ");
                buffer.append(this.sourceY);
                buffer.append("), dst(");
                buffer.append(this.destX);
                buffer.append(", ");
                buffer.append(this.destY);
                buffer.append(")");
            }
        }

        /**
         * Empty means no offsets and no split flag; split coordinates are not considered.
         */
        public boolean isEmpty() {
            return this.offsets.isEmpty() && !this.isSplit();
        }

        /**
         * The destination is compared by parameter when this entry has one, else by address and
         * reference, else by reference alone; all routing fields must then match as well.
         */
        public boolean equals(Object o2) {
            if (!(o2 instanceof ConnectionData)) {
                return false;
            }
            ConnectionData other = (ConnectionData)o2;
            if (this.parameter != null) {
                if (!this.parameter.equals(other.parameter)) {
                    return false;
                }
            } else if (this.address != null) {
                if (!this.address.equals(other.address)) {
                    return false;
                }
                if (this.reference != other.reference) {
                    return false;
                }
            } else if (this.reference != other.reference) {
                return false;
            }
            if (!this.offsets.equals(other.offsets)) {
                return false;
            }
            if (this.split != other.split) {
                return false;
            }
            if (this.sourceX != other.sourceX) {
                return false;
            }
            if (this.sourceY != other.sourceY) {
                return false;
            }
            if (this.destX != other.destX) {
                return false;
            }
            if (this.destY != other.destY) {
                return false;
            }
            return true;
        }

        /**
         * Follows the same three destination cases as equals, so equal entries hash alike.
         */
        public int hashCode() {
            int hash;
            if (this.parameter != null) {
                hash = this.parameter.hashCode();
            } else if (this.address != null) {
                hash = 37 * 17 + this.address.hashCode();
                hash = 37 * hash + this.reference;
            } else {
                hash = this.reference;
            }
            hash = 37 * (629 + hash) + this.offsets.hashCode();
            hash = 37 * (629 + hash) + (this.split ? 1 : 0);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.sourceX) ^ Double.doubleToLongBits(this.sourceX) >>> 32);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.sourceY) ^ Double.doubleToLongBits(this.sourceY) >>> 32);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.destX) ^ Double.doubleToLongBits(this.destX) >>> 32);
            hash = 37 * (629 + hash) + (int)(Double.doubleToLongBits(this.destY) ^ Double.doubleToLongBits(this.destY) >>> 32);
            return hash;
        }

        public void setInvalid(boolean invalid) {
            this.invalid = invalid;
        }

        public boolean isInvalid() {
            return this.invalid;
        }
    }

    /**
     * User data for one parameter: location and orientation, a display name, scaling (scaler,
     * units and format) and an enumeration map from Double values to texts. The setters route
     * through the enclosing setName, setScaling and setLocation, which do the map upkeep, device
     * write and events.
     */
    private class ParameterData
    implements UserData.FormatHolder {
        public final Parameter parameter;
        public UserGraphicPoint location = null;
        public GraphicOrientation orientation = UserData.STANDARD;
        public String name = null;
        public String units = null;
        public double scaler = Double.NaN;
        public DecimalFormat format = null;
        public Map enumerations = null;

        public ParameterData(Parameter parameter, UserGraphicPoint location, GraphicOrientation orientation, String name, String units, double scaler, DecimalFormat format, Map enumerations) {
            this.parameter = parameter;
            this.location = location;
            this.orientation = orientation;
            this.name = name;
            this.units = units;
            this.scaler = scaler;
            this.format = format;
            this.enumerations = enumerations;
        }

        /**
         * Layout after code byte 64: the parameter id as a short; flag 1 adds x and y, with flag 2
         * a page byte; flag 8 the name; flag 16 the scaler as a float, the units and the format
         * pattern; flag 4 an extras byte whose bit 1 adds an orientation byte and bit 2 a count
         * byte and that many int key and string pairs. A null pattern leaves the format null.
         */
        public ParameterData(UserData.DataStream stream) throws Exception {
            int code = stream.readByte();
            assert ((code & 224) == 64);
            int id = stream.readUnsignedShort();
            this.parameter = UserData1000.this.getParameter(id);
            if ((code & 1) != 0) {
                double x = stream.readSignedShort();
                double y = stream.readSignedShort();
                int page = 0;
                if ((code & 2) != 0) {
                    page = stream.readByte();
                }
                this.location = new UserGraphicPoint(x, y, page);
            }
            if ((code & 8) != 0) {
                this.name = stream.readString();
            }
            if ((code & 0x10) != 0) {
                this.scaler = stream.readFloat();
                this.units = stream.readString();
                String pattern = stream.readString();
                this.format = pattern == null ? null : new DecimalFormat(pattern);
            }
            if ((code & 4) != 0) {
                int extras = stream.readByte();
                if ((extras & 1) != 0) {
                    this.orientation = UserData.GraphicOrientation.fromCode(stream.readByte());
                }
                if ((extras & 2) != 0) {
                    this.enumerations = new HashMap();
                    int count = stream.readByte();
                    for (int i = 0; i < count; ++i) {
                        int key = stream.readInt();
                        String value = stream.readString();
                        this.enumerations.put(new Double(key), value);
                    }
                }
            }
            // checked after the whole record is read, so that the next record starts in place
            if (this.parameter == null) {
                throw new Exception(new StringBuffer().append("Warning: unable to find parameter ").append(id).append(" in ").append(UserData1000.this.getDevice()).toString());
            }
        }

        /**
         * The id is translated from the file's version to this firmware's major version before
         * lookup, and an unknown parameter throws so readXml skips the entry. Orientation defaults
         * to STANDARD, and the scaler stays NaN without a scaler attribute.
         */
        public ParameterData(Element elt, Device device, int version) throws Exception {
            int localId = Integer.parseInt(elt.getAttribute("id"));
            int fwType = device.getFirmware().getMajorVersion();
            localId = device.mapParameterId(version, fwType, localId);
            this.parameter = UserData1000.this.getParameter(localId);
            if (this.parameter == null) {
                throw new Exception(new StringBuffer().append("Warning: Unable to find parameter ").append(localId).append(" in ").append(UserData1000.this.getDevice()).toString());
            }
            NodeList children = elt.getElementsByTagName("user-graphic-point");
            if (children.getLength() != 0) {
                this.location = new UserGraphicPoint((Element)children.item(0));
            }
            this.orientation = elt.hasAttribute("orientation") ? UserData.GraphicOrientation.fromName(elt.getAttribute("orientation")) : UserData.STANDARD;
            if (elt.hasAttribute("name")) {
                this.name = elt.getAttribute("name");
            }
            if (elt.hasAttribute("units")) {
                this.units = elt.getAttribute("units");
            }
            if (elt.hasAttribute("scaler")) {
                this.scaler = Double.parseDouble(elt.getAttribute("scaler"));
            }
            if (elt.hasAttribute("format")) {
                this.format = new DecimalFormat(elt.getAttribute("format"));
            }
            children = elt.getElementsByTagName("user-enumeration");
            int enumCount = children.getLength();
            if (enumCount > 0) {
                this.enumerations = new HashMap();
                for (int i = 0; i < enumCount; ++i) {
                    Element child = (Element)children.item(i);
                    double value = Double.parseDouble(child.getAttribute("value"));
                    String string = child.getAttribute("string");
                    this.enumerations.put(new Double(value), string);
                }
            }
        }

        public Parameter getParameter() {
            return this.parameter;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Goes through the enclosing setName, which updates the map entry, writes and fires
         * events; passing "" clears the name.
         */
        public void setName(String name) throws Exception {
            UserData1000.this.setName(this.parameter, name);
        }

        public String getUnits() {
            return this.units;
        }

        /**
         * Each scaling setter passes the two unchanged values back with the new one, because
         * setScaling replaces all three together.
         */
        public void setUnits(String units) throws Exception {
            UserData1000.this.setScaling(this.parameter, units, this.scaler, this.format);
        }

        public double getScaler() {
            return this.scaler;
        }

        public void setScaler(double scaler) throws Exception {
            UserData1000.this.setScaling(this.parameter, this.units, scaler, this.format);
        }

        public DecimalFormat getFormat() {
            return this.format;
        }

        public void setFormat(DecimalFormat format) throws Exception {
            UserData1000.this.setScaling(this.parameter, this.units, this.scaler, format);
        }

        public UserGraphicPoint getLocation() {
            return this.location;
        }

        public GraphicOrientation getOrientation() {
            return this.orientation;
        }

        /**
         * Routes to the enclosing setLocation, which fires event 8 but does not write the device.
         */
        public void setLocation(UserGraphicPoint location, GraphicOrientation orientation) throws Exception {
            UserData1000.this.setLocation(this.parameter, location, orientation);
        }

        private void clearLocation() {
            this.location = null;
            this.orientation = UserData.STANDARD;
        }

        /**
         * Chains quotes the same way as the note writer, each optional attribute closing the
         * previous one. The orientation is written in its string form and enumerations as child
         * elements.
         */
        public void writeXml(PrintWriter writer) {
            writer.print("\t\t\t<user-parameter id=\"");
            writer.print(this.parameter.id);
            if (this.name != null) {
                writer.print("\" name=\"");
                XmlUtilities.printEscaped(writer, this.name);
            }
            if (this.orientation != null && this.orientation != UserData.STANDARD) {
                writer.print("\" orientation=\"");
                writer.print(this.orientation);
            }
            if (!Double.isNaN(this.scaler)) {
                writer.print("\" scaler=\"");
                writer.print(this.scaler);
            }
            if (this.units != null) {
                writer.print("\" units=\"");
                XmlUtilities.printEscaped(writer, this.units);
            }
            if (this.format != null) {
                writer.print("\" format=\"");
                writer.print(this.format.toPattern());
            }
            writer.print("\">\r\n");
            if (this.location != null) {
                this.location.writeXml(writer);
                writer.print("\r\n");
            }
            if (this.enumerations != null && !this.enumerations.isEmpty()) {
                for (Map.Entry entry : (Set<Map.Entry>)this.enumerations.entrySet()) {
                    writer.print("\t\t\t\t<user-enumeration value=\"");
                    writer.print(entry.getKey());
                    writer.print("\" string=\"");
                    XmlUtilities.printEscaped(writer, (String)entry.getValue());
                    writer.print("\"/>\r\n");
                }
            }
            writer.print("\t\t\t</user-parameter>");
        }

        /**
         * The code byte is written as 64 and its flags ORed in afterwards: a parameter on page 2
         * with a name gives 64 | 1 | 2 | 8 = 75. The scaler is narrowed to float, and units and
         * format are written only together with it.
         */
        public void writeBinary(UserData.DataStream stream) throws Exception {
            int extraCode = stream.position;
            stream.writeByte(64);
            stream.writeShort(this.parameter.id);
            if (this.location != null) {
                stream.writeSignedShortRounded(this.location.x);
                stream.writeSignedShortRounded(this.location.y);
                stream.orByteAt(extraCode, 1);
                if (this.location.page != 0) {
                    stream.writeByte(this.location.page);
                    stream.orByteAt(extraCode, 2);
                }
            }
            if (this.name != null) {
                stream.writeString(this.name);
                stream.orByteAt(extraCode, 8);
            }
            if (!Double.isNaN(this.scaler)) {
                stream.writeFloat((float)this.scaler);
                stream.writeString(this.units);
                stream.writeString(this.format == null ? null : this.format.toPattern()); // no format: the parameter's own
                stream.orByteAt(extraCode, 16);
            }
            boolean orientationDefined = false;
            boolean enumerationsDefined = false;
            if (this.orientation != null && this.orientation != UserData.STANDARD) {
                orientationDefined = true;
            }
            if (this.enumerations != null && !this.enumerations.isEmpty()) {
                enumerationsDefined = true;
            }
            // The extras byte starts as 0 and gets bit 1 or bit 2 ORed in as the orientation or
            // the enumeration list is appended.
            if (orientationDefined || enumerationsDefined) {
                stream.orByteAt(extraCode, 4);
                int extras = stream.position;
                stream.writeByte(0);
                if (orientationDefined) {
                    stream.writeByte(this.orientation.code);
                    stream.orByteAt(extras, 1);
                }
                if (enumerationsDefined) {
                    int numEnumerations = this.enumerations.size();
                    // The count takes one byte, so a map of more than 255 entries cannot be
                    // encoded and the whole encoding stops.
                    if (numEnumerations > 255) {
                        throw new RuntimeException(new StringBuffer().append("too many user enumerations for ").append(this.parameter).toString());
                    }
                    stream.writeByte(numEnumerations);
                    Iterator iterator = this.enumerations.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        // Keys are truncated to int, so 2.7 is stored as 2.
                        stream.writeInt(((Double)entry.getKey()).intValue());
                        stream.writeString((String)entry.getValue());
                    }
                    stream.orByteAt(extras, 2);
                }
            }
        }

        /**
         * Updates fields in place. A name change fires event 22 on the parameter and
         * PanelRegistry, any scaling change fires 30 and an enumeration change fires 37; location
         * and orientation change without an event. Two NaN scalers count as unchanged.
         */
        public void copyFrom(ParameterData copy) {
            assert (this.parameter.equals(copy.parameter));
            if (!(this.location == null ? copy.location == null : this.location.equals(copy.location))) {
                this.location = copy.location;
            }
            this.orientation = copy.orientation;
            if (!(this.name == null ? copy.name == null : this.name.equals(copy.name))) {
                this.name = copy.name;
                DEvent event1 = new DEvent(this, 22);
                this.parameter.fireEvent(event1);
                PanelRegistry.postEvent(event1);
            }
            if ((Double.isNaN(this.scaler) ? !Double.isNaN(copy.scaler) : this.scaler != copy.scaler) || !(this.units == null ? copy.units == null : this.units.equals(copy.units)) || !(this.format == null ? copy.format == null : this.format.equals(copy.format))) {
                this.scaler = copy.scaler;
                this.units = copy.units;
                this.format = copy.format;
                this.parameter.fireEvent(new DEvent(this.parameter, 30));
            }
            if (!(this.enumerations == null ? copy.enumerations == null : this.enumerations.equals(copy.enumerations))) {
                this.enumerations = copy.enumerations;
                this.parameter.fireEvent(new DEvent(this.parameter, 37));
            }
        }

        /**
         * Used for entries new to mergeData: fires the name, scaling and enumeration events only
         * for the groups that are set.
         */
        public void notifyChanged() {
            if (this.name != null) {
                this.fireEvent(22);
            }
            if (!Double.isNaN(this.scaler)) {
                this.parameter.fireEvent(new DEvent(this.parameter, 30));
            }
            if (this.enumerations != null) {
                this.parameter.fireEvent(new DEvent(this.parameter, 37));
            }
        }

        /**
         * The event's source is this ParameterData, not the parameter it is fired on.
         */
        public void fireEvent(int id) {
            DEvent event = new DEvent(this, id);
            this.parameter.fireEvent(event);
            PanelRegistry.postEvent(event);
        }

        public boolean hasLocation() {
            return this.location != null;
        }

        public void describe(StringBuffer buffer) {
            buffer.append(this.parameter.getFullName());
            buffer.append(" : ");
            if (this.location != null) {
                buffer.append(" location = (");
                buffer.append(this.location.x);
                buffer.append(", ");
                buffer.append(this.location.y);
                buffer.append(")");
                if (this.location.page != 0) {
                    buffer.append(" on page ");
                    buffer.append(this.location.page);
                }
                if (this.orientation != null && this.orientation != UserData.STANDARD) {
                    buffer.append(" ");
                    buffer.append(this.orientation);
                }
            }
            if (this.name != null) {
                buffer.append(" name = ");
                buffer.append(this.name);
            }
            if (!Double.isNaN(this.scaler)) {
                buffer.append(" scaler = ");
                buffer.append(this.scaler);
                buffer.append(" units = ");
                buffer.append(this.units);
                buffer.append(" format = ");
                buffer.append(this.format == null ? null : this.format.toPattern());
            }
            if (this.enumerations != null && !this.enumerations.isEmpty()) {
                for (Map.Entry entry : (Set<Map.Entry>)this.enumerations.entrySet()) {
                    buffer.append(" user enumeration: ");
                    buffer.append(entry.getKey());
                    buffer.append(" = ");
                    buffer.append(entry.getValue());
                }
            }
        }

        /**
         * Orientation, units and format alone do not keep an entry, so units without a scaler
         * count as empty.
         */
        public boolean isEmpty() {
            return this.location == null && this.name == null && Double.isNaN(this.scaler) && (this.enumerations == null || this.enumerations.isEmpty());
        }

        /**
         * NaN scalers are treated as equal to each other, unlike with ==, and hashCode skips a NaN
         * scaler to stay consistent with that.
         */
        public boolean equals(Object o2) {
            if (!(o2 instanceof ParameterData)) {
                return false;
            }
            ParameterData other = (ParameterData)o2;
            if (!this.parameter.equals(other.parameter)) {
                return false;
            }
            if (!(this.location == null ? other.location == null : this.location.equals(other.location))) {
                return false;
            }
            if (!(this.orientation == null ? other.orientation == null : this.orientation.equals(other.orientation))) {
                return false;
            }
            if (!(this.name == null ? other.name == null : this.name.equals(other.name))) {
                return false;
            }
            if (Double.isNaN(this.scaler) ? !Double.isNaN(other.scaler) : this.scaler != other.scaler) {
                return false;
            }
            if (!(this.units == null ? other.units == null : this.units.equals(other.units))) {
                return false;
            }
            if (!(this.format == null ? other.format == null : this.format.equals(other.format))) {
                return false;
            }
            if (!(this.enumerations == null ? other.enumerations == null : this.enumerations.equals(other.enumerations))) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int hash = this.parameter.hashCode();
            if (this.location != null) {
                hash = 37 * (629 + hash) + this.location.hashCode();
            }
            if (this.orientation != null) {
                hash = 37 * (629 + hash) + this.orientation.hashCode();
            }
            if (this.name != null) {
                hash = 37 * (629 + hash) + this.name.hashCode();
            }
            if (!Double.isNaN(this.scaler)) {
                hash = 37 * (629 + hash) + new Double(this.scaler).hashCode();
            }
            if (this.units != null) {
                hash = 37 * (629 + hash) + this.units.hashCode();
            }
            if (this.format != null) {
                hash = 37 * (629 + hash) + this.format.hashCode();
            }
            if (this.enumerations != null) {
                hash = 37 * (629 + hash) + this.enumerations.hashCode();
            }
            return hash;
        }
    }

    /**
     * User data for one function block: location, orientation and name. The setters go through the
     * enclosing methods, and equality covers the block and all three fields.
     */
    private class FunctionBlockData
    implements UserData.FunctionBlockHolder {
        private final FunctionBlock functionBlock;
        private UserGraphicPoint location = null;
        private GraphicOrientation orientation = UserData.STANDARD;
        private String name = null;

        public FunctionBlockData(FunctionBlock fb, UserGraphicPoint location, GraphicOrientation orientation, String name) {
            this.functionBlock = fb;
            this.location = location;
            this.orientation = orientation;
            this.name = name;
        }

        /**
         * Layout after code byte 32: the block id as a short; flag 1 adds x and y, and only then
         * can flag 2 add a page byte and flag 4 an orientation byte; flag 8 adds the name.
         */
        public FunctionBlockData(UserData.DataStream stream) throws Exception {
            int code = stream.readByte();
            assert ((code & 224) == 32);
            int id = stream.readUnsignedShort();
            this.functionBlock = this.findFunctionBlock(id);
            if ((code & 1) != 0) {
                double x = stream.readSignedShort();
                double y = stream.readSignedShort();
                int page = 0;
                if ((code & 2) != 0) {
                    page = stream.readByte();
                }
                this.location = new UserGraphicPoint(x, y, page);
                if ((code & 4) != 0) {
                    this.orientation = UserData.GraphicOrientation.fromCode(stream.readByte());
                }
            }
            if ((code & 8) != 0) {
                this.name = stream.readString();
            }
            // checked after the whole record is read, so that the next record starts in place
            if (this.functionBlock == null) {
                throw new Exception(new StringBuffer().append("Warning: unable to find fb at ").append(id).append(" in ").append(UserData1000.this.getDevice()).toString());
            }
        }

        /**
         * The block is found by its address attribute, and an unknown one throws so readXml skips
         * the entry; the location comes from the first user-graphic-point child.
         */
        public FunctionBlockData(Element elt) throws Exception {
            int id = Integer.parseInt(elt.getAttribute("address"));
            this.functionBlock = this.findFunctionBlock(id);
            if (this.functionBlock == null) {
                throw new Exception(new StringBuffer().append("Warning: Unable to find fb at ").append(id).toString());
            }
            NodeList children = elt.getElementsByTagName("user-graphic-point");
            if (children.getLength() != 0) {
                this.location = new UserGraphicPoint((Element)children.item(0));
            }
            this.orientation = elt.hasAttribute("orientation") ? UserData.GraphicOrientation.fromName(elt.getAttribute("orientation")) : UserData.STANDARD;
            if (elt.hasAttribute("name")) {
                this.name = elt.getAttribute("name");
            }
        }

        /**
         * Ids below 4096 are searched one by one among the device's function blocks, as for id 12;
         * higher ids such as 5000 go to the firmware's getBlockInfo() object and give null when it
         * is absent.
         */
        private FunctionBlock findFunctionBlock(int id) {
            if (id < 4096) {
                DeviceFunctionBlock[] deviceBlocks = UserData1000.this.getDevice().getFunctionBlocks();
                for (int i = 0; i < deviceBlocks.length; ++i) {
                    if (deviceBlocks[i].getBlockId() == id) {
                        return deviceBlocks[i];
                    }
                }
                return null;
            }
            FBE info = UserData1000.this.firmware.getBlockInfo();
            if (info == null) {
                return null;
            }
            return info.getBlockAt(id);
        }

        public FunctionBlock getFunctionBlock() {
            return this.functionBlock;
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) throws Exception {
            UserData1000.this.setFunctionBlockName(this.functionBlock, name);
        }

        public UserGraphicPoint getLocation() {
            return this.location;
        }

        public GraphicOrientation getOrientation() {
            return this.orientation;
        }

        public void setLocation(UserGraphicPoint location, GraphicOrientation orientation) throws Exception {
            UserData1000.this.setFunctionBlockLocation(this.functionBlock, location, orientation);
        }

        private void clearLocation() {
            this.location = null;
            this.orientation = UserData.STANDARD;
        }

        public void fireNameChanged() {
            this.functionBlock.fireEvent(new DEvent(this, 19));
        }

        public void refreshName() {
            if (this.name != null) {
                this.fireNameChanged();
            }
        }

        public boolean hasLocation() {
            return this.location != null;
        }

        public void writeXml(PrintWriter writer) {
            writer.print("\t\t\t<user-fb address=\"");
            writer.print(this.functionBlock.getBlockId());
            if (this.name != null) {
                writer.print("\" name=\"");
                XmlUtilities.printEscaped(writer, this.name);
            }
            if (this.orientation != null && this.orientation != UserData.STANDARD) {
                writer.print("\" orientation=\"");
                writer.print(this.orientation);
            }
            if (this.location == null) {
                writer.print("\"/>");
            } else {
                writer.print("\">\r\n");
                this.location.writeXml(writer);
                writer.print("\r\n");
                writer.print("\t\t\t</user-fb>");
            }
        }

        /**
         * The code byte is written as 32 and its flags ORed in later. The orientation is stored
         * only alongside a location, matching the reader.
         */
        public void writeBinary(UserData.DataStream stream) throws Exception {
            int code = stream.position;
            stream.writeByte(32);
            stream.writeShort(this.functionBlock.getBlockId());
            if (this.location != null) {
                stream.writeSignedShortRounded(this.location.x);
                stream.writeSignedShortRounded(this.location.y);
                stream.orByteAt(code, 1);
                if (this.location.page != 0) {
                    stream.writeByte(this.location.page);
                    stream.orByteAt(code, 2);
                }
                if (this.orientation != null && this.orientation != UserData.STANDARD) {
                    stream.writeByte(this.orientation.code);
                    stream.orByteAt(code, 4);
                }
            }
            if (this.name != null) {
                stream.writeString(this.name);
                stream.orByteAt(code, 8);
            }
        }

        /**
         * Updates in place; only a name change fires event 19 on the block, while location and
         * orientation change without an event.
         */
        public void copyFrom(FunctionBlockData copy) {
            assert (this.functionBlock.equals(copy.functionBlock));
            if (!(this.location == null ? copy.location == null : this.location.equals(copy.location))) {
                this.location = copy.location;
            }
            this.orientation = copy.orientation;
            if (!(this.name == null ? copy.name == null : this.name.equals(copy.name))) {
                this.name = copy.name;
                this.functionBlock.fireEvent(new DEvent(this, 19));
            }
        }

        /**
         * Orientation alone does not keep an entry.
         */
        public boolean isEmpty() {
            return this.location == null && this.name == null;
        }

        public void describe(StringBuffer buffer) {
            buffer.append(this.functionBlock.getIdentifierString());
            buffer.append(" : ");
            if (this.location != null) {
                buffer.append(" location = (");
                buffer.append(this.location.x);
                buffer.append(", ");
                buffer.append(this.location.y);
                buffer.append(")");
                if (this.location.page != 0) {
                    buffer.append(" on page ");
                    buffer.append(this.location.page);
                }
                if (this.orientation != null && this.orientation != UserData.STANDARD) {
                    buffer.append(" ");
                    buffer.append(this.orientation);
                }
            }
            if (this.name != null) {
                buffer.append(" name = ");
                buffer.append(this.name);
            }
        }

        public boolean equals(Object o2) {
            if (!(o2 instanceof FunctionBlockData)) {
                return false;
            }
            FunctionBlockData other = (FunctionBlockData)o2;
            if (!this.functionBlock.equals(other.functionBlock)) {
                return false;
            }
            if (!(this.location == null ? other.location == null : this.location.equals(other.location))) {
                return false;
            }
            if (!(this.orientation == null ? other.orientation == null : this.orientation.equals(other.orientation))) {
                return false;
            }
            if (!(this.name == null ? other.name == null : this.name.equals(other.name))) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            int hash = this.functionBlock.hashCode();
            if (this.location != null) {
                hash = 37 * (629 + hash) + this.location.hashCode();
            }
            if (this.orientation != null) {
                hash = 37 * (629 + hash) + this.orientation.hashCode();
            }
            if (this.name != null) {
                hash = 37 * (629 + hash) + this.name.hashCode();
            }
            return hash;
        }
    }
}
