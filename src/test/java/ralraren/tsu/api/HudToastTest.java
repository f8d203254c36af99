package ralraren.tsu.api;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.FrameClock;

/** A toast shown by a calling mod and drawn from its own HUD event, frame by frame as the game posts it. */
class HudToastTest {

    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
    }

    private static final Minecraft MC = Minecraft.getInstance();
    private static final int TITLE = 0xFF80DEEA;  // the info toast's title colour

    /** A HUD frame at the given time: clear, post the HUD event, read the pixels back. */
    private static BufferedImage hudFrame(long nanos) {
        // Each frame freezes the clock, so its animation time is exactly the time given.
        FrameClock.freeze(nanos);
        MC.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, () -> 1.0f));
        g.flush();
        return MC.getMainRenderTarget().toImage();
    }

    /** Whether the title colour covers the same pixels of the GUI box (x, y, w, h) in both images. */
    private static boolean sameText(BufferedImage a, BufferedImage b, int x, int y, int w, int h) {
        // At GUI scale 2, each GUI unit covers 2x2 pixels.
        for (int py = 2 * y; py < 2 * (y + h); py++)
            for (int px = 2 * x; px < 2 * (x + w); px++)
                if ((a.getRGB(px, py) == TITLE) != (b.getRGB(px, py) == TITLE)) return false;
        return true;
    }

    @Test
    void showsItsTitleThenIsGoneAfterItsTime() {
        NeoForge.EVENT_BUS.addListener(RenderGuiEvent.Post.class, e -> HudToast.render(e.getGuiGraphics()));
        long t0 = 5_000_000_000L;
        FrameClock.freeze(t0);
        HudToast.info("Saved", "3 pages").show();
        // The first frame is drawn at t0, the moment the toast was shown.
        hudFrame(t0);

        // at 1 s: the 320-wide card centred at the top of the 427-wide GUI, its title at (53 + 8, 18 + 6)
        BufferedImage shown = hudFrame(t0 + 1_000_000_000L);
        int x = (MC.getWindow().getGuiScaledWidth() - 320) / 2 + 8, y = 24, w = MC.font.width("Saved");
        MC.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        // A reference frame holding only the title, without a shadow, to compare glyph pixels
        // against.
        g.drawString(MC.font, "Saved", x, y, TITLE, false);
        g.flush();
        BufferedImage title = MC.getMainRenderTarget().toImage();
        // The box pads the title by 8 on each side and 6 above, and is 12 tall.
        assertTrue(sameText(shown, title, x - 8, y - 6, w + 16, 12), "the title's glyphs in the title's place");
        // 200 units right of the title is still inside the card, so it is not transparent.
        assertNotEquals(0, shown.getRGB(2 * (x + 200), 2 * y) >>> 24, "the card behind it");

        // 3.45 s in all (entry, display, exit): the next frame draws nothing
        BufferedImage gone = hudFrame(t0 + 3_500_000_000L);
        // 120 pixels = the top 60 GUI units, where the card was drawn.
        for (int py = 0; py < 120; py++)
            for (int px = 0; px < gone.getWidth(); px++)
                assertEquals(0, gone.getRGB(px, py) >>> 24, "pixel at " + px + "," + py);
    }
}
