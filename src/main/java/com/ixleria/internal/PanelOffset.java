/*
 * Holds one static x/y offset pair, starting at zero, that any caller reads and writes without
 * synchronization.
 */
package com.ixleria.internal;

/**
 * Global offset applied to the panel position.
 */
public final class PanelOffset {
    private static int panelOffsetX = 0;
    private static int panelOffsetY = 0;

    public static int getPanelOffsetX() { return panelOffsetX; }
    public static int getPanelOffsetY() { return panelOffsetY; }

    /**
     * The values replace the stored offset rather than adding to it; for example, calling (5, 0)
     * twice leaves x at 5.
     */
    public static void setPanelOffset(int dx, int dy) {
        panelOffsetX = dx;
        panelOffsetY = dy;
    }

    public static void resetPanelOffset() {
        panelOffsetX = 0;
        panelOffsetY = 0;
    }
}
