package com.evlalix.dw1.tools.diagram;

import static org.junit.Assert.*;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

/** DVG path specifications: shapes, transforms, arrowheads and the refusals. */
public class DvgShapeTest {

	static Rectangle2D bounds(String spec) throws Exception {
		return DvgShape.parsePath(spec).getBounds2D();
	}

	@Test
	public void shapesAndTransforms() throws Exception {
		assertEquals(new Rectangle2D.Double(0, 0, 120, 40), bounds("S 0 0 120 40 7 7"));
		assertEquals(new Rectangle2D.Double(5, 5, 10, 10), bounds("O 5 5 10"));
		assertEquals(new Rectangle2D.Double(10, 20, 4, 8), bounds("R 0 0 2 4 s 2 2 x 10 20"));
		assertEquals(new Rectangle2D.Double(0, 0, 10, 10), bounds("M 0 0 L 10 0 L 10 10 Z"));
		assertEquals(GeneralPath.WIND_EVEN_ODD, DvgShape.parsePath("R 0 0 1 1 W").getWindingRule());
	}

	@Test
	public void arrowheadPointsAlongItsLine() throws Exception {
		// a line to the right ends 5 short of the tip, the head 10 deep and 4 wide
		assertEquals(new Rectangle2D.Double(0, 8, 100, 4), bounds("M 0 10 H 100 10"));
		assertEquals(new Rectangle2D.Double(18, 0, 4, 100), bounds("M 20 100 V 20 0 10 4 5"));
	}

	@Test
	public void diagonalArrowheadAndUnknownCommandAreRefused() {
		for (String spec : new String[] { "M 0 0 H 10 10", "M 0 0 Y 1 1" }) {
			try {
				DvgShape.parsePath(spec);
				fail(spec);
			} catch (DvgException expected) {
			}
		}
	}
}
