/*
 * Draws a handler-drawn canvas inside a rectangle whose position and size come either from the
 * static fields or from their bindings. Each render resolves the four numbers, borrows a
 * GuiGraphics from WorldGuiCache and passes the rectangle and the mouse position to the handler's
 * drawCanvas. Nothing is drawn without a handler, without a canvas binding, or when the resolved
 * width or height is zero or negative.
 */
package com.ixleria.internal;

import net.minecraft.client.gui.GuiGraphics;

public final class CanvasNode implements RenderNode {
    public final int x, y, w, h;
    public final String[] classes;
    public final Binding canvasBinding;
    public final Binding xBinding, yBinding, wBinding, hBinding;

    public CanvasNode(int x, int y, int w, int h, String[] classes, Binding canvasBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.classes = classes != null ? classes : new String[0];
        this.canvasBinding = canvasBinding;
        this.xBinding = xBinding; this.yBinding = yBinding;
        this.wBinding = wBinding; this.hBinding = hBinding;
    }

    @Override
    public void render(RenderContext ctx) {
        if (ctx.handler == null || canvasBinding == null) return;
        int px = DynamicValues.resolveNumber(x, xBinding, classes, ctx.handler);
        int py = DynamicValues.resolveNumber(y, yBinding, classes, ctx.handler);
        int cw = DynamicValues.resolveNumber(w, wBinding, classes, ctx.handler);
        int ch = DynamicValues.resolveNumber(h, hBinding, classes, ctx.handler);
        if (cw <= 0 || ch <= 0) return;
        GuiGraphics gg = WorldGuiCache.acquireGui(ctx);
        if (gg == null) return;
        // Any throwable from the handler's drawing is swallowed, so a failing canvas does not end
        // the caller's render pass.
        try {
            ctx.handler.drawCanvas(gg, classes, canvasBinding.getKey(), px, py, cw, ch, ctx.mouseX, ctx.mouseY);
        } catch (Throwable ignored) {}
        // The borrowed GuiGraphics is handed back here only when the context has render buffers.
        if (ctx.hasRenderBuffers()) WorldGuiCache.releaseGui(gg, ctx);
    }
}
