package ralraren.experience.render;

import com.ixleria.api.draw.SmoothRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Header-symbol painter — draws a small white rounded square with a hex color border
 * that is split by a horizontal divider line into a top text and a bottom text.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * LineSymbolPainter.draw(g, x, y, 40, "#3AA9F7", 5,
 *     "ABCDE", "FGHIL", font);
 * }</pre>
 */
public final class LineSymbolPainter {

    private LineSymbolPainter() {}

    /**
     * Draw a symbol at ({@code x},{@code y}) with total size {@code size}×{@code size}.
     *
     * @param g               GuiGraphics
     * @param x               top-left X
     * @param y               top-left Y
     * @param size            width and height
     * @param colorHex        color as "#RRGGBB" or "RRGGBB"
     * @param rounding        corner rounding, relative to a 40px symbol
     * @param top             top text
     * @param bot             bottom text
     * @param font            Minecraft font for width measurement
     */
    public static void draw(GuiGraphics g, int x, int y, int size,
                             String colorHex, int rounding, String top, String bot,
                             Font font) {
        int color;
        try {
            // A null colorHex throws NullPointerException here, which is caught below and uses the
            // fallback.
            String hex = colorHex.startsWith("#") ? colorHex.substring(1) : colorHex;
            // Alpha is always forced opaque. Values too large for an int, e.g. "FF000000", throw
            // and use the fixed fallback color.
            color = 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (RuntimeException e) {
            color = 0xFF4FC3F7;
        }

        // Example: rounding 5 at size 80 gives radius 10. The radius never exceeds half the size.
        float cr = Math.min(rounding * size / 40f, size / 2f);
        SmoothRenderer.fillRoundedRect(g, x, y, size, size, cr, 0xFFFFFFFF);
        SmoothRenderer.strokeRoundedRect(g, x, y, size, size, cr, 2f, color);

        int midY = y + size / 2;
        if (top == null) top = "";
        if (bot == null) bot = "";
        int tw = font.width(top), bw = font.width(bot);
        // Leaves 3px of padding on each side. Example: size 40 gives usable 34, and text 68 wide
        // gives factor 0.5.
        int usable = size - 6;
        // When both texts are empty the factor stays at 1, so there is no division by zero.
        float factor = Math.max(tw, bw) <= 0f ? 1.0f
                : Math.min(1.0f, (float) usable / (float) Math.max(tw, bw));

        // The top text sits 9px above the divider and the bottom text 2px below it.
        int topY = midY - 9, botY = midY + 2;
        g.pose().pushPose();
        if (factor < 1.0f) {
            g.pose().scale(factor, factor, 1.0f);
            // Coordinates are divided by factor because the pose is already scaled. tw and bw are
            // unscaled widths, so halving them centers the text in scaled space.
            int sx = (int)((x + size / 2.0f) / factor);
            g.drawString(font, top, sx - tw / 2, (int)(topY / factor), 0xFF000000, false);
            g.drawString(font, bot, sx - bw / 2, (int)(botY / factor), 0xFF000000, false);
        } else {
            g.drawString(font, top, x + size / 2 - tw / 2, topY, 0xFF000000, false);
            g.drawString(font, bot, x + size / 2 - bw / 2, botY, 0xFF000000, false);
        }
        g.pose().popPose();

        int lx = x + 4;
        int lx2 = x + size - 4;
        // Drawn last, over the text, inset 4px from each side.
        SmoothRenderer.fillRect(g, lx, midY, lx2 - lx, 1f, color);
    }
}
