/*
 * Shows a parameter as a needle turning around a dial, so values repeat once per full turn.
 * addShapes adds the dial and, when a parameter is bound, the needle, then refreshes.
 * updateDisplay rotates the needle path about the dial centre. isRecommended picks this tile only
 * for specific parameters, located by their offset within particular function block definitions.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

public class PTCyclicMeter extends PTMeter {

    protected static final ShapeStyle needleStyle =
            new ShapeStyle(Color.BLACK, Color.WHITE, ShapeStyle.SOLID_2);
    protected static GeneralPath needlePath = null;
    private static final double FULL_CIRCLE_DEGREES = 360.0;
    private static final double HALF_CIRCLE_DEGREES = 180.0;
    static {
        try {
            needlePath = DvgShape.parsePath("M 94 122 L 98 122 L 98 57 L 100 57 L 96 42 L 92 57 L 94 57 Z");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
    }

    public static int getID() {
        return 27;
    }

    /**
     * Matches on the difference between the parameter id and its function block's blockId: offset
     * 9 for definitions 231 and 232, and offset 2 for definition 220. A parameter without a
     * function block is never recommended.
     */
    public static boolean isRecommended(Parameter param) {
        if (null != param.functionBlock) {
            if (param.functionBlock.definition.id == 231 ||
                    param.functionBlock.definition.id == 232) {
                return (param.id - param.functionBlock.blockId) == 9;
            }
            else if (param.functionBlock.definition.id == 220) {
                return (param.id - param.functionBlock.blockId) == 2;
            }
        }
        return false;
    }

    public PTCyclicMeter(final UserData.PanelTileD tile, final Parameter param) {
        super(tile, param);
    }

    @Override
    public String toString() {
        return "Cyclic meter panel tile " + parameter.toString();
    }

    @Override
    protected void addShapes(final ArrayList shapes, final DVGDocument dvg) {
        super.addShapes(shapes, dvg);

        dialArea = new DvgShape(dialShape, normalStyle, dvg);
        shapes.add(dialArea);

        if (null != parameter) {
            needleArea = new DvgShape(needleStyle, dvg);
            needleArea.setShape(needlePath);
            shapes.add(needleArea);

            refresh();
        }
    }

    @Override
    protected void updateDisplay() {
        if (null != needleArea) {
            // A value of 10000 is one full turn; zero points the needle downwards
            double needle_degrees = FULL_CIRCLE_DEGREES * parameter.getDoubleValue() / 10000;
            // The 180-degree offset is added because the needle path itself points up. Java2D
            // turns positive angles clockwise on screen, so 2500 adds 90 degrees and leaves the
            // needle pointing left; negative values turn it the other way.
            double needle_radians = (HALF_CIRCLE_DEGREES + needle_degrees) * Math.PI / HALF_CIRCLE_DEGREES;
            double center_x = 96, center_y = 120;
            needleArea.setShape(
                    needlePath.createTransformedShape(AffineTransform.getRotateInstance(needle_radians, center_x, center_y)));
        }
    }
}
