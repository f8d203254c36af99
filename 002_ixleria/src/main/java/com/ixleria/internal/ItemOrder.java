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
    static int classify(byte stateTenant, byte heldStateTenant, byte forbiddenStateTenant) {
        if (stateTenant == heldStateTenant) {
            return 1;
        }
        return stateTenant == forbiddenStateTenant ? 2 : 0;
    }

    /**
     * @return the reordered index sequence, or {@code null} when no item is ready or the reorder would not reduce the run count
     */
    static int[] orderItems(int count, byte[] tenantStateTenants, int[] anchorAreas, int[] crossOffsets, int[] mainOffsets, int[] crossSizes, int[] mainSizes, byte heldStateTenant, byte forbiddenStateTenant, int crossExtent, int mainExtent, int[] heldCrossOffsets, int[] heldMainOffsets) {
        int[] inDegree = new int[count];
        List<List<Integer>> forward = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            forward.add(new ArrayList<>());
        }
        for (int index = 0; index < count; index++) {
            for (int candidate = index + 1; candidate < count; candidate++) {
                if (canPair(index, candidate, tenantStateTenants, crossOffsets, mainOffsets, crossSizes, mainSizes, heldStateTenant, crossExtent, mainExtent, heldCrossOffsets, heldMainOffsets)) {
                    forward.get(index).add(candidate);
                    inDegree[candidate]++;
                }
            }
        }
        boolean[] emitted = new boolean[count];
        int[] order = new int[count];
        int emittedCount = 0;
        int lastClass = -1;
        int lastPriority = Integer.MIN_VALUE;
        while (emittedCount < count) {
            // A ready item with the same class and priority as the last one placed.
            int pick = -1;
            for (int cursor = 0; cursor < count && pick < 0; cursor++) {
                if (!emitted[cursor] && inDegree[cursor] == 0 && (lastClass == -1 || classify(tenantStateTenants[cursor], heldStateTenant, forbiddenStateTenant) == lastClass) && anchorAreas[cursor] == lastPriority) {
                    pick = cursor;
                }
            }
            // Else any ready item of the same class.
            for (int cursor = 0; cursor < count && pick < 0; cursor++) {
                if (!emitted[cursor] && inDegree[cursor] == 0 && (lastClass == -1 || classify(tenantStateTenants[cursor], heldStateTenant, forbiddenStateTenant) == lastClass)) {
                    pick = cursor;
                }
            }
            // Else switch to the class of the first ready item.
            if (pick < 0) {
                lastClass = -1;
                for (int cursor = 0; cursor < count; cursor++) {
                    if (!emitted[cursor] && inDegree[cursor] == 0) {
                        lastClass = classify(tenantStateTenants[cursor], heldStateTenant, forbiddenStateTenant);
                        break;
                    }
                }
                if (lastClass == -1) {
                    return null;
                }
                continue;
            }
            lastClass = classify(tenantStateTenants[pick], heldStateTenant, forbiddenStateTenant);
            lastPriority = anchorAreas[pick];
            emitted[pick] = true;
            order[emittedCount++] = pick;
            for (int successor : forward.get(pick)) {
                inDegree[successor]--;
            }
        }
        return countRuns(order, count, tenantStateTenants, anchorAreas, heldStateTenant, forbiddenStateTenant) < countRuns(null, count, tenantStateTenants, anchorAreas, heldStateTenant, forbiddenStateTenant) ? order : null;
    }

    /**
     * @param order item indices in placement order, or {@code null} for declaration order
     * @return the number of runs of adjacent items sharing both class and priority
     */
    static int countRuns(int[] order, int count, byte[] tenantStateTenants, int[] anchorAreas, byte heldStateTenant, byte forbiddenStateTenant) {
        int runs = 0;
        int lastClass = Integer.MIN_VALUE;
        int previousPriority = Integer.MIN_VALUE;
        for (int position = 0; position < count; position++) {
            int index = order == null ? position : order[position];
            int stateKey = classify(tenantStateTenants[index], heldStateTenant, forbiddenStateTenant);
            if (position == 0 || stateKey != lastClass || anchorAreas[index] != previousPriority) {
                runs++;
            }
            lastClass = stateKey;
            previousPriority = anchorAreas[index];
        }
        return runs;
    }

    private static boolean hasHeld(int[] heldCoordinate, int index) {
        return heldCoordinate != null && index < heldCoordinate.length && heldCoordinate[index] >= 0;
    }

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
    private static boolean canPair(int indexA, int indexB, byte[] tenantStateTenants, int[] crossOffsets, int[] mainOffsets, int[] crossSizes, int[] mainSizes, byte heldStateTenant, int crossExtent, int mainExtent, int[] heldCrossOffsets, int[] heldMainOffsets) {
        int mainA = mainOffsets[indexA];
        int mainB = mainOffsets[indexB];
        int mainIntersection = Math.max(0, Math.max(mainA, mainB));
        int mainUnion = Math.min(mainExtent, Math.min(mainA + mainSizes[indexA], mainB + mainSizes[indexB]));
        if (mainIntersection >= mainUnion) {
            return false;
        }
        boolean heldCompatible = (tenantStateTenants[indexA] == heldStateTenant && !hasHeld(heldMainOffsets, indexA)) || (tenantStateTenants[indexB] == heldStateTenant && !hasHeld(heldMainOffsets, indexB));
        int crossA = heldOr(heldCrossOffsets, heldMainOffsets, indexA, crossOffsets);
        int crossB = heldOr(heldCrossOffsets, heldMainOffsets, indexB, crossOffsets);
        int sizeA = ownHeldOr(heldMainOffsets, indexA, crossSizes);
        int sizeB = ownHeldOr(heldMainOffsets, indexB, crossSizes);
        int crossIntersection = Math.max(0, heldCompatible ? Math.min(crossA, crossB) : Math.max(crossA, crossB));
        int crossUnion = Math.min(crossExtent, heldCompatible ? Math.max(crossA + sizeA, crossB + sizeB) : Math.min(crossA + sizeA, crossB + sizeB));
        if (crossIntersection >= crossUnion) {
            return false;
        }
        if (heldCompatible) {
            int otherIndex = (tenantStateTenants[indexA] == heldStateTenant && !hasHeld(heldMainOffsets, indexA)) ? indexB : indexA;
            int otherCross = heldOr(heldCrossOffsets, heldMainOffsets, otherIndex, crossOffsets);
            return Math.max(0, otherCross) < Math.min(crossExtent, otherCross + ownHeldOr(heldMainOffsets, otherIndex, crossSizes));
        }
        return true;
    }
}
