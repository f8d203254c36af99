/*
 * Registers the bidirectional data payload under the manta namespace and hands each received
 * payload to a DataChannelRegistry, choosing the method by direction.
 */
package com.ixleria.internal;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Registers the data channel and routes received payloads to the registry. */
public final class PayloadRegistrar {

    public static void registerPayloads(
            final RegisterPayloadHandlersEvent event, final DataChannelRegistry registry) {
        event.registrar("manta").versioned("1.0").optional().playBidirectional(
            DataPayload.TYPE,
            DataPayload.STREAM_CODEC,
            (DataPayload payload, IPayloadContext context) -> {
                // Serverbound payloads come from a client, so the sending player is passed along;
                // clientbound ones come from the server and need no sender.
                if (context.flow().isServerbound()) {
                    registry.receiveFromClient(
                        payload.getChannel(), payload.getData(), context.player());
                } else {
                    registry.receiveFromServer(payload.getChannel(), payload.getData());
                }
            }
        );

    }
}
