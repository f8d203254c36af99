/*
 * Paints SVG element trees into a RasterImage on the CPU. drawShape walks groups recursively,
 * composing each matrix with the parent's and merging styles with the inherited one. Each leaf
 * becomes a flat x,y point list: four rect corners, 32 samples for a circle or ellipse, polygon
 * points, or one list per path subpath. drawPath transforms the list, fills closed outlines with
 * the even-odd scanline filler and strokes edges as one-pixel Bresenham lines. The ox, oy pair is
 * subtracted from every coordinate to map world positions onto pixel indices.
 */
package com.ixleria.internal;

import com.ixleria.internal.SvgElement.Matrix;
import com.ixleria.internal.SvgElement.Style;

/**
 * Software rasterizer for {@link SvgElement}s. It paints rects, circles,
 * ellipses, lines, polygons and paths, with their fill and stroke colours,
 * onto a {@link RasterImage}.
 */
public final class ShapeRasterizer {

    // ----- polygon fill: scanline with even-odd pairing ---------------------

    public static void fillPolygon(RasterImage pixels, float[] points, float ox, float oy, int argb) {
        // At least three vertices are needed to enclose area; a trailing odd value is dropped by
        // the halving below.
        if (points == null || points.length < 6) {
            return;
        }
        int n = points.length / 2;
        float[] px = new float[n];
        float[] py = new float[n];
        float yMin = Float.POSITIVE_INFINITY;
        float yMax = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            px[i] = points[i * 2] - ox;
            py[i] = points[i * 2 + 1] - oy;
            if (py[i] < yMin) {
                yMin = py[i];
            }
            if (py[i] > yMax) {
                yMax = py[i];
            }
        }
        // Rows are clamped to the image. For example, yMin 2.3 and yMax 5.7 give rows 2 to 6; a
        // row past the shape just finds no crossings.
        int y0 = Math.max(0, (int) Math.floor(yMin));
        int y1 = Math.min(pixels.height - 1, (int) Math.ceil(yMax));
        // Each edge crosses a scanline at most once, so n slots are enough.
        float[] xs = new float[n];
        for (int y = y0; y <= y1; y++) {
            int count = 0;
            // Sampling at the pixel centre keeps a row from landing exactly on integer vertex
            // heights.
            float scan = y + 0.5f;
            for (int i = 0; i < n; i++) {
                // Wrapping j back to 0 joins the last vertex to the first, so the outline is
                // treated as closed.
                int j = (i + 1) % n;
                float ay = py[i];
                float by = py[j];
                // Horizontal edges never cross a centre line, and skipping them avoids dividing by
                // zero below.
                if (ay == by) {
                    continue;
                }
                // Each edge covers y from its lower end up to, but not including, its upper end. A
                // vertex where the outline passes straight through is therefore counted once, a
                // valley twice and a peak not at all, which keeps the crossings paired.
                if ((ay <= scan && by > scan) || (by <= scan && ay > scan)) {
                    // Linear interpolation along the edge: from (0,0) to (10,10) at scan 3.5 this
                    // gives x 3.5.
                    float x = px[i] + (scan - ay) / (by - ay) * (px[j] - px[i]);
                    xs[count++] = x;
                }
            }
            // Insertion sort puts the crossings in ascending order; a row has few of them.
            for (int i = 1; i < count; i++) {
                float v = xs[i];
                int j = i - 1;
                while (j >= 0 && xs[j] > v) {
                    xs[j + 1] = xs[j];
                    j--;
                }
                xs[j + 1] = v;
            }
            // Even-odd rule: fill from the first crossing to the second, the third to the fourth,
            // and so on; an unpaired last crossing is left out.
            for (int i = 0; i + 1 < count; i += 2) {
                // A pixel is filled when its index lies between the rounded-in crossings: 1.2 and
                // 4.8 fill pixels 2 to 4.
                int xa = Math.max(0, (int) Math.ceil(xs[i]));
                int xb = Math.min(pixels.width - 1, (int) Math.floor(xs[i + 1]));
                for (int x = xa; x <= xb; x++) {
                    pixels.blendAt(x, y, argb);
                }
            }
        }
    }

    // ----- line / stroke: Bresenham -----------------------------------------

    public static void drawLine(RasterImage pixels, float x0, float y0, float x1, float y1,
                                float ox, float oy, int argb) {
        int ix0 = Math.round(x0 - ox);
        int iy0 = Math.round(y0 - oy);
        int ix1 = Math.round(x1 - ox);
        int iy1 = Math.round(y1 - oy);
        int dx = Math.abs(ix1 - ix0);
        // dy is kept negative so that a single error term, dx + dy, drives stepping in every
        // octant.
        int dy = -Math.abs(iy1 - iy0);
        int sx = ix0 < ix1 ? 1 : -1;
        int sy = iy0 < iy1 ? 1 : -1;
        int err = dx + dy;
        int x = ix0;
        int y = iy0;
        // Both endpoints are plotted; the loop ends only on reaching the rounded end pixel.
        while (true) {
            pixels.blendAt(x, y, argb);
            if (x == ix1 && y == iy1) {
                break;
            }
            // Doubling the error decides whether to step in x, in y or in both for a diagonal
            // step.
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    // ----- dispatch: a shape under its ancestors' transform and style --------

    public static void drawShape(RasterImage pixels, SvgElement shape, SvgElement.Matrix m,
                                 SvgElement.Style inherited, int color, float ox, float oy) {
        // Groups paint nothing themselves.
        if (shape instanceof SvgElement.StyledGroup group) {
            // A group passes its combined transform and merged style down to
            // each child.
            Matrix sm = m.multiply(group.getTransform());
            Style sc = group.getStyle().merge(inherited);
            for (SvgElement child : group.getChildren()) {
                drawShape(pixels, child, sm, sc, color, ox, oy);
            }
            return;
        }
        // Each leaf composes its own transform onto m and merges its style with the inherited one
        // before painting.
        if (shape instanceof SvgElement.Rect r) {
            drawPath(pixels, rectCorners(r), true, m.multiply(r.getTransform()), r.getStyle().merge(inherited), color, ox, oy);
        } else if (shape instanceof SvgElement.Circle c) {
            // A circle is an ellipse with both radii set to r.
            drawPath(pixels, circlePoints(c.getCx(), c.getCy(), c.getR(), c.getR()), true, m.multiply(c.getTransform()), c.getStyle().merge(inherited), color, ox, oy);
        } else if (shape instanceof SvgElement.Ellipse e) {
            drawPath(pixels, circlePoints(e.getCx(), e.getCy(), e.getRx(), e.getRy()), true, m.multiply(e.getTransform()), e.getStyle().merge(inherited), color, ox, oy);
        } else if (shape instanceof SvgElement.Line l) {
            drawLineShape(pixels, l, m.multiply(l.getTransform()), l.getStyle().merge(inherited), color, ox, oy);
        } else if (shape instanceof SvgElement.Polygon p) {
            drawPath(pixels, p.getPoints(), p.isClosed(), m.multiply(p.getTransform()), p.getStyle().merge(inherited), color, ox, oy);
        } else if (shape instanceof SvgElement.Path path) {
            // All subpaths share one transform and style, but each is filled on its own, so one
            // subpath never cuts a hole in another.
            Matrix pm = m.multiply(path.getTransform());
            Style ps = path.getStyle().merge(inherited);
            for (SvgElement.Path.Subpath sub : path.getSubpaths()) {
                drawPath(pixels, sub.getPoints(), sub.isClosed(), pm, ps, color, ox, oy);
            }
        }
    }

    // ----- shared fill/stroke for a point path ------------------------------

    private static void drawPath(RasterImage pixels, float[] worldPts, boolean closed,
                                 Matrix m, Style s, int color, float ox, float oy) {
        // Fewer than two points give no segment to draw.
        if (worldPts.length < 4) {
            return; // a degenerate (single-point) subpath has nothing to paint
        }
        // Fill and stroke are resolved on their own; null means that part is not painted.
        Integer fill = resolveFillColor(s, color);
        Integer stroke = resolveStrokeColor(s, color);
        int nPts = worldPts.length / 2;
        float[] transformed = new float[nPts * 2];
        for (int i = 0; i < nPts; i++) {
            transformed[i * 2] = m.transformX(worldPts[i * 2], worldPts[i * 2 + 1]);
            transformed[i * 2 + 1] = m.transformY(worldPts[i * 2], worldPts[i * 2 + 1]);
        }
        // Only closed outlines with a nonzero alpha byte are filled.
        if (closed && fill != null && ((fill >>> 24) & 0xFF) > 0) {
            fillPolygon(pixels, transformed, ox, oy, fill);
        }
        if (stroke != null && ((stroke >>> 24) & 0xFF) > 0) {
            for (int i = 0; i + 3 < transformed.length; i += 2) {
                drawLine(pixels, transformed[i], transformed[i + 1],
                        transformed[i + 2], transformed[i + 3], ox, oy, stroke);
            }
            // Closing adds the edge from the last point back to the first.
            if (closed) {
                drawLine(pixels, transformed[transformed.length - 2], transformed[transformed.length - 1],
                        transformed[0], transformed[1], ox, oy, stroke);
            }
        }
    }

    private static void drawLineShape(RasterImage pixels, SvgElement.Line l,
                                      Matrix m, Style s, int color, float ox, float oy) {
        // A line has no interior, so only the stroke is looked up.
        Integer stroke = resolveStrokeColor(s, color);
        if (stroke == null) {
            return;
        }
        float x1 = m.transformX(l.getX1(), l.getY1());
        float y1 = m.transformY(l.getX1(), l.getY1());
        float x2 = m.transformX(l.getX2(), l.getY2());
        float y2 = m.transformY(l.getX2(), l.getY2());
        drawLine(pixels, x1, y1, x2, y2, ox, oy, stroke);
    }

    /**
     * Resolves a shape's effective fill colour. The {@link
     * SvgElement#CURRENT_COLOR} sentinel resolves to {@code color}; any other
     * paint reference is not paintable here and gives {@code null}; otherwise
     * the style's own fill colour is returned, which may be {@code null}.
     */
    private static Integer resolveFillColor(Style style, int color) {
        String paintRef = style.getFillPaintRef();
        // The test is by reference, so only the sentinel instance itself matches, not an equal
        // string.
        if (paintRef == SvgElement.CURRENT_COLOR) {
            return color;
        }
        if (paintRef != null) {
            return null;
        }
        return style.getFillRgba();
    }

    /**
     * Stroke analogue of {@link #resolveFillColor}: {@code currentColor}
     * resolves to {@code color}, any other paint reference to {@code null},
     * otherwise the style's own stroke colour.
     */
    private static Integer resolveStrokeColor(Style style, int color) {
        String paintRef = style.getStrokePaintRef();
        if (paintRef == SvgElement.CURRENT_COLOR) {
            return color;
        }
        if (paintRef != null) {
            return null;
        }
        return style.getStrokeRgba();
    }

    private static float[] rectCorners(SvgElement.Rect r) {
        // The corners run x, then x plus width, then back down the far edge, so the outline stays
        // in order for the filler.
        return new float[]{
                r.getX(), r.getY(),
                r.getX() + r.getW(), r.getY(),
                r.getX() + r.getW(), r.getY() + r.getH(),
                r.getX(), r.getY() + r.getH(),
        };
    }

    private static float[] circlePoints(float cx, float cy, float rx, float ry) {
        // Thirty-two samples step the angle by 11.25 degrees, starting at (cx + rx, cy).
        final int SEGMENTS = 32;
        float[] pts = new float[SEGMENTS * 2];
        for (int i = 0; i < SEGMENTS; i++) {
            double theta = 2.0 * Math.PI * i / SEGMENTS;
            pts[i * 2] = cx + (float) Math.cos(theta) * rx;
            pts[i * 2 + 1] = cy + (float) Math.sin(theta) * ry;
        }
        return pts;
    }
}
