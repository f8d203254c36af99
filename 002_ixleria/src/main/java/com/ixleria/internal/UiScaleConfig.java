/*
 * Holds one process-wide UI scale factor, read lazily from a JSON file under the game directory on
 * first access and written back only when save is called. Every stored value is clamped to
 * MIN..MAX, and file errors are logged while the in-memory value stays usable.
 */
package com.ixleria.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client-wide UI scale factor, loaded lazily from and persisted to
 * {@code config/manta/ui-scale.json}.
 */
public final class UiScaleConfig {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-UiScale");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Allowed scale range. */
    public static final float MIN = 0.5f;
    public static final float MAX = 3.0f;
    public static final float DEFAULT = 1.0f;

    private static volatile float scale = DEFAULT;
    /**
     * Guards the lazy load: getScale and setScale test it without locking, and load checks it
     * again under the class lock.
     */
    private static volatile boolean loaded = false;

    private static Path configPath() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("manta").resolve("ui-scale.json");
    }

    public static float getScale() {
        if (!loaded) load();
        return scale;
    }

    /** Applies immediately; caller persists via {@link #save()}. */
    public static void setScale(float value) {
        // Loading first stops a later lazy load from overwriting the value just set.
        if (!loaded) load();
        scale = clampScale(value);
    }

    public static float clampScale(float value) {
        // NaN would pass through Math.max/min unchanged, so it maps to DEFAULT; otherwise 5.0
        // becomes 3.0 and 0.2 becomes 0.5.
        if (Float.isNaN(value)) return DEFAULT;
        return Math.max(MIN, Math.min(MAX, value));
    }

    private static synchronized void load() {
        if (loaded) return;
        // Set before reading so that a missing or broken file is tried only once and the default
        // stays.
        loaded = true;
        try {
            Path path = configPath();
            if (!Files.exists(path)) return;
            JsonObject obj = JsonParser.parseString(
                    Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            if (obj.has("uiScale")) scale = clampScale(obj.get("uiScale").getAsFloat());
        } catch (Throwable t) {
            LOG.warn("ui-scale.json unreadable; using default {}", DEFAULT, t);
        }
    }

    public static void save() {
        try {
            Path path = configPath();
            Files.createDirectories(path.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("uiScale", scale);
            // Writing a sibling temp file and then moving it keeps a half-written file from
            // replacing the old one.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(obj), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable moveFailure) {
                // Falls back to a plain replacing move when the file system rejects an atomic one.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            LOG.warn("failed to save ui-scale.json", t);
        }
    }
}
