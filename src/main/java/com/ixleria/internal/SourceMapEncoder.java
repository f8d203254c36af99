/*
 * Encodes a per-node source map, made of a file id and a span start and length, into the
 * little-endian SOURCE_MAP section. encode calls validate first, then writes a u32 node count, the
 * u16 file-id column and the two u32 span columns.
 */
package com.ixleria.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SourceMapEncoder {
    public record SourceMap(int[] sourceFileId, int[] spanStart, int[] spanLength) {
        void validate() {

            int nodeCount = sourceFileId.length;
            if (spanStart.length != nodeCount || spanLength.length != nodeCount) {
                throw new ContainerFormat.AbiException("ABI_SOURCE_MAP_COLUMN_LENGTHS", "SOURCE_MAP column lengths disagree");
            }

            for (int i = 0; i < nodeCount; i++) {
                if (spanStart[i] < 0 || spanLength[i] < 0) {
                    throw new ContainerFormat.AbiException("ABI_SOURCE_MAP_NEGATIVE_SPAN", "SOURCE_MAP node " + i + " has a negative span");
                }

                // The sum is taken as a long so it cannot wrap; start 2_000_000_000 with length
                // 200_000_000 reaches 2_200_000_000 and is rejected.
                if ((long) spanStart[i] + spanLength[i] > Integer.MAX_VALUE) {
                    throw new ContainerFormat.AbiException("ABI_SOURCE_MAP_SPAN_OVERFLOW", "SOURCE_MAP node " + i + " span end exceeds the u32 column range");
                }

                // Masking the high 16 bits rejects both values from 65536 up and every negative
                // id, so the short cast in encode keeps the full value.
                if ((sourceFileId[i] & 0xFFFF_0000) != 0) {
                    throw new ContainerFormat.AbiException("ABI_SOURCE_MAP_U16", "SOURCE_MAP node " + i + " sourceFileId exceeds u16");
                }
            }
        }
    }

    public static byte[] encode(SourceMap sourceMap) {
        sourceMap.validate();

        int nodeCount = sourceMap.sourceFileId().length;
        // Each node takes 2 + 4 + 4 bytes; 2 nodes give 4 + 2 * 10 = 24 bytes.
        int size = 4 + nodeCount * (Short.BYTES + 2 * Integer.BYTES);

        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(nodeCount);

        for (int value : sourceMap.sourceFileId()) buffer.putShort((short) value);
        for (int value : sourceMap.spanStart()) buffer.putInt(value);
        for (int value : sourceMap.spanLength()) buffer.putInt(value);
        return buffer.array();
    }
}
