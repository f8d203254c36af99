/*
 * Draws a handler-supplied texture inside a node rectangle, centered and scaled with its aspect
 * ratio kept, to fit inside (contain) or to fill (cover). Bounds, image and fit mode are resolved
 * from bindings on each render. With render buffers, cover mode crops the quad and its UVs;
 * otherwise it clips with a scissor.
 */
package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

public final class ImageNode implements RenderNode {
    /**
     * Any resolved fit value other than FIT_COVER behaves as contain.
     */
    public static final int FIT_CONTAIN = 0;
    public static final int FIT_COVER = 1;

    public final int x, y, w, h;
    public final String[] classes;
    public final Binding imageBinding;
    public final int fit;
    public final Binding fitBinding;
    public final Binding xBinding, yBinding, wBinding, hBinding;

    public ImageNode(int x, int y, int w, int h, String[] classes,
                     Binding imageBinding, int fit, Binding fitBinding,
                     Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.classes = classes != null ? classes : new String[0];
        this.imageBinding = imageBinding;
        this.fit = fit;
        this.fitBinding = fitBinding;
        this.xBinding = xBinding; this.yBinding = yBinding;
        this.wBinding = wBinding; this.hBinding = hBinding;
    }

    @Override
    public void render(RenderContext ctx) {
        if (ctx.handler == null || imageBinding == null) return;
        int px = DynamicValues.resolveNumber(x, xBinding, classes, ctx.handler);
        int py = DynamicValues.resolveNumber(y, yBinding, classes, ctx.handler);
        int cw = DynamicValues.resolveNumber(w, wBinding, classes, ctx.handler);
        int ch = DynamicValues.resolveNumber(h, hBinding, classes, ctx.handler);
        if (cw <= 0 || ch <= 0) return;
        JsonLayoutHandler.ImageRef ref = ctx.handler.getDynamicImage(classes, imageBinding.getKey());
        // Missing or zero-size images are skipped, which also keeps the scale divisions below away
        // from zero.
        if (ref == null || ref.width() <= 0 || ref.height() <= 0) return;
        int resolvedFit = DynamicValues.resolveNumber(fit, fitBinding, classes, ctx.handler);
        boolean cover = resolvedFit == FIT_COVER;
        // Example: box 100x50, image 200x200. Contain takes min(0.5, 0.25) = 0.25, giving 50x50
        // with drawX = px + 25. Cover takes max = 0.5, giving 100x100 with drawY = py - 25.
        float scale = cover
                ? Math.max((float) cw / (float) ref.width(), (float) ch / (float) ref.height())
                : Math.min((float) cw / (float) ref.width(), (float) ch / (float) ref.height());
        // Truncated to whole pixels and never smaller than 1.
        int drawW = Math.max(1, (int) (ref.width() * scale));
        int drawH = Math.max(1, (int) (ref.height() * scale));
        int drawX = px + (cw - drawW) / 2;
        int drawY = py + (ch - drawH) / 2;

        if (ctx.hasRenderBuffers()) {
            // Cover mode crops the quad and its UVs to the node bounds instead of clipping.
            float x0 = drawX, y0 = drawY, x1 = drawX + drawW, y1 = drawY + drawH;
            float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 1f;
            if (cover) {
                // Continuing the cover example: y0 = py - 25 gives v0 = 25/100 = 0.25, and y1 = py
                // + 75 is past py + 50, giving v1 = 0.75, so only the middle half of the texture
                // rows is drawn.
                if (x0 < px) { u0 = (px - x0) / (float) drawW; x0 = px; }
                if (y0 < py) { v0 = (py - y0) / (float) drawH; y0 = py; }
                if (x1 > px + cw) { u1 = 1f - ((x1 - (px + cw)) / (float) drawW); x1 = px + cw; }
                if (y1 > py + ch) { v1 = 1f - ((y1 - (py + ch)) / (float) drawH); y1 = py + ch; }
                // A crop that leaves no area draws nothing.
                if (x0 >= x1 || y0 >= y1) return;
            }
            ctx.surface.drawTexturedQuad(ref.location(), x0, y0, x1 - x0, y1 - y0, u0, v0, u1, v1, 0xFFFFFFFF);
            return;
        }

        if (cover) {
            // The oversized cover quad is clipped to the node bounds, and the scissor is disabled
            // straight after the one draw.
            ctx.surface.enableScissor(px, py, cw, ch);
            ctx.surface.drawTexturedQuad(ref.location(), drawX, drawY, drawW, drawH, 0f, 0f, 1f, 1f, 0xFFFFFFFF);
            ctx.surface.disableScissor();
        } else {
            ctx.surface.drawTexturedQuad(ref.location(), drawX, drawY, drawW, drawH, 0f, 0f, 1f, 1f, 0xFFFFFFFF);
        }
    }
}
