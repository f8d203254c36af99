package ralraren.mcss3.draw;

import com.ixleria.internal.MantaRenderTypes;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Helper to draw vector primitives (lines, rects, circles, rounded shapes)
 * into a {@link VertexConsumer} using the provided {@link Matrix4f}.
 * <p>
 * All coordinates are in local (element) space; the caller applies any
 * transforms before handing in the {@link Matrix4f}.
 */
public class VectorRenderer {

    /** Cached resource location for the default white texture. */
    private static final ResourceLocation WHITE_TEX =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    // ── Lines ────────────────────────────────────────────────────────────────

    /**
     * Draws a thick line as a quad.
     *
     * @param consumer vertex builder
     * @param pose     matrix (2D local or 3D world pose)
     * @param x1 _y1   start point
     * @param x2 _y2   end point
     * @param color    ARGB
     * @param lineW    line width in local px
     * @param z        depth offset
     */
    public static void drawLine(VertexConsumer consumer,
            Matrix4f pose,
            float x1, float y1,
            float x2, float y2,
            int color, float lineW, float z) {
        float dx  = x2 - x1;
        float dy  = y2 - y1;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Lines shorter than 0.001 are skipped because the normalisation below would divide by
        // almost zero.
        if (len < 0.001f) return;

        // This is the perpendicular to the direction, scaled to half the width on each side. For a
        // line (0,0)→(10,0) with lineW 2, px = 0 and py = 1, so the quad spans y −1..1.
        float px = -dy / len * lineW * 0.5f;
        float py = dx / len * lineW * 0.5f;

        // The shift is arithmetic, but the 0xFF mask removes the sign. For example, 0x80FF0000
        // gives a 128, r 255, g 0 and b 0.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color        & 0xFF;

        // The vertices walk the quad's perimeter (start−p, start+p, end+p, end−p) so the quad
        // never crosses itself. 0xF000F0 is the packed full-bright lightmap value, so the colour
        // is not darkened by lighting.
        consumer.addVertex(pose, x1 - px, y1 - py, z)
                .setColor(r, g, b, a)
                .setUv(0f, 0f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
        consumer.addVertex(pose, x1 + px, y1 + py, z)
                .setColor(r, g, b, a)
                .setUv(0f, 1f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
        consumer.addVertex(pose, x2 + px, y2 + py, z)
                .setColor(r, g, b, a)
                .setUv(1f, 1f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
        consumer.addVertex(pose, x2 - px, y2 - py, z)
                .setColor(r, g, b, a)
                .setUv(1f, 0f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
    }

    /** Convenience: {@link #drawLine} with default z=0. */
    public static void drawLine(VertexConsumer consumer,
            Matrix4f pose, float x1, float y1, float x2, float y2,
            int color, float lineW) {
        drawLine(consumer, pose, x1, y1, x2, y2, color, lineW, 0f);
    }

    // ── Filled Rectangle ────────────────────────────────────────────────────

    /**
     * Draws a filled rectangle.
     *
     * @param consumer vertex builder
     * @param pose     matrix
     * @param x _y     top-left corner (local coords)
     * @param w _h     size in local px
     * @param color    ARGB
     * @param z        depth
     */
    public static void fillRect(VertexConsumer consumer,
            Matrix4f pose,
            float x, float y, float w, float h,
            int color, float z) {
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color        & 0xFF;

        // The corners go top-left, bottom-left, bottom-right, top-right in y-down space, with UVs
        // spanning 0..1 over the rect. Every vertex also writes overlay and normal, unlike
        // textFillRect.
        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(0f, 0f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
        consumer.addVertex(pose, x, y + h, z)
                .setColor(r, g, b, a)
                .setUv(0f, 1f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
        consumer.addVertex(pose, x + w, y + h, z)
                .setColor(r, g, b, a)
                .setUv(1f, 1f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
        consumer.addVertex(pose, x + w, y, z)
                .setColor(r, g, b, a)
                .setUv(1f, 0f)
                .setOverlay(0)
                .setLight(0xF000F0)
                .setNormal(0f, 0f, 1f);
    }

    /**
     * Variant with default z=0.
     */
    public static void fillRect(VertexConsumer consumer,
            Matrix4f pose, float x, float y, float w, float h, int color) {
        fillRect(consumer, pose, x, y, w, h, color, 0f);
    }

    // ── Filled Circle ───────────────────────────────────────────────────────

    /**
     * Draws a filled circle made of multiple fan segments.
     *
     * @param consumer vertex builder
     * @param pose     matrix
     * @param cx _cy   center in local px
     * @param r        radius
     * @param color    ARGB
     * @param segments number of segments (resolution)
     * @param z        depth
     */
    public static void fillCircle(VertexConsumer consumer,
            Matrix4f pose,
            float cx, float cy,
            float r, int color, int segments, float z) {
        int a = (color >> 24) & 0xFF;
        int rr = (color >> 16) & 0xFF;
        int gg = (color >>  8) & 0xFF;
        int bb =  color        & 0xFF;

        // A segment count of 0 or less draws nothing. Each segment is a quad whose first two
        // vertices coincide, so it covers only the triangle centre, outer0, outer1.
        for (int i = 0; i < segments; i++) {
            // Each angle comes from i directly, not from adding steps, so the last edge lands
            // exactly on 2π and the circle closes.
            float a0 = (float) (2.0 * Math.PI * i / segments);
            float a1 = (float) (2.0 * Math.PI * (i + 1) / segments);
            float ox = cx + (float) Math.cos(a0) * r;
            float oy = cy + (float) Math.sin(a0) * r;
            float px = cx + (float) Math.cos(a1) * r;
            float py = cy + (float) Math.sin(a1) * r;

            // fan segment: center → outer0 → outer1
            // emitted as a 4-vertex quad with the center duplicated
            consumer.addVertex(pose, cx, cy, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose, cx, cy, z) // degenerate
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose, ox, oy, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 1f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose, px, py, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(1f, 1f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
        }
    }

    // ── Rounded Rectangle ───────────────────────────────────────────────────

    /**
     * Draws a filled rounded rectangle by composing 3 rects + 4 corner fans.
     *
     * @param consumer   vertex builder
     * @param pose       matrix
     * @param x _y       top-left corner
     * @param w _h       size
     * @param radius     corner radius in local px
     * @param color      ARGB
     * @param z          depth
     */
    public static void fillRoundedRect(VertexConsumer consumer,
            Matrix4f pose,
            float x, float y, float w, float h,
            float radius, int color, float z) {
        // clamp radius
        float r = Math.min(radius, Math.min(w, h) / 2f);

        // center column
        fillRect(consumer, pose, x + r, y, w - 2 * r, h, color, z);
        // left strip
        fillRect(consumer, pose, x, y + r, r, h - 2 * r, color, z);
        // right strip
        fillRect(consumer, pose, x + w - r, y + r, r, h - 2 * r, color, z);

        // four corner arcs
        int seg = 8;
        // Corner centres sit r in from both edges. In y-down space π..1.5π points up-left, so it
        // is top-left, and 0..0.5π is bottom-right. Fills always use 8 segments whatever the
        // radius. With w 40, h 20 and radius 15, r clamps to 10 and the side strips have height 0.
        fillCorner(consumer, pose, x + r, y + r, r, color, z, seg, (float) Math.PI, (float) (1.5 * Math.PI));        // TL
        fillCorner(consumer, pose, x + w - r, y + r, r, color, z, seg, (float) (1.5 * Math.PI), (float) (2.0 * Math.PI)); // TR
        fillCorner(consumer, pose, x + r, y + h - r, r, color, z, seg, (float) (0.5 * Math.PI), (float) Math.PI);   // BL
        fillCorner(consumer, pose, x + w - r, y + h - r, r, color, z, seg, 0f, (float) (0.5 * Math.PI));            // BR
    }

    private static void fillCorner(VertexConsumer consumer,
            Matrix4f pose,
            float cx, float cy, float r, int color, float z,
            int segments, float startAngle, float endAngle) {
        int a = (color >> 24) & 0xFF;
        int rr = (color >> 16) & 0xFF;
        int gg = (color >>  8) & 0xFF;
        int bb =  color        & 0xFF;

        for (int i = 0; i < segments; i++) {
            // Angles are interpolated linearly. For example, π..1.5π over 8 segments steps by
            // π/16.
            float a0 = startAngle + (endAngle - startAngle) * i / segments;
            float a1 = startAngle + (endAngle - startAngle) * (i + 1) / segments;
            // center vertex duplicated so each segment is a 4-vertex quad
            consumer.addVertex(pose, cx, cy, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose, cx, cy, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose,
                    cx + (float) Math.cos(a0) * r,
                    cy + (float) Math.sin(a0) * r, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 1f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose,
                    cx + (float) Math.cos(a1) * r,
                    cy + (float) Math.sin(a1) * r, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(1f, 1f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
        }
    }

    // ── Stroked rounded rectangle ───────────────────────────────────────────

    /**
     * Draws the border of a rounded rectangle as thick lines and corner arcs.
     *
     * @param consumer   vertex builder
     * @param pose       matrix
     * @param x _y       top-left
     * @param w _h       size
     * @param color      ARGB
     * @param lineW      line width
     * @param radius     corner radius
     * @param z          depth
     */
    public static void strokeRoundedRect(VertexConsumer consumer,
            Matrix4f pose,
            float x, float y, float w, float h,
            int color, float lineW, float radius, float z) {
        float r = Math.min(radius, Math.min(w, h) / 2f);
        float sw = lineW * 0.5f;

        // edges
        drawLine(consumer, pose, x + r, y, x + w - r, y, color, lineW, z);     // top
        // Each edge is centred on the outline, so half of lineW falls outside the rect. When w or
        // h equals 2r an edge has zero length and drawLine skips it.
        drawLine(consumer, pose, x + r, y + h, x + w - r, y + h, color, lineW, z);     // bottom
        drawLine(consumer, pose, x, y + r, x, y + h - r, color, lineW, z);     // left
        drawLine(consumer, pose, x + w, y + r, x + w, y + h - r, color, lineW, z);     // right

        // corners (arcs)
        int seg = arcSegments(r);
        // The arcs go TL, TR, BR, BL, centred where the straight edges end, and span r ± lineW/2
        // so their width matches the edges.
        drawArc(consumer, pose, x + r, y + r, r, color, lineW, (float) Math.PI, (float) (1.5 * Math.PI), seg, z);
        drawArc(consumer, pose, x + w - r, y + r, r, color, lineW, (float) (1.5 * Math.PI), (float) (2 * Math.PI), seg, z);
        drawArc(consumer, pose, x + w - r, y + h - r, r, color, lineW, 0f, (float) (0.5 * Math.PI), seg, z);
        drawArc(consumer, pose, x + r, y + h - r, r, color, lineW, (float) (0.5 * Math.PI), (float) Math.PI, seg, z);
    }

    private static int arcSegments(float r) {
        // The segment count follows the radius within 6..32. For example, r 3 gives 6, r 20 gives
        // 20 and r 50 gives 32.
        return Math.max(6, Math.min(32, Math.round(r)));
    }

    private static void drawArc(VertexConsumer consumer,
            Matrix4f pose,
            float cx, float cy, float r, int color, float lineW, float startA, float endA,
            int segments, float z) {
        float hw = lineW * 0.5f;
        // When lineW exceeds 2r, the inner radius stops at 0 and the arc becomes a solid wedge
        // instead of folding over itself.
        float innerR = Math.max(0f, r - hw);
        float outerR = r + hw;
        int a = (color >> 24) & 0xFF;
        int rr = (color >> 16) & 0xFF;
        int gg = (color >>  8) & 0xFF;
        int bb =  color        & 0xFF;

        for (int i = 0; i < segments; i++) {
            float a0 = startA + (endA - startA) * i / segments;
            float a1 = startA + (endA - startA) * (i + 1) / segments;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);

            // 4 vertices per quad: inner0, outer0, outer1, inner1
            consumer.addVertex(pose,
                    cx + innerR * c0, cy + innerR * s0, z).setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose,
                    cx + outerR * c0, cy + outerR * s0, z).setColor(rr, gg, bb, a)
                    .setUv(0f, 1f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose,
                    cx + outerR * c1, cy + outerR * s1, z).setColor(rr, gg, bb, a)
                    .setUv(1f, 1f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
            consumer.addVertex(pose,
                    cx + innerR * c1, cy + innerR * s1, z).setColor(rr, gg, bb, a)
                    .setUv(1f, 0f)
                    .setOverlay(0)
                    .setLight(0xF000F0)
                    .setNormal(0f, 0f, 1f);
        }
    }

    // ── Buffer source helpers ───────────────────────────────────────────────

    /**
     * Buffer for GUI mode, using {@link MantaRenderTypes#GUI_NO_CULL}.
     */
    public static VertexConsumer getGuiBuffer(MultiBufferSource bufferSource) {
        return bufferSource.getBuffer(MantaRenderTypes.GUI_NO_CULL);
    }

    /**
     * Texture-based buffer for world-space mode, using
     * {@link RenderType#entityTranslucentEmissive} with the white texture.
     */
    public static VertexConsumer getWorldBuffer(MultiBufferSource bufferSource) {
        // The white texture makes the sampled colour simply the vertex colour.
        return bufferSource.getBuffer(
                RenderType.entityTranslucentEmissive(WHITE_TEX));
    }

    /**
     * World-space text buffer using {@link MantaRenderTypes#WORLD_TEXT_NO_CULL}.
     * <p>
     * Takes quad-format vertices (4 vertices per rectangle).
     */
    public static VertexConsumer getWorldBufferText(MultiBufferSource bufferSource) {
        return bufferSource.getBuffer(MantaRenderTypes.WORLD_TEXT_NO_CULL);
    }

    /**
     * Draws a filled rectangle for the text buffer, with all vertices at the
     * given depth {@code z}. No overlay or normal is written.
     */
    public static void textFillRect(VertexConsumer consumer,
            Matrix4f pose,
            float x, float y, float w, float h,
            int color, float z) {
        // Only position, colour, UV and light are written, matching a layout without overlay or
        // normal as the text buffer's javadoc describes. The fill methods above write both extra
        // elements, so the two families are not interchangeable.
        int a = (color >> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >>  8) & 0xFF;
        int b =  color        & 0xFF;

        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(0f, 0f)
                .setLight(0xF000F0);
        consumer.addVertex(pose, x, y + h, z)
                .setColor(r, g, b, a)
                .setUv(0f, 1f)
                .setLight(0xF000F0);
        consumer.addVertex(pose, x + w, y + h, z)
                .setColor(r, g, b, a)
                .setUv(1f, 1f)
                .setLight(0xF000F0);
        consumer.addVertex(pose, x + w, y, z)
                .setColor(r, g, b, a)
                .setUv(1f, 0f)
                .setLight(0xF000F0);
    }

    /**
     * Filled rounded rectangle for the text buffer.
     * <p>
     * All center-strip and corner-fan vertices are placed at the given depth {@code z}.
     */
    public static void textFillRoundedRect(VertexConsumer consumer,
            Matrix4f pose,
            float x, float y, float w, float h,
            float radius, int color, float z) {
        float r = Math.min(radius, Math.min(w, h) / 2f);

        // Colour is unpacked once here and passed down, unlike fillCorner, which unpacks it on
        // each call.
        int a = (color >> 24) & 0xFF;
        int rr = (color >> 16) & 0xFF;
        int gg = (color >>  8) & 0xFF;
        int bb =  color        & 0xFF;

        // center column — QUADS (4 vertices per rect)
        textFillRect(consumer, pose, x + r, y, w - 2 * r, h, color, z);
        // left strip — QUADS
        textFillRect(consumer, pose, x, y + r, r, h - 2 * r, color, z);
        // right strip — QUADS
        textFillRect(consumer, pose, x + w - r, y + r, r, h - 2 * r, color, z);

        // four corner fans — QUADS (vertices grouped by 4)
        int seg = 6;
        // There are six segments per corner, with the same y-down angle mapping as
        // fillRoundedRect.
        textFillCorner(consumer, pose, x + r, y + r, r, 
               (float)Math.PI, (float)(1.5 * Math.PI), seg, z, rr, gg, bb, a);
        textFillCorner(consumer, pose, x + w - r, y + r, r,
               (float)(1.5 * Math.PI), (float)(2.0 * Math.PI), seg, z, rr, gg, bb, a);
        textFillCorner(consumer, pose, x + r, y + h - r, r,
               (float)(0.5 * Math.PI), (float)Math.PI, seg, z, rr, gg, bb, a);
        textFillCorner(consumer, pose, x + w - r, y + h - r, r,
               0f, (float)(0.5 * Math.PI), seg, z, rr, gg, bb, a);
    }

    /**
     * Draws the border of a rounded rectangle using two concentric fills.
     * <p>
     * <b>Approach:</b> fills the outer rounded rect with {@code color}, then
     * fills an inner rounded rect (inset by borderWidth) with {@code innerColor}.
     * The inner rect is a slight z-offset above, so it renders on top.
     * <p>
     * <b>NOTE:</b> innerColor should match the background color of the rect
     * for the "border" effect.
     */
    public static void textStrokeRoundedRect(VertexConsumer consumer,
            Matrix4f pose,
            float x, float y, float w, float h,
            float radius, int color, float borderWidth,
            int innerColor, float z) {
        // Outer rounded rect with the border color
        textFillRoundedRect(consumer, pose, x, y, w, h, radius, color, z);

        // Inner rounded rect (inset) with inner fill color, slightly raised
        float inset = borderWidth;
        // Every side is inset by borderWidth and the radius shrinks by the same amount, floored at
        // 0, so the inner corners stay concentric. For example, 100×40 with radius 8 and border 2
        // gives an inner 96×36 with radius 6. z + 0.005 keeps it above the outer fill.
        textFillRoundedRect(consumer, pose,
                x + inset, y + inset, w - inset * 2, h - inset * 2,
                Math.max(0, radius - inset), innerColor, z + 0.005f);
    }

    private static void textFillCorner(VertexConsumer consumer,
            Matrix4f pose,
            float cx, float cy, float r,
            float startAngle, float endAngle,
            int segments, float z,
            int rr, int gg, int bb, int a) {
        // A segment count of 0 or less draws no corner at all.
        for (int i = 0; i < segments; i++) {
            float a0 = startAngle + (endAngle - startAngle) * i / segments;
            float a1 = startAngle + (endAngle - startAngle) * (i + 1) / segments;

            // 4 vertices per segment for QUADS
            // vertex 0: center (fan apex)
            consumer.addVertex(pose, cx, cy, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setLight(0xF000F0);
            // vertex 1: center (duplicate — creates triangle fan)
            consumer.addVertex(pose, cx, cy, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 0f)
                    .setLight(0xF000F0);
            // vertex 2: outer a0
            consumer.addVertex(pose,
                    cx + (float) Math.cos(a0) * r,
                    cy + (float) Math.sin(a0) * r, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(0f, 1f)
                    .setLight(0xF000F0);
            // vertex 3: outer a1
            consumer.addVertex(pose,
                    cx + (float) Math.cos(a1) * r,
                    cy + (float) Math.sin(a1) * r, z)
                    .setColor(rr, gg, bb, a)
                    .setUv(1f, 1f)
                    .setLight(0xF000F0);
        }
    }
}
