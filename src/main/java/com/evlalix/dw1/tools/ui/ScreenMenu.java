package com.evlalix.dw1.tools.ui;

import java.awt.GraphicsConfiguration;
import java.awt.Point;

import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Normally, a JMenu will put its popup menu at its menu item location plus a preset
 * offset.  This JMenu will always keep its popup menus within the bounds of the
 * specified GraphicsConfiguration.
 */
public class ScreenMenu extends JMenu
{
    private GraphicsConfiguration screenConfiguration;

    /**
     * Constructor.
     */
    public ScreenMenu(String title, GraphicsConfiguration gc)
    {
        super(title);
        screenConfiguration = gc;
    }

    /**
     * Returns the popup menu origin, clamped to the bounds of the screen configuration.
     */
    protected Point getPopupMenuOrigin()
    {
        // The super origin is relative to this menu. It is converted to screen coordinates in
        // place, clamped, and converted back, because callers expect a menu-relative point.
        Point pt = super.getPopupMenuOrigin();
        SwingUtilities.convertPointToScreen(pt, this);
        pt = UiUtils.clampPopupLocation(getPopupMenu(), pt.x, pt.y, screenConfiguration);
        SwingUtilities.convertPointFromScreen(pt, this);
        return (pt);
    }
}
