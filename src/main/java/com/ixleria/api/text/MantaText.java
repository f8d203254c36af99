package com.ixleria.api.text;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measured and drawn in Manta's UI font ({@link MantaFont#uiFont()}), or in the game font while no system
 * font is active. Positions may be fractional.
 */
public final class MantaText {

    private MantaText() {}

    /**
     * Returns the text unchanged while no system font is active.
     */
    private static Component ui(Component text) {
        ResourceLocation font = MantaFont.uiFont();
        if (font == null) return text;
        // The font is set on an empty parent, so it is inherited. Parts of the text that set their
        // own font keep it.
        MutableComponent styled = Component.empty().append(text);
        return styled.withStyle(Style.EMPTY.withFont(font));
    }

    public static int uiWidth(Font font, String text) {
        return font.width(ui(Component.literal(text)));
    }

    public static int uiWidth(Font font, Component text) {
        return font.width(ui(text));
    }

    /**
     * The API is fractional, but the value is always a whole pixel count from uiWidth.
     */
    public static float width(Font font, Component text) {
        return uiWidth(font, text);
    }

    public static List<FormattedCharSequence> split(Font font, Component text, int width) {
        return font.split(ui(text), width);
    }

    public static void draw(GuiGraphics g, Font font, String text, float x, float y, int argb) {
        draw(g, font, ui(Component.literal(text)).getVisualOrderText(), x, y, argb);
    }

    public static void draw(GuiGraphics g, Font font, Component text, float x, float y, int argb) {
        draw(g, font, ui(text).getVisualOrderText(), x, y, argb);
    }

    /**
     * The position is applied through the pose because drawString takes int coordinates. This
     * keeps fractional x and y, draws without shadow, and leaves the pose as it was.
     */
    public static void draw(GuiGraphics g, Font font, FormattedCharSequence text, float x, float y, int argb) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.drawString(font, text, 0, 0, argb, false);
        g.pose().popPose();
    }
}
