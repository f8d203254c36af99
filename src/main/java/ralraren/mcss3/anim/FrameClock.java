/*
 * Provides one timestamp per frame: the outermost beginFrame captures a time that nanos returns
 * until the matching endFrame, so all work inside a frame sees the same instant. A frozen time
 * overrides everything, for tests. The state lives in static fields shared by all callers.
 */
package ralraren.mcss3.anim;

/**
 * フレーム単位の時刻源。入れ子フレームを畳み込み、最外フレームの開始時刻を共有する。
 * test 用 freeze 中は固定時刻を返し、{@link #gatingProgress(long, float)} は常に 1 を返す。
 */
public final class FrameClock {

    /** test-freeze 時刻。未固定なら {@link Long#MIN_VALUE}。 */
    private static volatile long frozenNanos = Long.MIN_VALUE;

    /** 最外フレームの1回計測時刻。 */
    private static long frameNanos = 0L;
    private static boolean frameOpen = false;
    private static int depth = 0;

    private FrameClock() {}

    /** 入れ子フレームを開く。 */
    public static void beginFrame() {
        // Only the outermost call samples the time, so nested frames reuse the outer frame's
        // instant.
        if (depth == 0) {
            long f = frozenNanos;
            frameNanos = (f != Long.MIN_VALUE) ? f : System.nanoTime();
            frameOpen = true;
        }
        depth++;
    }

    /** {@link #beginFrame} に対応して1レベル畳む。深度0未満は安全に無視。 */
    public static void endFrame() {
        // Unmatched endFrame calls are ignored, so depth never goes below zero.
        if (depth == 0) return;
        depth--;
        if (depth == 0) frameOpen = false;
    }

    /** 開いているフレームの深さ(teardown/デバッグ用)。 */
    public static int depth() { return depth; }

    /** 状態リークを残したテストの後始末。 */
    public static void resetForTest() { depth = 0; frameOpen = false; frameNanos = 0L; }

    /** 有効な時刻: test-freeze > 最外フレーム開始時刻 > wall-clock。 */
    public static long nanos() {
        long f = frozenNanos;
        if (f != Long.MIN_VALUE) return f;
        return frameOpen ? frameNanos : System.nanoTime();
    }

    public static long millis() { return nanos() / 1_000_000L; }

    /**
     * gating の経過進行度 [0,1]。test-freeze 中や長さ 0 以下では必ず 1 を返す。
     * そうでなければ {@link #nanos()} からの経過で求める。
     */
    public static float gatingProgress(long startNanos, float durationNanos) {
        if (isFrozen()) return 1f;
        if (durationNanos <= 0f) return 1f;
        // With a duration of 200ms in nanoseconds and 50ms elapsed, this gives 0.25; the result is
        // capped at 1.
        return Math.min(1f, (nanos() - startNanos) / durationNanos);
    }

    /** test用: 時刻を固定する。 */
    public static void freeze(long nanos) { frozenNanos = nanos; }

    public static void unfreeze() { frozenNanos = Long.MIN_VALUE; }

    public static boolean isFrozen() { return frozenNanos != Long.MIN_VALUE; }

    public static long frozenNanos() { return frozenNanos; }
}
