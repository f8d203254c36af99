package com.ixleria.internal;

/**
 * UI要素のサイズの自動計算制約。
 *
 * <p>使い方:
 * <pre>{@code
 * SizeConstraints sc = SizeConstraints.create(true, false, 0, 200, 0, 0);
 * int clamped = sc.clampWidth(150);  // → 150 (min=0, max=200 → OK)
 * int clamped2 = sc.clampWidth(250); // → 200 (max=200 → clamped)
 * }</pre>
 *
 * <p>constraints 未使用時は {@code SizeConstraints.NONE} を返す。
 * NONE 時は clamp 系メソッドが値をそのまま返す。
 *
 * @param autoW  幅を自動計算するか
 * @param autoH  高さを自動計算するか
 * @param minW   最小幅 (0 = 制約なし)
 * @param maxW   最大幅 (0 = 制約なし)
 * @param minH   最小高さ (0 = 制約なし)
 * @param maxH   最大高さ (0 = 制約なし)
 */
public record SizeConstraints(
        boolean autoW, boolean autoH,
        int minW, int maxW,
        int minH, int maxH) {

    /** 制約なしの定数。NONE に対する clamp 系メソッドは値を素通しする。 */
    public static final SizeConstraints NONE = new SizeConstraints(false, false, 0, 0, 0, 0);

    /**
     * 値から生成。すべてのフラグが false / 0 以下であれば NONE を返す。
     */
    public static SizeConstraints create(boolean autoW, boolean autoH,
                                          int minW, int maxW,
                                          int minH, int maxH) {
        if (!autoW && !autoH && minW <= 0 && maxW <= 0 && minH <= 0 && maxH <= 0) {
            return NONE;
        }
        return new SizeConstraints(autoW, autoH, minW, maxW, minH, maxH);
    }

    /** 制約が設定されているかどうか。 */
    public boolean isConstrained() {
        return autoW || autoH || minW > 0 || maxW > 0 || minH > 0 || maxH > 0;
    }

    /** 幅を clamp する。NONE時は width をそのまま返す。 */
    public int clampWidth(int width) {
        if (minW > 0 && width < minW) width = minW;
        if (maxW > 0 && width > maxW) width = maxW;
        return width;
    }

    /** 高さを clamp する。NONE時は height をそのまま返す。 */
    public int clampHeight(int height) {
        if (minH > 0 && height < minH) height = minH;
        if (maxH > 0 && height > maxH) height = maxH;
        return height;
    }

    public boolean isAutoW() { return autoW; }

    public boolean isAutoH() { return autoH; }
}
