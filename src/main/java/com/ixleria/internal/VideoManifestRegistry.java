/*
 * Keeps one process-wide registry of video manifests keyed by string id in a concurrent map. The
 * registry is created lazily on first use, and findById treats a null id as absent instead of
 * querying the map.
 */
package com.ixleria.internal;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.ApiStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiStatus.Experimental
public final class VideoManifestRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("Manta-Video");

    /**
     * Volatile so a thread that sees a non-null instance also sees it fully built, which the
     * double-checked locking in getInstance needs.
     */
    private static volatile VideoManifestRegistry defaultInstance;

    private final ConcurrentMap<String, VideoManifest> byId = new ConcurrentHashMap<>();

    public Optional<VideoManifest> findById(String id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * The fast path reads the field once without locking; the second check inside the lock keeps
     * two racing threads from creating two registries.
     */
    public static VideoManifestRegistry getInstance() {
        VideoManifestRegistry reg = defaultInstance;
        if (reg == null) {
            synchronized (VideoManifestRegistry.class) {
                reg = defaultInstance;
                if (reg == null) {
                    reg = new VideoManifestRegistry();
                    defaultInstance = reg;
                }
            }
        }
        return reg;
    }
}
