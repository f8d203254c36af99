package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.markdown.MarkdownRenderer;
import ralraren.mcss3.wiki.WikiEmbedRegistry;

/**
 * The wiki screen on the test pages (wikitest: index, tools/index, tools/hammer) at GUI 427x240: the popup is
 * 379x192 at (24, 24), the title is drawn at (48, 32) and the page content at (218, 62), 171 wide.
 */
class WikiScreenTest {

    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
    }

    private static final Minecraft MC = Minecraft.getInstance();
    private static final int GREEN = 0xFF00FF00;
    private static long now = 1_000_000_000L;

    @BeforeAll
    static void loadPages() throws Exception {
        WikiRegistry.registerMod("wikitest");
        WikiRegistry.onResourcesReloaded(MC.getResourceManager());
        // Manta's translations, as the language reload reads them for the loaded mod
        Map<String, String> table = new HashMap<>();
        try (Reader in = new InputStreamReader(MC.getResourceManager()
                .getResource(ResourceLocation.fromNamespaceAndPath("manta", "lang/en_us.json")).orElseThrow().open(),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                table.put(e.getKey(), e.getValue().getAsString());
            }
        }
        Language.getInstance().load(table);
        WikiEmbedRegistry.register("wikitest-swatch", ctx -> WikiEmbedRegistry.EmbedBuilder.Result.custom(
                (g, f, x, y, w, h, c, dt) -> g.fill(x, y, x + w, y + h, GREEN), 20));
        FrameClock.freeze(now);
    }

    @AfterEach
    void close() {
        MC.setScreen(null);
    }

    /** Lets any slide end and draws two frames (the first one finishes a page change). */
    private static BufferedImage frame() {
        for (int i = 0; i < 2; i++) {
            now += 1_000_000_000L;
            FrameClock.freeze(now);
            MC.getMainRenderTarget().clear(false);
            GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
            MC.screen.render(g, -1, -1, 0f);
            g.flush();
        }
        return MC.getMainRenderTarget().toImage();
    }

    /** The GUI units of {@code colour} in a one-line text box 130 wide at (x, y), as rows of marks. */
    private static String ink(BufferedImage image, int x, int y, int colour) {
        StringBuilder s = new StringBuilder();
        for (int gy = y; gy < y + 9; gy++) {
            for (int gx = x; gx < x + 130; gx++) s.append(image.getRGB(2 * gx + 1, 2 * gy + 1) == colour ? '#' : '.');
            s.append('\n');
        }
        return s.toString();
    }

    /** The marks the same text leaves drawn alone at (x, y). */
    private static String text(String text, int x, int y, int colour) {
        MC.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        g.drawString(MC.font, text, x, y, colour, false);
        g.flush();
        return ink(MC.getMainRenderTarget().toImage(), x, y, colour);
    }

    private static void assertTitle(String title) {
        BufferedImage image = frame();
        assertEquals(text(title, 48, 32, 0xFFFFFFFF), ink(image, 48, 32, 0xFFFFFFFF), title);
    }

    /** Clicks, in the content, the row of page {@code pageId} whose link goes to {@code target}. */
    private static void click(String pageId, String target) {
        List<MarkdownRenderer.Block> blocks = MarkdownRenderer.parse(PageRegistry.getPage("wikitest", pageId).markdown());
        for (int y = 62; y < 210; y++) {
            MarkdownRenderer.LinkRef link = MarkdownRenderer.findLinkAt(MC.font, blocks, 218, 62, 171, 0, 220, y);
            if (link != null && link.target().equals(target)) {
                MC.screen.mouseClicked(220, y, 0);
                return;
            }
        }
        fail("no link to " + target + " on " + pageId);
    }

    @Test
    void openShowsThePageAndLinksResolveFromIt() {
        WikiScreen.open("tools/index");
        WikiScreen screen = assertInstanceOf(WikiScreen.class, MC.screen);
        assertTitle("Toolbox");
        click("tools/index", "hammer");        // a sibling in the page's folder
        assertTitle("tools/hammer");
        click("tools/hammer", "../index");     // up out of the folder
        assertTitle("Test Home");
        click("index", "tools");               // a folder opens its index
        assertTitle("Toolbox");
        click("tools/index", "nail");          // no such page: the click does nothing
        assertTitle("Toolbox");

        WikiScreen.open("tools/hammer");       // while open: the same screen moves on
        assertSame(screen, MC.screen);
        assertTitle("tools/hammer");
        click("tools/hammer", "wiki/index.md"); // the resource path of a page
        assertTitle("Test Home");
    }

    @Test
    void anUnknownPageSaysSo() {
        WikiScreen.open("nosuch");
        BufferedImage image = frame();
        assertEquals(text("Page not found: nosuch", 218, 62, 0xFFFF5555), ink(image, 218, 62, 0xFFFF5555));
        assertEquals(text("Manta Wiki", 48, 32, 0xFFFFFFFF), ink(image, 48, 32, 0xFFFFFFFF));
        WikiScreen.open("index");              // moving on from it, as a sidebar click does, ends its slide
        assertTitle("Test Home");
    }

    @Test
    void aRegisteredEmbedDrawsInItsPage() {
        WikiScreen.open("tools/hammer");
        BufferedImage image = frame();
        // the green box the builder draws: the content width by its 20 units
        int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 427; x++) {
                if (image.getRGB(2 * x + 1, 2 * y + 1) != GREEN) continue;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
            }
        }
        assertEquals(List.of(218, 388, 20), List.of(minX, maxX, maxY - minY + 1));
        // the embed nobody registered draws a placeholder naming it, below
        String missing = "未登録/エラー: wikitest-missing";
        boolean found = false;
        for (int y = maxY + 1; y < 200 && !found; y++) {
            found = ink(image, 218 + 19, y, 0xFFFF8888).equals(text(missing, 218 + 19, y, 0xFFFF8888));
        }
        assertTrue(found, "placeholder for the unregistered embed");
    }
}
