/*
 * Interpolation helpers for animation tracks, all built on the scalar lerp: vectors and clip
 * rectangles per component, colours in premultiplied alpha, angles along the shorter arc, and path
 * progress through a cumulative arc-length table. Values stay as floats until commitToPixel rounds
 * them once at the end.
 */
package ralraren.mcss3.anim;

/**
 * 型付き track の補間ユーティリティ。
 *
 * <p>{@link Vec2}/{@link ClipRect} の軸ごとの補間と、色・角度・不透明度・パス progress の
 * 型付き補間を担う。ピクセル確定（{@link #commitToPixel}）は呼び出し側で最後に1回だけ行う。
 * dependency-free。
 */
public final class TypedTrack {

    private TypedTrack() {
    }

    /** スカラー線形補間。 */
    public static float lerp(float from, float to, float t) {
        // t is not clamped, so values outside 0..1 extrapolate; e.g. lerp(0, 10, 1.5) gives 15.
        return from + (to - from) * t;
    }

    // ---- Vec2（translate/scale）: 軸ごとに独立補間 ----

    public record Vec2(float x, float y) {
        public static final Vec2 ZERO = new Vec2(0f, 0f);
        public static final Vec2 ONE = new Vec2(1f, 1f);
    }

    public static Vec2 lerp(Vec2 a, Vec2 b, float t) {
        return new Vec2(lerp(a.x(), b.x(), t), lerp(a.y(), b.y(), t));
    }

    // ---- ClipRect（4値）: 各軸独立補間 ----

    public record ClipRect(float x, float y, float w, float h) {
    }

    public static ClipRect lerp(ClipRect a, ClipRect b, float t) {
        return new ClipRect(
            lerp(a.x(), b.x(), t), lerp(a.y(), b.y(), t),
            lerp(a.w(), b.w(), t), lerp(a.h(), b.h(), t));
    }

    // ---- 色: premultiplied 補間（ARGB→premultiplied→補間→unpremultiply）----

    /** ARGB int 2色の premultiplied 補間。出力は unpremultiply 済み ARGB int。 */
    public static int lerpColorPremultiplied(int colorA, int colorB, float t) {
        // Each channel is scaled to 0..1 and multiplied by its own alpha before blending, so a
        // transparent endpoint contributes no colour.
        float aA = ((colorA >>> 24) & 0xFF) / 255f;
        float rA = ((colorA >>> 16) & 0xFF) / 255f * aA;
        float gA = ((colorA >>> 8) & 0xFF) / 255f * aA;
        float bA = (colorA & 0xFF) / 255f * aA;

        float aB = ((colorB >>> 24) & 0xFF) / 255f;
        float rB = ((colorB >>> 16) & 0xFF) / 255f * aB;
        float gB = ((colorB >>> 8) & 0xFF) / 255f * aB;
        float bB = (colorB & 0xFF) / 255f * aB;

        float a = lerp(aA, aB, t);
        float r = lerp(rA, rB, t);
        float g = lerp(gA, gB, t);
        float b = lerp(bA, bB, t);

        // The unpremultiply below divides by alpha, so a near-zero blended alpha is returned as
        // fully transparent 0 instead.
        if (a <= 1e-6f) {
            return 0; // 完全透明
        }
        // unpremultiply して quantize
        int oa = Math.round(clamp01(a) * 255f);
        // Worked: opaque red 0xFFFF0000 to 0x00000000 at t 0.5 gives a 0.5 and r 0.5, so r/a is 1
        // and the result is 0x80FF0000, still full red at half alpha rather than a darkened red.
        int or = Math.round(clamp01(r / a) * 255f);
        int og = Math.round(clamp01(g / a) * 255f);
        int ob = Math.round(clamp01(b / a) * 255f);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    // ---- 角度: 最短弧補間（差分を -180..180 に正規化して短い方向を選ぶ）----

    public static float lerpAngleDeg(float fromDeg, float toDeg, float t) {
        // Java % keeps the dividend's sign, so +540 makes the value positive before the second %;
        // e.g. 350 to 10 gives delta +20, and t 1 returns 370, which is not wrapped back into
        // 0..360.
        float delta = ((toDeg - fromDeg) % 360f + 540f) % 360f - 180f; // [-180,180)
        return fromDeg + delta * t;
    }

    /** 不透明度の補間（0..1 にクランプ）。 */
    public static float lerpOpacity(float from, float to, float t) {
        float value = lerp(from, to, t);
        // Only the result is clamped; inputs outside 0..1 still shape the line before clamping.
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }

    // ---- path progress: 弧長累積表索引 ----

    /**
     * 弧長累積表上で progress（0..1）を区間索引 {@code [index, localFrac]} に解決する。
     * {@code index} は累積表の区間（0..n-2）、{@code localFrac} はその区間内の
     * 正規化位置（0..1）。表が null・2要素未満・総長 0 以下なら {@code [0, 0]}。
     */
    public static float[] pathProgress(float[] arcLenPermille, float progress) {
        if (arcLenPermille == null || arcLenPermille.length < 2) {
            return new float[]{0f, 0f};
        }
        int n = arcLenPermille.length;
        float total = arcLenPermille[n - 1];
        if (total <= 0f) {
            return new float[]{0f, 0f};
        }
        float target = clamp01(progress) * total;
        // 二分探索: target を含む区間
        int lo = 0, hi = n - 1;
        // Finds the first entry not below target; e.g. table {0, 300, 1000} at progress 0.5 gives
        // target 500, lo ends at 2, idx 1 and local (500-300)/700 ≈ 0.286.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (arcLenPermille[mid] < target) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // When target equals the first entry lo stays 0, and max keeps idx on segment 0 instead of
        // -1.
        int idx = Math.max(0, lo - 1);
        float seg = arcLenPermille[idx + 1] - arcLenPermille[idx];
        float local = seg <= 0f ? 0f : (target - arcLenPermille[idx]) / seg;
        return new float[]{idx, clamp01(local)};
    }

    /** ピクセル確定（座標値を描画側に渡す直前に1回）。 */
    public static int commitToPixel(float track) {
        return Math.round(track);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }
}
