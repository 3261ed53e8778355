/*
 * Describes 64 device models and builds the matching device object once a connected unit has been
 * probed. create uses identifyModel to read two identifying parameters and pick a ModelSpec. It
 * then reads the software version parameter to choose a 1.21 or 1.22 subclass, or an
 * UnknownJlDevice for any other value; without a version parameter it builds a read-only
 * UnidentifiedJlDevice instead. createPhantom builds an offline PhantomDeviceJL. The 1.21, 1.22,
 * unidentified and phantom devices each install a parameter index, then firmware, then call
 * initialize, and the model tier picks one of three picture and icon sets through sizeClass.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.ui.FrameManager;

import java.net.URL;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

/**
 * Its constructor is private, so only the nested classes below can extend it, and instances come
 * only from create or createPhantom.
 */
public abstract class DeviceJL extends DevicePL {
    protected static final boolean SUPPORTED = true;

    /**
     * Columns are id, name, tier, size, JLX flag, HD flag, identification code, pin value and
     * enabled flag. Code depends on family and tier: 30/29/28 for tiers 2/4/5 of JLX and JLXHD,
     * and 6/5/4 for JL and JLHD. Within each code group every pin value differs, so a code plus an
     * exact pin value names one model; JLX 130 (code 30, 1290) and JLXHD 75 (code 30, 1289) differ
     * by only one.
     */
    private static final ModelSpec
        JLX_130 =      new ModelSpec(     0, "JLX 130",      2,   130, true, false, 30, 1290,  SUPPORTED),
        JLX_170 =      new ModelSpec(     1, "JLX 170",      2,   170, true, false, 30, 975,   SUPPORTED),
        JLX_220 =      new ModelSpec(     2, "JLX 220",      2,   220, true, false, 30, 740,   SUPPORTED),
        JLX_270 =      new ModelSpec(     3, "JLX 270",      2,   270, true, false, 30, 606,   SUPPORTED),
        JLX_370 =      new ModelSpec(     4, "JLX 370",      4,   370, true, false, 29, 889,   SUPPORTED),
        JLX_450 =      new ModelSpec(     5, "JLX 450",      4,   450, true, false, 29, 727,   SUPPORTED),
        JLX_530 =      new ModelSpec(     6, "JLX 530",      4,   530, true, false, 29, 615,   SUPPORTED),
        JLX_615 =      new ModelSpec(     7, "JLX 615",      4,   615, true, false, 29, 533,   SUPPORTED),
        JLX_700 =      new ModelSpec(     8, "JLX 700",      4,   700, true, false, 29, 471,   SUPPORTED),
        JLX_780 =      new ModelSpec(     9, "JLX 780",      4,   780, true, false, 29, 421,   SUPPORTED),
        JLX_860 =      new ModelSpec(    10, "JLX 860",      5,   860, true, false, 28, 381,   SUPPORTED),
        JLX_1025 =     new ModelSpec(    11, "JLX 1025",     5,  1025, true, false, 28, 320,   SUPPORTED),
        JLX_1190 =     new ModelSpec(    12, "JLX 1190",     5,  1190, true, false, 28, 276,   SUPPORTED),
        JLX_1350 =     new ModelSpec(    13, "JLX 1350",     5,  1350, true, false, 28, 242,   SUPPORTED),
        JLX_1520 =     new ModelSpec(    14, "JLX 1520",     5,  1520, true, false, 28, 216,   SUPPORTED),
        JLX_1680 =     new ModelSpec(    15, "JLX 1680",     5,  1680, true, false, 28, 195,   SUPPORTED),

        JL_130 =       new ModelSpec(    16,  "JL 130",      2,   130, false, false,   6, 1290,  SUPPORTED),
        JL_170 =       new ModelSpec(    17,  "JL 170",      2,   170, false, false,   6, 975,   SUPPORTED),
        JL_220 =       new ModelSpec(    18,  "JL 220",      2,   220, false, false,   6, 740,   SUPPORTED),
        JL_270 =       new ModelSpec(    19,  "JL 270",      2,   270, false, false,   6, 606,   SUPPORTED),
        JL_370 =       new ModelSpec(    20,  "JL 370",      4,   370, false, false,   5, 889,   SUPPORTED),
        JL_450 =       new ModelSpec(    21,  "JL 450",      4,   450, false, false,   5, 727,   SUPPORTED),
        JL_530 =       new ModelSpec(    22,  "JL 530",      4,   530, false, false,   5, 615,   SUPPORTED),
        JL_615 =       new ModelSpec(    23,  "JL 615",      4,   615, false, false,   5, 533,   SUPPORTED),
        JL_700 =       new ModelSpec(    24,  "JL 700",      4,   700, false, false,   5, 471,   SUPPORTED),
        JL_780 =       new ModelSpec(    25,  "JL 780",      4,   780, false, false,   5, 421,   SUPPORTED),
        JL_860 =       new ModelSpec(    26,  "JL 860",      5,   860, false, false,   4, 381,   SUPPORTED),
        JL_1025 =      new ModelSpec(    27,  "JL 1025",     5,  1025, false, false,   4, 320,   SUPPORTED),
        JL_1190 =      new ModelSpec(    28,  "JL 1190",     5,  1190, false, false,   4, 276,   SUPPORTED),
        JL_1350 =      new ModelSpec(    29,  "JL 1350",     5,  1350, false, false,   4, 242,   SUPPORTED),
        JL_1520 =      new ModelSpec(    30,  "JL 1520",     5,  1520, false, false,   4, 216,   SUPPORTED),
        JL_1680 =      new ModelSpec(    31,  "JL 1680",     5,  1680, false, false,   4, 195,   SUPPORTED),

        JLXHD_75 =     new ModelSpec(  32,  "JLXHD 75",     2,    75, true, true, 30, 1289,   SUPPORTED),
        JLXHD_100 =    new ModelSpec(  33, "JLXHD 100",     2,   100, true, true, 30, 974,    SUPPORTED),
        JLXHD_130 =    new ModelSpec(  34, "JLXHD 130",     2,   130, true, true, 30, 739,    SUPPORTED),
        JLXHD_160 =    new ModelSpec(  35, "JLXHD 160",     2,   160, true, true, 30, 605,    SUPPORTED),
        JLXHD_220 =    new ModelSpec(  36, "JLXHD 220",     4,   220, true, true, 29, 888,    SUPPORTED),
        JLXHD_270 =    new ModelSpec(  37, "JLXHD 270",     4,   270, true, true, 29, 726,    SUPPORTED),
        JLXHD_320 =    new ModelSpec(  38, "JLXHD 320",     4,   320, true, true, 29, 614,    SUPPORTED),
        JLXHD_370 =    new ModelSpec(  39, "JLXHD 370",     4,   370, true, true, 29, 532,    SUPPORTED),
        JLXHD_420 =    new ModelSpec(  40, "JLXHD 420",     4,   420, true, true, 29, 470,    SUPPORTED),
        JLXHD_470 =    new ModelSpec(  41, "JLXHD 470",     4,   470, true, true, 29, 420,    SUPPORTED),
        JLXHD_520 =    new ModelSpec(  42, "JLXHD 520",     5,   520, true, true, 28, 380,    SUPPORTED),
        JLXHD_615 =    new ModelSpec(  43, "JLXHD 615",     5,   615, true, true, 28, 319,    SUPPORTED),
        JLXHD_715 =    new ModelSpec(  44, "JLXHD 715",     5,   715, true, true, 28, 275,    SUPPORTED),
        JLXHD_815 =    new ModelSpec(  45, "JLXHD 815",     5,   815, true, true, 28, 241,    SUPPORTED),
        JLXHD_910 =    new ModelSpec(  46, "JLXHD 910",     5,   910, true, true, 28, 215,    SUPPORTED),
        JLXHD_1010 =   new ModelSpec(  47,"JLXHD 1010",     5,  1010, true, true, 28, 194,    SUPPORTED),

        JLHD_75 =      new ModelSpec(  48,   "JLHD 75",     2,    75, false, true,   6, 1289,   SUPPORTED),
        JLHD_100 =     new ModelSpec(  49,  "JLHD 100",     2,   100, false, true,   6, 974,    SUPPORTED),
        JLHD_130 =     new ModelSpec(  50,  "JLHD 130",     2,   130, false, true,   6, 739,    SUPPORTED),
        JLHD_160 =     new ModelSpec(  51,  "JLHD 160",     2,   160, false, true,   6, 605,    SUPPORTED),
        JLHD_220 =     new ModelSpec(  52,  "JLHD 220",     4,   220, false, true,   5, 888,    SUPPORTED),
        JLHD_270 =     new ModelSpec(  53,  "JLHD 270",     4,   270, false, true,   5, 726,    SUPPORTED),
        JLHD_320 =     new ModelSpec(  54,  "JLHD 320",     4,   320, false, true,   5, 614,    SUPPORTED),
        JLHD_370 =     new ModelSpec(  55,  "JLHD 370",     4,   370, false, true,   5, 532,    SUPPORTED),
        JLHD_420 =     new ModelSpec(  56,  "JLHD 420",     4,   420, false, true,   5, 470,    SUPPORTED),
        JLHD_470 =     new ModelSpec(  57,  "JLHD 470",     4,   470, false, true,   5, 420,    SUPPORTED),
        JLHD_520 =     new ModelSpec(  58,  "JLHD 520",     5,   520, false, true,   4, 380,    SUPPORTED),
        JLHD_615 =     new ModelSpec(  59,  "JLHD 615",     5,   615, false, true,   4, 319,    SUPPORTED),
        JLHD_715 =     new ModelSpec(  60,  "JLHD 715",     5,   715, false, true,   4, 275,    SUPPORTED),
        JLHD_815 =     new ModelSpec(  61,  "JLHD 815",     5,   815, false, true,   4, 241,    SUPPORTED),
        JLHD_910 =     new ModelSpec(  62,  "JLHD 910",     5,   910, false, true,   4, 215,    SUPPORTED),
        JLHD_1010 =    new ModelSpec(  63, "JLHD 1010",     5,  1010, false, true,   4, 194,    SUPPORTED);

    /**
     * Callers receive the MODELS array itself, the same one identifyModel scans.
     */
    public static ModelSpec[] getModels() { return MODELS; } // gives access to the models from the outside

    /**
     * Static fields initialize in textual order, so every constant listed here must be declared
     * above this array or it would still be null. Each model's id equals its position here, 0 to
     * 63, and identifyModel breaks ties in this order.
     */
    private static final ModelSpec[] MODELS = {
        JLX_130, JLX_170, JLX_220, JLX_270,
        JLX_370, JLX_450, JLX_530, JLX_615, JLX_700, JLX_780,
        JLX_860, JLX_1025, JLX_1190, JLX_1350, JLX_1520, JLX_1680,

        JL_130, JL_170, JL_220, JL_270,
        JL_370, JL_450, JL_530, JL_615, JL_700, JL_780,
        JL_860, JL_1025, JL_1190, JL_1350, JL_1520, JL_1680,

        JLXHD_75, JLXHD_100, JLXHD_130, JLXHD_160, JLXHD_220, JLXHD_270, JLXHD_320, JLXHD_370, JLXHD_420,
        JLXHD_470, JLXHD_520, JLXHD_615, JLXHD_715, JLXHD_815, JLXHD_910, JLXHD_1010,

        JLHD_75, JLHD_100, JLHD_130, JLHD_160, JLHD_220, JLHD_270, JLHD_320, JLHD_370, JLHD_420,
        JLHD_470, JLHD_520, JLHD_615, JLHD_715, JLHD_815, JLHD_910, JLHD_1010,
    };

    private static final String        TYPE_0F_DATA                 = "com/evlalix/dw1/tools/data/type0F.txt";
    private static final String        TYPE_0F_FB_DATA              = "com/evlalix/dw1/tools/data/type0Ffb.txt";
    /**
     * The same ordering is passed to every parameter load in this class, for fixed versions and
     * phantoms alike.
     */
    private static final Comparator    idOrder                      = Parameter.ID_ORDER;

    private static final String        DIAGRAM_PATH                 = "type0F/jl.dvg";
    /**
     * Indexed by sizeClass: entry 0 for tier 2 and unknown models, 1 for tier 4, 2 for tier 5;
     * ICONS and PHANTOM_PICTURES use the same three positions.
     */
    private static final String[]      PICTURES                     = { "type0F/jl-2.jpg", "type0F/jl-4.jpg", "type0F/jl-5.jpg" };
    private static final String[]      ICONS                        = { "type0F/jl-2.gif", "type0F/jl-4.gif", "type0F/jl-5.gif" };

    private static final String[]         PHANTOM_PICTURES          = { "type0F/jl-2-phantom.jpg", "type0F/jl-4-phantom.jpg", "type0F/jl-5-phantom.jpg" };

    /**
     * Shown by UnknownJlDevice and UnidentifiedJlDevice in place of a tier picture.
     */
    private static final String        UNKNOWN_PICTURE              = "type0F/jl-unknown.jpg";

    private static final String        DEFAULT_GRAPHICS             = "type0F/default-graphics.dw-system";

    private static final SoftwareVersion VERSION_121 = new SoftwareVersion(121, "1.21");
    private static final SoftwareVersion VERSION_122 = new SoftwareVersion(122, "1.22");

    /**
     * Every phantom firmware family accepted by getSoftwareVersionsForPhantoms offers both
     * versions.
     */
    private static final SoftwareVersion[]  VERSIONS = { VERSION_121, VERSION_122 };

    private static final MenuEntry[]   MENU_ENTRIES = {
                                           new TemplateMenuEntry("|en|JLX Menu List",  "com/evlalix/dw1/tools/templates/jlxMenuList.txt")
                                           };
    /**
     * Built once on the first getMenuEntries call and then shared by every JL device.
     */
    private static List        menuList           = null;

    /**
     * Uses parameter 679 as a code and parameter 680 as a pin value. An exact pin match with the
     * same code returns at once; otherwise it keeps the same-code model with the nearest pin
     * value, and ties go to the earlier array entry.
     */
    private static Model identifyModel(Device f) throws Exception {
        int PIN680 =  (int) f.readValue(680, Parameter.TRANSFER_DOUBLE);
        // The cast binds first, then & 0x1F keeps the low five bits and | 4 forces bit 2 on; for
        // example, raw 25 (binary 11001) stays 25 after the mask and becomes 29, the tier-4
        // JLX/JLXHD code. Every code in the table already has that bit set.
        int PIN_679 = (int) f.readValue(679, Parameter.TRANSFER_DOUBLE) & 0x1F | 4;

        // Starting gap: a candidate whose pin value is 100000 or more away is never chosen.
        int diff = 100000;
        Model m = Model.UNIDENTIFIED;
        for (int i=0;i<MODELS.length;i++) {
            if (PIN_679 == MODELS[i].code) {
                if (PIN680 == MODELS[i].pinValue)
                    return MODELS[i];
                else {
                    // Example: code 29 and PIN680 900 give JLX 370 (889) a gap of 11 and JLXHD 220
                    // (888) a gap of 12, so JLX 370 is kept.
                    int nd = Math.abs(PIN680-MODELS[i].pinValue);
                    if (nd < diff) {
                        diff = nd;
                        m = MODELS[i];
                    }
                }
            }
        }

        // Applies only when nothing matched, the code is 0x0F and PIN680 is 32000. 0x0F is not a
        // code in the table, so outside debug mode this reading always stays unidentified.
        if (Capabilities.isDebug() && (m == Model.UNIDENTIFIED) && (PIN_679 == 0x0F) && (PIN680 == 32000)) {
            m = MODELS[0];
            System.out.println("Using bogus JL/X model for debugging");
        }

        // Only a console message is printed; the caller still gets Model.UNIDENTIFIED, not an
        // exception.
        if (m == Model.UNIDENTIFIED)
            System.out.println("Unknown JL/X model for PIN679 = 0x" + Integer.toHexString(PIN_679) + " and PIN680 = " + PIN680);
        return m;
    }

    public static int getSoftwareVersionParameterId() {
        return VERSION_PARAM_ID;
    }

    public static SoftwareVersion[] getSoftwareVersionsForPhantoms(int firmwareVersion) {
        // Only bits 8 to 15 are compared: 0x1005 masks to 0x1000 and yields both versions, while
        // 0x0305 masks to 0x0300 and throws.
        switch (0xFF00 & firmwareVersion) {
            case 0x0100: return VERSIONS;
            case 0x1000: return VERSIONS;
            case 0x2000: return VERSIONS;
            default:
                throw new RuntimeException("unsupported firmware version: 0x"+Integer.toHexString(firmwareVersion));
        }
    }

    public static SoftwareVersion getSoftwareVersionForValue(double d) {
        // Scales by 100 and truncates toward zero, so 1.219 becomes 121.9 and then 121, giving
        // VERSION_121, while 1.23 throws.
        switch ((int) (d*100)) {
            case 121: return VERSION_121;
            case 122: return VERSION_122;
            default:
                throw new RuntimeException("unsupported software version: "+d);
        }
    }

    public static DevicePL create(Factory f) throws Exception {
        // Chooses between a fully identified device and the restricted UnidentifiedJlDevice.
        if (hasVersionParameter(f)) {
            // The model is read before the version switch, so a failed parameter read propagates
            // out of create as an exception.
            Model m = identifyModel(f);

            // Compares the truncated raw value with 121 and 122 directly, without the scaling used
            // by getSoftwareVersionForValue.
            switch ((int) f.readValue(VERSION_PARAM_ID, Parameter.TRANSFER_DOUBLE)) {
                case 121 :
                    return new Jl121Device(f.getAddress(), f.getFirmwareVersion(), m);
                case 122 :
                    return new Jl122Device(f.getAddress(), f.getFirmwareVersion(), m);
            }

            // Any other version ends here, and this device receives no model even though one was
            // identified above.
            return new UnknownJlDevice(f.getAddress(), f.getFirmwareVersion());
        } else
            return new UnidentifiedJlDevice(f);
    }

    public static DevicePL createPhantom(DeviceAddress da, Model m, SoftwareVersion sv, int fv) throws Exception {
        return new PhantomDeviceJL(da, m, sv, fv);
    }

    public static class Jl122Device extends DeviceJL {
        /**
         * Loaded once, on first use of this class, and shared by every 1.22 device;
         * getParameterIndex hands out this same table. A failure while loading makes class
         * initialization fail.
         */
        private static Parameter.ParameterIndex parameters122 = FileUtilities.loadParameters(TYPE_0F_DATA, VERSION_122, idOrder);

        private Jl122Device(DeviceAddress da, int coreVersion, Model m) throws Exception {
            super(da, m, VERSION_122);
            // The parameter index is installed before the firmware is created from this device,
            // and initialize runs only after both are in place.
            setParameterIndex(parameters122);
            setFirmware(Firmware.createFirmware(this, coreVersion, m));
            initialize();
        }
    }

    public static class Jl121Device extends DeviceJL {
        private static Parameter.ParameterIndex parameters121 = FileUtilities.loadParameters(TYPE_0F_DATA, VERSION_121, idOrder);

        private Jl121Device(DeviceAddress da, int coreVersion, Model m) throws Exception {
            super(da, m, VERSION_121);
            setParameterIndex(parameters121);
            setFirmware(Firmware.createFirmware(this, coreVersion, m));
            initialize();
        }
    }

    public static class UnknownJlDevice extends DeviceJL {
        private UnknownJlDevice(DeviceAddress da, int coreVersion) throws Exception {
            // No parameter index or firmware is set and initialize is not called; with a null
            // model, sizeClass returns 0.
            super(da, null, Device.SoftwareVersion.UNDETERMINED);
        }

        public boolean isKnown() { return false; }

        public void detectFirmware() {
            // firmware is not determined for an unknown software version
        }

        protected DItem getPicture() {
            if (unknownPicture == null) {
                try {
                    unknownPicture = new DImage(0, 0, 1.0d, Toolbox.getImage(UNKNOWN_PICTURE));
                } catch (Exception e) {
                    // super.getPicture is DeviceJL's, which with a null model tries the tier-2
                    // picture. The fallback is cached, so loading the unknown image is not
                    // retried.
                    unknownPicture = super.getPicture(); // fall back to the default picture
                }
            }
            return unknownPicture;
        }
    }

    public static class UnidentifiedJlDevice extends DeviceJL {
        private UnidentifiedJlDevice(Factory f) throws Exception {
            // Used when the unit has no version parameter: the model is unidentified and the
            // version unresolved.
            super(f.getAddress(), Model.UNIDENTIFIED, Device.SoftwareVersion.UNRESOLVED);
            // Calls the static getParameterIndex, so this device works against the 1.22 parameter
            // table.
            setParameterIndex(getParameterIndex());
            setFirmware(Firmware.createFirmware(this, f.getFirmwareVersion(), Model.UNIDENTIFIED));
            initialize();

            // Marked inactive only after initialize has run.
            setActive(false, null);
        }

        /**
         * Reads outside function block addresses return null rather than bytes, so callers must
         * handle null.
         */
        public byte[] readParameter(int pNumber, ParameterTransferType tt) throws Exception {
            if (FBE.FbeErrors.isFunctionBlockAddress(pNumber))
                return super.readParameter(pNumber, tt);
            else
                return null;
        }

        /**
         * Writes outside function block addresses fail with the localized UNRESOLVED_DEVICE
         * message.
         */
        public void writeParameter(int pNumber, ParameterTransferType tt, byte[] data) throws Exception {
            if (FBE.FbeErrors.isFunctionBlockAddress(pNumber)) // function block
                super.writeParameter(pNumber, tt, data);
            else
                throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
        }

        /**
         * A null or non-function-block parameter clears the focus instead of setting it.
         */
        public void setFocusParameter(Parameter p) {
            if ((p != null) && p.isFunctionBlockParameter())
                super.setFocusParameter(p);
            else
                super.setFocusParameter(null);
        }

        public boolean isEditable() { return false; }

        /**
         * p must not be null here, unlike in setFocusParameter; other parameters are silently
         * skipped.
         */
        public void requestUpdate(Parameter p) {
            if (p.isFunctionBlockParameter())
                super.requestUpdate(p);
        }

        protected int[] getMonitoredParameters() { return null; }

        public boolean isReadOnly() { return true; }

        /**
         * The version parameter is still looked up in the 1.22 index used by this device.
         */
        protected Parameter getSoftwareVersionParameter() { return getParameter(VERSION_PARAM_ID); }

        /**
         * Function block responses take the normal path; other responses only check bit 0x20 of
         * byte 5.
         */
        protected void handleResponse(Parameter p, byte[] data) {
            if (p.isFunctionBlockParameter())
                super.handleResponse(p, data);
            else {
                // data must hold at least six bytes. When the bit is set, the response is ignored.
                if ((data[5] & 0x20) == 0) { // bit 0x20 cleared: close the device and detect it again
                    // detach and the notification run before the new Factory, so if any step
                    // throws, the exception is only logged and the steps already done are not
                    // undone.
                    try {
                        detach();
                        FrameManager.getInstance().notifyDeviceChanged(this);
                        new Factory(address);
                    } catch (Exception e) {
                        Toolbox.logException(e);
                    }
                }
            }
        }

        /**
         * Same caching as UnknownJlDevice.getPicture: the unknown picture, or the fallback, is
         * stored after the first call.
         */
        protected DItem getPicture() {
            if (unknownPicture == null) {
                try {
                    unknownPicture = new DImage(0, 0, 1.0d, Toolbox.getImage(UNKNOWN_PICTURE));
                } catch (Exception e) {
                    unknownPicture = super.getPicture(); // fall back to the default picture
                }
            }
            return unknownPicture;
        }
    }

    public static class PhantomDeviceJL extends DeviceJL {
        public PhantomDeviceJL(DeviceAddress da, Model m, SoftwareVersion sv, int fv) throws Exception {
            super(da, m, sv);
            // A fresh index is loaded for the given version on every construction, not taken from
            // the shared 1.21 or 1.22 tables, and the firmware is opened with openFirmware for fv.
            setParameterIndex(FileUtilities.loadParameters(TYPE_0F_DATA, sv, idOrder));
            setFirmware(Firmware.openFirmware(this, fv, m));
            initialize();
        }

        protected DItem getPicture() {
            if (phantomPicture == null) {
                try {
                    // Uses the same sizeClass index as the connected pictures, picking the phantom
                    // variant for the model's tier.
                    phantomPicture = new DImage(0, 0, 1.0d, Toolbox.getImage(PHANTOM_PICTURES[sizeClass()]));
                } catch (Exception e) {
                    phantomPicture = super.getPicture(); // fall back to the default picture
                }
            }
            return phantomPicture;
        }

        public boolean isConnected() { return false; }

        /**
         * Values are never read from a device; a phantom keeps whatever its loaded data provides.
         */
        public void readValues() throws Exception { }
    }

    /**
     * Built lazily by getFunctionBlocks and kept per device.
     */
    private DeviceFunctionBlock[] functionBlocks = null;

    private DeviceJL(DeviceAddress da, Model m, SoftwareVersion sv) throws Exception {
        // Every JL variant reports Type.JL; model and version are stored directly, with no
        // validation.
        super(da, Type.JL);
        model = m;
        softwareVersion = sv;
    }

    public String getModelNotes() {
        return Toolbox.getString("JL_MODEL_NOTES");
    }

    public String getAdditionalInfo() {
        return null;
    }

    public String getDvgPath() {
        return DIAGRAM_PATH;
    }

    public List getMenuEntries() { // extend the base menu list
        // Built from the base entries of the first device asked, with MENU_ENTRIES appended after
        // them; later calls return the same list.
        if (menuList == null) {
            menuList = new java.util.ArrayList(super.getMenuEntries());
            for (int i=0;i<MENU_ENTRIES.length;i++)
                menuList.add(MENU_ENTRIES[i]);
        }
        return menuList;
    }

    protected DItem getPicture() {
        if (picture == null) {
            try {
                picture = new DImage(0,0, 1.0d, Toolbox.getImage(PICTURES[sizeClass()]));
            } catch (Exception e) {
                // The fallback is returned but not stored, so the image load is tried again on the
                // next call.
                return super.getPicture(); // fall back to the default picture
            }
        }
        return picture;
    }

    /**
     * Maps the model tier to an index into the three picture and icon arrays. For example, JLX 700
     * has tier 4 and gets 1, the jl-4 images; UNIDENTIFIED and a null model fail the instanceof
     * test and get 0.
     */
    protected int sizeClass() {
        if(!(model instanceof ModelSpec))
            return 0;
        switch (((ModelSpec) model).tier) {
            case 4:
                return 1;
            case 5:
                return 2;
            default: return 0;
        }
    }

    public Icon getIcon() {
        // Loaded once per device, then cached in icon.
        if (icon == null)
            icon = Toolbox.getIcon(ICONS[sizeClass()]);
        return icon;
    }

    public URL getDefaultGraphicsUrl() throws Exception {
        return Toolbox.getGraphicsUrl(DEFAULT_GRAPHICS);
    }

    public boolean isSupported() {
        return true;
    }

    public DeviceFunctionBlock[] getFunctionBlocks() {
        if (functionBlocks == null) {
            try {
                DeviceFunctionBlock.DevInfo dInfo[] = FileUtilities.loadParameterRows(TYPE_0F_FB_DATA, this);
                // Rows that come back null leave null slots in the array, so callers must skip
                // nulls.
                int n = dInfo.length;
                functionBlocks = new DeviceFunctionBlock[n];
                for (int i=0;i<n;i++)
                    if (dInfo[i] != null)
                        functionBlocks[i] = new DeviceFunctionBlock(this, dInfo[i]);
            } catch (Exception e) {
                // The error is shown and not rethrown. If it happens before the array is assigned,
                // the field stays null and the next call retries; if it happens inside the loop,
                // the partly filled array is kept.
                Toolbox.showException(e);
            }
        }
        return functionBlocks;
    }

    /**
     * Static, and always the 1.22 table; calling it first loads Jl122Device and its parameters.
     */
    public static Parameter.ParameterIndex getParameterIndex() {
        return Jl122Device.parameters122;
    }

    /**
     * Its constructor is private, so only DeviceJL creates entries. identifyModel reads code and
     * pinValue, and sizeClass reads tier.
     */
    public static class ModelSpec extends Device.DeviceDefinition {
        /**
         * 2, 4 or 5 in the table, which sizeClass maps to 0, 1 and 2.
         */
        private final int tier;
        private final int size;
        private final boolean isJlx;
        private final boolean isHd;
        private final int code;
        private final int pinValue;
        private final boolean enabled;

        private ModelSpec(int id, String name, int tier, int size, boolean isJlx, boolean isHd, int code, int pinValue, boolean enabled) {
            super(id, name);
            this.tier = tier;
            this.size = size;
            this.isJlx = isJlx;
            this.isHd = isHd;
            this.code = code;
            this.pinValue = pinValue;
            this.enabled = enabled;
        }
    }
}
