/*
 * Drives the memo pad end to end. Ctrl+M through KeyHandler opens MemoScreen when no screen is up,
 * toggles MemoOverlay over another screen, and does nothing while chat is open. A second test
 * creates, pins and deletes a memo through the screen's click and typing methods. Each test runs
 * with a player present and the clock frozen at 0. Afterwards it clears the screen, overlay,
 * player, clock and memo file.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import ralraren.mcss3.anim.FrameClock;

// The memo pad through Ctrl+M and the screen's own input methods; the slides run on a frozen FrameClock.
class MemoShortcutTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void behindTheLicenceCheck() {
        // Marks the environment as not production before any test runs, which puts the code behind
        // the licence check into its development path.
        FMLEnvironment.production = false;
    }

    @BeforeEach
    void inGame() {
        // The shortcut is exercised with a player present.
        MC.player = new LocalPlayer();
        // Time stands still at 0, so slides make no progress until frameAfterSlide moves the
        // clock.
        FrameClock.freeze(0L);
    }

    @AfterEach
    void leave() throws IOException {
        MC.setScreen(null);
        MemoOverlay.reset();
        MC.player = null;
        FrameClock.unfreeze();
        // Deleted in case a test's memos were written to the file, so each test starts without it.
        Files.deleteIfExists(Path.of("config", "manta", "memos.json"));
    }

    private static void ctrlM() {
        // Feeds a press of M with only the Control modifier straight to the raw key handler.
        KeyHandler.onRawKey(new InputEvent.Key(GLFW.GLFW_KEY_M, GLFW.GLFW_PRESS, GLFW.GLFW_MOD_CONTROL));
    }

    /** Lets the close slide end and draws a frame of the open screen and of the overlay over it. */
    private static void frameAfterSlide() {
        // Moves the frozen clock far past 0, so a slide started at time 0 has run its course.
        FrameClock.freeze(1_000_000_000L);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        if (MC.screen != null) MC.screen.render(g, 0, 0, 0f);
        // The overlay draws after the screen, through the post-render event of that screen.
        MemoOverlay.onRender(new ScreenEvent.Render.Post(MC.screen, g, 0, 0, 0f));
    }

    @Test
    void ctrlMOpensTheScreenOrTheOverlayAndClosesIt() {
        ctrlM();
        assertInstanceOf(MemoScreen.class, MC.screen);
        ctrlM();
        // The second Ctrl+M only starts the close; the screen is gone only after a frame drawn
        // past the slide.
        frameAfterSlide();
        assertNull(MC.screen);

        PauseScreen pause = new PauseScreen(true);
        MC.setScreen(pause);
        ctrlM();
        assertTrue(MemoOverlay.isOpen());
        ctrlM();
        frameAfterSlide();
        assertFalse(MemoOverlay.isOpen());
        // The pause screen stays in place under the overlay throughout.
        assertSame(pause, MC.screen);

        MC.setScreen(new ChatScreen("")); // nothing while chat is open
        ctrlM();
        assertInstanceOf(ChatScreen.class, MC.screen);
        assertFalse(MemoOverlay.isOpen());
    }

    @Test
    void aMemoIsCreatedEditedPinnedAndDeletedThroughTheScreen() {
        ctrlM();
        MemoScreen screen = (MemoScreen) MC.screen;
        screen.init(MC, 800, 600); // room for the whole panel at scale 1
        // The clicks below are offsets from the dialog's top-left corner.
        int x = screen.getDialogScreenX(), y = screen.getDialogScreenY();

        screen.mouseClicked(x + 10, y + 12, 0); // "+": a new memo, opened in the editor
        for (char c : "# Plan".toCharArray()) screen.charTyped(c, 0);
        screen.mouseClicked(x + 90, y + 30, 0); // pin
        // The new memo is the only memo in the store, and it is pinned, so it sorts first.
        Memo memo = MemoManager.listSorted().getFirst();
        assertEquals("# Plan", memo.getBody());
        assertTrue(memo.isPinned());

        screen.mouseClicked(x + 40, y + 12, 0); // the list tab
        screen.mouseClicked(x + 50, y + 50, 1); // right-click the first row: asks first
        // The right-click only asked for confirmation, so the memo still exists.
        assertNotNull(MemoManager.findById(memo.getId()));
        // Answers the confirmation as if its yes element had been clicked.
        screen.handleOverlayClick(new String[] {"memo-confirm-yes"}, 0, 0, 0);
        assertNull(MemoManager.findById(memo.getId()));
    }
}
