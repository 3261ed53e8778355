/*
 * Computes and draws an orthogonal connector route between two oriented connection points. The
 * constructor rotates both ends so that the start faces right, then picks one of five routes by
 * the number of straight runs they need, one to five. It stores the bend coordinates in points, in
 * that rotated frame. buildPath draws in the rotated frame and turns the finished path back; hit
 * testing, drag offsets and label placement convert with the same rotations. points alternates
 * between y values of horizontal runs in even slots and x values of vertical runs in odd slots,
 * and points[0] is written only by buildPath, so a path must be built before findHitSegment or
 * getLabelPosition.
 */
package com.evlalix.dw1.tools.model;

import com.evlalix.dw1.tools.Toolbox;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class GraphicRoute {

    /**
     * These rotations undo the constructor's frame change: ROTATE_90 undoes ORIENT_1, ROTATE_180
     * undoes ORIENT_2 and ROTATE_270 undoes ORIENT_3. AffineTransform takes m00, m10, m01, m11 in
     * that order, so ROTATE_90 maps (x, y) to (-y, x).
     */
    private static final AffineTransform ROTATE_90 =
        new AffineTransform(0.0f, 1.0f, -1.0f, 0.0f, 0.0f, 0.0f);

    private static final AffineTransform ROTATE_180 =
        new AffineTransform(-1.0f, 0.0f, 0.0f, -1.0f, 0.0f, 0.0f);

    private static final AffineTransform ROTATE_270 =
        new AffineTransform(0.0f, -1.0f, 1.0f, 0.0f, 0.0f, 0.0f);

    /**
     * Sets the shortest straight run away from a connector before the route may turn. The field is
     * public and mutable, so a change affects every route built afterwards.
     */
    public static double margin = 40.0;

    /**
     * stub is the size of the diagonal start offset for starts that are not outputs; arrowHalf is
     * half the length of the start and end bars; stubOffset is how far inset ends are pulled back.
     */
    private static double stub = 10.0;
    private static double arrowHalf = 5.0;
    private static double stubOffset = stub;

    /**
     * Each shape value equals its number of straight runs. Odd shapes end on a horizontal run and
     * even shapes end on a vertical one.
     */
    private static final int SHAPE_1 = 1;
    private static final int SHAPE_2 = 2;
    private static final int SHAPE_3 = 3;
    private static final int SHAPE_4 = 4;
    private static final int SHAPE_5 = 5;

    /**
     * Records the rotation applied to bring the start into the frame: 0 for a right-facing start,
     * 3 for top, 2 for left and 1 for bottom.
     */
    private static final int ORIENT_0 = 0;
    private static final int ORIENT_1 = 1;
    private static final int ORIENT_2 = 2;
    private static final int ORIENT_3 = 3;

    private int orientation;
    private int shape;
    private boolean startArrow;
    private boolean endArrow;
    /**
     * True when the start is not an output. Such starts begin with a diagonal stub of stub units,
     * which moves the first horizontal run down by stub.
     */
    private boolean hasStart;

    // coordinate origin
    private double originX;
    private double originY;

    // rotated points
    private double[] points = new double[6];

    /**
     * bend1 to bend3 are added only to the computed middle coordinates, never to the end
     * coordinates. Example: a right-facing start at (0, 0), a left-facing end at (100, 0),
     * hasStart false and margin 40; since 100 > 40 and the y values match, the route is SHAPE_1
     * with points[1] = 100, one straight run.
     */
    public GraphicRoute(
        double x1, double y1, Parameter.Orientation o1, Parameter.Direction d1,
        double x2, double y2, Parameter.Orientation o2, Parameter.Direction d2,
        double bend1, double bend2, double bend3) {

        hasStart = (d1 != Parameter.DIRECTION_OUTPUT);
        startArrow = (d1 == Parameter.DIRECTION_INTERNAL);
        endArrow = (d2 == Parameter.DIRECTION_INTERNAL);
        double dstX = x2;
        double dstY = y2;
        Parameter.Orientation orientation2 = o2;
        // Each branch maps both points with the same rotation and rotates o2 to match, so from
        // here on the start faces right. TOP maps (x, y) to (-y, x), BOTTOM maps it to (y, -x) and
        // LEFT negates both.
        if (o1 == Parameter.ORIENTATION_RIGHT) {
            orientation = ORIENT_0;
            this.originX = x1;
            this.originY = y1;
        } else if (o1 == Parameter.ORIENTATION_TOP) {
            orientation = ORIENT_3;
            this.originX = -y1;
            this.originY = x1;
            dstX = -y2;
            dstY = x2;
            orientation2 = o2.rotateCounterClockwise();
        } else if (o1 == Parameter.ORIENTATION_LEFT) {
            orientation = ORIENT_2;
            this.originX = -x1;
            this.originY = -y1;
            dstX = -x2;
            dstY = -y2;
            orientation2 = o2.rotateOpposite();
        } else if (o1 == Parameter.ORIENTATION_BOTTOM) {
            orientation = ORIENT_1;
            this.originX = y1;
            this.originY = -x1;
            dstX = y2;
            dstY = -x2;
            orientation2 = o2.rotateClockwise();
        } else {
            throw new RuntimeException("unexpected orientation: " + o1);
        }
        // The end faces right as well, so the route goes past both x values by margin, drops to
        // the end's y and runs back into the end. With start (0, 0), end (100, 50) and bend1 0,
        // this gives points[1] = 140, points[2] = 50 and points[3] = 100.
        if (orientation2 == Parameter.ORIENTATION_RIGHT) {
            shape = SHAPE_3;
            points[1] = Math.max(this.originX, dstX) + margin + bend1;
            points[3] = dstX;
            points[2] = dstY;
        } else if (orientation2 == Parameter.ORIENTATION_LEFT) {
            // The end faces left with more than margin of room ahead. The route is straight when
            // the end's y matches the first run, at originY or at originY + stub after a stub;
            // otherwise it has three runs that turn at the x midpoint. Without that room, SHAPE_5
            // goes out by margin, crosses at the y midpoint and approaches from margin before the
            // end.
            if (dstX > this.originX + margin) {
                if ((!hasStart && isAligned(dstY, this.originY))
                    || (hasStart && isAligned(dstY, this.originY + stub))) {
                    shape = SHAPE_1;
                    points[1] = dstX;
                } else {
                    shape = SHAPE_3;
                    points[1] = (this.originX + dstX) / 2.0 + bend1;
                    points[3] = dstX;
                    points[2] = dstY;
                }
            } else {
                shape = SHAPE_5;
                points[1] = this.originX + margin + bend1;
                points[2] = (this.originY + dstY) / 2.0 + bend2;
                points[3] = dstX - margin + bend3;
                points[5] = dstX;
                points[4] = dstY;
            }
        } else if (orientation2 == Parameter.ORIENTATION_TOP) {
            // The end faces top. When the end lies more than margin ahead on x and more than
            // margin toward larger y, one turn at the end's x is enough. Otherwise the route has
            // four runs and reaches the end's y from margin on its smaller-y side.
            if (dstX > this.originX + margin) {
                if (dstY > this.originY + margin) {
                    shape = SHAPE_2;
                    points[1] = dstX;
                    points[2] = dstY;
                } else {
                    shape = SHAPE_4;
                    points[1] = (this.originX + dstX) / 2.0 + bend1;
                    points[2] = dstY - margin + bend2;
                    points[3] = dstX;
                    points[4] = dstY;
                }
            } else {
                if (dstY > this.originY + margin) {
                    shape = SHAPE_4;
                    points[1] = this.originX + margin + bend1;
                    points[2] = (this.originY + dstY) / 2.0 + bend2;
                    points[3] = dstX;
                    points[4] = dstY;
                } else {
                    shape = SHAPE_4;
                    points[1] = this.originX + margin + bend1;
                    points[2] = dstY - margin + bend2;
                    points[3] = dstX;
                    points[4] = dstY;
                }
            }
        } else if (orientation2 == Parameter.ORIENTATION_BOTTOM) {
            // Mirrors the top case with y reversed: the single-turn route needs the end more than
            // margin toward smaller y, and the last run comes in from margin on the larger-y side.
            if (dstX > this.originX + margin) {
                if (dstY < this.originY - margin) {
                    shape = SHAPE_2;
                    points[1] = dstX;
                    points[2] = dstY;
                } else {
                    shape = SHAPE_4;
                    points[1] = (this.originX + dstX) / 2.0 + bend1;
                    points[2] = dstY + margin + bend2;
                    points[3] = dstX;
                    points[4] = dstY;
                }
            } else {
                if (dstY < this.originY - margin) {
                    shape = SHAPE_4;
                    points[1] = this.originX + margin + bend1;
                    points[2] = (this.originY + dstY) / 2.0 + bend2;
                    points[3] = dstX;
                    points[4] = dstY;
                } else {
                    shape = SHAPE_4;
                    points[1] = this.originX + margin + bend1;
                    points[2] = dstY + margin + bend2;
                    points[3] = dstX;
                    points[4] = dstY;
                }
            }
        } else {
            throw new RuntimeException("unexpected orientation: " + orientation2);
        }
    }

    /**
     * Returns the index of the run under the pointer, from 0 to shape - 1, or -1 when no run is
     * hit. The pointer is first rotated into the route's frame. Run 0 includes the stub: close to
     * the start it tests the stub's square, further on it tests a band around points[0]. Later
     * runs alternate, odd ones vertical and even ones horizontal, each bounded by its neighbouring
     * slots. For example, run 1 lies at x points[1] between y points[0] and y points[2].
     */
    public int findHitSegment(double mx, double my) {
        double midX = mx;
        double midY = my;
        switch (orientation) {
            case ORIENT_1:
                midX = my;
                midY = -mx;
                break;
            case ORIENT_2:
                midX = -mx;
                midY = -my;
                break;
            case ORIENT_3:
                midX = -my;
                midY = mx;
                break;
            default:
                break;
        }
        if (hasStart) {
            if (midX - originX < stub) {
                if (isBetween(midY, originY, originY + stub) && isBetween(midX, originX, originX + stub)) {
                    return 0;
                }
            } else {
                if (isNear(midY, points[0]) && isBetween(midX, originX + stub, points[1])) {
                    return 0;
                }
            }
        } else {
            if (isNear(midY, originY) && isBetween(midX, originX, points[1])) {
                return 0;
            }
        }
        for (int i = 1; i < shape; i++) {
            if (isNear((i % 2 == 0) ? midY : midX, points[i])
                && isBetween((i % 2 == 0) ? midX : midY, points[i - 1], points[i + 1])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first and last runs touch the connectors, so only the runs between them count as middle
     * runs; SHAPE_1 and SHAPE_2 have none.
     */
    public boolean isMiddleSegment(int segmentIdx) {
        return segmentIdx > 0 && segmentIdx < (shape - 1);
    }

    /**
     * Returns the raw coordinate in the rotated frame, not a screen coordinate.
     */
    public double getCoordinate(int idx) {
        return points[idx];
    }

    /**
     * Rotates the pointer into the route's frame and returns the coordinate this run lies on: y
     * for even, horizontal runs and x for odd ones. The value is comparable with
     * getCoordinate(segmentIdx).
     */
    public double toOrientedCoord(int segmentIdx, double mouseX, double mouseY) {
        switch (orientation) {
            case ORIENT_1:
                {
                    double tmp = mouseX;
                    mouseX = mouseY;
                    mouseY = -tmp;
                    break;
                }
            case ORIENT_2:
                mouseX = -mouseX;
                mouseY = -mouseY;
                break;
            case ORIENT_3:
                {
                    double tmp = mouseX;
                    mouseX = -mouseY;
                    mouseY = tmp;
                    break;
                }
            default:
                break;
        }
        return (segmentIdx % 2 == 0) ? mouseY : mouseX;
    }

    /**
     * Gives the pointer's coordinate in the route's frame minus the run's current coordinate. For
     * example, with a right-facing start, vertical run 1 at x 140 and the pointer at x 155, the
     * result is 15.
     */
    public double computeDragOffset(int segmentIdx, double mouseX, double mouseY) {
        double x = mouseX;
        double y = mouseY;
        switch (orientation) {
            case ORIENT_1:
                x = mouseY;
                y = -mouseX;
                break;
            case ORIENT_2:
                x = -mouseX;
                y = -mouseY;
                break;
            case ORIENT_3:
                x = -mouseY;
                y = mouseX;
                break;
            default:
                break;
        }
        double drag = (segmentIdx % 2 == 0) ? y : x;
        System.out.println("drag: " + drag + ", screen: " + points[segmentIdx]);
        return drag - points[segmentIdx];
    }

    /**
     * Hit tolerance is strictly under 5 units.
     */
    private boolean isNear(double a, double b) {
        return Math.abs(a - b) < 5.0;
    }

    /**
     * Both bounds are strict and may come in either order, so a value equal to a bound is outside.
     */
    private boolean isBetween(double val, double lo, double hi) {
        return (val > lo && val < hi) || (val > hi && val < lo);
    }

    public GeneralPath getPath() {
        return buildPath(false, false, false);
    }

    public GeneralPath getPathWithArrows() {
        // The arrow marks follow the sfd-conn-arrows preference, which is on when unset.
        boolean showArrows = Toolbox.prefs.getBoolean("sfd-conn-arrows", true);
        return buildPath(showArrows, false, false);
    }

    /**
     * insetStart and insetEnd pull the ends back by stubOffset and drop the matching bar.
     * insetStart also skips the diagonal stub but keeps its vertical offset. All drawing happens
     * in the rotated frame, and the path is turned back only at the end.
     */
    public GeneralPath buildPath(boolean useArrows, boolean insetStart, boolean insetEnd) {

        GeneralPath gp = new GeneralPath();

        double curX = originX;
        double curY = originY;

        // The start bar is a vertical line reaching arrowHalf to each side of the start, across
        // the first run.
        if (startArrow && !insetStart) {
            gp.moveTo((float) curX, (float) (curY - arrowHalf));
            gp.lineTo((float) curX, (float) (curY + arrowHalf));
        }

        if (insetStart) {
            curX += stubOffset;
            if (hasStart) {
                curY += stub;
            }
            gp.moveTo((float) curX, (float) curY);
        } else if (hasStart) {
            gp.moveTo((float) curX, (float) curY);
            curX += stub;
            curY += stub;
            gp.lineTo((float) curX, (float) curY);
        } else {
            gp.moveTo((float) curX, (float) curY);
        }

        // Both branches leave curY at originY + stub when hasStart, else at originY, so points[0]
        // matches the y that the constructor used for SHAPE_1 alignment.
        points[0] = curY;

        // Draws every run but the last. Run k goes to x points[2*(k/2)+1] and y
        // points[2*((k+1)/2)], so runs 0 to 3 reach (p1, p0), (p1, p2), (p3, p2) and (p3, p4).
        for (int segIdx = 0; segIdx < shape - 1; segIdx++) {
            double x = points[2 * (segIdx / 2) + 1];
            double y = points[2 * ((segIdx + 1) / 2)];
            appendSegment(gp, x, y, useArrows);
            curX = x;
            curY = y;
        }

        double endX;
        double endY;
        // With insetEnd, the end of the last run moves back by stubOffset toward the previous
        // point. For SHAPE_3, points[3] = 100 reached from x 140 ends at 110.
        switch (shape) {
            case SHAPE_1:
                endX = insetEnd
                    ? ((points[1] < curX) ? points[1] + stubOffset : points[1] - stubOffset)
                    : points[1];
                endY = points[0];
                break;
            case SHAPE_2:
                endX = points[1];
                endY = insetEnd
                    ? ((points[2] < curY) ? points[2] + stubOffset : points[2] - stubOffset)
                    : points[2];
                break;
            case SHAPE_3:
                endX = insetEnd
                    ? ((points[3] < curX) ? points[3] + stubOffset : points[3] - stubOffset)
                    : points[3];
                endY = points[2];
                break;
            case SHAPE_4:
                endX = points[3];
                endY = insetEnd
                    ? ((points[4] < curY) ? points[4] + stubOffset : points[4] - stubOffset)
                    : points[4];
                break;
            case SHAPE_5:
                endX = insetEnd
                    ? ((points[5] < curX) ? points[5] + stubOffset : points[5] - stubOffset)
                    : points[5];
                endY = points[4];
                break;
            default:
                throw new RuntimeException("invalid type in GraphicRoute.getGeneralPath()");
        }
        appendSegment(gp, endX, endY, useArrows);

        // The end bar lies across the last run, so it is horizontal for even shapes, whose last
        // run is vertical.
        if (endArrow && !insetEnd) {
            if (shape % 2 == 0) {
                gp.moveTo((float) (endX - arrowHalf), (float) endY);
                gp.lineTo((float) (endX + arrowHalf), (float) endY);
            } else {
                gp.moveTo((float) endX, (float) (endY - arrowHalf));
                gp.lineTo((float) endX, (float) (endY + arrowHalf));
            }
        }

        switch (orientation) {
            case ORIENT_1:
                gp.transform(ROTATE_90);
                break;
            case ORIENT_2:
                gp.transform(ROTATE_180);
                break;
            case ORIENT_3:
                gp.transform(ROTATE_270);
                break;
            default:
                break;
        }
        return gp;
    }

    /**
     * In arrow mode, a vertical run longer than 20 gets a small head at its midpoint. The head has
     * a base 4 wide and a tip 10 further on in the direction of travel, and the 5-unit shift
     * centres it on the midpoint. The x-direction case mirrors this. Any other run, and every run
     * in plain mode, is a straight line. The current point is read in the frame before rotation,
     * since the path is turned only after all runs are added.
     */
    private void appendSegment(GeneralPath gp, double x, double y, boolean useArrows) {
        if (useArrows) {
            Point2D pos = gp.getCurrentPoint();
            double curX = pos.getX();
            double curY = pos.getY();
            if (isAligned(x, curX) && Math.abs(y - curY) > 20.0) {
                if (y > curY) {
                    double midY = (y + curY) / 2.0 - 5.0;
                    gp.lineTo((float) x, (float) midY);
                    gp.lineTo((float) (x - 2.0), (float) midY);
                    gp.lineTo((float) x, (float) (midY + 10.0));
                    gp.lineTo((float) (x + 2.0), (float) midY);
                    gp.lineTo((float) x, (float) midY);
                    gp.lineTo((float) x, (float) y);
                } else {
                    double midY = (y + curY) / 2.0 + 5.0;
                    gp.lineTo((float) x, (float) midY);
                    gp.lineTo((float) (x - 2.0), (float) midY);
                    gp.lineTo((float) x, (float) (midY - 10.0));
                    gp.lineTo((float) (x + 2.0), (float) midY);
                    gp.lineTo((float) x, (float) midY);
                    gp.lineTo((float) x, (float) y);
                }
            } else if (y - curY < 0.1 && Math.abs(x - curX) > 20.0) {
                if (x > curX) {
                    double midX = (x + curX) / 2.0 - 5.0;
                    gp.lineTo((float) midX, (float) y);
                    gp.lineTo((float) midX, (float) (y - 2.0));
                    gp.lineTo((float) (midX + 10.0), (float) y);
                    gp.lineTo((float) midX, (float) (y + 2.0));
                    gp.lineTo((float) midX, (float) y);
                    gp.lineTo((float) x, (float) y);
                } else {
                    double midX = (x + curX) / 2.0 + 5.0;
                    gp.lineTo((float) midX, (float) y);
                    gp.lineTo((float) midX, (float) (y - 2.0));
                    gp.lineTo((float) (midX - 10.0), (float) y);
                    gp.lineTo((float) midX, (float) (y + 2.0));
                    gp.lineTo((float) midX, (float) y);
                    gp.lineTo((float) x, (float) y);
                }
            } else {
                gp.lineTo((float) x, (float) y);
            }
        } else {
            gp.lineTo((float) x, (float) y);
        }
    }

    private boolean isAligned(double a, double b) {
        return Math.abs(a - b) < 0.1;
    }

    /**
     * Picks the label anchor per shape in the rotated frame: the middle of the run for SHAPE_1,
     * the corner for SHAPE_2, the middle of the vertical run for SHAPE_3, the corner at
     * (points[1], points[2]) for SHAPE_4 and the middle of the crossing run for SHAPE_5. The first
     * three read points[0], so a path must already exist.
     */
    public Point2D getLabelPosition() {
        double lx = 0.0;
        double ly = 0.0;
        switch (shape) {
            case SHAPE_1:
                lx = (points[1] + originX) / 2.0;
                ly = points[0];
                break;
            case SHAPE_2:
                lx = points[1];
                ly = points[0];
                break;
            case SHAPE_3:
                lx = points[1];
                ly = (points[0] + points[2]) / 2.0;
                break;
            case SHAPE_4:
                lx = points[1];
                ly = points[2];
                break;
            case SHAPE_5:
                lx = (points[3] + points[1]) / 2.0;
                ly = points[2];
                break;
            default:
                throw new RuntimeException("invalid type in GraphicRoute.getGeneralPath()");
        }
        // Applies the inverse of the constructor's mapping. For example, ORIENT_1 stored (y, -x),
        // so (lx, ly) becomes (-ly, lx). The final point is then moved 5 units left and up.
        switch (orientation) {
            case ORIENT_1:
                {
                    double tmp = lx;
                    lx = -ly;
                    ly = tmp;
                    break;
                }
            case ORIENT_2:
                lx = -lx;
                ly = -ly;
                break;
            case ORIENT_3:
                {
                    double tmp = lx;
                    lx = ly;
                    ly = -tmp;
                    break;
                }
            default:
                break;
        }
        return new Point2D.Double(lx - 5.0, ly - 5.0);
    }
}
