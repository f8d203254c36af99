package com.ixleria.internal;

/**
 * Names of the paint opcodes, indexed by opcode id.
 */
final class PaintOps {

    /**
     * The opcode names, in id order.
     */
    static String[] opNames() {
        // A new array is built on each call, so callers may change it freely.
        return new String[]{"FILL_RECT", "FILL_ROUNDED", "STROKE_ROUNDED", "DRAW_TEXT",
                "DRAW_VECTOR", "DRAW_IMAGE", "ISLAND_IMAGE"};
    }

    /**
     * The box {@code [x, y, w, h]} of the first DRAW_IMAGE op, or {@code null} if there is none.
     */
    static int[] findImageBox(
            final byte[] kind, final int count, final int[] x, final int[] y,
            final int[] w, final int[] h
    ) {
        for (int op = 0; op < count; op++) {
            // 5 is the index of DRAW_IMAGE in opNames().
            if (kind[op] == 5) {
                return new int[]{x[op], y[op], w[op], h[op]};
            }
        }
        return null;
    }
}
