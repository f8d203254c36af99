package ralraren.experience.render;

import ralraren.experience.controller.TileGrid;
import ralraren.mcss3.anim.FrameClock;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Hover popup with scale-in animation for grid/tile layouts.
 *
 * <h3>Features</h3>
 * <ul>
 *   <li>Tracks which tile is hovered in a grid</li>
 *   <li>Maintains animation state (150ms scale curve)</li>
 *   <li>Returns the hovered index and animation progress for popup rendering</li>
 *   <li>{@link #sideSnapPosition(int,int,int,int,int,int,int,int)} for 口-shaped side snap</li>
 *   <li>{@link #drawWithScaleIn(GuiGraphics,int,int,Runnable)} with center-origin transform</li>
 * </ul>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * HoverTilePreview preview = new HoverTilePreview();
 *
 * // In render loop:
 * int idx = preview.update(mouseX, mouseY, gridStartX, gridStartY, cellSize, gap, cols, scrollY);
 * if (preview.shouldDraw()) {
 *     // Render popup with animProgress()
 * }
 * }</pre>
 */
public final class HoverTilePreview {

    /** Scale-in animation duration (ns). */
    public static final long ANIM_NS = 150_000_000L; // 150ms

    /**
     * -1 means no tile is hovered. shouldDraw and animProgress both depend on this.
     */
    private int hoveredIndex = -1;
    private int lastHoveredIndex = -1;
    private long hoverStartNano = 0L;

    /** Update hover state from mouse position over a grid of square cells separated by {@code gap}. */
    public int update(int mouseX, int mouseY, int gridStartX, int gridStartY,
                       int cellSize, int gap, int cols, int scrollY) {
        // Cells are square, so the same stride is used for columns and rows.
        int stride = cellSize + gap;
        int hovered = new TileGrid(gridStartX, gridStartY, cols, stride, stride, cellSize, cellSize)
                .hitTest(mouseX, mouseY, scrollY, Integer.MAX_VALUE);
        // The timer restarts only when the index changes, so resting on one tile lets progress
        // climb to 1. Leaving and returning to the same tile replays the animation.
        if (hovered != lastHoveredIndex) {
            lastHoveredIndex = hovered;
            hoverStartNano = FrameClock.nanos();
        }
        this.hoveredIndex = hovered;
        return hovered;
    }

    /** Currently hovered index (-1 if none). */
    public int hoveredIndex() { return hoveredIndex; }

    /** Whether the popup should be drawn (auto checks hovering). */
    public boolean shouldDraw() { return hoveredIndex >= 0; }

    /** 0..1 animation progress (150ms scale-in). */
    public float animProgress() {
        if (hoveredIndex < 0) return 0f;
        long elapsed = FrameClock.nanos() - hoverStartNano;
        // Example: 75ms elapsed gives 0.5. From 150ms on, progress stays at 1.
        return Math.min(1f, elapsed / (float) ANIM_NS);
    }

    /** Reset hover state. */
    public void reset() {
        hoveredIndex = -1;
        // Clearing this too means the next update onto any tile restarts the timer.
        lastHoveredIndex = -1;
        hoverStartNano = 0L;
    }

    // ── Side snap ────────────────────────────────────────────────────────────

    /**
     * Calculate side-snap popup position (口-shaped snap).
     * Tries right side first, falls back to left side.
     *
     * @return {@code [popupX, popupY]}
     */
    public static int[] sideSnapPosition(int buttonX, int buttonY, int buttonW, int buttonH,
                                          int popupW, int popupH,
                                          int screenW, int screenH) {
        // Starts 6px right of the button and 4px below its top.
        int px = buttonX + buttonW + 6;
        int py = buttonY + 4;
        // Keeps a 4px margin from the right edge. The fallback puts the popup 6px left of the
        // button, then clamps it to x 4, where it may overlap the button.
        if (px + popupW + 4 > screenW) {
            px = buttonX - popupW - 6;
            if (px < 4) px = 4;
        }
        // The top clamp runs last, so a popup taller than the screen is pinned at y 4 and runs
        // past the bottom.
        if (py + popupH + 4 > screenH) py = screenH - popupH - 4;
        if (py < 4) py = 4;
        return new int[]{ px, py };
    }

    // ── Draw with scale-in ───────────────────────────────────────────────────

    /**
     * Draw a callback with a scale-in animation.
     * The scale transform wraps around a pivot point (typically the popup center).
     *
     * @param g         GuiGraphics
     * @param centerX   popup center X (transform origin)
     * @param centerY   popup center Y
     * @param renderer  callback to draw the popup (scale transform already applied)
     */
    public void drawWithScaleIn(GuiGraphics g, int centerX, int centerY,
                                 Runnable renderer) {
        float t = animProgress();
        // Cubic ease-out. For example, t 0.5 gives eased 0.875 and scale 0.9375.
        float eased = 1f - (1f - t) * (1f - t) * (1f - t);
        float scale = 0.5f + 0.5f * eased; // 0.5 → 1.0

        // Push and pop keep the scale from reaching anything drawn after the callback.
        g.pose().pushPose();
        // Translate, scale, translate back keeps the center fixed, so the popup grows from its
        // middle.
        g.pose().translate(centerX, centerY, 0);
        g.pose().scale(scale, scale, 1f);
        g.pose().translate(-centerX, -centerY, 0);
        renderer.run();
        g.pose().popPose();
    }
}
