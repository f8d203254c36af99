package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mods whose stylesheets Manta loads, and their parsed stylesheets as of the last resource reload.
 */
public final class StylesheetRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Styles");
    /**
     * Keeps registration order, which the loaded map follows; registering a mod twice has no
     * effect.
     */
    private static final Set<String> REGISTERED = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Replaced whole on each reload, so a reader sees either the old map or the new one, never a
     * partial one.
     */
    private static volatile Map<String, List<Stylesheet>> loaded = Map.of();
    private static volatile ResourceManager lastResourceManager;

    private StylesheetRegistry() {}

    public static void registerMod(String modId) {
        REGISTERED.add(modId);
    }

    public static List<String> getRegisteredMods() {
        // Copying iterates the set, which a synchronized set allows only while its lock is held.
        synchronized (REGISTERED) {
            return List.copyOf(REGISTERED);
        }
    }

    /** Mod id to its stylesheets in manifest order; a mod with no manifest is absent. */
    public static Map<String, List<Stylesheet>> getLoadedMods() {
        return loaded;
    }

    public static ResourceManager getLastResourceManager() {
        return lastResourceManager;
    }

    /** Reload listener. */
    public static void reloadAll(ResourceManager rm) {
        onResourceReload(rm);
    }

    /** Re-reads every registered mod's stylesheets; a missing or broken file is skipped with a warning. */
    public static void onResourceReload(ResourceManager rm) {
        lastResourceManager = rm;
        Map<String, List<Stylesheet>> next = new LinkedHashMap<>();
        for (String modId : getRegisteredMods()) {
            StylesheetManifest manifest = StylesheetLoader.loadManifest(rm, modId);
            if (manifest == null) continue;
            List<Stylesheet> sheets = new ArrayList<>();
            for (String file : manifest.getEntries()) {
                String css = StylesheetLoader.loadCss(modId, file);
                // An empty file is treated the same as a missing one and skipped.
                if (css.isEmpty()) {
                    LOG.warn("[Styles] {} lists {} but it is missing", modId, file);
                    continue;
                }
                try {
                    // A parse failure drops only this file; the mod's other sheets keep their
                    // manifest order.
                    sheets.add(CssParser.parse(css));
                } catch (RuntimeException e) {
                    LOG.warn("[Styles] parse error in {}:{}: {}", modId, file, e.toString());
                }
            }
            // A mod whose manifest was read but whose files all failed maps to an empty list
            // rather than being absent.
            next.put(modId, List.copyOf(sheets));
        }
        loaded = Collections.unmodifiableMap(next);
    }
}
