package com.ixleria.internal;

/**
 * A layout value's binding: the key the handler resolves at render time. The layout JSON names it plainly
 * ({@code "bgKey": "accent"}) or as a {@code {{key}}} reference; both give the same key.
 */
public record Binding(String key) {

    /** The binding of an expression, or null when the expression is absent or blank. */
    public static Binding of(String expr) {
        if (expr == null) return null;
        String key = expr.strip();
        // "{{ accent }}" and " accent " both give "accent". "{{}}" or a blank string gives null.
        if (key.startsWith("{{") && key.endsWith("}}")) key = key.substring(2, key.length() - 2).strip();
        return key.isEmpty() ? null : new Binding(key);
    }

    public String getKey() {
        return key;
    }

    /** The key the handler looks up. */
    public String evaluate() {
        return key;
    }
}
