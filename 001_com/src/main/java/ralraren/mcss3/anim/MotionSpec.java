package ralraren.mcss3.anim;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pre-lowers a from/to {@link Animation} spec into independent per-property {@link FloatTrack}s, so it samples
 * through the same {@link FloatTrack} sampler as hand-authored tracks. Compile once, sample per frame.
 *
 * <p>Compiled forms are cached per {@link Animation}. The cache is bounded: once it holds {@code MAX_CACHE}
 * entries it is cleared before the next compilation.
 */
public record MotionSpec(FloatTrack scale, FloatTrack scaleX, FloatTrack scaleY, FloatTrack rotate,
                         FloatTrack translateX, FloatTrack translateY, FloatTrack opacity,
                         FloatTrack clipReveal, FloatTrack pathProgress) {

    private static final int MAX_CACHE = 512;
    private static final Map<Animation, MotionSpec> CACHE = new ConcurrentHashMap<>();

    /** The compiled track set for {@code animation}, cached. */
    public static MotionSpec of(final Animation animation) {
        MotionSpec compiled = CACHE.get(animation);
        if (compiled != null) return compiled;
        if (CACHE.size() >= MAX_CACHE) CACHE.clear(); // memory bound
        return CACHE.computeIfAbsent(animation, MotionSpec::compile);
    }

    private static MotionSpec compile(final Animation anim) {
        final long duration = anim.durationMs();
        final Easing easing = anim.easing();
        return new MotionSpec(
                FloatTrack.fromTo(anim.fromScale(), anim.toScale(), duration, easing),
                FloatTrack.fromTo(anim.fromScaleX(), anim.toScaleX(), duration, easing),
                FloatTrack.fromTo(anim.fromScaleY(), anim.toScaleY(), duration, easing),
                FloatTrack.fromTo(anim.fromRotate(), anim.toRotate(), duration, easing),
                FloatTrack.fromTo(anim.fromTranslateX(), anim.toTranslateX(), duration, easing),
                FloatTrack.fromTo(anim.fromTranslateY(), anim.toTranslateY(), duration, easing),
                FloatTrack.fromTo(anim.fromOpacity(), anim.toOpacity(), duration, easing),
                FloatTrack.fromTo(anim.fromClipReveal(), anim.toClipReveal(), duration, easing),
                FloatTrack.fromTo(anim.fromPathProgress(), anim.toPathProgress(), duration, easing)
        );
    }

    /** Test/diagnostic hook: the number of cached compiled specs. */
    static int cacheSize() {
        return CACHE.size();
    }
}
