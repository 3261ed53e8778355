/*
 * Draws an indicator tile as two shapes on top of the base parameter tile and restyles both from
 * the parameter value: any non-zero value lights them, and zero leaves them in the grey inactive
 * style. The shape paths are parsed once for the class and shared by every instance. addShapes
 * creates the shapes and updateDisplay restyles them, so updateDisplay does nothing until
 * addShapes has run. Subclasses supply the lit style of the secondary shape and may replace the
 * primary outline.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

// Base class for indicator panel tiles with a primary and a secondary indicator shape
// whose styles follow whether the parameter value is non-zero.
public abstract class PanelGreenIndicatorTile extends PTParameter {
    private static final Color INACTIVE_COLOR = new Color(0xCCCCCC);
    private static final Color ACTIVE_COLOR = new Color(0xD0D0D0);

    protected static final ShapeStyle inactiveStyle = new ShapeStyle(INACTIVE_COLOR, INACTIVE_COLOR, ShapeStyle.ZERO_WIDTH_STROKE);
    protected static final ShapeStyle activeStyle = new ShapeStyle(ACTIVE_COLOR, ACTIVE_COLOR, ShapeStyle.ZERO_WIDTH_STROKE);

    private static GeneralPath primaryPath = null;
    protected static GeneralPath largePath = null;
    protected static GeneralPath smallPath = null;

    static {
        // Parsing stops at the first path that throws, and the error is only logged; that path and
        // every later one in this block then stay null.
        try {
            primaryPath = DvgShape.parsePath("O 36 60 120");
            largePath = DvgShape.parsePath("O 31 55 130");
            smallPath = DvgShape.parsePath("O 46 70 100");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
    }

    protected DvgShape primaryShape = null;
    protected DvgShape secondaryShape = null;

    public PanelGreenIndicatorTile(UserData.PanelTileD td, Parameter param) {
        super(td, param);
    }

    public String toString() {
        return "Green indicator panel tile " + parameter.toString();
    }

    protected void addShapes(ArrayList shapes, DVGDocument drawContext) {
        super.addShapes(shapes, drawContext);
        primaryShape = new DvgShape(getPrimaryPath(), inactiveStyle, drawContext);
        shapes.add(primaryShape);
        secondaryShape = new DvgShape(smallPath, inactiveStyle, drawContext);
        shapes.add(secondaryShape);
        // With no parameter, the shapes keep the inactive style they were created with.
        if (parameter != null)
            refresh();
    }

    protected void updateDisplay() {
        if (primaryShape != null && secondaryShape != null) {
            boolean illuminated = parameter.getDoubleValue() != 0;

            primaryShape.setStyle(illuminated ? activeStyle : inactiveStyle);
            // Only the secondary shape takes the subclass's lit style; the primary shape always
            // uses the shared activeStyle.
            secondaryShape.setStyle(illuminated ? getActiveStyle() : inactiveStyle);
        }
    }


    protected abstract ShapeStyle getActiveStyle();

    protected GeneralPath getPrimaryPath() {
        return primaryPath;
    }
}
