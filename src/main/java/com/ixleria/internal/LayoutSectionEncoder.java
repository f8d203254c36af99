package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Codec for the LAYOUT section: a widget tree, one row per node.
 *
 * <p>{@code opcode} is the container opcode ({@code 0} LEAF, {@code 1}
 * LINEAR, {@code 2} GRID, {@code 3} OVERLAY, {@code 4} ANCHOR, {@code 5}
 * SLOT_GRID, {@code 6} VIRTUAL_LIST). A non-LEAF node's operands are the
 * contiguous range {@code [operandStart, operandStart + operandCount)} in
 * {@code operandPool}. A LEAF node carries no operands.
 */
public final class LayoutSectionEncoder {

    /** The container opcodes and their wire values. */
    public static final int LEAF = 0;
    public static final int LINEAR = 1;
    public static final int GRID = 2;
    public static final int OVERLAY = 3;
    public static final int ANCHOR = 4;
    public static final int SLOT_GRID = 5;
    public static final int VIRTUAL_LIST = 6;
    /**
     * validate() rejects any opcode above this value, so a new opcode must raise it as well.
     */
    public static final int MAX_OPCODE = 6;

    /**
     * The widget-tree layout. One row per node; {@code operandStart} and
     * {@code operandCount} slice {@code operandPool} into the node's operands.
     *
     * @param opcode the container
     *     opcode per node
     * @param operandStart the start of the node's operand range in {@code operandPool}
     * @param operandCount the length of the node's operand range
     * @param declaredX the declared x
     * @param declaredY the declared y
     * @param declaredW the declared width
     * @param declaredH the declared height
     * @param operandPool the shared operand pool every node's range slices
     */
    public record Layout(
        int[] opcode, int[] operandStart, int[] operandCount,
        int[] declaredX, int[] declaredY, int[] declaredW, int[] declaredH,
        int[] operandPool) {

        /**
         * Fail closed if the parallel columns disagree, an opcode is unknown, a LEAF carries
         * operands, a range is negative or overruns the operand pool, or a value exceeds u16.
         */
        void validate() {
            // The row count comes from the opcode column. The operand pool has its own length and
            // is not tied to it.
            int rows = opcode.length;
            if (operandCount.length != rows || operandStart.length != rows
                || declaredX.length != rows || declaredY.length != rows
                || declaredW.length != rows || declaredH.length != rows) {
                throw new ContainerFormat.AbiException(
                    "ABI_LAYOUT_COLUMN_LENGTHS", "LAYOUT column lengths disagree");
            }
            for (int row = 0; row < rows; row++) {
                if (opcode[row] < 0 || opcode[row] > MAX_OPCODE) {
                    throw new ContainerFormat.AbiException(
                        "ABI_LAYOUT_OPCODE",
                        "LAYOUT node " + row + " opcode " + opcode[row]
                            + " is not one of the six container opcodes");
                }
                if (opcode[row] == LEAF && operandCount[row] != 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_LAYOUT_LEAF_OPERANDS",
                        "LAYOUT node " + row + " is LEAF but carries operands");
                }
                if (operandStart[row] < 0 || operandCount[row] < 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_LAYOUT_NEGATIVE_RANGE",
                        "LAYOUT node " + row + " has a negative operand range");
                }
                // The sum is done in long because the int sum can wrap: start 2147483647 plus
                // count 1 would go negative and pass the check.
                if ((long) operandStart[row] + operandCount[row] > operandPool.length) {
                    throw new ContainerFormat.AbiException(
                        "ABI_LAYOUT_OPERAND_OVERRUN",
                        "LAYOUT node " + row + " operand range overruns the pool");
                }
                // Opcodes are already limited to 0..6, so in practice this only bites on
                // operandCount. A count of 65536 would otherwise be written by putShort as 0.
                if ((opcode[row] & 0xFFFF_0000) != 0
                    || (operandCount[row] & 0xFFFF_0000) != 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_LAYOUT_U16",
                        "LAYOUT node " + row + " opcode/operandCount exceed u16");
                }
            }
        }
    }

    /**
     * Encode a {@link Layout} to its LAYOUT section bytes: a {@code u32}
     * node count, the {@code u16} opcode, operandCount and u32 operandStart columns, the four
     * declared-geometry u32 columns, then a {@code u32} operand length and the i32 operand pool.
     */
    public static byte[] encode(Layout layout) {
        // The values are validated before sizing and writing, because the short columns below
        // narrow their values without a check.
        layout.validate();

        int nodeCount = layout.opcode().length;
        int operandLength = layout.operandPool().length;
        // Each node takes 2 + 2 + 4 + 16 = 24 bytes. For example, 3 nodes and 5 operands give 4 +
        // 72 + 4 + 20 = 100 bytes.
        int size = 4
            + nodeCount * (Short.BYTES + Short.BYTES + Integer.BYTES + 4 * Integer.BYTES)
            + Integer.BYTES
            + operandLength * Integer.BYTES;
        // The section is little-endian. A reader must use the same byte order.
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

        // The section is laid out column by column, not row by row. operandCount is written before
        // operandStart, unlike the record's order, and a reader must follow this byte order.
        buffer.putInt(nodeCount);
        for (int value : layout.opcode()) buffer.putShort((short) value);
        for (int value : layout.operandCount()) buffer.putShort((short) value);
        for (int value : layout.operandStart()) buffer.putInt(value);
        for (int value : layout.declaredX()) buffer.putInt(value);
        for (int value : layout.declaredY()) buffer.putInt(value);
        for (int value : layout.declaredW()) buffer.putInt(value);
        for (int value : layout.declaredH()) buffer.putInt(value);
        buffer.putInt(operandLength);
        for (int value : layout.operandPool()) buffer.putInt(value);
        // The buffer was allocated to the exact size, so the backing array is the whole section
        // with no slack.
        return buffer.array();
    }
}
