/*
 * Before each test, a panel is opened through PipPanelManager with a fake runtime reporting
 * AVAILABLE, sized 200 by 120 and moved to (40, 30). Afterwards the controller, every panel and
 * the runtime are cleared. The tests feed PanelInputController screen points taken from
 * PanelLayout's rectangles. They check the panel's position, size, collapsed and closing state,
 * and which presses and keys the controller reports as handled.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Mouse and keys on an open PiP panel: drag by the title bar, resize by the grip, minimise, close. */
class PanelInputControllerTest {
    static {
        // The dev runtime: the panel manager's licence check is skipped.
        FMLEnvironment.production = false;
    }

    private PipPanel panel;

    @BeforeEach
    void openPanel() {
        // The runtime is installed before the open call; orElseThrow fails the setup if no panel
        // comes back.
        VideoSession.setChromeRuntime(new VideoSessionTest.FakeRuntime(RuntimeStatus.AVAILABLE));
        panel = PipPanelManager.getInstance()
                .openPanel(ManifestFactory.create("dQw4w9WgXcQ", "Clip", null), "en_us", 0L)
                .orElseThrow();
        // A fixed size and position make the offsets below predictable.
        panel.resize(200, 120);
        panel.moveTo(40, 30);
    }

    @AfterEach
    void closePanels() {
        // The controller is used through static methods, so resetting it drops any drag or resize
        // a test left open.
        PanelInputController.reset();
        PipPanelManager.getInstance().closeAll();
        // Null removes the fake runtime again.
        VideoSession.setChromeRuntime(null);
    }

    @Test
    void theTitleBarDragsAndTheGripResizes() {
        PanelLayout.Rect title = PanelLayout.titleBarRect(panel);
        // A press inside the title bar starts a drag, and the press is reported as handled.
        assertTrue(PanelInputController.onPress(title.x() + 5, title.y() + 5, 0));
        assertTrue(PanelInputController.isDragging());
        // Moving the pointer by (+30, +20) moves the panel from (40, 30) to (70, 50), so the grab
        // offset is kept.
        PanelInputController.dragOrResize(title.x() + 35, title.y() + 25);
        assertEquals(70, panel.getX());
        assertEquals(50, panel.getY());
        PanelInputController.onRelease(0, 0, 0);
        assertFalse(PanelInputController.isDragging());

        PanelLayout.Rect grip = PanelLayout.resizeHandleRect(panel);
        // A press on the grip's corner point starts a resize instead of a drag.
        assertTrue(PanelInputController.onPress(grip.x(), grip.y(), 0));
        assertTrue(PanelInputController.isResizing());
        // Moving by (+40, +25) from the grip grows the 200 by 120 panel to 240 by 145.
        PanelInputController.dragOrResize(grip.x() + 40, grip.y() + 25);
        assertEquals(240, panel.getWidth());
        assertEquals(145, panel.getHeight());
        // Dragging far past the top-left clamps the size to the minimum rather than shrinking
        // further.
        PanelInputController.dragOrResize(grip.x() - 500, grip.y() - 500);
        assertEquals(PipPanel.MIN_WIDTH, panel.getWidth());
        assertEquals(PipPanel.MIN_HEIGHT, panel.getHeight());
    }

    @Test
    void headerButtonsMinimiseAndCloseAndOtherClicksPassThrough() {
        PanelLayout.Rect minimize = PanelLayout.minimizeButtonRect(panel);
        // The minimise button collapses the panel, and the same press later restores it.
        assertTrue(PanelInputController.onPress(minimize.x() + 1, minimize.y() + 1, 0));
        assertTrue(panel.isCollapsed());
        PanelLayout.Rect grip = PanelLayout.resizeHandleRect(panel);
        assertFalse(PanelInputController.onPress(grip.x(), grip.y(), 0), "a collapsed panel has no grip");
        assertTrue(PanelInputController.onPress(minimize.x() + 1, minimize.y() + 1, 0));
        assertFalse(panel.isCollapsed());

        PanelLayout.Rect video = PanelLayout.videoRect(panel);
        assertTrue(PanelInputController.onPress(video.x() + 10, video.y() + 10, 0), "the video area takes clicks");
        assertFalse(PanelInputController.onPress(1, 1, 0), "outside every panel");
        assertFalse(PanelInputController.onPress(video.x() + 10, video.y() + 10, 1), "right button");

        assertTrue(PanelInputController.handleKey(GLFW.GLFW_KEY_RIGHT));
        assertFalse(PanelInputController.handleKey(GLFW.GLFW_KEY_UP));

        PanelLayout.Rect close = PanelLayout.closeButtonRect(panel);
        assertTrue(PanelInputController.onPress(close.x() + 1, close.y() + 1, 0));
        // The close button marks the panel as closing.
        assertTrue(panel.isClosing());
    }

    @Test
    void shiftMiddleClickClosesTheTopmostOpenPanel() {
        panel.setCollapsed(true);
        // With its only panel collapsed, no panel is active, so the call reports false.
        assertFalse(PanelInputController.togglePlayback(true), "collapsed panels are not active");
        panel.setCollapsed(false);
        // Without Shift the call is handled and the panel stays open.
        assertTrue(PanelInputController.togglePlayback(false));
        assertFalse(panel.isClosing());
        // With true, the Shift case named by the test, the same call closes the topmost open
        // panel.
        assertTrue(PanelInputController.togglePlayback(true));
        assertTrue(panel.isClosing());
    }
}
