package com.ixleria.internal;

import static com.ixleria.internal.EarClipTriangulatorTest.area;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PolygonClipperTest {
    private static final float[] SQUARE = {0, 0, 10, 0, 10, 10, 0, 0, 10, 10, 0, 10};

    @Test
    void keepsTheIntersectionWithClipTrianglesOfEitherWinding() {
        float[] clipCw = {0, 0, 0, 10, 10, 0};
        assertEquals(50.0, area(PolygonClipper.clipPolygon(SQUARE, clipCw)), 1e-3);
        // clip half overlapping the square: 5x10 strip made of two triangles
        float[] strip = {5, -5, 20, -5, 20, 20, 5, -5, 20, 20, 5, 20};
        assertEquals(50.0, area(PolygonClipper.clipPolygon(SQUARE, strip)), 1e-3);
        assertEquals(0, PolygonClipper.clipPolygon(SQUARE, new float[] {20, 20, 30, 20, 30, 30}).length);
    }

    @Test
    void passesTheSubjectThroughWhenTheClipIsUnusable() {
        assertSame(SQUARE, PolygonClipper.clipPolygon(SQUARE, null));
        assertSame(SQUARE, PolygonClipper.clipPolygon(SQUARE, new float[] {0, 0}));
        assertSame(SQUARE, PolygonClipper.clipPolygon(SQUARE, new float[(PolygonClipper.MAX_CLIP_TRIS + 1) * 6]));
        assertEquals(0, PolygonClipper.clipPolygon(new float[] {1, 2}, SQUARE).length);
    }
}
