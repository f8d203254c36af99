package com.ixleria.internal;

import ralraren.mcss3.anim.Easing;
import ralraren.mcss3.markdown.MarkdownRenderer;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The wiki's page change: the old page slides out as the new one slides in, to the left when going forward and
 * to the right when going back up the page tree.
 */
public final class PageTransition {
    /** duration-medium of the design tokens. */
    private static final long DURATION_MS = 180L;

    private PageTransition() {}

    /** Back means up the tree: the target is the top index or a folder above the current page. */
    public static boolean isNotBackward(String from, String to) {
        // A null or unchanged page counts as forward.
        if (from == null || to == null || from.equals(to)) return true;
        if (to.equals("index")) return false;
        // For example, going to "guide/index" gives folder "guide", so coming from "guide/setup"
        // is backward.
        String folder = to.endsWith("/index") ? to.substring(0, to.length() - "/index".length()) : to;
        // The trailing "/" stops "guide" from matching "guides/x".
        return !from.startsWith(folder + "/");
    }

    /** No slide when the page doesn't change. */
    public static long transitionDuration(String from, String to) {
        return from == null || from.equals(to) ? 0L : DURATION_MS;
    }

    /** Draws both pages at their slide offset for progress 0..1 (the caller clips to the content box). */
    public static void renderSlide(GuiGraphics g, Font font, int x, int y, int width, int height,
                                   List<MarkdownRenderer.Block> oldBlocks, List<MarkdownRenderer.Block> newBlocks,
                                   float progress, boolean forward) {
        // Progress is clamped, so shift runs from 0 to width. For example, width 200 at progress 1
        // gives shift 200: the old page is fully out and the new one sits at x.
        int shift = Math.round(width * Easing.EASE_OUT.apply(Math.max(0f, Math.min(1f, progress))));
        int dir = forward ? -1 : 1;
        MarkdownRenderer.render(g, font, oldBlocks, x + dir * shift, y, width, 0, height);
        // The new page starts one full width away on the side opposite the slide direction.
        MarkdownRenderer.render(g, font, newBlocks, x + dir * (shift - width), y, width, 0, height);
    }
}
