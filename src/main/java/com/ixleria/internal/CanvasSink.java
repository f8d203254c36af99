package com.ixleria.internal;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * A 2D draw sink.
 *
 * <p>Every rect, triangle fill, text draw, textured-quad draw, and scissor goes through this
 * interface, so callers draw the same way whichever target an implementation such as
 * {@link ScreenCanvas} paints into.
 */
public interface CanvasSink {

    /**
     * This is one process-wide counter shared by every sink. It is atomic so that concurrent
     * rejections are all counted.
     */
    AtomicLong SHADED_UNSUPPORTED = new AtomicLong();

    void fillRect(float x, float y, float width, float height, int color);
    void fillRoundedRect(float x, float y, float width, float height, float radius, int color);
    void strokeRoundedRect(float x, float y, float width, float height, float radius,
            float borderWidth, int argb);

    /** Fills a packed triangle-list as one batch. {@code vertices.length / 2} must be a multiple of 3. */
    void fillTriangles(float[] vertices, int color);

    /** Fills the first {@code vertexCount} floats of {@code vertices} as one batch. */
    default void fillTriangles(float[] vertices, int vertexCount, int color) {
        // vertexCount counts floats, and one triangle takes six of them (three x,y pairs). The
        // count is clamped to the array and then cut to whole triangles, so vertexCount 14 on a
        // 20-float array draws 12 floats, which is two triangles.
        if (vertices == null || vertexCount < 6) return;
        int usable = Math.min(vertexCount, vertices.length);
        usable -= usable % 6;
        if (usable < 6) return;
        if (usable == vertices.length) {
            fillTriangles(vertices, color);
            return;
        }
        // The single-argument overload draws the whole array, so a shorter prefix has to be copied
        // into an exact-size array first.
        float[] exact = new float[usable];
        System.arraycopy(vertices, 0, exact, 0, usable);
        fillTriangles(exact, color);
    }

    /**
     * Fills a packed triangle-list with per-vertex colors.
     * {@code argb.length == vertices.length / 2}.
     *
     * <p>Unsupported targets draw nothing and only count the rejected request.
     */
    default void fillTrianglesShaded(float[] vertices, int[] argb) {
        SHADED_UNSUPPORTED.incrementAndGet();
    }

    /** Process-wide count of gradient triangle requests rejected by unsupported sinks. */
    static long getShadedUnsupportedCount() {
        return SHADED_UNSUPPORTED.get();
    }

    void drawText(Font font, Component text, float x, float y, int color, boolean drawShadow);
    default float measureText(Font font, Component text) {
        return font.width(text);
    }
    default void drawText(Font font, FormattedCharSequence text, float x, float y,
            int color, boolean drawShadow) {
        // Only code points are kept. The style of each character is dropped, so the text is drawn
        // as a plain literal.
        StringBuilder copy = new StringBuilder();
        text.accept((idx, style, cp) -> {
            copy.appendCodePoint(cp);
            return true;
        });
        drawText(font, Component.literal(copy.toString()), x, y, color, drawShadow);
    }

    /**
     * Draws a packed consecutive group of quads for one atlas and one RGBA tint, in quad order.
     * By default each quad goes through {@link #drawTexturedQuad}. The quad stride is eight
     * floats in order: x0,y0,u0,v0,x1,y1,u1,v1.
     */
    default void drawTexturedQuads(ResourceLocation location, float[] quads, int quadCount, int argb) {
        // Only whole 8-float groups count, so a 20-float array with quadCount 5 draws 2 quads. A
        // null array draws nothing.
        int actual = quads == null ? 0 : Math.min(quadCount, quads.length / 8);
        for (int i = 0, offset = 0; i < actual; i++, offset += 8) {
            drawTexturedQuad(location, quads[offset], quads[offset + 1],
                    quads[offset + 2], quads[offset + 3],
                    quads[offset + 4], quads[offset + 5],
                    quads[offset + 6], quads[offset + 7], argb);
        }
    }

    /** Draws any quads this sink still holds; nothing by default. */
    default void flushBatch() {}

    default void flushIfNeeded(boolean threeDimensional) {
        // A 2D draw leaves any pending batch in place.
        if (threeDimensional) flushBatch();
    }

    /** Draws one textured quad, mapping {@code uv} over the full target rect with the given color tint. */
    void drawTexturedQuad(ResourceLocation location, float x, float y, float width, float height,
            float u0, float v0, float u1, float v1, int color);
    void enableScissor(float x, float y, float width, float height);
    void disableScissor();

    /** Runs a group of draws so a sink can flush/commit around them; default just runs the body. */
    default void runBatched(Runnable body) {
        body.run();
    }
}
