package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Memoization cache for binding resolutions. Keyed on the resolver inputs
 * (kind, [classes], stringArg, intArg, repeat index). Entries live until
 * {@link #clear} or {@link #invalidate} drops them.
 */
public final class BindingCache {

    /**
     * Equal keys must agree on every field, including repeat index, so the same binding in
     * different repeat iterations gets separate entries.
     */
    public static final class CacheKey {
        public enum Kind {
            TEXT, NUMBER, COLOR, BOOL, IMAGE
        }

        public final Kind kind;
        /**
         * Kept as given, not copied. The hash is computed once, so changing the array after the
         * key is stored would make that entry unreachable.
         */
        public final String[] classes;
        public final String stringArg;
        public final int intArg;
        public final int repeatIdx;
        private final int hash;

        private CacheKey(Kind kind, String[] classes, String stringArg, int intArg, int repeatIdx) {
            this.kind = kind;
            // Null and an empty array become the same key. Arrays.hashCode gives 0 for null but 1
            // for an empty array, so without this they would differ.
            this.classes = classes == null ? new String[0] : classes;
            this.stringArg = stringArg;
            this.intArg = intArg;
            this.repeatIdx = repeatIdx;
            int h = kind.hashCode();
            h = h * 31 + Arrays.hashCode(this.classes);
            h = h * 31 + (stringArg == null ? 0 : stringArg.hashCode());
            h = h * 31 + intArg;
            h = h * 31 + repeatIdx;
            this.hash = h;
        }

        public static CacheKey text(String[] classes, String stringArg) {
            // The repeat index is read at the moment the key is built, so the key must be built
            // inside the repeat iteration whose value it caches.
            return new CacheKey(Kind.TEXT, classes, stringArg, 0, JsonLayoutEngine.currentRepeatIndex());
        }

        public static CacheKey number(String[] classes, String stringArg, int intArg) {
            return new CacheKey(Kind.NUMBER, classes, stringArg, intArg, JsonLayoutEngine.currentRepeatIndex());
        }

        public static CacheKey color(String[] classes, String stringArg, int intArg) {
            return new CacheKey(Kind.COLOR, classes, stringArg, intArg, JsonLayoutEngine.currentRepeatIndex());
        }

        public static CacheKey bool(String[] classes, String stringArg, boolean defaultNonZero) {
            // The boolean default is packed into intArg as 1 or 0; the resolve helpers turn it
            // back with intArg != 0.
            return new CacheKey(Kind.BOOL, classes, stringArg, defaultNonZero ? 1 : 0, JsonLayoutEngine.currentRepeatIndex());
        }

        public static CacheKey image(String[] classes, String stringArg) {
            return new CacheKey(Kind.IMAGE, classes, stringArg, 0, JsonLayoutEngine.currentRepeatIndex());
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object o) {
            if (!(o instanceof CacheKey other)) return false;
            return other.kind == kind
                && other.intArg == intArg
                && other.repeatIdx == repeatIdx
                && (stringArg == null ? other.stringArg == null : stringArg.equals(other.stringArg))
                && Arrays.equals(classes, other.classes);
        }

        /** Match used by {@link #invalidate} — same kind+intArg+stringArg+classes,
         * ignoring repeat index. */
        boolean matches(CacheKey other) {
            if (other == null) return false;
            // Same as equals but without repeat index, so one binding matches all of its repeat
            // slots.
            return kind == other.kind
                && intArg == other.intArg
                && (stringArg == null ? other.stringArg == null : stringArg.equals(other.stringArg))
                && Arrays.equals(classes, other.classes);
        }
    }

    /** Sentinel for "no cached value" vs. a cached null. */
    public static final Object MISS = new Object();

    private final Map<CacheKey, Object> store = new HashMap<>();
    private long hits = 0;
    private long misses = 0;

    /** Returns the cached value, or {@link #MISS} when not present. Callers
     * MUST check via {@code if (v == MISS)} to disambiguate from a stored null. */
    public Object lookup(CacheKey key) {
        // Checked with containsKey first, because get alone returns null both for a missing key
        // and for a stored null.
        if (!store.containsKey(key)) {
            misses++;
            return MISS;
        }
        hits++;
        return store.get(key);
    }

    public void store(CacheKey key, Object value) {
        // An existing entry for the key is overwritten. The hit and miss counters are not touched.
        store.put(key, value);
    }

    public void clear() {
        // Only entries are dropped; hits and misses keep counting across clears.
        store.clear();
    }

    public int size() { return store.size(); }

    public long getHits() { return hits; }

    public long getMisses() { return misses; }

    public double getHitRate() {
        long total = hits + misses;
        // With no lookups this returns 0.0 rather than NaN; 3 hits and 1 miss give 0.75.
        return total == 0 ? 0.0 : (double) hits / (double) total;
    }

    // ── typed resolve helpers (cache-aware, parity-aware) ──
    //
    // Each helper: (1) with BYPASS_BINDING_CACHE on, always calls the raw
    // handler, (2) on a hit returns the cached value, (3) on a miss calls
    // the handler and stores its result. The result may be null — the
    // cache stores the null and treats it as a hit on later reads.
    //
    // When BINDING_PARITY_CHECK is on, after a cache hit we also query
    // the handler and feed (cache, handler) into EqualityStats. The
    // cached value is what gets returned regardless — parity is observed,
    // not enforced.

    public String resolveText(CacheKey key, JsonLayoutHandler h) {
        // The bypass path never calls lookup, so it adds to neither hits nor misses.
        if (DebugFlags.BYPASS_BINDING_CACHE) {
            PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
            return h.getDynamicText(key.classes, key.stringArg);
        }
        Object cached = lookup(key);
        if (cached != MISS) {
            if (DebugFlags.BINDING_PARITY_CHECK) {
                // The extra handler call made for parity is not counted in RAW_HANDLER.
                EqualityStats.check(cached, h.getDynamicText(key.classes, key.stringArg));
            }
            // Kind is part of the key, so a TEXT entry only ever holds what getDynamicText
            // returned and this cast matches.
            return (String) cached;
        }
        PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
        String r = h.getDynamicText(key.classes, key.stringArg);
        // A null result is stored too, so later reads return null as a hit without calling the
        // handler.
        store(key, r);
        return r;
    }

    public Integer resolveNumber(CacheKey key, JsonLayoutHandler h) {
        if (DebugFlags.BYPASS_BINDING_CACHE) {
            PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
            return h.getDynamicNumber(key.classes, key.stringArg, key.intArg);
        }
        Object cached = lookup(key);
        if (cached != MISS) {
            if (DebugFlags.BINDING_PARITY_CHECK) {
                EqualityStats.check(cached, h.getDynamicNumber(key.classes, key.stringArg, key.intArg));
            }
            return (Integer) cached;
        }
        PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
        Integer r = h.getDynamicNumber(key.classes, key.stringArg, key.intArg);
        store(key, r);
        return r;
    }

    public Integer resolveColor(CacheKey key, JsonLayoutHandler h) {
        if (DebugFlags.BYPASS_BINDING_CACHE) {
            PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
            return h.getDynamicColor(key.classes, key.stringArg, key.intArg);
        }
        Object cached = lookup(key);
        if (cached != MISS) {
            if (DebugFlags.BINDING_PARITY_CHECK) {
                EqualityStats.check(cached, h.getDynamicColor(key.classes, key.stringArg, key.intArg));
            }
            return (Integer) cached;
        }
        PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
        Integer r = h.getDynamicColor(key.classes, key.stringArg, key.intArg);
        store(key, r);
        return r;
    }

    public Boolean resolveBool(CacheKey key, JsonLayoutHandler h) {
        if (DebugFlags.BYPASS_BINDING_CACHE) {
            PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
            return h.getDynamicBool(key.classes, key.stringArg, key.intArg != 0);
        }
        Object cached = lookup(key);
        if (cached != MISS) {
            if (DebugFlags.BINDING_PARITY_CHECK) {
                EqualityStats.check(cached, h.getDynamicBool(key.classes, key.stringArg, key.intArg != 0));
            }
            return (Boolean) cached;
        }
        PerfCounters.incrementCount(PerfCounters.Counter.RAW_HANDLER);
        Boolean r = h.getDynamicBool(key.classes, key.stringArg, key.intArg != 0);
        store(key, r);
        return r;
    }

    public ralraren.mcss3.screen.JsonLayoutHandler.ImageRef resolveImage(CacheKey key, JsonLayoutHandler h) {
        // Unlike the other helpers, image resolution does not count RAW_HANDLER on either path.
        if (DebugFlags.BYPASS_BINDING_CACHE) {
            return h.getDynamicImage(key.classes, key.stringArg);
        }
        Object cached = lookup(key);
        if (cached != MISS) {
            if (DebugFlags.BINDING_PARITY_CHECK) {
                EqualityStats.check(cached, h.getDynamicImage(key.classes, key.stringArg));
            }
            return (ralraren.mcss3.screen.JsonLayoutHandler.ImageRef) cached;
        }
        ralraren.mcss3.screen.JsonLayoutHandler.ImageRef r = h.getDynamicImage(key.classes, key.stringArg);
        store(key, r);
        return r;
    }

    /** Drop all cache entries that match any of the node's bindings by kind,
     * classes, stringArg and intArg, regardless of repeat index. After
     * invalidation, the next resolveX calls for those keys miss and
     * re-evaluate against the handler. */
    public void invalidate(BindingSet.NodeBinding rw) {
        if (rw == null) return;
        // Every binding scans the whole store, so the cost grows with bindings times cached
        // entries.
        for (BindingSet.Binding b : rw.bindings) {
            CacheKey key = toKey(b);
            // Removing through keySet removes the map entries themselves.
            store.keySet().removeIf(k -> k.matches(key));
        }
    }

    /** Build a CacheKey matching the binding's shape. Its repeat index is
     * the current one, but {@link CacheKey#matches} ignores it, so
     * invalidation drops every repeat slot. */
    private static CacheKey toKey(BindingSet.Binding b) {
        return switch (b.type) {
            case TEXT -> CacheKey.text(b.classes, b.defaultText);
            case NUMBER -> CacheKey.number(b.classes, b.key, b.defaultInt);
            case COLOR -> CacheKey.color(b.classes, b.key, b.defaultInt);
            // Uses the same 1/0 packing as CacheKey.bool, so these keys match the ones stored by
            // resolveBool.
            case BOOL -> CacheKey.bool(b.classes, b.key, b.defaultBool);
            case IMAGE -> CacheKey.image(b.classes, b.key);
        };
    }
}
