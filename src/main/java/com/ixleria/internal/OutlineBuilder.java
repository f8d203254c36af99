package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Integer triangle streams for stroked polylines: a quad per edge plus round
 * join and cap fans.
 */
public final class OutlineBuilder {

    /**
     * Left-hand normal (-dy, dx) scaled to the given length.
     */
    private static long[] perpendicular(long dx, long dy, long length) {
        return CircleMath.scaledDirection(-dy, dx, length);
    }

    /**
     * Stroke an open or closed polyline of interleaved x/y points into
     * triangles (six longs each): each edge becomes a quad of half-width
     * {@code strokeWidth / 2}, each join vertex (every vertex when closed,
     * the interior ones when open) gets a round-join fan, and open paths get
     * round caps at both ends. {@code roundJoin} is the number of unit-circle
     * segments used for the fans. Fewer than two points or a non-positive
     * half-width yield an empty array.
     */
    public static long[] strokePolyline(long[] points, long strokeWidth, int roundJoin,
                                        boolean closed) {
        // Width 7 gives half 3; width 1 gives 0 and an empty result.
        final long half = Math.floorDiv(strokeWidth, 2);
        // An odd trailing value in points is ignored.
        final int n = points.length / 2;
        if (n < 2 || half <= 0) return new long[0];

        final List<Long> out = new ArrayList<>();
        final int edges = closed ? n : n - 1;

        for (int e = 0; e < edges; e++) {
            // When closed, the last edge wraps from the final point back to point 0.
            final int next = (e + 1) % n;
            addSegment(out, points[e * 2], points[e * 2 + 1], points[next * 2], points[next * 2 + 1], half);
        }

        final int start = closed ? 0 : 1;
        final int end = closed ? n : n - 1;

        for (int v = start; v < end; v++) {
            final int prev = (v - 1 + n) % n;
            final int next = (v + 1) % n;
            final long vx = points[v * 2];
            final long vy = points[v * 2 + 1];
            final long[] nIn = perpendicular(vx - points[prev * 2], vy - points[prev * 2 + 1], half);
            final long[] nOut = perpendicular(points[next * 2] - vx, points[next * 2 + 1] - vy, half);
            // A repeated point gives a zero normal, so that vertex gets no join.
            if ((nIn[0] == 0 && nIn[1] == 0) || (nOut[0] == 0 && nOut[1] == 0)) continue;
            addJoin(out, vx, vy, CircleMath.roundJoinPoints(vx, vy, nIn[0], nIn[1], nOut[0], nOut[1], half, roundJoin));
        }

        // Open paths: round caps at both ends.
        if (!closed) {
            // Each pair is {endpoint, its neighbour}, so the direction points outward past the end
            // and the fan sweeps a half-turn.
            final int[][] caps = {{0, 1}, {n - 1, n - 2}};
            for (int[] c : caps) {
                final int ep = c[0];
                final int nb = c[1];
                final long ex = points[ep * 2];
                final long ey = points[ep * 2 + 1];
                final long[] nCap = perpendicular(ex - points[nb * 2], ey - points[nb * 2 + 1], half);
                if (nCap[0] == 0 && nCap[1] == 0) continue;
                addJoin(out, ex, ey, CircleMath.roundJoinPoints(ex, ey, nCap[0], nCap[1], -nCap[0], -nCap[1], half, roundJoin));
            }
        }

        final long[] stroke = new long[out.size()];
        for (int i = 0; i < stroke.length; i++) stroke[i] = out.get(i);
        return stroke;
    }

    private static void addSegment(List<Long> out, long ax, long ay, long bx, long by, long half) {
        final long[] n = perpendicular(bx - ax, by - ay, half);
        if (n[0] == 0 && n[1] == 0) return;
        final long nx = n[0];
        final long ny = n[1];
        // Two triangles: (a+n, b+n, b-n) and (a+n, b-n, a-n).
        final long[] quad = {
            ax + nx, ay + ny, bx + nx, by + ny, bx - nx, by - ny,
            ax + nx, ay + ny, bx - nx, by - ny, ax - nx, ay - ny
        };
        for (long q : quad) out.add(q);
    }

    /** Fan from (cx, cy): one triangle per consecutive pair of points. */
    private static void addJoin(List<Long> out, long cx, long cy, long[] points) {
        // Each step needs four values ahead, so an empty or single-point array adds nothing.
        for (int i = 0; i + 3 < points.length; i += 2) {
            out.add(cx); out.add(cy);
            out.add(points[i]); out.add(points[i + 1]);
            out.add(points[i + 2]); out.add(points[i + 3]);
        }
    }
}
