package com.ixleria.internal;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * A {@link CanvasSink} that emits <em>clipped</em> quads into a world-space
 * {@link MultiBufferSource}.
 *
 * <p>There is no GUI scissor here, so every primitive is clip-rejected on the
 * CPU against the world-space clip box ({@link RenderHelper#clipRect}) before
 * it is emitted. Scissor requests cannot be applied and are only counted.
 */
public final class ClippedGuiRenderer implements CanvasSink {

    /**
     * The clip box and matrix are stored by reference, so later changes the caller makes to them
     * show up in later clip tests. clipScratch and relScratch are shared by every call, so one
     * instance must not be drawn from two threads at once.
     */
    private final PoseStack poseStack;
    private final MultiBufferSource bufferSource;
    private final boolean emissive;
    /** Global content opacity, applied to every color's alpha. */
    private final float alpha;
    private final float[] worldClipBox;
    private final Matrix4f scissorEntryMat;
    // Reused across primitive calls: RenderHelper.clipRect writes the clipped
    // rect into clipScratch and uses relScratch as its working matrix.
    private final float[] clipScratch = new float[4];
    private final Matrix4f relScratch = new Matrix4f();

    // Scissor requests this sink cannot honour; counted instead of silently dropped.
    private static final AtomicLong CLIP_UNSUPPORTED = new AtomicLong();

    /**
     * Builds a sink for one repaint of a world-space surface.
     *
     * @param poseStack      the world pose stack
     * @param bufferSource   buffer source for filled quads
     * @param worldClipBox   the world-space clip box
     * @param scissorEntryMat the matrix the clip box is tested with
     */
    public ClippedGuiRenderer(PoseStack poseStack, MultiBufferSource bufferSource, boolean emissive,
                              float alpha, float[] worldClipBox, Matrix4f scissorEntryMat) {
        this.poseStack = poseStack;
        this.bufferSource = bufferSource;
        this.emissive = emissive;
        this.alpha = alpha;
        this.worldClipBox = worldClipBox;
        this.scissorEntryMat = scissorEntryMat;
    }

    /** Applies the sink's global alpha to an ARGB color. */
    private int applyAlpha(int color) {
        return RenderHelper.scaleAlpha(color, alpha);
    }

    /**
     * These unpack the 8-bit channels of a packed ARGB int, and the mask keeps each in 0..255. For
     * example, 0x80FF2000 gives alpha 128, red 255, green 32 and blue 0.
     */
    private static int channelRed(int argb) { return (argb >>> 16) & 0xFF; }
    private static int channelGreen(int argb) { return (argb >>> 8) & 0xFF; }
    private static int channelBlue(int argb) { return argb & 0xFF; }
    private static int channelAlpha(int argb) { return (argb >>> 24) & 0xFF; }

    @Override
    public void fillRect(float x, float y, float w, float h, int color) {
        // Nothing is drawn when clipRect rejects the quad against the clip box.
        int c = applyAlpha(color);
        // On success clipScratch holds the clipped rect that the emit call below reads. The clip
        // call must come right before the emit, or another primitive would overwrite it first.
        if (!RenderHelper.clipRect(clipScratch, relScratch, worldClipBox, scissorEntryMat,
                poseStack, x, y, x + w, y + h)) {
            return;
        }
        RenderHelper.fillQuadClipped(poseStack, bufferSource, x, y, x + w, y + h, 0f,
                channelRed(c), channelGreen(c), channelBlue(c), channelAlpha(c), clipScratch, emissive);
    }

    @Override
    public void fillRoundedRect(float x, float y, float w, float h, float radius, int color) {
        int c = applyAlpha(color);
        // Same clip-then-emit order as fillRect, tested on the rect's bounds. All four corners get
        // the same radius.
        if (!RenderHelper.clipRect(clipScratch, relScratch, worldClipBox, scissorEntryMat,
                poseStack, x, y, x + w, y + h)) {
            return;
        }
        RenderHelper.fillRoundedRect(poseStack, bufferSource, x, y, x + w, y + h, 0f,
                radius, radius, radius, radius,
                channelRed(c), channelGreen(c), channelBlue(c), channelAlpha(c), clipScratch, emissive);
    }

    /**
     * Draws a rounded-rect <em>outline</em> at uniform {@code strokeWidth}.
     * Clip-rejected against the box before drawing, matching {@code fillRect}.
     */
    @Override
    public void strokeRoundedRect(float x, float y, float w, float h, float radius,
                                  float strokeWidth, int color) {
        int c = applyAlpha(color);
        // The whole outline is rejected only when its outer rect falls outside the clip box.
        if (!RenderHelper.clipRect(clipScratch, relScratch, worldClipBox, scissorEntryMat,
                poseStack, x, y, x + w, y + h)) {
            return;
        }
        RenderHelper.fillRoundedBorder(poseStack, bufferSource, x, y, x + w, y + h, strokeWidth, 0f,
                radius, radius, radius, radius,
                channelRed(c), channelGreen(c), channelBlue(c), channelAlpha(c), clipScratch, emissive);
    }

    @Override
    public void fillTriangles(float[] points, int color) {
        // Points are flat x,y pairs. Fewer than six floats cannot make one triangle, so nothing is
        // drawn.
        if (points == null || points.length < 6) {
            return;
        }
        int c = applyAlpha(color);
        // With a clip box, the triangles are rejected by their bounds and
        // otherwise cut to the clipped rect before they are emitted.
        float[] pts = points;
        // Without both a clip box and its matrix, the triangles are emitted uncut.
        if (worldClipBox != null && scissorEntryMat != null) {
            // This is the bounding box of all points. A point cannot be below min and above max at
            // once, so else-if is enough.
            float minX = points[0], maxX = points[0], minY = points[1], maxY = points[1];
            for (int i = 2; i < points.length; i += 2) {
                float px = points[i], py = points[i + 1];
                if (px < minX) { minX = px; } else if (px > maxX) { maxX = px; }
                if (py < minY) { minY = py; } else if (py > maxY) { maxY = py; }
            }
            if (!RenderHelper.clipRect(clipScratch, relScratch, worldClipBox, scissorEntryMat,
                    poseStack, minX, minY, maxX, maxY)) {
                return;
            }
            pts = PolygonClipper.clipTrianglesToRect(
                    points, clipScratch[0], clipScratch[1], clipScratch[2], clipScratch[3]);
            // Clipping can cut every triangle away, and then nothing is emitted.
            if (pts.length < 6) {
                return;
            }
        }
        RenderHelper.fillQuadStrip(poseStack, bufferSource, pts,
                channelRed(c), channelGreen(c), channelBlue(c), channelAlpha(c), emissive);
    }

    /**
     * Emits per-vertex-coloured triangles, one color per vertex. With a clip
     * box, the batch is fitted to it as a unit: if clipping leaves the geometry
     * unchanged, the shaded path is kept; otherwise the clipped geometry is
     * solid-filled with the first vertex's colour and the fallback is counted.
     */
    @Override
    public void fillTrianglesShaded(float[] points, int[] argb) {
        if (points == null || points.length < 6 || argb == null) {
            return;
        }
        if (worldClipBox != null && scissorEntryMat != null) {
            float minX = points[0], maxX = points[0], minY = points[1], maxY = points[1];
            for (int i = 2; i < points.length; i += 2) {
                float px = points[i], py = points[i + 1];
                if (px < minX) { minX = px; } else if (px > maxX) { maxX = px; }
                if (py < minY) { minY = py; } else if (py > maxY) { maxY = py; }
            }
            if (!RenderHelper.clipRect(clipScratch, relScratch, worldClipBox, scissorEntryMat,
                    poseStack, minX, minY, maxX, maxY)) {
                return;
            }
            float[] clipped = PolygonClipper.clipTrianglesToRect(
                    points, clipScratch[0], clipScratch[1], clipScratch[2], clipScratch[3]);
            if (clipped.length < 6) {
                return;
            }
            // The clipper returns the same array when no triangle needed cutting. Only then do the
            // per-vertex colours still line up with the vertices.
            if (clipped == points) {
                // Per-surface alpha scales each vertex colour too.
                int[] a = new int[argb.length];
                // Colours are scaled into a fresh array, so the caller's argb array is left
                // untouched.
                for (int i = 0; i < a.length; i++) {
                    a[i] = applyAlpha(argb[i]);
                }
                RenderHelper.fillIndexedQuads(poseStack, bufferSource, clipped, a, emissive);
                return;
            }
            SHADED_UNSUPPORTED.incrementAndGet();
            // The cut geometry no longer matches argb vertex for vertex, so one colour, the first
            // vertex's, fills all of it.
            int c = applyAlpha(argb[0]);
            RenderHelper.fillQuadStrip(poseStack, bufferSource, clipped,
                    channelRed(c), channelGreen(c), channelBlue(c), channelAlpha(c), emissive);
            return;
        }
        // Per-surface alpha scales each vertex colour too.
        int[] a = new int[argb.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = applyAlpha(argb[i]);
        }
        RenderHelper.fillIndexedQuads(poseStack, bufferSource, points, a, emissive);
    }

    /**
     * Draws text. The {@code shadow} flag is not forwarded.
     */
    @Override
    public void drawText(Font font, Component text, float x, float y, int argb, boolean shadow) {
        RenderHelper.drawText(poseStack, bufferSource, font, text, x, y, applyAlpha(argb));
    }

    @Override
    public void drawTexturedQuad(ResourceLocation texture, float x, float y, float w, float h,
                            float u0, float v0, float u1, float v1, int tint) {
        int c = applyAlpha(tint);
        // The tint's alpha is scaled by the sink's alpha before the same clip-then-emit order as
        // fillRect.
        if (!RenderHelper.clipRect(clipScratch, relScratch, worldClipBox, scissorEntryMat,
                poseStack, x, y, x + w, y + h)) {
            return;
        }
        RenderHelper.fillTexturedQuadClipped(poseStack, bufferSource, texture, x, y, x + w, y + h,
                0.015f, u0, v0, u1, v1,
                channelRed(c), channelGreen(c), channelBlue(c), channelAlpha(c), clipScratch, emissive);
    }

    @Override
    public void enableScissor(float minX, float minY, float maxX, float maxY) {
        // No-op: the world-space clip box already cuts the draw geometry, and a
        // surface draws under no GUI scissor. Counted, never silent.
        CLIP_UNSUPPORTED.incrementAndGet();
    }

    @Override
    public void disableScissor() {
        // Nothing to undo: enableScissor only counts.
    }
}
