/*
 * Keeps a float value between min and max and changes it by one step per mouse-wheel event.
 * handleWheel consults the enabledWhen predicate, moves the value up or down by step, clamps it,
 * and calls onChange only when the clamped value actually differs. setValue and the constructor
 * clamp without notifying. formatted renders the current value with the stored String.format
 * pattern, and the static block records the component's description in SpecRegistry when the class
 * is initialized.
 */
package com.ixleria.api.controller;

import com.ixleria.internal.ComponentSpec;
import com.ixleria.internal.ComponentSpec.Accessibility;
import com.ixleria.internal.ComponentSpec.Prop;
import com.ixleria.internal.ComponentSpec.PropKind;
import com.ixleria.internal.ComponentSpec.Semantics;
import com.ixleria.internal.SpecRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * 数値 + マウスホイールコントローラ。
 *
 * <p>ホイールで数値を増減する value label を実装する。
 * step / min / max を制限し、表示フォーマットは {@link String#format}
 * パターンで指定する。
 */
public final class NumberWheelInput {

    static {
        SpecRegistry.register(new ComponentSpec(
            "NumberWheelInput",
            List.of("number-wheel-value"),
            Map.of("value", PropKind.STRING),
            List.of(), List.of(),
            new Semantics(
                List.of(
                    new Prop("initial", PropKind.NUMBER, true, "", "構築時に min/max へ clamp される"),
                    new Prop("min", PropKind.NUMBER, true, ""),
                    new Prop("max", PropKind.NUMBER, true, ""),
                    new Prop("step", PropKind.NUMBER, true, "", "wheel 1 tick あたりの増減"),
                    new Prop("format", PropKind.STRING, true, "", "String.format パターン (例 %.2f)"),
                    new Prop("onChange", PropKind.NUMBER, false, "通知しない",
                        "**setValue では発火しない** (preset 読込用)。wheel の実変化のみ"),
                    new Prop("enabledWhen", PropKind.BOOL, false, "常に有効",
                        "false の間 handleWheel が false を返す")),
                List.of("default", "disabled"),
                List.of("wheel"), List.of(),
                new Accessibility(false, 11,
                    "**無効時に見た目が変わらない** — 黙って反応しなくなる。"
                  + " また min/max に張り付いても handleWheel は true を返すので、"
                  + " 端に達したことも視覚的には伝わらない (既知の制約)")),
            """
            {"tag":"span","classes":["number-wheel-value"],"x":0,"y":0,"w":48,"h":11,\
            "color":"#e0e0e0","textAlign":"right","textKey":"example-wheel-value",\
            "wheelKey":"example-wheel"}"""));
    }

    /**
     * Stays within [min, max], since the constructor, setValue and handleWheel all assign it
     * through clamp.
     */
    private float value;
    private final float min;
    private final float max;
    private final float step;
    private final String format;
    /**
     * Null until registered; receives the new value boxed as a Float.
     */
    private Consumer<Float> onChange;
    /**
     * Evaluated on every wheel event; defaults to always enabled.
     */
    private BooleanSupplier enabled = () -> true;

    /**
     * @param initial 初期値 (min/max へ clamp される)
     * @param min     最小値
     * @param max     最大値
     * @param step    1 ホイールステップあたりの増分
     * @param format  {@link String#format} パターン (例 {@code "%.2f"})
     */
    public NumberWheelInput(float initial, float min, float max, float step, String format) {
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
        // min and max are assigned before this call because clamp reads them.
        this.value = clamp(initial);
    }

    /**
     * ホイールで値が変化した時に呼ばれる。
     */
    public NumberWheelInput onChange(Consumer<Float> callback) {
        this.onChange = callback;
        return this;
    }

    /**
     * 有効判定。false の間はホイールを受け付けない。
     */
    public NumberWheelInput enabledWhen(BooleanSupplier predicate) {
        this.enabled = predicate;
        return this;
    }

    public float value() {
        return value;
    }

    public String formatted() {
        // String.format uses the default locale, so the decimal separator can differ, for example
        // 0,50 instead of 0.50 for %.2f.
        return String.format(format, value);
    }

    /**
     * 値を直接設定する。onChange は発火しない。
     */
    public void setValue(float v) {
        this.value = clamp(v);
    }

    /**
     * ホイール入力を 1 step 分反映する。
     *
     * <p>min/max 端で値が変わらなくても true を返す。
     *
     * @param scrollY ホイールデルタ (正 = 増加, それ以外 = 減少)
     * @return 無効時は false、それ以外は true
     */
    public boolean handleWheel(double scrollY) {
        if (!enabled.getAsBoolean()) return false;
        // Only the sign of scrollY matters: any positive delta adds one step, and zero or negative
        // subtracts one, whatever the magnitude.
        float delta = scrollY > 0 ? step : -step;
        float newValue = clamp(value + delta);
        // Example: value 0.9, step 0.25, max 1 clamps 1.15 to 1 and notifies. The next tick clamps
        // 1.25 to 1 again, equal to the current value, so it does not notify but still returns
        // true.
        if (newValue != value) {
            value = newValue;
            if (onChange != null) onChange.accept(value);
        }
        return true;
    }

    private float clamp(float v) {
        // If min exceeds max, the outer Math.max wins and the result is always min.
        return Math.max(min, Math.min(max, v));
    }
}
