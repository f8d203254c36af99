package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Codec for the RENDER_COMMAND section: a leaf-owned paint command
 * list, carried in one shared command pool.
 *
 * {@link RenderCommand} is written as three leaf-parallel columns slicing
 * a three-column command pool, each group opened by a {@code u32} row count,
 * all little-endian.
 */
public final class RenderCommandEncoder {

    /** The paint command opcodes and their wire values. */
    public static final int NONE = 0;
    /**
     * These values are written to the wire, so they must not be renumbered.
     */
    public static final int RECT = 1;
    public static final int ROUNDED_RECT = 2;
    public static final int TEXT_RUN = 3;
    public static final int VECTOR = 4;
    public static final int IMAGE = 5;
    public static final int SURFACE = 6;
    public static final int SLOT_OVERLAY = 7;
    /**
     * validate accepts 0 through MAX_COMMAND, so NONE passes and a new opcode must raise this
     * bound.
     */
    public static final int MAX_COMMAND = 7;

    /**
     * A leaf-owned paint command list, carried in one shared command
     * pool.
     *
     * @param commandStart the start of the leaf's command range in the pool
     * @param commandCount the length of the leaf's command range
     * @param clipId the clip id the leaf's commands paint within
     * @param commandOpcode the paint opcode per pool entry
     * @param materialSlot the material slot
     *     the command paints with
     * @param commandOperand the payload word per pool
     *     entry
     */
    public record RenderCommand(
        int[] commandStart, int[] commandCount, int[] clipId,
        int[] commandOpcode, int[] materialSlot, int[] commandOperand) {

        /**
         * Fail closed on a negative {@code u32} payload word, a mismatched leaf
         * column, a negative or out-of-pool range, a command count, clip id or
         * material slot past {@code u16}, or an opcode that is not a paint command.
         */
        void validate() {
            // The leaf row count comes from commandStart; the other leaf columns must match it.
            int rows = commandStart.length;
            // A negative int is out of u32 range.
            for (int row = 0; row < commandOperand.length; row++) {
                if (commandOperand[row] < 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_RENDER_COMMAND_U32_RANGE",
                        "RENDER_COMMAND commandOperand[" + row + "] = " + commandOperand[row]
                            + " is outside the u32 column range");
                }
            }
            if (commandCount.length != rows || clipId.length != rows) {
                throw new ContainerFormat.AbiException("ABI_RENDER_COMMAND_COLUMN_LENGTHS",
                    "RENDER_COMMAND column lengths disagree");
            }
            if (materialSlot.length != commandOpcode.length
                || commandOperand.length != commandOpcode.length) {
                throw new ContainerFormat.AbiException("ABI_RENDER_COMMAND_COLUMN_LENGTHS",
                    "RENDER_COMMAND column lengths disagree");
            }
            // Each leaf's range is a negative-free slice inside the shared pool.
            for (int row = 0; row < rows; row++) {
                if (commandStart[row] < 0 || commandCount[row] < 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_RENDER_COMMAND_NEGATIVE_RANGE",
                        "RENDER_COMMAND node " + row + " has a negative command range");
                }
                // The long sum keeps a start near Integer.MAX_VALUE plus its count from wrapping
                // negative and passing.
                if ((long) commandStart[row] + commandCount[row] > commandOpcode.length) {
                    throw new ContainerFormat.AbiException(
                        "ABI_RENDER_COMMAND_OVERRUN",
                        "RENDER_COMMAND node " + row + " command range overruns the pool");
                }
                // The wire columns are u16; a value past 0xFFFF must fail here.
                if ((commandCount[row] & 0xFFFF_0000) != 0
                    || (clipId[row] & 0xFFFF_0000) != 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_RENDER_COMMAND_U16",
                        "RENDER_COMMAND node " + row + " commandCount/clipId exceed u16");
                }
            }
            // Every pool entry must be a paint command opcode.
            for (int entry = 0; entry < commandOpcode.length; entry++) {
                if (commandOpcode[entry] < 0
                    || commandOpcode[entry] > MAX_COMMAND) {
                    throw new ContainerFormat.AbiException(
                        "ABI_RENDER_COMMAND_OPCODE",
                        "RENDER_COMMAND pool entry " + entry + " opcode "
                            + commandOpcode[entry] + " is not a paint command");
                }
            }
            for (int entry = 0; entry < materialSlot.length; entry++) {
                // Negative slots fail too, since their high bits are set.
                if ((materialSlot[entry] & 0xFFFF_0000) != 0) {
                    throw new ContainerFormat.AbiException(
                        "ABI_RENDER_COMMAND_MATERIAL_U16",
                        "RENDER_COMMAND pool entry " + entry + " materialSlot exceeds u16");
                }
            }
        }
    }

    /**
     * Encode a {@link RenderCommand} to its RENDER_COMMAND section bytes: a
     * leaf {@code u32} row count followed by the u32 commandStart and u16 commandCount
     * and clipId columns, then a {@code u32} command-pool count followed by the u16
     * commandOpcode and materialSlot and u32 commandOperand columns.
     *
     * @throws ContainerFormat.AbiException if the leaf columns disagree
     *     in length, a leaf range overruns the pool, or a value exceeds its wire type
     * @throws NullPointerException if {@code commands} is null
     */
    public static byte[] encode(RenderCommand commands) {
        // Validation runs first, so the u16 casts below only ever drop bits that are zero.
        commands.validate();

        int leaves = commands.commandStart().length;
        int entries = commands.commandOpcode().length;
        // Each leaf row takes 4 + 2 + 2 bytes and each pool entry 2 + 2 + 4, plus two 4-byte
        // counts: 3 leaves and 5 entries give 4 + 24 + 4 + 40 = 72 bytes.
        int size = 4 + leaves * (2 * Short.BYTES + Integer.BYTES)
            + 4 + entries * (2 * Short.BYTES + Integer.BYTES);
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

        // Columns are written whole, one after another, and any reader must follow this exact
        // order.
        buffer.putInt(leaves);
        for (int value : commands.commandStart()) buffer.putInt(value);
        for (int value : commands.commandCount()) buffer.putShort((short) value);
        for (int value : commands.clipId()) buffer.putShort((short) value);
        buffer.putInt(entries);
        for (int value : commands.commandOpcode()) buffer.putShort((short) value);
        for (int value : commands.materialSlot()) buffer.putShort((short) value);
        for (int value : commands.commandOperand()) buffer.putInt(value);
        // The buffer was sized exactly, so the whole backing array is the section.
        return buffer.array();
    }
}
