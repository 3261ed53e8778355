/*
 * Yellow variant of the indicator tile. Its only visual change is the solid yellow style returned
 * by getActiveStyle; the type number and recommendation test complete it. Everything else is
 * inherited from PanelGreenIndicatorTile.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTIndicatorYellow extends PanelGreenIndicatorTile {
    private static final java.awt.Color yellowColor = new Color(0xfff008);

    /**
     * Fill and outline are the same colour, with a zero-width stroke.
     */
    private static final ShapeStyle yellowStyle = new ShapeStyle(yellowColor, yellowColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTIndicatorYellow(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 10;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Applies to non-draggable booleans only; draggable booleans are recommended as
        // pushbuttons.
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public String toString() {
        return "Yellow indicator panel tile " + parameter.toString();
    }

    protected ShapeStyle getActiveStyle() {
        return yellowStyle;
    }
}
