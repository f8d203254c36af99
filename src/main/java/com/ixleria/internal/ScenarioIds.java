package com.ixleria.internal;

/**
 * Known perf scenario ids.
 */
public final class ScenarioIds {

    public static final String[] IDS = {
            "static-form",
            "dynamic-badges",
            "repeat-list",
            "nested-flex",
            "mixed-stress",
            "icons",
    };

    /** {@code true} when {@code id} matches one of {@link #IDS} (case-sensitive). */
    public static boolean isKnownId(final String id) {
        for (final String known : IDS) {
            // equals is called on the known entry, so a null id counts as unknown and does not
            // throw.
            if (known.equals(id)) return true;
        }
        return false;
    }
}
