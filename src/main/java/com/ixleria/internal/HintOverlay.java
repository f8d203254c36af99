package com.ixleria.internal;

import ralraren.mcss3.anim.Easing;
import ralraren.mcss3.anim.FloatTrack;
import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;
import ralraren.mcss3.screen.JsonLayoutScreen;

import com.ixleria.api.draw.SmoothRenderer;
import com.ixleria.api.hud.HintRegistry;
import com.ixleria.api.text.MantaText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Overlay in the bottom-left corner that shows the {@link HintRegistry} entry for the element the player is currently
 * hovering over on a Manta screen.
 *
 * <p><b>Triggering.</b> Callers report the hovered key with {@link #setHovered(String)} every frame the cursor stays over
 * it. If no {@link #setHovered} call landed in the past <b>50 ms</b>, {@link #render} drops the hint.</p>
 *
 * <p><b>Fade animation.</b> A single 180 ms {@code EASE_OUT} fade-in via {@link Tween}. On hint change the start time
 * resets so the new hint fades in from scratch.</p>
 *
 * <p><b>Rendering.</b> {@link #render(GuiGraphics, Font)} is a no-op when {@link HintSettings#isEnabled}
 * is {@code false} or no hint is active. Otherwise a rounded RGB(79, 195, 247) border box fills
 * {@code (8, screenHeight - 32 - h, w, h)}, then a RGB(26, 26, 46) interior is inset by 2 px on each
 * side, the translated text is drawn with 6-px padding, and optionally a wiki-shortcut label is drawn at the bottom.</p>
 */
public final class HintOverlay {

    // --- Layout constants ---

    private static final int MARGIN_LEFT = 8;
    private static final int MARGIN_BOTTOM = 32;
    private static final int MAX_W = 240;
    private static final int PADDING = 6;
    private static final int LINE_H = 11;

    // --- Colors (ARGB) ---

    private static final int BG_ARGB = 0xFF1A1A2E;
    private static final int BORDER_ARGB = 0xFF4FC3F7;
    private static final int TEXT_ARGB = 0xFFFFFFFF;
    private static final int WIKI_HINT_ARGB = 0xFF80DEEA;

    // --- Active-hint state ---

    private static final float RADIUS_OUTER = 10.0f;
    private static final float RADIUS_INNER = 8.0f;
    /**
     * Written by setHovered and read by render, so each field is volatile.
     */
    private static volatile String currentClassName = null;
    private static volatile HintRegistry.Entry currentEntry = null;
    private static volatile long entryStartNano = 0L;
    private static volatile long lastSetHoveredNano = 0L;
    /**
     * Opacity rises from 0 to 1 over 180 ms with ease-out. It is sampled with the whole
     * milliseconds elapsed since entryStartNano.
     */
    private static final FloatTrack FADE_IN_TRACK = FloatTrack.fromTo(0f, 1f, 180, Easing.EASE_OUT);
    /**
     * 50 ms in nanoseconds. Because setHovered runs once per frame, a frame gap over 50 ms (below
     * 20 fps) drops the hint even while the cursor stays put.
     */
    private static final long STALE_GRACE_NANO = 50_000_000L;

    /** Hitbox (x, y, w, h) of the last-rendered hint box, or {@code null} when nothing was drawn. */
    private static volatile int[] lastBox = null;

    /** The overlay's last-rendered hitbox, or {@code null} if the last render drew nothing. */
    public static int[] getLastBox() {
        return lastBox;
    }

    /**
     * No-op: staleness is handled in {@code render}, which clears both {@code currentClassName} and
     * {@code currentEntry} once 50 ms pass without a {@code setHovered} call.
     */
    public static void tick() {
    }

    /**
     * Dialog scale of the current screen if it is a {@link JsonLayoutScreen} or {@link JsonLayoutPlainScreen}, else 1.
     * Used by {@link #render} for both the paint and {@link #lastBox} so they agree on where the box lands.
     */
    private static float currentDialogScale() {
        // A null screen fails both instanceof tests and yields 1.
        Screen cur = Minecraft.getInstance().screen;
        if (cur instanceof JsonLayoutScreen jl) return jl.dialogScale();
        if (cur instanceof JsonLayoutPlainScreen jp) return jp.dialogScale();
        return 1f;
    }

    /**
     * Mark {@code keyName} as currently hovered. <b>This call must happen every frame
     * the cursor remains over that node.</b>
     *
     * <p>A null key or one with no registry entry is ignored. Re-calling for the currently-hovered
     * key only refreshes the hover timestamp.</p>
     */
    public static void setHovered(String keyName) {
        // A null or unregistered key returns before the timestamp is refreshed, so it cannot keep
        // the previous hint alive.
        if (keyName == null) return;
        HintRegistry.Entry entry = HintRegistry.get(keyName);
        if (entry == null) return;
        long now = FrameClock.nanos();
        // Refreshed before the same-key check so repeated calls for one key keep the hint from
        // going stale.
        lastSetHoveredNano = now;
        // Same key returns here without touching entryStartNano, so the fade does not restart
        // while the cursor stays on it.
        if (keyName.equals(currentClassName)) return;
        currentClassName = keyName;
        currentEntry = entry;
        entryStartNano = now;
    }

    /**
     * Set hover to the first of {@code classNames} that has a registry entry; does nothing if none has one.
     */
    public static void setHoveredAny(String[] classNames) {
        if (classNames == null) return;
        for (String n : classNames) {
            // Only a key with an entry is forwarded, so a later key in the array can win over an
            // earlier unregistered one.
            if (HintRegistry.has(n)) {
                setHovered(n);
                return;
            }
        }
    }

    /**
     * Render the per-frame hint overlay. Order: (1) enabled + grace-window gate, (2) wrap the
     * translated text to fit MAX_W, (3) size the room, (4) bind the fade-in alpha, (5) draw
     * border -> interior -> lines -> optional wiki hint.
     */
    public static void render(GuiGraphics graphics, Font font) {
        if (!TooltipConfig.isEnabled()) {
            // Cleared so getLastBox never reports a box that was not drawn this frame.
            lastBox = null;
            return;
        }

        // If no setHovered landed in the past 50 ms, drop the cached entry.
        long nowNano = FrameClock.nanos();
        // Clearing currentClassName as well means the next setHovered for the same key counts as
        // new and replays the fade.
        if (currentEntry != null && (nowNano - lastSetHoveredNano) > STALE_GRACE_NANO) {
            currentClassName = null;
            currentEntry = null;
        }
        // Read once so the rest of the frame works on one entry even if setHovered swaps it
        // meanwhile.
        HintRegistry.Entry entry = currentEntry;
        if (entry == null) {
            lastBox = null;
            return;
        }

        int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();

        // Wrap to MAX_W minus the padding on both sides.
        int roomW = MAX_W;
        int textW = roomW - 2 * PADDING;
        List<FormattedCharSequence> lines = MantaText.split(
                font, Component.translatable(entry.text()), textW);
        int textH = lines.size() * LINE_H;

        // A height in pixels, not a count: one line plus a 2 px gap (13), or 0 without a wiki
        // page.
        int wikiRows = (entry.wikiPage() == null || entry.wikiPage().isEmpty()) ? 0 : LINE_H + 2;
        // Example: 3 lines with a wiki page give 33 + 13 + 12 = 58.
        int roomH = textH + wikiRows + 2 * PADDING;

        // Anchor the bottom edge MARGIN_BOTTOM above the screen bottom; clamp the top to 4.
        int roomX = MARGIN_LEFT;
        // Example: screenHeight 240 and roomH 58 give roomY 150. A hint taller than the screen is
        // clamped at 4 and then runs past the bottom margin.
        int roomY = screenHeight - MARGIN_BOTTOM - roomH;
        if (roomY < 4) roomY = 4;

        // Dialog-scale the live overlay and the lastBox hitbox.
        float ds = currentDialogScale();
        int scaledW = Math.round(roomW * ds);
        int scaledH = Math.round(roomH * ds);
        // Keeps x and the bottom edge fixed and grows up and right. Example: ds 1.5 and roomH 58
        // give scaledH 87 and y = roomY - 29. The fade-in scale is not included, so this is the
        // fully faded-in box.
        lastBox = new int[]{roomX, roomY + roomH - scaledH, scaledW, scaledH}; // bottom corner stays anchored

        // Per-frame fade alpha.
        float fade = FADE_IN_TRACK.sample((nowNano - entryStartNano) / 1_000_000L);

        // Scale each color's alpha by `fade`.
        int BG = ((int) (((BG_ARGB >>> 24) & 0xFF) * fade) << 24) | (BG_ARGB & 0x00FFFFFF);
        int BORDER = ((int) (((BORDER_ARGB >>> 24) & 0xFF) * fade) << 24) | (BORDER_ARGB & 0x00FFFFFF);
        int TEXT = ((int) (((TEXT_ARGB >>> 24) & 0xFF) * fade) << 24) | (TEXT_ARGB & 0x00FFFFFF);
        int WIKIHINT = ((int) (((WIKI_HINT_ARGB >>> 24) & 0xFF) * fade) << 24) | (WIKI_HINT_ARGB & 0x00FFFFFF);

        // Fade-in alpha ramp [0..1] plus a slight scale-up around the bottom-left corner.
        float scale = 0.85f + (0.15f * fade);
        float sx = roomX;
        float sy = roomY + roomH;
        // Every transform below is undone by popPose, so later drawing is unaffected.
        graphics.pose().pushPose();
        // Dialog scale pivots on the bottom-left corner, the same anchor lastBox uses. It is
        // applied before the fade scale and skipped at exactly 1.
        float uds = currentDialogScale(); if (uds != 1f) { graphics.pose().translate(roomX, roomY + roomH, 0f); graphics.pose().scale(uds, uds, 1f); graphics.pose().translate(-roomX, -(roomY + roomH), 0f); }
        // Translate, scale, translate back pivots on (sx, sy), so the box grows from its
        // bottom-left corner.
        graphics.pose().translate(sx, sy, 0f);
        graphics.pose().scale(scale, scale, 1f);
        graphics.pose().translate(-sx, -sy, 0f);

        // Two overlapping rounded rects form the border ring and the dark fill; flush() so they land before the text.
        SmoothRenderer.fillRoundedRect(graphics, roomX, roomY, roomW, roomH, RADIUS_OUTER, BORDER);
        // Inset 2 px on every side with a radius 2 smaller, so the corners stay concentric and the
        // border ring stays 2 px wide around them.
        SmoothRenderer.fillRoundedRect(graphics, roomX + 2, roomY + 2, roomW - 4, roomH - 4, RADIUS_INNER, BG);
        graphics.flush();

        int textX = roomX + PADDING;
        int textY = roomY + PADDING;
        for (FormattedCharSequence line : lines) {
                MantaText.draw(graphics, font, line, textX, textY, TEXT);
            textY += LINE_H;
        }

        if (wikiRows > 0) {
            int wx = roomX + PADDING;
            // Placed 9 px above the bottom padding, inside the band that wikiRows added to roomH.
            int wy = roomY + roomH - PADDING - 9;
                MantaText.draw(graphics, font,  Component.translatable("tsu.hint.wiki_shortcut"), wx, wy, WIKIHINT);
        }

        graphics.pose().popPose();
    }

    /** Wiki page path for the currently-displayed hint. Null-safe. */
    public static String currentWikiPage() {
        // Read once so all three checks and the return use the same entry.
        HintRegistry.Entry e = currentEntry;
        return (e != null && e.wikiPage() != null && !e.wikiPage().isEmpty()) ? e.wikiPage() : null;
    }
}
