/*
 * Describes how diagram shapes are painted: a fill color, a pen color and a StrokeSpec from which
 * a java.awt BasicStroke is built at draw time. A style comes either from a document element,
 * whose fill, pen, width, cap, join, dash and screenwidth attributes the constructor parses, or
 * from the fixed color-and-stroke constructor used by the shared constants below. Renderers read
 * the two colors through the package-private getters and call createStroke with the current
 * Graphics2D. That call lets a spec marked screen-relative adjust its width against the context's
 * horizontal scale. A style holds its stroke spec by reference, so one spec may back many styles.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Extends Node2, so a style built from an element with a document is registered under its id,
 * while the code-built constants pass null for both and report a hex hash code from getId.
 */
public class ShapeStyle extends Node2
{

  // // // STROKE SPEC CONSTANTS // // //

  public static class StrokeSpec
  {
    /**
     * Holds the arguments for a BasicStroke as plain fields rather than a built Stroke, because
     * createStroke may need to recompute the width for each Graphics2D before the stroke is made.
     */
    private float width;
    private int cap;
    private int join;
    private float miterLimit;
    /**
     * Null means a solid line; otherwise the values alternate drawn and skipped lengths, so {3, 4}
     * draws 3 units and then skips 4.
     */
    private float[] dashArray;
    private float dashPhase;

    private boolean scaleWithScreen; // width is divided by the horizontal scale of the graphics transform

    public StrokeSpec(float width, int cap, int join, float miterLimit, float[] dashArray, float dashPhase)
    {
      // Leaves scaleWithScreen false, so the width is always used as given.
      this(width, cap, join, miterLimit, dashArray, dashPhase, false);
    }

    public StrokeSpec(float width, int cap, int join, float miterLimit, float[] dashArray, float dashPhase, boolean scaleWithScreen)
    {
      this.width = width;
      this.cap = cap;
      this.join = join;
      this.miterLimit = miterLimit;
      this.dashArray = dashArray;
      this.dashPhase = dashPhase;

      this.scaleWithScreen = scaleWithScreen;
    }

    public StrokeSpec(float width, int cap, int join, boolean scaleWithScreen)
    {
      // Fills in a miter limit of 10, no dash array (a solid line) and a dash phase of 1; the
      // phase has no effect while the dash array is null.
      this(width, cap, join, 10, null, 1, scaleWithScreen);
    }

    public StrokeSpec(float width, int cap, int join)
    {
      this(width, cap, join, 10, null, 1, false);
    }

    public StrokeSpec()
    {
      // A round-capped, round-joined solid line one unit wide. ShapeStyle's element constructor
      // starts from this and overwrites width, cap and join, so it keeps the miter limit of 10 and
      // the phase of 1 set here.
      this(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    }

    /**
     * Each setter changes the spec in place, so changing a spec that several styles share, such as
     * one of the static constants, changes every style that holds it.
     */
    public void setWidth(float width)
    {
      this.width = width;
    }

    public void setCap(int cap)
    {
      this.cap = cap;
    }

    public void setJoin(int join)
    {
      this.join = join;
    }

    public void setDashArray(float[] dashArray)
    {
      this.dashArray = dashArray;
    }

    public void setScaleWithScreen(boolean scaleWithScreen)
    {
      this.scaleWithScreen = scaleWithScreen;
    }

    /**
     * Builds a new BasicStroke from the fields on every call; nothing is cached. The only computed
     * value is the width, which changes only when the spec is screen-relative, a context is given
     * and the fixed-on-Windows case does not apply.
     */
    public Stroke createStroke(Graphics2D context, boolean fixed)
    {
      float drawWidth = width;

      // When fixed is true and Toolbox.isWindows() reports true, the width is used unscaled even
      // for a screen-relative spec.
      boolean absolute = (fixed && Toolbox.isWindows());

      if (!absolute && scaleWithScreen && (context != null))
      {
        // Only getScaleX is read; the y scale and any shear in the transform play no part.
        double scale = context.getTransform().getScaleX();
        // For example, width 1 with a scaleX of 4 gives 0.25 user units, which the transform maps
        // back to 1 device unit, so the drawn line keeps its width as the view zooms.
        drawWidth = (float)((double)width / scale);
      }

      return new BasicStroke(drawWidth, cap, join, miterLimit, dashArray, dashPhase);
    }
  }


  /**
   * BasicStroke treats width 0 as the thinnest line the device can draw, so these specs give
   * hairlines at any scale.
   */
  public static final StrokeSpec ZERO_WIDTH_STROKE = new StrokeSpec(0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec ZERO_WIDTH_BUTT_STROKE = new StrokeSpec(0, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);

  public static final StrokeSpec DASH_2_2 = new StrokeSpec(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 2, 2 }, 0);
  public static final StrokeSpec DASH_1_2 = new StrokeSpec(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 1, 2 }, 0);
  public static final StrokeSpec DASH_4_8 = new StrokeSpec(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 4, 8 }, 0);
  /**
   * The only dash constant marked screen-relative, so its width is divided by the context's x
   * scale, while its dash lengths stay in user units.
   */
  public static final StrokeSpec DASH_1_4_SCREEN = new StrokeSpec(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 1, 4 }, 0, true);
  public static final StrokeSpec DASH_3_4 = new StrokeSpec(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 3, 4 }, 0);
  public static final StrokeSpec DASH_3_6 = new StrokeSpec(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { 3, 6 }, 0);

  public static final StrokeSpec SOLID_1 = new StrokeSpec(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  /**
   * Same as SOLID_1 but screen-relative, so it stays one device unit wide under zoom.
   */
  public static final StrokeSpec SOLID_1_SCREEN = new StrokeSpec(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, true);
  public static final StrokeSpec SOLID_1_FLAT = new StrokeSpec(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
  public static final StrokeSpec SOLID_1_5 = new StrokeSpec(1.5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_2 = new StrokeSpec(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_2_5 = new StrokeSpec(2.5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_2_FLAT = new StrokeSpec(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
  public static final StrokeSpec SOLID_2_FLAT_B = new StrokeSpec(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER); // same as SOLID_2_FLAT
  public static final StrokeSpec SOLID_3 = new StrokeSpec(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_3_5_SQUARE = new StrokeSpec(3.5F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_4 = new StrokeSpec(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_5 = new StrokeSpec(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_5_FLAT = new StrokeSpec(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_7 = new StrokeSpec(7, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_10 = new StrokeSpec(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_20 = new StrokeSpec(20, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
  public static final StrokeSpec SOLID_2_SQUARE = new StrokeSpec(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);






  // // // SHAPE STYLE CONSTANTS // // //

  public static final ShapeStyle DEFAULT = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, UiUtils.TRANSPARENT_WHITE, ZERO_WIDTH_STROKE);

  /**
   * Each constant here passes a null element and document to Node2, so none is registered with a
   * document and each getId returns a hex hash code.
   */
  public static final ShapeStyle WHITE_FILL_WHITE_PEN = new ShapeStyle(Color.white, Color.white, ZERO_WIDTH_STROKE);
  public static final ShapeStyle WHITE_FILL_GRAY_PEN_SOLID1 = new ShapeStyle(Color.white, Color.lightGray, SOLID_1);
  /**
   * Colors built with the (int, true) constructor take their alpha from the top byte of the
   * literal; those built with the one-argument constructor are fully opaque.
   */
  public static final ShapeStyle TRANSLUCENT_SHADOW_2_SQUARE = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0x30000000, true), SOLID_2_SQUARE);
  public static final ShapeStyle TRANSLUCENT_SHADOW_2 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0x30000000, true), SOLID_2);
  public static final ShapeStyle TRANSLUCENT_SHADOW_3 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0x30ff0000, true), SOLID_3);

  public static final ShapeStyle TRANSLUCENT_SHADOW_1 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0x30000000, true), SOLID_1);
  public static final ShapeStyle TRANSLUCENT_BLACK_GRAY = new ShapeStyle(new Color(0xaae0e0e0, true), new Color(0xaa000000, true), SOLID_1);
  public static final ShapeStyle WHITE_BLACK = new ShapeStyle(Color.white, Color.black, SOLID_1);
  public static final ShapeStyle WHITE_BLACK_ALT = new ShapeStyle(Color.white, Color.black, SOLID_1);
  public static final ShapeStyle LIGHT_GRAY_BLACK = new ShapeStyle(new Color(0xe0e0e0), Color.black, SOLID_1);
  public static final ShapeStyle LIGHT_GRAY_BLACK_2_SQUARE = new ShapeStyle(new Color(0xddaa88), Color.black, SOLID_2_SQUARE);

  public static final ShapeStyle GRAY_GRAY = new ShapeStyle(new Color(0xd0d0d0), new Color(0xd0d0d0), SOLID_1);
  /**
   * Refers to the same instance as GRAY_GRAY, not a copy, so both names compare equal with == and
   * share one stroke spec.
   */
  public static final ShapeStyle GRAY_GRAY_ALIAS = GRAY_GRAY;
  public static final ShapeStyle PALE_GRAY = new ShapeStyle(new Color(0xf0f0f0), new Color(0xd0d0d0), SOLID_1);
  public static final ShapeStyle PALE_GRAY_ALIAS = PALE_GRAY;
  public static final ShapeStyle GREEN_BLACK = new ShapeStyle(new Color(0x006696), Color.black, SOLID_1);
  public static final ShapeStyle BLACK_BLACK_SQUARE = new ShapeStyle(Color.black, Color.black, SOLID_2_SQUARE);
  public static final ShapeStyle ORANGE_BLACK = new ShapeStyle(new Color(0xffc000), Color.black, SOLID_1);
  public static final ShapeStyle BLACK_BLACK = new ShapeStyle(Color.black, Color.black, SOLID_1);
  public static final ShapeStyle WHITE_TRANSLUCENT_DASH_4_8 = new ShapeStyle(Color.white, new Color(0x66000000, true), DASH_4_8);
  public static final ShapeStyle PALETTE_I_2 = new ShapeStyle(UiUtils.SHADOW_LIGHT, UiUtils.GRAY_TEXT, SOLID_2);

  // Palette constants.
  public static final ShapeStyle PALETTE_I = new ShapeStyle(UiUtils.SHADOW_LIGHT, UiUtils.GRAY_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_I_ALT = new ShapeStyle(UiUtils.SHADOW_LIGHT, UiUtils.GRAY_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_Y = new ShapeStyle(UiUtils.MID_GRAY_TEXT, UiUtils.GRAY_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_Z = new ShapeStyle(UiUtils.WHITE_ALT, UiUtils.GRAY_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_P = new ShapeStyle(UiUtils.CHARCOAL, UiUtils.CHARCOAL, SOLID_1);
  public static final ShapeStyle PALETTE_I_4 = new ShapeStyle(UiUtils.SHADOW_LIGHT, UiUtils.GRAY_TEXT, SOLID_4);
  public static final ShapeStyle PALETTE_I_4_ALT = new ShapeStyle(UiUtils.SHADOW_LIGHT, UiUtils.GRAY_TEXT, SOLID_4);
  public static final ShapeStyle PALETTE_Z_4 = new ShapeStyle(UiUtils.WHITE_ALT, UiUtils.GRAY_TEXT, SOLID_4);
  public static final ShapeStyle PALETTE_P_4 = new ShapeStyle(UiUtils.CHARCOAL, UiUtils.CHARCOAL, SOLID_4);

  public static final ShapeStyle BLACK_SOLID = new ShapeStyle(Color.black, Color.black, SOLID_1);

  public static final ShapeStyle BLACK_2 = new ShapeStyle(Color.black, Color.black, SOLID_2);
  public static final ShapeStyle WHITE_GRAY = new ShapeStyle(Color.white, Color.lightGray, SOLID_1);
  public static final ShapeStyle WHITE_GRAY_ALT = new ShapeStyle(Color.white, Color.lightGray, SOLID_1);
  public static final ShapeStyle WHITE_DARK = new ShapeStyle(Color.white, new Color(0x303030), SOLID_1);
  public static final ShapeStyle PALETTE_TRY_2 = new ShapeStyle(UiUtils.LAVENDER, Color.black, SOLID_2);
  public static final ShapeStyle WHITE_BLACK_SCREEN = new ShapeStyle(Color.white, Color.black, SOLID_1_SCREEN);
  public static final ShapeStyle PALETTE_IF_DASH_1_4 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, DASH_1_4_SCREEN);
  public static final ShapeStyle WHITE_RED_SCREEN = new ShapeStyle(Color.white, Color.red, SOLID_1_SCREEN);

  public static final ShapeStyle WHITE_WHITE = new ShapeStyle(Color.white, Color.white, ZERO_WIDTH_STROKE);
  public static final ShapeStyle WHITE_BLUE_SCREEN = new ShapeStyle(Color.white, Color.blue, SOLID_1_SCREEN);
  public static final ShapeStyle WHITE_GRAY_SCREEN = new ShapeStyle(Color.white, Color.lightGray, SOLID_1_SCREEN);
  public static final ShapeStyle WHITE_BLACK_SOLID1 = new ShapeStyle(Color.white, Color.black, SOLID_1);
  public static final ShapeStyle PALETTE_IF_2 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, SOLID_2);

  public static final ShapeStyle BLACK_2_ALT = new ShapeStyle(Color.black, Color.black, SOLID_2);
  public static final ShapeStyle PALETTE_IF_2_ALT = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, SOLID_2);
  public static final ShapeStyle PALETTE_ELSE = new ShapeStyle(UiUtils.PALE_CYAN, Color.black, SOLID_1);
  public static final ShapeStyle PALETTE_TRY_2_ALT = new ShapeStyle(UiUtils.LAVENDER, Color.black, SOLID_2);

  public static final ShapeStyle PALETTE_K_N = new ShapeStyle(UiUtils.PALE_BLUE, UiUtils.TEAL_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_U_F = new ShapeStyle(UiUtils.PALE_GRAY, UiUtils.DISABLED_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_CHAR_LONG = new ShapeStyle(UiUtils.STEEL_BLUE, UiUtils.NAVY_TEXT, SOLID_1);
  public static final ShapeStyle PALETTE_Q_NULL = new ShapeStyle(UiUtils.PALE_GRAY_ALT, UiUtils.DISABLED_FG, SOLID_1);

  public static final ShapeStyle PALETTE_IF_224 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0xe0), SOLID_2);
  public static final ShapeStyle PALETTE_IF_DARK_RED = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0xee4400), DASH_3_6);
  public static final ShapeStyle PALETTE_IF_224_DASH = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0xe0), DASH_3_4);
  /**
   * Refers to the same instance as DEFAULT.
   */
  public static final ShapeStyle DEFAULT_ALIAS = DEFAULT;

  public static final ShapeStyle PALETTE_FOR_IF = new ShapeStyle(UiUtils.OVERLAY_FAINT, UiUtils.TRANSPARENT_WHITE, ZERO_WIDTH_STROKE);
  public static final ShapeStyle LIGHT_BLUE_IF = new ShapeStyle(new Color(0xe0e0ff), UiUtils.TRANSPARENT_WHITE, ZERO_WIDTH_STROKE);

  public static final ShapeStyle PALETTE_ELSE_ALT = new ShapeStyle(UiUtils.PALE_CYAN, Color.black, SOLID_1);
  public static final ShapeStyle PALETTE_IF_GRAY = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, new Color(0xaaaacc), SOLID_2);
  public static final ShapeStyle PALETTE_ELSE_ALT2 = new ShapeStyle(UiUtils.PALE_CYAN, Color.black, SOLID_1);

  public static final ShapeStyle TRANSLUCENT_RED_BLUE = new ShapeStyle(new Color(0xa0c0c0c0, true), new Color(0x80808080, true), SOLID_1);
  public static final ShapeStyle TRANSLUCENT_RED_SOLID4 = new ShapeStyle(new Color(0xc0cc1100, true), Color.black, SOLID_5);
  public static final ShapeStyle PALETTE_IF_10 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, SOLID_10);
  public static final ShapeStyle RED_WHITE_7 = new ShapeStyle(new Color(0xcc1100), Color.white, SOLID_3);
  public static final ShapeStyle WHITE_BLACK_ARROW = new ShapeStyle(Color.white, Color.black, ZERO_WIDTH_BUTT_STROKE);

  public static final ShapeStyle TRANSLUCENT_ORANGE = new ShapeStyle(new Color(0xb0ffc000, true), new Color(0xc00000), SOLID_2);
  public static final ShapeStyle TRANSLUCENT_DARK_RED = new ShapeStyle(new Color(0xb0ff3000, true), new Color(0xa00000), SOLID_2);
  public static final ShapeStyle BLACK_BLACK_ZERO = new ShapeStyle(Color.black, Color.black, ZERO_WIDTH_STROKE);

  public static final ShapeStyle PALETTE_IF_5_FLAT = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, SOLID_5_FLAT);
  public static final ShapeStyle PALETTE_IF_4 = new ShapeStyle(UiUtils.TRANSPARENT_WHITE, Color.black, SOLID_5);

  public static final ShapeStyle WHITE_BLACK_PLAIN = new ShapeStyle(Color.white, Color.black, SOLID_1);






  private Color fillColor;
  private Color penColor;
  /**
   * This starting spec is used only by the element constructor; the other constructor replaces it
   * with the spec it is given.
   */
  private StrokeSpec stroke = new StrokeSpec();

  /**
   * Parses the attributes in a fixed order: fill, pen, width, cap, join, an optional dash and
   * screenwidth. The first bad value ends construction with an exception.
   */
  public ShapeStyle(Element element, DVGDocument doc) throws Exception
  {
    // Node2's constructor reads the id and registers the node with the document before any
    // attribute here is parsed.
    super(element, doc);

    // Unpack fill attr.
    fillColor = new Color((int)Long.parseLong(getAttr("fill"), 16), true);
    // Colors are parsed as hex ARGB through Long because an 8-digit value with a top byte of 80 or
    // more, such as ff000000, is out of range for Integer.parseInt. The cast keeps the low 32
    // bits, giving -16777216 here, which Color reads as alpha ff. A 6-digit value leaves the top
    // byte 0, so it yields a fully transparent color.
    penColor = new Color((int)Long.parseLong(getAttr("pen"), 16), true);
    // A width that is not a number throws NumberFormatException out of the constructor.
    stroke.setWidth(Float.parseFloat(getAttr("width")));
    String capVal = getAttr("cap");
    // Matching is exact and case-sensitive, so "Butt" is rejected like any other unknown value.
    if (capVal.equals("butt"))
    {
      stroke.setCap(BasicStroke.CAP_BUTT);
    }
    else if (capVal.equals("round"))
    {
      stroke.setCap(BasicStroke.CAP_ROUND);
    }
    else if (capVal.equals("square"))
    {
      stroke.setCap(BasicStroke.CAP_SQUARE);
    }
    else
    {
      // The message text comes from Toolbox.getString under this key. Since the cap is checked
      // before the join, a style with both values wrong reports only the cap.
      throw new DvgException(Toolbox.getString("DVG_INVALID_CAP"));
    }

    String joinVal = getAttr("join");
    if (joinVal.equals("bevel"))
    {
      stroke.setJoin(BasicStroke.JOIN_BEVEL);
    }
    else if (joinVal.equals("miter"))
    {
      stroke.setJoin(BasicStroke.JOIN_MITER);
    }
    else if (joinVal.equals("round"))
    {
      stroke.setJoin(BasicStroke.JOIN_ROUND);
    }
    else
    {
      throw new DvgException(Toolbox.getString("DVG_INVALID_JOIN"));
    }

    // Without a dash attribute the array stays null and the line is solid.
    if (hasAttr("dash"))
    {
      // Only spaces separate values, and a run of spaces counts as one separator, so "3  4" gives
      // {3.0, 4.0}. A tab inside the value is left in the token and fails in Float.parseFloat.
      StringTokenizer st = new StringTokenizer(getAttr("dash")," ");
      int nTokens = st.countTokens();
      float[] dashArray = new float[nTokens];
      for (int i = 0; i < nTokens; ++i)
      {
        dashArray[i] = Float.parseFloat(st.nextToken());
      }
      // The dash phase is never set from the element, so it keeps the default of 1 from the
      // no-argument StrokeSpec.
      stroke.setDashArray(dashArray);
    }

    // Only the exact string "true" turns on screen-relative width; any other value turns it off.
    stroke.setScaleWithScreen(getAttr("screenwidth").equals("true"));
  }

  public ShapeStyle(Color fillColor, Color penColor, StrokeSpec stroke)
  {
    // With a null element no id is read, and with a null document nothing is registered.
    super(null, null);

    this.fillColor = fillColor;
    this.penColor = penColor;
    // The spec is stored by reference, so styles built from the same constant share it.
    this.stroke = stroke;
  }


  // // // END INIT // // //


  Color getFillColor()
  {
    return fillColor;
  }

  Color getPenColor()
  {
    return penColor;
  }

  // fixed -> on Windows, the stroke width is not adjusted to the scale of the graphics context.
  Stroke createStroke(Graphics2D context, boolean fixed)
  {
    // Passes the context and the flag straight to the spec, where the width is chosen.
    return stroke.createStroke(context, fixed);
  }

  public String toString()
  {
    // Prints the id, or the hex hash code when the style has no id.
    StringBuffer ret = new StringBuffer();
    ret.append("DStyle: ");
    ret.append(getId());
    return ret.toString();
  }

}
