/*
 * Checks the byte layout of an encoded string pool and the error code raised for each malformed
 * input. The pool helper builds pools over the three-character buffer "hix" from the given start,
 * length and kind columns.
 */
package com.ixleria.internal;

import static com.ixleria.internal.StringPoolEncoder.EVENT_ID;
import static com.ixleria.internal.StringPoolEncoder.LITERAL;
import static com.ixleria.internal.StringPoolEncoder.TRANSLATION_KEY;
import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.StringPoolEncoder.StringPool;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class StringPoolEncoderTest {
    private static StringPool pool(int[] start, int[] length, int... kind) {
        return new StringPool(start, length, kind, new int[] {'h', 'i', 'x'});
    }

    @Test
    void writesTheColumnsThenThePoolBytes() {
        ByteBuffer b = ByteBuffer.wrap(StringPoolEncoder.encode(pool(new int[] {0, 2}, new int[] {2, 1}, LITERAL, EVENT_ID)))
                .order(ByteOrder.LITTLE_ENDIAN);
        // A 4-byte entry count, 10 bytes per entry (start int, length int, kind short), a 4-byte
        // byte count and then the 3 pool bytes: 4 + 20 + 4 + 3 = 31.
        assertEquals(4 + 2 * 10 + 4 + 3, b.capacity());
        int[] ints = {b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt()};
        // The columns follow the count as whole columns rather than per-entry records: both
        // starts, then both lengths.
        assertArrayEquals(new int[] {2, 0, 2, 2, 1}, ints);
        assertEquals(LITERAL, b.getShort());
        assertEquals(EVENT_ID, b.getShort());
        assertEquals(3, b.getInt());
        assertEquals('h', b.get());
        // an empty literal or translation key is allowed
        assertEquals(4 + 10 + 4 + 3, StringPoolEncoder.encode(pool(new int[] {0}, new int[] {0}, TRANSLATION_KEY)).length);
    }

    @Test
    void rejectsMalformedPools() {
        // Each code is paired by index with the pool below it.
        String[] codes = {"U32_RANGE", "U32_RANGE", "COLUMN_LENGTHS", "COLUMN_LENGTHS", "KIND", "KIND", "EVENT_EMPTY"};
        StringPool[] pools = {
                pool(new int[] {-1}, new int[] {1}, LITERAL),
                pool(new int[] {0}, new int[] {-1}, LITERAL),
                pool(new int[] {0}, new int[] {1, 1}, LITERAL),
                pool(new int[] {0}, new int[] {1}),
                pool(new int[] {0}, new int[] {1}, 0),
                pool(new int[] {0}, new int[] {1}, EVENT_ID + 1),
                pool(new int[] {0}, new int[] {0}, EVENT_ID)};
        for (int i = 0; i < pools.length; i++) {
            StringPool p = pools[i];
            // Every pool must throw AbiException with "ABI_STRING_POOL_" plus its paired code: a
            // negative start, a negative length, unequal column lengths, no kinds, kind 0, a kind
            // above EVENT_ID, and an empty event id.
            assertEquals("ABI_STRING_POOL_" + codes[i], assertThrows(ContainerFormat.AbiException.class, () -> StringPoolEncoder.encode(p)).code);
        }
    }
}
