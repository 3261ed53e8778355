/*
 * Green variant of the indicator tile. Its getActiveStyle returns a solid green style, and it also
 * supplies a type number and recommendation test. The rest of the indicator behaviour is inherited
 * unchanged.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTIndicatorGreen extends PanelGreenIndicatorTile {
    private static final Color greenColor = new Color(0x17c508);

    /**
     * Fill and outline share one colour with no visible stroke width.
     */
    private static final ShapeStyle greenStyle = new ShapeStyle(greenColor, greenColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTIndicatorGreen(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 4;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Recommended only for non-draggable booleans; a draggable boolean fails here and matches
        // the pushbutton tiles.
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public String toString() {
        return "Green indicator panel tile " + parameter.toString();
    }

    protected ShapeStyle getActiveStyle() {
        return greenStyle;
    }
}
