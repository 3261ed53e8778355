/*
 * Draws a dial meter and keeps it in step with a numeric parameter. addShapes builds four shapes:
 * a dial, a pie-wedge scale arc, an optional marker and a needle. updateDisplay then maps the
 * value to an angle through valueToAngle, rotates the needle path about (96,120) and stretches the
 * wedge to match. Angles beyond plus or minus MAX_ANGLE switch to alarm styles and a clamped
 * arrow. Subclasses change only the value-to-angle mapping, the wedge's starting angle and the
 * value limits.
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
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class PTMeter extends PTParameter {
    /**
     * Fixed scale used by the percent subclasses instead of getRange: 10500 maps to the full
     * 160-degree deflection, and 5250 maps to 80.
     */
    public static final int FULL_SCALE = 10500;

    /**
     * Deflection limit either side of straight up, in degrees; updateDisplay treats any angle
     * beyond it as out of scale.
     */
    public static final double MAX_ANGLE = 160.0;

    private final static Color normalColor = new Color(0x6e97cb);
    private final static Color alarmColor = new Color(0xcc0000);

    protected final static Color faceColor = new Color(0xeff923);
    protected final static Color accentColor = new Color(0xff8080);
    private final static Color blackColor2 = Color.black;
    private final static Color blackEdgeColor = Color.black;
    private final static Color shadowColor = new Color(0x1040d0);
    private final static Color dangerShadowColor = new Color(0x880000);

    private final static Color blackTextColor = Color.black;

    protected final static ShapeStyle normalStyle = new ShapeStyle(normalColor, normalColor, ShapeStyle.ZERO_WIDTH_STROKE);
    protected final static ShapeStyle alarmStyle = new ShapeStyle(alarmColor, alarmColor, ShapeStyle.ZERO_WIDTH_STROKE);
    protected final static ShapeStyle faceStyle = new ShapeStyle(faceColor, faceColor, ShapeStyle.ZERO_WIDTH_STROKE);
    protected final static ShapeStyle accentStyle = new ShapeStyle(accentColor, accentColor, ShapeStyle.ZERO_WIDTH_STROKE);
    protected final static ShapeStyle tickStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, blackColor2, ShapeStyle.SOLID_2);
    protected final static ShapeStyle alarmTickStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, blackEdgeColor, ShapeStyle.SOLID_2);
    protected final static ShapeStyle shadowStyle = new ShapeStyle(shadowColor, shadowColor, ShapeStyle.SOLID_2_FLAT);
    protected final static ShapeStyle alarmShadowStyle = new ShapeStyle(dangerShadowColor, dangerShadowColor, ShapeStyle.SOLID_2_FLAT);
    protected final static ShapeStyle textStyle = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, ShapeStyle.SOLID_3_5_SQUARE);

    /**
     * Path templates shared by all meters and parsed once in the static block. If parsing throws,
     * the exception is only logged, and any path not yet assigned stays null.
     */
    protected static GeneralPath dialShape = null;
    protected static GeneralPath needleShape = null;
    protected static GeneralPath highArrowShape = null;
    protected static GeneralPath lowArrowShape = null;
    protected static GeneralPath peakShape = null;

    static {
        try {
            dialShape = DvgShape.parsePath("O 16 40 160");
            needleShape = DvgShape.parsePath("M 96 120 V 96 45 10 4 0");
            highArrowShape = DvgShape.parsePath("M 96 120 L 96 80 L 107.97 47.11 L 106.43 57.19 L 102.67 55.82 L 107.97 47.11");
            lowArrowShape = DvgShape.parsePath("M 96 120 L 96 80 L 84.03 47.11 L 85.57 57.19 L 89.33 55.82 L 84.03 47.11");
            peakShape = DvgShape.parsePath("M 96 48 L 93 43 L 99 43 L 96 48 L 96 120");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
    }

    /**
     * Per-tile shapes set in addShapes; updateDisplay skips the needle work while scaleArc or
     * needleArea is still null.
     */
    protected DvgShape dialArea = null;
    protected Arc2D scaleArc = null;
    protected DvgShape faceArea = null;
    protected DvgShape needleArea = null;
    protected DvgShape peakArea = null;



    public PTMeter(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
    }

    public static int getID() {
        return 0;
    }

    public static boolean isRecommended(Parameter parameter) {
        // Suggested for numeric parameters that can go negative, because zero sits at the top of
        // this dial; non-negative ranges match the unipolar meters.
        return (parameter.info.type == ParameterType.NUMERIC) && (parameter.getMinimum() < 0);
    }

    public String toString() {
        return "Meter panel tile " + parameter.toString();
    }

    /**
     * Without a parameter only the dial is added. Otherwise the wedge, the optional marker and the
     * needle follow in that list order, and refresh runs once all of them exist.
     */
    protected void addShapes(ArrayList list, DVGDocument doc) {
        super.addShapes(list, doc);
        dialArea = new DvgShape(dialShape, faceStyle, doc);
        list.add(dialArea);
        if (parameter != null) {
            faceArea = new DvgShape(faceStyle, doc);
            // The 140x140 box at (26,50) is centred on (96,120), the needle's pivot. The start
            // angle is 90 - getArcStart, because Java2D measures arc angles counterclockwise from
            // the x axis, so 90 is straight up. The extent starts at zero, and type 2 is
            // Arc2D.PIE, which draws a filled wedge.
            scaleArc = new Arc2D.Float(26, 50, 140, 140, 90.0f - getArcStart(), 0, 2);
            faceArea.setShape(scaleArc);
            list.add(faceArea);
            if (hasExtraSegments()) {
                peakArea = new DvgShape(shadowStyle, doc);
                peakArea.setShape(peakShape);
                list.add(peakArea);
            }
            needleArea = new DvgShape(tickStyle, doc);
            needleArea.setShape(needleShape);
            list.add(needleArea);
            refresh();
        }
    }

    /**
     * Needle angle where the wedge begins; 0 means the top, and the unipolar subclasses start at
     * -160.
     */
    protected float getArcStart() {
        return 0;
    }

    // NOTE: angle 0 is straight up
    protected void updateDisplay() {
        // The needle angle turns clockwise on screen, because y points down, while arc extents run
        // counterclockwise. That is why the extent is getArcStart minus angle: for a bipolar angle
        // of 80, the wedge runs 80 degrees clockwise from the top to the needle.
        if ((scaleArc != null) && (needleArea != null)) {
            double angle = valueToAngle(getDisplayParameter().getDoubleValue());
            // Below scale: alarm styles, wedge clamped to the far end, low arrow fixed at -160
            // degrees.
            if (angle < -MAX_ANGLE) {
                dialArea.setStyle(alarmStyle);
                faceArea.setStyle(accentStyle);
                needleArea.setStyle(alarmTickStyle);
                scaleArc.setAngleExtent(getArcStart() + MAX_ANGLE);
                needleArea.setShape(lowArrowShape.createTransformedShape(AffineTransform.getRotateInstance(-MAX_ANGLE * Math.PI / 180, 96, 120)));
            } else if (angle > MAX_ANGLE) {
                dialArea.setStyle(alarmStyle);
                faceArea.setStyle(accentStyle);
                needleArea.setStyle(alarmTickStyle);
                scaleArc.setAngleExtent(getArcStart() - MAX_ANGLE);
                needleArea.setShape(highArrowShape.createTransformedShape(AffineTransform.getRotateInstance(MAX_ANGLE * Math.PI / 180, 96, 120)));
            } else {
                dialArea.setStyle(normalStyle);
                faceArea.setStyle(faceStyle);
                needleArea.setStyle(tickStyle);
                scaleArc.setAngleExtent(getArcStart() - angle);
                needleArea.setShape(needleShape.createTransformedShape(AffineTransform.getRotateInstance(angle * Math.PI / 180, 96, 120)));
            }
        }
        // The marker follows parameter itself, whereas the needle uses getDisplayParameter, so the
        // two can point at different angles. The marker is clamped the same way.
        if (peakArea != null) {
            double angle = valueToAngle(parameter.getDoubleValue());
            if (angle < -MAX_ANGLE) {
                peakArea.setStyle(alarmShadowStyle);
                peakArea.setShape(peakShape.createTransformedShape(AffineTransform.getRotateInstance(-MAX_ANGLE * Math.PI / 180, 96, 120)));
            } else if (angle > MAX_ANGLE) {
                peakArea.setStyle(alarmShadowStyle);
                peakArea.setShape(peakShape.createTransformedShape(AffineTransform.getRotateInstance(MAX_ANGLE * Math.PI / 180, 96, 120)));
            } else {
                peakArea.setStyle(shadowStyle);
                peakArea.setShape(peakShape.createTransformedShape(AffineTransform.getRotateInstance(angle * Math.PI / 180, 96, 120)));
            }
        }
    }

    /**
     * Linear mapping with 0 straight up and getRange at +160 degrees; for example, with a range of
     * 50, a value of -25 gives -80.
     */
    protected double valueToAngle(double value) {
        return MAX_ANGLE * value / getRange();
    }

    public void onMouseDragged(Point2D point, MouseEvent mouseEvent, DObject diagram) {
        // The set hint appears only for draggable parameters; otherwise the inherited drag
        // handling runs.
        if (dialArea.getBounds2().contains(point) && (parameter.canDrag())) {
            diagram.showStatus(Toolbox.getString("NOTE_CLICK_TO_SET"));
        } else {
            super.onMouseDragged(point, mouseEvent, diagram);
        }
    }

    public void onMouseReleased(Point2D point, MouseEvent mouseEvent, DObject diagram) {
        // Opens the editor only for a release over the dial of a draggable parameter; other
        // releases do nothing, and the inherited handler is not called.
        if (dialArea.getBounds2().contains(point) && (parameter.canDrag())) {
            openEditor(point, mouseEvent, diagram);
        }
    }
}
