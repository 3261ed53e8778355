/*
 * Models one family of drive devices through their numbered parameters. The static create() reads
 * the firmware-version, model-code and rating parameters, picks a model from banded tables and
 * builds the matching per-version subclass, whose parameter index is loaded once per version from
 * a shared data file. A device polls its connection parameters round-robin and treats any goto,
 * get-from or jumper parameter whose value is another parameter's id as an internal link; fixed
 * pairs are wired by table. Connection queries rebuild link objects from the current values on
 * every call, and connect or clear writes ids, or the not-connected value 400, back into those
 * parameters. Each edit sets a locked flag that commitChanges clears after writing the reset
 * parameter; devices that cannot be read, report an unknown version or exist only offline get
 * their own nested subclasses.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.ui.DMenuItem;
import com.evlalix.dw1.tools.ui.FrameManager;

import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * Abstract base for the family; each nested subclass's constructor chooses the model, the software
 * version, the parameter index and the firmware.
 */
public abstract class DevicePL extends Device
{
	/* param id for the FW version number */
	static public final int VERSION_PARAM_ID           = 789;

	/**
	 * Multiplier between a decimal version number and its integer code: 5.00 becomes 500. Used by
	 * getSoftwareVersionForValue and getSoftwareVersionCode.
	 */
	static public final int SCALE_FACTOR               = 100;

	/**
	 * Value held by a goto, get-from or jumper parameter that links nowhere. connect() requires it
	 * before linking, and removal and clearConnections write it back. isConnectedValue also treats
	 * 0 as unlinked.
	 */
	static public final double NOT_CONNECTED_VALUE     = 400.0;

	/**
	 * Written with 1.0 on every commitChanges call.
	 */
	static public final int RESET_PARAM_ID             = 775;

	/**
	 * Read by determineModel; only its low nibble is used.
	 */
	static protected final int MODEL_CODE_PARAM_ID     = 679;

	/**
	 * Read by determineModel and truncated to an int before the band comparisons.
	 */
	static protected final int MODEL_RATING_PARAM_ID   = 680;

	/**
	 * Returned by getPinIds.
	 */
	private static final int[] PIN_IDS = { 856 };

	static protected final boolean FLAG_NO_SECOND   = false;
	static protected final boolean FLAG_YES_SECOND  = true;
	static protected final boolean FLAG_NO_THIRD    = false;
	static protected final boolean FLAG_YES_THIRD   = true;
	static protected final boolean FLAG_NO_FOURTH   = false;
	static protected final boolean FLAG_YES_FOURTH  = true;

	/**
	 * Each entry holds an id (used by getImageIndex and model selection), a display name, and
	 * rating strings under keys 240, 460 and 500 for getRatingText; null means that key has no
	 * rating.
	 */
	private static final ModelInfo PLX_5   = new ModelInfo( 0,   "PLX 5",   "3",    "5",    "7.5",   true, true );
	private static final ModelInfo PLX_10  = new ModelInfo( 1,   "PLX 10",  "7.5",  "10",   "15",    true, true );
	private static final ModelInfo PLX_15  = new ModelInfo( 2,   "PLX 15",  "10",   "15",   "20",    true, true );
	private static final ModelInfo PLX_20  = new ModelInfo( 3,   "PLX 20",  "10",   "20",   "30",    true, true );
	private static final ModelInfo PLX_30  = new ModelInfo( 4,   "PLX 30",  "20",   "30",   "40",    true, true );
	private static final ModelInfo PLX_40  = new ModelInfo( 5,   "PLX 40",  "25",   "40",   "60",    true, true );
	private static final ModelInfo PLX_50  = new ModelInfo( 6,   "PLX 50",  "35",   "50",   "75",    true, true );
	private static final ModelInfo PLX_65  = new ModelInfo( 7,   "PLX 65",  "50",   "65",   "100",   true, true );
	private static final ModelInfo PLX_85  = new ModelInfo( 8,   "PLX 85",  "60",   "85",   "125",   true, true );
	private static final ModelInfo PLX_115 = new ModelInfo( 9,   "PLX 115", "75",   "115",  "150",   true, true );
	private static final ModelInfo PLX_145 = new ModelInfo( 10,  "PLX 145", "100",  "145",  "200",   true, true );
	private static final ModelInfo PLX_185 = new ModelInfo( 11,  "PLX 185", "125",  "185",  "250",   true, true );
	private static final ModelInfo PLX_225 = new ModelInfo( 12,  "PLX 225", "150",  "225",  "300",   true, true );
	/**
	 * This eight-argument form adds a rating under key 750 and passes null for key 240, so
	 * has240Rating is false and has750Rating is true.
	 */
	private static final ModelInfo PLX_275 = new ModelInfo( 32,  "PLX 275", null,   "275",  "400",   "600", true, true );
	private static final ModelInfo PLX_315 = new ModelInfo( 33,  "PLX 315", null,   "315",  "460",   "690", true, true );
	private static final ModelInfo PLX_360 = new ModelInfo( 34,  "PLX 360", null,   "360",  "520",   "780", true, true );
	private static final ModelInfo PLX_400 = new ModelInfo( 35,  "PLX 400", null,   "400",  "580",   "875", true, true );
	private static final ModelInfo PLX_440 = new ModelInfo( 36,  "PLX 440", null,   "440",  "640",   "970", true, true );
	private static final ModelInfo PLX_520 = new ModelInfo( 37,  "PLX 520", null,   "520",  "760",  "1140", true, true );
	private static final ModelInfo PLX_600 = new ModelInfo( 38,  "PLX 600", null,   "600",  "880",  "1320", true, true );
	private static final ModelInfo PLX_700 = new ModelInfo( 39,  "PLX 700", null,   "700",  "1020", "1530", true, true );
	private static final ModelInfo PLX_800 = new ModelInfo( 48,  "PLX 800", null,   "800",  "1170", "1760", true, true );
	private static final ModelInfo PLX_900 = new ModelInfo( 49,  "PLX 900", null,   "900",  "1300", "1950", true, true );
	private static final ModelInfo PLX_980 = new ModelInfo( 50,  "PLX 980", null,   "980",  "1430", "2145", true, true );
	/**
	 * The nine-argument form sets all three flags directly; these entries carry no ratings at all.
	 */
	private static final ModelInfo PLXD_3KA = new ModelInfo( 13, "PLXD 3kA",  null, null, null, null, true, true, true);
	private static final ModelInfo PLXD_30KA = new ModelInfo( 14,  "PLXD 30kA", null, null, null, null, true, true, true);
	private static final ModelInfo PL_5    = new ModelInfo( 15,  "PL 5",    "3",    "5",    "7.5",   false, true );
	private static final ModelInfo PL_10   = new ModelInfo( 16,  "PL 10",   "7.5",  "10",   "15",    false, true );
	private static final ModelInfo PL_15   = new ModelInfo( 17,  "PL 15",   "10",   "15",   "20",    false, true );
	private static final ModelInfo PL_20   = new ModelInfo( 18,  "PL 20",   "10",   "20",   "30",    false, true );
	private static final ModelInfo PL_30   = new ModelInfo( 19,  "PL 30",   "20",   "30",   "40",    false, true );
	private static final ModelInfo PL_40   = new ModelInfo( 20,  "PL 40",   "25",   "40",   "60",    false, true );
	private static final ModelInfo PL_50   = new ModelInfo( 21,  "PL 50",   "35",   "50",   "75",    false, true );
	private static final ModelInfo PL_65   = new ModelInfo( 22,  "PL 65",   "50",   "65",   "100",   false, true );
	private static final ModelInfo PL_85   = new ModelInfo( 23,  "PL 85",   "60",   "85",   "125",   false, true );
	private static final ModelInfo PL_115  = new ModelInfo( 24,  "PL 115",  "75",   "115",  "150",   false, true );
	private static final ModelInfo PL_145  = new ModelInfo( 25,  "PL 145",  "100",  "145",  "200",   false, true );
	private static final ModelInfo PL_185  = new ModelInfo( 26,  "PL 185",  "125",  "185",  "250",   false, true );
	private static final ModelInfo PL_225  = new ModelInfo( 27,  "PL 225",  "150",  "225",  "300",   false, true );
	private static final ModelInfo PL_265  = new ModelInfo( 28,  "PL 265",  "200",  "265",  "400",   false, true );
	private static final ModelInfo PL_275  = new ModelInfo( 40,  "PL 275",  null,   "275",  "400",   "600", false, true );
	private static final ModelInfo PL_315  = new ModelInfo( 41,  "PL 315",  null,   "315",  "460",   "690", false, true );
	private static final ModelInfo PL_360  = new ModelInfo( 42,  "PL 360",  null,   "360",  "520",   "780", false, true );
	private static final ModelInfo PL_400  = new ModelInfo( 43,  "PL 400",  null,   "400",  "580",   "875", false, true );
	private static final ModelInfo PL_440  = new ModelInfo( 44,  "PL 440",  null,   "440",  "640",   "970", false, true );
	private static final ModelInfo PL_520  = new ModelInfo( 45,  "PL 520",  null,   "520",  "760",   "1140", false, true );
	private static final ModelInfo PL_600  = new ModelInfo( 46,  "PL 600",  null,   "600",  "880",   "1320", false, true );
	private static final ModelInfo PL_700  = new ModelInfo( 47,  "PL 700",  null,   "700",  "1020",  "1530", false, true );
	private static final ModelInfo PL_800  = new ModelInfo( 51,  "PL 800",  null,   "800",  "1170",  "1760", false, true );
	private static final ModelInfo PL_900  = new ModelInfo( 52,  "PL 900",  null,   "900",  "1300",  "1950", false, true );
	private static final ModelInfo PL_980  = new ModelInfo( 53,  "PL 980",  null,   "980",  "1430",  "2145", false, true );
	private static final ModelInfo PLD_3KA = new ModelInfo( 29, "PLD 3kA",  null, null, null, null, false, true, true);
	private static final ModelInfo PLD_30KA = new ModelInfo( 30, "PLD 30kA", null, null, null, null, false, true, true);

	/**
	 * Order here is the order offered by the model-selection item that populateMenu adds; the ids
	 * are not contiguous.
	 */
	private static final ModelInfo[] ALL_MODELS = new ModelInfo[] {
		PLX_5, PLX_10, PLX_15, PLX_20, PLX_30, PLX_40, PLX_50, PLX_65, PLX_85, PLX_115,
		PLX_145, PLX_185, PLX_225, PLX_275, PLX_315, PLX_360, PLX_400, PLX_440,
		PLX_520, PLX_600, PLX_700, PLX_800, PLX_900, PLX_980,
		PL_5, PL_10, PL_15, PL_20, PL_30, PL_40, PL_50, PL_65, PL_85, PL_115, PL_145, PL_185, PL_225, PL_265, PL_275, PL_315, PL_360, PL_400, PL_440,
		PL_520, PL_600, PL_700, PL_800, PL_900, PL_980,
		PLXD_3KA, PLXD_30KA, PLD_3KA, PLD_30KA };

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the table for every
	 * device.
	 */
	public static ModelInfo[] getAllModels()
	{
		return(ALL_MODELS);
	}

	/* model family from the low nibble of parameter 679, size from the rating in parameter 680 */
	private static Model determineModel(Device device) throws Exception
	{
		// Both reads throw if the device does not answer, and create() lets that exception
		// propagate.
		int power = (int) device.readValue(MODEL_RATING_PARAM_ID, Parameter.TRANSFER_DOUBLE);
		// Only the low nibble counts, and ORing 0x04 sets bit 2, so type is always one of 4–7 or
		// 12–15. For example, a code of 0x31 gives 1 | 4 = 5. Types that differ by 8 (5/13, 4/12,
		// 6/14, 7/15) share the same bands, one choosing from the PL_ constants and the other from
		// the PLX_ constants.
		int type = (((int) device.readValue(MODEL_CODE_PARAM_ID, Parameter.TRANSFER_DOUBLE)) & 0xF) | 0x04;

		// Within each case the first threshold that passes wins. A larger rating reading maps to a
		// smaller model constant, and each threshold is written as a sum, e.g. 224 + 176 = 400.
		switch (type)
		{
		// Example: power 300 fails 300 < 220 but passes 300 < 400, giving PLX_440. Power 900
		// passes no threshold and falls through to PLX_185.
		case 13:
			if (power < 220)
			{
				return PLXD_3KA;
			}
			else if (power < (224 + 176))
			{
				return PLX_440;
			}
			else if (power < (226 + 220))
			{
				return PLX_400;
			}
			else if (power < (250 + 252))
			{
				return  PLX_360;
			}
			else if (power < (286 + 288))
			{
				return PLX_315;
			}
			else if (power < (342 + 342))
			{
				return PLX_275;
			}
			else if (power < (420 + 422))
			{
				return PLX_225;
			}
			else
			{
				return PLX_185;
			}

		// Same bands as case 13, except that 574–623 gives PL_275 and an extra 624–693 band gives
		// PL_265, which has no PLX_ counterpart.
		case 5:
			if (power < 220)
			{
				return PLD_3KA;
			}
			else if (power < (224 + 176))
			{
				return PL_440;
			}
			else if (power < (226 + 220))
			{
				return PL_400;
			}
			else if (power < (250 + 252))
			{
				return PL_360;
			}
			else if (power < (286 + 288))
			{
				return PL_315;
			}
			else if (power < (313 + 311))
			{
				return PL_275;
			}
			else if (power < (347 + 347))
			{
				return PL_265;
			}
			else if (power < (420 + 422))
			{
				return PL_225;
			}
			else
			{
				return PL_185;
			}

		// A reading below 95 gives the 30kA entry. Power 200 fails 200 < 186 but passes 200 < 205,
		// giving PL_900; 297 or more gives PL_520.
		case 4:
			if (power < 95)
			{
				return PLD_30KA;
			}
			else if (power < (93 + 93))
			{
				return PL_980;
			}
			else if (power < (102 + 103))
			{
				return PL_900;
			}
			else if (power < (114 + 115))
			{
				return PL_800;
			}
			else if (power < (129 + 129))
			{
				return PL_700;
			}
			else if (power < (148 + 149))
			{
				return PL_600;
			}
			else
			{
				return PL_520;
			}

		// Mirrors case 4 with the PLX_ constants and the same thresholds.
		case 12:
			if (power < 95)
			{
				return PLXD_30KA;
			}
			else if (power < (93 + 93))
			{
				return PLX_980;
			}
			else if (power < (102 + 103))
			{
				return PLX_900;
			}
			else if (power < (114 + 115))
			{
				return PLX_800;
			}
			else if (power < (129 + 129))
			{
				return PLX_700;
			}
			else if (power < (148 + 149))
			{
				return PLX_600;
			}
			else
			{
				return PLX_520;
			}

		// This family has no kA band. Power 700 fails 700 < 673 but passes 700 < 857, giving
		// PL_115.
		case 6:
			if (power < (336 + 337))
			{
				return PL_145;
			}
			else if (power < (428 + 429))
			{
				return PL_115;
			}
			else if (power < (566 + 566))
			{
				return PL_85;
			}
			else
			{
				return PL_65;
			}

		// Mirrors case 6 with the PLX_ constants.
		case 14:
			if (power < (336 + 337))
			{
				return PLX_145;
			}
			else if (power < (428 + 429))
			{
				return PLX_115;
			}
			else if (power < (566 + 566))
			{
				return PLX_85;
			}
			else
			{
				return PLX_65;
			}

		// Largest thresholds in the table. Power 5000 fails 1823, 2398, 3349 and 4738 but passes
		// 6944, giving PL_15; 6499 or more gives PL_5.
		case 7:
			if (power < (912 + 911))
			{
				return PL_50;
			}
			else if (power < (1199 + 1199))
			{
				return PL_40;
			}
			else if (power < (1674 + 1675))
			{
				return PL_30;
			}
			else if (power < (2369 + 2369))
			{
				return PL_20;
			}
			else if (power < (3472 + 3472))
			{
				return PL_15;
			}
			else if (power < (6249 + 6250))
			{
				return PL_10;
			}
			else
			{
				return PL_5;
			}

		// Mirrors case 7 with the PLX_ constants.
		case 15:
			if (power < (912 + 911))
			{
				return PLX_50;
			}
			else if (power < (1199 + 1199))
			{
				return PLX_40;
			}
			else if (power < (1674 + 1675))
			{
				return PLX_30;
			}
			else if (power < (2369 + 2369))
			{
				return PLX_20;
			}
			else if (power < (3472 + 3472))
			{
				return PLX_15;
			}
			else if (power < (6249 + 6250))
			{
				return PLX_10;
			}
			else
			{
				return PLX_5;
			}
		default:
			// Logs both raw values and returns Model.UNDETERMINED instead of throwing.
			System.out.println("Unknown PL/X model for PIN679 = 0x" + Integer.toHexString(type) + " and PIN680 = " + power);
			return Model.UNDETERMINED;
		}
	}

	/**
	 * Each constant pairs an integer code with its display text; the codes match the cases in
	 * create() and getSoftwareVersionForValue.
	 */
	private static final SoftwareVersion VERSION_5_00 = new SoftwareVersion(500, "5.00");

	private static final SoftwareVersion VERSION_5_11 = new SoftwareVersion(511, "5.11");
	private static final SoftwareVersion VERSION_5_12 = new SoftwareVersion(512, "5.12");
	private static final SoftwareVersion VERSION_5_14 = new SoftwareVersion(514, "5.14");
	private static final SoftwareVersion VERSION_5_15 = new SoftwareVersion(515, "5.15");
	private static final SoftwareVersion VERSION_5_16 = new SoftwareVersion(516, "5.16");
	private static final SoftwareVersion VERSION_5_17 = new SoftwareVersion(517, "5.17");
	private static final SoftwareVersion VERSION_5_21 = new SoftwareVersion(521, "5.21");

	private static final SoftwareVersion VERSION_6_00 = new SoftwareVersion(600, "6.00");
	private static final SoftwareVersion VERSION_6_01 = new SoftwareVersion(601, "6.01");
	private static final SoftwareVersion VERSION_6_02 = new SoftwareVersion(602, "6.02");

	/**
	 * Versions offered for phantom devices. 5.00, 5.16 and 5.17 appear in neither list, although
	 * create() can build real devices of those versions.
	 */
	private static final SoftwareVersion[] PHANTOM_VERSIONS_5XX = new SoftwareVersion[] { VERSION_5_11, VERSION_5_12, VERSION_5_14, VERSION_5_15, VERSION_5_21 };
	private static final SoftwareVersion[] PHANTOM_VERSIONS_6XX = new SoftwareVersion[] { VERSION_6_00, VERSION_6_01, VERSION_6_02 };
	private static final SoftwareVersion[] ALL_VERSIONS;
	static
	{
		// Builds ALL_VERSIONS as the 5xx list followed by the 6xx list, eight entries in the order
		// of the two arrays.
		List list = new ArrayList();
		for (int i = 0; i < PHANTOM_VERSIONS_5XX.length; i++)
		{
			list.add(PHANTOM_VERSIONS_5XX[i]);
		}
		for (int i = 0; i < PHANTOM_VERSIONS_6XX.length; i++)
		{
			list.add(PHANTOM_VERSIONS_6XX[i]);
		}
		ALL_VERSIONS = (SoftwareVersion[]) list.toArray(new SoftwareVersion[list.size()]);
	}

	public static SoftwareVersion[] getSoftwareVersionsForPhantoms(int firmwareVersion)
	{
		// Only the high byte of the firmware version chooses the list: 0x1003 masks to 0x1000 and
		// gets the 5xx versions, 0x0100 gets all eight, and any other high byte throws. The
		// returned arrays are the shared static ones.
		switch (firmwareVersion & 0xFF00)
		{
		case 0x0100:
			return ALL_VERSIONS;
		case 0x1000:
			return PHANTOM_VERSIONS_5XX;
		case 0x2000:
			return PHANTOM_VERSIONS_6XX;
		default:
			throw new RuntimeException("unsupported firmware version: 0x" + Integer.toHexString(firmwareVersion));
		}
	}

	public static int getSoftwareVersionParameterId()
	{
		return (VERSION_PARAM_ID);
	}

	public static SoftwareVersion getSoftwareVersionForValue(double value)
	{
		// Scales and truncates, so 5.00 becomes 500. Any code not listed, including a reading of
		// zero, reaches the final return, so the result is never null and defaults to 6.02.
		switch ((int) (value * SCALE_FACTOR))
		{
		case 500:
			return VERSION_5_00;
		case 511:
			return VERSION_5_11;
		case 512:
			return VERSION_5_12;
		case 514:
			return VERSION_5_14;
		case 515:
			return VERSION_5_15;
		case 516:
			return VERSION_5_16;
		case 517:
			return VERSION_5_17;
		case 521:
			return VERSION_5_21;
		case 600:
			return VERSION_6_00;
		case 601:
			return VERSION_6_01;
		case 602:
			return VERSION_6_02;
		}
		return VERSION_6_02;
	}

	public static DevicePL create(Factory factory) throws Exception
	{
		// If reading the version throws, the device becomes an UnresolvedDevice; otherwise the
		// read is repeated below to obtain its value.
		if (hasVersionParameter(factory))
		{
			// Switched on as a raw integer without SCALE_FACTOR, so only readings such as 500 or
			// 602 match a case.
			int version = (int) factory.readValue(VERSION_PARAM_ID, Parameter.TRANSFER_DOUBLE);
			// Runs before the version is matched, so a failing model read throws out of create()
			// even for a version that would end as unrecognized.
			Model model = determineModel(factory);
			switch (version)
			{
			// Each known code maps to the subclass whose static parameter index was loaded for
			// that version.
			case 500:
				return new DevicePL.Version500Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 511:
				return new Version511Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 512:
				return new Version512Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 514:
				return new Version514Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 515:
				return new Version515Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 516:
				return new Version516Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 517:
				return new Version517Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 521:
				return new DevicePL.Version521Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 600:
				return new Version600Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 601:
				return new Version601Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			case 602:
				return new Version602Device(factory.getAddress(), factory.getFirmwareVersion(), model);
			}
			// A version that answered but matched no case gets a device with no model, no
			// parameter index and no firmware.
			return new DevicePL.UnrecognizedDevice(factory.getAddress(), factory.getFirmwareVersion());
		}
		return new DevicePL.UnresolvedDevice(factory);
	}

	protected static boolean hasVersionParameter(Factory factory)
	{
		try
		{
			// Any exception, not only a missing parameter, counts as having no version parameter.
			factory.readValue(VERSION_PARAM_ID, Parameter.TRANSFER_DOUBLE);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public static DevicePL createPhantom(DeviceAddress address, Model model, SoftwareVersion version, int numVI) throws Exception
	{
		// Goes straight to PhantomDevice, which loads its own parameter index and opens firmware
		// rather than reading a live device.
		return new PhantomDevice(address, model, version, numVI);
	}

	protected boolean usesRoundRobin()
	{
		return (true);
	}

	private DevicePL(DeviceAddress address, Model model, SoftwareVersion softwareVersion) throws Exception
	{
		super(address, Device.Type.PL);
		// Extended addresses get the larger id set, which includes the extra goto and get-from
		// ids. This choice drives hasExtendedParameters, initParameters, isParamIdInSet and
		// updateParameter.
		this.paramIdSet = ((address.isExtended()) ? ALL_PARAM_ID_SET : BASE_PARAM_ID_SET);
		this.model = model;
		this.softwareVersion = softwareVersion;
	}

	protected DevicePL(DeviceAddress address, Device.Type type) throws Exception
	{
		super(address, type);
		// Chooses the id set the same way as the private constructor but leaves model and
		// softwareVersion unset.
		this.paramIdSet = ((address.isExtended()) ? ALL_PARAM_ID_SET : BASE_PARAM_ID_SET);
	}

	public Model getModel()
	{
		return (this.model);
	}

	public SoftwareVersion getSoftwareVersion()
	{
		return (this.softwareVersion);
	}

	/* the version parameter is always taken from row 0 */
	protected int resolveParameterId(int rowIndex, int dataset, int id)
	{
		// rowIndex and dataset play no part here: the version id resolves to 0, and every other id
		// resolves to itself.
		if (id == VERSION_PARAM_ID)
		{
			return (0);
		}
		return (id);
	}

	public String getModelNotes()
	{
		return (Toolbox.getString("PL_MODEL_NOTES"));
	}

	public String getWarningDiagram()
	{
		return ("type03/qs/pl_qs01_warning.dvg");
	}

	public int getInputSlotCount()
	{
		// Input and output slot counts are both fixed at 32 for this family.
		return (32);
	}

	public int getOutputSlotCount()
	{
		return (32);
	}

	public double getRateUnit()
	{
		// Also used as the period of every InternalConnection, through getPeriod.
		return (5.0D);
	}

	public int[] getPinIds()
	{
		return (PIN_IDS);
	}

	public String getDvgPath()
	{
		// Factory access and engineer access both get the engineer diagram; every other case gets
		// the view diagram.
		if (Capabilities.hasFactoryAccess())
		{
			return ("type03/engineer.dvg");
		}
		if (Capabilities.hasEngineerAccess())
		{
			return ("type03/engineer.dvg");
		}
		if (Capabilities.hasViewAccess())
		{
			return ("type03/view.dvg");
		}
		return ("type03/view.dvg");
	}

	public URL[] getBlockDiagramUrls()
	{
		// The URL array is static, so it is built once for all devices of this family. An entry
		// whose lookup fails is logged and left null, and it is not retried because the array
		// already exists.
		if (resourceUrls == null)
		{
			resourceUrls = new URL[BLOCK_DVG_PATHS.length];
			for (int i = 0; i < resourceUrls.length; i++)
			{
				try
				{
					resourceUrls[i] = Toolbox.getGraphicsUrl(BLOCK_DVG_PATHS[i]);
				}
				catch (Exception e)
				{
					Toolbox.logException(e);
				}
			}
		}
		return (resourceUrls);
	}

	public List getMenuEntries()
	{
		// Static cache: the first call appends the extra template entry to the list returned by
		// the base class, and every device of this family gets that same list afterwards.
		if (menuEntries == null)
		{
			menuEntries = super.getMenuEntries();
			for (int i = 0; i < EXTRA_MENU_ENTRIES.length; i++)
			{
				menuEntries.add(EXTRA_MENU_ENTRIES[i]);
			}
		}
		return (menuEntries);
	}

	protected DItem getPicture()
	{
		// Cached per device. On failure the base picture is returned but not stored, so the next
		// call tries the image again.
		if (picture == null)
		{
			try
			{
				picture = (new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage(PL_IMAGES[getImageIndex()])));
			}
			catch (Exception e)
			{
				return (super.getPicture());
			}
		}
		return (picture);
	}

	protected int getImageIndex()
	{
		// Returns an index into the three five-entry image arrays. Example: PL_65 has id 22 and
		// gets 1. Ids not listed, such as those of the smallest sizes and the kA entries, get 0,
		// as does a null model.
		if (this.model == null)
		{
			return (0);
		}
		switch (this.model.getId())
		{
		case 7:
		case 8:
		case 9:
		case 10:
		case 22:
		case 23:
		case 24:
		case 25:
			return (1);
		case 11:
		case 12:
		case 26:
		case 27:
		case 28:
			return (2);
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
			return (3);
		case 37:
		case 38:
		case 39:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
			return (4);
		}
		return (0);
	}

	public Icon getIcon()
	{
		// Cached per device after the first lookup, using the same index as the pictures.
		if (this.icon == null)
		{
			this.icon = Toolbox.getIcon(PL_GIF_IMAGES[getImageIndex()]);
		}
		return (this.icon);
	}

	public DSFD.Filter[] getFilters()
	{
		return (DSFD.ALL_FILTERS);
	}

	/** The extra goto/getfrom parameters are present (the address reaches the extended set). */
	private boolean hasExtendedParameters()
	{
		// The reference comparison works because the constructors only ever assign one of the two
		// static sets.
		return (this.paramIdSet == ALL_PARAM_ID_SET);
	}

	public boolean isEditable()
	{
		// Editing is allowed only while user data is enabled on the device.
		return (isUserDataEnabled());
	}

	public URL getDefaultGraphicsUrl() throws Exception
	{
		return (Toolbox.getGraphicsUrl(DEFAULT_GRAPHIC));
	}

	public void parameterChanged(int id) throws Exception
	{
		// Only the first change after a commit fires event 17. Later changes keep the flag set
		// until commitChanges clears it.
		if (!this.locked)
		{
			this.locked = true;
			fireEvent(new DEvent(this, 17));
		}
	}

	protected int getSoftwareVersionCode(HashMap constants) throws Exception
	{
		int swVer = -1;
		// Key 789 is the same id as VERSION_PARAM_ID. The stored string is parsed as a decimal, so
		// "5.00" gives 500, a missing entry gives -1, and text that is not a number throws
		// NumberFormatException.
		String swVersion = (String) constants.get(new Integer(789));
		if (swVersion != null)
		{
			swVer = (int) (Double.parseDouble(swVersion) * SCALE_FACTOR);
		}
		return (swVer);
	}

	public boolean hasPendingChanges()
	{
		// Pending while locked by a connection edit or while the base class reports its own
		// changes.
		return ((this.locked) || (super.hasPendingChanges()));
	}

	public void commitChanges() throws Exception
	{
		// The reset parameter is written with 1.0 on every call, even when nothing is locked;
		// event 17 fires again only when the flag was set.
		setValue(RESET_PARAM_ID, Parameter.TRANSFER_DOUBLE, 1.0D);
		if (this.locked)
		{
			this.locked = false;
			fireEvent(new DEvent(this, 17));
		}
	}

	protected void populateMenu(JPopupMenu menu, MouseEvent event)
	{
		// The polling toggle appears only for view access on an online device, and it is passed
		// true when polling is not running.
		if (Capabilities.hasViewAccess() && !isOffline())
		{
			menu.add(new DMenuItem.PollingItem(this, !isRunning()));
			menu.addSeparator();
		}
		if (Capabilities.hasModelSelection())
		{
			// Offers the whole ALL_MODELS table, whatever family determineModel found.
			menu.add(new DMenuItem.ModelItem(this, getAllModels()));
			menu.addSeparator();
		}
	}

	public String getErrorMessage(int code)
	{
		// Codes 1–9 get strings specific to this family and 249–251 get shared ones. Any other
		// code appends the number to the unknown-code text, e.g. 42 gives that text followed by
		// 42.
		switch (code)
		{
		case 1:
			return (Toolbox.getString("TYPE03_ERRCODE_1"));
		case 2:
			return (Toolbox.getString("TYPE03_ERRCODE_2"));
		case 3:
			return (Toolbox.getString("TYPE03_ERRCODE_3"));
		case 4:
			return (Toolbox.getString("TYPE03_ERRCODE_4"));
		case 5:
			return (Toolbox.getString("TYPE03_ERRCODE_5"));
		case 6:
			return (Toolbox.getString("TYPE03_ERRCODE_6"));
		case 7:
			return (Toolbox.getString("TYPE03_ERRCODE_7"));
		case 8:
			return (Toolbox.getString("TYPE03_ERRCODE_8"));
		case 9:
			return (Toolbox.getString("TYPE03_ERRCODE_9"));
		case 249:
			return (Toolbox.getString("DEV_ERRCODE_F9"));
		case 250:
			return (Toolbox.getString("DEV_ERRCODE_FA"));
		case 251:
			return (Toolbox.getString("DEV_ERRCODE_FB"));
		}
		return (Toolbox.getString("ERRCODE_UNKNOWN") + code);
	}

	protected void initParameters()
	{
		// One slot per id in paramIdSet, filled in HashSet iteration order, which is the order
		// nextPollParameter cycles through. A slot stays null when the device has no parameter for
		// that id.
		this.parameters = new Parameter[this.paramIdSet.size()];
		int i = 0;
		Iterator iter = this.paramIdSet.iterator();
		while (iter.hasNext())
		{
			this.parameters[i] = getParameter(((Integer) iter.next()).intValue());
			i++;
		}
		// Each fetch is wrapped on its own, so one failing read is logged without stopping the
		// rest.
		for (i = 0; i < this.parameters.length; i++)
		{
			try
			{
				if (this.parameters[i] != null)
				{
					this.parameters[i].fetchDoubleValue();
				}
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
	}

	protected int[] getStaticParameterIds()
	{
		// The fixed id list shown below; UnresolvedDevice overrides this to return null.
		return (STATIC_PARAM_IDS);
	}

	protected Parameter nextPollParameter()
	{
		// roundRobinIndex starts at -1, so the first call returns slot 0, and after the last slot
		// it wraps to 0. A null slot is returned as it is.
		this.roundRobinIndex += 1;
		if (this.roundRobinIndex >= this.parameters.length)
		{
			this.roundRobinIndex = 0;
		}
		return (this.parameters[this.roundRobinIndex]);
	}

	public boolean supportsUpload()
	{
		return (false);
	}

	public boolean hasExtendedFeatures()
	{
		// True for 6.01 and 6.02; the 5xx versions and 6.00 have codes below 601.
		return (this.softwareVersion.number >= 601);
	}

	public boolean supportsConnections()
	{
		return (true);
	}

	public DeviceFunctionBlock[] getFunctionBlocks()
	{
		// Built lazily from the function-block data file. A null row leaves a null slot, and a
		// load failure is shown and leaves the field null, so the next call loads again.
		if (this.fallbackBlocks == null)
		{
			try
			{
				DeviceFunctionBlock.DevInfo[] devInfos = FileUtilities.loadParameterRows(DATA_FILE_TYPE03_FB, this);
				int numBlocks = devInfos.length;
				this.fallbackBlocks = new DeviceFunctionBlock[numBlocks];
				for (int i = 0; i < numBlocks; i++)
				{
					if (devInfos[i] != null)
					{
						this.fallbackBlocks[i] = new DeviceFunctionBlock(this, devInfos[i]);
					}
				}
			}
			catch (Exception e)
			{
				Toolbox.showException(e);
			}
		}
		return (this.fallbackBlocks);
	}

	private boolean isParamIdInSet(int paramId)
	{
		// Boxes the id to test membership in this device's connection id set.
		return (this.paramIdSet.contains(new Integer(paramId)));
	}

	private static boolean isConnectedValue(int value)
	{
		// The int is widened to compare with 400.0, so only exactly 400 and 0 count as unlinked;
		// 727, for example, is linked.
		return ((value != NOT_CONNECTED_VALUE) && (value != 0));
	}

	private boolean isConnected(double value)
	{
		// Truncates first, so 727.9 is tested as 727.
		return (isConnectedValue((int) value));
	}

	private Parameter getPairedSecond(Parameter parameter)
	{
		Parameter second = null;
		// Linear search of the first column: 953 yields the parameter for 937. Returns null for an
		// id that is not a jumper first half, and looks the partner up on the parameter's own
		// device.
		for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
		{
			if (parameter.id == PAIRED_PARAM_IDS[i][0])
			{
				second = parameter.device.getParameter(PAIRED_PARAM_IDS[i][1]);
				break;
			}
		}
		return (second);
	}

	private Parameter getPairedFirst(Parameter parameter)
	{
		Parameter first = null;
		// Reverse of getPairedSecond: searches the second column, so 937 yields the parameter for
		// 953.
		for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
		{
			if (parameter.id == PAIRED_PARAM_IDS[i][1])
			{
				first = parameter.device.getParameter(PAIRED_PARAM_IDS[i][0]);
				break;
			}
		}
		return (first);
	}

	protected void updateParameter(Parameter parameter, byte[] buffer)
	{
		// Handles only connection parameters of this device; updates to any other parameter are
		// ignored here.
		if (isParamIdInSet(parameter.id))
		{
			parameter.fireEvent(new DEvent(this, EVENT_CONNECTIONS));
			// The incoming value comes from the buffer. A null buffer is treated as 400, so no new
			// endpoint is notified.
			int destParamId = (int) (buffer == null ? NOT_CONNECTED_VALUE : parameter.info.transferType.decodeValue(buffer));
			// The parameter's current value names the other endpoint to notify, so both the id in
			// the buffer and the id the parameter holds now are refreshed.
			int sourceParamId = (int) parameter.getDoubleValue();
			if (isConnectedValue(destParamId))
			{
				Parameter dest = getParameter(destParamId);
				dest.fireEvent(new DEvent(this, EVENT_CONNECTIONS));
			}
			// The warning is shown for any value that has no matching parameter, before the linked
			// check is applied.
			Parameter source = getParameter(sourceParamId);
			if (source == null)
			{
				Toolbox.showWarning("DevicePL.updateParameter() could not find parameter id = " + sourceParamId + " referred to by " + parameter);
			}
			else if (isConnectedValue(sourceParamId))
			{
				source.fireEvent(new DEvent(this, EVENT_CONNECTIONS));
			}
			// Event 3 goes both to this device's listeners and to the listeners held by the
			// Connection class.
			fireEvent(new DEvent(this, 3));
			Connection.fireEvent(new DEvent(this, 3));
		}
	}

	public void writeParameter(int id, ParameterTransferType ttype, byte[] buffer) throws Exception
	{
		super.writeParameter(id, ttype, buffer);
		// After the base write, connection parameters get the same bytes through updateValue, so
		// their local value matches what was sent.
		if (isParamIdInSet(id))
		{
			getParameter(id).updateValue(buffer);
		}
	}

	public static boolean canConnect(Parameter source, Parameter destination)
	{
		// Goto sources and get-from destinations may link only within one device and not to
		// function-block parameters. The goto test is checked first, and any other pair is
		// allowed.
		boolean allowed = true;
		if (source.info.type == ParameterType.PLGOTO)
		{
			allowed = ((source.device == destination.device) && (!destination.isFunctionBlockParameter()));
		}
		else if (destination.info.type == ParameterType.PLGETFROM)
		{
			allowed = ((source.device == destination.device) && (!source.isFunctionBlockParameter()));
		}
		return (allowed);
	}

	private Connection.FixedConnection createFixedConnection(int index)
	{
		// Each row is {source id, destination id}; the result is null when either id has no
		// parameter on this device.
		Parameter source = getParameter(CONNECTION_PAIRS[index][0]);
		Parameter destination = getParameter(CONNECTION_PAIRS[index][1]);
		if ((source != null) && (destination != null))
		{
			return (new Connection.FixedConnection(source, destination));
		}
		return (null);
	}

	public void addInternalConnections(List list)
	{
		// Gotos and get-froms are listed only when linked, and a jumper when either half is
		// linked. Every fixed pair whose two parameters exist is always listed, and the extra ids
		// are added only for extended addresses.
		for (int i = 0; i < GOTO_PARAM_IDS.length; i++)
		{
			Parameter parameter = getParameter(GOTO_PARAM_IDS[i]);
			if ((parameter != null) && (isConnected(parameter.readDoubleValue(false))))
			{
				list.add(new GotoConnection(parameter));
			}
		}
		for (int i = 0; i < GETFROM_PARAM_IDS.length; i++)
		{
			Parameter parameter = getParameter(GETFROM_PARAM_IDS[i]);
			if ((parameter != null) && (isConnected(parameter.readDoubleValue(false))))
			{
				list.add(new DevicePL.GetFromConnection(parameter));
			}
		}
		for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
		{
			Parameter first = getParameter(PAIRED_PARAM_IDS[i][0]);
			Parameter second = getParameter(PAIRED_PARAM_IDS[i][1]);
			if (((first != null) && (isConnected(first.readDoubleValue(false))))
					|| ((second != null) && (isConnected(second.readDoubleValue(false)))))
			{
				// Either half passed here may be null if this device has no parameter for that id.
				list.add(new DevicePL.JumperConnection(first, second));
			}
		}
		for (int i = 0; i < CONNECTION_PAIRS.length; i++)
		{
			Connection.FixedConnection connection = createFixedConnection(i);
			if (connection != null)
			{
				list.add(connection);
			}
		}
		if (hasExtendedParameters())
		{
			for (int i = 0; i < GOTO_EXTRA_PARAM_IDS.length; i++)
			{
				Parameter parameter = getParameter(GOTO_EXTRA_PARAM_IDS[i]);
				if ((parameter != null) && (isConnected(parameter.readDoubleValue(false))))
				{
					list.add(new GotoConnection(parameter));
				}
			}
			for (int i = 0; i < GETFROM_EXTRA_PARAM_IDS.length; i++)
			{
				Parameter parameter = getParameter(GETFROM_EXTRA_PARAM_IDS[i]);
				if ((parameter != null) && (isConnected(parameter.readDoubleValue(false))))
				{
					list.add(new DevicePL.GetFromConnection(parameter));
				}
			}
		}
	}

	public List getConnectionsTo(int id)
	{
		// Starts from the base class's list and adds the internal links whose target is id.
		List list = super.getConnectionsTo(id);
		Parameter parameter = getParameter(id);
		if (parameter != null)
		{
			// A get-from parameter is itself the destination, so only its own link is added; gotos
			// and jumpers are searched only for other parameters.
			if (parameter.info.type == ParameterType.PLGETFROM)
			{
				if (isConnected(parameter.readDoubleValue(false)))
				{
					list.add(new DevicePL.GetFromConnection(parameter));
				}
			}
			else
			{
				// Example: if goto 727 holds 1025, asking for connections to 1025 adds a
				// GotoConnection for 727.
				for (int i = 0; i < GOTO_PARAM_IDS.length; i++)
				{
					Parameter gotoParam = getParameter(GOTO_PARAM_IDS[i]);
					if (gotoParam != null)
					{
						int target = (int) gotoParam.readDoubleValue(false);
						if (parameter.id == target)
						{
							list.add(new GotoConnection(gotoParam));
						}
					}
				}
				if (hasExtendedParameters())
				{
					for (int i = 0; i < GOTO_EXTRA_PARAM_IDS.length; i++)
					{
						Parameter gotoParam = getParameter(GOTO_EXTRA_PARAM_IDS[i]);
						if (gotoParam != null)
						{
							int target = (int) gotoParam.readDoubleValue(false);
							if (parameter.id == target)
							{
								list.add(new GotoConnection(gotoParam));
							}
						}
					}
				}
				// Only the second halves are matched, since they hold destination ids; the first
				// half is recovered through getPairedFirst.
				for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
				{
					Parameter second = getParameter(PAIRED_PARAM_IDS[i][1]);
					if (second != null)
					{
						int target = (int) second.readDoubleValue(false);
						if (parameter.id == target)
						{
							list.add(new DevicePL.JumperConnection(getPairedFirst(second), second));
						}
					}
				}
				// Fixed pairs are matched on their destination column.
				for (int i = 0; i < CONNECTION_PAIRS.length; i++)
				{
					if (id == CONNECTION_PAIRS[i][1])
					{
						Connection.FixedConnection connection = createFixedConnection(i);
						if (connection != null)
						{
							list.add(connection);
						}
					}
				}
			}
		}
		return (list);
	}

	public List getConnectionsFrom(int id)
	{
		List list = super.getConnectionsFrom(id);
		Parameter parameter = getParameter(id);
		if (parameter != null)
		{
			// A goto parameter is itself the source, so only its own link is added.
			if (parameter.info.type == ParameterType.PLGOTO)
			{
				if (isConnected(parameter.readDoubleValue(false)))
				{
					list.add(new GotoConnection(parameter));
				}
			}
			else
			{
				// A get-from that holds id reads from this parameter.
				for (int i = 0; i < GETFROM_PARAM_IDS.length; i++)
				{
					Parameter getFromParam = getParameter(GETFROM_PARAM_IDS[i]);
					if (getFromParam != null)
					{
						int source = (int) getFromParam.readDoubleValue(false);
						if (parameter.id == source)
						{
							list.add(new DevicePL.GetFromConnection(getFromParam));
						}
					}
				}
				if (hasExtendedParameters())
				{
					for (int i = 0; i < GETFROM_EXTRA_PARAM_IDS.length; i++)
					{
						Parameter getFromParam = getParameter(GETFROM_EXTRA_PARAM_IDS[i]);
						if (getFromParam != null)
						{
							int source = (int) getFromParam.readDoubleValue(false);
							if (parameter.id == source)
							{
								list.add(new DevicePL.GetFromConnection(getFromParam));
							}
						}
					}
				}
				// Only the first halves are matched, since they hold source ids; the second half
				// is recovered through getPairedSecond.
				for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
				{
					Parameter first = getParameter(PAIRED_PARAM_IDS[i][0]);
					if (first != null)
					{
						int source = (int) first.readDoubleValue(false);
						if (parameter.id == source)
						{
							list.add(new DevicePL.JumperConnection(first, getPairedSecond(first)));
						}
					}
				}
				// Fixed pairs are matched on their source column.
				for (int i = 0; i < CONNECTION_PAIRS.length; i++)
				{
					if (id == CONNECTION_PAIRS[i][0])
					{
						Connection.FixedConnection connection = createFixedConnection(i);
						if (connection != null)
						{
							list.add(connection);
						}
					}
				}
			}
		}
		return (list);
	}

	protected boolean connect(Parameter source, Parameter destination) throws Exception
	{
		// A goto source stores the destination's id. Both checks throw before anything is written,
		// so a refused link leaves the parameters untouched.
		if (source.info.type == ParameterType.PLGOTO)
		{
			if (!destination.info.canBeDestination)
			{
				throw new Exception(Toolbox.getString("ERR_DST_P_NOT_CONN"));
			}
			if (source.getDoubleValue() != NOT_CONNECTED_VALUE)
			{
				throw new Exception(Toolbox.getString("ERR_GOTO_CONNECTED"));
			}
			// Each setValue is followed by parameterChanged, so the device stays locked and
			// reports pending changes until commitChanges runs.
			source.setValue(destination.id);
			parameterChanged(source.id);
			return (true);
		}
		// Mirror of the goto case: the get-from destination stores the source's id.
		if (destination.info.type == ParameterType.PLGETFROM)
		{
			if (!source.info.canBeSource)
			{
				throw new Exception(Toolbox.getString("ERR_SRC_P_NOT_CONN"));
			}
			if (destination.getDoubleValue() != NOT_CONNECTED_VALUE)
			{
				throw new Exception(Toolbox.getString("ERR_GETFROM_CONNECTED"));
			}
			destination.setValue(source.id);
			parameterChanged(destination.id);
			return (true);
		}
		// Any other pair needs a jumper, so both capability flags are required.
		if (!source.info.canBeSource)
		{
			throw new Exception(Toolbox.getString("ERR_SRC_P_NOT_CONN"));
		}
		if (!destination.info.canBeDestination)
		{
			throw new Exception(Toolbox.getString("ERR_DST_P_NOT_CONN"));
		}
		/* use the first free jumper pair */
		for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
		{
			// Pairs are looked up on the source's device and tried in table order, so the lowest
			// free pair is taken. A pair is free only when both halves hold 400, and false is
			// returned when all 16 are in use.
			Parameter first = source.device.getParameter(PAIRED_PARAM_IDS[i][0]);
			Parameter second = source.device.getParameter(PAIRED_PARAM_IDS[i][1]);
			if ((first.getDoubleValue() == NOT_CONNECTED_VALUE) && (second.getDoubleValue() == NOT_CONNECTED_VALUE))
			{
				// The first half holds the source id and the second the destination id, which is
				// how JumperConnection resolves its ends.
				first.setValue(source.id);
				parameterChanged(first.id);
				second.setValue(destination.id);
				parameterChanged(second.id);
				return (true);
			}
		}
		return (false);
	}

	public void clearConnections()
	{
		// Each write goes through the device's setValue with 400 and is wrapped on its own, so a
		// failing id is logged without stopping the rest; ids with no parameter are skipped.
		for (int i = 0; i < GOTO_PARAM_IDS.length; i++)
		{
			try
			{
				if (getParameter(GOTO_PARAM_IDS[i]) != null)
				{
					setValue(GOTO_PARAM_IDS[i], Parameter.TRANSFER_DOUBLE, NOT_CONNECTED_VALUE);
				}
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
		for (int i = 0; i < GETFROM_PARAM_IDS.length; i++)
		{
			try
			{
				if (getParameter(GETFROM_PARAM_IDS[i]) != null)
				{
					setValue(GETFROM_PARAM_IDS[i], Parameter.TRANSFER_DOUBLE, NOT_CONNECTED_VALUE);
				}
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
		// The extra ids exist only in the extended set, so they are cleared only for extended
		// addresses.
		if (hasExtendedParameters())
		{
			for (int i = 0; i < GOTO_EXTRA_PARAM_IDS.length; i++)
			{
				try
				{
					if (getParameter(GOTO_EXTRA_PARAM_IDS[i]) != null)
					{
						setValue(GOTO_EXTRA_PARAM_IDS[i], Parameter.TRANSFER_DOUBLE, NOT_CONNECTED_VALUE);
					}
				}
				catch (Exception e)
				{
					Toolbox.logException(e);
				}
			}
			for (int i = 0; i < GETFROM_EXTRA_PARAM_IDS.length; i++)
			{
				try
				{
					if (getParameter(GETFROM_EXTRA_PARAM_IDS[i]) != null)
					{
						setValue(GETFROM_EXTRA_PARAM_IDS[i], Parameter.TRANSFER_DOUBLE, NOT_CONNECTED_VALUE);
					}
				}
				catch (Exception e)
				{
					Toolbox.logException(e);
				}
			}
		}
		// Both halves of each jumper are cleared inside one try, so a failure on the first half
		// skips the second half of that pair.
		for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
		{
			try
			{
				if (getParameter(PAIRED_PARAM_IDS[i][0]) != null)
				{
					setValue(PAIRED_PARAM_IDS[i][0], Parameter.TRANSFER_DOUBLE, NOT_CONNECTED_VALUE);
				}
				if (getParameter(PAIRED_PARAM_IDS[i][1]) != null)
				{
					setValue(PAIRED_PARAM_IDS[i][1], Parameter.TRANSFER_DOUBLE, NOT_CONNECTED_VALUE);
				}
			}
			catch (Exception e)
			{
				Toolbox.logException(e);
			}
		}
	}

	public static Parameter.ParameterIndex getDataSet()
	{
		// Reading this field initializes Version602Device and so loads its data set;
		// UnresolvedDevice uses it before any version is known.
		return (Version602Device.DATA_SET_602);
	}

	/**
	 * Returned by getStaticParameterIds.
	 */
	private static final int[] STATIC_PARAM_IDS = { 9, 35, 42, 73, 79, 84, 88, 97, 99, 103, 111, 162, 163, 164, 168,
			181, 182, 196, 260, 271, 277, 283, 289, 440, 442, 450, 463, 465,
			473, 490, 511, 516, 518, 519, 524, 525, 526, 544, 545, 546, 547, 548,
			549, 550, 551, 552, 553, 554, 555, 556, 557, 558,
			559, 561, 563, 564, 604, 607, 610, 613, 689, 704, 714 };

	/**
	 * Each goto parameter holds the id of the parameter it feeds, or 400.
	 */
	private static final int[] GOTO_PARAM_IDS =
	{ 727, 728, 729, 730, 731, 732, 733, 734,
			753, 754, 755, 756, 757, 758, 759, 760,
			901, 902, 903, 904, 905, 906, 907, 908,
			909, 910, 911, 912, 913, 914, 915, 916,
			917, 918, 919, 920, 921, 922, 923, 924,
			925, 926, 969, 970, 971, 972, 973, 974,
			975, 976, 996, 997, 998, 999, 1000, 1001,
			1002, 1003, 1004, 1005, 1006, 1007, 1008, 1009,
			1010, 1011, 1012, 1013 };

	/**
	 * Each get-from parameter holds the id of the parameter it reads from, or 400.
	 */
	private static final int[] GETFROM_PARAM_IDS =
	{ 726, 735, 736, 927, 928, 929, 930, 931,
			932, 933, 934, 935, 936, 977, 978, 979,
			980, 981, 982, 983, 984, 985, 986, 987,
			988, 989, 990, 991, 992, 993, 994, 995 };

	/**
	 * Used only when hasExtendedParameters is true.
	 */
	private static final int[] GOTO_EXTRA_PARAM_IDS =
	{ 776, 777, 778, 779, 780, 781, 782, 783,
			792, 793, 794, 795, 796, 797, 798, 799 };

	private static final int[] GETFROM_EXTRA_PARAM_IDS =
	{ 737, 738, 739, 740, 741, 742, 743, 744,
			745, 746, 747, 748, 749, 750, 751, 752 };

	/**
	 * Rows are {first, second}: the first holds the source id and the second the destination id of
	 * one jumper.
	 */
	private static final int[][] PAIRED_PARAM_IDS =
	{ { 953, 937 }, { 954, 938 }, { 955, 939 }, { 956, 940 },
			{ 957, 941 }, { 958, 942 }, { 959, 943 }, { 960, 944 },
			{ 961, 945 }, { 962, 946 }, { 963, 947 }, { 964, 948 },
			{ 965, 949 }, { 966, 950 }, { 967, 951 }, { 968, 952 } };

	/**
	 * Rows are {source, destination} pairs wired permanently. A source may appear in several rows;
	 * 1032, for example, feeds 1033, 1034 and 1041.
	 */
	private static final int[][] CONNECTION_PAIRS =
	{ { 1024, 1025 }, { 1026, 1027 }, { 1028, 1029 }, { 1028, 1043 }, { 1030, 1031 }, { 1032, 1033 },
			{ 1032, 1034 }, { 1032, 1041 }, { 1035, 1046 }, { 1036, 1047 }, { 1053, 1037 }, { 1044, 1038 }, { 1052, 1039 },
			{ 1055, 1040 }, { 1058, 1042 }, { 1045, 1059 }, { 1060, 1048 }, { 1062, 1049 }, { 1054, 1061 }, { 1057, 1056 } };

	/**
	 * Holds 68 goto, 32 get-from and 32 jumper ids, 132 in all, which is also the capacity passed
	 * here.
	 */
	private static HashSet BASE_PARAM_ID_SET = new HashSet(GOTO_PARAM_IDS.length + GETFROM_PARAM_IDS.length + 2 * PAIRED_PARAM_IDS.length);
	private static HashSet ALL_PARAM_ID_SET;
	static
	{
		for (int i = 0; i < GOTO_PARAM_IDS.length; i++)
		{
			BASE_PARAM_ID_SET.add(new Integer(GOTO_PARAM_IDS[i]));
		}
		for (int i = 0; i < GETFROM_PARAM_IDS.length; i++)
		{
			BASE_PARAM_ID_SET.add(new Integer(GETFROM_PARAM_IDS[i]));
		}
		for (int i = 0; i < PAIRED_PARAM_IDS.length; i++)
		{
			BASE_PARAM_ID_SET.add(new Integer(PAIRED_PARAM_IDS[i][0]));
			BASE_PARAM_ID_SET.add(new Integer(PAIRED_PARAM_IDS[i][1]));
		}

		// Adds the 16 extra goto and 16 extra get-from ids to the base set, 164 in all. Static
		// initializers run in textual order, so the id arrays above are already assigned.
		ALL_PARAM_ID_SET = new HashSet(GOTO_PARAM_IDS.length + GOTO_EXTRA_PARAM_IDS.length
				+ GETFROM_PARAM_IDS.length + GETFROM_EXTRA_PARAM_IDS.length + 2 * PAIRED_PARAM_IDS.length);
		ALL_PARAM_ID_SET.addAll(BASE_PARAM_ID_SET);
		for (int i = 0; i < GOTO_EXTRA_PARAM_IDS.length; i++)
		{
			ALL_PARAM_ID_SET.add(new Integer(GOTO_EXTRA_PARAM_IDS[i]));
		}
		for (int i = 0; i < GETFROM_EXTRA_PARAM_IDS.length; i++)
		{
			ALL_PARAM_ID_SET.add(new Integer(GETFROM_EXTRA_PARAM_IDS[i]));
		}
	}

	/**
	 * Resolved to URLs once by getBlockDiagramUrls.
	 */
	private static final String[] BLOCK_DVG_PATHS =
	{
			"type03/block-getfrom.dvg", "type03/block-goto.dvg", "type03/block-op-mon.dvg", "type03/jumpers.dvg",
			"type03/staging-posts.dvg"
	};

	/**
	 * Shared by every instance; filled on the first getBlockDiagramUrls call.
	 */
	private static URL[] resourceUrls = null;

	private static final String DATA_FILE_TYPE03_FB = "com/evlalix/dw1/tools/data/type03fb.txt";
	private static final String DATA_FILE_TYPE03 = "com/evlalix/dw1/tools/data/type03.txt";
	/**
	 * The version data sets are loaded ordered by parameter id.
	 */
	private static final Comparator DEFAULT_DATA_SET = Parameter.ID_ORDER;

	private static final String VIEW_DVG = "type03/view.dvg";
	private static final String VIEW_DVG_FALLBACK = "type03/view.dvg";
	private static final String ENGINEER_DVG = "type03/engineer.dvg";
	private static final String ENGINEER_DVG_FALLBACK = "type03/engineer.dvg";
	private static final String WARNING_DVG = "type03/qs/pl_qs01_warning.dvg";
	/**
	 * Indexed by getImageIndex, which returns 0 to 4, so these arrays need five entries each.
	 */
	private static final String[] PL_IMAGES =
	{ "type03/pl-1.jpg", "type03/pl-2.jpg", "type03/pl-3.jpg", "type03/pl-4.jpg", "type03/pl-5.jpg" };
	private static final String[] PL_GIF_IMAGES =
	{ "type03/pl-1.gif", "type03/pl-2.gif", "type03/pl-3.gif", "type03/pl-4.gif", "type03/pl-5.gif" };
	/**
	 * Used by PhantomDevice with the same index.
	 */
	private static final String[] PL_PHANTOM_IMAGES =
	{ "type03/pl-1-phantom.jpg", "type03/pl-2-phantom.jpg", "type03/pl-3-phantom.jpg", "type03/pl-4-phantom.jpg", "type03/pl-5-phantom.jpg" };

	private static final String UNKNOWN_IMAGE = "type03/pl-unknown.jpg";
	private static final String DEFAULT_GRAPHIC = "type03/default-graphics.dw-system";

	/**
	 * Null for UnrecognizedDevice, whose images then use index 0.
	 */
	protected Model model;
	protected SoftwareVersion softwareVersion;
	protected DItem picture = null;
	protected DItem phantomPicture = null;
	protected DItem unknownPicture = null;
	protected Icon icon = null;
	private HashSet paramIdSet;
	/**
	 * Set by parameterChanged and cleared by commitChanges; it feeds hasPendingChanges.
	 */
	private boolean locked = false;
	/**
	 * Filled by initParameters and walked by nextPollParameter.
	 */
	private Parameter[] parameters;
	/**
	 * Starts at -1 so the first poll returns slot 0.
	 */
	private int roundRobinIndex = -1;

	/**
	 * Appended once to the shared menu list by getMenuEntries.
	 */
	private static final MenuEntry[] EXTRA_MENU_ENTRIES =
	{ new TemplateMenuEntry("|en|PLX Menu List", "com/evlalix/dw1/tools/templates/plxMenuList.txt") };

	private static List menuEntries = null;
	/**
	 * Per device; loaded lazily by getFunctionBlocks.
	 */
	private DeviceFunctionBlock[] fallbackBlocks = null;

	/**
	 * Device for version 6.02. Like its siblings, its parameter index is loaded once, when the
	 * class is first used, and shared by all instances.
	 */
	public static class Version602Device extends DevicePL
	{
		/**
		 * Loaded during class initialization, so calling getDataSet() also triggers this load.
		 */
		private static Parameter.ParameterIndex DATA_SET_602 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_6_02, DEFAULT_DATA_SET);

		private Version602Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_6_02);
			// Same order in every version class: the super constructor sets the id set, model and
			// version, then the index and firmware are attached, and initialize() runs last.
			setParameterIndex(DATA_SET_602);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	/**
	 * Same construction with the 6.01 data; hasExtendedFeatures is true from this version onward.
	 */
	public static class Version601Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_601 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_6_01, DEFAULT_DATA_SET);

		private Version601Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_6_01);
			setParameterIndex(DATA_SET_601);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	/**
	 * 6.00 is the highest version for which hasExtendedFeatures is false.
	 */
	public static class Version600Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_600 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_6_00, DEFAULT_DATA_SET);

		private Version600Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_6_00);
			setParameterIndex(DATA_SET_600);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	/**
	 * 5.21 is the last entry of the 5xx phantom list.
	 */
	public static class Version521Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_521 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_21, DEFAULT_DATA_SET);

		private Version521Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_21);
			setParameterIndex(DATA_SET_521);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	/**
	 * 5.17 and 5.16 can be created from a real device but are not offered as phantoms.
	 */
	public static class Version517Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_517 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_17, DEFAULT_DATA_SET);

		private Version517Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_17);
			setParameterIndex(DATA_SET_517);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	public static class Version516Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_516 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_16, DEFAULT_DATA_SET);

		private Version516Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_16);
			setParameterIndex(DATA_SET_516);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	public static class Version515Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_515 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_15, DEFAULT_DATA_SET);

		private Version515Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_15);
			setParameterIndex(DATA_SET_515);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	public static class Version514Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_514 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_14, DEFAULT_DATA_SET);

		private Version514Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_14);
			setParameterIndex(DATA_SET_514);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	public static class Version512Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_512 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_12, DEFAULT_DATA_SET);

		private Version512Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_12);
			setParameterIndex(DATA_SET_512);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	public static class Version511Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_511 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_11, DEFAULT_DATA_SET);

		private Version511Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_11);
			setParameterIndex(DATA_SET_511);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	/**
	 * 5.00 is the lowest code create() recognizes, and it is not in any phantom list.
	 */
	public static class Version500Device extends DevicePL
	{
		private static Parameter.ParameterIndex DATA_SET_500 = FileUtilities.loadParameters(DATA_FILE_TYPE03, VERSION_5_00, DEFAULT_DATA_SET);

		private Version500Device(DeviceAddress address, int numVI, Model model) throws Exception
		{
			super(address, model, VERSION_5_00);
			setParameterIndex(DATA_SET_500);
			setFirmware(Firmware.createFirmware(this, numVI, model));
			initialize();
		}
	}

	/**
	 * Built when the version answered but matched no case. The model is null, the version is
	 * UNRECOGNIZED, and the constructor attaches no index or firmware and does not call
	 * initialize().
	 */
	public static class UnrecognizedDevice extends DevicePL
	{
		private UnrecognizedDevice(DeviceAddress address, int numVI) throws Exception
		{
			super(address, null, SoftwareVersion.UNRECOGNIZED);
		}

		/**
		 * Status updates are ignored for this device.
		 */
		public void updateStatus()
		{
		}

		public boolean isRecognized()
		{
			return (false);
		}

		protected DItem getPicture()
		{
			// Uses the unknown image. Unlike DevicePL.getPicture, a failure caches the inherited
			// picture, so the load is not retried.
			if (unknownPicture == null)
			{
				try
				{
					unknownPicture = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage(UNKNOWN_IMAGE));
				}
				catch (Exception e)
				{
					unknownPicture = super.getPicture();
				}
			}
			return (unknownPicture);
		}
	}

	/**
	 * Built when the version parameter cannot be read. It uses the 6.02 index and an undetermined
	 * model, and only function-block parameters can be read, written, updated or focused.
	 */
	public static class UnresolvedDevice extends DevicePL
	{
		private UnresolvedDevice(Factory factory) throws Exception
		{
			super(factory.getAddress(), Model.UNDETERMINED, SoftwareVersion.UNRESOLVED);
			setParameterIndex(getDataSet());
			setFirmware(Firmware.createFirmware(this, factory.getFirmwareVersion(), Model.UNDETERMINED));
			initialize();
			// The device is made inactive only after initialize() has run.
			setActive(false, null);
		}

		protected DItem getPicture()
		{
			if (unknownPicture == null)
			{
				try
				{
					unknownPicture = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage(UNKNOWN_IMAGE));
				}
				catch (Exception e)
				{
					unknownPicture = super.getPicture();
				}
			}
			return (unknownPicture);
		}

		public byte[] readParameter(int paramId, ParameterTransferType ttype) throws Exception
		{
			// Reads of anything but function-block addresses return null without reaching the base
			// class.
			if (!FBE.FbeErrors.isFunctionBlockAddress(paramId))
			{
				/* only function block addresses can be read from an unresolved device */
				return (null);
			}
			return (super.readParameter(paramId, ttype));
		}

		public void writeParameter(int id, ParameterTransferType ttype, byte[] data) throws Exception
		{
			// Writes to anything but function-block addresses throw, with the unresolved-device
			// message.
			if (FBE.FbeErrors.isFunctionBlockAddress(id))
			{
				super.writeParameter(id, ttype, data);
			}
			else
			{
				throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
			}
		}

		public boolean supportsUpload()
		{
			return (false);
		}

		public void requestUpdate(Parameter parameter)
		{
			// Update requests for other parameters are dropped silently.
			if (parameter.isFunctionBlockParameter())
			{
				super.requestUpdate(parameter);
			}
		}

		public void setFocusParameter(Parameter parameter)
		{
			// Focus on a null or non-function-block parameter clears the focus instead.
			if ((parameter != null) && (parameter.isFunctionBlockParameter()))
			{
				super.setFocusParameter(parameter);
			}
			else
			{
				super.setFocusParameter(null);
			}
		}

		protected int[] getStaticParameterIds()
		{
			return (null);
		}

		protected boolean usesRoundRobin()
		{
			return (true);
		}

		protected Parameter nextPollParameter()
		{
			// Every poll asks for the version parameter, so the non-function-block responses
			// handled below come from that request.
			return (getParameter(VERSION_PARAM_ID));
		}

		protected void handleResponse(Parameter parameter, byte[] frame)
		{
			if (!parameter.isFunctionBlockParameter())
			{
				// When bit 0x20 of byte 5 of the reply frame is clear, this device is detached,
				// the frame manager is told, and a new Factory is constructed for the same
				// address; failures are logged. When the bit is set, nothing happens.
				if ((frame[5] & 0x20) == 0)
				{
					try
					{
						detach();
						FrameManager.getInstance().notifyDeviceChanged(this);
						new Device.Factory(this.address);
					}
					catch (Exception e)
					{
						Toolbox.logException(e);
					}
				}
			}
			else
			{
				super.handleResponse(parameter, frame);
			}
		}
	}

	/**
	 * Offline device built from a chosen model and version. It loads its own parameter index on
	 * each construction rather than sharing a cached one, and it opens firmware instead of
	 * creating it.
	 */
	public static class PhantomDevice extends DevicePL
	{
		public PhantomDevice(DeviceAddress address, Model model, SoftwareVersion softwareVersion, int numVI) throws Exception
		{
			super(address, model, softwareVersion);
			setParameterIndex(FileUtilities.loadParameters(DevicePL.DATA_FILE_TYPE03, softwareVersion, DevicePL.DEFAULT_DATA_SET));
			setFirmware(Firmware.openFirmware(this, numVI, model));
			initialize();
		}

		protected DItem getPicture()
		{
			if (phantomPicture == null)
			{
				try
				{
					phantomPicture = new DImage(0.0D, 0.0D, 1.0D, Toolbox.getImage(DevicePL.PL_PHANTOM_IMAGES[getImageIndex()]));
				}
				catch (Exception e)
				{
					phantomPicture = super.getPicture();
				}
			}
			return (phantomPicture);
		}

		public boolean hasPendingChanges()
		{
			// Never reports pending changes, and commitChanges does nothing, so the reset
			// parameter is never written for a phantom.
			return (false);
		}

		public void commitChanges() throws Exception
		{
		}
	}

	/**
	 * Link held by a jumper pair: primaryParam is the first half, holding the source id, and
	 * secondaryParam is the second, holding the destination id.
	 */
	public static class JumperConnection extends DevicePL.InternalConnection
	{
		Parameter secondaryParam;

		public JumperConnection(Parameter priParam, Parameter secParam)
		{
			super(priParam);
			this.secondaryParam = secParam;
		}

		public Parameter getSourceParameter()
		{
			// Resolved from the current value on each call, so both ends follow later writes.
			return (this.primaryParam.device.getParameter((int) this.primaryParam.getDoubleValue()));
		}

		public Parameter getTargetParameter()
		{
			return (this.secondaryParam.device.getParameter((int) this.secondaryParam.getDoubleValue()));
		}

		public String getDescription()
		{
			return (Toolbox.getString("PL_INTERNAL_CONN_JUMPER"));
		}

		public void remove() throws Exception
		{
			// The user-data key is taken before either value is overwritten, while the ends still
			// resolve. The second half is cleared before the first, and each write is followed by
			// parameterChanged.
			UserData.ConnKey ck = null;

			if (this.secondaryParam.device.isUserDataEnabled())
			{
				ck = new UserData.ConnKey(this);
			}
			this.secondaryParam.setValue(DevicePL.NOT_CONNECTED_VALUE);
			this.secondaryParam.device.parameterChanged(this.secondaryParam.id);
			this.primaryParam.setValue(DevicePL.NOT_CONNECTED_VALUE);
			this.primaryParam.device.parameterChanged(this.primaryParam.id);

			if (ck != null)
			{
				this.primaryParam.device.getUserData().dropConnection(ck);
			}
		}

		public boolean equals(Object o1)
		{
			// Equal only to another jumper whose two halves are both equal to this one's.
			if ((o1 instanceof DevicePL.JumperConnection))
			{
				DevicePL.JumperConnection gc = (DevicePL.JumperConnection) o1;
				if (!gc.primaryParam.equals(this.primaryParam))
				{
					return (false);
				}
				if (!gc.secondaryParam.equals(this.secondaryParam))
				{
					return (false);
				}
			}
			else
			{
				return (false);
			}

			return (true);
		}
	}

	/**
	 * Link held by one get-from parameter: the target is the get-from itself, and the source is
	 * the parameter whose id it holds.
	 */
	public static class GetFromConnection extends DevicePL.InternalConnection
	{
		public GetFromConnection(Parameter parameter)
		{
			super(parameter);
		}

		public Parameter getSourceParameter()
		{
			return (this.primaryParam.device.getParameter((int) this.primaryParam.getDoubleValue()));
		}

		public Parameter getTargetParameter()
		{
			return (this.primaryParam);
		}

		public String getDescription()
		{
			return (Toolbox.getString("PL_INTERNAL_CONN_GETFROM"));
		}

		public boolean equals(Object o1)
		{
			// Equality depends only on the get-from parameter.
			if ((o1 instanceof DevicePL.GetFromConnection))
			{
				DevicePL.GetFromConnection gc = (DevicePL.GetFromConnection) o1;
				if (!gc.primaryParam.equals(this.primaryParam))
				{
					return (false);
				}
			}
			else
			{
				return (false);
			}

			return (true);
		}
	}

	/**
	 * Link held by one goto parameter: the source is the goto itself, and the target is the
	 * parameter whose id it holds.
	 */
	public static class GotoConnection extends DevicePL.InternalConnection
	{
		public GotoConnection(Parameter parameter)
		{
			super(parameter);
		}

		public Parameter getSourceParameter()
		{
			return (this.primaryParam);
		}

		public Parameter getTargetParameter()
		{
			return (this.primaryParam.device
					.getParameter((int) this.primaryParam.getDoubleValue()));
		}

		public String getDescription()
		{
			return (Toolbox.getString("PL_INTERNAL_CONN_GOTO"));
		}

		public boolean equals(Object o1)
		{
			// Equality depends only on the goto parameter.
			if ((o1 instanceof GotoConnection))
			{
				GotoConnection gc = (GotoConnection) o1;
				if (!gc.primaryParam.equals(this.primaryParam))
				{
					return (false);
				}
			}
			else
			{
				return (false);
			}

			return (true);
		}
	}

	/**
	 * Base for links stored inside device parameters. These links are never remote or mapped, and
	 * their period is the device's rate unit, 5.0 for this family.
	 */
	public abstract static class InternalConnection extends Connection
	{
		protected Parameter primaryParam;

		protected InternalConnection(Parameter parameter)
		{
			this.primaryParam = parameter;
		}

		public double getPeriod()
		{
			return (this.primaryParam.device.getRateUnit());
		}

		public void remove() throws Exception
		{
			UserData.ConnKey ck = null;

			// The key is built before the value is cleared. Writing 400 and then calling
			// parameterChanged locks the device, and the user-data entry is dropped only when user
			// data was enabled.
			if (this.primaryParam.device.isUserDataEnabled())
			{
				ck = new UserData.ConnKey(this);
			}
			this.primaryParam.setValue(DevicePL.NOT_CONNECTED_VALUE);
			this.primaryParam.device.parameterChanged(this.primaryParam.id);
			if (ck != null)
			{
				this.primaryParam.device.getUserData().dropConnection(ck);
			}
		}

		public boolean isRemote()
		{
			return (false);
		}

		public boolean isMapped()
		{
			return (false);
		}

		public abstract String getDescription();

		public String toString()	{
			// Joins the source, an arrow, the target and then the description.
			StringBuffer sb = new StringBuffer();
			sb.append(getSourceParameter());
			sb.append(" -> ");
			sb.append(getTargetParameter());
			sb.append(getDescription());
			return(sb.toString());
		}
	}

	/**
	 * Model table entry: display ratings stored as strings under keys 240, 460, 500 and 750, plus
	 * three flags.
	 */
	public static class ModelInfo extends Device.DeviceDefinition
	{

		private static final DecimalFormat RATING_FORMAT = new DecimalFormat("#0.00");

		/**
		 * Each rating field is null where the model has no rating for that key.
		 */
		private final String value240;
		private final String value460;
		private final String value500;
		private final String value750;
		private final boolean plx;
		private final boolean extendedStack;
		private final boolean kiloAmpRated;

		private ModelInfo(int id, String name, String rating240, String rating460, String rating500, boolean plix, boolean extStack)
		{
			this(id, name, rating240, rating460, rating500, null, plix, false, extStack);
		}

		private ModelInfo(int id, String name, String rating240, String rating460, String rating500, String rating750, boolean plix, boolean extStack)
		{
			this(id, name, rating240, rating460, rating500, rating750, plix, false, extStack);
		}

		private ModelInfo(int id, String name, String rating240, String rating460, String rating500, String rating750, boolean plix, boolean extStack, boolean kAratingExtStack)
		{
			super(id, name);
			this.value240 = rating240;
			this.value460 = rating460;
			this.value500 = rating500;
			this.value750 = rating750;
			this.plx = plix;
			this.extendedStack = extStack;
			this.kiloAmpRated = kAratingExtStack;
		}

		public boolean isPlx()
		{
			return this.plx;
		}

		public boolean has240Rating()
		{
			// True for entries built with the seven-argument constructor; the eight- and
			// nine-argument entries pass null here.
			return this.value240 != null;
		}

		public boolean has750Rating()
		{
			// True only for entries built with the eight-argument constructor.
			return this.value750 != null;
		}

		public boolean isKiloAmpRated()
		{
			return this.kiloAmpRated;
		}

		public String getRatingText(int rating)
		{
			// When extendedStack is set, the key is ignored and a fixed string is returned.
			// Otherwise the key picks a value and unit: getRatingText(460) on an entry built with
			// "40" gives "40 kW", keys 240, 500 and 750 append " hp", and a missing value or any
			// other key gives "?".
			if (this.extendedStack)
			{
				return Toolbox.getString("STRING_EXT_STACK");
			}
			if (rating == 240 && this.value240 != null)
			{
				return this.value240 + " hp";
			}
			else if (rating == 460 && this.value460 != null)
			{
				return this.value460 + " kW";
			}
			else if (rating == 500 && this.value500 != null)
			{
				return this.value500 + " hp";
			}
			else if (rating == 750 && this.value750 != null)
			{
				return this.value750 + " hp";
			}
			else
			{
				return "?";
			}
		}
	}
}
