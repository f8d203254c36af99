/*
 * Tracks a vertical scroll offset in pixels for content whose total height is supplied on demand.
 * Every bound is recomputed from contentHeightSupplier at call time: maxScroll is content height
 * minus viewport height, floored at 0, and setOffset, scroll and clamp() all clamp offset into
 * 0..maxScroll. needsScrollbar and thumbY turn the same state into scrollbar visibility and a
 * thumb position for the caller to draw. Because content can shrink between calls, clamp()
 * re-applies the bounds to the stored offset, and thumbY caps the offset on its own. The static
 * block records the description in SpecRegistry on class initialization.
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
 * ピクセル単位の縦スクロールビューポートのヘルパー。
 *
 * <p>{@link ScrollViewport} (件数単位) と違いピクセル単位のオフセットを
 * 管理する。内容高さは {@code IntSupplier} で保持し、必要な時に毎回評価する。
 *
 * <p><strong>用途</strong>: 行の高さが可変 / 非等間隔な一覧。
 * <ul>
 *   <li>{@link ScrollViewport} — 等高行 + 件数上限の一覧</li>
 *   <li>{@code PixelScrollViewport} — 行ごとに高さ違いの一覧</li>
 * </ul>
 *
 * <p>controller は offset と境界だけを持ち、描画は呼び出し側が行う。
 */
public final class PixelScrollViewport {

    static {
        SpecRegistry.register(new ComponentSpec(
            "PixelScrollViewport",
            List.of("scrollbar-track", "scrollbar-thumb"),
            Map.of(
                "visible", PropKind.BOOL,
                "thumb-y", PropKind.NUMBER,
                "thumb-h", PropKind.NUMBER
            ),
            List.of(), List.of("toggle-knob"),
            new Semantics(
                List.of(
                    new Prop("contentHeightSupplier", PropKind.NUMBER, true, "",
                        "**遅延評価** — filter で内容が変わっても同期不要。"
                      + " ただし cache されないので毎回計算が走る"),
                    new Prop("viewportHeight", PropKind.NUMBER, true, "", "px"),
                    new Prop("offset", PropKind.NUMBER, false, "0",
                        "px。setOffset / scroll で clamp される"),
                    new Prop("activeWhen", PropKind.BOOL, false, "常に有効",
                        "needsScrollbar を gate。layout を共有する別 tab への "
                      + "scrollbar のはみ出しを防ぐ")),
                List.of("visible", "hidden"),
                List.of("wheel"), List.of(),
                new Accessibility(false, 6,
                    "thumb に hover / pressed / disabled の状態が無い。"
                  + " **thumb-h role は登録されているが実装メソッドが無く**、"
                  + " 高さは caller が計算する必要がある")),
            """
            {"tag":"div","classes":["scrollbar-track"],"x":0,"y":0,"w":6,"h":100,\
            "bg":"rgba(0,0,0,0.3)","borderColor":"#444","borderWidth":1,"borderRadius":3,\
            "visibleKey":"example-scroll-visible","children":[\
            {"tag":"div","classes":["scrollbar-thumb"],"x":1,"y":1,"w":4,"h":20,\
            "bg":"#4fc3f7","borderRadius":2,"visibleKey":"example-scroll-visible",\
            "dynamicY":"example-scroll-thumb-y","dynamicH":"example-scroll-thumb-h",\
            "transitionKey":"toggle-knob"}]}"""));
    }

    /**
     * Queried by contentHeight, maxScroll, clamp, needsScrollbar and thumbY on each call; no
     * result is cached.
     */
    private final IntSupplier contentHeightSupplier;
    private final int viewportHeight;
    /**
     * Pixels scrolled from the top. It is clamped when set, but can exceed maxScroll after the
     * content shrinks, until clamp() runs.
     */
    private int offset;
    /**
     * Read only by needsScrollbar; scrolling and clamping ignore it.
     */
    private BooleanSupplier active = () -> true;

    /**
     * @param contentHeightSupplier 内容全高を返す supplier
     * @param viewportHeight 可視領域の高さ (px)
     */
    public PixelScrollViewport(IntSupplier contentHeightSupplier, int viewportHeight) {
        this.contentHeightSupplier = contentHeightSupplier;
        this.viewportHeight = viewportHeight;
        this.offset = 0;
    }

    /**
     * {@link #needsScrollbar} を gate する predicate。false の間は
     * scrollbar が不要と判定される。default は常に有効。
     */
    public PixelScrollViewport activeWhen(BooleanSupplier predicate) {
        this.active = predicate;
        return this;
    }

    public int offset() {
        return offset;
    }

    public int viewportHeight() {
        return viewportHeight;
    }

    /**
     * 現在の内容全高。呼び出しごとに supplier を評価する (cache しない)。
     */
    public int contentHeight() {
        return contentHeightSupplier.getAsInt();
    }

    /**
     * 最大スクロールオフセット。内容が viewport に収まるなら 0。
     */
    public int maxScroll() {
        // Example: 300 px of content in a 100 px viewport gives 200, while 80 px of content gives
        // 0.
        return Math.max(0, contentHeight() - viewportHeight);
    }

    /**
     * オフセットを直接設定する。範囲外は clamp される。
     */
    public void setOffset(int newOffset) {
        this.offset = clamp(newOffset);
    }

    /**
     * オフセットを {@code delta} だけ動かす。{@code delta} は正負どちらも可。
     */
    public void scroll(int delta) {
        // Starts from the current offset, so a large delta in either direction stops at 0 or
        // maxScroll.
        this.offset = clamp(this.offset + delta);
    }

    /**
     * 現在の内容高さに合わせてオフセットを clamp し直す。
     */
    public void clamp() {
        this.offset = clamp(this.offset);
    }

    /**
     * active かつ内容高さが viewport 高さを超えている時だけ真。
     */
    public boolean needsScrollbar() {
        // Because && short-circuits, the content supplier is evaluated only while active.
        return active.getAsBoolean() && contentHeight() > viewportHeight;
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
        int ms = maxScroll();
        // Nothing to scroll: the thumb rests at the track top, and the division below is never
        // reached with a zero divisor.
        if (ms <= 0) return trackTop;
        int range = Math.max(0, trackH - thumbH);
        // Caps an offset left over from taller content so the thumb stays on the track.
        int clampedOffset = Math.min(offset, ms);
        // Example: maxScroll 200, track 100 and thumb 20 give range 80, so offset 50 yields
        // trackTop + 80 * 50 / 200 = trackTop + 20. Integer division rounds toward the top.
        return trackTop + (range * clampedOffset) / ms;
    }

    private int clamp(int v) {
        // Calls maxScroll, and hence the supplier, on each use.
        return Math.max(0, Math.min(maxScroll(), v));
    }
}
