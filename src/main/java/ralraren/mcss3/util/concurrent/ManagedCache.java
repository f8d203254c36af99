package ralraren.mcss3.util.concurrent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded, LRU-evicting cache. Access order is the {@link LinkedHashMap} access-order mode
 * inside a single synchronized wrapper, so {@code get} / {@code put} / {@code remove} /
 * {@code containsKey} / {@code size} / {@code isEmpty} / {@code clear} all serialize on the same
 * monitor — there is no race between a reader issuing {@code get} and a writer issuing a
 * {@code put}-eviction. Iteration goes through {@link #snapshot()}, an unmodifiable copy.
 * <p>
 * This class imports only {@code java.util.*}. Point a static field at it:
 * <pre>{@code
 * private static final ManagedCache<ResourceLocation, CompiledTemplate> COMPILED_TEMPLATES =
 *         new ManagedCache<>(64, "client-compiled-template-cache");
 * }</pre>
 *
 * @param <K> the key type ({@code null} keys are not stored — every {@code get} / {@code put} /
 *            {@code remove} / {@code containsKey} no-ops on {@code null} instead of throwing)
 * @param <V> the value type ({@code null} values are not stored — {@code put} with {@code null}
 *            silently drops the call)
 */
public final class ManagedCache<K, V> {

    private final String name;
    final int maxSize;
    private final LinkedHashMap<K, V> map;

    /**
     * Creates a cache with the given bound and diagnostic name.
     *
     * @param maxSize the maximum entry count before the eldest entry is evicted; must be {@code >= 1}
     * @param name    diagnostic name; {@code null} becomes {@code "anonymous"}
     * @throws IllegalArgumentException if {@code maxSize < 1}
     */
    public ManagedCache(int maxSize, String name) {
        // With maxSize 0, removeEldestEntry would see size() > 0 after every put, so each new
        // entry would be evicted at once.
        if (maxSize < 1) throw new IllegalArgumentException("maxSize < 1");
        this.maxSize = maxSize;
        this.name = name == null ? "anonymous" : name;
        // accessOrder=true so get/put reset recency; evict when size exceeds maxSize.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Runs after the insert, so the eldest entry is dropped once size reaches maxSize
                // + 1. With maxSize 2: put a, put b, get a, put c evicts b.
                return size() > ManagedCache.this.maxSize;
            }
        };
    }

    /** {@code get} / {@code put} / {@code remove} / {@code containsKey} all serialize on the cache monitor. */
    public synchronized V get(K key) {
        // In access-order mode, get moves the entry to the tail and so changes the map; that is
        // why even this read takes the monitor.
        return key == null ? null : map.get(key);
    }

    /**
     * The bound means a fresh write may evict the eldest entry; a repeated put of the same key does
     * not grow the cache. Returns the previous value if any.
     * <p>
     * {@code put(null, X)} is a silent drop that returns {@code null}. Same for {@code put(K, null)}.
     */
    public synchronized V put(K key, V value) {
        // Re-putting an existing key replaces its value and marks it most recent. Size is
        // unchanged, so nothing is evicted.
        return (key == null || value == null) ? null : map.put(key, value);
    }

    /**
     * Returns the removed value, or {@code null}. {@code remove(null)} no-ops silently.
     */
    public synchronized V remove(K key) {
        return key == null ? null : map.remove(key);
    }

    /** Returns {@code false} for {@code null} keys. */
    public synchronized boolean containsKey(K key) {
        // Unlike get, containsKey does not count as an access and leaves recency order unchanged.
        return key != null && map.containsKey(key);
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    /** {@code clear()} does NOT touch the name or the bound — the cache is reused after. */
    public synchronized void clear() {
        map.clear();
    }

    /**
     * Returns an unmodifiable COPY of the current state. Iterating the snapshot is
     * thread-safe — a concurrent {@code put} cannot tear the iteration.
     * <p>
     * The snapshot is materialized under the monitor via {@code new LinkedHashMap<>(map)} so the
     * iteration order survives. {@code Collections.unmodifiableMap} over the copy blocks
     * accidental writes.
     */
    public synchronized Map<K, V> snapshot() {
        // The copy keeps the current order, eldest (least recently accessed) first.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    /** Diagnostic name set at construction. */
    public String name() {
        // Read without the monitor: the field is final and set in the constructor.
        return name;
    }

    /** The bound set at construction. */
    public int maxSize() {
        return maxSize;
    }
}
