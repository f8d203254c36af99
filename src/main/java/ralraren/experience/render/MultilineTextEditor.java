package ralraren.experience.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Multi-line text editing primitives: word-wrapping, height measurement,
 * scrolled drawing, and caret↔pixel hit-testing for a plain text/code editor.
 *
 * <h3>Usage</h3>
 * <pre>{@code
 * // Measure content height
 * int h = MultilineTextEditor.contentHeight(font, text, innerWidth, LINE_HEIGHT);
 *
 * // Draw
 * h = MultilineTextEditor.draw(g, font, value, x, y, w, viewH,
 *     scroll, caret, editable, textColor, caretColor);
 *
 * // Hit-test
 * int idx = MultilineTextEditor.caretIndexAt(font, text, x, y, w, LINE_HEIGHT);
 * }</pre>
 */
public final class MultilineTextEditor {

    private MultilineTextEditor() {}

    /** Inner text padding (px) — also used by the caller's rect offset. */
    public static final int PAD = 3;

    /** Height of one text line in pixels. */
    public static int lineHeight(Font font) { return font.lineHeight + 2; }

    // ── Layout ──────────────────────────────────────────────────────────────

    private static List<Row> layout(Font font, String text, int innerW) {
        List<Row> rows = new ArrayList<>();
        // A zero or negative inner width is raised to 1; wrapEnd still emits one character per row
        // in that case.
        int wrap = Math.max(1, innerW);
        int lineStart = 0;
        // The -1 limit keeps trailing empty strings, so "ab\n" splits into ["ab", ""] and a
        // trailing newline gets its own empty row for the caret.
        for (String line : text.split("\n", -1)) {
            if (line.isEmpty()) {
                rows.add(new Row(lineStart, lineStart, ""));
            } else {
                int start = 0;
                while (start < line.length()) {
                    int end = wrapEnd(font, line, start, wrap);
                    rows.add(new Row(lineStart + start, lineStart + end, line.substring(start, end)));
                    start = end;
                }
            }
            // The +1 counts the '\n' that split removed, so Row start/end stay indices into the
            // full text rather than into the line.
            lineStart += line.length() + 1;
        }
        return rows;
    }

    /** End (exclusive) of the visual row starting at {@code start}, soft-wrapping at spaces. */
    private static int wrapEnd(Font font, String line, int start, int maxW) {
        int end = start;
        int lastSpace = -1;
        int col = 0;
        while (end < line.length()) {
            int cw = font.width(String.valueOf(line.charAt(end)));
            // Breaks only once the row holds at least one character, so a glyph wider than maxW
            // still occupies a row alone.
            if (col + cw > maxW && end > start) break;
            if (line.charAt(end) == ' ') lastSpace = end;
            col += cw;
            end++;
        }
        // Only when the line was cut, move the break to just after the last space so words stay
        // whole and the space ends the upper row.
        if (end < line.length() && lastSpace >= start) end = lastSpace + 1;
        // Guarantees progress so the loop in layout always terminates.
        if (end <= start) end = start + 1;
        return end;
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /** Total pixel height needed to display {@code text} at {@code innerW}. */
    public static int contentHeight(Font font, String text, int innerW, int lineH) {
        // An empty text still splits into one empty row, so the height is at least one line.
        return Math.max(1, layout(font, text, innerW - PAD * 2).size()) * lineH;
    }

    /**
     * Draw wrapped text inside {@code (x,y,innerW)} with the given scroll offset.
     *
     * @param y       editor top edge in screen coords
     * @param viewH   editor height in pixels
     * @param scroll  vertical scroll offset in pixels
     * @return total content height in pixels
     */
    public static int draw(GuiGraphics g, Font font, String text, int x, int y,
                            int innerW, int viewH, int scroll, int caret,
                            boolean focused, int textColor, int cursorColor) {
        int lh = lineHeight(font);
        List<Row> rows = layout(font, text, innerW - PAD * 2);
        int textTop = y - scroll;
        int rowY = textTop;
        for (int i = 0; i < rows.size(); i++, rowY += lh) {
            // Only draw rows that are within the visible viewport
            if (rowY + lh < y || rowY > y + viewH) continue;
            String s = rows.get(i).text();
            if (!s.isEmpty()) g.drawString(font, s, x + PAD, rowY + 1, textColor, false);
        }
        // Caret
        if (focused && TextCaretRenderer.isVisible()) {
            int[] cr = caretRowCol(rows, caret);
            Row row = rows.get(cr[0]);
            int colX = Math.min(cr[1], row.text().length());
            int cx = x + PAD + font.width(row.text().substring(0, colX));
            int ry = textTop + cr[0] * lh;
            // Fixed 9px bar starting 1px below the row top, matching the rowY + 1 text offset.
            g.fill(cx, ry + 1, cx + 1, ry + 1 + 9, cursorColor);
        }
        return rows.size() * lh;
    }

    /**
     * Map a pixel position to the caret index in the full text.
     */
    public static int caretIndexAt(Font font, String text, int mx, int my,
                                     int innerW, int lh) {
        List<Row> rows = layout(font, text, innerW - PAD * 2);
        // Clamps to the first or last row, so clicks above or below the text snap to the nearest
        // row.
        int row = Math.max(0, Math.min(rows.size() - 1, my / lh));
        Row r = rows.get(row);
        return r.start() + columnAt(font, r.text(), mx - PAD);
    }

    // ── Internal helpers ────────────────────────────────────────────────────

    private static int[] caretRowCol(List<Row> rows, int caret) {
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // A caret equal to a row's end matches that row first, so at a wrap boundary it shows
            // at the end of the upper row.
            if (caret <= r.end()) return new int[]{i, Math.max(0, caret - r.start())};
        }
        // A caret past the end of the text falls back to the last row.
        Row last = rows.get(rows.size() - 1);
        return new int[]{rows.size() - 1, Math.max(0, caret - last.start())};
    }

    private static int columnAt(Font font, String line, int mx) {
        if (mx <= 0) return 0;
        for (int i = 1; i <= line.length(); i++) {
            // Returns the longest prefix that still fits within mx, so a click inside a glyph
            // lands before it.
            if (font.width(line.substring(0, i)) > mx) return i - 1;
        }
        return line.length();
    }

    /** A single visual row after word-wrapping — maps to a text range. */
    record Row(int start, int end, String text) {}
}
