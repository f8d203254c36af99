package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a mod's stylesheets through the resource manager: the manifest
 * {@code assets/<modid>/styles/manifest.json} (a JSON array of file names) and each CSS file it names under
 * {@code assets/<modid>/styles/}. Counts how often each file was read, for {@code /manta info}.
 */
public final class StylesheetLoader {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Styles");
    private static final String DIR = "styles/";
    private static final Map<String, Integer> LOAD_COUNTS = new ConcurrentHashMap<>();
    /** The resource manager of the last manifest read; CSS files are read from the same one. */
    private static volatile ResourceManager manager;

    private StylesheetLoader() {}

    /** The mod's manifest, or null when it has none or it can't be read. */
    public static StylesheetManifest loadManifest(ResourceManager rm, String modId) {
        // Stored before the lookup, so loadCss reads from this manager even when this mod has no
        // manifest.
        manager = rm;
        Optional<Resource> res = rm.getResource(ResourceLocation.fromNamespaceAndPath(modId, DIR + "manifest.json"));
        // A missing manifest yields null without a warning; only an unreadable one is logged.
        if (res.isEmpty()) return null;
        try (Reader reader = new InputStreamReader(res.get().open(), StandardCharsets.UTF_8)) {
            // A root that is not an array, or an entry that is not a string, throws here and
            // becomes null with a warning.
            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            List<String> entries = new ArrayList<>();
            for (JsonElement e : array) entries.add(e.getAsString());
            return new StylesheetManifest(entries);
        } catch (Exception e) {
            LOG.warn("[Styles] unreadable manifest of {}: {}", modId, e.toString());
            return null;
        }
    }

    /** The CSS text of one manifest entry, or an empty string when the file is missing. */
    public static String loadCss(String modId, String file) {
        ResourceManager rm = manager;
        // Until loadManifest has run once, every file reads as missing.
        if (rm == null) return "";
        Optional<Resource> res;
        try {
            res = rm.getResource(ResourceLocation.fromNamespaceAndPath(modId, DIR + file));
        } catch (IllegalArgumentException badName) {
            return "";
        }
        if (res.isEmpty()) return "";
        try (InputStream in = res.get().open()) {
            String css = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only successful reads are counted, keyed as "modid:styles/file".
            LOAD_COUNTS.merge(modId + ":" + DIR + file, 1, Integer::sum);
            return css;
        } catch (Exception e) {
            LOG.warn("[Styles] cannot read {}:{}: {}", modId, file, e.toString());
            return "";
        }
    }

    /** How often each file ({@code modid:styles/file}) was read, by name. */
    public static Map<String, Integer> getLoadStats() {
        // A sorted snapshot; changing it leaves the counts untouched.
        return new TreeMap<>(LOAD_COUNTS);
    }
}
