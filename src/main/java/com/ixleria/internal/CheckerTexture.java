package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-tone checkerboard of square cells, {@code cell} pixels wide.
 */
public final class CheckerTexture {
    private final String id;
    private final int cell;
    private final int colorA;
    private final int colorB;

    public CheckerTexture(String id, int cell, int colorA, int colorB) {
        if (cell <= 0) {
            throw new IllegalArgumentException("cell must be positive, got " + cell);
        }
        this.id = id;
        this.cell = cell;
        this.colorA = colorA;
        this.colorB = colorB;
    }

    private int colorAt(int x, int y) {
        // Cells alternate by the parity of the cell-index sum, so cell (0,0) gets colorA. With
        // cell 8, pixel (9,3) is in cell (1,0), the sum is odd, and it gets colorB.
        return (((x / cell) + (y / cell)) & 1) == 0 ? colorA : colorB;
    }

    /**
     * @return RGBA8 rows (no alignment padding), row-major
     */
    public byte[] renderPixels(int width, int height) {
        // A zero width or height gives an empty array.
        byte[] pixels = new byte[width * height * 4];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = colorAt(x, y);
                // The color is ARGB, but the bytes go out as R, G, B and then alpha, giving RGBA.
                // For example, 0x80FF0000 is written as FF 00 00 80.
                pixels[offset++] = (byte) (color >>> 16);
                pixels[offset++] = (byte) (color >>> 8);
                pixels[offset++] = (byte) color;
                pixels[offset++] = (byte) (color >>> 24);
            }
        }
        return pixels;
    }

    /**
     * One rect per cell, clipped to the given size.
     */
    public List<ColoredRect> tiles(int width, int height) {
        List<ColoredRect> rects = new ArrayList<>();
        for (int y = 0; y < height; ) {
            // Jumps to the next cell boundary, clipped to the height. With cell 8 and height 10,
            // the rows come out as 0..8 and then a 2-pixel strip 8..10.
            int cellBottom = Math.min(height, (y / cell + 1) * cell);
            for (int x = 0; x < width; ) {
                int cellRight = Math.min(width, (x / cell + 1) * cell);
                // Each rect lies within one cell, so the color at its top-left corner holds for
                // the whole rect.
                rects.add(new ColoredRect(x, y, cellRight - x, cellBottom - y, colorAt(x, y)));
                x = cellRight;
            }
            y = cellBottom;
        }
        return rects;
    }

    /**
     * Hands the id and the rendered pixels to {@link ImageWriter#hashBackgroundImage} and returns its result.
     */
    public String encodePng(int width, int height) {
        return ImageWriter.hashBackgroundImage(id, width, height, renderPixels(width, height));
    }

    /**
     * A solid rectangle with an ARGB color.
     */
    public record ColoredRect(int x, int y, int w, int h, int argb) {
    }
}
