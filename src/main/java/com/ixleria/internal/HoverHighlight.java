/*
 * Draws a single ARGB overlay over a rectangle, but only while the mouse is inside it. The
 * rectangle is resolved each frame from fixed values, optional bindings and the handler. The fill
 * target is chosen in order: render buffers, then the GuiGraphics g, then the surface.
 */
package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;

/**
 * 矩形領域がマウスカーソル下にある時に半透明オーバーレイを重ねる装飾ノード。
 *
 * <p>見た目だけを扱い、クリックイベントは扱わない。</p>
 */
public final class HoverHighlight implements RenderNode {

    public final int x, y, w, h;
    public final String[] classes;
    public final Binding xBinding;
    public final Binding yBinding;
    public final Binding wBinding;
    public final Binding hBinding;
    public final int hoverOverlayArgb;

    public HoverHighlight(int x,
                   int y,
                   int w,
                   int h,
                   String[] classes,
                   Binding xBinding,
                   Binding yBinding,
                   Binding wBinding,
                   Binding hBinding,
                   int hoverOverlayArgb) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.classes = classes == null ? new String[0] : classes;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        this.hoverOverlayArgb = hoverOverlayArgb;
    }

    @Override
    public void render(RenderContext u) {
        int rx = DynamicValues.resolveNumber(x, xBinding, classes, u.handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, u.handler);
        int rw = DynamicValues.resolveNumber(w, wBinding, classes, u.handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, u.handler);
        if (rw <= 0 || rh <= 0) return;

        // The bounds are half-open, so the right and bottom edges are excluded: with rx=10 and
        // rw=20, mouseX 10 through 29 counts as hover and 30 does not.
        boolean hover = u.mouseX >= rx && u.mouseX < rx + rw
            && u.mouseY >= ry && u.mouseY < ry + rh;
        if (!hover) return;

        // The buffer fill takes two corners plus the constant 0.040f and the emissive flag; the
        // other two fills take a width and a height.
        if (u.hasRenderBuffers()) {
            RenderHelper.fillRect(u.poseStack, u.bufferSource,
                rx, ry, rx + rw, ry + rh, 0.040f, hoverOverlayArgb, u.emissive);
            return;
        }

        // The smoother g renderer is used when the context provides one, and the plain surface is
        // the fallback.
        if (u.g != null) {
            SmoothRenderer.fillRect(u.g, rx, ry, rw, rh, hoverOverlayArgb);
        } else {
            u.surface.fillRect(rx, ry, rw, rh, hoverOverlayArgb);
        }
    }
}
