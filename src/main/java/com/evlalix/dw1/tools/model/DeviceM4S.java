/*
 * Models one device type as an abstract base with three nested kinds. Standard is built by
 * create() from a Factory. Phantom is built by createPhantom() with a caller-chosen model. Unknown
 * reports itself incompatible and skips configuration. Every kind reports the same placeholder
 * software version. The model-parameter bit tested by isM4mVariant() switches the picture, icon,
 * default graphics and protocol name between two resource sets, and each instance loads its
 * picture once and then caches it.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;

import java.net.URL;

import javax.swing.Icon;

public abstract class DeviceM4S extends Device
{
    public static final int bitValue2  = 0x02;
    public static final int bitValue4  = 0x04;
    public static final int bitValue8  = 0x08;

    public static final int bitValue14 = 0x0E;

    public static final int bitValue16 = 0x10;
    public static final int bitValue32 = 0x20;

    /**
     * Id of the parameter whose value, truncated to int, carries the variant bit tested in
     * isM4mVariant().
     */
    private static final int modelParameterId = 0x1015;

    /**
     * Standard and Unknown both use this as their model. This field and defaultSoftwareVersion
     * call Toolbox.getString while the class initializes, so string lookup must already work when
     * the class is first touched.
     */
    private static final Model unusedModel     = new DeviceDefinition(0x0000, Toolbox.getString("LABEL_UNUSED"));
    public static final SoftwareVersion defaultSoftwareVersion = new SoftwareVersion(0x0000, Toolbox.getString("LABEL_UNUSED"));
    /**
     * getSoftwareVersionsForPhantoms hands out this same one-element array instance on every call,
     * whatever deviceId is.
     */
    public static final SoftwareVersion[] defaultSoftwareVersions = new SoftwareVersion[] { defaultSoftwareVersion };

    private static final String dvgResourcePath = "type06/dwM4S.dvg";
    private static final String jpgResourcePath = "type06/dwM4S.jpg";
    private static final String gifResourcePath = "type06/dwM4S.gif";

    private static final String phantomImagePath = "type06/dwM4S-phantom.jpg";
    private static final String unknownImagePath = "type06/dwM4S-unknown.jpg";

    private static final String m4mImagePath        = "type06/dwM4m.jpg";
    private static final String m4mIconPath         = "type06/dwM4m.gif";
    private static final String m4mPhantomImagePath = "type06/dwM4m-phantom.jpg";
    private static final String m4mUnknownImagePath = "type06/dwM4m-unknown.jpg";

    private static final String defaultGraphicsPath      = "type06/default-graphics.dw-system";
    private static final String m4mDefaultGraphicsPath   = "type06/default-graphics-m.dw-system";

    /**
     * Filled on the first getPicture() call and not replaced afterwards, even if the variant bit
     * later changes.
     */
    private DItem cachedImage = null;
    private Model model;

    public static SoftwareVersion[] getSoftwareVersionsForPhantoms(final int deviceId)
    {
        return defaultSoftwareVersions;
    }

    public static int getSoftwareVersionParameterId()
    {
        return -1;
    }

    public static SoftwareVersion getSoftwareVersionForValue(final double doubleValue)
    {
        return defaultSoftwareVersion;
    }

    /**
     * The factory's firmware version is what arrives as Standard's deviceId and is passed on to
     * Firmware.createFirmware.
     */
    public static DeviceM4S create(final Factory factory) throws Exception
    {
        return new Standard(factory.getAddress(), factory.getFirmwareVersion());
    }

    /**
     * The SoftwareVersion argument is not passed on. bitSet reaches the Phantom constructor's
     * softwareVersion parameter and from there Firmware.openFirmware.
     */
    public static DeviceM4S createPhantom(final DeviceAddress deviceAddress, final Model model, final SoftwareVersion softwareVersion, final int bitSet)
                                    throws Exception
    {
        return new Phantom(deviceAddress, model, bitSet);
    }

    /**
     * Being private, this constructor can be reached only from the nested Standard, Phantom and
     * Unknown classes. The model given here is what getModel() returns.
     */
    private DeviceM4S(final DeviceAddress deviceAddress, final Model phantomModel) throws Exception
    {
        super(deviceAddress, Type.DWM4_S);

        this.model = phantomModel;
    }

    public Model getModel()
    {
        return this.model;
    }

    public SoftwareVersion getSoftwareVersion()
    {
        return defaultSoftwareVersion;
    }

    protected Parameter getStatusParameter()
    {
        return getParameter(0x1000);
    }

    public double getRateUnit()
    {
        return 5.0;
    }

    public String getDvgPath()
    {
        return dvgResourcePath;
    }

    /**
     * If creating the image throws, the base Device picture is cached instead. If that fallback is
     * null, the field stays null and the next call tries again.
     */
    protected DItem getPicture()
    {
        if (this.cachedImage == null)
        {
            try
            {
                this.cachedImage = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(isM4mVariant() ? m4mImagePath : jpgResourcePath));
            }
            catch (final Exception exc)
            {
                this.cachedImage = super.getPicture();
            }
        }

        return this.cachedImage;
    }

    public Icon getIcon()
    {
        return Toolbox.getIcon(isM4mVariant() ? (m4mIconPath) : (gifResourcePath));
    }

    public boolean isSelectable()
    {
        return true;
    }

    public URL getDefaultGraphicsUrl() throws Exception
    {
        return Toolbox.getGraphicsUrl(isM4mVariant() ? m4mDefaultGraphicsPath : defaultGraphicsPath);
    }

    /**
     * Example: 1025.0 truncates to 0x0401, which has bit 0x0400 set, so this returns true. 1023.0
     * gives 0x03FF and returns false.
     */
    public boolean isM4mVariant()
    {
        // Bit 0x0400 of the model parameter selects the M4m variant.
        return ((int)getParameter(modelParameterId).getDoubleValue() & 0x0400) != 0;
    }

    public String getProtocolName()
    {
        if (isM4mVariant())
        {
            return "speedy485";
        }
        else
        {
            return "smarty";
        }
    }

    public static class Standard extends DeviceM4S
    {
        /**
         * initialize() runs last, once the parameter index and firmware are installed on this
         * instance.
         */
        private Standard(final DeviceAddress deviceAddress, final int deviceId) throws Exception
        {
            super(deviceAddress, unusedModel);

            setParameterIndex(Parameter.ParameterIndex.INSTANCE);
            setFirmware(Firmware.createFirmware(this, deviceId, unusedModel));
            initialize();
        }
    }

    public static class Phantom extends DeviceM4S
    {
        private DItem phantomImage = null;

        /**
         * Firmware comes from openFirmware with the given number and the caller's model, not the
         * placeholder model that Standard uses.
         */
        public Phantom(final DeviceAddress deviceAddress, final Model model, final int softwareVersion) throws Exception
        {
            super(deviceAddress, model);

            setParameterIndex(Parameter.ParameterIndex.INSTANCE);
            setFirmware(Firmware.openFirmware(this, softwareVersion, model));
            initialize();
        }

        /**
         * On failure this falls back to DeviceM4S.getPicture(), which tries the regular photo and
         * then the Device picture, so a phantom can end up showing the regular image.
         */
        protected DItem getPicture()
        {
            if (this.phantomImage == null)
            {
                try
                {
                    this.phantomImage = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(isM4mVariant() ? m4mPhantomImagePath : phantomImagePath));
                }
                catch (final Exception exc)
                {
                    this.phantomImage = super.getPicture();
                }
            }

            return this.phantomImage;
        }
    }

    public static class Unknown extends DeviceM4S
    {
        private DItem unknownImage = null;

        /**
         * Sets no parameter index or firmware and never calls initialize(), unlike Standard and
         * Phantom.
         */
        private Unknown(final DeviceAddress deviceAddress, final int deviceId) throws Exception
        {
            super(deviceAddress, unusedModel);
        }

        public void onConfigured()
        {
            // No configuration for this device.
        }

        public boolean isCompatible()
        {
            return false;
        }

        protected DItem getPicture()
        {
            if (this.unknownImage == null)
            {
                try
                {
                    this.unknownImage = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(isM4mVariant() ? m4mUnknownImagePath : unknownImagePath));
                }
                catch (final Exception exc)
                {
                    this.unknownImage = super.getPicture();
                }
            }

            return this.unknownImage;
        }
    }
}
