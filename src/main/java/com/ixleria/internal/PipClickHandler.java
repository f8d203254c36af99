package com.ixleria.internal;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Click-forwarding handler for the PiP / inline video node.
 *
 * <p>Callers feed every mouse click on the node through
 * {@link #handleClick(int, int, int, int, int)}. The handler resolves the click against the
 * regions computed by {@link VideoLayout} and dispatches to one of:</p>
 *
 * <ul>
 *   <li>the right half of the action bar → {@link VideoSession#stopPlaying()}, then the
 *       consumer-supplied {@link Runnable} (open panel)</li>
 *   <li>the content area → forwarded into the session's surface when it is a
 *       {@link ChromeBrowserSurface}; ignored otherwise</li>
 * </ul>
 */
public final class PipClickHandler {
    private static final Logger LOG = LoggerFactory.getLogger("Manta-Video");

    private final VideoSession session;
    /** Optional callback fired after the action button is clicked. Usually opens the panel. */
    private final Runnable onOpenPanel;

    public PipClickHandler(VideoSession session, Runnable onOpenPanel) {
        this.session = Objects.requireNonNull(session, "session");
        this.onOpenPanel = onOpenPanel;
    }

    /**
     * Dispatches a click at {@code (x, y)} (node-local pixel coords) to the appropriate action.
     *
     * @param x        click X (top-left = 0,0)
     * @param y        click Y (top-left = 0,0)
     * @param width    rendered node width
     * @param height   rendered node height
     * @param button   raw mouse button index
     * @return {@code true} if the click landed in the action button or the content area;
     *         {@code false} (no side effects) otherwise
     */
    public boolean handleClick(int x, int y, int width, int height, int button) {
        // The layout is computed at origin 0,0, so x and y must already be node-local. The action
        // area is tested before the content area, so any overlap resolves to stop-and-open.
        VideoLayout.Rect actions = VideoLayout.rightActionsArea(0, 0, width, height);
        if (actions.contains(x, y)) {
            // Right half of the action bar: stop playback and open the panel.
            session.stopPlaying();
            openPanel();
            return true;
        }

        VideoLayout.Rect content = VideoLayout.contentArea(0, 0, width, height);
        if (content.contains(x, y)) {
            // Any other surface falls through and still returns true, so the click is consumed.
            if (session.getSurface() instanceof ChromeBrowserSurface chrome) {
                try {
                    // Coordinates are re-based to the content area's top-left before forwarding. A
                    // throwing surface is only logged, and the click still counts as handled.
                    chrome.sendMouseClick(x - content.getX(), y - content.getY(), button);
                } catch (RuntimeException ex) {
                    LOG.warn("chrome click forward threw {}: {}", ex.getClass().getSimpleName(), ex.getMessage());
                }
            }
            // Any other surface: the click is consumed without forwarding.
            return true;
        }
        return false;
    }

    private void openPanel() {
        // A null callback is allowed. The click was already consumed and playback already stopped.
        if (onOpenPanel == null) {
            LOG.info("PiP open requested but no callback wired");
            return;
        }
        try {
            onOpenPanel.run();
        } catch (RuntimeException ex) {
            LOG.warn("onOpenPanel callback threw {}: {}", ex.getClass().getSimpleName(), ex.getMessage());
        }
    }
}
