/*
 * DvgShape pairs a java.awt Shape with a ShapeStyle so it can be drawn as one item of a DVG
 * diagram. Shapes come either from a compact text spec, which parsePath turns into a GeneralPath
 * and some constructors then translate, or from a ready-made Shape. The many public static
 * constants are prebuilt shapes parsed from such specs when the class initialises. draw fills and
 * then strokes the shape with its style, getBounds2 reports its filled area, and toString,
 * appendTo and dumpSegments produce debug text. An element-built shape gets its style later, in
 * setSelected2, by looking up the element's "style" attribute in the parent document.
 */
package com.evlalix.dw1.tools.diagram;

import com.evlalix.dw1.tools.Toolbox;
import com.evlalix.dw1.tools.ui.UiUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * A shape in a DVG diagram.
 */
public class DvgShape extends DItem {
    /**
     * The geometry that draw paints and getBounds2 turns into an Area. It is passed to both
     * without a null check, so a shape built with a null Shape must get one through setShape
     * first.
     */
    private Shape shape = null;
    /**
     * Stays null for shapes built from an element until setSelected2 looks it up. While it is
     * null, draw paints neither fill nor outline.
     */
    private ShapeStyle style = null;
    /**
     * When true, draw skips the fill and getBounds2 returns null, so only the outline is painted
     * and the shape reports no area.
     */
    private boolean hollow = false;

    /**
     * A rounded rectangle at the origin, 120 wide and 40 high, with 7 by 7 corner arcs. The
     * roundBox constants share it and differ only in style.
     */
    private static final String defaultPath = "S 0 0 120 40 7 7";

    /**
     * The box of an O circle starts at (x, y). This circle of diameter 10 therefore spans 0..10 on
     * each axis and is centred at (5, 5).
     */
    public static final String circlePath = "O 0 0 10";
    public static final String arrowIconPath = "M 2.5 3.5 L 7.5 3.5 L 5 7.5 Z";

    /**
     * Every constant is parsed during class initialisation. A bad spec would be caught inside the
     * constructor and reported through Toolbox.showException, leaving that constant with a null
     * shape instead of failing class loading.
     */
    public static final DvgShape roundBoxPlain = new DvgShape(defaultPath, ShapeStyle.TRANSLUCENT_BLACK_GRAY);
    public static final DvgShape roundBoxAlt = new DvgShape(defaultPath, ShapeStyle.WHITE_FILL_GRAY_PEN_SOLID1);
    public static final DvgShape roundBoxThird = new DvgShape(defaultPath, ShapeStyle.WHITE_BLACK);
    public static final DvgShape roundBoxFourth = new DvgShape(defaultPath, ShapeStyle.WHITE_BLACK_ALT);
    public static final DvgShape roundBoxFifth = new DvgShape(defaultPath, ShapeStyle.LIGHT_GRAY_BLACK);

    /**
     * After the rounded box, two separate M/L subpaths draw the two diagonals of an X inside it.
     * The M commands keep them from joining the box outline.
     */
    public static final DvgShape crossedBoxPath = new DvgShape("S 0 0 120 40 7 7 M 40 15 L 80 35 M 40 35 L 80 15", ShapeStyle.TRANSLUCENT_BLACK_GRAY);

    public static final DvgShape roundBoxSixth = new DvgShape(defaultPath, ShapeStyle.PALETTE_I_2);

    /**
     * The box starts at (105, 25) with diameter 10, so the centre is (110, 30). arrowRightSmall
     * below spans x 107.5..112.5, centred on the same x of 110, so it sits inside this dot.
     */
    public static final DvgShape dotRight = new DvgShape("O 105 25 10", ShapeStyle.PALETTE_I_ALT);
    public static final DvgShape dotRightAlt = new DvgShape("O 105 25 10", ShapeStyle.PALETTE_Z);

    public static final DvgShape arrowRightSmall = new DvgShape("M 107.5 28.5 L 112.5 28.5 L 110 32.5 Z", ShapeStyle.PALETTE_P);

    /**
     * A closed bracket shape running from x -6 to 14.42, so it reaches past the left edge of a box
     * that starts at 0.
     */
    public static final DvgShape bracketLeftPath = new DvgShape("M -6 2 L 4.57 2 L 14.42 20 L 4.57 38 L -6 38 Z", ShapeStyle.PALETTE_I_2);
    /**
     * The centre is (-4 + 5, 25 + 5) = (1, 30), which matches the x of 1 on which arrowLeftSmall
     * is centred.
     */
    public static final DvgShape dotLeft = new DvgShape("O -4 25 10", ShapeStyle.PALETTE_I_ALT);
    public static final DvgShape dotLeftAlt = new DvgShape("O -4 25 10", ShapeStyle.PALETTE_Z);
    public static final DvgShape arrowLeftSmall = new DvgShape("M -1.5 28.5 L 3.5 28.5 L 1 32.5 Z", ShapeStyle.PALETTE_P);

    /**
     * These are the left bracket, dot and arrow shifted right by the 120 box width: -6 becomes
     * 114, 4.57 becomes 124.57 and 14.42 becomes 134.42.
     */
    public static final DvgShape bracketRightPath = new DvgShape("M 114 2 L 124.57 2 L 134.42 20 L 124.57 38 L 114 38 Z", ShapeStyle.PALETTE_I_2);
    public static final DvgShape dotRightEnd = new DvgShape("O 116 25 10", ShapeStyle.PALETTE_I_ALT);
    public static final DvgShape dotRightEndAlt = new DvgShape("O 116 25 10", ShapeStyle.PALETTE_Z);
    public static final DvgShape arrowRightEnd = new DvgShape("M 118.5 28.5 L 123.5 28.5 L 121 32.5 Z", ShapeStyle.PALETTE_P);

    /**
     * Draws the box outline by hand with quadratic corners of radius 5. On the right it adds a
     * pointed tab whose tip is at (131, 20), half-way down the 40 height.
     */
    public static final DvgShape chevronBoxPath = new DvgShape("M 120 5 Q 120 0 115 0 L 5 0 Q 0 0 0 5 L 0 35 Q 0 40 5 40 L 115 40 Q 120 40 120 35 L 123 35 L 131 20 L 123 5 Z", ShapeStyle.PALETTE_I_2);

    /**
     * The closing Z returns to the start point (11, 20). The left edge is therefore replaced by a
     * V cut inward, with its apex 11 units inside the box.
     */
    public static final DvgShape chevronBoxLeftPath = new DvgShape("M 11 20 L 3 5 L 0 5 Q 0 0 5 0 L 115 0 Q 120 0 120 5 L 120 35 Q 120 40 115 40 L 5 40 Q 0 40 0 35 L 3 35 Z", ShapeStyle.PALETTE_I_2);

    /**
     * A 24 by 4 bar spanning x 48..72, centred under the middle (x 60) of a 120-wide box.
     */
    public static final DvgShape bottomBarPath = new DvgShape("M 48 38 L 72 38 L 72 42 L 48 42 Z", ShapeStyle.LIGHT_GRAY_BLACK_2_SQUARE);

    public static final DvgShape arrowUpSmall = new DvgShape("M 5 4 L 5 10 L 10 7 Z", ShapeStyle.GRAY_GRAY);
    public static final DvgShape arrowDownSmall = new DvgShape("M 5 21 L 5 27 L 10 24 Z", ShapeStyle.GRAY_GRAY_ALIAS);
    public static final DvgShape arrowDownSmallAlt = new DvgShape("M 5 21 L 5 27 L 10 24 Z", ShapeStyle.PALE_GRAY);

    public static final DvgShape roundedSmallPath = new DvgShape("S 5 31 5 6 1 1", ShapeStyle.PALE_GRAY_ALIAS);

    /**
     * Two quadratic humps, one bending up and one bending down. The second M repeats the end point
     * of the first, so they are separate subpaths that meet at (20, 3).
     */
    public static final DvgShape wavePath = new DvgShape("M 0 3 Q 10 -20 20 3 M 20 3 Q 30 25 40 3", ShapeStyle.TRANSLUCENT_SHADOW_2_SQUARE);
    public static final DvgShape zigzagPath = new DvgShape("M 0 3 L 0 -7 L 10 -7 L 10 13 L 20 13 L 20 -7 L 30 -7 L 30 13 L 40 13 L 40 0", ShapeStyle.TRANSLUCENT_SHADOW_2_SQUARE);
    public static final DvgShape treePath = new DvgShape("M 5 12.5 L 10 12.5 L 15 5 L 35 5 M 10 12.5 L 15 10 L 35 10 M 10 12.5 L 15 15 L 35 15 M 10 12.5 L 15 20 L 35 20", ShapeStyle.TRANSLUCENT_SHADOW_2_SQUARE);
    public static final DvgShape arrowBothPath = new DvgShape("M 0 6 L 24 6 L 24 0 L 34 9 L 24 18 L 24 12 L 0 12 Z", ShapeStyle.TRANSLUCENT_SHADOW_2);
    /**
     * An empty spec has no tokens, so parsePath's loop never runs and the path has no segments at
     * all.
     */
    public static final DvgShape emptyPath = new DvgShape("", ShapeStyle.TRANSLUCENT_SHADOW_2_SQUARE);

    public static final DvgShape symbolsPath = new DvgShape("O 5 5 15 M 20 12.5 L 40 12.5 O 40 5 15 M 55 12.5 Q 70 12.5 81.5 18 O 80 15 15 M 80 22.5 Q 65 22.5 52.5 18 M 81.5 27.5 Q 40 27.5 17.5 18 M 95 22.5 L 119 22.5 M 12.5 20 L 15 39 M 91 16 L 100 1", ShapeStyle.TRANSLUCENT_SHADOW_1);
    public static final DvgShape slashPath = new DvgShape("M 8 0 L 13 2 L 7 16 L 2 19 L 2 14 Z", ShapeStyle.TRANSLUCENT_SHADOW_2_SQUARE);

    public static final DvgShape diagonalLinePath = new DvgShape("M 0 0 L 15 19", ShapeStyle.TRANSLUCENT_SHADOW_3);
    public static final DvgShape bracketPath = new DvgShape("M 0 0 L 6 0 L 14 15 L 6 30 L 0 30 Z", ShapeStyle.GREEN_BLACK);

    /**
     * Starts at (120, 20), which is the right edge and mid-height of the 120 by 40 default box,
     * and runs 60 units further right.
     */
    public static final DvgShape horizontalLinePath = new DvgShape("M 120 20 L 180 20", ShapeStyle.BLACK_BLACK_SQUARE);
    public static final DvgShape triangleDownPath = new DvgShape("M 7.5 -4 L 14 7 L 1 7 Z", ShapeStyle.ORANGE_BLACK);
    public static final DvgShape tickPath = new DvgShape("M 7.5 -0.5 L 7.5 3.5 M 7.5 5 L 7.5 5.5 Z", ShapeStyle.BLACK_BLACK);

    /**
     * The O box at (210, 260) with diameter 40 puts the circle's centre at (230, 280).
     * bigTrianglePath spans x 220..240, centred at x 230, and y 274..290, so it lies inside the
     * circle.
     */
    public static final DvgShape bigRoundPath = new DvgShape("S 10 10 240 290 20 20", ShapeStyle.WHITE_TRANSLUCENT_DASH_4_8);
    public static final DvgShape bigRoundAltPath = new DvgShape("S -10 -10 270 320 20 20", ShapeStyle.PALETTE_I_4);
    public static final DvgShape bigCirclePath = new DvgShape("O 210 260 40", ShapeStyle.PALETTE_I_4_ALT);
    public static final DvgShape bigCircleAltPath = new DvgShape("O 210 260 40", ShapeStyle.PALETTE_Z_4);
    public static final DvgShape bigTrianglePath = new DvgShape("M 220 274 L 240 274 L 230 290 Z", ShapeStyle.PALETTE_P_4);

    /**
     * Together with tailLinePath, these form a 35-long double-headed arrow. The left tip is at 0
     * with its base at 10, the line runs from 10 to 25, and the right base is at 25 with its tip
     * at 35.
     */
    public static final DvgShape arrowLeftTip = new DvgShape("M 0 0 L 10 -5 L 10 5 Z", ShapeStyle.BLACK_SOLID);
    public static final DvgShape arrowRightTip = new DvgShape("M 35 0 L 25 -5 L 25 5 Z", ShapeStyle.BLACK_SOLID);
    public static final DvgShape tailLinePath = new DvgShape("M 10 0 L 25 0", ShapeStyle.BLACK_2);

    /**
     * Starts at y -17, so this box extends above the origin.
     */
    public static final DvgShape roundBox173Path = new DvgShape("S 1 -17 173 73 10 10", ShapeStyle.WHITE_GRAY);
    
    /**
     * These doubles are concatenated into the spec below, where they appear as "173.0" and "73.0".
     * parsePath reads them with Float.parseFloat, which accepts that form.
     */
    public static final double shapeWidth = 173;
    public static final double shapeHeight = 73;
    public static final DvgShape roundBox173Styled = new DvgShape("S 0 0 " + shapeWidth + " " + shapeHeight + " 10 10", ShapeStyle.WHITE_GRAY_ALT);

    /**
     * The trailing space is harmless because StringTokenizer skips delimiters. The two R commands
     * append rectangles as separate subpaths after the open line work.
     */
    public static final DvgShape gridPath = new DvgShape("M 1.2 4.5 L 1.2 14 L 2 15 L 9 15 L 10 14 L 10 4.5 M 3.25 6 L 3.25 12.5 M 5.6 6 L 5.6 12.5 M 8 6 L 8 12.5 R 0.5 2 10.1 2 R 3.6 0.5 4 1.5 ", ShapeStyle.WHITE_DARK);

    public static final DvgShape smallRectPath = new DvgShape("R 0.2 -0.5 10.8 16.5", ShapeStyle.PALETTE_I_2);
    public static final DvgShape roundBox161Path = new DvgShape("S 0 0 161.8 100 5 5", ShapeStyle.PALETTE_ELSE);
    public static final DvgShape roundBox161AltPath = new DvgShape("S 0 0 161.8 100 5 5", ShapeStyle.PALETTE_I_2);
    public static final DvgShape roundBox120x70Path = new DvgShape("S 0 0 120 70 20 20", ShapeStyle.TRANSLUCENT_RED_BLUE);
    public static final DvgShape roundBox120x145Path = new DvgShape("S 0 0 120 145 20 20", ShapeStyle.TRANSLUCENT_RED_BLUE);
    /**
     * A triangle with corners rounded by quadratics. It starts and ends at the base midpoint (60,
     * 65) with a plain L rather than Z, so the subpath is never formally closed. Two constants
     * share this spec.
     */
    private static final String lozengeTextPath = "M 60 65 L 89.44 65 Q 94.64 65 92.04 60.5 L 62.6 9.5 Q 60 5 57.4 9.5 L 27.96 60.5 Q 25.36 65 30.56 65 L 60 65";
    public static final DvgShape lozengePath = new DvgShape(lozengeTextPath, ShapeStyle.TRANSLUCENT_ORANGE);
    public static final DvgShape lozengeAltPath = new DvgShape(lozengeTextPath, ShapeStyle.TRANSLUCENT_DARK_RED);
    /**
     * Uses B, a cubic curve with two control points, to round the top of the stem drawn after the
     * small circle.
     */
    public static final DvgShape keyPath = new DvgShape("O 57 54 6 M 60 51 L 59 50 Q 57 40 57 23 B 57 15 63 15 63 23 Q 63 40 61 50 L 60 51", ShapeStyle.BLACK_BLACK_ZERO);
    public static final DvgShape circlePathLarge = new DvgShape("O 30 5 60", ShapeStyle.TRANSLUCENT_ORANGE);
    public static final DvgShape linePath = new DvgShape("M 60 10 L 60 35 L 50 50", ShapeStyle.PALETTE_IF_4);
    /**
     * A traced through parsePath: the first arc is the upper half of an ellipse in the box x
     * 20..100, y 50..70, running from (100, 60) to (20, 60). L goes down to (20, 120). The second
     * arc is the lower half of an ellipse, from (20, 120) to (100, 120). L goes up to (100, 60).
     * The last arc is the lower half of the first ellipse, from (20, 60) to (100, 60). Each arc
     * starts its own subpath.
     */
    public static final DvgShape arcPath = new DvgShape("A 20 50 80 20 0 180 L 20 120 A 20 110 80 20 180 180 L 100 60 A 20 50 80 20 180 180", ShapeStyle.TRANSLUCENT_RED_SOLID4);
    public static final DvgShape archPath = new DvgShape("M 38 59 L 38 30 Q 38 10 60 10 Q 82 10 82 30 L 82 59", ShapeStyle.PALETTE_IF_10);

    /**
     * The centre is (90, 120). buttonPath spans x 74..106, so it is centred on the same x of 90.
     */
    public static final DvgShape circleMidPath = new DvgShape("O 70 100 40", ShapeStyle.RED_WHITE_7);
    public static final DvgShape buttonPath = new DvgShape("R 74 117 32 6", ShapeStyle.WHITE_BLACK_ARROW);
    public static final DvgShape gridLinesPath = new DvgShape("M 15 35 L 105 35 M 22 45 L 38 45 M 22 50 L 38 50 M 22 55 L 38 55 M 30 45 L 30 35 M 52 15 L 68 15 M 52 20 L 68 20 M 52 25 L 68 25 M 60 25 L 60 35 M 82 45 L 98 45 M 82 50 L 98 50 M 82 55 L 98 55 M 90 45 L 90 35", ShapeStyle.PALETTE_IF_5_FLAT);
    public static final DvgShape tablePath = new DvgShape("M 40 25 L 30 35 L 40 45 M 30 35 L 90 35 M 80 25 L 90 35 L 80 45 M 70 25 L 70 15 L 100 15 L 100 55 L 70 55 L 70 45", ShapeStyle.PALETTE_IF_4);
    public static final DvgShape bricksPath = new DvgShape("M 15 30 L 35 30 L 35 10 L 55 10 L 55 30 L 75 30 L 75 10 L 95 10 L 95 30 L 105 30 M 15 60 L 25 60 L 25 40 L 45 40 L 45 60 L 65 60 L 65 40 L 85 40 L 85 60 L 105 60", ShapeStyle.PALETTE_IF_4);
    public static final DvgShape arrowLinePath = new DvgShape("M 30 25 L 30 35 L 40 35 R 65 10 20 50 R 72.5 5 5 5 O 10 15 40", ShapeStyle.PALETTE_IF_4);
    public static final DvgShape compositePath = new DvgShape("M 5 20 L 20 20 M 5 40 L 20 40 M 52 30 L 72 30 M 5 60 L 88 60 L 88 46 M 104 30 L 115 30 M 20 12 L 52 30 L 20 48 L 20 12 R 72 14 32 32", ShapeStyle.PALETTE_IF_4);
    public static final DvgShape ellipseBoxPath = new DvgShape("S 15 10 90 30 5 5", ShapeStyle.WHITE_BLACK_PLAIN);

    /**
     * Parses the element's "path" attribute and translates the result by (x, y). Unlike the string
     * constructors, this one does not catch parse errors, so they propagate to the caller. The
     * style is left null for setSelected2 to resolve.
     */
    public DvgShape(Element elem, DVGDocument parent, float x, float y) throws Exception {
        super(elem, parent);
        
        GeneralPath path = parsePath(getAttr("path"));
        path.transform(AffineTransform.getTranslateInstance(x, y));
        shape = path;
    }

    /**
     * The item has no element and no parent. A parse failure is reported through
     * Toolbox.showException and leaves shape null, but the style is still assigned.
     */
    public DvgShape(String path, ShapeStyle style) {
        super(null, null);
        try {
            shape = parsePath(path);
        } catch (Exception e) {
            Toolbox.showException(e);
        }

        this.style = style;
    }
    
    public DvgShape(String path, ShapeStyle style, Point2D pt) {
        this(path, style, pt.getX(), pt.getY());
    }
    
    /**
     * The translation is applied after the whole spec is parsed, so spec coordinates become
     * relative to (x, y). For example, circlePath at (20, 30) gives a circle whose box starts at
     * (20, 30). Any s, r, x or k commands in the spec act before this offset.
     */
    public DvgShape(String path, ShapeStyle style, double x, double y) {
        super(null, null);
        
        try {
            GeneralPath path2 = parsePath(path);
            AffineTransform atx = AffineTransform.getTranslateInstance(x, y);
            path2.transform(atx);
            shape = path2;
        } catch (Exception e) {
            Toolbox.showException(e);
        }

        this.style = style;
    }

    /**
     * Leaves shape null, so setShape must be called before draw or getBounds2.
     */
    public DvgShape(ShapeStyle style, DVGDocument parent) {
        this(null, style, false, parent);
    }

    public DvgShape(Shape shape, ShapeStyle style) {
        this(shape, style, false, null);
    }

    public DvgShape(Shape shape, ShapeStyle style, DVGDocument parent) {
        this(shape, style, false, parent);
    }

    public DvgShape(Shape shape, ShapeStyle style, boolean hollow) {
        this(shape, style, hollow, null);
    }

    /**
     * Every Shape-based constructor delegates here. parent may be null, and the Shape is stored as
     * given, without parsing or translation.
     */
    public DvgShape(Shape shape, ShapeStyle style, boolean hollow, DVGDocument parent) {
        super(null, parent);
        this.shape = shape;
        this.style = style;
        this.hollow = hollow;
    }

    public ShapeStyle getStyle() {
        return style;
    }

    public void setStyle(ShapeStyle style) {
        this.style = style;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape shape) {
        this.shape = shape;
    }

    /**
     * Parses a path specification into a <code>GeneralPath</code>. The
     * specification is a list of space-separated tokens; the first letter of
     * each command token selects the operation and the following tokens are
     * its numeric arguments.
     * <ul>
     * <li>M x y - move to</li>
     * <li>L x y - line to</li>
     * <li>Q cx cy x y - quadratic curve</li>
     * <li>B cx1 cy1 cx2 cy2 x y - cubic curve</li>
     * <li>A, C, P x y w h start extent - open, chord or pie arc</li>
     * <li>R x y w h - rectangle</li>
     * <li>S x y w h arcw arch - rounded rectangle</li>
     * <li>O x y d - circle of diameter d in the box starting at x, y</li>
     * <li>E x y w h - ellipse</li>
     * <li>D x y - dot of diameter 4 centred at x, y</li>
     * <li>H x y - line to x, y ending in an arrowhead of default size</li>
     * <li>V x y depth width gap - line to x, y ending in an arrowhead of the given size</li>
     * <li>J x y - jumper of default size at x, y</li>
     * <li>K x y size depth - jumper of the given size at x, y</li>
     * <li>Z - close the current subpath</li>
     * <li>W - use the even-odd winding rule</li>
     * <li>r theta x y - rotate by theta radians around x, y</li>
     * <li>s x y - scale</li>
     * <li>x x y - translate</li>
     * <li>k x y - shear</li>
     * </ul>
     * @param spec path specification
     * @return A GeneralPath corresponding to the path.
     * @throws DvgException on an unknown command or an invalid arrowhead or jumper
     */
    public static GeneralPath parsePath(String spec) throws DvgException {
        // The default StringTokenizer splits on any run of spaces, tabs or line breaks, so extra
        // and trailing whitespace is ignored. The initial capacity of the path below is the token
        // count divided by 3, which is a rough estimate that the path can grow beyond.
        StringTokenizer tokens = new StringTokenizer(spec);

        // guess number of segments
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, tokens.countTokens()/3);
        // Each pass reads one command token and then exactly as many argument tokens as that
        // command takes. Too few arguments make nextToken throw NoSuchElementException, and a
        // non-number makes the parse methods throw NumberFormatException. Neither of these is a
        // DvgException, which is why the string constructors catch Exception.
        while (tokens.hasMoreTokens()) {
            String cmd = tokens.nextToken();

            // Only the first character of a command token is examined, and its numbers must be
            // separate tokens. In "M10 20", the 10 would be ignored and the next two tokens read
            // as the coordinates.
            switch (cmd.charAt(0)) {
                case 'M':
                    path.moveTo(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()));
                    break;
                case 'L':
                    path.lineTo(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()));
                    break;

                // Arc arguments are x, y, w, h, then the start angle and extent in degrees. The
                // letter chooses open, pie or chord closure.
                case 'A':
                    arc(path, tokens, Arc2D.OPEN);
                    break;
                case 'P':
                    arc(path, tokens, Arc2D.PIE);
                    break;
                case 'C':
                    arc(path, tokens, Arc2D.CHORD);
                    break;
                case 'B':
                    path.curveTo(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()));
                    break;
                case 'Q':
                    path.quadTo(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()));
                    break;

                // The arguments are x, y, width, height, arc width and arc height. Appending with
                // connect set to false starts a new subpath, so no line joins the previous point
                // to the box.
                case 'S':
                    RoundRectangle2D roundBox = new RoundRectangle2D.Float(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()));
                    path.append(roundBox, false);
                    break;

                case 'R':
                    path.append(new Rectangle2D.Float(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken())), false);
                    break;
                // The third number serves as both width and height, and x, y is the box corner,
                // not the centre. For example, "O 105 25 10" is centred at (110, 30).
                case 'O':
                    float w;
                    path.append(new Ellipse2D.Float(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            w = Float.parseFloat(tokens.nextToken()),
                            w), false);
                    break;
                case 'E':
                    path.append(new Ellipse2D.Float(
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken())), false);
                    break;

                // J uses a fixed jumper length of 10 and a bend depth of 5.
                case 'J':
                    addJumper(path,
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            10, 5);
                    break;
                case 'K':
                    // jumper with explicit size and depth
                    addJumper(path,
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken())
                            );
                    break;

                // D always uses diameter 4 and centres the dot on the given point.
                case 'D':
                    float diam = 4;
                    addDot(path,
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            diam);
                    break;

                case 'Z':
                    path.closePath();
                    break;
                // The winding rule belongs to the whole path, so W affects segments added before
                // it as well as after. Without W, the path keeps the non-zero rule set at
                // construction.
                case 'W':
                    path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
                    break;

                // H uses an arrowhead depth of 10, a base width of 4 and a gap of 5 between the
                // end point and the tip.
                case 'H':
                    addLeadLine(path,
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            10, 4, 5); // 5 is the gap between the end point and the arrow tip
                    break;
                case 'V':
                    addLeadLine(path,
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()),
                            Float.parseFloat(tokens.nextToken()));
                    break;

                // s, r, x and k transform every segment added so far, not later ones. In "R 0 0 10
                // 10 x 5 0 R 0 0 10 10", only the first rectangle moves right by 5.
                case 's':
                    path.transform(AffineTransform.getScaleInstance(
                            Double.parseDouble(tokens.nextToken()),
                            Double.parseDouble(tokens.nextToken())));
                    break;
                // The arguments are the angle in radians, then the x and y of the pivot.
                case 'r':
                    path.transform(AffineTransform.getRotateInstance(
                            Double.parseDouble(tokens.nextToken()),
                            Double.parseDouble(tokens.nextToken()),
                            Double.parseDouble(tokens.nextToken())));
                    break;
                case 'x':
                    path.transform(AffineTransform.getTranslateInstance(
                            Double.parseDouble(tokens.nextToken()),
                            Double.parseDouble(tokens.nextToken())));
                    break;
                case 'k':
                    path.transform(AffineTransform.getShearInstance(
                            Double.parseDouble(tokens.nextToken()),
                            Double.parseDouble(tokens.nextToken())));
                    break;

                // Any other first letter, including lowercase letters other than s, r, x and k,
                // raises a DvgException that names the letter and the full spec.
                default:
                    throw new DvgException(Toolbox.getString("DVG_INVALID_PATH") + " (" + cmd.charAt(0) + ") in " + spec);
            }
        }

        return path;
    }

    
    
    /**
     * Builds the arc from six tokens, with the closure type supplied by the caller. It is appended
     * with connect set to false, so it always starts a fresh subpath at the arc's first point.
     */
    private static void arc(GeneralPath p, StringTokenizer tokens, int style) {
        Arc2D arcOval = new Arc2D.Float();
        arcOval.setArc(
                Float.parseFloat(tokens.nextToken()),
                Float.parseFloat(tokens.nextToken()),
                Float.parseFloat(tokens.nextToken()),
                Float.parseFloat(tokens.nextToken()),
                Float.parseFloat(tokens.nextToken()),
                Float.parseFloat(tokens.nextToken()),
                style);
        p.append(arcOval, false);
    }

    /**
     * Adds a line from the current point to <I>(x, y)</I> and an arrowhead
     * pointing in the direction of that line. The line must be either
     * horizontal or vertical.
     *
     * @param path Path extended with a line to a point (x, y)
     * @param x x coordinate of the line's end point
     * @param y y coordinate of the line's end point
     * @param lineDepth Length of the arrowhead along the line
     * @param arrWidth Width of the base of the arrowhead
     * @param overshoot Distance from the end point to the tip of the arrowhead
     */
    private static void addLeadLine(GeneralPath path, float x, float y, float lineDepth,
            float arrWidth, float overshoot) throws DvgException {
        // Needs a current point, for example from an earlier M; the start point is saved before
        // the line is added. Example with defaults, from (0, 0) and "H 50 0": the line ends at
        // (50, 0), the tip is at (45, 0) and the base corners are at (35, -2) and (35, 2). The
        // method ends with the current point at the tip, not at (x, y), so a following L starts
        // there.
        Point2D cur = path.getCurrentPoint();

        // create path for the lead-in line
        path.lineTo(x, y);

        // The exact float comparisons mean a line that is even slightly diagonal is rejected. The
        // triangle is drawn as its own subpath, a move followed by three lines ending back at the
        // tip, without closePath.
        if (cur.getX() == x) { // vertical line
            if (cur.getY() > y) { // going UP
                path.moveTo(x,     y + overshoot);
                path.lineTo(x - 0.5f * arrWidth, y + (lineDepth + overshoot));
                path.lineTo(x + 0.5f * arrWidth, y + (lineDepth + overshoot));
                path.lineTo(x,     y + overshoot);
            } else if (cur.getY() < y) { // going DOWN
                path.moveTo(x,     y - overshoot);
                path.lineTo(x - 0.5f * arrWidth, y - (lineDepth + overshoot));
                path.lineTo(x + 0.5f * arrWidth, y - (lineDepth + overshoot));
                path.lineTo(x,     y - overshoot);
            } else {
                // Reached when the start and end points coincide, since a zero-length line has no
                // direction.
                throw new DvgException(Toolbox.getString("DVG_INVALID_ARROWHEAD"));
            }
        } else if (cur.getY() == y) { // horizontal line
            if (cur.getX() > x) { // going LEFT
                path.moveTo(x + overshoot,     y);
                path.lineTo(x + (lineDepth +  overshoot), y - 0.5f * arrWidth);
                path.lineTo(x + (lineDepth +  overshoot), y + 0.5f * arrWidth);
                path.lineTo(x + overshoot,     y);
            } else if (cur.getX() < x) { // going RIGHT
                path.moveTo(x - overshoot,     y);
                path.lineTo(x - (lineDepth +  overshoot), y - 0.5f * arrWidth);
                path.lineTo(x - (lineDepth +  overshoot), y + 0.5f * arrWidth);
                path.lineTo(x - overshoot,     y);
            } else {
                throw new DvgException(Toolbox.getString("DVG_INVALID_ARROWHEAD"));
            }
        } else {
            // invalid case
            throw new DvgException(Toolbox.getString("DVG_INVALID_ARROWHEAD"));
        }
    }

    /**
     * Adds a jumper (a small bend over a crossing line) centred at
     * <i>(x, y)</i> to the given path. The line from the current point to
     * <i>(x, y)</i> must be either horizontal or vertical.
     *
     * @param path Path extended with the jumper
     * @param x x coordinate of the jumper's centre
     * @param y y coordinate of the jumper's centre
     * @param v Length of the jumper along the line
     * @param uvalue Depth of the bend
     */
    private static void addJumper(GeneralPath path, float x, float y, float v, float uvalue) throws DvgException {
        // Needs a current point that lies on a horizontal or vertical line through (x, y). It
        // draws a line to v/2 before the centre, then a quadratic to v/2 past it, whose control
        // point is offset sideways by uvalue. Example from (0, 0) with "J 20 0": line to (15, 0),
        // then a curve with control (20, -5) to (25, 0). The curve's peak is offset by half of
        // uvalue, here -2.5.
        Point2D cur = path.getCurrentPoint();

        // Across the four directions, the bend always falls on the left-hand side of travel as
        // seen on screen, with y pointing down. Going right bends toward -y, going down toward +x,
        // going left toward +y, and going up toward -x.
        if (cur.getX() == x) { // vertical line
            if (cur.getY() > y) { // going up
                path.lineTo(x, y + 0.5f * v);
                path.quadTo(x + (-uvalue), y, x, y - 0.5f * v);
            } else if (cur.getY() < y) { // going down
                path.lineTo(x, y - 0.5f * v);
                path.quadTo(x + uvalue, y, x, y + 0.5f * v);
            } else {
                throw new DvgException(Toolbox.getString("DVG_INVALID_JUMPER"));
            }
        } else if (cur.getY() == y) { // horizontal line
            if (cur.getX() > x) { // going left
                path.lineTo(x + 0.5f * v, y);
                path.quadTo(x, y + uvalue, x - 0.5f * v, y);
            } else if (cur.getX() < x) { // going right
                path.lineTo(x - 0.5f * v, y);
                path.quadTo(x, y - uvalue, x + 0.5f * v, y);
            } else {
                throw new DvgException(Toolbox.getString("DVG_INVALID_JUMPER"));
            }
        } else {
            // invalid case
            throw new DvgException(Toolbox.getString("DVG_INVALID_JUMPER"));
        }

    }

    /**
     * The circle's box starts half a diameter up and left of (x, y); for example, "D 10 10" gives
     * a box at (8, 8) of size 4. The moveTo leaves the current point at the centre, so a following
     * L, H or J starts from the dot.
     */
    private static void addDot(GeneralPath path, float x, float y, float diam) throws DvgException {
        path.append(new Ellipse2D.Float(x - 0.5f * diam, y - 0.5f * diam,
                diam, diam), false);
        // leave the current point at the dot's centre
        path.moveTo(x, y);
    }

    /**
     * The lookup runs only while style is null, so a style given to a constructor or setStyle is
     * kept. It relies on the parent document and the element's "style" attribute, and the cast
     * requires the symbol found there to be a ShapeStyle.
     */
    @Override
    public void setSelected2(DItem endItem, boolean value) {
        super.setSelected2(endItem, value);
        if (style == null) {
            style = (ShapeStyle) parent.lookupSymbol(getAttr("style"));
        }
    }

    /**
     * The hex hash code tells instances apart. It shows the original "path" attribute text when
     * there is one, otherwise the Shape's own string form.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("DShape: ");
        buf.append(Integer.toHexString(hashCode()));
        buf.append(" (");
        String path = getAttr("path");
        if (path != null) {
            buf.append(path);
        } else {
            buf.append(shape);
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Writes one line, indented by tabs, with the path text when the "path" attribute exists.
     * Otherwise it writes a header line and then one line per segment, indented one level deeper,
     * from an untransformed iterator.
     */
    @Override
    public void appendTo(StringBuffer outbuf, int indent) {
        for (int i = 0; i < indent; i++) {
            outbuf.append("\t");
        }
        outbuf.append("DShape: ");
        outbuf.append(Integer.toHexString(hashCode()));
        String path = getAttr("path");
        if (path != null) {
            outbuf.append(" (");
            outbuf.append(path);
            outbuf.append(")\n");
        } else {
            outbuf.append("\n");
            dumpSegments(shape.getPathIterator(null), outbuf, indent + 1);
        }
    }

    /**
     * Fills first and then strokes, so the outline lies on top of the fill. The fill is skipped
     * when hollow is set, style is null or the fill alpha is 0. The outline is skipped when the
     * pen colour is null or fully transparent. The stroke and paint set here stay on g after the
     * call.
     */
    public void draw(Graphics2D g, boolean peered) throws DvgException {

        if (!visible) {
            return;
        }

        if (!hollow && (style != null)) {
            Color c = style.getFillColor();
            // no fill if transparent
            if (c.getAlpha() != 0) {
                UiUtils.setPaintFlattened(g, peered, c);
                g.fill(shape);
            }
        }

        Color c = (style != null) ? style.getPenColor() : null;
        if (c != null && c.getAlpha() != 0) {
            Stroke stroke = style.createStroke(g, peered);
            g.setStroke(stroke);
            UiUtils.setPaintFlattened(g, peered, c);
            g.draw(shape);
        }

    }

    /**
     * Builds the Area from the shape's enclosed regions. A shape made only of lines, such as
     * diagonalLinePath, yields an empty Area. Callers must handle the null returned for hollow
     * shapes.
     */
    @Override
    public Area getBounds2() {
        if (hollow) {
            return null;
        } else {
            return new Area(shape);
        }
    }

    // appends one line per path segment, indented by the given number of tabs
    static public void dumpSegments(PathIterator seg, StringBuffer outbuf, int indent) {
        // Six floats are enough for a cubic segment, which is the largest case with three points.
        // Using a float array selects the float form of currentSegment.
        float pts[] = new float[6];
        int type;
        while (!seg.isDone()) {
            for (int i = 0; i < indent; i++) {
                outbuf.append("\t");
            }

            // currentSegment returns the type and fills one point for a move or line, two for a
            // quad and three for a cubic. It fills none for a close.
            type = seg.currentSegment(pts);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    outbuf.append("move to (");
                    outbuf.append(pts[0]);
                    outbuf.append(", ");
                    outbuf.append(pts[1]);
                    outbuf.append(")\n");
                    break;
                case PathIterator.SEG_LINETO:
                    outbuf.append("line to (");
                    outbuf.append(pts[0]);
                    outbuf.append(", ");
                    outbuf.append(pts[1]);
                    outbuf.append(")\n");
                    break;
                case PathIterator.SEG_QUADTO:
                    outbuf.append("quad to (");
                    outbuf.append(pts[0]);
                    outbuf.append(", ");
                    outbuf.append(pts[1]);
                    outbuf.append("; ");
                    outbuf.append(pts[2]);
                    outbuf.append(", ");
                    outbuf.append(pts[3]);
                    outbuf.append(")\n");
                    break;
                case PathIterator.SEG_CUBICTO:
                    outbuf.append("cubic to (");
                    outbuf.append(pts[0]);
                    outbuf.append(", ");
                    outbuf.append(pts[1]);
                    outbuf.append("; ");
                    outbuf.append(pts[2]);
                    outbuf.append(", ");
                    outbuf.append(pts[3]);
                    outbuf.append("; ");
                    outbuf.append(pts[4]);
                    outbuf.append(", ");
                    outbuf.append(pts[5]);
                    outbuf.append(")\n");
                    break;
                case PathIterator.SEG_CLOSE:
                    outbuf.append("close\n");
                    break;
                default:
            }
            // Advances to the next segment. The loop ends once isDone reports that the iterator is
            // exhausted.
            seg.next();
        }
    }

}
