package ralraren.experience.render;

import ralraren.experience.controller.MarkdownToolbar;
import ralraren.mcss3.anim.FrameClock;
import com.ixleria.api.draw.SmoothRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Markdown toolbar help tooltip popup with scale animation.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * MarkdownToolbarHelp popup = new MarkdownToolbarHelp();
 *
 * // Toggle full-help mode:
 * popup.toggle();
 *
 * // Render:
 * popup.renderHover(g, font, width, height, hoverId, mouseX, mouseY);
 * }</pre>
 *
 * <h3>Features</h3>
 * <ul>
 *   <li><b>Help mode</b>: While full-help mode is on (or fading out), the button's
 *       help text is shown; otherwise a short tooltip plus a help hint.</li>
 *   <li><b>Animation</b>: 180ms cubic-ease alpha + scale from 0→1.</li>
 *   <li><b>Smart positioning</b>: Clamps the popup to stay on screen.</li>
 * </ul>
 */
public final class MarkdownToolbarHelp {

    // ── Constants ───────────────────────────────────────────────────────────
    private static final long ANIM_NANOS = 180_000_000L; // 180ms fade-in/out

    // ── State ───────────────────────────────────────────────────────────────
    private boolean on = false;
    private long animStart = 0L;

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * Toggle full-help mode on/off. Triggers fade in/out animation.
     */
    public boolean toggle() {
        on = !on;
        // Toggling mid-fade restarts from the opposite end, so the popup jumps instead of
        // reversing smoothly.
        animStart = FrameClock.nanos();
        return true;
    }

    /** Whether full-help mode is currently on. */
    public boolean isOn() { return on; }

    /** Animation factor: 0 → 1 on, 1 → 0 off (cubic ease). */
    private float factor() {
        float t = Math.min(1f, (FrameClock.nanos() - animStart) / (float) ANIM_NANOS);
        // Example: t 0.5 gives eased 0.875.
        float eased = 1f - (float) Math.pow(1f - t, 3.0);
        return on ? eased : 1f - eased;
    }

    /**
     * Render the tooltip popup.
     *
     * @param g            GuiGraphics
     * @param font         Minecraft font
     * @param screenW      screen width
     * @param screenH      screen height
     * @param hoverId      current hover button id (null if none)
     * @param mouseX       cursor X
     * @param mouseY       cursor Y
     */
    public void renderHover(GuiGraphics g, Font font, int screenW, int screenH,
                             String hoverId, int mouseX, int mouseY) {
        if (hoverId == null) return;

        float f = factor();
        String tip;

        // The help text shows while the factor is above 0.01, which includes the fade-out after
        // turning off.
        if (f > 0.01f) {
            tip = Component.translatable(
                MarkdownToolbar.helpKey(hoverId)).getString();
        } else {
            // Forced to 1 so the short tooltip is drawn at full size and opacity, with no
            // animation.
            f = 1f;
            tip = Component.translatable(
                MarkdownToolbar.tooltipKey(hoverId)).getString()
                + "\n" + Component.translatable(
                "manta.editor.help_hint").getString();
        }

        draw(g, font, screenW, screenH, tip, mouseX, mouseY, f);
    }

    // ── Rendering ───────────────────────────────────────────────────────────

    private static void draw(GuiGraphics g, Font font, int screenW, int screenH,
                              String tip, int mouseX, int mouseY, float factor) {
        // Clamped so the alpha values below stay within 0..255.
        factor = Math.max(0f, Math.min(1f, factor));
        // Limit -1 keeps trailing empty lines, so they count toward width and height.
        String[] lines = tip.split("\n", -1);
        int pw = 0;
        for (String l : lines) pw = Math.max(pw, font.width(l));
        int lineH = font.lineHeight + 1;
        // Example: 2 lines with lineHeight 9 gives ph = 2 * 10 + 3 = 23.
        int ph = lines.length * lineH + 3;
        int px = mouseX + 12, py = mouseY - 4;
        if (px + pw + 6 > screenW) px = screenW - pw - 6;
        // The top clamp runs after the bottom one, so a tall popup is pinned at y 1.
        if (py + ph > screenH) py = screenH - ph - 1;
        if (py < 1) py = 1;
        // The box starts 3px left of and 2px above the text. It also serves as the scale pivot, so
        // the popup grows from its top-left corner.
        int bx = px - 3, by = py - 2;
        int alpha = (int) (255 * factor);
        int aBits = alpha << 24;

        g.pose().pushPose();
        g.pose().translate(bx, by, 0);
        g.pose().scale(factor, factor, 1f);
        g.pose().translate(-bx, -by, 0);

        SmoothRenderer.fillRoundedRect(g, bx, by, pw + 6, ph, 3f,
            ((int) (240 * factor) << 24) | 0x1A1A2E);
        SmoothRenderer.strokeRoundedRect(g, bx, by, pw + 6, ph, 3f, 1f,
            aBits | 0x4FC3F7);

        int ty = py;
        for (int i = 0; i < lines.length; i++) {
            // The first line uses the border color and the rest a second color, with all lines
            // fading with the box.
            int col = i == 0 ? (aBits | 0x4FC3F7) : (aBits | 0xE0E0E0);
            g.drawString(font, lines[i], px, ty, col, false);
            ty += lineH;
        }

        g.pose().popPose();
    }
}
