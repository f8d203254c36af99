/*
 * Turns an Animation into nine per-channel tracks (scale, scaleX, scaleY, rotate, translateX,
 * translateY, opacity, clipReveal, pathProgress) and memoises them in a shared concurrent map. The
 * static of method is the entry point: it looks up the cache, and on a miss build creates each
 * track from the animation's from and to values.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.Animation;
import ralraren.mcss3.anim.Easing;
import ralraren.mcss3.anim.FloatTrack;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The immutable per-channel timelines an {@link Animation} resolves to. Results are cached, so
 * equal animations share one instance; the cache is cleared once it reaches {@code MAX_CACHE}
 * entries.
 */
public record AnimationCurves(FloatTrack scale, FloatTrack scaleX, FloatTrack scaleY,
                              FloatTrack rotate, FloatTrack translateX, FloatTrack translateY,
                              FloatTrack opacity, FloatTrack clipReveal, FloatTrack pathProgress) {

    /**
     * Whole-cache reset instead of per-entry eviction: a miss that finds 512 entries empties the
     * map first.
     */
    private static final int MAX_CACHE = 512;
    /**
     * Keyed by Animation's equals and hashCode, so equal animations from different call sites hit
     * one entry.
     */
    private static final Map<Animation, AnimationCurves> CACHE = new ConcurrentHashMap<>();

    /** Curves for {@code animation}; identical animations return one shared instance. */
    public static AnimationCurves of(Animation animation) {
        // A plain get serves hits without entering computeIfAbsent.
        AnimationCurves hit = CACHE.get(animation);
        if (hit != null) return hit;
        // Reached only on a miss, so lookups that hit never shrink the cache.
        if (CACHE.size() >= MAX_CACHE) CACHE.clear();
        // If another thread stored this key meanwhile, its instance is returned and build is not
        // run again.
        return CACHE.computeIfAbsent(animation, AnimationCurves::build);
    }

    private static AnimationCurves build(Animation animation) {
        long ms = animation.durationMs();
        Easing easing = animation.easing();
        // Every channel shares the animation's one duration and easing.
        return new AnimationCurves(
            FloatTrack.fromTo(animation.fromScale(), animation.toScale(), ms, easing),
            FloatTrack.fromTo(animation.fromScaleX(), animation.toScaleX(), ms, easing),
            FloatTrack.fromTo(animation.fromScaleY(), animation.toScaleY(), ms, easing),
            FloatTrack.fromTo(animation.fromRotate(), animation.toRotate(), ms, easing),
            FloatTrack.fromTo(animation.fromTranslateX(), animation.toTranslateX(), ms, easing),
            FloatTrack.fromTo(animation.fromTranslateY(), animation.toTranslateY(), ms, easing),
            FloatTrack.fromTo(animation.fromOpacity(), animation.toOpacity(), ms, easing),
            FloatTrack.fromTo(animation.fromClipReveal(), animation.toClipReveal(), ms, easing),
            FloatTrack.fromTo(animation.fromPathProgress(), animation.toPathProgress(), ms, easing));
    }

    /**
     * Bean-style aliases that return the same tracks as the record accessors.
     */
    public FloatTrack getScale()         { return scale; }
    public FloatTrack getScaleX()        { return scaleX; }
    public FloatTrack getScaleY()        { return scaleY; }
    public FloatTrack getRotate()        { return rotate; }
    public FloatTrack getTranslateX()    { return translateX; }
    public FloatTrack getTranslateY()    { return translateY; }
    public FloatTrack getOpacity()       { return opacity; }
    public FloatTrack getClipReveal()    { return clipReveal; }
    public FloatTrack getPathProgress()  { return pathProgress; }
}
