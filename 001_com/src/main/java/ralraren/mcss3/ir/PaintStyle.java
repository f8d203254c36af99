package ralraren.mcss3.ir;

import com.ixleria.internal.Binding;

import java.util.Locale;

/**
 * Resolved paint attributes. All colors are ARGB ints.
 */
public record PaintStyle(
        /** Background ARGB. */
        int bgArgb,
        /** Text / glyph color ARGB. */
        int colorArgb,
        /** Border color ARGB. */
        int borderColorArgb,
        int hoverBgArgb,
        int hoverColorArgb,
        int hoverBorderColorArgb,
        /** Dynamic background/color/border bindings. */
        Binding bgBinding,
        Binding colorBinding,
        Binding borderColorBinding,
        int borderWidth,
        int borderRadius,
        boolean fontBold,
        PaintStyle.TextAlign textAlign) {

    /** Horizontal text alignment within a node's box. */
    public enum TextAlign {
        LEFT, CENTER, RIGHT;

        /** Case-insensitive; unknown / null defaults to {@link #LEFT}. */
        public static TextAlign fromJsonString(String s) {
            if (s == null) return LEFT;
            switch(s.toLowerCase(Locale.ROOT)) {
                case "center": return CENTER;
                case "right": return RIGHT;
                default: return LEFT;
            }
        }
    }
}
