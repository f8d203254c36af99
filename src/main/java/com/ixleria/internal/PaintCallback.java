package com.ixleria.internal;

/**
 * Receives one painted box: its position, size and color.
 */
@FunctionalInterface
public interface PaintCallback {
    /**
     * Called once per box; x and y give its top-left corner, and w and h its size.
     */
    void paint(int x, int y, int w, int h, int backgroundColor);
}
