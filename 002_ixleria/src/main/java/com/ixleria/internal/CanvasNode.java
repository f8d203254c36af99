/*
 * Works out the canvas rectangle from fixed coordinates or bindings, then passes a GuiGraphics and
 * that rectangle to the handler's drawCanvas callback. It draws nothing when there is no handler,
 * no canvas binding, no graphics, or an empty area.
 */
package com.ixleria.internal;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 커스텀 렌더 콜백 노드.
 * <p>{@link GraphicsAccess#getGraphics} 로 얻은 {@link GuiGraphics} 와 해석된 rect 를
 * handler 의 drawCanvas 에 넘겨 호스트가 노드별 paint 로직을 그리게 한다.
 * 합성 경로에서는 그리기 후 flush 한다.
 */
public final class CanvasNode implements AnimationNode {

    public final int x, y, w, h;
    public final String[] classes;
    public final Binding canvasBinding;
    public final Binding xBinding, yBinding, wBinding, hBinding;

    public CanvasNode(int x, int y, int w, int h, String[] classes, Binding canvasBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // A null classes array becomes an empty one, so handler lookups always get an array.
        this.classes = classes == null ? new String[0] : classes;
        this.canvasBinding = canvasBinding;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
    }

    @Override
    public void render(RenderContext2 ctx) {
        if (ctx.handler == null || canvasBinding == null) return;
        // If a binding is null, the node's fixed value is kept. If the handler returns null for a
        // binding, DefaultValues supplies the value instead.
        int rx = DefaultValuesHelper.resolveNumber(x, xBinding, classes, ctx.handler);
        int ry = DefaultValuesHelper.resolveNumber(y, yBinding, classes, ctx.handler);
        int rw = DefaultValuesHelper.resolveNumber(w, wBinding, classes, ctx.handler);
        int rh = DefaultValuesHelper.resolveNumber(h, hBinding, classes, ctx.handler);
        // A width or height of zero or less skips drawing, so a bound width of 0 hides the canvas.
        if (rw <= 0 || rh <= 0) return;
        GuiGraphics graphics = GraphicsAccess.getGraphics(ctx);
        if (graphics == null) return;
        // Every Throwable from drawCanvas is caught, so the render keeps going and the compositing
        // flush below still runs.
        try {
            ctx.handler.drawCanvas(graphics, classes, canvasBinding.key(),
                    rx, ry, rw, rh, ctx.mouseX, ctx.mouseY);
        } catch (Throwable t) {
            // 캔버스 콜백 예외는 무시
        }
        if (ctx.isCompositing()) {
            GraphicsAccess.flush(graphics, ctx);
        }
    }
}
