/*
 * Builds ContourPath objects from closed square rings and checks per-contour fill flags under
 * nonzero and even-odd rules, whether a path is fully filled, point-in-polygon and enclosure
 * tests, and the dropping of degenerate contours.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.ContourPath.Contour;
import com.ixleria.internal.ContourPath.FillRule;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ContourPathTest {
    static final float[] OUTER_CCW = {0, 0, 10, 0, 10, 10, 0, 10};
    static final float[] INNER_CCW = {3, 3, 7, 3, 7, 7, 3, 7};
    /**
     * The same square as INNER_CCW, listed in the opposite turn.
     */
    static final float[] INNER_CW = {3, 3, 3, 7, 7, 7, 7, 3};

    static ContourPath path(FillRule rule, float[]... rings) {
        return new ContourPath(Arrays.stream(rings).map(r -> Contour.fromPoints(r, true)).toList(), rule);
    }

    @Test
    void fillFlagsFollowNonzeroWindingAndEvenOddNesting() {
        assertArrayEquals(new boolean[] {true, true}, path(FillRule.NONZERO, OUTER_CCW, INNER_CCW).contourFillFlags());
        // Under nonzero a same-winding inner ring brings the count to 2 and stays filled, while
        // the opposite winding brings it to 0 and becomes a hole.
        assertArrayEquals(new boolean[] {true, false}, path(FillRule.NONZERO, OUTER_CCW, INNER_CW).contourFillFlags());
        // three nested rings alternate under even-odd, whatever their winding
        float[] core = {4, 4, 6, 4, 6, 6, 4, 6};
        assertArrayEquals(new boolean[] {true, false, true},
                path(FillRule.EVENODD, OUTER_CCW, INNER_CCW, core).contourFillFlags());
        // A null rule is accepted, and a single ring counts as fully filled.
        assertTrue(path(null, OUTER_CCW).isFullyFilled());
        // Listing order does not change nesting: the small ring is still a hole inside the large
        // one.
        assertFalse(path(FillRule.EVENODD, INNER_CCW, OUTER_CCW).isFullyFilled());
    }

    @Test
    void enclosureNeedsAllPointsInsideAndNoCrossingEdges() {
        assertTrue(ContourPath.isEnclosedBy(OUTER_CCW, INNER_CCW));
        assertFalse(ContourPath.isEnclosedBy(INNER_CCW, OUTER_CCW));
        // a bar whose corners all lie inside a U shape but whose edges cross its notch
        float[] notch = {0, 0, 10, 0, 10, 10, 6, 10, 6, 2, 4, 2, 4, 10, 0, 10};
        // The bar spans y 6..8 across x 1..9, and the U's gap between x 4 and 6 reaches down to y
        // 2, so the bar crosses it.
        float[] bar = {1, 6, 9, 6, 9, 8, 1, 8};
        assertTrue(ContourPath.containsPoint(notch, 1, 6) && ContourPath.containsPoint(notch, 9, 8));
        assertFalse(ContourPath.containsPoint(notch, 5, 6));
        assertFalse(ContourPath.isEnclosedBy(notch, bar));
        // A two-point contour is dropped as degenerate, leaving only the square.
        assertEquals(1, path(FillRule.NONZERO, OUTER_CCW, new float[] {0, 0, 1, 1}).withoutDegenerateContours().contours().size());
    }
}
