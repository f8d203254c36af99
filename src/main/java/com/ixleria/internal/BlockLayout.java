package com.ixleria.internal;

import java.util.List;

public final class BlockLayout {

    @FunctionalInterface
    public interface HeightFn {
        /** Height in pixels of {@code block} at position {@code index}. */
        int heightOf(int index, Object block);
    }

    public record Range(int from, int to) {
        public int length() { return to - from; }
        public int start() { return from; }
        public int end() { return to; }
    }

    private final List<?> blocks;
    private final int width;
    private final int blockGap;
    private final int[] offsets;

    private BlockLayout(List<?> blocks, int width, int blockGap, int[] offsets) {
        this.blocks = blocks;
        this.width = width;
        this.blockGap = blockGap;
        this.offsets = offsets;
    }

    /**
     * A null list gives an empty layout with total height 0. Each block is followed by a gap, the
     * last one too: heights 10 and 20 with gap 4 give offsets 0, 14, 38.
     */
    public static BlockLayout build(List<?> blocks, int width, int blockGap, HeightFn heightFn) {
        int count = blocks == null ? 0 : blocks.size();
        // offsets[i+1] = offsets[i] + blockHeight(i) + blockGap; offsets[count] is the total height.
        int[] offs = new int[count + 1];
        int acc = 0;
        for (int i = 0; i < count; i++) {
            offs[i] = acc;
            acc += heightFn.heightOf(i, blocks.get(i)) + blockGap;
        }
        offs[count] = acc;
        return new BlockLayout(blocks, width, blockGap, offs);
    }

    public int blockCount() { return offsets.length - 1; }

    public int totalHeight() { return offsets[offsets.length - 1]; }

    public int offsetOf(int index) { return offsets[index]; }

    public List<?> getBlocks() { return blocks; }

    /**
     * A clip height of zero or less counts every block as visible. Negative overscan is treated as
     * zero.
     */
    public Range visibleRange(int scroll, int clipHeight, int overscan) {
        int count = blockCount();
        if (count == 0) return new Range(0, 0);
        if (clipHeight <= 0) return new Range(0, count);

        int topPx = scroll - Math.max(0, overscan);
        int bottomPx = scroll + clipHeight + Math.max(0, overscan);

        int from = firstVisibleIndex(topPx);
        int to = lowerBoundIndex(bottomPx);   // first index with offsets[i] >= bottomPx
        // This keeps the range length from going negative when the window falls entirely within a
        // gap or past the end.
        if (to < from) to = from;
        return new Range(from, to);
    }

    /** First index whose block overlaps or follows {@code y}: smallest i where offsets[i+1] > y. */
    private int firstVisibleIndex(int y) {
        int lo = 0, hi = blockCount();
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (offsets[mid + 1] > y) hi = mid; else lo = mid + 1;
        }
        return lo;
    }

    /** Smallest i with offsets[i] >= y; equals blockCount() when no block starts at or after y. */
    private int lowerBoundIndex(int y) {
        int lo = 0, hi = blockCount();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (offsets[mid] >= y) hi = mid; else lo = mid + 1;
        }
        return lo;
    }

    /** Block index containing {@code y}, or {@code -1} when out of range. */
    public int indexAt(int y) {
        // A y inside a block's trailing gap resolves to that block, because its span runs up to
        // the next offset.
        if (y < 0 || blockCount() == 0 || y >= totalHeight()) return -1;
        int i = firstVisibleIndex(y);
        return i < blockCount() ? i : -1;
    }

    public boolean matches(List<?> requestedBlocks, int requestedWidth) {
        // Lists are compared by identity. An equal but separate list does not match, while the
        // same instance changed in place still does.
        return this.blocks == requestedBlocks && this.width == requestedWidth;
    }
}
