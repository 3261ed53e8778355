/*
 * Amber variant of the indicator tile. It changes only the fill returned by getActiveStyle and
 * adds its own type number and recommendation test. All other behaviour is inherited from
 * PanelGreenIndicatorTile.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTIndicatorAmber extends PanelGreenIndicatorTile {
    private static final java.awt.Color amberColor3 = new java.awt.Color(0xed8817);

    /**
     * Fill and outline use the same colour with a zero-width stroke, so the lamp is drawn as a
     * solid patch.
     */
    private static final ShapeStyle amberStyle2 = new ShapeStyle(amberColor3, amberColor3, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTIndicatorAmber(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 6;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Offered for boolean parameters that cannot be dragged; draggable booleans are matched by
        // the pushbutton tiles instead.
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public String toString() {
        return "Red indicator panel tile " + parameter.toString();
    }

    protected ShapeStyle getActiveStyle() {
        return amberStyle2;
    }
}
