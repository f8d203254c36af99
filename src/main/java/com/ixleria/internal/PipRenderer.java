/*
 * Draws every open picture-in-picture panel over the game HUD once per frame and finishes panels
 * whose close animation has ended. renderPip first enforces the mouse grab, then exits early when
 * there is no player, the GUI is hidden or no panels exist. Each panel is clamped to the window,
 * shifted sideways while closing, and drawn by drawWindow as shadow, border, header, title,
 * buttons, video texture and resize grip. Panels whose close animation has completed are removed
 * only after the drawing loop, and the cursor is re-grabbed if no screen is open. Finally all
 * panel bounds are refreshed for later hit testing.
 */
package com.ixleria.internal;

import com.ixleria.api.draw.SmoothRenderer;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

import org.lwjgl.glfw.GLFW;

public final class PipRenderer {

    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_RESIZE_LINE = 0xFFBBBBBB;
    private static final int COLOR_SHADOW = 0x60000000;
    private static final float PANEL_RADIUS = 6.0f;

    public static void renderPip(GuiGraphics graphics, float partialTick) {
        // This runs before the early returns, so the mouse grab is enforced on every frame even
        // when nothing is drawn.
        PanelInputController.enforceMouseGrab();

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }

        PipPanelManager manager = PipPanelManager.getInstance();
        List<PipPanel> panels = manager.getPanels();
        if (panels.isEmpty()) {
            return;
        }

        Font font = Minecraft.getInstance().font;

        // Finished closes are only collected here; closing them after the loop keeps closePanel
        // from touching the panel list while it is being walked.
        List<String> finishedCloses = new ArrayList<>();
        for (PipPanel panel : panels) {
            if (panel.isClosed()) {
                continue;
            }
            // Clamping comes before the pose push, so the stored position stays inside the window
            // and only the close slide is a temporary offset.
            panel.clampToWindow();
            graphics.pose().pushPose();

            if (panel.isClosing()) {
                float progress = panel.closeProgress();
                // Quadratic ease-out, fast at first and slowing at the end: progress 0.5 gives
                // eased 0.75, so a 200-pixel-wide panel slides 150 pixels, to the left when
                // closing to the left and to the right otherwise.
                float eased = 1.0f - (1.0f - progress) * (1.0f - progress);
                int slideX = Math.round(panel.getWidth() * eased);
                float tx = panel.isClosingToLeft() ? -slideX : slideX;
                graphics.pose().translate(tx, 0.0f, 0.0f);
                // The panel is still drawn this frame at its full slide offset and is removed
                // after the loop.
                if (progress >= 1.0f) {
                    finishedCloses.add(panel.getPanelId());
                }
            }

            drawWindow(graphics, font, panel);
            // Popping restores the pose so one panel's slide offset does not carry over to the
            // next panel.
            graphics.pose().popPose();
        }

        for (String id : finishedCloses) {
            manager.closePanel(id);
            // The cursor is locked again only when no other screen is open and a player exists,
            // which returns control to the game.
            if (mc.screen == null && mc.player != null) {
                InputConstants.grabOrReleaseMouse(
                    mc.getWindow().getWindow(),
                    GLFW.GLFW_CURSOR_DISABLED,
                    mc.mouseHandler.xpos(),
                    mc.mouseHandler.ypos());
            }
        }

        manager.updateAllBounds();
    }

    private static void drawWindow(GuiGraphics graphics, Font font, PipPanel panel) {
        PanelLayout.Rect content = PanelLayout.contentRect(panel);
        PanelLayout.Rect minimize = PanelLayout.minimizeButtonRect(panel);
        PanelLayout.Rect close = PanelLayout.closeButtonRect(panel);

        int x = panel.getX();
        int y = panel.getY();
        int w = panel.getWidth();
        int totalHeight = panel.effectiveHeight();

        // The shadow is drawn first, 2 pixels right and 3 down, so the panel drawn after it covers
        // all but the offset edge.
        SmoothRenderer.fillRoundedRect(graphics, x + 2, y + 3, w, totalHeight, PANEL_RADIUS, COLOR_SHADOW);

        Borders.drawRoundedBorder(graphics, x, y, w, totalHeight, ThemeColors.bgPanel(), ThemeColors.accent());

        int inset = PanelLayout.CHROME_INSET;
        int titleBarHeight = PipPanel.HEADER_HEIGHT;
        // The header sits inside the border by the chrome inset, and its radius is 2 smaller so
        // its corners stay within the outer rounded border.
        SmoothRenderer.fillRoundedRect(
            graphics,
            x + inset,
            y + inset,
            w - 2 * inset,
            (titleBarHeight - inset),
            PANEL_RADIUS - 2,
            ThemeColors.bgHeader());

        // When expanded, this 3-pixel strip squares off the header's rounded bottom corners so it
        // joins the body; a collapsed panel keeps the rounded bottom.
        if (!panel.isCollapsed()) {
            graphics.fill(
                x + inset,
                y + titleBarHeight - 3,
                x + w - inset,
                y + titleBarHeight,
                ThemeColors.bgHeader());
        }
        graphics.drawString(font, resolveTitle(panel.getManifest()), content.x(), content.y(),
            ThemeColors.textPrimary(), false);
        SmoothRenderer.fillRoundedRect(
            graphics,
            minimize.x(),
            minimize.y(),
            minimize.w(),
            minimize.h(),
            2,
            ThemeColors.bgPrimary());
        // The glyph shows the action a click would take: "^" to expand a collapsed panel and "v"
        // to collapse an open one.
        drawCenteredText(graphics, font, panel.isCollapsed() ? "^" : "v", minimize);

        SmoothRenderer.fillRoundedRect(
            graphics,
            close.x(),
            close.y(),
            close.w(),
            close.h(),
            2,
            ThemeColors.bgPrimary());
        drawCenteredText(graphics, font, "x", close);

        if (!panel.isCollapsed()) {
            PanelLayout.Rect video = PanelLayout.videoRect(panel);
            // Only browser surfaces provide a texture; an id of 0 or below means no frame is
            // ready, and the video area then shows only the panel background.
            if (panel.getSurface() instanceof ChromeBrowserSurface m) {
                int texId = m.acquireTexture();
                if (texId > 0) {
                    TextureBlit.drawQuad(graphics, texId, video.x(), video.y(),
                        video.w(), video.h());
                }
            }
            drawGrip(graphics, PanelLayout.resizeHandleRect(panel));
        }
    }

    /**
     * An empty or null title map gives the fallback title; otherwise the selected game language
     * picks the entry, en_us being used if reading the language throws.
     */
    private static String resolveTitle(VideoManifest manifest) {
        Map<String, String> title = manifest.getTitle();
        if (title == null || title.isEmpty()) {
            return fallbackTitle();
        }
        String locale = "en_us";
        try {
            locale = Minecraft.getInstance().getLanguageManager().getSelected();
        } catch (Throwable ignored) {
        }
        return cleanTitle(LocalizedText.resolve(title, locale, fallbackTitle()));
    }

    private static String fallbackTitle() {
        try {
            return I18n.get("manta.video.pip_title_fallback");
        } catch (Throwable t) {
            return "Video";
        }
    }

    private static String cleanTitle(String value) {
        if (value == null) {
            return fallbackTitle();
        }
        String cleaned = value.trim()
            .replaceAll("https?://\\S+", "")
            .replaceAll("(?i)\\bURL\\s*(form\\s*test)?\\b", "")
            .replaceAll("(?i)\\bvideoId\\s*(form\\s*test)?\\b", "")
            .replaceAll("(?i)\\bembed\\s*(form\\s*test|拒否例)?\\b", "")
            .trim();
        return cleaned.isEmpty() ? fallbackTitle() : cleaned;
    }

    /**
     * Integer division floors the offsets: a 12-pixel-wide button with 5-pixel-wide text puts the
     * text 3 pixels from the left edge.
     */
    private static void drawCenteredText(GuiGraphics graphics, Font font, String text, PanelLayout.Rect rect) {
        int textX = rect.x() + (rect.w() - font.width(text)) / 2;
        int textY = rect.y() + (rect.h() - font.lineHeight) / 2;
        graphics.drawString(font, text, textX, textY, COLOR_TEXT, false);
    }

    /**
     * Draws three parallel diagonals from the bottom-left up to the right edge, each starting 3
     * pixels further right; for an 8 by 8 rect they hold 8, 5 and 2 pixels, and the py check clips
     * lines when the rect is wider than it is tall.
     */
    private static void drawGrip(GuiGraphics graphics, PanelLayout.Rect rect) {
        int x = rect.x();
        int y = rect.y();
        int w = rect.w();
        int h = rect.h();
        for (int i = 0; i < 3; i++) {
            int inset = i * 3;
            for (int p = 0; p < w - inset; p++) {
                int px = x + inset + p;
                int py = y + h - 1 - p;
                if (px < x + w && py >= y) {
                    graphics.fill(px, py, px + 1, py + 1, COLOR_RESIZE_LINE);
                }
            }
        }
    }
}
