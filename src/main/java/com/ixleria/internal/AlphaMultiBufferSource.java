/*
 * Wraps a MultiBufferSource so that everything drawn through it comes out faded. getBuffer swaps
 * the solid and cutout render types for translucent, so alpha can take effect. It then wraps the
 * delegate's consumer in an AlphaConsumer, which scales each vertex color's alpha by one fixed
 * factor and forwards the other vertex calls unchanged.
 */
package com.ixleria.internal;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * 頂点カラーのアルファを下げた MultiBufferSource ラッパ。
 *
 * Solid/Cutout 系の RenderType は translucent に差し替え、アルファが効くようにする。
 * アルファは 0〜1 に丸められる。
 */
public final class AlphaMultiBufferSource implements MultiBufferSource {
    private final MultiBufferSource delegate;
    private final float alpha;

    public AlphaMultiBufferSource(MultiBufferSource delegate, float alpha) {
        this.delegate = delegate;
        // Clamped once here, so 1.5 becomes 1 and -0.2 becomes 0, and scaled alpha never leaves
        // the range 0..a.
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        RenderType safe = toTranslucent(type);
        return new AlphaConsumer(delegate.getBuffer(safe), alpha);
    }

    private static RenderType toTranslucent(RenderType type) {
        // Compared by identity, so only these three shared instances are swapped, and any other
        // type passes through with its own blending.
        if (type == RenderType.solid() || type == RenderType.cutout() || type == RenderType.cutoutMipped()) {
            return RenderType.translucent();
        }
        return type;
    }

    static final class AlphaConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float alpha;

        AlphaConsumer(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            delegate.addVertex(x, y, z);
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            // The cast truncates: a = 255 with alpha 0.5 gives 127. Each method returns this
            // rather than the delegate's result, so chained calls stay on the wrapper.
            delegate.setColor(r, g, b, (int) (a * alpha));
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    }
}
