package com.ixleria.internal;

import com.ixleria.api.anim.Animation;
import com.ixleria.api.anim.Transition;

/**
 * Process-wide motion-level control with {@code prefers-reduced-motion} semantics.
 *
 * <p>Three levels trade delight for robustness:
 * <ul>
 *   <li>{@link MotionLevel#FULL} — everything animates.</li>
 *   <li>{@link MotionLevel#REDUCED} — decorative motion is cut to ~50% duration; essential
 *       feedback (focus, error) runs full.</li>
 *   <li>{@link MotionLevel#OFF} — decorative motion snaps instantly to its target; essential
 *       feedback still completes, just quickly.</li>
 * </ul>
 *
 * <p>The level defaults to {@link MotionLevel#FULL} and is <i>initialised once</i> via
 * {@link #load()}, which reads a persisted choice through a {@link LevelStore}. When no store
 * is configured or it yields nothing, the level simply stays {@code FULL}. {@link #setLevel} marks
 * the level as loaded, so a later {@link #load()} does not overwrite it.
 */
public final class MotionControl {

    /**
     * Where the global level is persisted. A no-op store is used until one is set, so
     * {@link #load()} stays safe to call before configuration.
     */
    public interface LevelStore {
        /** Loads the persisted level, or {@code null} if none/unreadable. */
        MotionLevel read();
        /** Persists the level. */
        void write(MotionLevel level);
    }

    /** Global motion level. Read on the hot path. */
    public static volatile MotionLevel level = MotionLevel.FULL;

    private static volatile LevelStore store = new LevelStore() {
        public MotionLevel read() { return null; }
        public void write(MotionLevel l) {}
    };

    private static volatile boolean loaded = false;

    /** Supplies the persistence store ({@code null} keeps the current one). Forces a re-read. */
    public static void setStore(LevelStore s) {
        store = (s != null) ? s : store;
        loaded = false;
    }

    /** Loads the persisted level from the store (once). Safe to call every frame — it no-ops after the first. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        try {
            MotionLevel persisted = store.read();
            if (persisted != null) level = persisted;
        } catch (Throwable ignored) {
            // the current level stands
        }
    }

    /** Sets the global level and persists it through the store (no-op store ⇒ in-memory only). */
    public static void setLevel(MotionLevel l) {
        if (l == null) return;
        level = l;
        loaded = true;
        try {
            store.write(l);
        } catch (Throwable ignored) {}
    }

    /** Scale factor applied to decorative motion under {@link MotionLevel#REDUCED}. */
    public static final float REDUCED_SCALE = 0.5f;

    /**
     * Resolves the duration to actually use under the current level: {@code 0L} when the motion
     * must be skipped, half its duration (at least 1 ms) when it must be shortened, or the original.
     */
    public static long adjustDuration(long durationMs, AnimationIntent intent) {
        if (durationMs <= 0) return 0L;
        AnimationIntent i = (intent != null) ? intent : AnimationIntent.DECORATIVE;
        return switch (level) {
            case FULL -> durationMs;
            case REDUCED -> i == AnimationIntent.ESSENTIAL ? durationMs : reduceDuration(durationMs);
            case OFF -> i == AnimationIntent.ESSENTIAL ? reduceDuration(durationMs) : 0L;
        };
    }

    /**
     * {@code true} when a property's motion must be suppressed (shown at its target) rather than
     * shortened: below {@link MotionLevel#FULL}, for decorative motion or any motion under
     * {@link MotionLevel#OFF}, compositor and layout properties are suppressed, except opacity.
     * A {@code null} property counts as suppressed.
     */
    public static boolean isSuppressed(AnimationIntent intent, AnimatableProperty property) {
        if (level == MotionLevel.FULL) return false;
        AnimationIntent i = (intent != null) ? intent : AnimationIntent.DECORATIVE;
        if (i == AnimationIntent.ESSENTIAL && level == MotionLevel.REDUCED) return false;
        if (property == null) return true;
        if (property == AnimatableProperty.OPACITY) return false;
        return property.isCompositor() || property.getTier() == AnimatableProperty.CostTier.LAYOUT;
    }

    /**
     * Applies motion policy to an animation: {@code null} passes through and {@link MotionLevel#FULL} is a no-op;
     * otherwise the duration is {@linkplain #adjustDuration adjusted} (0 ⇒ every channel pinned to its target)
     * and, when {@linkplain #isSuppressed suppressed}, all channels but opacity are pinned to their targets.
     */
    public static Animation adjustAnimation(Animation a) {
        if (a == null || level == MotionLevel.FULL) return a;
        long d = adjustDuration(a.durationMs(), a.intent());
        if (d <= 0) {
            return new Animation(0L, a.easing(),
                a.toScale(), a.toScale(),
                a.toScaleX(), a.toScaleX(),
                a.toScaleY(), a.toScaleY(),
                a.toRotate(), a.toRotate(),
                a.toTranslateX(), a.toTranslateX(),
                a.toTranslateY(), a.toTranslateY(),
                a.toOpacity(), a.toOpacity(),
                a.toClipReveal(), a.toClipReveal(),
                a.toPathProgress(), a.toPathProgress(),
                a.intent());
        }
        if (isSuppressed(a.intent(), AnimatableProperty.TRANSLATE_X)) {
            return new Animation(d, a.easing(),
                a.toScale(), a.toScale(),
                a.toScaleX(), a.toScaleX(),
                a.toScaleY(), a.toScaleY(),
                a.toRotate(), a.toRotate(),
                a.toTranslateX(), a.toTranslateX(),
                a.toTranslateY(), a.toTranslateY(),
                a.fromOpacity(), a.toOpacity(),
                a.toClipReveal(), a.toClipReveal(),
                a.toPathProgress(), a.toPathProgress(),
                a.intent());
        }
        return new Animation(d, a.easing(),
            a.fromScale(), a.toScale(),
            a.fromScaleX(), a.toScaleX(),
            a.fromScaleY(), a.toScaleY(),
            a.fromRotate(), a.toRotate(),
            a.fromTranslateX(), a.toTranslateX(),
            a.fromTranslateY(), a.toTranslateY(),
            a.fromOpacity(), a.toOpacity(),
            a.fromClipReveal(), a.toClipReveal(),
            a.fromPathProgress(), a.toPathProgress(),
            a.intent());
    }

    public static Transition adjustTransition(Transition t) {
        if (t == null || level == MotionLevel.FULL) return t;
        long d = adjustDuration(t.durationMs(), t.intent());
        return (d == t.durationMs()) ? t : new Transition(d, t.easing(), t.intent());
    }

    private static long reduceDuration(long durationMs) {
        return Math.max(1L, Math.round(durationMs * 0.5));
    }

    /** Whether a motion is essential feedback or decorative. */
    public enum AnimationIntent {
        /** Purposeful, clarifying motion (focus, error, state change) — kept under {@code REDUCED}. */
        ESSENTIAL,
        /** Delightful/ambient motion — halved under {@code REDUCED}, dropped under {@code OFF}. */
        DECORATIVE
    }

    /** The global motion level. */
    public enum MotionLevel {
        FULL,
        REDUCED,
        OFF
    }
}
