/*
 * Tracks a scroll position counted in items for a list whose item total is supplied on demand,
 * with a fixed number of items shown at once. The offset, in items, is clamped into 0..total -
 * visible by setOffset, scroll and clamp(), each of which reads the current total. rowCount,
 * needsScrollbar and thumbY derive the shown row count, scrollbar visibility and thumb position
 * from the same total for the caller to lay out and draw. The static block records the description
 * in SpecRegistry on class initialization.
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
import java.util.function.IntSupplier;

/**
 * 件数単位の縦スクロールビューポート + スクロールバーのサム位置計算。
 *
 * <p><strong>件数単位</strong>のリストモデル (例: 等高行の一覧) 向けの
 * IntSupplier ベースのヘルパー。行の高さが可変な一覧にはピクセル単位の
 * {@link PixelScrollViewport} を使う。
 */
public final class ScrollViewport {

    static {
        SpecRegistry.register(new ComponentSpec(
            "ScrollViewport",
            List.of("scrollbar-track", "scrollbar-thumb"),
            Map.of(
                "visible", PropKind.BOOL,
                "thumb-y", PropKind.NUMBER,
                "thumb-h", PropKind.NUMBER
            ),
            List.of(), List.of("toggle-knob"),
            new Semantics(
                List.of(
                    new Prop("totalSupplier", PropKind.NUMBER, true, "",
                        "**件数**単位 (px ではない)。遅延評価"),
                    new Prop("visible", PropKind.NUMBER, true, "", "同時表示件数"),
                    new Prop("offset", PropKind.NUMBER, false, "0", "件数単位。scroll(±1) が 1 件"),
                    new Prop("activeWhen", PropKind.BOOL, false, "常に有効",
                        "needsScrollbar を gate")),
                List.of("visible", "hidden"),
                List.of("wheel"), List.of(),
                new Accessibility(false, 6,
                    "PixelScrollViewport と**同じ css class を登録している**"
                  + "ため、 scrollbar-track を持つ layout だけでは両者を区別できない。"
                  + " rowCount() は repeat の countKey 向けだが role 未登録")),
            """
            {"tag":"div","classes":["scrollbar-track"],"x":0,"y":0,"w":6,"h":100,\
            "bg":"rgba(0,0,0,0.3)","borderColor":"#444","borderWidth":1,"borderRadius":3,\
            "visibleKey":"example-list-scroll-visible","children":[\
            {"tag":"div","classes":["scrollbar-thumb"],"x":1,"y":1,"w":4,"h":20,\
            "bg":"#4fc3f7","borderRadius":2,"visibleKey":"example-list-scroll-visible",\
            "dynamicY":"example-list-thumb-y","transitionKey":"toggle-knob"}]}"""));
    }

    /**
     * Read afresh by every method that needs the total; nothing is cached.
     */
    private final IntSupplier totalSupplier;
    private final int visible;
    /**
     * Counted in items. It can exceed the current maximum if the total drops, until clamp() runs.
     */
    private int offset;
    private BooleanSupplier active = () -> true;

    /**
     * @param totalSupplier 内容全件数を返す supplier (lazy)
     * @param visible 同時表示件数
     */
    public ScrollViewport(IntSupplier totalSupplier, int visible) {
        this.totalSupplier = totalSupplier;
        this.visible = visible;
        this.offset = 0;
    }

    /**
     * {@link #needsScrollbar} を gate する predicate。
     * {@link PixelScrollViewport#activeWhen} と同じ用途。
     */
    public ScrollViewport activeWhen(BooleanSupplier predicate) {
        this.active = predicate;
        return this;
    }

    public int offset() {
        return offset;
    }

    public int visible() {
        return visible;
    }

    public int total() {
        return totalSupplier.getAsInt();
    }

    /**
     * 表示行数 ({@code min(visible, total)})。offset を考慮した計算は呼び出し側で。
     */
    public int rowCount() {
        // Example: with 10 visible, a total of 4 gives 4 and a total of 25 gives 10.
        return Math.min(visible, totalSupplier.getAsInt());
    }

    /**
     * オフセットを直接設定する。範囲外は clamp される。
     */
    public void setOffset(int newOffset) {
        this.offset = clamp(newOffset);
    }

    /**
     * オフセットを {@code delta} 件だけ動かす。{@code delta} は正負どちらも可。
     */
    public void scroll(int delta) {
        // scroll(1) moves one item down and scroll(-1) one item up, both stopping at the clamped
        // ends.
        this.offset = clamp(this.offset + delta);
    }

    /**
     * 現在の総件数に合わせてオフセットを clamp し直す。
     */
    public void clamp() {
        this.offset = clamp(this.offset);
    }

    /**
     * active かつ総件数が同時表示件数を超えている時だけ真。
     */
    public boolean needsScrollbar() {
        // Because && short-circuits, the total is read only while active.
        return active.getAsBoolean() && totalSupplier.getAsInt() > visible;
    }

    /**
     * スクロールバーサムの位置 (トラック上の y 座標) を計算する。
     *
     * @param trackTop トラックの上端 y 座標
     * @param trackH トラックの高さ (px)
     * @param thumbH サムの高さ (px)
     * @return サム上端の y 座標
     */
    public int thumbY(int trackTop, int trackH, int thumbH) {
        int total = totalSupplier.getAsInt();
        // Everything fits: the thumb rests at the track top.
        if (total <= visible) return trackTop;
        int range = Math.max(0, trackH - thumbH);
        int maxOffset = total - visible;
        // Example: total 30 and visible 10 give maxOffset 20; track 100 and thumb 20 give range
        // 80, so offset 5 yields trackTop + 20. The divisor is kept at least 1.
        return trackTop + (range * offset) / Math.max(1, maxOffset);
    }

    private int clamp(int v) {
        int total = totalSupplier.getAsInt();
        // Example: a total of 5 with 10 visible gives maxOffset 0 and forces offset 0, while a
        // total of 25 allows 0..15.
        int maxOffset = Math.max(0, total - visible);
        return Math.max(0, Math.min(maxOffset, v));
    }
}
