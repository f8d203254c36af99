package ralraren.mcss3.anim;

/**
 * `transition` 宣言の1エントリを表す不変レコード。
 *
 * <p>例: {@code transition: toggle-knob 0.14s ease-out;} は
 * {@code Transition(140, EASE_OUT)} に対応する。
 *
 * @param durationMs 遷移時間(ms)。負値は 0 に丸める
 * @param easing     適用するイージング（null なら EASE_OUT）
 * @param intent     この遷移のプロファイル区分。
 *                   既定 {@link MotionPolicy.Intent#DECORATIVE}（加飾）、
 *                   本体状態遷移は {@link MotionPolicy.Intent#ESSENTIAL}
 */
public record Transition(long durationMs, Easing easing,
                         MotionPolicy.Intent intent) {

    /**
     * Every construction path passes through here, so fields are never null and duration is never
     * negative.
     */
    public Transition {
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

    /** 既定 intent {@link MotionPolicy.Intent#DECORATIVE}。 */
    public Transition(long durationMs, Easing easing) {
        this(durationMs, easing, MotionPolicy.Intent.DECORATIVE);
    }

    public static Transition of(long durationMs) {
        return new Transition(durationMs, Easing.EASE_OUT);
    }

    public static Transition of(long durationMs, Easing easing) {
        return new Transition(durationMs, easing);
    }

    /** 本体状態遷移（{@link MotionPolicy.Intent#ESSENTIAL}）。 */
    public static Transition essential(long durationMs, Easing easing) {
        return new Transition(durationMs, easing, MotionPolicy.Intent.ESSENTIAL);
    }

    /** 同じ timing のまま本体状態遷移に昇格する。 */
    public Transition asEssential() {
        // Returns a new record with the same duration and easing; only the intent changes.
        return new Transition(durationMs, easing, MotionPolicy.Intent.ESSENTIAL);
    }

    // --- 既定プリセット（短めの timing）---

    /** トグル背景（ease-out）。 */
    public static Transition toggleBg() {
        return of(180, Easing.EASE_OUT);
    }

    /** トグルノブのスライド。 */
    public static Transition toggleKnob() {
        return of(140, Easing.EASE_OUT);
    }

    /** 選択フェード。 */
    public static Transition selectionFade() {
        return of(150, Easing.EASE_OUT);
    }

    /** 短い基本フェード。 */
    public static Transition quickFade() {
        return of(120, Easing.EASE_OUT);
    }
}
