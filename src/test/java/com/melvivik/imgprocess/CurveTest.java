/*
 * Checks Curve's 256-entry lookup table. Added knots must land exactly on their scaled values, the
 * table must never fall, the value stays flat outside the end knots, and a steeply falling curve
 * still gives only 0..255.
 */
package com.melvivik.imgprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CurveTest {

	@Test
	public void passesThroughEveryKnot() {
		Curve curve = new Curve();
		curve.addKnot(63f / 255f, 43f / 255f);
		curve.addKnot(177f / 255f, 195f / 255f);
		int[] table = curve.makeTable();
		assertEquals(256, table.length);
		assertEquals(0, table[0]);
		assertEquals(43, table[63]);
		assertEquals(195, table[177]);
		assertEquals(255, table[255]);
		for (int i = 1; i < 256; i++)
			assertTrue("monotone here", table[i] >= table[i - 1]);
	}

	@Test
	public void holdsTheEndKnotsOutsideThem() {
		// The knots are given out of order, x 200/255 before 73/255. The table must still read 0
		// up to index 73 and 255 from index 200 on.
		int[] table = new Curve(new float[] { 200 / 255f, 73f / 255 }, new float[] { 1f, 0f }).makeTable();
		assertEquals(0, table[0]);
		assertEquals(0, table[73]);
		assertEquals(255, table[200]);
		assertEquals(255, table[255]);
		assertTrue(table[136] > 0 && table[136] < 255);
	}

	@Test
	public void clampsAnOvershootingCurve() {
		Curve curve = new Curve();
		curve.addKnot(0.1f, 1f);
		curve.addKnot(0.2f, 0f);
		for (int v : curve.makeTable())
			assertTrue(v >= 0 && v <= 255);
	}
}
