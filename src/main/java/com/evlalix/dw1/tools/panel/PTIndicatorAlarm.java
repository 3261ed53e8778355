/*
 * Drives a blinking alarm lamp from a boolean parameter. updateDisplay watches for the value
 * turning nonzero, then plays a sound, starts a Swing timer and sets latched. Each timer tick
 * toggles flashOn, and refreshVisuals turns that into the primary shape switching between yellow
 * and the inactive style, while the secondary shape shows steady red. A left-click release inside
 * hitArea clears latched, so the flashing stops until the next rising edge.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.ShapeStyle;
import com.evlalix.dw1.tools.model.Parameter;
import com.evlalix.dw1.tools.model.ParameterType;
import com.evlalix.dw1.tools.model.UserData;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.Timer;

public class PTIndicatorAlarm extends PanelGreenIndicatorTile implements ActionListener {
    /**
     * Milliseconds between ticks; each tick flips flashOn once, so one full on/off flash takes two
     * ticks, 1200 ms.
     */
    private static final int blinkDelay = 600;

    private static final java.awt.Color yellowColor = new Color(0xffd020);
    private static final java.awt.Color redColor2 = new Color(0xff1018);

    private static final ShapeStyle yellowStyle = new ShapeStyle(yellowColor, yellowColor, ShapeStyle.ZERO_WIDTH_STROKE);
    private static final ShapeStyle redStyle = new ShapeStyle(redColor2, redColor2, ShapeStyle.ZERO_WIDTH_STROKE);

    /**
     * Last seen activation, kept so the sound and timer start only on a zero-to-nonzero change,
     * not on every update.
     */
    private boolean active = false;
    /**
     * Set on each rising edge and cleared only by a click on hitArea; while false an active alarm
     * shows steady red with an inactive primary shape.
     */
    private boolean latched = false;
    private boolean flashOn = false;
    private Timer blinkTimer;
    /**
     * Built from smallPath; the mouse handlers use only its bounds.
     */
    private DvgShape hitArea;

    public PTIndicatorAlarm(UserData.PanelTileD tile, Parameter parameter) {
        super(tile, parameter);
        // The tile is its own listener, so ticks arrive through actionPerformed on the Swing event
        // thread.
        blinkTimer = new Timer(blinkDelay, this);
        hitArea = new DvgShape(smallPath, backgroundStyle);
    }

    public static int getID() {
        return 25;
    }

    public static boolean isRecommended(Parameter parameter) {
        return (parameter.info.type == ParameterType.BOOLEAN) && (!parameter.canDrag());
    }

    public void reset() {
        super.reset();
        // Stops the timer but keeps active and latched; blinking resumes only after updateDisplay
        // sees the value drop to zero and rise again.
        blinkTimer.stop();
    }

    public String toString() {
        return "Alarm indicator panel tile " + parameter.toString();
    }

    protected void updateDisplay() {
        // Any nonzero value counts as on, so 0.5 or -1 both activate; only exactly 0 is off.
        boolean activated = parameter.getDoubleValue() != 0;
        // flashOn starts true so yellow shows at once instead of after the first 600 ms tick.
        if (activated && !active) {
            Toolbox.playSound("ahooga.aiff");
            blinkTimer.start();
            latched = true;
            flashOn = true;
        } else if (!activated) {
            blinkTimer.stop();
        }
        active = activated;
        refreshVisuals();
    }

    public void actionPerformed(ActionEvent e) {
        flashOn = !flashOn;
        refreshVisuals();
    }

    private void refreshVisuals() {
        // Before the shapes exist, styling is skipped, but the draw context is still told about
        // the update.
        if ((primaryShape != null) && (secondaryShape != null)) {
            if (active) {
                if (latched && flashOn) {
                    primaryShape.setStyle(yellowStyle);
                } else {
                    primaryShape.setStyle(inactiveStyle);
                }
                secondaryShape.setStyle(redStyle);
            } else {
                secondaryShape.setStyle(inactiveStyle);
                primaryShape.setStyle(inactiveStyle);
            }
        }
        if (drawContext != null) {
            drawContext.onTileUpdate(this);
        }
    }

    public void onMouseDragged(Point2D point, MouseEvent mouseEvent, DObject diagram) {
        // While latched, drags over the hit area show the cancel hint instead of the inherited
        // drag behaviour.
        if (latched && hitArea.getBounds2().contains(point)) {
            diagram.showStatus(Toolbox.getString("NOTE_CLICK_TO_CANCEL"));
        } else {
            super.onMouseDragged(point, mouseEvent, diagram);
        }
    }

    public void onMouseReleased(Point2D point, MouseEvent mouseEvent, DObject diagram) {
        // Non-left clicks and releases outside hitArea do nothing, and the inherited release
        // handler is never called.
        if (UiUtils.isLeftClick(mouseEvent) && hitArea.getBounds2().contains(point)) {
            blinkTimer.stop();
            latched = false;
            flashOn = false;
            refreshVisuals();
        }
    }

    /**
     * No single active style; refreshVisuals picks the styles itself.
     */
    protected ShapeStyle getActiveStyle() {
        return null;
    }

    protected GeneralPath getPrimaryPath() {
        return largePath;
    }
}
