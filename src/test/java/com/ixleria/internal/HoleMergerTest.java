/*
 * Checks HoleMerger.flattenContours, which turns a path's contours into a flat triangle list of
 * six floats per triangle, using the ContourPathTest fixtures and EarClipTriangulatorTest.area.
 * How holes count depends on the fill rule: under even-odd a nested ring is cut out whatever its
 * winding, while under nonzero it is cut out only when its winding is opposite. The two checks
 * that differ only in this give 84 = A - B and 116 = A + B, so the outer ring's area is 100 and
 * the inner ring's is 16.
 */
package com.ixleria.internal;

import static com.ixleria.internal.ContourPathTest.INNER_CCW;
import static com.ixleria.internal.ContourPathTest.INNER_CW;
import static com.ixleria.internal.ContourPathTest.OUTER_CCW;
import static com.ixleria.internal.ContourPathTest.path;
import static com.ixleria.internal.EarClipTriangulatorTest.area;
import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.ContourPath.FillRule;
import java.util.List;
import org.junit.jupiter.api.Test;

class HoleMergerTest {
    @Test
    void cutsHolesOutOfTheEnclosingContour() {
        float[] tris = HoleMerger.flattenContours(path(FillRule.NONZERO, OUTER_CCW, INNER_CW));
        // bridged ring has 4 + 4 + 2 points -> 8 triangles
        assertEquals(8 * 6, tris.length);
        assertEquals(84.0, area(tris), 1e-3);
        // even-odd: the hole has the outer ring's winding and is reversed before bridging
        assertEquals(84.0, area(HoleMerger.flattenContours(path(FillRule.EVENODD, OUTER_CCW, INNER_CCW))), 1e-3);
        // nonzero with the same winding: both are filled
        assertEquals(116.0, area(HoleMerger.flattenContours(path(FillRule.NONZERO, OUTER_CCW, INNER_CCW))), 1e-3);
        // This 10 x 10 square lies beside the outer ring rather than inside it, so it is an island
        // and adds its own 100 to give 200. The single-point contour {0, 0} adds nothing.
        float[] far = {20, 0, 30, 0, 30, 10, 20, 10};
        assertEquals(200.0, area(HoleMerger.flattenContours(path(FillRule.EVENODD, OUTER_CCW, far, new float[] {0, 0}))), 1e-3);
        // A path with no contours yields an empty array, not null.
        assertEquals(0, HoleMerger.flattenContours(path(FillRule.NONZERO)).length);
    }

    @Test
    void aHoleInsideAnIslandIsCutFromTheIslandOnly() {
        float[] ring = {-10, -10, 20, -10, 20, 20, -10, 20};
        float[] core = {4, 4, 6, 4, 6, 6, 4, 6};
        // 900 - 100 + 16 - 4: the core hole belongs to the island, not to the outermost ring
        assertEquals(812.0, area(HoleMerger.flattenContours(path(FillRule.EVENODD, ring, OUTER_CCW, INNER_CCW, core))), 1e-3);
    }

    @Test
    void bridgeKeepsTheOuterRingWhenMergingIsImpossible() {
        float[] outer = OUTER_CCW;
        // A two-point "hole" cannot be joined, so joinRings returns null and bridgeHoles hands
        // back the very same outer array instead of a copy.
        assertNull(HoleMerger.joinRings(outer, new float[] {1, 1, 2, 2}));
        assertSame(outer, HoleMerger.bridgeHoles(outer, List.of(new float[] {1, 1, 2, 2})));
        // A hole of MAX_BRIDGE_POINTS points (twice that many floats) is already too large to
        // bridge, so the outer ring again comes back unchanged.
        assertSame(outer, HoleMerger.bridgeHoles(outer, List.of(new float[HoleMerger.MAX_BRIDGE_POINTS * 2])));
    }
}
