/*
 * Models one drive type on the bus and decides which concrete device object represents a unit
 * found at an address. The static create method probes the unit by reading parameter 67 and then
 * the software version, and picks a fallback, modern or unidentified subclass; phantom devices are
 * built directly through createPhantom. The constructors that load a parameter index and firmware
 * call initialize afterwards, and initialize creates a ValueMonitor that looks up its mode
 * parameter and loads per-parameter masks. Those masks then decide which parameters are visible
 * and which values are allowed in the current mode. Writes to parameter ids above 255, and import
 * commits, are followed by a write of 0 to the reset command parameter 2320.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.FrameManager;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * Abstract with a private constructor, so only the nested subclasses below can extend it.
 */
public abstract class DeviceYaskawaF7 extends Device {
    public static final double MAX_VALUE_A = 192.0;
    public static final double MIN_VALUE_A = 0.0;
    public static final double MAX_VALUE_B = 50.0;
    public static final double MAX_VALUE_C = 32767.0;
    public static final int PARAM_CONTROL_MODE = 67;
    public static final int PARAM_MOTOR_SETUP = 258;
    public static final int PARAM_SPEED_REF = 773;
    public static final int PARAM_MODEL_CODE = 1288;
    public static final int PARAM_SOFTWARE_VERSION = 77;
    public static final int ONE = 1;
    public static final int PARAM_INIT_CMD = 2304;
    public static final int PARAM_RESET_CMD = 2320;
    public static final int MAX_BYTE = 255;
    /**
     * Returned by getHiddenParameterIds; the fallback subclass returns null instead.
     */
    private static final int[] CAPABILITY_PARAM_IDS = new int[]{73, 74, PARAM_MOTOR_SETUP};
    private static final int[] AVAILABLE_PARAM_IDS = new int[]{1288, 547, 258, 521, 548, 770, 793, 1282, 1293};
    /**
     * Looked up by id in modelForCode. The ids skip 18 to 31, so the array index is not the model
     * code and lookup must search.
     */
    private static final Model[] MODELS = new Model[]{new DeviceDefinition(0, "20P4"), new DeviceDefinition(1, "20P7"), new DeviceDefinition(2, "21P5"), new DeviceDefinition(3, "22P2"), new DeviceDefinition(4, "23P7"), new DeviceDefinition(5, "25P5"), new DeviceDefinition(6, "27P5"), new DeviceDefinition(7, "2011"), new DeviceDefinition(8, "2015"), new DeviceDefinition(9, "2018"), new DeviceDefinition(10, "2022"), new DeviceDefinition(11, "2030"), new DeviceDefinition(12, "2037"), new DeviceDefinition(13, "2045"), new DeviceDefinition(14, "2055"), new DeviceDefinition(15, "2075"), new DeviceDefinition(16, "2090"), new DeviceDefinition(17, "2110"), new DeviceDefinition(32, "40P4"), new DeviceDefinition(33, "40P7"), new DeviceDefinition(34, "41P5"), new DeviceDefinition(35, "42P2"), new DeviceDefinition(36, "43P7"), new DeviceDefinition(37, "44P0"), new DeviceDefinition(38, "45P5"), new DeviceDefinition(39, "47P5"), new DeviceDefinition(40, "4011"), new DeviceDefinition(41, "4015"), new DeviceDefinition(42, "4018"), new DeviceDefinition(43, "4022"), new DeviceDefinition(44, "4030"), new DeviceDefinition(45, "4037"), new DeviceDefinition(46, "4045"), new DeviceDefinition(47, "4055"), new DeviceDefinition(48, "4075"), new DeviceDefinition(49, "4090"), new DeviceDefinition(50, "4110"), new DeviceDefinition(51, "4132"), new DeviceDefinition(52, "4160"), new DeviceDefinition(53, "4185"), new DeviceDefinition(54, "4220"), new DeviceDefinition(55, "4300")};
    /**
     * Used as the loading version by the fallback device, and returned by
     * getSoftwareVersionForValue for every input.
     */
    public static final SoftwareVersion DEFAULT_SOFTWARE_VERSION = new SoftwareVersion(3020, "3020");
    public static final SoftwareVersion[] PHANTOM_SOFTWARE_VERSIONS = new SoftwareVersion[]{DEFAULT_SOFTWARE_VERSION};
    private boolean initialized = false;
    private static final String DATA_FILE_PATH = "com/evlalix/dw1/tools/data/type08.txt";
    private static final String FALLBACK_DATA_FILE_PATH = "com/evlalix/dw1/tools/data/type08fb.txt";
    /**
     * Set in the static block at the end of the class to Parameter.DISPLAY_ORDER, and passed to
     * every parameter index load so parameters share one ordering.
     */
    private static final Comparator PARAMETER_COMPARATOR;
    private static final String OPERATOR_DRAWING_PATH = "type08/operator.dvg";
    private static final String OPERATOR_DRAWING_PATH_ALT = "type08/operator.dvg";
    private static final String ENGINEER_DRAWING_PATH = "type08/engineer.dvg";
    private static final String ENGINEER_DRAWING_PATH_ALT = "type08/engineer.dvg";
    private static final String[] IMAGE_PATHS = new String[]{"type08/yF7-1.jpg"};
    private static final String[] ANIMATION_PATHS = new String[]{"type08/yF7-1.gif"};
    private static final String[] PHANTOM_IMAGE_PATHS = new String[]{"type08/yF7-1-phantom.jpg"};
    private static final String UNKNOWN_IMAGE_PATH = "type08/yF7-unknown.jpg";
    private static final String GRAPHICS_SYSTEM_PATH = "type08/default-graphics.dw-system";
    public static final String AVAILABILITY_FILE_PATH = "com/evlalix/dw1/tools/data/type08avail.txt";
    /**
     * Lazily built pictures; drawing serves regular instances and phantomDrawing serves phantoms.
     */
    protected DItem drawing = null;
    protected DItem phantomDrawing = null;
    /**
     * Static, so one picture is shared by every fallback and unidentified instance.
     */
    private static DItem unknownDrawing = null;
    protected Icon icon = null;
    private Model model;
    private SoftwareVersion softwareVersion;
    /**
     * Stays null until initialize runs; while null, isVisible and isValueAllowed accept
     * everything.
     */
    private ValueMonitor monitor = null;
    /**
     * Each row is {source id, target id} of a fixed internal connection, read by
     * addInternalConnections, getConnectionsTo and getConnectionsFrom.
     */
    private static final int[][] CONNECTION_PAIRS = new int[][]{{3000, 3100}, {3001, 3101}, {3002, 3102}, {3003, 3103}, {3004, 3104}, {3005, 3105}, {3006, 3106}, {3007, 3107}, {3009, 3109}};
    /**
     * Parameters probed one by one by ValueMonitor.initAll.
     */
    public static final int[] MONITORED_PARAM_IDS = new int[]{384, 385, 386, 387, 388, 390, 401, 421, 432, 547, 548, 668, 770, 897, 898, 899, 911, 912, 913, 915, 921, 922, 923, 924, 925, 926, 927, 928, 929, 930, 932, 1024, 1025, 1026, 1027, 1028, 1029, 1035, 1036, 1037, 1038, 1039, 1044, 1047, 1048, 1053, 1056, 1059, 1060, 1068, 1073, 1152, 1154, 1155, 1157, 1167, 1170, 1171, 1185, 1188, 1199, 1203, 1280, 1281};
    /**
     * Each BIT constant is 1 shifted left by the matching LEVEL value; ParameterMask.isBitSet
     * tests the same bits with literals.
     */
    protected static final int BIT_VF = 1;
    protected static final int BIT_VFPG = 2;
    protected static final int BIT_OLV = 4;
    protected static final int BIT_FV = 8;
    protected static final int LEVEL_VF = 0;
    protected static final int LEVEL_VFPG = 1;
    protected static final int LEVEL_OLV = 2;
    protected static final int LEVEL_FV = 3;
    /**
     * Filled lazily by getFunctionBlocks; stays null while loading throws, so later calls retry.
     */
    private DeviceFunctionBlock[] blocks = null;

    public static Model[] getModels() {
        return MODELS;
    }

    /**
     * The type argument is ignored; phantoms get only the default version.
     */
    public static SoftwareVersion[] getSoftwareVersionsForPhantoms(int type) {
        return PHANTOM_SOFTWARE_VERSIONS;
    }

    /**
     * Same id as PARAM_SOFTWARE_VERSION.
     */
    public static int getSoftwareVersionParameterId() {
        return 77;
    }

    public static SoftwareVersion getSoftwareVersionForValue(double value) {
        return DEFAULT_SOFTWARE_VERSION;
    }

    /**
     * Probes the unit. If reading parameter 67 throws, a FallbackDevice is returned. Otherwise the
     * software version decides: 3020 gives a ModernDevice with the model read through the same
     * factory, and 2999 gives an UnidentifiedDevice. An exception while reading the version or the
     * model propagates to the caller.
     */
    public static DeviceYaskawaF7 create(Factory factory) throws Exception {
        if (!hasParameter67(factory)) {
            return new FallbackDevice(factory);
        } else {
            // The double reading is truncated toward zero, so 3020.9 becomes 3020.
            int version = (int) factory.readValue(PARAM_SOFTWARE_VERSION, Parameter.TRANSFER_DOUBLE);
            if (version >= 3000) {
                return new ModernDevice(factory.getAddress(), factory.getFirmwareVersion(), modelOf(factory), new SoftwareVersion(version, Integer.toString(version)));
            } else {
                return new UnidentifiedDevice(factory.getAddress(), factory.getFirmwareVersion());
            }
        }
    }

    /**
     * Every exception counts as the parameter being absent, including a communication failure.
     */
    private static boolean hasParameter67(Factory factory) {
        try {
            factory.readValue(67, Parameter.TRANSFER_DOUBLE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static Model modelOf(Device device) throws Exception {
        // The code is read as a double and truncated. For example 33 maps to the "40P7" entry,
        // while 20 has no entry and yields Model.UNKNOWN.
        return modelForCode((int) device.readValue(PARAM_MODEL_CODE, Parameter.TRANSFER_DOUBLE));
    }

    /**
     * Returns the first entry whose id matches, or Model.UNKNOWN when none matches.
     */
    public static Model modelForCode(int code) {
        Model[] models = getModels();
        if (models != null) {
            for (int i = 0; i < models.length; ++i) {
                if (models[i].getId() == code) {
                    return models[i];
                }
            }
        }

        return Model.UNKNOWN;
    }

    public static DeviceYaskawaF7 createPhantom(DeviceAddress address, Model model, SoftwareVersion version, int firmwareId) throws Exception {
        return new PhantomDevice(address, model, version, firmwareId);
    }

    /**
     * Stores only the model and version; each subclass constructor supplies the parameter index
     * and firmware.
     */
    private DeviceYaskawaF7(DeviceAddress address, Model model, SoftwareVersion softwareVersion) throws Exception {
        super(address, Device.Type.YF7);
        this.model = model;
        this.softwareVersion = softwareVersion;
    }

    /**
     * The monitor is created after the superclass setup because its constructor looks up
     * parameters and registers a listener on one.
     */
    protected void initialize() {
        super.initialize();
        this.monitor = new ValueMonitor();
    }

    /**
     * The monitor's listener is removed before the superclass releases the device.
     */
    public void release() throws Exception {
        if (this.monitor != null) {
            this.monitor.release();
        }
        super.release();
    }

    public Model getModel() {
        return this.model;
    }

    public SoftwareVersion getSoftwareVersion() {
        return this.softwareVersion;
    }

    public int getBlockSize() {
        return 32;
    }

    public int getPageSize() {
        return 32;
    }

    public double getRateUnit() {
        return 20.0D;
    }

    public int[] getAvailableParameterIds() {
        return AVAILABLE_PARAM_IDS;
    }

    protected int[] getHiddenParameterIds() {
        return CAPABILITY_PARAM_IDS;
    }

    protected Parameter getMainParameter() {
        return getParameter(PARAM_CONTROL_MODE);
    }

    /**
     * values maps Integer ids to text. Without a software version entry the result is 220.
     * Otherwise the text is parsed and truncated, so "3020.0" gives 3020, and text that is not a
     * number throws NumberFormatException.
     */
    protected int readSpeedFromMap(HashMap values) throws Exception {
        int result = 220;
        String text = (String) values.get(new Integer(PARAM_SOFTWARE_VERSION));
        if (text != null) {
            result = (int) ((double) Double.parseDouble(text) * 1.0D);
        }

        return result;
    }

    /**
     * Factory and engineer access select the engineer drawing; every other case selects the
     * operator drawing.
     */
    public String getDvgPath() {
        if (Capabilities.hasFactoryAccess()) {
            return "type08/engineer.dvg";
        } else if (Capabilities.hasEngineerAccess()) {
            return "type08/engineer.dvg";
        } else {
            return Capabilities.hasOperatorAccess() ? "type08/operator.dvg" : "type08/operator.dvg";
        }
    }

    /**
     * On a load failure the superclass picture is returned but not cached, so the next call tries
     * the image again.
     */
    protected DItem getPicture() {
        if (this.drawing == null) {
            try {
                this.drawing = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage(IMAGE_PATHS[this.getGraphicsIndex()]));
            } catch (Exception e) {
                return super.getPicture();
            }
        }

        return this.drawing;
    }

    /**
     * Index into IMAGE_PATHS, ANIMATION_PATHS and PHANTOM_IMAGE_PATHS, which hold one entry each,
     * so any override must return 0.
     */
    protected int getGraphicsIndex() {
        return 0;
    }

    /**
     * If Toolbox.getIcon returns null, the lookup is repeated on the next call.
     */
    public Icon getIcon() {
        if (this.icon == null) {
            this.icon = Toolbox.getIcon(ANIMATION_PATHS[this.getGraphicsIndex()]);
        }

        return this.icon;
    }

    public boolean isOnline() {
        return this.isConnected();
    }

    public URL getDefaultGraphicsUrl() throws Exception {
        return Toolbox.getGraphicsUrl("type08/default-graphics.dw-system");
    }

    /**
     * Maps a bus error code to a localized message. Any unlisted code yields the unknown-error
     * text followed by the number, so 5 gives that text with "5" appended.
     */
    public String getErrorMessage(int code) {
        switch (code) {
            case 1:
                return Toolbox.getString("MBUS_ERRCODE_01");
            case 2:
                return Toolbox.getString("MBUS_ERRCODE_02");
            case 3:
                return Toolbox.getString("MBUS_ERRCODE_03");
            case 33:
                return Toolbox.getString("MBUS_YASKAWA_ERRCODE_21");
            case 34:
                return Toolbox.getString("MBUS_YASKAWA_ERRCODE_22");
            case 35:
                return Toolbox.getString("MBUS_YASKAWA_ERRCODE_23");
            case 36:
                return Toolbox.getString("MBUS_YASKAWA_ERRCODE_24");
            case 64:
                return Toolbox.getString("TYPE07_ERRCODE_0x40");
            case 65:
                return Toolbox.getString("TYPE07_ERRCODE_0x41");
            case 66:
                return Toolbox.getString("TYPE07_ERRCODE_0x42");
            case 67:
                return Toolbox.getString("TYPE07_ERRCODE_0x43");
            case 68:
                return Toolbox.getString("TYPE07_ERRCODE_0x44");
            case 69:
                return Toolbox.getString("TYPE07_ERRCODE_0x45");
            case 70:
                return Toolbox.getString("TYPE07_ERRCODE_0x46");
            case 71:
                return Toolbox.getString("TYPE07_ERRCODE_0x47");
            case 72:
                return Toolbox.getString("TYPE07_ERRCODE_0x48");
            case 73:
                return Toolbox.getString("TYPE07_ERRCODE_0x49");
            default:
                return (new StringBuffer()).append(Toolbox.getString("ERRCODE_UNKNOWN")).append(code).toString();
        }
    }

    /**
     * Diagnostic read loop on parameter 640. Each failed read adds one line with the qualified
     * name and the exception message, and the thread sleeps delay milliseconds after every
     * attempt. A count of 0 returns an empty string, and an interrupted sleep is ignored.
     */
    public String readRepeatedly(int count, int delay) {
        StringBuffer errors = new StringBuffer();
        Parameter parameter = this.getParameter(640);

        for (int i = 0; i < count; ++i) {
            try {
                this.readValue(parameter.id, parameter.info.transferType);
            } catch (Exception e) {
                errors.append((new StringBuffer()).append(parameter.getQualifiedName()).append(" ").append(e.getMessage()).append("\n").toString());
            }

            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                ;
            }
        }

        return errors.toString();
    }

    /**
     * Diagnostic write loop that writes 15.0 to parameter 640. It then calls commitImports, which
     * writes the reset command, and a failure there is reported under the label
     * "commitAllParameterImports".
     */
    public String writeRepeatedly(int count, int delay) {
        StringBuffer errors = new StringBuffer();
        Parameter parameter = this.getParameter(640);

        for (int i = 0; i < count; ++i) {
            try {
                this.setValue(parameter.id, parameter.info.transferType, 15.0D);
            } catch (Exception e) {
                errors.append((new StringBuffer()).append(parameter.getQualifiedName()).append(" ").append(e.getMessage()).append("\n").toString());
            }

            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                ;
            }
        }

        try {
            this.commitImports();
        } catch (Exception e) {
            errors.append((new StringBuffer()).append("commitAllParameterImports ").append(e.getMessage()).append("\n").toString());
        }

        return errors.toString();
    }

    /**
     * Only ids above 255 trigger the reset command. For example a change to 258 (motor setup)
     * sends it, while a change to 67 does not.
     */
    public void onParameterChanged(int id) throws Exception {
        if (id > 255) {
            this.applyResetCommand();
        }

    }

    public void onParameterWritten(int id) throws Exception {
    }

    /**
     * Committing imports is only the reset command write.
     */
    public void commitImports() throws Exception {
        this.applyResetCommand();
    }

    private void applyInitCommand() throws Exception {
        this.setValue(PARAM_INIT_CMD, Parameter.TRANSFER_DOUBLE, (double) 0);
    }

    private void applyResetCommand() throws Exception {
        this.setValue(PARAM_RESET_CMD, Parameter.TRANSFER_DOUBLE, (double) 0);
    }

    /**
     * The availability dump and the read and write test items appear only in debug mode and only
     * on non-virtual devices.
     */
    protected void populateMenu(JPopupMenu menu, MouseEvent event) {
        if (Capabilities.isDebug() && !this.isVirtual()) {
            menu.add(new DMenuItem.AvailabilityDump(this.monitor));
            menu.add(new DMenuItem.ReadTest(this));
            menu.add(new DMenuItem.WriteTest(this));
            menu.addSeparator();
        }

    }

    public boolean isVisible(Parameter parameter) {
        return this.monitor != null ? this.monitor.isVisibleFor(parameter) : true;
    }

    public boolean isValueAllowed(Parameter parameter, double value) {
        return this.monitor != null ? this.monitor.isAllowedFor(parameter, value) : true;
    }

    /**
     * Appends one FixedConnection for each of the nine rows of CONNECTION_PAIRS.
     */
    public void addInternalConnections(List connections) {
        for (int i = 0; i < CONNECTION_PAIRS.length; ++i) {
            connections.add(new Connection.FixedConnection(this.getParameter(CONNECTION_PAIRS[i][0]), this.getParameter(CONNECTION_PAIRS[i][1])));
        }

    }

    /**
     * Adds the fixed connections whose target is id to the list the superclass returns, and
     * returns that same list.
     */
    public List getConnectionsTo(int id) {
        List connections = super.getConnectionsTo(id);

        for (int i = 0; i < CONNECTION_PAIRS.length; ++i) {
            if (id == CONNECTION_PAIRS[i][1]) {
                connections.add(new Connection.FixedConnection(this.getParameter(CONNECTION_PAIRS[i][0]), this.getParameter(CONNECTION_PAIRS[i][1])));
            }
        }

        return connections;
    }

    /**
     * Mirror of getConnectionsTo, matching id against the source column.
     */
    public List getConnectionsFrom(int id) {
        List connections = super.getConnectionsFrom(id);

        for (int i = 0; i < CONNECTION_PAIRS.length; ++i) {
            if (id == CONNECTION_PAIRS[i][0]) {
                connections.add(new Connection.FixedConnection(this.getParameter(CONNECTION_PAIRS[i][0]), this.getParameter(CONNECTION_PAIRS[i][1])));
            }
        }

        return connections;
    }

    public boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Rows are loaded from the fallback data file for every device kind; a null row leaves a null
     * slot in the array. A load failure is shown to the user and the cache stays unset.
     */
    public DeviceFunctionBlock[] getFunctionBlocks() {
        if (this.blocks == null) {
            try {
                DeviceFunctionBlock.DevInfo[] rows = FileUtilities.loadParameterRows(FALLBACK_DATA_FILE_PATH, this);
                int length = rows.length;
                this.blocks = new DeviceFunctionBlock[length];

                for (int i = 0; i < length; ++i) {
                    if (rows[i] != null) {
                        this.blocks[i] = new DeviceFunctionBlock(this, rows[i]);
                    }
                }
            } catch (Exception e) {
                Toolbox.showException(e);
            }
        }

        return this.blocks;
    }

    static {
        PARAMETER_COMPARATOR = Parameter.DISPLAY_ORDER;
    }

    /**
     * Inner class bound to one device. It watches that device's mode parameter and answers
     * visibility and value questions from the masks in the availability file.
     */
    public class ValueMonitor implements DEvent.EventListener2 {
        private Parameter parameter;
        private Map filters;

        private ValueMonitor() {
            // Virtual devices are watched through motor setup (258), connected ones through
            // control mode (67). filters maps Integer parameter ids to ParameterMask objects.
            this.parameter = DeviceYaskawaF7.this.getParameter(DeviceYaskawaF7.this.isVirtual() ? PARAM_MOTOR_SETUP : PARAM_CONTROL_MODE);
            this.filters = FileUtilities.loadType08Availability();
            // Registering here is why release must run before the device is discarded.
            this.parameter.addListener(this);
        }

        private void release() {
            this.parameter.removeListener(this);
            this.parameter = null;
        }

        /**
         * A parameter without a mask is always visible. Otherwise the current mode value selects a
         * bit: with bits 5 (binary 0101), mode 2 is visible and mode 1 is hidden.
         */
        private boolean isVisibleFor(Parameter target) {
            ParameterMask mask = (ParameterMask) this.filters.get(new Integer(target.id));
            return mask != null ? mask.isBitSet(this.parameter.getDoubleValue()) : true;
        }

        /**
         * Base masks accept every value; only ParameterFilter masks reject values listed for the
         * current mode.
         */
        private boolean isAllowedFor(Parameter target, double value) {
            ParameterMask mask = (ParameterMask) this.filters.get(new Integer(target.id));
            return mask != null ? mask.isAllowedLevel(this.parameter.getDoubleValue(), value) : true;
        }

        /**
         * A value change of the watched mode parameter is forwarded as event 29 from the device,
         * so views can re-evaluate visibility. Other events are not handled.
         */
        public boolean handleEvent(DEvent event) {
            switch (event.getId()) {
                case Parameter.VALUE_CHANGED:
                    FrameManager.getInstance().notifyEvent(new DEvent(DeviceYaskawaF7.this, 29));
                    return true;
                default:
                    return false;
            }
        }

        public DEvent.EventKind getEventType() {
            return DEvent.PARAMETER_EVENTS;
        }

        // Prints, for every monitored parameter, the values the drive rejects in each control mode.
        public void initAll() throws Exception {
            // Each parameter is probed on the device itself, which changes motor setup and the
            // parameter and then restores both.
            for (int i = 0; i < DeviceYaskawaF7.MONITORED_PARAM_IDS.length; ++i) {
                this.processParameter(DeviceYaskawaF7.this.getParameter(DeviceYaskawaF7.MONITORED_PARAM_IDS[i]));
            }

        }

        /**
         * Tries every enum value of target in each of the four modes and records the values each
         * mode rejects. Motor setup is restored before target, so the original value is written
         * back under the original mode. Values rejected in all four modes are reported once under
         * ALL.
         */
        private void processParameter(Parameter target) throws Exception {
            ArrayList vfRejected = new ArrayList();
            ArrayList vfpgRejected = new ArrayList();
            ArrayList olvRejected = new ArrayList();
            ArrayList fvRejected = new ArrayList();
            double originalValue = target.fetchDoubleValue();
            double originalMode = DeviceYaskawaF7.this.getParameter(PARAM_MOTOR_SETUP).fetchDoubleValue();
            Parameter.EnumMapping.EnumEntry[] entries = target.getEnumValues();
            this.collectBits(target, 0, vfRejected, entries);
            this.collectBits(target, 1, vfpgRejected, entries);
            this.collectBits(target, 2, olvRejected, entries);
            this.collectBits(target, 3, fvRejected, entries);
            DeviceYaskawaF7.this.getParameter(PARAM_MOTOR_SETUP).setValue(originalMode);
            // Because 258 is above 255, this also writes the reset command.
            DeviceYaskawaF7.this.onParameterChanged(PARAM_MOTOR_SETUP);
            target.setValue(originalValue);
            // Nothing is printed for a parameter that no mode rejects.
            if (!vfRejected.isEmpty() || !vfpgRejected.isEmpty() || !olvRejected.isEmpty() || !fvRejected.isEmpty()) {
                ArrayList allRejected = new ArrayList();
                Iterator iterator = vfRejected.iterator();

                // The iterator removes from vfRejected safely during the loop. The other lists use
                // remove(Object) on Integer values, so they remove by value and not by index. For
                // example 2 rejected everywhere ends up only in ALL.
                while (iterator.hasNext()) {
                    Object value = iterator.next();
                    if (vfpgRejected.contains(value) && olvRejected.contains(value) && fvRejected.contains(value)) {
                        allRejected.add(value);
                        vfpgRejected.remove(value);
                        olvRejected.remove(value);
                        fvRejected.remove(value);
                        iterator.remove();
                    }
                }

                System.out.println((new StringBuffer()).append(target.id).append("   ").append(target).toString());
                this.printList("  ALL:  ", allRejected);
                this.printList("  VF:   ", vfRejected);
                this.printList("  VFPG: ", vfpgRejected);
                this.printList("  OLV:  ", olvRejected);
                this.printList("  FV:   ", fvRejected);
                System.out.println();
            }

        }

        /**
         * Skips a mode whose mask bit hides target, leaving that list empty. Each enum value is
         * truncated to an int before it is recorded as rejected.
         */
        private void collectBits(Parameter target, int mode, ArrayList rejected, Parameter.EnumMapping.EnumEntry[] entries) throws Exception {
            if (this.isBitAllowed(target, mode)) {
                this.setBitMode(mode);

                for (int i = 0; i < entries.length; ++i) {
                    double value = entries[i].getValue();
                    if (!this.trySetValue(target, value)) {
                        rejected.add(new Integer((int) value));
                    }
                }
            }

        }

        /**
         * Checks the mask against the mode number being tested, not the device's current mode
         * value as isVisibleFor does.
         */
        private boolean isBitAllowed(Parameter target, int mode) {
            ParameterMask mask = (ParameterMask) this.filters.get(new Integer(target.id));
            return mask != null ? mask.isBitSet((double) mode) : true;
        }

        /**
         * Writes the mode to motor setup and calls onParameterChanged, which also sends the reset
         * command because 258 is above 255.
         */
        private void setBitMode(int mode) throws Exception {
            DeviceYaskawaF7.this.getParameter(PARAM_MOTOR_SETUP).setValue((double) mode);
            DeviceYaskawaF7.this.onParameterChanged(PARAM_MOTOR_SETUP);
        }

        /**
         * Any exception from setValue counts as a rejection.
         */
        private boolean trySetValue(Parameter target, double value) {
            try {
                target.setValue(value);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Prints the label and the values separated by single spaces on one line, for example "
         * VF:   1 3". An empty list prints nothing.
         */
        private void printList(String label, ArrayList values) {
            if (!values.isEmpty()) {
                System.out.print(label);
                Iterator iterator = values.iterator();

                while (iterator.hasNext()) {
                    System.out.print(iterator.next());
                    if (iterator.hasNext()) {
                        System.out.print(" ");
                    }
                }

                System.out.println();
            }
        }
    }

    /**
     * bits holds one flag per mode: bit 1 for mode 0, 2 for mode 1, 4 for mode 2 and 8 for mode 3.
     */
    public static class ParameterMask {
        public final int parameterId;
        private final int bits;

        public ParameterMask(int parameterId, int bits) {
            this.parameterId = parameterId;
            this.bits = bits;
        }

        /**
         * The mode is truncated, and any value outside 0 to 3, such as 4 or -1, counts as visible.
         */
        public boolean isBitSet(double mode) {
            switch ((int) mode) {
                case 0:
                    return (this.bits & 1) != 0;
                case 1:
                    return (this.bits & 2) != 0;
                case 2:
                    return (this.bits & 4) != 0;
                case 3:
                    return (this.bits & 8) != 0;
                default:
                    return true;
            }
        }

        public boolean isAllowedLevel(double mode, double value) {
            return true;
        }
    }

    /**
     * Adds, for each of the four modes, a list of values that mode does not accept.
     */
    public static class ParameterFilter extends ParameterMask {
        private final int[] vfValues;
        private final int[] vfpgValues;
        private final int[] olvValues;
        private final int[] fvValues;

        public ParameterFilter(int parameterId, int bits, int[] vfValues, int[] vfpgValues, int[] olvValues, int[] fvValues) {
            super(parameterId, bits);
            this.vfValues = vfValues;
            this.vfpgValues = vfpgValues;
            this.olvValues = olvValues;
            this.fvValues = fvValues;
        }

        /**
         * The value is truncated before matching. In mode 2 with olvValues {3, 5}, the value 3.7
         * becomes 3 and is rejected. A null list, or a mode outside 0 to 3, accepts every value.
         */
        public boolean isAllowedLevel(double mode, double value) {
            int intValue = (int) value;
            int[] excluded = null;
            switch ((int) mode) {
                case 0:
                    excluded = this.vfValues;
                    break;
                case 1:
                    excluded = this.vfpgValues;
                    break;
                case 2:
                    excluded = this.olvValues;
                    break;
                case 3:
                    excluded = this.fvValues;
                    break;
                default:
                    return true;
            }

            if (excluded != null) {
                for (int i = 0; i < excluded.length; ++i) {
                    if (intValue == excluded[i]) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Chosen when parameter 67 cannot be read. The model and version are unknown and the device is
     * locked and inactive. Only function-block parameters are read, written, focused or updated.
     */
    public static class FallbackDevice extends DeviceYaskawaF7 {
        private FallbackDevice(Factory factory) throws Exception {
            super(factory.getAddress(), Model.UNKNOWN, SoftwareVersion.UNKNOWN);
            // No version was read from the device, so the parameter set is loaded for
            // DEFAULT_SOFTWARE_VERSION.
            this.setParameterIndex(FileUtilities.loadParameters("com/evlalix/dw1/tools/data/type08.txt", DEFAULT_SOFTWARE_VERSION, PARAMETER_COMPARATOR));
            this.setFirmware(Firmware.createFirmware(this, factory.getFirmwareVersion(), Model.UNKNOWN));
            this.initialize();
            // Deactivated only after initialize, so the monitor already exists.
            this.setActive(false, null);
        }

        /**
         * super.getPicture is the regular device image, tried first from IMAGE_PATHS. Unlike the
         * base method, a failure result is cached in the shared static field.
         */
        protected DItem getPicture() {
            if (DeviceYaskawaF7.unknownDrawing == null) {
                try {
                    DeviceYaskawaF7.unknownDrawing = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage("type08/yF7-unknown.jpg"));
                } catch (Exception e) {
                    DeviceYaskawaF7.unknownDrawing = super.getPicture();
                }
            }

            return DeviceYaskawaF7.unknownDrawing;
        }

        public boolean isLocked() {
            return true;
        }

        protected int[] getHiddenParameterIds() {
            return null;
        }

        /**
         * The primary parameter is the main one, control mode 67.
         */
        protected Parameter getPrimaryParameter() {
            return this.getMainParameter();
        }

        /**
         * Update requests for other parameters are dropped.
         */
        public void requestUpdate(Parameter parameter) {
            if (parameter.isFunctionBlockParameter()) {
                super.requestUpdate(parameter);
            }

        }

        /**
         * Focus on any other parameter, or on null, clears the focus.
         */
        public void setFocusParameter(Parameter parameter) {
            if (parameter != null && parameter.isFunctionBlockParameter()) {
                super.setFocusParameter(parameter);
            } else {
                super.setFocusParameter((Parameter) null);
            }

        }

        /**
         * Addresses outside function blocks return null without contacting the device.
         */
        public byte[] readParameter(int address, ParameterTransferType type) throws Exception {
            return FBE.FbeErrors.isFunctionBlockAddress(address) ? super.readParameter(address, type) : null;
        }

        /**
         * Writes outside function blocks throw with the UNRESOLVED_DEVICE text.
         */
        public void writeParameter(int address, ParameterTransferType type, byte[] data) throws Exception {
            if (FBE.FbeErrors.isFunctionBlockAddress(address)) {
                super.writeParameter(address, type, data);
            } else {
                throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
            }
        }

        /**
         * data must hold at least six bytes. When bit 32 of byte 5 is clear in a
         * non-function-block response, the device detaches, notifies the frame manager and
         * constructs a new Factory for the same address, which is not kept. Errors are logged, and
         * other non-function-block responses are ignored.
         */
        protected void handleResponse(Parameter parameter, byte[] data) {
            if (!parameter.isFunctionBlockParameter()) {
                if ((data[5] & 32) == 0) {
                    try {
                        this.detach();
                        FrameManager.getInstance().notifyDeviceChanged(this);
                        new Factory(this.address);
                    } catch (Exception e) {
                        Toolbox.logException(e);
                    }
                }

            } else {
                super.handleResponse(parameter, data);
            }
        }
    }

    /**
     * Built without probing hardware, from a caller-chosen model, version and firmware id; it
     * cannot be edited and load does nothing.
     */
    public static class PhantomDevice extends DeviceYaskawaF7 {
        public PhantomDevice(DeviceAddress address, Model model, SoftwareVersion version, int firmwareId) throws Exception {
            super(address, model, version);
            this.setParameterIndex(FileUtilities.loadParameters("com/evlalix/dw1/tools/data/type08.txt", version, PARAMETER_COMPARATOR));
            this.setFirmware(Firmware.openFirmware(this, firmwareId, model));
            this.initialize();
        }

        /**
         * Cached per instance. If the phantom image fails, the regular device picture from the
         * base class is used and cached.
         */
        protected DItem getPicture() {
            if (this.phantomDrawing == null) {
                try {
                    this.phantomDrawing = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage(DeviceYaskawaF7.PHANTOM_IMAGE_PATHS[this.getGraphicsIndex()]));
                } catch (Exception e) {
                    this.phantomDrawing = super.getPicture();
                }
            }

            return this.phantomDrawing;
        }

        public boolean isEditable() {
            return false;
        }

        public void load() throws Exception {
        }
    }

    /**
     * Chosen when the version read is 3000 or more; the parameter set is loaded for that exact
     * version.
     */
    public static class ModernDevice extends DeviceYaskawaF7 {
        private ModernDevice(DeviceAddress address, int firmwareId, Model model, SoftwareVersion version) throws Exception {
            super(address, model, version);
            this.setParameterIndex(FileUtilities.loadParameters("com/evlalix/dw1/tools/data/type08.txt", version, PARAMETER_COMPARATOR));
            this.setFirmware(Firmware.createFirmware(this, firmwareId, model));
            this.initialize();
        }
    }

    /**
     * Chosen when the version is below 3000. It never loads parameters or firmware and never calls
     * initialize, so its monitor stays null, getModel returns null and isSupported is false.
     */
    public static class UnidentifiedDevice extends DeviceYaskawaF7 {
        private UnidentifiedDevice(DeviceAddress address, int firmwareId) throws Exception {
            super(address, null, SoftwareVersion.UNSUPPORTED);
        }

        public void onReset() {
        }

        public boolean isSupported() {
            return false;
        }

        /**
         * Shares the same static unknown picture as FallbackDevice; whichever class builds it
         * first fixes it for both.
         */
        protected DItem getPicture() {
            if (DeviceYaskawaF7.unknownDrawing == null) {
                try {
                    DeviceYaskawaF7.unknownDrawing = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage("type08/yF7-unknown.jpg"));
                } catch (Exception e) {
                    DeviceYaskawaF7.unknownDrawing = super.getPicture();
                }
            }

            return DeviceYaskawaF7.unknownDrawing;
        }
    }
}
