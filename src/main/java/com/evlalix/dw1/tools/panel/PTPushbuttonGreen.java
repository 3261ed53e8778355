/*
 * Green pushbutton tile built on ParameterActuatorTile. getInnerOnStyle yields a light green style
 * and getInnerOffStyle the darker green face. It adds a type number and a recommendation test for
 * draggable booleans, and everything else is inherited.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;

public class PTPushbuttonGreen extends ParameterActuatorTile {
    private static final java.awt.Color greenColor = new Color(0x17c508);
    private static final java.awt.Color lightGreenColor = new Color(0x97ff68);

    /**
     * Both styles paint fill and outline in their single colour with a zero-width stroke, so only
     * the colour changes between them.
     */
    private static final ShapeStyle greenFaceStyle = new ShapeStyle(greenColor, greenColor, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle lightGreenStyle = new ShapeStyle(lightGreenColor, lightGreenColor, ShapeStyle.ZERO_WIDTH_STROKE);

    public PTPushbuttonGreen(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 12;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Matches booleans the user can drag, which is the reverse of the indicator tiles'
        // recommendation test.
        return (parameter.info.type == ParameterType.BOOLEAN) && (parameter.canDrag());
    }

    public String toString() {
        return "Green Pushbutton panel tile " + parameter.toString();
    }

    protected ShapeStyle getInnerOnStyle() {
        return lightGreenStyle;
    }

    protected ShapeStyle getInnerOffStyle() {
        return greenFaceStyle;
    }
}
