/*
 * Holds the text of a multi-line input field as a UTF-16 buffer plus one caret index, and applies
 * typed characters, key presses and clipboard actions to them. charTyped, keyPressed,
 * insertAtCaret and pasteFromClipboard each edit the buffer at the caret, move the caret past or
 * onto the change, and then fire onChange. setValue and clear replace the text outright. The
 * length limit is counted in code points, and Backspace, Delete and the arrow keys move by whole
 * code points so a surrogate pair is never split. Focus is not stored here but in the shared
 * CaretOwner, which focus, blur and isFocused update or query.
 */
package com.ixleria.api.controller;

import com.ixleria.internal.CaretOwner;
import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.ComponentSpec.Accessibility;
import com.ixleria.internal.ComponentSpec.Prop;
import com.ixleria.internal.ComponentSpec.PropKind;
import com.ixleria.internal.ComponentSpec.Semantics;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * 多行テキスト入力コントローラ。
 *
 * <p>1 本のカーソル (挿入位置) を持ち、Enter で改行 / Ctrl+Enter で送信。
 * HOME / END は現在行の先頭 / 末尾へ移動する。
 *
 * <p><strong>範囲選択は持たない。</strong>Ctrl+C / Ctrl+V は全文対象。
 */
public final class MultilineTextInputController {

    /**
     * Edited text in UTF-16 units; a surrogate pair takes two chars here but counts as one toward
     * maxLength.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Insertion point as a UTF-16 index into buffer. Every method that moves it keeps it within
     * 0..buffer.length().
     */
    private int caret = 0;
    /**
     * Upper bound counted in code points, enforced by charTyped, Enter in keyPressed,
     * insertAtCaret and pasteFromClipboard.
     */
    private final int maxLength;
    /**
     * Null until registered; fireChange runs it after edits.
     */
    private Runnable onChange;
    /**
     * When null, Ctrl+Enter is not consumed: keyPressed returns false and inserts no newline
     * either.
     */
    private Runnable onSubmit;
    /**
     * When null, Escape is reported as not handled.
     */
    private Runnable onEscape;

    static {
        // Runs once when the class is initialized, registering this component's description and
        // sample layout JSON with SpecRegistry before any instance exists.
        SpecRegistry.register(new ComponentSpec(
            "MultilineTextInput",
            List.of("mc-textarea"),
            Map.of(
                "value", PropKind.STRING,
                "caret", PropKind.CANVAS
            ),
            List.of(), List.of(),
            new Semantics(
                List.of(
                    new Prop("maxLength", PropKind.NUMBER, true, "",
                        "超過分は charTyped / paste が黙って捨てる"),
                    new Prop("caret", PropKind.NUMBER, false, "0",
                        "0..length に clamp。単行版と違い挿入位置を持つ"),
                    new Prop("onChange", PropKind.STRING, false, "通知しない", ""),
                    new Prop("onSubmit", PropKind.STRING, false, "何もしない",
                        "**Ctrl+ENTER**。素の ENTER は改行の挿入"),
                    new Prop("onEscape", PropKind.STRING, false, "何もしない",
                        "未登録なら keyPressed は false")),
                List.of("empty", "filled", "focused"),
                List.of("key", "charTyped"), List.of(),
                new Accessibility(false, 11,
                    "**選択 (range selection) を持たない** — Shift+矢印も範囲コピーも無い。"
                  + " Ctrl+V / Ctrl+C は全文対象。placeholder も持たない。"
                  + " 矢印 / HOME / END は動かなくても常に消費する")),
            """
            {"tag":"div","classes":["mc-textarea"],"x":0,"y":0,"w":160,"h":60,\
            "bg":"rgba(0,0,0,0.3)","borderColor":"#555","borderWidth":1,\
            "borderRadius":3,"scissor":true,"children":[\
            {"tag":"span","classes":["mc-textarea-value"],"x":4,"y":4,"w":152,"h":52,\
            "color":"#e0e0e0","textKey":"example-textarea-value"},\
            {"tag":"canvas","classes":["mc-textarea-caret"],"x":4,"y":4,"w":152,"h":52,\
            "canvasKey":"example-textarea-caret"}]}"""));
    }

    /**
     * The buffer starts empty with the caret at 0 and no listeners.
     */
    public MultilineTextInputController(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Returns this so the registration calls can be chained after the constructor.
     */
    public MultilineTextInputController onChange(Runnable callback) {
        this.onChange = callback;
        return this;
    }

    /**
     * Ctrl+Enter 押下時に呼ばれる。素の Enter は改行として扱う点に注意。
     */
    public MultilineTextInputController onSubmit(Runnable callback) {
        this.onSubmit = callback;
        return this;
    }

    /**
     * Escape 押下時に呼ばれる。
     */
    public MultilineTextInputController onEscape(Runnable callback) {
        this.onEscape = callback;
        return this;
    }

    public String value() {
        return buffer.toString();
    }

    /**
     * Counts UTF-16 units, so an emoji adds 2 here but only 1 to codePointLength.
     */
    public int length() {
        return buffer.length();
    }

    public boolean isEmpty() {
        return buffer.length() == 0;
    }

    public int caret() {
        return caret;
    }

    /**
     * このコントローラを {@link CaretOwner} のカレット所有者にする。
     */
    public void focus() {
        CaretOwner.setOwner(this);
    }

    /**
     * @see #focus()
     */
    public void blur() {
        CaretOwner.release(this);
    }

    /**
     * @see #focus()
     */
    public boolean isFocused() {
        return CaretOwner.isOwner(this);
    }

    /**
     * caret を任意位置に直接ジャンプ。{@link #buffer} は変更しない。
     * {@code index} は {@code [0, buffer.length()]} に clamp される。
     * サロゲートペア途中を指す index は 1 つ左に丸め、絵文字等を
     * 分断するカレットにしない。
     */
    public void setCaret(int index) {
        // Clamp first: -3 becomes 0, and 99 on a 5-char buffer becomes 5.
        int clamped = Math.max(0, Math.min(buffer.length(), index));
        // For 'a' followed by a surrogate pair (3 chars), index 2 falls between the pair halves
        // and is pulled back to 1, before the pair. The two buffer ends cannot split a pair, so
        // they skip the check.
        if (clamped > 0 && clamped < buffer.length()
                && Character.isHighSurrogate(buffer.charAt(clamped - 1))
                && Character.isLowSurrogate(buffer.charAt(clamped))) {
            clamped--;
        }
        this.caret = clamped;
    }

    /**
     * buffer をクリアしカレットを先頭に戻す。
     */
    public void clear() {
        // Already empty: only reset the caret, so no change notification fires when nothing was
        // removed.
        if (buffer.length() == 0) {
            caret = 0;
            return;
        }
        buffer.setLength(0);
        caret = 0;
        fireChange();
    }

    /**
     * 値を完全に置き換え、カレットを末尾に置く。
     *
     * @param s 新しい値 (null は空として扱う)
     */
    public void setValue(String s) {
        // Null leaves the buffer empty; onChange fires even when the new value equals the old one.
        buffer.setLength(0);
        if (s != null) buffer.append(s);
        caret = buffer.length();
        fireChange();
    }

    /**
     * 文字列をカレット位置に挿入する。maxLength を超える分は捨てる。
     */
    public void insertAtCaret(String s) {
        // Null or empty input returns without notifying listeners.
        if (s == null || s.isEmpty()) return;
        // Remaining room is maxLength minus the current code-point count. When that is zero or
        // less, clampToCodePoints returns an empty string and nothing is inserted.
        String clipped = clampToCodePoints(s, maxLength - codePointLength());
        if (clipped.isEmpty()) return;
        buffer.insert(caret, clipped);
        // The caret advances by the UTF-16 length of what was inserted, so it lands just after the
        // new text.
        caret += clipped.length();
        fireChange();
    }

    /**
     * buffer のコードポイント長 (サロゲートペアを 1 文字として数える)。
     */
    public int codePointLength() {
        // An unpaired surrogate also counts as one code point, the same as a full pair.
        return buffer.codePointCount(0, buffer.length());
    }

    /**
     * caret 直前が high surrogate か (次の low surrogate と対になる位置か)。
     */
    private boolean precededByUnpairedHighSurrogate() {
        // True whenever the char left of the caret is a high surrogate; nothing after the caret is
        // examined.
        return caret > 0 && Character.isHighSurrogate(buffer.charAt(caret - 1));
    }

    /**
     * {@code s} を先頭から最大 {@code maxCodePoints} コードポイントに切り詰める。
     */
    private static String clampToCodePoints(String s, int maxCodePoints) {
        // A budget of zero or less yields the empty string, which insertAtCaret treats as nothing
        // to insert.
        if (maxCodePoints <= 0) return "";
        int total = s.codePointCount(0, s.length());
        if (total <= maxCodePoints) return s;
        // offsetByCodePoints gives a cut point that never splits a pair. For 'a', an emoji, 'b' (4
        // chars, 3 code points) and a budget of 2, it returns 3, keeping 'a' and the whole emoji.
        int safeUtf16End = s.offsetByCodePoints(0, maxCodePoints);
        return s.substring(0, safeUtf16End);
    }

    /**
     * テキスト入力を受け付ける。
     *
     * @param c 文字
     * @return 受け付けた場合 true
     */
    public boolean charTyped(char c) {
        // Rejects C0 controls and DEL, which includes newline and tab, so line breaks enter only
        // through Enter in keyPressed.
        if (c < 0x20 || c == 0x7F) return false;
        // high surrogate の直後に来た low surrogate はペアの後半なので、
        // 上限に関係なく受け付ける。
        if (Character.isLowSurrogate(c) && precededByUnpairedHighSurrogate()) {
            // Example: with maxLength 5 and four code points present, a high surrogate is accepted
            // as the fifth. Its low half would fail the limit check below, but joining the pair
            // leaves the count at five.
            buffer.insert(caret, c);
            caret++;
            fireChange();
            return true;
        }
        // A plain character adds one code point, so it is refused once the count reaches the
        // limit.
        if (codePointLength() >= maxLength) return false;
        buffer.insert(caret, c);
        caret++;
        fireChange();
        return true;
    }

    /**
     * GLFW キー押下を受け付ける。
     *
     * @return 受け付けた場合 true
     */
    public boolean keyPressed(int keyCode, int modifiers) {
        // Only the Control bit of the GLFW modifier mask is read, so Shift or Alt combinations act
        // like the bare key. Each branch below returns, so keys not matched end with false.
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) { // BACKSPACE
            if (caret > 0) {
                // Steps back one whole code point, so a surrogate pair is deleted as a unit. At
                // caret 0 nothing changes and the key is reported unhandled.
                int prev = buffer.offsetByCodePoints(caret, -1);
                buffer.delete(prev, caret);
                caret = prev;
                fireChange();
                return true;
            }
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_DELETE) { // DELETE
            if (caret < buffer.length()) {
                // Removes one code point after the caret. The caret stays put because the
                // following text shifts left onto it.
                buffer.delete(caret, buffer.offsetByCodePoints(caret, 1));
                fireChange();
                return true;
            }
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { // ENTER / NUMPAD ENTER
            // Ctrl+Enter never inserts a newline; without an onSubmit listener the key is passed
            // on by returning false.
            if (ctrl) {
                if (onSubmit != null) {
                    onSubmit.run();
                    return true;
                }
                return false;
            }
            // A newline counts as one code point toward maxLength, so at the limit Enter changes
            // nothing and returns false.
            if (codePointLength() < maxLength) {
                buffer.insert(caret, '\n');
                caret++;
                fireChange();
                return true;
            }
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_LEFT) { // LEFT
            // Arrow, HOME and END keys return true even when the caret cannot move, so these keys
            // are always consumed.
            if (caret > 0) caret = buffer.offsetByCodePoints(caret, -1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) { // RIGHT
            if (caret < buffer.length()) caret = buffer.offsetByCodePoints(caret, 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) { // HOME — 現在行の先頭へ
            caret = startOfLine(caret);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_END) { // END — 現在行の末尾へ
            caret = endOfLine(caret);
            return true;
        }
        // Ctrl+V and Ctrl+C report handled even when the clipboard is empty or nothing fits;
        // without Control these keys fall through to false.
        if (ctrl && keyCode == GLFW.GLFW_KEY_V) { // Ctrl+V
            pasteFromClipboard();
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_C) { // Ctrl+C
            copyToClipboard();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { // ESCAPE
            if (onEscape != null) {
                onEscape.run();
                return true;
            }
            return false;
        }
        return false;
    }

    /** {@code pos} を含む行の先頭インデックスを返す。 */
    private int startOfLine(int pos) {
        // Searching from pos - 1 keeps a newline sitting exactly at pos, which ends the current
        // line, from being taken as its start. In 'ab\ncd', pos 2 finds nothing and gives 0, while
        // pos 3 or 4 finds the newline at 2 and gives 3.
        int nl = buffer.lastIndexOf("\n", Math.max(0, pos - 1));
        return nl < 0 ? 0 : nl + 1;
    }

    /** {@code pos} を含む行の末尾インデックスを返す (次の {@code \n} の位置)。 */
    private int endOfLine(int pos) {
        // Searching from pos itself leaves a caret already before a newline where it is. In
        // 'ab\ncd', pos 0 gives 2 and pos 4 gives 5.
        int nl = buffer.indexOf("\n", pos);
        return nl < 0 ? buffer.length() : nl;
    }

    /**
     * クリップボードからカレット位置へ貼り付ける。CR、改行 / タブ以外の制御文字、
     * 単独のサロゲートは捨て、残り容量 (コードポイント数) の分だけ挿入する。
     */
    public void pasteFromClipboard() {
        String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (clip == null || clip.isEmpty()) return;
        // Room is measured before filtering, so characters that get dropped do not use it up.
        int available = maxLength - codePointLength();
        if (available <= 0) return;
        StringBuilder sb = new StringBuilder(clip.length());
        int taken = 0;
        // idx advances before the filters, so rejected code points are still consumed, while taken
        // counts only kept ones. With room for 2, 'a' CR LF 'b' keeps 'a' and the newline and
        // stops before 'b'.
        for (int idx = 0; idx < clip.length() && taken < available; ) {
            int cp = clip.codePointAt(idx);
            idx += Character.charCount(cp);
            // Dropping CR turns CRLF line ends into single newlines. Newline and tab pass the next
            // check, unlike in charTyped.
            if (cp == '\r') continue;
            if (cp != '\n' && cp != '\t' && (cp < 0x20 || cp == 0x7F)) continue;
            // 対になっていないサロゲートは単独の char として返るので捨てる
            if (cp <= 0xFFFF && Character.isSurrogate((char) cp)) continue;
            sb.appendCodePoint(cp);
            taken++;
        }
        if (sb.length() == 0) return;
        buffer.insert(caret, sb);
        // taken counts code points, but the caret moves in UTF-16 units, so it advances by
        // sb.length().
        caret += sb.length();
        fireChange();
    }

    /**
     * クリップボードに buffer を丸ごとコピーする。
     */
    public void copyToClipboard() {
        // The whole text is copied whatever the caret position, since there is no selection.
        Minecraft.getInstance().keyboardHandler.setClipboard(buffer.toString());
    }

    private void fireChange() {
        // Runs synchronously, after buffer and caret already hold their new values.
        if (onChange != null) onChange.run();
    }
}
