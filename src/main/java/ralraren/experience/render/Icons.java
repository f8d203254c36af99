package ralraren.experience.render;

import com.ixleria.internal.IconRegistry;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Convenience wrapper around {@link IconRegistry}.
 *
 * <p>Provides a static {@link #draw} method that delegates to {@code IconRegistry.render()}.</p>
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * Icons.draw(g, MyIcons.ADD, bx + 4, by + 4, 12, 12, 0xFF54A0FF);
 * }</pre>
 */
public final class Icons {

    private Icons() {}

    /**
     * Draw an icon at the given pixel position and size, tinted with {@code tint} (ARGB).
     *
     * <p>Delegates to {@link IconRegistry#render}.</p>
     */
    public static void draw(GuiGraphics g, String id, float x, float y,
                             float w, float h, int tint) {
        IconRegistry.render(g, id, x, y, w, h, tint);
    }

    /** Integer-coordinate overload with a square size. */
    public static void draw(GuiGraphics g, String id, int x, int y,
                             int size, int tint) {
        // Uses the same size for width and height, so the icon is always square; the ints widen to
        // float and go to the float overload.
        draw(g, id, x, y, size, size, tint);
    }
}
