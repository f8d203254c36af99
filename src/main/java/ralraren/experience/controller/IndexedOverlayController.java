/*
 * Keeps one int that records which row's menu is open, with -1 meaning none, so at most one row is
 * open at a time and opening a row implicitly closes the previous one. It also registers an
 * "IndexedOverlay" component spec when the class loads. Screens call toggleFor when a row's menu
 * button is clicked, isOpenFor while drawing each row, and close or onEscape to dismiss the open
 * menu.
 */
package ralraren.experience.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;

/**
 * 複数行 × 各行にぶら下がるメニュー用の controller。<b>「同時に開く行は最大 1」</b>
 * の不変条件だけを担う state holder。
 *
 * <p>スタイルは一切持たない。この controller は <b>「どの行の menu が開いているか」</b>
 * だけを管理し、CSS className 文字列は受け取らない。
 */
public final class IndexedOverlayController {
    /** 現在開いている行の index、閉じていれば -1。 */
    private int openIdx = -1;

    // コンポーネント仕様の登録
    static {
        // Registered once at class load; the class and key lists stay empty because the screen,
        // not this holder, chooses the CSS classes.
        SpecRegistry.register(new ComponentSpec("IndexedOverlay", List.of(), Map.of("open", ComponentSpec.PropKind.BOOL), List.of(), List.of(),
                new ComponentSpec.Semantics(List.of(new ComponentSpec.Prop("openIdx", ComponentSpec.PropKind.NUMBER, false,
                        "-1 (\u4f55\u3082\u958b\u3044\u3066\u3044\u306a\u3044)",
                        "\u540c\u6642\u306b\u958b\u304f\u306e\u306f 1 \u884c\u3060\u3051\u3002setOpenFor \u306f\u8ca0\u5024\u3082\u53d7\u3051\u308b")),
                List.of("open", "closed"), List.of("escape"), List.of(),
                new ComponentSpec.Accessibility(false, 0,
                        "**\u8996\u899a\u8868\u9762\u3092\u6301\u305f\u306a\u3044 state holder**\u3002css class \u306f screen \u304c\u6c7a\u3081\u308b\u306e\u3067 cssClasses \u306f\u7a7a\u3002a11y \u306f\u958b\u9589\u5bfe\u8c61\u306e\u8981\u7d20\u5074\u306e\u8cac\u52d9"),
                "{\"tag\":\"repeat\",\"classes\":[\"rows\"],\"x\":0,\"y\":0,\"w\":100,\"h\":60,\"countKey\":\"example-row-count\",\"stride\":20,"
                        + "\"template\":{\"tag\":\"div\",\"classes\":[\"row\"],\"x\":0,\"y\":0,\"w\":100,\"h\":18,\"clickable\":true,"
                        + "\"children\":[{\"tag\":\"div\",\"classes\":[\"row-menu\"],\"x\":0,\"y\":18,\"w\":100,\"h\":40,"
                        + "\"bg\":\"rgba(0,0,0,0.3)\",\"visibleKey\":\"example-row-menu-open\"}]}}")));
    }

    public int openIdx() {
        return openIdx;
    }

    /** いずれかの行の menu が開いているか。 */
    public boolean isOpen() {
        // Any non-negative value counts as open, so after setOpenFor(-5) this returns false.
        return openIdx >= 0;
    }

    /** その行の menu が開いているか (描画条件に使う)。 */
    public boolean isOpenFor(int idx) {
        // Plain equality, so isOpenFor(-1) is true while nothing is open; real row indices start
        // at 0.
        return openIdx == idx;
    }

    /** menu ボタン click 時: 同じ行なら閉じ、違う行ならその行を開く。 */
    public void toggleFor(int idx) {
        // Example: with row 2 open, toggleFor(2) gives -1 (closed), while toggleFor(5) gives 5,
        // which closes row 2 in the same step.
        openIdx = openIdx == idx ? -1 : idx;
    }

    /**
     * 明示的に開いている行を設定する (toggle ではない)。負値を渡すと閉じた状態になる。
     */
    public void setOpenFor(int idx) {
        // Stored without a range check; a negative value reads as closed through isOpen, but
        // openIdx() returns that exact negative rather than -1.
        this.openIdx = idx;
    }

    /**
     * いずれかの行 menu が開いていれば閉じる。閉じたか (= 状態が変わったか) を返す。
     */
    public boolean close() {
        // Returns false when nothing was open, so an Escape handler can tell whether the key was
        // consumed; a stored negative value is left as it is.
        if (openIdx >= 0) {
            openIdx = -1;
            return true;
        }
        return false;
    }

    /**
     * Escape 用エントリ: 閉じたら true、開いていなければ false。
     */
    public boolean onEscape() {
        return close();
    }
}
