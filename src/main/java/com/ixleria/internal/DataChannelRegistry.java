package com.ixleria.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.player.Player;

/**
 * The named channels carried by the {@code manta:data} payload: what arrives on a channel, from either side, goes
 * to the listeners of that channel only.
 */
public final class DataChannelRegistry {

    /** Receives a channel's bytes; the sender is null for what the server sent. */
    @FunctionalInterface
    public interface Listener {
        void receive(byte[] data, Player sender);
    }

    /**
     * CopyOnWriteArrayList lets a listener register during delivery without breaking the loop; the
     * added one is not called for the message in flight.
     */
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public void listen(String channel, Listener listener) {
        listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void receiveFromClient(String channel, byte[] data, Player sender) {
        deliver(channel, data, sender);
    }

    public void receiveFromServer(String channel, byte[] data) {
        deliver(channel, data, null);
    }

    private void deliver(String channel, byte[] data, Player sender) {
        // An unknown channel delivers to nobody; a listener added twice is called twice, and all
        // listeners share one byte array.
        for (Listener l : listeners.getOrDefault(channel, List.of())) l.receive(data, sender);
    }
}
