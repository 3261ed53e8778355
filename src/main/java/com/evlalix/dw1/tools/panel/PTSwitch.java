/*
 * A rotary switch tile for a parameter. addShapes builds a static track and knob disc, plus a
 * rotatable symbol of a line and an arrow, and keeps references to that symbol and the value
 * labels. updateDisplay turns the symbol to angleFor(current value) and rewrites the labels.
 * angleFor maps the value's position in the parameter's enum list to a fixed angle. A left click
 * on the knob flips the value between 0.0 and 1.0.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DItem;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DRule;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.Symbol;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Two-position switch.
 */
public class PTSwitch extends PTParameter {
    /**
     * The same pair is passed to every DObject and to updatePlacement, so the ticks and the knob
     * symbol share one placement.
     */
    private static final double panelWidth = 96.0;
    private static final double panelHeight = 120.0;

    private static final Color lightGreyColor2 = new Color(0xCCCCCC);
    private static final Color lightBlueColor = new Color(0xB0B0FF);
    private static final Color blueColor = new Color(0x8080FF);
    private static final Color whiteColor = Color.white;
    private static final Color darkGreyColor = new Color(0x666666);
    private static final Color greyColor = new Color(0x808080);

    private static final ShapeStyle lightStyle2 = new ShapeStyle(lightGreyColor2, lightGreyColor2, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle blueStyle = new ShapeStyle(lightBlueColor, lightBlueColor, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle knobStyle = new ShapeStyle(blueColor, blueColor, ShapeStyle.SOLID_20);
    private static final ShapeStyle whiteStyle = new ShapeStyle(whiteColor, whiteColor, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle shadowStyle = new ShapeStyle(greyColor, greyColor, ShapeStyle.SOLID_3);

    private static final TextStyle labelFont =
            new TextStyle(darkGreyColor, new Font("sansserif", Font.PLAIN, 12));

    /**
     * Filled once by the static block; any path whose parse threw stays null.
     */
    private static GeneralPath trackPath = null;
    private static GeneralPath knobPath = null;
    private static GeneralPath linePath = null;
    private static GeneralPath arrowPath3 = null;
    private static GeneralPath tickPath = null;
    
    static {
        try {
            trackPath = DvgShape.parsePath("O 36 60 120");
            knobPath = DvgShape.parsePath("O 46 70 100");
            linePath = DvgShape.parsePath("M 0 -35 L 0 35");
            arrowPath3 = DvgShape.parsePath("M 0 -40 L 6 -25 L -6 -25 Z");
            tickPath = DvgShape.parsePath("M 0 -60 L 0 -70");
        } catch (Exception ex) {
            Toolbox.logException(ex);
        }
    }

    public static int getID() {
        return 0x7;
    }

    public static boolean isRecommended(final Parameter parameter) {
        // Requires isWritable() rather than canDrag(); a click still needs canDrag() before it
        // changes anything.
        return (parameter.info.type == ParameterType.BOOLEAN) && parameter.isWritable();
    }

    /**
     * Built in the constructor from knobPath with the transparent background style; in this class
     * it serves only as a hit area for the mouse handlers.
     */
    protected DvgShape knob;
    /**
     * These stay null until addShapes runs with a non-null parameter; updateDisplay skips
     * whichever is still null.
     */
    private DObject switchObject = null;
    private DString leftLabel = null;
    private DString rightLabel = null;
 
    public PTSwitch(UserData.PanelTileD tileData, Parameter parameterToLink) {
        super(tileData, parameterToLink);
        knob = new DvgShape(knobPath, backgroundStyle);
    }
 
    @Override
    public String toString() {
        return "2-position Switch panel tile " + parameter.toString();
    }
 
    @Override
    protected void addShapes(ArrayList displayList, DVGDocument drawContext) {
        super.addShapes(displayList, drawContext);

        DvgShape track = new DvgShape(trackPath, lightStyle2, drawContext);
        DvgShape knobCircle = new DvgShape(knobPath, blueStyle);
        DvgShape knobLine = new DvgShape(linePath, knobStyle, drawContext);
        DvgShape arrow3 = new DvgShape(arrowPath3, whiteStyle, drawContext);
        // The line and the arrow are grouped so that one rotation of switchObject turns both; the
        // track and the knob disc are added unrotated.
        Symbol knobShape = new Symbol(new DItem[] {knobLine, arrow3});
        // Starts unrotated; updateDisplay later replaces the rule with the angle for the current
        // value.
        this.switchObject = new DObject(panelWidth, panelHeight, knobShape, DRule.IDENTITY);

        // Now add labels and ticks if desired, and finally add the real knob objects.
        if (parameter != null) {
            // Add value labels.
            if (showsLabels()) {
                // The left label always shows the text for 0.0 and the right label the text for
                // 1.0, whatever values the enum holds.
                leftLabel = new DString(drawContext, 48.0f, 58.0f, 70.0f, labelFont, 1, parameter.formatValue(0.0));
                rightLabel = new DString(drawContext, 144.0f, 58.0f, 70.0f, labelFont, 1, parameter.formatValue(1.0));

                displayList.add(leftLabel);
                displayList.add(rightLabel);
            }
            
            // Add tick marks.
            if (showsTicks()) {
                // One tick per enum entry, each rotated to that entry's angle. showsTicks()
                // returns false here, so ticks appear only in subclasses that override it.
                Symbol tickStar = new Symbol(new DvgShape(tickPath, shadowStyle));
                Parameter.EnumMapping.EnumEntry[] enumData = parameter.getEnumValues();
                for (int i=0; i<enumData.length; i++) {
                    double angle = angleFor(enumData[i].getValue());
                    DRule rule = new DRule(AffineTransform.getRotateInstance(angle));
                    displayList.add(new DObject(panelWidth, panelHeight, tickStar, rule));
                }
            }
            // Ticks go first, then the track, then the disc and the rotating symbol, in that list
            // order.
            displayList.add(track);
            
            // Make the rendered knob move with the parameter.
            displayList.add(knobCircle);
            displayList.add(switchObject);
            
            // Called only after switchObject and the labels have been assigned.
            refresh();
        }
    }
 
    protected boolean showsLabels() {
        return true;
    }
    
    protected boolean showsTicks() {
        return false;
    }

    @Override
    protected void updateDisplay() {
        if (switchObject != null) {
            // getRotateInstance takes radians; for example, a two-entry enum with the value 1.0 at
            // index 1 turns the knob by 0.6.
            DRule dRule = new DRule(AffineTransform.getRotateInstance(angleFor(parameter.getDoubleValue())));
            switchObject.updatePlacement(panelWidth, panelHeight, dRule);
        }
        
        if (leftLabel != null) {
            leftLabel.setText(parameter.formatValue(0.0));
        }

        if (rightLabel != null) {
            rightLabel.setText(parameter.formatValue(1.0));
        }
    }

    /**
     * Fixed table by enum size. Two entries give ±0.6. Three give -1.0, 0, 1.0. Four give -1.35,
     * -0.45, 0.45, 1.35. Five give -2, -1, 0, 1, 2. A value that matches no entry takes the last
     * else branch, or -0.6 for two entries.
     */
    private double angleFor(double value) {
        // MAX_ANGLE spans the default spread from -2.5 to 2.5. ANGLE_3_POS is used for four
        // entries, and ANGLE_4_POS for three and five.
        final double MAX_ANGLE = 5.0;
        final double ANGLE_3_POS = 1.35;
        final double ANGLE_4_POS = 2.0;
        
        Parameter.EnumMapping.EnumEntry[] enumData = parameter.getEnumValues();
        int maxIndex = enumData.length - 1;
        int index = indexOf(enumData, value);

        switch (maxIndex) {
            // A single entry always sits at angle 0.
            case 0:
                return 0.0;
            case 1:
                return index == 1 ? 0.6 : -0.6;
            case 2:
                if (index == 0) {
                    return -(ANGLE_4_POS / 2.0);
                }
                else {
                    if (index == 1) {
                        return 0.0;
                    }
                    else {
                        return (ANGLE_4_POS / 2.0);
                    }
                }
            case 3:
                if (index == 0) {
                    return -ANGLE_3_POS;
                }
                else if (index == 1) {
                    return -(ANGLE_3_POS / 3.0);
                }
                else if (index == 2) {
                    return (ANGLE_3_POS / 3.0);
                }
                else {
                    return (ANGLE_3_POS);
                }
            case 4:
                if (index == 0) {
                    return -ANGLE_4_POS;
                }
                else if (index == 1) {
                    return -(ANGLE_4_POS / 2.0);
                }
                else if (index == 2) {
                    return 0.0;
                }
                else if (index == 3) {
                    return (ANGLE_4_POS / 2.0);
                }
                else {
                    return (ANGLE_4_POS);
                }
            default:
                // Spreads the entries evenly. For example, six entries give maxIndex 5, so index 2
                // lands at -2.5 + 5*2/5 = -0.5.
                return -(MAX_ANGLE / 2.0) +  ((double) MAX_ANGLE * (double) index) / (double) maxIndex;
        }
    }

    /**
     * Returns the index in the enum mapping array equal to the parameter value,
     * or Integer.MAX_VALUE if no such mapping is defined.
     * 
     * @param enumData the all of the mapped values for an enum.
     * @param value the parameter value to look for.
     * @return the index for the value.
     */
    static int indexOf(Parameter.EnumMapping.EnumEntry[] enumData, double value) {
        // Uses exact double equality and returns the first matching index, so a value that differs
        // by rounding counts as not found.
        for (int i=0; i<enumData.length; i++) {
            if (value == enumData[i].getValue()) {
                return i;
            }
        }
        return Integer.MAX_VALUE;
    }
    
    @Override
    public void onMouseDragged(Point2D pt, MouseEvent ev, DObject dobj) {
        // getBounds2 of the unrotated knob is the hit area, and the hint appears only if the
        // parameter can be dragged. Anywhere else, PanelTile's drag handling runs.
        if (knob.getBounds2().contains(pt) && parameter.canDrag()) {
            // Show a hint in the status bar that clicking actuates the switch.
            dobj.showStatus(Toolbox.getString("NOTE_CLICK_TO_ACTUATE"));
        }
        else {
            super.onMouseDragged(pt, ev, dobj);
        }
    }

    /**
     * Clicking the knob with the right button toggles the value between
     * 0 and 1.
     */
    @Override
    public void onMouseReleased(Point2D pt, MouseEvent ev, DObject dobj) {
        // Only a left click inside the knob on a draggable parameter acts; other releases are
        // ignored.
        if (UiUtils.isLeftClick(ev) && knob.getBounds2().contains(pt) && parameter.canDrag()) {
            // Any non-zero value counts as on, so 0.5 becomes 0.0 and 0.0 becomes 1.0.
            boolean isOne = parameter.getDoubleValue() != 0.0;
            try {
                parameter.setValue(isOne ? 0.0 : 1.0);
            } catch (Exception ex) {
                // A failed setValue is shown to the user instead of being passed up to the mouse
                // handler's caller.
                Toolbox.showException(ex);
            }
        }
    }
}
