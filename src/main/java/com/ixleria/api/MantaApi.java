package com.ixleria.api;

import com.ixleria.Manta;
import com.ixleria.MantaBootstrap;

/**
 * Façade publique du framework Manta.
 */
public final class MantaApi {

    /**
     * Static façade only; it is never instantiated.
     */
    private MantaApi() {}

    /** Version du framework Manta. */
    public static String version() {
        return Manta.VERSION;
    }

    /**
     * Enregistre un mod dépendant de Manta auprès du bootstrap.
     */
    public static void registerMod(String modId) {
        // Passes the mod id to the bootstrap unchanged.
        com.ixleria.MantaBootstrap.registerMod(modId);
    }

    /**
     * Enregistre un mod wiki dépendant de Manta auprès du bootstrap.
     */
    public static void registerWikiMod(String modId) {
        com.ixleria.MantaBootstrap.registerWikiMod(modId);
    }
}
