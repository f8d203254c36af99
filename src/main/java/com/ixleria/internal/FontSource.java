package com.ixleria.internal;

/**
 * A source of glyphs from a regular and a bold chain of font faces, addressed by face index
 * within each chain.
 */
public interface FontSource {

    /** Number of usable faces in the given chain. */
    int faceCount(boolean bold);

    /** A coverage bitmap plus the bearings needed to place it on the baseline. */
    record GlyphBitmap(int width, int height, int left, int top, byte[] coverage) {

        /** True when this glyph has ink to draw (false for empty/whitespace glyphs). */
        public boolean hasInk() {
            // A glyph with zero width or height, such as a space, has no ink. Its advance still
            // counts.
            return width > 0 && height > 0;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        /**
         * GlyphAtlas reads this row-major, one byte per pixel, so it must hold at least width
         * times height bytes.
         */
        public byte[] getCoverage() {
            return coverage;
        }
    }

    /**
     * The glyph index in {@code face} of the wanted chain for {@code codePoint}, or 0 when that
     * face does not cover it. A 0 result tells the caller to try the next face.
     */
    int glyphIndex(int face, boolean bold, int codePoint);

    /** A glyph's horizontal advance in ems. */
    float advanceEm(int face, boolean bold, int glyphIndex);
}
