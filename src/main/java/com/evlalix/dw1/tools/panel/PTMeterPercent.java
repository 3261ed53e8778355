/*
 * Bipolar meter for percentage parameters. It replaces the range-based angle mapping with the
 * fixed FULL_SCALE and clamps the reported limits to plus or minus FULL_SCALE, so they stay within
 * the dial's full deflection.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

public class PTMeterPercent extends PTMeter {
    public PTMeterPercent(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 2;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Needs units of exactly "%" and a negative minimum; non-negative percent parameters go to
        // the unipolar percent meter.
        return (parameter.info.type == ParameterType.NUMERIC) && (parameter.getUnits().equals("%")) && (parameter.getMinimum() < 0);
    }

    public String toString() {
        return "Percentage meter panel tile " + parameter.toString();
    }

    public double getUpperValue() {
        return Math.min(FULL_SCALE, super.getUpperValue());
    }

    /**
     * For example, a lower value of -20000 is reported as -10500.
     */
    public double getLowerValue() {
        return Math.max(-FULL_SCALE, super.getLowerValue());
    }

    protected float getArcStart() {
        return 0;
    }

    /**
     * Scales by FULL_SCALE rather than getRange: 5250 gives 80 degrees and -10500 gives -160.
     */
    protected double valueToAngle(double value) {
        return MAX_ANGLE * value / FULL_SCALE;
    }
}
