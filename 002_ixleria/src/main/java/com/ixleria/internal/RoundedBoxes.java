package com.ixleria.internal;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared chrome helpers for the default style. Pure GuiGraphics paths.
 */
public final class RoundedBoxes {

    // Default chrome corner radii and border widths
    public static final float PANEL_RADIUS = 4f;
    public static final float PANEL_BORDER_W = 1.0f;
    public static final float BUTTON_RADIUS = 4f;
    public static final float BUTTON_BORDER_W = 1.0f;

    /** Draw a rounded rect with a solid fill and a 1px stroke. */
    public static void drawRoundedBox(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        com.ixleria.api.draw.SmoothRenderer.fillRoundedRect(g, x, y, w, h, PANEL_RADIUS, fill);
        com.ixleria.api.draw.SmoothRenderer.strokeRoundedRect(g, x, y, w, h, PANEL_RADIUS, PANEL_BORDER_W, border);
    }

    /** Draw a rounded button with active/idle fill. */
    public static void drawButton(GuiGraphics g, int x, int y, int w, int h, boolean active) {
        int fill = active ? 0xFF444444 : 0xFF333333;
        int border = 0xFF555555;
        com.ixleria.api.draw.SmoothRenderer.fillRoundedRect(g, x, y, w, h, BUTTON_RADIUS, fill);
        com.ixleria.api.draw.SmoothRenderer.strokeRoundedRect(g, x, y, w, h, BUTTON_RADIUS, BUTTON_BORDER_W, border);
    }
}
