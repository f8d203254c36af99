package com.ixleria.internal;

import java.util.Arrays;

/**
 * Growable list of hover rectangles, six ints per record: node, x, y, width,
 * height and a 1-based clip index (0 for none). Grown by doubling, never shrunk.
 */
final class HoverRectList {

    private static final int STRIDE = 6;
    static final int HOVER_ARGB = 0x40FFFFFF;

    private int[] table = new int[8 * STRIDE];
    private int count;

    void add(int node, int patchedX, int patchedY, int w, int h, int hookBase) {
        // Records are packed back to back, so record i starts at i * STRIDE; the third record's
        // node is at index 12.
        final int base = count * STRIDE;

        // The table starts at eight records and doubles, so its length stays a multiple of STRIDE
        // and one doubling always makes room for the next record.
        if (base + STRIDE > table.length) table = Arrays.copyOf(table, table.length * 2);

        table[base] = node;
        table[base + 1] = patchedX;
        table[base + 2] = patchedY;
        table[base + 3] = w;
        table[base + 4] = h;
        table[base + 5] = hookBase;
        count++;
    }

    /** Shift the position of every record at or after {@code fromIndex}. */
    void shift(int fromIndex, int dx, int dy) {
        for (int i = fromIndex; i < count; i++) {
            table[i * STRIDE + 1] += dx;
            table[i * STRIDE + 2] += dy;
        }
    }

    int size() { return count; }

    /**
     * Fill every record containing (mx, my) with the hover colour, scissored
     * to its clip when it has one. Returns the number of filled rectangles.
     */
    int drawHovered(CanvasSink canvas, int mx, int my,
                    int[] clipLeft, int[] clipTop, int[] clipRight, int[] clipBottom) {
        int looked = 0;

        for (int i = 0; i < count; i++) {
            final int b = i * STRIDE;
            final int guiX = table[b + 1];
            final int guiY = table[b + 2];
            final int w = table[b + 3];
            final int h = table[b + 4];

            // Right and bottom edges are exclusive: a record at x = 5 with width 10 is hit for mx
            // from 5 through 14.
            if (mx < guiX || mx >= guiX + w || my < guiY || my >= guiY + h) continue;

            // Clip indices are 1-based so that 0 can mean none; index k reads slot k - 1 of the
            // four clip arrays.
            final int clipIndex = table[b + 5];
            final boolean clipped = clipIndex != 0;
            if (clipped) canvas.enableScissor(clipLeft[clipIndex - 1], clipTop[clipIndex - 1],
                                      clipRight[clipIndex - 1], clipBottom[clipIndex - 1]);
            canvas.fillRect(guiX, guiY, w, h, HOVER_ARGB);
            // The scissor is switched off after each clipped fill, so the next unclipped record is
            // not cut by it.
            if (clipped) canvas.disableScissor();
            looked++;
        }

        return looked;
    }
}
