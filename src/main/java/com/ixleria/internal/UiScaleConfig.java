/*
 * Keeps the interface scale factor in a static volatile field, always clamped to 0.5–3.0. The
 * first getScale or setScale call loads it lazily from a JSON file under the game directory.
 * setScale changes only the value in memory; save writes the current value to disk. A missing
 * file, a file that can't be read or parsed, or one without a uiScale entry leaves the default of
 * 1.0.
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
 * Configuration persistée du facteur d'échelle d'interface Manta.
 * Stockée dans {@code config/manta/ui-scale.json} du répertoire de jeu.
 */
public final class UiScaleConfig {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-UiScale");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Plancher et plafond du facteur ; hors plage on borne. */
    public static final float MIN = 0.5f;
    public static final float MAX = 3.0f;
    public static final float DEFAULT = 1.0f;

    /**
     * Both fields are volatile so other threads see updates without locking. Only load is
     * synchronized, and it checks loaded again before doing any work.
     */
    private static volatile float scale = DEFAULT;
    private static volatile boolean loaded = false;

    private static Path path() {
        return Minecraft.getInstance().gameDirectory
                .toPath().resolve("config").resolve("manta").resolve("ui-scale.json");
    }

    /** Retourne le facteur courant. Lazy-load au premier accès. */
    public static float getScale() {
        if (!loaded) load();
        return scale;
    }

    /** Fixe le facteur, borné ; ne sauvegarde pas. */
    public static void setScale(float newScale) {
        if (!loaded) load();
        float clamped = clamp(newScale);
        scale = clamped;
    }

    public static float clamp(float v) {
        // NaN is caught first, because Math.min and Math.max would pass it through. Other values
        // are bounded, so 5.0 becomes 3.0 and 0.1 becomes 0.5.
        if (Float.isNaN(v)) return DEFAULT;
        return Math.max(MIN, Math.min(MAX, v));
    }

    private static synchronized void load() {
        if (loaded) return;
        // loaded is set before the read, so a failed or missing file is not retried and the
        // default stays in place.
        loaded = true;
        try {
            Path p = path();
            if (!Files.exists(p)) return;
            String txt = Files.readString(p, StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(txt).getAsJsonObject();
            if (root.has("uiScale")) {
                // A uiScale value that isn't numeric makes getAsFloat throw; the catch below logs
                // it and keeps the default.
                float v = root.get("uiScale").getAsFloat();
                scale = clamp(v);
            }
        } catch (Throwable t) {
            LOG.warn("ui-scale.json unreadable; using default {}", DEFAULT, t);
        }
    }

    /** Persiste le facteur via un fichier temporaire ; best-effort, log sur échec. */
    public static void save() {
        try {
            // save does not call load, so a call before any getScale or setScale writes 1.0 and
            // ignores the stored value.
            Path p = path();
            Files.createDirectories(p.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("uiScale", scale);
            // The value is written to a sibling .tmp file and then moved over the target. If the
            // atomic move throws, a plain replacing move is tried. Failures are only logged.
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable moveEx) {
                Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            LOG.warn("failed to save ui-scale.json", t);
        }
    }
}
