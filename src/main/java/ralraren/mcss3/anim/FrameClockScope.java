/*
 * Wraps FrameClock frames in try-with-resources scopes tracked per thread. The outermost open on a
 * thread may freeze time, opens a frame, and records a FrameClockSnapshot holding a frame id and
 * the time since that thread's previous outermost frame; nested opens only deepen the frame.
 * Closing unwinds in reverse, and the outermost close restores the earlier freeze and drops the
 * snapshot.
 */
package ralraren.mcss3.anim;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 1 UI ループ分のフレームスコープ。スレッドローカルに積んで入れ子を畳み、最外の open で
 * {@link FrameClockSnapshot} を作り、最外の close でそれを破棄する。
 * {@link #openManual} で開いた場合は最外の間だけ時刻を固定し、close で元の状態へ戻す。
 */
public final class FrameClockScope implements AutoCloseable {

    private static final ThreadLocal<FrameClockSnapshot> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final AtomicLong FRAME_ID = new AtomicLong();
    /**
     * Kept across frames so the next outermost open can compute a delta; close does not clear it.
     */
    private static final ThreadLocal<Long> LAST_NOW = new ThreadLocal<>();

    private final boolean outermost;
    /** 最外が時刻固定を積んだか(close での解除判断)。 */
    private final boolean froze;
    /** 固定前の既存固定値(close 時の復元用)。 */
    private final long restoreFrozen;

    private FrameClockScope(boolean outermost, boolean froze, long restoreFrozen) {
        this.outermost = outermost;
        this.froze = froze;
        this.restoreFrozen = restoreFrozen;
    }

    /** 時刻を固定せずにスコープを開く。 */
    public static FrameClockScope open() {
        return openWith(Long.MIN_VALUE);
    }

    /** 最外の場合、指定のナノ秒時刻に固定してスコープを開く。 */
    public static FrameClockScope openManual(long frozenNanos) {
        return openWith(frozenNanos);
    }

    /**
     * Long.MIN_VALUE means no freeze, the same sentinel that FrameClock uses.
     */
    private static FrameClockScope openWith(long frozenNanosOrNone) {
        int d = DEPTH.get();
        DEPTH.set(d + 1);
        if (d > 0) { // 再入: 時刻はそのまま、フレームだけ入れ子にする。
            FrameClock.beginFrame();
            return new FrameClockScope(false, false, Long.MIN_VALUE);
        }
        boolean froze = frozenNanosOrNone != Long.MIN_VALUE;
        long restore = Long.MIN_VALUE;
        // The previous frozen value is saved before freezing so close can put it back, and
        // freezing happens before beginFrame so the frame captures the frozen time.
        if (froze) {
            restore = FrameClock.frozenNanos();
            FrameClock.freeze(frozenNanosOrNone);
        }
        FrameClock.beginFrame();
        long nowNanos = FrameClock.nanos();
        Long prev = LAST_NOW.get();
        // The first frame on a thread has delta 0, and so does a clock that goes backwards; a
        // previous time of 1_000_000_000 and a current time of 1_016_000_000 give 16ms, and the
        // snapshot caps large gaps at 100ms.
        long delta = (prev == null) ? 0L : Math.max(0L, nowNanos - prev);
        CURRENT.set(new FrameClockSnapshot(FRAME_ID.incrementAndGet(), nowNanos, delta));
        LAST_NOW.set(nowNanos);
        return new FrameClockScope(true, froze, restore);
    }

    @Override
    public void close() {
        int d = DEPTH.get();
        if (d <= 0) return;
        DEPTH.set(d - 1);
        FrameClock.endFrame();
        // Cleanup runs only when the outermost scope's close brings the thread's depth back to
        // zero.
        if (outermost && d - 1 == 0) {
            if (froze) {
                // 終端での復元: 固定前に既存固定があれば戻し、無ければ unfreeze。
                if (restoreFrozen != Long.MIN_VALUE) FrameClock.freeze(restoreFrozen);
                else FrameClock.unfreeze();
            }
            CURRENT.remove();
            DEPTH.remove();
        }
    }

    /** 現フレームの snapshot(フレーム外は null)。 */
    public static FrameClockSnapshot current() { return CURRENT.get(); }

    /** 現フレームの有効時刻(ナノ秒)。フレーム外は {@link FrameClock#nanos()}。 */
    public static long nowNanos() {
        FrameClockSnapshot s = CURRENT.get();
        return s != null ? s.nowNanos() : FrameClock.nanos();
    }

    public static int depth() { return DEPTH.get(); }

    /** 状態リークを残したテストの後始末。 */
    public static void resetForTest() {
        CURRENT.remove();
        DEPTH.remove();
        LAST_NOW.remove();
    }
}
