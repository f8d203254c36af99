/*
 * Checks that FontConfig setters clamp their values and persist them to config/manta/font.json
 * under the game directory, by reading the file back after each setter has run.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class FontConfigTest {

    @Test
    void settingsAreClampedAndSavedToTheGameDirectory() throws Exception {
        FontConfig.setOversample(9f);
        FontConfig.setEnabled(false);
        FontConfig.setRaster(false);
        // 9 is clamped to MAX_OVERSAMPLE, and the saved file holds 4, the clamped value. NaN falls
        // back to DEFAULT_OVERSAMPLE instead of being clamped.
        assertEquals(FontConfig.MAX_OVERSAMPLE, FontConfig.getOversample());
        assertEquals(FontConfig.DEFAULT_OVERSAMPLE, FontConfig.clampOversample(Float.NaN));
        Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config/manta/font.json");
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(4f, saved.get("oversample").getAsFloat());
        assertFalse(saved.get("enabled").getAsBoolean());
        assertFalse(saved.get("raster").getAsBoolean());
        // FontConfig is static and saved to disk, so fonts are re-enabled for whatever runs next.
        FontConfig.setEnabled(true);
    }
}
