/*
 * Splits a simple polygon, given as flat x,y pairs, into triangles by ear clipping, returning six
 * floats per triangle. earClip orders vertex indices so the winding has positive signed area. It
 * then repeatedly cuts off a convex vertex whose triangle contains no other remaining vertex, and
 * hands the rest to emitFan when none qualifies. triangulateStrict differs only in ignoring
 * vertices that coincide with a candidate's corners.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public final class EarClipTriangulator {
    public static float[] triangulate(float[] polygon) {
        return earClip(polygon, false);
    }

    public static float[] triangulateStrict(float[] polygon) {
        return earClip(polygon, true);
    }

    private static float[] earClip(float[] polygon, boolean strict) {
        // Fewer than three points give an empty array; an odd trailing value is ignored because n
        // rounds down.
        if (polygon == null || polygon.length < 6) {
            return new float[0];
        }
        int n = polygon.length / 2;
        List<Integer> indices = new ArrayList<>(n);
        // Walking indices backwards for negative area means cross > 0 marks a convex corner for
        // either input winding.
        boolean reversed = signedArea(polygon) < 0f;
        if (reversed) {
            for (int i = n - 1; i >= 0; i--) {
                indices.add(i);
            }
        } else {
            for (int i = 0; i < n; i++) {
                indices.add(i);
            }
        }

        List<Float> out = new ArrayList<>((n - 2) * 6);
        // Each pass removes one index or breaks, so at most n - 3 passes run.
        int guard = 0;
        int maxIterations = n * n;
        while (indices.size() > 3 && guard++ < maxIterations) {
            boolean earFound = false;
            for (int i = 0; i < indices.size(); i++) {
                int prev = indices.get((i - 1 + indices.size()) % indices.size());
                int curr = indices.get(i);
                int next = indices.get((i + 1) % indices.size());
                float ax = polygon[prev * 2];
                float ay = polygon[prev * 2 + 1];
                float bx = polygon[curr * 2];
                float by = polygon[curr * 2 + 1];
                float cx = polygon[next * 2];
                float cy = polygon[next * 2 + 1];

                // Reflex or collinear vertex cannot be an ear
                if (cross(ax, ay, bx, by, cx, cy) <= 0f) {
                    continue;
                }

                boolean blocked = false;
                for (int j = 0; j < indices.size(); j++) {
                    int q = indices.get(j);
                    if (q == prev || q == curr || q == next) {
                        continue;
                    }
                    float px = polygon[q * 2];
                    float py = polygon[q * 2 + 1];
                    // In strict mode, duplicated corner points do not block the ear
                    if (strict && (samePoint(px, py, ax, ay) || samePoint(px, py, bx, by) || samePoint(px, py, cx, cy))) {
                        continue;
                    }
                    // Points lying on the candidate's edges count as inside and block it.
                    if (pointInTriangle(px, py, ax, ay, bx, by, cx, cy)) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    continue;
                }

                // For the unit square 0,0 1,0 1,1 0,1 (area 1), vertex 0 with neighbours 3 and 1
                // gives cross 1 and vertex 2 lies outside, so (0,1),(0,0),(1,0) is emitted, index
                // 0 is removed, and the last three indices become the second triangle below.
                out.add(ax);
                out.add(ay);
                out.add(bx);
                out.add(by);
                out.add(cx);
                out.add(cy);
                indices.remove(i);
                earFound = true;
                break;
            }

            if (!earFound) {
                // The fan covers all remaining indices; more than three stay in the list, so the
                // final-triangle step below adds nothing.
                emitFan(polygon, indices, out);
                break;
            }
        }

        if (indices.size() == 3) {
            int a = indices.get(0);
            int b = indices.get(1);
            int c = indices.get(2);
            out.add(polygon[a * 2]);
            out.add(polygon[a * 2 + 1]);
            out.add(polygon[b * 2]);
            out.add(polygon[b * 2 + 1]);
            out.add(polygon[c * 2]);
            out.add(polygon[c * 2 + 1]);
        }

        float[] result = new float[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    /**
     * Fans from the first remaining index, giving size - 2 triangles without any convexity check.
     */
    private static void emitFan(float[] polygon, List<Integer> indices, List<Float> out) {
        if (indices.size() < 3) {
            return;
        }
        int a = indices.get(0);
        for (int i = 1; i + 1 < indices.size(); i++) {
            int b = indices.get(i);
            int c = indices.get(i + 1);
            out.add(polygon[a * 2]);
            out.add(polygon[a * 2 + 1]);
            out.add(polygon[b * 2]);
            out.add(polygon[b * 2 + 1]);
            out.add(polygon[c * 2]);
            out.add(polygon[c * 2 + 1]);
        }
    }

    private static boolean samePoint(float ax, float ay, float bx, float by) {
        return Math.abs(ax - bx) < 1.0e-5f && Math.abs(ay - by) < 1.0e-5f;
    }

    /**
     * Shoelace formula with wrap-around; the unit square sums 0 + 1 + 1 + 0 = 2, giving 1, and an
     * empty array gives 0.
     */
    public static float signedArea(float[] polygon) {
        float area = 0f;
        int n = polygon.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area = area + polygon[i * 2] * polygon[j * 2 + 1] - polygon[j * 2] * polygon[i * 2 + 1];
        }
        return area * 0.5f;
    }

    /**
     * Z component of (a - o) × (b - o): positive when o, a, b turn the positive-area way, zero
     * when collinear.
     */
    private static float cross(float ox, float oy, float ax, float ay, float bx, float by) {
        return (ax - ox) * (by - oy) - (ay - oy) * (bx - ox);
    }

    private static boolean pointInTriangle(
        float px, float py,
        float ax, float ay,
        float bx, float by,
        float cx, float cy
    ) {
        float d1 = cross(ax, ay, bx, by, px, py);
        float d2 = cross(bx, by, cx, cy, px, py);
        float d3 = cross(cx, cy, ax, ay, px, py);
        // Zero results are neutral, so only disagreeing signs put the point outside.
        boolean hasNeg = d1 < 0f || d2 < 0f || d3 < 0f;
        boolean hasPos = d1 > 0f || d2 > 0f || d3 > 0f;
        return !(hasNeg && hasPos);
    }
}
