package com.ixleria.internal;

/**
 * Software triangle rasterizer marking which pixels of a width x height grid
 * are covered.
 *
 * <p>The coordinates are expected in a single common pixel space; each call
 * marks the triangle footprint.
 */
public final class CoverageBuffer {

    private final int width;
    private final int height;
    private final boolean[] covered;

    public CoverageBuffer(int w, int h) {
        // Negative sizes clamp to 0, giving an empty grid where every triangle's clamped box is
        // empty and nothing is marked.
        this.width = Math.max(0, w);
        this.height = Math.max(0, h);
        this.covered = new boolean[width * height];
    }

    /** @param tris flat [x0,y0,x1,y1,x2,y2] per triangle, common pixel space. */
    public void markTriangles(float[] tris) {
        if (tris == null) return;
        // Only complete groups of six floats are read; a trailing partial group is ignored, e.g.
        // length 14 gives two triangles and drops the last two floats.
        for (int i = 0; i + 5 < tris.length; i += 6) {
            rasterizeTriangle(tris[i], tris[i + 1], tris[i + 2], tris[i + 3], tris[i + 4], tris[i + 5]);
        }
    }

    private void rasterizeTriangle(float ax, float ay, float bx, float by, float cx, float cy) {
        // The box is widened with floor/ceil, then clamped to the grid. A triangle fully off-grid
        // gives min > max, so the loops do not run.
        int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
        int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
        int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
        int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
        for (int y = minY; y <= maxY; y++) {
            // Coverage is sampled at pixel centres.
            float py = y + 0.5f;
            for (int x = minX; x <= maxX; x++) {
                float px = x + 0.5f;
                float w0 = edgeFunction(ax, ay, bx, by, px, py);
                float w1 = edgeFunction(bx, by, cx, cy, px, py);
                float w2 = edgeFunction(cx, cy, ax, ay, px, py);
                boolean inside = w0 >= 0 && w1 >= 0 && w2 >= 0;
                // Accepting all-non-negative or all-non-positive makes winding order irrelevant.
                // Pixels exactly on an edge (value 0) count as covered.
                boolean insideCw = w0 <= 0 && w1 <= 0 && w2 <= 0;
                if (inside || insideCw) {
                    covered[y * width + x] = true;
                }
            }
        }
    }

    private static float edgeFunction(float ax, float ay, float bx, float by, float px, float py) {
        // Twice the signed area of (a, b, p). With a=(0,0), b=(4,0), p=(1,1): 4*1 - 0*1 = 4.
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    public int countCovered() {
        int n = 0;
        for (boolean b : covered) if (b) n++;
        return n;
    }

    /** @return {minX, minY, w, h} of the covered region, or null if empty. */
    public int[] getBoundingBox() {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < covered.length; i++) {
            if (covered[i]) {
                // Width is positive here, because a covered pixel means the array is non-empty.
                int x = i % width;
                int y = i / width;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
                if (y < minY) minY = y;
                if (y > maxY) maxY = y;
            }
        }
        // No covered pixel leaves the MAX/MIN sentinels in place, so min > max.
        if (minX > maxX) return null;
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    /**
     * @return {bothCovered, onlyACovered, onlyBCovered} counts for two buffers
     *         of identical size.
     */
    public static int[] compareCoverage(CoverageBuffer a, CoverageBuffer b) {
        // The counts compare pixels index by index, which only means something at equal
        // dimensions.
        if (a.width != b.width || a.height != b.height) {
            throw new IllegalArgumentException("coverage buffers differ in size: "
                    + a.width + "x" + a.height + " vs " + b.width + "x" + b.height);
        }
        int both = 0;
        int onlyA = 0;
        int onlyB = 0;
        for (int i = 0; i < a.covered.length; i++) {
            if (a.covered[i] && b.covered[i]) both++;
            else if (a.covered[i]) onlyA++;
            else if (b.covered[i]) onlyB++;
        }
        return new int[]{both, onlyA, onlyB};
    }

    /** Share of covered pixels covered by both buffers, as a percentage with one decimal. */
    public static String formatPercent(int[] comparison) {
        int total = comparison[0] + comparison[1] + comparison[2];
        // Two empty buffers count as full agreement.
        if (total == 0) return "100.0";
        // The default locale is used, so the decimal separator may be a comma.
        return String.format("%.1f", 100.0 * comparison[0] / total);
    }
}
