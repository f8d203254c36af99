package com.ixleria.internal;

/**
 * A layout's video element: its video id (static, or resolved through its binding) and its box, resolved each
 * frame and handed to the frame's {@link RenderCollector} for the video surfaces to follow. A frame in which it
 * can't be placed is counted under its reason.
 */
public final class VideoPlacement implements RenderNode {
    /**
     * Index i of SKIP_LABELS names SKIPS[i]; render uses 0, 1 and 2 in this order.
     */
    public static final String[] SKIP_LABELS = {"noId", "noSize", "noFrame"};
    /**
     * Shared by every placement and guarded by its own monitor.
     */
    private static final long[] SKIPS = new long[SKIP_LABELS.length];

    /** Where a video is shown this frame. */
    public record Placement(String videoId, String[] classes, int x, int y, int w, int h) {}

    private final int x, y, w, h;
    private final String[] classes;
    private final String videoId;
    private final Binding videoIdBinding;
    private final Binding xBinding, yBinding, wBinding, hBinding;

    public VideoPlacement(int x, int y, int w, int h, String[] classes, String videoId, Binding videoIdBinding,
                          Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.classes = classes != null ? classes : new String[0];
        this.videoId = videoId;
        this.videoIdBinding = videoIdBinding;
        this.xBinding = xBinding; this.yBinding = yBinding;
        this.wBinding = wBinding; this.hBinding = hBinding;
    }

    @Override
    public void render(RenderContext ctx) {
        String id = videoId;
        // The bound id replaces the static one only when a handler exists and returns non-null
        // text.
        if (videoIdBinding != null && ctx.handler != null) {
            String dynamic = ctx.handler.getDynamicText(classes, videoIdBinding.getKey());
            if (dynamic != null) id = dynamic;
        }
        int px = DynamicValues.resolveNumber(x, xBinding, classes, ctx.handler);
        int py = DynamicValues.resolveNumber(y, yBinding, classes, ctx.handler);
        int pw = DynamicValues.resolveNumber(w, wBinding, classes, ctx.handler);
        int ph = DynamicValues.resolveNumber(h, hBinding, classes, ctx.handler);
        RenderCollector frame = RenderCollector.SCOPE.current();
        // Checks apply in order: blank id, then non-positive size, then no current frame. A blank
        // id with zero width counts only under "noId". -1 means place it.
        int skip = id == null || id.isBlank() ? 0 : pw <= 0 || ph <= 0 ? 1 : frame == null ? 2 : -1;
        if (skip >= 0) {
            synchronized (SKIPS) {
                SKIPS[skip]++;
            }
            return;
        }
        frame.add(new Placement(id, classes, px, py, pw, ph));
    }

    public static long[] getSkipCounts() {
        synchronized (SKIPS) {
            // The clone gives callers a consistent copy that later counts do not change.
            return SKIPS.clone();
        }
    }

    public static void resetSkipCounts() {
        synchronized (SKIPS) {
            java.util.Arrays.fill(SKIPS, 0L);
        }
    }
}
