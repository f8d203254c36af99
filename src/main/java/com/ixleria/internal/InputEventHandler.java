package com.ixleria.internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Bridges NeoForge input events to {@link PanelInputController}.
 */
public final class InputEventHandler {

    private InputEventHandler() {}

    // ── Mouse ────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onMouseButtonPressed(final ScreenEvent.MouseButtonPressed.Pre event) {
        final double mx = event.getMouseX();
        final double my = event.getMouseY();
        final int button = event.getButton();

        // onPress returning true means a panel took the press; cancelling keeps the screen
        // underneath from acting on the same click.
        if (PanelInputController.onPress(mx, my, button)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseButtonReleased(final ScreenEvent.MouseButtonReleased.Pre event) {
        // Swallow the release that ends a panel drag or resize, so the screen never sees a
        // release for a press it did not receive.
        final boolean consumed = PanelInputController.isDragging() || PanelInputController.isResizing();
        // The flags are read before onRelease so that the release which ends the drag or resize is
        // still seen as belonging to the panel.
        PanelInputController.onRelease(event.getMouseX(), event.getMouseY(), event.getButton());
        if (consumed) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onMouseDragged(final ScreenEvent.MouseDragged.Pre event) {
        // Only interfere if we're actively dragging or resizing a panel.
        if (event.getMouseButton() != 0) return;
        // Only left-button drags (button 0) reach here, and only while a panel gesture is active;
        // all other drags pass through to the screen.
        if (!PanelInputController.isDragging() && !PanelInputController.isResizing()) return;

        PanelInputController.dragOrResize(event.getMouseX(), event.getMouseY());
        // Cancel so the screen doesn't also receive the drag event.
        event.setCanceled(true);
    }

    // ── Keyboard ─────────────────────────────────────────────────────────────

    /**
     * Handles raw key presses and repeats via {@link InputEvent.Key} and forwards them to the
     * active panel.
     */
    @SubscribeEvent
    public static void onRawKey(final InputEvent.Key event) {
        // GLFW_RELEASE is ignored. Repeats are forwarded so that holding a key keeps acting on the
        // panel.
        if (event.getAction() != GLFW.GLFW_PRESS && event.getAction() != GLFW.GLFW_REPEAT) return;
        // Don't intercept while the chat box is open — the user may be typing arrow-key text
        if (Minecraft.getInstance().screen instanceof ChatScreen) return;
        PanelInputController.handleKey(event.getKey());
    }

    /**
     * Middle-click toggles pause/resume of the active panel; Shift + middle-click stops it.
     * Uses the raw {@link InputEvent.MouseButton} event, which also fires while the cursor is
     * captured.
     */
    @SubscribeEvent
    public static void onRawMouseButton(final InputEvent.MouseButton.Pre event) {
        // Only the press counts. The matching release is left alone and reaches the game normally.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_MIDDLE) return;
        // The event is cancelled only when togglePlayback reports it acted. Otherwise the middle
        // click reaches the game as usual.
        if (PanelInputController.togglePlayback((event.getModifiers() & GLFW.GLFW_MOD_SHIFT) != 0)) {
            event.setCanceled(true);
        }
    }
}
