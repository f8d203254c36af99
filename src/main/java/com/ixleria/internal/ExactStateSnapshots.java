/*
 * Reads a JSON resource through the client resource manager and turns it into an unmodifiable map
 * from slot hash to integer value, cached for the life of the process. Under root.fixtures, each
 * key holds an array of slot objects, each with slotHash and value. Entries from all fixtures
 * merge into one map, so a hash that appears in several fixtures keeps the last value read.
 */
package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

final class ExactStateSnapshots {

    private static final String PATH = "manta:manta6/exact-state-snapshots.json";
    private static volatile Map<String, Integer> cached;

    /**
     * The argument is never read. The empty map returned on failure is cached as well, so a
     * missing or broken resource is not retried. Two threads may both load at once, but each
     * publishes a complete immutable map through the volatile field.
     */
    static Map<String, Integer> getSnapshots(JsonObject ignored) {
        Map<String, Integer> local = cached;
        if (local != null) return local;
        local = loadSnapshots();
        cached = local;
        return local;
    }

    private static Map<String, Integer> loadSnapshots() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return Map.of();
        ResourceLocation id = ResourceLocation.tryParse(PATH);
        if (id == null) return Map.of();
        Optional<Resource> resource = minecraft.getResourceManager().getResource(id);
        if (resource.isEmpty()) return Map.of();
        try (InputStream in = resource.get().open()) {
            JsonObject root = JsonParser
                .parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
            Map<String, Integer> snapshots = new HashMap<>();
            JsonObject fixtures = root.getAsJsonObject("fixtures");
            for (String fixtureId : fixtures.keySet()) {
                JsonArray slots = fixtures.getAsJsonArray(fixtureId);
                for (JsonElement slotElement : slots) {
                    JsonObject slot = slotElement.getAsJsonObject();
                    snapshots.put(
                        slot.get("slotHash").getAsString(),
                        slot.get("value").getAsInt());
                }
            }
            return Map.copyOf(snapshots);
        } catch (Exception ignored) {
            return Map.of();
        }
    }
}
