package com.ixleria.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Grid offset math, visible item ranges and slot binding for grid nodes.
 */
public final class GridMath {

    /**
     * COLS and STRIDE share index 0 of the array gridParams returns.
     */
    public static final int COLS      = 0;
    public static final int STRIDE    = 0;
    public static final int COL_STRIDE = 1;
    public static final int ROW_STRIDE = 2;

    /** Non-positive values become one, for use as a divisor. */
    public static int atLeastOne(int v) { return v > 0 ? v : 1; }

    /** index → column pixel offset. */
    public static int columnOffset(int index, int cols, int stride) {
        // Index 7, 3 columns, stride 20: column 1, offset 20. The row offset for the same index is
        // row 2, offset 40.
        return (index % atLeastOne(cols)) * stride;
    }

    /** row index → row pixel offset. */
    public static int rowOffset(int index, int cols, int stride) {
        return (index / atLeastOne(cols)) * stride;
    }

    /**
     * Grid operands of a node, indexed by COLS, COL_STRIDE and ROW_STRIDE.
     * Opcode 5 is SLOT_GRID, opcode 6 is VIRTUAL_LIST; any other opcode throws.
     */
    public static int[] gridParams(LayoutSectionEncoder.Layout layout, int nodeIndex) {
        final int operandStart = layout.operandStart()[nodeIndex];

        // VIRTUAL_LIST reads a single operand.
        if (layout.opcode()[nodeIndex] == LayoutSectionEncoder.VIRTUAL_LIST) {
            // VIRTUAL_LIST: one column, no column stride, first operand as row stride.
            return new int[]{ 1, 0, layout.operandPool()[operandStart + 0] };
        }

        if (layout.opcode()[nodeIndex] != LayoutSectionEncoder.SLOT_GRID) {
            throw new BoundsTable.LayoutException("KERNEL_NOT_SLOT_GRID",
                "node " + nodeIndex + " is opcode " + layout.opcode()[nodeIndex] + ", not SLOT_GRID or VIRTUAL_LIST");
        }
        return new int[]{
            layout.operandPool()[operandStart + 0],
            layout.operandPool()[operandStart + 1],
            layout.operandPool()[operandStart + 2]
        };
    }

    /** Is this opcode a grid host (SLOT_GRID or VIRTUAL_LIST)? */
    public static boolean isGridOpcode(int opcode) {
        return opcode == LayoutSectionEncoder.SLOT_GRID
            || opcode == LayoutSectionEncoder.VIRTUAL_LIST;
    }

    /**
     * Visible item range [first, last] for items placed every {@code step}
     * pixels, padded by one step on each side of [scroll, scroll + extent].
     * An empty count yields {0, -1}; a non-positive step or extent yields the
     * full range.
     */
    public static int[] visibleRange(int count, int step, int overscanPx,
                                     int cols, int scroll, int extent) {
        // Example: count 100, step 20, overscan 0, cols 1, scroll 100, extent 60 gives lo 80, hi
        // 180 and range {4, 8}.
        if (count <= 0) return new int[]{0, -1};
        if (step <= 0 || extent <= 0) return new int[]{0, count - 1};
        int pad = step;
        int lo = scroll - pad;
        int hi = scroll + extent + pad;
        int rowHi = Math.floorDiv(lo - overscanPx - cols, step) + 1;
        int rowLo = ceilDiv(hi + overscanPx, step) - 1;
        // Clamped to [0, count - 1]. A scroll past the end yields first > last.
        return new int[]{ Math.max(0, rowHi), Math.min(count - 1, rowLo) };
    }

    /** Ceiling of dividend/divisor (divisor > 0), never rounding toward zero. */
    private static int ceilDiv(int dividend, int divisor) {
        // ceilDiv(-7, 2) = -floorDiv(7, 2) = -3, which is the ceiling of -3.5.
        return -Math.floorDiv(-dividend, divisor);
    }

    /** Per node, the slot id bound through the dependencies' slot hashes; only grid nodes get one. */
    public static int[] nodeSlotIds(TopologySectionEncoder.TopologyColumns topo, LayoutSectionEncoder.Layout layout,
                                    StateDependencyEncoder.StateDependency deps, Map<String, Integer> contentHashToSlot) {
        // Zero means no slot bound. There is one entry per topology node.
        int[] nodeSlots = new int[topo.getParentIndex().length];
        if (deps == null || contentHashToSlot == null || contentHashToSlot.isEmpty())
            return nodeSlots;

        for (int d = 0; d < deps.slotHash().length; d++) {
            // Keys are lowercase hex of the hash bytes. Hashes with no slot are skipped.
            Integer slot = contentHashToSlot.get(hex(deps.slotHash()[d]));
            if (slot == null) continue;
            int de = deps.depStart()[d] + deps.depCount()[d];
            for (int e = deps.depStart()[d]; e < de; e++) {
                int ni = deps.depNode()[e];
                // Out-of-range and non-grid nodes are ignored. A later dependency overwrites an
                // earlier slot for the same node.
                if (ni >= 0 && ni < nodeSlots.length && isGridOpcode(layout.opcode()[ni]))
                    nodeSlots[ni] = slot;
            }
        }
        return nodeSlots;
    }

    /** Map every slot hash of the dependencies to the given slot id. */
    public static Map<String, Integer> buildSlotMap(StateDependencyEncoder.StateDependency deps, int slotId) {
        Map<String, Integer> map = new HashMap<>();
        if (deps == null) return map;
        // Equal hashes collapse into one key.
        for (byte[] h : deps.slotHash()) map.put(hex(h), slotId);
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // High nibble first, lowercase. Masking handles negative bytes: -1 gives "ff", 0x3A gives
        // "3a".
        for (byte b : bytes) { sb.append(Character.forDigit((b >> 4) & 0xF, 16)); sb.append(Character.forDigit(b & 0xF, 16)); }
        return sb.toString();
    }
}
