package com.ixleria.internal;

/**
 * Integer coverage of small shapes: each cell is split into 8 sub-units per side and sampled at a 4x4 grid of points
 * at odd sub-unit positions.
 */
public final class ShapeCoverage {
    /**
     * Sample points per cell edge.
     */
    public static final int GRID = 4;
    /**
     * With 8 sub-units per side and 4 samples, the samples sit at odd offsets 1, 3, 5 and 7. Rect
     * edges are multiples of 8, so a sample never lies exactly on one.
     */
    private static final int SUB = 8;
    public static final int MIN_ARC_SEGMENTS = 4;
    public static final int MAX_ARC_SEGMENTS = 64;
    private static final int[][] ARC_STEPS = {{1, 4}, {2, 6}, {4, 8}, {8, 12}, {16, 20}, {32, 32}, {64, 48}};

    /**
     * Sample points of cell {@code (cellX, cellY)} inside the rounded rect {@code (x, y, w, h)} with corner radius {@code radius}.
     *
     * @return 0..16
     */
    public static int countCoveredCells(int cellX, int cellY, int x, int y, int w, int h, int radius) {
        int count = 0;
        for (int row = 0; row < GRID; row++) {
            // For example, with cellY 2 the rows sample at py 17, 19, 21 and 23.
            int py = cellY * SUB + 2 * row + 1;
            for (int col = 0; col < GRID; col++) {
                if (insideRoundedRect(cellX * SUB + 2 * col + 1, py, x, y, w, h, radius)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sample points inside the rounded rect but outside the same rect shrunk by {@code inset} on every side.
     *
     * @return 0..16, or 0 when {@code inset} is not positive
     */
    public static int countInsetCoveredCells(int cellX, int cellY, int x, int y, int w, int h, int radius, int inset) {
        if (inset <= 0) {
            return 0;
        }
        // These can reach zero or below when the inset is at least half the size. The inner rect
        // then contains nothing, and every covered sample counts.
        int iw = w - 2 * inset;
        int ih = h - 2 * inset;
        // Shrinking the radius by the inset keeps the inner corners concentric. At 0 the inner
        // corners are square.
        int ir = Math.max(0, radius - inset);
        int count = 0;
        for (int row = 0; row < GRID; row++) {
            int py = cellY * SUB + 2 * row + 1;
            for (int col = 0; col < GRID; col++) {
                int px = cellX * SUB + 2 * col + 1;
                if (insideRoundedRect(px, py, x, y, w, h, radius)
                        && !insideRoundedRect(px, py, x + inset, y + inset, iw, ih, ir)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Sample points of cell {@code (cellX, cellY)} inside any of the triangles {@code tris} (6 ints each, in sub-units);
     * each point counts once.
     *
     * @return 0..16
     */
    public static int countTriangleCoverage(int cellX, int cellY, int[] tris) {
        // These are the first and last sample positions. For example, cellX 1 gives 9..15.
        int loX = cellX * SUB + 1;
        int hiX = cellX * SUB + SUB - 1;
        int loY = cellY * SUB + 1;
        int hiY = cellY * SUB + SUB - 1;
        // This is one bit per sample, 16 set bits in all. The loop stops once every sample is
        // filled.
        int all = (1 << (GRID * GRID)) - 1;
        int count = 0;
        int filled = 0;
        // A trailing group of fewer than 6 ints is ignored.
        for (int t = 0; t + 5 < tris.length && filled != all; t += 6) {
            int ax = tris[t];
            int ay = tris[t + 1];
            int bx = tris[t + 2];
            int by = tris[t + 3];
            int cx = tris[t + 4];
            int cy = tris[t + 5];
            // Skip triangles whose bounds miss the cell's sample points.
            if (Math.min(ax, Math.min(bx, cx)) > hiX || Math.max(ax, Math.max(bx, cx)) < loX
                    || Math.min(ay, Math.min(by, cy)) > hiY || Math.max(ay, Math.max(by, cy)) < loY) {
                continue;
            }
            for (int row = 0; row < GRID; row++) {
                int py = cellY * SUB + 2 * row + 1;
                for (int col = 0; col < GRID; col++) {
                    // The bit keeps a sample covered by several triangles from being counted more
                    // than once.
                    int bit = 1 << (row * GRID + col);
                    if ((filled & bit) == 0 && insideTriangle(cellX * SUB + 2 * col + 1, py, ax, ay, bx, by, cx, cy)) {
                        filled |= bit;
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Whether sub-unit point {@code (px, py)} lies inside the rounded rect; {@code x, y, w, h} are in cells and the
     * radius is clamped to half the shorter side.
     */
    private static boolean insideRoundedRect(int px, int py, int x, int y, int w, int h, int radius) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        // A negative radius becomes 0. For example, w 3, h 5 and radius 4 clamp to 1.
        int r = Math.max(0, Math.min(radius, Math.min(w, h) / 2));
        int ax = x * SUB;
        int ay = y * SUB;
        int bx = (x + w) * SUB;
        int by = (y + h) * SUB;
        int rr = r * SUB;
        // Left and top edges are inclusive; right and bottom edges are exclusive.
        if (px < ax || px >= bx || py < ay || py >= by) {
            return false;
        }
        // Null means the point is outside that axis's corner band. Only when both are set is the
        // point in a corner square.
        Integer cx = null;
        if (px < ax + rr) {
            cx = ax + rr;
        } else if (px > bx - rr) {
            cx = bx - rr;
        }
        Integer cy = null;
        if (py < ay + rr) {
            cy = ay + rr;
        } else if (py > by - rr) {
            cy = by - rr;
        }
        // In a corner square the point must lie within the corner circle.
        if (cx != null && cy != null) {
            int dx = px - cx;
            int dy = py - cy;
            return dx * dx + dy * dy <= rr * rr;
        }
        return true;
    }

    /**
     * Point-in-triangle with edges inclusive; a zero-area triangle contains nothing.
     */
    private static boolean insideTriangle(int px, int py, int ax, int ay, int bx, int by, int cx, int cy) {
        // A zero cross product means the vertices are collinear. The long arithmetic keeps the
        // products from overflowing int.
        if ((long) (bx - ax) * (cy - ay) - (long) (cx - ax) * (by - ay) == 0L) {
            return false;
        }
        long d1 = (long) (px - bx) * (ay - by) - (long) (ax - bx) * (py - by);
        long d2 = (long) (px - cx) * (by - cy) - (long) (bx - cx) * (py - cy);
        long d3 = (long) (px - ax) * (cy - ay) - (long) (cx - ax) * (py - ay);
        // Accepting all-nonnegative or all-nonpositive values handles either winding, and a zero
        // counts points on an edge as inside.
        return (d1 >= 0L && d2 >= 0L && d3 >= 0L) || (d1 <= 0L && d2 <= 0L && d3 <= 0L);
    }

    /**
     * Scales 0..16 to 0..255, rounded.
     */
    public static int expand4BitTo8(int n) {
        // For example, 16 gives 255, 8 gives 128 and 1 gives 16.
        return (n * 255 + 8) / 16;
    }
}
