/*
 * Shows one short-lived notice pill centred near the top of the screen. A factory call creates a
 * builder holding a kind, title and detail, and show() copies these into static fields that every
 * instance shares and records the start time from FrameClock. render(), called each frame, reads
 * the elapsed time, picks an entry, hold or exit phase to get opacity and vertical offset, then
 * draws the panel, optional icon, title, separator and detail. A zero start time means no toast;
 * render() and clear() both reset it to zero.
 */
package com.ixleria.api.hud;

import com.ixleria.api.draw.SmoothRenderer;
import com.ixleria.api.text.MantaText;
import com.ixleria.internal.FrameClock;
import com.ixleria.internal.FrameScope;
import com.ixleria.internal.IconRenderer;
import com.ixleria.internal.PanelRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Lightweight transient toast — fades in, sits at top of the screen
 * with a coloured pill, fades out. Use for "Saved" / "Cleared" / "Failed"
 * confirmations from screen logic.
 *
 * <p>Singleton state: only one toast at a time, the most recently shown
 * one wins. Drawn via {@link #render(GuiGraphics)}.
 */
public final class HudToast {

    /**
     * Each constant holds background, border and title colours as plain RGB; render() ORs a
     * computed alpha byte into the top eight bits.
     */
    public enum Kind {
        SUCCESS(0x14301A, 0x66BB6A, 0x80FFA0, "manta:check"),
        WARN(0x302A14, 0xFFB74D, 0xFFCC80, "manta:triangle-alert"),
        ERROR(0x301414, 0xEF5350, 0xFF8A80, "manta:x"),
        INFO(0x14202E, 0x4FC3F7, 0x80DEEA, "");

        public final int bgRgb;
        public final int borderRgb;
        public final int titleRgb;
        /** Icon identifier drawn left of the title. Empty disables icon. */
        public final String iconId;
        Kind(int bg, int border, int title, String iconId) {
            this.bgRgb = bg;
            this.borderRgb = border;
            this.titleRgb = title;
            this.iconId = iconId;
        }
    }

    private static final int HUD_W = 320;
    private static final int HUD_H = 36;
    /**
     * With the next two constants, the total lifetime is 3.45 s: 250 ms entry, 3 s hold, 200 ms
     * exit.
     */
    private static final long ENTRY_NANOS = 250_000_000L;
    private static final long DISPLAY_NANOS = 3_000_000_000L;
    private static final long EXIT_NANOS = 200_000_000L;

    private static long shownAt = 0;
    private static Kind currentKind = Kind.INFO;
    private static String currentTitle = "";
    private static String currentDetail = "";
    // Render throttled to at most once per millisecond.
    private static long lastRenderNanos = 0;

    /**
     * Builder-only state that reaches the screen only when show() copies it into the static
     * fields; a builder that is never shown draws nothing.
     */
    private final Kind kind;
    private String title = "";
    private String detail = "";

    private HudToast(Kind kind) { this.kind = kind; }

    public static HudToast success(String title) { return new HudToast(Kind.SUCCESS).title(title); }
    public static HudToast success(String title, String detail) { return success(title).detail(detail); }
    public static HudToast warn(String title) { return new HudToast(Kind.WARN).title(title); }
    public static HudToast warn(String title, String detail) { return warn(title).detail(detail); }
    public static HudToast error(String title) { return new HudToast(Kind.ERROR).title(title); }
    public static HudToast error(String title, String detail) { return error(title).detail(detail); }
    public static HudToast info(String title) { return new HudToast(Kind.INFO).title(title); }
    public static HudToast info(String title, String detail) { return info(title).detail(detail); }

    /**
     * Null becomes an empty string, so the isEmpty checks in render() never see null.
     */
    public HudToast title(String title) { this.title = title == null ? "" : title; return this; }
    public HudToast detail(String detail) { this.detail = detail == null ? "" : detail; return this; }

    /** Display this toast. Replaces any currently-visible toast. */
    public void show() {
        // Overwriting the shared fields and restarting the timer is what lets a newer toast
        // replace an older one mid-animation.
        currentKind = kind;
        currentTitle = title;
        currentDetail = detail;
        shownAt = FrameClock.currentNanos();
    }

    /** No-op when no toast is active, the HUD is hidden or a screen is open. */
    public static void render(GuiGraphics g) {
        if (shownAt == 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.screen != null) return;
        long elapsedNanos;
        long nowNanos;
        try (FrameScope _fs = FrameScope.begin()) {
            nowNanos = FrameClock.currentNanos();
            elapsedNanos = nowNanos - shownAt;
        }
        // Once the full lifetime has passed, zeroing shownAt makes later calls return at the first
        // check.
        if (elapsedNanos >= ENTRY_NANOS + DISPLAY_NANOS + EXIT_NANOS) {
            shownAt = 0;
            return;
        }
        if (nowNanos - lastRenderNanos < 1_000_000L) return;
        lastRenderNanos = nowNanos;
        float alpha;
        int yOff;
        // Entry uses a cubic ease-out. At p = 0.5, eased = 1 - 0.125 = 0.875, so alpha is 0.875
        // and yOff = (int)(-2.5) = -2, meaning the toast slides down from 20 px above.
        if (elapsedNanos < ENTRY_NANOS) {
            float p = (float) elapsedNanos / ENTRY_NANOS;
            float eased = 1.0f - (float) Math.pow(1.0f - p, 3.0);
            alpha = eased;
            yOff = (int) ((1.0f - eased) * -20);
        } else if (elapsedNanos < ENTRY_NANOS + DISPLAY_NANOS) {
            alpha = 1.0f;
            yOff = 0;
        } else {
            // Exit uses a cubic ease-in: slow at first, then it fades to zero while rising up to
            // 20 px.
            long exitElapsed = elapsedNanos - ENTRY_NANOS - DISPLAY_NANOS;
            float p = (float) exitElapsed / EXIT_NANOS;
            float eased = (float) Math.pow(p, 3.0);
            alpha = 1.0f - eased;
            yOff = (int) (eased * -20);
        }
        // Centred horizontally. The resting top edge is 18 px, and yOff only ever moves it upward.
        int x = (g.guiWidth() - HUD_W) / 2;
        int y = 18 + yOff;
        // Background opacity peaks at 0xE8, so the panel stays slightly translucent even when
        // fully shown.
        int bgA = (int) (alpha * 0xE8);
        int borderA = (int) (alpha * 0xFF);
        int textA = (int) (alpha * 0xFF);
        PanelRenderer.drawPanel(g, x, y, HUD_W, HUD_H,
                (bgA << 24) | currentKind.bgRgb,
                (borderA << 24) | currentKind.borderRgb);
        int textX = x + 8;
        int col = currentKind.titleRgb & 0xFFFFFF;
        if (!currentKind.iconId.isEmpty()) {
            IconRenderer.draw(g, currentKind.iconId, textX, y + 6.5f, 8f, 8f, (textA << 24) | col);
            // 8 px icon plus a 3 px gap before the title.
            textX += 11;
        }
        MantaText.draw(g, mc.font, currentTitle, textX, y + 6, (textA << 24) | col);
        // Thin separator under title
        SmoothRenderer.fillRoundedRect(g, x + 8, y + 18, HUD_W - 16, 1, 0, ((int) (alpha * 0x60) << 24) | currentKind.borderRgb);
        if (!currentDetail.isEmpty()) {
            int detailA = (int) (alpha * 0xC0);
            // Details longer than 60 characters become 57 characters plus "...", so 60 characters
            // in all.
            String d = currentDetail.length() > 60 ? currentDetail.substring(0, 57) + "..." : currentDetail;
            MantaText.draw(g, mc.font, d, x + 8, y + 22, (detailA << 24) | 0xB0B0C0);
        }
    }

    /** Drop the current toast. */
    public static void clear() {
        shownAt = 0;
    }
}
