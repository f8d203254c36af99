/*
 * Checks that signedArea's sign follows winding and that triangulation covers exactly the
 * polygon's area. Cases include convex and concave shapes, both windings, and inputs too small to
 * triangulate.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EarClipTriangulatorTest {
    /** Sum of the unsigned areas of flat [x, y, ...] triangles. */
    static double area(float[] tris) {
        double sum = 0;
        for (int i = 0; i + 5 < tris.length; i += 6) {
            sum += Math.abs((tris[i + 2] - tris[i]) * (tris[i + 5] - tris[i + 1])
                    - (tris[i + 4] - tris[i]) * (tris[i + 3] - tris[i + 1])) / 2.0;
        }
        return sum;
    }

    @Test
    void triangulatesConvexAndConcavePolygonsInEitherWinding() {
        float[] square = {0, 0, 10, 0, 10, 10, 0, 10};
        float[] squareCw = {0, 10, 10, 10, 10, 0, 0, 0};
        assertEquals(100f, EarClipTriangulator.signedArea(square));
        assertEquals(-100f, EarClipTriangulator.signedArea(squareCw));
        // Four vertices give 4-2 = 2 triangles of 6 floats each, so 12.
        assertEquals(12, EarClipTriangulator.triangulate(square).length);
        assertEquals(100.0, area(EarClipTriangulator.triangulate(squareCw)), 1e-4);

        // L shape: 6 vertices, reflex corner at (5,5)
        float[] l = {0, 0, 10, 0, 10, 5, 5, 5, 5, 10, 0, 10};
        float[] tris = EarClipTriangulator.triangulate(l);
        // Six vertices give 4 triangles, and the area 100-25 = 75 shows no triangle covers the
        // missing notch.
        assertEquals(4 * 6, tris.length);
        assertEquals(75.0, area(tris), 1e-4);
    }

    @Test
    void returnsNothingForFewerThanThreePoints() {
        // Both null and a two-point array give an empty result rather than an exception.
        assertEquals(0, EarClipTriangulator.triangulate(null).length);
        assertEquals(0, EarClipTriangulator.triangulateStrict(new float[] {0, 0, 1, 1}).length);
    }
}
