package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * A {@link CanvasSink} that paints through a {@link GuiGraphics}.
 *
 * <p>With {@code offscreenHeight == 0} scissors go through the {@link GuiGraphics} scissor stack
 * and text rasterises at the live GUI scale. With {@code offscreenHeight > 0} scissors are set
 * directly with a y-axis flip against that height, and text rasterises at scale 1.
 *
 * <p>The captured {@link #alpha} multiplies every incoming color before forwarding.
 */
public final class ScreenCanvas implements CanvasSink {

    private final GuiGraphics graphics;
    private final float alpha;
    private final int offscreenHeight;

    /** Coalesces atlas quads into one buffer; flushed at every boundary that could cross a draw. */
    private ResourceLocation glyphAtlas;
    /**
     * Eight floats per quad; room for eight quads up front, grown on demand.
     */
    private float[] glyphQuads = new float[8 * 8];
    /**
     * One packed color per quad, parallel to glyphQuads.
     */
    private int[] glyphColors = new int[8];
    private int glyphCount;
    private Matrix4f glyphPose;
    /** Inside {@link #runBatched}: text draws keep accumulating instead of flushing each time. */
    private boolean batching;

    public ScreenCanvas(GuiGraphics graphics, float alpha) {
        this(graphics, alpha, 0);
    }

    public ScreenCanvas(GuiGraphics graphics, float alpha, int offscreenHeight) {
        this.graphics = graphics;
        this.alpha = alpha;
        this.offscreenHeight = offscreenHeight;
    }

    private int applyAlpha(int color) {
        return SmoothRenderer.withAlpha(color, alpha);
    }

    @Override
    public void fillRect(float x, float y, float width, float height, int color) {
        // Each corner is truncated to int on its own; with x = 1.5 and width = 2 the fill spans 1
        // to 3.
        graphics.fill((int) x, (int) y, (int) (x + width), (int) (y + height), applyAlpha(color));
    }

    @Override
    public void fillRoundedRect(float x, float y, float width, float height, float radius, int color) {
        SmoothRenderer.fillRoundedRect(graphics, x, y, width, height, radius, applyAlpha(color));
    }

    @Override
    public void strokeRoundedRect(float x, float y, float width, float height, float radius,
            float borderWidth, int argb) {
        SmoothRenderer.strokeRoundedRect(graphics, x, y, width, height, radius, borderWidth,
                applyAlpha(argb));
    }

    @Override
    public void fillTriangles(float[] vertices, int color) {
        SmoothRenderer.fillTriangles(graphics, vertices, applyAlpha(color));
    }

    @Override
    public void fillTriangles(float[] vertices, int vertexCount, int color) {
        SmoothRenderer.fillTriangles(graphics, vertices, vertexCount, applyAlpha(color));
    }

    @Override
    public void fillTrianglesShaded(float[] vertices, int[] argb) {
        // A null color array draws nothing. The caller's array is never modified; alpha goes into
        // a copy.
        if (argb == null) return;
        int[] applied = new int[argb.length];
        for (int i = 0; i < applied.length; i++) applied[i] = applyAlpha(argb[i]);
        SmoothRenderer.fillTrianglesShaded(graphics, vertices, applied);
    }

    @Override
    public void drawText(Font font, Component text, float x, float y, int color, boolean drawShadow) {
        TextRaster.ShapedText shaped = TextRaster.shape(text);
        // Falls back to the vanilla string draw when shaping yields nothing or the cached path
        // reports failure.
        if (shaped != null && drawCachedText(shaped, x, y, color, drawShadow)) return;
        graphics.drawString(font, text, (int) x, (int) y, applyAlpha(color), drawShadow);
    }

    /**
     * Paints the dropshadow (if requested) and the main fill through {@link TextRaster}. Returns
     * false if the shadow could not be drawn, or whether the main fill was drawn.
     */
    private boolean drawCachedText(TextRaster.ShapedText shaped, float x, float y, int color,
            boolean drawShadow) {
        Matrix4f pose = graphics.pose().last().pose();
        float guiScale = guiScale();
        // The shadow is drawn first and offset by one pixel, so the main fill lands on top of it.
        if (drawShadow && !TextRaster.draw(this, pose, guiScale, shaped, x + 1f, y + 1f,
                dimColor(color))) {
            return false;
        }
        boolean drawn = TextRaster.draw(this, pose, guiScale, shaped, x, y, color);
        // Outside a batch, each text draw is flushed on its own.
        if (!batching) flushBatch();
        return drawn;
    }

    /** The shadow tint: color / 4 per channel, alpha kept. */
    static int dimColor(int color) {
        // Masking with 0xFCFCFC clears each channel's low two bits, so the shift cannot carry bits
        // into the channel below. For example, 0xFFFFFFFF becomes 0xFF3F3F3F.
        return ((color & 0xFCFCFC) >> 2) | (color & 0xFF000000);
    }

    @Override
    public float measureText(Font font, Component text) {
        TextRaster.ShapedText shaped = TextRaster.shape(text);
        return shaped != null ? shaped.getWidthGui() : font.width(text);
    }

    /** The scale text rasterises at: the live GUI scale, or 1 in an offscreen framebuffer. */
    private float guiScale() {
        if (offscreenHeight > 0) return 1f;
        // The window's double GUI scale is narrowed to float.
        return (float) Minecraft.getInstance().getWindow().getGuiScale();
    }

    @Override
    public void drawText(Font font, FormattedCharSequence text, float x, float y,
            int color, boolean drawShadow) {
        TextRaster.ShapedText shaped = TextRaster.shape(text);
        if (shaped != null && drawCachedText(shaped, x, y, color, drawShadow)) return;
        graphics.drawString(font, text, (int) x, (int) y, applyAlpha(color), drawShadow);
    }

    @Override
    public void runBatched(Runnable body) {
      final long s0 = PROFILING ? System.nanoTime() : 0L;
      // Flushes whatever GuiGraphics has buffered, so it lands before anything the body draws.
      graphics.flush();
      if (PROFILING) { ENTRY_NANOS += System.nanoTime() - s0; ENTRY_CALLS++; }
      // Reset in the finally block, so a throwing body does not leave later text draws
      // accumulating.
      batching = true;
      try {
      graphics.drawManaged(() -> {
        body.run();
        // The glyph span goes out first; the GUI buffer and then every remaining buffer are closed
        // after it.
        flushBatch();
        final long s = PROFILING ? System.nanoTime() : 0L;
        graphics.bufferSource().endBatch(RenderType.gui());
        if (PROFILING) { GUI_END_NANOS += System.nanoTime() - s; GUI_END_CALLS++; }
        final long s2 = PROFILING ? System.nanoTime() : 0L;
        graphics.bufferSource().endBatch();
        if (PROFILING) { REST_END_NANOS += System.nanoTime() - s2; REST_END_CALLS++; }
      });
      } finally {
        batching = false;
      }
    }

    // Optional timing of the buffer boundaries inside runBatched.
    private static volatile boolean PROFILING = false;
    private static long ENTRY_NANOS, GUI_END_NANOS, REST_END_NANOS;
    private static int ENTRY_CALLS, GUI_END_CALLS, REST_END_CALLS;

    public static void setProfiling(boolean on) {
        PROFILING = on;
        // Turning profiling off clears the totals. Turning it on keeps what was already counted.
        if (!on) { ENTRY_NANOS = GUI_END_NANOS = REST_END_NANOS = 0L;
            ENTRY_CALLS = GUI_END_CALLS = REST_END_CALLS = 0; }
    }
    public static void resetProfiling() {
        ENTRY_NANOS = GUI_END_NANOS = REST_END_NANOS = 0L;
        ENTRY_CALLS = GUI_END_CALLS = REST_END_CALLS = 0;
    }
    /** [nanos, calls] of the entry pre-flush per runBatched. */
    public static long[] getEntryProfile() { return new long[] { ENTRY_NANOS, ENTRY_CALLS }; }
    /**
     * [nanos, calls] of the endBatch(RenderType.gui()) step per runBatched. Both values are
     * widened to long.
     */
    public static long[] getGuiEndProfile() { return new long[] { GUI_END_NANOS, GUI_END_CALLS }; }
    /** [nanos, calls] of the trailing full endBatch() per runBatched. */
    public static long[] getRestEndProfile() { return new long[] { REST_END_NANOS, REST_END_CALLS }; }

    /**
     * UVs are scaled onto a virtual 65536-wide texture so that fractional UVs survive the integer
     * blit. For example, u0 = 0.25 and u1 = 0.5 give u = 16384 and width = 16384.
     */
    private static final int UV_DENOM = 0x10000;

    /**
     * Buffers quads of one atlas and pose into a single span, flushed in quad order when the
     * atlas or pose changes. The pose is captured when a span opens.
     */
    @Override
    public void drawTexturedQuads(ResourceLocation location, float[] quads, int quadCount, int argb) {
        // Only whole quads present in the array are taken. A null array or a non-positive count
        // draws nothing.
        int actual = quads == null ? 0 : Math.min(quadCount, quads.length / 8);
        if (actual <= 0) return;
        Matrix4f pose = graphics.pose().last().pose();
        // Atlas or pose boundaries only matter while a span is open.
        if (this.glyphAtlas != null && (!this.glyphAtlas.equals(location)
                || !pose.equals(this.glyphPose))) flushBatch();
        // The pose is stored as a copy, so later pose-stack changes cannot alter an open span.
        if (this.glyphAtlas == null) {
            this.glyphAtlas = location;
            this.glyphPose = new Matrix4f(pose);
        }
        // Capacity doubles, or jumps straight to the needed size when that is larger.
        int values = (glyphCount + actual) * 8;
        if (values > glyphQuads.length) {
            glyphQuads = Arrays.copyOf(glyphQuads, Math.max(values, glyphQuads.length * 2));
        }
        int colors = glyphCount + actual;
        if (colors > glyphColors.length) {
            glyphColors = Arrays.copyOf(glyphColors, Math.max(colors, glyphColors.length * 2));
        }
        System.arraycopy(quads, 0, glyphQuads, glyphCount * 8, actual * 8);
        // Every quad from this call shares one color, with alpha already applied.
        Arrays.fill(glyphColors, glyphCount, colors, applyAlpha(argb));
        glyphCount = colors;
    }

    @Override
    public void flushBatch() {
        // With nothing buffered this does nothing, not even a GuiGraphics flush.
        if (glyphCount <= 0) return;
        ResourceLocation location = glyphAtlas;
        int count = glyphCount;
        // Clearing the atlas makes the next drawTexturedQuads open a fresh span. The arrays are
        // reused, and entries past count are ignored.
        glyphAtlas = null;
        glyphCount = 0;
        // Earlier GuiGraphics geometry must land before the glyphs, so the glyphs draw over it.
        graphics.flush();
        TextureBlit.drawGlyphBatch(graphics, location, glyphQuads, glyphColors, count, glyphPose);
        if (TextRaster.isRasterLocation(location)) TextRaster.noteFlushed(count);
    }

    /**
     * Flush order must follow draw order: anything still buffered has to land before the
     * following state change.
     */
    private void flushPending() {
        // flushBatch already flushes GuiGraphics itself, so only one of the two calls is needed.
        if (glyphCount > 0) flushBatch(); else graphics.flush();
    }

    @Override
    public void drawTexturedQuad(ResourceLocation location, float x, float y, float width, float height,
            float u0, float v0, float u1, float v1, int color) {
        int dx = (int) x;
        int dy = (int) y;
        int dw = (int) width;
        int dh = (int) height;
        // Sizes are truncated; a width below one pixel, such as 0.9, draws nothing.
        if (dw <= 0 || dh <= 0) return;

        int argb = applyAlpha(color);
        int aR = (argb >>> 16) & 0xFF;
        int aG = (argb >>> 8) & 0xFF;
        int aB = argb & 0xFF;
        int aA = (argb >>> 24) & 0xFF;

        boolean simpleUv = u0 == 0f && v0 == 0f && u1 == 1f && v1 == 1f;
        boolean opaqueTint = aR == 0xFF && aG == 0xFF && aB == 0xFF && aA == 0xFF;

        // Buffered draws must land under the previous blend state before it changes.
        flushPending();
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        // An opaque white tint needs no setColor, so the color state stays untouched.
        if (opaqueTint) {
            if (simpleUv) {
                graphics.blit(location, dx, dy, 0f, 0f, dw, dh, dw, dh);
            } else {
                drawSubRegion(location, dx, dy, dw, dh, u0, v0, u1, v1);
            }
            return;
        }

        graphics.setColor(aR / 255f, aG / 255f, aB / 255f, aA / 255f);
        if (simpleUv) {
            graphics.blit(location, dx, dy, 0f, 0f, dw, dh, dw, dh);
        } else {
            drawSubRegion(location, dx, dy, dw, dh, u0, v0, u1, v1);
        }
        // Restore white so that later draws are not tinted.
        graphics.setColor(1f, 1f, 1f, 1f);
    }

    private void drawSubRegion(ResourceLocation location, int x, int y, int w, int h,
            float u0, float v0, float u1, float v1) {
        float outU = u0 * UV_DENOM;
        float outV = v0 * UV_DENOM;
        int outW = Math.round((u1 - u0) * UV_DENOM);
        int outH = Math.round((v1 - v0) * UV_DENOM);
        // 10-arg blit: (location, x, y, w, h, u, v, uw, uh, texW, texH).
        graphics.blit(location, x, y, w, h, outU, outV, outW, outH, UV_DENOM, UV_DENOM);
    }

    @Override
    public void enableScissor(float x, float y, float width, float height) {
        // Flush before the bounds change so buffered geometry is clipped by the scissor it was
        // drawn under.
        flushPending();
        // Corners are transformed by the pose's scale and translation only.
        Matrix4f pose = graphics.pose().last().pose();
        float s00 = pose.m00(), s11 = pose.m11();
        // With scale 2 and translation 10, x = 5 and width = 10 map to 20 and 40.
        int sx0 = Math.round(x * s00 + pose.m30());
        int sy0 = Math.round(y * s11 + pose.m31());
        int sx1 = Math.round((x + width) * s00 + pose.m30());
        int sy1 = Math.round((y + height) * s11 + pose.m31());
        if (offscreenHeight > 0) {
            // GL scissor y counts from the bottom, so it is flipped against the framebuffer
            // height. For example, with height 100 and sy0 = 10, sy1 = 30, the result is y = 70
            // and h = 20. Negative sizes clamp to 0.
            RenderSystem.enableScissor(sx0, offscreenHeight - sy1, Math.max(0, sx1 - sx0),
                    Math.max(0, sy1 - sy0));
        } else {
            // This call takes two corners rather than a width and height.
            graphics.enableScissor(sx0, sy0, sx1, sy1);
        }
    }

    @Override
    public void disableScissor() {
        // Buffered geometry must still be clipped by the scissor it was drawn under.
        flushPending();
        if (offscreenHeight > 0) RenderSystem.disableScissor();
        else graphics.disableScissor();
    }

}
