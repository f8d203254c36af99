/*
 * Turns a flat array of x,y points into fill primitives for a stroked line: the centerline pieces
 * as LineSegment values, plus Triangle values for joins and caps in a second list. stroke forwards
 * to strokeWithArcSegments with the default fan count. That method fills in defaults and, if
 * dashes are given, cuts the path into pieces with applyDash. It then runs strokeSubpath on each
 * piece. strokeSubpath, addJoin, addArc and addCap all append to the same two lists, which the
 * returned StrokeOutline holds; no state is kept between calls.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts strokes into filled outline geometry.
 * <p>
 * The output is a set of:
 * <ul>
 * <li>Line segments of the stroked path</li>
 * <li>Join and cap fills as triangles (fans for round joins and caps)</li>
 * </ul>
 * </p>
 */
public final class StrokeOutliner {

    /**
     * Number of fan triangles per round join or round cap when callers use stroke rather than
     * strokeWithArcSegments.
     */
    private static final int ROUND_SEGMENTS = 6;

    /**
     * Segments are centerline pieces with no width applied; joinFills collects both the join
     * triangles and the cap triangles.
     */
    public record StrokeOutline(List<LineSegment> segments, List<Triangle> joinFills) {
        public List<LineSegment> getSegments() {
            return segments;
        }

        public List<Triangle> getJoinFills() {
            return joinFills;
        }
    }

    /**
     * One centerline piece between two consecutive path points.
     */
    public record LineSegment(float x1, float y1, float x2, float y2) {
        public float getX1() {
            return x1;
        }

        public float getY1() {
            return y1;
        }

        public float getX2() {
            return x2;
        }

        public float getY2() {
            return y2;
        }
    }

    public record Triangle(float ax, float ay, float bx, float by, float cx, float cy) {
        public float getAx() {
            return ax;
        }

        public float getAy() {
            return ay;
        }

        public float getBx() {
            return bx;
        }

        public float getBy() {
            return by;
        }

        public float getCx() {
            return cx;
        }

        public float getCy() {
            return cy;
        }
    }

    /**
     * Convert a polyline/polygon to an outline using the default arc segment count.
     *
     * @see #strokeWithArcSegments
     */
    public static StrokeOutline stroke(
            float[] xy,
            boolean closed,
            float strokeWidth,
            SvgElement.LineCap cap,
            SvgElement.LineJoin join,
            float miterLimit,
            float[] dashArray,
            float dashOffset) {
        return strokeWithArcSegments(xy, closed, strokeWidth, cap, join, miterLimit, dashArray, dashOffset,
                ROUND_SEGMENTS);
    }

    /**
     * Convert a polyline/polygon to an outline using a specific arc segment count.
     *
     * @param xy           Flat (x,y) point pairs.
     * @param closed       True if polygon/shape is closed.
     * @param strokeWidth  Stroke width.
     * @param cap          Stroke line cap.
     * @param join         Stroke line join.
     * @param miterLimit   Miter clamp.
     * @param dashArray    Optional dash intervals.
     * @param dashOffset   Offset into the dash pattern.
     * @param arcSegments  Segments used to approximate round caps/joins.
     * @return Filled outline geometry.
     */
    public static StrokeOutline strokeWithArcSegments(
            float[] xy,
            boolean closed,
            float strokeWidth,
            SvgElement.LineCap cap,
            SvgElement.LineJoin join,
            float miterLimit,
            float[] dashArray,
            float dashOffset,
            int arcSegments) {
        // Both lists exist before the input check, so rejected input still yields an empty,
        // non-null outline.
        List<LineSegment> segments = new ArrayList<>();
        List<Triangle> joinFills = new ArrayList<>();

        // Fewer than four floats means fewer than two points, so there is nothing to stroke.
        if (xy == null || xy.length < 4) {
            return new StrokeOutline(segments, joinFills);
        }

        // A null cap becomes BUTT, a null join becomes MITER and a non-positive miter limit
        // becomes 4. An arc count below 1 is raised to 1, so 0 or -3 give a one-triangle fan.
        SvgElement.LineCap safeCap = cap != null ? cap : SvgElement.LineCap.BUTT;
        SvgElement.LineJoin safeJoin = join != null ? join : SvgElement.LineJoin.MITER;
        float safeMiter = miterLimit > 0f ? miterLimit : 4f;
        int safeRoundSegments = Math.max(1, arcSegments);

        List<float[]> subpaths;
        if (dashArray != null && dashArray.length > 0) {
            subpaths = applyDash(xy, closed, dashArray, dashOffset);
        } else {
            // Without dashes, a closed shape gets its first point repeated at the end, so the
            // closing edge is drawn as an ordinary segment.
            subpaths = List.of(closed ? closePolyline(xy) : xy);
        }

        for (float[] subpath : subpaths) {
            // Dash pieces are never treated as closed, even for a closed input, so each dash is
            // capped at both ends; only an undashed closed path gets the closing join.
            boolean subClosed = closed && (dashArray == null || dashArray.length == 0);
            SvgElement.LineCap useCap = safeCap;
            strokeSubpath(subpath, subClosed, strokeWidth, useCap, safeJoin,
                    safeMiter, safeRoundSegments, segments, joinFills);
        }

        return new StrokeOutline(segments, joinFills);
    }

    /**
     * Convert a single subpath into filled segments/joins.
     */
    private static void strokeSubpath(
            float[] points,
            boolean closed,
            float strokeWidth,
            SvgElement.LineCap cap,
            SvgElement.LineJoin join,
            float miterLimit,
            int roundSegments,
            List<LineSegment> segments,
            List<Triangle> joinFills) {
        int n = points.length / 2;
        if (n < 2) {
            return;
        }

        // One LineSegment per consecutive pair, so n points give n - 1 segments.
        for (int i = 0; i + 1 < n; i++) {
            float x1 = points[i * 2];
            float y1 = points[i * 2 + 1];
            float x2 = points[(i + 1) * 2];
            float y2 = points[(i + 1) * 2 + 1];
            segments.add(new LineSegment(x1, y1, x2, y2));
        }

        // Joins at interior vertices.
        for (int i = 1; i + 1 < n; i++) {
            // Vertex i uses i - 1 and i + 1 as neighbours; with only two points this loop never
            // runs.
            addJoin(points, i, strokeWidth, join, miterLimit, roundSegments, joinFills, i - 1, i + 1);
        }

        // For closed shapes, include the closing join (last -> 0 -> 1)
        if (closed && n >= 3) {
            // After closePolyline the last point is a copy of point 0, so n - 2 is the real
            // previous vertex; using n - 1 would give a zero-length edge, which addJoin skips.
            addJoin(points, 0, strokeWidth, join, miterLimit, roundSegments, joinFills, n - 2, 1);
        } else {
            // Caps for open polylines/polygons.
            addCap(points[0], points[1], points[2], points[3], strokeWidth, cap, roundSegments, joinFills, true);
            // Each cap gets the endpoint first and its neighbour second, so addCap can derive the
            // direction pointing out of the path at that end.
            addCap(points[(n - 1) * 2], points[(n - 1) * 2 + 1], points[(n - 2) * 2], points[(n - 2) * 2 + 1],
                    strokeWidth, cap, roundSegments, joinFills, false);
        }
    }

    /**
     * Add a join fill at vertex.
     */
    private static void addJoin(
            float[] points,
            int index,
            float strokeWidth,
            SvgElement.LineJoin join,
            float miterLimit,
            int roundSegments,
            List<Triangle> joinFills,
            int prevIndex,
            int nextIndex) {
        float px = points[prevIndex * 2];
        float py = points[prevIndex * 2 + 1];
        float cx = points[index * 2];
        float cy = points[index * 2 + 1];
        float nx = points[nextIndex * 2];
        float ny = points[nextIndex * 2 + 1];

        // Offsets and the miter length are measured from the centerline, so half the width is
        // used.
        float hw = strokeWidth * 0.5f;

        float v1x = cx - px;
        float v1y = cy - py;
        float v2x = nx - cx;
        float v2y = ny - cy;
        float len1 = (float) Math.hypot(v1x, v1y);
        float len2 = (float) Math.hypot(v2x, v2y);
        // A repeated point leaves an edge with no direction, so no join is added.
        if (len1 < 1e-6f || len2 < 1e-6f) {
            return;
        }
        v1x /= len1;
        v1y /= len1;
        v2x /= len2;
        v2y /= len2;

        // Each normal is the unit direction rotated +90 degrees, (-y, x), pointing to the left of
        // travel.
        float n1x = -v1y;
        float n1y = v1x;
        float n2x = -v2y;
        float n2y = v2x;

        // turn is the incoming direction dotted with the outgoing normal, which equals minus their
        // cross product. For v1 = (1,0) and v2 = (0,1) it is -1, so side = -1 and the offsets move
        // to the right, the outer side of that left turn; a straight continuation gives 0 and side
        // 1.
        float turn = (v1x * n2x + v1y * n2y);
        float side = turn < 0f ? -1f : 1f;

        // Offsets on the outside of the turn only (side).
        float o1x = cx + n1x * hw * side;
        float o1y = cy + n1y * hw * side;
        float o2x = cx + n2x * hw * side;
        float o2y = cy + n2y * hw * side;

        // Bevel fills the gap between the two outer offset corners with one triangle.
        if (join == SvgElement.LineJoin.BEVEL) {
            joinFills.add(new Triangle(cx, cy, o1x, o1y, o2x, o2y));
            return;
        }
        if (join == SvgElement.LineJoin.ROUND) {
            addArc(o1x, o1y, o2x, o2y, cx, cy, roundSegments, joinFills);
            return;
        }

        // MITER: intersect offset lines; clamp based on miter limit.
        float ix = n1x + n2x;
        // The sum of the normals points along the bisector. Its length il equals 2·cos(θ/2) for a
        // turn of θ, so it nears 0 when the path almost doubles back; the miter would then be
        // unbounded, so a bevel is used.
        float iy = n1y + n2y;
        float il = (float) Math.hypot(ix, iy);
        if (il < 1e-4f) {
            joinFills.add(new Triangle(cx, cy, o1x, o1y, o2x, o2y));
            return;
        }
        ix /= il;
        iy /= il;

        // miterLen = hw / cos(θ/2) is the distance from the vertex to the miter tip, and the ratio
        // is 1 / cos(θ/2). For a 90-degree turn il = √2, so miterLen ≈ 1.414·hw, and 1.414 stays
        // under the default limit of 4; sharper turns past the limit fall back to a bevel.
        float miterLen = hw / Math.max(1e-4f, il * 0.5f);
        float miterRatio = miterLen / hw;
        if (miterRatio > miterLimit) {
            joinFills.add(new Triangle(cx, cy, o1x, o1y, o2x, o2y));
            return;
        }

        // The tip lies on the outer side of the bisector. For v1 = (1,0), v2 = (0,1) it is c +
        // (hw, -hw), the square corner between o1 = c + (0, -hw) and o2 = c + (hw, 0).
        float mx = cx + ix * miterLen * side;
        float my = cy + iy * miterLen * side;

        // Two triangles cover the kite formed by the vertex, o1, the tip and o2.
        joinFills.add(new Triangle(cx, cy, o1x, o1y, mx, my));
        joinFills.add(new Triangle(cx, cy, mx, my, o2x, o2y));
    }

    /**
     * Add an arc/triangle fan
     */
    private static void addArc(
            float x1,
            float y1,
            float x2,
            float y2,
            float cx,
            float cy,
            int segments,
            List<Triangle> joinFills) {
        // The radius comes from the first endpoint only; addJoin places both offsets hw from the
        // vertex, so they agree.
        float a1 = (float) Math.atan2(y1 - cy, x1 - cx);
        float a2 = (float) Math.atan2(y2 - cy, x2 - cx);
        float r = (float) Math.hypot(x1 - cx, y1 - cy);

        // Choose shortest sweep.
        float sweep = a2 - a1;
        // Wrapping the sweep into -π..π makes the fan go the short way: from 170 to -170 degrees
        // it sweeps +20, not -340.
        while (sweep > Math.PI) {
            sweep -= 2.0 * Math.PI;
        }
        while (sweep < -Math.PI) {
            sweep += 2.0 * Math.PI;
        }

        // Each step adds a triangle of pivot, previous rim point and next rim point. The last step
        // lands on a1 + sweep, which matches (x2, y2) up to float rounding.
        float px = x1;
        float py = y1;
        float ang = a1;
        for (int i = 1; i <= segments; i++) {
            float t = i / (float) segments;
            ang = a1 + sweep * t;
            float mx = cx + (float) Math.cos(ang) * r;
            float my = cy + (float) Math.sin(ang) * r;
            joinFills.add(new Triangle(cx, cy, px, py, mx, my));
            px = mx;
            py = my;
        }
    }

    /**
     * Add a start/end cap as fill primitives.
     */
    private static void addCap(
            float x,
            float y,
            float ox,
            float oy,
            float strokeWidth,
            SvgElement.LineCap cap,
            int roundSegments,
            List<Triangle> joinFills,
            boolean atStart) {
        // BUTT adds nothing; the stroke ends flat at the endpoint.
        if (cap == SvgElement.LineCap.BUTT) {
            return;
        }

        float hw = strokeWidth * 0.5f;

        // d is the unit vector from the neighbour to the endpoint, pointing out of the path at
        // this end. A zero-length end edge has no direction and gets no cap.
        float dx = x - ox;
        float dy = y - oy;
        float len = (float) Math.hypot(dx, dy);
        if (len < 1e-6f) {
            return;
        }
        dx /= len;
        dy /= len;

        // Normal
        float px = -dy;
        float py = dx;

        // The square cap is a rectangle extending hw past the endpoint: a and b are the side
        // corners at the endpoint, and ex1 and ex2 are the same corners pushed outward along d.
        if (cap == SvgElement.LineCap.SQUARE) {
            float ax = x + px * hw;
            float ay = y + py * hw;
            float bx = x - px * hw;
            float by = y - py * hw;

            float tx = dx * hw;
            float ty = dy * hw;

            float ex1 = ax + tx;
            float ey1 = ay + ty;
            float ex2 = bx + tx;
            float ey2 = by + ty;

            // Two triangles to form a quad.
            joinFills.add(new Triangle(ax, ay, ex1, ey1, ex2, ey2));
            joinFills.add(new Triangle(ax, ay, ex2, ey2, bx, by));
            return;
        }

        // ROUND cap: half-circle fan
        float start = (float) Math.atan2(py, px);
        // Any other cap value gets a round fan. It starts at the left side point and steps
        // π/roundSegments clockwise, half a turn through the outward tip to the right side. For d
        // = (1,0) it runs from π/2 through 0 to -π/2.
        float left = x + px * hw;
        float lefty = y + py * hw;
        float lx = left;
        float ly = lefty;
        for (int i = 1; i <= roundSegments; i++) {
            float ang = start - (float) (Math.PI * i / roundSegments);
            float rx = x + (float) Math.cos(ang) * hw;
            float ry = y + (float) Math.sin(ang) * hw;
            joinFills.add(new Triangle(x, y, lx, ly, rx, ry));
            lx = rx;
            ly = ry;
        }
    }

    /**
     * Split a polyline (or polygon, if closed) into dash-on segments.
     */
    private static List<float[]> applyDash(float[] points, boolean closed, float[] dashArray, float dashOffset) {
        // A closed input gets its closing edge before dashing, so that edge is dashed too. A dash
        // that wraps past the start point stays split into two pieces.
        float[] pts = closed ? closePolyline(points) : points;
        float[] dash = dashArray;

        float total = 0f;
        for (float v : dash) {
            total += v;
        }
        // A pattern summing to zero or less cannot advance along the path, so the whole path is
        // returned as one undashed piece.
        if (total <= 0f) {
            return List.of(pts);
        }

        // If odd number of dash entries, duplicate pattern (SVG rule)
        if ((dash.length % 2) == 1) {
            // An odd-length pattern is repeated once so on and off keep alternating: [5,3,2]
            // becomes [5,3,2,5,3,2], where the second 5 is a gap.
            float[] doubled = new float[dash.length * 2];
            System.arraycopy(dash, 0, doubled, 0, dash.length);
            System.arraycopy(dash, 0, doubled, dash.length, dash.length);
            dash = doubled;
        }

        float period = 0f;
        for (float v : dash) {
            period += v;
        }
        // Java's % keeps the sign of the dividend, so a negative offset is wrapped: -3 with period
        // 10 gives 7.
        float off = dashOffset % period;
        if (off < 0f) {
            off += period;
        }

        List<float[]> out = new ArrayList<>();
        List<Float> current = null;

        // Walks the pattern from its first on entry, using up the offset. For [4,2] and offset 5,
        // the walk passes the 4 and ends 1 unit into the gap, with on false and remaining 1.
        int index = 0;
        boolean on = true;
        float remaining = dash[index];
        while (off > 0f) {
            if (off < remaining) {
                remaining -= off;
                break;
            }
            off -= remaining;
            index = (index + 1) % dash.length;
            on = !on;
            remaining = dash[index];
        }

        int n = pts.length / 2;
        float x0 = pts[0];
        float y0 = pts[1];
        // current holds the points of the dash being built; if the pattern starts on, the first
        // dash begins at the first point.
        if (on) {
            current = new ArrayList<>();
            current.add(x0);
            current.add(y0);
        }

        // A dash that runs over a vertex keeps the same current list, so the vertex becomes an
        // interior point and later gets a join.
        for (int i = 1; i < n; i++) {
            float x1 = pts[i * 2];
            float y1 = pts[i * 2 + 1];

            // For a zero-length edge segLeft is 0 and the loop is skipped, so frac never divides
            // by zero.
            float segLen = (float) Math.hypot(x1 - x0, y1 - y0);
            float segLeft = segLen;
            float lastX = x0;
            float lastY = y0;

            while (segLeft > 0f) {
                // Each step runs to the end of the edge or the end of the current dash entry,
                // whichever comes first. frac is the share of the edge covered after the step and
                // places the new point.
                float step = Math.min(segLeft, remaining);
                float frac = (segLen - (segLeft - step)) / segLen;
                float nx = x0 + (x1 - x0) * frac;
                float ny = y0 + (y1 - y0) * frac;

                if (on) {
                    // Opens a dash at the last point reached if none is open.
                    if (current == null) {
                        current = new ArrayList<>();
                        current.add(lastX);
                        current.add(lastY);
                    }
                    current.add(nx);
                    current.add(ny);
                } else {
                    // The first off step ends the dash; only dashes with at least two points (four
                    // floats) are kept.
                    if (current != null && current.size() >= 4) {
                        out.add(toFloatArray(current));
                    }
                    current = null;
                }

                lastX = nx;
                lastY = ny;
                segLeft -= step;
                remaining -= step;
                // The small tolerance absorbs float rounding, so a dash ending at an edge end does
                // not leave a sliver. A new on phase opens the next dash right at the switch
                // point.
                if (remaining <= 1e-4f) {
                    index = (index + 1) % dash.length;
                    on = !on;
                    remaining = dash[index];
                    if (on && current == null) {
                        current = new ArrayList<>();
                        current.add(lastX);
                        current.add(lastY);
                    }
                }
            }

            x0 = x1;
            y0 = y1;
        }

        // Keeps the final dash when it runs to the end of the path.
        if (current != null && current.size() >= 4) {
            out.add(toFloatArray(current));
        }

        return out;
    }

    /**
     * Duplicate the first point at the end so the loop shares coordinates.
     *
     * @param points Flat (x,y) pairs.
     * @return Closed polyline array with an extra vertex copy.
     */
    private static float[] closePolyline(float[] points) {
        // Needs at least one point; the result is two floats longer than the input.
        float[] out = new float[points.length + 2];
        System.arraycopy(points, 0, out, 0, points.length);
        out[points.length] = points[0];
        out[points.length + 1] = points[1];
        return out;
    }

    /**
     * Unbox a List of Float values into a float array.
     *
     * @param v Source values (non-null elements).
     * @return Primitive float array copy.
     */
    private static float[] toFloatArray(List<Float> v) {
        // Unboxes each element into a new primitive array; the lists built in applyDash hold only
        // non-null coordinates.
        float[] out = new float[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = v.get(i);
        }
        return out;
    }
}
