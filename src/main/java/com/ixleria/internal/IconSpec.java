/*
 * Immutable metadata for one icon, taken from a manifest meta entry. IconRegistry.parseManifest
 * builds one per entry and maps an unrecognised category to OTHER.
 */
package com.ixleria.internal;

import java.util.List;

public record IconSpec(IconId id, Category category, List<String> aliases,
                       String sourceFamily, String sourceVersion,
                       String spdx, String sha256, String deprecatedBy) {

    public IconSpec(IconId id, Category category, List<String> aliases,
                    String sourceFamily, String sourceVersion,
                    String spdx, String sha256, String deprecatedBy) {
        // Aliases are copied into an unmodifiable list, so later changes to the caller's list do
        // not show through. A null list becomes empty, and List.copyOf rejects null elements.
        List<String> copied = aliases == null ? List.of() : List.copyOf(aliases);
        this.id = id;
        this.category = category;
        this.aliases = copied;
        this.sourceFamily = sourceFamily;
        this.sourceVersion = sourceVersion;
        this.spdx = spdx;
        this.sha256 = sha256;
        this.deprecatedBy = deprecatedBy;
    }

    public enum Category {
        CONTROL,
        NAVIGATION,
        EDIT,
        IO,
        STATUS,
        OBJECT,
        MEDIA,
        VIEW,
        DOMAIN,
        OTHER
    }
}
