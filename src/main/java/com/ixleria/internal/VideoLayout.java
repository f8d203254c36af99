package com.ixleria.internal;

/**
 * Pixel-coordinate layout for the inline / PiP video card, used for click hit-testing in
 * {@link PipClickHandler}.
 *
 * <p>All rectangles are relative to the given card offset and size.</p>
 */
public final class VideoLayout {
    /** Padding from the node bounds to the inner card area. */
    public static final int CARD_PADDING = 4;
    /** Height reserved for the action bar at the bottom. */
    public static final int ACTIONS_HEIGHT = 18;
    /** Size of the close button. */
    public static final int CLOSE_BUTTON_SIZE = 14;

    /**
     * Simple immutable rectangle (top-left origin).
     *
     * @param x rectangle X offset
     * @param y rectangle Y offset
     * @param w rectangle width
     * @param h rectangle height
     */
    public record Rect(int x, int y, int w, int h) {
        /** @return X offset */
        public int getX() {
            return this.x;
        }

        /** @return Y offset */
        public int getY() {
            return this.y;
        }

        /** @return rectangle width */
        public int getWidth() {
            return this.w;
        }

        /** @return rectangle height */
        public int getHeight() {
            return this.h;
        }

        /**
         * Tests whether (px, py) falls inside this rectangle. The check is half-open —
         * the right/bottom edges are exclusive.
         *
         * @param px query X
         * @param py query Y
         * @return {@code true} when the point is inside
         */
        public boolean contains(int px, int py) {
            // For example, Rect(10, 20, 30, 18) contains x 10..39 and y 20..37. Rects that share
            // an edge never both claim a point.
            return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
        }
    }

    /**
     * Returns the content rect above the action bar, spanning the full card width.
     *
     * @param radX card X offset
     * @param radY card Y offset
     * @param width card width
     * @param height card height
     * @return rect representing the content area
     */
    public static Rect contentArea(int radX, int radY, int width, int height) {
        // Clamped at 0. A card 50 high gives content 32, and a card 12 high gives 0.
        int contentH = Math.max(0, height - ACTIONS_HEIGHT);
        return new Rect(radX, radY, width, contentH);
    }

    /**
     * Returns the left half of the action bar located in the bottom strip of the card.
     *
     * @param radX card X offset
     * @param radY card Y offset
     * @param width card width
     * @param height card height
     * @return left action-bar half rect
     */
    public static Rect leftActionsArea(int radX, int radY, int width, int height) {
        // The bar starts where the content ends. On a card shorter than ACTIONS_HEIGHT it starts
        // at radY and reaches below the card.
        int barY = radY + Math.max(0, height - ACTIONS_HEIGHT);
        int halfW = width / 2;
        return new Rect(radX, barY, halfW, ACTIONS_HEIGHT);
    }

    /** Returns the right half of the action bar; see {@link #leftActionsArea}. */
    public static Rect rightActionsArea(int radX, int radY, int width, int height) {
        int barY = radY + Math.max(0, height - ACTIONS_HEIGHT);
        int halfW = width / 2;
        // The right half takes width - halfW, so an odd pixel goes right. With width 101 the left
        // half is 50 wide and the right half is 51 wide, starting at radX + 50.
        return new Rect(radX + halfW, barY, width - halfW, ACTIONS_HEIGHT);
    }
}
