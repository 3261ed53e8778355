package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DContext;
import com.evlalix.dw1.tools.diagram.DSFD;
import com.evlalix.dw1.tools.model.Device;
import com.evlalix.dw1.tools.model.DeviceFunctionBlock;
import com.evlalix.dw1.tools.model.FunctionBlock;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Only static members; never instantiated.
 */
public abstract class UiUtils
{
    public static final Insets ZERO_INSETS = new Insets(0, 0, 0, 0);

    // Default UI properties.
    public static final Color TRANSPARENT_WHITE;             // white, transparent
    public static final Color WHITE_COLOR;                   // white
    public static final Color LIGHT_GRAY;                    // 0xF0F0F0 on Mac, else 0xD0D0D0
    public static final Color MID_GRAY;                      // 0xD0D0D0 on Mac, else 0xB0B0B0
    public static final Color PANEL_BACKGROUND;              // LIGHT_GRAY
    public static final Color DARK_TEXT;                     // #202020

    public static final Color FIELD_BACKGROUND;              // LIGHT_GRAY
    public static final Color BUTTON_FACE;                   // LIGHT_GRAY
    public static final Color TAB_BACKGROUND;                // LIGHT_GRAY
    public static final Color HEADER_BACKGROUND;             // LIGHT_GRAY
    public static final Color ROW_BACKGROUND;                // LIGHT_GRAY
    public static final Color GREEN_TEXT;                    // #00C000
    public static final Color RED_TEXT;                      // #C02000
    public static final Color OLIVE_TEXT;                    // #808000
    public static final Color LIGHT_BLUE;                    // #E06402
    public static final Color ERROR_TEXT;                    // RED_TEXT (#C02000)
    public static final Color SELECTED_BLUE;                 // LIGHT_BLUE (#E06402)
    public static final Color HIGHLIGHT_BLUE;                // LIGHT_BLUE (#E06402)

    // Additional named colors.
    public static final Color TEAL_TEXT;                    // #306030
    public static final Color PALE_BLUE;                    // #D8E8D8
    public static final Color DISABLED_TEXT;                // #503030
    public static final Color PALE_GRAY;                    // #E0D0D0
    public static final Color PALE_GRAY_ALT;                // PALE_GRAY (#E0D0D0)
    public static final Color NAVY_TEXT;                    // #305050
    public static final Color STEEL_BLUE;                   // #D0E0E0
    public static final Color DISABLED_FG;                  // DISABLED_TEXT (#503030)
    public static final Color LAVENDER;                     // #BBCCDD
    public static final Color PALE_CYAN;                    // #CCCCFF
    public static final Color SHADOW;                       // #60000000
    public static final Color CREAM;                        // #FFFFEE
    public static final BasicStroke THIN_STROKE;            // WIDTH=1.5
    public static final Color OLIVE_DARK;                   // #804000
    public static final Color SHADOW_DARK;                  // #30808080
    public static final Color SHADOW_SOFT;                  // #30404040
    public static final Color SHADOW_MEDIUM;                // #60A08080
    public static final Color OVERLAY_SOFT;                 // #108080FF
    public static final Color ORANGE_RED;                   // #FF2020
    public static final Color SHADOW_LIGHT;                 // #60D0D0D0
    public static final Color GRAY_TEXT;                    // #808080
    public static final Color OVERLAY_FAINT;               // #60808080
    public static final Color CHARCOAL;                     // #404040
    public static final Color MID_GRAY_TEXT;                // #D0D0D0
    public static final Color WHITE_ALT;                    // #FFFFFF
    public static final Color ORANGE;                       // Color.ORANGE
    public static final Color BROWN;                        // #8B0000
    public static final Color HALO_FAINT;                   // #880000FF
    public static final Stroke THICK_STROKE;               // WIDTH=5.0
    public static final Color HALO_CLEAR;                   // #88000000
    public static final Color HALO_DIM;                     // #88006696
    public static final Stroke HAIRLINE_STROKE;             // WIDTH=1.0
    public static final Color HALO_FAINT_ALT;               // #880000FF
    public static final Color HALO_DIM_ALT;                 // #88006696
    public static final Stroke MEDIUM_STROKE;               // WIDTH=3.0
    public static final int ICON_SIZE = 64;

    public static final Color LIGHT_GRAY_ALT;                // #F0F0F0
    public static final Color PALE_GRAY_2;                   // #C0C0F0
    public static final Color GRAY_BG;                       // #B0B0B0
    public static final Color GRAY_BG_2;                     // #A0A0D0
    public static final Color GRAY_DARK;                     // #8080F0
    public static final Color WHITE_DEFAULT;                 // WHITE_COLOR

    // Offsets.
    public static final double OFFSET_12;                    // 12.0
    public static final double NEG_OFFSET_12;                // -12.0
    public static final double OFFSET_24;                    // 24.0
    public static final double NEG_OFFSET_12_ALT;            // -12.0
    public static final double OFFSET_24_ALT;                // 24.0
    /** Cursor types. */
    public static final Cursor FINGER_CURSOR;
    /** Cursor over a popup-menu button. */
    public static final Cursor MENU_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

    public static final Cursor DEFAULT_CURSOR;

    /**
     * Base colors are assigned before the colors that alias them, for example LIGHT_GRAY before
     * PANEL_BACKGROUND. Every static final field here must be assigned exactly once.
     */
    static
    {
        boolean mac = Toolbox.isMac();

        // Default UI properties.
        TRANSPARENT_WHITE = new Color(0xFFFFFF | (0x00 << 24), true);
        WHITE_COLOR = Color.white;
        LIGHT_GRAY = mac ? new Color(0xF0F0F0) : new Color(0xD0D0D0);
        MID_GRAY = mac ? new Color(0xD0D0D0) : new Color(0xB0B0B0);
        PANEL_BACKGROUND = LIGHT_GRAY;
        DARK_TEXT = new Color(0x202020);

        // Derived colors.
        FIELD_BACKGROUND = LIGHT_GRAY;
        BUTTON_FACE = LIGHT_GRAY;
        TAB_BACKGROUND = LIGHT_GRAY;
        HEADER_BACKGROUND = LIGHT_GRAY;
        ROW_BACKGROUND = LIGHT_GRAY;
        GREEN_TEXT = new Color(0x00C000);
        RED_TEXT = new Color(0xC02000);
        OLIVE_TEXT = new Color(0x808000);
        LIGHT_BLUE = new Color(0xE06402);
        ERROR_TEXT = RED_TEXT;
        SELECTED_BLUE = LIGHT_BLUE;
        HIGHLIGHT_BLUE = LIGHT_BLUE;

        // Additional named colors.
        TEAL_TEXT = new Color(0x306030);
        PALE_BLUE = new Color(0xD8E8D8);
        DISABLED_TEXT = new Color(0x503030);
        PALE_GRAY = new Color(0xE0D0D0);
        PALE_GRAY_ALT = PALE_GRAY;
        NAVY_TEXT = new Color(0x305050);
        STEEL_BLUE = new Color(0xD0E0E0);
        DISABLED_FG = DISABLED_TEXT;
        LAVENDER = new Color(0xBBCCDD);
        PALE_CYAN = new Color(0xCCCCFF);
        // With hasalpha true, the top byte is alpha: 0x60 is 96 of 255, about 38% opaque.
        SHADOW = new Color(0x60000000, true);
        CREAM = new Color(0xFFFFEE);
        THIN_STROKE = new BasicStroke(1.5f);
        OLIVE_DARK = new Color(0x804000);

        // Shadow / halo colors.
        SHADOW_DARK = new Color(0x30808080, true);
        SHADOW_SOFT = new Color(0x30404040, true);
        SHADOW_MEDIUM = new Color(0x60A08080, true);
        OVERLAY_SOFT = new Color(0x108080FF, true);
        ORANGE_RED = new Color(0xFF2020);
        SHADOW_LIGHT = new Color(0x60D0D0D0, true);
        GRAY_TEXT = new Color(0x808080);
        OVERLAY_FAINT = new Color(0x60808080, true);
        CHARCOAL = new Color(0x404040);
        MID_GRAY_TEXT = new Color(0xD0D0D0);
        WHITE_ALT = Color.white;
        ORANGE = Color.ORANGE;
        BROWN = new Color(0x8B0000);

        // Alpha 0x88 is 136 of 255, about 53% opaque.
        HALO_FAINT = new Color(0x880000FF, true);
        THICK_STROKE = new BasicStroke(5.0f);
        HALO_CLEAR = new Color(0x88000000, true);
        HALO_DIM = new Color(0x88006696, true);
        HAIRLINE_STROKE = new BasicStroke(1.0f);
        HALO_FAINT_ALT = new Color(0x880000FF, true);
        HALO_DIM_ALT = new Color(0x88006696, true);
        MEDIUM_STROKE = new BasicStroke(3.0f);

        LIGHT_GRAY_ALT = new Color(0xF0F0F0);
        PALE_GRAY_2 = new Color(0xC0C0F0);
        GRAY_BG = new Color(0xB0B0B0);
        GRAY_BG_2 = new Color(0xA0A0D0);
        GRAY_DARK = new Color(0x8080F0);
        WHITE_DEFAULT = WHITE_COLOR;

        // Offsets.
        OFFSET_12 = 12.0;
        // Derived from OFFSET_12: the negatives are -12.0 and the doubles are 2 * 12.0 = 24.0.
        NEG_OFFSET_12 = -OFFSET_12;
        OFFSET_24 = 2.0 * OFFSET_12;
        NEG_OFFSET_12_ALT = -OFFSET_12;
        OFFSET_24_ALT = 2.0 * OFFSET_12;

        // A 16 px image on Mac and a 32 px image elsewhere, both with the hotspot at (6, 1).
        FINGER_CURSOR = Toolbox.getCursor(Toolbox.isMac() ? "cursorFinger16.gif" : "cursorFinger32.gif", new Point(6, 1));
        DEFAULT_CURSOR = Cursor.getDefaultCursor();
    }

    //----------------------------------------------------------------------------------------------------

    /**
     * Opens the target in the specified tool, resolving and substituting the "$xxx"
     * pseudofiles (if any) that may be present.
     */
    public static void openTarget(Component component, String target, DContext context)
    {
        // A null event makes openAt behave like a single click with no modifiers, so the target
        // opens in the component's own tool.
        openAt(null, component, target, context);
    }

    /**
     * If the menu modifier is down since the time of the specified mouse event, opens
     * the target in a new frame.  If the mouse event's shift modifier is also down,
     * the current tool will be moved to the front in addition to opening a new
     * frame.  If the Capabilities say we can open a new editor, and the alt
     * modifier is down, opens the target in a new editor.
     *
     * Otherwise, opens the target in the tool of the mouse event's component.
     *
     * This method also resolves and substitutes the "$xxx" pseudofiles (if any)
     * that may be present.
     */
    public static void openFromMouse(MouseEvent e, String target)
    {
        openFromMouseWithContext(e, target, null);
    }

    /**
     * If the menu modifier is down since the time of the specified mouse event, opens
     * the target in a new frame.  If the mouse event's shift modifier is also down,
     * the current tool will be moved to the front in addition to opening a new
     * frame.  If the Capabilities say we can open a new editor, and the alt
     * modifier is down, opens the target in a new editor.
     *
     * Otherwise, opens the target in the tool of the mouse event's component.
     *
     * This method also resolves and substitutes the "$xxx" pseudofiles (if any)
     * that may be present.
     */
    public static void openFromMouseWithContext(MouseEvent e, String target, DContext context)
    {
        // The event must be non-null, since its component is read here.
        openAt(e, e.getComponent(), target, context);
    }

    /**
     * If the menu modifier is down at the time of the specified mouse event, opens
     * the target in a new frame of the specified component's tool.  If the mouse
     * event's shift modifier is also down, the tool will be moved to the front in
     * addition to opening a new frame.  If the Capabilities say we can open a new
     * editor, and the alt modifier is down, opens the target in a new editor.
     *
     * Otherwise, opens the target in the specified component's tool.
     *
     * Resolves and substitutes the "$xxx" pseudofiles (if any) that may be
     * present.
     */
    public static void openAt(MouseEvent e, Component component, String target, DContext context)
    {
        KeyModifiers tool = null;
        // Only these two component kinds supply a tool. For any other component nothing is opened.
        if (component instanceof DiagramView)
        {
            tool = ((DiagramView)component).getTool();
        }
        else if (component instanceof DSFD.EntryListBase)
        {
            tool = ((DSFD.EntryListBase)component).getEditor();
        }

        // Double and further clicks open nothing. A null event counts as a single click.
        if ((tool != null) && ((e == null) || (e.getClickCount() == 1)))
        {
            KeyModifiers editor = null;
            // The menu modifier is checked first, so it wins over alt when both are held.
            if (UiUtils.isMenuModifierDown(e))       // Open in a new frame.
            {
                editor = FrameManager.openFrame(tool);
                if ((e != null) && e.isShiftDown())  // Also raise the tool.
                {
                    tool.toFront();
                }
            }
            else if (Capabilities.hasEditor() && (e != null) && e.isAltDown())
            {
                // Capability check: can open a new editor.
                try
                {
                    // If the editor cannot be created, the exception is logged and nothing is
                    // opened.
                    editor = new ReloadingEditor();  // Open in a new editor.
                }
                catch (Exception ex)
                {
                    Toolbox.logException(ex);
                    return;
                }
            }
            else
            {
                editor = tool;               // Open in the same frame.
            }

            // A null target passes through resolveTarget unchanged. Pseudofiles are only replaced
            // when the context has a device.
            editor.openDocument(UiUtils.resolveTarget(target, context), context);
        }
    }

    /**
     * Resolves the specified target, substituting the "$dev" and "$fbe" pseudofiles if present.
     * The "$dev" pseudofile is resolved to the directory file (if the device has one) or the
     * device's own file.  The "$fbe" pseudofile is resolved to fbe.dvg or to the device's own
     * file if the context does not contain an appropriate function block.
     */
    public static String resolveTarget(String target, DContext context)
    {
        // Without a context device, "$dev" and "$fbe" are returned as given.
        if ((target != null) && (context != null) && context.hasDevice())
        {
            Device device = context.getDevice();
            if (target.equals("$dev"))  // Resolve "$dev".
            {
                if (Capabilities.isSupported(device) && device.hasDirectory())
                {
                    target = "directory.dvg";
                }
                else
                {
                    target = device.getDvgPath();
                }
            }
            else if (target.equals("$fbe"))  // Resolve "$fbe".
            {
                // Off-device function blocks get fbe.dvg even when the device is not supported.
                if (Capabilities.isSupported(device) || UiUtils.hasFunctionBlockOffDevice(context))
                {
                    target = "fbe.dvg";
                }
                else
                {
                    target = device.getDvgPath();
                }
            }
        }
        return (target);
    }

    /**
     * Returns true if the specified context has a non-null function block chosen
     * that is not attached to any device.
     */
    public static boolean hasFunctionBlockOffDevice(DContext context)
    {
        // Precondition: context is non-null. When the function block is not a DeviceFunctionBlock,
        // getDevice must also be non-null. resolveTarget calls this only after hasDevice is true.
        FunctionBlock fb = context.getFunctionBlock();
        if (fb == null)
        {
            return (false);
        }
        else if ((fb instanceof DeviceFunctionBlock) || !context.getDevice().isVirtual())
        {
            return (false);
        }
        else
        {
            return (true);
        }
    }

    /**
     * Returns whether or not the first mouse button is set in the specified mouse event.
     */
    public static boolean isLeftClick(MouseEvent e)
    {
        return ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK);
    }

    /**
     * Returns whether or not the middle mouse button is clicked in the specified mouse event.
     */
    public static boolean isMiddleClick(MouseEvent e)
    {
        // InputEvent.BUTTON2_MASK has the same bit value as ALT_MASK, so an alt-modified event
        // also passes this test.
        return ((e.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK);
    }

    /**
     * Returns whether or not this event is popup trigger.
     */
    public static boolean isPopupTrigger(MouseEvent e)
    {
        int flags = e.getModifiers();
        // Also true for a control-modified press of any button. BUTTON3_MASK has the same bit
        // value as META_MASK, so a meta-modified event passes too.
        return ((flags & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) || ((flags & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK);
    }

    /**
     * Returns whether or not the "menu modifier" is down since the time of the specified mouse event.
     * On Macintosh, the menu modifier is the command key, else it is the control key.
     */
    public static boolean isMenuModifierDown(MouseEvent e)
    {
        if (e != null)
        {
            // Reads the modifiers recorded in the event, not the current keyboard state.
            return (Toolbox.isMac() ? e.isMetaDown() : e.isControlDown());
        }
        else
        {
            return (false);
        }
    }

    /**
     * Returns whether or not the "menu modifier" was active when the specified action
     * event occurred.  On Macintosh, the menu modifier is the command key, else it is
     * the control key.
     *
     * Usage:  isMenuModifierAction((ActionEvent) e);
     */
    public static boolean isMenuModifierAction(ActionEvent e)
    {
        if (e == null)
        {
            return (false);
        }
        else
        {
            if (Toolbox.isMac())
            {
                return ((e.getModifiers() & ActionEvent.META_MASK) == ActionEvent.META_MASK);
            }
            else
            {
                return ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
            }
        }
    }

    /**
     * Returns whether or not the "menu modifier" is down since the time of the
     * specified input event.  On Macintosh, the menu modifier is the command key, else
     * it is the control key.
     */
    public static boolean isMenuModifierInput(InputEvent e)
    {
        if (e == null)
        {
            return (false);
        }
        else
        {
            return (Toolbox.isMac() ? e.isMetaDown() : e.isControlDown());
        }
    }

    /**
     * Returns whether or not the "shift" modifier was active when the specified action
     * event occurred.
     *
     * Usage:  isShiftAction((ActionEvent) e);
     */
    public static boolean isShiftAction(ActionEvent e)
    {
        return ((e != null) && ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK));
    }

    /**
     * Returns whether or not the alt modifier was active when the specified
     * action event occurred.
     *
     * Usage:  isMiddleAction((ActionEvent) e);
     */
    public static boolean isMiddleAction(ActionEvent e)
    {
        return ((e != null) && ((e.getModifiers() & ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK));
    }

    /**
     * Sets the current color to the specified color, optionally flattening the color to
     * 100% alpha.
     */
    public static void setPaintFlattened(Graphics2D g, boolean isFlat, Color c)
    {
        if (isFlat)
        {
            g.setPaint(flattenAlpha(c));
        }
        else
        {
            g.setPaint(c);
        }
    }

    /**
     * Returns the color which is closest to the specified color, with 100% alpha.
     */
    public static Color flattenAlpha(Color c)
    {
        // Composites the color over white. For example, alpha 96 with red 0 gives 0 + (255 - 96) =
        // 159, and red 255 gives 96 + 159 = 255, so each channel stays within 0..255. Integer
        // division truncates.
        int alpha = c.getAlpha();
        if (alpha == 255)
        {
            // An opaque color is returned as the same instance, not a copy.
            return (c);
        }
        else
        {
            int red = alpha * c.getRed() / 255 + (255 - alpha);
            int green = alpha * c.getGreen() / 255 + (255 - alpha);
            int blue = alpha * c.getBlue() / 255 + (255 - alpha);

            return (new Color(red, green, blue));
        }
    }

    /**
     * Displays the specified menu as a popup menu at the current mouse location.
     */
    public static void showPopupAtMouse(JPopupMenu menu, MouseEvent e)
    {
        UiUtils.showPopupAt(menu, e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Displays the specified menu as a popup menu attached to the component that
     * generated the specified action event.
     */
    public static void showPopupFromAction(JPopupMenu menu, ActionEvent e)
    {
        Object o = e.getSource();
        if (o instanceof Component)
        {
            UiUtils.showPopupAt(menu, (Component)o, 0, 0);
        }
        else
        {
            throw new RuntimeException("unable to show popup");
        }
    }

    /**
     * Displays the specified menu popup menu at the specified location relative to the
     * specified component's upper left corner.
     */
    public static void showPopupAt(JPopupMenu menu, Component component, int x, int y)
    {
        // The component must be showing, because getLocationOnScreen throws otherwise.
        int dx = component.getLocationOnScreen().x;
        int dy = component.getLocationOnScreen().y;
        // The clamp works in screen coordinates. The result is converted back to
        // component-relative coordinates for show.
        Point location = UiUtils.clampPopupLocation(menu, dx + x, dy + y, component.getGraphicsConfiguration());
        menu.show(component, location.x - dx, location.y - dy);
    }

    /**
     * Returns the clamped location of the menu onscreen at the specified location.
     */
    public static Point clampPopupLocation(JPopupMenu menu, int x, int y, GraphicsConfiguration screen)
    {
        // The preferred size is used because the popup is not shown yet and may have no real size.
        Dimension size = menu.getPreferredSize();
        int w = size.width;
        int h = size.height;
        int xMax = x + w;
        int yMax = y + h;

        Rectangle bounds = screen.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screen);

        int top = bounds.y + insets.top;
        int bottom = bounds.y + bounds.height - insets.bottom;
        int left = bounds.x + insets.left;
        int right = bounds.x + bounds.width - insets.right;

        // Only one edge is corrected per axis. A menu taller than the usable area is pushed up to
        // bottom - h, which can end above top.
        if (y < top)
        {
            y = top;
        }
        else if (yMax > bottom)
        {
            y = bottom - h;
        }
        if (x < left)
        {
            x = left;
        }
        else if (xMax > right)
        {
            // Overflowing the right edge flips the menu to the left of x instead of aligning it
            // with the edge. For example, x = 1900, w = 100 and right = 1920 give x = 1800.
            x -= w;
        }

        return (new Point(x, y));
    }

    /**
     * Returns the frame containing the specified event's component, or null
     * if the component has no associated frame.
     *
     * Usage:  getFrameFromEvent((ComponentEvent) e);
     */
    public static Frame getFrameFromEvent(ComponentEvent e)
    {
        return (UiUtils.getFrame(e.getComponent()));
    }

    /**
     * Returns the enclosing frame of the specified component, or null if the
     * component has no enclosing frame.
     *
     * Usage:  getFrame((Component) c);
     */
    public static Frame getFrame(Component component)
    {
        Frame frame = null;
        if (component instanceof Frame)
        {
            frame = (Frame)component;
        }
        else
        {
            Component root = SwingUtilities.getRoot(component);
            if (root instanceof Frame)
            {
                frame = (Frame)root;
            }
        }
        return (frame);
    }

    /**
     * Returns the tool window containing the specified event's component, or null
     * if the component's root is not a tool window.
     *
     * Usage:  getToolWindowFromEvent((ComponentEvent) e);
     */
    public static KeyModifiers getToolWindowFromEvent(ComponentEvent e)
    {
        return (UiUtils.getToolWindow(e.getComponent()));
    }

    /**
     * Returns the tool window containing the specified component, or null if the
     * component's root is not a tool window.
     *
     * Usage:  getToolWindow((Component) c);
     */
    public static KeyModifiers getToolWindow(Component component)
    {
        KeyModifiers win = null;
        if (component instanceof KeyModifiers)
        {
            win = (KeyModifiers)component;
        }
        else
        {
            Component root = SwingUtilities.getRoot(component);
            if (root instanceof KeyModifiers)
            {
                win = (KeyModifiers)root;
            }
        }
        return (win);
    }

    /**
     * Centers the dialog window horizontally on the specified component, keeping the
     * entire window onscreen.
     *
     * Usage:  UiUtils.centerOnComponent((JDialog) dialog, centerOnComponent);
     */
    public static void centerOnComponent(Component window, Component c)
    {
        int w = window.getWidth();
        int h = window.getHeight();
        // Centered horizontally on c and placed 30 px below c's top. Both positions come from getX
        // and getY, which are relative to c's parent. For example, c at x 100 with width 400 and a
        // window width of 200 gives x = 100 + 200 - 100 = 200.
        int x = c.getX() + c.getWidth() / 2 - w / 2;
        int y = c.getY() + 30;
        // Clamps against the width and height of the maximum window bounds. The right edge is
        // checked before x < 0, so a window wider than the area ends up at x = 0.
        Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        if (x + w > b.width)
        {
            x = b.width - w;
        }
        if (x < 0)
        {
            x = 0;
        }
        if (y + h > b.height)
        {
            y = b.height - h;
        }
        if (y < 0)
        {
            y = 0;
        }

        window.setLocation(x, y);
    }

}
