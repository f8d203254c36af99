package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;

/** /manta golden approve|check: the baseline and its meta are written, the same screen passes, a change fails with a diff. */
class GoldenScreenshotsTest {

    static {
        // behind the licence check: a development game
        FMLEnvironment.production = false;
    }

    /** A layout screen drawing one coloured box. */
    static final class Box extends JsonLayoutPlainScreen {
        /**
         * This colour goes only into the inner 20x10 child, so swapping it changes just that box.
         */
        private final String colour;

        Box(String colour) {
            super(Component.literal("box"));
            this.colour = colour;
        }

        @Override
        protected String layoutJson() {
            return "{\"w\": 40, \"h\": 30, \"bg\": \"#202020\", \"children\": ["
                    + "{\"x\": 5, \"y\": 5, \"w\": 20, \"h\": 10, \"bg\": \"" + colour + "\"}]}";
        }
    }

    @AfterEach
    void close() {
        // Closes the box so the next test does not start with it open.
        Minecraft.getInstance().setScreen(null);
    }

    /** Opens the screen and lets its 180 ms entrance (the resize grip's scale) finish. */
    private static void open(Minecraft mc, Box box) throws InterruptedException {
        mc.setScreen(box);
        // The first render starts the entrance animation.
        box.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), -1, -1, 0);
        // 250 ms leaves 70 ms over the 180 ms entrance, so approve and check capture the same
        // settled frame.
        Thread.sleep(250);
    }

    @Test
    void approvedBaselinePassesAndAChangeFailsWithADiff() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        open(mc, new Box("#ff0000"));
        // a scene id waits for that scene; any other name takes the open layout screen
        assertFalse(GoldenScreenshots.matchesScene("icons"));
        assertTrue(GoldenScreenshots.matchesScene("box"));

        Path approved = GoldenScreenshots.approve("box");
        assertNotNull(approved);
        // The meta file shares the PNG's base name, with .meta.json appended.
        String base = approved.getFileName().toString().replace(".png", "");
        assertTrue(Files.exists(approved.resolveSibling(base + ".meta.json")));

        GoldenScreenshots.CheckResult same = GoldenScreenshots.check("box");
        // The failure message is built only when the assertion fails.
        assertTrue(same.pass(), () -> "similarity " + same.similarity() + " ssim " + same.ssim() + " " + same.mismatch());
        // A passing check writes no diff image.
        assertNull(same.diff());

        // Same layout with a green box instead of red: the change is in pixels only.
        open(mc, new Box("#00ff00"));
        GoldenScreenshots.CheckResult changed = GoldenScreenshots.check("box");
        assertFalse(changed.pass());
        // The failed check leaves a diff file on disk.
        assertTrue(changed.similarity() < GoldenScreenshots.CHECK_PASS_SIMILARITY);
        assertTrue(Files.exists(changed.diff()));
    }
}
