/*
 * Turns one glyph's vector program into filled triangles on a CanvasSink. strokePath reads the
 * glyph's op words from the column arrays and fits its ink into the box. It maps 24-unit view
 * coordinates to pixels and collects one polyline per subpath. flushPolyline outlines each subpath
 * through StrokeOutliner and draws it as a solid triangle fill. When fringeEnabled, it also draws
 * a shaded mesh of one-pixel bands that fade to transparent along the outline. Arcs are flattened
 * into points by appendArc before outlining.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public final class PathStroker {

    /**
     * Side of the square space that op coordinates, ink bounds and stroke widths use.
     */
    private static final float VIEW_BOX = 24f;

    /**
     * Fraction of the box that the glyph's larger ink extent is scaled to fill.
     */
    private static final float TARGET_INK = 0.75f;

    /**
     * Width in pixels of each anti-alias fringe band.
     */
    private static final float FRINGE_PX = 1.0f;

    private static final float AXIS_EPS = 1e-3f;

    /**
     * Chords per 90 degrees of arc sweep.
     */
    private static final int ARC_SEGMENTS_PER_QUARTER = 4;

    // Rescales and recentres the box so the glyph's ink bounds cover TARGET_INK of it.
    private static float[] fitToBounds(VectorProgramSectionEncoder.VectorProgramColumns cols,
                                       int glyphIdx, float x, float y, float w, float h) {
        float[] b = { x, y, w, h };
        if (w <= 0f || h <= 0f) return b;
        int[] inkMinX = cols.getInkMinX(), inkMinY = cols.getInkMinY();
        int[] inkMaxX = cols.getInkMaxX(), inkMaxY = cols.getInkMaxY();
        // Ink bounds become fractions of the view box, from 0 at one edge to 1 at the other.
        float minX = fixedToFloat(inkMinX[glyphIdx]) / VIEW_BOX;
        float minY = fixedToFloat(inkMinY[glyphIdx]) / VIEW_BOX;
        float maxX = fixedToFloat(inkMaxX[glyphIdx]) / VIEW_BOX;
        float maxY = fixedToFloat(inkMaxY[glyphIdx]) / VIEW_BOX;
        float inkW = maxX - minX, inkH = maxY - minY;
        float inkExt = Math.max(inkW, inkH);
        // A glyph with no measurable ink keeps the unscaled box, which also avoids dividing by
        // zero below.
        if (inkExt <= 1e-4f) return b;
        // Example: ink from 6 to 18 units gives extent 0.5 and S = 1.5, so a 48 px box grows to 72
        // px, in which the ink spans 36 px, i.e. 0.75 of 48.
        float desired = TARGET_INK / inkExt;
        float sDownOnly = 1.0f / inkExt;
        float S = Math.min(desired, sDownOnly);
        float gW = w * S, gH = h * S;
        float iCx = (minX + maxX) * 0.5f, iCy = (minY + maxY) * 0.5f;
        // Puts the ink centre on the original box centre; in the example, with iCx = 0.5, b[0] = x
        // + 24 - 36 = x - 12, so the result can extend past the given box.
        b[0] = x + w * 0.5f - iCx * gW;
        b[1] = y + h * 0.5f - iCy * gH;
        b[2] = gW;
        b[3] = gH;
        return b;
    }

    /**
     * Six fractional bits: 96 becomes 1.5.
     */
    private static float fixedToFloat(int q10) {
        return q10 / 64.0f;
    }

    /**
     * Returns the number of subpaths whose outline produced solid triangles.
     */
    public static int strokePath(
            VectorProgramSectionEncoder.VectorProgramColumns cols, int glyphIdx,
            CanvasSink drawer,
            float x, float y, float w, float h, int color, boolean fringeEnabled) {

        int opStart = cols.getOpStart()[glyphIdx];
        int opCount = cols.getOpLength()[glyphIdx];
        int[] words = cols.getWord();
        int strokeDrawCount = 0;

        float[] bounds = fitToBounds(cols, glyphIdx, x, y, w, h);

        // Uniform scale taken from the smaller side, so the square view fits inside the fitted
        // box, and centred along the longer side below.
        float unitsPerPx = Math.min(bounds[2], bounds[3]) / VIEW_BOX;
        float viewSize = VIEW_BOX * unitsPerPx;
        float offX = bounds[0] + (bounds[2] - viewSize) * 0.5f;
        float offY = bounds[1] + (bounds[3] - viewSize) * 0.5f;
        float strokeWidth = fixedToFloat(cols.getStrokeWidth()[glyphIdx]) * unitsPerPx;
        // Keeps scaled strokes at least half a pixel wide.
        if (strokeWidth < 0.5f) strokeWidth = 0.5f;

        List<Float> polyline = new ArrayList<>();
        float curX = 0f, curY = 0f;
        // A close does not end the polyline: points added after it, before the next move, join the
        // same subpath, which is still flushed as closed.
        boolean closePending = false;
        int end = opStart + opCount;
        int a = opStart;
        while (a < end) {
            // Operands follow each op word: two for move and line, seven for an arc, none for
            // close.
            int op = words[a++];
            // 1 = move, 2 = line, 3 = arc, 4 = close; anything else stops the program
            switch (op) {
                case 1 -> {
                    // A move ends the current subpath, so its points are outlined before the new
                    // start point is added.
                    strokeDrawCount += flushPolyline(polyline, closePending, strokeWidth, color, drawer, fringeEnabled);
                    closePending = false;
                    curX = fixedToFloat(words[a++]); curY = fixedToFloat(words[a++]);
                    polyline.add(offX + curX * unitsPerPx); polyline.add(offY + curY * unitsPerPx);
                }
                case 2 -> {
                    curX = fixedToFloat(words[a++]); curY = fixedToFloat(words[a++]);
                    polyline.add(offX + curX * unitsPerPx); polyline.add(offY + curY * unitsPerPx);
                }
                case 3 -> {
                    float rx = fixedToFloat(words[a++]);
                    float ry = fixedToFloat(words[a++]);
                    float xRot = fixedToFloat(words[a++]);
                    // Arc operands: radii, rotation in degrees, two flags where any non-zero word
                    // is true, then the end point.
                    boolean largeArc = words[a++] != 0;
                    boolean sweep = words[a++] != 0;
                    float x2 = fixedToFloat(words[a++]);
                    float y2 = fixedToFloat(words[a++]);
                    appendArc(polyline, curX, curY, rx, ry, xRot, largeArc, sweep, x2, y2,
                              offX, offY, unitsPerPx);
                    curX = x2; curY = y2;
                }
                case 4 -> closePending = true;
                // Jumping to the end keeps the unknown op's remaining words from being read as
                // ops.
                default -> a = end;
            }
        }

        // The last subpath has no following move to flush it.
        strokeDrawCount += flushPolyline(polyline, closePending, strokeWidth, color, drawer, fringeEnabled);

        return strokeDrawCount;
    }

    /**
     * Returns 1 when solid triangles were drawn and 0 otherwise, and always leaves poly empty so
     * the caller can reuse it.
     */
    private static int flushPolyline(List<Float> poly, boolean closed, float width,
                                     int color, CanvasSink drawer, boolean fringeEnabled) {
        // Fewer than four floats is fewer than two points, too few to stroke.
        if (poly.size() < 4) {
            poly.clear();
            return 0;
        }
        float[] ring = new float[poly.size()];
        for (int i = 0; i < ring.length; i++) ring[i] = poly.get(i);
        poly.clear();

        StrokeOutliner.StrokeOutline r = StrokeOutliner.strokeWithArcSegments(ring, closed, width,
                SvgElement.LineCap.ROUND, SvgElement.LineJoin.ROUND, 4f, null, 0f,
                FringeToggle.tolerance(width * 0.5f));

        List<float[]> tris = new ArrayList<>();
        List<float[]> fVerts = new ArrayList<>();
        List<int[]> fCols = new ArrayList<>();

        for (StrokeOutliner.LineSegment seg : r.segments()) {
            float dx = seg.x2() - seg.x1();
            float dy = seg.y2() - seg.y1();
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            if (len <= 0f) continue;
            // Normal scaled to half the width, so the two triangles form a full-width rectangle
            // centred on the segment; zero-length segments are skipped above because normalising
            // would divide by zero.
            float nx = -dy / len * width / 2f;
            float ny = dx / len * width / 2f;
            tris.add(new float[] {
                    seg.x1() + nx, seg.y1() + ny,
                    seg.x2() + nx, seg.y2() + ny,
                    seg.x2() - nx, seg.y2() - ny
            });
            tris.add(new float[] {
                    seg.x1() + nx, seg.y1() + ny,
                    seg.x2() - nx, seg.y2() - ny,
                    seg.x1() - nx, seg.y1() - ny
            });
            if (fringeEnabled) {
                addLineSegment(fVerts, fCols, seg.x1(), seg.y1(), seg.x2(), seg.y2(),
                               width * 0.5f, color);
            }
        }

        // Join fills are drawn solid as given; their fringe is built from the two edges leaving
        // the first vertex, skipped when either is degenerate.
        for (StrokeOutliner.Triangle cap : r.joinFills()) {
            tris.add(new float[] { cap.ax(), cap.ay(), cap.bx(), cap.by(), cap.cx(), cap.cy() });
            float e1dx = cap.bx() - cap.ax(), e1dy = cap.by() - cap.ay();
            float e2dx = cap.cx() - cap.ax(), e2dy = cap.cy() - cap.ay();
            float e1len = (float) Math.hypot(e1dx, e1dy);
            float e2len = (float) Math.hypot(e2dx, e2dy);
            if (fringeEnabled && e1len > 1e-4f && e2len > 1e-4f) {
                addEndCap(fVerts, fCols, cap.bx(), cap.by(), cap.cx(), cap.cy(),
                          e1dx / e1len, e1dy / e1len, e2dx / e2len, e2dy / e2len, color);
            }
        }

        if (tris.isEmpty()) return 0;
        float[] vx = new float[tris.size() * 6];
        for (int i = 0; i < tris.size(); i++) {
            System.arraycopy(tris.get(i), 0, vx, i * 6, 6);
        }
        // Solid geometry is submitted before the fringe mesh.
        drawer.fillTriangles(vx, color);

        submitMesh(drawer, fVerts, fCols);
        return 1;
    }

    /**
     * Adds a fringe band on both sides of one segment, skipping near-zero segments and horizontal
     * or vertical ones longer than 4 px.
     */
    private static void addLineSegment(List<float[]> verts, List<int[]> cols,
                                       float x0, float y0, float x1, float y1,
                                       float halfW, int color) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.hypot(dx, dy);
        if (len < 1e-4f) return;
        if (isAxisAlignedWide(dx, dy, len)) return;
        float nx = -dy / len, ny = dx / len;
        addFringe(verts, cols, x0, y0, x1, y1, nx, ny, halfW, color);
        addFringe(verts, cols, x0, y0, x1, y1, -nx, -ny, halfW, color);
    }

    private static boolean isAxisAlignedWide(float dx, float dy, float len) {
        return (Math.abs(dx) < AXIS_EPS || Math.abs(dy) < AXIS_EPS) && len > 4f;
    }

    private static void addFringe(List<float[]> verts, List<int[]> cols,
                                  float x0, float y0, float x1, float y1,
                                  float nx, float ny, float halfW, int color) {

        // The band starts half a pixel inside the stroke edge, or at the centreline for sub-pixel
        // strokes; for halfW = 2 it runs 1.5 to 2.5 px off the centreline, straddling the edge.
        float iHW = halfW - Math.min(0.5f, halfW);
        float oHW = iHW + FRINGE_PX;
        addQuad(verts, cols,
                x0 + nx * iHW, y0 + ny * iHW,
                x1 + nx * iHW, y1 + ny * iHW,
                x1 + nx * oHW, y1 + ny * oHW,
                x0 + nx * oHW, y0 + ny * oHW,
                color);
    }

    /**
     * px,py and ax,ay are the join triangle's second and third vertices, and the unit vectors
     * point to them from its first vertex; each is moved half a pixel toward that vertex for the
     * inner edge and half a pixel away for the outer.
     */
    private static void addEndCap(List<float[]> verts, List<int[]> cols,
                                  float px, float py,
                                  float ax, float ay, float an1x, float an1y,
                                  float an2x, float an2y, int color) {
        float r = 0.5f;
        addQuad(verts, cols,
                px - an1x * r, py - an1y * r,
                ax - an2x * r, ay - an2y * r,
                ax + an2x * (1f - r), ay + an2y * (1f - r),
                px + an1x * (1f - r), py + an1y * (1f - r),
                color);
    }

    // Quad fading from the full colour on the inner edge to transparent on the outer edge.
    private static void addQuad(List<float[]> verts, List<int[]> cols,
                                float ax, float ay, float bx, float by,
                                float cx, float cy, float dx, float dy, int color) {
        int a = (color >>> 24) & 0xFF;
        // Fully transparent colours add nothing; the faded end keeps the RGB so only alpha changes
        // across the band.
        if (a == 0) return;
        int rgb = color & 0x00FFFFFF;
        // Inner vertices a and b and outer c and d give two triangles; both lists grow in step so
        // submitMesh can pair them by index.
        verts.add(new float[] { ax, ay, bx, by, cx, cy });
        cols.add(new int[] { color, color, rgb });
        verts.add(new float[] { ax, ay, cx, cy, dx, dy });
        cols.add(new int[] { color, rgb, rgb });
    }

    /**
     * Flattens to six floats and three colours per triangle for one shaded call.
     */
    private static void submitMesh(CanvasSink drawer, List<float[]> verts, List<int[]> cols) {
        if (verts.isEmpty()) return;
        float[] vx = new float[verts.size() * 6];
        int[] cs = new int[cols.size() * 3];
        for (int i = 0; i < verts.size(); i++) {
            System.arraycopy(verts.get(i), 0, vx, i * 6, 6);
            System.arraycopy(cols.get(i), 0, cs, i * 3, 3);
        }
        drawer.fillTrianglesShaded(vx, cs);
    }

    /**
     * Appends pixel points for an elliptical arc given in view units; the start point is not added
     * because the previous op placed it.
     */
    private static void appendArc(List<Float> poly,
                                  float x0, float y0, float rx0, float ry0, float xarDeg,
                                  boolean largeArc, boolean sweep,
                                  float x1, float y1,
                                  float offX, float offY, float s) {
        // A zero radius degenerates to a straight line.
        if (rx0 == 0f || ry0 == 0f) {
            poly.add(offX + x1 * s); poly.add(offY + y1 * s);
            return;
        }
        float rx = Math.abs(rx0), ry = Math.abs(ry0);
        double phi = Math.toRadians(xarDeg);
        double cosP = Math.cos(phi), sinP = Math.sin(phi);

        // Half the chord, rotated into the ellipse's axes so the centre is solved as for an
        // unrotated ellipse.
        double dx2 = (x0 - x1) / 2.0, dy2 = (y0 - y1) / 2.0;
        double x1p = cosP * dx2 + sinP * dy2;
        double y1p = -sinP * dx2 + cosP * dy2;
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        // lambda above 1 means the radii cannot reach the end point; scaling both by its square
        // root makes the ellipse just span the chord.
        if (lambda > 1.0) {
            double sq = Math.sqrt(lambda);
            rx *= (float) sq;
            ry *= (float) sq;
        }
        // The flags pick one of the two possible centres.
        double sign = (largeArc == sweep) ? -1.0 : 1.0;
        double num = rx * rx * ry * ry - rx * rx * y1p * y1p - ry * ry * x1p * x1p;
        double den = rx * rx * y1p * y1p + ry * ry * x1p * x1p;
        // Clamping at zero absorbs rounding when the radii were just scaled up and the centre sits
        // at the chord midpoint.
        double coef = sign * Math.sqrt(Math.max(0.0, num / den));
        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;
        double cx = cosP * cxp - sinP * cyp + (x0 + x1) / 2.0;
        double cy = sinP * cxp + cosP * cyp + (y0 + y1) / 2.0;

        double theta1 = vectorAngle(1, 0, (x1p - cxp) / rx, (y1p - cyp) / ry);
        double dTheta = vectorAngle((x1p - cxp) / rx, (y1p - cyp) / ry,
                                    (-x1p - cxp) / rx, (-y1p - cyp) / ry);
        // Adds or removes a full turn so the sweep direction matches the sweep flag.
        if (!sweep && dTheta > 0) dTheta -= 2 * Math.PI;
        else if (sweep && dTheta < 0) dTheta += 2 * Math.PI;

        // Example: a half turn (dTheta = π) gives ceil(2 × 4) = 8 chords; small arcs still get 2.
        int n = Math.max(2, (int) Math.ceil((Math.abs(dTheta) / (Math.PI / 2)) * ARC_SEGMENTS_PER_QUARTER));
        for (int i = 1; i <= n; i++) {
            double t = theta1 + dTheta * i / n;
            double px = cx + rx * Math.cos(t) * cosP - ry * Math.sin(t) * sinP;
            double py = cy + rx * Math.cos(t) * sinP + ry * Math.sin(t) * cosP;
            poly.add(offX + (float) px * s); poly.add(offY + (float) py * s);
        }
    }

    /**
     * Signed angle from u to v in [-π, π], negative when the cross product is negative; the clamp
     * keeps acos defined when rounding pushes the cosine past ±1.
     */
    private static double vectorAngle(double ux, double uy, double vx, double vy) {
        double dot = ux * vx + uy * vy;
        double len = Math.sqrt((ux * ux + uy * uy) * (vx * vx + vy * vy));
        double ang = Math.acos(Math.max(-1.0, Math.min(1.0, dot / len)));
        if (ux * vy - uy * vx < 0) ang = -ang;
        return ang;
    }
}
