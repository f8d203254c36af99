/*
 * Colour with four int channels meant to run 0–255; the record itself does not check the range.
 * parse accepts names from a lowercase table or #-prefixed hex. parseFunction builds a colour from
 * rgb, rgba, hsl or hsla arguments that are already parsed. Unknown names, unknown functions,
 * short argument lists and hex text that can't be read all give BLACK instead of an error.
 * toString writes the colour back as CSS text.
 */
package com.ixleria.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Couleur RGBA. */
public record RgbaColor(int r, int g, int b, int a) {

    public static final RgbaColor TRANSPARENT = new RgbaColor(0, 0, 0, 0);
    public static final RgbaColor BLACK = new RgbaColor(0, 0, 0, 0xFF);
    public static final RgbaColor WHITE = new RgbaColor(0xFF, 0xFF, 0xFF, 0xFF);

    /**
     * Filled once in the static block and read only by parse. Keys are lowercase to match the
     * trimmed, lowercased input. Some names share a value, such as gray/grey, aqua/cyan and
     * fuchsia/magenta.
     */
    private static final Map<String, RgbaColor> NAMED_COLORS = new HashMap<>();

    static {
        NAMED_COLORS.put("transparent", TRANSPARENT);
        NAMED_COLORS.put("black", BLACK);
        NAMED_COLORS.put("white", WHITE);
        NAMED_COLORS.put("red", new RgbaColor(255, 0, 0, 255));
        NAMED_COLORS.put("green", new RgbaColor(0, 128, 0, 255));
        NAMED_COLORS.put("blue", new RgbaColor(0, 0, 255, 255));
        NAMED_COLORS.put("yellow", new RgbaColor(255, 255, 0, 255));
        NAMED_COLORS.put("cyan", new RgbaColor(0, 255, 255, 255));
        NAMED_COLORS.put("magenta", new RgbaColor(255, 0, 255, 255));
        NAMED_COLORS.put("orange", new RgbaColor(255, 165, 0, 255));
        NAMED_COLORS.put("purple", new RgbaColor(128, 0, 128, 255));
        NAMED_COLORS.put("pink", new RgbaColor(255, 192, 203, 255));
        NAMED_COLORS.put("gray", new RgbaColor(128, 128, 128, 255));
        NAMED_COLORS.put("grey", new RgbaColor(128, 128, 128, 255));
        NAMED_COLORS.put("silver", new RgbaColor(192, 192, 192, 255));
        NAMED_COLORS.put("maroon", new RgbaColor(128, 0, 0, 255));
        NAMED_COLORS.put("olive", new RgbaColor(128, 128, 0, 255));
        NAMED_COLORS.put("lime", new RgbaColor(0, 255, 0, 255));
        NAMED_COLORS.put("aqua", new RgbaColor(0, 255, 255, 255));
        NAMED_COLORS.put("teal", new RgbaColor(0, 128, 128, 255));
        NAMED_COLORS.put("navy", new RgbaColor(0, 0, 128, 255));
        NAMED_COLORS.put("fuchsia", new RgbaColor(255, 0, 255, 255));
        NAMED_COLORS.put("darkgray", new RgbaColor(169, 169, 169, 255));
        NAMED_COLORS.put("darkgrey", new RgbaColor(169, 169, 169, 255));
        NAMED_COLORS.put("lightgray", new RgbaColor(211, 211, 211, 255));
        NAMED_COLORS.put("lightgrey", new RgbaColor(211, 211, 211, 255));
        NAMED_COLORS.put("coral", new RgbaColor(255, 127, 80, 255));
        NAMED_COLORS.put("tomato", new RgbaColor(255, 99, 71, 255));
        NAMED_COLORS.put("gold", new RgbaColor(255, 215, 0, 255));
        NAMED_COLORS.put("skyblue", new RgbaColor(135, 206, 235, 255));
        NAMED_COLORS.put("steelblue", new RgbaColor(70, 130, 180, 255));
        NAMED_COLORS.put("slategray", new RgbaColor(112, 128, 144, 255));
        NAMED_COLORS.put("indianred", new RgbaColor(205, 92, 92, 255));
        NAMED_COLORS.put("darkblue", new RgbaColor(0, 0, 139, 255));
        NAMED_COLORS.put("darkgreen", new RgbaColor(0, 100, 0, 255));
        NAMED_COLORS.put("darkred", new RgbaColor(139, 0, 0, 255));
        NAMED_COLORS.put("whitesmoke", new RgbaColor(245, 245, 245, 255));
    }

    /**
     * Parse une couleur depuis une représentation texte.
     * Supporte : les couleurs nommées et l'hexadécimal (3, 4, 6 ou 8 chiffres).
     */
    public static RgbaColor parse(String value) {
        // Null and "" give BLACK. Blank text such as "  " also ends at BLACK, because after
        // trimming it matches no name and has no '#'.
        if (value == null || value.isEmpty()) return BLACK;

        // Trimming and lowercasing let " Red " find the "red" entry.
        String v = value.trim().toLowerCase();

        RgbaColor named = NAMED_COLORS.get(v);
        if (named != null) return named;

        if (v.startsWith("#")) {
            return parseHex(v.substring(1));
        }

        return BLACK;
    }

    /** Parse une couleur depuis une fonction CSS (rgb, rgba, hsl, hsla) et ses arguments déjà analysés. */
    public static RgbaColor parseFunction(String function, List<CssValue> values) {
        return switch (function.toLowerCase()) {
            case "rgb" -> parseRgbList(values);
            case "rgba" -> parseRgbaList(values);
            case "hsl" -> parseHslList(values);
            case "hsla" -> parseHslaList(values);
            default -> BLACK;
        };
    }

    private static RgbaColor parseHex(String hex) {
        try {
            // In the short forms each digit is multiplied by 17, which doubles it. For example 'a'
            // = 10 gives 170 = 0xAA, so "fa0" becomes (255, 170, 0, 255).
            if (hex.length() == 3) {
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                return new RgbaColor(r, g, b, 0xFF);
            } else if (hex.length() == 4) {
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                int a = Integer.parseInt(hex.substring(3, 4), 16) * 17;
                return new RgbaColor(r, g, b, a);
            } else if (hex.length() == 6) {
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                return new RgbaColor(r, g, b, 0xFF);
            } else if (hex.length() == 8) {
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                int a = Integer.parseInt(hex.substring(6, 8), 16);
                return new RgbaColor(r, g, b, a);
            }
        } catch (NumberFormatException ignored) {
        }
        return BLACK;
    }

    private static RgbaColor parseRgbList(List<CssValue> values) {
        // Only the first three values are read and any extra ones are ignored. Each goes through
        // channelValue, so percentages and out-of-range numbers are handled there.
        if (values.size() >= 3) {
            int r = channelValue(values.get(0));
            int g = channelValue(values.get(1));
            int b = channelValue(values.get(2));
            return new RgbaColor(r, g, b, 0xFF);
        }
        return BLACK;
    }

    private static RgbaColor parseRgbaList(List<CssValue> values) {
        if (values.size() >= 4) {
            int r = channelValue(values.get(0));
            int g = channelValue(values.get(1));
            int b = channelValue(values.get(2));
            // A percentage alpha is scaled by 2.55; any other value is taken as a 0–1 fraction
            // times 255. So 50% and 0.5 both give 127 after truncation, and the result is clamped
            // to 0–255.
            int a = values.get(3).getType() == CssValue.ValueType.PERCENTAGE
                    ? (int) (values.get(3).getNumericValue() * 2.55f)
                    : (int) (values.get(3).getNumericValue() * 255);
            return new RgbaColor(r, g, b, Math.clamp(a, 0, 255));
        }
        // With only three values, rgba falls back to rgb and the colour comes out opaque; fewer
        // than three gives BLACK.
        return parseRgbList(values);
    }

    private static RgbaColor parseHslList(List<CssValue> values) {
        if (values.size() >= 3) {
            // Hue is divided by 360 and saturation and lightness by 100, so hsl(120, 100, 50)
            // becomes h = 1/3, s = 1, l = 0.5.
            float h = values.get(0).getNumericValue() / 360f;
            float s = values.get(1).getNumericValue() / 100f;
            float l = values.get(2).getNumericValue() / 100f;
            return hslToRgba(h, s, l, 0xFF);
        }
        return BLACK;
    }

    private static RgbaColor parseHslaList(List<CssValue> values) {
        if (values.size() >= 4) {
            float h = values.get(0).getNumericValue() / 360f;
            float s = values.get(1).getNumericValue() / 100f;
            float l = values.get(2).getNumericValue() / 100f;
            int a = values.get(3).getType() == CssValue.ValueType.PERCENTAGE
                    ? (int) (values.get(3).getNumericValue() * 2.55f)
                    : (int) (values.get(3).getNumericValue() * 255);
            return hslToRgba(h, s, l, Math.clamp(a, 0, 255));
        }
        return parseHslList(values);
    }

    private static RgbaColor hslToRgba(float h, float s, float l, int a) {
        float r, g, b;
        // Zero saturation gives a grey whose three channels all equal the lightness.
        if (s == 0) {
            r = g = b = l;
        } else {
            // For h = 1/3, s = 1, l = 0.5: q = 0.5 × 2 = 1 and p = 0. Red uses t = 2/3 and gets p
            // = 0, green uses t = 1/3 and gets q = 1, and blue uses t = 0 and gets 0, so the
            // result is (0, 255, 0).
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToChannel(p, q, h + 1f / 3f);
            g = hueToChannel(p, q, h);
            b = hueToChannel(p, q, h - 1f / 3f);
        }
        // Each channel is truncated, not rounded, so 0.5 × 255 = 127.5 becomes 127.
        return new RgbaColor((int)(r * 255), (int)(g * 255), (int)(b * 255), a);
    }

    private static float hueToChannel(float p, float q, float t) {
        // One adjustment brings h ± 1/3 back into 0–1 when h itself lies in 0–1.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        // The channel rises from p to q over the first sixth, holds at q until one half, falls
        // back to p by two thirds, and stays at p after that.
        if (t < 1f / 6f) return p + (q - p) * 6 * t;
        if (t < 1f / 2f) return q;
        if (t < 2f / 3f) return p + (q - p) * (2f / 3f - t) * 6;
        return p;
    }

    private static int channelValue(CssValue v) {
        // A percentage is scaled by 2.55, so 50% gives 127. The value is then truncated and
        // clamped, so 300 gives 255 and -5 gives 0.
        float n = v.getType() == CssValue.ValueType.PERCENTAGE ? v.getNumericValue() * 2.55f : v.getNumericValue();
        return Math.clamp((int) n, 0, 255);
    }

    /** Retourne une représentation CSS de cette couleur (hexadécimale si opaque, rgba sinon). */
    @Override
    public String toString() {
        // An opaque colour prints as lowercase six-digit hex, e.g. (255, 128, 0, 255) gives
        // "#ff8000". Otherwise alpha is written as a two-decimal fraction, e.g. a = 128 gives
        // "rgba(255,128,0,0.50)".
        if (a == 255) {
            return String.format("#%02x%02x%02x", r, g, b);
        }
        return String.format("rgba(%d,%d,%d,%.2f)", r, g, b, a / 255.0f);
    }
}
