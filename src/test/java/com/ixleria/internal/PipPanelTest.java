/*
 * Checks PiP panel geometry: size is held between the panel minimum and the GUI-scaled window,
 * position keeps the panel inside the window, and PanelLayout places the header controls, video
 * area and resize grip. Collapsing shrinks the panel to its header, which changes both the clamp
 * on position and the video height. The last test covers closing: the slide direction picked from
 * the panel's position and a surface released once even when close is called twice.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** A PiP panel's geometry: sizes and positions kept inside the window, its header regions, collapse and close. */
class PipPanelTest {
    /**
     * One manifest shared by all panels here; the tests read only geometry and close state, not
     * the video.
     */
    private static final VideoManifest VIDEO = ManifestFactory.create("dQw4w9WgXcQ", "Clip", null);

    /**
     * The window size in GUI-scaled units, the bounds that panel size and position are held
     * within.
     */
    private static int windowW() {
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    private static int windowH() {
        return Minecraft.getInstance().getWindow().getGuiScaledHeight();
    }

    @Test
    void sizeAndPositionStayBetweenTheMinimumAndTheWindow() {
        // A requested 20x20 is below the minimum, so both sides are raised to MIN_WIDTH and
        // MIN_HEIGHT.
        PipPanel panel = new PipPanel(VIDEO, "p", 10, 10, 20, 20);
        assertEquals(PipPanel.MIN_WIDTH, panel.getWidth());
        assertEquals(PipPanel.MIN_HEIGHT, panel.getHeight());

        // A 10_000 square is cut down to the window's width and height.
        panel.resize(10_000, 10_000);
        assertEquals(windowW(), panel.getWidth());
        assertEquals(windowH(), panel.getHeight());

        panel.resize(200, 120);
        // x of -50 becomes 0; y of 10_000 becomes windowH - 120, so the 120-high panel ends at the
        // window's bottom edge.
        panel.moveTo(-50, 10_000);
        assertEquals(0, panel.getX());
        assertEquals(windowH() - 120, panel.getY());

        panel.setCollapsed(true);
        assertEquals(PipPanel.HEADER_HEIGHT, panel.effectiveHeight());
        panel.moveTo(0, 10_000); // a collapsed panel may go lower: only its header shows
        assertEquals(windowH() - PipPanel.HEADER_HEIGHT, panel.getY());
    }

    @Test
    void headerRegionsDoNotOverlapAndTheVideoFillsTheRest() {
        // Built with a position only, so the size comes from the constructor's defaults.
        PipPanel panel = new PipPanel(VIDEO, "p", 40, 30);
        PanelLayout.Rect title = PanelLayout.titleBarRect(panel);
        PanelLayout.Rect minimize = PanelLayout.minimizeButtonRect(panel);
        PanelLayout.Rect close = PanelLayout.closeButtonRect(panel);
        // The regions run left to right as title bar, minimize, close, with no overlap.
        assertTrue(title.x() + title.w() <= minimize.x(), "title bar ends before minimize");
        assertTrue(minimize.x() + minimize.w() <= close.x(), "minimize ends before close");
        // The close button's right edge sits CHROME_INSET inside the panel's right edge.
        assertEquals(panel.getX() + panel.getWidth() - PanelLayout.CHROME_INSET, close.x() + close.w());
        assertTrue(close.contains(close.x(), close.y()));
        // contains is half-open: x + w lies outside the rect.
        assertFalse(close.contains(close.x() + close.w(), close.y()), "right edge is exclusive");

        PanelLayout.Rect video = PanelLayout.videoRect(panel);
        // The video starts right under the header and ends CHROME_INSET above the panel's bottom.
        assertEquals(panel.getY() + PipPanel.HEADER_HEIGHT, video.y());
        assertEquals(panel.getY() + panel.getHeight() - PanelLayout.CHROME_INSET, video.y() + video.h());
        PanelLayout.Rect grip = PanelLayout.resizeHandleRect(panel);
        assertTrue(video.contains(grip.x(), grip.y()), "the grip lies on the video's corner");

        panel.setCollapsed(true);
        // A collapsed panel keeps no room for video, so its height is 0.
        assertEquals(0, PanelLayout.videoRect(panel).h());
    }

    @Test
    void closeSlidesTowardTheNearerSideAndReleasesTheSurfaceOnce() {
        // Counts destroy calls on the stub surface, whose other methods do nothing.
        AtomicInteger destroyed = new AtomicInteger();
        PipPanel left = new PipPanel(VIDEO, "l", 0, 0);
        left.setSurface(new VideoSurface() {
            public void load(String youtubeId, VideoOptions options) {}

            public void setBounds(int x, int y, int width, int height) {}

            public void destroy() {
                destroyed.incrementAndGet();
            }
        });
        left.beginClose();
        assertTrue(left.isClosing());
        assertTrue(left.isClosingToLeft());
        // The second close must not release the surface again, so destroyed stays at 1.
        left.close();
        left.close();
        assertTrue(left.isClosed());
        assertEquals(1, destroyed.get());

        // Flush with the window's right edge, so the nearer side is the right and the slide goes
        // right.
        PipPanel right = new PipPanel(VIDEO, "r", windowW() - PipPanel.MIN_WIDTH, 0, PipPanel.MIN_WIDTH, 100);
        right.beginClose();
        assertFalse(right.isClosingToLeft());
    }
}
