package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.NativeImage;
import org.junit.jupiter.api.Test;

/** Golden check's three gates read from ImageDiff: pixel similarity, SSIM and the Sobel edge shift. */
class ImageDiffTest {

    /** GoldenScreenshots' pass thresholds: similarity >= 0.999, edge shift <= 1 px. */
    private static final double PASS_SIMILARITY = 0.999, MAX_EDGE_PX = 1.0;

    /** 32x32 opaque black with a white w x h box at (x, y). */
    private static NativeImage box(int x, int y, int w, int h) {
        NativeImage img = new NativeImage(32, 32, false);
        for (int py = 0; py < 32; py++) {
            for (int px = 0; px < 32; px++) {
                // The box covers [x, x + w) by [y, y + h).
                boolean in = px >= x && px < x + w && py >= y && py < y + h;
                img.setPixelRGBA(px, py, in ? 0xFFFFFFFF : 0xFF000000);
            }
        }
        return img;
    }

    private static double similarity(NativeImage a, NativeImage b) {
        return ImageDiff.diffStats(a, b, ImageDiff.DEFAULT_TOLERANCE).getSimilarity();
    }

    @Test
    void equalPassesShiftedMovesEdgesOnePixelDifferentFails() {
        NativeImage base = box(10, 10, 10, 10);

        ImageDiff.SimilarityReport same = ImageDiff.compare(base, box(10, 10, 10, 10));
        assertEquals(1.0, similarity(base, box(10, 10, 10, 10)));
        assertEquals(1.0, same.getSsimMean(), 1e-9);
        // Identical images show no edge shift and no change in edge coverage.
        assertEquals(0.0, same.getEdgeMaxPx());
        assertEquals(0.0, same.getEdgeCoverageDelta());

        ImageDiff.SimilarityReport shifted = ImageDiff.compare(base, box(11, 10, 10, 10));
        // A one-pixel move shifts the edges by exactly 1 px, within MAX_EDGE_PX.
        assertEquals(1.0, shifted.getEdgeMaxPx());
        assertTrue(shifted.getSsimMean() < 1.0);
        // Columns 10 and 20 change in rows 10 to 19: 20 of 1024 pixels differ, which is enough to
        // fail the similarity gate.
        assertTrue(similarity(base, box(11, 10, 10, 10)) < PASS_SIMILARITY);

        // The 6x26 box at (22,2) does not overlap the base box, so its edges land far away.
        ImageDiff.SimilarityReport other = ImageDiff.compare(base, box(22, 2, 6, 26));
        assertTrue(other.getEdgeMaxPx() > MAX_EDGE_PX, "edge shift " + other.getEdgeMaxPx());
        assertTrue(other.getSsimMean() < shifted.getSsimMean());

        // the diff image marks changed pixels red and keeps equal ones dark grey
        NativeImage diff = ImageDiff.diffImage(base, box(11, 10, 10, 10), ImageDiff.DEFAULT_TOLERANCE);
        // Column 10 changed in the shifted image; NativeImage packs pixels as ABGR, so 0xFF0000FF
        // is opaque red.
        assertEquals(0xFF0000FF, diff.getPixelRGBA(10, 12));
        assertEquals(0xFF000000, diff.getPixelRGBA(0, 0));
    }
}
