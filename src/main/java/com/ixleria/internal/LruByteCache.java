package com.ixleria.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Small LRU byte cache for thumbnail bytes keyed by video id. The {@code maxEntries} bound
 * keeps memory predictable.
 *
 * <ul>
 *   <li>Eviction is access-ordered: a successful {@link #get} promotes the entry to most recently used.</li>
 *   <li>Hits and misses are counted in plain long counters.</li>
 *   <li>Accesses synchronize on the cache instance.</li>
 * </ul>
 */
public final class LruByteCache {
    /** Default capacity. */
    public static final int DEFAULT_MAX_ENTRIES = 64;

    final int maxEntries;
    private final LinkedHashMap<String, byte[]> entries;
    private long hits;
    private long misses;

    public LruByteCache() {
        this(DEFAULT_MAX_ENTRIES);
    }

    public LruByteCache(int maxEntries) {
        if (maxEntries <= 0) {
            throw new IllegalArgumentException("maxEntries must be > 0, got " + maxEntries);
        }
        this.maxEntries = maxEntries;
        // Access order makes every successful get reorder the map, so reads mutate it too and must
        // hold the same lock as put. removeEldestEntry runs after each insert and drops at most
        // one entry, which is enough because a put adds at most one.
        this.entries = new LinkedHashMap<>(16, 0.75f, /* accessOrder= */ true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
                // For example, with maxEntries 2, a third distinct key makes size 3, so the least
                // recently accessed entry is dropped.
                return size() > LruByteCache.this.maxEntries;
            }
        };
    }

    /**
     * Cache hit returns the stored array (no defensive copy on the way out — caller must not
     * mutate). Cache miss (including miss caused by prior eviction) records a miss and returns
     * empty.
     */
    public Optional<byte[]> get(String videoId) {
        Objects.requireNonNull(videoId, "videoId");
        synchronized (this) {
            byte[] hit = entries.get(videoId);
            if (hit == null) {
                misses++;
                return Optional.empty();
            }
            hits++;
            return Optional.of(hit);
        }
    }

    /**
     * Stores the byte array for {@code videoId}. Existing entries are overwritten. If the cap is
     * exceeded, the eldest entry is evicted.
     */
    public void put(String videoId, byte[] bytes) {
        Objects.requireNonNull(videoId, "videoId");
        Objects.requireNonNull(bytes, "bytes");
        synchronized (this) {
            // Overwriting an existing key keeps the size unchanged, so nothing is evicted. The key
            // also moves to most recently used.
            entries.put(videoId, bytes);
        }
    }

}
