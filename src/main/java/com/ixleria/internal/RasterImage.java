package com.ixleria.internal;

import java.util.Arrays;

/**
 * Pure CPU ARGB raster target.
 *
 * <p>Pixels are stored row by row, index {@code y * width + x}.
 */
public final class RasterImage {
    public final int width;
    public final int height;
    public final int[] pixels;

    /**
     * Allocate a zero-initialized transparent raster.
     *
     * @param width positive pixel width
     * @param height positive pixel height
     * @throws IllegalArgumentException if either dimension is not positive
     */
    public RasterImage(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("PixelBuffer size must be positive");
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    private RasterImage(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        // Wraps the given array without copying. copy passes a clone so the two rasters stay
        // independent.
        this.pixels = pixels;
    }

    /**
     * Copy this raster.
     *
     * @return deep copy of this raster
     */
    public RasterImage copy() {
        return new RasterImage(width, height, pixels.clone());
    }

    /**
     * Allocate a compatible raster with identical dimensions and fresh transparent pixels.
     */
    public RasterImage createEmpty() {
        return new RasterImage(width, height);
    }

    /** Fill every pixel with {@code argb} and no blending. */
    public void fill(int argb) {
        Arrays.fill(pixels, argb);
    }

    /**
     * Blend source color over destination with normal alpha and integer division.
     *
     * @param src ARGB source
     * @param dst ARGB destination
     * @return blended ARGB result
     */
    public static int blendArgb(int src, int dst) {
        // This is non-premultiplied source-over. Fully opaque or fully transparent sources skip
        // the arithmetic.
        int sa = src >>> 24 & 0xFF;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = dst >>> 24 & 0xFF;
        int sr = src >> 16 & 0xFF, sg = src >> 8 & 0xFF, sb = src & 0xFF;
        int dr = dst >> 16 & 0xFF, dg = dst >> 8 & 0xFF, db = dst & 0xFF;
        // Example: sa 128 over an opaque pixel gives outA 128 + 255*127/255 = 255, and red 255
        // over black gives 255*128/255 = 128.
        int outA = sa + da * (255 - sa) / 255;
        if (outA == 0) return 0;
        int outR = (sr * sa + dr * da * (255 - sa) / 255) / outA;
        int outG = (sg * sa + dg * da * (255 - sa) / 255) / outA;
        int outB = (sb * sa + db * da * (255 - sa) / 255) / outA;
        return (outA << 24) | (clampByte(outR) << 16) | (clampByte(outG) << 8) | clampByte(outB);
    }

    /** Blend {@code argb} over the pixel at (x, y); out-of-bounds coordinates are ignored. */
    public void blendAt(int x, int y, int argb) {
        // Without this check an x past the right edge would land in the next row.
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        int idx = y * width + x;
        pixels[idx] = blendArgb(argb, pixels[idx]);
    }

    private static int clampByte(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
