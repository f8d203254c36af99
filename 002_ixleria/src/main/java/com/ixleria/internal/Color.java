/*
 * Turns CSS color text into an immutable RGBA record whose channels are normally 0-255, and
 * formats it back as CSS. parse trims and lowercases its input, then looks it up in the shared
 * NAMED_COLORS table or decodes a leading '#' as hex. parseFunction handles rgb, rgba, hsl and
 * hsla from already tokenized CssTerm arguments, and the hsl forms go through fromHsl and
 * hueToRgb. Unknown names, unknown functions, unsupported hex lengths, bad hex digits and too few
 * arguments all give opaque BLACK rather than an exception.
 */
package com.ixleria.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a color with alpha channel.
 */
public record Color(int r, int g, int b, int a) {
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
    public static final Color BLACK = new Color(0, 0, 0, 255);
    public static final Color WHITE = new Color(255, 255, 255, 255);

    /**
     * Keys are all lowercase, and they match only because parse lowercases its input before the
     * lookup. The static block fills the table once. Alias pairs such as gray and grey map to
     * separate but equal records.
     */
    private static final Map<String, Color> NAMED_COLORS = new HashMap<>();

    static {
        NAMED_COLORS.put("transparent", TRANSPARENT);
        NAMED_COLORS.put("black", BLACK);
        NAMED_COLORS.put("white", WHITE);
        NAMED_COLORS.put("red", new Color(255, 0, 0, 255));
        NAMED_COLORS.put("green", new Color(0, 128, 0, 255));
        NAMED_COLORS.put("blue", new Color(0, 0, 255, 255));
        NAMED_COLORS.put("yellow", new Color(255, 255, 0, 255));
        NAMED_COLORS.put("cyan", new Color(0, 255, 255, 255));
        NAMED_COLORS.put("magenta", new Color(255, 0, 255, 255));
        NAMED_COLORS.put("orange", new Color(255, 165, 0, 255));
        NAMED_COLORS.put("purple", new Color(128, 0, 128, 255));
        NAMED_COLORS.put("pink", new Color(255, 192, 203, 255));
        NAMED_COLORS.put("gray", new Color(128, 128, 128, 255));
        NAMED_COLORS.put("grey", new Color(128, 128, 128, 255));
        NAMED_COLORS.put("silver", new Color(192, 192, 192, 255));
        NAMED_COLORS.put("maroon", new Color(128, 0, 0, 255));
        NAMED_COLORS.put("olive", new Color(128, 128, 0, 255));
        NAMED_COLORS.put("lime", new Color(0, 255, 0, 255));
        NAMED_COLORS.put("aqua", new Color(0, 255, 255, 255));
        NAMED_COLORS.put("teal", new Color(0, 128, 128, 255));
        NAMED_COLORS.put("navy", new Color(0, 0, 128, 255));
        NAMED_COLORS.put("fuchsia", new Color(255, 0, 255, 255));

        // Additional CSS named colors for better compatibility
        NAMED_COLORS.put("darkgray", new Color(169, 169, 169, 255));
        NAMED_COLORS.put("darkgrey", new Color(169, 169, 169, 255));
        NAMED_COLORS.put("lightgray", new Color(211, 211, 211, 255));
        NAMED_COLORS.put("lightgrey", new Color(211, 211, 211, 255));
        NAMED_COLORS.put("coral", new Color(255, 127, 80, 255));
        NAMED_COLORS.put("tomato", new Color(255, 99, 71, 255));
        NAMED_COLORS.put("gold", new Color(255, 215, 0, 255));
        NAMED_COLORS.put("skyblue", new Color(135, 206, 235, 255));
        NAMED_COLORS.put("steelblue", new Color(70, 130, 180, 255));
        NAMED_COLORS.put("slategray", new Color(112, 128, 144, 255));
        NAMED_COLORS.put("indianred", new Color(205, 92, 92, 255));
        NAMED_COLORS.put("darkblue", new Color(0, 0, 139, 255));
        NAMED_COLORS.put("darkgreen", new Color(0, 100, 0, 255));
        NAMED_COLORS.put("darkred", new Color(139, 0, 0, 255));
        NAMED_COLORS.put("whitesmoke", new Color(245, 245, 245, 255));
    }

    /**
     * Parses a color from a CSS color string.
     */
    public static Color parse(String value) {
        // A null or empty string gives opaque BLACK, not TRANSPARENT. A string of only whitespace
        // also ends as BLACK, because it trims to an empty key that matches nothing and has no
        // '#'.
        if (value == null || value.isEmpty()) {
            return BLACK;
        }

        // Trimming and lowercasing let input such as " Red " match the "red" key.
        value = value.trim().toLowerCase();

        Color named = NAMED_COLORS.get(value);
        if (named != null) return named;

        // Only the text after '#' reaches parseHex, so "#ff8000" is decoded from "ff8000" as
        // (255,128,0,255).
        if (value.startsWith("#")) {
            return parseHex(value.substring(1));
        }
        return BLACK;

    }

    /**
     * Parses CSS color functions like rgb(), rgba(), hsl(), hsla().
     */
    public static Color parseFunction(String function, List<CssTerm> args) {
        // Function names match without regard to case. Any other name, such as "hwb", gives BLACK.
        return switch (function.toLowerCase()) {
            case "rgb" -> parseRgb(args);
            case "rgba" -> parseRgba(args);
            case "hsl" -> parseHsl(args);
            case "hsla" -> parseHsla(args);
            default -> BLACK;
        };
    }

    private static Color parseHex(String hex) {
        try {
            // In the short forms each digit is multiplied by 17 to repeat the nibble, so "a" (10)
            // becomes 170, which is 0xaa.
            if (hex.length() == 3) {
                // #RGB -> #RRGGBB
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                return new Color(r, g, b, 255);
            }
            if (hex.length() == 4) {
                // #RGBA -> #RRGGBBAA
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                int a = Integer.parseInt(hex.substring(3, 4), 16) * 17;
                return new Color(r, g, b, a);
            }
            if (hex.length() == 6) {
                // #RRGGBB
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                return new Color(r, g, b, 255);
            }
            // In the eight-digit form alpha comes last, so "ff000080" gives red with a = 128.
            if (hex.length() == 8) {
                // #RRGGBBAA
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                int a = Integer.parseInt(hex.substring(6, 8), 16);
                return new Color(r, g, b, a);
            }
        } catch (NumberFormatException ignored) {
        }

        return BLACK; // Fallback
    }

    private static Color parseRgb(List<CssTerm> args) {
        // Arguments beyond the third are ignored, so an alpha passed to rgb() has no effect and
        // the result is always opaque.
        if (args.size() >= 3) {
            int r = toChannel(args.get(0));
            int g = toChannel(args.get(1));
            int b = toChannel(args.get(2));
            return new Color(r, g, b, 255);
        }
        return BLACK;
    }

    private static Color parseRgba(List<CssTerm> args) {
        if (args.size() >= 4) {
            int r = toChannel(args.get(0));
            int g = toChannel(args.get(1));
            int b = toChannel(args.get(2));

            // Alpha can be 0-1 or 0-100%
            int a;
            // Both scales truncate: 50% gives 50 × 2.55 = 127.5, and 0.5 gives 127.5, so each ends
            // as 127.
            if (args.get(3).unit() == CssTerm.Unit.PERCENTAGE) {
                a = (int) (args.get(3).value() * 2.55f); // 0-100% -> 0-255
            } else {
                a = (int) (args.get(3).value() * 255); // 0-1 -> 0-255
            }

            // The clamp keeps alphas such as 1.5 or -0.2 within 0-255.
            return new Color(r, g, b, Math.clamp(a, 0, 255));
        }
        // With fewer than four arguments the call falls back to rgb(), which gives an opaque color
        // or BLACK.
        return parseRgb(args);
    }

    private static Color parseHsl(List<CssTerm> args) {
        if (args.size() >= 3) {
            // The numeric values are used as they are; the units of the hue, saturation and
            // lightness terms are not consulted.
            float h = args.get(0).value() / 360f; // Hue: 0-360 -> 0-1
            float s = args.get(1).value() / 100f; // Saturation: 0-100% -> 0-1
            float l = args.get(2).value() / 100f; // Lightness: 0-100% -> 0-1
            return fromHsl(h, s, l, 255);
        }
        return BLACK;
    }

    private static Color parseHsla(List<CssTerm> args) {
        if (args.size() >= 4) {
            float h = args.get(0).value() / 360f;
            float s = args.get(1).value() / 100f;
            float l = args.get(2).value() / 100f;
            // The alpha rule matches parseRgba: a percentage is scaled by 2.55, and a plain number
            // by 255.
            float alphaScale = args.get(3).unit() == CssTerm.Unit.PERCENTAGE ? 2.55f : 255;
            int a = Math.clamp((int) (args.get(3).value() * alphaScale), 0, 255);
            return fromHsl(h, s, l, a);
        }
        return parseHsl(args);
    }

    private static Color fromHsl(float h, float s, float l, int a) {
        float r, g, b;
        // Zero saturation gives a grey whose three channels all equal the lightness.
        if (s == 0) {
            r = g = b = l;
        } else {
            // Example: hsl(0,100%,50%) gives l = 0.5 and s = 1, so q = 1 and p = 0. Red samples t
            // = 1/3, which gives q = 1. Green samples t = 0, which gives 0. Blue samples t = -1/3,
            // which wraps to 2/3 and gives p = 0. The result is (255,0,0).
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;

            r = hueToRgb(p, q, h + 1f / 3f);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1f / 3f);
        }

        // Channels are truncated, not rounded, so a lightness of 0.5 with no saturation gives 127.
        return new Color((int) (r * 255), (int) (g * 255), (int) (b * 255), a);
    }

    private static float hueToRgb(float p, float q, float t) {
        // t is moved into 0-1 by a single period, which covers the ±1/3 offsets that fromHsl adds
        // to hues in 0-1.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1.0f / 6) return p + (q - p) * 6 * t;
        if (t < 1.0f / 2) return q;
        if (t < 2.0f / 3) return p + (q - p) * (2.0f / 3 - t) * 6;
        return p;
    }

    private static int toChannel(CssTerm term) {
        // The value is truncated toward zero and then clamped, so 12.9 gives 12, 300 gives 255 and
        // -4 gives 0.
        return Math.clamp((int) term.value(), 0, 255);
    }

    @Override
    public String toString() {
        // An opaque color prints as lowercase "#rrggbb". Any other alpha prints as rgba() with
        // alpha as a fraction to two decimals, so a = 128 prints 0.50.
        if (a == 255) {
            return String.format("#%02x%02x%02x", r, g, b);
        }
        return String.format("rgba(%d,%d,%d,%.2f)", r, g, b, a / 255f);
    }
}
