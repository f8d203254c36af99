package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

/**
 * Resolves runtime-overridden numeric and color values from a layout binding,
 * falling through to the design-time default when no override is set.
 *
 * <p>Both helpers tolerate a null {@code binding} (returns {@code defaultVal}).
 */
public final class DynamicValues {

    /** Resolve an int from the runtime registry, falling back to {@code defaultVal}. */
    public static int resolveNumber(int defaultVal, Binding binding, String[] classes,
                                    JsonLayoutHandler handler) {
        // A null binding or handler skips both lookups and returns the default unchanged.
        if (binding == null || handler == null) return defaultVal;
        Integer v = handler.getDynamicNumber(classes, binding.getKey(), defaultVal);
        // Only a null from the handler reaches the bridge, which gets the same default.
        if (v == null) v = RenderBridgeHolder.get().getIntWithDefault(binding.getKey(), defaultVal);
        return v != null ? v.intValue() : defaultVal;
    }

    /** Resolve an ARGB color from the runtime registry, falling back to {@code defaultVal}. */
    public static int resolveColor(int defaultVal, Binding binding, String[] classes,
                                   JsonLayoutHandler handler) {
        if (binding == null || handler == null) return defaultVal;
        Integer v = handler.getDynamicColor(classes, binding.getKey(), defaultVal);
        // This fallback passes no default; a null here still ends in defaultVal.
        if (v == null) v = RenderBridgeHolder.get().getInt(binding.getKey());
        return v != null ? v.intValue() : defaultVal;
    }
}
