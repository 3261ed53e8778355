/*
 * Black pushbutton tile built on ParameterActuatorTile. getInnerOnStyle returns a light grey style
 * and getInnerOffStyle a near-black one. It also gives a type number and a recommendation test for
 * draggable booleans, and leaves all interaction to the base class.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTPushbuttonBlack extends ParameterActuatorTile {
    private static final java.awt.Color darkGrayColor = new Color(0x202020);
    private static final java.awt.Color lightGrayColor = new Color(0xb0b0b0);

    /**
     * The two styles differ only in colour; each fills and outlines with the same colour and a
     * zero-width stroke.
     */
    private static final ShapeStyle darkGrayStyle = new ShapeStyle(darkGrayColor, darkGrayColor, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle lightGrayStyle = new ShapeStyle(lightGrayColor, lightGrayColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTPushbuttonBlack(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 8;
    }

    public static boolean isRecommended(Parameter parameter) {
        // True only for boolean parameters with canDrag true; non-draggable booleans fall to the
        // indicator tiles instead.
        return (parameter.info.type == ParameterType.BOOLEAN) && (parameter.canDrag());
    }

    public String toString() {
        return "Black Pushbutton panel tile " + parameter.toString();
    }

    protected ShapeStyle getInnerOnStyle() {
        return lightGrayStyle;
    }

    protected ShapeStyle getInnerOffStyle() {
        return darkGrayStyle;
    }
}
