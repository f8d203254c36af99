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
 * Persists the global motion {@link MotionControl.MotionLevel} to a small JSON file.
 *
 * <p>The file lives at {@code config/manta/motion.json} as {@code {"reducedMotion":"REDUCED"}}.
 *
 * <p>Every failure is swallowed: a missing, malformed, or unreadable file simply returns
 * {@code null}, and a failed write is only logged.
 */
public final class MotionFileStore implements MotionControl.LevelStore {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Motion");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path configPath() {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("manta").resolve("motion.json");
    }

    @Override
    public MotionControl.MotionLevel read() {
        try {
            Path file = configPath();
            if (!Files.exists(file)) return null;
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("reducedMotion")) return null;
            return MotionControl.MotionLevel.valueOf(root.get("reducedMotion").getAsString());
        } catch (IllegalArgumentException badLevel) {
            LOG.warn("motion.json has an unknown level; using default", badLevel);
            return null;
        } catch (Throwable t) {
            LOG.warn("motion.json unreadable; using default", t);
            return null;
        }
    }

    @Override
    public void write(MotionControl.MotionLevel level) {
        try {
            Path file = configPath();
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("reducedMotion", level.name());
            // Write to a temp file, then move it into place; fall back to a plain move when an
            // atomic move is not possible.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable atomicUnsupported) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            LOG.warn("failed to save motion.json", t);
        }
    }
}
