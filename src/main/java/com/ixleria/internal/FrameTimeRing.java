package com.ixleria.internal;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * render 計測用の固定容量 ring サンプラ。1 サンプル = 1 フレームで、
 * {@link Phase} 毎のフレーム時間 (ns)、phase 毎の allocation bytes、
 * フレーム全体の allocation bytes を同一インデックスに記録する。
 * 書き込みと読み出しは共有モニタで排他。
 */
public final class FrameTimeRing {
    private final int capacity;
    /** phase 毎 ns sample ring; idx = {@link Phase#ordinal()}. */
    private final long[][] phaseNanos;
    /** phase 毎 allocation-bytes sample ring; idx = {@link Phase#ordinal()}. -1 は不明。 */
    private final long[][] phaseAllocBytes;
    /** frame 毎 allocation-bytes sample ring; 負値は不明。 */
    private final long[] allocBytes;
    /** 次のサンプル格納位置。{@link #capacity} で wrap。 */
    private int next;
    /** live sample 数 [0, {@link #capacity}]. */
    private int size;
    /** 開始 (または reset) 以来の書き込みフレーム総数。 */
    private long totalFrames;

    /** {@code capacity} フレーム分を保持する。{@code <= 0} は IAE. */
    public FrameTimeRing(int capacity) {
        // capacity is both the array length and the modulus for next, so zero would fail at the
        // first addFrame.
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0: " + capacity);
        }
        this.capacity = capacity;
        this.phaseNanos = new long[Phase.COUNT][capacity];
        this.phaseAllocBytes = new long[Phase.COUNT][capacity];
        this.allocBytes = new long[capacity];
    }

    /**
     * 1 フレーム分を記録する。{@code phaseNanos} の負値は 0 に、足りない phase は 0 にする。
     * {@code phaseAlloc} が {@code null} または足りない phase は -1 (不明) として記録する。
     */
    public synchronized void addFrame(long[] phaseNanos, long[] phaseAlloc, long allocBytes) {
        // phaseNanos must be non-null because its length is read. Entries beyond Phase.COUNT are
        // ignored.
        for (int p = 0; p < Phase.COUNT; p++) {
            this.phaseNanos[p][next] = p < phaseNanos.length
                    ? Math.max(0L, phaseNanos[p]) : 0L;
            // -1 未満は不明 (-1) にそろえる
            this.phaseAllocBytes[p][next] = phaseAlloc != null && p < phaseAlloc.length
                    ? Math.max(-1L, phaseAlloc[p]) : -1L;
        }
        // The value is stored as given. Any negative value counts as unknown when the samples are
        // sorted.
        this.allocBytes[next] = allocBytes;
        // Example with capacity 4: after 5 frames next is 1, size is 4 and totalFrames is 5, and
        // slot 1 holds the oldest sample.
        next = (next + 1) % capacity;
        if (size < capacity) {
            size++;
        }
        totalFrames++;
    }

    /** cursor / サンプル数 / 総フレーム数をクリアする。 */
    public synchronized void reset() {
        // The arrays are not cleared. Reads only cover [0, size), which holds exactly the written
        // samples as long as next restarts at 0 together with size.
        next = 0;
        size = 0;
        totalFrames = 0L;
    }

    /** {@link Phase#FRAME} の時間が {@code thresholdNanos} を超えるサンプル数。 */
    public synchronized int countFramesOver(long thresholdNanos) {
        int c = 0;
        long[] col = phaseNanos[Phase.FRAME.ordinal()];
        // The test is strictly greater, so a frame exactly at the threshold is not counted. Slot
        // order does not matter.
        for (int i = 0; i < size; i++) {
            if (col[i] > thresholdNanos) c++;
        }
        return c;
    }

    /**
     * 保持中サンプルに対する phase 毎 {p50/p95/p99/max}、phase 毎 alloc 中央値、
     * フレーム alloc {p50/p95} を返す。サンプルが無い値は -1。
     */
    public synchronized PerfSnapshot snapshot(
            String perfLabel, long thresholdNanos) {
        Map<Phase, PerfSnapshot.PhaseStats> ph = new EnumMap<>(Phase.class);
        Map<Phase, Long> pa = new EnumMap<>(Phase.class);
        for (Phase p : Phase.VALUES) {
            long[] nanos = sortedPhaseNanos(p.ordinal());
            ph.put(p, nanos.length == 0 ? new PerfSnapshot.PhaseStats(
                    -1L, -1L, -1L, -1L)
                    : new PerfSnapshot.PhaseStats(
                    nanos[percentileIndex(50.0, nanos.length)],
                    nanos[percentileIndex(95.0, nanos.length)],
                    nanos[percentileIndex(99.0, nanos.length)],
                    nanos[nanos.length - 1]));
            // phase 毎 allocation の中央値 (有効サンプルが無ければ -1)
            long[] allocs = sortedPhaseAllocBytes(p.ordinal());
            pa.put(p, allocs.length == 0 ? -1L
                    : allocs[percentileIndex(50.0, allocs.length)]);
        }
        long[] allocs = sortedAllocBytes();
        // countFramesOver re-enters the same monitor, so its count comes from the same samples as
        // the stats above.
        return new PerfSnapshot(
                perfLabel, size, capacity,
                totalFrames,
                countFramesOver(thresholdNanos),
                thresholdNanos,
                ph,
                pa,
                allocs.length == 0 ? -1L : allocs[percentileIndex(50.0, allocs.length)],
                allocs.length == 0 ? -1L : allocs[percentileIndex(95.0, allocs.length)],
                allocs.length > 0);
    }

    /** 指定 phase の先頭 {@link #size} サンプルを昇順ソートしたコピー。 */
    private long[] sortedPhaseNanos(int phaseIdx) {
        // No filter is needed here because addFrame clamps nanos to >= 0.
        long[] snap = new long[size];
        System.arraycopy(phaseNanos[phaseIdx], 0, snap, 0, size);
        Arrays.sort(snap);
        return snap;
    }

    /** 指定 phase の有効 (非負) allocation サンプルを昇順ソートしたもの。 */
    private long[] sortedPhaseAllocBytes(int phaseIdx) {
        long[] phaseAlloc = phaseAllocBytes[phaseIdx];
        // Two passes size the result to exactly the known (non-negative) samples. An empty result
        // makes snapshot report -1.
        int filled = 0;
        for (int i = 0; i < size; i++) {
            if (phaseAlloc[i] >= 0) filled++;
        }
        long[] snapshot = new long[filled];
        int o = 0;
        for (int i = 0; i < size; i++) {
            if (phaseAlloc[i] >= 0) snapshot[o++] = phaseAlloc[i];
        }
        Arrays.sort(snapshot);
        return snapshot;
    }

    /** フレーム全体の有効 (非負) allocation サンプルを昇順ソートしたもの。 */
    private long[] sortedAllocBytes() {
        int filled = 0;
        for (int i = 0; i < size; i++) {
            if (allocBytes[i] >= 0) filled++;
        }
        long[] snapshot = new long[filled];
        int o = 0;
        for (int i = 0; i < size; i++) {
            if (allocBytes[i] >= 0) snapshot[o++] = allocBytes[i];
        }
        Arrays.sort(snapshot);
        return snapshot;
    }

    /** nearest-rank 法の percentile index: {@code ceil(p / 100 * n) - 1} を [0, n-1] に丸める。 */
    private static int percentileIndex(double p, int n) {
        // Example with n=20: p95 gives ceil(19)-1 = 18 and p50 gives 9. With n=1 every percentile
        // is index 0.
        int i = (int) Math.ceil(p / 100.0 * n) - 1;
        return Math.max(0, Math.min(n - 1, i));
    }
}
