package com.ixleria.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registre des specs de composants Manta, indexées par nom.
 */
public final class SpecRegistry {

    /** Specs enregistrées, dans l'ordre d'enregistrement. */
    private static final Map<String, ComponentSpec> SPECS = new LinkedHashMap<>();

    public static synchronized void register(ComponentSpec spec) {
        SPECS.put(spec.getSpecName(), spec);
    }
}
