/*
 * Builds one 2x1 capture, serializes it into SAMPLE, and checks that parse rebuilds equal metadata
 * and identical bytes, and that copies with a single field patched are rejected with a message
 * naming that field. It also checks that create and the CaptureMetadata constructor refuse inputs
 * that break the schema.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.CaptureBuffer.CaptureMetadata;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CaptureBufferTest {
    private static CaptureMetadata meta(String stage, boolean suppressed) {
        // The target name holds a non-ASCII character, so the round trip also covers multi-byte
        // text.
        return new CaptureMetadata("target-é", stage, "bg", "doc", "prog", "state", "res", "prof", 3, 4, 5L, suppressed);
    }

    /**
     * Two pixels with eight bytes means four bytes per pixel; the last byte is negative, a value
     * above 127 when read unsigned.
     */
    private static final byte[] SAMPLE = CaptureBuffer.create(2, 1, new byte[] {1, 2, 3, 4, 5, 6, 7, -8},
            meta(CaptureBuffer.FINAL_COMPOSITE_EXACT, true)).serialize();

    private static void assertRejected(String fragment, byte[] bytes) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> CaptureBuffer.parse(bytes));
        assertTrue(e.getMessage().contains(fragment), e.getMessage());
    }

    /**
     * Patches a little-endian int into a copy so SAMPLE stays intact for the other checks.
     */
    private static byte[] withInt(int offset, int value) {
        byte[] copy = SAMPLE.clone();
        ByteBuffer.wrap(copy).order(ByteOrder.LITTLE_ENDIAN).putInt(offset, value);
        return copy;
    }

    @Test
    void serializeThenParseRoundTrips() {
        CaptureBuffer back = CaptureBuffer.parse(SAMPLE);
        assertEquals(meta(CaptureBuffer.FINAL_COMPOSITE_EXACT, true), back.getMetadata());
        assertArrayEquals(SAMPLE, back.serialize());
    }

    @Test
    void parseRejectsContainersThatDepartFromTheContract() {
        assertRejected("bad magic", withInt(0, 0));
        assertRejected("version", withInt(4, 2));
        // A stride of 12 does not match 2 pixels times 4 bytes, which is 8.
        assertRejected("rowStride", withInt(20, 12));
        // header 24 bytes, then u16 length + "TOP_LEFT"
        byte[] badOrigin = SAMPLE.clone();
        // Offset 24 + 2 + 7 is the last character of "TOP_LEFT".
        badOrigin[24 + 2 + 7] = 'X';
        assertRejected("origin", badOrigin);
        // One byte short leaves the pixel data incomplete.
        assertRejected("pixel bytes", Arrays.copyOf(SAMPLE, SAMPLE.length - 1));
        assertRejected("not a capture", new byte[4]);
    }

    @Test
    void createAndMetadataEnforceTheSchema() {
        CaptureMetadata ok = meta(CaptureBuffer.UI_LAYER_EXACT, true);
        // A 2x2 capture needs 16 bytes, so 15 is refused, as is a zero width.
        assertThrows(IllegalArgumentException.class, () -> CaptureBuffer.create(2, 2, new byte[15], ok));
        assertThrows(IllegalArgumentException.class, () -> CaptureBuffer.create(0, 2, new byte[0], ok));
        // UI_LAYER_EXACT requires suppressed to be true; an unknown stage name and a negative
        // value in the first int field are also refused at construction.
        assertThrows(IllegalArgumentException.class, () -> meta(CaptureBuffer.UI_LAYER_EXACT, false));
        assertThrows(IllegalArgumentException.class, () -> meta("OTHER", true));
        assertThrows(IllegalArgumentException.class, () -> new CaptureMetadata(
                "t", CaptureBuffer.UI_LAYER_EXACT, "b", "d", "p", "s", "r", "e", -1, 0, 0L, true));
    }
}
