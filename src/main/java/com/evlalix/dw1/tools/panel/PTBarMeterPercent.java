/*
 * Bipolar bar meter for numeric percent parameters that can go negative, using a fixed full scale
 * of 10500 in both directions instead of the parameter range.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.geom.GeneralPath;

public class PTBarMeterPercent extends PTBarMeter {
   public static int getID() {
        return 20;
    }

    public static boolean isRecommended(Parameter param) {
        return param.info.type == ParameterType.NUMERIC &&
                param.getUnits().equals("%") &&
                param.getMinimum() < 0;
    }

    public PTBarMeterPercent(final UserData.PanelTileD tile, final Parameter param) {
        super(tile, param);
    }

    @Override
    public String toString() {
        return "Percent bar meter panel tile " + parameter.toString();
    }

    /**
     * The limits are clamped to ±10500 to match the fixed scale. A value of 5250 gives a fraction
     * of 0.5 and fills half of the upper bar.
     */
    @Override
    public double getUpperValue() {
        return Math.min(10500, super.getUpperValue());
    }

    @Override
    public double getLowerValue() {
        return Math.max(-10500, super.getLowerValue());
    }

    @Override
    protected GeneralPath getZeroTickPath() {
        return zeroTickPath;
    }

    @Override
    protected double getMaxValue2() {
        return 10500;
    }

}
