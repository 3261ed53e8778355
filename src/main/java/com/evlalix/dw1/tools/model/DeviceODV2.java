/*
 * Describes one family of variable-speed drive models and builds the matching device object for a
 * drive found on the bus. create probes the drive: if the firmware parameter cannot be read it
 * returns an UnresolvedDrive; otherwise the software version picks a StandardDrive or an
 * UnknownDrive. A StandardDrive's model comes from findModel, which checks the drive type and then
 * asks each ModelSpec in MODELS whether a packed identification code matches it. PhantomDrive
 * builds an offline device from a chosen model and version. The subclasses share the outer class's
 * lazily built graphics, icon and function-block caches, and each picks its image by looking the
 * current model's frame up in MODELS.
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

public abstract class DeviceODV2 extends Device {

	/**
	 * Fixed definition of one drive model: supply voltage, phase count, rated power and whether
	 * that power is in hp or kW. matchesCode compares these fields against a code read from the
	 * drive.
	 */
	public static class ModelSpec extends Device.DeviceDefinition {

		private final int voltage;
		private final int phases;
		private final int hpFlag;
		private final double power;
		private final double current;
		private final int variantFlag;

		/**
		 * imageNumber goes to the superclass constructor. The other stored fields are exactly what
		 * matchesCode compares. In the MODELS table, power and current are in the unit chosen by
		 * hpFlag, for example 7.5 with FLAG_ON means 7.5 hp.
		 */
		private ModelSpec( int id, String name, int imageNumber, int voltage, int phases, double power, int hpFlag, double current, int ipFlag, int variantFlag) {
			super(id, name, imageNumber);
			this.voltage = voltage;
			this.phases = phases;
			this.power = power;
			this.hpFlag = hpFlag;
			this.current = current;
			this.variantFlag = variantFlag;
		}

		public boolean isVoltage230() {
			return this.voltage == VOLTAGE_230;
		}

		/**
		 * Both 400 and 460 count as one voltage class here, which is also how matchesCode groups
		 * voltage codes 3 and 4.
		 */
		public boolean isVoltage400Or460()  {
			return this.voltage == VOLTAGE_400 || this.voltage == VOLTAGE_460;
		}

		public boolean isSupported() {
			return true;
		}

		/**
		 * Any phase count other than 1 is multi-phase, so every three-phase entry in MODELS
		 * returns true.
		 */
		public boolean isMultiPhase() {
			return this.phases != 1;
		}

		public boolean isHp() {
			return this.hpFlag == DeviceODV2.MODE_HP;
		}

		/**
		 * Every entry in MODELS passes FLAG_ON for this flag, so this returns true for each listed
		 * model.
		 */
		public boolean isVariant() {
			return this.variantFlag == 1;
		}

		/**
		 * Halves the stored power for three-phase models only when assumeUnloadedBus is set. For
		 * example, a three-phase 7.5 kW entry yields "3.75 kW", while a single-phase 1.0 hp entry
		 * stays "1.0 hp". The number is appended with Java's default double formatting.
		 */
		public String describe(boolean assumeUnloadedBus) {
			StringBuffer text = new StringBuffer();
			double displayPower = this.power;
			if (assumeUnloadedBus && this.phases == 3) {
				displayPower = displayPower / 2.0;
			}
			text.append(displayPower);
			text.append(isHp() ? " hp" : " kW");
			return text.toString();
		}

		/**
		 * Two-level lookup from frame number and rating index to an hp rating. Any pair outside
		 * the table, such as frame 8 or index 7 in frame 2, gives NaN. For example, hpRating(6, 7)
		 * returns 150.0 and hpRating(3, 2) returns 7.5.
		 */
		private static double hpRating(int imageNumber, int frameCode) {
			switch (imageNumber) {
			case 2:
				switch (frameCode) {
				case 0:
					return 1;
				case 1:
					return 2;
				case 2:
					return 3.0;
				case 3:
					return 1.0;
				case 4:
					return 2.0;
				case 5:
					return 3.0;
				case 6:
					return 5.0;
				default:
					return Double.NaN;
				}
			case 3:
				switch (frameCode) {
				case 0:
					return 4.0;
				case 1:
					return 5.0;
				case 2:
					return 7.5;
				case 3:
					return 7.5;
				case 4:
					return 10.0;
				case 5:
					return 15.0;
				default:
					return Double.NaN;
				}
			case 4:
				switch (frameCode) {
				case 0:
					return 10.0;
				case 1:
					return 15.0;
				case 2:
					return 20.0;
				case 3:
					return 25.0;
				case 4:
					return 30.0;
				default:
					return Double.NaN;
				}
			case 5:
				switch (frameCode) {
				case 0:
					return 20.0;
				case 1:
					return 25.0;
				case 2:
					return 30.0;
				case 3:
					return 40.0;
				case 4:
					return 50.0;
				case 5:
					return 60.0;
				default:
					return Double.NaN;
				}
			case 6:
				switch (frameCode) {
				case 0:
					return 30.0;
				case 1:
					return 40.0;
				case 2:
					return 50.0;
				case 3:
					return 60.0;
				case 4:
					return 60.0;
				case 5:
					return 75.0;
				case 6:
					return 100.0;
				case 7:
					return 150.0;
				default:
					return Double.NaN;
				}
			case 7:
				switch (frameCode) {
				case 0:
					return 75.0;
				case 1:
					return 100.0;
				case 2:
					return 120.0;
				case 3:
					return 160.0;
				case 4:
					return 200.0;
				case 5:
					return 250.0;
				default:
					return Double.NaN;
				}
			default:
				return Double.NaN;
			}
		}

		/**
		 * Same layout as hpRating but with kW values, and the two tables cover the same frame and
		 * index pairs. For example, kwRating(4, 3) returns 18.5. Unknown pairs give NaN, so
		 * matchesCode rejects them.
		 */
		private static double kwRating(int imageNumber, int frameCode) {
			switch (imageNumber) {
			case 2:
				switch (frameCode) {
				case 0:
					return 0.75;
				case 1:
					return 1.5;
				case 2:
					return 2.2;
				case 3:
					return 0.75;
				case 4:
					return 1.5;
				case 5:
					return 2.2;
				case 6:
					return 4.0;
				default:
					return Double.NaN;
				}
			case 3:
				switch (frameCode) {
				case 0:
					return 3.0;
				case 1:
					return 4.0;
				case 2:
					return 5.5;
				case 3:
					return 5.5;
				case 4:
					return 7.5;
				case 5:
					return 11.0;
				default:
					return Double.NaN;
				}
			case 4:
				switch (frameCode) {
				case 0:
					return 7.5;
				case 1:
					return 11.0;
				case 2:
					return 15.0;
				case 3:
					return 18.5;
				case 4:
					return 22.0;
				default:
					return Double.NaN;
				}
			case 5:
				switch (frameCode) {
				case 0:
					return 15.0;
				case 1:
					return 18.5;
				case 2:
					return 22.0;
				case 3:
					return 30.0;
				case 4:
					return 37.0;
				case 5:
					return 45.0;
				default:
					return Double.NaN;
				}
			case 6:
				switch (frameCode) {
				case 0:
					return 22.0;
				case 1:
					return 30.0;
				case 2:
					return 37.0;
				case 3:
					return 45.0;
				case 4:
					return 45.0;
				case 5:
					return 55.0;
				case 6:
					return 75.0;
				case 7:
					return 90.0;
				default:
					return Double.NaN;
				}
			case 7:
				switch (frameCode) {
				case 0:
					return 55.0;
				case 1:
					return 75.0;
				case 2:
					return 90.0;
				case 3:
					return 110.0;
				case 4:
					return 132.0;
				case 5:
					return 160.0;
				default:
					return Double.NaN;
				}
			default:
				return Double.NaN;
			}
		}

		/*
		 * Identification code layout as decoded here:
		 *
		 * bits 0-3    rating index within the frame size
		 * bit 4       rating given in hp (otherwise kW)
		 * bits 5-7    supply phase code (0 = three-phase, 0x40 = single-phase)
		 * bits 8-11   voltage code (1-2 = 230 V, 3-4 = 400/460 V)
		 * bits 12-15  frame size
		 */
		private boolean matchesCode(int code) {
			// Worked example: code 0x3312 gives rating index 2, hp bit set, phase code 0, voltage
			// code 3 and frame 3. That matches only a frame-3, 400/460 V, three-phase hp model
			// rated hpRating(3, 2) = 7.5, which is MODELS[23].
			int frameCode = code & 0xf;
			boolean hp = (code & 0x10) != 0;
			int phaseCode = (code & 0xe0) >> 4;
			int voltageCode = (code & 0xf00) >> 8;
			int imageNumber = (code & 0xf000) >> 12;

			// The frame nibble is checked first. Every later check and the rating lookup are only
			// meaningful within one frame.
			if (imageNumber != this.frame) {
				return false;
			}

			// Voltage alone cannot separate the kW rows (400) from the hp rows (460) of one frame.
			// Both pass here, and the hp bit below decides between them.
			if (voltageCode == 1 || voltageCode == 2) {
				if (this.voltage != VOLTAGE_230) {
					return false;
				}
			} else if (voltageCode == 3 || voltageCode == 4) {
				if (this.voltage != VOLTAGE_400 && this.voltage != VOLTAGE_460) {
					return false;
				}
			} else  {
				// other voltages not supported
				return false;
			}

			if (phaseCode == 0) {
				if (this.phases != 3) {
					return false;
				}
			} else if (phaseCode == 4) {
				if (this.phases != 1) {
					return false;
				}
			} else  {
				// other phase counts not supported
				return false;
			}

			// The unit bit must agree with hpFlag before the rating is compared, so a kW code
			// never matches an hp row that has the same number.
			if (hp) {
				if (this.hpFlag != 1) {
					return false;
				}
				// Exact double equality is enough because the tables and MODELS use the same
				// literals. When the lookup returns NaN, the comparison is always unequal, so the
				// method returns false.
				double powerRating = hpRating(imageNumber, frameCode);
				if (this.power != powerRating) {
					return false;
				}
			} else {
				if (this.hpFlag != 0) {
					return false;
				}
				double powerRating = kwRating(imageNumber, frameCode);
				if (this.power != powerRating) {
					return false;
				}
			}

			return true;
		}
	}


	public static final int VOLTAGE_115 = 115;
	public static final int VOLTAGE_230 = 230;
	public static final int VOLTAGE_400 = 400;
	public static final int VOLTAGE_460 = 460;
	public static final int VOLTAGE_525 = 525;
	public static final int VOLTAGE_575 = 575;
	public static final int FLAG_OFF = 0;
	public static final int FLAG_ON = 1;
	public static final int MODE_KW = 0;
	public static final int MODE_HP = 1;
	public static final int ENCLOSURE_IP55 = 55;

	public static final int DEFAULT_AMOUNT = 20;

	/**
	 * Each entry's id equals its array index, and getImageIndex relies on ids to find the frame.
	 * Entries come in pairs: each even index is a kW row (FLAG_OFF) and the following odd index is
	 * the hp row of the same frame and current. findModel scans this array in order and takes the
	 * first match.
	 */
	private static final ModelSpec[] MODELS = new ModelSpec[] {
		new ModelSpec( 0, "ODP-2-22075-1KF42", 2, VOLTAGE_230, 1, 0.75, FLAG_OFF, 4.3, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 1, "ODP-2-22010-1HF42", 2, VOLTAGE_230, 1, 1.0, FLAG_ON, 4.3, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 2, "ODP-2-22150-1KF42", 2, VOLTAGE_230, 1, 1.5, FLAG_OFF, 7.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 3, "ODP-2-22020-1HF42", 2, VOLTAGE_230, 1, 2.0, FLAG_ON, 7.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 4, "ODP-2-22220-1KF42", 2, VOLTAGE_230, 1, 2.2, FLAG_OFF, 10.5, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 5, "ODP-2-22030-1HF42", 2, VOLTAGE_230, 1, 3.0, FLAG_ON, 10.5, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 6, "ODP-2-22075-3KF42", 2, VOLTAGE_230, 3, 0.75, FLAG_OFF, 4.3, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 7, "ODP-2-22010-3HF42", 2, VOLTAGE_230, 3, 1.0, FLAG_ON, 4.3, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 8, "ODP-2-22150-3KF42", 2, VOLTAGE_230, 3, 1.5, FLAG_OFF, 7.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 9, "ODP-2-22020-3HF42", 2, VOLTAGE_230, 3, 2.0, FLAG_ON, 7.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 10, "ODP-2-22220-3KF42", 2, VOLTAGE_230, 3, 2.2, FLAG_OFF, 10.5, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 11, "ODP-2-22030-3HF42", 2, VOLTAGE_230, 3, 3.0, FLAG_ON, 10.5, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 12, "ODP-2-32040-3KF42", 3, VOLTAGE_230, 3, 4.0, FLAG_OFF, 18.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 13, "ODP-2-32050-3HF42", 3, VOLTAGE_230, 3, 5.0, FLAG_ON, 18.0, DEFAULT_AMOUNT,FLAG_ON),
		new ModelSpec( 14, "ODP-2-24075-3KF42", 2, VOLTAGE_400, 3, 0.75, FLAG_OFF, 2.2, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 15, "ODP-2-24010-3HF42", 2, VOLTAGE_460, 3, 1.0, FLAG_ON, 2.2, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 16, "ODP-2-24150-3KF42", 2, VOLTAGE_400, 3, 1.5, FLAG_OFF, 4.1, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 17, "ODP-2-24020-3HF42", 2, VOLTAGE_460, 3, 2.0, FLAG_ON, 4.1, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 18, "ODP-2-24220-3KF42", 2, VOLTAGE_400, 3, 2.2, FLAG_OFF, 5.8, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 19, "ODP-2-24030-3HF42", 2, VOLTAGE_460, 3, 3.0, FLAG_ON, 5.8, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 20, "ODP-2-24400-3KF42", 2, VOLTAGE_400, 3, 4.0, FLAG_OFF, 9.5, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 21, "ODP-2-24050-3HF42", 2, VOLTAGE_460, 3, 5.0, FLAG_ON, 9.5, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 22, "ODP-2-34055-3KF42", 3, VOLTAGE_400, 3, 5.5, FLAG_OFF, 14.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 23, "ODP-2-34075-3HF42", 3, VOLTAGE_460, 3, 7.5, FLAG_ON, 14.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 24, "ODP-2-34075-3KF42", 3, VOLTAGE_400, 3, 7.5, FLAG_OFF, 18.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 25, "ODP-2-34100-3HF42", 3, VOLTAGE_460, 3, 10.0, FLAG_ON, 18.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 26, "ODP-2-34110-3KF42", 3, VOLTAGE_400, 3, 11.0, FLAG_OFF, 24.0, DEFAULT_AMOUNT, FLAG_ON),
		new ModelSpec( 27, "ODP-2-34150-3HF42", 3, VOLTAGE_460, 3, 15.0, FLAG_ON, 24.0, DEFAULT_AMOUNT, FLAG_ON),

		new ModelSpec( 28, "ODP-2-42055-3KF4N", 4, VOLTAGE_230, 3, 5.5, FLAG_OFF, 25.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 29, "ODP-2-32075-3HF4N", 4, VOLTAGE_230, 3, 7.5, FLAG_ON, 25.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 30, "ODP-2-42075-3KF4N", 4, VOLTAGE_230, 3, 7.5, FLAG_OFF, 39.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 31, "ODP-2-42100-3HF4N", 4, VOLTAGE_230, 3, 10.0, FLAG_ON, 39.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 32, "ODP-2-42110-3KF4N", 4, VOLTAGE_230, 3, 11.0, FLAG_OFF, 46.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 33, "ODP-2-42150-3HF4N", 4, VOLTAGE_230, 3, 15.0, FLAG_ON, 46.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 34, "ODP-2-52150-3KF4N", 5, VOLTAGE_230, 3, 15.0, FLAG_OFF, 61.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 35, "ODP-2-52020-3HF4N", 5, VOLTAGE_230, 3, 20.0, FLAG_ON, 61.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 36, "ODP-2-52185-3KF4N", 5, VOLTAGE_230, 3, 18.5, FLAG_OFF, 72.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 37, "ODP-2-52025-3HF4N", 5, VOLTAGE_230, 3, 25.0, FLAG_ON, 72.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 38, "ODP-2-62022-3KF4N", 6, VOLTAGE_230, 3, 22.0, FLAG_OFF, 90.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 39, "ODP-2-62030-3HF4N", 6, VOLTAGE_230, 3, 30.0, FLAG_ON, 90.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 40, "ODP-2-62030-3KF4N", 6, VOLTAGE_230, 3, 30.0, FLAG_OFF, 110.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 41, "ODP-2-62040-3HF4N", 6, VOLTAGE_230, 3, 40.0, FLAG_ON, 110.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 42, "ODP-2-62037-3KF4N", 6, VOLTAGE_230, 3, 37.0, FLAG_OFF, 150.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 43, "ODP-2-62050-3HF4N", 6, VOLTAGE_230, 3, 50.0, FLAG_ON, 150.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 44, "ODP-2-62045-3KF4N", 6, VOLTAGE_230, 3, 45.0, FLAG_OFF, 180.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 45, "ODP-2-62060-3HF4N", 6, VOLTAGE_230, 3, 60.0, FLAG_ON, 180.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 46, "ODP-2-72055-3KF4N", 7, VOLTAGE_230, 3, 55.0, FLAG_OFF, 202.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 47, "ODP-2-72075-3HF4N", 7, VOLTAGE_230, 3, 75.0, FLAG_ON, 202.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 48, "ODP-2-72075-3KF4N", 7, VOLTAGE_230, 3, 75.0, FLAG_OFF, 240.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 49, "ODP-2-72100-3HF4N", 7, VOLTAGE_230, 3, 100.0, FLAG_ON, 240.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 50, "ODP-2-72090-3KF4N", 7, VOLTAGE_230, 3, 90.0, FLAG_OFF, 300.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 51, "ODP-2-72120-3HF4N", 7, VOLTAGE_230, 3, 120.0, FLAG_ON, 300.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 52, "ODP-2-44110-3KF4N", 4, VOLTAGE_400, 3, 11.0, FLAG_OFF, 25.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 53, "ODP-2-44150-3HF4N", 4, VOLTAGE_460, 3, 15.0, FLAG_ON, 25.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 54, "ODP-2-44150-3KF4N", 4, VOLTAGE_400, 3, 15.0, FLAG_OFF, 30.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 55, "ODP-2-44200-3HF4N", 4, VOLTAGE_460, 3, 20.0, FLAG_ON, 30.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 56, "ODP-2-44185-3KF4N", 4, VOLTAGE_400, 3, 18.5, FLAG_OFF, 39.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 57, "ODP-2-44250-3HF4N", 4, VOLTAGE_460, 3, 25.0, FLAG_ON, 39.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 58, "ODP-2-44220-3KF4N", 4, VOLTAGE_400, 3, 22.0, FLAG_OFF, 46.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 59, "ODP-2-44300-3HF4N", 4, VOLTAGE_460, 3, 30.0, FLAG_ON, 46.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 60, "ODP-2-54300-3KF4N", 5, VOLTAGE_400, 3, 30.0, FLAG_OFF, 61.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 61, "ODP-2-54040-3HF4N", 5, VOLTAGE_460, 3, 40.0, FLAG_ON, 61.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 62, "ODP-2-54370-3KF4N", 5, VOLTAGE_400, 3, 37.0, FLAG_OFF, 72.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 63, "ODP-2-54050-3HF4N", 5, VOLTAGE_460, 3, 50.0, FLAG_ON, 72.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 64, "ODP-2-64045-3KF4N", 6, VOLTAGE_400, 3, 45.0, FLAG_OFF, 90.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 65, "ODP-2-64060-3HF4N", 6, VOLTAGE_460, 3, 60.0, FLAG_ON, 90.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 66, "ODP-2-64055-3KF4N", 6, VOLTAGE_400, 3, 55.0, FLAG_OFF, 110.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 67, "ODP-2-64075-3HF4N", 6, VOLTAGE_460, 3, 75.0, FLAG_ON, 110.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 68, "ODP-2-64075-3KF4N", 6, VOLTAGE_400, 3, 75.0, FLAG_OFF, 150.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 69, "ODP-2-64100-3HF4N", 6, VOLTAGE_460, 3, 100.0, FLAG_ON, 150.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 70, "ODP-2-64090-3KF4N", 6, VOLTAGE_400, 3, 90.0, FLAG_OFF, 180.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 71, "ODP-2-64150-3HF4N", 6, VOLTAGE_460, 3, 150.0, FLAG_ON, 180.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 72, "ODP-2-74110-3KF4N", 7, VOLTAGE_400, 3, 110.0, FLAG_OFF, 202.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 73, "ODP-2-74160-3HF4N", 7, VOLTAGE_460, 3, 160.0, FLAG_ON, 202.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 74, "ODP-2-74132-3KF4N", 7, VOLTAGE_400, 3, 132.0, FLAG_OFF, 240.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 75, "ODP-2-74200-3HF4N", 7, VOLTAGE_460, 3, 200.0, FLAG_ON, 240.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 76, "ODP-2-74160-3KF4N", 7, VOLTAGE_400, 3, 160.0, FLAG_OFF, 302.0, ENCLOSURE_IP55, FLAG_ON),
		new ModelSpec( 77, "ODP-2-74250-3HF4N", 7, VOLTAGE_460, 3, 250.0, FLAG_ON, 302.0, ENCLOSURE_IP55, FLAG_ON),
	};

	/**
	 * The entries at even indexes of MODELS, which in that table are exactly the kW rows.
	 */
	private static final ModelSpec[] EVEN_MODELS = new ModelSpec[] {
		MODELS[0],
		MODELS[2],
		MODELS[4],
		MODELS[6],
		MODELS[8],
		MODELS[10],
		MODELS[12],
		MODELS[14],
		MODELS[16],
		MODELS[18],
		MODELS[20],
		MODELS[22],
		MODELS[24],
		MODELS[26],
		MODELS[28],
		MODELS[30],
		MODELS[32],
		MODELS[34],
		MODELS[36],
		MODELS[38],
		MODELS[40],
		MODELS[42],
		MODELS[44],
		MODELS[46],
		MODELS[48],
		MODELS[50],
		MODELS[52],
		MODELS[54],
		MODELS[56],
		MODELS[58],
		MODELS[60],
		MODELS[62],
		MODELS[64],
		MODELS[66],
		MODELS[68],
		MODELS[70],
		MODELS[72],
		MODELS[74],
		MODELS[76],
	};

	/**
	 * The entries at odd indexes of MODELS, which in that table are exactly the hp rows.
	 */
	private static final ModelSpec[] ODD_MODELS = new ModelSpec[] {
		MODELS[1],
		MODELS[3],
		MODELS[5],
		MODELS[7],
		MODELS[9],
		MODELS[11],
		MODELS[13],
		MODELS[15],
		MODELS[17],
		MODELS[19],
		MODELS[21],
		MODELS[23],
		MODELS[25],
		MODELS[27],
		MODELS[29],
		MODELS[31],
		MODELS[33],
		MODELS[35],
		MODELS[37],
		MODELS[39],
		MODELS[41],
		MODELS[43],
		MODELS[45],
		MODELS[47],
		MODELS[49],
		MODELS[51],
		MODELS[53],
		MODELS[55],
		MODELS[57],
		MODELS[59],
		MODELS[61],
		MODELS[63],
		MODELS[65],
		MODELS[67],
		MODELS[69],
		MODELS[71],
		MODELS[73],
		MODELS[75],
		MODELS[77],
	};


	public static final double MAX_SPEED = 1152.0;
	public static final double MIN_VALUE = 0;
	public static final double MAX_FLOW = 7.0;
	public static final double OFFSET = 0.0;



	public static final int PARAM_FIRMWARE_TYPE	    = 0x6d;
	public static final int PARAM_DEVICE_TYPE	    = 0x5b;
	public static final int PARAM_SOFTWARE_VERSION  = 0x5e;
	public static final int PARAM_DRIVE_TYPE	    = 0x60;

	/**
	 * Software version scaled by 100 and truncated to an int, so "1.00" becomes 100.
	 * getSoftwareVersionForValue and parseSoftwareVersion use the same scaling.
	 */
	public static final int   VERSION_1_00 = 100;

	/**
	 * findModel requires PARAM_DRIVE_TYPE to read back as this value before it looks at the model
	 * code.
	 */
	public static final int   DRIVE_TYPE_ODV2 = 0x1000;


	private static final Device.SoftwareVersion SOFTWARE_1_00 = new Device.SoftwareVersion(VERSION_1_00, "1.00");

	/**
	 * Same object as SOFTWARE_1_00, so getSoftwareVersionForValue returns version 1.00 for every
	 * input.
	 */
	public static final Device.SoftwareVersion SOFTWARE_DEFAULT = SOFTWARE_1_00;


	public static final Device.SoftwareVersion[] KNOWN_VERSIONS = new Device.SoftwareVersion[] {
		SOFTWARE_1_00,
	};


	/**
	 * Empty hidden-id list used by the base class. UnresolvedDrive overrides getHiddenIds to
	 * return null instead.
	 */
	private static final int[] NO_IDS = new int[]{};
	/**
	 * Only the firmware type parameter is listed, which is also the one create probes and
	 * UnresolvedDrive uses as its primary parameter.
	 */
	private static final int[] PARAM_IDS = new int[] {
		PARAM_FIRMWARE_TYPE,
	};


	/**
	 * StandardDrive and PhantomDrive load their parameter tables from PARAMS_FILE, while
	 * getFunctionBlocks reads its rows from PARAMS_FILE_FALLBACK.
	 */
	private static final String PARAMS_FILE = "com/evlalix/dw1/tools/data/type0E.txt";
	private static final String PARAMS_FILE_FALLBACK = "com/evlalix/dw1/tools/data/type0Efb.txt";
	private static final Comparator PARAM_ORDER = Parameter.DISPLAY_ORDER;


	private static final String GRAPHIC_DVG     = "type0E/odv2.dvg";
	/**
	 * Indexed by getImageIndex, which returns frame minus one. Frames 2 to 7 map to slots 1 to 6,
	 * so slot 0 stays null. No MODELS entry has frame 1, so slot 0 is never chosen.
	 */
	private static final String[] GRAPHIC_JPGS  = new String[] {
		null,
		"type0E/odv2-2.jpg",
		"type0E/odv2-3.jpg",
		"type0E/odv2-4.jpg",
		"type0E/odv2-5.jpg",
		"type0E/odv2-6.jpg",
		"type0E/odv2-7.jpg",
	};
	private static final String[] GRAPHIC_GIFS = new String[] {
		null,
		"type0E/odv2-2.gif",
		"type0E/odv2-3.gif",
		"type0E/odv2-4.gif",
		"type0E/odv2-5.gif",
		"type0E/odv2-6.gif",
		"type0E/odv2-7.gif",
	};
	private static final String[] PHANTOM_JPGS = new String[] {
		null,
		"type0E/odv2-2-phantom.jpg",
		"type0E/odv2-3-phantom.jpg",
		"type0E/odv2-4-phantom.jpg",
		"type0E/odv2-5-phantom.jpg",
		"type0E/odv2-6-phantom.jpg",
		"type0E/odv2-7-phantom.jpg",
	};

	private static final String UNKNOWN_GRAPHIC = "type0E/odv2-unknown.jpg";
	private static final String DEFAULT_GRAPHICS = "type0E/default-graphics.dw-system";

	/**
	 * Lazily built picture for this device. On a load failure the base getPicture result is
	 * returned but not stored, so the next call tries again.
	 */
	protected DItem displayGraphic = null;
	protected DItem phantomGraphic = null;
	/**
	 * Static, so one image is shared by every UnknownDrive and UnresolvedDrive instance once
	 * either class has built it.
	 */
	private static DItem unknownGraphic = null;
	protected Icon icon = null;
	private Device.Model model;
	private Device.SoftwareVersion softwareVersion;
	/**
	 * Built on the first getFunctionBlocks call. It stays null if loading fails before the array
	 * is allocated.
	 */
	private DeviceFunctionBlock[] featureSets = null;



	public static DeviceODV2.ModelSpec[] getAllModels() {
		return DeviceODV2.MODELS;
	}
	public static DeviceODV2.ModelSpec[] getOddModels() {
		return DeviceODV2.ODD_MODELS;
	}
	public static DeviceODV2.ModelSpec[] getEvenModels() {
		return DeviceODV2.EVEN_MODELS;
	}



	/**
	 * Any exception from the read, whatever its cause, is treated as not readable, which sends
	 * create down the UnresolvedDrive path.
	 */
	private static boolean isFirmwareReadable(Factory factory) {
		try {
			factory.readValue(PARAM_FIRMWARE_TYPE, Parameter.TRANSFER_DOUBLE);
			return true;
		} catch (Exception exception) {
			return false;
		}
	}


	/**
	 * Throws when the drive type is not DRIVE_TYPE_ODV2. When the type matches but no ModelSpec
	 * accepts the code, it shows a message with the code in hex and returns Device.Model.UNKNOWN
	 * instead of throwing. create passes the Factory itself as the device to read from.
	 */
	public static Device.Model findModel(Device device)
		throws Exception {

		int type  = (int)device.readValue(PARAM_DRIVE_TYPE, Parameter.TRANSFER_DOUBLE);
		if (type == DRIVE_TYPE_ODV2) {
			int id = (int)device.readValue(PARAM_DEVICE_TYPE, Parameter.TRANSFER_DOUBLE);

			for (int i = 0; i < MODELS.length; i++) {
				if (MODELS[i].matchesCode(id)) {
					return MODELS[i];
				}
			}
			Toolbox.showMessage("Unable to find ODV2 model for: id = 0x" + Integer.toHexString(id));
			return Device.Model.UNKNOWN;
		} else {
			throw new Exception("Drive is not an ODV2 3GV, Drive Type is 0x"
					+ Integer.toHexString(type));
		}
	}

	public static Device.SoftwareVersion[] getSoftwareVersionsForPhantoms(int cat) {
		return KNOWN_VERSIONS;
	}

	public static int getSoftwareVersionParameterId() {
		return PARAM_SOFTWARE_VERSION;
	}

	/**
	 * The register value is multiplied by 100 and truncated, so 1.0 gives 100 and matches
	 * VERSION_1_00. A value like 0.999 gives 99 and falls to the default, which is the same
	 * version object.
	 */
	public static Device.SoftwareVersion  getSoftwareVersionForValue(double registerValue) {

		int code = (int)(registerValue * 100.0);

		switch (code) {

		case  VERSION_1_00:
			return SOFTWARE_1_00;

		default:
			return SOFTWARE_DEFAULT;
		}
	}



	/**
	 * Unlike getSoftwareVersionForValue, this casts the raw PARAM_SOFTWARE_VERSION reading
	 * straight to int, so only a reading of exactly 100 (after truncation) gives a StandardDrive.
	 * Any other value gives an UnknownDrive with no model.
	 */
	public static DeviceODV2 create(Factory factory)
		throws Exception {

		if (isFirmwareReadable(factory)) {
			int firmwareType = (int)factory.readValue(PARAM_SOFTWARE_VERSION, Parameter.TRANSFER_DOUBLE);

			switch (firmwareType) {

			case VERSION_1_00:
				return new StandardDrive(factory.getAddress(), factory.getFirmwareVersion(), findModel(factory));

			default:
				return new UnknownDrive(factory.getAddress(), factory.getFirmwareVersion());
			}
		} else {
			return new UnresolvedDrive(factory);
		}
	}


	/**
	 * Builds an offline drive from a caller-chosen model and version instead of reading the bus.
	 */
	public static DeviceODV2 createPhantom(DeviceAddress address, Device.Model model, Device.SoftwareVersion version, int slot)
		throws Exception {

		return new PhantomDrive(address,  model, version, slot);
	}



	/**
	 * Private, so instances come only from the nested subclasses reached through create and
	 * createPhantom. model may be null (UnknownDrive) or Device.Model.UNKNOWN (UnresolvedDrive).
	 */
	private DeviceODV2(DeviceAddress address, Device.Model model, Device.SoftwareVersion version)
		throws Exception {

		super(address, Device.Type.ODV2);
		this.model = model;
		this.softwareVersion = version;
	}


	public Device.Model getModel() {
		return this.model;
	}

	public Device.SoftwareVersion getSoftwareVersion() {
		return this.softwareVersion;
	}


	public int getMaxSlots() {
		return 32;
	}


	public int getMaxChannels() {
		return 32;
	}


	public double getRateUnit() {
		return 5.0;
	}


	public int[] getParameterIds() {
		return PARAM_IDS;
	}


	protected int[] getHiddenIds() {
		return NO_IDS;
	}



	protected Parameter getFirmwareParameter() {
		return getParameter(PARAM_FIRMWARE_TYPE);
	}


	/**
	 * Reads the software version string keyed by the boxed parameter id and scales it like
	 * getSoftwareVersionForValue, so "1.00" becomes 100. A missing entry returns 0. A non-numeric
	 * string throws NumberFormatException to the caller.
	 */
	protected int parseSoftwareVersion(HashMap parameters)
		throws Exception {

		int  firmwareType = 0;
		String value = (String)parameters.get(new Integer(PARAM_SOFTWARE_VERSION));

		if (value != null) {
			double registerValue  = Double.parseDouble(value);
			firmwareType = (int)(registerValue * 100.0);
		}
		return firmwareType;
	}




	public boolean supportsConfig() {
	return true;
	}


	public String getDvgPath() {
		return GRAPHIC_DVG;
	}


	/**
	 * The index comes from getImageIndex, so a model not found in MODELS shows the frame-2 image.
	 */
	protected DItem getPicture() {
		if (displayGraphic == null) {
			try {
				displayGraphic = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(GRAPHIC_JPGS[getImageIndex()]));
			} catch (Exception e) {
				return super.getPicture();
			}
		}
		return displayGraphic;
	}


	/**
	 * Matches by id, not by object, and returns frame minus one. For example, a frame-5 model
	 * gives 4, which selects "odv2-5" in the graphic arrays. A null model or an id not in MODELS
	 * gives 1, the frame-2 images.
	 */
	protected int getImageIndex() {
		if (this.model != null) {
			for (int i = 0; i < MODELS.length; i++) {
				if (MODELS[i].getId() == this.model.getId())
					return MODELS[i].frame - 1;

			}
		}

		return 1;
	}

	
	/**
	 * Cached after the first call, like the picture, using the same frame-based index.
	 */
	public Icon getIcon() {
		if (icon == null) {
			icon = Toolbox.getIcon(GRAPHIC_GIFS[getImageIndex()]);
		}
		return icon;
	}


	public boolean hasUpdates() {
		return hasPendingChanges();
	}


	public URL getDefaultGraphicsUrl()
			throws Exception {
		return Toolbox.getGraphicsUrl(DEFAULT_GRAPHICS);
	}


	protected boolean isPhantomId(int id) {
		return id == 0x6;
	}


	/**
	 * Codes 0xfa and 0xfb have their own message keys. Any other code gets the generic text
	 * followed by the code in decimal, so 12 gives the unknown-code text plus "12".
	 */
	public String getErrorMessage(int errorCode) {

		switch(errorCode) {

		case 0xfa:
			return Toolbox.getString("DEV_ERRCODE_FA");

		case 0xfb:
			return Toolbox.getString("DEV_ERRCODE_FB");

		default:
			return Toolbox.getString("ERRCODE_UNKNOWN") + errorCode;
		}
	}



	public boolean isEnabled() {
		return true;
	}


	/**
	 * Each non-null row becomes a block, and null rows leave null slots at the same index, so
	 * callers must skip nulls. If an exception comes after the array is allocated, the partly
	 * filled array is kept and not reloaded.
	 */
	public DeviceFunctionBlock[] getFunctionBlocks() {
		if (featureSets == null) {
			try {
				DeviceFunctionBlock.DevInfo[] featureSetRows = FileUtilities.loadParameterRows(PARAMS_FILE_FALLBACK, this);
				int length = featureSetRows.length;
				featureSets = new DeviceFunctionBlock[length];

				for (int i = 0; i < length; i++) {
					if (featureSetRows[i] != null) {
						featureSets[i] = new DeviceFunctionBlock(this, featureSetRows[i]);
					}
				}
			} catch (Exception e) {
				Toolbox.showException(e);
			}
		}
		return featureSets;
	}



	public boolean hasSetupParms() {
		return true;
	}

	/**
	 * Opens the setup warning with no parent frame.
	 */
	public void loadSetupParms() {
		showWarning(null);
	}

	/**
	 * JOptionPane shows the three message strings as separate lines with YES_NO_OPTION (0) and
	 * WARNING_MESSAGE (2). Cancel is the preselected button.
	 */
	public void showWarning(Frame parent) {

		String[] buttonText = new String[] { Toolbox.getString("BUTTON_PROCEED"), Toolbox.getString("BUTTON_CANCEL") };
		String[] text = new String[] { Toolbox.getString("WARN_ODP_SETUP_0"), Toolbox.getString("WARN_ODP_SETUP_1"), Toolbox.getString("WARN_ODP_SETUP_2") };
		int option = JOptionPane.showOptionDialog(parent, text, Toolbox.getString("WARNING"), 0,  2, Toolbox.getIcon("wrenchWarn.jpg"), buttonText, buttonText[1]);

		// Index 0 is Proceed. Cancel or closing the dialog (-1) leaves every parameter untouched.
		if (option == 0) {
			try {
				// Writes the pairs in table order. If any step throws, the remaining pairs are
				// skipped, the pairs already written stay written, and the exception is shown to
				// the user.
				for (int i = 0; i < PARAM_DEFAULTS.length; i++) {
					int id = PARAM_DEFAULTS[i][0];
					int defaultValue =  PARAM_DEFAULTS[i][1];
					Parameter parameter = getParameter(id);
					parameter.setValue(defaultValue);
				}
			} catch (Exception e) {
				Toolbox.showException(e);
			}
		}

	}

	
	/**
	 * Drive with software 1.00. All instances share one parameter table.
	 */
	public static class StandardDrive extends DeviceODV2 {

		/**
		 * Loaded once when the class is initialised. getDefaultParameters also returns it, so
		 * UnresolvedDrive uses this same table.
		 */
		private static Parameter.ParameterIndex parameterTable = FileUtilities.loadParameters(DeviceODV2.PARAMS_FILE, DeviceODV2.SOFTWARE_1_00, PARAM_ORDER);

		private StandardDrive (DeviceAddress address, int slot, Device.Model model)
			throws Exception {

			// initialize() runs last, after the parameter index and firmware are set on this
			// device.
			super(address, model, SOFTWARE_1_00);
			setParameterIndex(parameterTable);
			setFirmware(Firmware.createFirmware(this, slot, model));
			initialize();
		}

	}

	/**
	 * Placeholder for a readable drive whose software version is not recognised. It has no model,
	 * no parameter index and no firmware, and reports itself offline.
	 */
	public static class UnknownDrive extends DeviceODV2 {

		private UnknownDrive (DeviceAddress address, int slot)
			throws Exception {

			super(address, null, Device.SoftwareVersion.UNKNOWN);
		}


		public void reset() {
		}


		public boolean isOnline() {
			return false;
		}


		/**
		 * On failure the base picture is stored in the shared static field, so later instances of
		 * both placeholder classes reuse it.
		 */
		protected DItem getPicture() {
			if (unknownGraphic == null) {
				try {
					unknownGraphic = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(DeviceODV2.UNKNOWN_GRAPHIC));
				} catch (Exception e) {
					unknownGraphic = super.getPicture();
					return unknownGraphic;
				}
			}
			return unknownGraphic;
		}

	}


	/**
	 * Used when the firmware parameter cannot be read. Only function-block parameters are passed
	 * through to the base class. Everything else is blocked, read-only, or left out of updates and
	 * focus.
	 */
	public static class UnresolvedDrive extends DeviceODV2 {

		private UnresolvedDrive (Factory factory)
			throws Exception {

			super(factory.getAddress(), Device.Model.UNKNOWN, SoftwareVersion.DEFAULT);
			setParameterIndex(DeviceODV2.getDefaultParameters());
			setFirmware(Firmware.createFirmware(this, factory.getFirmwareVersion(), Device.Model.UNKNOWN));
			initialize();
			// The device starts inactive.
			setActive(false, null);
		}


		protected DItem getPicture() {
			if (unknownGraphic == null) {
				try {
					unknownGraphic = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(DeviceODV2.UNKNOWN_GRAPHIC));
				} catch (Exception e) {
					unknownGraphic = super.getPicture();
					return unknownGraphic;
				}
			}
			return unknownGraphic;
		}


		/**
		 * Reads outside the function-block address range return null rather than throwing.
		 */
		public byte[] readParameter(int address, ParameterTransferType tranferType)
			throws Exception {

			if (FBE.FbeErrors.isFunctionBlockAddress(address)) {
				return super.readParameter(address, tranferType);
			} else {
				return null;
			}
		}


		/**
		 * Writes outside the function-block address range throw with a localized message.
		 */
		public void writeParameter(int address, ParameterTransferType tranferType, byte[] data)
			throws Exception {

			if (FBE.FbeErrors.isFunctionBlockAddress(address)) {
				super.writeParameter(address, tranferType, data);
			} else {
				throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
			}
		}


		public boolean supportsConfig() {
			return false;
		}


		public void requestUpdate(Parameter parameter) {

			if (parameter.isFunctionBlockParameter()) {
				super.requestUpdate(parameter);
			}
		}

		/**
		 * Focus on a null or non-function-block parameter is cleared rather than passed on.
		 */
		public void setFocusParameter(Parameter parameter) {
			if ((parameter == null) || !parameter.isFunctionBlockParameter()) {
				super.setFocusParameter(null);
			} else {
				super.setFocusParameter(parameter);
			}
		}


		protected int[] getHiddenIds() {
			return null;
		}


		public boolean isReadOnly() {
			return true;
		}


		protected Parameter getPrimaryParameter() {
			return getFirmwareParameter();
		}


		/**
		 * A non-function-block response whose byte 5 has bit 0x20 clear makes this placeholder
		 * detach, tell the frame manager it changed, and build a new Factory for itself. The
		 * buffer must have at least six bytes, because that index is read outside the try.
		 * Failures after that point are only logged.
		 */
		protected void handleResponse(Parameter parameter, byte[] buffer)  {
			if (!parameter.isFunctionBlockParameter()) {
				if ((buffer[5] & 0x20) == 0) {
					try {
						detach();
						FrameManager.getInstance().notifyDeviceChanged(this);
						new Factory(this);
					} catch (Exception e) {
						Toolbox.logException(e);
					}
				}
			} else {
				// Function-block responses keep the normal handling.
				super.handleResponse(parameter, buffer);
			}
		}

	}

	public static Parameter.ParameterIndex getDefaultParameters() {
		return StandardDrive.parameterTable;
	}


	/**
	 * Offline drive for a chosen model and version. Unlike StandardDrive, it loads a fresh
	 * parameter table for its own version on each construction and opens firmware with
	 * openFirmware rather than createFirmware.
	 */
	public static class PhantomDrive extends DeviceODV2 {

		public PhantomDrive(DeviceAddress address, Device.Model model, Device.SoftwareVersion version, int slot)
			throws Exception {

			super(address, model, version);
			Parameter.ParameterIndex parameterTable = FileUtilities.loadParameters(DeviceODV2.PARAMS_FILE, version, PARAM_ORDER);
			setParameterIndex(parameterTable);
			setFirmware(Firmware.openFirmware(this, slot, model));
			initialize();
		}


		/**
		 * Unlike the outer getPicture, a failed image load stores the base picture in
		 * phantomGraphic, so it is not retried.
		 */
		protected DItem getPicture() {
			if (phantomGraphic == null) {
				try {
					phantomGraphic = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(PHANTOM_JPGS[getImageIndex()]));
				} catch (Exception e) {
					phantomGraphic = super.getPicture();
				}
			}
			return phantomGraphic;
		}
	}

	// Parameter id and value pairs written when the setup warning is confirmed.
	private static final int[][] PARAM_DEFAULTS = new int[][] {
		{ 112, 6 },
		{ 113, 0 },
		{ 236, 1 },
		{ 406, 3 },
		{ 507, 0 },
		{ 610, 0 },
		{ 626, 1000 },
		{ 627, 0 },
		{ 901, 0 },
		{ 902, 0 },
		{ 903, 0 },
		{ 904, 0 },
		{ 905, 0 },
		{ 906, 0 },
		{ 907, 0 },
		{ 908, 17 },
		{ 909, 0 },
		{ 910, 6 },
		{ 911, 6 },
		{ 912, 6 },
		{ 913, 6 },
		{ 914, 6 },
		{ 915, 6 },
		{ 916, 6 },
		{ 917, 6 },
		{ 918, 0 },
		{ 919, 0 },
		{ 920, 0 },
		{ 921, 0 },
		{ 922, 0 },
		{ 923, 0 },
		{ 924, 0 },
		{ 925, 0 },
		{ 926, 0 },
		{ 927, 0 },
		{ 928, 0 },
		{ 929, 0 },
		{ 930, 0 },
		{ 931, 0 },
		{ 933, 2 },
		{ 934, 2 },
		{ 935, 1 },
		{ 936, 1 },
		{ 940, 0 },
	};
}
