package ralraren.mcss3.util.concurrent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches that hold what one client connection saw (video sessions, thumbnails, panels, wiki embeds): each
 * registers how it empties itself, and {@link #purgeAll()} empties them all when the player logs out
 * ({@link McssCacheLifecycle}). A name registered again replaces the earlier purge.
 */
public final class ClientCacheRegistry {
    /**
     * Both cache registries log under the same logger name, so their purge warnings appear
     * together.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Cache");

    /**
     * Insertion order decides the purge order. Registering an existing name again replaces its
     * purge but keeps its original position. Guarded by the class lock.
     */
    private static final Map<String, Runnable> PURGES = new LinkedHashMap<>();

    private ClientCacheRegistry() {}

    public static synchronized void register(Runnable purge, String name) {
        PURGES.put(name, purge);
    }

    /** Runs every registered purge; one that throws is logged and the others still run. */
    public static void purgeAll() {
        List<Map.Entry<String, Runnable>> purges;
        synchronized (ClientCacheRegistry.class) {
            // The entries are copied under the lock and run outside it. A purge that registers, or
            // that runs for a long time, does not hold the lock, and a name registered during a
            // purge takes effect only at the next purgeAll.
            purges = new ArrayList<>(PURGES.entrySet());
        }
        for (Map.Entry<String, Runnable> e : purges) {
            try {
                e.getValue().run();
            } catch (RuntimeException ex) {
                LOG.warn("client cache purge {} threw {}: {}", e.getKey(), ex.getClass().getSimpleName(), ex.getMessage());
            }
        }
    }
}
