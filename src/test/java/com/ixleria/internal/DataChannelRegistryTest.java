/*
 * Drives a DataChannelRegistry end to end. The mod's payload handlers are registered into it and
 * listeners are attached per channel. Payloads encoded with DataPayload's codec are then fed to
 * the registrar's receive path as if they came off the network. The test checks that each payload
 * reaches only its own channel's listeners, in arrival order. The sender is the player for
 * serverbound traffic and null for clientbound.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;

class DataChannelRegistryTest {

    /** The network's part: a payload encoded through its codec arrives from one side. */
    private static void arrive(String channel, String text, PacketFlow flow, Player player) {
        // A fresh buffer per payload, so each receive call decodes exactly one encoded payload.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        DataPayload.STREAM_CODEC.encode(buf, new DataPayload(channel, text.getBytes(StandardCharsets.UTF_8)));
        // assertTrue requires that a handler is registered for the payload type id. The anonymous
        // context supplies only the flow and the player.
        assertTrue(PayloadRegistrar.receive(DataPayload.TYPE.id(), buf, new IPayloadContext() {
            @Override public PacketFlow flow() { return flow; }
            @Override public Player player() { return player; }
        }));
    }

    @Test
    void payloadsReachTheListenersOfTheirChannelFromEitherSide() {
        DataChannelRegistry registry = new DataChannelRegistry();
        // Fully qualified because the simple name PayloadRegistrar is already imported for the
        // NeoForge class used in arrive.
        com.ixleria.internal.PayloadRegistrar.registerPayloads(new RegisterPayloadHandlersEvent(), registry);
        List<String> heard = new ArrayList<>();
        // Records the payload text and whether a sender was passed.
        registry.listen("mod:stats", (data, sender) -> heard.add(new String(data, StandardCharsets.UTF_8) + "/" + (sender != null)));
        registry.listen("mod:other", (data, sender) -> heard.add("other"));

        Player player = new Player();
        arrive("mod:stats", "from-client", PacketFlow.SERVERBOUND, player);
        arrive("mod:stats", "from-server", PacketFlow.CLIENTBOUND, null);
        // A channel with no listener is dropped without error and adds nothing to heard.
        arrive("mod:nobody", "lost", PacketFlow.CLIENTBOUND, null);
        assertEquals(List.of("from-client/true", "from-server/false"), heard);
    }
}
