package com.ixleria.internal;

/**
 * CPU hit test: finds the item that handles a pointer event, contains the point together with all its ancestors,
 * and has the lowest hit order.
 */
public final class HitTester {
    public static final int NO_HIT = -1;

    /**
     * Which event a pointer hit resolves for; the flag is tested against an item's semantic flags.
     */
    public enum PointerKind {
        /**
         * These bits match those set by HitDataBuilder.computeFlags. Bit 1 is the slot flag.
         */
        CLICK(2),
        WHEEL(4),
        DRAG(8);

        final int flag;

        PointerKind(int flag) {
            this.flag = flag;
        }
    }

    /**
     * @return the index of the matching item with the lowest hit order, or {@link #NO_HIT}
     */
    public static int findHitIndex(TopologySectionEncoder.TopologyColumns chainGraph, LayoutSectionEncoder.Layout elementTable,
                                   HitSemanticEncoder.HitSemantic itemData, BoundsTable.PackedRects bounds,
                                   int pointerX, int pointerY, PointerKind kind) {
        int[] hitOrders = itemData.getHitOrder();
        int[] semanticFlags = itemData.getSemanticFlags();
        // Recomputed on every call.
        boolean[] shadowed = markShadowed(chainGraph, elementTable);
        int bestIndex = NO_HIT;
        int bestOrder = Integer.MAX_VALUE;
        for (int index = 0; index < hitOrders.length; index++) {
            int order = hitOrders[index];
            // An order of -1 means the item is never hit.
            if (order == -1) {
                continue;
            }
            if ((semanticFlags[index] & kind.flag) == 0) {
                continue;
            }
            // This cheap test runs before the ancestor walk. An equal order keeps the lower index
            // found first.
            if (order >= bestOrder) {
                continue;
            }
            // Anchor targets and everything below them never receive hits.
            if (shadowed[index]) {
                continue;
            }
            if (isPickable(chainGraph, itemData, bounds, index, pointerX, pointerY)) {
                bestIndex = index;
                bestOrder = order;
            }
        }
        return bestIndex;
    }

    /**
     * The point must lie inside the item and every ancestor, and no ancestor may have flag bit 1 set.
     */
    private static boolean isPickable(TopologySectionEncoder.TopologyColumns chainGraph,
                                      HitSemanticEncoder.HitSemantic itemData, BoundsTable.PackedRects bounds,
                                      final int itemIndex, int pointerX, int pointerY) {
        if (!contains(bounds, itemIndex, pointerX, pointerY)) {
            return false;
        }
        int[] parentIndices = chainGraph.getParentIndex();
        int[] semanticFlags = itemData.getSemanticFlags();
        int ancestorIndex = parentIndices[itemIndex];
        // The walk stops at the root, whose parent is -1.
        while (ancestorIndex != -1) {
            if (!contains(bounds, ancestorIndex, pointerX, pointerY)) {
                return false;
            }
            // A slot ancestor blocks every item beneath it.
            if ((semanticFlags[ancestorIndex] & 1) != 0) {
                return false;
            }
            ancestorIndex = parentIndices[ancestorIndex];
        }
        return true;
    }

    private static boolean contains(BoundsTable.PackedRects bounds, int index, int pointerX, int pointerY) {
        int left = bounds.xAt(index);
        int top = bounds.yAt(index);
        // Right and bottom edges are excluded: x 10 with width 5 covers 10 to 14. A width or
        // height of 0 or less contains nothing.
        return pointerX >= left && pointerX < left + bounds.widthAt(index)
                && pointerY >= top && pointerY < top + bounds.heightAt(index);
    }

    /**
     * Marks every anchor target and every item below a marked parent (parents come before their children).
     */
    private static boolean[] markShadowed(TopologySectionEncoder.TopologyColumns chainGraph,
                                          LayoutSectionEncoder.Layout elementTable) {
        int itemCount = chainGraph.getParentIndex().length;
        boolean[] shadowed = new boolean[itemCount];
        for (int index = 0; index < itemCount; index++) {
            int target = BoundsTable.anchorTarget(chainGraph, elementTable, index);
            if (target >= 0) {
                shadowed[target] = true;
            }
        }
        // Starts at 1 because the root has no parent. One forward pass is enough only because
        // every parent's index is below its child's.
        for (int index = 1; index < itemCount; index++) {
            if (shadowed[chainGraph.getParentIndex()[index]]) {
                shadowed[index] = true;
            }
        }
        return shadowed;
    }
}
