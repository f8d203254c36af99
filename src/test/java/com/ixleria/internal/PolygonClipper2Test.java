package com.ixleria.internal;

import static com.ixleria.internal.EarClipTriangulatorTest.area;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PolygonClipper2Test {
    @Test
    void clipsTrianglesToTheRectangle() {
        float[] inside = {1, 1, 4, 1, 1, 4};
        assertSame(inside, PolygonClipper2.clipTrianglesToRect(inside, 0, 0, 10, 10));

        // right triangle of area 50; the rect (given with swapped corners) keeps x,y in [0,5]
        float[] tri = {0, 0, 10, 0, 0, 10, 1, 1, 4, 1, 1, 4};
        float[] clipped = PolygonClipper2.clipTrianglesToRect(tri, 5, 5, 0, 0);
        assertEquals(25.0 + 4.5, area(clipped), 1e-4);
        for (float v : clipped) {
            assertTrue(v >= 0f && v <= 5f, "vertex outside the rect: " + v);
        }
        // a triangle cut by all four rect edges; cross-checked against the half-plane clipper
        float[] big = {-10, 4, 20, -6, 12, 20};
        float[] rect = {0, 0, 10, 0, 10, 10, 0, 0, 10, 10, 0, 10};
        assertEquals(area(PolygonClipper.clipPolygon(big, rect)),
                area(PolygonClipper2.clipTrianglesToRect(big, 0, 0, 10, 10)), 1e-3);
        assertEquals(0, PolygonClipper2.clipTrianglesToRect(new float[] {20, 20, 30, 20, 20, 30}, 0, 0, 10, 10).length);
        assertEquals(0, PolygonClipper2.clipTrianglesToRect(null, 0, 0, 1, 1).length);
    }
}
