/*
 * Serializes columnar clip rectangles into one little-endian byte array. ClipData holds four
 * parallel int columns and validate checks that they share a length; encode calls validate first,
 * then writes the row count followed by each whole column in turn.
 */
package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Clip buffer: a u32 LE row count, then the clip columns concatenated in the
 * order `x, y, w, h`, each i32 LE.
 */
public final class ClipBufferEncoder {

    /** Columnar clip records. */
    public record ClipData(
            int[] clipX,
            int[] clipY,
            int[] clipW,
            int[] clipH
    ) {
        void validate() {
            int rows = clipX.length;

            // clipX sets the row count, so if any of the other three columns is shorter or longer
            // the record is rejected before anything is encoded.
            if (clipY.length != rows || clipW.length != rows || clipH.length != rows) {
                throw new ContainerFormat.AbiException("ABI_CLIP_COLUMN_LENGTHS",
                        "CLIP column lengths disagree");
            }
        }

        public int[] getClipX() {
            return clipX;
        }

        public int[] getClipY() {
            return clipY;
        }

        public int[] getClipW() {
            return clipW;
        }

        public int[] getClipH() {
            return clipH;
        }
    }

    public static byte[] encode(ClipData clip) {
        clip.validate();
        int rows = clip.getClipX().length;
        // Four bytes for the count plus 16 per row, one i32 per column; for 3 rows that is 52
        // bytes.
        ByteBuffer out = ByteBuffer.allocate(4 + rows * 16).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(rows);

        for (int value : clip.getClipX()) {
            out.putInt(value);
        }

        for (int value : clip.getClipY()) {
            out.putInt(value);
        }

        for (int value : clip.getClipW()) {
            out.putInt(value);
        }

        for (int value : clip.getClipH()) {
            out.putInt(value);
        }

        return out.array();
    }
}
