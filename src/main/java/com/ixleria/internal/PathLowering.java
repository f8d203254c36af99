package com.ixleria.internal;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Lowers vector path words into integer rings and fan triangles. Arc and fill kinds that cannot be
 * tessellated exactly are refused rather than approximated.
 */
public final class PathLowering {

    /** A path opcode, as the builder writes it. */
    public static final int OP_MOVE_TO = 1;
    public static final int OP_LINE_TO = 2;
    public static final int OP_ARC_TO = 3;
    public static final int OP_CLOSE = 4;

    /** 64ths per pixel. */
    public static final int FIXED = 64;

    /** Refusal codes - thrown, never drawn around. */
    public static final String REFUSE_ELLIPTIC = "LOWER_VECTOR_ELLIPTIC_ARC_NOT_IMPLEMENTED";
    public static final String REFUSE_ROTATED = "LOWER_VECTOR_ROTATED_ARC_NOT_IMPLEMENTED";
    public static final String REFUSE_CONCAVE = "LOWER_VECTOR_CONCAVE_FILL_NOT_IMPLEMENTED";

    /** Subdivisions per pixel. */
    public static final int SUB = 8;

    /**
     * A path that cannot be lowered; {@code refusal} marks a kind that is deliberately not supported.
     */
    public static final class PathException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final String code;
        private final boolean refusal;

        PathException(final String message, final String code, final boolean refusal) {
            super(message);
            this.code = code;
            this.refusal = refusal;
        }
    }

    /** Words an opcode occupies, itself included, or {@code -1} for an unknown opcode. */
    static int operandWords(final int opcode) {
        // The count includes the opcode word. MOVE_TO and LINE_TO take x, y. ARC_TO takes rx, ry,
        // rotation, largeArc, sweep, x, y.
        switch (opcode) {
            case OP_MOVE_TO:
            case OP_LINE_TO:
                return 3;
            case OP_ARC_TO:
                return 8;
            case OP_CLOSE:
                return 1;
            default:
                return -1;
        }
    }

    /** Circle segment count for a radius in pixels, from the generated step table. */
    static int stepsFor(final long radius) {
        final List<?> steps = CirclePoints.STEPS;
        // STEPS is a flat list of [maxRadius, segments] pairs. The first pair whose bound covers
        // the radius wins; beyond the last bound the count is 64.
        for (int i = 0; i < steps.size(); i += 2) {
            if (radius <= (Integer) steps.get(i)) {
                return (Integer) steps.get(i + 1);
            }
        }
        return 64;
    }

    /**
     * The generated unit circle for a segment count, as {@code [x, y]} pairs. The table holds the
     * first half turn; the second half is its mirror.
     */
    static long[] unitCircle(final int segments) {
        final List<?> circle = CirclePoints.CIRCLE.get(segments);
        if (circle == null) {
            throw new PathException("no generated unit circle for " + segments + " segments", null, false);
        }
        // Holds 2 × segments points. The second half is the first half negated, which is the same
        // points rotated by half a turn.
        final long[] points = new long[segments * 4];
        for (int k = 0; k < segments; k++) {
            points[k * 2] = (Integer) circle.get(k * 2);
            points[k * 2 + 1] = (Integer) circle.get(k * 2 + 1);
            points[(segments + k) * 2] = -(Integer) circle.get(k * 2);
            points[(segments + k) * 2 + 1] = -(Integer) circle.get(k * 2 + 1);
        }
        return points;
    }

    /** Integer square root, rounded down. */
    public static long isqrt(final long value) {
        if (value < 0L) {
            throw new PathException("square root of a negative", null, false);
        }
        if (value == 0L) {
            return 0L;
        }
        // Newton iteration, stopping once the estimate no longer falls. For example, isqrt(10)
        // goes 10, 5, 3 and returns 3.
        long current = value;
        long next = (current + 1L) / 2L;
        for (; next < current; current = next, next = (current + value / current) / 2L) {}
        return current;
    }

    /**
     * An ordering key for the turn from vector {@code a} to vector {@code b} in the sweep direction:
     * a half-plane index and a dot-product tie-breaker.
     */
    static long[] sweepKey(final long ax, final long ay, final long bx, final long by, final boolean positive) {
        long cross = ax * by - ay * bx;
        final long dot = ax * bx + ay * by;
        if (!positive) {
            cross = -cross;
        }
        // Group 0 is the same direction, 1 is within half a turn in the sweep direction, 2 is
        // opposite, and 3 is beyond half a turn. Within a group the second value grows with the
        // angle, so keys order by sweep angle from a.
        if (cross == 0L) {
            return dot >= 0L ? new long[]{0L, 0L} : new long[]{2L, 0L};
        }
        if (cross > 0L) {
            return new long[]{1L, -dot};
        }
        return new long[]{3L, dot};
    }

    /**
     * Compares keys lexicographically: group first, then tie-breaker.
     */
    private static boolean keyAtLeast(final long[] key, final long[] bound) {
        if (key[0] != bound[0]) {
            return key[0] > bound[0];
        }
        return key[1] >= bound[1];
    }

    /**
     * Appends a circular arc from {@code (x0, y0)} to {@code (x1, y1)} as ring points, ending at the
     * end point. Elliptic and rotated arcs are refused.
     */
    private static void appendArc(final List<long[]> ring, final long x0, final long y0, final long rx,
            final long ry, final long rotation, final long largeArc, final long sweep, final long x1,
            final long y1) {
        if (rx != ry) {
            throw new PathException("an arc with rx=" + rx + " ry=" + ry + " is elliptic",
                    REFUSE_ELLIPTIC, true);
        }
        if (rotation != 0L) {
            throw new PathException("an arc rotated by " + rotation, REFUSE_ROTATED, true);
        }
        // A zero-length arc adds nothing. This also keeps chordSq non-zero for the division below.
        if (x0 == x1 && y0 == y1) {
            return;
        }
        final long radius = rx;
        final long dx = x0 - x1;
        final long dy = y0 - y1;
        final long chordSq = dx * dx + dy * dy;
        // slack equals 4h², where h is the distance from the chord midpoint to the centre. A chord
        // longer than the diameter clamps it to 0, which puts the centre at the midpoint.
        long slack = 4L * radius * radius - chordSq;
        if (slack < 0L) {
            slack = 0L;
        }
        final long unit = 1048576L;
        // root = (2h / chord) scaled by unit. BigInteger keeps slack × unit² from overflowing a
        // long.
        final long root = BigInteger.valueOf(slack).multiply(BigInteger.valueOf(unit * unit))
                .divide(BigInteger.valueOf(chordSq)).sqrt().longValueExact();
        // Picks which of the two possible centres the flags select.
        final long side = largeArc != sweep ? 1L : -1L;
        // Centre, doubled to stay integral.
        final long centerX2 = x0 + x1 + Math.floorDiv(side * dy * root, unit);
        final long centerY2 = y0 + y1 - Math.floorDiv(side * dx * root, unit);
        // Start and end vectors from the centre, also doubled.
        final long startX = 2L * x0 - centerX2;
        final long startY = 2L * y0 - centerY2;
        final long endX = 2L * x1 - centerX2;
        final long endY = 2L * y1 - centerY2;
        // The radius is in 64ths, so it is converted to whole pixels (at least 1) for the step
        // lookup.
        final long[] circle = unitCircle(Math.max(1, stepsFor(Math.max(1L, Math.floorDiv(radius, FIXED)))));
        final int pointCount = circle.length / 2;
        final boolean positive = sweep != 0L;
        final long[] endKey = sweepKey(startX, startY, endX, endY, positive);
        // k starts at 1 because the start point is already in the ring. Each table point rotates
        // the start vector; dividing by unit treats the table at the same scale as root.
        for (int k = 1; k < pointCount; k++) {
            // A negative sweep walks the table backwards, rotating the other way.
            final int index = (positive ? k : pointCount - k) % pointCount;
            final long ux = circle[index * 2];
            final long uy = circle[index * 2 + 1];
            final long px = Math.floorDiv(startX * ux - startY * uy, unit);
            final long py = Math.floorDiv(startX * uy + startY * ux, unit);
            // Stops once the rotated point reaches or passes the end direction.
            if (keyAtLeast(sweepKey(startX, startY, px, py, positive), endKey)) {
                break;
            }
            ring.add(new long[]{Math.floorDiv(centerX2 + px, 2), Math.floorDiv(centerY2 + py, 2)});
        }
        // The given end point is appended exactly, so rounding never moves where the arc ends.
        ring.add(new long[]{x1, y1});
    }

    /** Decodes path words into rings of {@code [x, y]} points. */
    public static List<List<long[]>> flatten(final int[] words) {
        final List<List<long[]>> rings = new ArrayList<>();
        List<long[]> ring = new ArrayList<>();
        int width;
        // i advances by the width read for each opcode.
        for (int i = 0; i < words.length; i += width) {
            final int opcode = words[i];
            width = operandWords(opcode);
            if (width < 0) {
                throw new PathException("word " + i + " is opcode " + opcode + ", which is not in the four-op set",
                        null, false);
            }
            if (i + width > words.length) {
                throw new PathException("opcode " + opcode + " at word " + i + " needs " + width + " words and "
                        + (words.length - i) + " remain", null, false);
            }
            if (opcode == OP_MOVE_TO) {
                // MOVE_TO keeps the previous ring, left unclosed, as a ring of its own, even if it
                // holds one point.
                if (!ring.isEmpty()) {
                    rings.add(ring);
                }
                ring = new ArrayList<>();
                ring.add(new long[]{words[i + 1], words[i + 2]});
            } else if (opcode == OP_LINE_TO) {
                if (ring.isEmpty()) {
                    throw new PathException("LINE_TO at word " + i + " with no current point", null, false);
                }
                ring.add(new long[]{words[i + 1], words[i + 2]});
            } else if (opcode == OP_ARC_TO) {
                if (ring.isEmpty()) {
                    throw new PathException("ARC_TO at word " + i + " with no current point", null, false);
                }
                final long[] current = ring.get(ring.size() - 1);
                appendArc(ring, current[0], current[1], words[i + 1], words[i + 2], words[i + 3], words[i + 4],
                        words[i + 5], words[i + 6], words[i + 7]);
            } else if (opcode == OP_CLOSE && !ring.isEmpty()) {
                rings.add(ring);
                ring = new ArrayList<>();
            }
        }
        // A trailing unclosed ring is kept.
        if (!ring.isEmpty()) {
            rings.add(ring);
        }
        return rings;
    }

    /**
     * Maps a ring from its ink bounds {@code [minX, minY, maxX, maxY]} into a box, in eighths of a
     * pixel.
     */
    public static List<long[]> fitToBox(final List<long[]> ring, final int[] bounds, final int x, final int y,
            final int w, final int h) {
        final long inkW = bounds[2] - bounds[0];
        final long inkH = bounds[3] - bounds[1];
        if (inkW > 0L && inkH > 0L) {
            final List<long[]> fitted = new ArrayList<>(ring.size());
            for (final long[] point : ring) {
                // For example, ink 0..100 in a box of width 16 maps point 50 to x × 8 + 64
                // eighths.
                fitted.add(new long[]{x * 8L + Math.floorDiv((point[0] - bounds[0]) * w * 8L, inkW),
                        y * 8L + Math.floorDiv((point[1] - bounds[1]) * h * 8L, inkH)});
            }
            return fitted;
        }
        throw new PathException("an icon with empty ink bounds", null, false);
    }

    /** Scales a length from ink units to eighths of a pixel at the given box width. */
    public static long scaleLength(final long length, final int[] bounds, final int width) {
        final long inkW = bounds[2] - bounds[0];
        if (inkW <= 0L) {
            throw new PathException("an icon with empty ink bounds", null, false);
        }
        // For example, length 25 with width 16 and ink width 100 gives 32 eighths.
        return Math.floorDiv(length * width * 8L, inkW);
    }

    /** Whether a ring is convex, or {@code null} for fewer than three points. */
    public static Boolean isConvex(final List<long[]> ring) {
        final int size = ring.size();
        if (size < 3) {
            return null;
        }
        // Collinear triples are ignored. The first non-zero turn sets the direction, so an
        // all-collinear ring counts as convex.
        int turn = 0;
        for (int i = 0; i < size; i++) {
            final long[] a = ring.get(i);
            final long[] b = ring.get((i + 1) % size);
            final long[] c = ring.get((i + 2) % size);
            // Indices wrap, so the turns across the closing edge are tested too.
            final long cross = (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]);
            if (cross != 0L) {
                final int sign = cross > 0L ? 1 : -1;
                if (turn == 0) {
                    turn = sign;
                } else if (sign != turn) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /** Triangulates a convex ring as a fan from its first point; a concave ring is refused. */
    public static long[] triangulateFan(final List<long[]> ring) {
        // A ring of fewer than three points (null) is not refused; it yields no triangles.
        if (Boolean.FALSE.equals(isConvex(ring))) {
            throw new PathException("a concave ring needs a real triangulator", REFUSE_CONCAVE, true);
        }
        // Produces n − 2 triangles of 6 longs each. For example, 5 points give 3 triangles in 18
        // longs.
        final long[] triangles = new long[Math.max(0, ring.size() - 2) * 6];
        for (int i = 1; i < ring.size() - 1; i++) {
            final int base = (i - 1) * 6;
            triangles[base] = ring.get(0)[0];
            triangles[base + 1] = ring.get(0)[1];
            triangles[base + 2] = ring.get(i)[0];
            triangles[base + 3] = ring.get(i)[1];
            triangles[base + 4] = ring.get(i + 1)[0];
            triangles[base + 5] = ring.get(i + 1)[1];
        }
        return triangles;
    }
}
