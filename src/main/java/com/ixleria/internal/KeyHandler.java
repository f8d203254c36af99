/*
 * Toggles the memo UI on a Ctrl+M press on the client. It closes a memo screen or overlay that is
 * already open. Otherwise it opens a full memo screen when no screen is shown, or an overlay on
 * top of the current screen.
 */
package com.ixleria.internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

public final class KeyHandler {
    private KeyHandler() {}

    @SubscribeEvent
    public static void onRawKey(InputEvent.Key event) {
        // Only the initial press counts, not repeats or releases; Control is tested as a bit, so
        // Ctrl+Shift+M also triggers.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if ((event.getModifiers() & GLFW.GLFW_MOD_CONTROL) == 0) return;
        if (event.getKey() != GLFW.GLFW_KEY_M) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Ignored while the chat screen is open, leaving the keystroke to the chat input.
        if (mc.screen instanceof ChatScreen) return;

        if (mc.screen instanceof MemoScreen ms) {
            ms.onClose();
            return;
        }
        if (MemoOverlay.isOpen()) {
            MemoOverlay.close();
            return;
        }
        // With no screen open, a full memo screen is opened; any other screen gets the overlay
        // instead.
        if (mc.screen == null) {
            MemoLauncher.openNewMemo();
            return;
        }
        MemoOverlay.open();
    }
}
