package com.ixleria.internal;

/**
 * Pure-math helper that computes panel sub-regions in GUI-scaled pixels.
 *
 * <p>No Minecraft classes are imported — everything works in plain {@code int} coordinates derived
 * from the panel's {@link PipPanel#getX()}, {@link PipPanel#getY()}, {@link PipPanel#getWidth()},
 * and {@link PipPanel#getHeight()}.</p>
 */
public final class PanelLayout {

    // ── Visual constants ─────────────────────────────────────────────────────
    /** Horizontal/vertical inset between the panel border and the video/header. */
    public static final int CHROME_INSET = 2;

    /** Width and height of the two header buttons (close, minimize). */
    private static final int HEADER_BTN_SIZE = 14;

    /**
     * Side length of the square resize grip in the bottom-right corner.
     */
    private static final int RESIZE_HANDLE_SIZE = 10;

    /** Inset of the title content area inside the title bar. */
    private static final int TITLE_INSET = 4;

    // ── Regions ──────────────────────────────────────────────────────────────

    /**
     * Returns the header title-bar rectangle.
     *
     * <p>Spans the header to the left of the two header buttons, inset by {@link #CHROME_INSET}
     * from the panel's top-left corner.</p>
     *
     * @param panel the panel to measure
     * @return header rectangle in GUI-scaled pixels
     */
    public static Rect titleBarRect(final PipPanel panel) {
        final int bx = panel.getX() + CHROME_INSET;
        final int by = panel.getY() + CHROME_INSET;
        // Width is w - 34, so the bar ends exactly at the minimize button's left edge (x + w -
        // 32). For a 320-wide panel that is 286. The clamp only matters for panels narrower than
        // 34.
        final int bw = Math.max(0, panel.getWidth() - HEADER_BTN_SIZE * 2 - 4 - CHROME_INSET);
        // 18 - 4 = 14, the same height as the header buttons.
        final int bh = PipPanel.HEADER_HEIGHT - CHROME_INSET * 2;
        return new Rect(bx, by, bw, bh);
    }

    /**
     * Returns the title content rectangle — the title bar inset by {@link #TITLE_INSET} on every
     * side.
     *
     * @param panel the panel to measure
     * @return content rectangle in GUI-scaled pixels
     */
    public static Rect contentRect(final PipPanel panel) {
        final Rect bar = titleBarRect(panel);
        final int availW = Math.max(0, bar.w() - TITLE_INSET * 2);
        // A 14-high title bar leaves 14 - 8 = 6 pixels of content height.
        final int availH = Math.max(0, bar.h() - TITLE_INSET * 2);
        return new Rect(bar.x() + TITLE_INSET, bar.y() + TITLE_INSET, availW, availH);
    }

    /**
     * Returns the close-button rectangle in the top-right corner.
     *
     * @param panel the panel to measure
     * @return close-button rectangle in GUI-scaled pixels
     */
    public static Rect closeButtonRect(final PipPanel panel) {
        // For a panel at x = 0 with width 320, the close button spans 304 to 317, leaving the
        // 2-pixel inset on the right.
        final int bx = panel.getX() + panel.getWidth() - HEADER_BTN_SIZE - CHROME_INSET;
        final int by = panel.getY() + CHROME_INSET;
        return new Rect(bx, by, HEADER_BTN_SIZE, HEADER_BTN_SIZE);
    }

    /**
     * Returns the minimize / restore button rectangle (left of close button).
     *
     * @param panel the panel to measure
     * @return minimize-button rectangle in GUI-scaled pixels
     */
    public static Rect minimizeButtonRect(final PipPanel panel) {
        // The offset of 4 is a 2-pixel gap plus the chrome inset. At x = 0 with width 320, the
        // button spans 288 to 301, and the close button starts at 304.
        final int mx = panel.getX() + panel.getWidth() - HEADER_BTN_SIZE * 2 - 4;
        final int my = panel.getY() + CHROME_INSET;
        return new Rect(mx, my, HEADER_BTN_SIZE, HEADER_BTN_SIZE);
    }

    /**
     * Returns the video (webview) display rectangle for mouse-hit-testing and rendering.
     *
     * <p>Covers the full content width below the header, subtracting the bottom edge inset.
     * Returns a zero-height rect when the panel is collapsed.</p>
     *
     * @param panel the panel to measure
     * @return video rectangle in GUI-scaled pixels (zero-height when collapsed)
     */
    public static Rect videoRect(final PipPanel panel) {
        // A zero height makes contains() false for every point, so a collapsed panel never
        // hit-tests as video.
        if (panel.isCollapsed()) {
            return new Rect(panel.getX(),
                    panel.getY() + PipPanel.HEADER_HEIGHT,
                    panel.getWidth(),
                    0);
        }
        final int vx = panel.getX() + CHROME_INSET;
        // The video starts directly under the header with no top inset. A 320x200 panel gets a
        // 316x180 video at (x + 2, y + 18).
        final int vy = panel.getY() + PipPanel.HEADER_HEIGHT;
        final int vw = Math.max(0, panel.getWidth() - CHROME_INSET * 2);
        final int vh = Math.max(0, panel.getHeight() - PipPanel.HEADER_HEIGHT - CHROME_INSET);
        return new Rect(vx, vy, vw, vh);
    }

    /**
     * Returns the resize-handle rectangle in the bottom-right corner.
     *
     * @param panel the panel to measure
     * @return resize-handle rectangle in GUI-scaled pixels
     */
    public static Rect resizeHandleRect(final PipPanel panel) {
        final int rx = panel.getX() + panel.getWidth() - RESIZE_HANDLE_SIZE - CHROME_INSET;
        // For a 320x200 panel the handle sits at (x + 308, y + 188).
        final int ry = panel.getY() + panel.getHeight() - RESIZE_HANDLE_SIZE - CHROME_INSET;
        return new Rect(rx, ry, RESIZE_HANDLE_SIZE, RESIZE_HANDLE_SIZE);
    }

    // ── Rect ─────────────────────────────────────────────────────────────────

    /**
     * An immutable integer rectangle in GUI-scaled pixels.
     *
     * @param x left edge (inclusive)
     * @param y top edge (inclusive)
     * @param w width
     * @param h height
     */
    public record Rect(int x, int y, int w, int h) {

        /**
         * Returns {@code true} if the point {@code (px, py)} lies within this rectangle
         * (left/top edges inclusive, right/bottom edges exclusive).
         */
        public boolean contains(final int px, final int py) {
            // Any rectangle with zero or negative width or height contains no points.
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        public int left() {
            return x;
        }

        public int top() {
            return y;
        }

        public int width() {
            return w;
        }

        public int height() {
            return h;
        }
    }
}
