/*
 * Keeps the text of a one-line input box in a buffer that only grows or shrinks at its end.
 * charTyped appends printable characters up to a limit counted in code points. keyPressed handles
 * paste, backspace, submit and escape, and every change to the text goes through fireChange to the
 * optional change listener. Focus is not stored here but delegated to CaretOwner. The static block
 * registers a ComponentSpec describing the component when the class is initialized.
 */
package com.ixleria.api.controller;

import com.ixleria.internal.CaretOwner;
import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/**
 * 1 行テキスト入力の状態コントローラ。
 *
 * <p><b>プレースホルダは実入力と同じ経路で返す</b> ({@link #display()})。
 *
 * <p><b>貼り付け:</b> {@code Ctrl+V} で Minecraft の
 * {@code KeyboardHandler.getClipboard()} からテキストを読む。改行・タブは空白 1 つに
 * 置き換え、残りの C0 制御文字・DEL・サロゲート片を落としてから、残り容量
 * (maxLength) 分だけ末尾に追記する。空のクリップボードでは何もしない。
 */
public final class TextInputController {

    /**
     * Holds raw UTF-16 text; the length limit is checked in code points, not chars.
     */
    private final StringBuilder buffer = new StringBuilder();
    /**
     * Counted in code points. A value of 0 or less makes charTyped reject every non-surrogate char
     * and makes paste a no-op.
     */
    private final int maxLength;
    private final String placeholder;
    private Runnable onChange;
    private Runnable onSubmit;
    private Runnable onEscape;

    static {
        // Runs once, when the class is initialized, so the spec is registered before the first
        // instance is built.
        SpecRegistry.register(new ComponentSpec(
                "TextInput",
                List.of("search-box", "mc-text-input"),
                Map.of(
                        "value", ComponentSpec.PropKind.STRING,
                        "caret", ComponentSpec.PropKind.CANVAS,
                        "border", ComponentSpec.PropKind.COLOR),
                List.of(),
                List.of(),
                new ComponentSpec.Semantics(
                        List.of(
                                new ComponentSpec.Prop("maxLength", ComponentSpec.PropKind.NUMBER, true, "", "超過分は charTyped が黙って捨てる"),
                                new ComponentSpec.Prop("placeholder", ComponentSpec.PropKind.STRING, true, "", "空のとき display() が返す文字列"),
                                new ComponentSpec.Prop("onChange", ComponentSpec.PropKind.STRING, false, "通知しない", ""),
                                new ComponentSpec.Prop("onSubmit", ComponentSpec.PropKind.STRING, false, "何もしない", "ENTER。未登録なら keyPressed は false"),
                                new ComponentSpec.Prop("onEscape", ComponentSpec.PropKind.STRING, false, "非空なら clear して消費", "登録すると clear の代わりにこちらが走る")),
                        List.of("empty", "filled", "focused"),
                        List.of("key", "charTyped"),
                        List.of(),
                        new ComponentSpec.Accessibility(false, 11,
                                "**placeholder が実値と同じ経路 (display()) で返る**"
                                        + "ため、 renderer 側で placeholder を"
                                        + "別配色にできない = 「未入力」の視覚状態が"
                                        + "作れない (既知の制約)。 caret は CANVAS "
                                        + "role で TextCaretRenderer が描く。 border "
                                        + "role は登録されているが実装が無い")),
                "{\"tag\":\"div\",\"classes\":[\"mc-text-input\"],\"x\":0,\"y\":0,\"w\":120,\"h\":14,"
                        + "\"bg\":\"rgba(0,0,0,0.3)\",\"borderColor\":\"#555\",\"borderWidth\":1,\"borderRadius\":3,"
                        + "\"children\":["
                        + "{\"tag\":\"span\",\"classes\":[\"mc-text-input-value\"],"
                        + "\"x\":4,\"y\":2,\"w\":104,\"h\":11,\"color\":\"#e0e0e0\","
                        + "\"textKey\":\"example-input-value\"},"
                        + "{\"tag\":\"canvas\",\"classes\":[\"mc-text-input-caret\"],"
                        + "\"x\":4,\"y\":2,\"w\":104,\"h\":11,\"canvasKey\":\"example-input-caret\"}"
                        + "]}"));
    }

    /**
     * Neither argument is validated; a null placeholder is turned into "" by display().
     */
    public TextInputController(int maxLength, String placeholder) {
        this.maxLength = maxLength;
        this.placeholder = placeholder;
    }

    /** 生テキスト (placeholder なし、実入力値)。 */
    public String value() {
        return buffer.toString();
    }

    /**
     * フォーカスの所有は {@link CaretOwner} が持つ。
     */
    public void focus() {
        // Ownership is recorded in CaretOwner, and isFocused asks it back.
        CaretOwner.setOwner(this);
    }

    public void blur() {
        CaretOwner.release(this);
    }

    public boolean isFocused() {
        return CaretOwner.isOwner(this);
    }

    /** 表示用 = 空ならプレースホルダを返す。 */
    public String display() {
        return buffer.length() == 0 ? (placeholder == null ? "" : placeholder) : buffer.toString();
    }

    public int length() {
        return buffer.length();
    }

    /** コードポイント単位の長さ (サロゲートペアは 1 つと数える)。 */
    public int codePointLength() {
        // For example, "a" followed by one emoji stored as a surrogate pair has length() 3 but
        // codePointLength() 2; a lone high surrogate counts as one.
        return buffer.codePointCount(0, buffer.length());
    }

    /**
     * 現在バッファが単独の high surrogate で終わっているか
     * (直後の low surrogate を {@link #charTyped} が許可してよいか)。
     */
    private boolean endsWithUnpairedHighSurrogate() {
        int n = buffer.length();
        // Only the last char is checked, because text is only ever appended, so a trailing high
        // surrogate is one still waiting for its pair.
        return n > 0 && Character.isHighSurrogate(buffer.charAt(n - 1));
    }

    public boolean isEmpty() {
        return buffer.length() == 0;
    }

    public void clear() {
        // Returning early on empty input avoids firing a change when nothing changed.
        if (buffer.length() == 0) {
            return;
        }
        buffer.setLength(0);
        fireChange();
    }

    /** テキストを差し替える。 */
    public void setValue(String text) {
        // null is treated as empty. A change is fired even when the new text equals the old.
        buffer.setLength(0);
        if (text != null) {
            buffer.append(text);
        }
        fireChange();
    }

    public TextInputController onChange(Runnable r) {
        this.onChange = r;
        return this;
    }

    public TextInputController onSubmit(Runnable r) {
        this.onSubmit = r;
        return this;
    }

    public TextInputController onEscape(Runnable r) {
        this.onEscape = r;
        return this;
    }

    /**
     * 可視文字だけ buffer に追記する。制御文字は消費せず false を返す。
     */
    public boolean charTyped(char chr) {
        // Chars below space and DEL are refused and left unconsumed, so keys such as Enter reach
        // keyPressed instead.
        if (chr < 32 || chr == 127) {
            return false;
        }
        // 単独 high surrogate に続く low surrogate は上限に関係なく通してペアを完成させる
        if (Character.isLowSurrogate(chr) && endsWithUnpairedHighSurrogate()) {
            // For example, with maxLength 5, four letters plus a high surrogate already count as
            // 5, yet the low surrogate is still appended. The count stays 5, because the pair now
            // counts as one.
            buffer.append(chr);
            fireChange();
            return true;
        }
        // For example, with maxLength 3 and "abc" in the buffer, a typed 'd' is refused and not
        // consumed.
        if (codePointLength() >= maxLength) {
            return false; // 超過分は黙って捨てる
        }
        buffer.append(chr);
        fireChange();
        return true;
    }

    /** 修飾なしキー。 {@link #keyPressed(int, int)} に委譲。 */
    public boolean keyPressed(int keyCode) {
        return keyPressed(keyCode, 0);
    }

    /**
     * クリップボードのテキストをサニタイズして残り容量分だけ追記する。
     * 改行・タブは空白に、他の C0・DEL とサロゲート片は除去する。
     */
    public void pasteFromClipboard() {
        // Reads through the running client instance, so it only works inside the game client.
        String raw = Minecraft.getInstance().keyboardHandler.getClipboard();
        if (raw == null || raw.isEmpty()) {
            return;
        }
        // The space left, in code points, which caps how much of the clipboard is taken.
        int budget = maxLength - codePointLength();
        if (budget <= 0) {
            return; // 既に上限
        }
        StringBuilder clean = new StringBuilder(raw.length());
        int added = 0;
        // The loop stops once the budget is filled, so the rest of the clipboard is dropped. With
        // a budget of 2, pasting "a\nbc" adds "a " only; "\r\n" yields two spaces.
        for (int i = 0; i < raw.length() && added < budget; ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\n' || cp == '\r' || cp == '\t') {
                cp = ' '; // 改行・タブは空白 1 つに正規化
            } else if (cp < 32 || cp == 127) {
                continue; // 残りの C0 制御文字・DEL は落とす
            }
            // codePointAt returns a surrogate value only for an unpaired half, since a valid pair
            // comes back as one code point above 0xFFFF.
            if (cp <= 0xFFFF && Character.isSurrogate((char) cp)) {
                continue; // サロゲート片は落とす
            }
            clean.appendCodePoint(cp);
            added++;
        }
        // When everything was filtered out, nothing is appended and no change is fired.
        if (clean.length() == 0) {
            return;
        }
        buffer.append(clean);
        fireChange();
    }

    /**
     * Ctrl+V で貼り付け、Backspace で 1 文字削除、Enter で onSubmit、
     * Escape で onEscape (未登録なら非空時に clear)。
     */
    public boolean keyPressed(int keyCode, int modifiers) {
        // Ctrl+V is consumed even when the clipboard is empty or the box is full.
        boolean chord = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        if (chord && keyCode == GLFW.GLFW_KEY_V) {
            pasteFromClipboard();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (buffer.length() > 0) {
                // Stepping back one code point removes a whole surrogate pair in one press, not
                // half of it.
                int start = buffer.offsetByCodePoints(buffer.length(), -1);
                buffer.delete(start, buffer.length());
                fireChange();
                return true;
            }
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            if (onSubmit != null) {
                onSubmit.run();
                return true;
            }
            return false;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // A registered onEscape runs instead of clearing, so the text stays unless the handler
            // clears it.
            if (onEscape != null) {
                onEscape.run();
                return true;
            }
            if (buffer.length() > 0) {
                clear();
                return true;
            }
            return false; // 入力が空なら Escape を消費しない
        }
        // Any other key, such as the arrow keys, is not consumed.
        return false;
    }

    private void fireChange() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
