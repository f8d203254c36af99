/*
 * Builds a band of triangles along the closed outline of a polygon and concatenates such bands.
 * strokePolyline takes the winding from the signed area and gives each vertex a unit normal
 * pointing away from the interior, or toward it when inward is set. It then emits two triangles
 * per edge between points offset half the width along the minus and plus normal, colored fully on
 * the minus side and with zero alpha on the plus side. merge joins meshes in list order.
 */
package com.ixleria.internal;

import java.util.Arrays;
import java.util.List;

public final class PolylineStroker {
    /**
     * Vertex i is xy[2i], xy[2i+1] with color argb[i]; every three vertices form a triangle.
     */
    public record StrokeMesh(float[] xy, int[] argb) {
        public static final StrokeMesh EMPTY = new StrokeMesh(new float[0], new int[0]);
        public boolean isEmpty() {
            return xy == null || xy.length < 6;
        }

        public float[] vertices() {
            return xy;
        }

        public int[] colors() {
            return argb;
        }
    }

    // An axis-aligned segment much longer than the stroke width
    private static boolean isSliver(float dx, float dy, float len, float width) {
        boolean degenerate = Math.abs(dx) < 1.0e-4f || Math.abs(dy) < 1.0e-4f;
        // With width 2, an edge from (0,0) to (10,0) has dy 0 and length 10 > 8, so it counts.
        return degenerate && len > 4f * width;
    }

    public static StrokeMesh strokePolyline(float[] points, int color, float width, boolean inward) {
        if (points == null || width <= 0f) {
            return StrokeMesh.EMPTY;
        }
        int n = points.length / 2;
        // Alpha sits in the top byte; a fully transparent color yields nothing.
        if (n < 3 || ((color >>> 24) & 0xFF) == 0) {
            return StrokeMesh.EMPTY;
        }

        float signedArea = 0f;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            signedArea += points[i * 2] * points[j * 2 + 1] - points[j * 2] * points[i * 2 + 1];
        }
        // The sum is twice the area; only its sign matters, and zero means no stroke.
        if (signedArea == 0f) {
            return StrokeMesh.EMPTY;
        }
        float orientation = signedArea > 0f ? 1f : -1f;
        float side = inward ? -orientation : orientation;

        float[] normalsX = new float[n];
        float[] normalsY = new float[n];
        for (int i = 0; i < n; i++) {
            int prev = (i + n - 1) % n;
            int next = (i + 1) % n;
            float e1x = points[i * 2] - points[prev * 2];
            float e1y = points[i * 2 + 1] - points[prev * 2 + 1];
            float e2x = points[next * 2] - points[i * 2];
            float e2y = points[next * 2 + 1] - points[i * 2 + 1];
            // (ey, -ex) of the summed edges points outward for positive area: at corner (0,0) of
            // square 0,0 1,0 1,1 0,1, edges (0,-1) and (1,0) give (-1,-1), later normalised to
            // length 1.
            float nx = (e1y + e2y) * side;
            float ny = -(e1x + e2x) * side;
            float len = (float) Math.hypot(nx, ny);
            if (len < 1.0e-6f) {
                // Edges cancel out; fall back to the outgoing edge's normal
                nx = e2y * side;
                ny = -e2x * side;
                len = (float) Math.hypot(nx, ny);
                // When both edges have zero length the normal stays zero, collapsing the offsets
                // onto the point.
                if (len < 1.0e-6f) {
                    normalsX[i] = 0f;
                    normalsY[i] = 0f;
                    continue;
                }
            }
            normalsX[i] = nx / len;
            normalsY[i] = ny / len;
        }

        // Worst case with no edge skipped: twelve floats and six colors per edge.
        float[] uv = new float[n * 12];
        int[] argb = new int[n * 6];
        int vOut = 0;
        int cOut = 0;
        // Same RGB, alpha cleared.
        int transparent = color & 0x00FFFFFF;
        float half = width * 0.5f;
        for (int i = 0; i < n; i++) {
            // Edge i runs to point i + 1, wrapping at the end, and uses the shared vertex normals
            // so neighbouring quads meet.
            int j = (i + 1) % n;
            float ax = points[i * 2];
            float ay = points[i * 2 + 1];
            float bx = points[j * 2];
            float by = points[j * 2 + 1];
            float dx = bx - ax;
            float dy = by - ay;
            float segLen = (float) Math.hypot(dx, dy);
            if (segLen < 1.0e-6f || isSliver(dx, dy, segLen, width)) {
                continue;
            }

            float innerA_x = ax - normalsX[i] * half;
            float innerA_y = ay - normalsY[i] * half;
            float innerB_x = bx - normalsX[j] * half;
            float innerB_y = by - normalsY[j] * half;
            float outerA_x = ax + normalsX[i] * half;
            float outerA_y = ay + normalsY[i] * half;
            float outerB_x = bx + normalsX[j] * half;
            float outerB_y = by + normalsY[j] * half;

            // The quad is split along the innerA to outerB diagonal.
            uv[vOut++] = innerA_x; uv[vOut++] = innerA_y;
            uv[vOut++] = innerB_x; uv[vOut++] = innerB_y;
            uv[vOut++] = outerB_x; uv[vOut++] = outerB_y;
            argb[cOut++] = color;
            argb[cOut++] = color;
            argb[cOut++] = transparent;

            uv[vOut++] = innerA_x; uv[vOut++] = innerA_y;
            uv[vOut++] = outerB_x; uv[vOut++] = outerB_y;
            uv[vOut++] = outerA_x; uv[vOut++] = outerA_y;
            argb[cOut++] = color;
            argb[cOut++] = transparent;
            argb[cOut++] = transparent;
        }

        if (vOut == 0) {
            return StrokeMesh.EMPTY;
        }
        // Arrays shrink only when some edges were skipped.
        return new StrokeMesh(vOut == uv.length ? uv : Arrays.copyOf(uv, vOut),
                cOut == argb.length ? argb : Arrays.copyOf(argb, cOut));
    }

    public static StrokeMesh merge(List<StrokeMesh> meshes) {
        // The first pass sizes the output so it is allocated once; null and empty meshes are
        // skipped in both passes.
        int uvLen = 0;
        int argbLen = 0;
        for (StrokeMesh mesh : meshes) {
            if (mesh == null || mesh.isEmpty()) {
                continue;
            }
            uvLen += mesh.vertices().length;
            argbLen += mesh.colors().length;
        }
        if (uvLen == 0) {
            return StrokeMesh.EMPTY;
        }

        float[] uv = new float[uvLen];
        int[] argb = new int[argbLen];
        int uvOffset = 0;
        int argbOffset = 0;
        for (StrokeMesh mesh : meshes) {
            if (mesh == null || mesh.isEmpty()) {
                continue;
            }
            System.arraycopy(mesh.vertices(), 0, uv, uvOffset, mesh.vertices().length);
            uvOffset += mesh.vertices().length;
            System.arraycopy(mesh.colors(), 0, argb, argbOffset, mesh.colors().length);
            argbOffset += mesh.colors().length;
        }
        return new StrokeMesh(uv, argb);
    }
}
