/*
 * Encodes a container with 5 in its second header int and two sections, then reads the
 * little-endian header, section table and payloads back. Here the table has 13 rows, one per
 * section type in emit order; an absent section gets length 0 and the offset where the next
 * payload starts. A HEADER payload is refused with an AbiException.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.ContainerFormat.SectionType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ContainerFormatTest {
    @Test
    void writesHeaderSectionTableAndPayloadsInEmitOrder() {
        byte[] out = ContainerFormat.encodeContainer(5, Map.of(
                SectionType.STRING_POOL, new byte[] {9}, SectionType.TOPOLOGY, new byte[] {1, 2, 3}));
        // Header plus 13 table entries, then 4 payload bytes (3 for TOPOLOGY, 1 for STRING_POOL).
        int payloadStart = ContainerFormat.HEADER_BYTES + 13 * ContainerFormat.SECTION_ENTRY_BYTES;
        assertEquals(payloadStart + 4, out.length);
        ByteBuffer b = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("MTA6", new String(out, 0, 4));
        // The header ints are the ABI version, the passed 5, the row count and the total length.
        assertArrayEquals(new int[] {ContainerFormat.ABI_VERSION, 5, 13, out.length},
                new int[] {b.getInt(4), b.getInt(8), b.getInt(12), b.getInt(16)});
        // {table row, type, offset, length}: TOPOLOGY, LAYOUT (absent), STRING_POOL, CLIP (absent)
        int[][] rows = {{0, 1, payloadStart, 3}, {1, 2, payloadStart + 3, 0},
                {10, 11, payloadStart + 3, 1}, {12, 13, payloadStart + 4, 0}};
        for (int[] r : rows) {
            int at = ContainerFormat.HEADER_BYTES + r[0] * ContainerFormat.SECTION_ENTRY_BYTES;
            assertArrayEquals(new int[] {r[1], r[2], r[3]}, new int[] {b.getInt(at), b.getInt(at + 4), b.getInt(at + 8)});
        }
        // TOPOLOGY's bytes come first and STRING_POOL's follows, matching table order rather than
        // map order.
        assertEquals(3, out[payloadStart + 2]);
        assertEquals(9, out[payloadStart + 3]);

        ContainerFormat.AbiException e = assertThrows(ContainerFormat.AbiException.class,
                () -> ContainerFormat.encodeContainer(0, Map.of(SectionType.HEADER, new byte[0])));
        assertEquals("ABI_HEADER_PAYLOAD", e.code);
    }
}
