/*
 * Models one family of drives as Device subclasses and turns a connected unit into the right one
 * of them. create probes a Factory: if the firmware id parameter reads, it reads the software
 * version. For 100 it builds a ConfiguredOde2 whose model readModel finds by decoding a code word
 * against the MODELS table; other versions give an UnknownVersionOde2, and a failed probe gives a
 * read-only UnrecognizedOde2 limited to function-block parameters. PhantomOde2 builds an offline
 * device for a chosen model and version. The outer class supplies pictures and icons picked by the
 * model's frame, lazily loaded function blocks, error texts, and a confirmed batch write of fixed
 * setup values.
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
 * The constructor is private, so any subclass must be declared inside this class, as the four
 * nested ones below are.
 */
public abstract class DeviceODE2 extends Device {

  /**
   * Of these, the MODELS table uses only 230, 400 and 460, and the ModelEntry voltage tests check
   * only those three.
   */
  public static final int VOLTAGE_115 = 115;
  public static final int VOLTAGE_230 = 230;
  public static final int VOLTAGE_400 = 400;
  public static final int VOLTAGE_460 = 460;
  public static final int VOLTAGE_525 = 525;
  public static final int VOLTAGE_575 = 575;
  
  /**
   * matchesCode compares PHASE_ONE_ALT with the phases field, so the rows that store 1 as their
   * phase count are the ones it accepts for that case.
   */
  public static final int PHASE_SINGLE = 0;
  public static final int PHASE_ONE_ALT = 1;
  
  /**
   * The accessors test for FLAG_ON and matchesCode also tests FLAG_OFF, so a stored value other
   * than these two fails both.
   */
  public static final int FLAG_OFF = 0;
  public static final int FLAG_ON = 1;
  
  public static final int RATING_20 = 20;
  public static final int RATING_55 = 55;
  
  /**
   * Rows are in ordinal order: ordinal, code and type go to DeviceDefinition, then voltage, phase
   * count, power and horsepower flag, with the variant flag last. Rows alternate horsepower flag
   * off (even ordinal) and on (odd ordinal), which KMODELS and HMODELS rely on. readModel returns
   * the first row that matchesCode accepts, so row order decides which entry wins if two could
   * match.
   */
  private static final ModelEntry[] MODELS = new ModelEntry[]{
    new ModelEntry(0, "ODP-2-22075-1KF42", 2, VOLTAGE_230, 1, 0.75, FLAG_OFF, 4.3, RATING_20, FLAG_ON),
    new ModelEntry(1, "ODP-2-22010-1HF42", 2, VOLTAGE_230, 1, 1.0, FLAG_ON, 4.3, RATING_20, FLAG_ON),
    new ModelEntry(2, "ODP-2-22150-1KF42", 2, VOLTAGE_230, 1, 1.5, FLAG_OFF, 7.0, RATING_20, FLAG_ON),
    new ModelEntry(3, "ODP-2-22020-1HF42", 2, VOLTAGE_230, 1, 2.0, FLAG_ON, 7.0, RATING_20, FLAG_ON),
    new ModelEntry(4, "ODP-2-22220-1KF42", 2, VOLTAGE_230, 1, 2.2, FLAG_OFF, 10.5, RATING_20, FLAG_ON),
    new ModelEntry(5, "ODP-2-22030-1HF42", 2, VOLTAGE_230, 1, 3.0, FLAG_ON, 10.5, RATING_20, FLAG_ON),
    new ModelEntry(6, "ODP-2-22075-3KF42", 2, VOLTAGE_230, 3, 0.75, FLAG_OFF, 4.3, RATING_20, FLAG_ON),
    new ModelEntry(7, "ODP-2-22010-3HF42", 2, VOLTAGE_230, 3, 1.0, FLAG_ON, 4.3, RATING_20, FLAG_ON),
    new ModelEntry(8, "ODP-2-22150-3KF42", 2, VOLTAGE_230, 3, 1.5, FLAG_OFF, 7.0, RATING_20, FLAG_ON),
    new ModelEntry(9, "ODP-2-22020-3HF42", 2, VOLTAGE_230, 3, 2.0, FLAG_ON, 7.0, RATING_20, FLAG_ON),
    new ModelEntry(10, "ODP-2-22220-3KF42", 2, VOLTAGE_230, 3, 2.2, FLAG_OFF, 10.5, RATING_20, FLAG_ON),
    new ModelEntry(11, "ODP-2-22030-3HF42", 2, VOLTAGE_230, 3, 3.0, FLAG_ON, 10.5, RATING_20, FLAG_ON),
    new ModelEntry(12, "ODP-2-32040-3KF42", 3, VOLTAGE_230, 3, 4.0, FLAG_OFF, 18.0, RATING_20, FLAG_ON),
    new ModelEntry(13, "ODP-2-32050-3HF42", 3, VOLTAGE_230, 3, 5.0, FLAG_ON, 18.0, RATING_20, FLAG_ON),
    new ModelEntry(14, "ODP-2-24075-3KF42", 2, VOLTAGE_400, 3, 0.75, FLAG_OFF, 2.2, RATING_20, FLAG_ON),
    new ModelEntry(15, "ODP-2-24010-3HF42", 2, VOLTAGE_460, 3, 1.0, FLAG_ON, 2.2, RATING_20, FLAG_ON),
    new ModelEntry(16, "ODP-2-24150-3KF42", 2, VOLTAGE_400, 3, 1.5, FLAG_OFF, 4.1, RATING_20, FLAG_ON),
    new ModelEntry(17, "ODP-2-24020-3HF42", 2, VOLTAGE_460, 3, 2.0, FLAG_ON, 4.1, RATING_20, FLAG_ON),
    new ModelEntry(18, "ODP-2-24220-3KF42", 2, VOLTAGE_400, 3, 2.2, FLAG_OFF, 5.8, RATING_20, FLAG_ON),
    new ModelEntry(19, "ODP-2-24030-3HF42", 2, VOLTAGE_460, 3, 3.0, FLAG_ON, 5.8, RATING_20, FLAG_ON),
    new ModelEntry(20, "ODP-2-24400-3KF42", 2, VOLTAGE_400, 3, 4.0, FLAG_OFF, 9.5, RATING_20, FLAG_ON),
    new ModelEntry(21, "ODP-2-24050-3HF42", 2, VOLTAGE_460, 3, 5.0, FLAG_ON, 9.5, RATING_20, FLAG_ON),
    new ModelEntry(22, "ODP-2-34055-3KF42", 3, VOLTAGE_400, 3, 5.5, FLAG_OFF, 14.0, RATING_20, FLAG_ON),
    new ModelEntry(23, "ODP-2-34075-3HF42", 3, VOLTAGE_460, 3, 7.5, FLAG_ON, 14.0, RATING_20, FLAG_ON),
    new ModelEntry(24, "ODP-2-34075-3KF42", 3, VOLTAGE_400, 3, 7.5, FLAG_OFF, 18.0, RATING_20, FLAG_ON),
    new ModelEntry(25, "ODP-2-34100-3HF42", 3, VOLTAGE_460, 3, 10.0, FLAG_ON, 18.0, RATING_20, FLAG_ON),
    new ModelEntry(26, "ODP-2-34110-3KF42", 3, VOLTAGE_400, 3, 11.0, FLAG_OFF, 24.0, RATING_20, FLAG_ON),
    new ModelEntry(27, "ODP-2-34150-3HF42", 3, VOLTAGE_460, 3, 15.0, FLAG_ON, 24.0, RATING_20, FLAG_ON),
    new ModelEntry(28, "ODP-2-42055-3KF4N", 4, VOLTAGE_230, 3, 5.5, FLAG_OFF, 25.0, RATING_55, FLAG_ON),
    new ModelEntry(29, "ODP-2-32075-3HF4N", 4, VOLTAGE_230, 3, 7.5, FLAG_ON, 25.0, RATING_55, FLAG_ON),
    new ModelEntry(30, "ODP-2-42075-3KF4N", 4, VOLTAGE_230, 3, 7.5, FLAG_OFF, 39.0, RATING_55, FLAG_ON),
    new ModelEntry(31, "ODP-2-42100-3HF4N", 4, VOLTAGE_230, 3, 10.0, FLAG_ON, 39.0, RATING_55, FLAG_ON),
    new ModelEntry(32, "ODP-2-42110-3KF4N", 4, VOLTAGE_230, 3, 11.0, FLAG_OFF, 46.0, RATING_55, FLAG_ON),
    new ModelEntry(33, "ODP-2-42150-3HF4N", 4, VOLTAGE_230, 3, 15.0, FLAG_ON, 46.0, RATING_55, FLAG_ON),
    new ModelEntry(34, "ODP-2-52150-3KF4N", 5, VOLTAGE_230, 3, 15.0, FLAG_OFF, 61.0, RATING_55, FLAG_ON),
    new ModelEntry(35, "ODP-2-52020-3HF4N", 5, VOLTAGE_230, 3, 20.0, FLAG_ON, 61.0, RATING_55, FLAG_ON),
    new ModelEntry(36, "ODP-2-52185-3KF4N", 5, VOLTAGE_230, 3, 18.5, FLAG_OFF, 72.0, RATING_55, FLAG_ON),
    new ModelEntry(37, "ODP-2-52025-3HF4N", 5, VOLTAGE_230, 3, 25.0, FLAG_ON, 72.0, RATING_55, FLAG_ON),
    new ModelEntry(38, "ODP-2-62022-3KF4N", 6, VOLTAGE_230, 3, 22.0, FLAG_OFF, 90.0, RATING_55, FLAG_ON),
    new ModelEntry(39, "ODP-2-62030-3HF4N", 6, VOLTAGE_230, 3, 30.0, FLAG_ON, 90.0, RATING_55, FLAG_ON),
    new ModelEntry(40, "ODP-2-62030-3KF4N", 6, VOLTAGE_230, 3, 30.0, FLAG_OFF, 110.0, RATING_55, FLAG_ON),
    new ModelEntry(41, "ODP-2-62040-3HF4N", 6, VOLTAGE_230, 3, 40.0, FLAG_ON, 110.0, RATING_55, FLAG_ON),
    new ModelEntry(42, "ODP-2-62037-3KF4N", 6, VOLTAGE_230, 3, 37.0, FLAG_OFF, 150.0, RATING_55, FLAG_ON),
    new ModelEntry(43, "ODP-2-62050-3HF4N", 6, VOLTAGE_230, 3, 50.0, FLAG_ON, 150.0, RATING_55, FLAG_ON),
    new ModelEntry(44, "ODP-2-62045-3KF4N", 6, VOLTAGE_230, 3, 45.0, FLAG_OFF, 180.0, RATING_55, FLAG_ON),
    new ModelEntry(45, "ODP-2-62060-3HF4N", 6, VOLTAGE_230, 3, 60.0, FLAG_ON, 180.0, RATING_55, FLAG_ON),
    new ModelEntry(46, "ODP-2-72055-3KF4N", 7, VOLTAGE_230, 3, 55.0, FLAG_OFF, 202.0, RATING_55, FLAG_ON),
    new ModelEntry(47, "ODP-2-72075-3HF4N", 7, VOLTAGE_230, 3, 75.0, FLAG_ON, 202.0, RATING_55, FLAG_ON),
    new ModelEntry(48, "ODP-2-72075-3KF4N", 7, VOLTAGE_230, 3, 75.0, FLAG_OFF, 240.0, RATING_55, FLAG_ON),
    new ModelEntry(49, "ODP-2-72100-3HF4N", 7, VOLTAGE_230, 3, 100.0, FLAG_ON, 240.0, RATING_55, FLAG_ON),
    new ModelEntry(50, "ODP-2-72090-3KF4N", 7, VOLTAGE_230, 3, 90.0, FLAG_OFF, 300.0, RATING_55, FLAG_ON),
    new ModelEntry(51, "ODP-2-72120-3HF4N", 7, VOLTAGE_230, 3, 120.0, FLAG_ON, 300.0, RATING_55, FLAG_ON),
    new ModelEntry(52, "ODP-2-44110-3KF4N", 4, VOLTAGE_400, 3, 11.0, FLAG_OFF, 25.0, RATING_55, FLAG_ON),
    new ModelEntry(53, "ODP-2-44150-3HF4N", 4, VOLTAGE_460, 3, 15.0, FLAG_ON, 25.0, RATING_55, FLAG_ON),
    new ModelEntry(54, "ODP-2-44150-3KF4N", 4, VOLTAGE_400, 3, 15.0, FLAG_OFF, 30.0, RATING_55, FLAG_ON),
    new ModelEntry(55, "ODP-2-44200-3HF4N", 4, VOLTAGE_460, 3, 20.0, FLAG_ON, 30.0, RATING_55, FLAG_ON),
    new ModelEntry(56, "ODP-2-44185-3KF4N", 4, VOLTAGE_400, 3, 18.5, FLAG_OFF, 39.0, RATING_55, FLAG_ON),
    new ModelEntry(57, "ODP-2-44250-3HF4N", 4, VOLTAGE_460, 3, 25.0, FLAG_ON, 39.0, RATING_55, FLAG_ON),
    new ModelEntry(58, "ODP-2-44220-3KF4N", 4, VOLTAGE_400, 3, 22.0, FLAG_OFF, 46.0, RATING_55, FLAG_ON),
    new ModelEntry(59, "ODP-2-44300-3HF4N", 4, VOLTAGE_460, 3, 30.0, FLAG_ON, 46.0, RATING_55, FLAG_ON),
    new ModelEntry(60, "ODP-2-54300-3KF4N", 5, VOLTAGE_400, 3, 30.0, FLAG_OFF, 61.0, RATING_55, FLAG_ON),
    new ModelEntry(61, "ODP-2-54040-3HF4N", 5, VOLTAGE_460, 3, 40.0, FLAG_ON, 61.0, RATING_55, FLAG_ON),
    new ModelEntry(62, "ODP-2-54370-3KF4N", 5, VOLTAGE_400, 3, 37.0, FLAG_OFF, 72.0, RATING_55, FLAG_ON),
    new ModelEntry(63, "ODP-2-54050-3HF4N", 5, VOLTAGE_460, 3, 50.0, FLAG_ON, 72.0, RATING_55, FLAG_ON),
    new ModelEntry(64, "ODP-2-64045-3KF4N", 6, VOLTAGE_400, 3, 45.0, FLAG_OFF, 90.0, RATING_55, FLAG_ON),
    new ModelEntry(65, "ODP-2-64060-3HF4N", 6, VOLTAGE_460, 3, 60.0, FLAG_ON, 90.0, RATING_55, FLAG_ON),
    new ModelEntry(66, "ODP-2-64055-3KF4N", 6, VOLTAGE_400, 3, 55.0, FLAG_OFF, 110.0, RATING_55, FLAG_ON),
    new ModelEntry(67, "ODP-2-64075-3HF4N", 6, VOLTAGE_460, 3, 75.0, FLAG_ON, 110.0, RATING_55, FLAG_ON),
    new ModelEntry(68, "ODP-2-64075-3KF4N", 6, VOLTAGE_400, 3, 75.0, FLAG_OFF, 150.0, RATING_55, FLAG_ON),
    new ModelEntry(69, "ODP-2-64100-3HF4N", 6, VOLTAGE_460, 3, 100.0, FLAG_ON, 150.0, RATING_55, FLAG_ON),
    new ModelEntry(70, "ODP-2-64090-3KF4N", 6, VOLTAGE_400, 3, 90.0, FLAG_OFF, 180.0, RATING_55, FLAG_ON),
    new ModelEntry(71, "ODP-2-64150-3HF4N", 6, VOLTAGE_460, 3, 150.0, FLAG_ON, 180.0, RATING_55, FLAG_ON),
    new ModelEntry(72, "ODP-2-74110-3KF4N", 7, VOLTAGE_400, 3, 110.0, FLAG_OFF, 202.0, RATING_55, FLAG_ON),
    new ModelEntry(73, "ODP-2-74160-3HF4N", 7, VOLTAGE_460, 3, 160.0, FLAG_ON, 202.0, RATING_55, FLAG_ON),
    new ModelEntry(74, "ODP-2-74132-3KF4N", 7, VOLTAGE_400, 3, 132.0, FLAG_OFF, 240.0, RATING_55, FLAG_ON),
    new ModelEntry(75, "ODP-2-74200-3HF4N", 7, VOLTAGE_460, 3, 200.0, FLAG_ON, 240.0, RATING_55, FLAG_ON),
    new ModelEntry(76, "ODP-2-74160-3KF4N", 7, VOLTAGE_400, 3, 160.0, FLAG_OFF, 302.0, RATING_55, FLAG_ON),
    new ModelEntry(77, "ODP-2-74250-3HF4N", 7, VOLTAGE_460, 3, 250.0, FLAG_ON, 302.0, RATING_55, FLAG_ON)
  };
  
  /**
   * The even-ordinal rows of MODELS, all with the horsepower flag off, held as the same instances
   * rather than copies; inserting a row into MODELS shifts every index here and in HMODELS.
   */
  private static final ModelEntry[] KMODELS = new ModelEntry[]{
    MODELS[0], MODELS[2], MODELS[4], MODELS[6], MODELS[8], MODELS[10], MODELS[12], MODELS[14], MODELS[16], MODELS[18],
    MODELS[20], MODELS[22], MODELS[24], MODELS[26], MODELS[28], MODELS[30], MODELS[32], MODELS[34], MODELS[36], MODELS[38],
    MODELS[40], MODELS[42], MODELS[44], MODELS[46], MODELS[48], MODELS[50], MODELS[52], MODELS[54], MODELS[56], MODELS[58],
    MODELS[60], MODELS[62], MODELS[64], MODELS[66], MODELS[68], MODELS[70], MODELS[72], MODELS[74], MODELS[76]
  };
  
  /**
   * The odd-ordinal rows, all with the horsepower flag on; together with KMODELS it covers each of
   * the 78 MODELS rows exactly once.
   */
  private static final ModelEntry[] HMODELS = new ModelEntry[]{
    MODELS[1], MODELS[3], MODELS[5], MODELS[7], MODELS[9], MODELS[11], MODELS[13], MODELS[15], MODELS[17], MODELS[19],
    MODELS[21], MODELS[23], MODELS[25], MODELS[27], MODELS[29], MODELS[31], MODELS[33], MODELS[35], MODELS[37], MODELS[39],
    MODELS[41], MODELS[43], MODELS[45], MODELS[47], MODELS[49], MODELS[51], MODELS[53], MODELS[55], MODELS[57], MODELS[59],
    MODELS[61], MODELS[63], MODELS[65], MODELS[67], MODELS[69], MODELS[71], MODELS[73], MODELS[75], MODELS[77]
  };
  
  /**
   * Returns the table itself, not a copy, so a caller that writes into it changes what readModel
   * and getImageIndex see.
   */
  public static ModelEntry[] getModels() {
    return MODELS;
  }
  
  public static ModelEntry[] getHModels() {
    return HMODELS;
  }
  
  public static ModelEntry[] getKModels() {
    return KMODELS;
  }
  
  /**
   *  A drive model with its supply voltage, phases and power rating.
   */
  public static class ModelEntry extends DeviceDefinition {
    
    /**
     * Set once by the constructor; in the table phases is 1 or 3, and power is compared by exact
     * double equality in matchesCode.
     */
    private final int voltage;
    private final int phases;
    private final double power;
    private final int horsepowerFlag;
    private final double unusedRating;
    private final int variantFlag;
    
    /**
     * Private, so entries are built only inside this class; ordinal, code and type are handed to
     * DeviceDefinition and the remaining arguments fill the fields.
     */
    private ModelEntry(int ordinal, String code, int type, int voltage, int phases, double power,
        int horsepower, double unusedRating, int ratingClass, int variantFlag) { 
      super(ordinal, code, type);
      this.voltage = voltage;
      this.phases = phases;
      this.power = power;
      this.horsepowerFlag = horsepower;
      this.unusedRating = unusedRating;
      this.variantFlag = variantFlag;
    }
    
    public boolean is230V() {
      return (voltage == VOLTAGE_230);
    }
    
    /**
     * True for 400 and 460 only; like is230V it is false for 115, 525 and 575, which no table row
     * uses.
     */
    public boolean isHighVoltage() {
      return ((voltage == VOLTAGE_400) || (voltage == VOLTAGE_460));
    }
    
    public boolean isValid() {
      return true;
    }
    
    /**
     * Any phase count other than 1 counts, so three-phase rows return true and single-phase rows
     * false.
     */
    public boolean isPolyphase() {
      return (phases != 1);
    }
    
    public boolean isHorsepower() {
      return (horsepowerFlag == FLAG_ON);
    }
    
    public boolean isVariant() {
      return (variantFlag == FLAG_ON);
    }
    
    /**
     * Halves power only when a single-phase supply is given for a three-phase entry, then appends
     * the double as Java prints it and a unit from isHorsepower. A three-phase entry with power
     * 3.0 and the flag on gives "1.5 hp" for a single-phase supply and "3.0 hp" otherwise;
     * single-phase entries are never halved.
     */
    public String describePower(boolean singlePhaseSupply) {
      StringBuffer buff = new StringBuffer();
      double value = power;
      if (singlePhaseSupply && (phases == 3)) {
        value /= 2;
      }
      buff.append(value);
      buff.append(isHorsepower() ? " hp" : " kW");
      return buff.toString();
    }
    
    /**
     * Gives the power expected for a frame and a 4-bit position; any frame or position outside a
     * case gives NaN, which never equals a stored power, so matchesCode rejects it. Used when bit
     * 0x10 of the code is set; frame 3, position 4 gives 10.0.
     */
    private static double getKwRating(int frame, int pos) {
      switch (frame) {
      case 2:
        switch (pos) {
        case 0: return 1.0;
        case 1: return 2.0;
        case 2: return 3.0;
        case 3: return 1.0;
        case 4: return 2.0;
        case 5: return 3.0;
        case 6: return 5.0;
        default: return Double.NaN;
        }
      case 3:
        switch (pos) {
        case 0: return 4.0;
        case 1: return 5.0;
        case 2: return 7.5;
        case 3: return 7.5;
        case 4: return 10.0;
        case 5: return 15.0;
        default: return Double.NaN;
        }
      case 4:
        switch (pos) {
        case 0: return 10.0;
        case 1: return 15.0;
        case 2: return 20.0;
        case 3: return 25.0;
        case 4: return 30.0;
        default: return Double.NaN;
        }
      case 5:
        switch (pos) {
        case 0: return 20.0;
        case 1: return 25.0;
        case 2: return 30.0;
        case 3: return 40.0;
        case 4: return 50.0;
        case 5: return 60.0;
        default: return Double.NaN;
        }
      case 6:
        switch (pos) {
        case 0: return 30.0;
        case 1: return 40.0;
        case 2: return 50.0;
        case 3: return 60.0;
        case 4: return 60.0;
        case 5: return 75.0;
        case 6: return 100.0;
        case 7: return 150.0;
        default: return Double.NaN;
        }
      case 7:
        switch (pos) {
        case 0: return 75.0;
        case 1: return 100.0;
        case 2: return 120.0;
        case 3: return 160.0;
        case 4: return 200.0;
        case 5: return 250.0;
        default: return Double.NaN;
        }
      default:
        return Double.NaN;
      }
    }
    
    /**
     * Counterpart table used when bit 0x10 is clear, with the same NaN rule; frame 2, position 0
     * gives 0.75 and frame 7, position 5 gives 160.0.
     */
    private static double getHpRating(int frame, int pos) {
      switch (frame) {
      case 2:
        switch (pos) {
        case 0: return 0.75;
        case 1: return 1.5;
        case 2: return 2.2;
        case 3: return 0.75;
        case 4: return 1.5;
        case 5: return 2.2;
        case 6: return 4.0;
        default: return Double.NaN;
        }
      case 3:
        switch (pos) {
        case 0: return 3.0;
        case 1: return 4.0;
        case 2: return 5.5;
        case 3: return 5.5;
        case 4: return 7.5;
        case 5: return 11.0;
        default: return Double.NaN;
        }
      case 4:
        switch (pos) {
        case 0: return 7.5;
        case 1: return 11.0;
        case 2: return 15.0;
        case 3: return 18.5;
        case 4: return 22.0;
        default: return Double.NaN;
        }
      case 5:
        switch (pos) {
        case 0: return 15.0;
        case 1: return 18.5;
        case 2: return 22.0;
        case 3: return 30.0;
        case 4: return 37.0;
        case 5: return 45.0;
        default: return Double.NaN;
        }
      case 6:
        switch (pos) {
        case 0: return 22.0;
        case 1: return 30.0;
        case 2: return 37.0;
        case 3: return 45.0;
        case 4: return 45.0;
        case 5: return 55.0;
        case 6: return 75.0;
        case 7: return 90.0;
        default: return Double.NaN;
        }
      case 7:
        switch (pos) {
        case 0: return 55.0;
        case 1: return 75.0;
        case 2: return 90.0;
        case 3: return 110.0;
        case 4: return 132.0;
        case 5: return 160.0;
        default: return Double.NaN;
        }
      default:
        return Double.NaN;
      }
    }
    
    /**
     * Splits a 16-bit code into fields and rejects on the first mismatch: bits 12-15 frame, bits
     * 8-11 voltage group, bits 5-7 shifted right by only 4 (so just even values 0 to 14 arise),
     * bit 4 chooses the rating table and bits 0-3 the position.
     */
    private boolean matchesCode(int code) {
      
      final int pos = (code & 0x0f);
      final boolean kw = ((code & 0x10) != 0);
      final int variantCode = ((code & 0xe0) >> 4);
      final int voltageCode = ((code & 0xf00) >> 8);
      final int frame = ((code & 0xf000) >> 12);
      
      // frame here is the inherited field; a code for another frame fails before any table lookup.
      if (frame != this.frame) {
        return false;
      }
      
      // Voltage groups 1 and 2 both require 230 V; groups 3 and 4 accept either 400 or 460 V;
      // group 0 and groups above 4 always reject.
      switch (voltageCode) {
      case 1:
      case 2:
        if (voltage != VOLTAGE_230) {
          return false;
        }
        break;
      case 3:
      case 4:
        if ((voltage != VOLTAGE_400) && (voltage != VOLTAGE_460)) {
          return false;
        }
        break;
      default:
        return false;
      }
      
      // Only 0 and 4 pass: bits 5-7 all clear require three phases, bit 0x40 alone gives 4 and
      // requires the single-phase rows, and every other combination (2, 6, 8 and so on) rejects.
      switch (variantCode) {
      case 0:
        if (phases != 3) {
          return false;
        }
        break;
      case 4:
        if (phases != PHASE_ONE_ALT) {
          return false;
        }
        break;
      default:
        return false;
      }
      
      // With bit 0x10 set only rows whose horsepower flag is on can match, against getKwRating;
      // with it clear only flag-off rows can, against getHpRating. Trace 0x2240: frame 2, voltage
      // group 2 (230 V), variantCode 4 (phases 1), bit 0x10 clear, position 0, so a frame-2
      // flag-off single-phase 230 V row with power 0.75 matches.
      if (kw) {
        if (horsepowerFlag != FLAG_ON) {
          return false;
        }
        double rating = getKwRating(frame, pos);
        if (power != rating) {
          return false;
        }
      } else {
        if (horsepowerFlag != FLAG_OFF) {
          return false;
        }
        double rating = getHpRating(frame, pos);
        if (power != rating) {
          return false;
        }
      }
      
      return true;
    }
  }
  
  public static class ConfiguredOde2 extends DeviceODE2 {
    
    /**
     * Loaded once, when this nested class is initialised by the first ConfiguredOde2 or the first
     * getDefaultParameter call; every ConfiguredOde2 and UnrecognizedOde2 shares this one index.
     * An unchecked exception from the load would surface as ExceptionInInitializerError.
     */
    private static Parameter.ParameterIndex defaultParams = FileUtilities.loadParameters(
        DATA_FILE_PATH, SOFTWARE_1_00, PARAM_ORDER);
    
    /**
     * The parameter index and firmware are installed before initialize() runs; create passes the
     * factory's firmware version as slot.
     */
    private ConfiguredOde2(DeviceAddress addr, int slot, Model model) throws Exception {
      super(addr, model, SOFTWARE_1_00);

      setParameterIndex(defaultParams);
      setFirmware(Firmware.createFirmware(this, slot, model));
      initialize();
    }
  }
  
  public static class UnknownVersionOde2 extends DeviceODE2 {
    
    /**
     * Sets no parameter index or firmware and skips initialize(); with update() empty and
     * isSupported false, the device is only displayed.
     */
    private UnknownVersionOde2(DeviceAddress addr, int slot) throws Exception {
      super(addr, null, SoftwareVersion.UNSUPPORTED);
    }
    
    public void update() {}
    
    public boolean isSupported() {
      return false;
    }
    
    /**
     * Fills the static unknownGraphics, shared with UnrecognizedOde2, on first use. If the image
     * fails it caches the outer getPicture result instead, which for a null model uses
     * JPG_PATHS[1], so later devices of either kind reuse that fallback.
     */
    protected DItem getPicture() {
      if (unknownGraphics == null) {
        try {
          unknownGraphics = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(UNKNOWN_IMAGE_PATH));
        } catch (Exception e) {
          unknownGraphics = super.getPicture();
        }
      }
      return unknownGraphics;
    }
  }
  
  public static class UnrecognizedOde2 extends DeviceODE2 {
    
    /**
     * Runs the full setup with the shared default parameters and Model.UNKNOWN, then calls
     * setActive(false, null) only after initialize() has finished.
     */
    private UnrecognizedOde2(Factory f) throws Exception {
      super(f.getAddress(), Model.UNKNOWN, SoftwareVersion.UNRESOLVED);

      setParameterIndex(DeviceODE2.getDefaultParameter());
      setFirmware(Firmware.createFirmware(this, f.getFirmwareVersion(), Model.UNKNOWN));
      initialize();
      setActive(false, null);
    }
    
    protected DItem getPicture() {
      if (unknownGraphics == null) {
        try {
          unknownGraphics = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(UNKNOWN_IMAGE_PATH));
        } catch (Exception e) {
          unknownGraphics = super.getPicture();
        }
      }
      return unknownGraphics;
    }

    /**
     * Only function-block addresses reach the device; any other address returns null without a
     * transfer, so callers must accept a null result.
     */
    public byte[] readParameter(int addr, ParameterTransferType type) throws Exception {
      if (FBE.FbeErrors.isFunctionBlockAddress(addr)) {
        return super.readParameter(addr, type);
      } else {
        return null;
      }
    }
    
    /**
     * Unlike readParameter, a non-function-block write throws with the localized UNRESOLVED_DEVICE
     * text rather than doing nothing.
     */
    public void writeParameter(int addr, ParameterTransferType type, byte[] data) throws Exception {
      if (FBE.FbeErrors.isFunctionBlockAddress(addr)) {
        super.writeParameter(addr, type, data);
      } else {
        throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
      }
    }
    
    public boolean isResolved() {
      return false;
    }
    
    /**
     * Non-function-block parameters are dropped; p must not be null, since
     * isFunctionBlockParameter is called on it first.
     */
    public void requestUpdate(Parameter p) {
      if (p.isFunctionBlockParameter()) {
        super.requestUpdate(p);
      }
    }
    
    /**
     * A null or non-function-block parameter clears the focus rather than leaving the previous
     * one.
     */
    public void setFocusParameter(Parameter p) {
      if ((p != null) && p.isFunctionBlockParameter()) {
        super.setFocusParameter(p);
      } else {
        super.setFocusParameter(null);
      }
    }
    
    /**
     * Returns null, where the outer class returns an empty array.
     */
    protected int[] getExtraParameterIds() {
      return null;
    }
    
    public boolean isReadOnly() {
      return true;
    }
    
    /**
     * Keys the device on the firmware id parameter, the same one whose read failed in probeFactory
     * when create chose this class.
     */
    protected Parameter getKeyParameter() {
      return getFirmwareIdParameter();
    }
    
    /**
     * Function-block replies get the normal handling; other replies are only inspected for bit
     * 0x20 of data[5], so data needs at least six bytes. With the bit set the reply is dropped;
     * with it clear the device is detached, the frame manager is told, and a new Factory is built
     * for the same address, any exception being logged rather than thrown.
     */
    protected void handleResponse(Parameter p, byte[] data) {
      if (!p.isFunctionBlockParameter()) {
        // Bit 0x20 of byte 5 clear: drop this device and resolve it anew
        if ((data[5] & 0x20) == 0) {
          try {
            detach();
            FrameManager.getInstance().notifyDeviceChanged(this);
            new Factory(address);
          } catch (Exception e) {
            Toolbox.logException(e);
          }
        }
      } else {
        super.handleResponse(p, data);
      }
    }
  }
  
  public static class PhantomOde2 extends DeviceODE2 {
    
    /**
     * Unlike ConfiguredOde2, loads a fresh parameter index for the requested version instead of
     * the shared one, and opens rather than creates the firmware.
     */
    public PhantomOde2(DeviceAddress addr, Model model, SoftwareVersion ver, int slot) throws Exception {
      super(addr, model, ver);
      setParameterIndex(FileUtilities.loadParameters(DATA_FILE_PATH, ver, PARAM_ORDER));
      setFirmware(Firmware.openFirmware(this, slot, model));
      initialize();
    }
    
    /**
     * Caches per instance in phantomGraphics with the path chosen by getImageIndex; a failed load
     * caches the outer picture instead.
     */
    protected DItem getPicture() {
      if (phantomGraphics == null) {
        try {
          phantomGraphics = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(PHANTOM_IMAGE_PATHS[getImageIndex()]));
        } catch (Exception e) {
          phantomGraphics = super.getPicture();
        }
      }
      return phantomGraphics;
    }
  }
  
  /**
   * Lazily filled caches: graphics, phantomGraphics and icon are per device, while unknownGraphics
   * is static and shared by all unknown-version and unrecognized devices.
   */
  protected DItem graphics = null;
  protected DItem phantomGraphics = null;
  private static DItem unknownGraphics = null;
  protected Icon icon = null;
  
  /**
   * Makes two reads: the PARAM_SERIAL value must equal DRIVE_TYPE_3GV (0x1000) or an exception
   * reports the value read in hex; then the PARAM_DRIVE_TYPE value is checked with matchesCode
   * against MODELS in order.
   */
  public static Model readModel(Device d) throws Exception {
    
    // Determine whether the drive is an ODE2...
    int model = (int)d.readValue(PARAM_SERIAL, Parameter.TRANSFER_DOUBLE);
    if (model != DRIVE_TYPE_3GV) {
      throw new Exception("Drive is not an ODE2 3GV, Drive Type is 0x" +
          Integer.toHexString(model));
    }

    // We have an ODE2.  Read its model code and look up the matching model.
    model = (int)d.readValue(PARAM_DRIVE_TYPE, Parameter.TRANSFER_DOUBLE);
    for (int i=0; i<MODELS.length; ++i) {
      if (MODELS[i].matchesCode(model)) {
        return MODELS[i];
      }
    }
    // No match is not an error here: a message is shown and Model.UNKNOWN returned, so the caller
    // still gets a device.
    Toolbox.showMessage("Unable to find ODE2 model for: id = 0x"+Integer.toHexString(model));
    return Model.UNKNOWN;
  }
  
  /**
   * An exception from readModel propagates, so a drive failing the type check yields no device at
   * all rather than an UnknownVersionOde2.
   */
  public static DeviceODE2 create(Factory f) throws Exception {
    
    if (probeFactory(f)) {
      // The version is read as a double and truncated without scaling: 100.0 selects
      // ConfiguredOde2, while any other value, 1.0 included, gives UnknownVersionOde2.
      switch((int)f.readValue(PARAM_SOFTWARE_VERSION, Parameter.TRANSFER_DOUBLE)) {
      case 100:
        return new ConfiguredOde2(f.getAddress(), f.getFirmwareVersion(), readModel(f));
      default:
        return new UnknownVersionOde2(f.getAddress(), f.getFirmwareVersion());
      }
    } else {
      return new UnrecognizedOde2(f);
    }
  }
  
  /**
   * Any exception from the read, whatever its cause, sends create to UnrecognizedOde2; the value
   * read is discarded.
   */
  private static boolean probeFactory(Factory f) {
    try {
      // Fails when the firmware id parameter can't be read
      f.readValue(PARAM_FIRMWARE_ID, Parameter.TRANSFER_DOUBLE);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Scales by 100 and truncates, so 1.0 gives 100; both branches return the same object, since
   * SOFTWARE_VERSION is assigned SOFTWARE_1_00.
   */
  public static SoftwareVersion getSoftwareVersionForValue(double ver) {
    switch((int)(ver*100)) {
    case 100: return SOFTWARE_1_00;
    default: return SOFTWARE_VERSION;
    }
  }
  
  /**
   * driveType is not consulted; the shared PHANTOM_VERSIONS array is returned as is.
   */
  public static SoftwareVersion[] getSoftwareVersionsForPhantoms(int driveType) {
    return PHANTOM_VERSIONS;
  }
  
  public static DeviceODE2 createPhantom(DeviceAddress addr, Model model,
        SoftwareVersion version, int slot) throws Exception {
    return new PhantomOde2(addr, model, version, slot);
  }
  
  public static int getSoftwareVersionParameterId() {
    return PARAM_SOFTWARE_VERSION;
  }
  
  public static final double MAX_RATING = 1152.0;
  public static final double MIN_RATING = 0.0;
  public static final double NOMINAL_RATING = 7.0;
  public static final double BASE_RATING = 0.0; 
  
  /**
   * Reading ConfiguredOde2.defaultParams initialises that class, loading the parameter file if no
   * ConfiguredOde2 has been built yet.
   */
  public static Parameter.ParameterIndex getDefaultParameter() {
    return ConfiguredOde2.defaultParams;
  }
  
  public static final int PARAM_FIRMWARE_ID = 109;

  public static final int PARAM_DRIVE_TYPE = 91;
  
  /**
   * readModel compares this with the PARAM_SERIAL value, not with the PARAM_DRIVE_TYPE code that
   * matchesCode decodes.
   */
  public static final int DRIVE_TYPE_3GV =  0x1 << 12;

  public static final int PARAM_SOFTWARE_VERSION = 94;
  public static final int PARAM_SERIAL = 96;
  public static final int PARAM_MODEL_CODE = 100;
  
  /**
   * SOFTWARE_VERSION and the single element of PHANTOM_VERSIONS both refer to this one instance.
   */
  private static final SoftwareVersion SOFTWARE_1_00 = new SoftwareVersion(100, "1.00");
  public static final SoftwareVersion SOFTWARE_VERSION = SOFTWARE_1_00;
  public static final SoftwareVersion[] PHANTOM_VERSIONS = new SoftwareVersion[] {
    SOFTWARE_1_00
  };
  
  private Model model;
  private SoftwareVersion softwareVersion;
  
  /**
   * Shared empty array returned by getExtraParameterIds.
   */
  private static final int[] NO_PARAMS = new int[0];
  
  protected int[] getExtraParameterIds() {
    return NO_PARAMS;
  }
  
  private static final int[] PRIMARY_PARAM_IDS = new int[] {
    PARAM_FIRMWARE_ID
  };
  
  private static final String DATA_FILE_PATH      = "com/evlalix/dw1/tools/data/type0D.txt";
  private static final String FEEDBACK_FILE_PATH  = "com/evlalix/dw1/tools/data/type0Dfb.txt";
  private static final Comparator PARAM_ORDER     = Parameter.DISPLAY_ORDER;
  private static final String DVG_PATH            = "type0D/ode2.dvg";
  /**
   * These image tables are indexed by getImageIndex: frames 2 to 7 give indexes 1 to 6, and index
   * 0 holds null.
   */
  private static final String[] JPG_PATHS         =  new String[] { null, "type0D/ode2-2.jpg", "type0D/ode2-3.jpg", "type0D/ode2-4.jpg",
                                                                    "type0D/ode2-5.jpg", "type0D/ode2-6.jpg", "type0D/ode2-7.jpg" };
  private static final String[] GIF_PATHS         =  new String[] { null, "type0D/ode2-2.gif", "type0D/ode2-3.gif", "type0D/ode2-4.gif",
                                                                    "type0D/ode2-5.gif", "type0D/ode2-6.gif", "type0D/ode2-7.gif" };
  private static final String[] PHANTOM_IMAGE_PATHS = new String[] { null, "type0D/ode2-2-phantom.jpg", "type0D/ode2-3-phantom.jpg",
                                                                     "type0D/ode2-4-phantom.jpg", "type0D/ode2-5-phantom.jpg", "type0D/ode2-6-phantom.jpg",
                                                                     "type0D/ode2-7-phantom.jpg" };
  private static final String UNKNOWN_IMAGE_PATH  = "type0D/ode2-unknown.jpg";
  
  private static final String DEFAULT_GRAPHICS_PATH = "type0D/default-graphics.dw-system";
  
  private DeviceFunctionBlock feedbackModules[] = null;
  
  /**
   * Each row is {parameter id, value}, written in array order by showSetupWarning.
   */
  private static final int[][] SETUP_PARAMS = new int[][] {
    {112, 6}, {113, 0}, {236, 1}, {406, 3}, {507, 0}, {610, 0}, {626,1000}, {627, 0},
    {901, 0}, {902, 0}, {903, 0}, {904, 0}, {905, 0}, {906, 0}, {907, 0}, {908,17},
    {909, 0}, {910, 6}, {911, 6}, {912, 6}, {913, 6}, {914, 6}, {915, 6}, {916, 6},
    {917, 6}, {918, 0}, {919, 0}, {920, 0}, {921, 0}, {922, 0}, {923, 0}, {924, 0},
    {925, 0}, {926, 0}, {927, 0}, {928, 0}, {929, 0}, {930, 0}, {931, 0}, {933, 2},
    {934, 2}, {935, 1}, {936, 1}, {940, 0}
  };
  

  /**
   * Stores model and version as given, with no check; UnknownVersionOde2 passes a null model.
   */
  private DeviceODE2(DeviceAddress addr, Model model, SoftwareVersion ver) throws Exception {
    super(addr, Device.Type.ODE2);
    this.model = model;
    this.softwareVersion = ver;
  }

  
  public Model getModel() {
    return model;
  }
  
  public SoftwareVersion getSoftwareVersion() {
    return softwareVersion;
  }
  
  public int getReadBlockSize() {
    return 32;
  }

  public int getWriteBlockSize() {
    return 32;
  }

  public double getRateUnit() {
    return 5;
  }
  
  public int[] getPrimaryParameterIds() {
    return PRIMARY_PARAM_IDS;
  }
  
  protected Parameter getFirmwareIdParameter() {
    return getParameter(PARAM_FIRMWARE_ID);
  }
  
  /**
   * Looks up the version text under Integer 94, parses it as a double, scales by 100 and
   * truncates, so "1.00" gives 100; a missing entry gives 0, and unparsable text throws
   * NumberFormatException.
   */
  protected int getSoftwareVersionValue(HashMap map) throws Exception {
    int serial = 0;
    String verStr = ((String)map.get(new Integer(PARAM_SOFTWARE_VERSION)));
    if (verStr != null) {
      serial = (int)(Double.parseDouble(verStr)*100);
    }
    return serial;
  }
  
  public boolean isResolved() {
    return true;
  }
  
  public String getDvgPath() {
    return DVG_PATH;
  }
  
  /**
   * Unlike the nested overrides, a failed load returns Device's picture without caching it, so
   * every call retries the image.
   */
  protected DItem getPicture() {
    if (graphics == null) {
      try {
        graphics = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(JPG_PATHS[getImageIndex()]));
      } catch (Exception e) {
        return super.getPicture();
      }
    }
    return graphics;
  }
  
  /* Index into the image tables: the model's frame size minus one. */
  protected int getImageIndex() {
    // A model whose entry has frame 4 returns 3, selecting JPG_PATHS[3]; a null model, or an id no
    // entry shares, falls back to 1, the frame-2 images.
    if (model != null) {
      for (int i=0; i<MODELS.length; ++i) {
        if (MODELS[i].getId() == model.getId()) {
          return MODELS[i].frame - 1;
        }
      }
    }
    return 1;
  }
  
  /**
   * If Toolbox.getIcon yields null, the field stays null and the lookup repeats on the next call.
   */
  public Icon getIcon() {
    if (icon == null) {
      icon = Toolbox.getIcon(GIF_PATHS[getImageIndex()]);
    }
    return icon;
  }
  
  public boolean canMonitor() {
    return isOnline();
  }
  
  public URL getDefaultGraphicsUrl() throws Exception {
    return Toolbox.getGraphicsUrl(DEFAULT_GRAPHICS_PATH);
  }
  
  protected boolean isSpecialCode(int code) {
    return (code == 6);
  }
  
  /**
   * Codes 250 and 251 have their own localized texts; any other code appends its decimal value to
   * the unknown-code text, so 7 gives that text followed by 7.
   */
  public String getErrorMessage(int code) {
    switch(code) {
    case 250: return Toolbox.getString("DEV_ERRCODE_FA");
    case 251: return Toolbox.getString("DEV_ERRCODE_FB");
    default: break;
    }
    return Toolbox.getString("ERRCODE_UNKNOWN") + code;
  }
  
  public boolean hasFunctionBlocks() {
    return true;
  }

  /**
   * Built once from the feedback file with one slot per row; null rows leave null slots that
   * callers must skip. If the file load throws, the error is shown and null returned with the
   * field still null, so the next call retries; an exception while building blocks keeps a partly
   * filled array.
   */
  public DeviceFunctionBlock[] getFunctionBlocks() {
    if (feedbackModules == null) {
      try {
        DeviceFunctionBlock.DevInfo fbInfo[] = FileUtilities.loadParameterRows(FEEDBACK_FILE_PATH, this);
        int fbCount = fbInfo.length;
        feedbackModules = new DeviceFunctionBlock[fbCount];
        for (int i=0; i<fbCount; ++i) {
          if (fbInfo[i] != null) {
            feedbackModules[i] = new DeviceFunctionBlock(this, fbInfo[i]);
          }
        }
      } catch (Exception e) {
        Toolbox.showException(e);
      }
    }
    
    return feedbackModules;
  }
  
  public boolean hasSetupParms() {
    return true;
  }

  /**
   * Delegates to showSetupWarning with no parent frame.
   */
  public void loadSetupParms() {
    showSetupWarning(null);
  }

  /**
   * Writes happen only for the Proceed button (option 0); Cancel, which is the default button, or
   * closing the dialog writes nothing.
   */
  public void showSetupWarning(Frame f) {
    String buttons[] = new String[] {Toolbox.getString("BUTTON_PROCEED"), Toolbox.getString("BUTTON_CANCEL")};
    int confirm = JOptionPane.showOptionDialog(f, new String[]{Toolbox.getString("WARN_ODP_SETUP_0"),
        Toolbox.getString("WARN_ODP_SETUP_1"), Toolbox.getString("WARN_ODP_SETUP_2")},
        Toolbox.getString("WARNING"),
        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, Toolbox.getIcon("wrenchWarn.jpg"),
        buttons, buttons[1]);
    if (confirm == 0) {
      try {
        // Values are written one by one; the first exception stops the loop and is shown, and
        // earlier writes remain in effect.
        for (int i=0; i<SETUP_PARAMS.length; ++i) {
          int id = SETUP_PARAMS[i][0];
          int value = SETUP_PARAMS[i][1];
          getParameter(id).setValue(value);
        }
      } catch (Exception e) {
        Toolbox.showException(e);
      }
    }
  }
}
