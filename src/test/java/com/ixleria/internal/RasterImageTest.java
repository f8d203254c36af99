/*
 * Checks RasterImage's source-over blend of ARGB ints, and that blendAt ignores pixels outside the
 * image.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RasterImageTest {
    @Test
    void blendsSourceOverDestination() {
        assertEquals(0xFF112233, RasterImage.blendArgb(0xFF112233, 0xFF0000FF));
        assertEquals(0x800000FF, RasterImage.blendArgb(0x00FF0000, 0x800000FF));
        // Half-alpha red over opaque blue: red becomes 0x80, blue 0x7F, alpha stays 0xFF.
        assertEquals(0xFF80007F, RasterImage.blendArgb(0x80FF0000, 0xFF0000FF));
        // over a transparent pixel the source color is kept unpremultiplied
        assertEquals(0x80FF0000, RasterImage.blendArgb(0x80FF0000, 0));
    }

    @Test
    void blendAtIgnoresOutOfBoundsPixels() {
        RasterImage img = new RasterImage(2, 2);
        img.fill(0xFF0000FF);
        // Pixel (1,1) of a 2-wide image is index 3 in row-major order.
        img.blendAt(1, 1, 0xFFFFFFFF);
        // Both writes fall outside the 2x2 image and change nothing.
        img.blendAt(2, 0, 0xFFFFFFFF);
        img.blendAt(0, -1, 0xFFFFFFFF);
        assertEquals(0xFFFFFFFF, img.pixels[3]);
        assertEquals(0xFF0000FF, img.pixels[2]);
        // A zero width is refused.
        assertThrows(IllegalArgumentException.class, () -> new RasterImage(0, 1));
    }
}
