package com.ixleria.internal;

import com.ixleria.api.anim.Animation;
import com.ixleria.api.anim.Easing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The immutable per-channel timelines an {@link Animation} resolves to. Results are cached, so
 * equal animations share one instance; the cache is cleared once it reaches {@code MAX_CACHE}
 * entries.
 */
public record AnimationCurves(FloatTimeline scale, FloatTimeline scaleX, FloatTimeline scaleY,
                              FloatTimeline rotate, FloatTimeline translateX, FloatTimeline translateY,
                              FloatTimeline opacity, FloatTimeline clipReveal, FloatTimeline pathProgress) {

    private static final int MAX_CACHE = 512;
    private static final Map<Animation, AnimationCurves> CACHE = new ConcurrentHashMap<>();

    /** Curves for {@code animation}; identical animations return one shared instance. */
    public static AnimationCurves of(Animation animation) {
        AnimationCurves hit = CACHE.get(animation);
        if (hit != null) return hit;
        if (CACHE.size() >= MAX_CACHE) CACHE.clear();
        return CACHE.computeIfAbsent(animation, AnimationCurves::build);
    }

    private static AnimationCurves build(Animation animation) {
        long ms = animation.durationMs();
        Easing easing = animation.easing();
        return new AnimationCurves(
            FloatTimeline.between(animation.fromScale(), animation.toScale(), ms, easing),
            FloatTimeline.between(animation.fromScaleX(), animation.toScaleX(), ms, easing),
            FloatTimeline.between(animation.fromScaleY(), animation.toScaleY(), ms, easing),
            FloatTimeline.between(animation.fromRotate(), animation.toRotate(), ms, easing),
            FloatTimeline.between(animation.fromTranslateX(), animation.toTranslateX(), ms, easing),
            FloatTimeline.between(animation.fromTranslateY(), animation.toTranslateY(), ms, easing),
            FloatTimeline.between(animation.fromOpacity(), animation.toOpacity(), ms, easing),
            FloatTimeline.between(animation.fromClipReveal(), animation.toClipReveal(), ms, easing),
            FloatTimeline.between(animation.fromPathProgress(), animation.toPathProgress(), ms, easing));
    }

    public FloatTimeline getScale()         { return scale; }
    public FloatTimeline getScaleX()        { return scaleX; }
    public FloatTimeline getScaleY()        { return scaleY; }
    public FloatTimeline getRotate()        { return rotate; }
    public FloatTimeline getTranslateX()    { return translateX; }
    public FloatTimeline getTranslateY()    { return translateY; }
    public FloatTimeline getOpacity()       { return opacity; }
    public FloatTimeline getClipReveal()    { return clipReveal; }
    public FloatTimeline getPathProgress()  { return pathProgress; }
}
