/*
 * Decides whether a label counts as an icon label by checking each code point, including
 * surrogate-pair glyphs such as 🔍, against a fixed set of glyph strings.
 */
package com.ixleria.internal;

import java.util.Set;

/**
 * 行頭アイコン文字として扱う正規ラベル集合。
 *
 * <p>判定には 2 ケースある: (1) 全文字が集合に属する単独アイコン (例 "≡"),
 * (2) 先頭文字だけが集合に属し、続きが数字以外で始まるアイコンラベル (例
 * "× Close" / "⚙ Mode")。続きが数字で始まる場合はアイコンラベルとしない。</p>
 */
public final class IconGlyphs {

    /**
     * 行頭アイコン文字として closed な正規ラベルの集合。
     */
    public static final Set<String> SET = Set.of(
        "×", "✕", "✖",
        "☰", "≡",
        "⚙",
        "🔍", "🔎",
        "▼", "▲", "◀", "▶",
        "▾", "▴", "◂", "▸",
        "⇅", "↕",
        "✎", "✓", "✔", "⏸", "⏹", "📖"
    );

    /**
     * ラベル {@code label} が正規アイコンラベルか (上述の判定規則)。
     */
    public static boolean isIconLabel(String label) {
        if (label == null) return false;
        // Surrounding whitespace is ignored, so the icon must be the first non-space character.
        String s = label.strip();
        if (s.isEmpty()) return false;

        // (1) 全文字が集合内なら単独アイコンラベル。
        if (s.codePoints().allMatch(
                cp -> SET.contains(new String(Character.toChars(cp))))) return true;

        // (2) 先頭文字だけが集合内で、続きに非数字が付くアイコンラベル。
        int first = s.codePointAt(0);
        if (!SET.contains(new String(Character.toChars(first)))) return false;
        String rest = s.substring(Character.charCount(first));
        if (rest.isBlank()) return false;
        // Only the character right after the icon is tested: ×2 fails, while × Close passes
        // because its rest starts with a space.
        return !Character.isDigit(rest.charAt(0));
    }
}
