/*
 * Red variant of the indicator tile. Only the style from getActiveStyle differs from
 * PanelGreenIndicatorTile, along with the type number and the recommendation test this class
 * provides.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTIndicatorRed extends PanelGreenIndicatorTile {
    private static final Color redColor3 = new Color(0xf6161e);

    /**
     * One colour for both fill and outline, drawn with a zero-width stroke.
     */
    private static final ShapeStyle redStyle = new ShapeStyle(redColor3, redColor3, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTIndicatorRed(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 5;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Matches boolean parameters that cannot be dragged; draggable ones are left to the
        // pushbutton tiles.
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public String toString() {
        return "Red indicator panel tile " + parameter.toString();
    }

    protected ShapeStyle getActiveStyle() {
        return redStyle;
    }
}
