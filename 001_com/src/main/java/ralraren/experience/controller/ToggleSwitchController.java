/*
 * Provides a two-state toggle that keeps no on/off state of its own: it reads the value through a
 * getter and writes the inverse through a setter supplied by the owner. handleClick matches the
 * clicked element's classes against the track, knob and optional alias classes, and flips the
 * value only while the enabled supplier returns true. The colour and knob-position methods all
 * read one visual flag, which comes from the optional visualState supplier if set and otherwise
 * from the getter. That lets the switch look on for a derived reason while clicks still invert the
 * real value. When the class loads, it registers a component description with SpecRegistry.
 */
package ralraren.experience.controller;

import ralraren.tsu.api.ToggleColors;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * バイナリのトグルスイッチ。
 *
 * <p>論理状態は getter / setter で呼び出し側に委譲し、 見た目の色とノブ位置を返す
 * thin controller。</p>
 */
public final class ToggleSwitchController {

    /** track(24w) - knob(8w) - 余白 2px×2 = 12px。 */
    public static final int KNOB_TRAVEL_PX = 12;

    /**
     * Clicks on an element with this class, on knobClass, or on an alias class toggle the switch.
     */
    private final String trackClass;
    private final String knobClass;
    /**
     * The getter is the source of truth; isOn, toggleOn and the default visual state all read it
     * on each call.
     */
    private final BooleanSupplier getter;
    /**
     * Receives the new value on every toggle and every setOn call; this class never caches it.
     */
    private final Consumer<Boolean> setter;
    /** デフォルトは常に有効。 handleClick だけに効く。 */
    private java.util.function.BooleanSupplier enabled = () -> true;
    /**
     * 見た目 ON/OFF 用の条件。省略時は {@link #getter} と同じ。
     * クリック (=setter 反転) は常に getter 基準で、こちらは見た目だけに効く。
     */
    private java.util.function.BooleanSupplier visualState;

    static {
        // Runs once when the class is initialized. It records the component's classes, value
        // kinds, props, states, events and a sample layout, for use by whatever reads
        // SpecRegistry.
        SpecRegistry.register(new ComponentSpec("ToggleSwitch", List.of("toggle-track", "toggle-knob"),
                Map.of("bg", ComponentSpec.ValueKind.COLOR, "knob-bg", ComponentSpec.ValueKind.COLOR, "knob-x", ComponentSpec.ValueKind.NUMBER),
                List.of(), ComponentSpec.TOGGLE_TRANSITION_KEYS,
                new ComponentSpec.PropContract(List.of(new ComponentSpec.PropSpec("trackClass", ComponentSpec.ValueKind.STRING, true, "",
                "click \u5bfe\u8c61\u3002knobClass \u3068\u4e21\u65b9\u304c trigger \u306b\u306a\u308b"),
                new ComponentSpec.PropSpec("knobClass", ComponentSpec.ValueKind.STRING, true, ""),
                new ComponentSpec.PropSpec("getter", ComponentSpec.ValueKind.BOOL, true, "",
                "\u8ad6\u7406\u72b6\u614b\u3002screen \u5074\u306e\u771f\u5b9f\u3092 canonical \u306b\u4fdd\u3064\u305f\u3081\u59d4\u8b72\u3059\u308b"),
                new ComponentSpec.PropSpec("setter", ComponentSpec.ValueKind.BOOL, true, "", "\u53cd\u8ee2\u901a\u77e5"),
                new ComponentSpec.PropSpec("aliasClasses", ComponentSpec.ValueKind.STRING, false, "\u306a\u3057",
                "\u65e7 class \u540d\u3068\u306e\u4e92\u63db\u7528\u306b\u8ffd\u52a0\u306e trigger"),
                new ComponentSpec.PropSpec("enabledWhen", ComponentSpec.ValueKind.BOOL, false, "\u5e38\u306b\u6709\u52b9",
                "click \u306e\u307f gate \u3059\u308b\u3002setOn/toggleOn \u306f\u7d20\u901a\u308a"),
                new ComponentSpec.PropSpec("withVisualState", ComponentSpec.ValueKind.BOOL, false, "getter \u3068\u540c\u3058",
                "\u898b\u305f\u76ee\u3060\u3051\u5225\u6761\u4ef6\u306b\u3059\u308b (\u6d3e\u751f ON \u8868\u793a)"))),
                List.of("on", "off"), List.of("click"), List.of(),
                new ComponentSpec.Notes(false, 12,
                "track \u304c 24x12\u3002**\u7121\u52b9\u6642\u306b\u898b\u305f\u76ee\u304c\u5909\u308f\u3089\u306a\u3044** \u2014 enabledWhen \u306f\u5909\u66f4\u3092\u6b62\u3081\u308b\u3060\u3051\u3067 disabled \u914d\u8272\u304c\u7121\u304f\u3001 \u62bc\u305b\u306a\u3044\u3053\u3068\u304c\u8996\u899a\u7684\u306b\u4f1d\u308f\u3089\u306a\u3044 (\u65e2\u77e5\u306e\u5236\u7d04)"),
                "{\"tag\":\"div\",\"classes\":[\"toggle-track\"],\"x\":0,\"y\":0,\"w\":24,\"h\":12,\"bg\":\"#555555\",\"borderRadius\":6,\"bgKey\":\"example-toggle-bg\",\"transitionKey\":\"toggle-bg\",\"clickable\":true,\"children\":[{\"tag\":\"div\",\"classes\":[\"toggle-knob\"],\"x\":2,\"y\":2,\"w\":8,\"h\":8,\"bg\":\"#aaaaaa\",\"borderRadius\":4,\"bgKey\":\"example-knob-bg\",\"dynamicX\":\"example-knob-x\",\"transitionKey\":\"toggle-knob\"}]}"));
    }

    /**
     * The class names are compared with equals in handleClick, so trackClass and knobClass must
     * not be null.
     */
    public ToggleSwitchController(String trackClass, String knobClass,
                                   BooleanSupplier getter, Consumer<Boolean> setter) {
        this.trackClass = trackClass;
        this.knobClass = knobClass;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * 旧 class 名との互換用エイリアス (追加の click trigger)。
     */
    private String[] aliasClasses;
    /**
     * Each call replaces any aliases set earlier; the varargs array is stored as given, and
     * calling with no arguments leaves no aliases.
     */
    public ToggleSwitchController aliasClasses(String... cls) {
        this.aliasClasses = cls;
        return this;
    }

    /**
     * handleClick の有効条件を差し込む。
     * 条件が偽のときは click イベントが来ても toggle しない (表示は変わらない)。
     *
     * <p>setOn/toggleOn はこの gate を通さない。gate は**クリック**だけを守る。</p>
     */
    public ToggleSwitchController enabledWhen(java.util.function.BooleanSupplier enabled) {
        // The supplier is checked on every click, so the switch can become enabled or disabled at
        // runtime without re-registering.
        this.enabled = enabled;
        return this;
    }

    /**
     * 見た目 ON/OFF をクリック判定 (getter) と独立に決める (派生 ON 表示など)。
     */
    public ToggleSwitchController withVisualState(java.util.function.BooleanSupplier visualState) {
        // Passing null brings back the default of using the getter for the visual state.
        this.visualState = visualState;
        return this;
    }

    /** 見た目 ON/OFF (デフォルトは getter)。visualState が設定されていればそれを優先。 */
    private boolean visual() {
        // Both suppliers are read at every call, so colours and the knob position follow the
        // current state without needing notification.
        return visualState != null ? visualState.getAsBoolean() : getter.getAsBoolean();
    }

    /** 現在値 (getter)。 */
    public boolean isOn() { return getter.getAsBoolean(); }

    /** 値を setter に渡す。 */
    public void setOn(boolean on) { setter.accept(on); }

    /** 現在値を反転。 */
    public void toggleOn() { setter.accept(!getter.getAsBoolean()); }

    /**
     * classes セットが {@code trackClass} / {@code knobClass} / aliases のいずれかに
     * 一致していれば (有効時のみ) {@link #toggleOn()} して true を返す。
     */
    public boolean handleClick(String[] classes) {
        // A null classes array is treated as a click that matches nothing.
        if (classes == null) return false;
        for (String c : classes) {
            // One matching class is enough; the loop stops at the first match.
            if (trackClass.equals(c) || knobClass.equals(c) || isAlias(c)) {
                // gate はクリックだけを守る。setOn/toggleOn は素通し。
                if (enabled.getAsBoolean()) toggleOn();
                // A matching click returns true even while disabled, so the click is used up and
                // does not fall through to other handlers.
                return true;
            }
        }
        return false;
    }

    /**
     * With no aliases set, only the track and knob classes match.
     */
    private boolean isAlias(String c) {
        if (aliasClasses == null) return false;
        for (String a : aliasClasses) {
            // Aliases are compared exactly, with case sensitivity, just like the main class names.
            if (a.equals(c)) return true;
        }
        return false;
    }

    /** トラック背景色 (見た目 ON/OFF に応じる)。 */
    public int trackBg() {
        // Uses the visual flag, not isOn, so a derived on state is coloured as on.
        return ToggleColors.trackBg(visual());
    }

    /** ノブ背景色 (見た目 ON/OFF に応じる)。 */
    public int knobBg() {
        // Follows the same visual flag as the track, so the track and knob always agree.
        return ToggleColors.knobBg(visual());
    }

    /** ノブの X 座標。 ON 状態ならつまみが右に寄る。 */
    public int knobX(int offX) {
        // For example, an offX of 2 gives 2 when off and 2 + 12 = 14 when on.
        return visual() ? (offX + KNOB_TRAVEL_PX) : offX;
    }

    /** 状態インジケータのドット色 (見た目 ON/OFF に応じる)。 */
    public int indicatorBg() {
        // Uses the same visual flag, so the indicator dot matches the switch.
        return ToggleColors.indicatorBg(visual());
    }

    /** 状態ラベル色 (見た目 ON/OFF に応じる)。 */
    public int statusText() {
        // Uses the visual flag as well, so the status label colour changes together with the
        // switch.
        return ToggleColors.statusText(visual());
    }
}
