/*
 * Draws its children clipped to a rectangle whose position and size are resolved each frame from
 * the fixed x/y/w/h values, their optional bindings and the context handler. If the resolved width
 * or height is not positive, nothing is drawn. With render buffers, the clip rectangle and a copy
 * of the current pose matrix go to the children through a context from withClip. Otherwise a
 * surface scissor is enabled around the child loop.
 */
package com.ixleria.internal;

import java.util.List;

import org.joml.Matrix4f;

/**
 * 矩形クリッピングコンテナ。子を矩形範囲でクリップして描画する。
 *
 * <p>座標とサイズ (x/y/w/h) はそれぞれ {@link Binding} で動的に上書きできる。</p>
 */
public final class ClipBox implements RenderNode {

    public final int x, y, w, h;
    public final String[] classes;
    public final Binding xBinding;
    public final Binding yBinding;
    public final Binding wBinding;
    public final Binding hBinding;
    public final List<RenderNode> children;

    public ClipBox(int x, int y, int w, int h, String[] classes,
            Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
            List<RenderNode> children) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // A null classes array becomes an empty one, so each resolveNumber call always receives an
        // array.
        this.classes = classes == null ? new String[0] : classes;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list do not
        // change what is drawn; null means no children.
        this.children = children == null ? List.of() : List.copyOf(children);
    }

    @Override
    public void render(RenderContext u) {
        int rx = DynamicValues.resolveNumber(x, xBinding, classes, u.handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, u.handler);
        int rw = DynamicValues.resolveNumber(w, wBinding, classes, u.handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, u.handler);
        if (rw <= 0 || rh <= 0) {
            return;
        }

        if (u.hasRenderBuffers()) {
            // JOML's copy constructor snapshots the pose, so later pushes or translations on the
            // stack do not alter the matrix stored with the clip.
            Matrix4f current = new Matrix4f(u.poseStack.last().pose());
            RenderContext clipped = u.withClip(
                new float[] { rx, ry, rx + rw, ry + rh }, current);
            for (RenderNode child : children) {
                child.render(clipped);
            }
            return;
        }

        // The scissor path takes x, y, width and height rather than corner coordinates.
        u.surface.enableScissor(rx, ry, rw, rh);
        try {
            for (RenderNode child : children) {
                child.render(u);
            }
        } finally {
            // Disabling in finally keeps a throwing child from leaving the scissor active for
            // everything drawn afterwards.
            u.surface.disableScissor();
        }
    }
}
