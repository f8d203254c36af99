package com.ixleria.api.hud;

import com.ixleria.api.draw.SmoothRenderer;
import com.ixleria.api.text.MantaText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared frost-glass-style HUD chrome: rounded panels, info rows,
 * centred labels and alpha fading.
 */
public final class HudChrome {
    private HudChrome() {
    }

    /**
     * Two-layer rounded rect — outer 1px outline + inner fill inset by
     * 1px on all sides. Outline + fill colours are independent so
     * widgets can pick bg/border tints from their category.
     */
    public static void drawRoundedRect(GuiGraphics g, int x, int y, int w, int h,
            int bgColor, int borderColor) {
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, 4f, borderColor);
        SmoothRenderer.fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2, 3f, bgColor);
    }

    /**
     * Multiply an ARGB colour's alpha by {@code alphaMul}.
     */
    public static int fadeAlpha(int color, float alphaMul) {
        int a = (int) (((color >>> 24) & 0xFF) * alphaMul);
        return (a << 24) | (color & 0xFFFFFF);
    }

    /**
     * Frost-glass info row: outer border + inner bg + centred text.
     */
    public static void renderInfoRow(GuiGraphics g, Font font, int x, int y, int w, int h,
            String text, int textRgb, float alpha) {
        int borderColor = ((int) (255.0f * alpha) << 24) | 0x333344;
        int bgColor = ((int) (192.0f * alpha) << 24) | 0x1A1A2E;
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, 5f, borderColor);
        SmoothRenderer.fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2, 4f, bgColor);
        int textColor = fadeAlpha(textRgb, alpha);
        String clipped = HudText.clip(font, text, w - 8);
        float tx = x + (w - MantaText.uiWidth(font, clipped)) / 2.0f;
        MantaText.draw(g, font, clipped, tx, y + (h - 9) / 2.0f, textColor);
    }

    /**
     * Variant of {@link #renderInfoRow} that doesn't draw its own bg —
     * only the clipped, centred single-line text label.
     */
    public static void drawCenteredLabel(GuiGraphics g, Font font, String text,
            int x, int y, int w, int h, int color) {
        String clipped = HudText.clip(font, text, w - 8);
        float tx = x + (w - MantaText.uiWidth(font, clipped)) / 2.0f;
        MantaText.draw(g, font, clipped, tx, y + (h - 9) / 2.0f, color);
    }

    /**
     * Pushes a pose onto the stack without applying any scale; must be
     * balanced by {@link #popUiScale(GuiGraphics)}.
     */
    public static void pushUiScale(GuiGraphics g, int hudW, int hudH) {
        pushUiScale(g, hudW / 2.0f, hudH);
    }

    public static void pushUiScale(GuiGraphics g, float hudW, float hudH) {
        g.pose().pushPose();
    }

    public static void popUiScale(GuiGraphics g) {
        g.pose().popPose();
    }
}
