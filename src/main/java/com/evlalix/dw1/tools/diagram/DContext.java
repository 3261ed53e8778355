/*
 * Holds the device and optional function block a diagram is drawn for, filled in from a device, a
 * function block, a parameter or another context. setFunctionBlock takes the device from the block
 * when none is set yet. UrlContext adds a graphics URL to the same data.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.FunctionBlock;
import com.evlalix.dw1.tools.model.Parameter;

import java.net.URL;

public class DContext {

    private Device device = null;
    private FunctionBlock functionBlock = null;

    public DContext(Device device) {
        this.device = device;
    }

    public DContext(FunctionBlock fb) {
        this.functionBlock = fb;
        // fb must be non-null; the device is always taken from the block.
        this.device = fb.getDevice();
    }

    public DContext(Device device, FunctionBlock fb) {
        this.functionBlock = fb;
        this.device = device;
    }

    public DContext(Parameter p) {
        // Only a function-block parameter sets functionBlock; any other parameter sets just the
        // device.
        if (p.isFunctionBlockParameter()) {
            functionBlock = p.functionBlock;
            device = p.device;
        } else {
            device = p.device;
        }
    }

    public DContext() {
    }

    /**
     * A null context yields an empty one with neither device nor block.
     */
    public DContext(DContext context) {
        if (context != null) {
            this.device = context.device;
            this.functionBlock = context.functionBlock;
        }
    }

    public boolean hasDevice() { return this.device != null; }
    public Device getDevice() { return this.device; }
    public void setDevice(Device device) { this.device = device; }
    
    public boolean hasFunctionBlock() { return this.functionBlock != null; }
    public FunctionBlock getFunctionBlock() { return this.functionBlock; }
    /**
     * With no device yet, fb must be non-null and supplies the device; otherwise the assert only
     * checks, when assertions are enabled, that the block belongs to the current device.
     */
    public void setFunctionBlock(FunctionBlock fb) {
        if (this.device == null) {
            this.functionBlock = fb;
            this.device = functionBlock.getDevice();
        } else {
            assert this.device == fb.getDevice();
            this.functionBlock = fb;
        }
    }

    public String toString() {
        return "DContext[" + device + ", " + functionBlock + "]";
    }

    public static class UrlContext extends DContext {
        private URL url = null;
        public UrlContext(DContext context, URL url) {
            super(context);
            this.url = url;
        }
        public UrlContext(FunctionBlock fb, String resource) {
            super(fb);
            // If the resource cannot be resolved, the exception is logged and url stays null.
            try {
                this.url = Toolbox.getGraphicsUrl(resource);
            } catch (Exception exc) {
                Toolbox.logException(exc);
            }
        }
        public UrlContext(Parameter p, URL url) {
            super(p);
            this.url = url;
        }
        public UrlContext(Parameter p, String resource) {
            super(p);
            try {
                this.url = Toolbox.getGraphicsUrl(resource);
            } catch (Exception exc) {
                Toolbox.logException(exc);
            }
        }
        public URL getUrl() { return this.url; }
    }

}
