package com.ixleria.internal;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Client-side input dispatcher for PiP panels.
 *
 * <p>Called from {@link InputEventHandler} on mouse/keyboard events. Routes events to the
 * appropriate panel action based on the click position and current drag state.</p>
 */
public final class PanelInputController {

    private static final int LEFT_BUTTON = 0;
    private static final int MIDDLE_BUTTON = 2;

    /**
     * Deadline (monotonic nanos) until which {@link #enforceMouseGrab()} keeps the cursor captured
     * after a Shift + middle-click stop; {@code 0} when inactive.
     */
    private static volatile long s_reassertUntilNanos = 0L;

    // ── Drag state ───────────────────────────────────────────────────────────
    private static String dragPanelId = null;
    /**
     * Mouse offset from the panel origin at press, so the panel does not jump under the cursor
     * while dragging.
     */
    private static double dragOffsetX = 0;
    private static double dragOffsetY = 0;

    /**
     * At most one of dragPanelId and resizePanelId is set; starting one clears the other.
     */
    private static String resizePanelId = null;
    private static double resizeStartMouseX = 0;
    private static double resizeStartMouseY = 0;
    private static int resizeStartWidth = 0;
    private static int resizeStartHeight = 0;

    // ── Press ────────────────────────────────────────────────────────────────

    /**
     * Handle a mouse-button-pressed event.
     *
     * @param mx     mouse x in screen coordinates
     * @param my     mouse y in screen coordinates
     * @param button GLFW mouse button code (0 = left)
     * @return {@code true} if the event was consumed (should be cancelled)
     */
    public static boolean onPress(final double mx, final double my, final int button) {
        // Middle-click acts on the active panel wherever the cursor is; no hit test is done.
        if (button == MIDDLE_BUTTON) {
            // Middle-click toggles pause/resume; with Shift held it stops the panel instead.
            final boolean stop = GLFW.glfwGetKey(Minecraft.getInstance().getWindow().getWindow(),
                    GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS
                    || GLFW.glfwGetKey(Minecraft.getInstance().getWindow().getWindow(),
                    GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;
            return togglePlayback(stop);
        }
        // Other buttons are left for the game.
        if (button != LEFT_BUTTON) return false;

        final int mxi = (int) mx;
        final int myi = (int) my;
        final PipPanelManager manager = PipPanelManager.getInstance();

        // Walk panels in reverse order (topmost panel = last in list = rendered last)
        final List<PipPanel> panels = manager.getPanels();
        // Walks from last to first so the topmost panel wins where panels overlap. The first hit
        // returns.
        for (int i = panels.size() - 1; i >= 0; i--) {
            final PipPanel panel = panels.get(i);

            // Close button first (highest z within header)
            if (PanelLayout.closeButtonRect(panel).contains(mxi, myi)) {
                panel.beginClose();
                return true;
            }
            // Minimize / Restore
            if (PanelLayout.minimizeButtonRect(panel).contains(mxi, myi)) {
                panel.setCollapsed(!panel.isCollapsed());
                return true;
            }
            // Resize handle (bottom-right).
            if (!panel.isCollapsed() && PanelLayout.resizeHandleRect(panel).contains(mxi, myi)) {
                resizePanelId = panel.getPanelId();
                resizeStartMouseX = mx;
                resizeStartMouseY = my;
                // The start size is kept so resizing uses the total mouse delta and never
                // accumulates per-event rounding.
                resizeStartWidth = panel.getWidth();
                resizeStartHeight = panel.getHeight();
                dragPanelId = null;
                return true;
            }
            // Title bar → start drag
            if (PanelLayout.titleBarRect(panel).contains(mxi, myi)) {
                dragPanelId = panel.getPanelId();
                dragOffsetX = mx - panel.getX();
                dragOffsetY = my - panel.getY();
                resizePanelId = null;
                return true;
            }
            // Video area — forward the click to the webview and consume it.
            if (!panel.isCollapsed() && PanelLayout.videoRect(panel).contains(mxi, myi)) {
                forwardMouse(panel, mxi, myi, button);
                return true;
            }
        }
        // Not over any panel region: the click reaches the game.
        return false;
    }

    // ── Release ──────────────────────────────────────────────────────────────

    /**
     * Handle a mouse-button-released event. Clears any active drag or resize state.
     */
    public static void onRelease(final double mx, final double my, final int button) {
        // Always reset on any release so a missed release event can't leave a drag active.
        reset();
    }

    // ── Keyboard ─────────────────────────────────────────────────────────────

    /**
     * Handle a key-pressed event for the currently focused panel.
     *
     * @param keyCode GLFW key code
     * @return {@code true} if the event was consumed
     */
    public static boolean handleKey(final int keyCode) {
        // Keys go to the topmost expanded panel, not the one under the cursor.
        final PipPanel panel = findActivePanel();
        if (panel == null) return false;

        if (keyCode == GLFW.GLFW_KEY_RIGHT) {
            sendProperty(panel, "seekForward", 10);
            pointerToCenter(panel);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) {
            sendProperty(panel, "seekBack", 10);
            pointerToCenter(panel);
            return true;
        }
        return false;
    }

    /**
     * Middle-click on a running panel toggles pause/resume; with Shift held it stops (closes) the
     * panel instead.
     *
     * @return {@code true} if the click was consumed
     */
    public static boolean togglePlayback(final boolean stop) {
        final PipPanel panel = findActivePanel();
        if (panel == null) return false;
        if (stop) {
            // Shift+Middle: close the panel and, when in-game with no screen open, capture the
            // cursor again and keep re-asserting the capture for 3 s.
            panel.beginClose();
            // A Throwable from the regrab is swallowed; the panel is still closing and the click
            // is still consumed.
            try {
                final Minecraft mc = Minecraft.getInstance();
                if (mc.screen == null && mc.player != null) {
                    InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(),
                            GLFW.GLFW_CURSOR_DISABLED, mc.mouseHandler.xpos(), mc.mouseHandler.ypos());
                    // Deadline on the monotonic clock, 3000 ms from now.
                    s_reassertUntilNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(3000);
                }
            } catch (final Throwable ignored) {
            }
        } else {
            sendProperty(panel, "togglePlay", null);
            pointerToCenter(panel);
        }
        return true;
    }

    /** The focused/active panel — the topmost non-collapsed one, or null if none. */
    private static PipPanel findActivePanel() {
        final List<PipPanel> panels = PipPanelManager.getInstance().getPanels();
        for (int i = panels.size() - 1; i >= 0; i--) {
            final PipPanel panel = panels.get(i);
            // Collapsed panels are skipped; the last expanded panel in the list is the topmost.
            if (!panel.isCollapsed()) return panel;
        }
        return null;
    }

    /**
     * Keeps the cursor captured until the deadline set by {@link #togglePlayback(boolean)}.
     * Gives up as soon as a screen is open or there is no player; self-expires.
     */
    public static void enforceMouseGrab() {
        // Read once so the checks below all see the same deadline.
        final long until = s_reassertUntilNanos;
        if (until == 0) return;
        final Minecraft mc = Minecraft.getInstance();
        // If a screen opened or the world closed, give up.
        if (mc.screen != null || mc.player == null) {
            s_reassertUntilNanos = 0;
            return;
        }
        final long window = mc.getWindow().getWindow();
        // Regrabs only when the cursor was released, not on every tick.
        if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) != GLFW.GLFW_CURSOR_DISABLED) {
            InputConstants.grabOrReleaseMouse(window, GLFW.GLFW_CURSOR_DISABLED,
                    mc.mouseHandler.xpos(), mc.mouseHandler.ypos());
        }
        // Expiry is checked after enforcing, so the final call still regrabs.
        if (System.nanoTime() > until) {
            s_reassertUntilNanos = 0;
        }
    }

    /** Sends a single-argument web property to the panel's surface if it is a Chrome-backed surface. */
    private static void sendProperty(final PipPanel panel, final String name, final Number arg) {
        // Surfaces that are not ChromeBrowserSurface ignore the command.
        if (panel.getSurface() instanceof ChromeBrowserSurface chrome) {
            chrome.sendCommand(name, arg);
        }
    }

    /**
     * Sends a hover event at the center of the panel's video area (webview-relative coordinates).
     */
    private static void pointerToCenter(final PipPanel panel) {
        if (panel.getSurface() instanceof ChromeBrowserSurface chrome) {
            final PanelLayout.Rect vr = PanelLayout.videoRect(panel);
            chrome.sendMouseJitter(vr.w() / 2, vr.h() / 2);
        }
    }

    // ── Drag / Resize ────────────────────────────────────────────────────────

    /**
     * Called on every mouse-dragged event while a drag or resize is active.
     */
    public static void dragOrResize(final double mx, final double my) {
        // A drag takes precedence over a resize. If the panel is gone, the state is dropped.
        if (dragPanelId != null) {
            final PipPanel panel = findPanelById(dragPanelId);
            if (panel != null) {
                panel.moveTo((int) (mx - dragOffsetX), (int) (my - dragOffsetY));
            } else {
                dragPanelId = null;
            }
            return;
        }
        if (resizePanelId != null) {
            final PipPanel panel = findPanelById(resizePanelId);
            if (panel != null) {
                panel.resize(
                        (int) (resizeStartWidth + (mx - resizeStartMouseX)),
                        (int) (resizeStartHeight + (my - resizeStartMouseY))
                );
            } else {
                resizePanelId = null;
            }
        }
    }

    /** Returns {@code true} if a panel drag is in progress. */
    public static boolean isDragging() {
        return dragPanelId != null;
    }

    /** Returns {@code true} if a panel resize is in progress. */
    public static boolean isResizing() {
        return resizePanelId != null;
    }

    /** Clears all drag/resize state. */
    public static void reset() {
        dragPanelId = null;
        resizePanelId = null;
        dragOffsetX = 0;
        dragOffsetY = 0;
        resizeStartMouseX = 0;
        resizeStartMouseY = 0;
        resizeStartWidth = 0;
        resizeStartHeight = 0;
    }

    // ── Private helpers ──────────────────────────────────────────────────────

    /**
     * Translates the Minecraft screen coordinate to webview-relative coords and forwards the click
     * to the Chrome surface via {@link ChromeBrowserSurface#sendMouseClick}.
     */
    private static void forwardMouse(
            final PipPanel panel,
            final int mouseX,
            final int mouseY,
            final int button) {

        if (!(panel.getSurface() instanceof ChromeBrowserSurface chrome)) return;

        final PanelLayout.Rect vr = PanelLayout.videoRect(panel);
        // Converts to webview-relative coordinates. For example, screen x 150 with the video rect
        // at x 100 gives 50.
        final int webX = mouseX - vr.x();
        final int webY = mouseY - vr.y();

        try {
            chrome.sendMouseClick(webX, webY, button);
        } catch (final RuntimeException ex) {
            // Surface may be disposed concurrently — safe to ignore.
        }
    }

    private static PipPanel findPanelById(final String panelId) {
        for (final PipPanel p : PipPanelManager.getInstance().getPanels()) {
            if (p.getPanelId().equals(panelId)) return p;
        }
        return null;
    }
}
