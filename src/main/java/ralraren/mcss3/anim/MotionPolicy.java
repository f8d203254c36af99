/*
 * Decides how much motion to play from a global reduction level. resolveDurationMs shortens or
 * zeroes durations by intent, suppressesMotion decides whether movement is dropped for a property,
 * and the apply methods rebuild Animation and Transition values using both. The level can be
 * loaded once from a pluggable Store and is saved through it whenever it is set.
 */
package ralraren.mcss3.anim;

/**
 * アプリ全体のモーション方針(reduced-motion)。状態 {@code MotionPolicy.level} を基準に、
 * 各経路は削減済みの時間だけを見る。
 *
 * <p>{@link Level#REDUCED} は装飾({@link Intent#DECORATIVE})を短縮し、{@link Intent#ESSENTIAL} は
 * そのまま残す。{@link Level#OFF} は装飾をゼロにし、ESSENTIAL は短縮して残す。</p>
 *
 * <p>{@link #apply(Transition)}/{@link #apply(Animation)} が削減を駆動そのものに折り込む。</p>
 */
public final class MotionPolicy {

    /** 削減水準。 */
    public enum Level { FULL, REDUCED, OFF }

    /** 動きの区分: 状態を伝える本体遷移 (ESSENTIAL) か、加飾 (DECORATIVE) か。 */
    public enum Intent { ESSENTIAL, DECORATIVE }

    public interface Store { Level load(); void save(Level l); }

    /** 既定保存=なし(load は常に null、save は何もしない)。 */
    private static volatile Store store = new Store() {
        public Level load() { return null; }
        public void save(Level level) { }
    };
    /**
     * Guards loadPersisted so the store is read at most once until a new store is installed.
     */
    private static volatile boolean loaded = false;

    /** 現在の削減水準。 */
    public static volatile Level level = Level.FULL;

    /** 保存先を差し替える(null なら現状維持)。次回の {@link #loadPersisted()} で再読込する。 */
    public static void installStore(Store s) {
        store = s == null ? store : s;
        // Resetting loaded lets the next loadPersisted read from the new store.
        loaded = false;
    }

    /**
     * 保存された水準を1回だけ読み込む。保存値が null なら現在の水準のまま。
     * 読み込み中の例外は無視する。
     */
    public static synchronized void loadPersisted() {
        // loaded is set before reading, so a store that throws is not retried.
        if (loaded) return; loaded = true;
        try { Level l = store.load(); if (l != null) level = l; } catch (Throwable ignored) { }
    }

    public static void setLevel(Level l) {
        // Marking loaded stops a later loadPersisted from replacing an explicitly chosen level;
        // save failures are swallowed, so the level change still holds.
        if (l == null) return; level = l; loaded = true; try { store.save(l); } catch (Throwable ignored) { }
    }

    /**
     * 削減後の駆動時間。
     * FULL=原本 / REDUCED=ESSENTIAL のみ原本・DECORATIVE は短縮 / OFF=ESSENTIAL のみ短縮・
     * DECORATIVE ゼロ。原本が 0 以下なら 0。
     */
    public static long resolveDurationMs(long original, Intent intent) {
        if (original <= 0L) return 0L;
        // A missing intent counts as decorative. For 300ms, FULL gives 300, REDUCED gives 300 for
        // essential or 150 for decorative, and OFF gives 150 for essential or 0 for decorative.
        Intent i = (intent == null) ? Intent.DECORATIVE : intent;
        switch (level) {
            case FULL: return original;
            case REDUCED: return (i == Intent.ESSENTIAL) ? original : scaled(original);
            case OFF: return (i == Intent.ESSENTIAL) ? scaled(original) : 0L;
            default: return original;
        }
    }

    /** 半分に短縮する。ただし最短 1ms。 */
    private static long scaled(long original) {
        // Math.round rounds halves up, so 1ms scales to 1 and 3ms to 2; the floor of 1 keeps a
        // shortened essential motion from becoming instant.
        return Math.max(1L, Math.round(original * 0.5));
    }

    /**
     * intent と property の組でこの駆動の動きを抑止するか。
     * FULL は常に false、REDUCED の ESSENTIAL も false。それ以外では property が null なら true、
     * OPACITY は false、コンポジタのみのプロパティか LAYOUT tier のプロパティなら true。
     */
    public static boolean suppressesMotion(Intent intent, MotionProperty property) {
        if (level == Level.FULL) return false;
        Intent i = (intent == null) ? Intent.DECORATIVE : intent;
        if (i == Intent.ESSENTIAL && level == Level.REDUCED) return false;
        if (property == null) return true;
        if (property == MotionProperty.OPACITY) return false;
        return property.isCompositorOnly() || property.tier() == MotionProperty.Tier.LAYOUT;
    }

    /** 削減後の時間がゼロ(即時反映)になるか。 */
    public static boolean isDisabled(Intent intent) {
        // Probing with 1ms works because scaling never yields 0, so only the zeroing rule, OFF
        // with a decorative or missing intent, makes this true.
        return resolveDurationMs(1L, intent) == 0L;
    }

    // ===================================================================
    // Apply-sites — 削減を駆動そのものに折り込む
    // ===================================================================

    public static Animation apply(Animation original) {
        // Under FULL the same instance comes back untouched.
        if (original == null || level == Level.FULL) return original;
        long dur = resolveDurationMs(original.durationMs(), original.intent());
        if (dur <= 0L) {
            var ts = original.toScale();
            var tsx = original.toScaleX();
            var tsy = original.toScaleY();
            var tr = original.toRotate();
            var ttx = original.toTranslateX();
            var tty = original.toTranslateY();
            var to = original.toOpacity();
            var tcr = original.toClipReveal();
            var tpp = original.toPathProgress();
            // With zero duration every channel starts at its end value, so the animation lands on
            // its final state at once.
            return new Animation(0L, original.easing(), ts, ts, tsx, tsx, tsy, tsy, tr, tr, ttx, ttx,
                    tty, tty, to, to, tcr, tcr, tpp, tpp, original.intent());
        }
        // Suppression of translate-X decides for the whole animation: if it is not suppressed,
        // every from/to pair is kept and only the duration changes.
        if (!suppressesMotion(original.intent(), MotionProperty.TRANSLATE_X)) {
            return new Animation(dur, original.easing(), original.fromScale(), original.toScale(),
                    original.fromScaleX(), original.toScaleX(), original.fromScaleY(), original.toScaleY(),
                    original.fromRotate(), original.toRotate(), original.fromTranslateX(), original.toTranslateX(),
                    original.fromTranslateY(), original.toTranslateY(), original.fromOpacity(), original.toOpacity(),
                    original.fromClipReveal(), original.toClipReveal(),
                    original.fromPathProgress(), original.toPathProgress(),
                    original.intent());
        }
        // 動きは抑止し、不透明度のフェードだけ残す。
        var ts = original.toScale();
        var tsx = original.toScaleX();
        var tsy = original.toScaleY();
        var tr = original.toRotate();
        var ttx = original.toTranslateX();
        var tty = original.toTranslateY();
        // Only opacity keeps its start value, so the fade still plays over the reduced duration.
        var ffo = original.fromOpacity();
        var to = original.toOpacity();
        // Scale, rotate, translate, clip reveal and path progress are all pinned to their end
        // values.
        return new Animation(dur, original.easing(), ts, ts, tsx, tsx, tsy, tsy, tr, tr, ttx, ttx,
                tty, tty, ffo, to, original.toClipReveal(), original.toClipReveal(),
                original.toPathProgress(), original.toPathProgress(),
                original.intent());
    }

    public static Transition apply(Transition original) {
        if (original == null || level == Level.FULL) return original;
        long dur = resolveDurationMs(original.durationMs(), original.intent());
        // The original is returned when the duration is unchanged, as with essential transitions
        // under REDUCED, so no new Transition is built.
        if (dur == original.durationMs()) return original;
        return new Transition(dur, original.easing(), original.intent());
    }

    /** REDUCED 短縮係数。 */
    public static final float REDUCED_SCALE = 0.5f;
}
