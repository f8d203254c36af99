/*
 * Keeps an ordered set of registered mod ids, and rebuilds every wiki page from resources on each
 * reload. All reads and writes of the set go through synchronized methods. A reload reads a copy
 * of the set, then filters resources under "wiki" to those namespaces and to .md files. It turns
 * each file into a WikiPage, titled from its first level-one heading, and replaces PageRegistry's
 * contents with the result.
 */
package com.ixleria.internal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mods whose wiki Manta shows. On each resource reload their pages are read from
 * {@code assets/<modid>/wiki/**}{@code .md} and handed to {@link PageRegistry}.
 */
public final class WikiRegistry {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Wiki");
    /**
     * Insertion-ordered, and registering a mod twice has no effect.
     */
    private static final Set<String> MODS = new LinkedHashSet<>();

    private WikiRegistry() {}

    public static synchronized void registerMod(String modId) {
        MODS.add(modId);
    }

    /** The registered mods that have pages, in registration order. */
    public static List<String> getPageIds() {
        // Returns mod ids, not page ids, keeping only those that PageRegistry currently holds
        // pages for.
        List<String> out = new ArrayList<>();
        for (String mod : registered()) {
            if (!PageRegistry.getPagesByMod(mod).isEmpty()) out.add(mod);
        }
        return out;
    }

    /** Reload listener. */
    public static void reload(ResourceManager rm) {
        onResourcesReloaded(rm);
    }

    public static void onResourcesReloaded(ResourceManager rm) {
        Set<String> mods = new LinkedHashSet<>(registered());
        List<WikiPage> pages = new ArrayList<>();
        Map<ResourceLocation, Resource> files = rm.listResources("wiki",
                loc -> mods.contains(loc.getNamespace()) && loc.getPath().endsWith(".md"));
        for (Map.Entry<ResourceLocation, Resource> e : files.entrySet()) {
            String path = e.getKey().getPath();
            // For example, "wiki/guide/intro.md" gives the id "guide/intro".
            String id = path.substring("wiki/".length(), path.length() - ".md".length());
            try (InputStream in = e.getValue().open()) {
                String markdown = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                pages.add(new WikiPage(id, e.getKey().getNamespace(), titleOf(markdown, id), markdown));
            } catch (Exception ex) {
                LOG.warn("[Wiki] cannot read {}: {}", e.getKey(), ex.toString());
            }
        }
        // Runs even when no page was read, which clears the registry.
        PageRegistry.replaceAll(pages);
        LOG.info("[Wiki] {} page(s) from {} mod(s)", pages.size(), getPageIds().size());
    }

    private static synchronized List<String> registered() {
        return List.copyOf(MODS);
    }

    /**
     * strip also removes a trailing carriage return. "## Intro" does not match, because its second
     * character is not a space.
     */
    private static String titleOf(String markdown, String id) {
        for (String line : markdown.split("\n")) {
            String t = line.strip();
            if (t.startsWith("# ")) return t.substring(2).strip();
        }
        return id;
    }
}
