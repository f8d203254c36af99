package com.ixleria.internal;

import com.ixleria.api.wiki.Wiki;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Ctrl+F1 shortcut that opens or closes the wiki overlay.
 */
public final class WikiKeyHandler {

    /** Page opened by the shortcut. */
    private static final String ENTRY_PAGE = "index";

    private WikiKeyHandler() {}

    /**
     * Ctrl+F1: toggle vanilla hide-GUI (same as the {@code hideGui} option)
     * <em>and</em> open / close the wiki overlay.
     *
     * <ul>
     *   <li>No player → ignored.</li>
     *   <li>ChatScreen open → ignored.</li>
     *   <li>MantaWikiScreen open → close it.</li>
     *   <li>Otherwise → open the wiki entry page.</li>
     * </ul>
     *
     * <p>Reads the raw key event, whose
     * {@link InputEvent.Key#getModifiers()} bitmask carries the modifier keys.
     */
    @SubscribeEvent
    public static void onRawKey(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if ((event.getModifiers() & GLFW.GLFW_MOD_CONTROL) == 0) return;
        if (event.getKey() != GLFW.GLFW_KEY_F1) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.screen instanceof ChatScreen) return;
        toggleHideGui(mc);
        if (mc.screen instanceof MantaWikiScreen wiki) {
            wiki.onClose();
            return;
        }
        Wiki.open(ENTRY_PAGE);
    }

    /**
     * Flips the HUD only when no screen is open or a pause screen without its
     * menu is showing.
     */
    private static void toggleHideGui(Minecraft mc) {
        boolean gameplay = mc.screen == null
                || (mc.screen instanceof PauseScreen ps && !ps.showsPauseMenu());
        if (!gameplay) return;
        mc.options.hideGui = !mc.options.hideGui;
    }
}
