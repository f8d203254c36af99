/*
 * Upgrades a parsed memos JSON root to schema version 1, one version step at a time, then stamps
 * the version on the same object.
 */
package com.ixleria.internal;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MemoMigration {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Memo");

    public static JsonObject migrate(JsonObject root, int fromVersion) {
        int v = fromVersion;
        // Version 0 needs only a log line; a version of 1 or more skips the loop, and a negative
        // version hits the default and jumps straight to 1.
        while (v < 1) {
            switch (v) {
                case 0 -> {
                    LOG.info("migrating memos.json v0 -> v1");
                    v++;
                }
                default -> {
                    LOG.warn("no migration step for memos.json v{}; leaving as-is", v);
                    v = 1;
                }
            }
        }
        // Written whatever fromVersion was; the root is changed in place and returned.
        root.addProperty("schemaVersion", 1);
        return root;
    }
}
