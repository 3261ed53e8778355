/*
 * Shows a DVGDocument in a Swing panel through a scale and an offset, so that a document point
 * maps to the screen as (doc + offset) * scale and back as screen / scale - offset. Zoom methods
 * change the scale around the viewport centre, the last pointer position or a fitted rectangle,
 * and pan methods change the offset. setOffset is the only step that keeps part of the drawing on
 * screen. Mouse presses and releases go first to the object under the pointer, then to popup
 * menus, the shift-drag zoom box or the drawing itself. Keyboard actions arrive as command strings
 * in actionPerformed, and ViewState snapshots let the view be saved and put back.
 */
package com.evlalix.dw1.tools.ui;

import com.evlalix.dw1.tools.Capabilities;
import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.diagram.DObject;
import com.evlalix.dw1.tools.diagram.DVGDocument;
import com.evlalix.dw1.tools.diagram.DiagramTool;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * One instance listens to its own mouse, motion and wheel events, and handles its own keyboard
 * actions, so all input reaches the same scale and offset fields.
 */
public class DvgPanel extends JPanel implements MouseListener,
                                                        MouseMotionListener,
                                                        MouseWheelListener,
                                                        ActionListener {

    /**
     * Lower bound on scale in setScale and zoomAtCursor; fits and zoom boxes set the scale
     * directly and do not apply it.
     */
    private static final double MIN_ZOOM = 0.10;
    /**
     * Scale cap passed by fitToPage to fitToMaxScale.
     */
    private static final double MAX_ZOOM = 2.0;
    private static final double FAST_ZOOM_FACTOR = 2.0;
    /**
     * Scale cap used only when no drawing is loaded; with a drawing, getMaxScale takes the
     * drawing's spacing instead.
     */
    public static final double DEFAULT_MAX_SCALE = 30.0;
    /**
     * Fits use 98% of the smaller width or height ratio, leaving a thin border around the fitted
     * content.
     */
    private static final double FIT_MARGIN = 0.98;
    /**
     * Ctrl+middle-button motion changes the scale by 1% of its value per pixel of horizontal
     * movement.
     */
    private static final double ZOOM_DRAG_FACTOR = 0.01;
    /**
     * Each wheel notch changes the scale by 3% of its current value.
     */
    private static final double WHEEL_ZOOM_STEP = 0.03;
    /**
     * Wheel panning moves the content this many screen pixels per notch, whatever the scale.
     */
    private static final double WHEEL_PAN_STEP = 10.0;
    /**
     * Roughly 4/3 per step, so one zoom-out undoes one zoom-in up to rounding.
     */
    private static final double ZOOM_STEP = 1.3333333;
    /**
     * Cap applied by zoomToShape so small shapes are not blown up too far.
     */
    private static final double FIT_MAX_ZOOM = 2.0;
    private static final double SLOW_ZOOM_FACTOR = 1.1;
    /**
     * Pan steps are fractions of the viewport width or height, not fixed pixel counts.
     */
    private static final double PAN_STEP = 0.25;
    private static final double FAST_PAN_STEP = 0.5;
    private static final double SLOW_PAN_STEP = 0.1;
    /**
     * Screen pixels of the drawing's bounds that setOffset keeps inside the viewport on each side.
     */
    private static final double EDGE_MARGIN = 50.0;

    protected double scale = 1.0;
    protected double offsetX = 0.0;
    protected double offsetY = 0.0;

    /**
     * Last pointer position in screen pixels, set in mouseMoved; zoomAtCursor keeps the document
     * point under it fixed.
     */
    protected int lastX = 0;
    protected int lastY = 0;

    /**
     * Rendering-hint sets built once in the static block; paintDrawing picks LOW_QUALITY_HINTS
     * when draft is true, otherwise HIGH_QUALITY_HINTS.
     */
    public static RenderingHints LOW_QUALITY_HINTS = null;
    public static RenderingHints HIGH_QUALITY_HINTS = null;

    private boolean draft = false;

    protected DVGDocument drawing = null;

    // true while a pop-up was triggered on an object by the last mouse press
    private boolean popupActive = false;

    /**
     * Set only when the last press went to an object's onMousePressed; mouseReleased forwards
     * onMouseReleased to an object only while this is true.
     */
    protected boolean objectPressed = false;

    /**
     * Anchors for Ctrl+middle-button zoom and middle-button pan in mouseMoved; they are reset to
     * null once the modifiers differ, so a new gesture starts from its own first point and does
     * not jump.
     */
    private Point lastZoomPoint = null;
    private Point lastPanPoint = null;
    /**
     * Anchor for middle-button drag panning in mouseDragged; cleared on every release.
     */
    protected Point dragPoint = null;

    /**
     * Rubber band in screen pixels; width and height go negative when the pointer is above or left
     * of the start point, so readers go through normalizedSelection.
     */
    private Rectangle selectionRect = new Rectangle();
    protected boolean zoomBoxMode = false;

    static {

        // Both hint sets turn off or on anti-aliasing, rendering, colour and alpha quality, and
        // fractional metrics together, so draft mode trades every one of them for speed.
        LOW_QUALITY_HINTS =
            new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_OFF);

        HIGH_QUALITY_HINTS =
            new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                               RenderingHints.VALUE_ANTIALIAS_ON);

        LOW_QUALITY_HINTS.put(RenderingHints.KEY_RENDERING,
                              RenderingHints.VALUE_RENDER_SPEED
                              );
        HIGH_QUALITY_HINTS.put(RenderingHints.KEY_RENDERING,
                               RenderingHints.VALUE_RENDER_QUALITY
                               );

        LOW_QUALITY_HINTS.put(RenderingHints.KEY_COLOR_RENDERING,
                              RenderingHints.VALUE_COLOR_RENDER_SPEED);
        HIGH_QUALITY_HINTS.put(RenderingHints.KEY_COLOR_RENDERING,
                               RenderingHints.VALUE_COLOR_RENDER_QUALITY);

        LOW_QUALITY_HINTS.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
                              RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        HIGH_QUALITY_HINTS.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
                               RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        LOW_QUALITY_HINTS.put(RenderingHints.KEY_FRACTIONALMETRICS,
                              RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        HIGH_QUALITY_HINTS.put(RenderingHints.KEY_FRACTIONALMETRICS,
                               RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public DvgPanel() {
        setBackground(UiUtils.WHITE_COLOR);
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        addMouseWheelListener(this);
        // WHEN_IN_FOCUSED_WINDOW makes Escape cancel a zoom box even when another component in the
        // window has focus; the "cancel" command reaches actionPerformed.
        registerKeyboardAction(this,
                               "cancel",
                               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                               WHEN_IN_FOCUSED_WINDOW);
        // The Alt+D debug binding is registered only in debug builds, so "debug" commands reach
        // actionPerformed only then.
        if (Capabilities.isDebug()) {
            registerKeyboardAction(this,
                                   "debug",
                                   KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_MASK),
                                   WHEN_IN_FOCUSED_WINDOW);
        }
    }

    public String toString() {
        return new StringBuffer().append("DVGPanel: ")
            .append((drawing == null ? "empty" : drawing.toString()))
            .toString();
    }

    public void setDrawing(DVGDocument dvg) {
        // The old drawing is detached before the field is replaced, so it no longer refers back to
        // this panel.
        if (this.drawing != null)
            this.drawing.clearParent();
        setCursor(Cursor.getDefaultCursor());
        this.drawing = dvg;
        // A new drawing is handed this panel through attachPanel; with null, the panel only
        // repaints to show the empty background.
        if (this.drawing != null) {
            drawing.attachPanel(this);
        } else {
            this.repaint();
        }
        // Hover state may refer to the previous drawing, so it is cleared whatever the new drawing
        // is.
        DynamicsManager.clearHover();
    }

    public void clearDrawing() {
        // Same detach as setDrawing, but no repaint is requested here.
        if (drawing != null)
            drawing.clearParent();
        drawing = null;
        setCursor(Cursor.getDefaultCursor());
        DynamicsManager.clearHover();
    }

    public DVGDocument getDrawing() {
        return drawing;
    }

    /**
     * Object compared against the active frame in isToolActive();
     * null here, subclasses may override.
     */
    public KeyModifiers getTool() {
        return null;
    }

    /**
     * Return the maximum scale allowed; taken from the drawing when one
     * is loaded.
     */
    private double getMaxScale() {
        double max = DEFAULT_MAX_SCALE;
        if (drawing != null) {
            // The drawing's spacing is used directly as the largest scale allowed while a drawing
            // is loaded.
            max = drawing.getSpacing();
        }
        return max;
    }

    public void setScale(double scale) {
        // Without a drawing the scale stays unchanged, since setOffset needs drawing bounds.
        if (drawing == null) return;
        if (scale > getMaxScale())
            scale = getMaxScale();
        if (scale < MIN_ZOOM)
            scale = MIN_ZOOM;

        // Keeps the document point at the viewport centre fixed: with width 800, offsetX 0 and
        // scale going 1 to 2, tX = 0 + 400 * (0.5 - 1) = -200, and the centre still maps to doc x
        // 400 / 2 + 200 = 400.
        double tX = offsetX + getWidth()/2 * (((1/scale) - (1/this.scale)));
        double tY = offsetY + getHeight()/2 * (((1/scale) - (1/this.scale)));

        // The new scale must be stored before setOffset, because its edge margins are worked out
        // in document units at the current scale.
        this.scale = scale;
        setOffset(tX, tY);
        repaint();
    }


    public void zoomAtCursor(double newScale) {

        if (drawing == null) return;
        if (newScale > getMaxScale())
            newScale = getMaxScale();
        if (newScale < MIN_ZOOM)
            newScale = MIN_ZOOM;

        // Shifts the offset so the document point under lastX/lastY stays put: lastX 100, scale 1
        // to 2 gives tX = 50 - 100 = -50, and doc x = 100 - offsetX before and after.
        double tX = lastX/newScale - lastX/scale;
        double tY = lastY/newScale - lastY/scale;

        // Offsets are changed directly here, so the setOffset edge clamp does not apply to cursor
        // zooms.
        offsetX += tX;
        offsetY += tY;

        this.scale = newScale;
        repaint();
    }

    public void setOffset(double x, double y) {
        if (drawing == null) return;

        Rectangle2D rect = drawing.getBounds2().getBounds2D();
        // The four limits are the viewport edges inset by EDGE_MARGIN pixels, turned into document
        // units at the current scale.
        double left = EDGE_MARGIN / scale;
        double right = (getWidth() - EDGE_MARGIN) / scale;
        double top = EDGE_MARGIN / scale;
        double bottom = (getHeight() - EDGE_MARGIN) / scale;

        // At least 50 screen pixels of the drawing stay in view: at scale 1 and width 800, a
        // drawing at x 0 can move right only until its left edge reaches 750, and a 1000-wide one
        // can move left only until its right edge reaches 50.
        if (x + rect.getX() > right)
            x = right - rect.getX();
        else
            if (x + rect.getX() < left - rect.getWidth())
                x = (left - rect.getWidth()) - rect.getX();

        if (y + rect.getY() > bottom)
            y = bottom - rect.getY();
        else
            if (y + rect.getY() < top - rect.getHeight())
                y = (top - rect.getHeight()) - rect.getY();

        offsetX = x;
        offsetY = y;

        repaint();
    }

    /**
     * Puts document point (x, y) at the viewport centre without the setOffset clamp and without
     * checking for a drawing.
     */
    public void centerOn(double x, double y) {
        offsetX = getWidth() / (2 * scale) - x;
        offsetY = getHeight() / (2 * scale) - y;
        repaint();
    }

    public void refreshItem(DiagramTool tool) {
        if (drawing != null) {
            drawing.showSelection(tool);
        }
    }

    /**
     * Request that the panel center and scale the given Shape to be completely
     * visible on the current screen.
     */
    public void zoomToShape(Shape shape) {
        // Scale and offset are set directly, so neither MIN_ZOOM nor the setOffset clamp applies.
        if (shape == null) return;
        Rectangle2D bounds = shape.getBounds2D();
        // The tighter of the two ratios decides the scale; a 400x100 shape in an 800x600 view
        // gives min(2, 6) * 0.98 = 1.96.
        scale = FIT_MARGIN * Math.min(
                                      getWidth()/bounds.getWidth(),
                                      getHeight()/bounds.getHeight());
        if (scale > FIT_MAX_ZOOM)
            scale = FIT_MAX_ZOOM;
        double pagePixelWidth = scale * bounds.getWidth();
        double pagePixelHeight = scale * bounds.getHeight();
        // Leftover screen space is split evenly; in that example hSpace = (800 - 784) / 2 = 8, so
        // offsetX = 8 / 1.96 - bounds.x.
        double hSpace = (getWidth() - pagePixelWidth)/2.0;
        double vSpace = (getHeight() - pagePixelHeight)/2.0;
        offsetX = hSpace/scale - bounds.getX();
        offsetY = vSpace/scale - bounds.getY();
        repaint();
    }

    public void fitToPage() {
        fitToMaxScale(MAX_ZOOM);
    }

    /**
     * Fit the drawing to the window with a margin, up to the max
     * scale.
     */
    public void fitToMaxScale(double maxScale) {
        if (drawing != null) {
            // Same fit as zoomToShape applied to the drawing's bounds, with the cap given by the
            // caller.
            Rectangle2D bounds = drawing.getBounds2().getBounds2D();
            scale = FIT_MARGIN *
                Math.min(getWidth()/bounds.getWidth(), getHeight()/bounds.getHeight());
            if (scale > maxScale) {
                scale = maxScale;
            }
            double pagePixelWidth = scale * bounds.getWidth();
            double pagePixelHeight = scale * bounds.getHeight();
            double hSpace = (getWidth() - pagePixelWidth)/2.0;
            double vSpace = (getHeight() - pagePixelHeight)/2.0;
            offsetX = hSpace/scale - bounds.getX();
            offsetY = vSpace/scale - bounds.getY();
            repaint();
        }
    }


    /**
     * If the drawing won't be within the current view, fit it to page.
     */
    public void fitIfOffscreen() {
        if (drawing == null) return;
        // Fits only when the drawing bounds and the visible document rectangle do not overlap at
        // all; a drawing that is partly visible is left alone.
        Rectangle2D viewbounds = getViewBounds();
        if (!drawing.getBounds2().getBounds2D().intersects(viewbounds)) {
            fitToPage();
        }
    }

    /**
     * get the visible area of the current view in document coordinates.
     */
    private Rectangle2D getViewBounds() {
        // The view's top-left is doc (-offsetX, -offsetY), since screen 0 maps to 0 / scale -
        // offset.
        return new Rectangle2D.Double(-offsetX, -offsetY,
                                      getWidth()/scale,
                                      getHeight()/scale);
    }

    /**
     * get an indicator of the current view state
     */
    ViewState createState() {
        return new ViewState(this);
    }

    void restoreState(ViewState vs) {
        // Values are written straight back without clamping and without a repaint, so callers
        // repaint when needed.
        scale = vs.savedScale;
        offsetX = vs.savedOffsetX;
        offsetY = vs.savedOffsetY;
        DVGDocument current = getDrawing();
        // Drawing extras are restored only when a drawing is loaded and the snapshot captured
        // some.
        if (current != null && vs.savedDrawingState != null) {
            current.setExtras(vs.savedDrawingState);
        }
    }

    /**
     * convert a screen horizontal coordinate to a document coordinate
     */
    public double toDocX(int x) {
        // Inverse of the paint transform: at scale 2 and offsetX 10, screen x 100 maps to 100 / 2
        // - 10 = 40.
        return (double)x / scale - offsetX;
    }

    /**
     * convert a screen vertical coordinate to a document coordinate
     */
    public double toDocY(int y) {
        return (double)y / scale - offsetY;
    }

    /**
     * convert screen coordinates to doc coordinates
     */
    public Point2D toDocPoint(MouseEvent event) {
        return new Point2D.Double(toDocX(event.getX()), toDocY(event.getY()));
    }

    /**
     * convert DObject's document coordinate bounds to screen coordinates
     */
    public Rectangle boundsOf(DObject object) {
        return toScreenRect(object.getBounds2());
    }

    /**
     * convert a document coordinate Area to screen coordinates
     */
    public Rectangle toScreenRect(Area area) {
        Rectangle r = new Rectangle();
        Rectangle2D bounds = area.getBounds2D();
        // Forward transform with each value rounded on its own, so doc x 40 at scale 2 and offsetX
        // 10 gives screen x 100.
        r.x = (int)Math.round((bounds.getX() + offsetX) * scale);
        r.y = (int)Math.round((bounds.getY() + offsetY) * scale);
        r.width = (int)Math.round(bounds.getWidth() * scale);
        r.height = (int)Math.round(bounds.getHeight() * scale);
        return r;
    }

    private DObject objectAt(MouseEvent event) {
        // Assumes a drawing is loaded; each caller returns early or checks before calling.
        return drawing.objectAt(toDocX(event.getX()), toDocY(event.getY()));
    }

    public void mouseEntered(MouseEvent event) {
        // Entering is handled as a move, so hover and pointer position update at once.
        mouseMoved(event);
    }

    public void mouseExited(MouseEvent event) {
        // NaN coordinates tell the drawing the pointer is no longer over the panel.
        reportPointer(java.lang.Double.NaN, java.lang.Double.NaN);
        DynamicsManager.clearHover();
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event){
        // Focus is requested before anything else so later key actions go to this panel even when
        // no drawing is loaded.
        requestFocus();
        objectPressed = false;
        if (drawing == null) return;

        // A press during a zoom-box session ends it and goes nowhere else.
        if (zoomBoxMode) {
            finishZoomBox(event);
            return;
        }

        DObject object = objectAt(event);
        // Objects under the pointer take precedence over popup menus, zoom boxes and drawing-level
        // handling.
        if (object != null) {
            // A popup trigger on an object returns even when the tool is inactive, so that press
            // never reaches onMousePressed.
            if (event.isPopupTrigger()) {
                if (isToolActive()) {
                    popupActive = true;
                    object.onPopupTrigger(toDocPoint(event), event, drawing.getWeight(object));
                }
                return;
            }
            object.onMousePressed(toDocPoint(event), event, drawing.getWeight(object));
            objectPressed = true;

        } else if (event.isPopupTrigger() && isToolActive()) {
            drawing.showPopupMenu(toDocPoint(event), event);
        } else if (UiUtils.isLeftClick(event) && event.isShiftDown()) {
            startZoomBox(event);
        } else {
            drawing.onMouseDrag(toDocX(event.getX()), toDocY(event.getY()), event);
        }
    }

    public void mouseReleased(MouseEvent event){

        // Clearing the drag anchor means the next middle-button drag starts fresh and does not
        // jump.
        dragPoint = null;

        if (drawing != null) {
            if (zoomBoxMode) {
                finishZoomBox(event);
            } else {
                DObject object = objectAt(event);
                // Popup triggers are checked on release as well as press, since AWT reports them
                // on press on some platforms and on release on others.
                if (object != null) {
                    if (event.isPopupTrigger() && isToolActive()) {
                        if (isToolActive()) {
                            object.onPopupTrigger(toDocPoint(event), event, drawing.getWeight(object));
                        }
                    } else if (!popupActive && objectPressed) {
                        object.onMouseReleased(toDocPoint(event), event, drawing.getWeight(object));
                        objectPressed = false;
                    }
                } else if (event.isPopupTrigger() && isToolActive()) {
                    drawing.showPopupMenu(toDocPoint(event), event);
                } else {
                    drawing.onMouseRelease(toDocX(event.getX()), toDocY(event.getY()), event);
                }
            }
        }
        // Reset after every release so the next press starts with no popup active.
        popupActive = false;
    }

    public boolean isToolActive() {
        // Compares by identity; with the base getTool returning null, this holds only when the
        // active frame is null.
        return FrameManager.getInstance().getActiveFrame() == this.getTool();
    }

    public void mouseMoved(MouseEvent event) {
        // Saved before anything else so zoomAtCursor anchors on the latest pointer position even
        // without a drawing.
        lastX = event.getX();
        lastY = event.getY();
        double docX =toDocX(lastX);
        double docY =toDocY(lastY);
        reportPointer(docX, docY);
        if (drawing == null) return;
        // During a zoom box, motion only resizes the rubber band; hover and pan are not updated.
        if (zoomBoxMode) {
            updateSelection(event.getX(), event.getY());
        } else {
            DynamicsManager.updateHover(drawing, event, docX, docY);
            // Modifiers must equal exactly middle button plus Ctrl: scale 1 and a 10-pixel move to
            // the right give 1 + 1 * 0.01 * 10 = 1.1 through setScale.
            if (event.getModifiers() == (InputEvent.BUTTON2_MASK | InputEvent.CTRL_MASK)) {
                if (lastZoomPoint != null) {
                    double d = event.getX() - lastZoomPoint.getX();
                    setScale(scale + scale * ZOOM_DRAG_FACTOR * d);
                }
                lastZoomPoint = event.getPoint();
            } else {
                lastZoomPoint = null;
            }
            // Exactly the middle-button mask pans by the screen movement turned into document
            // units, so the content follows the pointer.
            if (event.getModifiers() == InputEvent.BUTTON2_MASK) {
                if (lastPanPoint != null) {
                    double dX = (event.getX() - lastPanPoint.getX())/scale;
                    double dY = (event.getY() - lastPanPoint.getY())/scale;
                    setOffset(offsetX + dX, offsetY + dY);
                }
                lastPanPoint = event.getPoint();
            } else {
                lastPanPoint = null;
            }
        }

    }

    protected void reportPointer(double docX, double docY) {
        if (drawing != null) {
            drawing.onHover(docX, docY);
        }
    }

    public void mouseDragged(MouseEvent event) {
        if (drawing == null) return;
        if (zoomBoxMode) {
            updateSelection(event.getX(), event.getY());
        } else {
            // Exactly the middle-button mask pans; drags with any other modifiers only reset the
            // anchor and are not forwarded to the drawing here.
            if (event.getModifiers() == InputEvent.BUTTON2_MASK) {
                if (dragPoint != null) {
                    double dX = (event.getX() - dragPoint.getX())/scale;
                    double dY = (event.getY() - dragPoint.getY())/scale;
                    setOffset(offsetX + dX, offsetY + dY);
                }
                dragPoint = event.getPoint();
            } else {
                dragPoint = null;
            }
        }
    }

    /**
     * wheel zooms if preference "scrollwheel-pan" == false, or if modifier
     * pressed while preference "scrollwheel-pan" == true.
     *
     * wheel pans vertical if preference "scrollwheel-pan" == true
     * wheel pans horizontal if preference "scrollwheel-pan" == true and shift pressed.
     */
    public void mouseWheelMoved(MouseWheelEvent event) {
        // The preference is read on every wheel event, so changing it takes effect at once.
        if (Toolbox.prefs.getBoolean("scrollwheel-pan", false)) {
            if (UiUtils.isMenuModifierInput(event)) {
                zoomWheel(event);
            } else if (event.isShiftDown()) {
                panWheelHorizontal(event);
            } else {
                panWheelVertical(event);
            }
        } else {
            zoomWheel(event);
        }
    }

    private void zoomWheel(MouseWheelEvent event) {

        // Positive rotation zooms in by 3% per notch: scale 1 and rotation 2 give 1.06, and
        // rotation -1 gives 0.97.
        if (Toolbox.prefs.getBoolean("scrollwheel-zoom-at-point", false)) {
            zoomAtCursor(scale * (1 + event.getWheelRotation() * WHEEL_ZOOM_STEP));
        } else {
            setScale(scale * (1 + event.getWheelRotation() * WHEEL_ZOOM_STEP));
        }
    }

    private void panWheelVertical(MouseWheelEvent event) {
        // Ten screen pixels per notch in document units: at scale 2 and rotation 1, dY = 5 and
        // offsetY drops by 5, moving the content up 10 pixels.
        double dY = event.getWheelRotation() * WHEEL_PAN_STEP/scale;
        setOffset(offsetX, offsetY - dY);
    }

    private void panWheelHorizontal(MouseWheelEvent event) {
        double dX = event.getWheelRotation() * WHEEL_PAN_STEP/scale;
        setOffset(offsetX - dX, offsetY);
    }

    public void startZoomBox(MouseEvent event) {
        // The box starts as an empty rectangle at the press point and grows with later motion and
        // drag events.
        zoomBoxMode = true;
        selectionRect.setLocation(event.getPoint());
        selectionRect.width = selectionRect.height = 0;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    private void cancelZoomBox() {
        // Only an active session is cancelled; the repaint removes the drawn rubber band.
        if (zoomBoxMode) {
            zoomBoxMode = false;
            setCursor(Cursor.getDefaultCursor());
            repaint();
        }
    }

    /**
     * set dimension of rectangle and zoom the view to contain it at the end
     * of a zoom box session.
     */
    private void finishZoomBox(MouseEvent event) {
        // Only an active session is finished; otherwise the event is ignored.
        if (!zoomBoxMode) return;

        selectionRect.width = event.getX() - selectionRect.x;
        selectionRect.height = event.getY() - selectionRect.y;

        selectionRect = normalizedSelection();
        // An empty box leaves zoom-box mode on, so the session goes on until a press or release
        // makes a box with area.
        if ((selectionRect.width == 0) || (selectionRect.height == 0)) {
            return;
        }

        zoomBoxMode = false;
        setCursor(Cursor.getDefaultCursor());

        // Distance in document units from the viewport's top-left corner to the box, not an
        // absolute document position.
        double userX = selectionRect.x / scale;
        double userY = selectionRect.y / scale;
        // Smaller of the two ratios, so the whole box fits; in an 800x600 view a 200x100 box gives
        // min(4, 6) = 4.
        double factor = Math.min((double)getWidth() / selectionRect.width, (double)getHeight() / selectionRect.height);

        // The combined scale is capped at getMaxScale by shrinking the factor; MIN_ZOOM is not
        // applied here.
        if (factor * scale > getMaxScale()) {
            factor = getMaxScale() / scale;
        }

        // The fitted box is centred; in that example left = 0 and top = (600 - 400) / 2 = 100.
        double left = (getWidth() - factor * selectionRect.width)/2.0;
        double top = (getHeight() - factor * selectionRect.height)/2.0;
        scale *= factor;
        // Puts the box corner at (left, top) on screen: from scale 1, offsets 0 and a box at (100,
        // 100), the new offsets are -100 and 100 / 4 - 100 = -75.
        offsetX += left/scale - userX;
        offsetY += top/scale - userY;

        repaint();
    }

    private Rectangle normalizedSelection() {
        // Works on a copy so selectionRect keeps its anchor; a box at x 100 with width -30 becomes
        // x 70, width 30.
        Rectangle n = new Rectangle(selectionRect);
        if (selectionRect.width < 0) {
            n.x = selectionRect.x + selectionRect.width;
            n.width = -selectionRect.width;
        }
        if (selectionRect.height < 0) {
            n.y = selectionRect.y + selectionRect.height;
            n.height = -selectionRect.height;
        }
        return n;
    }

    public void updateSelection(int x, int y) {
        // Old and new rectangles are both normalized before merging, so the repaint covers the
        // outline being removed and the one being drawn.
        Rectangle old = normalizedSelection();
        selectionRect.width = x - selectionRect.x;
        selectionRect.height = y - selectionRect.y;
        Rectangle current = normalizedSelection();
        Rectangle paintRect = current;
        paintRect.add(old);
        // The extra pixel on each side covers the outline stroke on the rectangle's border.
        paintRect.grow(1,1);
        repaint(paintRect);
    }


    public void actionPerformed(ActionEvent event) {

        String actionCommand = event.getActionCommand();

        // Commands are plain strings from keyboard bindings; each one is mapped to a zoom, pan,
        // fit or page callback.
        if (actionCommand.equals("zoom-in")) {
            setScale(scale * ZOOM_STEP);

        } else if (actionCommand.equals("zoom-out")) {
            setScale(scale / ZOOM_STEP);

        } else if (actionCommand.equals("zoom-fast-in")) {
            setScale(scale * FAST_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-fast-out")) {
            setScale(scale / FAST_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-slow-in")) {
            setScale(scale * SLOW_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-slow-out")) {
            setScale(scale / SLOW_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-in-cursor")) {
            zoomAtCursor(scale * ZOOM_STEP);

        } else if (actionCommand.equals("zoom-fast-in-cursor")) {
            zoomAtCursor(scale * FAST_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-slow-in-cursor")) {
            zoomAtCursor(scale * SLOW_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-out-cursor")) {
            zoomAtCursor(scale / ZOOM_STEP);

        } else if (actionCommand.equals("zoom-fast-out-cursor")) {
            zoomAtCursor(scale / FAST_ZOOM_FACTOR);

        } else if (actionCommand.equals("zoom-slow-out-cursor")) {
            zoomAtCursor(scale / SLOW_ZOOM_FACTOR);


        } else if (actionCommand.equals("pan-N")) {
            panByFraction(0, -PAN_STEP);

        } else if (actionCommand.equals("pan-NE")) {
            panByFraction(PAN_STEP, -PAN_STEP);

        } else if (actionCommand.equals("pan-E")) {
            panByFraction(PAN_STEP, 0);

        } else if (actionCommand.equals("pan-SE")) {
            panByFraction(PAN_STEP, PAN_STEP);

        } else if (actionCommand.equals("pan-S")) {
            panByFraction(0, PAN_STEP);

        } else if (actionCommand.equals("pan-SW")) {
            panByFraction(-PAN_STEP, PAN_STEP);

        } else if (actionCommand.equals("pan-W")) {
            panByFraction(-PAN_STEP, 0);

        } else if (actionCommand.equals("pan-NW")) {
            panByFraction(-PAN_STEP, -PAN_STEP);



        } else if (actionCommand.equals("pan-fast-N")) {
            panByFraction(0, -FAST_PAN_STEP);

        } else if (actionCommand.equals("pan-fast-NE")) {
            panByFraction(FAST_PAN_STEP, -FAST_PAN_STEP);

        } else if (actionCommand.equals("pan-fast-E")) {
            panByFraction(FAST_PAN_STEP, 0);

        } else if (actionCommand.equals("pan-fast-SE")) {
            panByFraction(FAST_PAN_STEP, FAST_PAN_STEP);

        } else if (actionCommand.equals("pan-fast-S")) {
            panByFraction(0, FAST_PAN_STEP);

        } else if (actionCommand.equals("pan-fast-SW")) {
            panByFraction(-FAST_PAN_STEP, FAST_PAN_STEP);

        } else if (actionCommand.equals("pan-fast-W")) {
            panByFraction(-FAST_PAN_STEP, 0);

        } else if (actionCommand.equals("pan-fast-NW")) {
            panByFraction(-FAST_PAN_STEP, -FAST_PAN_STEP);



        } else if (actionCommand.equals("pan-slow-N")) {
            panByFraction(0, -SLOW_PAN_STEP);

        } else if (actionCommand.equals("pan-slow-NE")) {
            panByFraction(SLOW_PAN_STEP, -SLOW_PAN_STEP);

        } else if (actionCommand.equals("pan-slow-E")) {
            panByFraction(SLOW_PAN_STEP, 0);

        } else if (actionCommand.equals("pan-slow-SE")) {
            panByFraction(SLOW_PAN_STEP, SLOW_PAN_STEP);

        } else if (actionCommand.equals("pan-slow-S")) {
            panByFraction(0, SLOW_PAN_STEP);

        } else if (actionCommand.equals("pan-slow-SW")) {
            panByFraction(-SLOW_PAN_STEP, SLOW_PAN_STEP);

        } else if (actionCommand.equals("pan-slow-W")) {
            panByFraction(-SLOW_PAN_STEP, 0);

        } else if (actionCommand.equals("pan-slow-NW")) {
            panByFraction(-SLOW_PAN_STEP, -SLOW_PAN_STEP);

        } else if (actionCommand.equals("go-home")) {
            fitToPage();

        } else if (actionCommand.equals("page-up")) {
            // Drawings that implement SetupListener take the four page keys as callbacks; other
            // drawings pan or fit instead.
            if (drawing instanceof SetupListener) {
                ((SetupListener)drawing).onAccept();
            } else {
                // Raises offsetY by a quarter of the view height, moving the content down.
                panByFraction(0, PAN_STEP);
            }

        } else if (actionCommand.equals("page-down")) {
            if (drawing instanceof SetupListener) {
                ((SetupListener)drawing).onFinish();
            } else {
                panByFraction(0, -PAN_STEP);
            }

        } else if (actionCommand.equals("page-home")) {
            if (drawing instanceof SetupListener) {
                ((SetupListener)drawing).onError();
            } else {
                fitToPage();
            }

        } else if (actionCommand.equals("page-end")) {
            // Without a SetupListener drawing, page-end does nothing.
            if (drawing instanceof SetupListener) {
                ((SetupListener)drawing).onCancel();
            }

        } else if (actionCommand.equals("cancel")) {
            cancelZoomBox();

        } else if (actionCommand.equals("paste")) {
            if (drawing != null) {
                drawing.beep2();
            }

        } else if (actionCommand.equals("debug")) {
            Toolbox.noop();

        } else {
            // Any command not listed here throws, so a binding must use one of the handled
            // strings.
            throw new RuntimeException(new StringBuffer().append("unhandled Action command in DVGPanel: ").append(actionCommand).toString());
        }
    }

    private void panByFraction(double fracX, double fracY) {
        // Fractions of the viewport size turned into document units: width 800, scale 2 and
        // fraction 0.25 give dX = 100, which moves the content 200 screen pixels.
        double dX = fracX * getWidth()/scale;
        double dY = fracY * getHeight()/scale;
        setOffset(offsetX + dX, offsetY + dY);
    }

    public void repaintRect(Rectangle2D.Double bounds) {
        // Document bounds turn into a screen rectangle, with the origin rounded down and the size
        // rounded up.
        repaint((int)Math.floor((bounds.x + offsetX) * scale),
                (int)Math.floor((bounds.y + offsetY) * scale),
                (int)Math.ceil(bounds.width * scale),
                (int)Math.ceil(bounds.height * scale));
    }

    public void repaintRegion(double x, double y, double width, double height) {
        repaint((int)Math.floor((x + offsetX) * scale),
                (int)Math.floor((y  +offsetY) * scale),
                (int)Math.ceil(width * scale),
                (int)Math.ceil(height * scale));
    }

    public void paintComponent(Graphics g) {
        // Screen painting always passes onPrinter false, so the zoom-box rubber band can be drawn.
        paintDrawing(g, false);
    }

    /**
     * paint the drawing in the user coordinates.
     */
    public void paintDrawing(Graphics g, boolean onPrinter){
        // Lets JPanel fill the opaque background before the drawing is painted over it.
        super.paintComponent(g);
        // The transform is applied to a copy, so the rubber band and overlay below still paint on
        // g in screen pixels.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHints( draft ? LOW_QUALITY_HINTS : HIGH_QUALITY_HINTS);
        g2.scale(scale, scale);
        g2.translate(offsetX, offsetY);

        // Exceptions from drawing are logged so the rubber band and overlay are still painted.
        try {
            if (drawing != null) {
                drawing.draw(g2, onPrinter);
            }
        } catch (Exception e) {
            Toolbox.logException(e);
        }

        if (!onPrinter && zoomBoxMode) {
            Rectangle selection = normalizedSelection();
            Graphics2D g2drawSelection = (Graphics2D)g;
            g2drawSelection.setPaint(UiUtils.SHADOW_SOFT);
            g2drawSelection.draw(selection);
            g2drawSelection.setPaint(UiUtils.SHADOW_DARK);
            g2drawSelection.fill(selection);
        }

        // The overlay is painted only when the drop view is this panel's drawing.
        if (DynamicsManager.getDropView() != null &&
            DynamicsManager.getDropView() == drawing) {
            paintOverlay((Graphics2D)g);
        }
    }

    /**
     * Hook for subclasses, drawn in screen pixels; empty here.
     */
    protected void paintOverlay(Graphics2D g2) {
    }

    /**
     * Snapshot of one panel's scale, offsets and drawing extras; only createState builds it, and
     * restoreState reads its fields directly.
     */
    public static class ViewState {

        private double savedScale;
        private double savedOffsetX;
        private double savedOffsetY;
        private DVGDocument.ObjectArrayHolder savedDrawingState = null;

        private ViewState(DvgPanel dp) {
            this.savedScale = dp.scale;
            this.savedOffsetX = dp.offsetX;
            this.savedOffsetY = dp.offsetY;
            DVGDocument dvg = dp.getDrawing();
            // Extras stay null when no drawing is loaded, and restoreState then leaves the drawing
            // unchanged.
            if (dvg != null) {
                this.savedDrawingState = dvg.getExtras();
            }
        }
    }
}
