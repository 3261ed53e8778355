/*
 * Blue pushbutton tile built on ParameterActuatorTile. It provides a light blue style through
 * getInnerOnStyle and a plain blue face through getInnerOffStyle. A type number and a
 * recommendation test for draggable booleans complete it, and behaviour comes from the base class.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTPushbuttonBlue extends ParameterActuatorTile {
    private static final java.awt.Color blueColor = new Color(0x00ff);
    private static final java.awt.Color lightBlueColor = new Color(0xa0a0ff);

    /**
     * Fill and outline share one colour in each style, with a zero-width stroke, so only the
     * colour changes between the two.
     */
    private static final ShapeStyle blueFaceStyle = new ShapeStyle(blueColor, blueColor, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle lightBlueStyle = new ShapeStyle(lightBlueColor, lightBlueColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTPushbuttonBlue(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 15;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Recommended only for draggable booleans; a boolean that cannot be dragged matches the
        // indicator tiles.
        return (parameter.info.type == ParameterType.BOOLEAN) && (parameter.canDrag());
    }

    public String toString() {
        return "Blue Pushbutton panel tile " + parameter.toString();
    }

    protected ShapeStyle getInnerOnStyle() {
        return lightBlueStyle;
    }

    protected ShapeStyle getInnerOffStyle() {
        return blueFaceStyle;
    }
}
