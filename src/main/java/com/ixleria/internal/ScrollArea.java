/*
 * Renders child nodes shifted up by a scroll offset and finds the innermost scroll area under a
 * point. The offset comes from the handler through offsetBinding when both exist, otherwise from
 * the per-instance ScrollOffsets map, which scrollBy clamps. Both render paths push a pose
 * translation of -scroll and also hand children a context from translated(0, -scroll), popping in
 * finally. Only the surface path scissors the children to the viewport. The scrollbar is drawn
 * after the pop, so it stays fixed on top of the content.
 */
package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;
import ralraren.mcss3.screen.JsonLayoutHandler;

import java.util.List;

/**
 * Scrollable viewport that translates its child {@link RenderNode}s by the
 * current scroll offset. On the surface path the children are clipped to
 * the viewport bounds.
 *
 * <p>The offset is read from {@link #offsetBinding} when one is set,
 * otherwise from {@link ScrollOffsets}.</p>
 *
 * <p>Optionally draws a 4px overlay scrollbar at the right edge when
 * the content is taller than the viewport (controlled by {@link
 * #scrollbar}).</p>
 */
public final class ScrollArea implements RenderNode {

    public static final int SCROLLBAR_W = 4;
    private static final int SCROLLBAR_TRACK_ARGB = 0x40000000;
    private static final int SCROLLBAR_THUMB_ARGB = 0xFF4FC3F7;

    public final int x;
    public final int y;
    public final int w;
    public final int h;
    /**
     * areaH is the full content height; it sets the thumb size here and the maximum offset in
     * ScrollOffsets.scrollBy.
     */
    public final int areaH;
    public final boolean scrollbar;
    public final String[] classes;
    public final List<RenderNode> children;
    /**
     * A null offsetBinding makes getScrollOffset read ScrollOffsets instead of the handler.
     */
    public final Binding offsetBinding;

    public ScrollArea(int x,
               int y,
               int w,
               int h,
               int areaH,
               boolean scrollbar,
               String[] classes,
               List<RenderNode> children) {
        this(x, y, w, h, areaH, scrollbar, classes, children, null);
    }

    public ScrollArea(int x,
               int y,
               int w,
               int h,
               int areaH,
               boolean scrollbar,
               String[] classes,
               List<RenderNode> children,
               Binding offsetBinding) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.areaH = areaH;
        this.scrollbar = scrollbar;
        this.classes = classes == null ? new String[0] : classes;
        this.children = children == null ? List.of() : List.copyOf(children);
        this.offsetBinding = offsetBinding;
    }

    public int getScrollOffset(JsonLayoutHandler handler) {
        if (offsetBinding != null && handler != null) {
            Integer offset = handler.getDynamicNumber(classes, offsetBinding.key(), 0);
            // The bound value is clamped only below at 0, with no upper bound; a null from the
            // handler reads as 0.
            return offset == null ? 0 : Math.max(0, offset);
        }
        return ScrollOffsets.getOffsetY(this);
    }

    @Override
    public void render(RenderContext u) {
        // A zero-sized viewport returns before the offset is read, so neither children nor the
        // scrollbar are drawn.
        if (w <= 0 || h <= 0) return;
        int scroll = getScrollOffset(u.handler);

        if (u.hasRenderBuffers()) {
            u.poseStack.pushPose();
            try {
                u.poseStack.translate(0f, -scroll, 0f);
                RenderContext translated = u.translated(0, -scroll);
                for (RenderNode child : children) {
                    child.render(translated);
                }
            } finally {
                // Popping in finally keeps the -scroll translation from leaking into siblings,
                // even if a child throws.
                u.poseStack.popPose();
            }

            // The bar is drawn only when content overflows; the track spans the full viewport
            // height at the right edge, inside the viewport width.
            if (scrollbar && areaH > h) {
                int barX = x + w - SCROLLBAR_W;
                RenderHelper.fillRect(u.poseStack, u.bufferSource, barX, y, barX + SCROLLBAR_W, y + h,
                    0.040f, SCROLLBAR_TRACK_ARGB, u.emissive);
                // The thumb is proportional to the visible share with an 8px minimum, and the long
                // multiply avoids int overflow; for example h=100 and areaH=400 give 25.
                int thumbH = Math.max(8, (int) ((long) h * h / areaH));
                int maxScroll = Math.max(1, areaH - h);
                // The thumb position is scaled from the scroll range to the track range; for
                // example h=100, thumbH=25, maxScroll=300 and scroll=150 give y + 75*150/300 = y +
                // 37.
                int thumbY = y + (int) ((long) (h - thumbH) * scroll / maxScroll);
                RenderHelper.fillRect(u.poseStack, u.bufferSource, barX, thumbY, barX + SCROLLBAR_W, thumbY + thumbH,
                    0.041f, SCROLLBAR_THUMB_ARGB, u.emissive);
            }
            return;
        }

        // The scissor is enabled before the push and disabled after the pop in the same finally,
        // so the later scrollbar draw is unclipped.
        u.surface.enableScissor(x, y, w, h);
        u.getPoseStack().pushPose();
        try {
            u.getPoseStack().translate(0f, -scroll, 0f);
            RenderContext translated = u.translated(0, -scroll);
            for (RenderNode child : children) {
                child.render(translated);
            }
        } finally {
            u.getPoseStack().popPose();
            u.surface.disableScissor();
        }

        if (scrollbar && areaH > h) {
            int barX = x + w - SCROLLBAR_W;
            int thumbH = Math.max(8, (int) ((long) h * h / areaH));
            int maxScroll = Math.max(1, areaH - h);
            int thumbY = y + (int) ((long) (h - thumbH) * scroll / maxScroll);
            if (u.g != null) {
                SmoothRenderer.fillRect(u.g, barX, y, (float) SCROLLBAR_W, h, SCROLLBAR_TRACK_ARGB);
                SmoothRenderer.fillRect(u.g, barX, thumbY, (float) SCROLLBAR_W, thumbH, SCROLLBAR_THUMB_ARGB);
            } else {
                u.surface.fillRect(barX, y, (float) SCROLLBAR_W, h, SCROLLBAR_TRACK_ARGB);
                u.surface.fillRect(barX, thumbY, (float) SCROLLBAR_W, thumbH, SCROLLBAR_THUMB_ARGB);
            }
        }
    }

    /** Returns true when the point is inside the viewport rectangle. */
    public boolean contains(int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Recursively walk {@code node} and return the deepest ScrollArea whose
     * viewport contains ({@code mx},{@code my}), or {@code null} if none.
     * Each enclosing scroll area's offset is added to the y coordinate as the
     * tree is descended.
     */
    public static ScrollArea findScrollAt(RenderNode node, int mx, int my) {
        // Nodes other than ScrollArea, VisibleGroup and AnimatedLayoutNode end the search, so
        // areas nested under other node types are not found.
        if (node == null) return null;
        if (node instanceof ScrollArea sa) {
            // Children are searched only when the point is inside this viewport, so a nested area
            // that sticks out beyond its parent is not hit outside the parent.
            if (sa.contains(mx, my)) {
                ScrollArea deepest = sa;
                for (RenderNode child : sa.children) {
                    // The offset from ScrollOffsets converts the point to content space; for
                    // example my=50 with offset 120 tests children at 170.
                    ScrollArea childHit = findScrollAt(child, mx, my + ScrollOffsets.getOffsetY(sa));
                    if (childHit != null) deepest = childHit;
                }
                return deepest;
            }
            return null;
        }
        if (node instanceof VisibleGroup g) {
            ScrollArea best = null;
            for (RenderNode c : g.children) {
                ScrollArea hit = findScrollAt(c, mx, my);
                // Among overlapping siblings, the last child in list order that reports a hit
                // wins.
                if (hit != null) best = hit;
            }
            return best;
        }
        if (node instanceof AnimatedLayoutNode wrap) {
            return findScrollAt(wrap.child, mx, my);
        }
        return null;
    }
}
