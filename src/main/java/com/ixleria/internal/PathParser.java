/*
 * Turns an SVG path data string into a list of polyline subpaths in which curves and arcs have
 * been replaced by line segments. parsePathWithTolerance drives a small Tokenizer: it reads one
 * command letter, then repeats that command for as long as numbers follow. While doing so it
 * tracks the current point, the subpath start and the last cubic and quadratic control points.
 * Cubic, quadratic and arc segments go to recursive subdividers that append points to the same
 * coordinate list until each piece is within the flatness tolerance. A moveto or the end of input
 * emits an open subpath, and a closepath emits a closed one.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Parse SVG path data into engine-native manta path subpaths.
 */
public final class PathParser {

    /**
     * Maximum distance, in path units, that a curve's control points may lie from its chord. It is
     * squared into FLATNESS_SQ (0.25) because the flatness tests compare squared distances.
     */
    static final float DEFAULT_FLATNESS = 0.5f;
    /** Default path flattening tolerance, measured as distance squared. */
    private static final float FLATNESS_SQ = DEFAULT_FLATNESS * DEFAULT_FLATNESS;

    /** Coordinate count past which curves are no longer subdivided. */
    private static final int MAX_SUBPATH_POINTS = 100_000;

    /**
     * Parse an SVG path {@code d} attribute into flattened subpaths.
     * Curves are approximated with line segments at the default tolerance.
     *
     * @param d the SVG path data string (e.g. {@code "M10 10 Q20 0 30 10"})
     * @return list of subpaths, each with flattened float[] vertices
     */
    public static List<SvgElement.Path.Subpath> parsePath(final String d) {
        // Delegates with 0.25, so a control point may lie up to 0.5 units from its chord before a
        // curve is split.
        return parsePathWithTolerance(d, FLATNESS_SQ);
    }

    /**
     * Same as parsePath but with a caller-chosen tolerance, given as the square of the allowed
     * control-point distance (pass 1.0f for 1 unit). Malformed numbers, flags or stray characters
     * surface as IllegalStateException from the tokenizer.
     */
    public static List<SvgElement.Path.Subpath> parsePathWithTolerance(final String d, final float flatnessSquared) {
        // Null or whitespace-only input yields a new, empty, mutable list rather than an error.
        if ((d == null) || d.isBlank()) return new ArrayList<>();

        final List<SvgElement.Path.Subpath> result = new ArrayList<>();
        final Tokenizer tok = new Tokenizer(d);
        // Flattened x,y pairs of the subpath being built. It is replaced with a new list whenever
        // a subpath is emitted; toFloatArray copies the values out first.
        List<Float> coords = new ArrayList<>();
        // State kept across commands: the current point (cx, cy), the subpath start that Z
        // restores, the last cubic's second control point and the last quadratic control point. S
        // and T reflect the last two.
        float cx = 0f;
        float cy = 0f;
        float startX = 0f;
        float startY = 0f;
        float lastCtrlX = 0f;
        float lastCtrlY = 0f;
        float lastCtrlQX = 0f;
        float lastCtrlQY = 0f;
        // Upper-cased command of the previous segment. After an M it holds 'L', because the M case
        // rewrites command before it is stored.
        char lastCmd = ' ';

        while (tok.hasNext()) {
            final char rawCommand = tok.nextCommand();
            // Case only selects relative coordinates; the switch works on the upper-case letter.
            final boolean relative = Character.isLowerCase(rawCommand);
            char command = Character.toUpperCase(rawCommand);

            // Each pass consumes one parameter set, and the loop repeats the command while the
            // next token is a number, so "L1 2 3 4" draws two lines.
            while (true) {
                // After a closepath, the next drawing command starts a new subpath at the restored
                // start point, so that point is seeded into the empty list. M supplies its own
                // start, and Z has nothing to draw.
                if ((lastCmd == 'Z') && coords.isEmpty() && (command != 'M') && (command != 'Z')) {
                    coords.add(cx);
                    coords.add(cy);
                }
                switch (command) {
                    case 'M' -> {
                        // A moveto ends any subpath in progress as open.
                        if (!coords.isEmpty()) {
                            result.add(new SvgElement.Path.Subpath(toFloatArray(coords), false));
                            coords = new ArrayList<>();
                        }
                        final float x = tok.nextFloat();
                        final float y = tok.nextFloat();
                        cx = relative ? cx + x : x;
                        cy = relative ? cy + y : y;
                        startX = cx;
                        startY = cy;
                        coords.add(cx);
                        coords.add(cy);
                        // Further pairs after a moveto are linetos and keep the same relative
                        // flag, so "m1 1 2 2" lines from (1,1) to (3,3).
                        command = 'L';
                    }
                    case 'L' -> {
                        final float x = tok.nextFloat();
                        final float y = tok.nextFloat();
                        cx = relative ? cx + x : x;
                        cy = relative ? cy + y : y;
                        coords.add(cx);
                        coords.add(cy);
                    }
                    // H keeps cy and V keeps cx, yet both still emit a full x,y pair.
                    case 'H' -> {
                        final float x = tok.nextFloat();
                        cx = relative ? cx + x : x;
                        coords.add(cx);
                        coords.add(cy);
                    }
                    case 'V' -> {
                        final float y = tok.nextFloat();
                        cy = relative ? cy + y : y;
                        coords.add(cx);
                        coords.add(cy);
                    }
                    case 'C' -> {
                        float c1x = tok.nextFloat();
                        float c1y = tok.nextFloat();
                        float c2x = tok.nextFloat();
                        float c2y = tok.nextFloat();
                        float ex = tok.nextFloat();
                        float ey = tok.nextFloat();
                        // Every relative cubic coordinate is an offset from the segment's start
                        // point, not chained from the previous coordinate.
                        if (relative) {
                            c1x += cx;
                            c1y += cy;
                            c2x += cx;
                            c2y += cy;
                            ex += cx;
                            ey += cy;
                        }
                        // Appends only points after the start, which is already in coords as the
                        // previous segment's end.
                        addCubicFlattened(coords, cx, cy, c1x, c1y, c2x, c2y, ex, ey, flatnessSquared);
                        // Kept in absolute form so a following S can reflect it.
                        lastCtrlX = c2x;
                        lastCtrlY = c2y;
                        cx = ex;
                        cy = ey;
                    }
                    case 'S' -> {
                        float c1x;
                        float c1y;
                        // Reflects the previous cubic's second control point through the current
                        // point: current (10,10) and last control (8,6) give (12,14). After any
                        // other command, the first control point equals the current point.
                        if ((lastCmd == 'C') || (lastCmd == 'S')) {
                            c1x = (2f * cx) - lastCtrlX;
                            c1y = (2f * cy) - lastCtrlY;
                        } else {
                            c1x = cx;
                            c1y = cy;
                        }
                        float c2x = tok.nextFloat();
                        float c2y = tok.nextFloat();
                        float ex = tok.nextFloat();
                        float ey = tok.nextFloat();
                        // Only the explicit points are offset; the reflected control point is
                        // already absolute.
                        if (relative) {
                            c2x += cx;
                            c2y += cy;
                            ex += cx;
                            ey += cy;
                        }
                        addCubicFlattened(coords, cx, cy, c1x, c1y, c2x, c2y, ex, ey, flatnessSquared);
                        lastCtrlX = c2x;
                        lastCtrlY = c2y;
                        cx = ex;
                        cy = ey;
                    }
                    case 'Q' -> {
                        float q1x = tok.nextFloat();
                        float q1y = tok.nextFloat();
                        float ex = tok.nextFloat();
                        float ey = tok.nextFloat();
                        if (relative) {
                            q1x += cx;
                            q1y += cy;
                            ex += cx;
                            ey += cy;
                        }
                        addQuadFlattened(coords, cx, cy, q1x, q1y, ex, ey, flatnessSquared);
                        lastCtrlQX = q1x;
                        lastCtrlQY = q1y;
                        cx = ex;
                        cy = ey;
                    }
                    case 'T' -> {
                        float q1x;
                        float q1y;
                        // Reflection works as in S, using the last quadratic control point. T
                        // stores its own reflected point, so a chain of T commands keeps
                        // reflecting.
                        if ((lastCmd == 'Q') || (lastCmd == 'T')) {
                            q1x = (2f * cx) - lastCtrlQX;
                            q1y = (2f * cy) - lastCtrlQY;
                        } else {
                            q1x = cx;
                            q1y = cy;
                        }
                        float ex = tok.nextFloat();
                        float ey = tok.nextFloat();
                        if (relative) {
                            ex += cx;
                            ey += cy;
                        }
                        addQuadFlattened(coords, cx, cy, q1x, q1y, ex, ey, flatnessSquared);
                        lastCtrlQX = q1x;
                        lastCtrlQY = q1y;
                        cx = ex;
                        cy = ey;
                    }
                    case 'A' -> {
                        final float arcRx = tok.nextFloat();
                        final float arcRy = tok.nextFloat();
                        final float xAxisRotation = tok.nextFloat();
                        // Flags are read one character each, so a compact form such as "0 1120 20"
                        // yields rotation 0, flags 1 and 1, and end point (20,20).
                        final float largeArcFlag = tok.nextFlag();
                        final float sweepFlag = tok.nextFlag();
                        float ex = tok.nextFloat();
                        float ey = tok.nextFloat();
                        // Radii and rotation are never offset; only the end point is relative.
                        if (relative) {
                            ex += cx;
                            ey += cy;
                        }
                        addArc(coords, cx, cy, arcRx, arcRy, xAxisRotation, largeArcFlag != 0f, sweepFlag != 0f, ex, ey, flatnessSquared);
                        cx = ex;
                        cy = ey;
                    }
                    // Emits the points as a closed subpath, or nothing if none are pending. It
                    // then returns the current point to the subpath start, so later relative
                    // commands measure from there.
                    case 'Z' -> {
                        if (!coords.isEmpty()) {
                            result.add(new SvgElement.Path.Subpath(toFloatArray(coords), true));
                            coords = new ArrayList<>();
                        }
                        cx = startX;
                        cy = startY;
                    }
                    default -> throw new IllegalArgumentException("Unsupported path command: " + rawCommand);
                }

                // Stored after the case runs, so that S and T on the next pass see what this
                // segment was.
                lastCmd = command;
                // Z takes no parameters and never repeats; a number directly after it makes the
                // next nextCommand call throw.
                if ((command == 'Z') || !tok.hasNumberAhead()) {
                    break;
                }
            }
        }

        // Points left without a final Z form an open subpath.
        if (!coords.isEmpty()) {
            result.add(new SvgElement.Path.Subpath(toFloatArray(coords), false));
        }

        return result;
    }

    /**
     * Recursively flatten a cubic Bézier curve into line segments.
     */
    private static void addCubicFlattened(final List<Float> coords, final float x0, final float y0,
                                           final float x1, final float y1, final float x2, final float y2,
                                           final float x3, final float y3, final float flatnessSquared) {
        // At the cap, the curve collapses to its end point, which also ends the recursion.
        if (coords.size() >= MAX_SUBPATH_POINTS) {
            coords.add(x3);
            coords.add(y3);
            return;
        }

        // d1 and d2 are the squared cross products of each control vector with the chord. Divided
        // by the chord's squared length d, each would be that control point's squared distance
        // from the chord line.
        final float dx = x3 - x0;
        final float dy = y3 - y0;
        final float d1 = crossSquared(x1 - x0, y1 - y0, dx, dy);
        final float d2 = crossSquared(x2 - x0, y2 - y0, dx, dy);
        final float d = dx * dx + dy * dy;

        // A near-zero chord, as when both ends coincide, leaves no line to measure against. In
        // that case the control points' squared distances from the start point are tested instead.
        if (d < 1e-6f) {
            final float c1x = x1 - x0;
            final float c1y = y1 - y0;
            final float c2x = x2 - x0;
            final float c2y = y2 - y0;
            if (Math.max((c1x * c1x) + (c1y * c1y), (c2x * c2x) + (c2y * c2y)) <= flatnessSquared) {
                coords.add(x3);
                coords.add(y3);
                return;
            }
        } else if (Math.max(d1, d2) <= (flatnessSquared * d)) {
            coords.add(x3);
            coords.add(y3);
            return;
        }

        // Splits the curve at t = 0.5 by repeated midpoints; the two halves meet at (mx, my),
        // which lies on the curve.
        final float m01x = (x0 + x1) * 0.5f;
        final float m01y = (y0 + y1) * 0.5f;
        final float m12x = (x1 + x2) * 0.5f;
        final float m12y = (y1 + y2) * 0.5f;
        final float m23x = (x2 + x3) * 0.5f;
        final float m23y = (y2 + y3) * 0.5f;
        final float m012x = (m01x + m12x) * 0.5f;
        final float m012y = (m01y + m12y) * 0.5f;
        final float m123x = (m12x + m23x) * 0.5f;
        final float m123y = (m12y + m23y) * 0.5f;
        final float mx = (m012x + m123x) * 0.5f;
        final float my = (m012y + m123y) * 0.5f;

        // First half before second, so points are appended in path order.
        addCubicFlattened(coords, x0, y0, m01x, m01y, m012x, m012y, mx, my, flatnessSquared);
        addCubicFlattened(coords, mx, my, m123x, m123y, m23x, m23y, x3, y3, flatnessSquared);
    }

    /**
     * Convert an endpoint-parameterized elliptical arc to center form and
     * emit it as flattened cubic segments of at most a quarter turn each.
     */
    private static void addArc(final List<Float> coords, final float x1, final float y1,
                               float rx, float ry, final float xAxisRotationDeg,
                               final boolean largeArc, final boolean sweep,
                               final float x2, final float y2,
                               final float flatnessSquared) {
        // A zero radius or identical endpoints reduce the arc to a straight segment, or a repeated
        // point, at the end point.
        if ((rx == 0f) || (ry == 0f) || ((x1 == x2) && (y1 == y2))) {
            coords.add(x2);
            coords.add(y2);
            return;
        }

        // The sign of a radius is ignored.
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        final double phi = Math.toRadians(xAxisRotationDeg);
        final double cosPhi = Math.cos(phi);
        final double sinPhi = Math.sin(phi);

        // Half the chord, rotated by -phi into the ellipse's own axes, so (x1p, y1p) is the start
        // point relative to the chord midpoint in that frame.
        final double dx2 = (x1 - x2) / 2.0;
        final double dy2 = (y1 - y2) / 2.0;
        final double x1p = (cosPhi * dx2) + (sinPhi * dy2);
        final double y1p = (-sinPhi * dx2) + (cosPhi * dy2);

        double rxSq = rx * rx;
        double rySq = ry * ry;
        final double x1pSq = x1p * x1p;
        final double y1pSq = y1p * y1p;
        final double lambda = (x1pSq / rxSq) + (y1pSq / rySq);
        // lambda > 1 means the radii cannot reach the end point, so both are scaled by
        // sqrt(lambda) until the ellipse just fits. For example, radius 5 with a chord from (0,0)
        // to (20,0) gives lambda = 4, and the radius becomes 10.
        if (lambda > 1.0) {
            final double scale = Math.sqrt(lambda);
            rx = (float) (rx * scale);
            ry = (float) (ry * scale);
            rxSq = rx * rx;
            rySq = ry * ry;
        }

        // Of the two possible centres, equal flags select the negative root.
        final double sign = (largeArc == sweep) ? -1.0 : 1.0;
        final double numerator = (rxSq * rySq) - (rxSq * y1pSq) - (rySq * x1pSq);
        final double denominator = (rxSq * y1pSq) + (rySq * x1pSq);
        // The zero-denominator guard and max(0, …) keep rounding from producing NaN. After radius
        // scaling, the numerator is at or near zero and the centre falls on the chord midpoint.
        final double coef = (denominator == 0.0)
                ? 0.0
                : (sign * Math.sqrt(Math.max(0.0, numerator / denominator)));
        final double cxp = coef * ((rx * y1p) / ry);
        final double cyp = coef * ((-ry * x1p) / rx);

        // Rotates the centre back by phi and shifts it by the chord midpoint to get absolute
        // coordinates.
        final double cx = (cosPhi * cxp) - (sinPhi * cyp) + ((x1 + x2) / 2.0);
        final double cy = (sinPhi * cxp) + (cosPhi * cyp) + ((y1 + y2) / 2.0);

        // theta1 is the start angle on the unit-circle form of the ellipse, and delta is the
        // signed angle from the start vector to the end vector.
        final double theta1 = angleBetween(1.0, 0.0, (x1p - cxp) / rx, (y1p - cyp) / ry);
        double delta = angleBetween((x1p - cxp) / rx, (y1p - cyp) / ry,
                (-x1p - cxp) / rx, (-y1p - cyp) / ry);
        // Adds or removes one full turn so the sweep's sign matches the sweep flag: negative when
        // the flag is off, positive when it is on.
        if (!sweep && (delta > 0.0)) {
            delta -= 2.0 * Math.PI;
        } else if (sweep && (delta < 0.0)) {
            delta += 2.0 * Math.PI;
        }

        // At most a quarter turn per cubic: a sweep of 3π/4 gives two segments of 3π/8.
        final int segments = Math.max(1, (int) Math.ceil(Math.abs(delta) / (Math.PI / 2.0)));
        final double segmentDelta = delta / segments;
        // Handle-length factor for a cubic approximating a circular arc of segmentDelta; for a
        // quarter turn it is about 0.5523.
        final double k = (4.0 / 3.0) * Math.tan(segmentDelta / 4.0);

        // The first segment starts at the given start point rather than one recomputed from
        // theta1, so it joins the previous segment exactly.
        double px = x1;
        double py = y1;
        double theta = theta1;

        for (int i = 0; i < segments; i++) {
            final double nextTheta = theta + segmentDelta;
            final double ex = cx + ((cosPhi * rx * Math.cos(nextTheta)) - (sinPhi * ry * Math.sin(nextTheta)));
            final double ey = cy + ((sinPhi * rx * Math.cos(nextTheta)) + (cosPhi * ry * Math.sin(nextTheta)));

            final double sinTheta = Math.sin(theta);
            final double cosTheta = Math.cos(theta);
            final double sinNext = Math.sin(nextTheta);
            final double cosNext = Math.cos(nextTheta);

            // Each control point lies along the tangent of the rotated ellipse at its end, at k
            // times the tangent's length: forward from the start, backward from the end.
            final float c1x = (float) (px + (-k * ((cosPhi * rx * sinTheta) + (sinPhi * ry * cosTheta))));
            final float c1y = (float) (py + (-k * ((sinPhi * rx * sinTheta) - (cosPhi * ry * cosTheta))));
            final float c2x = (float) (ex + (k * ((cosPhi * rx * sinNext) + (sinPhi * ry * cosNext))));
            final float c2y = (float) (ey + (k * ((sinPhi * rx * sinNext) - (cosPhi * ry * cosNext))));

            // Each cubic is flattened like any other curve, so arc accuracy follows the same
            // tolerance.
            addCubicFlattened(coords, (float) px, (float) py, c1x, c1y, c2x, c2y, (float) ex, (float) ey, flatnessSquared);
            px = ex;
            py = ey;
            theta = nextTheta;
        }
    }

    /**
     * Signed angle in radians from u to v, in [-π, π]. The acos of the normalized dot product
     * gives the size and the cross product's sign gives the direction; for example, u = (1,0) and
     * v = (0,-1) give -π/2. Clamping keeps rounding just outside [-1, 1] from turning acos into
     * NaN.
     */
    private static double angleBetween(final double ux, final double uy, final double vx, final double vy) {
        final double dot = (ux * vx) + (uy * vy);
        final double det = (ux * vy) - (uy * vx);
        final double cos = dot / (Math.sqrt((ux * ux) + (uy * uy)) * Math.sqrt((vx * vx) + (vy * vy)));
        final double clamped = Math.max(-1.0, Math.min(1.0, cos));
        final double angle = Math.acos(clamped);
        return (det < 0.0) ? -angle : angle;
    }

    /**
     * Recursively flatten a quadratic Bézier curve into line segments.
     */
    private static void addQuadFlattened(final List<Float> coords, final float x0, final float y0,
                                          final float x1, final float y1, final float x2, final float y2,
                                          final float flatnessSquared) {
        // Same cap and flatness rules as addCubicFlattened, applied to the single control point.
        if (coords.size() >= MAX_SUBPATH_POINTS) {
            coords.add(x2);
            coords.add(y2);
            return;
        }

        final float dx = x2 - x0;
        final float dy = y2 - y0;
        final float d1 = crossSquared(x1 - x0, y1 - y0, dx, dy);
        final float d = dx * dx + dy * dy;

        if (d < 1e-6f) {
            final float c1x = x1 - x0;
            final float c1y = y1 - y0;
            if ((c1x * c1x) + (c1y * c1y) <= flatnessSquared) {
                coords.add(x2);
                coords.add(y2);
                return;
            }
        } else if (d1 <= (flatnessSquared * d)) {
            coords.add(x2);
            coords.add(y2);
            return;
        }

        // Splits at t = 0.5; (mx, my) is the curve's midpoint.
        final float m01x = (x0 + x1) * 0.5f;
        final float m01y = (y0 + y1) * 0.5f;
        final float m12x = (x1 + x2) * 0.5f;
        final float m12y = (y1 + y2) * 0.5f;
        final float mx = (m01x + m12x) * 0.5f;
        final float my = (m01y + m12y) * 0.5f;

        addQuadFlattened(coords, x0, y0, m01x, m01y, mx, my, flatnessSquared);
        addQuadFlattened(coords, mx, my, m12x, m12y, x2, y2, flatnessSquared);
    }

    /**
     * Equals (|v| times the distance of u's tip from the line along v) squared.
     */
    private static float crossSquared(final float ux, final float uy, final float vx, final float vy) {
        final float cross = (ux * vy) - (uy * vx);
        return cross * cross;
    }

    /**
     * Unboxes into a new array, so later changes to the list do not reach emitted subpaths.
     */
    private static float[] toFloatArray(final List<Float> list) {
        final float[] arr = new float[list.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    /**
     * Minimal stateful tokenizer for SVG path data.
     * Handles commands, whitespace, commas, sign-as-separator,
     * and lookahead for implicit command repetition.
     */
    static final class Tokenizer {
        private final String d;
        /**
         * Index of the next unread character. Each read method first skips separators, so pos may
         * sit on a separator between calls.
         */
        private int pos;

        Tokenizer(final String d) {
            this.d = d;
            this.pos = 0;
        }

        boolean hasNext() {
            // Consumes trailing separators, so whitespace at the end does not count as more input.
            skipSeparators();
            return pos < d.length();
        }

        /** Consume the next non-separator char, which must be a path command, and return it unchanged. */
        char nextCommand() {
            skipSeparators();
            if (pos >= d.length()) {
                throw new IllegalStateException("path ended unexpectedly");
            }
            final char c = d.charAt(pos);
            // Digits or other characters where a command letter is required are rejected here.
            if (!isPathCommand(c)) {
                throw new IllegalStateException(
                        "expected path command at pos " + pos + ", got '" + c + "'");
            }
            pos++;
            return c;
        }

        /** Returns true if the next non-separator char can start a number (sign, digit or dot). */
        boolean hasNumberAhead() {
            // Only peeks without consuming the number; the parser uses the answer to decide
            // whether to repeat the current command.
            skipSeparators();
            if (pos >= d.length()) return false;
            final char c = d.charAt(pos);
            return (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9'));
        }

        /** Consume a single-character arc flag ('0' or '1'), which need not be followed by a separator. */
        private float nextFlag() {
            // Reads exactly one character, so "10" is two flags; any other character throws.
            skipSeparators();
            if ((pos < d.length()) && ((d.charAt(pos) == '0') || (d.charAt(pos) == '1'))) {
                return (d.charAt(pos++) == '1') ? 1f : 0f;
            }
            throw new IllegalStateException("expected flag at pos " + pos);
        }

        float nextFloat() {
            // Scans an optional sign, digits with at most one dot and an optional exponent, then
            // parses that slice. A second dot or a sign ends the number, so "0.5.5" reads 0.5 then
            // .5, and "10-5" reads 10 then -5.
            skipSeparators();
            final int start = pos;

            // sign
            if ((pos < d.length()) && ((d.charAt(pos) == '-') || (d.charAt(pos) == '+'))) {
                pos++;
            }
            boolean hasDigit = false;
            boolean hasDot = false;
            while (pos < d.length()) {
                final char ch = d.charAt(pos);
                if ((ch >= '0') && (ch <= '9')) {
                    hasDigit = true;
                    pos++;
                } else if ((ch == '.') && !hasDot) {
                    hasDot = true;
                    pos++;
                } else {
                    break;
                }
            }
            // exponent
            if ((pos < d.length()) && ((d.charAt(pos) == 'e') || (d.charAt(pos) == 'E'))) {
                pos++;
                if ((pos < d.length()) && ((d.charAt(pos) == '-') || (d.charAt(pos) == '+'))) {
                    pos++;
                }
                while (pos < d.length() && (d.charAt(pos) >= '0') && (d.charAt(pos) <= '9')) {
                    pos++;
                }
            }
            // A lone sign or dot has no digit and is reported at the position where the number
            // started.
            if (!hasDigit) {
                throw new IllegalStateException("expected number at pos " + start);
            }
            return Float.parseFloat(d.substring(start, pos));
        }

        private void skipSeparators() {
            // Only space, tab, CR, LF and comma are skipped; any other character, such as a form
            // feed, is left for the caller to reject.
            while (pos < d.length()) {
                final char c = d.charAt(pos);
                if ((c == ' ')
                        || (c == '\t')
                        || (c == '\n')
                        || (c == '\r')
                        || (c == ',')) {
                    pos++;
                } else {
                    break;
                }
            }
        }

        private static boolean isPathCommand(final char c) {
            // Lists the ten SVG path commands, each in both cases.
            return ("MmLlHhVvCcSsQqTtZzAa").indexOf(c) >= 0;
        }
    }
}
