/*
 * Carries a named channel and a byte array as a custom network payload. Its stream codec writes
 * the channel as a length-limited string and then the data as a length-prefixed byte array, and
 * reads them back in the same order.
 */
package com.ixleria.internal;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The data channel's transport payload, registered as {@code manta:data}:
 * a channel name of at most {@link #MAX_CHANNEL_UTF8} characters and up to
 * {@link #MAX_DATA_BYTES} bytes of data.
 */
public record DataPayload(String channel, byte[] data) implements CustomPacketPayload {
    public static final int MAX_CHANNEL_UTF8 = 256;
    public static final int MAX_DATA_BYTES = 65536;

    public static final CustomPacketPayload.Type<DataPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("manta", "data"));

    public static final StreamCodec<FriendlyByteBuf, DataPayload> STREAM_CODEC =
            StreamCodec.of(DataPayload::writePayload, DataPayload::readPayload);

    private static void writePayload(
            final FriendlyByteBuf buf, final DataPayload payload) {
        buf.writeUtf(payload.channel, MAX_CHANNEL_UTF8);
        buf.writeByteArray(payload.data);
    }

    /**
     * Reading enforces both limits, so an incoming channel name over 256 characters or data over
     * 65536 bytes fails decoding.
     */
    private static DataPayload readPayload(final FriendlyByteBuf buf) {
        final String channel = buf.readUtf(MAX_CHANNEL_UTF8);
        final byte[] data = buf.readByteArray(MAX_DATA_BYTES);
        return new DataPayload(channel, data);
    }


    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        // Returning the shared TYPE lets the registered codec and handler be matched to this
        // payload.
        return TYPE;
    }

    public String getChannel() {
        return channel;
    }

    public byte[] getData() {
        return data;
    }
}
