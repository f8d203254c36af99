/*
 * Draws rounded panel and button frames with SmoothRenderer, each as a rounded fill followed by a
 * stroke of the same radius, so the outline lands on top of the fill's edge.
 */
package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * パネル / ボタンの角丸の枠と背景を描く helper。
 */
public final class ControlFrames {

    /**
     * Radius and stroke width in pixels, used by both frame methods.
     */
    public static final float PANEL_RADIUS = 4.0f;
    public static final float PANEL_BORDER_W = 1.0f;
    public static final float BUTTON_RADIUS = 4.0f;
    public static final float BUTTON_BORDER_W = 1.0f;

    public static void drawRoundedFill(GuiGraphics g, int x, int y, int w, int h,
                                       int fillCol, int borderCol) {
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, PANEL_RADIUS, fillCol);
        SmoothRenderer.strokeRoundedRect(g, x, y, w, h, PANEL_RADIUS,
                PANEL_BORDER_W, borderCol);
    }

    public static void drawButton(GuiGraphics g, int x, int y, int w, int h,
                                   boolean hover) {
        // Hover only lightens the fill; the border colour is the same in both states.
        int fill = hover ? 0xFF444444 : 0xFF333333;
        int border = 0xFF555555;
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, BUTTON_RADIUS, fill);
        SmoothRenderer.strokeRoundedRect(g, x, y, w, h, BUTTON_RADIUS,
                BUTTON_BORDER_W, border);
    }
}
