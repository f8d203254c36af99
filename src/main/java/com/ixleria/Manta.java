/*
 * Registers the mod under the id "manta", reads its version once when the class loads, and hands
 * the mod event bus to the bootstrap from the constructor.
 */
package com.ixleria;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;

/**
 * Manta のエントリーポイント。
 *
 * Manta を NeoForge にロード可能な MOD として登録し、初期化を {@code MantaBootstrap} に委ねる。
 */
@Mod("manta")
public final class Manta {

    public static final String MOD_ID = "manta";
    public static final String VERSION = resolveVersion();

    private static String resolveVersion() {
        try {
            return ModList.get().getModContainerById(MOD_ID)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("unknown");
        } catch (Throwable t) {
            // Any failure during static initialisation falls back to "unknown", so loading this
            // class does not fail.
            return "unknown";
        }
    }

    public Manta(IEventBus modEventBus) {
        MantaBootstrap.init(modEventBus);
    }
}
