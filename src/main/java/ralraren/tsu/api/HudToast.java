/*
 * Shows one toast at a time. The factory methods build an instance holding kind, title and detail,
 * and show() copies those into static fields and stamps the start time, replacing any toast on
 * screen. render, called each HUD frame, plays an eased slide-and-fade entry, a hold and an eased
 * exit from that timestamp, then returns to idle. clear() cancels the toast early. All display
 * state is static and shared.
 */
package ralraren.tsu.api;

import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.FrameClockScope;
import com.ixleria.api.draw.SmoothRenderer;

import com.ixleria.internal.Borders;
import com.ixleria.internal.IconRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class HudToast {
    private final Kind kind;

    private String title = "";
    private String detail = "";
    /**
     * The panel is 320x36 px, centred horizontally and drawn 18 px from the top.
     */
    private static final int HUD_W = 320;
    private static final int HUD_H = 36;
    /**
     * The timeline is a 250 ms entry, a 3 s hold and a 200 ms exit, 3.45 s in total from show().
     */
    private static final long ENTRY_NANOS = 250_000_000L;
    private static final long DISPLAY_NANOS = 3_000_000_000L;
    private static final long EXIT_NANOS = 200_000_000L;

    /**
     * A value of 0 marks idle; render checks it and clear() sets it.
     */
    private static long shownAt = 0;
    private static Kind currentKind = Kind.INFO;
    private static String currentTitle = "";
    private static String currentDetail = "";
    /**
     * Holds the time of the last drawn frame, used to skip draws less than 1 ms apart.
     */
    private static long lastRenderNanos = 0;

    private HudToast(Kind kind) { this.kind = kind; }

    public static HudToast success(String title) {
        return new HudToast(Kind.SUCCESS).title(title);
    }
    public static HudToast success(String title, String detail) {
        return new HudToast(Kind.SUCCESS).title(title).detail(detail);
    }

    public static HudToast warn(String title) {
        return new HudToast(Kind.WARN).title(title);
    }
    public static HudToast warn(String title, String detail) {
        return new HudToast(Kind.WARN).title(title).detail(detail);
    }

    public static HudToast error(String title) {
        return new HudToast(Kind.ERROR).title(title);
    }
    public static HudToast error(String title, String detail) {
        return new HudToast(Kind.ERROR).title(title).detail(detail);
    }

    public static HudToast info(String title) {
        return new HudToast(Kind.INFO).title(title);
    }
    public static HudToast info(String title, String detail) {
        return new HudToast(Kind.INFO).title(title).detail(detail);
    }

    /** Set the headline. A null value is normalised to an empty string. */
    public HudToast title(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    /** Set the optional secondary line. A null value is normalised to an empty string. */
    public HudToast detail(String detail) {
        this.detail = detail == null ? "" : detail;
        return this;
    }

    /**
     * Overwriting the shared fields restarts the timeline, so a newer toast replaces the current
     * one at once.
     */
    public void show() {
        HudToast.currentKind   = this.kind;
        HudToast.currentTitle  = this.title;
        HudToast.currentDetail = this.detail;
        HudToast.shownAt       = FrameClock.nanos();
    }

    public static void render(GuiGraphics g) {
        if (shownAt == 0) return;

        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn while the GUI is hidden or a screen is open, but elapsed still counts
        // from shownAt, so a toast can expire unseen.
        if (mc.options.hideGui || mc.screen != null) return;

        long now;
        long elapsed;
        try (FrameClockScope scope = FrameClockScope.open()) {
            now = FrameClock.nanos();
            elapsed = now - shownAt;
        }

        // Past the full timeline the toast resets itself to idle.
        if (elapsed >= ENTRY_NANOS + DISPLAY_NANOS + EXIT_NANOS) {
            shownAt = 0;
            return;
        }

        if (now - lastRenderNanos < 1_000_000L) return;
        lastRenderNanos = now;

        float alpha;
        int yOff;
        // Entry uses a cubic ease-out. At t=0.5, alpha = 1 - 0.125 = 0.875 and yOff = (int)(0.125
        // * -20) = -2, so the panel slides down into place.
        if (elapsed < ENTRY_NANOS) {
            float t = elapsed / (float) ENTRY_NANOS;
            alpha = 1f - (float) Math.pow(1f - t, 3);
            yOff = (int) ((1f - alpha) * -20);
        } else if (elapsed < ENTRY_NANOS + DISPLAY_NANOS) {
            alpha = 1f;
            yOff = 0;
        } else {
            // Exit uses a cubic ease-in. At 100 ms, eased = 0.125, alpha = 0.875 and yOff = -2, so
            // the panel rises while it fades.
            float t = (elapsed - ENTRY_NANOS - DISPLAY_NANOS) / (float) EXIT_NANOS;
            float eased = (float) Math.pow(t, 3);
            alpha = 1f - eased;
            yOff = (int) (eased * -20);
        }

        int sx = (g.guiWidth() - HUD_W) / 2;
        int sy = 18 + yOff;
        // Alpha scales each part's peak opacity: background 232, border and text 255.
        int bgA = (int) (232 * alpha);
        int borderA = (int) (255 * alpha);
        int textA = (int) (255 * alpha);
        Borders.drawRoundedBorder(g, sx, sy, HUD_W, HUD_H,
                (bgA << 24) | currentKind.bgRgb, (borderA << 24) | currentKind.borderRgb);

        int contentX = sx + 8;
        int titleColor = (textA << 24) | (currentKind.titleRgb & 0xFFFFFF);
        // INFO has an empty icon id, so its title starts at sx+8; the other kinds draw an 8 px
        // icon and shift the title 11 px right.
        if (!currentKind.iconId.isEmpty()) {
            IconRegistry.render(g, currentKind.iconId,
                    contentX, sy + 6.5f, 8f, 8f, titleColor);
            contentX += 11;
        }
        g.drawString(mc.font, currentTitle, contentX, sy + 6, titleColor, false);

        // Draws a 1 px divider under the title in the border colour, at up to 96 alpha.
        SmoothRenderer.fillRoundedRect(g, sx + 8, sy + 18, HUD_W - 16, 1, 0, (int) (96 * alpha) << 24 | currentKind.borderRgb);

        if (!currentDetail.isEmpty()) {
            // Cutting is by character count, not pixel width: a detail over 60 chars becomes 57
            // chars plus "...".
            String line = currentDetail.length() > 60
                    ? currentDetail.substring(0, 57) + "..." : currentDetail;
            g.drawString(mc.font, line, sx + 8, sy + 22, (int) (192 * alpha) << 24 | 0xB0B0C0, false);
        }
    }

    public static void clear() { shownAt = 0; }

    /**
     * Colours are plain RGB; render adds the alpha byte.
     */
    public enum Kind {
        SUCCESS (0x14301A, 0x66BB6A, 0x80FFA0, "manta:check"),
        WARN    (0x302A14, 0xFFB74D, 0xFFCC80, "manta:triangle-alert"),
        ERROR   (0x301414, 0xEF5350, 0xFF8A80, "manta:x"),
        INFO    (0x14202E, 0x4FC3F7, 0x80DEEA, "");

        public final int bgRgb;
        public final int borderRgb;
        public final int titleRgb;
        public final String iconId;

        Kind(int bg, int border, int title, String iconId) {
            this.bgRgb = bg; this.borderRgb = border; this.titleRgb = title;
            this.iconId = iconId;
        }
    }
}
