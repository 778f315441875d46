/*
 * Checks Geo's inverse trigonometry against java.lang.Math over grids of inputs. It also pins down
 * the edge cases: x of zero, arguments outside [-1, 1], negative operands of mod and frac, and
 * halves and NaN in round.
 */
package de.veldavio.twiled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Geo's functions against java.lang.Math, and the cases that its comments document.
 */
public class GeoTest {
    /**
     * Every comparison allows 1e-12, so Geo need not match Math bit for bit.
     */
    private static final double EPS = 1e-12;

    @Test
    public void inverseTrigonometryAgreesWithMath() {
        for (double y = -3; y <= 3; y += 0.25) {
            for (double x = -3; x <= 3; x += 0.25) {
                // Math.atan2 gives 0 for (0, 0), so the x = 0 column is checked on its own below,
                // where Geo gives π/2 for y = 0.
                if (x != 0) {
                    assertEquals("atan2(" + y + ", " + x + ")", Math.atan2(y, x), Geo.atan2(y, x), EPS);
                }
            }
        }
        assertEquals(Math.PI / 2, Geo.atan2(1, 0), EPS);
        assertEquals(-Math.PI / 2, Geo.atan2(-1, 0), EPS);
        assertEquals(Math.PI / 2, Geo.atan2(0, 0), EPS);

        for (double v = -1; v <= 1; v += 0.05) {
            assertEquals("asin(" + v + ")", Math.asin(v), Geo.asin(v), EPS);
            assertEquals("acos(" + v + ")", Math.acos(v), Geo.acos(v), EPS);
        }
        assertEquals(Math.PI / 2, Geo.asin(1), EPS);
        assertTrue(Double.isNaN(Geo.asin(1.5)));
        assertTrue(Double.isNaN(Geo.acos(-1.5)));
    }

    @Test
    public void modFracAndRound() {
        // mod lands in [0, m) even for negative input.
        assertEquals(359, Geo.mod(-1, 360), EPS);
        assertEquals(10, Geo.mod(370, 360), EPS);
        assertEquals(Math.PI, Geo.mod2Pi(-Math.PI), EPS);
        assertEquals(0.75, Geo.frac(-1.25), EPS);
        assertEquals(0.25, Geo.frac(3.25), EPS);
        // round takes halves away from zero and maps NaN to 0.
        assertEquals(3, Geo.round(2.5), 0);
        assertEquals(-3, Geo.round(-2.5), 0);
        assertEquals(2, Geo.round(2.4), 0);
        assertEquals(-2, Geo.round(-2.4), 0);
        assertEquals(0, Geo.round(Double.NaN), 0);
    }
}
