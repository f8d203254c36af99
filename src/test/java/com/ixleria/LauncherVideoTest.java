package com.ixleria;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.api.MantaApi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.Test;

/**
 * A wiki page's video embed opened as a picture-in-picture panel, from the launcher in the dev runtime, on the
 * stand-in for the native mcss-chrome library (built by the pom beside the test run's folder).
 */
class LauncherVideoTest {
    static {
        // The dev runtime: the licence checks are skipped, and a calling mod registers its wiki.
        FMLEnvironment.production = false;
    }

    @Test
    void theEmbedOpensAPanelWhoseSeekReachesTheBrowserAndWhoseCloseDisposesIt() throws IOException {
        // The library path is resolved against the parent of the working directory and must be set
        // before the prewarm command runs.
        System.setProperty("manta.chrome.lib", Path.of("../libmcss-chrome.so").toAbsolutePath().toString());
        // This is registered before the launcher starts so the wiki's mod list includes videotest.
        MantaApi.registerWikiMod("videotest");
        // Clicks and scrolls are in GUI coordinates, so moving any of these targets means changing
        // them here.
        String out = LauncherRun.dev(
                "/manta video prewarm",
                "key ctrl+f1",
                "tick 5",
                "click 37 36", // the wiki's mod list
                "tick 5",
                "click 60 80", // videotest: its index page, the card playing in the page
                "tick 5",
                "scroll 300 150 -10",
                "tick 2",
                "click 345 196", // the card's "Open as panel"
                "tick 2",
                "frame panel.png",
                "key right",
                "key t",
                "click 361 49", // the panel's close button
                "tick 10",
                "frame closed.png");
        assertTrue(out.contains("status=AVAILABLE"), "the prewarm loaded the library");
        assertTrue(out.contains("[mcss-chrome] browser 2: created 640x364, load https://mcss-embed.local/?v=dQw4w9WgXcQ"));
        // A bare newline after the name means no screen is open. The panel is drawn while the wiki
        // is closed.
        assertTrue(out.contains("[launcher] frame saved to panel.png\n"), "the click closed the wiki");
        // the panel's video area (GUI 50,40 + header, 320x200) shows the browser's frame: its opaque background
        assertEquals(0xFF5C285F, ImageIO.read(new File("panel.png")).getRGB(420, 280));
        // "key right" reaches the browser as a 10-second seekForward.
        assertTrue(out.contains("[mcss-chrome] browser 2: js window.mcssCmd && window.mcssCmd('seekForward',10);"));
        // The browser must be disposed before the closing frame is saved.
        assertTrue(out.indexOf("[mcss-chrome] browser 2: disposed") < out.indexOf("[launcher] frame saved to closed.png"));
    }
}
