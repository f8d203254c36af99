/*
 * Checks the bounded read helpers on a FriendlyByteBuf. Values at either inclusive edge come back
 * unchanged. Values one past a bound, negative wire sizes and negative limits all throw.
 */
package ralraren.mcss3.util.codec;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class BoundedStreamCodecTest {
    private static FriendlyByteBuf buf() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }

    @Test
    void acceptsValuesWithinInclusiveBounds() {
        // All four values share one buffer and are read back in the order they were written, each
        // read consuming its value.
        FriendlyByteBuf b = buf().writeVarInt(300).writeVarInt(0).writeInt(-5).writeInt(5);
        assertEquals(300, BoundedStreamCodec.readBoundedVarInt(b, 300));
        // A length of zero with a limit of zero is still within bounds.
        assertEquals(0, BoundedStreamCodec.readBoundedListLength(b, 0));
        assertEquals(-5, BoundedStreamCodec.readBoundedInt(b, -5, 5));
        assertEquals(5, BoundedStreamCodec.readBoundedInt(b, -5, 5));
        assertArrayEquals(new byte[] {1, 2}, BoundedStreamCodec.readBoundedByteArray(buf().writeByteArray(new byte[] {1, 2}), 2));
        // "hé" is two characters but three UTF-8 bytes, and it passes a limit of 2.
        assertEquals("hé", BoundedStreamCodec.readBoundedUtf(buf().writeUtf("hé", 2), 2));
    }

    @Test
    void rejectsOutOfRangeAndNegativeValues() {
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedVarInt(buf().writeVarInt(301), 300));
        // a negative VarInt on the wire is refused, not used as a size
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedVarInt(buf().writeVarInt(-1), 300));
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedListLength(buf().writeVarInt(-7), 10));
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedListLength(buf().writeVarInt(11), 10));
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedInt(buf().writeInt(-6), -5, 5));
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedInt(buf().writeInt(6), -5, 5));
        // An oversized byte array fails as a DecoderException, unlike the IllegalArgumentException
        // of the other checks.
        assertThrows(DecoderException.class, () -> BoundedStreamCodec.readBoundedByteArray(buf().writeByteArray(new byte[3]), 2));
        // An empty buffer still gives IllegalArgumentException, so the negative limit is rejected
        // before any read.
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedByteArray(buf(), -1));
        assertThrows(IllegalArgumentException.class, () -> BoundedStreamCodec.readBoundedUtf(buf(), -1));
    }
}
