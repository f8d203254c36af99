/*
 * An immutable from/to animation spec whose compact constructor replaces a negative duration or a
 * null easing or intent with defaults. Factory methods build entrance animations that move only
 * scale and opacity.
 */
package ralraren.mcss3.anim;

/**
 * from/to 形式のアニメーション指定。各プロパティ (scale, scaleX, scaleY, rotate(deg), translateX, translateY,
 * opacity, clipReveal, pathProgress) の始値と終値を、時間・緩急・intent と共に持つ不変レコード。
 * 動かないプロパティは始値=終値 (scale 系・opacity・clipReveal・pathProgress は 1、他は 0)。
 */
public record Animation(long durationMs, Easing easing,
                        float fromScale, float toScale,
                        float fromScaleX, float toScaleX,
                        float fromScaleY, float toScaleY,
                        float fromRotate, float toRotate,
                        float fromTranslateX, float toTranslateX,
                        float fromTranslateY, float toTranslateY,
                        float fromOpacity, float toOpacity,
                        float fromClipReveal, float toClipReveal,
                        float fromPathProgress, float toPathProgress,
                        MotionPolicy.Intent intent) {

    /** 入場時の縮小率 (0.85 → 1)。 */
    private static final float ENTER_SCALE_FROM = 0.85f;

    /**
     * A negative duration becomes 0, a null easing becomes EASE_OUT and a null intent becomes
     * DECORATIVE, so callers may pass nulls.
     */
    public Animation {
        if (durationMs < 0) {
            durationMs = 0;
        }
        if (easing == null) {
            easing = Easing.EASE_OUT;
        }
        if (intent == null) {
            intent = MotionPolicy.Intent.DECORATIVE;
        }
    }

    /** dialog の入場: 縮小状態からフェードしつつ拡大 (EASE_OUT)。 */
    public static Animation scaleIn(long durationMs) {
        return enter(durationMs, Easing.EASE_OUT);
    }

    /** popup の入場: 同じ動きで、行き過ぎて戻る (EASE_OUT_BACK)。 */
    public static Animation popIn(long durationMs) {
        return enter(durationMs, Easing.EASE_OUT_BACK);
    }

    private static Animation enter(long durationMs, Easing easing) {
        // Only scale goes from 0.85 to 1 and opacity from 0 to 1. Every other property keeps its
        // resting value at both ends.
        return new Animation(durationMs, easing, ENTER_SCALE_FROM, 1f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f, 0f,
                0f, 1f, 1f, 1f, 1f, 1f, MotionPolicy.Intent.DECORATIVE);
    }

    /** clipReveal を既定 (全表示) 以外で指定しているか。 */
    public boolean declaresClipReveal() {
        // Any end that differs from 1 counts as declared. For example, from 0 to 1 returns true.
        return fromClipReveal != 1f || toClipReveal != 1f;
    }

    /** pathProgress を既定 (全表示) 以外で指定しているか。 */
    public boolean declaresPathProgress() {
        return fromPathProgress != 1f || toPathProgress != 1f;
    }
}
