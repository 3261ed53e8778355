/*
 * Bar meter for numeric parameters that stay at or above zero: the bar fills upwards from the
 * bottom line at y 185 to the top at y 55, and the reference tick is drawn at the bottom. It keeps
 * PTBarMeter's shapes and update flow and replaces only the limits, the reference tick and the bar
 * and arrow geometry.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;

public class PTBarMeterUnipolar extends PTBarMeter {
    public static int getID() {
        return 19;
    }

    public static boolean isRecommended(Parameter param) {
        return param.info.type == ParameterType.NUMERIC &&
                param.getMinimum() >= 0;
    }

    public PTBarMeterUnipolar(final UserData.PanelTileD tile, final Parameter param) {
        super(tile, param);
    }

    @Override
    public String toString() {
        return "Unipolar bar meter panel tile " + parameter.toString();
    }

    /**
     * The lower limit never drops below 0, matching the empty bottom of the bar.
     */
    @Override
    public double getLowerValue() {
        return Math.max(0, super.getLowerValue());
    }

    @Override
    protected GeneralPath getZeroTickPath() {
        return bottomTickPath;
    }

    /**
     * A fraction from 0 to 1 spans all 130 units. For 0.25 the fill starts at 185 - 32.5 = 152.5
     * with height 32.5, and the tick moves there too. Above 1 the bar is shown full and below 0
     * empty, both in the alarm styles.
     */
    @Override
    protected void updateBar(final double value) {
        if (value > 1.0) {
            barShape.setStyle(PTMeter.alarmStyle);
            fillShape.setStyle(PTMeter.accentStyle);
            tickShape.setStyle(strokeMeterStyle);
            fillRect.setRect(46, 55, 100, 130);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,55)));
        } else if (value < 0) {
            barShape.setStyle(PTMeter.alarmStyle);
            fillShape.setStyle(PTMeter.accentStyle);
            tickShape.setStyle(strokeMeterStyle);
            fillRect.setRect(46, 185, 100, 0);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,185)));
        } else {
            barShape.setStyle(PTMeter.normalStyle);
            fillShape.setStyle(PTMeter.faceStyle);
            tickShape.setStyle(fillMeterStyle);
            fillRect.setRect(46, 185 - 130 * value, 100, 130 * value);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,185 - 130 * value)));
        }
    }

    /**
     * Follows the same 130-unit scale as updateBar, pinning the arrow to the top or bottom in the
     * alarm shadow style when the fraction is out of range.
     */
    @Override
    protected void updateArrow(final double value) {
        if (value > 1.0) {
            arrowShape2.setStyle(PTMeter.alarmShadowStyle);
            arrowShape2.setShape(arrowPath2.createTransformedShape(AffineTransform.getTranslateInstance(0,55)));
        } else if (value < 0) {
            arrowShape2.setStyle(PTMeter.alarmShadowStyle);
            arrowShape2.setShape(arrowPath2.createTransformedShape(AffineTransform.getTranslateInstance(0,185)));
        } else {
            arrowShape2.setStyle(PTMeter.shadowStyle);
            arrowShape2.setShape(arrowPath2.createTransformedShape(AffineTransform.getTranslateInstance(0,185 - 130 * value)));
        }
    }

}
