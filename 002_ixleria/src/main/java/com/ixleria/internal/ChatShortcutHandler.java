/*
 * Listens to raw key events on the client and, on a Ctrl+M press while a player exists, does
 * nothing if chat is open, otherwise closes an open UiScreen, toggles an active
 * ScreenLifecycleHandler, closes any other screen, or opens the UI, checked in that order.
 */
package com.ixleria.internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Global Ctrl+M shortcut that opens or closes the Manta UI.
 */
public final class ChatShortcutHandler {

    private ChatShortcutHandler() {}

    @SubscribeEvent
    public static void onRawKey(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        // This is a bitmask test, so Ctrl+M still matches when Shift or Alt is held as well.
        if ((event.getModifiers() & GLFW.GLFW_MOD_CONTROL) == 0) return;
        if (event.getKey() != GLFW.GLFW_KEY_M) return;

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return;

        // チャット入力中は反応しない。
        if (minecraft.screen instanceof ChatScreen) {
            return;
        }
        if (minecraft.screen instanceof UiScreen uiScreen) {
            uiScreen.onClose();
            return;
        }
        if (ScreenLifecycleHandler.isActive()) {
            ScreenLifecycleHandler.toggle();
            return;
        }
        if (minecraft.screen != null) {
            ScreenLifecycleHandler.closeAll();
            return;
        }
        UiInputHandler.open();
    }
}
