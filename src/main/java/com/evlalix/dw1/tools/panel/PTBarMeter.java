/*
 * Draws a vertical bar meter tile for a numeric parameter whose range dips below zero, with the
 * bar growing up or down from a zero line. addShapes builds the bar outline, the fill rectangle,
 * an optional arrow, the zero tick and a moving tick. updateDisplay then divides the current value
 * by getMaxValue2 and passes the fraction to updateBar and updateArrow, which restyle and move
 * those shapes. Subclasses change the scale, the reference line and the geometry by overriding
 * getMaxValue2, getZeroTickPath, updateBar and updateArrow.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class PTBarMeter extends PTParameter {
    private static final Color fillColor = PTMeter.faceColor;
    private static final Color strokeColor = PTMeter.accentColor;

    protected static final ShapeStyle fillMeterStyle =
            new ShapeStyle(UiUtils.TRANSPARENT_WHITE, fillColor, ShapeStyle.SOLID_1_FLAT);
    protected static final ShapeStyle strokeMeterStyle =
            new ShapeStyle(UiUtils.TRANSPARENT_WHITE, strokeColor, ShapeStyle.SOLID_1_FLAT);

    private static GeneralPath barPath = null;
    protected static GeneralPath tickPath = null;
    protected static GeneralPath zeroTickPath = null;
    protected static GeneralPath bottomTickPath = null;
    protected static GeneralPath arrowPath2 = null;

    static {
        // The tick and arrow paths are drawn at y 0 so that updateBar and updateArrow can place
        // them with a vertical translation. The zero tick sits at y 120 and the bottom tick at y
        // 185, matching the fill geometry. A parse failure is logged and leaves that path and any
        // after it null.
        try {
            barPath = DvgShape.parsePath("R 36 40 120 160");

            tickPath = DvgShape.parsePath("M 46 0 L 146 0");
            zeroTickPath = DvgShape.parsePath("M 45 120 L 147 120");
            bottomTickPath = DvgShape.parsePath("M 45 185 L 147 185");
            arrowPath2 = DvgShape.parsePath("M 45 0 L 40 3 L 40 -3 L 45 0 L 147 0 L 152 3 L 152 -3 L 147 0");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
    }

    /**
     * Set up by addShapes. fillShape, fillRect and tickShape exist only when a parameter is bound,
     * and arrowShape2 only when hasExtraSegments() also holds.
     */
    protected DvgShape barShape = null;
    protected Rectangle2D fillRect = null;
    protected DvgShape fillShape = null;
    protected DvgShape tickShape = null;
    protected DvgShape arrowShape2 = null;

    public static int getID() {
        return 18;
    }

    /**
     * Recommends this tile for numeric parameters that can go negative; PTBarMeterUnipolar covers
     * those with a minimum of zero or more.
     */
    public static boolean isRecommended(Parameter param) {
        return param.info.type == ParameterType.NUMERIC &&
                param.getMinimum() < 0;
    }

    public PTBarMeter(final UserData.PanelTileD tile, final Parameter param) {
        super(tile, param);
    }

    @Override
    public String toString() {
        return "Bar meter panel tile " + parameter.toString();
    }

    @Override
    protected void addShapes(final ArrayList shapes, final DVGDocument dvg) {
        super.addShapes(shapes, dvg);

        barShape = new DvgShape(barPath, PTMeter.faceStyle, dvg);
        shapes.add(barShape);

        if (null != parameter) {
            fillShape = new DvgShape(PTMeter.faceStyle, dvg);
            // Starts as an empty rectangle. updateBar changes this object in place with setRect
            // rather than calling setShape again.
            fillRect = new Rectangle2D.Float(46, 100, 100, 0);
            fillShape.setShape(fillRect);
            shapes.add(fillShape);

            if (hasExtraSegments()) {
                arrowShape2 = new DvgShape(PTMeter.shadowStyle, dvg);
                arrowShape2.setShape(arrowPath2);
                shapes.add(arrowShape2);
            }
        }

        // getZeroTickPath lets subclasses move the reference line, as PTBarMeterUnipolar does to
        // the bottom of the bar.
        shapes.add(new DvgShape(getZeroTickPath(), PTMeter.textStyle, dvg));

        if (null != parameter) {
            tickShape = new DvgShape(fillMeterStyle, dvg);
            tickShape.setShape(tickPath);
            shapes.add(tickShape);

            // Runs only after every shape that updateBar and updateArrow change has been created.
            refresh();
        }
    }

    protected GeneralPath getZeroTickPath() {
        return zeroTickPath;
    }

    @Override
    protected void updateDisplay() {
        // The bar follows getDisplayParameter(), while the arrow, when present, follows parameter
        // itself. Both use the same scale, so a value equal to getMaxValue2 maps to 1.0, the end
        // of the bar.
        if (null != fillRect) {
            updateBar(getDisplayParameter().getDoubleValue() / getMaxValue2());
        }
        if (null != arrowShape2) {
            updateArrow(parameter.getDoubleValue() / getMaxValue2());
        }
    }

    /**
     * Full-scale value for each half of the bar; the base class uses getRange().
     */
    protected double getMaxValue2() {
        return getRange();
    }

    /**
     * value is a signed fraction of full scale: 1 reaches y 55, -1 reaches y 185 and 0 sits on the
     * zero line at y 120, so one unit spans 65. Beyond ±1 the fill is pinned to the full half in
     * the alarm styles. For 0.4 the fill starts at 94 with height 26 and the tick moves to 94; for
     * -0.5 it starts at 120 with height 32.5 and the tick sits at 152.5.
     */
    protected void updateBar(final double value) {
        if (value > 1.0) {
            barShape.setStyle(PTMeter.alarmStyle);
            fillShape.setStyle(PTMeter.accentStyle);
            tickShape.setStyle(strokeMeterStyle);
            fillRect.setRect(46, 55, 100, 65);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,55)));
        } else if (value < -1.0) {
            barShape.setStyle(PTMeter.alarmStyle);
            fillShape.setStyle(PTMeter.accentStyle);
            tickShape.setStyle(strokeMeterStyle);
            fillRect.setRect(46, 120, 100, 65);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,185)));
        } else if (value < 0) {
            barShape.setStyle(PTMeter.normalStyle);
            fillShape.setStyle(PTMeter.faceStyle);
            tickShape.setStyle(fillMeterStyle);
            // -65 * value is positive here, so the rectangle grows downwards from the zero line.
            fillRect.setRect(46, 120, 100, -65 * value);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,120 - 65 * value)));
        } else {
            barShape.setStyle(PTMeter.normalStyle);
            fillShape.setStyle(PTMeter.faceStyle);
            tickShape.setStyle(fillMeterStyle);
            fillRect.setRect(46, 120 - 65 * value, 100, 65 * value);
            tickShape.setShape(tickPath.createTransformedShape(AffineTransform.getTranslateInstance(0,120 - 65 * value)));
        }
    }

    /**
     * Uses the same scale as the bar's tick, pinning the arrow to the top or bottom end in the
     * alarm shadow style when the fraction leaves the range -1 to 1.
     */
    protected void updateArrow(final double value) {
        if (value > 1.0) {
            arrowShape2.setStyle(PTMeter.alarmShadowStyle);
            arrowShape2.setShape(arrowPath2.createTransformedShape(AffineTransform.getTranslateInstance(0,55)));
        } else if (value < -1.0) {
            arrowShape2.setStyle(PTMeter.alarmShadowStyle);
            arrowShape2.setShape(arrowPath2.createTransformedShape(AffineTransform.getTranslateInstance(0,185)));
        } else {
            arrowShape2.setStyle(PTMeter.shadowStyle);
            arrowShape2.setShape(arrowPath2.createTransformedShape(AffineTransform.getTranslateInstance(0,120 - 65 * value)));
        }
    }

    @Override
    public void onMouseDragged(final Point2D pt, final MouseEvent e, final DObject dob) {
        // Inside the bar, a drag on a draggable parameter only shows a hint; everywhere else the
        // base drag handling applies.
        if (barShape.getBounds2().contains(pt) && parameter.canDrag()) {
            // Allow editing by clicking
            dob.showStatus(Toolbox.getString("NOTE_CLICK_TO_SET"));
        } else {
            super.onMouseDragged(pt, e, dob);
        }
    }

    @Override
    public void onMouseReleased(final Point2D pt, final MouseEvent e, final DObject dob) {
        // A release outside the bar, or on a parameter that cannot be dragged, does nothing here.
        if (barShape.getBounds2().contains(pt) && parameter.canDrag()) {
            // Allow editing by clicking
            openEditor(pt, e, dob);
        }
    }

}
