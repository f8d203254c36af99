// Stand-in for NeoForge's ClientTickEvent (game bus): posted once per client tick, after the tick's work (Post).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
