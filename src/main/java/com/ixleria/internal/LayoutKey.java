package com.ixleria.internal;

import com.google.gson.JsonObject;

/**
 * The cache key of a layout: the layout object itself (by identity) at a reload generation. A reload bumps
 * {@link GenerationCounter}, so every layout compiles again afterwards.
 */
public final class LayoutKey {
    private final JsonObject layout;
    private final long generation;

    private LayoutKey(JsonObject layout, long generation) {
        this.layout = layout;
        this.generation = generation;
    }

    public static LayoutKey fromJson(JsonObject layout) {
        return new LayoutKey(layout, GenerationCounter.current());
    }

    public static LayoutKey of(JsonObject layout) {
        return fromJson(layout);
    }

    public long generation() {
        return generation;
    }

    @Override
    public boolean equals(Object o) {
        // Keys match only for the same layout instance at the same generation, so a content-equal
        // copy is a different key, and keys made before a reload never match keys made after it.
        return o instanceof LayoutKey k && k.layout == layout && k.generation == generation;
    }

    @Override
    public int hashCode() {
        // Uses the identity hash so it agrees with the identity comparison in equals.
        return System.identityHashCode(layout) * 31 + Long.hashCode(generation);
    }

    @Override
    public String toString() {
        return Integer.toHexString(System.identityHashCode(layout)) + "@" + generation;
    }
}
