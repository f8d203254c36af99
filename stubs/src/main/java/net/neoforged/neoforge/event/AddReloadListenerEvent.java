// Stand-in for NeoForge's AddReloadListenerEvent (game bus): server data reload listeners; the launcher has no server.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
}
