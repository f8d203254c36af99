/*
 * Drives a small on/off switch without holding the on/off state itself: the state is read through
 * the getter and written through the setter. handleClick matches the clicked classes against the
 * track, knob and alias classes, and only flips the value when the enabled check passes. The
 * drawing values (colours and knob position) come from visual(), which uses the optional
 * visual-state supplier or else the getter, and map through ToggleColors. The static block
 * registers the component spec when the class is initialized.
 */
package com.ixleria.api.controller;

import com.ixleria.api.hud.ToggleColors;
import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * ミニ ON/OFF トグル: 24×12 トラック + 8px つまみ。
 *
 * <p>ON/OFF の論理状態は getter に委譲する。{@link #withVisualState} を与えると
 * 色と位置だけ別条件で決める。</p>
 *
 * <p><b>enabledWhen</b> は {@link #handleClick} だけを gate し、{@link #setOn}/{@link #toggleOn} は
 * 素通しのまま。</p>
 */
public final class ToggleSwitchController {

    /** つまみの移動距離 (px)。 */
    public static final int KNOB_TRAVEL_PX = 12;

    /**
     * Compared with equals against click targets, so both must be non-null when handleClick runs.
     */
    private final String trackClass;
    private final String knobClass;
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;
    /**
     * By default clicks are always allowed.
     */
    private BooleanSupplier enabled = () -> true;
    private BooleanSupplier visualState; // null == getter
    /**
     * Stays null until aliasClasses is called; the varargs array is kept as passed.
     */
    private String[] aliasClasses;

    static {
        // Runs once at class initialization, so the spec exists before any switch is built.
        SpecRegistry.register(new ComponentSpec(
                "ToggleSwitch",
                List.of("toggle-track", "toggle-knob"),
                Map.of(
                        "bg", ComponentSpec.PropKind.COLOR,
                        "knob-bg", ComponentSpec.PropKind.COLOR,
                        "knob-x", ComponentSpec.PropKind.NUMBER),
                List.of(),
                ComponentSpec.TOGGLE_TRANSITION_KEYS,
                new ComponentSpec.Semantics(
                        List.of(
                                new ComponentSpec.Prop("trackClass", ComponentSpec.PropKind.STRING, true, "", "click 対象。knobClass と両方が trigger になる"),
                                new ComponentSpec.Prop("knobClass", ComponentSpec.PropKind.STRING, true, ""),
                                new ComponentSpec.Prop("getter", ComponentSpec.PropKind.BOOL, true, "", "論理状態。screen 側の真実を canonical に保つため委譲する"),
                                new ComponentSpec.Prop("setter", ComponentSpec.PropKind.BOOL, true, "", "反転通知"),
                                new ComponentSpec.Prop("aliasClasses", ComponentSpec.PropKind.STRING, false, "なし", "旧 class 名との互換用に追加の trigger"),
                                new ComponentSpec.Prop("enabledWhen", ComponentSpec.PropKind.BOOL, false, "常に有効", "click のみ gate する。setOn/toggleOn は素通り"),
                                new ComponentSpec.Prop("withVisualState", ComponentSpec.PropKind.BOOL, false, "getter と同じ", "見た目だけ別条件にする (派生 ON 表示)")),
                        List.of("on", "off"),
                        List.of("click"),
                        List.of(),
                        new ComponentSpec.Accessibility(false, 12,
                                "track が 24x12。**無効時に見た目が変わらない** "
                                        + "— enabledWhen は変更を止めるだけで disabled "
                                        + "配色が無く、 押せないことが視覚的に伝わらない "
                                        + "(既知の制約)")),
                "{\"tag\":\"div\",\"classes\":[\"toggle-track\"],\"x\":0,\"y\":0,\"w\":24,\"h\":12,"
                        + "\"bg\":\"#555555\",\"borderRadius\":6,"
                        + "\"bgKey\":\"example-toggle-bg\",\"transitionKey\":\"toggle-bg\","
                        + "\"clickable\":true,"
                        + "\"children\":[{\"tag\":\"div\",\"classes\":[\"toggle-knob\"],"
                        + "\"x\":2,\"y\":2,\"w\":8,\"h\":8,"
                        + "\"bg\":\"#aaaaaa\",\"borderRadius\":4,"
                        + "\"bgKey\":\"example-knob-bg\",\"dynamicX\":\"example-knob-x\","
                        + "\"transitionKey\":\"toggle-knob\"}]}"));
    }

    public ToggleSwitchController(String trackClass, String knobClass,
                                  BooleanSupplier getter, Consumer<Boolean> setter) {
        // No argument is checked; getter and setter are called directly by the value and click
        // methods.
        this.trackClass = trackClass;
        this.knobClass = knobClass;
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * トラック/つまみと同じくクリックを受ける追加のクラス名。
     */
    public ToggleSwitchController aliasClasses(String... more) {
        // Each call replaces the whole alias list instead of adding to it.
        this.aliasClasses = more;
        return this;
    }

    /** クリック gate (既定 = 常に true)。 */
    public ToggleSwitchController enabledWhen(BooleanSupplier e) {
        // The enabled check gates only handleClick; setOn and toggleOn ignore it.
        this.enabled = e;
        return this;
    }

    /**
     * 色/位置の表示条件を getter と別にする (既定 = getter)。
     */
    public ToggleSwitchController withVisualState(BooleanSupplier v) {
        this.visualState = v;
        return this;
    }

    private boolean visual() {
        // Evaluated on every call, so the look follows the supplier without any caching.
        return visualState != null ? visualState.getAsBoolean() : getter.getAsBoolean();
    }

    public boolean isOn() {
        return getter.getAsBoolean();
    }

    // --- 値変更 API (setter への素通し) ---

    public void setOn(boolean on) {
        // Passes the value even when it equals the current state, so the setter must tolerate
        // repeats.
        setter.accept(on);
    }

    public void toggleOn() {
        // Reads the getter first and then sends its inverse, so the result depends on the getter
        // being current.
        setter.accept(!getter.getAsBoolean());
    }

    /**
     * 自分のクラスがクリックされた時だけ消費する。enabledWhen が false の
     * ときは消費だけして setter を呼ばない。
     */
    public boolean handleClick(String[] targetClasses) {
        if (targetClasses == null) {
            return false;
        }
        for (String c : targetClasses) {
            // The first matching class ends the loop, so one click flips the value at most once,
            // even if several listed classes match.
            if (trackClass.equals(c) || knobClass.equals(c) || isAlias(c)) {
                // When disabled, the click is still consumed (true) so it does not fall through,
                // but the value is not changed.
                if (enabled.getAsBoolean()) {
                    setter.accept(!getter.getAsBoolean());
                }
                return true;
            }
        }
        return false;
    }

    private boolean isAlias(String c) {
        if (aliasClasses == null) {
            return false;
        }
        for (String a : aliasClasses) {
            // Calls equals on each alias, so alias entries must be non-null; a null target class
            // simply fails to match.
            if (a.equals(c)) {
                return true;
            }
        }
        return false;
    }

    /** 色は ToggleColors から引く。 */
    public int trackBg() {
        // Colours are chosen by the visual state, which may differ from isOn() when
        // withVisualState is set.
        return ToggleColors.trackBg(visual());
    }

    public int knobBg() {
        return ToggleColors.knobBg(visual());
    }

    public int knobX(int leftX) {
        // With the example layout, where the knob sits at x 2 and is 8px wide in a 24px track, ON
        // moves it to 14, so it ends at 22 and leaves the same 2px margin on the right.
        return visual() ? leftX + KNOB_TRAVEL_PX : leftX;
    }

    public int indicatorBg() {
        return ToggleColors.indicatorBg(visual());
    }

    /**
     * Like the colour getters, this value comes from ToggleColors keyed by the visual state, not
     * by isOn().
     */
    public int statusText() {
        return ToggleColors.statusText(visual());
    }
}
