/*
 * Holds the settings of a table-insert dialog (row count, column count, alignment and two text
 * boxes) and builds the table Markdown from them. wheel adjusts the three numeric settings, and
 * handleClick chooses which box receives charTyped and keyPressed. resolveText supplies the labels
 * and box contents shown in the layout, and drawCarets draws a caret in the focused box. Focus is
 * kept in a local int, and neither box's own focus() is called.
 */
package com.ixleria.api.controller;

import ralraren.experience.controller.MarkdownToolbar;
import ralraren.experience.render.TextCaretRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 表挿入支援の状態コントローラ。
 */
public final class TableBuilderState {

    // 入力枠座標
    public static final int HEADERS_BOX_X = 12;
    /**
     * drawCarets adds these offsets to the layout origin it is given; the default-cell box sits
     * 32px below the headers box.
     */
    public static final int HEADERS_BOX_Y = 84;
    public static final int HEADERS_BOX_W = 196;
    public static final int DEFAULT_BOX_X = 12;
    public static final int DEFAULT_BOX_Y = 116;
    public static final int DEFAULT_BOX_W = 196;

    /**
     * Starts at 3 rows by 2 columns; wheel keeps rows within 1..30 and columns within 1..10.
     */
    private int rows = 3;
    private int cols = 2;
    private int align = 0; // 0=left 1=center 2=right

    /**
     * The headers box takes up to 160 code points and the default-cell box 60. Both have an empty
     * placeholder, so display() shows the typed text or nothing.
     */
    private final TextInputController headers =
            new TextInputController(160, "");
    private final TextInputController defaultCell =
            new TextInputController(60, "");

    /** 0=なし 1=ヘッダー 2=既定セル */
    private int focus = 0;

    public void resetFocus() {
        focus = 0;
    }

    /** 行数・列数・揃えをホイールで変える。対象外なら false。 */
    public boolean wheel(String targetId, double delta) {
        // Only the sign of delta counts, so one notch moves one step; a zero delta counts as a
        // step down.
        int d = delta > 0 ? 1 : -1;
        if ("md-table-rows-wheel".equals(targetId)) {
            rows = clamp(rows + d, 1, 30);
            return true;
        }
        if ("md-table-cols-wheel".equals(targetId)) {
            cols = clamp(cols + d, 1, 10);
            return true;
        }
        if ("md-table-align-wheel".equals(targetId)) {
            // Adding 3 before the second modulo keeps the result in 0..2 for negative steps: align
            // 0 with d -1 gives -1 % 3 = -1, then +3 = 2, so it wraps to right.
            align = ((align + d) % 3 + 3) % 3;
            return true;
        }
        return false;
    }

    /**
     * クリック対象のクラスで入力枠にフォーカスを移す。該当なしなら false。
     */
    public boolean handleClick(String[] targetClasses) {
        if (targetClasses == null) {
            return false;
        }
        // The first class in the array that names a box decides focus. If no class matches, focus
        // is left as it was.
        for (String c : targetClasses) {
            switch (c) {
                case "md-table-headers-box" -> {
                    focus = 1;
                    return true;
                }
                case "md-table-default-box" -> {
                    focus = 2;
                    return true;
                }
                default -> { }
            }
        }
        return false;
    }

    /** 焦点が入力枠にあるときだけ消費する。 */
    public boolean charTyped(char c) {
        // With focus 0 nothing is consumed, so the caller can route the key elsewhere.
        if (focus == 1) {
            return headers.charTyped(c);
        }
        if (focus == 2) {
            return defaultCell.charTyped(c);
        }
        return false;
    }

    public boolean keyPressed(int keyCode) {
        if (focus == 1) {
            return headers.keyPressed(keyCode);
        }
        if (focus == 2) {
            return defaultCell.keyPressed(keyCode);
        }
        return false;
    }

    /**
     * 動的文言解決。未知のキーなら null。
     */
    public String resolveText(String key) {
        // A String switch throws NullPointerException on a null key, so key must be non-null.
        return switch (key) {
            case "md-table-rows-value" -> String.valueOf(rows);
            case "md-table-cols-value" -> String.valueOf(cols);
            // The alignment label is translated again on every call, so it follows the current
            // language.
            case "md-table-align" ->
                    Component.translatable(alignKey()).getString();
            case "md-table-headers-box" -> headers.display();
            case "md-table-default-box" -> defaultCell.display();
            default -> null;
        };
    }

    private String alignKey() {
        return align == 0 ? "manta.editor.align_left"
                : align == 1 ? "manta.editor.align_center" : "manta.editor.align_right";
    }

    /**
     * フォーカス中の入力枠にキャレットを描く。
     */
    public void drawCarets(GuiGraphics g, Font font, int layoutX, int layoutY) {
        // The caret row starts 3px below the box top and is 10px high, inside the box width.
        if (focus == 1) {
            TextCaretRenderer.draw(g, font, headers.value(),
                    layoutX + HEADERS_BOX_X, layoutY + HEADERS_BOX_Y + 3,
                    HEADERS_BOX_W, 10, 0xFF4FC3F7);
        } else if (focus == 2) {
            TextCaretRenderer.draw(g, font, defaultCell.value(),
                    layoutX + DEFAULT_BOX_X, layoutY + DEFAULT_BOX_Y + 3,
                    DEFAULT_BOX_W, 10, 0xFF4FC3F7);
        }
    }

    /** 現在の設定から表の Markdown テキストを組み立てて返す。 */
    public String markdown() {
        // Note the argument order: columns come before rows here.
        return MarkdownToolbar.tableMarkdown(
                cols, rows, headers.value(), align, defaultCell.value());
    }

    private static int clamp(int v, int min, int max) {
        // Clamps v into the range min..max; it assumes min <= max.
        return Math.max(min, Math.min(max, v));
    }
}
