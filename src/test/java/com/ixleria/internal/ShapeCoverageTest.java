/*
 * Checks sample counts for cells of rounded rectangles, inset rectangles and triangle lists, and
 * the 4-bit to 8-bit expansion.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShapeCoverageTest {
    @Test
    void countsSamplesInsideRoundedRects() {
        // A cell lying wholly inside a square-cornered 4x4 rect counts all 16 of its samples; cell
        // (4, 1) lies outside the rect and counts none.
        assertEquals(16, ShapeCoverage.countCoveredCells(1, 1, 0, 0, 4, 4, 0));
        assertEquals(0, ShapeCoverage.countCoveredCells(4, 1, 0, 0, 4, 4, 0));
        // corner cell of a radius-2 rect: only samples within the corner circle count
        assertEquals(6, ShapeCoverage.countCoveredCells(0, 0, 0, 0, 4, 4, 2));
        // the radius is clamped to half the shorter side
        assertEquals(6, ShapeCoverage.countCoveredCells(0, 0, 0, 0, 4, 4, 100));
        assertEquals(15, ShapeCoverage.countCoveredCells(1, 0, 0, 0, 4, 4, 2));
        // A zero-width rect covers nothing.
        assertEquals(0, ShapeCoverage.countCoveredCells(0, 0, 0, 0, 0, 4, 0));

        assertEquals(16, ShapeCoverage.countInsetCoveredCells(0, 1, 0, 0, 4, 4, 0, 1));
        assertEquals(0, ShapeCoverage.countInsetCoveredCells(1, 1, 0, 0, 4, 4, 0, 1));
        // An inset of 0 covers nothing in a cell that inset 1 fully covers.
        assertEquals(0, ShapeCoverage.countInsetCoveredCells(0, 1, 0, 0, 4, 4, 0, 0));
    }

    @Test
    void countsEachTriangleSampleOnce() {
        int[] half = {0, 0, 8, 0, 0, 8};
        assertEquals(10, ShapeCoverage.countTriangleCoverage(0, 0, half));
        // The second triangle has the same three vertices in a different order, and the samples it
        // shares with the first are not counted twice.
        assertEquals(10, ShapeCoverage.countTriangleCoverage(0, 0, new int[] {0, 0, 8, 0, 0, 8, 0, 8, 8, 0, 0, 0}));
        assertEquals(16, ShapeCoverage.countTriangleCoverage(1, 1, new int[] {8, 8, 24, 8, 8, 24}));
        assertEquals(0, ShapeCoverage.countTriangleCoverage(1, 0, half));
        // Collinear vertices make a triangle with no area, which covers no samples.
        assertEquals(0, ShapeCoverage.countTriangleCoverage(0, 0, new int[] {0, 0, 4, 4, 8, 8}));
        assertEquals(128, ShapeCoverage.expand4BitTo8(8));
        assertEquals(255, ShapeCoverage.expand4BitTo8(16));
    }
}
