/*
 * White variant of the indicator tile. It overrides getActiveStyle to return a solid white style
 * and adds a type number and recommendation test. Other behaviour is inherited.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTIndicatorWhite extends PanelGreenIndicatorTile {
    private static final java.awt.Color whiteColor = new Color(0xffffff);

    /**
     * Fill and outline share the colour; the zero-width stroke keeps the lamp edge from
     * thickening.
     */
    private static final ShapeStyle whiteStyle = new ShapeStyle(whiteColor, whiteColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTIndicatorWhite(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 9;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Suggested only for booleans with canDrag false; the pushbutton tiles test the reverse.
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public String toString() {
        return "White indicator panel tile " + parameter.toString();
    }

    protected ShapeStyle getActiveStyle() {
        return whiteStyle;
    }
}
