package com.ixleria.internal;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for icons authored as raw SVG strings: an access-ordered LRU map so
 * the same source is not compiled twice while it stays cached.
 */
public final class SvgCache {

    /** Maximum number of cached icons. */
    private static final int MAX_ENTRIES = 64;

    /**
     * The true flag orders entries by access, so each get() moves a hit to the newest end and
     * eviction drops the least recently used icon, not the first one inserted.
     */
    private static final LinkedHashMap<String, SvgElement.Svg> CACHE =
            new LinkedHashMap<String, SvgElement.Svg>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, SvgElement.Svg> eldest) {
                    // Checked after every put, which adds at most one entry, so the map never
                    // holds more than 64 icons.
                    return size() > MAX_ENTRIES;
                }
            };

    /**
     * @return the cached or newly compiled icon, or {@code null} when the
     *         source is empty, larger than 16384 UTF-8 bytes, or fails to compile
     */
    public static SvgElement.Svg load(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // The limit counts UTF-8 bytes, not chars, and is checked before taking the lock, so
        // oversized sources never reach the cache.
        if (source.getBytes(StandardCharsets.UTF_8).length > 16384) {
            return null;
        }
        // In an access-ordered map even get() reorders entries, so lookups need the lock too.
        // Compilation also runs under it, so concurrent loads wait on each other.
        synchronized (CACHE) {
            SvgElement.Svg hit = CACHE.get(source);
            if (hit != null) {
                return hit;
            }
            try {
                SvgElement.Svg parsed = SvgCompiler.compile(source);
                // A null result is not stored, so the same source is compiled again on the next
                // call.
                if (parsed != null) {
                    CACHE.put(source, parsed);
                }
                return parsed;
            } catch (Throwable parserIncompatibility) {
                // A failed parse is not cached.
                return null;
            }
        }
    }

    /** Drops all cached icons. */
    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
