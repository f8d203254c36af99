package com.ixleria.api.world;

import com.google.gson.JsonObject;
import com.ixleria.MantaAuth;
import com.ixleria.api.ir.IrNode;
import com.ixleria.api.screen.JsonLayoutHandler;
import com.ixleria.internal.AnimatedNode;
import com.ixleria.internal.CapturingBufferSource;
import com.ixleria.internal.FrameScope;
import com.ixleria.internal.IrRenderer;
import com.ixleria.internal.JsonLayoutNode;
import com.ixleria.internal.LayoutCache;
import com.ixleria.internal.RenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Renders CSS-styled layout trees in 3D world space.
 */
public class CSSWorldRenderer {

    private final Font font;
    private boolean emissive = true;

    // IrNode → cached JsonLayoutNode graph. Weakly keyed so entries go away
    // once the IrNode is no longer referenced.
    private final WeakHashMap<IrNode, JsonLayoutNode> irRenderGraphCache = new WeakHashMap<>();

    public CSSWorldRenderer(Font font) {
        MantaAuth.requireAuthorizedCaller();
        this.font = font;
    }

    public void setEmissive(boolean emissive) { this.emissive = emissive; }
    public boolean isEmissive() { return emissive; }

    /**
     * Replay a previously captured draw at a new world anchor. The captured
     * vertex positions are transformed through the current {@code pose}.
     */
    public static void replayCapture(CapturedDraw cap, PoseStack pose, MultiBufferSource bufferSource) {
        if (cap == null || cap.isEmpty()) return;
        // Pull the matrix out once and read vertices directly from the packed arrays.
        Matrix4f m4 = pose.last().pose();
        float m00 = m4.m00(), m01 = m4.m01(), m02 = m4.m02();
        float m10 = m4.m10(), m11 = m4.m11(), m12 = m4.m12();
        float m20 = m4.m20(), m21 = m4.m21(), m22 = m4.m22();
        float m30 = m4.m30(), m31 = m4.m31(), m32 = m4.m32();
        for (Map.Entry<RenderType, CapturedDraw.Batch> e : cap.batches.entrySet()) {
            VertexConsumer vc = bufferSource.getBuffer(e.getKey());
            CapturedDraw.Batch b = e.getValue();
            int n = b.count;
            float[] f = b.floats;
            int[] ints = b.ints;
            for (int i = 0; i < n; i++) {
                int fb = i * 8, ib = i * 3;
                float lx = f[fb], ly = f[fb + 1], lz = f[fb + 2];
                float wx = m00 * lx + m10 * ly + m20 * lz + m30;
                float wy = m01 * lx + m11 * ly + m21 * lz + m31;
                float wz = m02 * lx + m12 * ly + m22 * lz + m32;
                int color = ints[ib];
                int uv1 = ints[ib + 1];
                int uv2 = ints[ib + 2];
                vc.addVertex(wx, wy, wz)
                        .setColor(color & 0xFF, (color >> 8) & 0xFF,
                                (color >> 16) & 0xFF, (color >> 24) & 0xFF)
                        .setUv(f[fb + 3], f[fb + 4])
                        .setUv1(uv1 & 0xFFFF, (uv1 >> 16) & 0xFFFF)
                        .setUv2(uv2 & 0xFFFF, (uv2 >> 16) & 0xFFFF)
                        .setNormal(f[fb + 5], f[fb + 6], f[fb + 7]);
            }
        }
    }

    /** Whether any layout animation is currently active. */
    public boolean isAnimationActive() {
        return AnimatedNode.isActiveRecently();
    }

    /**
     * v3 world renderer. Pulls the cached render graph from the shared
     * {@link LayoutCache}, then renders it with a fresh {@link RenderContext}.
     */
    public void renderV3(JsonObject json, JsonLayoutHandler handler,
                         PoseStack pose, MultiBufferSource bufferSource) {
        if (json == null) return;
        LayoutCache.CacheEntry entry = LayoutCache.getEntry(json);
        if (entry == null || entry.getRenderGraph() == null) return;

        RenderContext ctx = RenderContext.create(pose, bufferSource, font, handler, emissive);

        try (var scope = FrameScope.begin()) {
            entry.getRenderGraph().render(ctx);
        }
    }

    /** v3 entry taking an IrNode directly. The built render graph is cached per node. */
    public void renderV3FromIr(IrNode ir, JsonLayoutHandler handler,
                                PoseStack pose, MultiBufferSource bufferSource) {
        if (ir == null) return;
        JsonLayoutNode graph = irRenderGraphCache.get(ir);
        if (graph == null) {
            graph = IrRenderer.build(ir);
            if (graph == null || graph.root == null) return;
            irRenderGraphCache.put(ir, graph);
        }
        RenderContext ctx = RenderContext.create(pose, bufferSource, font, handler, emissive);
        try (var scope = FrameScope.begin()) {
            graph.render(ctx);
        }
    }

    /**
     * Capture variant of {@link #renderV3FromIr}: renders into a fresh
     * PoseStack and a {@link CapturingBufferSource} so the resulting draw
     * can be cached and replayed via {@link #replayCapture}. The
     * {@code cx} / {@code cy} arguments are ignored — captured layouts
     * always render at (0, 0) so the caller anchors them through the
     * replay pose instead.
     */
    public CapturedDraw captureRender(IrNode ir, JsonLayoutHandler handler,
                                      float cx, float cy) {
        if (ir == null) return new CapturedDraw();
        PoseStack scratch = new PoseStack();
        CapturingBufferSource cap = new CapturingBufferSource();
        renderV3FromIr(ir, handler, scratch, cap);
        return cap.endCapture();
    }

    @Override
    public String toString() { return "CSSWorldRenderer"; }
}
