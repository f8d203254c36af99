package ralraren.mcss3.anim;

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
 * {@link MotionPolicy.Store} backed by {@code config/manta/motion.json} in the game directory. Persists only the
 * {@link MotionPolicy.Level}. All failures are swallowed: a missing/corrupt file just means "use the default".
 */
public final class MotionPolicyStore implements MotionPolicy.Store {

    private static final Logger LOG = LoggerFactory.getLogger("Manta-Motion");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Resolves to config/manta/motion.json under the game directory on every call; nothing is
     * cached.
     */
    private static Path file() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("manta").resolve("motion.json");
    }

    @Override
    public MotionPolicy.Level load() {
        try {
            Path file = file();
            // A missing file, like a missing "reducedMotion" key below, returns null, which
            // callers read as "use the default".
            if (!Files.exists(file)) return null;
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // valueOf matches the exact, case-sensitive enum name, which is what save() writes via
            // name(); renaming a Level constant sends existing files to the unknown-level branch.
            return root.has("reducedMotion") ? MotionPolicy.Level.valueOf(root.get("reducedMotion").getAsString()) : null;
        } catch (final IllegalArgumentException badEnum) {
            // An unknown level is recoverable: log and fall back to the default.
            LOG.warn("motion.json has an unknown level; using default", badEnum);
            return null;
        } catch (final Throwable t) {
            // A corrupt/unreadable file is likewise recoverable: fall back to the default.
            LOG.warn("motion.json unreadable; using default", t);
            return null;
        }
    }

    @Override
    public void save(MotionPolicy.Level level) {
        try {
            Path file = file();
            // Creates config/manta on the first save; does nothing when it already exists.
            Files.createDirectories(file.getParent());
            JsonObject root = new JsonObject();
            // A null level throws here and is only logged; no file is written.
            root.addProperty("reducedMotion", level.name());
            // Writing to motion.json.tmp first leaves the live file untouched if the write fails
            // partway.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            // Prefer an atomic swap so a crash mid-write can't truncate the live file; fall back to a plain
            // replace if the file system can't move atomically.
            try {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (final Throwable atomicUnsupported) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final Throwable t) {
            LOG.warn("failed to save motion.json", t);
        }
    }
}
