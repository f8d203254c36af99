/*
 * Runs IconRegistry against the game client. Shipped icons are loaded from the resource manager,
 * and one is drawn tinted into the main render target, whose pixels are then read back. A manifest
 * is also loaded through a name-to-SVG lookup that drops unusable entries. After loadManifest the
 * id set holds only the accepted ids, so loading replaces what an earlier load put in.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import org.junit.jupiter.api.Test;

class IconRegistryTest {

    @Test
    void shippedIconsLoadAndDrawInTheirTint() {
        Minecraft mc = Minecraft.getInstance();
        IconRegistry.loadAll(mc.getResourceManager());
        assertTrue(IconRegistry.getIconIds().containsAll(java.util.List.of(
                "manta:check", "manta:triangle-alert", "manta:x", "manta:info")));
        assertSame(IconRegistry.getIcon("manta:x"), IconRegistry.getIcon("x")); // bare ids are manta's
        assertFalse(IconRegistry.hasIcon("manta:nope"));

        // Clearing first makes the later pixel reads see only this icon's draw.
        mc.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(mc, new MultiBufferSource.BufferSource());
        IconRegistry.render(g, "manta:x", 10, 10, 24, 24, 0xFFFF0000);
        g.flush();
        // the cross's centre at GUI (22, 22) is drawn red; its empty top edge middle is not
        int scale = (int) mc.getWindow().getGuiScale();
        assertEquals(0xFFFF0000, mc.getMainRenderTarget().toImage().getRGB(22 * scale, 22 * scale));
        assertEquals(0, mc.getMainRenderTarget().toImage().getRGB(22 * scale, 12 * scale) >>> 24);
    }

    @Test
    void unsafeAndMissingIconsAreLeftOut() {
        // "bad" has no sha256 in its meta and its SVG pulls an external image, and the lookup
        // returns null for "gone". Only "ok" is kept, so the returned count is 1.
        int loaded = IconRegistry.loadManifest("""
                {"schema": "manta-icons/2", "icons": ["ok", "bad", "gone"],
                 "meta": [{"id": "manta:ok", "sha256": "ab"}, {"id": "manta:bad"}, {"id": "manta:gone", "sha256": "cd"}]}
                """, name -> switch (name) {
                    case "ok" -> "<svg viewBox='0 0 2 2'><rect width='2' height='2'/></svg>";
                    case "bad" -> "<svg viewBox='0 0 2 2'><image href='http://x/y.png'/></svg>";
                    default -> null;
                });
        assertEquals(1, loaded);
        assertEquals(java.util.Set.of("manta:ok"), IconRegistry.getIconIds());
    }
}
