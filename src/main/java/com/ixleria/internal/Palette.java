/*
 * ARGB colors indexed by memo color label; index 0 is fully transparent.
 */
package com.ixleria.internal;

public final class Palette {
    public static final int[] PALETTE = {
        0x00000000,
        0xFFEF5350,
        0xFFFF8A65,
        0xFFFFD54F,
        0xFF66BB6A
    ,
        0xFF4FC3F7,
        0xFFBA68C8
    };
    public static int colorOf(int label) {
        // An out-of-range label returns 0, the same transparent value as label 0.
        if (label < 0 || label >= PALETTE.length) return 0;
        return PALETTE[label];
    }
}
