/*
 * Represents one device type with an abstract base and three nested kinds. Standard is made by
 * create() from a Factory, Phantom is made by createPhantom() with a caller-supplied model, and
 * Unknown answers false to isCompatible() and ignores configuration. All kinds report one
 * placeholder software version and use a single fixed set of resource paths for the picture, icon,
 * diagram file and default graphics. Each instance caches its picture after the first load.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DImage;
import com.evlalix.dw1.tools.diagram.DItem;

import java.net.URL;

import javax.swing.Icon;

public abstract class DeviceM5m extends Device
{
    /**
     * Serves as the model for Standard and Unknown. This field and defaultSoftwareVersion both
     * call Toolbox.getString while the class initializes, so that lookup has to work at first use.
     */
    private static final Model unusedModel     = new DeviceDefinition(0x0000, Toolbox.getString("LABEL_UNUSED"));
    public static final SoftwareVersion defaultSoftwareVersion = new SoftwareVersion(0x0000, Toolbox.getString("LABEL_UNUSED"));
    /**
     * getSoftwareVersionsForPhantoms returns this very array each time, regardless of its
     * argument.
     */
    public static final SoftwareVersion[] defaultSoftwareVersions = new SoftwareVersion[] { defaultSoftwareVersion };

    private static final String dvgResourcePath = "type0B/dwM5m.dvg";
    private static final String jpgResourcePath = "type0B/dwM5m.jpg";
    private static final String gifResourcePath = "type0B/dwM5m.gif";

    private static final String phantomImagePath = "type0B/dwM5m-phantom.jpg";
    private static final String unknownImagePath = "type0B/dwM5m-unknown.jpg";

    private static final String defaultGraphicsPath = "type0B/default-graphics.dw-system";

    /**
     * Populated lazily by getPicture() and then reused unchanged.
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

    /**
     * Ignores its argument, so every value yields the default version.
     */
    public static SoftwareVersion getSoftwareVersionForValue(final double doubleValue)
    {
        return defaultSoftwareVersion;
    }

    public static DeviceM5m create(final Factory factory) throws Exception
    {
        // factory.getFirmwareVersion() supplies the value that Standard receives as deviceId.
        return new Standard(factory.getAddress(), factory.getFirmwareVersion());
    }

    /**
     * The SoftwareVersion argument is not forwarded. bitSet is passed as the Phantom constructor's
     * softwareVersion and so reaches Firmware.openFirmware.
     */
    public static DeviceM5m createPhantom(final DeviceAddress deviceAddress, final Model model, final SoftwareVersion softwareVersion, final int bitSet)
                                    throws Exception
    {
        return new Phantom(deviceAddress, model, bitSet);
    }

    /**
     * As a private constructor, it is reachable only from the nested Standard, Phantom and Unknown
     * classes. The model it stores is returned by getModel().
     */
    private DeviceM5m(final DeviceAddress deviceAddress, final Model phantomModel) throws Exception
    {
        super(deviceAddress, Type.M5M);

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
     * If the photo cannot be loaded or wrapped, the Device picture is cached instead. Should that
     * be null, the next call attempts the load again.
     */
    protected DItem getPicture()
    {
        if (this.cachedImage == null)
        {
            try
            {
                this.cachedImage = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(jpgResourcePath));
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
        return Toolbox.getIcon(gifResourcePath);
    }

    public boolean isSelectable()
    {
        return true;
    }

    public URL getDefaultGraphicsUrl() throws Exception
    {
        return Toolbox.getGraphicsUrl(defaultGraphicsPath);
    }

    public boolean isExtended()
    {
        return true;
    }

    public static class Standard extends DeviceM5m
    {
        private Standard(final DeviceAddress deviceAddress, final int deviceId) throws Exception
        {
            super(deviceAddress, unusedModel);

            // The index and firmware are set first, and initialize() runs only after both exist on
            // this instance.
            setParameterIndex(Parameter.ParameterIndex.INSTANCE);
            setFirmware(Firmware.createFirmware(this, deviceId, unusedModel));
            initialize();
        }
    }

    public static class Phantom extends DeviceM5m
    {
        private DItem phantomImage = null;

        /**
         * The firmware is opened for the caller's number and model, whereas Standard creates it
         * for the placeholder model.
         */
        public Phantom(final DeviceAddress deviceAddress, final Model model, final int softwareVersion) throws Exception
        {
            super(deviceAddress, model);

            setParameterIndex(Parameter.ParameterIndex.INSTANCE);
            setFirmware(Firmware.openFirmware(this, softwareVersion, model));
            initialize();
        }

        /**
         * A failure here falls back to DeviceM5m.getPicture(), which tries the regular photo and
         * then the Device picture, so a phantom may show the standard image.
         */
        protected DItem getPicture()
        {
            if (this.phantomImage == null)
            {
                try
                {
                    this.phantomImage = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(phantomImagePath));
                }
                catch (final Exception exc)
                {
                    this.phantomImage = super.getPicture();
                }
            }

            return this.phantomImage;
        }
    }

    public static class Unknown extends DeviceM5m
    {
        private DItem unknownImage = null;

        /**
         * Sets neither parameter index nor firmware and does not call initialize().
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
                    this.unknownImage = new DImage(0.0, 0.0, 1.0, Toolbox.getImage(unknownImagePath));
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
