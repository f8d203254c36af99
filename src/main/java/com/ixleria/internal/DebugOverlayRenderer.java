package com.ixleria.internal;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders debug overlays:
 * <ul>
 *   <li><b>Bounds rectangles</b> ({@link #renderBoundsTree},
 *       {@link #renderEventBoundsTree}) — per-node outline boxes
 *       for visual layout verification.</li>
 *   <li><b>Perf HUD</b> ({@link #renderPerfStats}) — top-left overlay
 *       showing frame counter, node count, stable %, binding cache
 *       hit %, video stats and {@link FrameProfiler} lines.
 *       Rebuilds its string cache at most once per second.</li>
 * </ul>
 * The renderers toggle off independently via {@link DebugFlags}.
 */
public final class DebugOverlayRenderer {

    private static final int RENDER_COLOR     = 0x80FF4040; // semi-transparent red
    private static final int EVENT_COLOR      = 0x804040FF; // semi-transparent blue
    private static final int LABEL_BG         = 0xC0000000; // semi-transparent black
    private static final int LABEL_COLOR      = 0xFFFFFFFF;

    private static final Logger PERF_LOG =
            LoggerFactory.getLogger("Manta-Perf");
    private static final long PERF_LOG_INTERVAL_MS = 1000L;
    private static volatile long perfLogLastMs = 0L;

    /** Rebuild the HUD's cached line array at most once per second
     *  to keep allocation off the hot path while still showing
     *  live numbers. */
    private static final long HUD_REBUILD_MS = 1000L;
    private static String[] hudLines;
    private static int hudWidth;
    private static long hudBuiltMs;

    // ── Bounds rectangle rendering ────────────────────────────────────────────

    public static void renderBoundsTree(GuiGraphics g, Font font, BoundsTree tree) {
        if (DebugFlags.SUPPRESS_OVERLAYS) return;
        if (tree == null || tree.root == null) return;
        // Bounds rectangles are walked when outlines or class labels are on; drawBox decides which
        // of the two to draw.
        if (!DebugFlags.SHOW_BOUNDS && !DebugFlags.SHOW_CLASS_LABELS) return;
        renderBoundsNode(g, font, tree.root);
    }

    public static void renderEventBoundsTree(GuiGraphics g, Font font, LayoutTree tree) {
        if (DebugFlags.SUPPRESS_OVERLAYS) return;
        if (tree == null || tree.root == null) return;
        if (!DebugFlags.SHOW_EVENT_BOUNDS) return;
        renderClickableNode(g, font, tree.root);
    }

    private static void renderBoundsNode(GuiGraphics g, Font font, RenderNode node) {
        if (node instanceof AnimatedLayoutNode aln) {
            // The wrapper and its child are each outlined, so nested boxes can overlap.
            drawBox(g, font, aln.x, aln.y, aln.w, aln.h, aln.classes, RENDER_COLOR);
            renderBoundsNode(g, font, aln.child);
        } else if (node instanceof VisibleGroup vg) {
            for (var c : vg.children) renderBoundsNode(g, font, c);
        } else if (node instanceof RectBoundsNode sr) {
            drawBox(g, font, sr.x, sr.y, sr.w, sr.h, sr.classes, RENDER_COLOR);
        } else if (node instanceof LabelWidget lw) {
            drawBox(g, font, lw.x, lw.y, lw.w, lw.h, lw.classes, RENDER_COLOR);
        } else if (node instanceof CanvasNode cn) {
            drawBox(g, font, cn.x, cn.y, cn.w, cn.h, cn.classes, RENDER_COLOR);
        } else if (node instanceof RepeatNode rn) {
            // Only the template is outlined
            renderBoundsNode(g, font, rn.template);
        }
    }

    /**
     * Walks the LayoutTree and outlines every node marked
     * selfClickable.
     */
    private static void renderClickableNode(GuiGraphics g, Font font, LayoutNode node) {
        if (node.selfClickable) {
            drawBox(g, font, node.x, node.y, node.w, node.h, node.classes, EVENT_COLOR);
        }
        for (var c : node.children) {
            renderClickableNode(g, font, c);
        }
    }

    private static void drawBox(GuiGraphics g, Font font,
                                 int x, int y, int w, int h, String[] classes, int color) {
        // Zero or negative sizes are skipped, which also keeps the right and bottom edges from
        // being drawn outside the box.
        if (w <= 0 || h <= 0) return;

        // 4-sided outline (1px thick) — drawn when either the generic
        // bounds flag is on, or this call is the event-bounds path
        // and the event flag is on.
        if (DebugFlags.SHOW_BOUNDS || color == EVENT_COLOR && DebugFlags.SHOW_EVENT_BOUNDS) {
            // The event path is recognised only by EVENT_COLOR, so RENDER_COLOR must stay distinct
            // from it.
            g.fill(x,         y,         x + w,     y + 1,     color); // top
            g.fill(x,         y + h - 1, x + w,     y + h,     color); // bottom
            g.fill(x,         y,         x + 1,     y + h,     color); // left
            g.fill(x + w - 1, y,         x + w,     y + h,     color); // right
        }

        if (DebugFlags.SHOW_CLASS_LABELS && classes != null && classes.length > 0) {
            String label = String.join(".", classes);
            // Labels over 30 chars are cut to 27 plus "...", so they stay at most 30 chars.
            if (label.length() > 30) label = label.substring(0, 27) + "...";
            int tw = font.width(label);
            int lh = font.lineHeight;
            // Place label above the box, clamped to the top of the screen
            int ly = Math.max(0, y - lh - 1);
            // The background is 2px wider and 1px taller than the text so the text has a margin.
            g.fill(x, ly, x + tw + 2, ly + lh + 1, LABEL_BG);
            g.drawString(font, Component.literal(label), x + 1, ly, LABEL_COLOR, false);
        }
    }

    // ── Perf HUD ──────────────────────────────────────────────────────────────

    /**
     * Top-left HUD with frame counter, node count, stable %,
     * binding cache hit rate, video stats and the
     * {@link FrameProfiler} HUD lines.
     *
     * <p>{@code stats} and {@code cache} may be {@code null}; without
     * stats the node count and stable % render as {@code -}, without
     * cache the cache numbers are 0.
     *
     * <p>The HUD strings are rebuilt at most once per
     * {@link #HUD_REBUILD_MS}.
     */
    public static void renderPerfStats(GuiGraphics g, Font font,
                                        String className, DirtyTracker stats,
                                        BindingCache cache) {
        if (DebugFlags.SUPPRESS_OVERLAYS) return;
        if (!DebugFlags.SHOW_PERF_STATS) return;

        // Without stats, the frame count comes from the profiler snapshot, so the HUD still counts
        // frames.
        long frame  = stats == null ? FrameProfiler.snapshot().getTotalFrames() : stats.getTotalFrames();
        // -1 marks missing stats; below it drives the "-" output in both HUD and log.
        int nodes   = stats == null ? -1 : stats.getHashCount();
        double perf = stats == null ? -1 : stats.getStableRatio() * 100.0;
        long h      = cache == null ? 0 : cache.getHits();
        long total  = h + (cache == null ? 0 : cache.getMisses());
        // A zero total gives 0% instead of dividing by zero.
        double hitPct = cache == null || total == 0 ? 0 : 100.0 * h / total;
        int cacheSz = cache == null ? 0 : cache.size();
        int sessions = VideoCounters.sessionCount();
        int playing  = VideoCounters.countPlaying();

        long now = System.currentTimeMillis();
        // Numbers are read every call, but the text only changes on rebuild, so the HUD can lag by
        // up to one second; the first call always builds because hudLines starts null.
        if (hudLines == null || now - hudBuiltMs >= HUD_REBUILD_MS) {
            hudBuiltMs = now;
            String line1 = nodes < 0
                    ? String.format("[Manta Perf] frames=%d nodes=-", frame)
                    : String.format("[Manta Perf] frames=%d nodes=%d", frame, nodes);
            String line2 = nodes < 0
                    ? String.format("stable=- cache=%.1f%% (%d hit / %d total) size=%d",
                    hitPct, h, total, cacheSz)
                    : String.format("stable=%.1f%% cache=%.1f%% (%d hit / %d total) size=%d",
                    perf, hitPct, h, total, cacheSz);

            // Video-subsystem diagnostics line.
            String videoLine = String.format(
                    "[Manta Video] sessions=%d playing=%d visible=%d offscreen=%d  start:%s",
                    sessions,
                    playing,
                    FrameCommitter.getVisibleCount(),
                    FrameCommitter.getOffscreenCount(),
                    VideoSessionInfo.current().describe());

            String[] profLines = FrameProfiler.getHudLines();
            // Three fixed lines come first, then whatever the profiler returns, which may be none.
            String[] allLines = new String[3 + profLines.length];
            allLines[0] = line1;
            allLines[1] = line2;
            allLines[2] = videoLine;
            System.arraycopy(profLines, 0, allLines, 3, profLines.length);
            int width = 0;
            // Width is measured once per rebuild so drawing does no text measuring.
            for (String s : allLines) width = Math.max(width, font.width(s));
            hudLines = allLines;
            hudWidth = width;
        }

        String[] lines = hudLines;
        int x = 4, y = 4;
        int pad = 2;
        // One line per row plus a 1px gap and 3px slack, e.g. lineHeight 9 and 5 lines give 10 × 5
        // + 3 = 53.
        int totalHeight = (font.lineHeight + 1) * lines.length + 3;
        g.fill(x, y, x + hudWidth + pad * 2, y + totalHeight, LABEL_BG);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(font, lines[i],
                    x + pad, y + pad + i * (font.lineHeight + 1),
                    LABEL_COLOR, false);
        }

        // Mirror the stats to the log at most once per
        // PERF_LOG_INTERVAL_MS.
        long logNow = System.currentTimeMillis();
        // perfLogLastMs starts at 0, so the first call logs; the log uses this call's values, not
        // the cached HUD text.
        if (logNow - perfLogLastMs >= PERF_LOG_INTERVAL_MS) {
            perfLogLastMs = logNow;
            String label = className == null || className.isEmpty() ? "?" : className;
            PERF_LOG.info("[{}] frames={} nodes={} stable={}% cache={}% hits={}/{} size={} video[sessions={} playing={} visible={} offscreen={}]{}",
                    label,
                    frame,
                    nodes < 0 ? "-" : String.valueOf(nodes),
                    nodes < 0 ? "-" : String.format("%.1f", perf),
                    String.format("%.1f", hitPct),
                    h, total,
                    cacheSz,
                    sessions, playing,
                    FrameCommitter.getVisibleCount(),
                    FrameCommitter.getOffscreenCount(),
                    FrameProfiler.getLogSuffix());
        }
    }
}
