/*
 * Clips flat x,y triangle lists in two ways: clipPolygon intersects each subject triangle with
 * each clip triangle through three successive half-plane cuts, and clipTrianglesToRect cuts each
 * triangle against the four sides of an axis-aligned rectangle. In both paths the surviving convex
 * polygon is re-emitted as a fan of triangles from its first vertex. The general path builds boxed
 * Float lists per cut, while the rectangle path reuses two fixed 14-float scratch buffers across
 * all triangles. Results are always new or shared arrays of whole triangles, except when a
 * shortcut returns the input array itself.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Tolerance used three ways: a vertex up to EPS on the outer side of a cut still counts as
     * inside, near-parallel intersections are skipped, and fan triangles whose cross product is
     * below EPS are dropped as slivers.
     */
    private static final float EPS = 1e-6f;
    /**
     * Shared zero-length result of clipTrianglesToRect, so empty outcomes allocate nothing.
     */
    private static final float[] EMPTY = new float[0];

    /**
     * Clip every subject triangle against every clip triangle.
     *
     * @param subject triangulated shape in {@code [x, y, x, y, ...]} form
     * @param clip clip shape made of triangles in {@code [x, y, x, y, ...]} form
     * @return triangles of the clipped area; {@code subject} itself if the clip is missing or too
     *         large; an empty array if the subject has no triangle; never {@code null}
     */
    public static float[] clipPolygon(float[] subject, float[] clip) {
        // Fewer than 6 floats cannot hold one triangle, so there is nothing to clip.
        if (subject == null || subject.length < 6) {
            return new float[0];
        }
        // Returns the caller's own subject array, not a copy.
        if (clip == null || clip.length < 6) {
            return subject;
        }
        // Integer division ignores trailing floats that do not form a whole triangle, e.g. 25
        // floats count as 4 triangles.
        int clipTriCount = clip.length / 6;
        if (clipTriCount > MAX_CLIP_TRIS) {
            return subject;
        }

        // Each subject triangle is clipped separately against every clip triangle, so work grows
        // as subject triangles times clip triangles and overlapping clip triangles yield
        // overlapping output.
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
        // A negative orientation means the clip vertices run the other way; swapping vertices 1
        // and 2 makes all three directed edges keep the interior on their left, which
        // clipToHalfPlane requires.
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
        // Below three vertices the subject and clip no longer overlap in area, so the remaining
        // cuts are skipped.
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

        // Cutting a triangle by three half-planes leaves a convex polygon, so a fan from vertex 0
        // covers it: n vertices give n - 2 triangles.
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
        // Walks each edge prev to cur: both inside emits cur, leaving emits only the crossing
        // point, entering emits the crossing then cur, both outside emits nothing.
        for (int i = 0, prev = n - 1; i < n; prev = i, i++) {
            float px = polyXY[prev * 2];
            float py = polyXY[prev * 2 + 1];
            float cx = polyXY[i * 2];
            float cy = polyXY[i * 2 + 1];
            // Positive cross means the point is left of A to B.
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
        // t = dPrev / (dPrev - dCur) is where the cross value reaches zero along the edge, e.g.
        // dPrev = 2 and dCur = -2 give t = 0.5, the midpoint.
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
        // Same formula as cross with C as the tested point; positive means A, B, C turn
        // counter-clockwise in a y-up frame.
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    /**
     * Clips each triangle against the rectangle edge by edge and re-triangulates
     * the resulting polygon as a fan.
     */
    public static float[] clipTrianglesToRect(float[] tri,
            float x0, float y0, float x1, float y1) {
        if (tri == null || tri.length < 6) return EMPTY;
        // Sorting the corners lets callers pass them in any order; rt is the smaller y and rb the
        // larger.
        float rl = Math.min(x0, x1), rr = Math.max(x0, x1);
        float rt = Math.min(y0, y1), rb = Math.max(y0, y1);
        // If every vertex lies within the rectangle, the input array is returned unchanged.
        boolean allInside = true;
        for (int i = 0; i < tri.length && allInside; i += 2) {
            if (tri[i] < rl || tri[i] > rr || tri[i + 1] < rt || tri[i + 1] > rb)
                allInside = false;
        }
        if (allInside) return tri;

        // a clipped triangle has at most 7 vertices, i.e. 5 fan triangles
        float[] result = new float[tri.length / 6 * 5 * 6];
        int ri = 0;
        // Fixed at 7 vertices, the most a triangle can have after four axis cuts.
        float[] poly = new float[14];
        float[] tmp = new float[14];

        for (int v = 0; v + 5 < tri.length; v += 6) {
            poly[0] = tri[v];
            poly[1] = tri[v + 1];
            poly[2] = tri[v + 2];
            poly[3] = tri[v + 3];
            poly[4] = tri[v + 4];
            poly[5] = tri[v + 5];
            int n = 3;
            // Example for the left cut at x = 0 on (-1,0),(1,0),(1,2): it emits (0,0), (1,0),
            // (1,2), (0,1), four vertices that fan into two triangles.
            n = clipPolygonEdge(poly, n, tmp, 0, rl);
            n = clipPolygonEdge(poly, n, tmp, 1, rr);
            n = clipPolygonEdge(poly, n, tmp, 2, rt);
            n = clipPolygonEdge(poly, n, tmp, 3, rb);
            // Fewer than three vertices means the triangle lies outside the rectangle and adds
            // nothing.
            if (n >= 3) {
                for (int fi = 1; fi + 1 < n; fi++) {
                    result[ri++] = poly[0];
                    result[ri++] = poly[1];
                    result[ri++] = poly[fi * 2];
                    result[ri++] = poly[fi * 2 + 1];
                    result[ri++] = poly[(fi + 1) * 2];
                    result[ri++] = poly[(fi + 1) * 2 + 1];
                }
            }
        }
        if (ri == 0) return EMPTY;
        // Trims the buffer, which was sized for the worst case of five fan triangles per input
        // triangle.
        return ri == result.length ? result : Arrays.copyOf(result, ri);
    }

    private static int clipPolygonEdge(float[] poly, int n, float[] out,
            int edge, float bound) {
        if (n == 0) return 0;
        int outCount = 0;
        // For each edge A to B, keeps A when inside and adds the boundary crossing when A and B
        // lie on different sides.
        for (int i = 0; i < n; i++) {
            int ni = (i + 1) % n;
            float ax = poly[i * 2], ay = poly[i * 2 + 1];
            float bx = poly[ni * 2], by = poly[ni * 2 + 1];
            boolean aInside = isInsideEdge(ax, ay, edge, bound);
            boolean bInside = isInsideEdge(bx, by, edge, bound);
            if (aInside) {
                out[outCount++] = ax;
                out[outCount++] = ay;
            }
            if (aInside != bInside) {
                float t = edgeIntersectionT(ax, ay, bx, by, edge, bound);
                out[outCount++] = ax + (bx - ax) * t;
                out[outCount++] = ay + (by - ay) * t;
            }
            // Stops before another pair would overrun the 14-float scratch buffer; any vertices
            // not yet visited are then dropped.
            if (outCount > out.length - 2) break;
        }
        // Copies back into poly so the next edge pass reads the result of this one.
        System.arraycopy(out, 0, poly, 0, outCount);
        return outCount / 2;
    }

    // edge: 0 = left, 1 = right, 2 = top, 3 = bottom
    private static boolean isInsideEdge(float x, float y, int edge,
            float bound) {
        return switch (edge) {
            case 0 -> x >= bound;
            case 1 -> x <= bound;
            case 2 -> y >= bound;
            default -> y <= bound;
        };
    }

    private static float edgeIntersectionT(float ax, float ay, float bx, float by,
            int edge, float bound) {
        // Left and right cuts compare x; top and bottom compare y.
        float va = edge <= 1 ? ax : ay;
        float vb = edge <= 1 ? bx : by;
        float denom = vb - va;
        // A near-zero span yields t = 0, i.e. point A; clamping keeps the result on the segment.
        if (Math.abs(denom) < 1e-7f) return 0f;
        float t = (bound - va) / denom;
        return Math.max(0f, Math.min(1f, t));
    }
}
