/*
 * Describes type 02 devices. Static tables turn raw model codes and software-version codes into
 * descriptors, and create() reads both from a Factory and builds the nested subclass for that
 * version. Each per-version subclass loads its parameter index from the shared data file once per
 * class, filtered by its version, then attaches firmware and calls initialize(). A device with an
 * unrecognized version gets no parameter index or firmware. A phantom device loads its index per
 * instance and opens firmware instead of creating it. Photos and icons are loaded lazily, cached,
 * and picked by getPhotoIndex() from the model id.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.FileUtilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.DMenuItem;

import java.awt.event.MouseEvent;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

/**
 * Class representing type 02 devices (e-series).
 * There is one nested subclass for each known software version.
 */

public abstract class DeviceE extends Device
{
  /**
   * create() compares the raw value of this parameter with SoftwareVersion ids such as 0x2c, not
   * with the displayed version text.
   */
  public static final int softwareVersionId = 40140;          // software version
   private static final int targetParamId   = 40885;          // calibration target
   /**
    * findModel() keeps only the low eight bits of this parameter's value before matching it
    * against the ids in models.
    */
   private static final int modelParamId    = 40613;          // device model
  /**
   * Returned as-is by getParameterIds(); the same five ids apply to every software version of this
   * type.
   */
  private static final int[] parameterIds   = {              // type-specific parameter ids
    40009,
    40002,
    40003,
    40004,
    40231
  };

  /**
   * findModel() searches this list in order and takes the first id match. The ids are not
   * contiguous, so a code such as 0x0e or 0x39 matches no entry and yields Model.NONE. The whole
   * list is also handed to the model-selection menu.
   */
  private static final Device.Model[] models = {
    new DeviceDefinition(0x01,  "ME-2.5 2.5A 400V"),
    new DeviceDefinition(0x02,  "ME-46 46A 400V"),
    new DeviceDefinition(0x05,  "UE-55D 55A 500V"),
    new DeviceDefinition(0x06,  "UE-68D 68A 500V"),
    new DeviceDefinition(0x07,  "UE-80D 80A 500V"),
    new DeviceDefinition(0x08,  "UE-110D 110A 500V"),
    new DeviceDefinition(0x09,  "UE-130D 130A 500V"),
    new DeviceDefinition(0x0a,  "UE-190D 190A 500V"),
    new DeviceDefinition(0x0b,  "UE-240D 240A 500V"),
    new DeviceDefinition(0x0c,  "UE-290D 290A 500V"),
    new DeviceDefinition(0x0d,  "UE-430 430A 400V (ID)"),
    new DeviceDefinition(0x0f,  "UE-520D 520A 500V"),
    new DeviceDefinition(0x10,  "UE-600D 600A 500V"),
    new DeviceDefinition(0x11,  "ME-2.5D 2.5A 500V"),
    new DeviceDefinition(0x12,  "ME-6D 6A 500V"),
    new DeviceDefinition(0x13,  "ME-9D 9A 500V"),
    new DeviceDefinition(0x14,  "ME-11D 11A 500V"),
    new DeviceDefinition(0x15,  "ME-16D 16A 500V"),
    new DeviceDefinition(0x16,  "ME-21D 21A 500V"),
    new DeviceDefinition(0x17,  "ME-30D 30A 500V"),
    new DeviceDefinition(0x18,  "ME-35D 35A 500V"),
    new DeviceDefinition(0x19,  "ME-41D 41A 500V"),
    new DeviceDefinition(0x1a,  "UE-325D 325A 500V"),
    new DeviceDefinition(0x1b,  "UE-160D 160A 500V"),
    new DeviceDefinition(0x1c,  "UE-420D 420A 500V"),
    new DeviceDefinition(0x1d,  "UE-475 475A 400V (DP)"),
    new DeviceDefinition(0x1e,  "UE-530 530A 400V (ID)"),
    new DeviceDefinition(0x1f,  "UE-580 580A 400V (DP)"),
    new DeviceDefinition(0x20,  "UE-170 170A 400V"),
    new DeviceDefinition(0x21,  "ME-6.5 6.5A 400V"),
    new DeviceDefinition(0x22,  "ME-31 31A 400V"),
    new DeviceDefinition(0x23,  "UE-60 60A 400V"),
    new DeviceDefinition(0x24,  "UE-115 115A 400V"),
    new DeviceDefinition(0x25,  "UE-305 305A 400V"),
    new DeviceDefinition(0x26,  "UE-480 480A 400V"),
    new DeviceDefinition(0x27,  "UE-660 660A 400V"),
    new DeviceDefinition(0x28,  "UE-575 575A 400V"),
    new DeviceDefinition(0x29,  "UE-420 420A 400V"),
    new DeviceDefinition(0x2a,  "ME-28 28A 400V"),
    new DeviceDefinition(0x2b,  "UE-590 590A 400V (ID)"),
    new DeviceDefinition(0x2c,  "UE-640 640A 400V (DP)"),
    new DeviceDefinition(0x2d,  "UE-730 730A 400V (ID)"),
    new DeviceDefinition(0x2e,  "UE-800 800A 400V (DP)"),
    new DeviceDefinition(0x2f,  "UE-830 830A 400V (ID)"),
    new DeviceDefinition(0x30,  "UE-910 910A 400V (DP)"),
    new DeviceDefinition(0x31,  "UE-1000 1000A 400V (ID)"),
    new DeviceDefinition(0x32,  "UE-1090 1090A 400V (DP)"),
    new DeviceDefinition(0x33,  "UE-1140 1140A 400V (ID)"),
    new DeviceDefinition(0x34,  "UE-1250 1250A 400V (DP)"),
    new DeviceDefinition(0x35,  "UE-430D 430A 500V (ID)"),
    new DeviceDefinition(0x36,  "UE-480D 480A 500V (DP)"),
    new DeviceDefinition(0x37,  "UE-530D 530A 500V (ID)"),
    new DeviceDefinition(0x38,  "UE-580D 580A 500V (DP)"),
    new DeviceDefinition(0x3b,  "UE-760D 760A 500V (ID)"),
    new DeviceDefinition(0x3c,  "UE-840D 840A 500V (DP)"),
    new DeviceDefinition(0x3d,  "UE-930D 930A 500V (ID)"),
    new DeviceDefinition(0x3e,  "UE-1025D 1025A 500V (DP)"),
    new DeviceDefinition(0x3f,  "UE-1070D 1070A 500V (ID)"),
    new DeviceDefinition(0x40,  "ME-18 18A 400V"),
    new DeviceDefinition(0x41,  "ME-10.5 10.5A 400V"),
    new DeviceDefinition(0x42,  "ME-38 38A 400V"),
    new DeviceDefinition(0x43,  "UE-75 75A 400V"),
    new DeviceDefinition(0x44,  "UE-140 140A 400V"),
    new DeviceDefinition(0x45,  "UE-210 210A 400V"),
    new DeviceDefinition(0x46,  "UE-1180D 1180A 500V (DP)"),
    new DeviceDefinition(0x47,  "UE-1200D 1200A 500V (ID)"),
    new DeviceDefinition(0x48,  "UE-340 340A 400V"),
    new DeviceDefinition(0x49,  "UE-1300D 1300A 500V (DP)"),
    new DeviceDefinition(0x4a,  "UE-60D 60A 500V"),
    new DeviceDefinition(0x4b,  "UE-75D 75A 500V"),
    new DeviceDefinition(0x4c,  "UE-90D 90A 500V"),
    new DeviceDefinition(0x4d,  "UE-115D 115A 500V"),
    new DeviceDefinition(0x4e,  "UE-140D 140A 500V"),
    new DeviceDefinition(0x4f,  "UE-170D 170A 500V"),
    new DeviceDefinition(0x50,  "UE-205D 205A 500V"),
    new DeviceDefinition(0x51,  "UE-250D 250A 500V"),
    new DeviceDefinition(0x52,  "UE-305D 305A 500V"),
    new DeviceDefinition(0x53,  "UE-370D 370A 500V"),
    new DeviceDefinition(0x54,  "UE-440D 440A 500V"),
    new DeviceDefinition(0x55,  "UE-540D 540A 500V"),
    new DeviceDefinition(0x56,  "UE-620D 620A 500V"),
    new DeviceDefinition(0x57,  "UE-700D 700A 500V"),
    new DeviceDefinition(0x60,  "ME-16 16A 400V"),
    new DeviceDefinition(0x61,  "ME-12 12A 400V"),
    new DeviceDefinition(0x62,  "UE-250 250A 400V"),
    new DeviceDefinition(0x80,  "ME-22.5 22.5A 400V"),
    new DeviceDefinition(0x81,  "UE-90 90A 400V")
  };

   /**
    * Each id is ten times the displayed number, e.g. 0x28 is 40 for "4.0" and 0x2f is 47 for
    * "4.7"; 0x04 is 4 for "0.4".
    */
   private static final SoftwareVersion version04  = new SoftwareVersion(0x04, "0.4 (based on 4.4)");
   private static final SoftwareVersion version40  = new SoftwareVersion(0x28, "4.0");
   private static final SoftwareVersion version41  = new SoftwareVersion(0x29, "4.1");
   private static final SoftwareVersion version42  = new SoftwareVersion(0x2a, "4.2");
   private static final SoftwareVersion version43  = new SoftwareVersion(0x2b, "4.3");
   private static final SoftwareVersion version44  = new SoftwareVersion(0x2c, "4.4");
   private static final SoftwareVersion version47  = new SoftwareVersion(0x2f, "4.7");
  public static final SoftwareVersion defaultVersion = version47;          // fallback for unrecognized values
  /**
   * Version 0.4 is not in this list, so it is not among the versions offered for phantoms.
   */
  public static final SoftwareVersion[] phantomVersions = {version40,
                                                           version41,
                                                           version42,
                                                           version43,
                                                           version44,
                                                           version47};

  /**
   * The same path serves every per-version subclass and PhantomDevice; only the version passed
   * with it to loadParameters differs.
   */
  private static final String dataFilePath      = "com/evlalix/dw1/tools/data/type02.txt";
  /**
   * Passed to every loadParameters call so every parameter index is built with the same display
   * order.
   */
  private static final Comparator comparator = Parameter.DISPLAY_ORDER;

  /** View-only diagram of real device. */
  private static final String viewDvgPath       = "type02/view.dvg";
  private static final String viewDvgPathAlt    = "type02/view.dvg";

  /** Full engineer mode diagram of real device. */
  private static final String engineerDvgPath   = "type02/engineer.dvg";
  private static final String engineerDvgPathAlt = "type02/engineer.dvg";

  /**
   * The three path arrays are parallel and indexed by getPhotoIndex(), so a model gets a matching
   * photo, icon and phantom photo.
   */
  private static final String[] photoPaths      = {"type02/e-1.jpg", "type02/e-3.jpg", "type02/e-4.jpg", "type02/e-5.jpg"};
  private static final String[] iconPaths       = {"type02/e-1.gif", "type02/e-3.gif", "type02/e-4.gif", "type02/e-5.gif"};
  private static final String[] phantomPhotoPaths = {"type02/e-1-phantom.jpg", "type02/e-3-phantom.jpg", "type02/e-4-phantom.jpg", "type02/e-5-phantom.jpg"};
  private static final String   unknownPhotoPath = "type02/e-unknown.jpg";

         /**
          * Cached per instance on the first successful getPicture() call; stays null while loading
          * fails.
          */
         protected com.evlalix.dw1.tools.diagram.DItem photo     = null;
                   protected com.evlalix.dw1.tools.diagram.DItem phantomPhoto= null;
         /**
          * Static, so one image is shared by every UnknownVersionDevice.
          */
         private static com.evlalix.dw1.tools.diagram.DItem unknownPhoto = null;
                   /**
                    * Filled by getIcon() on first use.
                    */
                   protected Icon     icon      = null;

  /**
   * Null for UnknownVersionDevice, and Model.NONE when create() read a code that is not in models;
   * no code here reassigns it after construction.
   */
  private Device.Model           model;
  /**
   * SoftwareVersion.UNKNOWN for UnknownVersionDevice.
   */
  private Device.SoftwareVersion softwareVersion;

  /**
   * Provide a list of available models.
   */
  
  public static Model[] getModels() {
    return models;
  }

  /**
   * Provide a list of available software versions
   * for phantom aggregates.
   */
  
  public static SoftwareVersion[] getSoftwareVersionsForPhantoms(int modelId) {
    // The modelId argument is not consulted, so every model gets the same list.
    return phantomVersions;
  }

  /**
   * Find parameter ID for software version.
   */
   
  public static int getSoftwareVersionParameterId() {
    return softwareVersionId;
  }

  /**
   * Return the software version corresponding to the specified value,
   * or the default version if the value is not recognized.
   */
   
  public static SoftwareVersion getSoftwareVersionForValue(double version) {
    // The value is scaled by ten and truncated to an int. So 4.4 gives 44 and version44, and 0.4
    // gives 4 and version04. A value of 4.5 gives 45 and falls through to defaultVersion.
    switch ((int)( version * 10.0)) {
      case 4:   return version04;
      case 40:  return version40;
      case 41:  return version41;
      case 42:  return version42;
      case 43:  return version43;
      case 44:  return version44;
      case 47:  return version47;
      default:  return defaultVersion;
    }
  }

  /**
   * Create class to read hardware of particular build type and version.
   */

   
  public static DeviceE create(Factory factory) throws Exception
  {
    // The raw value is matched against the SoftwareVersion ids without the scaling used in
    // getSoftwareVersionForValue(), so 0x2c (44) selects Version44Device; any fractional part is
    // dropped by the int cast.
    int version = (int)factory.readValue(softwareVersionId, Parameter.TRANSFER_DOUBLE);
    // The model is read before the switch, so it is read even when the version turns out to be
    // unknown and the model is then not used.
    Model model = findModel(factory);
    
    switch (version) {
      // The per-version constructors are private, so only code in this file can build these
      // devices, and this switch is where live ones are made.
      case 0x04: return new Version04Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      case 0x28: return new Version40Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      case 0x29: return new Version41Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      case 0x2a: return new Version42Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      case 0x2b: return new Version43Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      case 0x2c: return new Version44Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      case 0x2f: return new Version47Device(factory.getAddress(), factory.getFirmwareVersion(), model);
      // An unrecognized version gets a bare device with no model, parameter index or firmware;
      // unlike getSoftwareVersionForValue(), there is no fallback to defaultVersion here.
      default:   return new UnknownVersionDevice(factory.getAddress(), factory.getFirmwareVersion());
    }
  }

  /**
   * Create a phantom device that is not bound to a live unit.
   */

   
  public static DeviceE createPhantom(DeviceAddress address, Model model, SoftwareVersion version, int family) throws Exception
  {
    // Nothing is read from a unit; the caller supplies the model and version, and this method
    // checks neither.
    return new PhantomDevice(address, model, version, family);
  }

  /**
   * Create and initialize components.
   */

   
  public DeviceE(DeviceAddress address, Model model, SoftwareVersion version) throws Exception {
    // Registers the device with the base class as Type.E before the model and version are stored.
    super(address, Type.E);
    this.model = model;
    this.softwareVersion = version;
  }

  /**
   * Get aggregate model.
   */
  
  public Model getModel() {
    return model;
  }

  /**
   * Get software version.
   */
  
  public SoftwareVersion getSoftwareVersion() {
    return softwareVersion;
  }

  /**
   * Identify specific model installed in the device unit.
   */

   
  private static Model findModel(Device device) throws Exception {
    // Returned when no entry matches, so this method never returns null.
    Model result = Model.NONE;
    // Masking keeps the low byte, so a raw value of 0x105 becomes 0x05 and matches "UE-55D 55A
    // 500V".
    int code = ((int)device.readValue(modelParamId, Parameter.TRANSFER_DOUBLE)) & 0xff;
    for (int i = 0; i < models.length; i++) {
      if (code == models[i].getId()) {
        result = models[i];
        break;
      }
    }
    return result;
  }

  /**
   * Get primary parameter.
   */
  
  protected Parameter getPrimaryParameter() {
    // Looks up a fixed parameter id in the index that the subclass constructor installed.
    return findParameter(40089);
  }

  /**
   * Define the number of device channels and groups.
   */

   
  public int getChannelCount() {
    // Fixed for every version of this type: 32 channels, split into 16 groups by getGroupCount().
    return 32;
  }

  
  public int getGroupCount() {
    return 16;
  }

  /**
   * Get calibration scale.
   */

   
  public double getRateUnit() {
    // The same calibration scale applies to every version and model of this type.
    return 4.0d;
  }

  /**
   * Get ids of the type-specific parameters.
   */

   
  public int[] getParameterIds() {
    return parameterIds;
  }

  /**
   * Make adjustment to calibration target.
   */

   
  public void setTarget(int newValue) throws Exception {
    // Writes the requested value to the calibration-target parameter using the double transfer
    // format.
    setValue(targetParamId, Parameter.TRANSFER_DOUBLE, newValue);
  }

  /**
   * Provide the .DVG file path that models this device specifically.
   */

   
  public String getDvgPath() {
    // Engineer access is checked first. Engineer or factory access gets the engineer diagram;
    // every other case, including no access at all, gets the view-only diagram.
    if (Capabilities.hasEngineerAccess()) {
      return engineerDvgPath;
    }
    else 
    if (Capabilities.hasFactoryAccess()) {
      return engineerDvgPath;
    }
    else
    if (Capabilities.hasViewAccess()) {
      return viewDvgPath;
    }
    else {
      return viewDvgPath;
    }
  }

  /**
   * Provide a digital image of the device.
   */
   
  protected com.evlalix.dw1.tools.diagram.DItem getPicture() {
    // On the first call, the photo chosen by getPhotoIndex() is loaded and cached. If loading
    // throws, the base picture is returned but not cached, so the load is tried again on the next
    // call.
    if (photo == null) {
      try {
        photo = new com.evlalix.dw1.tools.diagram.DImage(0.0, 0.0, 1.0d, Toolbox.getImage(photoPaths[getPhotoIndex()]));
      }
      catch (Exception noPhotoException) {
        return super.getPicture();
      }
    }
    return photo;
  }
  
  protected int getPhotoIndex() {
    // Reached by UnknownVersionDevice, whose model is null; it then gets index 0, the same as the
    // smallest models.
    if (model == null) {
      return 0;    // unknown model - show photo 1
    }
    // Indices 0, 1 and 2 select e-1, e-3 and e-4 in the path arrays. For example, 0x17 (ME-30D)
    // returns 1 and shows e-3.jpg.
    switch (model.getId()) {
      case 0x01:    // ME-2.5 2.5A 400V - 1
      case 0x11:    // ME-2.5D 2.5A 500V - 1
      case 0x12:    // ME-6D 6A 500V - 1
      case 0x13:    // ME-9D 9A 500V - 1
      case 0x14:    // ME-11D 11A 500V - 1
      case 0x21:    // ME-6.5 6.5A 400V - 1
      case 0x41:    // ME-10.5 10.5A 400V - 1
      case 0x61:    // ME-12 12A 400V - 1
        return 0;
      case 0x02:    // ME-46 46A 400V - 2
      case 0x17:    // ME-30D 30A 500V - 2
      case 0x18:    // ME-35D 35A 500V - 2
      case 0x19:    // ME-41D 41A 500V - 2
      case 0x22:    // ME-31 31A 400V - 2
      case 0x42:    // ME-38 38A 400V - 2
        return 1;
      case 0x05:    // UE-55D 55A 500V - 3
      case 0x06:    // UE-68D 68A 500V - 3
      case 0x07:    // UE-80D 80A 500V - 3
      case 0x08:    // UE-110D 110A 500V - 3
      case 0x09:    // UE-130D 130A 500V - 3
      case 0x23:    // UE-60 60A 400V - 3
      case 0x24:    // UE-115 115A 400V - 3
      case 0x43:    // UE-75 75A 400V - 3
      case 0x44:    // UE-140 140A 400V - 3
      case 0x4a:    // UE-60D 60A 500V - 3
      case 0x4b:    // UE-75D 75A 500V - 3
      case 0x4c:    // UE-90D 90A 500V - 3
      case 0x4d:    // UE-115D 115A 500V - 3
      case 0x4e:    // UE-140D 140A 500V - 3
      case 0x81:    // UE-90 90A 400V - 3
        return 2;
      // These models come after the index-2 group but still map to index 0, the same as the first
      // group.
      case 0x15:    // ME-16D 16A 500V - 1
      case 0x16:    // ME-21D 21A 500V - 1
      case 0x2a:    // ME-28 28A 400V - 1
      case 0x40:    // ME-18 18A 400V - 1
      case 0x60:    // ME-16 16A 400V - 1
      case 0x80:    // ME-22.5 22.5A 400V - 1
        return 0;
      // Every code not listed, such as 0x0d (UE-430) or 0x0a (UE-190D), gets index 2 and e-4.jpg.
      default:      // show third image
        return 2;
    }
  }

  /**
   * Provide icon of the device.
   */

   
  public Icon getIcon() {
    if (icon == null) {
      // Uses the same index as the photo so the icon matches the picture. A null result is not
      // cached, so the next call tries the load again.
      icon = Toolbox.getIcon(iconPaths[getPhotoIndex()]);
    }
    return icon;
  }

  /**
   * Populate menu with entries customized for device type.
   */

   
  protected void populateMenu(JPopupMenu menu, MouseEvent event)
  {
    // Without model-selection capability, the menu is left unchanged and no separator is added.
    if (Capabilities.hasModelSelection()) {
      DMenuItem.ModelMenuItem modelMenu = new DMenuItem.ModelMenuItem(this, getModels());
      menu.add(modelMenu);
      menu.addSeparator();
    }
  }

  /**
   * Find message corresponding to code.
   */

   
  public String getErrorMessage(int code) {
    // Only codes 1–3, 6, 7 and 10–17 have their own localized text.
    switch (code) {
      case 1:   return Toolbox.getString("TYPE02_ERRCODE_01");
      case 2:   return Toolbox.getString("TYPE02_ERRCODE_02");
      case 3:   return Toolbox.getString("TYPE02_ERRCODE_03");
      case 6:   return Toolbox.getString("TYPE02_ERRCODE_06");
      case 7:   return Toolbox.getString("TYPE02_ERRCODE_07");
      case 10:  return Toolbox.getString("TYPE02_ERRCODE_10");
      case 11:  return Toolbox.getString("TYPE02_ERRCODE_11");
      case 12:  return Toolbox.getString("TYPE02_ERRCODE_12");
      case 13:  return Toolbox.getString("TYPE02_ERRCODE_13");
      case 14:  return Toolbox.getString("TYPE02_ERRCODE_14");
      case 15:  return Toolbox.getString("TYPE02_ERRCODE_15");
      case 16:  return Toolbox.getString("TYPE02_ERRCODE_16");
      case 17:  return Toolbox.getString("TYPE02_ERRCODE_17");
      // Any other code, such as 0, 5 or a negative value, gets the generic unknown-code text
      // followed by the number itself.
      default:  return Toolbox.getString("ERRCODE_UNKNOWN") + code;
    }
  }

  /**
   * Relative to firmware4.7.
   */
  
  public static class Version47Device extends DeviceE
  {
    /**
     * Static, so the data file is read once for version 4.7, when the class is first initialized,
     * and every Version47Device shares the resulting index.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version47, comparator);

    /**
     * The base constructor stores the model and version. The shared index and the firmware created
     * for this family and model are then attached, and initialize() runs only after both are in
     * place.
     */
    private Version47Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version47);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Relative to firmware0.4.
   */
  
  public static class Version04Device extends DeviceE
  {
    /**
     * Follows the same pattern as Version47Device, with the index loaded once for version 0.4.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version04, comparator);

    private Version04Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version04);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Relative to firmware4.4.
   */
  
  public static class Version44Device extends DeviceE
  {
    /**
     * Loaded once for version 4.4 and shared by all instances of this class.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version44, comparator);

    private Version44Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version44);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Relative to firmware4.3.
   */
  
  public static class Version43Device extends DeviceE
  {
    /**
     * Loaded once for version 4.3 and shared by all instances of this class.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version43, comparator);

    private Version43Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version43);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Relative to firmware4.2.
   */
  
  public static class Version42Device extends DeviceE
  {
    /**
     * Loaded once for version 4.2 and shared by all instances of this class.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version42, comparator);

    private Version42Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version42);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Relative to firmware4.1.
   */
  
  public static class Version41Device extends DeviceE
  {
    /**
     * Loaded once for version 4.1 and shared by all instances of this class.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version41, comparator);

    private Version41Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version41);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Relative to firmware4.0.
   */
  
  public static class Version40Device extends DeviceE
  {
    /**
     * Loaded once for version 4.0 and shared by all instances of this class.
     */
    private static Parameter.ParameterIndex parameters =
      FileUtilities.loadParameters(dataFilePath, version40, comparator);

    private Version40Device(DeviceAddress address, int family, Model model) throws Exception
    {
      super(address, model, version40);
      setParameterIndex(parameters);
      setFirmware(Firmware.createFirmware(this, family, model));
      initialize();
    }
  }

  /**
   * Class representing a device with an unrecognized software version.
   */

  public static class UnknownVersionDevice extends DeviceE
  {
    private UnknownVersionDevice(DeviceAddress address, int family) throws Exception
    {
      // Passes no model and SoftwareVersion.UNKNOWN. Unlike the versioned subclasses, no parameter
      // index, firmware or initialize() call follows.
      super(address, null, SoftwareVersion.UNKNOWN);
    }

    /**
     * Reset requests are ignored for a device of unknown version.
     */
    public void onReset() {
      // do nothing
    }

    /**
     * A device of unknown version is always reported as not upgradable.
     */
    public boolean isUpgradable() {
      return false;
    }

    /**
     * Provide a generic image for a device of unknown version.
     */

     
    protected com.evlalix.dw1.tools.diagram.DItem getPicture() {
      // Unlike DeviceE.getPicture(), the base-class fallback is also stored when the generic image
      // fails to load, so later calls return that fallback without retrying.
      if (unknownPhoto == null) {
        try {
          unknownPhoto = new com.evlalix.dw1.tools.diagram.DImage(0.0, 0.0, 1.0d, Toolbox.getImage(unknownPhotoPath));
        }
        catch (Exception noPhotoException) {
          unknownPhoto = super.getPicture();
        }
      }
      return unknownPhoto;
    }
  }

  /**
   * Imaginary device representation not associated with live aggregate.
   */

  public static class PhantomDevice extends com.evlalix.dw1.tools.model.DeviceE
  {
    /**
     * The constructor is public, unlike the versioned subclasses, and createPhantom() calls it
     * directly.
     */
    public PhantomDevice(DeviceAddress address, Model model, SoftwareVersion version, int family) throws Exception
    {
      super(address, model, version);
      // A fresh index is loaded for each phantom, since the version arrives as a constructor
      // argument rather than being fixed per class.
      setParameterIndex(FileUtilities.loadParameters(dataFilePath, version, comparator));
      // Live devices call createFirmware here, while a phantom calls openFirmware with the same
      // family and model.
      setFirmware(Firmware.openFirmware(this, family, model));
      initialize();
    }

    protected com.evlalix.dw1.tools.diagram.DItem getPicture() {
      // Caches the same way as DeviceE.getPicture() but uses the phantom path array. A failed load
      // caches the base picture instead of retrying.
      if (phantomPhoto == null) {
        try {
          phantomPhoto = new com.evlalix.dw1.tools.diagram.DImage(0.0, 0.0, 1.0d, Toolbox.getImage(phantomPhotoPaths[getPhotoIndex()]));
        }
        catch (Exception noPhotoException) {
          phantomPhoto = super.getPicture();
        }
      }
      return phantomPhoto;
    }
  }
}
