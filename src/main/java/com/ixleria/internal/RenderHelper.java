package com.ixleria.internal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Shared vertex-emission primitives.
 *
 * <p>Stateless utilities: rectangles / quads / arcs / rounded corners, alpha
 * scaling, clip math, and {@link RenderType} factories. None of them draw through
 * {@link net.minecraft.client.gui.GuiGraphics}; everything is emitted directly
 * into a {@link MultiBufferSource}.
 */
public final class RenderHelper {

    /**
     * Rounded corners are approximated with this many segments per quarter-circle.
     */
    public static final int CORNER_SEGMENTS = 12;

    // ─── clip math ────────────────────────────────────────────────────────────

    /**
     * Convert a content-space {@code (x0, y0, x1, y1)} rect into the final render
     * space, clamp it against the active clip (expressed already in final render
     * space), and write the stack-space rect into {@code out}.
     *
     * @param scratch a reusable Matrix4f that gets overwritten.
     * @return true if anything survived the clip; false if the rect is fully
     *         clipped.
     */
    public static boolean clipRect(float[] out, Matrix4f scratch, float[] clipFinalSpace,
                                   Matrix4f clipMatrix,
                                   PoseStack stack,
                                   float x0, float y0, float x1, float y1) {
        // Without both a clip rect and its matrix the rect passes through unchanged and always
        // counts as visible.
        if (clipFinalSpace == null || clipMatrix == null) {
            out[0] = x0; out[1] = y0; out[2] = x1; out[3] = y1;
            return true;
        }
        // Build the inverse of the clip matrix, then multiply the current pose
        // into it; only the translation part is used to offset the clip rect.
        scratch.set(clipMatrix).invert().mul(stack.last().pose());
        // m30/m31 are the translation column, so any rotation or scale between the two matrices is
        // not applied to the clip rect.
        float offX = scratch.m30();
        float offY = scratch.m31();

        // Example: clip x 10..100 with offX 20 becomes -10..80 in stack space, so a rect at x
        // 0..50 keeps 0..50.
        float rx0 = Math.max(x0, clipFinalSpace[0] - offX);
        float ry0 = Math.max(y0, clipFinalSpace[1] - offY);
        float rx1 = Math.min(x1, clipFinalSpace[2] - offX);
        float ry1 = Math.min(y1, clipFinalSpace[3] - offY);
        // An empty or edge-touching intersection returns false and leaves out unchanged.
        if (rx0 >= rx1 || ry0 >= ry1) return false;
        out[0] = rx0;
        out[1] = ry0;
        out[2] = rx1;
        out[3] = ry1;
        return true;
    }

    // ─── alpha / render layer helpers ────────────────────────────────────────

    /**
     * Multiply the alpha of an ARGB colour by {@code factor}. Returns the colour
     * unchanged when {@code factor >= 1} and 0 when {@code factor <= 0}.
     * Colours with zero alpha stay zero-alpha.
     */
    public static int scaleAlpha(int argb, float factor) {
        // Factors above 1 never raise alpha; the colour is returned as is.
        if (factor >= 1f) return argb;
        // The whole colour becomes 0, RGB included, not only the alpha byte.
        if (factor <= 0f) return 0;
        int a = (argb >>> 24) & 0xFF;
        // Example: alpha 200 with factor 0.5 gives 100; the clamp keeps rounding inside 0..255.
        int newA = Math.max(0, Math.min(255, Math.round(a * factor)));
        return (newA << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * A white texture lets the vertex colour alone decide the pixel colour in the translucent
     * entity shaders.
     */
    public static final ResourceLocation WHITE_TEX =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * Build the appropriate {@link RenderType} for a flat vertex-color quad.
     * Non-emissive → entityTranslucent;
     * emissive    → entityTranslucentEmissive.
     */
    public static RenderType whiteRenderType(boolean emissive) {
        return emissive
                ? RenderType.entityTranslucentEmissive(WHITE_TEX)
                : RenderType.entityTranslucent(WHITE_TEX);
    }

    /**
     * Build the appropriate {@link RenderType} for a textured quad. Same
     * emissive toggle semantics as {@link #whiteRenderType}.
     */
    public static RenderType renderType(ResourceLocation tex, boolean emissive) {
        return emissive
                ? RenderType.entityTranslucentEmissive(tex)
                : RenderType.entityTranslucent(tex);
    }

    // ─── rectangle / quad primitives ─────────────────────────────────────────

    private static int A(int c) { return (c >>> 24) & 0xFF; }
    /**
     * Channels unpack from 0xAARRGGBB; each result is 0..255.
     */
    private static int R(int c) { return (c >>> 16) & 0xFF; }
    private static int G(int c) { return (c >>> 8) & 0xFF; }
    private static int B(int c) { return c & 0xFF; }

    /**
     * A NaN value fails both comparisons and is returned unchanged.
     */
    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Fill an axis-aligned rectangle (content-space). Skipped if fully transparent. */
    public static void fillRect(PoseStack st, MultiBufferSource src,
                                float x0, float y0, float x1, float y1,
                                float z, int argb, boolean emissive) {
        // Only fillRect skips zero alpha; fillQuad emits the quad regardless.
        if (A(argb) == 0) return;
        fillQuad(st, src, x0, y0, x1, y1, z, R(argb), G(argb), B(argb), A(argb), emissive);
    }

    /**
     * Emit an axis-aligned quad with a single colour, full-bright and without
     * overlay.
     */
    public static void fillQuad(PoseStack st, MultiBufferSource src,
                                float x0, float y0, float x1, float y1,
                                float z, int r, int g, int b, int a, boolean emissive) {
        // Every quad primitive here uses the entity vertex format, so each vertex sets colour, UV,
        // overlay, light and normal.
        VertexConsumer vc = src.getBuffer(whiteRenderType(emissive));
        Matrix4f m = st.last().pose();
        // Full-bright light keeps world lighting from darkening the colour.
        int light = LightTexture.FULL_BRIGHT;
        int ov = OverlayTexture.NO_OVERLAY;
        // Corners go (x0,y0), (x1,y0), (x1,y1), (x0,y1) around the rect.
        vc.addVertex(m, x0, y0, z).setColor(r, g, b, a).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x1, y0, z).setColor(r, g, b, a).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x1, y1, z).setColor(r, g, b, a).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x0, y1, z).setColor(r, g, b, a).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
    }

    /**
     * Triangle stream from a flat {@code float[N*6]}. Every 6 floats describe
     * one triangle {@code (x0,y0, x1,y1, x2,y2)}. MC's {@link VertexConsumer}
     * takes 4 vertices per quad, so {@code (x2,y2)} is reused for the fourth
     * vertex.
     *
     * <p>Silently no-ops on {@code null}/short arrays and on zero alpha.
     */
    public static void fillQuadStrip(PoseStack st, MultiBufferSource src,
                                      float[] verts, int r, int g, int b, int a,
                                      boolean emissive) {
        // Unlike fillQuad, this checks alpha itself; z is always 0 here.
        if (verts == null || verts.length < 6 || a == 0) return;
        VertexConsumer vc = src.getBuffer(whiteRenderType(emissive));
        Matrix4f m = st.last().pose();
        int light = LightTexture.FULL_BRIGHT;
        int ov = OverlayTexture.NO_OVERLAY;
        // Trailing floats past a multiple of 6 are ignored: 14 floats give 2 triangles.
        int quadCount = verts.length / 6;
        for (int i = 0; i < quadCount; i++) {
            int o = i * 6;
            float ax = verts[o], ay = verts[o + 1];
            float bx = verts[o + 2], by = verts[o + 3];
            float cx = verts[o + 4], cy = verts[o + 5];
            vc.addVertex(m, ax, ay, 0).setColor(r, g, b, a).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, bx, by, 0).setColor(r, g, b, a).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, cx, cy, 0).setColor(r, g, b, a).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            // 4th vertex reuses cx,cy so the quad collapses to a triangle.
            vc.addVertex(m, cx, cy, 0).setColor(r, g, b, a).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        }
    }

    /**
     * Per-vertex coloured variant of {@link #fillQuadStrip}. Every 6 floats of
     * {@code geomFloats} describe one triangle, and {@code vertColors} holds
     * one ARGB colour per triangle vertex (3 per triangle). The third vertex
     * is emitted twice to fill MC's 4-vertex quad.
     *
     * <p>No-ops when the geometry is missing or shorter than one triangle, or
     * when there are fewer colours than vertices.
     */
    public static void fillIndexedQuads(PoseStack st, MultiBufferSource src,
                                         float[] geomFloats,
                                         int[] vertColors,
                                         boolean emissive) {
        if (geomFloats == null || geomFloats.length < 6) return;
        // Each vertex takes 2 floats and 1 colour, so 12 floats (2 triangles) need at least 6
        // colours.
        if (vertColors == null || vertColors.length * 2 < geomFloats.length) return;
        VertexConsumer vc = src.getBuffer(whiteRenderType(emissive));
        Matrix4f m = st.last().pose();
        int ov = OverlayTexture.NO_OVERLAY;
        int floatsPerQuad = 6;
        int quadCount = geomFloats.length / floatsPerQuad;
        for (int q = 0; q < quadCount; q++) {
            int fb = q * floatsPerQuad;
            // Triangle q reads floats 6q..6q+5 and colours 3q..3q+2; q = 2 uses floats 12..17 and
            // colours 6..8.
            int qb = q * 3;
            // Vertices v0, v1, v2, then v2 again as the fourth vertex.
            putVertex(vc, m, geomFloats[fb], geomFloats[fb + 1], vertColors[qb + 0], 0, 0, ov);
            putVertex(vc, m, geomFloats[fb + 2], geomFloats[fb + 3], vertColors[qb + 1], 1, 0, ov);
            putVertex(vc, m, geomFloats[fb + 4], geomFloats[fb + 5], vertColors[qb + 2], 1, 1, ov);
            putVertex(vc, m, geomFloats[fb + 4], geomFloats[fb + 5], vertColors[qb + 2], 1, 1, ov);
        }
    }

    /**
     * setColor takes r, g, b, a order, so the ARGB int is unpacked with alpha last.
     */
    private static void putVertex(VertexConsumer vc, Matrix4f m,
                                   float x, float y, int argb,
                                   float u, float v, int ov) {
        vc.addVertex(m, x, y, 0)
                .setColor((argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF, (argb >>> 24) & 0xFF)
                .setUv(u, v).setOverlay(ov).setLight(LightTexture.FULL_BRIGHT).setNormal(0, 0, 1);
    }

    /**
     * Clip-aware quad emission. If {@code clip} is provided, the (x0,y0,x1,y1)
     * rect is intersected with it and the quad is drawn only if the intersection
     * is non-empty.
     */
    public static void fillQuadClipped(PoseStack st, MultiBufferSource src,
                                       float x0, float y0, float x1, float y1, float z,
                                       int r, int g, int b, int a,
                                       float[] clip, boolean emissive) {
        // clip is {minX, minY, maxX, maxY} in the same space as the rect.
        if (clip != null) {
            float cx0 = Math.max(x0, clip[0]);
            float cy0 = Math.max(y0, clip[1]);
            float cx1 = Math.min(x1, clip[2]);
            float cy1 = Math.min(y1, clip[3]);
            // Edge-touching or disjoint rects have no area and emit nothing.
            if (cx0 >= cx1 || cy0 >= cy1) return;
            x0 = cx0; y0 = cy0; x1 = cx1; y1 = cy1;
        }
        fillQuad(st, src, x0, y0, x1, y1, z, r, g, b, a, emissive);
    }

    // ─── rounded-corner primitives ────────────────────────────────────────────

    /**
     * Fill a rounded rectangle. Per-corner radii; zero = sharp corner; radii
     * larger than half the min side get clamped.
     *
     * <p>The rectangle is emitted as a centre band plus top and bottom strips,
     * filler quads where the corner radii differ, then the four corners as
     * quarter-circle arcs.
     */
    public static void fillRoundedRect(PoseStack st, MultiBufferSource src,
                                       float x0, float y0, float x1, float y1, float z,
                                       float rTL, float rTR, float rBR, float rBL,
                                       int r, int g, int b, int a,
                                       float[] clip, boolean emissive) {
        // Example: a 40×20 rect gives maxR 10, so a radius of 15 becomes 10.
        float maxR = Math.min((x1 - x0) / 2f, (y1 - y0) / 2f);
        rTL = Math.min(rTL, maxR);
        rTR = Math.min(rTR, maxR);
        rBR = Math.min(rBR, maxR);
        rBL = Math.min(rBL, maxR);

        // The centre band runs between the taller corner at the top and the taller corner at the
        // bottom.
        float maxTop = Math.max(rTL, rTR);
        float maxBot = Math.max(rBL, rBR);
        fillQuadClipped(st, src, x0, y0 + maxTop, x1, y1 - maxBot, z, r, g, b, a, clip, emissive);
        // Top strip spans between the two top corners, down to the taller of them.
        fillQuadClipped(st, src, x0 + rTL, y0, x1 - rTR, y0 + maxTop, z, r, g, b, a, clip, emissive);
        fillQuadClipped(st, src, x0 + rBL, y1 - maxBot, x1 - rBR, y1, z, r, g, b, a, clip, emissive);
        // Filler covers the column under a smaller corner; with rTL 4 and rTR 8 it spans x0..x0+4,
        // y0+4..y0+8.
        if (rTL < maxTop) fillQuadClipped(st, src, x0, y0 + rTL, x0 + rTL, y0 + maxTop, z, r, g, b, a, clip, emissive);
        if (rTR < maxTop) fillQuadClipped(st, src, x1 - rTR, y0 + rTR, x1, y0 + maxTop, z, r, g, b, a, clip, emissive);
        if (rBL < maxBot) fillQuadClipped(st, src, x0, y1 - maxBot, x0 + rBL, y1 - rBL, z, r, g, b, a, clip, emissive);
        if (rBR < maxBot) fillQuadClipped(st, src, x1 - rBR, y1 - maxBot, x1, y1 - rBR, z, r, g, b, a, clip, emissive);

        // Corner arcs — quarter-circle fans.
        fillArc(st, src, x0 + rTL, y0 + rTL, rTL, (float)Math.PI, z, r, g, b, a, clip, emissive);
        // With y growing downward, 1.5π points up, so this arc sweeps from up to right.
        fillArc(st, src, x1 - rTR, y0 + rTR, rTR, (float)(1.5f * Math.PI), z, r, g, b, a, clip, emissive);
        fillArc(st, src, x1 - rBR, y1 - rBR, rBR, 0, z, r, g, b, a, clip, emissive);
        fillArc(st, src, x0 + rBL, y1 - rBL, rBL, (float)(0.5f * Math.PI), z, r, g, b, a, clip, emissive);
    }

    /**
     * Approximate a rounded-rectangle border of width {@code w}: four straight
     * strips plus four ring arcs at the corners.
     */
    public static void fillRoundedBorder(PoseStack st, MultiBufferSource src,
                                         float x0, float y0, float x1, float y1, float w, float z,
                                         float rTL, float rTR, float rBR, float rBL,
                                         int r, int g, int b, int a,
                                         float[] clip, boolean emissive) {
        // Radii are clamped the same way as in fillRoundedRect.
        float maxR = Math.min((x1 - x0) / 2f, (y1 - y0) / 2f);
        rTL = Math.min(rTL, maxR); rTR = Math.min(rTR, maxR);
        rBR = Math.min(rBR, maxR); rBL = Math.min(rBL, maxR);

        // Top strip between the round ends of the two top corners.
        fillQuadClipped(st, src, x0 + rTL, y0, x1 - rTR, y0 + w, z, r, g, b, a, clip, emissive);
        // Bottom strip.
        fillQuadClipped(st, src, x0 + rBL, y1 - w, x1 - rBR, y1, z, r, g, b, a, clip, emissive);
        // Left / right side strips.
        fillQuadClipped(st, src, x0, y0 + rTL, x0 + w, y1 - rBL, z, r, g, b, a, clip, emissive);
        // Side strips start and stop at the corner radii so they meet the ring arcs, not the
        // corner squares.
        fillQuadClipped(st, src, x1 - w, y0 + rTR, x1, y1 - rBR, z, r, g, b, a, clip, emissive);

        // Four corner rings.
        fillRingArc(st, src, x0 + rTL, y0 + rTL, rTL, rTL - w, (float)Math.PI, z, r, g, b, a, clip, emissive);
        fillRingArc(st, src, x1 - rTR, y0 + rTR, rTR, rTR - w, (float)(1.5f * Math.PI), z, r, g, b, a, clip, emissive);
        fillRingArc(st, src, x1 - rBR, y1 - rBR, rBR, rBR - w, 0, z, r, g, b, a, clip, emissive);
        fillRingArc(st, src, x0 + rBL, y1 - rBL, rBL, rBL - w, (float)(0.5f * Math.PI), z, r, g, b, a, clip, emissive);
    }

    /**
     * Quarter-circle ring between {@code innerR} and {@code outerR}, starting at
     * {@code startAngle} and sweeping 90°. A negative inner radius is treated
     * as 0.
     */
    public static void fillRingArc(PoseStack st, MultiBufferSource src,
                                   float cx, float cy, float outerR, float innerR,
                                   float startAngle,
                                   float z, int r, int g, int b, int a,
                                   float[] clip, boolean emissive) {
        // A zero or negative outer radius emits nothing.
        if (outerR <= 0) return;
        if (innerR < 0) innerR = 0;
        VertexConsumer vc = src.getBuffer(whiteRenderType(emissive));
        Matrix4f m = st.last().pose();
        int light = LightTexture.FULL_BRIGHT;
        int ov = OverlayTexture.NO_OVERLAY;

        // Each of the 12 segments spans π/24 (7.5°), together 90°.
        for (int i = 0; i < CORNER_SEGMENTS; i++) {
            // Angles are computed in double and narrowed only once per value.
            float a0 = startAngle + (float)(i * Math.PI / 2.0 / CORNER_SEGMENTS);
            float a1 = startAngle + (float)((i + 1) * Math.PI / 2.0 / CORNER_SEGMENTS);
            float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0);
            float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);

            float ox0 = cx + outerR * c0, oy0 = cy + outerR * s0;
            float ox1 = cx + outerR * c1, oy1 = cy + outerR * s1;
            float ix0 = cx + innerR * c0, iy0 = cy + innerR * s0;
            float ix1 = cx + innerR * c1, iy1 = cy + innerR * s1;

            // Clipping is per segment by bounding box: segments fully outside are skipped, and
            // partly visible ones have their corners clamped to the clip edges.
            if (clip != null) {
                float minX = Math.min(Math.min(ox0, ox1), Math.min(ix0, ix1));
                float maxX = Math.max(Math.max(ox0, ox1), Math.max(ix0, ix1));
                float minY = Math.min(Math.min(oy0, oy1), Math.min(iy0, iy1));
                float maxY = Math.max(Math.max(oy0, oy1), Math.max(iy0, iy1));
                if (maxX < clip[0] || minX > clip[2] || maxY < clip[1] || minY > clip[3]) continue;
                ox0 = clamp(ox0, clip[0], clip[2]);
                oy0 = clamp(oy0, clip[1], clip[3]);
                ox1 = clamp(ox1, clip[0], clip[2]);
                oy1 = clamp(oy1, clip[1], clip[3]);
                ix0 = clamp(ix0, clip[0], clip[2]);
                iy0 = clamp(iy0, clip[1], clip[3]);
                ix1 = clamp(ix1, clip[0], clip[2]);
                iy1 = clamp(iy1, clip[1], clip[3]);
            }

            // Order inner0, outer0, outer1, inner1; with innerR 0 both inner vertices sit at the
            // centre and the quad degenerates to a triangle.
            vc.addVertex(m, ix0, iy0, z).setColor(r, g, b, a).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, ox0, oy0, z).setColor(r, g, b, a).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, ox1, oy1, z).setColor(r, g, b, a).setUv(1, 1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, ix1, iy1, z).setColor(r, g, b, a).setUv(0, 1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        }
    }

    /**
     * Fan a quarter circle from {@code startAngle} sweeping 90°. Caller picks
     * the start angle per corner:
     *   TL → π,  TR → 1.5π,  BR → 0,  BL → 0.5π.
     *
     * <p>Each segment is emitted as a quad whose first two vertices are the
     * centre.
     */
    public static void fillArc(PoseStack st, MultiBufferSource src,
                               float cx, float cy, float radius, float startAngle,
                               float z, int r, int g, int b, int a,
                               float[] clip, boolean emissive) {
        // A zero or negative radius emits nothing.
        if (radius <= 0) return;
        VertexConsumer vc = src.getBuffer(whiteRenderType(emissive));
        Matrix4f m = st.last().pose();
        int light = LightTexture.FULL_BRIGHT;
        int ov = OverlayTexture.NO_OVERLAY;

        for (int i = 0; i < CORNER_SEGMENTS; i++) {
            float a0 = startAngle + (float)(i * Math.PI / 2.0 / CORNER_SEGMENTS);
            float a1 = startAngle + (float)((i + 1) * Math.PI / 2.0 / CORNER_SEGMENTS);
            float x0 = cx + radius * (float)Math.cos(a0);
            float y0 = cy + radius * (float)Math.sin(a0);
            float x1 = cx + radius * (float)Math.cos(a1);
            float y1 = cy + radius * (float)Math.sin(a1);
            // Clamping works on copies so the true centre stays in cx, cy for the following
            // segments.
            float cxv = cx, cyv = cy;

            if (clip != null) {
                float minX = Math.min(cx, Math.min(x0, x1));
                float maxX = Math.max(cx, Math.max(x0, x1));
                float minY = Math.min(cy, Math.min(y0, y1));
                float maxY = Math.max(cy, Math.max(y0, y1));
                if (maxX < clip[0] || minX > clip[2] || maxY < clip[1] || minY > clip[3]) continue;
                cxv = clamp(cxv, clip[0], clip[2]);
                cyv = clamp(cyv, clip[1], clip[3]);
                x0 = clamp(x0, clip[0], clip[2]);
                y0 = clamp(y0, clip[1], clip[3]);
                x1 = clamp(x1, clip[0], clip[2]);
                y1 = clamp(y1, clip[1], clip[3]);
            }

            // The centre is emitted twice so each 4-vertex quad degenerates to the triangle
            // centre, p0, p1.
            vc.addVertex(m, cxv, cyv, z).setColor(r, g, b, a).setUv(0.5f, 0.5f).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, cxv, cyv, z).setColor(r, g, b, a).setUv(0.5f, 0.5f).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, x0,  y0,  z).setColor(r, g, b, a).setUv(0, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
            vc.addVertex(m, x1,  y1,  z).setColor(r, g, b, a).setUv(1, 0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        }
    }

    /** Textured quad primitive. */
    public static void fillTexturedQuad(PoseStack st, MultiBufferSource src,
                                        ResourceLocation tex,
                                        float x0, float y0, float x1, float y1, float z,
                                        float u0, float v0, float u1, float v1,
                                        int r, int g, int b, int a, boolean emissive) {
        // The render type depends on the texture, so each texture gets its own buffer.
        VertexConsumer vc = src.getBuffer(renderType(tex, emissive));
        Matrix4f m = st.last().pose();
        int light = LightTexture.FULL_BRIGHT;
        int ov = OverlayTexture.NO_OVERLAY;
        // (u0, v0) maps to the (x0, y0) corner and (u1, v1) to (x1, y1).
        vc.addVertex(m, x0, y0, z).setColor(r, g, b, a).setUv(u0, v0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x1, y0, z).setColor(r, g, b, a).setUv(u1, v0).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x1, y1, z).setColor(r, g, b, a).setUv(u1, v1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x0, y1, z).setColor(r, g, b, a).setUv(u0, v1).setOverlay(ov).setLight(light).setNormal(0, 0, 1);
    }

    /**
     * Clip-aware variant of {@link #fillTexturedQuad}. Intersects the target rect
     * with {@code clip} (if non-null) and remaps the UV range proportionally so
     * the visible portion still samples the correct texels.
     */
    public static void fillTexturedQuadClipped(PoseStack st, MultiBufferSource src,
                                               ResourceLocation tex,
                                               float x0, float y0, float x1, float y1, float z,
                                               float u0, float v0, float u1, float v1,
                                               int r, int g, int b, int a,
                                               float[] clip, boolean emissive) {
        if (clip != null) {
            // A zero width or height returns at the intersection check before w or h is used as a
            // divisor.
            float w = x1 - x0, h = y1 - y0;
            float cx0 = Math.max(x0, clip[0]);
            float cy0 = Math.max(y0, clip[1]);
            float cx1 = Math.min(x1, clip[2]);
            float cy1 = Math.min(y1, clip[3]);
            if (cx0 >= cx1 || cy0 >= cy1) return;
            // UVs follow the clipped edges linearly: x 0..100 with u 0..1 clipped at x 25 gives u0
            // 0.25, and flipped UV ranges stay flipped.
            float iu0 = u0 + (u1 - u0) * (cx0 - x0) / w;
            float iv0 = v0 + (v1 - v0) * (cy0 - y0) / h;
            float iu1 = u0 + (u1 - u0) * (cx1 - x0) / w;
            float iv1 = v0 + (v1 - v0) * (cy1 - y0) / h;
            x0 = cx0; y0 = cy0; x1 = cx1; y1 = cy1;
            u0 = iu0; v0 = iv0; u1 = iu1; v1 = iv1;
        }
        fillTexturedQuad(st, src, tex, x0, y0, x1, y1, z, u0, v0, u1, v1, r, g, b, a, emissive);
    }

    /** Draw a Component with the current pose, full-bright, without shadow. */
    public static void drawText(PoseStack st, MultiBufferSource src, Font font,
                                Component text, float x, float y, int colorArgb) {
        // A null text draws nothing.
        if (text == null) return;
        Matrix4f m = st.last().pose();
        // false turns off the shadow; 0 is the background colour.
        font.drawInBatch(text, x, y, colorArgb, false, m, src,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }
}
