/*
 * Turns a column-oriented table of resource handles into the little-endian RESOURCE_HANDLE section
 * bytes. encode first calls validate, which checks that the three columns share one row count and
 * checks each row's kind and generation. It then writes a u32 row count followed by the kind,
 * generation and 16-byte hash columns, in that order. The hash width is checked only while
 * writing, so a wrong-width hash throws partway through encode and no bytes are returned.
 */
package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ResourceHandleEncoder {

    /** Text program */
    public static final int TEXT_PROGRAM = 1;
    /** Vector program */
    public static final int VECTOR_PROGRAM = 2;
    /** Atlas */
    public static final int ATLAS = 3;
    /** Blob bytes */
    public static final int BLOB = 4;

    /**
     * Upper bound of the kind check in validate; the accepted range is TEXT_PROGRAM through BLOB,
     * so 0 and 5 are both rejected.
     */
    public static final int MAX_RESOURCE_KIND = BLOB;

    /**
     * Resources referenced by {@code (kind, generation, contentHash)}.
     * Three parallel columns.
     * @param kind the resource kind, {@link #TEXT_PROGRAM} to {@link #MAX_RESOURCE_KIND}
     * @param generation starts at 1 so a zeroed handle is never a live lease
     * @param contentHash the 16-byte content hash of the resource
     */
    public record ResourceHandle(
        int[] kind,
        int[] generation,

        byte[][] contentHash
    ) {
        void validate() {
            int rows = kind.length;

            // Lengths are compared before the per-row loop so that the loop can index generation
            // by row without going out of bounds.
            boolean aligned = generation.length == rows && contentHash.length == rows;
            if (!aligned) {
                throw new ContainerFormat.AbiException("ABI_RESOURCE_HANDLE_COLUMN_LENGTHS",
                    "RESOURCE_HANDLE column lengths disagree");
            }

            for (int row = 0; row < rows; row++) {
                if (kind[row] < TEXT_PROGRAM || kind[row] > MAX_RESOURCE_KIND) {
                    throw new ContainerFormat.AbiException("ABI_RESOURCE_HANDLE_KIND",
                        "RESOURCE_HANDLE entry " + row + " kind " + kind[row] + " is not a resource kind");
                }

                // Rejects zero and any negative generation alike.
                if (generation[row] < 1) {
                    throw new ContainerFormat.AbiException(
                            "ABI_RESOURCE_HANDLE_GENERATION",
                            "RESOURCE_HANDLE entry " + row + " has generation 0; a lease"
                            + " generation starts at 1 so that a zeroed handle cannot pass as live");
                }
            }
        }
    }

    public static byte[] encode(ResourceHandle handle) {
        handle.validate();

        int rows = handle.kind().length;
        // Each row takes a u16 kind, a u32 generation and a 16-byte hash; for 3 rows this is 4 + 3
        // * 22 = 70 bytes.
        int size = 4 + rows * (Short.BYTES + Integer.BYTES + 16);
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt(rows);
        for (int value : handle.kind()) buffer.putShort((short) value);
        for (int value : handle.generation()) buffer.putInt(value);
        for (byte[] hash : handle.contentHash()) {
            if (hash.length != 16) {
                throw new ContainerFormat.AbiException("ABI_HASH_WIDTH",
                    "RESOURCE_HANDLE: a content hash column entry must be 16 bytes");
            }
            buffer.put(hash);
        }
        return buffer.array();
    }
}
