// Stand-in for Minecraft's Font: fixed, deterministic metrics (6 units a character, 4 for a space, +1 when bold,
// 9 a line) and glyphs rasterised once per code point from the JDK's monospaced font into 6x9 masks, drawn as
// one-unit quads through the buffer source.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public final int lineHeight = 9;
    private final Map<Integer, boolean[]> glyphs = new HashMap<>();

    public int width(String text) {
        return width(FormattedCharSequence.forward(text == null ? "" : text, Style.EMPTY));
    }

    public int width(FormattedText text) {
        return width(text instanceof Component c ? c.getVisualOrderText() : FormattedCharSequence.forward(text.getString(), Style.EMPTY));
    }

    public int width(FormattedCharSequence text) {
        int[] w = {0};
        text.accept((index, style, cp) -> {
            w[0] += advance(cp, style);
            return true;
        });
        return w[0];
    }

    /**
     * Every code point but the space advances 6 here (bold adds 1), whereas the game's font takes
     * each glyph's own advance, so narrow letters such as i measure less there.
     */
    private static int advance(int codePoint, Style style) {
        return (codePoint == ' ' ? 4 : 6) + (style.isBold() ? 1 : 0);
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp, Style.EMPTY);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    /** Word wrap: breaks at the last space that fits, or inside a word longer than the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Only the outer component's style is kept for every wrapped line, whereas the game's
        // splitter keeps each part's own style across the wrap.
        Style style = text instanceof Component c ? c.getStyle() : Style.EMPTY;
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (!rest.isEmpty()) {
                String fit = plainSubstrByWidth(rest, Math.max(maxWidth, 6));
                if (fit.isEmpty()) fit = rest.substring(0, Character.charCount(rest.codePointAt(0)));
                if (fit.length() < rest.length()) {
                    int space = fit.lastIndexOf(' ');
                    if (space > 0) fit = fit.substring(0, space + 1);
                }
                lines.add(FormattedCharSequence.forward(fit.stripTrailing(), style));
                rest = rest.substring(fit.length());
            }
            if (paragraph.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return drawInBatch(FormattedCharSequence.forward(text, Style.EMPTY), x, y, color, shadow, pose, buffers, mode, backgroundColor, light);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        return drawInBatch(text.getVisualOrderText(), x, y, color, shadow, pose, buffers, mode, backgroundColor, light);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int light) {
        // The display mode, background colour and light are ignored in this stub, whereas the game
        // uses them for see-through text, a background box behind the text and the vertex
        // lighting.
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        VertexConsumer vc = buffers.getBuffer(RenderType.gui());
        if (shadow) {
            int dark = argb & 0xFF000000 | (argb & 0xFCFCFC) >> 2;
            drawGlyphs(text, x + 1, y + 1, dark, true, pose, vc);
        }
        return (int) drawGlyphs(text, x, y, argb, false, pose, vc) + (shadow ? 1 : 0);
    }

    private float drawGlyphs(FormattedCharSequence text, float x, float y, int argb, boolean isShadow, Matrix4f pose,
                             VertexConsumer vc) {
        float[] pen = {x};
        text.accept((index, style, cp) -> {
            int c = argb;
            if (style.getColor() != null) {
                int rgb = style.getColor();
                if (isShadow) rgb = (rgb & 0xFCFCFC) >> 2;
                c = argb & 0xFF000000 | rgb;
            }
            boolean[] mask = glyph(cp);
            for (int gy = 0; gy < 9; gy++) {
                for (int gx = 0; gx < 6; gx++) {
                    if (!mask[gy * 6 + gx]) continue;
                    quad(vc, pose, pen[0] + gx, y + gy, c);
                    if (style.isBold()) quad(vc, pose, pen[0] + gx + 1, y + gy, c);
                }
            }
            if (style.isUnderlined()) for (int i = 0; i < advance(cp, style); i++) quad(vc, pose, pen[0] + i, y + 8, c);
            if (style.isStrikethrough()) for (int i = 0; i < advance(cp, style); i++) quad(vc, pose, pen[0] + i, y + 4, c);
            pen[0] += advance(cp, style);
            return true;
        });
        return pen[0];
    }

    private static void quad(VertexConsumer vc, Matrix4f pose, float x, float y, int argb) {
        vc.addVertex(pose, x, y, 0).setColor(argb);
        vc.addVertex(pose, x, y + 1, 0).setColor(argb);
        vc.addVertex(pose, x + 1, y + 1, 0).setColor(argb);
        vc.addVertex(pose, x + 1, y, 0).setColor(argb);
    }

    private boolean[] glyph(int codePoint) {
        return glyphs.computeIfAbsent(codePoint, cp -> {
            boolean[] mask = new boolean[6 * 9];
            if (cp == ' ') return mask;
            BufferedImage img = new BufferedImage(6, 9, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
            g.setColor(java.awt.Color.WHITE);
            g.drawString(new String(Character.toChars(cp)), 0, 7);
            g.dispose();
            for (int i = 0; i < mask.length; i++) mask[i] = (img.getRGB(i % 6, i / 6) >>> 24) > 127;
            return mask;
        });
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
