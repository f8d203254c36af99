/*
 * Static markdown helpers for a MultilineTextInputController. handleClick turns a clicked
 * "md-tool-" tag into an action name, and apply edits the text at the caret for that action.
 * hoveredAction and hoveredActionH map the mouse position over a vertical or horizontal button
 * strip to an action name, for which tooltipKey and helpKey build translation keys. The editing
 * helpers insert text at the caret and then move the caret back, relative to where the insert left
 * it. tableMarkdown builds table text, which the caller inserts through insertBlock.
 */
package ralraren.experience.controller;

import com.ixleria.api.controller.MultilineTextInputController;

/**
 * 多行テキスト入力欄用の markdown ツールバー。クリック処理・ホバー判定・挿入処理を提供する。
 */
public final class MarkdownToolbar {
    /** 対応する操作ボタンの class suffix。 */
    public static final String[] ACTIONS = {
            "h", "bold", "italic", "strike", "list", "ordered", "checklist", "table", "quote", "code", "hr", "link", "image"};
    /**
     * Stripped from a clicked tag to obtain the action name passed to apply.
     */
    public static final String CLASS_PREFIX = "md-tool-";

    /**
     * Not instantiable; every member is static.
     */
    private MarkdownToolbar() {}

    /**
     * クリック処理: クリックタグ列から操作ボタンを引き、controller を整形する。
     * 操作ボタンに当たれば true。item / table ボタンや該当なしは false (呼び出し側で処理)。
     */
    public static boolean handleClick(String[] tags, MultilineTextInputController controller) {
        if (tags == null) return false;
        for (String cls : tags) {
            // Null tags and tags without the prefix are skipped; the first prefixed tag decides
            // the result.
            if (cls == null || !cls.startsWith(CLASS_PREFIX)) continue;
            String action = cls.substring(CLASS_PREFIX.length());
            // "item" and "table" return false without editing, so the caller can handle them
            // itself; apply's "table" case is reached only when apply is called directly.
            if ("item".equals(action)) return false;
            if ("table".equals(action)) return false;
            // An unknown suffix such as "md-tool-foo" falls to apply's empty default, yet the
            // click still counts as handled.
            apply(action, controller);
            return true;
        }
        return false;
    }

    /** ツールチップの翻訳キー。 */
    public static String tooltipKey(String action) {
        // Built by concatenation, with no check that the action is listed in ACTIONS.
        return "manta.editor.tip_" + action;
    }

    /** 説明文の翻訳キー。 */
    public static String helpKey(String action) {
        return "manta.editor.help_" + action;
    }

    /**
     * 縦並びボタン群上のホバー suffix を引き当てる。
     * {@code btnSize} のセルを {@code btnStride} 間隔で縦に並べた項目を
     * (x..x+w 内、項目の y 帯内) で hit させ、suffix を返す。外なら null。
     */
    public static String hoveredAction(int x, int y, int w, int btnSize, int btnStride,
                                       String[] parts, double mouseX, double mouseY) {
        if (mouseX < x || mouseX >= x + w) return null;
        // The cast truncates toward zero, so a mouseY less than one pixel above y still gives rel
        // 0 and can hit the first button.
        int rel = (int) (mouseY - y);
        if (rel < 0) return null;
        // Example: y 10, btnSize 16, btnStride 20. mouseY 53 gives rel 43, idx 2 and offset 3,
        // returning parts[2]. mouseY 48 gives rel 38, idx 1 and offset 18, which is at least 16
        // and so falls in the gap, returning null.
        int idx = rel / btnStride;
        if (idx < 0 || idx >= parts.length) return null;
        // Rejects the gap between one button's cell and the start of the next stride.
        if (rel - idx * btnStride >= btnSize) return null;
        return parts[idx];
    }

    /**
     * 横並びボタン群上のホバー suffix を引き当てる ({@link #hoveredAction} の横版)。
     * {@code btnSize} のセルを {@code btnStride} 間隔で横に並べた項目を
     * (y..y+h 内、項目の x 帯内) で hit させ、suffix を返す。外なら null。
     */
    public static String hoveredActionH(int x, int y, int btnSize, int h,
                                        int btnStride, String[] parts, double mouseX, double mouseY) {
        // Same arithmetic as hoveredAction with the axes swapped: the y band is checked first,
        // then the x offset is divided by the stride.
        if (mouseY < y || mouseY >= y + h) return null;
        int rel = (int) (mouseX - x);
        if (rel < 0) return null;
        int idx = rel / btnStride;
        if (idx < 0 || idx >= parts.length) return null;
        if (rel - idx * btnStride >= btnSize) return null;
        return parts[idx];
    }

    /** 指定の action 1 件を整形する。 */
    public static void apply(String action, MultilineTextInputController c) {
        // Any action not listed does nothing.
        switch (action) {
            case "h" -> block(c, "# ");
            case "bold" -> wrap(c, "**", "**");
            case "italic" -> wrap(c, "*", "*");
            case "strike" -> wrap(c, "~~", "~~");
            case "list" -> block(c, "- ");
            case "ordered" -> block(c, "1. ");
            case "checklist" -> block(c, "- [ ] ");
            case "table" -> blockBack(c, """
                    | A | B |
                    | --- | --- |
                    | 1 | 2 |""", 0);
            case "quote" -> block(c, "> ");
            // The fence string is 8 characters long; stepping back 4 from the end leaves the caret
            // on the empty line between the two fences.
            case "code" -> blockBack(c, "```\n\n```", 4);
            case "hr" -> blockBack(c, "---\n", 0);
            case "link" -> wrap(c, "[", "](url)");
            // Inserted as is, without the line-start newline that block adds, and the caret is not
            // moved back.
            case "image" -> c.insertAtCaret("![alt](bws:manta:path.png)");
            default -> {}
        }
    }

    /** カーソル位置に mcitem 画像を挿入する。 */
    public static void insertItem(MultilineTextInputController c, String itemId) {
        // Goes through block so the image starts on its own line.
        block(c, "![item](mcitem:" + itemId + ")");
    }

    /** 指定サイズのマークダウン表を生成する (見出し・データは空欄、左寄せ)。 */
    public static String tableMarkdown(int cols, int rows) {
        // Defaults: no headers, left alignment (0) and blank data cells.
        return tableMarkdown(cols, rows, "", 0, "");
    }

    /**
     * マークダウン表を生成する。列数は 1..10、行数は 1..30 に丸める。
     * @param headers 見出しをカンマ区切りで (例 "Name,Age")。不足しているセルは空欄。
     * @param align 1=中央 / 2=右 / それ以外=左
     * @param cellText 全データセルに入れる文字列。null / 空白なら空欄
     */
    public static String tableMarkdown(int cols, int rows, String headers, int align, String cellText) {
        // Example: cols 0 becomes 1 and cols 15 becomes 10; rows are clamped to 1..30 the same
        // way.
        int c = Math.max(1, Math.min(cols, 10));
        int r = Math.max(1, Math.min(rows, 30));
        // String.split drops trailing empty strings, and headers beyond the column count are
        // ignored; "a,,b" leaves the middle header blank.
        String[] h = headers == null ? new String[0] : headers.split(",");
        // Any value other than 1 or 2, including 0 and negatives, gives left alignment.
        String alignMark = align == 1 ? " :---: " : align == 2 ? " ---: " : " :--- ";
        // Example: tableMarkdown(2, 1, "Name", 2, "x") returns "| Name |   |", then "| ---: | ---:
        // |", then "| x | x |".
        String cell = cellText == null || cellText.isBlank() ? "   " : " " + cellText.trim() + " ";
        StringBuilder sb = new StringBuilder("|");
        for (int j = 0; j < c; j++) {
            String hd = j < h.length ? h[j].trim() : "";
            sb.append(hd.isEmpty() ? "   " : " " + hd + " ").append("|");
        }
        // Rows are joined with newlines, and no newline follows the last row.
        sb.append("\n|");
        for (int j = 0; j < c; j++) sb.append(alignMark).append("|");
        for (int i = 0; i < r; i++) {
            sb.append("\n|");
            for (int j = 0; j < c; j++) sb.append(cell).append("|");
        }
        return sb.toString();
    }

    /** カーソル位置にブロックを挿入する。 */
    public static void insertBlock(MultilineTextInputController c, String text) {
        block(c, text);
    }

    /** カーソル位置に open + close を挿入し、close の前にカーソルを置く。 */
    private static void wrap(MultilineTextInputController c, String open, String close) {
        c.insertAtCaret(open + close);
        // Example: for bold, "****" is inserted and the caret steps back 2 to sit between the
        // markers; for link, the caret steps back 6, landing between "[" and "]".
        c.setCaret(c.caret() - close.length());
    }

    /** 前に改行を補う (既に行頭ならそのまま) して block を挿入する。 */
    private static void block(MultilineTextInputController c, String add) {
        String v = c.value();
        int caret = c.caret();
        // A caret at 0 or past the end of the text counts as line start. Example: text "abc" with
        // the caret at 3 sees 'c', so a newline is prepended.
        boolean atLineStart = caret <= 0 || caret > v.length() || v.charAt(caret - 1) == '\n';
        c.insertAtCaret((atLineStart ? "" : "\n") + add);
    }

    /** block を挿入してカーソルを backOffset 字戻す (コードフェンス内部など)。 */
    private static void blockBack(MultilineTextInputController c, String add, int backOffset) {
        block(c, add);
        // The offset is measured from the caret after the whole insert, so any newline prepended
        // by block does not affect where the caret lands.
        c.setCaret(c.caret() - backOffset);
    }

}
