/*
 * Provides an append-only single-line text buffer that owners feed with key and character events.
 * Typed characters go to the end of the buffer up to a length limit, and Backspace removes the
 * last one. Enter and Escape run optional callbacks that owners register through fluent setters.
 * Each change to the text, whether from typing, deleting, clear or setValue, runs the optional
 * onChange callback. display() returns the placeholder in place of empty text, and value() always
 * returns the real text. When the class loads, it registers a component description with
 * SpecRegistry.
 */
package ralraren.experience.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import org.lwjgl.glfw.GLFW;

import java.util.List;
import java.util.Map;

/**
 * テキスト入力 Controller (編集カーネル)。
 *
 * <p>文字列バッファ操作 / キーハンドリング / placeholder 表示の 3 責務のみを扱う。
 * placeholder 判定と maxLength クランプをここで管理する。</p>
 *
 * <p>アクションロジック (送信処理など) は呼び出し側にコールバックで委譲する。</p>
 */
public final class TextInputController {

    /**
     * The buffer holds all the editing state; there is no caret index, so every edit happens at
     * the end.
     */
    private final StringBuilder buffer = new StringBuilder();
    private final int maxLength;
    private final String placeholder;

    /**
     * A null callback means none is registered; each one is set through the matching fluent method
     * below.
     */
    private Runnable onChange;
    private Runnable onSubmit;
    private Runnable onEscape;

    static {
        // Runs once when the class is initialized. It records the component's classes, value
        // kinds, props, states, events and a sample layout, for use by whatever reads
        // SpecRegistry.
        SpecRegistry.register(new ComponentSpec("TextInput", List.of("search-box", "mc-text-input"),
                Map.of("value", ComponentSpec.ValueKind.STRING, "caret", ComponentSpec.ValueKind.CANVAS, "border", ComponentSpec.ValueKind.COLOR),
                List.of(), List.of(),
                new ComponentSpec.PropContract(List.of(new ComponentSpec.PropSpec("maxLength", ComponentSpec.ValueKind.NUMBER, true, "",
                "\u8d85\u904e\u5206\u306f charTyped \u304c\u9ed9\u3063\u3066\u6368\u3066\u308b"),
                new ComponentSpec.PropSpec("placeholder", ComponentSpec.ValueKind.STRING, true, "",
                "\u7a7a\u306e\u3068\u304d display() \u304c\u8fd4\u3059\u6587\u5b57\u5217"),
                new ComponentSpec.PropSpec("onChange", ComponentSpec.ValueKind.STRING, false, "\u901a\u77e5\u3057\u306a\u3044", ""),
                new ComponentSpec.PropSpec("onSubmit", ComponentSpec.ValueKind.STRING, false, "\u4f55\u3082\u3057\u306a\u3044",
                "ENTER\u3002\u672a\u767b\u9332\u306a\u3089 keyPressed \u306f false"),
                new ComponentSpec.PropSpec("onEscape", ComponentSpec.ValueKind.STRING, false,
                "\u975e\u7a7a\u306a\u3089 clear \u3057\u3066\u6d88\u8cbb",
                "\u767b\u9332\u3059\u308b\u3068 clear \u306e\u4ee3\u308f\u308a\u306b\u3053\u3061\u3089\u304c\u8d70\u308b"))),
                List.of("empty", "filled", "focused"), List.of("key", "charTyped"), List.of(),
                new ComponentSpec.Notes(false, 11,
                "**placeholder \u304c\u5b9f\u5024\u3068\u540c\u3058\u7d4c\u8def (display()) \u3067\u8fd4\u308b**\u305f\u3081\u3001 renderer \u5074\u3067 placeholder \u3092\u5225\u914d\u8272\u306b\u3067\u304d\u306a\u3044 = \u300c\u672a\u5165\u529b\u300d\u306e\u8996\u899a\u72b6\u614b\u304c\u4f5c\u308c\u306a\u3044 (\u65e2\u77e5\u306e\u5236\u7d04)\u3002 caret \u306f CANVAS role \u3067 TextCaretRenderer \u304c\u63cf\u304f\u3002 border role \u306f\u767b\u9332\u3055\u308c\u3066\u3044\u308b\u304c\u5b9f\u88c5\u304c\u7121\u3044"),
                "{\"tag\":\"div\",\"classes\":[\"mc-text-input\"],\"x\":0,\"y\":0,\"w\":120,\"h\":14,\"bg\":\"rgba(0,0,0,0.3)\",\"borderColor\":\"#555\",\"borderWidth\":1,\"borderRadius\":3,\"children\":[{\"tag\":\"span\",\"classes\":[\"mc-text-input-value\"],\"x\":4,\"y\":2,\"w\":104,\"h\":11,\"color\":\"#e0e0e0\",\"textKey\":\"example-input-value\"},{\"tag\":\"canvas\",\"classes\":[\"mc-text-input-caret\"],\"x\":4,\"y\":2,\"w\":104,\"h\":11,\"canvasKey\":\"example-input-caret\"}]}"));
    }

    /**
     * Neither argument is checked: a maxLength of 0 or less makes charTyped reject every
     * character, and a null placeholder is handled by display().
     */
    public TextInputController(int maxLength, String placeholder) {
        this.maxLength = maxLength;
        this.placeholder = placeholder;
    }

    /** 現在の入力値 (placeholder は含まない)。 */
    public String value() { return buffer.toString(); }

    /** 表示用テキスト。空のときは placeholder、非空のときは value。 */
    public String display() {
        // For example, with placeholder "name" an empty buffer displays "name", while a buffer
        // holding "a" displays "a".
        if (buffer.length() == 0) return placeholder == null ? "" : placeholder;
        return buffer.toString();
    }

    public int length() { return buffer.length(); }

    public boolean isEmpty() { return buffer.length() == 0; }

    /** 入力を空にする。既に空なら何もしない (onChange は通知しない)。 */
    public void clear() {
        // The early return means clearing an empty box does not run onChange.
        if (buffer.length() == 0) return;
        buffer.setLength(0);
        fireChange();
    }

    /** 外からの値セット。onChange を発火する。 */
    public void setValue(String value) {
        // onChange runs even when the new value equals the old one, and a null value leaves the
        // buffer empty.
        buffer.setLength(0);
        if (value != null) buffer.append(value);
        fireChange();
    }

    /** 値が変わるたびに呼ばれる (入力 / 削除 / clear / setValue)。 */
    public TextInputController onChange(Runnable r) { this.onChange = r; return this; }
    /** ENTER / KP_ENTER で呼ばれる。未登録なら keyPressed は false を返す。 */
    public TextInputController onSubmit(Runnable r) { this.onSubmit = r; return this; }
    /** ESC で呼ばれる。未登録なら「空なら未処理 / 非空なら clear」。 */
    public TextInputController onEscape(Runnable r) { this.onEscape = r; return this; }

    /**
     * 制御文字と DEL 以外の文字を maxLength までバッファに追記する。
     *
     * @return 消費した場合 true (maxLength 超過・制御文字・DEL は false で捨てる)
     */
    public boolean charTyped(char codePoint) {
        // Characters below space and DEL are refused here; keys such as Backspace and Enter arrive
        // through keyPressed instead.
        if (codePoint < 32 || codePoint == 127) return false;
        // Once the buffer is full, further characters are dropped and false is returned, so the
        // caller sees the event as unhandled.
        if (buffer.length() >= maxLength) return false;
        buffer.append(codePoint);
        fireChange();
        return true;
    }

    /**
     * Backspace / Enter / Escape を処理する (GLFW キーコード)。
     *
     * @return 消費した場合 true
     */
    public boolean keyPressed(int keyCode) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // Backspace on an empty buffer is left unhandled and does not run onChange.
                if (buffer.length() > 0) {
                    buffer.deleteCharAt(buffer.length() - 1);
                    fireChange();
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Without onSubmit, Enter is reported as unhandled so the owner can act on it.
                if (onSubmit != null) {
                    onSubmit.run();
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_ESCAPE -> {
                // A registered onEscape completely replaces the default clear-on-escape behaviour.
                if (onEscape != null) {
                    onEscape.run();
                    return true;
                }
                // The default Escape clears the text through clear(), which runs onChange.
                if (buffer.length() > 0) {
                    clear();
                    return true;
                }
                // Escape on an empty buffer with no handler is left to the caller.
                return false;
            }
            // Any other key, including arrows and Delete, is reported as unhandled.
            default -> { return false; }
        }
    }

    /**
     * Shared by every text-changing path so that listeners see each edit exactly once.
     */
    private void fireChange() {
        if (onChange != null) onChange.run();
    }
}
