/*
 * Adds a selected option index to the open/closed state inherited from OverlayController, and
 * registers a "Dropdown" component spec once when the class loads. A screen builds it with its
 * trigger class, option prefix and starting index, then passes each click's tag array to
 * handleClick. A trigger tag toggles the overlay. An option tag (prefix plus a number) stores the
 * parsed index, closes the overlay and notifies the optional onSelected callback. The screen can
 * also read or overwrite the index directly through selectedIndex and setSelectedIndex.
 */
package ralraren.experience.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * {@link OverlayController} の開閉に、<b>どの option が選ばれたか</b> の状態を加えた
 * 汎用コントローラ。スタイルを持たない: trigger class / option prefix は screen 側
 * が所有し、controller はそれを渡されて動く。
 */
public final class DropdownController extends OverlayController {
    /** 選択肢行 class の先頭。 */
    private final String optionPrefix;
    /**
     * Compared by exact string equality against each clicked tag; a match toggles the overlay.
     */
    private final String triggerClass;
    /**
     * Optional listener; while null, a selection still updates state and closes the overlay but
     * notifies nobody.
     */
    private IntConsumer onSelected;
    /**
     * Never checked against the number of options, so it holds whatever the constructor,
     * setSelectedIndex or a parsed tag supplied, negatives included.
     */
    private int selectedIndex;

    // コンポーネント仕様の登録
    static {
        // Runs once at class initialization, before any instance exists, so the spec is in the
        // registry as soon as the class is first used.
        SpecRegistry.register(new ComponentSpec("Dropdown", List.of("filter-dropdown-btn", "mc-dropdown", "mc-dd-item"),
                Map.of("open", ComponentSpec.PropKind.BOOL, "selected", ComponentSpec.PropKind.BOOL, "label", ComponentSpec.PropKind.STRING),
                List.of("menu-open", "filter-menu-open"), List.of(),
                new ComponentSpec.Semantics(List.of(new ComponentSpec.Prop("triggerClass", ComponentSpec.PropKind.STRING, true, "",
                        "\u5b8c\u5168\u4e00\u81f4\u3002\u62bc\u3059\u3068\u958b\u9589"),
                        new ComponentSpec.Prop("optionPrefix", ComponentSpec.PropKind.STRING, true, "",
                                "\u524d\u65b9\u4e00\u81f4 + 0 \u59cb\u307e\u308a\u306e index (\u4f8b filter-option-0)"),
                        new ComponentSpec.Prop("initialIndex", ComponentSpec.PropKind.NUMBER, true, "", "\u521d\u671f\u9078\u629e"),
                        new ComponentSpec.Prop("onSelected", ComponentSpec.PropKind.NUMBER, false, "\u901a\u77e5\u3057\u306a\u3044",
                                "\u9078\u629e\u78ba\u5b9a\u6642\u306e callback")), List.of("open", "closed", "selected"),
                List.of("click", "escape"), List.of(),
                new ComponentSpec.Accessibility(false, 14,
                        "label \u6587\u5b57\u5217\u306f\u3053\u306e controller \u304c\u6301\u305f\u306a\u3044 (screen \u304c getDynamicText \u3067\u4f9b\u7d66)\u3002 option \u306e index \u304c\u89e3\u6790\u3067\u304d\u306a\u3044\u3068 handleClick \u306f\u5373 false \u3092\u8fd4\u3059"),
                "{\"tag\":\"div\",\"classes\":[\"filter-dropdown-btn\"],\"x\":0,\"y\":0,\"w\":100,\"h\":14,"
                        + "\"bg\":\"rgba(0,0,0,0.3)\",\"color\":\"#80deea\",\"borderColor\":\"#555\",\"borderWidth\":1,\"borderRadius\":3,"
                        + "\"clickable\":true,\"textKey\":\"example-filter-label\","
                        + "\"children\":[{\"tag\":\"div\",\"classes\":[\"mc-dropdown\"],\"x\":0,\"y\":14,\"w\":100,\"h\":40,"
                        + "\"bg\":\"rgba(0,0,0,0.85)\",\"visibleKey\":\"example-filter-open\",\"animationKey\":\"filter-menu-open\"}]}")));
    }

    /**
     * @param triggerClass 開閉ボタンの class (例 {@code "filter-dropdown-btn"})。
     *                     tokens に含まれていれば {@link #handleClick} がトグルする
     * @param optionPrefix 選択肢行の class prefix。後ろに 0 始まりの index が続く
     *                     (例 {@code "filter-option-"})
     * @param initialIndex 初期選択 index
     */
    public DropdownController(String triggerClass, String optionPrefix, int initialIndex) {
        this.triggerClass = triggerClass;
        this.optionPrefix = optionPrefix;
        // Taken as given, with no range check.
        this.selectedIndex = initialIndex;
    }

    /** 選択中の index。 */
    public int selectedIndex() {
        return selectedIndex;
    }

    /** 選択状態の書き戻し。 */
    public void setSelectedIndex(int idx) {
        // Only writes the field: it neither fires onSelected nor changes the open state.
        this.selectedIndex = idx;
    }

    /** 選択確定時の callback。 */
    public DropdownController onSelected(IntConsumer callback) {
        // Returns this for chaining; passing null turns notification off again, because
        // handleClick checks for null before calling.
        this.onSelected = callback;
        return this;
    }

    /**
     * 発火タグ列を解釈: trigger class なら開閉をトグル、option prefix で始まる
     * class なら index を選択して閉じ、callback を呼ぶ。処理したら true、
     * 該当なし・index が解析できなければ false。
     */
    public boolean handleClick(String[] tags) {
        // A null tag array counts as no match.
        if (tags == null) return false;
        // Tags are checked in order, and the first tag that matches the trigger or the prefix
        // decides the result; any later tags are ignored.
        for (String tag : tags) {
            if (triggerClass.equals(tag)) {
                toggle();
                return true;
            }
            // The trigger test runs first, so a trigger class that also starts with the prefix
            // still toggles. Example: prefix "filter-option-" and tag "filter-option-3" give the
            // suffix "3" and select index 3.
            if (tag.startsWith(optionPrefix)) {
                int idx;
                try {
                    // parseInt accepts a leading sign, so "filter-option--1" yields -1. A tag
                    // equal to the bare prefix, or one like "filter-option-x", throws, and the
                    // method returns false without looking at the remaining tags.
                    idx = Integer.parseInt(tag.substring(optionPrefix.length()));
                } catch (NumberFormatException e) {
                    return false;
                }
                // The index is stored and the overlay closed before the callback runs, so the
                // callback already sees selectedIndex() equal to idx and the menu shut.
                selectedIndex = idx;
                setOpen(false);
                if (onSelected != null) onSelected.accept(idx);
                return true;
            }
        }
        return false;
    }

}
