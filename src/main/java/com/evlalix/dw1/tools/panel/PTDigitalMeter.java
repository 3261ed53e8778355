/*
 * Shows a numeric parameter as large text inside a grey frame, with its units underneath and, when
 * hasExtraSegments() holds, a second value line. addShapes lays out the title bar, a hidden
 * indicator arrow, the frame and the texts, then calls updateState and refresh. updateDisplay
 * rewrites the texts from the parameter and from getDisplayParameter(). Releasing the mouse inside
 * the frame opens the value editor when the parameter allows dragging.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class PTDigitalMeter extends PTParameter {
    private static final TextStyle valueStyle =
            new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 60));
    private static final TextStyle secondaryValueStyle =
            new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 60));
    private static final TextStyle unitStyle =
            new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 30));

    /**
     * Both colours are the same grey, so the frame reads as one flat area behind the value.
     */
    private static final Color backgroundColor = new Color(0xCCCCCC);
    private static final ShapeStyle frameStyle2 =
        new ShapeStyle(backgroundColor, backgroundColor, ShapeStyle.ZERO_WIDTH_STROKE);

    private static GeneralPath framePath = null;
    static {
        try {
            framePath = DvgShape.parsePath("R 10 50 172 60");
        } catch (Exception e) {
            Toolbox.logException(e);
        }
    }

    /**
     * The texts are created only when a parameter is bound, and secondaryValueText also needs
     * hasExtraSegments(). Each stays null otherwise, which updateDisplay checks.
     */
    private DvgShape frameShape2 = null;
    private DString valueText = null;
    private DString secondaryValueText = null;
    private DString unitText = null;

    public static int getID() {
        return 26;
    }

    public static boolean isRecommended(Parameter param) {
        return param.info.type == ParameterType.NUMERIC;
    }

    public PTDigitalMeter(final UserData.PanelTileD tile, final Parameter param) {
        super(tile, param);
    }

    @Override
    public String toString() {
        return "Digital Meter panel tile " + parameter.toString();
    }

    @Override
    protected void addShapes(final ArrayList shapes, final DVGDocument dvg) {
        shapes.add(bodyShape);

        frameShape = new DvgShape("M 5 30 L 187 30 L 187 10 Q 187 5 182 5 L 10 5 Q 5 5 5 10 Z", lightStyle);
        shapes.add(frameShape);

        // Arrow
        arrowShape = new DvgShape(
                "M 170 9 L 180 26 L 160 26 L 170 9 M 170 16 L 170 20 M 170 23", indicatorStyle);
        // Created hidden, so the tile shows no indicator until the inherited arrowShape is made
        // visible.
        arrowShape.setVisible(false);
        shapes.add(arrowShape);

        // Interior frame
        frameShape2 = new DvgShape(framePath, frameStyle2, dvg);
        shapes.add(frameShape2);

        if (null != parameter) {
            shapes.add(new DString(
                    dvg,
                    96, 25,
                    160, titleStyle,
                    1,
                    parameter.getDisplayName()));

            valueText = new DString(
                    dvg,
                    96, 100,
                    172, valueStyle,
                    1,
                    "");
            shapes.add(valueText);

            // Starts with the display parameter's units; updateDisplay rewrites it on each update
            // so that changed units show.
            unitText = new DString(dvg,
                    96, 220,
                    160, unitStyle,
                    1,
                    getDisplayParameter().getUnits());
            shapes.add(unitText);

            if (hasExtraSegments()) {
                secondaryValueText = new DString(
                        dvg,
                        96, 180,
                        172, secondaryValueStyle,
                        1,
                        "");
                shapes.add(secondaryValueText);

            }

            // updateState runs before refresh, once all texts exist.
            updateState();
            refresh();
        }
    }

    @Override
    protected void updateDisplay() {
        // The main line shows parameter's own value and the optional second line shows
        // getDisplayParameter()'s value, each formatted by its own parameter. The units always
        // follow the display parameter.
        if (null != parameter) {
            if (null != valueText) {
                valueText.setText(parameter.formatValue(parameter.getDoubleValue(), false));
            }

            if (null != secondaryValueText) {
                secondaryValueText.setText(
                    getDisplayParameter().formatValue(getDisplayParameter().getDoubleValue(), false));
            }

            if (null != unitText) {
                unitText.setText(getDisplayParameter().getUnits());
            }
        }
    }

    @Override
    public void onMouseDragged(final Point2D pt, final MouseEvent e, final DObject dob) {
        // Unlike the release handler, this does not check the frame bounds: any drag on a
        // draggable parameter only shows the hint.
        if (parameter.canDrag()) {
            // Allow editing by clicking
            dob.showStatus(Toolbox.getString("NOTE_CLICK_TO_SET"));
        } else {
            super.onMouseDragged(pt, e, dob);
        }
    }

    @Override
    public void onMouseReleased(final Point2D pt, final MouseEvent e, final DObject dob) {
        // Only a release inside the interior frame opens the editor; any other release is ignored.
        if (frameShape2.getBounds2().contains(pt) && parameter.canDrag()) {
            // Allow editing by clicking
            openEditor(pt, e, dob);
        }
    }

}
