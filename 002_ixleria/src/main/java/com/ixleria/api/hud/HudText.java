package com.ixleria.api.hud;

import com.ixleria.api.text.MantaText;

import net.minecraft.client.gui.Font;

/**
 * Stateless text-fitting helpers for HUD overlays.
 *
 * <p>Three flavours, picked per call site:
 * <ul>
 *   <li>{@link #clip(Font, String, int)} — drop tail characters until
 *       the string fits, no ellipsis.</li>
 *   <li>{@link #ellipsize(Font, String, int)} — drop tail characters
 *       and append {@code …}.</li>
 *   <li>{@link #tailFit(Font, String, int)} — head-drop characters
 *       until the remaining tail fits. Used for path-like values
 *       where the right side is the meaningful part.</li>
 * </ul>
 */
public final class HudText {
    private HudText() {
    }

    /** Hard-truncate from the right until the string fits {@code maxW}, keeping at least three characters. */
    public static String clip(Font font, String s, int maxW) {
        if (s == null) return "";
        String clipped = s;
        while (MantaText.uiWidth(font, clipped) > maxW && clipped.length() > 3) {
            clipped = clipped.substring(0, clipped.length() - 1);
        }
        return clipped;
    }

    /** Truncate from the right and append {@code …} when the string needs it. */
    public static String ellipsize(Font font, String s, int maxW) {
        if (s == null) return "";
        if (MantaText.uiWidth(font, s) <= maxW) return s;
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() > 1 && MantaText.uiWidth(font, sb + "…") > maxW) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb + "…";
    }

    /**
     * Drop characters from the left until the remaining tail fits
     * {@code maxW}. Used for paths / dotted IDs where the right side is
     * the most informative bit.
     */
    public static String tailFit(Font font, String s, int maxW) {
        if (s == null) return "";
        if (MantaText.uiWidth(font, s) <= maxW) return s;
        int drop = 0;
        while (drop < s.length() && MantaText.uiWidth(font, s.substring(drop)) > maxW) {
            drop++;
        }
        return s.substring(drop);
    }
}
