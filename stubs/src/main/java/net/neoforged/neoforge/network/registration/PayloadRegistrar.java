// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type's codec and handler. There is no server
// here: the network's part (a payload arriving, decoded through its codec) is played by whoever calls receive.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTERED = new HashMap<>();

    /** Versions and optional channels only matter when two sides negotiate, which nothing does here. */
    public PayloadRegistrar versioned(String version) {
        return this;
    }

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTERED.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    /** A payload of the given type arrives as bytes: it is decoded with its codec and handed to its handler. */
    public static boolean receive(ResourceLocation type, FriendlyByteBuf buffer, IPayloadContext context) {
        Registration<?> registration = REGISTERED.get(type);
        if (registration == null) return false;
        registration.handle(buffer, context);
        return true;
    }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler) {
        void handle(FriendlyByteBuf buffer, IPayloadContext context) {
            handler.handle(codec.decode(buffer), context);
        }
    }
}
