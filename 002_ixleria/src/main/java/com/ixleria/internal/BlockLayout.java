package com.ixleria.internal;

import java.util.List;

/**
 * 可変高さ block 列の layout model。
 * 各 block の累積 offset table を持ち、可視範囲の block だけを求められるようにする。
 *
 * <p>構築は全 block を 1 pass で測る O(n)。可視範囲 query と位置からの index 引きは O(log n)。</p>
 *
 * <ul>
 *   <li>{@link #matches(List, int)} で (blocks, width) が変わっていないかを判定できる。</li>
 *   <li>{@link #visibleRange(int, int, int)} は {@code [from, to)} の block index 区間を返す。</li>
 * </ul>
 */
public final class BlockLayout {

    private final List<?> blocks;
    private final int width;
    private final int blockGap;
    /** [0]=0、[i+1]=[i] + block[i] 高さ + gap。length = blockCount + 1。 */
    private final int[] offsets;

    private BlockLayout(List<?> blocks, int width, int blockGap, int[] offsets) {
        this.blocks = blocks;
        this.width = width;
        this.blockGap = blockGap;
        this.offsets = offsets;
    }

    /** 全 block に対して {@code heightOf(i, block)} を 1 回ずつ call し、全 document 座標系の cumulative offset table を作る。 */
    public static BlockLayout layout(List<?> blocks, int width, int blockGap, HeightProvider heightOf) {
        int n = blocks == null ? 0 : blocks.size();
        int[] offsets = new int[n + 1];
        int y = 0;
        for (int i = 0; i < n; i++) {
            offsets[i] = y;
            int h = heightOf.heightOf(i, blocks.get(i));
            y += h + blockGap;
        }
        offsets[n] = y;
        return new BlockLayout(blocks, width, blockGap, offsets);
    }

    public int blockCount() { return offsets.length - 1; }
    public int totalHeight() { return offsets[offsets.length - 1]; }
    public int blockOffset(int i) { return offsets[i]; }
    public List<?> getBlocks() { return blocks; }

    /**
     * {@code scrollOffset} から {@code viewHeight} の可視帯を前後に {@code overscan} px 広げ、
     * そこに掛かる block index の半開区間 {@code [start, end)} を返す。
     *
     * <p>{@code viewHeight <= 0} のときは全 block を返す。</p>
     */
    public Range visibleRange(int scrollOffset, int viewHeight, int overscan) {
        int n = blockCount();
        if (n == 0) return new Range(0, 0);
        if (viewHeight <= 0) return new Range(0, n);
        int top = scrollOffset - Math.max(0, overscan);
        int bottom = scrollOffset + viewHeight + Math.max(0, overscan);
        // start = 下端 offsets[i+1] が top より下にある最初の block。
        int start = firstBlockEndingAfter(top);
        // end = 上端 offsets[i] が bottom 以上にある最初の block。
        int end = firstBlockStartingAtOrAfter(bottom);
        if (end < start) end = start;
        return new Range(start, end);
    }

    /** 下端 {@code offsets[i+1] > y} となる最初の block。{@code [0, blockCount]} の binary search。 */
    private int firstBlockEndingAfter(int y) {
        int lo = 0, hi = blockCount();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (offsets[mid + 1] > y) hi = mid;
            else lo = mid + 1;
        }
        return lo;
    }

    /** the first block whose top {@code offsets[i] >= y}. Binary search over {@code [0, blockCount]}. */
    private int firstBlockStartingAtOrAfter(int y) {
        int lo = 0, hi = blockCount();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (offsets[mid] >= y) hi = mid;
            else lo = mid + 1;
        }
        return lo;
    }

    /**
     * Index of the block containing position {@code y}, or -1 when {@code y} is out of range.
     */
    public int blockIndexAt(int y) {
        if (y < 0 || blockCount() == 0 || y >= totalHeight()) return -1;
        int i = firstBlockEndingAfter(y);
        return i < blockCount() ? i : -1;
    }

    /**
     * Returns {@code true} when the current layout was built against the given blocks and width.
     */
    public boolean matches(List<?> blocks, int width) {
        return this.blocks == blocks && this.width == width;
    }

    /** block の高さ (px, gap を含まない) を返す。 */
    @FunctionalInterface
    public interface HeightProvider {
        int heightOf(int index, Object block);
    }

    /** block index の半開区間 [from, to)。 */
    public record Range(int from, int to) {
        public int length() { return to - from; }
    }
}
