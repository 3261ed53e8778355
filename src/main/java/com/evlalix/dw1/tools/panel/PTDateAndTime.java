/*
 * Shows a clock tile with the current time and date, refreshed by a Swing timer. The formats are
 * read from user preferences once per class load, falling back to the locale's short styles.
 * addShapes builds the texts, starts the timer and draws the first reading at once; each tick
 * calls updateClock, and reset stops the timer.
 */
package com.evlalix.dw1.tools.panel;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DString;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DvgShape;
import com.evlalix.dw1.tools.diagram.TextStyle;
import com.evlalix.dw1.tools.model.UserData;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.Timer;

public class PTDateAndTime extends PanelTile implements ActionListener {
    private static final TextStyle timeTextStyle =
            new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 60));
    private static final TextStyle dateTextStyle =
            new TextStyle(Color.black, new Font("sansserif", Font.BOLD, 40));

    private static final int TIMER_INTERVAL_MS = 1000;
   
    private static DateFormat timeFormat = null;
    private static DateFormat dateFormat = null;
    static {
        // A missing preference, or a pattern that SimpleDateFormat rejects, leaves the format
        // null, so the short locale style is used instead. A rejected pattern is logged.
        String p = Toolbox.prefs.get("operator-panel-custom-time-format",  null);
        if (null != p) {
            try {
                timeFormat = new SimpleDateFormat(p);
            } catch (Exception e) {
                Toolbox.logException(e);
            }
        }
        if (null == timeFormat) {
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        }
        
        p = Toolbox.prefs.get("operator-panel-custom-date-format",  null);
        if (null != p) {
            try {
                dateFormat = new SimpleDateFormat(p);
            } catch (Exception e) {
                Toolbox.logException(e);
            }
        }
        if (null == dateFormat) {
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        }
    }

    private DString timeText = null;
    private DString dateText = null;
    /**
     * Fires actionPerformed every 1000 ms on the Swing event thread. It is created stopped, and
     * addShapes is what starts it.
     */
    private final Timer clockTimer = new Timer(TIMER_INTERVAL_MS, this);

    public PTDateAndTime(final UserData.PanelTileD tile) {
        super(tile);
    }

    @Override
    public void reset() {
        super.reset();

        // Stops the ticks; only addShapes starts them again.
        clockTimer.stop();
    }

    @Override
    public String toString() {
        return "Data And Time panel tile ";
    }

    @Override
    public void actionPerformed(final ActionEvent ev) {
        updateClock();
    }

    @Override
    protected void addShapes(final ArrayList shapes, final DVGDocument dvg) {
        shapes.add(bodyShape);

        shapes.add(new DvgShape(
                "M 5 30 L 187 30 L 187 10 Q 187 5 182 5 L 10 5 Q 5 5 5 10 Z",
                lightStyle));
        shapes.add(new DString(
                96, 25,
                160, titleStyle,
                1,
                Toolbox.getString("LABEL_DATE_AND_TIME")));

        timeText = new DString(dvg,
                96, 110,
                160, timeTextStyle,
                1, "");
        shapes.add(timeText);

        dateText = new DString(dvg,
                96, 170,
                160, dateTextStyle,
                1, "");
        shapes.add(dateText);

        // updateClock runs right away so the texts are not blank until the first tick.
        clockTimer.start();
        updateClock();
    }

    /**
     * Formats one Date for both texts so that time and date come from the same instant. A text
     * that has not been created yet is skipped.
     */
    private void updateClock() {
        final Date now = new Date();

        if (null != timeText) {
            timeText.setText(timeFormat.format(now));
        }

        if (null != dateText) {
            dateText.setText(dateFormat.format(now));
        }
    }

}
