package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Conservative polygon clipping primitive built from convex half-plane cuts.
 *
 * <p>Contract:
 * <ul>
 *   <li>Input buffers use a flat {@code [x, y, x, y, ...]} layout</li>
 *   <li>{@code subject} is read as whole triangles</li>
 *   <li>{@code clip} is read as whole triangles; each clip triangle is reoriented to positive
 *       winding before the half-plane cuts</li>
 * </ul>
 */
public final class PolygonClipper {

    /**
     * Upper bound on clip triangles; larger clips leave the subject unclipped.
     */
    public static final int MAX_CLIP_TRIS = 4096;

    private static final float EPS = 1e-6f;

    /**
     * Clip every subject triangle against every clip triangle.
     *
     * @param subject triangulated shape in {@code [x, y, x, y, ...]} form
     * @param clip clip shape made of triangles in {@code [x, y, x, y, ...]} form
     * @return triangles of the clipped area; {@code subject} itself if the clip is missing or too
     *         large; an empty array if the subject has no triangle; never {@code null}
     */
    public static float[] clipPolygon(float[] subject, float[] clip) {
        if (subject == null || subject.length < 6) {
            return new float[0];
        }
        if (clip == null || clip.length < 6) {
            return subject;
        }
        int clipTriCount = clip.length / 6;
        if (clipTriCount > MAX_CLIP_TRIS) {
            return subject;
        }

        List<Float> out = new ArrayList<>(subject.length);
        for (int i = 0; i + 5 < subject.length; i += 6) {
            for (int j = 0; j + 5 < clip.length; j += 6) {
                clipTriangles(
                        subject[i], subject[i + 1],
                        subject[i + 2], subject[i + 3],
                        subject[i + 4], subject[i + 5],
                        clip[j], clip[j + 1],
                        clip[j + 2], clip[j + 3],
                        clip[j + 4], clip[j + 5],
                        out);
            }
        }
        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    private static void clipTriangles(
            float sx0, float sy0,
            float sx1, float sy1,
            float sx2, float sy2,
            float cx0, float cy0,
            float cx1, float cy1,
            float cx2, float cy2,
            List<Float> out) {
        if (orientation(cx0, cy0, cx1, cy1, cx2, cy2) < 0f) {
            float tx = cx1, ty = cy1;
            cx1 = cx2;
            cy1 = cy2;
            cx2 = tx;
            cy2 = ty;
        }

        float[] poly = clipToHalfPlane(
                new float[] {sx0, sy0, sx1, sy1, sx2, sy2},
                cx0, cy0, cx1, cy1);
        if (poly.length < 6) {
            return;
        }
        poly = clipToHalfPlane(poly, cx1, cy1, cx2, cy2);
        if (poly.length < 6) {
            return;
        }
        poly = clipToHalfPlane(poly, cx2, cy2, cx0, cy0);
        if (poly.length < 6) {
            return;
        }

        int n = poly.length / 2;
        for (int i = 1; i + 1 < n; i++) {
            if (Math.abs(cross(
                    poly[0], poly[1],
                    poly[i * 2], poly[i * 2 + 1],
                    poly[(i + 1) * 2], poly[(i + 1) * 2 + 1])) < EPS) {
                continue;
            }
            out.add(poly[0]);
            out.add(poly[1]);
            out.add(poly[i * 2]);
            out.add(poly[i * 2 + 1]);
            out.add(poly[(i + 1) * 2]);
            out.add(poly[(i + 1) * 2 + 1]);
        }
    }

    /**
     * Keep the left side of the directed half-plane A->B.
     */
    static float[] clipToHalfPlane(
            float[] polyXY,
            float ax, float ay, float bx, float by) {
        int n = polyXY.length / 2;
        if (n == 0) {
            return new float[0];
        }
        List<Float> out = new ArrayList<>(polyXY.length + 4);
        for (int i = 0, prev = n - 1; i < n; prev = i, i++) {
            float px = polyXY[prev * 2];
            float py = polyXY[prev * 2 + 1];
            float cx = polyXY[i * 2];
            float cy = polyXY[i * 2 + 1];
            float dPrev = cross(ax, ay, bx, by, px, py);
            float dCur = cross(ax, ay, bx, by, cx, cy);
            boolean pInside = dPrev >= -EPS;
            boolean cInside = dCur >= -EPS;

            if (pInside && cInside) {
                out.add(cx);
                out.add(cy);
            } else if (pInside) {
                addEdgeIntersection(out, px, py, cx, cy, dPrev, dCur);
            } else if (cInside) {
                addEdgeIntersection(out, px, py, cx, cy, dPrev, dCur);
                out.add(cx);
                out.add(cy);
            }
        }

        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    private static void addEdgeIntersection(
            List<Float> out,
            float px, float py,
            float cx, float cy,
            float dPrev, float dCur) {
        float den = dPrev - dCur;
        if (Math.abs(den) < EPS) {
            return;
        }
        float t = dPrev / den;
        out.add(px + (cx - px) * t);
        out.add(py + (cy - py) * t);
    }

    private static float cross(
            float ax, float ay, float bx, float by, float px, float py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    private static float orientation(
            float ax, float ay, float bx, float by, float cx, float cy) {
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }
}
