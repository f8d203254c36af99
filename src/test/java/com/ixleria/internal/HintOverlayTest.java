package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.api.hud.HintRegistry;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import ralraren.mcss3.screen.JsonLayoutPlainScreen;

/** Hover hints on a layout screen through the bridge the bootstrap installs, and the tooltip switch. */
class HintOverlayTest {

    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
    }

    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * The tooltip switch saves to this relative path; the test overwrites it and reads it back
     * after each toggle.
     */
    private static final Path CONFIG = Path.of("config", "manta-tooltip.txt");

    /** A gem at (10,10) with a hint and the hint switch's track at (50,10). */
    static final class GemScreen extends JsonLayoutPlainScreen {
        final List<String> clicks = new ArrayList<>();

        GemScreen() {
            super(Component.literal("gems"));
        }

        @Override protected String layoutJson() {
            return """
                    {"x":0,"y":0,"w":100,"h":40,"children":[
                      {"classes":["gem"],"x":10,"y":10,"w":30,"h":12,"bg":"#ff0000"},
                      {"classes":["hint-toggle-track"],"x":50,"y":10,"w":24,"h":12,"bg":"#555555","clickable":true}]}""";
        }
        @Override public void onElementClick(String[] classes, int x, int y) {
            clicks.add(String.join(".", classes));
        }
        /**
         * Maps layout coordinates to screen coordinates through the dialog origin and scale, so
         * layout (15,15) lands inside the gem at (10..40, 10..22).
         */
        int sx(int x) { return Math.round(getDialogScreenX() + x * dialogScale()); }
        int sy(int y) { return Math.round(getDialogScreenY() + y * dialogScale()); }
    }

    private static BufferedImage frame(GemScreen s, int mx, int my) {
        // Clearing first means the captured pixels come from this frame only.
        MC.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        s.render(g, mx, my, 0);
        // Flushes the batched draws before the target is read back.
        g.flush();
        return MC.getMainRenderTarget().toImage();
    }

    @Test
    void aHoveredClassShowsItsHintAndTheSwitchTurnsHintsOff() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // A saved "off" loads as disabled; the switch itself writes "true" or "false".
        Files.writeString(CONFIG, "off\n");
        TooltipConfig.loadConfig();
        assertFalse(TooltipConfig.isEnabled());
        // Turns hints back on so the gem's hint can show; this also saves the file.
        TooltipConfig.setEnabled(true);

        // The bridge must be installed before the screen opens and handles its first frame.
        RenderBridgeHolder.replace(new HintBridge());
        HintRegistry.register("gem", "A shiny gem", "manta:gems");
        GemScreen s = new GemScreen();
        MC.setScreen(s);
        // The first hovered frame starts the hint; the second, after the fade-in, is captured.
        frame(s, s.sx(15), s.sy(15));
        Thread.sleep(250);   // the fade-in
        BufferedImage image = frame(s, s.sx(15), s.sy(15));
        int[] box = HintOverlay.getLastBox();
        assertNotNull(box);
        // The box is [x, y, w, h] in GUI units, with its left edge at 8.
        assertEquals(8, box[0]);
        assertEquals(240 - 32, box[1] + box[3]);   // 32 above the bottom of the GUI
        // The image is at GUI scale 2, so the box centre is doubled into pixels; there it shows
        // the hint background.
        assertEquals(0xFF1A1A2E, image.getRGB(2 * (box[0] + box[2] / 2), 2 * (box[1] + box[3] / 2)));
        assertEquals("manta:gems", HintOverlay.currentWikiPage());

        // F1 over a hint opens its wiki page
        assertTrue(s.keyPressed(GLFW.GLFW_KEY_F1, 0, 0));
        assertInstanceOf(WikiScreen.class, MC.screen);
        // F1 replaced the gem screen with the wiki, so it is reopened.
        MC.setScreen(s);

        // the hint goes 50 ms after the pointer leaves
        Thread.sleep(60);
        frame(s, 0, 0);
        assertNull(HintOverlay.getLastBox());
        assertNull(HintOverlay.currentWikiPage());

        // the switch is taken by the bridge (not the host's click), saved, and hides the hints
        s.mouseClicked(s.sx(55), s.sy(15), 0);
        assertFalse(TooltipConfig.isEnabled());
        assertEquals("false", Files.readString(CONFIG));
        // The bridge consumed the click, so the screen's own onElementClick never ran.
        assertEquals(List.of(), s.clicks);
        frame(s, s.sx(15), s.sy(15));
        // With hints off, hovering the gem draws no box.
        assertNull(HintOverlay.getLastBox());
        // A second click on the track turns hints back on.
        s.mouseClicked(s.sx(55), s.sy(15), 0);
        assertTrue(TooltipConfig.isEnabled());
        assertEquals("true", Files.readString(CONFIG));
    }
}
