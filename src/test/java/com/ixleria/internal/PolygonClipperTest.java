/*
 * Checks PolygonClipper on flat triangle lists, six floats (three x,y pairs) per triangle:
 * clipPolygon keeps the part of the subject inside the clip triangles, either winding, and returns
 * the subject itself when the clip cannot be used. clipTrianglesToRect clips to an axis-aligned
 * rectangle given by two corners in either order. Areas are measured with
 * EarClipTriangulatorTest's area helper.
 */
package com.ixleria.internal;

import static com.ixleria.internal.EarClipTriangulatorTest.area;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PolygonClipperTest {
    /**
     * A 10x10 square as two triangles, area 100.
     */
    private static final float[] SQUARE = {0, 0, 10, 0, 10, 10, 0, 0, 10, 10, 0, 10};

    @Test
    void keepsTheIntersectionWithClipTrianglesOfEitherWinding() {
        // A clockwise half of the square, so the kept part has area 50.
        float[] clipCw = {0, 0, 0, 10, 10, 0};
        assertEquals(50.0, area(PolygonClipper.clipPolygon(SQUARE, clipCw)), 1e-3);
        // clip half overlapping the square: 5x10 strip made of two triangles
        float[] strip = {5, -5, 20, -5, 20, 20, 5, -5, 20, 20, 5, 20};
        assertEquals(50.0, area(PolygonClipper.clipPolygon(SQUARE, strip)), 1e-3);
        // A clip that misses the square leaves an empty array, not null.
        assertEquals(0, PolygonClipper.clipPolygon(SQUARE, new float[] {20, 20, 30, 20, 30, 30}).length);
    }

    @Test
    void passesTheSubjectThroughWhenTheClipIsUnusable() {
        // Null, a clip shorter than one triangle and one of more than MAX_CLIP_TRIS triangles all
        // return the same subject array.
        assertSame(SQUARE, PolygonClipper.clipPolygon(SQUARE, null));
        assertSame(SQUARE, PolygonClipper.clipPolygon(SQUARE, new float[] {0, 0}));
        assertSame(SQUARE, PolygonClipper.clipPolygon(SQUARE, new float[(PolygonClipper.MAX_CLIP_TRIS + 1) * 6]));
        // A subject shorter than one triangle gives an empty result.
        assertEquals(0, PolygonClipper.clipPolygon(new float[] {1, 2}, SQUARE).length);
    }

    @Test
    void clipsTrianglesToTheRectangle() {
        float[] inside = {1, 1, 4, 1, 1, 4};
        // A triangle wholly inside comes back as the same array instance.
        assertSame(inside, PolygonClipper.clipTrianglesToRect(inside, 0, 0, 10, 10));

        // right triangle of area 50; the rect (given with swapped corners) keeps x,y in [0,5]
        float[] tri = {0, 0, 10, 0, 0, 10, 1, 1, 4, 1, 1, 4};
        float[] clipped = PolygonClipper.clipTrianglesToRect(tri, 5, 5, 0, 0);
        // The large triangle is cut to the 5x5 corner square, area 25; the small one, area 4.5,
        // lies wholly inside.
        assertEquals(25.0 + 4.5, area(clipped), 1e-4);
        for (float v : clipped) {
            assertTrue(v >= 0f && v <= 5f, "vertex outside the rect: " + v);
        }
        // a triangle cut by all four rect edges; cross-checked against the half-plane clipper
        float[] big = {-10, 4, 20, -6, 12, 20};
        float[] rect = {0, 0, 10, 0, 10, 10, 0, 0, 10, 10, 0, 10};
        // Both clippers must agree on the area of a triangle crossing all four rect edges.
        assertEquals(area(PolygonClipper.clipPolygon(big, rect)),
                area(PolygonClipper.clipTrianglesToRect(big, 0, 0, 10, 10)), 1e-3);
        assertEquals(0, PolygonClipper.clipTrianglesToRect(new float[] {20, 20, 30, 20, 20, 30}, 0, 0, 10, 10).length);
        assertEquals(0, PolygonClipper.clipTrianglesToRect(null, 0, 0, 1, 1).length);
    }
}
