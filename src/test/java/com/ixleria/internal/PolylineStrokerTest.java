/*
 * Checks PolylineStroker: a closed polyline becomes a mesh of two triangles per edge, opaque on
 * one side and fully transparent on the other, with a flag choosing which side fades regardless of
 * winding. Polylines that cannot be stroked, including a transparent color, give the shared EMPTY
 * mesh, and merge joins meshes in order while skipping null and empty ones.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.PolylineStroker.StrokeMesh;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PolylineStrokerTest {
    // diamond |x| + |y| = 10, counter-clockwise
    private static final float[] DIAMOND = {10, 0, 0, 10, -10, 0, 0, -10};
    /**
     * Opaque red; the faded vertices are the same color with alpha 0.
     */
    private static final int RED = 0xFFFF0000;

    /** Asserts opaque vertices lie on |x|+|y| = opaque and transparent ones on |x|+|y| = faded. */
    private static void assertSides(StrokeMesh mesh, float opaque, float faded) {
        // Each vertex is tested by its |x|+|y| distance, chosen by whether it kept the opaque
        // color.
        for (int i = 0; i < mesh.argb().length; i++) {
            float l1 = Math.abs(mesh.xy()[i * 2]) + Math.abs(mesh.xy()[i * 2 + 1]);
            assertEquals(mesh.argb()[i] == RED ? opaque : faded, l1, 1e-3f, "vertex " + i);
        }
    }

    @Test
    void emitsTwoTrianglesPerEdgeFadingTowardTheChosenSide() {
        StrokeMesh out = PolylineStroker.strokePolyline(DIAMOND, RED, 4f, false);
        // 4 edges x 2 triangles x 3 vertices = 24 vertices, 48 floats.
        assertEquals(8 * 6, out.xy().length);
        // Half of the 24 vertices, 12, are the transparent copy of red.
        assertEquals(12, Arrays.stream(out.argb()).filter(c -> c == 0x00FF0000).count());
        assertSides(out, 8f, 12f);
        // Setting the flag swaps the sides: opaque on the outer line at 12, faded on the inner at
        // 8.
        assertSides(PolylineStroker.strokePolyline(DIAMOND, RED, 4f, true), 12f, 8f);
        // winding does not change which side fades
        float[] cw = {0, -10, -10, 0, 0, 10, 10, 0};
        assertSides(PolylineStroker.strokePolyline(cw, RED, 4f, false), 8f, 12f);
    }

    @Test
    void rejectsUnstrokablePolylinesAndMergesMeshes() {
        assertSame(StrokeMesh.EMPTY, PolylineStroker.strokePolyline(DIAMOND, 0x00FF0000, 2f, false));
        // Two points, then three collinear points, give EMPTY.
        assertSame(StrokeMesh.EMPTY, PolylineStroker.strokePolyline(new float[] {0, 0, 1, 1}, RED, 1f, false));
        assertSame(StrokeMesh.EMPTY, PolylineStroker.strokePolyline(new float[] {0, 0, 1, 1, 2, 2}, RED, 1f, false));

        StrokeMesh a = PolylineStroker.strokePolyline(DIAMOND, RED, 1f, false);
        // null and EMPTY are skipped, so two copies of a give twice its length.
        StrokeMesh merged = PolylineStroker.merge(Arrays.asList(a, null, StrokeMesh.EMPTY, a));
        assertEquals(2 * a.xy().length, merged.xy().length);
        // The second copy's colors follow the first's in the merged arrays.
        assertEquals(a.argb()[5], merged.argb()[a.argb().length + 5]);
        assertSame(StrokeMesh.EMPTY, PolylineStroker.merge(Arrays.asList(null, StrokeMesh.EMPTY)));
    }
}
