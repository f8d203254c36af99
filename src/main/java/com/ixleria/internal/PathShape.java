package com.ixleria.internal;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fills a {@link ContourPath} and strokes its outline contours.
 *
 * <p><b>Tessellation cache:</b> the fill, its antialias fringe and the
 * stroke outlines are built once per
 * {@code (approxScale bucket, GenerationCounter.current())} key and the
 * cached meshes are redrawn on every frame. The cache invalidates when the
 * matrix scale moves to another bucket or when {@link GenerationCounter}
 * changes.
 */
public final class PathShape implements RenderNode {

    public final ContourPath geom;
    public final int fillArgb;

    /** Canonical (un-baked) stroke contours, each one polyline in
     *  source-pixel coords; {@link #strokeClosed} parallels it (true when
     *  the contour is closed). */
    public final List<float[]> strokeContours;
    public final boolean[] strokeClosed;
    public final int strokeArgb;
    public final StrokeStyle stroke;

    /** Opacity multiplier (0..1) applied to fill and stroke. */
    public final float opacity;

    /** Canonical SVG path-data string, re-flattened at the current matrix
     *  scale on each cache miss. Null keeps the baked {@link #geom}. */
    public final String canonicalPath;
    public final float pathOffsetX;
    public final float pathOffsetY;
    public final float pathScale;

    /** Process-wide re-tessellation counter, bumped once per cache miss
     *  in {@link #tessellate}. */
    private static final AtomicLong TESSELLATIONS = new AtomicLong();

    /**
     * Scale bucket width. It is also the lower bound on the scale used to derive the tolerance and
     * the fringe width.
     */
    private static final float SCALE_BUCKET = 0.25f;

    // --- Mutable cache state ---
    private long cachedKey = Long.MIN_VALUE;
    /** Cached flat triangle list of the fill. */
    private float[] cachedFill;
    /** Cached flat triangle lists of the stroke outlines. */
    private float[][] cachedStrokes;

    /** Antialias fringe: stroked bands along the fill's polygon contours,
     *  drawn in the fill colour. */
    private PolylineStroker.StrokeMesh cachedFringe;

    /** Fraction of each stroke outline to draw, in [0, 1]. Default 1.0 = full
     *  path. */
    private float pathProgress = 1f;

    /** Fringe width in path units (~1 screen px), derived from the matrix
     *  scale at the last tessellation. */
    private float fringeWidth = 1f;

    /** Stroke style: width, cap, join, miter limit, dash array and dash
     *  offset. */
    public record StrokeStyle(
            float width,
            SvgElement.LineCap cap,
            SvgElement.LineJoin join,
            float miterLimit,
            float[] dashArray,
            float dashOffset
    ) {
        /** Clones {@code dashArray} on entry so later writes by the caller
         *  don't reach the record. */
        public StrokeStyle {
            dashArray = dashArray == null ? null : dashArray.clone();
        }
        /** Defensive copy: returns a fresh clone so an external caller
         *  mutating the returned array cannot corrupt the stored state. */
        public float[] getDashArray() {
            return dashArray == null ? null : dashArray.clone();
        }

        public float getWidth() {
            return width;
        }

        public SvgElement.LineCap getCap() {
            return cap;
        }

        public SvgElement.LineJoin getJoin() {
            return join;
        }

        public float getMiterLimit() {
            return miterLimit;
        }

        public float getDashOffset() {
            return dashOffset;
        }
    }

    public PathShape(ContourPath geom, int fillArgb, List<float[]> strokeContours,
                     boolean[] strokeClosed, int strokeArgb,
                     StrokeStyle stroke, float opacity) {
        // Without a canonical path, the baked geom is always used and never re-flattened.
        this(geom, fillArgb, strokeContours, strokeClosed, strokeArgb, stroke,
                opacity, null, 0f, 0f, 1f);
    }

    public PathShape(ContourPath geom, int fillArgb, List<float[]> strokeContours,
                     boolean[] strokeClosed, int strokeArgb,
                     StrokeStyle stroke, float opacity,
                     String canonicalPath, float pathOffsetX, float pathOffsetY,
                     float pathScale) {
        this.canonicalPath = canonicalPath;
        this.pathOffsetX = pathOffsetX;
        this.pathOffsetY = pathOffsetY;
        this.pathScale = pathScale;
        this.geom = geom;
        this.fillArgb = fillArgb;
        // Defensive deep copy so later changes to the caller's list or
        // arrays don't reach this shape.
        this.strokeContours = copyContours(strokeContours);
        this.strokeClosed = strokeClosed == null ? null : strokeClosed.clone();
        this.strokeArgb = strokeArgb;
        this.stroke = stroke;
        this.opacity = opacity;
    }

    /** Build a defensive deep copy of the contour list: outer List is
     *  wrapped via {@link List#copyOf} (immutable, shallow), and every
     *  inner float[] is individually cloned. {@code null} input stays
     *  {@code null} (no stroke). */
    private static List<float[]> copyContours(List<float[]> src) {
        if (src == null) return null;
        List<float[]> mut = new java.util.ArrayList<>(src.size());
        for (float[] c : src) mut.add(c == null ? null : c.clone());
        return List.copyOf(mut);
    }

    /**
     * Maps {@code scale} onto a bucket key and folds {@code generation} in,
     * so two scales in the same bucket share one tessellation and a
     * generation change invalidates regardless of scale.
     */
    public static long cacheKey(float scale, long generation) {
        // Scales round to the nearest quarter: 1.1 gives bucket 4 and 1.2 gives 5. Negative scales
        // map to bucket 0.
        long bucket = Math.round(Math.max(0f, scale) / SCALE_BUCKET);
        // The generation sits above bit 20, so buckets under 2^20 never touch it. Generation 3 at
        // scale 2.0 gives (3 << 20) ^ 8 = 3145736.
        return (generation << 20) ^ bucket;
    }

    /**
     * Measure the active matrix scale as sqrt(m00² + m10²) of the current
     * pose. Falls back to 1 when there is no pose stack, the result is not
     * a positive finite number, or anything throws.
     */
    private static float measureScale(RenderContext ctx) {
        try {
            PoseStack ps = ctx.getPoseStack();
            if (ps == null) return 1f;
            org.joml.Matrix4f m = ps.last().pose();
            float m00 = m.m00();
            float m10 = m.m10();
            // Length of the transformed x axis, so rotation does not change it: a 90° turn at
            // scale 2 has m00 = 0 and m10 = 2, giving 2. Scale along y is not measured.
            float s = (float) Math.sqrt(m00 * m00 + m10 * m10);
            // Also keeps the later divisions by scale finite.
            if (s <= 0.0001f || !Float.isFinite(s)) return 1f;
            return s;
        } catch (Throwable t) {
            return 1f;
        }
    }

    @Override
    public void render(RenderContext ctx) {
        // Nothing is drawn and the cache is left as it is.
        if (ctx.surface == null || opacity <= 0f) return;
        float scale = measureScale(ctx);
        long gen = GenerationCounter.current();
        long key = cacheKey(scale, gen);
        // cachedKey starts at Long.MIN_VALUE so the first render builds the cache.
        if (key != cachedKey) {
            // Re-run the canonical contour flatten at this frame's scale so
            // the fill and its fringe track the current zoom level.
            reflattened = reflatten(scale);
            // About one screen pixel in path units: scale 2 gives 0.5. It uses the exact scale at
            // the miss, so other scales in the same bucket reuse it. The 0.25 floor caps the width
            // at 4.
            fringeWidth = 1f / Math.max(SCALE_BUCKET, scale);
            tessellate();
            // Stored only after the rebuild completes.
            cachedKey = key;
        }
        // Six floats make one triangle, so anything shorter draws nothing.
        if (cachedFill != null && cachedFill.length >= 6) {
            // All fill triangles share one ARGB, so they go out in one call.
            ctx.surface.fillTriangles(cachedFill, applyOpacity(fillArgb, opacity));
        }
        // Antialias fringe in the fill colour, drawn after the fill.
        if (cachedFringe != null && !cachedFringe.isEmpty()) {
            int fillC = applyOpacity(fillArgb, opacity);
            int[] base = cachedFringe.argb();
            int[] argb = new int[base.length];
            int alpha = (fillC >>> 24) & 0xFF;
            for (int i = 0; i < base.length; i++) {
                // Fully transparent vertices form the outer ring; give them
                // the fill's RGB so the falloff stays in the same hue.
                boolean outer = ((base[i] >>> 24) & 0xFF) == 0;
                // Inner vertices take the fill's alpha after opacity and outer ones get alpha 0,
                // so the colour fades across the fringe width.
                argb[i] = outer ? (fillC & 0x00FFFFFF) : (alpha << 24 | (fillC & 0x00FFFFFF));
            }
            ctx.surface.fillTrianglesShaded(cachedFringe.xy(), argb);
        }
        // A fully transparent stroke colour draws nothing. tessellate leaves cachedStrokes null in
        // that case anyway.
        if (cachedStrokes != null && ((strokeArgb >>> 24) != 0)) {
            int sa = applyOpacity(strokeArgb, opacity);
            float progress = pathProgress;
            for (float[] outline : cachedStrokes) {
                if (outline == null || outline.length < 6) continue;
                if (progress >= 1f) {
                    ctx.surface.fillTriangles(outline, sa);
                } else {
                    // A float count, cut at the same fraction in every outline. It need not be a
                    // multiple of 6: 36 floats at 0.1 gives 4. Quads precede join triangles in the
                    // buffer, so joins drop out first as progress falls.
                    int draw = Math.round(outline.length * progress);
                    ctx.surface.fillTriangles(outline, draw, sa);
                }
            }
        }
    }

    /** Rebuild the cached fill, fringe and stroke outlines. Touches only the
     *  cache fields. */
    private void tessellate() {
        TESSELLATIONS.incrementAndGet();
        // Prefers contours re-flattened at this scale, else the baked geom.
        ContourPath live = reflattened != null ? reflattened : geom;

        // Fill: prefer the contours re-flattened at the current scale.
        cachedFill = (live != null && (fillArgb >>> 24) != 0)
                ? HoleMerger.flattenContours(live) : null;

        // Antialias fringe around the fill's contours.
        cachedFringe = buildFringe(live);

        // Stroke outlines (caps, joins, dash) from the canonical un-baked
        // contours, one flat triangle list per contour.
        if (stroke != null && strokeContours != null && (strokeArgb >>> 24) != 0) {
            cachedStrokes = new float[strokeContours.size()][];
            for (int i = 0; i < strokeContours.size(); i++) {
                // Contours without a matching flag are stroked as open.
                boolean closed = strokeClosed != null && i < strokeClosed.length && strokeClosed[i];
                cachedStrokes[i] = strokeOutline(strokeContours.get(i), closed);
            }
        } else {
            cachedStrokes = null;
        }
    }

    /**
     * Set the stroke "draw" progress, clamped to [0, 1]: 0 = nothing drawn,
     * 1 = full path drawn. NaN is ignored. Fill is unaffected - pathProgress
     * only truncates stroke outlines.
     *
     * <p>No tessellation cache invalidation: the cached stroke outline
     * is the full path; render-time truncates by index.
     */
    public void setPathProgress(float progress) {
        // NaN leaves progress unchanged, and infinities clamp to 0 or 1.
        if (Float.isNaN(progress)) return;
        this.pathProgress = Math.max(0f, Math.min(1f, progress));
    }

    public float getPathProgress() { return pathProgress; }

    /**
     * Contours re-flattened from {@link #canonicalPath} at the current
     * frame's scale, or null. {@link #tessellate} prefers
     * {@code reflattened ?: geom}.
     */
    private ContourPath reflattened;

    /** Target flattening tolerance in screen pixels for
     *  {@link #reflatten}. */
    private static final float FLATNESS_PX = 0.5f;

    /** Antialias-fringe thickness in screen pixels. */
    private static final float FRINGE_PX = 1f;

    /**
     * Re-run the SVG path parser at a tolerance scaled to the current
     * matrix scale, then map each closed contour through pathScale +
     * pathOffset. Returns {@code null} when there is no canonical path or
     * geometry, the parser throws, or no closed contour remains - the
     * baked contours are used then.
     */
    private ContourPath reflatten(float measuredScale) {
        if (canonicalPath == null || canonicalPath.isEmpty() || geom == null) {
            return null;
        }
        // The scale floor of 0.25 and the pathScale floor of 0.001 keep the tolerance finite.
        // Scale 2 and pathScale 1 give 0.25 path units, or 0.0625 squared.
        float safeScale = Math.max(SCALE_BUCKET, measuredScale);
        float tolPx = FLATNESS_PX / (safeScale * Math.max(0.001f, pathScale));
        // parsePathWithTolerance takes a squared-distance threshold.
        float tolSq = tolPx * tolPx;
        List<SvgElement.Path.Subpath> raw;
        try {
            raw = PathParser.parsePathWithTolerance(canonicalPath, tolSq);
        } catch (RuntimeException ex) {
            // Fall back to baked geometry rather than failing the frame.
            return null;
        }
        List<ContourPath.Contour> out = new java.util.ArrayList<>();
        for (SvgElement.Path.Subpath sub : raw) {
            // Only closed subpaths feed the fill. If none is closed, null is returned and the
            // baked geom is used.
            if (!sub.isClosed()) continue;
            float[] poly = sub.getPoints();
            // Fewer than three points cannot enclose area.
            if (poly.length < 6) continue;
            // Apply pathScale + pathOffset to lift from path-local to
            // the caller-supplied local node frame.
            float[] xy = new float[poly.length];
            for (int i = 0; i < poly.length; i += 2) {
                xy[i]     = poly[i]     * pathScale + pathOffsetX;
                xy[i + 1] = poly[i + 1] * pathScale + pathOffsetY;
            }
            out.add(ContourPath.Contour.fromPoints(xy, true));
        }
        if (out.isEmpty()) return null;
        // The fill rule is taken from the baked geom.
        return new ContourPath(out, geom.getFillRule());
    }

    /**
     * Build the fill's antialias fringe: one stroked band of
     * {@link #fringeWidth} per polygon contour, merged into one mesh.
     * Null when there's no fill, no contours, or the merged mesh is empty.
     */
    private PolylineStroker.StrokeMesh buildFringe(ContourPath geom) {
        // The parameter shadows the field, and tessellate passes the live contours.
        if (geom == null || (fillArgb >>> 24) == 0) return null;
        java.util.List<ContourPath.Contour> contours = geom.getContours();
        if (contours.isEmpty()) return null;
        boolean[] filledFlags = geom.contourFillFlags();
        java.util.List<PolylineStroker.StrokeMesh> parts = new java.util.ArrayList<>(contours.size());
        for (int ci = 0; ci < contours.size(); ci++) {
            var c = contours.get(ci);
            // Non-polygon contours get no fringe.
            if (!c.isPolygon()) continue;
            // Missing flags count as unfilled.
            boolean filled = filledFlags != null && ci < filledFlags.length && filledFlags[ci];
            parts.add(PolylineStroker.strokePolyline(c.getPoints(), fillArgb, fringeWidth, filled));
        }
        PolylineStroker.StrokeMesh merged = PolylineStroker.merge(parts);
        return merged.isEmpty() ? null : merged;
    }

    /** Run the {@link StrokeOutliner} pipeline (caps, joins, dash) on one
     *  contour, then emit the per-segment quads and join triangles as one
     *  flat xy triangle list. Quads are emitted as two triangles
     *  ({@code a, b, c, a, c, d}); degenerate segments are skipped. */
    private float[] strokeOutline(float[] points, boolean closed) {
        StrokeOutliner.StrokeOutline out = StrokeOutliner.stroke(
                points, closed,
                stroke.getWidth(), stroke.getCap(), stroke.getJoin(),
                stroke.getMiterLimit(), stroke.getDashArray(), stroke.getDashOffset());
        // Width is floored at 0.5 here, so quads are at least 0.5 wide. The outliner receives the
        // unfloored width.
        float hw = Math.max(0.5f, stroke.getWidth()) * 0.5f;
        int quadVerts = out.getSegments().size() * 6;
        int joinVerts = out.getJoinFills().size() * 3;
        // Sized for every segment. Skipped degenerate segments leave it short, and it is trimmed
        // at the end.
        float[] buf = new float[(quadVerts + joinVerts) * 2];
        int o = 0;
        for (StrokeOutliner.LineSegment seg : out.getSegments()) {
            float dx = seg.getX2() - seg.getX1();
            float dy = seg.getY2() - seg.getY1();
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len < 1e-6f) continue;
            // Unit normal scaled to half the width. Segment (0,0)-(10,0) with hw 1 gives n = (0,1)
            // and the quad (0,1), (10,1), (10,-1), (0,-1).
            float nx = -dy / len * hw;
            float ny =  dx / len * hw;
            float ax = seg.getX1() + nx, ay = seg.getY1() + ny;
            float bx = seg.getX2() + nx, by = seg.getY2() + ny;
            float cx = seg.getX2() - nx, cy = seg.getY2() - ny;
            float ddx = seg.getX1() - nx, ddy = seg.getY1() - ny;
            buf[o++] = ax; buf[o++] = ay;
            buf[o++] = bx; buf[o++] = by;
            buf[o++] = cx; buf[o++] = cy;
            buf[o++] = ax; buf[o++] = ay;
            buf[o++] = cx; buf[o++] = cy;
            buf[o++] = ddx; buf[o++] = ddy;
        }
        for (StrokeOutliner.Triangle t : out.getJoinFills()) {
            buf[o++] = t.getAx(); buf[o++] = t.getAy();
            buf[o++] = t.getBx(); buf[o++] = t.getBy();
            buf[o++] = t.getCx(); buf[o++] = t.getCy();
        }
        return o == buf.length ? buf : java.util.Arrays.copyOf(buf, o);
    }

    private static int applyOpacity(int argb, float opacity) {
        // Opacity 1 or more leaves the colour unchanged. Alpha 200 at opacity 0.5 becomes 100.
        if (opacity >= 1f) return argb;
        int alpha = (argb >>> 24) & 0xFF;
        int newAlpha = Math.round(alpha * Math.max(0f, Math.min(1f, opacity)));
        return (newAlpha << 24) | (argb & 0xFFFFFF);
    }

}
