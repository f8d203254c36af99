/*
 * Renders layout trees into world-space vertex buffers, either from a JSON layout whose tree comes
 * from the layout cache, or from an IR document whose tree is built once and kept in a weak-key
 * map. Both paths build a fresh RenderContext from the pose stack, buffer source, font, handler
 * and emissive flag, then render the tree inside a frame-clock scope. captureRender runs the IR
 * path into a capturing buffer source under a new pose stack. replayCapture later re-emits those
 * stored vertices under a caller's pose, so one render can be drawn many times.
 */
package ralraren.mcss3.world;

import ralraren.mcss3.anim.FrameClockScope;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.screen.JsonLayoutHandler;

import com.google.gson.JsonObject;
import com.ixleria.MantaAuth;
import com.ixleria.internal.AnimatedLayoutNode;
import com.ixleria.internal.CapturingBufferSource;
import com.ixleria.internal.LayoutCache;
import com.ixleria.internal.RenderContext;
import com.ixleria.internal.BoundsTree;
import com.ixleria.internal.RenderTreeBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public class CSSWorldRenderer {

    private final Font font;
    /**
     * Read only when a RenderContext is built, so changing it does not alter vertices already held
     * in a CapturedDraw.
     */
    private boolean emissive = true;

    /** IR-path render-graph cache: one {@link BoundsTree} per IR document, held by weak keys. */
    private final WeakHashMap<IrNode, BoundsTree> irRenderGraphCache = new WeakHashMap<>();

    public CSSWorldRenderer(Font font) {
        MantaAuth.requireAuthorizedCaller();
        this.font = font;
    }

    public void setEmissive(boolean emissive) {
        this.emissive = emissive;
    }

    public boolean isEmissive() {
        return emissive;
    }

    /**
     * Replay a captured draw through {@code source.getBuffer(type)} with {@code stack}'s
     * pose transform applied.
     */
    public static void replayCapture(CapturedDraw captured, PoseStack stack, MultiBufferSource source) {
        // A null or empty capture returns before any buffer is requested from source.
        if (captured == null || captured.isEmpty()) return;
        // The twelve affine entries are read once and applied to every vertex as the column-major
        // matrix times (x, y, z, 1); the bottom row is not read, and normals are passed through
        // untransformed.
        Matrix4f m = stack.last().pose();
        float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
        float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
        float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
        float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();

        for (Map.Entry<RenderType, CapturedDraw.Batch> e : captured.batches.entrySet()) {
            RenderType type = e.getKey();
            CapturedDraw.Batch b = e.getValue();
            // One buffer is requested per render type, in the batch map's insertion order.
            VertexConsumer vc = source.getBuffer(type);
            int n = b.count;
            float[] fs = b.floats;
            int[] ints = b.ints;
            for (int i = 0; i < n; i++) {
                // The strides match the Batch layout of 8 floats and 3 ints per vertex, so vertex
                // 2 reads floats 16..23 and ints 6..8.
                int fb = i * 8;
                int ib = i * 3;
                float x = fs[fb];
                float y = fs[fb + 1];
                float z = fs[fb + 2];
                float tx = m00 * x + m10 * y + m20 * z + m30;
                float ty = m01 * x + m11 * y + m21 * z + m31;
                float tz = m02 * x + m12 * y + m22 * z + m32;
                int color = ints[ib];
                int uv1   = ints[ib + 1];
                int uv2   = ints[ib + 2];
                // Color is unpacked low byte first, so 0x80FF0000 gives r=0, g=0, b=255, a=128;
                // uv1 and uv2 pass their low 16 bits first and their high 16 bits second.
                vc.addVertex(tx, ty, tz)
                  .setColor(color & 0xFF, (color >> 8) & 0xFF,
                            (color >> 16) & 0xFF, (color >> 24) & 0xFF)
                  .setUv(fs[fb + 3], fs[fb + 4])
                  .setUv1(uv1 & 0xFFFF, (uv1 >> 16) & 0xFFFF)
                  .setUv2(uv2 & 0xFFFF, (uv2 >> 16) & 0xFFFF)
                  .setNormal(fs[fb + 5], fs[fb + 6], fs[fb + 7]);
            }
        }
    }

    public boolean isAnimationActive() {
        // This is a static query on AnimatedLayoutNode, so the answer is shared and not specific
        // to this renderer.
        return AnimatedLayoutNode.isRecentlyActive();
    }

    public void renderV3(JsonObject json, JsonLayoutHandler handler,
                         PoseStack poseStack, MultiBufferSource bufferSource) {
        if (json == null) return;
        BoundsTree tree = LayoutCache.getRenderGraph(json);
        // A missing cache entry or a rootless tree draws nothing, without any error.
        if (tree == null || tree.root == null) return;
        RenderContext ctx = RenderContext.forPose(poseStack, bufferSource, font, handler, emissive);
        // Try-with-resources closes the frame scope even when tree.render throws.
        try (FrameClockScope frame = FrameClockScope.open()) {
            tree.render(ctx);
        }
    }

    /** IR-native render — builds and caches the {@link BoundsTree} on first
     *  call per {@code document}; later calls reuse the cached tree.
     *  {@code handler}'s runtime context is passed in at render time via
     *  {@link RenderContext}. */
    public void renderV3FromIr(IrNode document, JsonLayoutHandler handler,
                                PoseStack poseStack, MultiBufferSource bufferSource) {
        if (document == null) return;
        BoundsTree tree = this.irRenderGraphCache.get(document);
        // A null or rootless build is not cached, so the next call tries the build again.
        if (tree == null) {
            tree = RenderTreeBuilder.build(document);
            if (tree == null || tree.root == null) return;
            this.irRenderGraphCache.put(document, tree);
        }
        // The context is rebuilt on every call, so a cached tree always sees the current pose,
        // buffers, handler and emissive flag.
        RenderContext ctx = RenderContext.forPose(poseStack, bufferSource, font, handler, emissive);
        try (FrameClockScope frame = FrameClockScope.open()) {
            tree.render(ctx);
        }
    }

    /**
     * Run {@link #renderV3FromIr} into a {@link CapturingBufferSource} and hand back
     * the accumulated {@link CapturedDraw} for later replay via
     * {@link #replayCapture}. Rendering uses an identity pose, so the captured
     * vertices stay in local coordinates; the transform is applied at replay time.
     */
    public CapturedDraw captureRender(IrNode document, JsonLayoutHandler handler,
                                       float renderWidth, float renderHeight) {
        // An empty CapturedDraw rather than null lets replayCapture's isEmpty check absorb this
        // case.
        if (document == null) return new CapturedDraw();
        // A new PoseStack starts at identity, so the captured positions stay in document-local
        // space.
        PoseStack capturePose = new PoseStack();
        CapturingBufferSource sink = new CapturingBufferSource();
        renderV3FromIr(document, handler, capturePose, sink);
        return sink.endCapture();
    }

    @Override
    public String toString() {
        return "CSSWorldRenderer";
    }
}
