package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.IdentityHashMap;
import java.util.List;

/** Bounded memo of resolved entries, keyed by root object identity. An entry is
 * reused while its generation equals {@link GenerationCounter#current()};
 * otherwise it is rebuilt and stored. The map is cleared once it holds
 * {@link #CAP} entries. */
public final class HandleMemo {

    private static final int CAP = 16;

    /**
     * Keyed by identity: equal but distinct roots get separate entries. A root mutated in place
     * still hits until the generation changes.
     */
    private final IdentityHashMap<JsonObject, LayoutKey> memo = new IdentityHashMap<>();

    /** Memoized entry for the root — hit when the stored generation ==
     * current(); else rebuild + store (bounded — clear at CAP). */
    public LayoutKey resolve(JsonObject rt) {
        long gen = GenerationCounter.current();
        LayoutKey r = memo.get(rt);
        if (r != null && r.generation() == gen) return r;
        // Clearing before the put keeps the map at no more than CAP entries. All entries are
        // dropped at once rather than evicted singly.
        if (memo.size() >= CAP) memo.clear();
        r = LayoutKey.of(rt);
        memo.put(rt, r);
        return r;
    }

    /** Drop every entry. */
    public void clear() { memo.clear(); }

    /** Instrumentation: a copy of the live cache entries. */
    public List<LayoutKey> snapshot() { return List.copyOf(memo.values()); }
}
