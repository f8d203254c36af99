/*
 * Keeps one static map from item id to a hint text plus an optional wiki page, filled by register
 * and read by get, has and resolveFirst. Registering an id that is already present replaces its
 * earlier entry, and a null id or hint is silently ignored.
 */
package com.ixleria.api.hud;

import java.util.HashMap;
import java.util.Map;

public final class HintRegistry {
    private HintRegistry() {
    }

    private static final Map<String, Entry> HINTS = new HashMap<>();

    public static void register(String itemId, String hint, String wikiPage) {
        if (itemId == null || hint == null) {
            return;
        }
        HINTS.put(itemId, new Entry(hint, wikiPage));
    }

    public static void register(String itemId, String hint) {
        register(itemId, hint, null);
    }

    public static void unregister(String itemId) {
        HINTS.remove(itemId);
    }

    public static Entry get(String itemId) {
        return HINTS.get(itemId);
    }

    public static boolean has(String itemId) {
        return HINTS.containsKey(itemId);
    }

    /**
     * Walks the ids in array order and returns the first one with a registered entry, so earlier
     * ids take precedence; returns null when none match or the array itself is null.
     */
    public static Entry resolveFirst(String[] itemIds) {
        if (itemIds == null) {
            return null;
        }
        for (String id : itemIds) {
            Entry entry = HINTS.get(id);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    public record Entry(String text, String wikiPage) {
    }
}
