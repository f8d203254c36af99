package ralraren.tsu.api;

import com.ixleria.api.draw.SmoothRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Rendering primitives for HUD panel chrome — rounded borders, alpha
 *  modulation, and a centered-text info row. Lower-level than
 *  {@link HudToast} — consumers own the full HUD layout.
 */
public final class HudChrome {

    private HudChrome() {}

    /** Rounded border + filled interior: an outer rounded rect of
     *  {@code borderArgb} and an inset rect of {@code innerArgb}. */
    public static void drawRoundedRect(GuiGraphics g, int x, int y, int w, int h,
                                       int innerArgb, int borderArgb) {
        // The outer rect is drawn first, in the border colour, with radius 4. The inner rect is
        // inset by 1 px with radius 3, so only a 1-px ring of the border shows. A w or h below 2
        // gives the inner rect a size of zero or less.
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, 4f,
                borderArgb);
        SmoothRenderer.fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2,
                3f, innerArgb);
    }

    /** Modulate an ARGB color's alpha by {@code k} (0..1). */
    public static int fadeAlpha(int argb, float k) {
        // Only the alpha byte is scaled, with the fraction truncated. For example, alpha 0xFF with
        // k 0.5 gives 127 (0x7F); the RGB bits pass through unchanged.
        int a = (int) (((argb >>> 24) & 0xFF) * k);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Draw one info row: rounded box with a border and {@code text}
     *  centered in the box. Alpha is modulated on the text and the box;
     *  callers manage the surrounding slide / fade state themselves. */
    public static void renderInfoRow(GuiGraphics g, Font font,
                                     int x, int y, int w, int h,
                                     String text, int textArgb, float alpha) {
        // The box colours are fixed here; only their alpha follows the argument. The fill peaks at
        // 192 and the border at 255.
        int boxInner = (int) (192 * alpha) << 24 | 0x1A1A2E;
        int boxBorder = (int) (255 * alpha) << 24 | 0x333344;
        SmoothRenderer.fillRoundedRect(g, x, y, w, h, 5, boxBorder);
        SmoothRenderer.fillRoundedRect(g, x + 1, y + 1, w - 2, h - 2, 4, boxInner);

        int a = (textArgb >>> 24) & 0xFF;
        a = (int) (a * alpha);
        int faded = (a << 24) | (textArgb & 0xFFFFFF);
        // The text is clipped to w - 8, leaving 4 px of padding on each side.
        String clipped = HudText.clip(font, text, w - 8);
        int tw = font.width(clipped);
        // This assumes a 9-px line height. For example, h = 20 gives y + 5, and odd leftovers
        // round down.
        g.drawString(font, clipped, x + (w - tw) / 2, y + (h - 9) / 2, faded, false);
    }

    /** Draw a centered text label inside {@code (x, y, w, h)} without any
     *  backing rect — useful on top of a pre-drawn bg. */
    public static void drawCenteredLabel(GuiGraphics g, Font font, String text,
                                         int x, int y, int w, int h, int color) {
        String clipped = HudText.clip(font, text, w - 8);
        int tw = font.width(clipped);
        g.drawString(font, clipped, x + (w - tw) / 2, y + (h - 9) / 2, color, false);
    }

    /** Push the pose stack; the coordinates are passed on but not applied.
     *  Pair with {@link #popUiScale}. */
    public static void pushUiScale(GuiGraphics g, int cx, int cy) {
        pushUiScale(g, cx / 2f, cy);
    }

    public static void pushUiScale(GuiGraphics g, float cxHalf, float cy) {
        g.pose().pushPose();
    }

    public static void popUiScale(GuiGraphics g) {
        g.pose().popPose();
    }
}
