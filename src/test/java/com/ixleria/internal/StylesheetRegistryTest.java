/*
 * Loads mod stylesheets through the registry, once with the game's own resource manager and once
 * with an in-memory manager whose map the test edits between reloads. Mods are registered by name,
 * and each reload reads every registered mod's manifest and then the CSS files it lists. The
 * registry keeps both the registered mods and the loaded sheets across calls, and the second test
 * relies on this when it reloads twice.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.Test;

class StylesheetRegistryTest {

    /** Resources by "ns:path", read from memory. */
    private static ResourceManager resources(Map<String, String> files) {
        // Only getResource and listResources are overridden; lookups key on
        // ResourceLocation.toString(), that is "namespace:path".
        return new ResourceManager() {
            @Override
            public Optional<Resource> getResource(ResourceLocation loc) {
                // A missing key gives an empty Optional, which the loader treats as an absent
                // file. Each open makes a fresh stream over the UTF-8 bytes, so a resource can be
                // read more than once.
                return Optional.ofNullable(files.get(loc.toString()))
                        .map(text -> new Resource("test", () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
            }

            @Override
            public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
                // The loader finds files through each mod's manifest, so an empty listing is
                // enough here.
                return Map.of();
            }
        };
    }

    @Test
    void aModsStylesheetLoadsThroughTheGameResources() {
        StylesheetRegistry.registerMod("styletest");
        StylesheetRegistry.reloadAll(Minecraft.getInstance().getResourceManager());
        Stylesheet sheet = StylesheetRegistry.getLoadedMods().get("styletest").get(0);
        assertEquals(3, sheet.getRules().size());
        assertEquals(1, sheet.getMediaRules().size());
        assertEquals(1, sheet.getKeyframesRules().size());
        // Load stats are keyed by "mod:path" and count how many times that file was loaded.
        assertTrue(StylesheetLoader.getLoadStats().get("styletest:styles/styletest.css") >= 1);
    }

    @Test
    void reloadSkipsMissingManifestsAndFilesAndKeepsTheRest() {
        Map<String, String> files = new HashMap<>();
        // "gone.css" is listed but has no file, beta's manifest is not a valid list, and gamma has
        // no manifest at all.
        files.put("alpha:styles/manifest.json", "[\"a.css\", \"gone.css\", \"b.css\"]");
        files.put("alpha:styles/a.css", "p { color: red }");
        files.put("alpha:styles/b.css", "q { x: 1 } r { y: 2 }");
        files.put("beta:styles/manifest.json", "{ not a list");
        StylesheetRegistry.registerMod("alpha");
        StylesheetRegistry.registerMod("beta");
        StylesheetRegistry.registerMod("gamma");
        ResourceManager rm = resources(files);
        StylesheetRegistry.onResourceReload(rm);

        assertSame(rm, StylesheetRegistry.getLastResourceManager());
        assertNull(StylesheetLoader.loadManifest(rm, "beta"));
        assertNull(StylesheetLoader.loadManifest(rm, "gamma"));
        assertEquals(List.of("a.css", "gone.css", "b.css"), StylesheetLoader.loadManifest(rm, "alpha").getEntries());
        // A missing CSS file reads as an empty string. It is skipped rather than kept as a sheet,
        // so alpha holds two sheets: one rule from a.css and two from b.css.
        assertEquals("", StylesheetLoader.loadCss("alpha", "gone.css"));
        List<Stylesheet> alpha = StylesheetRegistry.getLoadedMods().get("alpha");
        assertEquals(List.of(1, 2), alpha.stream().map(s -> s.getRules().size()).toList());
        // A mod whose manifest is missing or unreadable gets no entry at all, not an empty list.
        assertFalse(StylesheetRegistry.getLoadedMods().containsKey("beta"));
        assertFalse(StylesheetRegistry.getLoadedMods().containsKey("gamma"));

        // a later reload sees the files as they are then
        files.put("alpha:styles/manifest.json", "[\"b.css\"]");
        // This reload reads the manifest edited above and replaces alpha's earlier list of sheets.
        StylesheetRegistry.onResourceReload(rm);
        assertEquals(1, StylesheetRegistry.getLoadedMods().get("alpha").size());
        // Registration outlasts reloads, even for mods that loaded nothing.
        assertTrue(StylesheetRegistry.getRegisteredMods().containsAll(List.of("alpha", "beta", "gamma")));
    }
}
