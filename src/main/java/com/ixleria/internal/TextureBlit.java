package com.ixleria.internal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Draws textured quads at arbitrary pixel coordinates.
 *
 * <ul>
 *   <li>{@link #drawQuad} &mdash; textured quad covering {@code (x, y)}..{@code (x+w, y+h)},
 *       with the shader color reset to white so a previously set
 *       shader colour cannot tint the texture.</li>
 *   <li>{@link #drawGlyphBatch} &mdash; batched glyph quads from one page texture.
 *       A single buffer captures every glyph passed in, so the whole
 *       page costs one draw call.</li>
 * </ul>
 *
 * <p>{@link #drawQuad} uses the pose of the given {@code GuiGraphics};
 * {@link #drawGlyphBatch} uses the matrix passed by the caller.</p>
 *
 * <p>Any Throwable from the GL/RenderSystem layer is caught so a single
 * bad render does not propagate up the layout tree. {@link #drawQuad}
 * ignores it; {@link #drawGlyphBatch} logs the first failure.</p>
 */
public final class TextureBlit {

    private static final Logger LOGGER = LoggerFactory.getLogger("Manta-TextureBlit");

    /** Counts batched-draw failures; only the first one is logged so a
     *  permanently broken path doesn't spam the log. */
    private static final AtomicLong BATCHED_FAILURES
            = new AtomicLong();

    /** Draw a textured quad covering [{@code x}, {@code y}] .. [{@code x + w}, {@code y + h}]. */
    public static void drawQuad(GuiGraphics g, int textureId,
                                int x, int y, int w, int h) {
        try {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, textureId);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Reset the shader colour to opaque white so a tint left by a
            // previous draw does not modulate the textured pixels.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

            // Uses the current top of the pose stack, so the caller's translations and scales
            // apply to x and y.
            Matrix4f pose = g.pose().last().pose();

            Tesselator tess = Tesselator.getInstance();
            BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX);
            // QUADS mode needs exactly four vertices per quad in this order; UV (0,0) at top-left
            // maps the whole texture across the rectangle.
            bb.addVertex(pose, x,     y,     0).setUv(0, 0);
            bb.addVertex(pose, x,     y + h, 0).setUv(0, 1);
            bb.addVertex(pose, x + w, y + h, 0).setUv(1, 1);
            bb.addVertex(pose, x + w, y,     0).setUv(1, 0);
            BufferUploader.drawWithShader(bb.buildOrThrow());

            RenderSystem.disableBlend();
        } catch (Throwable ignored) {}
    }

    /**
     * Draws one quad per glyph from one page texture using the
     * {@code position_tex_color} shader so each glyph carries its own
     * vertex colour. Caller packs {@code 8 * count} floats into
     * {@code quads} and one ARGB colour per glyph into {@code colors}.
     *
     * <p>Quad layout per glyph (4 vertices, 8 floats):
     * {@code [x0, y0, w, h, u0, v0, u1, v1]} - top-left origin plus size
     * and UVs.</p>
     */
    public static void drawGlyphBatch(GuiGraphics g,
                                      ResourceLocation atlas,
                                      float[] quads,
                                      int[] colors,
                                      int count,
                                      Matrix4f pose) {
        // Clamp to whole glyphs actually present: a null array or non-positive count draws
        // nothing. E.g. quads.length 20 (2 full glyphs), colors.length 5, count 4 gives n = 2.
        int n = quads == null || colors == null ? 0 : Math.min(count, Math.min(quads.length / 8, colors.length));
        // Returning before the try leaves blend and shader state untouched, so the finally block
        // has nothing to restore.
        if (n <= 0) return;
        try {
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, atlas);
            RenderSystem.enableBlend();
            // RGB uses standard alpha blending; the alpha channel uses
            // ONE / ONE_MINUS_SRC_ALPHA.
            RenderSystem.blendFuncSeparate(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            // The shader colour multiplies each vertex colour, so white lets every glyph keep its
            // own ARGB unchanged.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            Tesselator tess = Tesselator.getInstance();
            BufferBuilder bb = tess.begin(VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.POSITION_TEX_COLOR);
            for (int i = 0; i < n; i++) {
                // Eight floats per glyph; glyph 2 reads quads[16..23].
                int o = i * 8;
                float x = quads[o],     y = quads[o + 1];
                float w = quads[o + 2], h = quads[o + 3];
                float u0 = quads[o + 4], v0 = quads[o + 5];
                float u1 = quads[o + 6], v1 = quads[o + 7];
                int color = colors[i];
                // Same vertex order as drawQuad: top-left, bottom-left, bottom-right, top-right,
                // with (u0, v0) at the top-left corner.
                bb.addVertex(pose, x,     y,     0).setUv(u0, v0).setColor(color);
                bb.addVertex(pose, x,     y + h, 0).setUv(u0, v1).setColor(color);
                bb.addVertex(pose, x + w, y + h, 0).setUv(u1, v1).setColor(color);
                bb.addVertex(pose, x + w, y,     0).setUv(u1, v0).setColor(color);
            }
            // n > 0 guarantees at least one quad, so the buffer is never empty here.
            BufferUploader.drawWithShader(bb.buildOrThrow());
        } catch (Throwable t) {
            // Log only the first failure so a per-frame failure does not
            // flood the log.
            if (BATCHED_FAILURES.incrementAndGet() == 1L) {
                LOGGER.error("First batched glyph upload failed for " + atlas, t);
            }
        } finally {
            // Runs on success and failure alike, so a throw mid-batch never leaves blending on or
            // a stale shader colour behind.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }
}
