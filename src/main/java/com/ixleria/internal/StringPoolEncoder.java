package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Codec for the STRING_POOL section: the artifact's string table.
 *
 * {@link StringPool} is written as a {@code u32} row count and the
 * {@code u32} byteStart, {@code u32} byteLength and {@code u16} stringKind
 * columns, followed by a {@code u32} pool length and the byte column.
 */
public final class StringPoolEncoder {

    /** A literal string. */
    public static final int LITERAL = 1;

    /** A translation key. */
    public static final int TRANSLATION_KEY = 2;

    /** An event id; it must not be empty. */
    public static final int EVENT_ID = 3;

    /**
     * Upper bound of the kind range checked in validate; a new kind above EVENT_ID must move this.
     */
    public static final int MAX_STRING_KIND = EVENT_ID;

    /**
     * The artifact's string pool: a byte offset and a byte length into {@code poolByte}, with a
     * string kind per entry.
     */
    public record StringPool(
        int[] byteStart,
        int[] byteLength,
        int[] stringKind,
        int[] poolByte
    ) {
        void validate() {
            // nodeCount counts entries; poolByte is a separate byte column with its own length.
            int nodeCount = byteStart.length;

            // byteStart and byteLength are u32 columns; a negative int is out of range.
            for (int i = 0; i < byteStart.length; i++) {
                if (byteStart[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_STRING_POOL_U32_RANGE", "STRING_POOL byteStart[" + i + "] = " + byteStart[i] + " is outside the u32 column range");
                }
            }
            for (int i = 0; i < byteLength.length; i++) {
                if (byteLength[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_STRING_POOL_U32_RANGE", "STRING_POOL byteLength[" + i + "] = " + byteLength[i] + " is outside the u32 column range");
                }
            }

            // Must pass before the EVENT_ID loop, which indexes byteLength by the stringKind
            // length.
            boolean aligned = byteLength.length == nodeCount && stringKind.length == nodeCount;
            if (!aligned) {
                throw new ContainerFormat.AbiException("ABI_STRING_POOL_COLUMN_LENGTHS", "STRING_POOL column lengths disagree");
            }

            for (int i = 0; i < stringKind.length; i++) {
                // Kind 0 is not a kind. The accepted range 1 to 3 also makes the u16 cast in
                // encode lossless.
                if (stringKind[i] < LITERAL || stringKind[i] > MAX_STRING_KIND) {
                    throw new ContainerFormat.AbiException("ABI_STRING_POOL_KIND", "STRING_POOL stringKind " + stringKind[i] + " is invalid at row " + i);
                }
            }

            // An EVENT_ID row must not be empty.
            for (int i = 0; i < stringKind.length; i++) {
                // byteLength is already known to be non-negative, so zero is the only empty case.
                if (stringKind[i] == EVENT_ID && byteLength[i] == 0) {
                    throw new ContainerFormat.AbiException(
                            "ABI_STRING_POOL_EVENT_EMPTY",
                            "STRING_POOL EVENT_ID row " + i + " is empty");
                }
            }
        }
    }

    /**
     * Encode a {@link StringPool} to its STRING_POOL section bytes: a column record of
     * per-entry byteStart, byteLength, and stringKind, then the single-field pool
     * column holding every entry's bytes back to back.
     *
     * @throws ContainerFormat.AbiException if the column lengths disagree, a value is out of
     *     range, a kind is invalid, or an EVENT_ID row is empty
     * @throws NullPointerException if {@code pool} is null
     */
    public static byte[] encode(StringPool pool) {
        pool.validate();

        int entries = pool.byteStart().length;
        int poolBytes = pool.poolByte().length;
        // Worked size: 2 entries and 10 pool bytes take 4 + 2 * 10 + 4 + 10 = 38 bytes.
        int size = 4 + entries * (2 * Integer.BYTES + Short.BYTES) + 4 + poolBytes * Byte.BYTES;
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(entries);
        for (int value : pool.byteStart()) {
            buffer.putInt(value);
        }

        for (int value : pool.byteLength()) {
            buffer.putInt(value);
        }

        // The kind column is u16 on the wire.
        for (int value : pool.stringKind()) {
            buffer.putShort((short) value);
        }

        // The pool carries its own u32 length, independent of the entry count.
        buffer.putInt(poolBytes);
        for (int value : pool.poolByte()) {
            // Each poolByte int is written as its low 8 bits.
            buffer.put((byte) value);
        }
        return buffer.array();
    }
}
