/*
 * Holds the state of the Markdown table picker: row and column counts, column alignment, and two
 * text boxes for header text and the default cell value. UI events arrive by element class or
 * source id: wheel changes the numbers, handleClick picks which box gets focus, and charTyped and
 * keyPressed send input to that box. resolveText feeds the current values to the view by key, and
 * drawCarets draws the caret of the focused box only. markdown passes the final values to
 * MarkdownToolbar to build the table text.
 */
package ralraren.experience.controller;

import ralraren.experience.render.TextCaretRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Markdown 表ビルダーのピッカー状態。
 *
 * <p>編集対象は rows / cols / align / ヘッダ・既定値の入力。</p>
 */
public final class TableBuilderState {

    // 入力ボックスの位置 (caret の描画位置に使う)。
    public static final int HEADERS_BOX_X = 12, HEADERS_BOX_Y = 84, HEADERS_BOX_W = 196;
    /**
     * The default-cell box has the same x and width as the headers box and sits 32 pixels lower;
     * drawCarets adds both sets of offsets to the shell origin.
     */
    public static final int DEFAULT_BOX_X = 12, DEFAULT_BOX_Y = 116, DEFAULT_BOX_W = 196;

    /**
     * Only wheel changes these after construction, and it keeps rows within 1..30 and cols within
     * 1..10.
     */
    private int rows = 3;
    private int cols = 2;
    /**
     * wheel wraps this value, so it stays 0, 1 or 2; alignKey turns it into a translation key.
     */
    private int align = 0; // 0=left, 1=center, 2=right

    /**
     * Headers accept at most 160 typed characters and the default cell 60; both have an empty
     * placeholder, so an empty box displays as "".
     */
    private final TextInputController headers = new TextInputController(160, "");
    private final TextInputController defaultCell = new TextInputController(60, "");

    /** 0=なし / 1=headers / 2=default (タイピング先)。 */
    private int focus = 0;

    /** フォーカスを外す (= なし)。 */
    public void resetFocus() { focus = 0; }

    // --- 代入 / クリック / タイピング -----------------------------------------

    /** ホイール ±1 で rows / cols は範囲内にクランプ、align は循環させる。 */
    public boolean wheel(String targetSourceId, double delta) {
        // Any delta that is not positive counts as -1, so a delta of exactly 0 still steps down.
        int d = delta > 0 ? 1 : -1;
        if ("md-table-rows-wheel".equals(targetSourceId)) {
            // Clamping stops at the limits instead of wrapping, e.g. rows 30 plus 1 stays 30, and
            // rows 1 minus 1 stays 1.
            rows = clamp(rows + d, 1, 30);
            return true;
        }
        if ("md-table-cols-wheel".equals(targetSourceId)) {
            cols = clamp(cols + d, 1, 10);
            return true;
        }
        if ("md-table-align-wheel".equals(targetSourceId)) {
            // Java's % keeps the sign of a negative operand, hence the extra +3: align 0 with d =
            // -1 gives ((-1 % 3) + 3) % 3 = 2, which is right-aligned.
            align = ((align + d) % 3 + 3) % 3;
            return true;
        }
        // Returning false tells the caller the wheel event was not for this picker.
        return false;
    }

    /** {@code onClick}。各入力ボックスのフォーカスを切り替える。 */
    public boolean handleClick(String[] classes) {
        // A click with no box class leaves focus as it was; only resetFocus sets it back to none.
        if (classes == null) return false;
        // The first class that names a box wins, so an element carrying both classes focuses the
        // headers box.
        for (String cls : classes) {
            switch (cls) {
                case "md-table-headers-box" -> { focus = 1; return true; }
                case "md-table-default-box" -> { focus = 2; return true; }
                default -> { }
            }
        }
        return false;
    }

    /**
     * With no focused box nothing is typed and false is returned, so the caller can handle the
     * character itself.
     */
    public boolean charTyped(char c) {
        if (focus == 1) return headers.charTyped(c);
        if (focus == 2) return defaultCell.charTyped(c);
        return false;
    }

    /**
     * Neither box registers onSubmit or onEscape, so Enter returns false and Escape clears a
     * non-empty box (or returns false if it is empty).
     */
    public boolean keyPressed(int keyCode) {
        if (focus == 1) return headers.keyPressed(keyCode);
        if (focus == 2) return defaultCell.keyPressed(keyCode);
        return false;
    }

    // --- テキスト解決 ----------------------------------------------------------

    /**
     * キーに対応する表示テキストの解決。
     *
     * @return 解決値、または対象外のキーなら {@code null}
     */
    public String resolveText(String path) {
        // null means the key does not belong to this picker.
        return switch (path) {
            case "md-table-rows-value" -> String.valueOf(rows);
            case "md-table-cols-value" -> String.valueOf(cols);
            // The label is looked up through translation on every call, so it follows the current
            // language.
            case "md-table-align" -> Component.translatable(alignKey()).getString();
            case "md-table-headers-box" -> headers.display();
            case "md-table-default-box" -> defaultCell.display();
            default -> null;
        };
    }

    /**
     * Any value other than 0 or 1 maps to right alignment.
     */
    private String alignKey() {
        return align == 0 ? "manta.editor.align_left"
                : align == 1 ? "manta.editor.align_center" : "manta.editor.align_right";
    }

    /**
     * フォーカス中の入力ボックスの caret を描く。
     *
     * @param shellX 表示原点 X
     * @param shellY 表示原点 Y
     */
    public void drawCarets(GuiGraphics g, Font font, int shellX, int shellY) {
        // The caret is placed using value(), not display(), so it follows what was actually typed.
        if (focus == 1) TextCaretRenderer.draw(g, font, headers.value(),
                shellX + HEADERS_BOX_X, shellY + HEADERS_BOX_Y + 3, HEADERS_BOX_W, 10, 0xFF4FC3F7);
        else if (focus == 2) TextCaretRenderer.draw(g, font, defaultCell.value(),
                shellX + DEFAULT_BOX_X, shellY + DEFAULT_BOX_Y + 3, DEFAULT_BOX_W, 10, 0xFF4FC3F7);
    }

    /** MarkdownToolbar で表の Markdown を組み立てる。 */
    public String markdown() {
        // Note the argument order: cols comes before rows. Raw values are passed, so the
        // placeholder never reaches the output.
        return MarkdownToolbar.tableMarkdown(cols, rows, headers.value(), align, defaultCell.value());
    }

    /**
     * Assumes min <= max; for example, clamp(0, 1, 30) gives 1 and clamp(31, 1, 30) gives 30.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
