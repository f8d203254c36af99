package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reorders items so that items of the same class and priority sit next to each other, while any two items that
 * {@link #canPair} links keep their declaration order.
 *
 * <p>{@link #orderItems} returns {@code null} when the new order would not give fewer runs than declaration order,
 * as counted by {@link #countRuns}.
 */
final class ItemOrder {
    /**
     * Class key: 1 for text, 2 for image, 0 for anything else. If textKind equals imageKind, text
     * wins.
     */
    static int classify(byte kind, byte textKind, byte imageKind) {
        if (kind == textKind) {
            return 1;
        }
        return kind == imageKind ? 2 : 0;
    }

    /**
     * @return the reordered index sequence, or {@code null} when no item is ready or the reorder would not reduce the run count
     */
    static int[] orderItems(int count, byte[] kinds, int[] priorities, int[] crossOffsets, int[] mainOffsets, int[] crossSizes, int[] mainSizes, byte textKind, byte imageKind, int crossExtent, int mainExtent, int[] heldCrossOffsets, int[] heldCrossSizes) {
        // Edges run only from an earlier index to a later one, one for each pair canPair links.
        // That is O(count²) pair tests, and the graph can have no cycle.
        int[] inDegree = new int[count];
        List<List<Integer>> forward = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            forward.add(new ArrayList<>());
        }
        for (int index = 0; index < count; index++) {
            for (int candidate = index + 1; candidate < count; candidate++) {
                if (canPair(index, candidate, kinds, crossOffsets, mainOffsets, crossSizes, mainSizes, textKind, crossExtent, mainExtent, heldCrossOffsets, heldCrossSizes)) {
                    forward.get(index).add(candidate);
                    inDegree[candidate]++;
                }
            }
        }
        boolean[] emitted = new boolean[count];
        int[] order = new int[count];
        int emittedCount = 0;
        // -1 accepts any class. Starting at MIN_VALUE means the first pass matches only items with
        // that priority, so the first pick usually comes from the second pass.
        int lastClass = -1;
        int lastPriority = Integer.MIN_VALUE;
        while (emittedCount < count) {
            // A ready item with the same class and priority as the last one placed.
            int pick = -1;
            for (int cursor = 0; cursor < count && pick < 0; cursor++) {
                if (!emitted[cursor] && inDegree[cursor] == 0 && (lastClass == -1 || classify(kinds[cursor], textKind, imageKind) == lastClass) && priorities[cursor] == lastPriority) {
                    pick = cursor;
                }
            }
            // Else any ready item of the same class.
            for (int cursor = 0; cursor < count && pick < 0; cursor++) {
                if (!emitted[cursor] && inDegree[cursor] == 0 && (lastClass == -1 || classify(kinds[cursor], textKind, imageKind) == lastClass)) {
                    pick = cursor;
                }
            }
            // Else switch to the class of the first ready item.
            if (pick < 0) {
                lastClass = -1;
                for (int cursor = 0; cursor < count; cursor++) {
                    if (!emitted[cursor] && inDegree[cursor] == 0) {
                        lastClass = classify(kinds[cursor], textKind, imageKind);
                        break;
                    }
                }
                if (lastClass == -1) {
                    return null;
                }
                continue;
            }
            lastClass = classify(kinds[pick], textKind, imageKind);
            lastPriority = priorities[pick];
            emitted[pick] = true;
            order[emittedCount++] = pick;
            // Placing an item releases the items it holds back; each one becomes ready when its
            // count reaches 0.
            for (int successor : forward.get(pick)) {
                inDegree[successor]--;
            }
        }
        // The new order must give strictly fewer runs. A tie returns null so that callers keep
        // declaration order. A count of 0 gives 0 against 0 and also returns null.
        return countRuns(order, count, kinds, priorities, textKind, imageKind) < countRuns(null, count, kinds, priorities, textKind, imageKind) ? order : null;
    }

    /**
     * @param order item indices in placement order, or {@code null} for declaration order
     * @return the number of runs of adjacent items sharing both class and priority
     */
    static int countRuns(int[] order, int count, byte[] kinds, int[] priorities, byte textKind, byte imageKind) {
        int runs = 0;
        // The start values never matter, because position 0 always opens a run.
        int lastClass = Integer.MIN_VALUE;
        int previousPriority = Integer.MIN_VALUE;
        for (int position = 0; position < count; position++) {
            int index = order == null ? position : order[position];
            int stateKey = classify(kinds[index], textKind, imageKind);
            if (position == 0 || stateKey != lastClass || priorities[index] != previousPriority) {
                runs++;
            }
            lastClass = stateKey;
            previousPriority = priorities[index];
        }
        return runs;
    }

    /**
     * A null array, an index past its end or a negative entry all mean "no held value" for that
     * item.
     */
    private static boolean hasHeld(int[] heldCoordinate, int index) {
        return heldCoordinate != null && index < heldCoordinate.length && heldCoordinate[index] >= 0;
    }

    /**
     * Whether the offset counts as held is decided by the mask array, not by heldValues itself.
     * canPair passes the held sizes as the mask, so a held offset is used only when that item's
     * size is held too.
     */
    private static int heldOr(int[] heldValues, int[] heldMask, int index, int[] fallbackValues) {
        return hasHeld(heldMask, index) && heldValues != null && index < heldValues.length ? heldValues[index] : fallbackValues[index];
    }

    private static int ownHeldOr(int[] heldValues, int index, int[] fallbackValues) {
        return hasHeld(heldValues, index) ? heldValues[index] : fallbackValues[index];
    }

    /**
     * Whether item {@code indexA} must stay before item {@code indexB}: false when their main or cross spans do not
     * intersect within the extents.
     */
    private static boolean canPair(int indexA, int indexB, byte[] kinds, int[] crossOffsets, int[] mainOffsets, int[] crossSizes, int[] mainSizes, byte textKind, int crossExtent, int mainExtent, int[] heldCrossOffsets, int[] heldCrossSizes) {
        int mainA = mainOffsets[indexA];
        int mainB = mainOffsets[indexB];
        // Start of the main-axis overlap (the later start, clamped at 0). The next line is its end
        // (the earlier end, clamped to mainExtent). For example, A at 10 size 20 and B at 25 size
        // 10 with extent 100 give 25 to 30, so they overlap.
        int mainIntersection = Math.max(0, Math.max(mainA, mainB));
        int mainUnion = Math.min(mainExtent, Math.min(mainA + mainSizes[indexA], mainB + mainSizes[indexB]));
        if (mainIntersection >= mainUnion) {
            return false;
        }
        // True when either item is text without a held cross size. In that case the cross test
        // below uses the combined span (earliest start to latest end) instead of the overlap.
        boolean heldCompatible = (kinds[indexA] == textKind && !hasHeld(heldCrossSizes, indexA)) || (kinds[indexB] == textKind && !hasHeld(heldCrossSizes, indexB));
        int crossA = heldOr(heldCrossOffsets, heldCrossSizes, indexA, crossOffsets);
        int crossB = heldOr(heldCrossOffsets, heldCrossSizes, indexB, crossOffsets);
        int sizeA = ownHeldOr(heldCrossSizes, indexA, crossSizes);
        int sizeB = ownHeldOr(heldCrossSizes, indexB, crossSizes);
        int crossIntersection = Math.max(0, heldCompatible ? Math.min(crossA, crossB) : Math.max(crossA, crossB));
        int crossUnion = Math.min(crossExtent, heldCompatible ? Math.max(crossA + sizeA, crossB + sizeB) : Math.min(crossA + sizeA, crossB + sizeB));
        if (crossIntersection >= crossUnion) {
            return false;
        }
        // For that case the result rests on whether the other item's own cross span is non-empty
        // inside 0..crossExtent.
        if (heldCompatible) {
            int otherIndex = (kinds[indexA] == textKind && !hasHeld(heldCrossSizes, indexA)) ? indexB : indexA;
            int otherCross = heldOr(heldCrossOffsets, heldCrossSizes, otherIndex, crossOffsets);
            return Math.max(0, otherCross) < Math.min(crossExtent, otherCross + ownHeldOr(heldCrossSizes, otherIndex, crossSizes));
        }
        return true;
    }
}
