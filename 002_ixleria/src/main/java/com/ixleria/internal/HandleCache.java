package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.IdentityHashMap;
import java.util.List;

/**
 * Layout memo keyed by JSON identity. A memoized {@link LayoutKey} is reused while its
 * {@link LayoutKey#generation()} matches {@link GenerationCounter#current()}; otherwise a new
 * key is built. The memo is cleared wholesale when it reaches {@link #CAP} entries, and on
 * {@link #clear()}.
 */
public final class HandleCache {

    private static final int CAP = 16;

    private final IdentityHashMap<JsonObject, LayoutKey> memo = new IdentityHashMap<>();

    /** Token for {@code json}, built on first use and cached while the generation matches. */
    public LayoutKey getOrBuild(JsonObject json) {
        long gen = GenerationCounter.current();
        LayoutKey hit = memo.get(json);
        if (hit != null && hit.generation() == gen) return hit;
        if (memo.size() >= CAP) memo.clear();
        LayoutKey token = LayoutKey.of(json);
        memo.put(json, token);
        return token;
    }

    /** Drop every memoized token (called on dispose). */
    public void clear() {
        memo.clear();
    }

    /**
     * Snapshot of the memoized tokens — {@link #clear()} only empties the memo, so a caller
     * tearing a handle down still needs the token(s) to evict their cache entries.
     */
    public List<LayoutKey> snapshot() {
        return List.copyOf(memo.values());
    }
}
