/*
 * Renders a two-box JSON layout through WikiPrebuild.renderLayout into a GuiGraphics over the main
 * render target, then reads the target back as an image and samples pixels. The anonymous handler
 * answers the child's bgKey with blue, which replaces the child's declared green; any other key
 * gets null, so the parent keeps its own red.
 */
package com.ixleria.api.render;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.screen.JsonLayoutHandler;

/** A layout drawn into the caller's GuiGraphics, with the caller's handler answering its bindings. */
class WikiPrebuildTest {

    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
    }

    private static final Minecraft MC = Minecraft.getInstance();

    /** The colour at the centre of GUI unit (x, y) (scale 2). */
    private static int at(BufferedImage image, int x, int y) {
        // At GUI scale 2 each unit is a 2x2 pixel block, and the +1 samples inside it: unit
        // (10,10) reads pixel (21,21).
        return image.getRGB(2 * x + 1, 2 * y + 1);
    }

    @Test
    void drawsTheLayoutWithTheHandlersColours() {
        String layout = """
                {"x":10,"y":10,"w":40,"h":10,"bg":"#ff0000","children":[
                  {"x":40,"y":10,"w":10,"h":10,"bg":"#00ff00","bgKey":"accent"}]}""";
        JsonLayoutHandler handler = new JsonLayoutHandler() {
            @Override public Integer getDynamicColor(String[] classes, String key, int defaultVal) {
                return "accent".equals(key) ? 0xFF0000FF : null;
            }
        };
        // Clearing first leaves every undrawn pixel with zero alpha, which the last three checks
        // rely on.
        MC.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        WikiPrebuild.renderLayout(JsonParser.parseString(layout).getAsJsonObject(), g, MC.font, handler);
        // Pending draws are flushed before the read-back, otherwise they could be missing from the
        // image.
        g.flush();
        BufferedImage image = MC.getMainRenderTarget().toImage();

        assertEquals(0xFFFF0000, at(image, 10, 10));
        assertEquals(0xFFFF0000, at(image, 39, 19));
        // The child shows up at its own x of 40, not 10 + 40, and covers the parent's last ten
        // units.
        assertEquals(0xFF0000FF, at(image, 40, 10));
        assertEquals(0xFF0000FF, at(image, 49, 19));
        // Units 9 and 50 lie just left and right of the boxes and row 20 just below them.
        assertEquals(0, at(image, 9, 15) >>> 24);
        assertEquals(0, at(image, 50, 15) >>> 24);
        assertEquals(0, at(image, 30, 20) >>> 24);
    }
}
