package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ItemOrderTest {
    private static final byte HELD = 5;
    private static final byte FORBIDDEN = 7;

    /** Four 10x10 items on one row at the given main offsets; tenants 0 and FORBIDDEN give classes 0 and 2. */
    private static int[] order(byte[] tenants, int[] priorities, int[] mainOffsets) {
        int[] zeros = new int[4];
        int[] tens = {10, 10, 10, 10};
        return ItemOrder.orderItems(4, tenants, priorities, zeros, mainOffsets, tens, tens,
                HELD, FORBIDDEN, 100, 100, null, null);
    }

    @Test
    void classifiesAndCountsRunsOfClassAndPriority() {
        // The held tenant gives class 1, the forbidden tenant class 2, and anything else class 0.
        assertEquals(1, ItemOrder.classify(HELD, HELD, FORBIDDEN));
        assertEquals(2, ItemOrder.classify(FORBIDDEN, HELD, FORBIDDEN));
        assertEquals(0, ItemOrder.classify((byte) 0, HELD, FORBIDDEN));
        byte[] tenants = {0, 0, FORBIDDEN, 0};
        int[] priorities = {1, 2, 2, 2};
        // Pairs (0,1), (0,2), (2,2), (0,2) make 4 runs; the order 0,1,3,2 puts (0,2) twice in a
        // row, making 3.
        assertEquals(4, ItemOrder.countRuns(null, 4, tenants, priorities, HELD, FORBIDDEN));
        assertEquals(3, ItemOrder.countRuns(new int[] {0, 1, 3, 2}, 4, tenants, priorities, HELD, FORBIDDEN));
    }

    @Test
    void groupsIndependentItemsButKeepsOverlappingOnesInDeclarationOrder() {
        byte[] alternating = {0, FORBIDDEN, 0, FORBIDDEN};
        int[] flat = {0, 0, 0, 0};
        // The items sit 10 apart with width 10, so none overlap and each class is grouped: 0,2
        // then 1,3.
        assertArrayEquals(new int[] {0, 2, 1, 3}, order(alternating, flat, new int[] {0, 10, 20, 30}));
        // same class, priorities alternate
        assertArrayEquals(new int[] {0, 2, 1, 3}, order(new byte[4], new int[] {1, 2, 1, 2}, new int[] {0, 10, 20, 30}));
        // items 1 and 2 overlap, so 2 may not move before 1
        assertArrayEquals(new int[] {0, 1, 3, 2}, order(alternating, flat, new int[] {0, 10, 10, 30}));
        // everything overlaps: no reorder possible, so no gain
        assertNull(order(alternating, flat, new int[] {0, 5, 5, 5}));
        // already grouped: no gain
        assertNull(order(new byte[] {0, 0, FORBIDDEN, FORBIDDEN}, flat, new int[] {0, 10, 20, 30}));
    }
}
