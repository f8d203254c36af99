/*
 * Starts the dev launcher once for the whole class with a script of slash commands, ticks and
 * frame captures, and keeps all of its output in a static string. Each test searches that shared
 * output, and some also read files the commands wrote under the working directory: the motion
 * config, inspect and hitmap dumps, and a golden screenshot. Every check reads the same single
 * run, so the script's order matters. An inspect runs before any scene, the clock is read both
 * frozen and after debug off, and a tick runs before the frame so the scene has opened.
 */
package com.ixleria;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /manta commands, typed into the launcher as a player would, in the dev runtime. */
class LauncherCommandsTest {
    /**
     * Filled once by play() and read by every test; no test runs the launcher itself.
     */
    private static String out;

    /**
     * JUnit runs this once before all tests, and it has to be static because no test instance
     * exists yet.
     */
    @BeforeAll
    static void play() {
        // The first '/manta inspect' runs before any screen is open and the second runs after the
        // scene. 'tick 2' lets the requested scene open before 'frame' captures it.
        out = LauncherRun.dev(
                "/manta info",
                "/mcss reload",
                "/manta validate",
                "/manta validate layout perf-static-form",
                "/manta validate layout other:nosuch",
                "/manta inspect",
                "/manta debug bounds",
                "/manta debug clock freeze",
                "/manta debug clock",
                "/manta debug motion reduced",
                "/manta debug off",
                "/manta debug clock",
                "/manta debug cef stats",
                "/manta font raster on",
                "/manta6 nosuch",
                "/manta debug scene nosuch",
                "/manta debug scene static-form",
                "/manta debug hitmap",
                "/manta debug perf",
                "tick 2",
                "frame scene.png",
                "/manta studio",
                "/manta inspect",
                "/manta debug perf dump",
                "/manta golden first",
                "/manta reload resources");
    }

    @Test
    void infoAndTheMcssAliasReachTheSameCommands() {
        assertTrue(out.contains("[launcher] constructed com.ixleria.Manta"));
        assertTrue(out.contains("[Manta v1.0.0] mods: "));
        assertTrue(out.contains("Loaded stylesheets: 0, wikis: 1"));
        // Printed for '/mcss reload', which the test expects to reach the same command set as
        // /manta.
        assertTrue(out.contains("[Manta] Reloaded 0 stylesheet(s), 1 wiki(s), and cleared V3 cache"));
        assertTrue(out.contains("[Manta] resource reload complete"));
    }

    @Test
    void validateReadsTheStylesheetsAndLintsALayoutByItsResourceId() {
        assertTrue(out.contains("[Manta] Validation: 0 rules total, 0 errors"));
        // A bare layout name resolves in the manta namespace with 'layouts/' and '.json' added,
        // while 'other:nosuch' keeps its namespace and becomes other:layouts/nosuch.json.
        assertTrue(out.contains("[Manta] layout manta:layouts/perf-static-form.json"));
        assertTrue(out.contains("[Manta] resource not found: other:layouts/nosuch.json"));
    }

    @Test
    void debugTogglesAndTheClockAndMotionSettings() throws Exception {
        assertTrue(out.contains("[Manta] debug bounds: true"));
        assertTrue(out.contains("[Manta] clock: FROZEN"));
        assertTrue(out.contains("[Manta] all debug overlays off"));
        assertTrue(out.contains("[Manta] clock: live"));
        assertTrue(out.contains("[Manta] reduced-motion: REDUCED"));
        // The reduced-motion setting has to be saved to this file, relative to the working
        // directory.
        assertTrue(Files.readString(Path.of("config/manta/motion.json")).contains("REDUCED"));
        assertTrue(out.contains("[Manta] cef paint=0 uploaded=0"));
        assertTrue(out.contains("[Manta] text raster on"));
        assertTrue(out.contains("[Manta6] compile nosuch: cannot load"));
    }

    @Test
    void aPerfSceneOpensOnTheNextTickAndIsInspected() throws Exception {
        // Matches the first inspect, which runs before any scene opens.
        assertTrue(out.contains("[Manta] no screen open"), "inspect before any screen");
        assertTrue(out.contains("[Manta] unknown scene: nosuch (available: static-form,"));
        assertTrue(out.contains("[launcher] frame saved to scene.png (screen PerfSceneScreen)"));
        assertTrue(out.contains("[Manta Studio] screen=PerfSceneScreen nodes="));
        assertTrue(Files.readString(Path.of("manta-inspect/perfscenescreen.txt")).startsWith("# V3 graph dump for PerfSceneScreen"));
        var hitmap = JsonParser.parseString(Files.readString(Path.of("manta-inspect/hitmap-perfscenescreen.json"))).getAsJsonObject();
        assertEquals("PerfSceneScreen", hitmap.get("screen").getAsString());
        // The printed count has to equal clickableCount in the dumped hitmap JSON, which ties the
        // console line to the file.
        assertTrue(out.contains("[Manta] hitmap (" + hitmap.get("clickableCount").getAsInt() + " clickable)"));
        // (?s) lets '.' match across newlines so the whole output can be matched; the line needs a
        // frame count and a path under ./manta-perf/perf-.
        assertTrue(out.matches("(?s).*\\[Manta\\] perf dump \\(\\d+ frames\\): \\./manta-perf/perf-.*"));
        assertTrue(Files.exists(Path.of("screenshots/manta-golden/scene-static-form__first.png")));
    }
}
