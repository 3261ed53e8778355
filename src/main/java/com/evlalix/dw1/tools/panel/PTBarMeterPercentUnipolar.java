/*
 * Unipolar bar meter for numeric percent parameters with a minimum of zero or more, scaled to a
 * fixed full value of 10500 rather than the parameter range. PTBarMeterUnipolar keeps the lower
 * limit clamped at 0.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

public class PTBarMeterPercentUnipolar extends PTBarMeterUnipolar {
   public static int getID() {
        return 21;
    }

    public static boolean isRecommended(Parameter param) {
        return param.info.type == ParameterType.NUMERIC &&
                param.getUnits().equals("%") &&
                param.getMinimum() >= 0;
    }

    public PTBarMeterPercentUnipolar(final UserData.PanelTileD tile, final Parameter param) {
        super(tile, param);
    }

    @Override
    public String toString() {
        return "Unipolar percent bar meter panel tile " + parameter.toString();
    }


    /**
     * Capped at 10500 so the upper limit matches the fixed scale used by getMaxValue2.
     */
    @Override
    public double getUpperValue() {
        return Math.min(10500, super.getUpperValue());
    }

    @Override
    protected double getMaxValue2() {
        return 10500;
    }

}
