/*
 * Drives the dev launcher through two key toggles, saving a frame after each open and each close,
 * and checks which screen each saved frame names.
 */
package com.ixleria;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The keys, clicks and frames of a player: the memo pad and the wiki, from the launcher in the dev runtime. */
class LauncherKeysTest {
    private static String out;

    @BeforeAll
    static void play() {
        // Ticks run before each later frame so the toggle has taken effect when the frame is
        // captured.
        out = LauncherRun.dev(
                "key ctrl+m",
                "frame memo.png",
                "key ctrl+m",
                "tick 6",
                "frame nomemo.png",
                "key ctrl+f1",
                "tick 2",
                "frame wiki.png",
                "key ctrl+f1",
                "tick 6",
                "frame closed.png");
    }

    @Test
    void ctrlMOpensAndClosesTheMemoPad() {
        assertTrue(out.contains("[launcher] frame saved to memo.png (screen MemoScreen)"));
        // A newline right after the file name means no "(screen ...)" part was printed, so no
        // screen was open for that frame.
        assertTrue(out.contains("[launcher] frame saved to nomemo.png\n"));
    }

    @Test
    void ctrlF1TogglesTheWiki() {
        assertTrue(out.contains("[launcher] frame saved to wiki.png (screen WikiScreen)"));
        assertTrue(out.contains("[launcher] frame saved to closed.png\n"));
    }
}
