/*
 * Holds a button's immutable look: static ARGB colours for the normal and hover states, an
 * optional Binding for each of the three base colours, border width and radius, a bold flag and a
 * text alignment. Its accessors expose the same record fields under getter-style names and under a
 * short set that pairs each base colour with its binding. The nested TextAlign turns a
 * configuration string into an alignment.
 */
package com.ixleria.internal;

/**
 * ボタンの外観スタイル（静的 + バインディング対応）。
 *
 * <p>静的な {@code bgArgb} / {@code colorArgb} と、
 * {@code bgBinding} / {@code colorBinding} による動的バインディングを保持する。
 */
public record ButtonStyle(
        // ── 静的スタイル ─────────────────────────────
        int bgArgb,
        int colorArgb,
        int borderColorArgb,
        // ── ホバースタイル ────────────────────────────────
        int hoverBgArgb,
        int hoverColorArgb,
        int hoverBorderColorArgb,
        // ── バインディング（動的値） ────────────────────────
        Binding bgBinding,
        Binding colorBinding,
        Binding borderColorBinding,
        // ── 拡張 ────────────────────────────────────────
        int borderWidth,
        int borderRadius,
        boolean fontBold,
        TextAlign textAlign) {

    /** テキストの横方向揃え。 */
    public enum TextAlign {
        LEFT, CENTER, RIGHT;

        /** 文字列（"left"/"center"/"right"）から変換。不正値は {@code LEFT}。 */
        public static TextAlign parse(String s) {
            // A null input returns LEFT here, before toLowerCase could throw a
            // NullPointerException.
            if (s == null) return LEFT;
            // Lowercasing makes the match case-insensitive, so "Center" and "CENTER" both give
            // CENTER, while unmatched text such as "middle" falls through to LEFT.
            return switch (s.toLowerCase()) {
                case "center" -> CENTER;
                case "right"  -> RIGHT;
                default       -> LEFT;
            };
        }
    }

    /** 静的な背景色を返す。 */
    public int getBgArgb() { return bgArgb; }

    /** 静的なテキスト色を返す。 */
    public int getColorArgb() { return colorArgb; }

    /** 静的な枠線色を返す。 */
    public int getBorderColorArgb() { return borderColorArgb; }

    /** ホバー時の背景色を返す。 */
    public int getHoverBgArgb() { return hoverBgArgb; }

    /** ホバー時のテキスト色を返す。 */
    public int getHoverColorArgb() { return hoverColorArgb; }

    /** ホバー時の枠線色を返す。 */
    public int getHoverBorderColorArgb() { return hoverBorderColorArgb; }

    /** 背景色のバインディングを返す。 */
    public Binding getBgBinding() { return bgBinding; }

    /** テキスト色のバインディングを返す。 */
    public Binding getColorBinding() { return colorBinding; }

    /** 枠線色のバインディングを返す。 */
    public Binding getBorderColorBinding() { return borderColorBinding; }

    // The same values under the names the binding index reads: background, border and text colour.
    public int background() { return bgArgb; }
    public Binding backgroundBinding() { return bgBinding; }
    public int border() { return borderColorArgb; }
    public Binding borderBinding() { return borderColorBinding; }
    /**
     * text() and textBinding() return colorArgb and colorBinding, so they always agree with
     * getColorArgb() and getColorBinding().
     */
    public int text() { return colorArgb; }
    public Binding textBinding() { return colorBinding; }

    /** 枠線幅。 */
    public int getBorderWidth() { return borderWidth; }

    /** 角丸半径。 */
    public int getBorderRadius() { return borderRadius; }

    /** フォント太字。 */
    public boolean isFontBold() { return fontBold; }

    /** テキスト横揃え。 */
    public TextAlign getTextAlign() { return textAlign; }
}
