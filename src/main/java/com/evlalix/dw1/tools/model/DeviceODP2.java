/*
 * Models the ODP-2 family of drive units and decides, while a drive is being detected, which of
 * four concrete subclasses represents it. create first tries to read parameter 109 and then the
 * software version. A version-100 drive becomes a VersionedDevice, whose model readModel finds by
 * decoding the bit-packed id in parameter 91 against the ModelSpec table. Any other version
 * becomes an UnknownDevice placeholder, and a drive whose parameter 109 cannot be read becomes a
 * FallbackDevice, which passes only function-block traffic until a reply lets it detach and start
 * a new Factory. createPhantom builds an offline PhantomDevice with its own parameter table, and
 * between initParameters and dispose every device watches control-mode parameter 401 to hide
 * mode-specific parameters, while images and icons are chosen by frame size and loaded lazily.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.ui.FrameManager;

import java.awt.Frame;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * This class represents an ODP-2 drive unit.
 */
public abstract class DeviceODP2 extends Device implements DEvent.EventListener2 {

    // ODP2 Voltage selection
    public static final int VOLTAGE_115         = 115;
    /**
     * The model table uses only 230, 400 and 460. matchesCode pairs drive voltage codes 1 and 2
     * with 230 and codes 3 and 4 with 400 or 460, and isLowVoltage and isHighVoltage test the same
     * three values, so each table entry is exactly one of low or high voltage.
     */
    public static final int VOLTAGE_230         = 230;
    public static final int VOLTAGE_400         = 400;
  	public static final int VOLTAGE_460         = 460;
  	public static final int VOLTAGE_525         = 525;
   	public static final int VOLTAGE_575         = 575;

    public static final int INDEX_0         = 0;
    public static final int INDEX_1         = 1;

    // ODP2 rating mode (0 = kW, 1 = hp)
    public static final int STATE_0         = 0;
    /**
     * The rating mode is also carried by bit 0x10 of the drive id. matchesCode maps a set bit to
     * STATE_1 and compares power against hpRating, and a clear bit to STATE_0 and kwRating. In the
     * model table every even index is STATE_0 and every odd index is STATE_1.
     */
    public static final int STATE_1         = 1;

    /**
     * Passed as the enclosure argument of ModelSpec, which does not keep it. The table gives
     * SMALL_FRAME to frames 2 and 3 and LARGE_FRAME to frames 4 to 7.
     */
    public static final int SMALL_FRAME = 20;
    public static final int LARGE_FRAME = 55;

    public static final double DOUBLE_1152 = 1152;
  	public static final double DOUBLE_0_A = 0;
  	public static final double DOUBLE_7 = 7;
  	public static final double DOUBLE_0_B = 0;

    // ODP2 parameters
    public static final int PARAM_109 = 109;
    /**
     * Detection reads these in a fixed order: create first reads PARAM_109, then
     * PARAM_SOFTWARE_VERSION, and readModel checks PARAM_DRIVE_TYPE before reading PARAM_DRIVE_ID.
     * All are read with TRANSFER_DOUBLE; the last three values are truncated to int before use.
     */
    public static final int PARAM_DRIVE_ID = 91;
    public static final int PARAM_SOFTWARE_VERSION = 94;
    public static final int PARAM_DRIVE_TYPE = 96;

    // supported software version
    public static final int SW_VERSION_100 = 100;

    /**
     * Compared with the truncated value of PARAM_DRIVE_TYPE. Any other value makes readModel
     * throw, so create fails for such a drive when its software version reads as 100.
     */
    public static final int DRIVE_TYPE_ODP2 = 0x1000;

    /**
     * Describes all models of the ODP2 drive.
     */
  	private static final ModelSpec[] MODELS = {
    		new ModelSpec(0,  "ODP-2-22075-1KF42", 2, VOLTAGE_230, 1, 0.75, STATE_0, 4.3,  SMALL_FRAME, 1),
    		new ModelSpec(1,  "ODP-2-22010-1HF42", 2, VOLTAGE_230, 1, 1.0,  STATE_1, 4.3,  SMALL_FRAME, 1),
    		new ModelSpec(2,  "ODP-2-22150-1KF42", 2, VOLTAGE_230, 1, 1.5,  STATE_0, 7.0,  SMALL_FRAME, 1),
    		new ModelSpec(3,  "ODP-2-22020-1HF42", 2, VOLTAGE_230, 1, 2.0,  STATE_1, 7.0,  SMALL_FRAME, 1),
    		new ModelSpec(4,  "ODP-2-22220-1KF42", 2, VOLTAGE_230, 1, 2.2,  STATE_0, 10.5, SMALL_FRAME, 1),
    		new ModelSpec(5,  "ODP-2-22030-1HF42", 2, VOLTAGE_230, 1, 3.0,  STATE_1, 10.5, SMALL_FRAME, 1),
    		new ModelSpec(6,  "ODP-2-22075-3KF42", 2, VOLTAGE_230, 3, 0.75, STATE_0, 4.3,  SMALL_FRAME, 1),
    		new ModelSpec(7,  "ODP-2-22010-3HF42", 2, VOLTAGE_230, 3, 1.0,  STATE_1, 4.3,  SMALL_FRAME, 1),
    		new ModelSpec(8,  "ODP-2-22150-3KF42", 2, VOLTAGE_230, 3, 1.5,  STATE_0, 7.0,  SMALL_FRAME, 1),
    		new ModelSpec(9,  "ODP-2-22020-3HF42", 2, VOLTAGE_230, 3, 2.0,  STATE_1, 7.0,  SMALL_FRAME, 1),
    		new ModelSpec(10, "ODP-2-22220-3KF42", 2, VOLTAGE_230, 3, 2.2,  STATE_0, 10.5, SMALL_FRAME, 1),
    		new ModelSpec(11, "ODP-2-22030-3HF42", 2, VOLTAGE_230, 3, 3.0,  STATE_1, 10.5, SMALL_FRAME, 1),
    		new ModelSpec(12, "ODP-2-32040-3KF42", 3, VOLTAGE_230, 3, 4.0,  STATE_0, 18.0, SMALL_FRAME, 1),
    		new ModelSpec(13, "ODP-2-32050-3HF42", 3, VOLTAGE_230, 3, 5.0,  STATE_1, 18.0, SMALL_FRAME, 1),
    		new ModelSpec(14, "ODP-2-24075-3KF42", 2, VOLTAGE_400, 3, 0.75, STATE_0, 2.2,  SMALL_FRAME, 1),
    		new ModelSpec(15, "ODP-2-24010-3HF42", 2, VOLTAGE_460, 3, 1.0,  STATE_1, 2.2,  SMALL_FRAME, 1),
    		new ModelSpec(16, "ODP-2-24150-3KF42", 2, VOLTAGE_400, 3, 1.5,  STATE_0, 4.1,  SMALL_FRAME, 1),
    		new ModelSpec(17, "ODP-2-24020-3HF42", 2, VOLTAGE_460, 3, 2.0,  STATE_1, 4.1,  SMALL_FRAME, 1),
    		new ModelSpec(18, "ODP-2-24220-3KF42", 2, VOLTAGE_400, 3, 2.2,  STATE_0, 5.8,  SMALL_FRAME, 1),
    		new ModelSpec(19, "ODP-2-24030-3HF42", 2, VOLTAGE_460, 3, 3.0,  STATE_1, 5.8,  SMALL_FRAME, 1),
    		new ModelSpec(20, "ODP-2-24400-3KF42", 2, VOLTAGE_400, 3, 4.0,  STATE_0, 9.5,  SMALL_FRAME, 1),
    		new ModelSpec(21, "ODP-2-24050-3HF42", 2, VOLTAGE_460, 3, 5.0,  STATE_1, 9.5,  SMALL_FRAME, 1),
    		new ModelSpec(22, "ODP-2-34055-3KF42", 3, VOLTAGE_400, 3, 5.5,  STATE_0, 14.0, SMALL_FRAME, 1),
    		new ModelSpec(23, "ODP-2-34075-3HF42", 3, VOLTAGE_460, 3, 7.5,  STATE_1, 14.0, SMALL_FRAME, 1),
    		new ModelSpec(24, "ODP-2-34075-3KF42", 3, VOLTAGE_400, 3, 7.5,  STATE_0, 18.0, SMALL_FRAME, 1),
    		new ModelSpec(25, "ODP-2-34100-3HF42", 3, VOLTAGE_460, 3, 10.0, STATE_1, 18.0, SMALL_FRAME, 1),
    		new ModelSpec(26, "ODP-2-34110-3KF42", 3, VOLTAGE_400, 3, 11.0, STATE_0, 24.0, SMALL_FRAME, 1),
    		new ModelSpec(27, "ODP-2-34150-3HF42", 3, VOLTAGE_460, 3, 15.0, STATE_1, 24.0, SMALL_FRAME, 1),
    		new ModelSpec(28, "ODP-2-42055-3KF4N", 4, VOLTAGE_230, 3, 5.5,  STATE_0, 25.0, LARGE_FRAME, 1),
    		new ModelSpec(29, "ODP-2-32075-3HF4N", 4, VOLTAGE_230, 3, 7.5,  STATE_1, 25.0, LARGE_FRAME, 1),
    		new ModelSpec(30, "ODP-2-42075-3KF4N", 4, VOLTAGE_230, 3, 7.5,  STATE_0, 39.0, LARGE_FRAME, 1),
    		new ModelSpec(31, "ODP-2-42100-3HF4N", 4, VOLTAGE_230, 3, 10.0, STATE_1, 39.0, LARGE_FRAME, 1),
    		new ModelSpec(32, "ODP-2-42110-3KF4N", 4, VOLTAGE_230, 3, 11.0, STATE_0, 46.0, LARGE_FRAME, 1),
    		new ModelSpec(33, "ODP-2-42150-3HF4N", 4, VOLTAGE_230, 3, 15.0, STATE_1, 46.0, LARGE_FRAME, 1),
    		new ModelSpec(34, "ODP-2-52150-3KF4N", 5, VOLTAGE_230, 3, 15.0, STATE_0, 61.0, LARGE_FRAME, 1),
    		new ModelSpec(35, "ODP-2-52020-3HF4N", 5, VOLTAGE_230, 3, 20.0, STATE_1, 61.0, LARGE_FRAME, 1),
    		new ModelSpec(36, "ODP-2-52185-3KF4N", 5, VOLTAGE_230, 3, 18.5, STATE_0, 72.0, LARGE_FRAME, 1),
    		new ModelSpec(37, "ODP-2-52025-3HF4N", 5, VOLTAGE_230, 3, 25.0, STATE_1, 72.0, LARGE_FRAME, 1),
    		new ModelSpec(38, "ODP-2-62022-3KF4N", 6, VOLTAGE_230, 3, 22.0, STATE_0, 90.0, LARGE_FRAME, 1),
    		new ModelSpec(39, "ODP-2-62030-3HF4N", 6, VOLTAGE_230, 3, 30.0, STATE_1, 90.0, LARGE_FRAME, 1),
    		new ModelSpec(40, "ODP-2-62030-3KF4N", 6, VOLTAGE_230, 3, 30.0, STATE_0, 110,  LARGE_FRAME, 1),
    		new ModelSpec(41, "ODP-2-62040-3HF4N", 6, VOLTAGE_230, 3, 40.0, STATE_1, 110,  LARGE_FRAME, 1),
    		new ModelSpec(42, "ODP-2-62037-3KF4N", 6, VOLTAGE_230, 3, 37.0, STATE_0, 150,  LARGE_FRAME, 1),
    		new ModelSpec(43, "ODP-2-62050-3HF4N", 6, VOLTAGE_230, 3, 50.0, STATE_1, 150,  LARGE_FRAME, 1),
    		new ModelSpec(44, "ODP-2-62045-3KF4N", 6, VOLTAGE_230, 3, 45.0, STATE_0, 180,  LARGE_FRAME, 1),
    		new ModelSpec(45, "ODP-2-62060-3HF4N", 6, VOLTAGE_230, 3, 60.0, STATE_1, 180,  LARGE_FRAME, 1),
    		new ModelSpec(46, "ODP-2-72055-3KF4N", 7, VOLTAGE_230, 3, 55.0, STATE_0, 202,  LARGE_FRAME, 1),
    		new ModelSpec(47, "ODP-2-72075-3HF4N", 7, VOLTAGE_230, 3, 75.0, STATE_1, 202,  LARGE_FRAME, 1),
    		new ModelSpec(48, "ODP-2-72075-3KF4N", 7, VOLTAGE_230, 3, 75.0, STATE_0, 240,  LARGE_FRAME, 1),
    		new ModelSpec(49, "ODP-2-72100-3HF4N", 7, VOLTAGE_230, 3, 100,  STATE_1, 240,  LARGE_FRAME, 1),
    		new ModelSpec(50, "ODP-2-72090-3KF4N", 7, VOLTAGE_230, 3, 90.0, STATE_0, 300,  LARGE_FRAME, 1),
    		new ModelSpec(51, "ODP-2-72120-3HF4N", 7, VOLTAGE_230, 3, 120,  STATE_1, 300,  LARGE_FRAME, 1),
    		new ModelSpec(52, "ODP-2-44110-3KF4N", 4, VOLTAGE_400, 3, 11.0, STATE_0, 25.0, LARGE_FRAME, 1),
    		new ModelSpec(53, "ODP-2-44150-3HF4N", 4, VOLTAGE_460, 3, 15.0, STATE_1, 25.0, LARGE_FRAME, 1),
    		new ModelSpec(54, "ODP-2-44150-3KF4N", 4, VOLTAGE_400, 3, 15.0, STATE_0, 30.0, LARGE_FRAME, 1),
    		new ModelSpec(55, "ODP-2-44200-3HF4N", 4, VOLTAGE_460, 3, 20.0, STATE_1, 30.0, LARGE_FRAME, 1),
    		new ModelSpec(56, "ODP-2-44185-3KF4N", 4, VOLTAGE_400, 3, 18.5, STATE_0, 39.0, LARGE_FRAME, 1),
    		new ModelSpec(57, "ODP-2-44250-3HF4N", 4, VOLTAGE_460, 3, 25.0, STATE_1, 39.0, LARGE_FRAME, 1),
    		new ModelSpec(58, "ODP-2-44220-3KF4N", 4, VOLTAGE_400, 3, 22.0, STATE_0, 46.0, LARGE_FRAME, 1),
    		new ModelSpec(59, "ODP-2-44300-3HF4N", 4, VOLTAGE_460, 3, 30.0, STATE_1, 46.0, LARGE_FRAME, 1),
    		new ModelSpec(60, "ODP-2-54300-3KF4N", 5, VOLTAGE_400, 3, 30.0, STATE_0, 61.0, LARGE_FRAME, 1),
    		new ModelSpec(61, "ODP-2-54040-3HF4N", 5, VOLTAGE_460, 3, 40.0, STATE_1, 61.0, LARGE_FRAME, 1),
    		new ModelSpec(62, "ODP-2-54370-3KF4N", 5, VOLTAGE_400, 3, 37.0, STATE_0, 72.0, LARGE_FRAME, 1),
    		new ModelSpec(63, "ODP-2-54050-3HF4N", 5, VOLTAGE_460, 3, 50.0, STATE_1, 72.0, LARGE_FRAME, 1),
    		new ModelSpec(64, "ODP-2-64045-3KF4N", 6, VOLTAGE_400, 3, 45.0, STATE_0, 90.0, LARGE_FRAME, 1),
    		new ModelSpec(65, "ODP-2-64060-3HF4N", 6, VOLTAGE_460, 3, 60.0, STATE_1, 90.0, LARGE_FRAME, 1),
    		new ModelSpec(66, "ODP-2-64055-3KF4N", 6, VOLTAGE_400, 3, 55.0, STATE_0, 110,  LARGE_FRAME, 1),
    		new ModelSpec(67, "ODP-2-64075-3HF4N", 6, VOLTAGE_460, 3, 75.0, STATE_1, 110,  LARGE_FRAME, 1),
    		new ModelSpec(68, "ODP-2-64075-3KF4N", 6, VOLTAGE_400, 3, 75.0, STATE_0, 150,  LARGE_FRAME, 1),
    		new ModelSpec(69, "ODP-2-64100-3HF4N", 6, VOLTAGE_460, 3, 100,  STATE_1, 150,  LARGE_FRAME, 1),
    		new ModelSpec(70, "ODP-2-64090-3KF4N", 6, VOLTAGE_400, 3, 90.0, STATE_0, 180,  LARGE_FRAME, 1),
    		new ModelSpec(71, "ODP-2-64150-3HF4N", 6, VOLTAGE_460, 3, 150,  STATE_1, 180,  LARGE_FRAME, 1),
    		new ModelSpec(72, "ODP-2-74110-3KF4N", 7, VOLTAGE_400, 3, 110,  STATE_0, 202,  LARGE_FRAME, 1),
    		new ModelSpec(73, "ODP-2-74160-3HF4N", 7, VOLTAGE_460, 3, 160,  STATE_1, 202,  LARGE_FRAME, 1),
    		new ModelSpec(74, "ODP-2-74132-3KF4N", 7, VOLTAGE_400, 3, 132,  STATE_0, 240,  LARGE_FRAME, 1),
    		new ModelSpec(75, "ODP-2-74200-3HF4N", 7, VOLTAGE_460, 3, 200,  STATE_1, 240,  LARGE_FRAME, 1),
    		new ModelSpec(76, "ODP-2-74160-3KF4N", 7, VOLTAGE_400, 3, 160,  STATE_0, 302,  LARGE_FRAME, 1),
    		new ModelSpec(77, "ODP-2-74250-3HF4N", 7, VOLTAGE_460, 3, 250,  STATE_1, 302,  LARGE_FRAME, 1),
    };

    /**
     * The models at even indices of the model table.
     */
  	private static final ModelSpec[] EVEN_MODELS = {
  			MODELS[0],  MODELS[2],  MODELS[4],  MODELS[6],  MODELS[8],
  			MODELS[10],  MODELS[12],  MODELS[14],  MODELS[16], MODELS[18],
  			MODELS[20], MODELS[22], MODELS[24], MODELS[26], MODELS[28],
  			MODELS[30], MODELS[32], MODELS[34],
  			MODELS[36], MODELS[38],  MODELS[40], MODELS[42], MODELS[44],
  			MODELS[46], MODELS[48], MODELS[50], MODELS[52], MODELS[54],
  			MODELS[56], MODELS[58], MODELS[60], MODELS[62], MODELS[64],
  			MODELS[66], MODELS[68], MODELS[70], MODELS[72], MODELS[74], MODELS[76],
    };

    /**
     * The models at odd indices of the model table.
     */
  	private static final ModelSpec[] ODD_MODELS = {
  			MODELS[1],  MODELS[3],  MODELS[5],  MODELS[7],  MODELS[9],
  			MODELS[11],  MODELS[13],  MODELS[15],  MODELS[17], MODELS[19],
  			MODELS[21], MODELS[23], MODELS[25], MODELS[27], MODELS[29],
  			MODELS[31], MODELS[33], MODELS[35],
  			MODELS[37], MODELS[39],  MODELS[41], MODELS[43], MODELS[45],
  			MODELS[47], MODELS[49], MODELS[51], MODELS[53], MODELS[55],
  			MODELS[57], MODELS[59], MODELS[61], MODELS[63], MODELS[65],
  			MODELS[67], MODELS[69], MODELS[71], MODELS[73], MODELS[75], MODELS[77],
    };

    /**
     * The only version object: DEFAULT_SOFTWARE_VERSION and PHANTOM_VERSIONS both refer to it, and
     * VersionedDevice loads its shared parameter table for it.
     */
    private static final SoftwareVersion SW_1_00 = new SoftwareVersion(SW_VERSION_100, "1.00");

    /**
     * Returned by getSoftwareVersionForValue for any value it does not recognise.
     */
    public static final SoftwareVersion DEFAULT_SOFTWARE_VERSION = SW_1_00;


    /**
     * Array containing all software versions available for phantom drives.
     */
    public static final SoftwareVersion[] PHANTOM_VERSIONS = {SW_1_00};

    /**
     * Empty list of managed PMC parameter ids.
     */
	private static final int[] NO_PARAMS = new int[0];

    /**
     * Array containing the parameter ids of all drive parameters
     * that may not be removed from a user's parameter settings.
     */
    private static final int[] FIXED_PARAMS = { PARAM_109 };

    /**
     * Default parameter file for the ODP2 drive
     */
    private static final String TYPE0C_PATH = "com/evlalix/dw1/tools/data/type0C.txt";

    /**
     * Default function block file for the ODP2 drive
     */
    private static final String TYPE0C_FB_PATH = "com/evlalix/dw1/tools/data/type0Cfb.txt";

    /**
     * Comparator for constructing the standard display order for
     * parameters.
     */
    private static final Comparator PARAM_COMPARATOR = Parameter.DISPLAY_ORDER;

    /**
     * Default <code>DPane</code> file showing ODP2 diagram and parameters
     */
    private static final String DIAGRAM_PATH = "type0C/odp2.dvg";

    /**
     * Quick setup <code>DPane</code> file
     */
    private static final String QS_DIAGRAM_PATH = "type0C/qs/qs.dvg";

    /**
     * Lookup array containing paths for bitmaps displaying
     * diagrams of the respective drive frame sizes.
     */
    private static final String[] IMAGE_PATHS = {
    	null,
    	"type0C/odp2-2.jpg",
    	"type0C/odp2-3.jpg",
   		"type0C/odp2-4.jpg",
    	"type0C/odp2-5.jpg",
    	"type0C/odp2-6.jpg",
    	"type0C/odp2-7.jpg",
    };
    
    /**
     * Indexed like IMAGE_PATHS through modelIndex(), which yields the frame minus one. Entry 0 is
     * null and no table frame maps to it, since table frames run from 2 to 7.
     */
    private static final String[] ICON_PATHS = {
    		null,
    		"type0C/odp2-2.gif",
    		"type0C/odp2-3.gif",
       		"type0C/odp2-4.gif",
        	"type0C/odp2-5.gif",
        	"type0C/odp2-6.gif",
        	"type0C/odp2-7.gif",
        };
    
    /**
     * Lookup array containing paths for bitmaps displaying
     * phantom diagrams of the respective drive frame sizes.
     */
    private static final String[] PHANTOM_IMAGE_PATHS = {
        null,
    	"type0C/odp2-2-phantom.jpg",
    	"type0C/odp2-3-phantom.jpg",
    	"type0C/odp2-4-phantom.jpg",
    	"type0C/odp2-5-phantom.jpg",
    	"type0C/odp2-6-phantom.jpg",
    	"type0C/odp2-7-phantom.jpg",
    };
    
    /**
     * Path to a bitmap used for displaying an image of unresolved
     * drive units.
     */
    private static final String UNKNOWN_IMAGE_PATH = "type0C/odp2-unknown.jpg";

    /**
     * Path to a DW-System file containing default parameter
     * settings for ODP2 drives.
     */
    private static final String DEFAULTS_PATH = "type0C/defaults.dw-system";

    /**
     * Cached reference to the standard diagram image.
     */
    protected DItem cachedImage = null;
    
    /**
     * Cached reference to the phantom diagram image.
     */
    protected DItem phantomImage = null;
    
    /**
     * Cached reference to a diagram image used when a drive
     * could not be resolved.
     */
    private static DItem unknownImage = null;
    
    /**
     * Filled on the first getIcon call and reused by every later call on this instance.
     */
    protected Icon icon = null;
    
    /**
     * The specific Model of this drive.
     */
    private Model model;

    /**
     * The software version of this drive.
     */
    private SoftwareVersion softwareVersion;

    /**
     * Array containing information about predefined function
     * blocks supported by this drive.
     */
    private DeviceFunctionBlock[] functionBlocks = null;

    /**
     * Default settings.  The first member is the parameter id,
     * the second is the default setting.
     */
    private static final int[][] DEFAULT_SETTINGS = {
        { 112,   6 },
        { 113,   0 },
        { 236,   1 },
        { 406,   3 },

        { 507,   0 },
        { 610,   0 },

	{ 626, 1000 },
	{ 627,   0 },

        { 901,   0 },
	{ 902,   0 },
	{ 903,   0 },
	{ 904,   0 },
	{ 905,   0 },
	{ 906,   0 },
	{ 907,   0 },
	{ 908,  17 },
	{ 909,   0 },
	{ 910,   6 },
	{ 911,   6 },
	{ 912,   6 },
	{ 913,   6 },
	{ 914,   6 },
	{ 915,   6 },
	{ 916,   6 },
	{ 917,   6 },
        { 918,   0 },
	{ 919,   0 },
	{ 920,   0 },
	{ 921,   0 },
	{ 922,   0 },
	{ 923,   0 },
	{ 924,   0 },
	{ 925,   0 },
	{ 926,   0 },
	{ 927,   0 },
	{ 928,   0 },
	{ 929,   0 },
	{ 930,   0 },
	{ 931,   0 },
	{ 933,   2 },
	{ 934,   2 },
	{ 935,   1 },
	{ 936,   1 },

        { 940,   0 },
    };
    
    /**
     * Values of control-mode parameter 401 that isParameterEnabled accepts; any other value makes
     * it throw a RuntimeException.
     */
    private static final int MODE_0 = 0;
    private static final int MODE_1 = 1;
    private static final int MODE_2 = 2;
    private static final int MODE_3 = 3;
    private static final int MODE_4 = 4;
    private static final int MODE_5 = 5;

    /**
     * Ids hidden in each mode: a parameter listed for the current mode is reported as disabled.
     * Modes 0 and 1 hide the same four ids.
     */
    private static final int[] MODE_0_PARAMS = {
    	106, 111, 410, 411 };
    
    private static final int[] MODE_1_PARAMS = {
    	106, 111, 410, 411 };
    
    private static final int[] MODE_2_PARAMS = {
    	403, 404, 406, 407, 408, 409, 609, 709, 713 };
    
    /**
     * With an empty list containsId never matches, so in modes 3 to 5 every parameter is enabled.
     */
    private static final int[] MODE_3_PARAMS = {
    	};
    
    private static final int[] MODE_4_PARAMS = {
    	};
    
    private static final int[] MODE_5_PARAMS = {
    	};
    
    /**
     * Looked up in initParameters; this device then listens to its value changes until dispose.
     */
    private static final int CONTROL_PARAM_ID = 401;
    
    /**
     * Control mode parameter; its value decides which parameters are hidden.
     */
    private Parameter controlParam = null;

    /**
     * The accessors hand out the static arrays themselves, so callers must not write into them.
     * ModelSpec(Model) reads MODELS by position and relies on each entry's id equalling its index,
     * and the even and odd arrays share the same element objects.
     */
    public static ModelSpec[] getAllModels() {
        return MODELS;
    }

    /**
     * The odd table indices hold exactly the horsepower-rated (STATE_1) entries, and getEvenModels
     * returns the kilowatt-rated (STATE_0) ones; each array has 39 entries.
     */
    public static ModelSpec[] getOddModels() {
        return ODD_MODELS;
    }

    public static ModelSpec[] getEvenModels() {
        return EVEN_MODELS;
    }
    
    /**
     * Find out if a specified drive unit can read parameter 109.
     * 
     * @param device given device
     * @return true if the parameter could be read
     */
    private static boolean hasParam109(Factory device) {
	    // Any exception from the read, of whatever type, is taken to mean the parameter is absent.
	    // The value read is discarded.
	    try {
	        device.readValue(PARAM_109, Parameter.TRANSFER_DOUBLE);
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
    }

    /**
     * Read the model of a specified drive.
     * 
     * @param device
     * @return the matching model, or the unknown model if none matches
     * @throws Exception if the drive is not an ODP2
     */
    public static Model readModel(Device device) throws Exception {
        // The type check comes first, so a foreign drive is rejected before its id is interpreted
        // with the ODP2 bit layout.
        int driveType = (int)device.readValue(PARAM_DRIVE_TYPE, Parameter.TRANSFER_DOUBLE);
        if (driveType == DRIVE_TYPE_ODP2) {
        	int driveId = (int)device.readValue(PARAM_DRIVE_ID, Parameter.TRANSFER_DOUBLE);
            // Linear search in table order; the first entry whose matchesCode accepts the id wins.
            // Example: id 0x2140 has frame 2, voltage code 1, phase code 4 (single phase), the kW
            // mode bit clear and type 0. This matches MODELS[0]: 230 V, one phase, power 0.75,
            // which equals kwRating(2, 0).
            for (int i = 0; i < MODELS.length; i++) {
                if (MODELS[i].matchesCode(driveId)) {
                    return MODELS[i];
                }
            }
            
            // No model matched. The user is shown the id in hex, and Model.UNKNOWN is returned
            // instead of throwing, so create still builds a VersionedDevice for this drive.
            Toolbox.showMessage("Unable to find ODP2 model for: id = 0x" + Integer.toHexString(driveId));
            return Model.UNKNOWN;
        }
        else {
            // The type read is reported in hex; create does not catch this, so the exception
            // leaves create as well.
            throw new Exception("Drive is not an ODP2 3GV, Drive Type is 0x" + Integer.toHexString(driveType));
        }
    }

    /**
     * Return all software versions defined for the specified model.
     * 
     * @param modelId
     * @return
     */
    public static SoftwareVersion[] getSoftwareVersionsForPhantoms(int modelId) {
        // The model id is ignored; every model gets the same single-entry static array.
        return PHANTOM_VERSIONS;
    }

    public static int getSoftwareVersionParameterId() {
        return PARAM_SOFTWARE_VERSION;
    }

    public static SoftwareVersion getSoftwareVersionForValue(double value) {
        // Scales by 100 and truncates, so 1.00 gives 100 and SW_1_00. Every other value takes the
        // default branch, which returns the same object.
        int mainVersion = (int)(value * 100);
        switch (mainVersion) {
        case SW_VERSION_100:
          return SW_1_00;
        default:
          return DEFAULT_SOFTWARE_VERSION;
        }
    }

    /**
     * Chooses the subclass. A drive whose parameter 109 cannot be read becomes a FallbackDevice.
     * Otherwise the software version, truncated to an int, selects VersionedDevice for 100 and
     * UnknownDevice for any other value.
     */
    public static DeviceODP2 create(Factory device) throws Exception {
        if (hasParam109(device)) {
            int softwareVersion = (int)device.readValue(PARAM_SOFTWARE_VERSION, Parameter.TRANSFER_DOUBLE);
            switch (softwareVersion) {
            case SW_VERSION_100:
                // readModel may throw for a foreign drive type, and that exception propagates out
                // of create. The firmware version read by the factory is passed as the portState
                // argument.
                return new VersionedDevice(device.getAddress(), device.getFirmwareVersion(), readModel(device));
            default:
                return new UnknownDevice(device.getAddress(), device.getFirmwareVersion());
            }
        }
        else {
            return new FallbackDevice(device);
        }
    }

    /**
     * No drive is contacted: the phantom takes its model and version from the caller, and
     * deviceIndex is passed on to Firmware.openFirmware.
     */
    public static DeviceODP2 createPhantom(DeviceAddress deviceAddress, Model model, SoftwareVersion softwareVersion,
            int deviceIndex) throws Exception {
        return new PhantomDevice(deviceAddress, model, softwareVersion, deviceIndex);
    }

    /**
     * Construct a drive device with the specified model and software version.
     * 
     * @param deviceAddress
     * @param model
     * @param softwareVersion
     * @throws Exception
     */
    private DeviceODP2(DeviceAddress deviceAddress,Model model, SoftwareVersion softwareVersion)
            throws Exception {
        
        super(deviceAddress, Type.ODP2);
        // null, a ModelSpec or Model.UNKNOWN is kept as given. Any other Model is wrapped, and the
        // wrapper copies the table entry with the same id; an id outside 0 to 77 throws a
        // RuntimeException from the constructor.
        if (model == null || model instanceof ModelSpec || model == Model.UNKNOWN) {
            this.model = model;
        }
        else {
            // wrap it in a ModelSpec so model dependent functionality will work right...
            this.model = new ModelSpec(model);
        }
        this.softwareVersion = softwareVersion;
    }

    /**
     * @see com.evlalix.dw1.tools.model.Device#getModel()
     */
    public Model getModel() {
        return model;
    }

    /* @see com.evlalix.dw1.tools.model.Device#getSoftwareVersion() */
    public SoftwareVersion getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Pull and push intervals and the rate unit are fixed values, the same for every ODP2 model
     * and version.
     */
    public int getPullInterval() {
        return 32;
    }

    public int getPushInterval() {
        return 32;
    }

    public double getRateUnit() {
        return 5;
    }

    public int[] getFixedParameterIds() {
        return FIXED_PARAMS;
    }

    /**
     * Resolved drives manage no PMC parameters and return an empty array; FallbackDevice overrides
     * this and returns null.
     */
    protected int[] getManagedPmcParams() {
        return NO_PARAMS;
    }

    /**
     * Parameter 109 also serves as the velocity PMC parameter; FallbackDevice uses this same
     * parameter as its verify parameter.
     */
    protected Parameter getVelocityPmcParam() {
        return getParameter(PARAM_109);
    }

    /**
     * Compute a device ID from the given settings.
     * 
     * @param deviceTypeEntry
     * @return
     * @throws Exception
     */
    protected int computeDeviceId(HashMap deviceTypeEntry) throws Exception {
        // Example: a map whose Integer key 94 holds "1.00" gives 1.00 * 100 = 100. A map without
        // that key gives 0. A non-numeric string makes Double.parseDouble throw
        // NumberFormatException, which leaves the method.
        int result = 0;

        // the software version string times 100 forms the device id version
        String swVersion = (String) deviceTypeEntry.get(new Integer(94));
        if (swVersion != null) {
            result = (int)(Double.parseDouble(swVersion) * 100);
        }

        return result;
    }

    public boolean isTargetSupported() {
        return true;
    }

    public String getDvgPath() {
        return DIAGRAM_PATH;
    }

    protected DItem getPicture() {
        // The loaded image is cached per instance. When loading fails, the superclass picture is
        // returned without being cached, so the next call tries the load again.
        if (cachedImage == null) {
            try {
                cachedImage = new DImage(0.0, 0.0, 1, Toolbox.getImage(IMAGE_PATHS[modelIndex()]));
            }
            catch (Exception e) {
                return super.getPicture();
            }
        }
        return cachedImage;
    }

    /**
     * Index into the image tables, derived from the model's frame size.
     */
    protected int modelIndex() {
      // The model is looked up by id in the table, so a wrapped ModelSpec and the table entry it
      // copies give the same index. Frame 2 gives index 1 (odp2-2) and frame 7 gives 6 (odp2-7). A
      // null model, or an id found nowhere in the table, gives 1, the frame-2 images.
      if (model != null) {
        for (int i = 0; i < MODELS.length; ++i) {
          if (MODELS[i].getId() == model.getId()) {
      	    return MODELS[i].frame - 1;
          }
        }
      }
      return 1;
    }
    
    public Icon getIcon() {
            // Uses the same frame index as getPicture, so the icon and the diagram image show the
            // same frame size.
            if (icon == null) {
                icon = Toolbox.getIcon(ICON_PATHS[modelIndex()]);
            }
            return icon;
    }
    
    public String getQuickstartPath() {
        return QS_DIAGRAM_PATH;
    }

    /**
     * Only error code 6 is treated as an expected PPO error; every other code is not.
     */
    protected boolean expectPpoError(int errorCode) {
        return errorCode == 6;
    }

    public String getErrorMessage(int id) {
        // Codes 249 to 251 (0xF9 to 0xFB) have their own resource strings, whose keys end in the
        // hex value. Any other id appends its decimal value to the generic unknown-code text.
        switch (id) {
        case 249:
            return Toolbox.getString("DEV_ERRCODE_F9");
        case 250:
            return Toolbox.getString("DEV_ERRCODE_FA");
        case 251:
            return Toolbox.getString("DEV_ERRCODE_FB");
        default:
            String result = Toolbox.getString("ERRCODE_UNKNOWN") + id;
            return result;
        }
    }

    public boolean supportsFile() {
        return true;
    }

    public DeviceFunctionBlock[] getFunctionBlocks() {
        // Loaded once, on first use. If loading the rows throws, the error is shown, the field
        // stays null, this call returns null and the next call tries again. If a
        // DeviceFunctionBlock constructor throws later, the partly filled array is kept.
        if (functionBlocks == null) {
            try {
                DeviceFunctionBlock.DevInfo[] info = FileUtilities.loadParameterRows(TYPE0C_FB_PATH, this);
                functionBlocks = new DeviceFunctionBlock[info.length];
                for (int i = 0; i < info.length; i++) {
                    // A null row leaves a null slot at the same index, so callers of
                    // getFunctionBlocks must allow for null entries.
                    if (info[i] != null) {
                        functionBlocks[i] = new DeviceFunctionBlock(this, info[i]);
                    }
                }
            }
            catch (Exception e) {
                Toolbox.showException(e);
            }
        }

        return functionBlocks;
    }

    public boolean supportsAbortProtocol() {
        return true;
    }

    public boolean hasRestoreFactorySettings() {
        return true;
    }

    public boolean needsClearFaults() {
        // A clear-faults step is asked for exactly when the device reports a fault.
        return isFaulted();
    }

    public void applyDefaultSettings() throws Exception {
        // Each row is {parameter id, value}. The values are set in table order, from parameter 112
        // set to 6 first to parameter 940 set to 0 last.
        for (int i = 0; i < DEFAULT_SETTINGS.length; i++) {
            int id = DEFAULT_SETTINGS[i][0];
            int value = DEFAULT_SETTINGS[i][1];
            Parameter p = getParameter(id);
            p.setValue(value);
        }
    }

    /**
     * Confirm that the user wants to apply the default settings.
     * 
     * @param parent parent for dialog to be shown on top of
     */
    public boolean confirmDefaultSettings(Frame parent) {
        // Proceed is option 0 and Cancel option 1. Cancel is passed as the initially selected
        // option.
        String[] options = new String[] { Toolbox.getString("BUTTON_PROCEED"), Toolbox.getString("BUTTON_CANCEL") };

        int option = JOptionPane.showOptionDialog(parent, new String[] { Toolbox
                .getString("WARN_ODP_SETUP_0"), Toolbox.getString("WARN_ODP_SETUP_1"), Toolbox.getString("WARN_ODP_SETUP_2")},
                Toolbox.getString("WARNING"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, Toolbox
                        .getIcon("wrenchWarn.jpg"), options, options[1]);

        // showOptionDialog returns the index of the chosen option. Proceed is index 0, which
        // equals YES_OPTION; Cancel gives 1 and closing the dialog gives CLOSED_OPTION (-1), so
        // only Proceed returns true.
        boolean result = (option == JOptionPane.YES_OPTION);

        return result;
    }

    public URL getDefaultGraphicsUrl() throws Exception {
        return Toolbox.getGraphicsUrl(DEFAULTS_PATH);
    }

    protected void initParameters() {
        // super.initParameters runs first; only then is parameter 401 looked up and this device
        // added as its listener, so control-mode changes reach handleEvent. If the index has no
        // parameter 401, no listener is added and isParameterEnabled treats every non-null
        // parameter as enabled.
        super.initParameters();
        controlParam = getParameter(CONTROL_PARAM_ID);
        if (controlParam != null) {
        	controlParam.addListener(this);
        }
    }
    
    public void dispose() {
    	// The listener is removed before super.dispose. Clearing the field makes a second dispose
    	// call skip this step, and isParameterEnabled then behaves as if no control parameter
    	// exists.
    	if (controlParam != null) {
    		controlParam.removeListener(this);
    		controlParam = null;
    	}
    	super.dispose();
    }
    
	/**
	 * Forwards a change of the control mode parameter as a device change.
	 */
	public boolean handleEvent(DEvent event) {
        boolean result = false;

		// This device registers only with parameter 401, so a VALUE_CHANGED event here means the
		// control mode changed. It is forwarded to FrameManager as event 29, with this device as
		// the source. Other event types are not handled and return false.
		switch (event.getType()) {
		case Parameter.VALUE_CHANGED:
			FrameManager.getInstance().notifyEvent(new DEvent(this, 29));
			result = true;
			break;
		default:
		    break;
		}
		
        return result;
	}
	
	public DEvent.EventKind getEventType() {
        return DEvent.PARAMETER_EVENTS;
	}

	/**
	 * Hides the parameters listed for the current control mode.
	 */
	public boolean isParameterEnabled(Parameter p) {
		boolean results = false;
		if (controlParam != null) {
			// The value is truncated to an int before the switch. Example: in mode 2, parameter
			// 406 is in MODE_2_PARAMS and is disabled, while 106 stays enabled. In mode 0, 106 is
			// disabled and 406 is enabled. A value outside 0 to 5 throws a RuntimeException
			// instead of returning.
			int value = (int)controlParam.getDoubleValue();
			
			switch (value) {
				case MODE_0: results = !containsId(p.id, MODE_0_PARAMS); break;
				case MODE_1: results = !containsId(p.id, MODE_1_PARAMS); break;
				case MODE_2: results = !containsId(p.id, MODE_2_PARAMS); break;
				case MODE_3: results = !containsId(p.id, MODE_3_PARAMS); break;
				case MODE_4: results = !containsId(p.id, MODE_4_PARAMS); break;
				case MODE_5: results = !containsId(p.id, MODE_5_PARAMS); break;
				default:
					throw new RuntimeException("Unknown ODP2 control mode " + value);
			}
		}
		else {
			// Without a control parameter nothing is hidden; only a null parameter counts as
			// disabled.
			results = p != null;
		}
		
		return results;
	}

	private static boolean containsId(int id, int[] params) {
		boolean results = false;
		// Linear scan that stops at the first match; an empty list never matches.
		for (int i = 0; i < params.length; i++) {
			if (params[i] == id) {
				results = true;
				break;
			}
		}
		return results;
	}

	public static Parameter.ParameterIndex getParameterTable() {
		// Reading this field initialises VersionedDevice if it has not been initialised yet, which
		// loads the version 1.00 table from TYPE0C_PATH. FallbackDevice obtains the same shared
		// table through this method.
		return VersionedDevice.PARAMETER_TABLE;
	}
	
	public static class VersionedDevice extends DeviceODP2 {
	    /**
	     * Loaded once during class initialisation and shared by every VersionedDevice and every
	     * FallbackDevice.
	     */
	    private static Parameter.ParameterIndex PARAMETER_TABLE
        = FileUtilities.loadParameters(TYPE0C_PATH, SW_1_00, PARAM_COMPARATOR);

		private VersionedDevice(DeviceAddress deviceAddress, int portState, Model model) throws Exception {
			// The version is fixed to SW_1_00, since create constructs this class only for version
			// 100. The shared index is set first, then firmware is created from portState and the
			// model, and initialize() runs last.
			super(deviceAddress, model, SW_1_00);
			setParameterIndex(PARAMETER_TABLE);
			setFirmware(Firmware.createFirmware(this, portState, model));

			initialize();
		}
	}
	
    public static class UnknownDevice extends DeviceODP2 {
        private UnknownDevice(DeviceAddress deviceAddress, int portState)
                throws Exception {
            // No parameter index, firmware or initialize() call. With a null model, modelIndex
            // falls back to index 1.
            super(deviceAddress, null, SoftwareVersion.UNKNOWN);
        }

        public void readAllParameters() {
            // Nothing to do, can't read any params...
        }

        public boolean isReadable() {
            return false;
        }
        
        /**
         * Stored in the static unknownImage shared with FallbackDevice, so whichever device fills
         * it first supplies the picture for all such devices. If the unknown image fails to load,
         * the picture from DeviceODP2.getPicture is cached in its place and no further load is
         * tried.
         */
        protected DItem getPicture() {
            if (unknownImage == null) {
                try {
                    unknownImage = new DImage(0.0, 0.0, 1, Toolbox.getImage(UNKNOWN_IMAGE_PATH));
                }
                catch (Exception e) {
                    unknownImage = super.getPicture();
                }
            }
            return unknownImage;
        }
    }

    /**
     * This class represents a drive that cannot yet be resolved enough
     * to determine a particular model.  Only function block addresses
     * can be read or written.
     */
    public static class FallbackDevice extends DeviceODP2 {
        private FallbackDevice(Factory factory) throws Exception {
            // Uses the shared version 1.00 table although the version is UNRESOLVED. Firmware is
            // created from the factory's firmware version, initialize() runs, and only then is the
            // device made inactive with setActive(false, null).
            super(factory.getAddress(), Model.UNKNOWN, SoftwareVersion.UNRESOLVED);
            setParameterIndex(getParameterTable());
            setFirmware(Firmware.createFirmware(this, factory.getFirmwareVersion(), Model.UNKNOWN));
            initialize();
            
            setActive(false, null);
        }
        
        /**
         * Same shared static cache as UnknownDevice.getPicture; whichever of the two classes loads
         * first fills it for both.
         */
        protected DItem getPicture() {
            if (unknownImage == null) {
                try {
                    unknownImage = new DImage(0.0, 0.0, 1, Toolbox.getImage(UNKNOWN_IMAGE_PATH));
                }
                catch (Exception e) {
                    unknownImage = super.getPicture();
                }
            }
            return unknownImage;
        }
        
        public byte[] readParameter(int address, ParameterTransferType transferType) throws Exception {
            // Addresses outside the function-block range are never sent. The caller gets null
            // rather than bytes or an exception.
            byte[] results = null;
        	if (FBE.FbeErrors.isFunctionBlockAddress(address)) {
        		results = super.readParameter(address, transferType);
        	}
        	return results;
        }
        
        public void writeParameter(int address, ParameterTransferType transferType, byte[] data) throws Exception {
        	// Writes are stricter than reads: a non-function-block address raises an exception
        	// carrying the localised unresolved-device message.
        	if (FBE.FbeErrors.isFunctionBlockAddress(address)) {
        		super.writeParameter(address, transferType, data);
        	}
        	else {
        		throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
        	}
        }

        public boolean isTargetSupported() {
            return false;
        }

        public void requestUpdate(Parameter parameter) {
            // Update requests for other parameters are dropped without notice.
            if (parameter.isFunctionBlockParameter()) {
                super.requestUpdate(parameter);
            }
        }
        
        /**
         * Only the address parameter is passed on; anything else
         * is replaced by <tt>null</tt>.
         */
        public void setFocusParameter(Parameter parameter) {
            if (parameter == null || parameter.isFunctionBlockParameter()) {
                super.setFocusParameter(parameter);
            }
            else {
                super.setFocusParameter(null);
            }
        }
        
        protected int[] getManagedPmcParams() {
            // Returns null here, where the base class returns an empty array.
            return null;
        }

        public boolean isReadOnly() {
            return true;
        }

        protected Parameter getVerifyParameter() {
            // Verification goes through parameter 109, the parameter whose failed read made create
            // choose this class.
            return getVelocityPmcParam();
        }
        
        /**
         * Once a reply for another parameter has bit 0x20 of byte 5 cleared,
         * the function blocks are mapped and the device is resolved again.
         */
        protected void handleResponse(Parameter parameter, byte[] payload) {
            // Function-block replies get the normal handling. For any other reply only byte 5 is
            // inspected and the payload is not processed further, so it must hold at least six
            // bytes.
            if (parameter.isFunctionBlockParameter()) {
                super.handleResponse(parameter, payload);
            }
            else {
                // Example: byte 5 = 0x25 has bit 0x20 set, and the reply is ignored; 0x05 has it
                // clear, and resolution starts. detach runs before the FrameManager notification
                // and the new Factory for the same address. Any exception from these steps is only
                // logged.
                if ((payload[5] & 0x20) == 0) {
                    try {
                        detach();

                        // now that the function block is mapped, we can resolve the whole
                        // device...
                        FrameManager.getInstance().notifyDeviceChanged(this);
                        
                        new Factory(address);
                    } 
                    catch (Exception e) {
                        Toolbox.logException(e);
                    }
                }
            }
        }
    }
    
    public static class PhantomDevice extends DeviceODP2 {
        public PhantomDevice(DeviceAddress deviceAddress, Model model, SoftwareVersion softwareVersion, int deviceIndex) throws Exception {
            super(deviceAddress, model, softwareVersion);
            // Each phantom loads its own parameter index for the given version instead of sharing
            // VersionedDevice's table. It then opens firmware by deviceIndex and initialises last.
            setParameterIndex(FileUtilities.loadParameters(TYPE0C_PATH, softwareVersion, PARAM_COMPARATOR));
            setFirmware(Firmware.openFirmware(this, deviceIndex, model));
            initialize();
        }
        
        protected DItem getPicture() {
            // Cached per instance in phantomImage. On failure the superclass picture is cached
            // instead, so the load is not tried again.
            if (phantomImage == null) {
                try {
                    phantomImage = new DImage(0.0, 0.0, 1, Toolbox.getImage(PHANTOM_IMAGE_PATHS[modelIndex()]));
                }
                catch (Exception e) {
                    phantomImage = super.getPicture();
                }
            }
            return phantomImage;
        }
    }

    /**
     * One row of the model table. It holds frame, voltage, phase count, power, rating mode, rated
     * current and flag; matchesCode uses these to decode drive ids, and the query methods use them
     * to describe the model.
     */
    public static class ModelSpec extends DeviceDefinition {
      
      private final int voltage;
      private final int phases;
      private final double power;
      private final int mode;
      private final double current;
      private final int flag;
      
      /**
       * 
       * @param id
       * @param code
       * @param frame
       * @param voltage
       * @param phases
       * @param power
       * @param mode
       * @param current
       * @param enclosure not stored
       * @param flag
       */
      private ModelSpec(int id, String code, int frame,
              int voltage, int phases, double power, int mode,
              double current, int enclosure, int flag)
      {
        // Id, code and frame go to the superclass; the enclosure argument is dropped.
        super(id, code, frame);
        this.voltage = voltage;
        this.phases = phases;
        this.power = power;
        this.mode = mode;
        this.current = current;
        this.flag = flag;
      }
      
      /**
       * Wrap up an existing <tt>Model</tt> instance as a ModelSpec instance so
       * model dependent functionality will still work right when it is constructed from
       * injected information.
       */
      private ModelSpec(Model model)
      {
        // The id must index MODELS, whose entries carry ids equal to their positions. Code and
        // frame given by the model are replaced by the table values, while the attributes passed
        // to super are kept.
        super(model.id, model.code, model.frame, model.attributes);
        
        if (model.id >= 0 && model.id < MODELS.length) {
            ModelSpec source = MODELS[model.id];
            
            // everything else comes from the ModelSpec array
            code = source.code;
            frame = source.frame;
            voltage = source.voltage;
            phases = source.phases;
            power = source.power;
            mode = source.mode;
            current = source.current;
            flag = source.flag;
        }
        else {
            throw new RuntimeException("invalid ODP2Model id: " + model.id);
        }
      }

      public boolean isLowVoltage() {
        // With only 230, 400 and 460 in the table, each entry satisfies exactly one of
        // isLowVoltage and isHighVoltage.
        return voltage == 230;
      }
      
      public boolean isHighVoltage() {
        return voltage == 400 || voltage == 460;
      }

      public boolean isSelectable() {
        return true;
      }

      public boolean isMultiPhase() {
        // The table holds only one- and three-phase entries, so this is true exactly for the
        // three-phase ones.
        return phases != 1;
      }
      
      public boolean isHorsepowerRated() {
        return mode == STATE_1;
      }
      
      public boolean isFlagged() {
        // Every table row passes 1 as flag, so this is true for table models and for wrapped
        // copies of them.
        return flag == 1;
      }
      
      public String getPowerRating(boolean downsize) {
        // downsize halves only three-phase ratings. Example: MODELS[24] (7.5, kW, three phase)
        // gives "3.75 kW" with downsize and "7.5 kW" without; MODELS[49] gives "100.0 hp", since
        // the double is appended in Double.toString form.
        StringBuffer buffer = new StringBuffer();
        double size = power;
        if (downsize && phases == 3) {
          size = power / 2;
        }
        buffer.append(size);
        buffer.append(isHorsepowerRated() ? " hp" : " kW");
        return buffer.toString();
      }

    /**
     * Rated horsepower keyed by frame and the 4-bit type field of the drive id. Pairs not listed
     * give NaN, and since a comparison with NaN is never equal, matchesCode then rejects the
     * entry. Example: hpRating(4, 2) is 20.0, which matches MODELS[55].
     */
    private static double hpRating(int frame, int id) {
        switch (frame) {
            case 2:
                switch(id) {
                    case  0: return 1.0;
                    case  1: return 2.0;
                    case  2: return 3.0;
                    case  3: return 1.0;
                    case  4: return 2.0;
                    case  5: return 3.0;
                    case  6: return 5.0;
                }
                break;
            case 3:
                switch(id) {
                    case  0: return 4.0;
                    case  1: return 5.0;
                    case  2: return 7.5;
                    case  3: return 7.5;
                    case  4: return 10.0;
                    case  5: return 15.0;
                }
                break;
            case 4:  
                switch(id) {
                    case  0: return 10.0;
                    case  1: return 15.0;
                    case  2: return 20.0;
                    case  3: return 25.0;
                    case  4: return 30.0;
                }
                break;
            case 5:
                switch(id) {
                    case  0: return 20.0;
                    case  1: return 25.0;
                    case  2: return 30.0;
                    case  3: return 40.0;
                    case  4: return 50.0;
                    case  5: return 60.0;
                }
                break;
            case 6:
                switch(id) {
                    case  0: return 30.0;
                    case  1: return 40.0;
                    case  2: return 50.0;
                    case  3: return 60.0;
                    case  4: return 60.0;
                    case  5: return 75.0;
                    case  6: return 100.0;
                    case  7: return 150.0;
                }
                break;
            case 7:
                switch(id) {
                    case  0: return 75.0;
                    case  1: return 100.0;
                    case  2: return 120.0;
                    case  3: return 160.0;
                    case  4: return 200.0;
                    case  5: return 250.0;
                }
                break;
        }
        
        //  return an invalid indicator value
        return Double.NaN;
    }

    /**
     * Kilowatt counterpart of hpRating with the same keys. Some frames list one rating under two
     * type codes; for example, frame 6 types 3 and 4 both give 45.0, so either code matches the 45
     * kW entries.
     */
    private static double kwRating(int frame, int id) {
        switch (frame) {
            case 2:
                switch(id) {
                    case  0: return 0.75;
                    case  1: return 1.5;
                    case  2: return 2.2;
                    case  3: return 0.75;
                    case  4: return 1.5;
                    case  5: return 2.2;
                    case  6: return 4.0;
                }
                break;
            case 3:
                switch(id) {
                    case  0: return 3.0;
                    case  1: return 4.0;
                    case  2: return 5.5;
                    case  3: return 5.5;
                    case  4: return 7.5;
                    case  5: return 11.0;
                }
                break;
            case 4:
                switch(id) {
                    case  0: return 7.5;
                    case  1: return 11.0;
                    case  2: return 15.0;
                    case  3: return 18.5;
                    case  4: return 22.0;
                }
                break;
            case 5:
                switch(id) {
                    case  0: return 15.0;
                    case  1: return 18.5;
                    case  2: return 22.0;
                    case  3: return 30.0;
                    case  4: return 37.0;
                    case  5: return 45.0;
                }
                break;
            case 6:
                switch(id) {
                    case  0: return 22.0;
                    case  1: return 30.0;
                    case  2: return 37.0;
                    case  3: return 45.0;
                    case  4: return 45.0;
                    case  5: return 55.0;
                    case  6: return 75.0;
                    case  7: return 90.0;
                }
                break;
           case 7:
                switch(id) {
                    case  0: return 55.0;
                    case  1: return 75.0;
                    case  2: return 90.0;
                    case  3: return 110.0;
                    case  4: return 132.0;
                    case  5: return 160.0;
                }
                break;
        }
        
        // return an invalid indicator value
        return Double.NaN;
    }
    
    /**
     * Return true if this model matches the specified numeric model id.
     * Voltage codes 1 and 2 match 230 V models, codes 3 and 4 match
     * 400 V and 460 V models.
     *
     * @param numericModelId model id read from the drive
     * @return true if the id describes this model
     */
    private boolean matchesCode(int numericModelId) {
        // Drive id layout from the low bits up: type in bits 0 to 3, rating mode in bit 4, phase
        // in bits 5 to 7, voltage code in bits 8 to 11, frame in bits 12 to 15. Bits above 15 are
        // ignored.
        boolean result = false;
        
        // first we pull out the bit fields
        int typeId = numericModelId & 0x000f;
        int modeId = (numericModelId & 0x0010) != 0 ? STATE_1 : STATE_0;
        // The mask excludes bit 4 but the shift is only 4, so phaseId is always even. 0x40 gives 4
        // (single phase), no phase bits give 0 (three phase), and any other combination, such as
        // 0x20 giving 2, fails the phase test.
        int phaseId = (numericModelId & 0x00e0) >> 4;
        int voltageId = (numericModelId & 0x0f00) >> 8;
        int frameId = (numericModelId & 0xf000) >> 12;
        
        // given those values, check the frame
        if (frameId != frame) {
            // frames must match
        }
        else if (voltageId < 1 || voltageId > 4) {
            // unsupported voltage code
        }
        else if (((voltageId == 1) || (voltageId == 2))
                  && voltage != VOLTAGE_230) {
             // no match
        }
        else if  (((voltageId == 3) || (voltageId == 4))
                   && voltage != VOLTAGE_400 && voltage != VOLTAGE_460) {
            // no match
        }
        // phase code 0 means three phase, 4 means single phase
        else if ((phaseId == 0 && phases != 3)
                 || (phaseId == 4 && phases != 1)
                 || (phaseId != 0 && phaseId != 4)) {
            // phase error
        }
        else if (modeId == STATE_1 && (mode != STATE_1 || power != hpRating(frameId, typeId))) {
            // mis-match in mode or hp rating
        }
        else if (modeId == STATE_0 && (mode != STATE_0 || power != kwRating(frameId, typeId))) {
            // mis-match in mode or kw rating
        }
        else {
            // Reached only when frame, voltage code, phase code, rating mode and the rated power
            // from hpRating or kwRating all agree with this entry. Example: id 0x4312 means frame
            // 4, voltage code 3, three phase, hp and type 2; hpRating(4, 2) is 20.0, so MODELS[55]
            // (460 V, 20 hp) is the first entry to match.
            result = true;
        }
        
        return result;
      }
    }
}
