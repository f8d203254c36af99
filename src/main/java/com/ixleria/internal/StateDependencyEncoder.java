/*
 * Encodes per-slot state dependencies into the little-endian STATE_DEPENDENCY section. Each slot
 * names a contiguous range of a shared depNode pool and carries a phase mask, a slot kind and a
 * 16-byte hash. encode calls validate, which checks the pool values, the slot column lengths and
 * each slot's range and u16 fields. It then writes a u32 slot count and the slot columns, followed
 * by a u32 pool length and the pool.
 */
package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StateDependencyEncoder {
    public static final int TEXT = 0;
    public static final int NUMBER = 1;
    public static final int COLOR = 2;
    public static final int BOOL = 3;
    public static final int IMAGE = 4;
    public static final int TRANSITION = 5;
    public static final int ANIMATION = 6;
    public static final int CANVAS = 7;

    public static final int MAX_SLOT_KIND = CANVAS;

    public record StateDependency(int[] depStart,
                                  int[] depCount,
                                  int[] phaseMask,
                                  int[] slotKind,
                                  byte[][] slotHash,
                                  int[] depNode) {
        void validate() {
            int rows = depStart.length;
            // depNode is u32; negatives are bit patterns of values >= 2^31 and must be rejected.
            for (int i = 0; i < depNode.length; i++) {
                if (depNode[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_STATE_DEPENDENCY_U32_RANGE", "STATE_DEPENDENCY depNode[" + i + "] = " + depNode[i] + " is outside the u32 column range");
                }
            }

            // depNode is left out because it is the shared pool, whose length is independent of
            // the slot count; slots reach it only through their ranges.
            boolean aligned = depCount.length == rows && phaseMask.length == rows && slotKind.length == rows
                    && slotHash.length == rows;
            if (!aligned) {
                throw new ContainerFormat.AbiException("ABI_STATE_DEPENDENCY_COLUMN_LENGTHS", "STATE_DEPENDENCY column lengths disagree");
            }

            for (int i = 0; i < rows; i++) {
                if (depStart[i] < 0 || depCount[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_STATE_DEPENDENCY_NEGATIVE_RANGE", "STATE_DEPENDENCY slot " + i + " has a negative dependency range");
                }
                // The end is computed as a long so a large start plus count cannot wrap; with a
                // 5-entry pool, start 3 and count 2 end at 5 and pass, while start 3 and count 3
                // end at 6 and fail.
                if ((long) depStart[i] + depCount[i] > depNode.length) {
                    throw new ContainerFormat.AbiException("ABI_STATE_DEPENDENCY_OVERRUN", "STATE_DEPENDENCY slot " + i + " dependency range overruns the pool");
                }
                // The mask rejects values from 65536 up and every negative, so the short casts in
                // encode keep the full depCount and phaseMask.
                if ((depCount[i] & 0xFFFF_0000) != 0 || (phaseMask[i] & 0xFFFF_0000) != 0){
                    throw new ContainerFormat.AbiException("ABI_STATE_DEPENDENCY_U16", "STATE_DEPENDENCY slot " + i + " depCount/phaseMask exceed u16");
                }
            }
        }
    }

    public static byte[] encode(StateDependency dependency) {
        dependency.validate();

        int slots = dependency.depStart().length;
        int deps = dependency.depNode().length;
        // A slot takes a u32 depStart, three u16 columns and a 16-byte hash, 26 bytes in all, and
        // each pool entry takes 4; for 2 slots and 5 entries this is (4 + 52) + (4 + 20) = 80
        // bytes.
        int size = (4 + slots * (Integer.BYTES + 3 * Short.BYTES + 16)) + (4 + deps * (Integer.BYTES));

        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(slots);
        for (int value : dependency.depStart()) buffer.putInt(value);
        for (int value : dependency.depCount()) buffer.putShort((short) value);
        for (int value : dependency.phaseMask()) buffer.putShort((short) value);
        for (int value : dependency.slotKind()) buffer.putShort((short) value);
        // The hash width is checked here rather than in validate, so a wrong-width hash throws
        // after the earlier columns have already been written, and no bytes are returned.
        for (byte[] hash : dependency.slotHash()) {
            if (hash.length != 16) {
                throw new ContainerFormat.AbiException("ABI_HASH_WIDTH", "STATE_DEPENDENCY: a content hash column entry must be 16 bytes");
            }
            buffer.put(hash);
        }

        // The pool gets its own count because its length is independent of the slot count written
        // at the start.
        buffer.putInt(deps);
        for (var dep : dependency.depNode()) buffer.putInt(dep);

        return buffer.array();
    }
}
