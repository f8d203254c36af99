/*
 * Round-trips DataPayload through its stream codec and checks the size limits: an oversized
 * channel name fails on encode, and oversized data fails on decode.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class DataPayloadTest {
    @Test
    void roundTripsChannelAndData() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // A non-ASCII channel and negative byte values must survive encode then decode unchanged.
        DataPayload.STREAM_CODEC.encode(buf, new DataPayload("manta:ch/ü", new byte[] {0, -1, 42}));
        DataPayload back = DataPayload.STREAM_CODEC.decode(buf);
        assertEquals("manta:ch/ü", back.channel());
        assertArrayEquals(new byte[] {0, -1, 42}, back.data());
        // Decoding must consume exactly the bytes encoding wrote.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void enforcesTheChannelAndDataLimits() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // One byte over the limit. Since 'c' is one UTF-8 byte, the character count equals the
        // byte count.
        String longChannel = "c".repeat(DataPayload.MAX_CHANNEL_UTF8 + 1);
        assertThrows(EncoderException.class,
                () -> DataPayload.STREAM_CODEC.encode(buf, new DataPayload(longChannel, new byte[0])));

        // data over MAX_DATA_BYTES is refused when decoding
        FriendlyByteBuf big = new FriendlyByteBuf(Unpooled.buffer());
        // Writes the fields by hand so the oversized array reaches the decoder without passing the
        // encoder's check. The maximum length of 2 fits "ch".
        big.writeUtf("ch", 2);
        big.writeByteArray(new byte[DataPayload.MAX_DATA_BYTES + 1]);
        assertThrows(DecoderException.class, () -> DataPayload.STREAM_CODEC.decode(big));
    }
}
