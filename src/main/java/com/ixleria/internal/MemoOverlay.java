/*
 * Shows a MemoScreen on top of the current screen without replacing it. One instance is held in a
 * static field, and screen events are forwarded to it. It is drawn after the host screen at a
 * raised depth. Input reaches it first and is cancelled when it is used, so the host screen does
 * not also react. Any screen closing event drops the instance.
 */
package com.ixleria.internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import org.lwjgl.glfw.GLFW;

public final class MemoOverlay {
    private static MemoScreen instance;

    private MemoOverlay() {}

    public static boolean isOpen() { return instance != null; }

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
        MemoScreen s = new MemoScreen(/*inGameOverlay=*/true);
        // The screen is never passed to setScreen, so it has to be initialised here at the current
        // GUI-scaled size before it can render.
        s.init(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        instance = s;
    }

    public static void close() {
        // Does not clear instance itself; the field stays set until reset() runs or a screen
        // closing event arrives.
        if (instance != null) instance.onClose();
    }

    public static void reset() {
        instance = null;
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
    }

    private static void relayout(Minecraft mc) {
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        // Re-initialises only when the scaled window size has changed, for example after a resize
        // or a GUI scale change.
        if (instance.width != sw || instance.height != sh) {
            instance.init(mc, sw, sh);
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (instance == null) return;
        Minecraft mc = Minecraft.getInstance();
        relayout(mc);
        GuiGraphics g = event.getGuiGraphics();
        g.pose().pushPose();
        // A z offset of 300 draws the overlay above what the host screen has already drawn.
        g.pose().translate(0f, 0f, 300f);
        instance.render(g, event.getMouseX(), event.getMouseY(), event.getPartialTick());
        g.pose().popPose();
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        instance = null;
    }

    @SubscribeEvent
    public static void onMousePress(ScreenEvent.MouseButtonPressed.Pre event) {
        if (instance == null) return;
        // Clicks outside the dialog are passed on to the host screen untouched.
        if (!instance.isPointInDialog(event.getMouseX(), event.getMouseY())) return;
        instance.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton());
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMouseRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (instance == null) return;
        boolean wasDragging = instance.isDragging();
        // Every release is forwarded, but it is cancelled only if the overlay was dragging
        // beforehand, so the host screen still gets releases of its own clicks.
        instance.mouseReleased(event.getMouseX(), event.getMouseY(), event.getButton());
        if (wasDragging) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMouseDrag(ScreenEvent.MouseDragged.Pre event) {
        if (instance == null) return;
        // Drags are taken only while the overlay reports that it is dragging; other drags stay
        // with the host screen.
        if (!instance.isDragging()) return;
        instance.mouseDragged(event.getMouseX(), event.getMouseY(), event.getMouseButton(),
                event.getDragX(), event.getDragY());
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMouseScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (instance == null) return;
        if (!instance.isPointInDialog(event.getMouseX(), event.getMouseY())) return;
        instance.mouseScrolled(event.getMouseX(), event.getMouseY(),
                event.getScrollDeltaX(), event.getScrollDeltaY());
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (instance == null) return;
        // Escape is always taken, so it never reaches the host screen while the overlay is open.
        if (event.getKeyCode() == GLFW.GLFW_KEY_ESCAPE) {
            // Escape always goes to the overlay screen.
            instance.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers());
            event.setCanceled(true);
            return;
        }
        // Other keys go to the overlay only while its text input is focused or one of its own
        // overlays is open; otherwise the host screen handles them.
        if (instance.isTextInputFocused() || instance.isOverlayOpen()) {
            instance.keyPressed(event.getKeyCode(), event.getScanCode(), event.getModifiers());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onCharTyped(ScreenEvent.CharacterTyped.Pre event) {
        if (instance == null) return;
        // Typed characters pass through to the host screen unless the overlay's text input is
        // focused.
        if (!instance.isTextInputFocused()) return;
        instance.charTyped(event.getCodePoint(), event.getModifiers());
        event.setCanceled(true);
    }
}
