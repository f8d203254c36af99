package com.ixleria.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of {@link ComponentSpec}s, keyed by component name in
 * registration order.
 */
public final class SpecRegistry {

    private static final Map<String, ComponentSpec> SPECS = new LinkedHashMap<>();

    public static synchronized void register(ComponentSpec spec) {
        // A duplicate key replaces the earlier spec but keeps its original registration position.
        SPECS.put(spec.key(), spec);
    }
}
