package com.ixleria.internal;

/**
 * Per-node offset accumulation and child-extent kernels over the packed
 * topology and layout tables.
 */
public final class LayoutSizes {

    private static final int SLOT_KIND_NUMBER = 1;
    /** Phase flag bits. */
    private static final int PHASE_COMPOSITE = 1 << 7;
    private static final int PHASE_A11Y_BOUNDS = 1 << 6;
    private static final int PHASE_HIT_INDEX  = 1 << 5;
    /**
     * 0x7 << 5 = 0xE0, which is the three phase bits above (HIT_INDEX, A11Y_BOUNDS, COMPOSITE).
     */
    private static final int SCROLL_PHASE_MASK = 0x7 << 5;

    /**
     * For each node, the running sum of {@code childW} along its parent chain
     * (a parent's result is read before the child's, so parents must precede
     * children); roots and invalid parents give 0.
     */
    public static int[] accumulateParents(TopologySectionEncoder.TopologyColumns topo, int[] childW) {
        int[] parentIndex = topo.getParentIndex();
        int[] result = new int[parentIndex.length];
        for (int i = 0; i < parentIndex.length; i++) {
            int p = parentIndex[i];
            // A self-parent or out-of-range parent gives 0. If a parent has a higher index than
            // its child, its result is still 0 here. Example: chain 0 <- 1 <- 2 with childW {10,
            // 20, ...} gives {0, 10, 30}.
            result[i] = (p >= 0 && p != i && p < parentIndex.length) ? result[p] + childW[p] : 0;
        }
        return result;
    }
    /** Copy of the rects with each node's accumulated parent offset subtracted from field 1 of its 4-int rect. */
    public static BoundsTable.PackedRects applyOffsets(TopologySectionEncoder.TopologyColumns topo, BoundsTable.PackedRects rects, int[] childW) {
        int[] offset = accumulateParents(topo, childW);
        int[] result = rects.asArray().clone();
        for (int i = 0; i < offset.length; i++) {
            // Rects are packed 4 ints per node, so node i's field 1 sits at i * 4 + 1.
            result[i * 4 + 1] -= offset[i];
        }
        return new BoundsTable.PackedRects(result);
    }
    /** Per node, the maximum (y + height) over its children; 0 without children. */
    public static int[] maxExtent(TopologySectionEncoder.TopologyColumns topo, BoundsTable.PackedRects rects) {
        int[] result = new int[topo.getParentIndex().length];
        for (int i = 0; i < result.length; i++) {
            // Children are read as the contiguous index range childStart .. childStart +
            // childCount - 1, and those indices address the rects directly.
            int childStart = topo.getChildStart()[i];
            int childCount = topo.getChildCount()[i];
            // Starting from 0 means children whose bottom edges are all negative still report 0.
            int maxExtent = 0;
            for (int j = 0; j < childCount; j++) {
                int e = rects.yAt(childStart + j) + rects.heightAt(childStart + j);
                if (e > maxExtent) maxExtent = e;
            }
            result[i] = maxExtent;
        }
        return result;
    }
    /** maxExtent, with a positive content height from the layout overriding the measured value. */
    public static int[] extentWithOverrides(TopologySectionEncoder.TopologyColumns topo, LayoutSectionEncoder.Layout layout, BoundsTable.PackedRects rects) {
        int[] result = maxExtent(topo, rects);
        // Without a layout, only the measured extents are returned.
        if (layout == null) return result;
        for (int p = 0; p < result.length; p++) {
            int ch = BoundsTable.contentHeight(layout, p);
            // Zero or a negative content height keeps the measured extent.
            if (ch > 0) result[p] = ch;
        }
        return result;
    }
}
