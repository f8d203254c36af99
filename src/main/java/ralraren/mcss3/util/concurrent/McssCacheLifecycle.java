package ralraren.mcss3.util.concurrent;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Wires cache cleanup to NeoForge events so a {@link ClientCacheRegistry} or
 * {@link StaticCacheRegistry} purge fires when the corresponding scope ends.
 * <ul>
 *   <li>{@link Client}, registered on the physical client only — purges every client cache on disconnect.</li>
 *   <li>{@link World} — purges {@link StaticCacheRegistry} caches of a dimension when its
 *       {@code ServerLevel} unloads.</li>
 * </ul>
 */
public final class McssCacheLifecycle {

    /** Client-side disconnect subscriber. */
    @EventBusSubscriber(modid = "manta", value = Dist.CLIENT)
    public static final class Client {

        private Client() {}

        /** Clears every cache registered via {@link ClientCacheRegistry} when the player logs out. */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Every client cache is cleared on logout, whichever server the player was on.
            ClientCacheRegistry.purgeAll();
        }
    }

    /** Level-lifetime subscriber; only server levels are handled. */
    @EventBusSubscriber(modid = "manta")
    public static final class World {

        private World() {}

        /** Drops every static cache entry scoped to the unloading server level's dimension. */
        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            // Unload is posted for client levels too; the pattern match limits the purge to server
            // levels.
            if (event.getLevel() instanceof ServerLevel level) {
                // The purge is keyed by dimension alone, so entries for that dimension go even if
                // another level object shares its key.
                StaticCacheRegistry.purgeForDim(level.dimension());
            }
        }
    }
}
