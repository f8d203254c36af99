package com.ixleria.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A small file-persisted tooltip flag.
 *
 * <p>Persistence is a single line file at {@code config/manta-tooltip.txt}:
 * {@code true} or {@code false}; {@code false}, {@code 0} and {@code off}
 * disable it. Default is {@code true}.
 */
public final class TooltipConfig {

    private static volatile boolean enabled = true;
    /**
     * The flag is set before the read, so a failed read is not retried.
     */
    private static volatile boolean configLoaded = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
        // Every set rewrites the file, even when the value is unchanged.
        saveConfig();
    }

    public static void toggleEnabled() {
        setEnabled(!enabled);
    }

    /** Loads only once. Safe to call repeatedly. */
    public static synchronized void loadConfig() {
        if (configLoaded) return;
        configLoaded = true;
        try {
            Path path = configPath();
            if (Files.exists(path)) {
                String s = Files.readString(path).trim().toLowerCase();
                // Any other content, including an empty file, enables the flag.
                enabled = !s.equals("false") && !s.equals("0") && !s.equals("off");
            }
        } catch (IOException ignore) {
            // Keep the current value when config IO fails.
        }
    }

    private static synchronized void saveConfig() {
        try {
            Path path = configPath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, enabled ? "true" : "false");
        } catch (IOException ignore) {
            // Persistence failure does not invalidate the runtime state.
        }
    }

    private static Path configPath() {
        // The relative path resolves against the process working directory.
        return Paths.get("config", "manta-tooltip.txt");
    }
}
