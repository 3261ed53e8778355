/*
 * Meter for non-negative numeric parameters. The needle uses the full 320-degree sweep, from -160
 * at zero up to +160 at the upper value, with the wedge starting at the left end and the lower
 * limit clamped to zero.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

public class PTMeterUnipolar extends PTMeter {
    public PTMeterUnipolar(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 1;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Chosen for numeric parameters whose minimum is zero or more, the complement of the
        // bipolar meter's test.
        return (parameter.info.type == ParameterType.NUMERIC) && (parameter.getMinimum() >= 0);
    }

    public String toString() {
        return "Unipolar meter panel tile " + parameter.toString();
    }

    public double getLowerValue() {
        return Math.max(0, super.getLowerValue());
    }

    protected float getArcStart() {
        return (float) -MAX_ANGLE;
    }

    protected double valueToAngle(double value) {
        // Divides by getUpperValue: with an upper value of 200, a value of 50 gives -160 + 320 *
        // 50 / 200 = -80 degrees.
        return -MAX_ANGLE + 2 * MAX_ANGLE * value / getUpperValue();
    }
}
