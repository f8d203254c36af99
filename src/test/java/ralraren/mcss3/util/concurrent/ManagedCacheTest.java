/*
 * Checks a capacity-bounded cache that evicts the least recently used key, ignores null keys and
 * values, and hands out snapshots unaffected by later changes.
 */
package ralraren.mcss3.util.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ManagedCacheTest {
    @Test
    void evictsTheLeastRecentlyUsedEntry() {
        ManagedCache<String, Integer> cache = new ManagedCache<>(2, "c");
        cache.put("a", 1);
        cache.put("b", 2);
        // The get marks "a" as recently used, so putting "c" evicts "b"; snapshot keys run from
        // oldest to newest use.
        cache.get("a");
        cache.put("c", 3);
        assertEquals(List.of("a", "c"), List.copyOf(cache.snapshot().keySet()));
        // re-putting a key refreshes it without growing the cache
        assertEquals(1, cache.put("a", 10));
        cache.put("d", 4);
        assertEquals(List.of("a", "d"), List.copyOf(cache.snapshot().keySet()));
        // A capacity of zero is refused.
        assertThrows(IllegalArgumentException.class, () -> new ManagedCache<>(0, "x"));
    }

    @Test
    void ignoresNullsAndHandsOutDetachedReadOnlySnapshots() {
        ManagedCache<String, Integer> cache = new ManagedCache<>(3, null);
        // Each null call is a no-op that returns null, and size stays 0.
        assertNull(cache.put(null, 1));
        assertNull(cache.put("a", null));
        assertNull(cache.get(null));
        assertNull(cache.remove(null));
        assertFalse(cache.containsKey(null));
        assertEquals(0, cache.size());

        cache.put("a", 1);
        Map<String, Integer> snap = cache.snapshot();
        assertThrows(UnsupportedOperationException.class, () -> snap.put("b", 2));
        // Clearing the cache leaves an earlier snapshot at its old size.
        cache.clear();
        assertEquals(1, snap.size());
    }
}
