/*
 * Blue variant of the indicator tile. It overrides only the style returned by getActiveStyle, plus
 * its type number and recommendation test. Everything else comes from PanelGreenIndicatorTile.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTIndicatorBlue extends PanelGreenIndicatorTile {
    private static final java.awt.Color blueColor = new Color(0x00ff);

    /**
     * Same colour for fill and outline, zero-width stroke, giving a flat solid lamp.
     */
    private static final ShapeStyle blueStyle = new ShapeStyle(blueColor, blueColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTIndicatorBlue(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 17;
    }

    public static boolean isRecommended(Parameter parameter) {
        // True only for boolean parameters whose canDrag is false, the opposite of the pushbutton
        // tiles' test.
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public String toString() {
        return "Red indicator panel tile " + parameter.toString();
    }

    protected ShapeStyle getActiveStyle() {
        return blueStyle;
    }
}
