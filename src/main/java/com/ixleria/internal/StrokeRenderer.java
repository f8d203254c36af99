package com.ixleria.internal;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

/**
 * Emits anti-aliasing fringe quads along stroke and polygon edges. Each quad
 * goes from full alpha on its inner side to zero alpha on its outer side.
 * Polygon bands share per-vertex normals so neighbouring edges meet without gaps.
 */
final class StrokeRenderer {

    /** When false, {@link #fringeWidth()} returns 0. */
    static volatile boolean ENABLED = true;

    /** When true, fringe bands are centered on the edge instead of starting at it. */
    static volatile boolean EDGE_CENTERED = true;

    static volatile boolean THIN_STROKE_FEATHER = false;

    /** Anti-aliasing fringe width in screen pixels. */
    static final float FRINGE_PX = 1.0f;

    /**
     * Returns the fringe width in world units: one screen pixel at the current
     * {@link DisplayScale#getScale()} (clamped to 0.25–32), or 0 when disabled.
     */
    static float fringeWidth() {
        if (!ENABLED) return 0.0f;
        float sc = DisplayScale.getScale();
        // The scale is clamped before inverting, so the width stays between 1/32 and 4 world units
        // and a zero or negative scale never divides by zero. For example, a scale of 2 gives 0.5,
        // and a scale of 0.1 is clamped to 0.25 and gives 4.
        return 1.0f / Math.max(0.25f, Math.min(32.0f, sc));
    }

    private static final float AXIS_EPS = 0.001f;

    /** Returns true when {@code dx,dy} is axis-aligned (within {@link #AXIS_EPS})
     *  and the segment is longer than four times {@code width}; such segments
     *  get no fringe. */
    static boolean isFlatSegment(float dx, float dy, float len, float width) {
        // Callers pass the fringe width as {@code width}, so a segment is skipped only when it is
        // longer than four fringes.
        return (Math.abs(dx) < AXIS_EPS || Math.abs(dy) < AXIS_EPS)
                && len > 4.0f * width;
    }

    /**
     * Emits fringe bands on both sides of the segment from (x0,y0) to (x1,y1),
     * offset from the centerline by {@code width}. Degenerate and long
     * axis-aligned segments are skipped.
     */
    static void strokeSegment(VertexConsumer c, Matrix4f pose,
                              float x0, float y0, float x1, float y1,
                              float width, int color, float fringe) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        // Near-zero segments are dropped so that the normal below never divides by a tiny length.
        if (len < 1e-4f) return;
        if (isFlatSegment(dx, dy, len, fringe)) return;
        // This is the unit left-hand perpendicular. For the segment (0,0) to (3,4), len is 5 and
        // the perpendicular is (-0.8, 0.6).
        float px = -dy / len;
        float py = dx / len;
        strokeBand(c, pose, x0, y0, x1, y1, px, py, width, color, fringe);
        strokeBand(c, pose, x0, y0, x1, y1, -px, -py, width, color, fringe);
    }

    /**
     * Same as {@link #strokePolygon(VertexConsumer, Matrix4f, float[], int, float, boolean)}
     * with {@code flipWinding} false.
     */
    static void strokePolygon(VertexConsumer c, Matrix4f pose,
                              float[] xy, int color, float fringe) {
        strokePolygon(c, pose, xy, color, fringe, false);
    }

    /**
     * Emits fringe bands along every edge of the closed polygon {@code xy}
     * (x,y pairs). Vertex normals point out of the polygon, or into it when
     * {@code flipWinding} is true. Degenerate and long axis-aligned edges are skipped.
     */
    static void strokePolygon(VertexConsumer c, Matrix4f pose,
                              float[] xy, int color, float fringe, boolean flipWinding) {
        int n = xy.length / 2;
        // An odd trailing value is ignored, and fewer than three vertices enclose no area.
        if (n < 3) return;

        // Signed area (shoelace); its sign gives the winding.
        float area2 = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // The sum is twice the signed area.
            area2 += xy[i * 2] * xy[j * 2 + 1] - xy[j * 2] * xy[i * 2 + 1];
        }
        // Collinear or coincident vertices have no winding, so no side can be called outward.
        if (area2 == 0) return;
        // For the square (0,0),(1,0),(1,1),(0,1), area2 is 2 and the sign is +1. Vertex 0 then
        // gets the normal (-0.707,-0.707), which points away from the centre.
        float sign = (area2 > 0 ? 1.0f : -1.0f) * (flipWinding ? -1.0f : 1.0f);

        // Per-vertex unit normals from the sum of the incoming and outgoing edges;
        // falls back to the outgoing edge when they cancel, and to zero when both vanish.
        float[] normX = new float[n];
        float[] normY = new float[n];
        for (int i = 0; i < n; i++) {
            int prev = (i + n - 1) % n;
            int next = (i + 1) % n;
            float dx0 = xy[i * 2] - xy[prev * 2];
            float dy0 = xy[i * 2 + 1] - xy[prev * 2 + 1];
            float dx1 = xy[next * 2] - xy[i * 2];
            float dy1 = xy[next * 2 + 1] - xy[i * 2 + 1];
            // The normal is kept at unit length rather than miter length, so at a 90° corner the
            // offset along the diagonal is one fringe, not √2 fringes.
            float nx = (dy0 + dy1) * sign;
            float ny = -(dx0 + dx1) * sign;
            float len = (float) Math.hypot(nx, ny);
            // The summed edges cancel only when the outline doubles back on itself at this vertex.
            if (len < 1e-6f) {
                nx = dy1 * sign;
                ny = -dx1 * sign;
                len = (float) Math.hypot(nx, ny);
                if (len < 1e-6f) {
                    // A zero normal collapses the band to the vertex itself, for example at
                    // repeated points.
                    normX[i] = 0; normY[i] = 0;
                    continue;
                }
            }
            normX[i] = nx / len;
            normY[i] = ny / len;
        }

        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            float x0 = xy[i * 2], y0 = xy[i * 2 + 1];
            float x1 = xy[j * 2], y1 = xy[j * 2 + 1];
            float dx = x1 - x0;
            float dy = y1 - y0;
            float len = (float) Math.hypot(dx, dy);
            if (len < 1e-6f || isFlatSegment(dx, dy, len, fringe)) continue;
            // Both endpoint normals are used, so adjacent edges share corner positions and no gap
            // opens between bands.
            strokeBandFromEdge(c, pose, x0, y0, x1, y1, normX[i], normY[i], normX[j], normY[j], color, fringe);
        }
    }

    /** Emits one fringe band on the side given by the unit normal (px, py). */
    private static void strokeBand(VertexConsumer c, Matrix4f pose,
                                   float x0, float y0, float x1, float y1,
                                   float px, float py, float width, int color,
                                   float fringe) {
        // The inset is capped at {@code width}, so r never goes negative. With width 2 and fringe
        // 1, r is 1.5 and rOut is 2.5. With width 0.2, r is 0 and rOut is 1.
        float centerInset = EDGE_CENTERED ? Math.min(fringe * 0.5f, width) : 0.0f;
        float r    = width - centerInset;
        float rOut = r + fringe;
        float outA0X = x0 + px * r,    outA0Y = y0 + py * r;
        float outA1X = x1 + px * r,    outA1Y = y1 + py * r;
        float outB1X = x1 + px * rOut, outB1Y = y1 + py * rOut;
        float outB0X = x0 + px * rOut, outB0Y = y0 + py * rOut;
        drawFeatheredEdge(c, pose,
                outA0X, outA0Y, outA1X, outA1Y,
                outB1X, outB1Y, outB0X, outB0Y,
                color);
    }

    /**
     * Emits a fringe band along an edge whose endpoints carry their own
     * normals (px0,py0) and (px1,py1).
     */
    static void strokeBandFromEdge(VertexConsumer c, Matrix4f pose,
                                   float x0, float y0, float x1, float y1,
                                   float px0, float py0, float px1, float py1,
                                   int color, float fringe) {
        // When centered, the band spans from half a fringe inside the edge to half a fringe
        // outside it. Otherwise it runs from the edge outward by one fringe.
        float centerInset = EDGE_CENTERED ? fringe * 0.5f : 0.0f;
        float r    = centerInset;
        float rOut = fringe - centerInset;
        // The opaque corners move against the normal and the transparent corners move along it.
        float outA0X = x0 - px0 * r,    outA0Y = y0 - py0 * r;
        float outA1X = x1 - px1 * r,    outA1Y = y1 - py1 * r;
        float outB1X = x1 + px1 * rOut, outB1Y = y1 + py1 * rOut;
        float outB0X = x0 + px0 * rOut, outB0Y = y0 + py0 * rOut;
        drawFeatheredEdge(c, pose,
                outA0X, outA0Y, outA1X, outA1Y,
                outB1X, outB1Y, outB0X, outB0Y,
                color);
    }

    /**
     * Emits a four-vertex quad: the first two corners carry the full color,
     * the last two the same color at alpha 0. Fully transparent colors emit nothing.
     */
    private static void drawFeatheredEdge(VertexConsumer c, Matrix4f pose,
                                          float c0x, float c0y, float c1x, float c1y,
                                          float c2x, float c2y, float c3x, float c3y,
                                          int color) {
        // The color is read as ARGB with alpha in the top byte.
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16)  & 0xFF;
        int g = (color >> 8)   & 0xFF;
        int b =  color         & 0xFF;
        if (a == 0) return;
        // The order A0, A1, B1, B0 walks the quad's perimeter, so the opaque side comes first and
        // then the transparent side in reverse.
        addColoredVertex(c, pose, c0x, c0y, r, g, b, a);
        addColoredVertex(c, pose, c1x, c1y, r, g, b, a);
        addColoredVertex(c, pose, c2x, c2y, r, g, b, 0);
        addColoredVertex(c, pose, c3x, c3y, r, g, b, 0);
    }

    /**
     * UV, overlay, light and normal are fixed, so only position and color vary between vertices.
     */
    private static void addColoredVertex(VertexConsumer c, Matrix4f pose, float x, float y,
                                         int r, int g, int b, int a) {
        // 15728880: full-bright packed light
        c.addVertex(pose, x, y, 0f)
                .setColor(r, g, b, a)
                .setUv(0.0f, 0.0f)
                .setOverlay(0)
                .setLight(15728880)
                .setNormal(0.0f, 0.0f, 1.0f);
    }
}
