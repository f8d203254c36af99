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
 * Font settings, persisted to {@code config/manta/font.json}: the custom-font switch (default <b>on</b>),
 * the raster look and the oversample factor. The file is read lazily on first access and rewritten on
 * every change.
 */
public final class FontConfig {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Font");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 1x oversample - the default. */
    public static final float DEFAULT_OVERSAMPLE = 1.0f;
    /** Floor: the smallest valid oversample. */
    public static final float MIN_OVERSAMPLE = 1.0f;
    /** Ceiling: the largest valid oversample. */
    public static final float MAX_OVERSAMPLE = 4.0f;

    private static volatile boolean enabled = true;
    /** Bitmap (pixel) look - persisted, independent of {@link #enabled}. */
    private static volatile boolean raster = true;
    /** Rendering oversample factor. */
    private static volatile float oversample = DEFAULT_OVERSAMPLE;
    private static volatile boolean loaded = false;

    private static Path getConfigPath() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("manta").resolve("font.json");
    }

    public static boolean isEnabled() {
        // The unlocked volatile check skips the lock once loaded, and load rechecks under the
        // lock.
        if (!loaded) load();
        return enabled;
    }

    /** Flip the switch and persist. */
    public static void setEnabled(boolean on) {
        if (!loaded) load();
        enabled = on;
        // Every setter rewrites the file, even when the value is unchanged.
        save();
    }

    /** Whether the bitmap (pixel) look is on. */
    public static boolean isRaster() {
        if (!loaded) load();
        return raster;
    }

    public static void setRaster(boolean on) {
        if (!loaded) load();
        raster = on;
        save();
    }

    /** The current oversample factor. */
    public static float getOversample() {
        if (!loaded) load();
        return oversample;
    }

    /** Set the oversample factor, clamped to [{@link #MIN_OVERSAMPLE}, {@link #MAX_OVERSAMPLE}], and persist. */
    public static void setOversample(float v) {
        if (!loaded) load();
        oversample = clampOversample(v);
        save();
    }

    /** Clamp an arbitrary float into the valid oversample range. NaN falls back to the default. */
    public static float clampOversample(float v) {
        // The NaN check is needed because Math.min and Math.max return NaN for a NaN input. Other
        // values clamp, for example 0.5 becomes 1.0, 6 becomes 4.0, and infinity becomes 4.0.
        if (Float.isNaN(v)) return DEFAULT_OVERSAMPLE;
        return Math.max(MIN_OVERSAMPLE, Math.min(MAX_OVERSAMPLE, v));
    }

    private static synchronized void load() {
        if (loaded) return;
        // The flag is set before reading, so a missing or failing file is never retried. Keys read
        // before a failure keep their values; later keys keep their defaults.
        loaded = true;
        try {
            var path = getConfigPath();
            if (!Files.exists(path)) return;
            // A non-object root or a wrongly typed value throws, and the catch below handles it.
            var obj = JsonParser.parseString(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject();
            if (obj.has("enabled")) enabled = obj.get("enabled").getAsBoolean();
            if (obj.has("oversample")) oversample = clampOversample(obj.get("oversample").getAsFloat());
            if (obj.has("raster")) raster = obj.get("raster").getAsBoolean();
        } catch (Throwable t) {
            LOG.warn("font.json unreadable; system font stays on", t);
        }
    }

    private static void save() {
        try {
            var path = getConfigPath();
            Files.createDirectories(path.getParent());
            var obj = new JsonObject();
            // All three keys are written every time, so the file always holds the full set.
            obj.addProperty("enabled", enabled);
            obj.addProperty("oversample", oversample);
            obj.addProperty("raster", raster);
            // Write to a sibling temp file, then move it over the config.
            var tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(obj), StandardCharsets.UTF_8);
            try {
                // If the file system rejects ATOMIC_MOVE, the file is moved again with a plain
                // replace.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable t2) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            LOG.warn("failed to save font.json", t);
        }
    }
}
