/*
 * Draws filled rectangles with a 1px outline in two styles: a square one built from GuiGraphics
 * fills that leaves the four corner pixels unpainted, and a rounded one built from two stacked
 * SmoothRenderer fills.
 */
package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 枠付き背景描画 helper。1px outline + 内 fill の矩形を描く。
 * {@link #drawSharpBorder} は角の 1px を抜いた矩形、
 * {@link #drawRoundedBorder} は角丸矩形を描く。
 */
public final class Borders {

    public static void drawSharpBorder(
            GuiGraphics g,
            int x, int y, int w, int h,
            int fillCol, int borderCol) {
        // A zero or negative size draws nothing.
        if (w <= 0 || h <= 0) return;
        // inner fill
        g.fill(x + 1, y,         x + w - 1, y + h,     fillCol);
        // The side columns skip the top and bottom rows, so the corner pixels stay empty.
        g.fill(x,     y + 1,     x + 1,     y + h - 1, fillCol);
        g.fill(x + w - 1, y + 1, x + w,     y + h - 1, fillCol);
        // 1px border
        g.fill(x + 1,     y,         x + w - 1, y + 1,         borderCol);
        g.fill(x + 1,     y + h - 1, x + w - 1, y + h,         borderCol);
        g.fill(x,         y + 1,     x + 1,     y + h - 1,     borderCol);
        g.fill(x + w - 1, y + 1,     x + w,      y + h - 1,    borderCol);
    }

    public static void drawRoundedBorder(
            GuiGraphics g,
            int x, int y, int w, int h,
            int fillCol, int borderCol) {
        if (w <= 0 || h <= 0) return;
        // The border-coloured shape is drawn first; the inset fill with radius 3, drawn over it,
        // leaves a 1px ring of border colour.
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, 4.0f, borderCol);
        SmoothRenderer.fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2, 3.0f, fillCol);
    }
}
