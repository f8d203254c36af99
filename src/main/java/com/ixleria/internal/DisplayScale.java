package com.ixleria.internal;

import ralraren.mcss3.draw.VectorRenderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;

/**
 * Renders an {@link SvgElement} tree. The viewBox is fitted into the target box by {@code preserveAspectRatio};
 * each shape becomes draw ops ({@link BundleFormat.FillOp} for its fill, triangulated by {@link HoleMerger} under
 * its fill rule, and {@link BundleFormat.StrokeOp} per subpath for its stroke, outlined by {@link StrokeOutliner});
 * their triangles go out as coloured quads in the GUI vertex format, or to a {@link CanvasSink}.
 *
 * <p>Colour: {@code currentColor} is white and every colour is multiplied by the tint (ARGB) and by the
 * opacity, so a single-colour icon takes the tint.</p>
 */
public final class DisplayScale {
    /**
     * Circles and ellipses become 48-point polygons. Each rounded-rect corner gets 8 segments, so
     * it has 9 points, 36 in all.
     */
    private static final int ELLIPSE_SEGMENTS = 48;
    private static final int CORNER_SEGMENTS = 8;

    /** Screen pixels per unit of the draw in progress; StrokeRenderer sizes its fringe by it. */
    private static volatile float scale = 1.0f;

    private DisplayScale() {}

    public static float getScale() {
        return scale;
    }

    /** Screen pixels per GUI unit under the graphics' current pose. */
    public static float scaleOf(GuiGraphics g) {
        Matrix4f m = g.pose().last().pose();
        // This is the length of the pose's transformed x axis, so rotation leaves it unchanged.
        // Example: GUI scale 2 under a pose scaled by 1.5 gives 3 screen pixels per unit.
        return (float) (Minecraft.getInstance().getWindow().getGuiScale() * Math.hypot(m.m00(), m.m01()));
    }

    public static void draw(GuiGraphics g, SvgElement.Svg svg, float x, float y, float w, float h) {
        draw(g, svg, x, y, w, h, 1.0f, 0xFFFFFFFF);
    }

    public static void render(GuiGraphics g, SvgElement.Svg svg, float x, float y, float w, float h,
                              float opacity, int argb) {
        draw(g, svg, x, y, w, h, opacity, argb);
    }

    /** Draws through the geometry cache when the tree allows it, else emits into the GUI buffer directly. */
    public static void draw(GuiGraphics g, SvgElement.Svg svg, float x, float y, float w, float h,
                            float opacity, int argb) {
        // A null tree or an empty box draws nothing and leaves the shared scale as it was.
        if (svg == null || w <= 0 || h <= 0) return;
        // Set before the cache lookup, so any geometry built during this draw sees this pose's
        // scale.
        scale = scaleOf(g);
        // A false return means the cache could not serve this tree, so it is emitted uncached.
        if (VectorGeometryCache.drawCached(g, svg, x, y, w, h, opacity, argb)) return;
        emit(VectorRenderer.getGuiBuffer(g.bufferSource()), g.pose().last().pose(), svg, x, y, w, h, opacity, argb);
    }

    public static void draw(CanvasSink sink, SvgElement.Svg svg, float x, float y, float w, float h,
                            float opacity, int argb) {
        // This overload never sets the shared scale; it keeps whatever the last draw or rasterize
        // left there.
        if (svg == null || w <= 0 || h <= 0) return;
        VectorGeometryCache.Geometry geo = VectorGeometryCache.buildGeometry(svg, w, h, opacity, argb);
        if (geo != null) VectorGeometryCache.emitQuads(sink, geo, x, y);
    }

    /** Draws ops captured in an {@link IconCache#CAPTURE}-square box, scaled into the target box. */
    public static void draw(CanvasSink sink, List<BundleFormat.DrawOp> ops, float x, float y, float w, float h,
                            float opacity, int argb) {
        // Each axis scales on its own, so the captured square stretches to fill the box. Example:
        // a box twice the capture size in width and equal in height gives sx 2 and sy 1.
        float sx = w / IconCache.CAPTURE, sy = h / IconCache.CAPTURE;
        for (BundleFormat.DrawOp op : ops) {
            float[] t = triangles(op);
            for (int i = 0; i + 1 < t.length; i += 2) {
                t[i] = x + t[i] * sx;
                t[i + 1] = y + t[i + 1] * sy;
            }
            // Fewer than six floats is not even one triangle. Unlike emit, ops whose tinted alpha
            // is zero still go to the sink.
            if (t.length >= 6) sink.fillTriangles(t, tint(op.color(), opacity, argb));
        }
    }

    /** The tree's geometry in a {@code w x h} box at the given scale bucket; null when it can't be recorded. */
    public static VectorGeometryCache.Geometry rasterize(SvgElement.Svg svg, float w, float h, float opacity,
                                                         int argb, float bucket) {
        // The bucket stays as the shared scale after return, until the next draw or rasterize
        // replaces it.
        scale = bucket;
        return VectorGeometryCache.buildGeometry(svg, w, h, opacity, argb);
    }

    /** Emits the tree into the box at (x, y): each triangle as a quad (its last vertex twice), coloured per vertex. */
    public static void emit(VertexConsumer out, Matrix4f pose, SvgElement.Svg svg, float x, float y, float w, float h,
                            float opacity, int argb) {
        for (BundleFormat.DrawOp op : toDrawOps(svg, w, h)) {
            int c = tint(op.color(), opacity, argb);
            if (c >>> 24 == 0) continue;
            float[] t = triangles(op);
            // Only whole triangles are emitted; a trailing partial triple is ignored.
            for (int i = 0; i + 5 < t.length; i += 6) {
                // Offsets 0, 2 and 4 pick the x of the triangle's three points. Repeating 4 makes
                // a degenerate quad, so triangles fit a quad-based buffer.
                for (int v : new int[] {0, 2, 4, 4}) {
                    out.addVertex(pose, x + t[i + v], y + t[i + v + 1], 0).setColor(c);
                }
            }
        }
    }

    /** The tree as draw ops in a {@code w x h} box, before tint. */
    public static List<BundleFormat.DrawOp> toDrawOps(SvgElement.Svg svg, float w, float h) {
        List<BundleFormat.DrawOp> ops = new ArrayList<>();
        // A zero or negative viewBox size yields no ops, which keeps viewport from dividing by it.
        if (svg == null || svg.getViewW() <= 0 || svg.getViewH() <= 0) return ops;
        SvgElement.Matrix m = viewport(svg, w, h);
        for (SvgElement child : svg.getChildren()) collect(child, m, svg.getStyle(), ops);
        return ops;
    }

    private static SvgElement.Matrix viewport(SvgElement.Svg svg, float w, float h) {
        float sx = w / svg.getViewW(), sy = h / svg.getViewH();
        SvgElement.AspectRatio.Align align = svg.getAspectRatio().getAlign();
        // NONE stretches each axis independently. Any other align uses one scale for both axes:
        // the smaller fits the whole viewBox (meet), the larger covers the box (slice).
        if (align != SvgElement.AspectRatio.Align.NONE) {
            boolean slice = svg.getAspectRatio().getMeetOrSlice() == SvgElement.AspectRatio.MeetOrSlice.SLICE;
            sx = sy = slice ? Math.max(sx, sy) : Math.min(sx, sy);
        }
        String name = align.name();
        // Example: a 100x50 viewBox into 200x200 gives sx 2 and sy 4. Meet picks 2, leaving freeY
        // at 100, so YMID moves it down 50. Slice picks 4, making freeX -200, so XMID shifts it
        // left 100.
        float freeX = w - svg.getViewW() * sx, freeY = h - svg.getViewH() * sy;
        float tx = name.contains("XMID") ? freeX / 2 : name.contains("XMAX") ? freeX : 0;
        float ty = name.contains("YMID") ? freeY / 2 : name.contains("YMAX") ? freeY : 0;
        // The scaled viewBox origin is subtracted, so viewBox point (viewX, viewY) lands at (tx,
        // ty).
        return SvgElement.Matrix.translate(tx - svg.getViewX() * sx, ty - svg.getViewY() * sy)
                .multiply(SvgElement.Matrix.scale(sx, sy));
    }

    private static void collect(SvgElement e, SvgElement.Matrix m, SvgElement.Style inherited,
                                List<BundleFormat.DrawOp> ops) {
        switch (e) {
            // A plain group adds neither transform nor style; its children see the parent's.
            case SvgElement.Group g -> g.children().forEach(c -> collect(c, m, inherited, ops));
            case SvgElement.StyledGroup g -> {
                // A styled group composes its transform onto the parent's and merges its style
                // with the inherited one for all descendants.
                SvgElement.Matrix gm = m.multiply(g.getTransform());
                SvgElement.Style gs = g.getStyle().merge(inherited);
                g.getChildren().forEach(c -> collect(c, gm, gs, ops));
            }
            case SvgElement.Rect r -> paint(List.of(rectPoints(r)), List.of(true), m.multiply(r.getTransform()),
                    r.getStyle().merge(inherited), ops);
            case SvgElement.Circle c -> paint(List.of(ellipse(c.getCx(), c.getCy(), c.getR(), c.getR())), List.of(true),
                    m.multiply(c.getTransform()), c.getStyle().merge(inherited), ops);
            case SvgElement.Ellipse el -> paint(List.of(ellipse(el.getCx(), el.getCy(), el.getRx(), el.getRy())),
                    List.of(true), m.multiply(el.getTransform()), el.getStyle().merge(inherited), ops);
            // A line is one open two-point subpath, so it is never filled.
            case SvgElement.Line l -> paint(List.of(new float[] {l.getX1(), l.getY1(), l.getX2(), l.getY2()}),
                    List.of(false), m.multiply(l.getTransform()), l.getStyle().merge(inherited), ops);
            case SvgElement.Polygon p -> paint(List.of(p.getPoints()), List.of(p.isClosed()),
                    m.multiply(p.getTransform()), p.getStyle().merge(inherited), ops);
            case SvgElement.Path p -> {
                List<float[]> pts = new ArrayList<>();
                List<Boolean> closed = new ArrayList<>();
                for (SvgElement.Path.Subpath s : p.getSubpaths()) {
                    pts.add(s.getPoints());
                    closed.add(s.isClosed());
                }
                paint(pts, closed, m.multiply(p.getTransform()), p.getStyle().merge(inherited), ops);
            }
            default -> { } // text, images, defs and paint servers are not drawn here
        }
    }

    /** A shape's fill (every subpath closed, one contour each) and its stroke (one op per subpath). */
    private static void paint(List<float[]> subpaths, List<Boolean> closed, SvgElement.Matrix m,
                              SvgElement.Style s, List<BundleFormat.DrawOp> ops) {
        // Opacity is clamped to 0..1, with absent meaning 1. It scales both the fill alpha and the
        // stroke alpha.
        float alpha = s.getOpacity() == null ? 1.0f : Math.max(0f, Math.min(1f, s.getOpacity()));
        List<float[]> world = new ArrayList<>();
        for (float[] p : subpaths) {
            // A trailing odd coordinate is dropped: 7 floats become 6, which is three points.
            float[] q = new float[p.length & ~1];
            for (int i = 0; i + 1 < p.length; i += 2) {
                q[i] = m.transformX(p[i], p[i + 1]);
                q[i + 1] = m.transformY(p[i], p[i + 1]);
            }
            world.add(q);
        }
        Integer fill = resolve(s.getFillPaintRef(), s.getFillRgba());
        if (fill != null && fill >>> 24 != 0) {
            List<ContourPath.Contour> contours = new ArrayList<>();
            for (float[] q : world) {
                // Fills treat every subpath as closed, and a contour needs at least three points.
                // Shorter subpaths may still be stroked below.
                if (q.length >= 6) contours.add(ContourPath.Contour.fromPoints(q, true));
            }
            // Anything but EVENODD, including an unset rule, fills NONZERO.
            ContourPath.FillRule rule = s.getFillRule() == SvgElement.FillRule.EVENODD
                    ? ContourPath.FillRule.EVENODD : ContourPath.FillRule.NONZERO;
            if (!contours.isEmpty()) ops.add(new BundleFormat.FillOp(withAlpha(fill, alpha), new ContourPath(contours, rule)));
        }
        Integer stroke = resolve(s.getStrokePaintRef(), s.getStrokeRgba());
        if (stroke != null && stroke >>> 24 != 0) {
            // This is the square root of the absolute determinant of the 2x2 part, the geometric
            // mean of the axis scales. Example: scales 2 and 8 give unit 4, so stroke width 1.5
            // becomes 6.
            float unit = (float) Math.sqrt(Math.abs(m.getM11() * m.getM22() - m.getM12() * m.getM21()));
            float width = (s.getStrokeWidth() == null ? 1.0f : s.getStrokeWidth()) * unit;
            float[] dash = s.getDashArray();
            if (dash != null) {
                // Cloned so scaling leaves the style's own array unchanged. Every stroke op of
                // this shape shares the scaled copy.
                dash = dash.clone();
                for (int i = 0; i < dash.length; i++) dash[i] *= unit;
            }
            float dashOff = s.getDashOffset() == null ? 0f : s.getDashOffset() * unit;
            SvgElement.LineCap cap = s.getLineCap() == null ? SvgElement.LineCap.BUTT : s.getLineCap();
            SvgElement.LineJoin join = s.getLineJoin() == null ? SvgElement.LineJoin.MITER : s.getLineJoin();
            // Unset values default to a butt cap, a miter join and a miter limit of 4.
            float miter = s.getMiterLimit() == null ? 4.0f : s.getMiterLimit();
            for (int i = 0; i < world.size(); i++) {
                // A subpath with fewer than two points, or a non-positive width, gets no stroke
                // op.
                if (world.get(i).length < 4 || width <= 0) continue;
                // Cap and join are stored as ordinals and decoded with values() in triangles, so
                // reordering either enum changes what stored ops mean.
                ops.add(new BundleFormat.StrokeOp(withAlpha(stroke, alpha), world.get(i), closed.get(i), width,
                        cap.ordinal(), join.ordinal(), miter, dash, dashOff));
            }
        }
    }

    /** currentColor is white (it takes the tint); another paint reference (a gradient) is not painted. */
    private static Integer resolve(String paintRef, Integer rgba) {
        // currentColor resolves to opaque white, so the tint alone decides its colour.
        if (paintRef == SvgElement.CURRENT_COLOR) return 0xFFFFFFFF;
        // Any other reference paints nothing. Without a reference the plain colour is used, or
        // null when there is none.
        return paintRef != null ? null : rgba;
    }

    /** The op's triangles as flat x, y pairs, three points each. */
    static float[] triangles(BundleFormat.DrawOp op) {
        if (op instanceof BundleFormat.FillOp fill) return HoleMerger.flattenContours(fill.getGeometry());
        BundleFormat.StrokeOp st = (BundleFormat.StrokeOp) op;
        StrokeOutliner.StrokeOutline outline = StrokeOutliner.stroke(st.getPoints(), st.isClosed(), st.getWidth(),
                SvgElement.LineCap.values()[st.cap()], SvgElement.LineJoin.values()[st.join()], st.miter(),
                st.dash(), st.dashOff());
        float half = st.getWidth() / 2;
        // Sized for the worst case: 12 floats (two triangles) per segment and 6 per join triangle.
        // The array is trimmed to k at the end.
        float[] t = new float[outline.getSegments().size() * 12 + outline.getJoinFills().size() * 6];
        int k = 0;
        for (StrokeOutliner.LineSegment seg : outline.getSegments()) {
            float dx = seg.getX2() - seg.getX1(), dy = seg.getY2() - seg.getY1();
            float len = (float) Math.hypot(dx, dy);
            // A zero-length segment has no direction and adds nothing, which is why the result can
            // be shorter than allocated.
            if (len < 1e-6f) continue;
            // The unit normal is scaled by half the width. Example: segment (0,0)-(10,0) at width
            // 2 gives normal (0,1) and corners (0,1), (10,1), (10,-1), (0,-1).
            float nx = -dy / len * half, ny = dx / len * half;
            float[] q = {seg.getX1() + nx, seg.getY1() + ny, seg.getX2() + nx, seg.getY2() + ny,
                    seg.getX2() - nx, seg.getY2() - ny, seg.getX1() - nx, seg.getY1() - ny};
            for (int v : new int[] {0, 1, 2, 0, 2, 3}) {
                t[k++] = q[v * 2];
                t[k++] = q[v * 2 + 1];
            }
        }
        for (StrokeOutliner.Triangle tri : outline.getJoinFills()) {
            t[k++] = tri.getAx(); t[k++] = tri.getAy();
            t[k++] = tri.getBx(); t[k++] = tri.getBy();
            t[k++] = tri.getCx(); t[k++] = tri.getCy();
        }
        return java.util.Arrays.copyOf(t, k);
    }

    /** Channel-wise product of the colour and the tint, alpha times the opacity. */
    private static int tint(int argb, float opacity, int tint) {
        // Alpha is colour alpha times tint alpha over 255, times the clamped opacity, rounded. RGB
        // channels multiply and truncate, so a white channel takes the tint exactly. Example:
        // colour 0xFF808080, tint 0x80FFFFFF and opacity 0.5 give alpha 64 and 128 in each
        // channel.
        int a = Math.round((argb >>> 24) * (tint >>> 24) / 255f * Math.max(0f, Math.min(1f, opacity)));
        int r = (argb >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255;
        int g = (argb >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255;
        int b = (argb & 0xFF) * (tint & 0xFF) / 255;
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int withAlpha(int argb, float alpha) {
        // Only alpha is scaled, with rounding: 255 at 0.5 becomes 128.
        return Math.round((argb >>> 24) * alpha) << 24 | argb & 0xFFFFFF;
    }

    private static float[] rectPoints(SvgElement.Rect r) {
        // Radii are clamped to 0..half the side. If either radius ends at zero, the corners are
        // square.
        float rx = Math.min(Math.max(0, r.rx()), r.getW() / 2), ry = Math.min(Math.max(0, r.ry()), r.getH() / 2);
        float x0 = r.getX(), y0 = r.getY(), x1 = x0 + r.getW(), y1 = y0 + r.getH();
        if (rx <= 0 || ry <= 0) return new float[] {x0, y0, x1, y0, x1, y1, x0, y1};
        // Arc centres run top-right, bottom-right, bottom-left, top-left with y pointing down.
        // Corner c starts at -90° + c·90° and sweeps a quarter turn, giving 4 × 9 points, 72
        // floats.
        float[] corners = {x1 - rx, y0 + ry, x1 - rx, y1 - ry, x0 + rx, y1 - ry, x0 + rx, y0 + ry};
        float[] p = new float[4 * (CORNER_SEGMENTS + 1) * 2];
        int k = 0;
        for (int c = 0; c < 4; c++) {
            double start = -Math.PI / 2 + c * Math.PI / 2;
            for (int i = 0; i <= CORNER_SEGMENTS; i++) {
                double a = start + Math.PI / 2 * i / CORNER_SEGMENTS;
                p[k++] = corners[c * 2] + (float) Math.cos(a) * rx;
                p[k++] = corners[c * 2 + 1] + (float) Math.sin(a) * ry;
            }
        }
        return p;
    }

    private static float[] ellipse(float cx, float cy, float rx, float ry) {
        // Points start at angle 0, at (cx + rx, cy); the first point is not repeated at the end.
        float[] p = new float[ELLIPSE_SEGMENTS * 2];
        for (int i = 0; i < ELLIPSE_SEGMENTS; i++) {
            double a = 2 * Math.PI * i / ELLIPSE_SEGMENTS;
            p[i * 2] = cx + (float) Math.cos(a) * rx;
            p[i * 2 + 1] = cy + (float) Math.sin(a) * ry;
        }
        return p;
    }
}
