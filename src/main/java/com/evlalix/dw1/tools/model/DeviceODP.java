/*
 * Describes the type-7 ODP device family and builds the matching device object for a connected or
 * phantom unit. create() probes one parameter to tell a readable unit from an unresolved one. It
 * then reads the software version and picks one nested subclass per version. The model comes from
 * power, voltage and unit parameters, or for v2.20 from a power code plus two threshold tests.
 * Each subclass loads its parameter index from a bundled text file, attaches firmware and calls
 * initialize(), while the static model table, its IN and US sublists and the version list are
 * shared by all instances. Instance methods supply frame-keyed pictures and icons, fixed internal
 * connections, error text, function blocks and the translation of parameter ids between software
 * versions.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.ui.FrameManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.Icon;

/**
 * Base implementation of an ODP (type 7) device.
 */
public abstract class DeviceODP extends Device
{
   public static final double SCALE_FACTOR = 1152;
   public static final double ZERO_BASE = 0;
   public static final double SEVEN_BASE = 7;
   public static final double ZERO_OFFSET = 0;

   // parameter ids
   public static final int PROBE_PARAM_ID =          6;
   /**
    * These ids feed identifyModel, which reads 12, 13 and 14 together; 12 also drives the base
    * isHorsepowerRated, and 15 is read by create() and parseSoftwareVersion.
    */
   public static final int UNITS_PARAM_ID =          12;
   public static final int POWER_PARAM_ID =          13;
   public static final int VOLTAGE_PARAM_ID =        14;
   public static final int SOFTWARE_VERSION_PARAM_ID = 15;
   public static final int MAX_PARAM_VALUE =         100;
   /**
    * Returned by getRequiredParamIds for every subclass except DeviceODPUnresolved, which returns
    * null instead.
    */
   private static final int[] REQUIRED_PARAM_IDS =    new int[]{ 11, 140, 143, 153, 155, 177, 204 };
   private static final int[] OPTIONAL_PARAM_IDS =    new int[]{ 166, 137, 129, 136, 207 };


   /**
    * A model descriptor
    */
   public static class OdpModel extends Device.DeviceDefinition
   {
      /**
       * Power is stored as read in whole units (for example 7.5), so identifyModel must scale the
       * raw reading before it can compare.
       */
      private final double         power;
      private final int            unitCode;
      private final int            brakeFlag;
      /**
       * Kept per model but not used in identifyModel's comparison, which matches the device's size
       * nibble against frame.
       */
      private final int            size;
      private final int            voltage;


      /**
       * Arguments are id, name, frame size (given to the superclass), power, unit code, brake
       * flag, size and supply voltage. The constructor is private, so the table below is the only
       * source of models.
       */
      private OdpModel(int id, String name, int frameSize, double power, int unitCode, int brakeFlag, int size, int voltage){
         super(id, name, frameSize);
         this.power = power;
         this.unitCode = unitCode;
         this.brakeFlag = brakeFlag;
         this.size = size;
         this.voltage = voltage;
      }

      public boolean isVersion230(){ return voltage == 230; }
      /**
       * 400 and 460 are the only non-230, non-575, non-525 voltages in the table, so every model
       * satisfies exactly one of these four voltage tests.
       */
      public boolean isDualSupply(){ return voltage == 400 || voltage == 460; }
      public boolean is525(){ return voltage == 525; }
      public boolean is575(){ return voltage == 575; }
      /**
       * Returns true for every model, whatever its unit code.
       */
      public boolean isMetric(){ return true; }
      /**
       * isBrakeCapable and hasBrake both test frame != 1, so they always agree; isBrakeFlagSet
       * reads the table's own flag instead, which is 0 for some frame 3 to 6 models.
       */
      public boolean isBrakeCapable(){ return frame != 1; }
      public boolean isHorsepowerUnit(){ return unitCode == 1; }
      public boolean hasBrake(){ return frame != 1; }
      public boolean isBrakeFlagSet(){ return brakeFlag == 1; }

      /**
       * Halves the power only when hp is requested and the frame isn't 1. For example, model 5
       * (frame 2, 2.00, unit 1) with hp=true gives "1.0 hp", while model 1 (frame 1, 0.50) gives
       * "0.5 hp" followed by the no-brake text because frame 1 has no brake.
       */
      public String getDisplayText(boolean hp){
         StringBuffer buf = new StringBuffer();
         double dHp = power;
         if(hp && frame != 1){
            dHp = dHp / (double)2;
         }
         // StringBuffer.append(double) prints the Java double form, so 10.00 appears as "10.0" and
         // 0.37 as "0.37".
         buf.append(dHp);
         buf.append(isHorsepowerUnit() ? " hp" : " kW");
         if(!hasBrake()){
            buf.append(Toolbox.getString("STRING_NO_BRAKE"));
         }
         return buf.toString();
      }
   }



   // table of supported models
   private static final OdpModel[] ALL_MODELS =
   new OdpModel[]{

      new OdpModel( 0,"ODP-12037-IN", 1, 0.37,0,1, 37,230),

      new OdpModel( 1,"ODP-12005-US", 1, 0.50,1,1,  5,230),

      new OdpModel( 2,"ODP-12075-IN", 1, 0.75,0,1, 75,230),

      new OdpModel( 3,"ODP-12010-US", 1, 1.00,1,1, 1,230),

      new OdpModel( 4,"ODP-22150-IN", 2, 1.50,0,1, 15,230),

      new OdpModel( 5,"ODP-22020-US", 2, 2.00,1,1, 2,230),

      new OdpModel( 6,"ODP-22220-IN", 2, 2.20,0,1,22,230),

      new OdpModel( 7,"ODP-22030-US", 2, 3.00,1,1, 3,230),

      new OdpModel( 8,"ODP-24075-IN", 2, 0.75,0,1, 75,400),

      new OdpModel( 9,"ODP-24010-US", 2, 1.00,1,1, 1,460),

      new OdpModel(10,"ODP-24150-IN", 2, 1.50,0,1, 15,400),

      new OdpModel(11,"ODP-24020-US", 2, 2.00,1,1, 2,460),

      new OdpModel(12,"ODP-24220-IN", 2, 2.20,0,1,22,400),

      new OdpModel(13,"ODP-24030-US", 2, 3.00,1,1, 3,460),

      new OdpModel(14,"ODP-24040-IN", 2, 4.00,0,1, 4,400),

      new OdpModel(15,"ODP-24050-US", 2, 5.00,1,1, 5,460),

      new OdpModel(16,"ODP-32030-IN", 3, 3.00,0,1, 3,230),

      new OdpModel(17,"ODP-32040-US", 3, 4.00,1,1, 4,230),

      new OdpModel(18,"ODP-32040-IN", 3, 4.00,0,1, 4,230),

      new OdpModel(19,"ODP-32050-US", 3, 5.00,1,1, 5,230),

      new OdpModel(20,"ODP-32055-IN", 3, 5.50,0,1,55,230),

      new OdpModel(21,"ODP-32075-US", 3, 7.50,1,1,75,230),

      new OdpModel(22,"ODP-32075-IN", 3, 7.50,0,0,75,230),

      new OdpModel(23,"ODP-32100-US", 3,10.00,1,0,10,230),

      new OdpModel(24,"ODP-34055-IN", 3, 5.50,0,1,55,400),

      new OdpModel(25,"ODP-34075-US", 3, 7.50,1,1,75,460),

      new OdpModel(26,"ODP-34075-IN", 3, 7.50,0,1,75,400),

      new OdpModel(27,"ODP-34100-US", 3,10.00,1,1, 10,460),

      new OdpModel(28,"ODP-34110-IN", 3,11.00,0,1, 11,400),

      new OdpModel(29,"ODP-34150-US", 3,15.00,1,1, 15,460),

      new OdpModel(30,"ODP-34150-IN", 3,15.00,0,1, 15,400),

      new OdpModel(31,"ODP-34200-US", 3,20.00,1,1, 20,460),

      new OdpModel(32,"ODP-42075-IN", 4, 7.50,0,1,75,230),

      new OdpModel(33,"ODP-42100-US", 4,10.00,1,1, 10,230),

      new OdpModel(34,"ODP-42110-IN", 4,11.00,0,1, 11,230),

      new OdpModel(35,"ODP-42150-US", 4,15.00,1,1, 15,230),

      new OdpModel(36,"ODP-42150-IN", 4,15.00,0,1, 15,230),

      new OdpModel(37,"ODP-42200-US", 4,20.00,1,1, 20,230),

      new OdpModel(38,"ODP-42185-IN", 4,18.50,0,1,185,230),

      new OdpModel(39,"ODP-42250-US", 4,25.00,1,1, 25,230),

      new OdpModel(40,"ODP-44185-IN", 4,18.50,0,1,185,400),

      new OdpModel(41,"ODP-44250-US", 4,25.00,1,1, 25,460),

      new OdpModel(42,"ODP-44220-IN", 4,22.00,0,1,22,400),

      new OdpModel(43,"ODP-44300-US", 4,30.00,1,1, 30,460),

      new OdpModel(44,"ODP-44300-IN", 4,30.00,0,1,30,400),

      new OdpModel(45,"ODP-44400-US", 4,40.00,1,1,40,460),

      new OdpModel(46,"ODP-44370-IN", 4,37.00,0,1,37,400),

      new OdpModel(47,"ODP-44500-US", 4,50.00,1,1,50,460),

      new OdpModel(48,"ODP-52220-IN", 5,22.00,0,1,22,230),

      new OdpModel(49,"ODP-52300-US", 5,30.00,1,1, 30,230),

      new OdpModel(50,"ODP-52300-IN", 5,30.00,0,1, 30,230),

      new OdpModel(51,"ODP-52400-US", 5,40.00,1,1, 40,230),

      new OdpModel(52,"ODP-52370-IN", 5,37.00,0,1,37,230),

      new OdpModel(53,"ODP-52500-US", 5,50.00,1,1, 50,230),

      new OdpModel(54,"ODP-52450-IN", 5,45.00,0,1,45,230),

      new OdpModel(55,"ODP-52600-US", 5,60.00,1,1, 60,230),

      new OdpModel(56,"ODP-54450-IN", 5,45.00,0,1,45,400),

      new OdpModel(57,"ODP-54600-US", 5,60.00,1,1, 60,460),

      new OdpModel(58,"ODP-54550-IN", 5,55.00,0,1,55,400),

      new OdpModel(59,"ODP-54750-US", 5,75.00,1,1, 75,460),

      new OdpModel(60,"ODP-54750-IN", 5,75.00,0,1, 75,400),

      new OdpModel(61,"ODP-54100-US", 5,100.0,1,1, 100,460),

      new OdpModel(62,"ODP-54900-IN", 5,90.00,0,1, 90,400),

      new OdpModel(63,"ODP-54150-US", 5,150.0,1,0, 150,460),

      new OdpModel(64,"ODP-62055-IN", 6,55.00,0,1,55,230),

      new OdpModel(65,"ODP-62075-US", 6,75.00,1,1, 75,230),

      new OdpModel(66,"ODP-62075-IN", 6,75.00,0,1, 75,230),

      new OdpModel(67,"ODP-62100-US", 6,100.0,1,1, 100,230),

      new OdpModel(68,"ODP-62090-IN", 6,90.00,0,1, 90,230),

      new OdpModel(69,"ODP-62120-US", 6,120.0,1,1, 120,230),

      new OdpModel(70,"ODP-64110-IN", 6,110.0,0,1,110,400),

      new OdpModel(71,"ODP-64160-US", 6,160.0,1,0,160,460),

      new OdpModel(72,"ODP-64132-IN", 6,132.0,0,1,132,400),

      new OdpModel(73,"ODP-64200-US", 6,200.0,1,0,200,460),

      new OdpModel(74,"ODP-64160-IN", 6,160.0,0,1,160,400),

      new OdpModel(75,"ODP-64250-US", 6,250.0,1,0,250,460),

      new OdpModel(76,"ODP-12150-IN", 1,1.5,0,1, 15,230),
      new OdpModel(77,"ODP-12020-US", 1,2.0,1,1, 2,230),

      new OdpModel(78,"ODP-54120-US", 5,150.0,1,1,150,460),
      new OdpModel(79,"ODP-64150-US", 6,160.0,1,1,160,460),
      new OdpModel(80,"ODP-64175-US", 6,200.0,1,1,200,460),
      new OdpModel(81,"ODP-64210-US", 6,250.0,1,1,250,460),

      // 82 - 103, 575v models

      new OdpModel(82,"ODP-25075-IN", 2, 0.75, 0,1, 75, 575),
      new OdpModel(83,"ODP-25010-US", 2, 1.00, 1,1, 1, 575),
      new OdpModel(84,"ODP-25150-IN", 2, 1.50, 0,1, 15, 575),
      new OdpModel(85,"ODP-25020-US", 2, 2.00, 1,1, 2, 575),
      new OdpModel(86,"ODP-25220-IN", 2, 2.20, 0,1, 22, 575),
      new OdpModel(87,"ODP-25030-US", 2, 3.00, 1,1, 3, 575),
      new OdpModel(88,"ODP-25370-IN", 2, 3.70, 0,1, 37, 575),
      new OdpModel(89,"ODP-25050-US", 2, 5.00, 1,1, 5, 575),
      new OdpModel(90,"ODP-25550-IN", 2, 5.50, 0,1, 55, 575),
      new OdpModel(91,"ODP-25075-US", 2, 7.50, 1,1, 75, 575),

      new OdpModel(92,"ODP-35075-IN", 3, 7.50, 0,1, 75, 575),
      new OdpModel(93,"ODP-35100-US", 3, 10,   1,1, 10, 575),
      new OdpModel(94,"ODP-35110-IN", 3, 11,   0,1, 11, 575),
      new OdpModel(95,"ODP-35150-US", 3, 15,   1,1, 15, 575),
      new OdpModel(96,"ODP-35150-IN", 3, 15,   0,1, 15, 575),
      new OdpModel(97,"ODP-35200-US", 3, 20,   1,1, 20, 575),

      new OdpModel(98,  "ODP-45220-IN", 4, 22,   0,1, 22, 575),
      new OdpModel(99,  "ODP-45300-US", 4, 30,   1,1, 30, 575),
      new OdpModel(100, "ODP-45300-IN", 4, 30,   0,1, 30, 575),
      new OdpModel(101, "ODP-45400-US", 4, 40,   1,1, 40, 575),
      new OdpModel(102, "ODP-45450-IN", 4, 45,   0,1, 45, 575),
      new OdpModel(103, "ODP-45600-US", 4, 60,   1,1, 60, 575),

      new OdpModel(104, "ODP-55550-IN", 5, 55,   0,1, 55, 525),
      new OdpModel(105, "ODP-55750-IN", 5, 75,   0,1, 75, 525),
      new OdpModel(106, "ODP-55900-IN", 5, 90,   0,1, 90, 525),

      new OdpModel(107, "ODP-65132-IN", 6, 132,  0,1, 132, 525),
      new OdpModel(108, "ODP-65160-IN", 6, 160,  0,1, 160, 525),
      new OdpModel(109, "ODP-65200-IN", 6, 200,  0,1, 200, 525),
   };

   /**
    * Holds every unit-code-0 model of ALL_MODELS in display order rather than id order, for
    * example 76 right after 2. It indexes ALL_MODELS directly, so it must stay textually after
    * that table: static fields initialise top to bottom, and an earlier position would dereference
    * a null array. Each table id equals its array index, so the index used here is also the model
    * id.
    */
   private static final OdpModel[] IN_MODELS = new OdpModel[]{

      ALL_MODELS[ 0],
      ALL_MODELS[ 2],
      ALL_MODELS[76],
      ALL_MODELS[ 4],
      ALL_MODELS[ 6],
      ALL_MODELS[16],
      ALL_MODELS[18],
      ALL_MODELS[20],
      ALL_MODELS[32],
      ALL_MODELS[34],
      ALL_MODELS[36],
      ALL_MODELS[38],
      ALL_MODELS[48],
      ALL_MODELS[50],
      ALL_MODELS[52],
      ALL_MODELS[54],
      ALL_MODELS[64],
      ALL_MODELS[66],
      ALL_MODELS[68],
      ALL_MODELS[22],
      ALL_MODELS[ 8],
      ALL_MODELS[10],
      ALL_MODELS[12],
      ALL_MODELS[14],
      ALL_MODELS[24],
      ALL_MODELS[26],
      ALL_MODELS[28],
      ALL_MODELS[30],
      ALL_MODELS[40],
      ALL_MODELS[42],
      ALL_MODELS[44],
      ALL_MODELS[46],
      ALL_MODELS[56],
      ALL_MODELS[58],
      ALL_MODELS[60],
      ALL_MODELS[62],
      ALL_MODELS[70],
      ALL_MODELS[72],
      ALL_MODELS[74],

      ALL_MODELS[82],
      ALL_MODELS[104],
      ALL_MODELS[84],
      ALL_MODELS[105],
      ALL_MODELS[86],
      ALL_MODELS[106],
      ALL_MODELS[88],
      ALL_MODELS[107],
      ALL_MODELS[90],
      ALL_MODELS[108],
      ALL_MODELS[92],
      ALL_MODELS[109],
      ALL_MODELS[94],
      ALL_MODELS[96],
      ALL_MODELS[98],
      ALL_MODELS[100],
      ALL_MODELS[102],
   };

   /**
    * Holds every unit-code-1 model in display order, with the same textual-order rule as
    * IN_MODELS; ids 78 to 81 are placed before 63 here.
    */
   private static final OdpModel[] US_MODELS = new OdpModel[]{

      ALL_MODELS[ 1],
      ALL_MODELS[ 3],
      ALL_MODELS[77],
      ALL_MODELS[ 5],
      ALL_MODELS[ 7],
      ALL_MODELS[17],
      ALL_MODELS[19],
      ALL_MODELS[21],
      ALL_MODELS[33],
      ALL_MODELS[35],
      ALL_MODELS[37],
      ALL_MODELS[39],
      ALL_MODELS[49],
      ALL_MODELS[51],
      ALL_MODELS[53],
      ALL_MODELS[55],
      ALL_MODELS[65],
      ALL_MODELS[67],
      ALL_MODELS[69],
      ALL_MODELS[23],
      ALL_MODELS[ 9],
      ALL_MODELS[11],
      ALL_MODELS[13],
      ALL_MODELS[15],
      ALL_MODELS[25],
      ALL_MODELS[27],
      ALL_MODELS[29],
      ALL_MODELS[31],
      ALL_MODELS[41],
      ALL_MODELS[43],
      ALL_MODELS[45],
      ALL_MODELS[47],
      ALL_MODELS[57],
      ALL_MODELS[59],
      ALL_MODELS[61],
      ALL_MODELS[78],
      ALL_MODELS[79],
      ALL_MODELS[80],
      ALL_MODELS[81],
      ALL_MODELS[63],
      ALL_MODELS[71],
      ALL_MODELS[73],
      ALL_MODELS[75],

      ALL_MODELS[83],
      ALL_MODELS[85],
      ALL_MODELS[87],
      ALL_MODELS[89],
      ALL_MODELS[91],
      ALL_MODELS[93],
      ALL_MODELS[95],
      ALL_MODELS[97],
      ALL_MODELS[99],
      ALL_MODELS[101],
      ALL_MODELS[103],
   };

   /**
    * Each version pairs the number used in the switches below, which is the display text times
    * 100, with that display text.
    */
   private static final Device.SoftwareVersion VERSION_V220  = new Device.SoftwareVersion(220, "2.20");
   private static final Device.SoftwareVersion VERSION_V221  = new Device.SoftwareVersion(221, "2.21");
   private static final Device.SoftwareVersion VERSION_V222  = new Device.SoftwareVersion(222, "2.22");
   private static final Device.SoftwareVersion VERSION_V300  = new Device.SoftwareVersion(300, "3.00");
   private static final Device.SoftwareVersion VERSION_V301  = new Device.SoftwareVersion(301, "3.01");
   private static final Device.SoftwareVersion VERSION_V310  = new Device.SoftwareVersion(310, "3.10");

   /**
    * Software versions supported by the ODP
    */
   public static final Device.SoftwareVersion DEFAULT_VERSION = VERSION_V310;
   /**
    * Listed in ascending order and returned unchanged for phantom creation.
    */
   public static final Device.SoftwareVersion[] ALL_VERSIONS =
   new Device.SoftwareVersion[]{
      VERSION_V220,
      VERSION_V221,
      VERSION_V222,
      VERSION_V300,
      VERSION_V301,
      VERSION_V310,
   };

   /**
    * Only three parameter files exist: v2.20 loads the v2.21 file, and v3.01 and v3.10 load the
    * v3.00 file with their own version object.
    */
   private static final String PATH_TYPE07_V221 =           "com/evlalix/dw1/tools/data/type07v221.txt";
   private static final String PATH_TYPE07_V222 =           "com/evlalix/dw1/tools/data/type07v222.txt";
   private static final String PATH_TYPE07_V300 =           "com/evlalix/dw1/tools/data/type07v300.txt";
   /**
    * These files feed getFunctionBlocks, chosen by the same version rule that DeviceODPPhantom
    * uses for the main files.
    */
   private static final String PATH_TYPE07_V221_FALLBACK =  "com/evlalix/dw1/tools/data/type07v221fb.txt";
   private static final String PATH_TYPE07_V222_FALLBACK =  "com/evlalix/dw1/tools/data/type07v222fb.txt";
   private static final String PATH_TYPE07_V300_FALLBACK =  "com/evlalix/dw1/tools/data/type07v300fb.txt";


   /**
    * Returns the shared arrays themselves, so a caller that writes into them changes the tables
    * for every device.
    */
   public static OdpModel[] getAllModels(){ return ALL_MODELS; }
   public static OdpModel[] getUsModels(){ return US_MODELS; }
   public static OdpModel[] getInModels(){ return IN_MODELS; }
   /**
    * The firmware number is not consulted; every known version is offered.
    */
   public static Device.SoftwareVersion[] getSoftwareVersionsForPhantoms(int firmwareVersion){ return ALL_VERSIONS; }
   public static int getSoftwareVersionParameterId(){ return SOFTWARE_VERSION_PARAM_ID; }


   /**
    * The value is multiplied by 100 and truncated, not rounded, so 3.1 gives 310 and VERSION_V310.
    * Any number not listed, including 220 itself, falls to VERSION_V220.
    */
   public static Device.SoftwareVersion getSoftwareVersionForValue(double value){
      switch((int)(value * 100)){
         case 300:
            return VERSION_V300;
         case 310:
            return VERSION_V310;
         case 301:
            return VERSION_V301;
         case 221:
            return VERSION_V221;
         case 222:
            return VERSION_V222;
         default:
            return VERSION_V220;
      }
   }


   /**
    * Picks the concrete class from what the factory can read. Exceptions from model identification
    * or from a subclass constructor propagate to the caller; only the version read is guarded.
    */
   public static DeviceODP create(Device.Factory deviceFactory) throws Exception {
      // A failed probe of parameter 6 means nothing else is read, and the device is built as
      // unresolved.
      if(isNewFormat(deviceFactory)){
         int softwareVersion = 0;
         try{
            // The value read is cast straight to int and compared with whole version numbers, so a
            // reading of 300 selects DeviceODPv300.
            softwareVersion = (int)deviceFactory.readValue(SOFTWARE_VERSION_PARAM_ID, Parameter.TRANSFER_DOUBLE);
         }catch(Exception ex){
            Toolbox.logFine("unable to read ODP software version, assuming v2.20");
            // Any read failure is treated as v2.20, which then uses the power-code mapping rather
            // than identifyModel.
            softwareVersion = 220;
         }
         switch(softwareVersion){
            case 220:
               // v2.20 is the only branch that identifies its model through identifyModelFromPower
               // and parameter 182; every other known version uses identifyModel.
               return new DeviceODPv220(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion(), DeviceODPv220.identifyModelFromPower(deviceFactory));
            case 221:
               return new DeviceODPv221(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion(), identifyModel(deviceFactory));
            case 222:
               return new DeviceODPv222(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion(), identifyModel(deviceFactory));
            case 300:
               return new DeviceODPv300(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion(), identifyModel(deviceFactory));
            case 301:
               return new DeviceODPv301(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion(), identifyModel(deviceFactory));
            case 310:
               return new DeviceODPv310(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion(), identifyModel(deviceFactory));
            default:
               // An unrecognised version gets no model and no parameter index, so such a device
               // carries only its address and an unknown software version.
               return new DeviceODPUnknown(deviceFactory.getAddress(), deviceFactory.getFirmwareVersion());
         }
      }else{
         return new DeviceODPUnresolved(deviceFactory);
      }
   }



   /**
    * Any exception counts as "not new format", so a transient read error also produces an
    * unresolved device.
    */
   private static boolean isNewFormat(Device.Factory deviceFactory){
      // test for the existence of the param address
      try{
         deviceFactory.readValue(PROBE_PARAM_ID, Parameter.TRANSFER_DOUBLE);
         return true;
      }catch(Exception ex){
         return false;
      }
   }






   /**
    * Determine the model of an ODP from its configured values
    */
   public static Device.Model identifyModel(Device device) throws Exception {
      // Reads power, voltage and packed units from the factory; any of the three reads can throw,
      // and that propagates out of create().
      double power = device.readValue(POWER_PARAM_ID, Parameter.TRANSFER_DOUBLE);
      int voltage = (int)device.readValue(VOLTAGE_PARAM_ID, Parameter.TRANSFER_DOUBLE);
      int units = (int)device.readValue(UNITS_PARAM_ID, Parameter.TRANSFER_DOUBLE);
      // Bit fields of the units value are: low nibble is the unit code, bits 8 to 11 the power
      // prefix, and bits 12 to 15 the frame size. For example, 0x3101 gives unit 1, prefix 1 and
      // size 3.
      int unitCode = units & 0x000F;
      int prefixCode = (units & 0xF00) >> 8;
      int size = (units & 0xF000) >> 12;

      // Prefix 0 or anything above 2 leaves power as read. Continuing the example, a raw power of
      // 75 with prefix 1 becomes 7.5.
      switch(prefixCode){
         case 1:
            // power given in tenths
            power = power / (double)10;
            break;
         case 2:
            // power given in hundredths
            power = power / (double)100;
            break;
         default:
            break;
      }
      // find the matching model
      for(int i = 0; i < ALL_MODELS.length; ++i){
         // The first model whose frame, power, unit code and voltage all equal the device's wins,
         // with power compared as an exact double. The example (size 3, 7.5, unit 1) at voltage
         // 460 matches model 25.
         if(ALL_MODELS[i].frame == size && ALL_MODELS[i].power == power && ALL_MODELS[i].unitCode == unitCode && ALL_MODELS[i].voltage == voltage){
            return ALL_MODELS[i];
         }
      }

      // The message is shown and UNKNOWN is returned rather than thrown, so create() still builds
      // a device with an unknown model.
      Toolbox.showMessage("Unable to find ODP model for: size = " + size + ", power = " + power + ", units = " + unitCode + ", voltage = " + voltage);

      return Device.Model.UNKNOWN;
   }


   /**
    * Reads the unit code from the loaded parameter rather than from the model. A units value of
    * 0x3101 has low nibble 1 and reports horsepower.
    */
   public boolean isHorsepowerRated(){
      Parameter parameter = getParameter(UNITS_PARAM_ID);
      if(parameter != null){
         // low nibble of the units parameter is the unit code
         return ((int)parameter.getDoubleValue() & 0xF) == 1;
      }
      // With no units parameter the device is treated as horsepower rated.
      return true;
   }


   /**
    * Phantoms bypass create(), so no device reads happen; the caller chooses model, version and
    * firmware.
    */
   public static DeviceODP createPhantom(DeviceAddress address, Device.Model model, Device.SoftwareVersion softwareVersion, int firmwareVersion) throws Exception {
      return new DeviceODPPhantom(address, model, softwareVersion, firmwareVersion);
   }


   /**
    * A device with an unsupported software version
    */
   public static class DeviceODPUnknown extends DeviceODP
   {
      /**
       * Sets no parameter index and no firmware, and passes a null model, so getGraphicIndex falls
       * back to 0.
       */
      private DeviceODPUnknown(DeviceAddress address, int slot) throws Exception {
         super(address, null, Device.SoftwareVersion.UNKNOWN);
      }

      public void noOp(){ }

      /**
       * This is the only class here that reports no adjustment support.
       */
      public boolean supportsAdjustment(){ return false; }

      protected DItem getPicture(){
         // unknownGraphicsCache is static and shared with DeviceODPUnresolved, and the superclass
         // fallback picture is cached too, so a failed image load is not retried.
         if(unknownGraphicsCache == null){
            try{
               unknownGraphicsCache = new DImage(0,0,1,Toolbox.getImage(UNKNOWN_JPG_PATH));
            }catch(Exception ex){
               unknownGraphicsCache = super.getPicture();
            }
         }
         return unknownGraphicsCache;
      }
   }


   /**
    * A failed model identification
    */
   public static class DeviceODPUnresolved extends DeviceODP
   {
      /**
       * Uses the v3.10 parameter index with an unknown model and no software version. initialize()
       * must run before setActive(false, null), so the device is fully built and then marked
       * inactive.
       */
      private DeviceODPUnresolved(Device.Factory deviceFactory) throws Exception {
         super(deviceFactory.getAddress(), Device.Model.UNKNOWN, Device.SoftwareVersion.NONE);

         // Referencing PARAMETERS_V310 triggers DeviceODPv310's static loading of the v3.00 file
         // if it hasn't happened yet.
         setParameterIndex(DeviceODPv310.PARAMETERS_V310);
         setFirmware(Firmware.createFirmware(this, deviceFactory.getFirmwareVersion(), Device.Model.UNKNOWN));
         initialize();
         setActive(false, null);
      }

      protected DItem getPicture(){
         if(unknownGraphicsCache == null){
            try{
               unknownGraphicsCache = new DImage(0,0,1,Toolbox.getImage(DeviceODP.UNKNOWN_JPG_PATH));
            }catch(Exception ex){
               unknownGraphicsCache = super.getPicture();
            }
         }
         return unknownGraphicsCache;
      }


      /**
       * Only function-block addresses reach the device; every other id returns null without any
       * transfer.
       */
      public byte[] readParameter(int paramId, ParameterTransferType transferType)  throws Exception {
         if(FBE.FbeErrors.isFunctionBlockAddress(paramId)){
            return super.readParameter(paramId, transferType);
         }else{
            return null;
         }
      }


      /**
       * Writes outside function blocks fail with the localised unresolved-device message, which
       * matches isReadOnly below.
       */
      public void writeParameter(int paramId, ParameterTransferType transferType, byte[] data)  throws Exception {
         if(FBE.FbeErrors.isFunctionBlockAddress(paramId)){
            super.writeParameter(paramId, transferType, data);
         }else{
            throw new Exception(Toolbox.getString("UNRESOLVED_DEVICE"));
         }
      }


      public void requestUpdate(Parameter parameter){
         // support fb updates only
         if(parameter.isFunctionBlockParameter()){
            super.requestUpdate(parameter);
         }
      }


      /**
       * A null or non-function-block parameter clears the focus rather than keeping the previous
       * one.
       */
      public void setFocusParameter(Parameter parameter){
         // support fb updates only
         if(parameter != null && parameter.isFunctionBlockParameter()){
            super.setFocusParameter(parameter);
         }else{
            super.setFocusParameter(null);
         }
      }



      /**
       * Returning null rather than REQUIRED_PARAM_IDS leaves this device with no required
       * parameter list.
       */
      protected int[] getRequiredParamIds(){ return null; }
      public boolean isReadOnly(){ return true; }
      /**
       * getVoltageParameter returns parameter 6, the same id that create() probes to decide the
       * format.
       */
      protected Parameter getFallbackParameter(){ return getVoltageParameter(); }


      /**
       * A response for any non-function-block parameter may rebuild the device, while
       * function-block responses take the normal path.
       */
      protected void handleResponse(Parameter param, byte[] data){
         if(!param.isFunctionBlockParameter()){
            // reload the device unless bit 0x20 of byte 5 is set
            if((data[5] & 0x20) == 0){
               try{
                  detach();
                  FrameManager.getInstance().notifyDeviceChanged(this);
                  new Device.Factory(this);
               }catch(Exception ex){
                  Toolbox.logException(ex);
               }
            }
         }else{
            super.handleResponse(param, data);
         }
      }
   }





   /**
    * Device for software version 3.10
    */
   public static class DeviceODPv310 extends DeviceODP
   {
      /**
       * Loaded once, when the class is first initialised, from the v3.00 file tagged with v3.10.
       */
      private static Parameter.ParameterIndex PARAMETERS_V310 = FileUtilities.loadParameters(PATH_TYPE07_V300, VERSION_V310, PARAMETER_COMPARATOR);

      /**
       * Each versioned subclass follows the same order: parameter index, then firmware built from
       * the slot and model, then initialize().
       */
      private DeviceODPv310(DeviceAddress address, int slot, Device.Model model) throws Exception {
         super(address, model, VERSION_V310);
         setParameterIndex(PARAMETERS_V310);
         setFirmware(Firmware.createFirmware(this, slot, model));
         initialize();
      }
   }



   /**
    * Device for software version 3.01
    */
   public static class DeviceODPv301 extends DeviceODP
   {
      /**
       * Shares the v3.00 file, tagged with v3.01.
       */
      private static Parameter.ParameterIndex PARAMETERS_V301 = FileUtilities.loadParameters(PATH_TYPE07_V300, VERSION_V301, PARAMETER_COMPARATOR);

      private DeviceODPv301(DeviceAddress address, int slot, Device.Model model) throws Exception {
         super(address, model, VERSION_V301);
         setParameterIndex(PARAMETERS_V301);
         setFirmware(Firmware.createFirmware(this, slot, model));
         initialize();
      }
   }



   /**
    * Device for software version 3.00
    */
   public static class DeviceODPv300 extends DeviceODP
   {
      private static Parameter.ParameterIndex PARAMETERS_V300 = FileUtilities.loadParameters(PATH_TYPE07_V300, VERSION_V300, PARAMETER_COMPARATOR);

      private DeviceODPv300(DeviceAddress address, int slot, Device.Model model) throws Exception {
         super(address, model, VERSION_V300);
         setParameterIndex(PARAMETERS_V300);
         setFirmware(Firmware.createFirmware(this, slot, model));
         initialize();
      }
   }





   /**
    * Device for software version 2.22
    */
   public static class DeviceODPv222 extends DeviceODP
   {
      private static Parameter.ParameterIndex PARAMETERS_V222 = FileUtilities.loadParameters(PATH_TYPE07_V222, VERSION_V222, PARAMETER_COMPARATOR);

      private DeviceODPv222(DeviceAddress address, int slot, Device.Model model) throws Exception {
         super(address, model, VERSION_V222);
         setParameterIndex(PARAMETERS_V222);
         setFirmware(Firmware.createFirmware(this, slot, model));
         initialize();
      }
   }




   /**
    * Device for software version 2.21
    */
   public static class DeviceODPv221 extends DeviceODP
   {
      /**
       * Also reused by DeviceODPv220 below, with a different version tag.
       */
      private static Parameter.ParameterIndex PARAMETERS_V221 = FileUtilities.loadParameters(PATH_TYPE07_V221, VERSION_V221, PARAMETER_COMPARATOR);

      private DeviceODPv221(DeviceAddress address, int slot, Device.Model model) throws Exception {
         super(address, model, VERSION_V221);
         setParameterIndex(PARAMETERS_V221);
         setFirmware(Firmware.createFirmware(this, slot, model));
         initialize();
      }
   }





   /**
    * Model specific to software version 2.20.
    */
   public static class DeviceODPv220 extends DeviceODP
   {
      /**
       * v2.20 has no file of its own and loads the v2.21 definitions.
       */
      private static Parameter.ParameterIndex PARAMETERS_V220 = FileUtilities.loadParameters(PATH_TYPE07_V221, VERSION_V220, PARAMETER_COMPARATOR);
      /**
       * These three ids drive the power-code mapping; validateModelTable writes them through the
       * phantom's firmware, and isHorsepowerRated reads 137.
       */
      private static final int HIGH_VOLTAGE_PARAM_ID =   135;
      private static final int SPEED_PARAM_ID =          137;
      private static final int POWER_CODE_PARAM_ID =     182;

      /**
       * Maps the power code of a v2.20 drive to a model.
       */
      private static Device.Model identifyModelFromPower(Device device) throws Exception {
         // The power code is cast to int and must match a case exactly; anything else yields
         // UNKNOWN. Each branch may read parameters 135 and 137 again, one device read per test.
         int powerCode = (int)device.readValue(POWER_CODE_PARAM_ID, Parameter.TRANSFER_DOUBLE);

         // Trace: code 750 with parameter 137 at 60 (above 55) and parameter 135 at 400 (above
         // 250) returns model 25; with 137 at 50 and 135 at 230, the same code returns model 22.
         switch(powerCode){
            case 37:
               return modelById(0);
            case 50:
               return modelById(1);
            case 75:
               if(hasHighVoltageInput(device)) return modelById(8);
               return modelById(2);
            case 100:
               if(hasHighVoltageInput(device)) return modelById(9);
               return modelById(3);
            case 150:
               if(hasHighVoltageInput(device)) return modelById(10);
               return modelById(4);
            case 200:
               if(hasHighVoltageInput(device)) return modelById(11);
               return modelById(5);
            case 220:
               if(hasHighVoltageInput(device)) return modelById(12);
               return modelById(6);
            // Without the speed variant, code 300 returns model 16 whatever the voltage test would
            // say.
            case 300:
               if(hasHighSpeedVariant(device)){
                  if(hasHighVoltageInput(device)) return modelById(13);
                  return modelById(7);
               }else{
                  return modelById(16);
               }
            // Here the speed test is checked first, and a high-speed reading returns 17 without
            // checking voltage.
            case 400:
               if(hasHighSpeedVariant(device)){
                  return modelById(17);
               }else{
                  if(hasHighVoltageInput(device)) return modelById(14);
                  return modelById(18);
               }
            case 500:
               if(hasHighVoltageInput(device)) return modelById(15);
               return modelById(19);
            case 550:
               if(hasHighVoltageInput(device)) return modelById(24);
               return modelById(20);
            case 750:
               if(hasHighSpeedVariant(device)){
                  if(hasHighVoltageInput(device)) return modelById(25);
                  return modelById(21);
               }else{
                  if(hasHighVoltageInput(device)) return modelById(26);
                  return modelById(22);
               }
            case 1000:
               if(hasHighVoltageInput(device)) return modelById(27);
               return modelById(33);
            case 1100:
               if(hasHighVoltageInput(device)) return modelById(28);
               return modelById(34);
            case 1500:
               if(hasHighSpeedVariant(device)){
                  if(hasHighVoltageInput(device)) return modelById(29);
                  return modelById(35);
               }else{
                  if(hasHighVoltageInput(device)) return modelById(30);
                  return modelById(36);
               }
            case 1850:
               if(hasHighVoltageInput(device)) return modelById(40);
               return modelById(38);
            case 2000:
               if(hasHighVoltageInput(device)) return modelById(31);
               return modelById(37);
            case 2200:
               if(hasHighVoltageInput(device)) return modelById(42);
               return modelById(48);
            case 2500:
               if(hasHighVoltageInput(device)) return modelById(41);
               return modelById(39);
            case 3000:
               if(hasHighSpeedVariant(device)){
                  if(hasHighVoltageInput(device)) return modelById(43);
                  return modelById(49);
               }else{
                  if(hasHighVoltageInput(device)) return modelById(44);
                  return modelById(50);
               }
            case 3700:
               if(hasHighVoltageInput(device)) return modelById(46);
               return modelById(52);
            case 4000:
               if(hasHighVoltageInput(device)) return modelById(45);
               return modelById(51);
            case 4500:
               if(hasHighVoltageInput(device)) return modelById(56);
               return modelById(54);
            case 5000:
               if(hasHighVoltageInput(device)) return modelById(47);
               return modelById(53);
            case 5500:
               if(hasHighVoltageInput(device)) return modelById(58);
               return modelById(64);
            case 6000:
               if(hasHighVoltageInput(device)) return modelById(57);
               return modelById(55);
            case 7500:
               if(hasHighSpeedVariant(device)){
                  if(hasHighVoltageInput(device)) return modelById(59);
                  return modelById(65);
               }else{
                  if(hasHighVoltageInput(device)) return modelById(60);
                  return modelById(66);
               }
            case 9000:
               if(hasHighVoltageInput(device)) return modelById(62);
               return modelById(68);
            case 10000:
               if(hasHighVoltageInput(device)) return modelById(61);
               return modelById(67);
            // Codes 11000 to 13200 and 20000 to 25000 map to one model each, without threshold
            // tests; 12000 and the low-voltage branch of 15000 both give model 69.
            case 11000:
               return modelById(70);
            case 12000:
               return modelById(69);
            case 13200:
               return modelById(72);
            case 15000:
               if(hasHighVoltageInput(device)) return modelById(63);
               return modelById(69);
            case 16000:
               if(hasHighSpeedVariant(device)){
                  return modelById(71);
               }else{
                  return modelById(74);
               }
            case 20000:
               return modelById(73);
            case 25000:
               return modelById(75);
            default:
               return Device.Model.UNKNOWN;
         }
      }



      /**
       * Linear search by id; because each id equals its index, this returns ALL_MODELS[id] for 0
       * to 109 and UNKNOWN for any other number.
       */
      private static Device.Model modelById(int id){
         for(int i = 0; i < ALL_MODELS.length; ++i){
            if(ALL_MODELS[i].getId() == id){
               return ALL_MODELS[i];
            }
         }
         return Device.Model.UNKNOWN;
      }


      /**
       * Checks the model mapping against a tab delimited file of 5 columns:
       * high voltage value, speed value, power code, model name, model id.
       */
      public static void validateModelTable(File tableFile){
         try{

            // phantom device used to evaluate the table
            Device device = createPhantom(new DeviceAddress.AddressKey(InetAddress.getByName(Toolbox.prefs.get("phantom-test-address", "192.168.1.111"))), ALL_MODELS[0], VERSION_V300, Firmware.getLatestVersion());
            // The cast assumes the phantom's firmware is a ModelFirmware; otherwise a
            // ClassCastException ends validation in the outer catch.
            ModelFirmware fw = (ModelFirmware)device.getFirmware();
            // A single row can add two failures, one for a wrong id and one for a wrong name.
            int failures = 0;

            BufferedReader rdr = null;
            try{

               rdr = new BufferedReader(new FileReader(tableFile));
               StringTokenizer tok;
               String nextLine = null;

               // high voltage value, speed value, power code, model name, model id
               double hf, cf, pc;
               String model;
               int modelId;

               while((nextLine = rdr.readLine()) != null){

                  // A blank line yields no tokens and is skipped. A line with fewer than five
                  // fields throws NoSuchElementException, and a bad number throws
                  // NumberFormatException; either ends the whole run in the outer catch without
                  // the summary.
                  tok = new StringTokenizer(nextLine, "\t");

                  // A line holding ten fields is read as two rows, since tokens are consumed five
                  // at a time.
                  while(tok.hasMoreTokens()){
                     hf = Double.parseDouble(tok.nextToken());
                     cf = Double.parseDouble(tok.nextToken());
                     pc = Double.parseDouble(tok.nextToken());
                     model = tok.nextToken();
                     modelId = Integer.parseInt(tok.nextToken());

                     // set the params and test
                     fw.setParameter(HIGH_VOLTAGE_PARAM_ID, hf);
                     fw.setParameter(SPEED_PARAM_ID, cf);
                     fw.setParameter(POWER_CODE_PARAM_ID, pc);
                     Device.Model computedModel = DeviceODPv220.identifyModelFromPower(device);


                     // validate
                     if(computedModel.getId() != modelId){
                        failures++;
                        System.out.println(model + ": " + computedModel.getId() + " should be " + modelId);
                     }
                     if(!computedModel.getName().equals(model)){
                        failures++;
                        System.out.println(model + ": '" + computedModel.getName() + "' but should be '" + model + "'");
                     }
                  }
               }


            }finally{
               // The reader is closed even when parsing throws, before the outer catch prints the
               // stack trace.
               if(rdr != null) rdr.close();
            }



            System.out.println("ODP models validated with " + failures + " errors");

         }catch(Exception ex){
            ex.printStackTrace();
         }
      }



      private static boolean hasHighVoltageInput(Device device) throws Exception {
         int test = (int)device.readValue(HIGH_VOLTAGE_PARAM_ID, Parameter.TRANSFER_DOUBLE);
         // The reading is truncated to int first, so 250.9 becomes 250 and does not count as high
         // voltage.
         return test > 250;
      }



      private static boolean hasHighSpeedVariant(Device device) throws Exception {
         int test = (int)device.readValue(SPEED_PARAM_ID, Parameter.TRANSFER_DOUBLE);
         // Same truncation: only readings of 56 or more after the cast count.
         return test > 55;
      }


      private DeviceODPv220(DeviceAddress address, int slot, Device.Model model) throws Exception {
         super(address, model, VERSION_V220);
         setParameterIndex(PARAMETERS_V220);
         setFirmware(Firmware.createFirmware(this, slot, model));
         initialize();
      }


      public String getModelNotes(){
         return Toolbox.getString("ODP_MODEL_NOTES");
      }

      public boolean isHorsepowerRated(){
         // Unlike the base version, this decides horsepower from parameter 137 rather than the
         // unit nibble, for example 60 means horsepower; it expects that parameter to be present
         // in the v2.20 index.
         int speed = (int)getParameter(DeviceODPv220.SPEED_PARAM_ID).getDoubleValue();
         return speed > 55;
      }

   }





   /**
    * Class representing a phantom type7
    */
   public static class DeviceODPPhantom extends DeviceODP
   {
      public DeviceODPPhantom(DeviceAddress address, Device.Model model, Device.SoftwareVersion softwareVersion, int firmwareVersion) throws Exception {
         super(address, model, softwareVersion);
         // v2.22 uses its own file, 2.21 and 2.20 use the v2.21 file, and every other version,
         // including unknown ones, uses the v3.00 file.
         String odpPath = PATH_TYPE07_V300;
         if(softwareVersion.number == 222){
            odpPath = PATH_TYPE07_V222;
         }else if(softwareVersion.number == 221 || softwareVersion.number == 220){
            odpPath = PATH_TYPE07_V221;
         }
         // Unlike the versioned subclasses, each phantom loads its parameter index afresh instead
         // of sharing a static one.
         setParameterIndex(FileUtilities.loadParameters(odpPath, softwareVersion, PARAMETER_COMPARATOR));
         // openFirmware is used rather than createFirmware, with the caller's firmware number in
         // place of a slot read from a device.
         setFirmware(Firmware.openFirmware(this, firmwareVersion, model));
         initialize();
      }

      protected DItem getPicture(){
         if(phantomGraphicsCache == null){
            try{
               // The phantom image is chosen by frame, and the superclass fallback is cached per
               // instance, so a failed load is not retried.
               phantomGraphicsCache = new DImage(0,0,1,Toolbox.getImage(PHANTOM_JPG_PATHS[getGraphicIndex()]));
            }catch(Exception ex){
               phantomGraphicsCache = super.getPicture();
            }
         }
         return phantomGraphicsCache;
      }
   }







   // parameter ordering
   private static final Comparator PARAMETER_COMPARATOR = Parameter.DISPLAY_ORDER;


   private static final String DVG_PATH = "type07/odp.dvg";
   /**
    * Indexed by getGraphicIndex, which is frame minus 1, so the six entries cover frames 1 to 6;
    * frames 5 and 6 share the same image.
    */
   private static final String[] JPG_PATHS = {
      "type07/odp-1.jpg",
      "type07/odp-2.jpg",
      "type07/odp-3.jpg",
      "type07/odp-4.jpg",
      "type07/odp-5.jpg",
      "type07/odp-5.jpg"
   };
   private static final String[] GIF_PATHS = {
      "type07/odp-1.gif",
      "type07/odp-2.gif",
      "type07/odp-3.gif",
      "type07/odp-4.gif",
      "type07/odp-5.gif",
      "type07/odp-5.gif"
   };
   private static final String[] PHANTOM_JPG_PATHS = {
      "type07/odp-1-phantom.jpg",
      "type07/odp-2-phantom.jpg",
      "type07/odp-3-phantom.jpg",
      "type07/odp-4-phantom.jpg",
      "type07/odp-5-phantom.jpg",
      "type07/odp-5-phantom.jpg"
   };
   /**
    * Used only by DeviceODPUnknown and DeviceODPUnresolved.
    */
   private static final String UNKNOWN_JPG_PATH = "type07/odp-unknown.jpg";
   /**
    * getDefaultGraphicsUrl picks the V3 file for software versions 300 and above, and this one
    * otherwise.
    */
   private static final String DEFAULT_GRAPHICS_PATH = "type07/default-graphics.dw-system";
   private static final String DEFAULT_GRAPHICS_V3_PATH = "type07/default-graphicsV3.dw-system";
   /**
    * Per-instance picture caches; unknownGraphicsCache below is static and shared by every unknown
    * or unresolved device.
    */
   protected DItem graphicsCache = null;
   protected DItem phantomGraphicsCache = null;
   private static DItem unknownGraphicsCache = null;


   protected Icon       icon = null;


   /**
    * Each row is {from parameter, to parameter} for a fixed internal connection; v2.20 to v2.22
    * have three, and all other versions have these plus two more.
    */
   private static final int[][]    CONNECTIONS_V22X = new int[][]{
      {1024, 1025},
      {1026, 1027},
      {1028, 1029},
   };

   private static final int[][]    CONNECTIONS_OTHER = new int[][]{
      {1024, 1025},
      {1026, 1027},
      {1028, 1029},
      {1030, 1031},
      {1032, 1033},
   };








   /**
    * Null for DeviceODPUnknown and Device.Model.UNKNOWN for an unresolved device; getGraphicIndex
    * handles both by returning 0.
    */
   private Device.Model             model;
   private Device.SoftwareVersion   softwareVersion;

   /**
    * Subclasses should finish construction with initialize()
    */
   private DeviceODP(DeviceAddress address, Device.Model model, Device.SoftwareVersion softwareVersion) throws Exception {
      // Only stores model and version; subclasses must set the parameter index and firmware before
      // they call initialize().
      super(address, Device.Type.ODP);
      this.model = model;
      this.softwareVersion = softwareVersion;
   }


   public Device.Model getModel(){ return model; }
   public Device.SoftwareVersion getSoftwareVersion(){ return softwareVersion; }


   public int getMaxLoad(){ return 32; }

   public int getMinLoad(){ return 32; }

   public double getRateUnit(){ return 8; }

   public int[] getOptionalParamIds(){ return OPTIONAL_PARAM_IDS; }
   protected int[] getRequiredParamIds(){ return REQUIRED_PARAM_IDS; }
   /**
    * Parameter 6 serves as the voltage parameter, the format probe in isNewFormat and the reset
    * parameter in isResetParameter.
    */
   protected Parameter getVoltageParameter(){ return getParameter(PROBE_PARAM_ID); }


   /**
    * Reads the version text stored under Integer key 15 and scales it by 100 with truncation, so
    * "3.1" gives 310. A missing entry gives 220, and unparsable text throws NumberFormatException
    * to the caller.
    */
   protected int parseSoftwareVersion(HashMap paramValues) throws Exception {
      String verTxt = (String)paramValues.get(new Integer(SOFTWARE_VERSION_PARAM_ID));
      int softwareVersion = 220;
      if(verTxt != null){
         softwareVersion = (int)(Double.parseDouble(verTxt)*100);
      }
      return softwareVersion;
   }


   /**
    * Returns the id that a value stored under param in softwareVersion should use on targetSwV,
    * with 0 meaning the value is dropped. For example, v2.21 id 134 moving to v3.10 becomes 225.
    */
   protected int translateParamValue(int softwareVersion, int targetSwV, int param){

      // The version parameter itself is never carried across, in any direction.
      if(param == SOFTWARE_VERSION_PARAM_ID) return 0;

      // Pairs not handled below, such as a v2.20 source or a target in the same version group,
      // fall through and keep the id unchanged.
      switch(softwareVersion){
         case 221:
            switch(targetSwV){
               case 222:
                  return mapV221ToV222(param);
               case 300:
               case 301:
               case 310:
                  return mapV221ToV300(param);
            }
            break;
         case 222:
            switch(targetSwV){
               case 221:
                  return mapV222ToV221(param);
               case 300:
               case 301:
               case 310:
                  return mapV222ToV300(param);
            }
            break;
         case 300:
         case 301:
         case 310:
            switch(targetSwV){
               case 221:
                  return mapV300ToV221(param);
               case 222:
                  return mapV300ToV222(param);
            }
      }
      // ids without a mapping stay the same
      return param;
   }

   // maps a v2.21 parameter id to v2.22, 0 where there is none
   private int mapV221ToV222(int param){
      // Inverse of mapV222ToV221 for the ids it moves: 134 to 190, 227 to 192 and 230 to 191 each
      // return to the original id there.
      switch(param){
         case 134:
            return 190;
         case 190:
            return 0;
         case 191:
            return 0;
         case 192:
            return 0;

         case 225:
            return 225;
         case 226:
            return 226;
         case 227:
            return 192;
         case 230:
            return 191;
         default:
            return param;
      }
   }
   // maps a v2.21 parameter id to v3.xx, 0 where there is none
   private int mapV221ToV300(int param){
      // Inverse of mapV300ToV221: 134, 227 and 230 go to 225, 227 and 226, and come back the same
      // way, so a 2.21 to 3.xx to 2.21 round trip keeps them.
      switch(param){
         case 134:
            return 225;
         case 190:
            return 0;
         case 191:
            return 0;
         case 192:
            return 0;

         case 225:
            return 0;
         case 226:
            return 0;
         case 227:
            return 227;
         case 230:
            return 226;
         default:
            return param;
      }
   }
   // maps a v2.22 parameter id to v2.21, 0 where there is none
   private int mapV222ToV221(int param){
      switch(param){
         case 134:
            return 0;
         case 190:
            return 134;
         case 191:
            return 230;
         case 192:
            return 227;

         case 225:
            return 225;
         case 226:
            return 226;
         case 227:
            return 0;
         case 230:
            return 0;
         default:
            return param;
      }
   }
   // maps a v2.22 parameter id to v3.xx, 0 where there is none
   private int mapV222ToV300(int param){
      // Inverse of mapV300ToV222 for 190 to 192, which shift to 225 to 227; 134 keeps its id in
      // both directions.
      switch(param){
         case 134:
            return 134;
         case 190:
            return 225;
         case 191:
            return 226;
         case 192:
            return 227;

         case 225:
            return 0;
         case 226:
            return 0;
         case 227:
            return 0;
         case 230:
            return 0;
         default:
            return param;
      }
   }
   // maps a v3.xx parameter id to v2.21, 0 where there is none
   private int mapV300ToV221(int param){
      switch(param){
         case 134:
            return 0;
         case 190:
            return 0;
         case 191:
            return 0;
         case 192:
            return 0;

         case 225:
            return 134;
         case 226:
            return 230;
         case 227:
            return 227;
         case 230:
            return 0;
         default:
            return param;
      }
   }
   // maps a v3.xx parameter id to v2.22, 0 where there is none
   private int mapV300ToV222(int param){
      switch(param){
         case 134:
            return 134;
         case 190:
            return 0;
         case 191:
            return 0;
         case 192:
            return 0;

         case 225:
            return 190;
         case 226:
            return 191;
         case 227:
            return 192;
         case 230:
            return 0;
         default:
            return param;
      }
   }






   public String getDvgPath(){ return DVG_PATH; }


   /**
    * Caches the frame-specific image per instance. A load failure returns the superclass picture
    * without caching it, so the next call tries the image again.
    */
   protected DItem getPicture(){
      if(graphicsCache == null){
         try{
            graphicsCache = new DImage(0,0,1,Toolbox.getImage(JPG_PATHS[getGraphicIndex()]));
         }catch(Exception ex){
            return super.getPicture();
         }
      }
      return graphicsCache;
   }


   /**
    * Looks the model up by id rather than using it directly, so any model object whose id is in
    * the table picks that table entry's frame. A null model, or an id not in the table, gives
    * index 0.
    */
   protected int getGraphicIndex(){
      if(model != null){
         for(int i = 0; i < ALL_MODELS.length; ++i){
            if(ALL_MODELS[i].getId() == model.getId()){
               // Frames run from 1 to 6 in the table, giving indices 0 to 5, which match the six
               // entries of each image array.
               return ALL_MODELS[i].frame - 1;
            }
         }
      }
      return 0;
   }


   public Icon getIcon(){
      // Loaded once per instance; a changed model after the first call does not change the icon.
      if(icon == null){
         icon = Toolbox.getIcon(GIF_PATHS[getGraphicIndex()]);
      }
      return icon;
   }


   public boolean supportsFirmwareUpdate(){ return isFirmwareUpdatable(); }
   public URL getDefaultGraphicsUrl() throws Exception {
      // Versions 300, 301 and 310 get the V3 graphics, while 220 to 222 and unknown versions get
      // the default file.
      if(getSoftwareVersion().number >= 300){
         return Toolbox.getGraphicsUrl(DEFAULT_GRAPHICS_V3_PATH);
      }else{
         return Toolbox.getGraphicsUrl(DEFAULT_GRAPHICS_PATH);
      }
   }


   protected boolean isResetParameter(int paramId){ return paramId == PROBE_PARAM_ID; }


   /**
    * Codes 1 to 8 and 0x40 to 0x49 have their own localised strings. Any other code gets the
    * unknown-error text followed by the number, for example the text then "9" for code 9.
    */
   public String getErrorMessage(int errorCode){
      switch(errorCode){
         case 1:
            return Toolbox.getString("MBUS_ERRCODE_01");
         case 2:
            return Toolbox.getString("MBUS_ERRCODE_02");
         case 3:
            return Toolbox.getString("MBUS_ERRCODE_03");
         case 4:
            return Toolbox.getString("MBUS_ERRCODE_04");
         case 5:
            return Toolbox.getString("MBUS_ERRCODE_05");
         case 6:
            return Toolbox.getString("MBUS_ERRCODE_06");
         case 7:
            return Toolbox.getString("MBUS_ERRCODE_07");
         case 8:
            return Toolbox.getString("MBUS_ERRCODE_08");

         case 0x40:
            return Toolbox.getString("TYPE07_ERRCODE_0x40");
         case 0x41:
            return Toolbox.getString("TYPE07_ERRCODE_0x41");
         case 0x42:
            return Toolbox.getString("TYPE07_ERRCODE_0x42");
         case 0x43:
            return Toolbox.getString("TYPE07_ERRCODE_0x43");
         case 0x44:
            return Toolbox.getString("TYPE07_ERRCODE_0x44");
         case 0x45:
            return Toolbox.getString("TYPE07_ERRCODE_0x45");
         case 0x46:
            return Toolbox.getString("TYPE07_ERRCODE_0x46");
         case 0x47:
            return Toolbox.getString("TYPE07_ERRCODE_0x47");
         case 0x48:
            return Toolbox.getString("TYPE07_ERRCODE_0x48");
         case 0x49:
            return Toolbox.getString("TYPE07_ERRCODE_0x49");

         default:
            return Toolbox.getString("ERRCODE_UNKNOWN") + errorCode;
      }
   }


   /**
    * v2.20 to v2.22 use the three-row table; every other version number, including unknown ones,
    * uses the five-row table.
    */
   private int[][] getConnectionTable(){
      switch(getSoftwareVersion().number){
         case 220:
         case 221:
         case 222:
            return CONNECTIONS_V22X;
         default:
            return CONNECTIONS_OTHER;
      }

   }
   /**
    * Appends one fixed connection per table row to the caller's list, resolving both ends through
    * getParameter.
    */
   public void addInternalConnections(List connections){
      int[][] connectionTable = getConnectionTable();
      for(int i = 0; i < connectionTable.length; ++i){
         connections.add(new Connection.FixedConnection( getParameter(connectionTable[i][0]), getParameter(connectionTable[i][1]) ));
      }
   }

   /**
    * Adds a fixed connection for each row whose second column equals paramId to the list that the
    * superclass returned, instead of building a new list.
    */
   public List getConnectionsTo(int paramId){
      int[][] connectionTable = getConnectionTable();
      List result = super.getConnectionsTo(paramId);
      for(int i = 0; i < connectionTable.length; ++i){
         if(paramId == connectionTable[i][1]){
            result.add( new Connection.FixedConnection( getParameter(connectionTable[i][0]), getParameter(connectionTable[i][1]) ));
         }
      }
      return result;
   }

   /**
    * Same pattern as getConnectionsTo, but it matches the first column, so each fixed connection
    * is reported from its source end.
    */
   public List getConnectionsFrom(int paramId){
      int[][] connectionTable = getConnectionTable();
      List result = super.getConnectionsFrom(paramId);
      for(int i = 0; i < connectionTable.length; ++i){
         if(paramId == connectionTable[i][0]){
            // connection i starts at paramId
            result.add( new Connection.FixedConnection( getParameter(connectionTable[i][0]), getParameter(connectionTable[i][1]) ));
         }
      }
      return result;
   }


   /**
    * Always true.
    */
   public boolean supportsReading(){ return true; }


   /**
    * Built lazily by getFunctionBlocks and kept for the life of the device.
    */
   private DeviceFunctionBlock[] parameterDescriptions = null;
   public DeviceFunctionBlock[] getFunctionBlocks(){
      if(parameterDescriptions == null){
         try{
            String paramTxtFile;
            // Uses the same version rule as DeviceODPPhantom, but with the fb files: 222 gets its
            // own file, 220 and 221 share one, and all others use the v3.00 file.
            paramTxtFile = PATH_TYPE07_V300_FALLBACK;
            if(softwareVersion.number == 222){
               paramTxtFile = PATH_TYPE07_V222_FALLBACK;
            }else if(softwareVersion.number == 221 || softwareVersion.number == 220){
               paramTxtFile = PATH_TYPE07_V221_FALLBACK;
            }
            DeviceFunctionBlock.DevInfo[] devInfo = FileUtilities.loadParameterRows(paramTxtFile, this);
            int len = devInfo.length;
            parameterDescriptions = new DeviceFunctionBlock[len];
            for(int i = 0; i < len; ++i){
               // Null rows from the loader leave null slots at the same positions, so callers must
               // expect null entries.
               if(devInfo[i] != null){
                  parameterDescriptions[i] = new DeviceFunctionBlock(this, devInfo[i]);
               }
            }
         }catch(Exception e){
            // On failure the exception is shown and the field stays null, so this call returns
            // null and the next call tries loading again.
            Toolbox.showException(e);
         }
      }
      return parameterDescriptions;
   }


}
