package com.ixleria.internal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Resource content hashes recorded for one evaluation, optionally preceded by
 * font and language identity entries. Serves as a cache-key scope string and
 * is checked against a set of available hashes.
 */
public final class ResourceManifest {

    private final List<String> hashes;  // hex content hashes (prefixed font/lang entries included)

    private ResourceManifest(List<String> hashes) {
        // The stored list is an immutable copy, so later changes to the argument do not affect the
        // manifest.
        this.hashes = List.copyOf(hashes);
    }

    public static ResourceManifest fromSource(ResourceHandleEncoder.ResourceHandle r) {
        return fromSourceWithFont(r, null);
    }

    /**
     * Font identity (or null for the default) is part of the manifest:
     * {@code font:<value>} is placed before the content hashes, so a different
     * font gives a different key string.
     */
    public static ResourceManifest fromSourceWithFont(ResourceHandleEncoder.ResourceHandle r, String font) {
        return fromSourceWithFontAndLang(r, font, null);
    }

    /**
     * Language identity is handled like the font: {@code lang:<value>} follows
     * the font entry and precedes the content hashes. An unset language
     * ({@code lang == null}) contributes nothing to the manifest.
     */
    public static ResourceManifest fromSourceWithFontAndLang(ResourceHandleEncoder.ResourceHandle r, String font,
                                                             String lang) {
        // Capacity covers the content hashes plus up to two prefix entries.
        List<String> hashes = new ArrayList<>(r.contentHash().length + 2);
        // The order is font, lang, then hashes. Changing it changes every key string.
        if (font != null) {
            hashes.add("font:" + font);
        }
        if (lang != null) {
            hashes.add("lang:" + lang);
        }
        for (byte[] h : r.contentHash()) {
            hashes.add(hex(h));
        }
        return new ResourceManifest(hashes);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // Each byte becomes two lowercase hex digits. Masking handles negative bytes: 0x0A
            // gives "0a" and -1 gives "ff".
            sb.append(Character.forDigit((x >> 4) & 0xF, 16));
            sb.append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    /** Composite cache-key scope string: the entries joined by ':' in recorded order. */
    public String toKeyString() {
        // Prefix entries also contain ':', e.g. font "x" with hash "ab" gives "font:x:ab".
        return String.join(":", hashes);
    }

    /** Number of recorded entries. */
    public int size() {
        return hashes.size();
    }

    public Eligibility checkMissing(Set<String> availableHashes) {
        // Both sides are lowercased with Locale.ROOT, so the comparison ignores case and does not
        // depend on the platform locale.
        Set<String> norm = new LinkedHashSet<>();
        for (String h : availableHashes) {
            norm.add(h.toLowerCase(Locale.ROOT));
        }
        List<String> missing = new ArrayList<>();
        for (String h : hashes) {
            // Font and lang entries are identity, not content, and are never reported missing.
            if (h.startsWith("font:") || h.startsWith("lang:")) {
                continue;
            }
            String key = h.toLowerCase(Locale.ROOT);
            // Each missing hash is reported once, in manifest order.
            if (!norm.contains(key) && !missing.contains(key)) {
                missing.add(key);
            }
        }
        if (missing.isEmpty()) {
            // An eligible result has a null reason and an empty missing list.
            return new Eligibility(true, null, List.of());
        }
        return new Eligibility(false, "resource-hash-mismatch", List.copyOf(missing));
    }

    public record Eligibility(boolean eligible, String reason, List<String> missing) {
        public String status() {
            // For example, "BLOCKED(resource-hash-mismatch)".
            return eligible ? "OK" : "BLOCKED(" + reason + ")";
        }

        public List<String> getMissing() {
            return missing;
        }
    }
}
