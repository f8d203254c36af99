/*
 * Fixed lookup tables keyed by texture id, one giving each id a content hash string and one giving
 * its width and height.
 */
package com.ixleria.internal;

import java.util.Map;

public final class TextureCatalog {

    public static final int IMAGE_KIND = 3;

    public static final Map<String, String> CONTENT_HASH = Map.ofEntries(
        Map.entry("manta:textures/exact/test-pattern-nc3.png", "31e3a617175c637c8ec647a598aec9d6"),
        Map.entry("manta:textures/exact/test-pattern.png", "106b742f36bb92361e7774b12f864c50")
    );

    private static final Map<String, int[]> SIZE = Map.ofEntries(
        Map.entry("manta:textures/exact/test-pattern-nc3.png", new int[] { 8, 8 }),
        Map.entry("manta:textures/exact/test-pattern.png", new int[] { 8, 8 })
    );

public static int[] getSize(String id) {
        int[] s = SIZE.get(id);
        // Unknown ids give null, and known sizes come back as a fresh array, so callers cannot
        // change the stored table.
        return s == null ? null : s.clone();
    }
}
