/*
 * Turns an easing string into an Easing, either throwing on bad input (strict) or falling back to
 * linear with a diagnostic note (lenient); both entry points share one parse routine driven by a
 * strict flag. The string is trimmed and lower-cased, matched against the keywords, and then sent
 * by its function prefix to a builder for cubic-bezier, steps or a linear point list. Each builder
 * returns a Parsed that pairs an Easing, built from a lambda over clamped progress, with the
 * diagnostics gathered along the way.
 */
package ralraren.mcss3.anim;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * {@link Easing} の文字列表現を解釈する。
 *
 * <p>対応する形: {@code linear} / {@code ease-in} / {@code ease-out} / {@code ease-in-out} /
 * {@code cubic-bezier(x1,y1,x2,y2)} / {@code steps(n[,start])} / {@code linear(v1,v2,...)}。
 * 厳格モード({@link #parseStrict})では未対応・不正な入力で例外を投げ、非厳格モード
 * ({@link #parseLenient})では {@code linear} 等に解決して diagnostic を記録する。</p>
 *
 * <p>{@code cubic-bezier} の区間判定は決定的な二分探索。反復は {@link #MAX_ITERATIONS} に
 * 有限バインドされており、無限ループは原理的に起きない。</p>
 */
public final class EasingSolver {

    /** 二分探索の最大反復回数(有限バインド。これを超えずに必ず抜ける)。 */
    public static final int MAX_ITERATIONS = 32;
    /** 区間判定の許容誤差。 */
    public static final double EPSILON = 1e-5;

    private EasingSolver() {}

    /** 厳格なパース。未対応の文字列・不正な引数で {@link IllegalArgumentException}。 */
    public static Easing parseStrict(String input) {
        // Strict mode never hands back a fallback carrying diagnostics, so only the easing is
        // returned; any problem surfaces as IllegalArgumentException instead.
        return parse(input, true).easing();
    }

    /** 非厳格なパース。未対応文字列は linear に解決され diagnostic が 1 件。 */
    public static Parsed parseLenient(String input) {
        return parse(input, false);
    }

    private static Parsed parse(String input, boolean strict) {
        if (input == null || input.isBlank()) {
            if (strict) throw new IllegalArgumentException("empty easing");
            return new Parsed(Easing.LINEAR, List.of("empty easing -> linear"));
        }
        // Locale.ROOT keeps case folding independent of the default locale; the diagnostics below
        // still quote the untrimmed original input.
        String s = input.trim().toLowerCase(Locale.ROOT);
        switch (s) {
            case "linear": return new Parsed(Easing.LINEAR, List.of());
            case "ease-in": return new Parsed(Easing.EASE_IN, List.of());
            case "ease-out": return new Parsed(Easing.EASE_OUT, List.of());
            case "ease-in-out": return new Parsed(Easing.EASE_IN_OUT, List.of());
            default: break;
        }
        // Each function form must both open with its name and end with ')'; only the body between
        // them is handed on, so 'cubic-bezier(0,0,1,1)' gives '0,0,1,1'.
        if (s.startsWith("cubic-bezier(") && s.endsWith(")")) {
            return cubicBezier(s.substring("cubic-bezier(".length(), s.length() - 1), strict);
        }
        if (s.startsWith("steps(") && s.endsWith(")")) {
            return steps(s.substring("steps(".length(), s.length() - 1), strict);
        }
        if (s.startsWith("linear(") && s.endsWith(")")) {
            return linearPoints(s.substring("linear(".length(), s.length() - 1), strict);
        }
        if (strict) throw new IllegalArgumentException("unknown easing: " + input);
        return new Parsed(Easing.LINEAR, List.of("unknown easing '" + input + "' -> linear"));
    }

    private static Parsed cubicBezier(String body, boolean strict) {
        // A null result only happens in lenient mode, because numbers throws instead of returning
        // null when strict.
        double[] n = numbers(body, 4, strict, "cubic-bezier");
        if (n == null) return new Parsed(Easing.LINEAR, List.of("cubic-bezier: bad args -> linear"));
        List<String> diag = new ArrayList<>();
        double x1 = n[0], y1 = n[1], x2 = n[2], y2 = n[3];
        // An x control point outside [0,1] can make the curve's x go backwards, and the bisection
        // in bezierY relies on x rising with the parameter; lenient mode clamps them, while y
        // values are not checked, so outputs may leave [0,1].
        if (x1 < 0 || x1 > 1 || x2 < 0 || x2 > 1) {
            String note = "cubic-bezier x control points must be in [0,1] (got x1=" + x1 + ", x2=" + x2 + ")";
            if (strict) throw new IllegalArgumentException(note);
            x1 = clamp01(x1);
            x2 = clamp01(x2);
            diag.add(note + " -> clamped");
        }
        // Copies into effectively final locals so the lambda can capture the possibly clamped
        // values.
        double fx1 = x1, fx2 = x2;
        return new Parsed(Easing.custom((double x) -> bezierY(x, fx1, y1, fx2, y2)), diag);
    }

    /**
     * cubic-bezier のイージング値 y(x) を決定的な二分探索で求める。
     */
    static double bezierY(double x, double x1, double y1, double x2, double y2) {
        // Progress is clamped, then the curve parameter u whose x matches it is found by bisection
        // starting from u = target; with x1=y1=0 and x2=y2=1, target 0.5 gives bezier1d(0.5,0,1) =
        // 0.375 + 0.125 = 0.5 at once, so y is 0.5. The loop stops once the error is below EPSILON
        // or after MAX_ITERATIONS steps, and y is evaluated at the last u.
        double target = clamp01(x);
        double lo = 0, hi = 1, u = target;
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            double err = bezier1d(u, x1, x2) - target;
            if (Math.abs(err) < EPSILON) break;
            // An x above the target means u is too large, so the upper bound moves down; otherwise
            // the lower bound moves up.
            if (err > 0) hi = u; else lo = u;
            u = (lo + hi) / 2;
        }
        return bezier1d(u, y1, y2);
    }

    /**
     * One coordinate of a cubic Bézier whose end points are fixed at 0 and 1, with a and b as the
     * two control coordinates.
     */
    private static double bezier1d(double t, double a, double b) {
        double mt = 1 - t;
        return 3 * mt * mt * t * a + 3 * mt * t * t * b + t * t * t;
    }

    private static Parsed steps(String body, boolean strict) {
        // Only the first two comma parts are read; any further parts are ignored.
        String[] parts = body.split(",");
        List<String> diag = new ArrayList<>();
        int n;
        try {
            // An empty body splits into a single empty part, which fails to parse and takes the
            // bad-count path.
            n = Integer.parseInt(parts[0].trim());
        } catch (RuntimeException e) {
            if (strict) throw new IllegalArgumentException("steps(): bad count: " + body);
            return new Parsed(Easing.LINEAR, List.of("steps(): bad count -> linear"));
        }
        if (n < 1) {
            String note = "steps() count must be >= 1 (got " + n + ")";
            if (strict) throw new IllegalArgumentException(note);
            n = 1;
            diag.add(note + " -> 1");
        }
        // Any second argument other than 'start' gives end-style stepping.
        boolean start = parts.length > 1 && parts[1].trim().equals("start");
        final int steps = n;
        return new Parsed(Easing.custom((double x) -> {
            x = clamp01(x);
            // With 4 steps and x = 0.3, end stepping gives floor(1.2)/4 = 0.25 while start
            // stepping gives ceil(1.2)/4 = 0.5; x = 0 stays 0 under start because ceil(0) is 0.
            double stepped = start ? Math.ceil(x * steps) : Math.floor(x * steps);
            return clamp01(stepped / steps);
        }), diag);
    }

    private static Parsed linearPoints(String body, boolean strict) {
        // Values are parsed before the count check, so an empty body fails as a bad value rather
        // than as too few points.
        String[] parts = body.split(",");
        double[] pts = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                pts[i] = Double.parseDouble(parts[i].trim());
            } catch (RuntimeException e) {
                if (strict) throw new IllegalArgumentException("linear(): bad value: " + parts[i]);
                return new Parsed(Easing.LINEAR, List.of("linear(): bad value -> linear"));
            }
        }
        if (pts.length < 2) {
            if (strict) throw new IllegalArgumentException("linear() needs >= 2 points");
            return new Parsed(Easing.LINEAR, List.of("linear() needs >= 2 points -> linear"));
        }
        return new Parsed(Easing.custom((double x) -> {
            // Progress is spread evenly across the points: with points 0, 1, 0.5 and x = 0.75, x
            // becomes 1.5, lo is 1 and the result is 1 + (0.5 - 1) * 0.5 = 0.75.
            x = clamp01(x) * (pts.length - 1);
            int lo = (int) Math.floor(x);
            // At x = 1, lo equals the last index, which has no right neighbour, so the final point
            // is returned directly.
            if (lo >= pts.length - 1) return pts[pts.length - 1];
            return pts[lo] + (pts[lo + 1] - pts[lo]) * (x - lo);
        }), List.of());
    }

    /**
     * Parses exactly expected comma-separated doubles; in strict mode a wrong count or a bad
     * number throws, otherwise null signals the failure to the caller.
     */
    private static double[] numbers(String body, int expected, boolean strict, String name) {
        String[] parts = body.split(",");
        if (parts.length != expected) {
            if (strict) throw new IllegalArgumentException(name + "() needs " + expected + " args (got " + parts.length + ")");
            return null;
        }
        double[] out = new double[expected];
        for (int i = 0; i < expected; i++) {
            try {
                out[i] = Double.parseDouble(parts[i].trim());
            } catch (RuntimeException e) {
                if (strict) throw new IllegalArgumentException(name + "(): bad number: " + parts[i]);
                return null;
            }
        }
        return out;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** パース結果のイージングと diagnostic 一覧(null は空リストとして扱い、不変コピーを保持する)。 */
    public record Parsed(Easing easing, List<String> diagnostics) {
        public Parsed {
            // A null list becomes empty and any other list is copied into an unmodifiable one, so
            // later changes to the caller's list don't reach the result.
            diagnostics = diagnostics == null ? List.of() : List.copyOf(diagnostics);
        }

        /** diagnostic が 1 件も無ければ true。 */
        public boolean clean() {
            return diagnostics.isEmpty();
        }
    }
}
