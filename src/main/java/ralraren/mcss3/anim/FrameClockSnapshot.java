package ralraren.mcss3.anim;

/**
 * 1 UI ループ(1 回のフレーム)の時刻の snapshot。
 *
 * @param frameId    フレーム単調カウンタ。
 * @param nowNanos   フレームの有効時刻。
 * @param deltaNanos 直前の snapshot からの差分(0 以上 {@link #MAX_DELTA_NANOS} 以下に制限)。
 */
public record FrameClockSnapshot(long frameId, long nowNanos, long deltaNanos) {

    /** 1 フレーム dt のキャップ(100ms)。 */
    public static final long MAX_DELTA_NANOS = 100_000_000L;

    /**
     * Example: a 250 ms gap is capped to 100_000_000 ns, so deltaSeconds() returns 0.1.
     */
    public FrameClockSnapshot {
        if (deltaNanos < 0) deltaNanos = 0L;
        if (deltaNanos > MAX_DELTA_NANOS) deltaNanos = MAX_DELTA_NANOS;
    }

    /** 有効時刻(ミリ秒)。 */
    public long nowMillis() { return nowNanos / 1_000_000L; }

    /** キャップ済み差分を秒で。 */
    public float deltaSeconds() { return deltaNanos / 1_000_000_000f; }
}
