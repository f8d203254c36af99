// Stand-in for NeoForge's RegisterPayloadHandlersEvent (mod bus): mods register their payload types.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    /**
     * The argument is ignored here, unlike NeoForge.
     */
    public PayloadRegistrar registrar(String modId) {
        return new PayloadRegistrar();
    }
}
