/*
 * Provides one ON/OFF switch per repeated row without storing any row state: reads go through the
 * getter and flips go through the setter, both keyed by row index. A screen passes each row's
 * click tags and row index to handleClick, and calls trackBgFor, knobBgFor and knobXFor while
 * drawing each row. Drawing follows visualState when one is set and otherwise the getter, with
 * colours taken from ToggleColors. enabledWhen gates only clicks, never drawing. An
 * "IndexedToggleSwitch" component spec is registered when the class loads.
 */
package ralraren.experience.controller;

import com.ixleria.api.hud.ToggleColors;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

/**
 * 各行が別々の ON/OFF を持つ repeat 行用の toggle controller。状態は {@code idx} を
 * 渡す getter / setter で読み書きし、行の identity は controller が持たない。
 */
public final class IndexedToggleSwitchController {
    /**
     * Exact class names of the track and knob; a click on either one counts as a hit on the
     * switch.
     */
    private final String trackClass;
    private final String knobClass;
    private final IntPredicate getter;
    /**
     * Receives only the row index, never a new value, so flipping the stored state is up to the
     * setter.
     */
    private final IntConsumer setter;
    /**
     * Default: every row accepts clicks.
     */
    private IntPredicate enabled = i -> true;
    /**
     * While null, drawing uses the getter's value.
     */
    private IntPredicate visualState;

    // コンポーネント仕様の登録
    static {
        // Registered once at class load, with the standard toggle transition keys from
        // ComponentSpec.
        SpecRegistry.register(new ComponentSpec("IndexedToggleSwitch", List.of("toggle-track", "toggle-knob"),
                Map.of("bg", ComponentSpec.PropKind.COLOR, "knob-bg", ComponentSpec.PropKind.COLOR, "knob-x", ComponentSpec.PropKind.NUMBER),
                List.of(), ComponentSpec.TOGGLE_TRANSITION_KEYS,
                new ComponentSpec.Semantics(List.of(new ComponentSpec.Prop("trackClass", ComponentSpec.PropKind.STRING, true, ""),
                        new ComponentSpec.Prop("knobClass", ComponentSpec.PropKind.STRING, true, ""),
                        new ComponentSpec.Prop("getter", ComponentSpec.PropKind.BOOL, true, "",
                                "idx -> boolean\u3002\u884c\u306e identity \u306f controller \u304c\u6301\u305f\u306a\u3044"),
                        new ComponentSpec.Prop("setter", ComponentSpec.PropKind.BOOL, true, "", "idx -> void \u306e\u53cd\u8ee2\u901a\u77e5"),
                        new ComponentSpec.Prop("enabledWhen", ComponentSpec.PropKind.BOOL, false, "\u5168\u884c\u6709\u52b9",
                                "click \u306e\u307f gate \u3059\u308b"),
                        new ComponentSpec.Prop("withVisualState", ComponentSpec.PropKind.BOOL, false, "getter \u3068\u540c\u3058", "")),
                List.of("on", "off"), List.of("click"), List.of(),
                new ComponentSpec.Accessibility(false, 12,
                        "repeat \u884c\u3054\u3068\u306b\u72ec\u7acb\u3057\u305f toggle\u3002\u7121\u52b9\u884c\u306b\u914d\u8272\u5dee\u304c\u7121\u3044\u306e\u306f ToggleSwitch \u3068\u540c\u3058\u5236\u7d04"),
                "{\"tag\":\"repeat\",\"classes\":[\"toggle-rows\"],\"x\":0,\"y\":0,\"w\":24,\"h\":48,"
                        + "\"countKey\":\"example-row-count\",\"stride\":16,"
                        + "\"template\":{\"tag\":\"div\",\"classes\":[\"toggle-track\"],\"x\":0,\"y\":0,\"w\":24,\"h\":12,"
                        + "\"bg\":\"#555555\",\"borderRadius\":6,\"bgKey\":\"example-row-bg\",\"transitionKey\":\"toggle-bg\","
                        + "\"clickable\":true,\"children\":[{\"tag\":\"div\",\"classes\":[\"toggle-knob\"],"
                        + "\"x\":2,\"y\":2,\"w\":8,\"h\":8,\"bg\":\"#aaaaaa\",\"borderRadius\":4,"
                        + "\"bgKey\":\"example-row-knob-bg\",\"dynamicX\":\"example-row-knob-x\",\"transitionKey\":\"toggle-knob\"}]}}")));
    }

    public IndexedToggleSwitchController(String trackClass, String knobClass,
                                         IntPredicate getter, IntConsumer setter) {
        this.trackClass = trackClass;
        this.knobClass = knobClass;
        this.getter = getter;
        this.setter = setter;
    }

    /** 指定 idx が無効なら click を握り潰す。 */
    public IndexedToggleSwitchController enabledWhen(IntPredicate enabled) {
        // Replaces the all-rows default; this predicate is consulted only in handleClick, so
        // disabled rows still draw as usual.
        this.enabled = enabled;
        return this;
    }

    /**
     * 描画色の判定を {@code getter} と別にする。渡さなければ {@code getter}
     * と同じ値をそのまま描画に使う。
     */
    public IndexedToggleSwitchController withVisualState(IntPredicate visualState) {
        // Passing null makes drawing follow the getter again.
        this.visualState = visualState;
        return this;
    }

    private boolean visual(int idx) {
        // The choice is made on every call, so a later withVisualState takes effect on the next
        // draw.
        return visualState != null ? visualState.test(idx) : getter.test(idx);
    }

    /** 指定 idx の行の ON/OFF を読む。 */
    public boolean isOnFor(int idx) {
        return getter.test(idx);
    }

    /**
     * track / knob class に当たれば true。有効な行のときだけ {@code setter} を呼ぶ
     * (無効行でも true を返して click を消費する)。
     */
    public boolean handleClick(String[] tags, int idx) {
        // A negative row index is rejected before the tags are inspected.
        if (idx < 0 || tags == null) return false;
        for (String cls : tags) {
            if (trackClass.equals(cls) || knobClass.equals(cls)) {
                // On a disabled row the click is still consumed (true is returned) but the setter
                // is not called, so the state stays unchanged.
                if (enabled.test(idx)) setter.accept(idx);
                return true;
            }
        }
        return false;
    }

    public int trackBgFor(int idx) {
        // Returns a colour int from ToggleColors, based on the visual state rather than the getter
        // when the two differ.
        return ToggleColors.trackBg(visual(idx));
    }

    public int knobBgFor(int idx) {
        return ToggleColors.knobBg(visual(idx));
    }

    /** off 時は素の x、on 時は 12 右へずらした x。 */
    public int knobXFor(int idx, int offSlotX) {
        // Example: with offSlotX 2, an ON row places the knob at 14; with the spec's 24-wide track
        // and 8-wide knob, this leaves the same 2 px margin on the right as on the left.
        return visual(idx) ? offSlotX + 12 : offSlotX;
    }
}
