package ralraren.mcss3.util.concurrent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static caches that may hold what a loaded level showed: each registers how it empties itself, and
 * {@link #purgeForDim} empties them when a level unloads ({@link McssCacheLifecycle}). The caches are not
 * kept per dimension, so a level's unload empties them all. A name registered again replaces the earlier
 * purge.
 */
public final class StaticCacheRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Cache");

    /**
     * Insertion order decides the purge order. Registering an existing name again replaces its
     * purge but keeps its position. Guarded by the class lock.
     */
    private static final Map<String, Runnable> PURGES = new LinkedHashMap<>();

    private StaticCacheRegistry() {}

    public static synchronized void register(Runnable purge, String name) {
        PURGES.put(name, purge);
    }

    /** Runs every registered purge; one that throws is logged and the others still run. */
    public static void purgeForDim(ResourceKey<Level> dimension) {
        List<Map.Entry<String, Runnable>> purges;
        synchronized (StaticCacheRegistry.class) {
            // The entries are copied under the lock and run outside it, so a purge may register,
            // and a name added meanwhile is purged only on the next unload.
            purges = new ArrayList<>(PURGES.entrySet());
        }
        for (Map.Entry<String, Runnable> e : purges) {
            try {
                // Every purge runs whatever the dimension is. The dimension only appears in the
                // warning.
                e.getValue().run();
            } catch (RuntimeException ex) {
                // Only RuntimeException is caught; an Error from a purge stops the remaining
                // purges.
                LOG.warn("static cache purge {} for {} threw {}: {}", e.getKey(), dimension,
                        ex.getClass().getSimpleName(), ex.getMessage());
            }
        }
    }
}
