/*
 * Amber pushbutton tile built on ParameterActuatorTile. It supplies only colours: a lighter amber
 * style from getInnerOnStyle and the plain amber face from getInnerOffStyle. A type number and a
 * recommendation test for draggable booleans complete it. All interaction comes from the base
 * class.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTPushbuttonAmber extends ParameterActuatorTile {
    private static final java.awt.Color amberColor4 = new Color(0xed8817);
    private static final java.awt.Color amberHighlightColor = new Color(0xedc897);

    /**
     * Each style uses one colour for both fill and outline with a zero-width stroke, so the inner
     * shape looks like a flat colour patch.
     */
    private static final ShapeStyle amberFaceStyle = new ShapeStyle(amberColor4, amberColor4, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle amberHighlightStyle = new ShapeStyle(amberHighlightColor, amberHighlightColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTPushbuttonAmber(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 16;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Offered for boolean parameters the user can drag, the exact opposite of the indicator
        // tiles' test.
        return (parameter.info.type == ParameterType.BOOLEAN) && (parameter.canDrag());
    }

    public String toString() {
        return "Amber Pushbutton panel tile " + parameter.toString();
    }

    protected ShapeStyle getInnerOnStyle() {
        return amberHighlightStyle;
    }

    protected ShapeStyle getInnerOffStyle() {
        return amberFaceStyle;
    }
}
