package com.ixleria.internal;

/**
 * Shelf-packs small rectangles left to right, top to bottom within a fixed page, for the
 * {@link GlyphAtlas}. A shelf is one row whose height is the tallest rectangle placed on it; when
 * an item does not fit the current shelf width it starts a new shelf below. Pure integer state,
 * no GPU dependency.
 */
public final class ShelfPacker {

    /** Sentinel returned by {@link #pack} when the rectangle does not fit. */
    public static final long FULL = -1L;

    private final int width;
    private final int height;
    private int shelfX;
    private int shelfY;
    private int shelfH;

    public ShelfPacker(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Places a {@code w}x{@code h} rectangle and returns its top-left as a packed long (high 32
     * bits x, low 32 bits y), or {@link #FULL} when it cannot fit. Oversize items never fit.
     */
    public long pack(int w, int h) {
        // Zero or negative sizes are rejected, so a returned position always covers at least one
        // pixel.
        if (w <= 0 || h <= 0 || w > width || h > height) {
            return FULL;
        }
        // Wrapping drops the new shelf by the current shelf's tallest item. Leftover width on the
        // old shelf is abandoned.
        if (shelfX + w > width) {
            shelfY += shelfH;
            shelfX = 0;
            shelfH = 0;
        }
        // The wrap above is kept even when this fails, so the shelf state has already moved on.
        if (shelfY + h > height) {
            return FULL;
        }
        // The mask stops a sign-extended y from overwriting x. For example, x = 3 and y = 5 pack
        // to 0x0000000300000005.
        long pos = ((long) shelfX << 32) | (shelfY & 0xFFFFFFFFL);
        shelfX += w;
        shelfH = Math.max(shelfH, h);
        return pos;
    }

    /** The x coordinate of a packed position (see {@link #pack}). */
    public static int unpackX(long packed) {
        return (int) (packed >>> 32);
    }

    /** The y coordinate of a packed position (see {@link #pack}). */
    public static int unpackY(long packed) {
        return (int) packed;
    }
}
