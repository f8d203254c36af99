// Stand-in for Minecraft's LanguageManager: the selected language and, on reload, its translation files
// (assets/<ns>/lang/<code>.json of the game and each loaded mod) put into Language.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.fml.ModList;

/**
 * Reload reads only the selected language, from the game's and loaded mods' namespaces and only
 * the top pack's file, without the en_us fallback that Minecraft loads underneath it.
 */
public class LanguageManager implements ResourceManagerReloadListener {
    public String getSelected() {
        return Minecraft.getInstance().options.languageCode;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        ModList.get().getMods().forEach(mod -> namespaces.add(mod.getModId()));
        Map<String, String> table = new HashMap<>();
        for (String ns : namespaces) {
            Optional<Resource> file = manager.getResource(ResourceLocation.fromNamespaceAndPath(ns, "lang/" + getSelected() + ".json"));
            if (file.isEmpty()) continue;
            try (Reader reader = new InputStreamReader(file.get().open(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : json.entrySet()) table.put(e.getKey(), e.getValue().getAsString());
            } catch (Exception e) {
                System.err.println("Failed to load translations " + ns + ":lang/" + getSelected() + ".json: " + e);
            }
        }
        Language.getInstance().load(table);
    }
}
