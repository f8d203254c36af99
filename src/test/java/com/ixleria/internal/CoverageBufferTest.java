/*
 * Rasterizes flat triangle lists into a width-by-height grid by testing pixel centres, and checks
 * covered counts, bounding boxes given as x, y, width, height, clipping at the grid edge, and the
 * comparison of two buffers of equal size.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CoverageBufferTest {
    @Test
    void marksPixelCentersInsideTrianglesOfEitherWinding() {
        CoverageBuffer ccw = new CoverageBuffer(8, 8);
        ccw.markTriangles(new float[] {0, 0, 4, 0, 0, 4});
        // centers (x+.5, y+.5) with x + y <= 3, edges inclusive
        assertEquals(10, ccw.countCovered());
        assertArrayEquals(new int[] {0, 0, 4, 4}, ccw.getBoundingBox());

        CoverageBuffer cw = new CoverageBuffer(8, 8);
        // The same triangle twice in reverse winding still gives 10, so overlapping triangles are
        // not counted twice.
        cw.markTriangles(new float[] {0, 0, 0, 4, 4, 0, 0, 0, 0, 4, 4, 0});
        assertEquals(10, cw.countCovered());

        // clipped to the grid
        CoverageBuffer edge = new CoverageBuffer(8, 8);
        edge.markTriangles(new float[] {6, 6, 20, 6, 6, 20});
        // The triangle runs far past the 8x8 grid, but its box ends at the edge: x 6, y 6, 2 by 2.
        assertArrayEquals(new int[] {6, 6, 2, 2}, edge.getBoundingBox());
        // A buffer with nothing covered has no box and gives null.
        assertNull(new CoverageBuffer(8, 8).getBoundingBox());
    }

    @Test
    void comparesTwoBuffersOfTheSameSize() {
        CoverageBuffer a = new CoverageBuffer(4, 4);
        a.markTriangles(new float[] {0, 0, 4, 0, 0, 4});
        CoverageBuffer b = new CoverageBuffer(4, 4);
        b.markTriangles(new float[] {0, 0, 4, 0, 4, 4});
        // a: x + y <= 3 (10 px); b: y <= x (10 px); both: 6
        assertArrayEquals(new int[] {6, 4, 4}, CoverageBuffer.compareCoverage(a, b));
        // All zeros format as 100.0 rather than failing on a zero total.
        assertEquals("100.0", CoverageBuffer.formatPercent(new int[] {0, 0, 0}));
        // Buffers of different sizes are refused.
        assertThrows(IllegalArgumentException.class, () -> CoverageBuffer.compareCoverage(a, new CoverageBuffer(4, 5)));
    }
}
