/*
 * Counts equality checks and mismatches in process-wide atomic counters for measurement. check
 * uses Objects.equals, so two nulls count as a match. The getters report -1 until the first check
 * after startup or after reset.
 */
package com.ixleria.internal;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 等値判定の回数と不一致の回数を数える計測用カウンタ。
 * 判定結果そのものには影響しない。
 */
public final class EqualityStats {
    private static final AtomicLong CHECKS = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();
    // 一度でも check が呼ばれたか。未計測の間は各 getter が -1 を返す。
    private static volatile boolean measured = false;

    public static void check(Object a, Object b) {
        measured = true;
        CHECKS.incrementAndGet();
        if (!Objects.equals(a, b)) {
            MISMATCHES.incrementAndGet();
        }
    }

    /** 判定回数。未計測なら -1。 */
    public static long getChecks() { return measured ? CHECKS.get() : -1; }

    /** 不一致回数。未計測なら -1。 */
    public static long getMismatches() { return measured ? MISMATCHES.get() : -1; }

    /**
     * The counters are zeroed before the flag is cleared, so a check that runs during the reset
     * can still leave measured true.
     */
    public static void reset() {
        CHECKS.set(0);
        MISMATCHES.set(0);
        measured = false;
    }
}
