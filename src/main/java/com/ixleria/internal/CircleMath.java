package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Integer geometry for round joins: the integer square root, scaled direction
 * normalization, and the round-join fan points. No floating point is used.
 */
public final class CircleMath {

    /** Exact floor integer square root; throws on negative input. */
    public static long isqrt(long n) {
        // Newton iteration from n; every estimate stays at or above the floor root until the last,
        // so the first non-decreasing estimate is the answer.
        if (n < 0) throw new IllegalArgumentException("negative");
        if (n == 0) return 0;

        long x = n;
        long y = (x + 1) / 2;

        while (y < x) {
            x = y;
            // Example: n = 10 gives x = 10, 5, 3, then y = 3 stops the loop and returns 3.
            y = (x + n / x) / 2;
        }
        return x;
    }

    /** Direction of (dx, dy) scaled to length {@code scale}, rounded down; a zero vector gives {0, 0}. */
    public static long[] scaledDirection(long dx, long dy, long scale) {
        // Components must be small enough that dx*dx + dy*dy fits in a long. Example: (3, 4) at
        // scale 10 has mag 5 and gives (6, 8).
        final long mag = isqrt(dx * dx + dy * dy);
        if (mag == 0) return new long[]{0, 0};
        return new long[]{Math.floorDiv(dx * scale, mag), Math.floorDiv(dy * scale, mag)};
    }

    /**
     * Round-join points around (cx, cy): starts at the in direction scaled to
     * {@code radius}, rotates it by the precomputed unit-circle steps for
     * {@code segments} (fixed point, 1 &lt;&lt; 20 = 1.0) toward the bend side,
     * stops after the first point at or past the out direction, and ends at the
     * out direction. Either zero direction yields an empty array.
     */
    public static long[] roundJoinPoints(long cx, long cy,
                                         long inX, long inY, long outX, long outY,
                                         long radius, int segments) {
        // Entries are read up to index 2 * segments + 1, so the list needs at least 2 * segments +
        // 2 values.
        final List<Integer> unit = CirclePoints.CIRCLE.get(segments);
        if (unit == null) throw new IllegalStateException("no generated unit circle for " + segments + " segments");
        final long[] dirA = scaledDirection(inX, inY, radius);
        final long[] dirB = scaledDirection(outX, outY, radius);
        if ((dirA[0] == 0 && dirA[1] == 0) || (dirB[0] == 0 && dirB[1] == 0)) return new long[0];

        // The cross product sign picks the rotation direction; a collinear pair (zero) rotates the
        // same way as a positive bend.
        final long bendSide = inX * outY - inY * outX;
        final List<Long> points = new ArrayList<>();
        points.add(cx + dirA[0]);
        points.add(cy + dirA[1]);

        for (int seg = 1; seg <= segments; seg++) {
            final long ux = unit.get(seg * 2);
            // Mirror the unit circle for a negative bend.
            final long uy = bendSide < 0 ? -unit.get(seg * 2 + 1) : unit.get(seg * 2 + 1);
            // Rotates dirA by the fixed-point unit step and divides out the 2^20 scale.
            final long px = Math.floorDiv(dirA[0] * ux - dirA[1] * uy, 1048576);
            final long py = Math.floorDiv(dirA[0] * uy + dirA[1] * ux, 1048576);
            points.add(cx + px);
            points.add(cy + py);

            // Stop after the first point at or past the out direction.
            final long crossB = bendSide >= 0 ? 1 : -1;
            // The loop also ends after all segments, so the out direction is appended even when no
            // step reached it.
            if ((px * outY - py * outX) * crossB <= 0) break;
        }
        points.add(cx + dirB[0]);
        points.add(cy + dirB[1]);

        final long[] out = new long[points.size()];
        for (int i = 0; i < out.length; i++) out[i] = points.get(i);
        return out;
    }
}
