package ralraren.experience.render;

import ralraren.mcss3.anim.FrameClock;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Single-line text-caret blink renderer — draws a 1px vertical bar at the
 * end of visible text inside a text field.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * TextCaretRenderer.draw(g, font, text, x, y, w, h, accentColor);
 * }</pre>
 */
public final class TextCaretRenderer {

    /** Caret height in pixels for single-line fields. */
    public static final int CARET_H = 8;
    /** Left inset from field border. */
    private static final int LEFT_PAD = 4;
    /** Right inset from field border. */
    private static final int RIGHT_INSET = 2;

    private TextCaretRenderer() {}

    /** Whether the caret should be visible in the current half-second. */
    public static boolean isVisible() {
        // 500ms on, then 500ms off. Millis 0–499 are visible and 500–999 hidden.
        // MultilineTextEditor uses this too, so all carets blink in step.
        return FrameClock.millis() / 500 % 2 == 0;
    }

    /**
     * Draw the blinking caret at the end of {@code text} inside the
     * rectangle ({@code x},{@code y}) with size ({@code w},{@code h}).
     *
     * @param g          GuiGraphics
     * @param font       font for width measurement
     * @param text       current text value
     * @param x          field left edge
     * @param y          field top edge
     * @param w          field width
     * @param h          field height
     * @param caretColor ARGB colour
     */
    public static void draw(GuiGraphics g, Font font, String text,
                             int x, int y, int w, int h, int caretColor) {
        if (!isVisible()) return;
        // The caret sits after the full text width; null or empty text puts it at the left pad.
        int cx = x + LEFT_PAD + (text != null && !text.isEmpty() ? font.width(text) : 0);
        // Centres the bar vertically but keeps it at least 1px below the top. For example, h = 20
        // gives (20 - 8) / 2 = 6.
        int cy = y + Math.max(1, (h - CARET_H) / 2);
        int maxX = x + w - RIGHT_INSET;
        // Long text would push the caret past the field, so it is pinned at the right inset.
        if (cx > maxX) cx = maxX;
        g.fill(cx, cy, cx + 1, cy + CARET_H, caretColor);
    }
}
