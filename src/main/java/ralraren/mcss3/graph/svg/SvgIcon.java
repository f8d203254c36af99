package ralraren.mcss3.graph.svg;

import com.ixleria.internal.DisplayScale;
import com.ixleria.internal.SvgCache;
import com.ixleria.internal.SvgElement;

import net.minecraft.client.gui.GuiGraphics;

/**
 * SVG アイコンを {@link DisplayScale} で描画する。
 * 解析結果が null の場合や描画失敗時は無描画にフォールバックする (描画時の例外を外へ投げない)。
 */
public final class SvgIcon {

    /** SVG 入力サイズの上限 (バイト)。 */
    public static final int MAX_SVG_BYTES = 16_384;

    private SvgIcon() {}

    /**
     * {@link SvgElement.Svg} を返す。解析は {@link SvgCache} に委譲する。
     */
    private static SvgElement.Svg parseSafe(String svg) {
        return SvgCache.load(svg);
    }

    /** SVG を指定矩形に描画する。幅・高さが 0 以下なら何もしない。 */
    public static void draw(GuiGraphics graphics, String svg, float x, float y, float w, float h) {
        // A null graphics or a non-positive size returns before parsing, so the cache is not
        // touched.
        if (graphics == null || w <= 0 || h <= 0) return;
        SvgElement.Svg parsed = parseSafe(svg);
        if (parsed == null) return;
        // Catching Throwable also swallows errors, so a failed render leaves the area blank.
        try {
            DisplayScale.draw(graphics, parsed, x, y, w, h);
        } catch (Throwable ignored) {
            // 描画失敗は無描画フォールバック
        }
    }

    public static void draw(GuiGraphics graphics, String svg, int x, int y, int w, int h) {
        // Widens to float; all checks happen in the float overload.
        draw(graphics, svg, (float) x, (float) y, (float) w, (float) h);
    }

    /** SVG 解析キャッシュを破棄する (→ {@link SvgCache#clear})。 */
    public static void clearCache() {
        SvgCache.clear();
    }
}
