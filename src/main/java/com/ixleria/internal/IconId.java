/*
 * Canonical namespaced icon identifier: both parts are trimmed and lowercased on construction, and
 * a missing or blank namespace becomes the default. parse splits "namespace:name" text, and toKey
 * gives the string form that IconRegistry uses as a map key.
 */
package com.ixleria.internal;

import java.util.Locale;

public record IconId(String namespace, String name) {
    public static final String DEFAULT_NAMESPACE = "manta";

    public IconId(String namespace, String name) {
        String ns = normalize(namespace, DEFAULT_NAMESPACE);
        // A null or blank name becomes the empty string; parse never reaches this case because it
        // rejects blank names first.
        String n = normalize(name, "");
        this.namespace = ns;
        this.name = n;
    }

    private static String normalize(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    public static IconId parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Splits at the first colon only, so "a:b:c" yields namespace "a" and name "b:c"; ":x"
        // yields the default namespace.
        int colon = trimmed.indexOf(58);
        String ns = colon >= 0 ? trimmed.substring(0, colon) : DEFAULT_NAMESPACE;
        String n = colon >= 0 ? trimmed.substring(colon + 1) : trimmed;
        if (n.trim().isEmpty()) {
            return null;
        }
        return new IconId(ns, n);
    }

    public String toKey() {
        return namespace + ":" + name;
    }

    @Override
    public String toString() {
        return toKey();
    }

    public String getName() {
        return name;
    }
}
