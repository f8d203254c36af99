package com.ixleria.internal;

import java.util.List;

/**
 * A mod's stylesheet manifest ({@code assets/<modid>/styles/manifest.json}): the CSS files to load, in order.
 */
public final class StylesheetManifest {
    private final List<String> entries;

    public StylesheetManifest(List<String> entries) {
        // An unmodifiable copy, so later changes to the caller's list never show; getEntries can
        // return it directly.
        this.entries = List.copyOf(entries);
    }

    /** File names relative to {@code assets/<modid>/styles/}. */
    public List<String> getEntries() {
        return entries;
    }
}
