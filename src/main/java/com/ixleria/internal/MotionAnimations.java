package com.ixleria.internal;

import ralraren.mcss3.anim.FrameClock;
import ralraren.mcss3.anim.MotionGraph;
import ralraren.mcss3.anim.MotionPolicy;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.anim.Spring;
import ralraren.mcss3.anim.SpringState;
import ralraren.mcss3.anim.Transition;
import ralraren.mcss3.anim.TypedTrack;
import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutHandler;

/**
 * Per-property transition animation: tweens and spring handoffs stored in the
 * {@link MotionGraph}, keyed by (owner, repeat index, property).
 */
public final class MotionAnimations {

    // --- state -------------------------------------------------------------

    /**
     * Typed state containers stored in the MotionGraph. Each holds
     * animation-in-progress values for one value type.
     */
    static final class FloatMotion implements MotionGraph.Instance {
        /**
         * A non-null handoff means a spring drives the value; otherwise the tween runs from `from`
         * to `target` over durationNano, starting at startNano.
         */
        float from;
        float target;
        long startNano;
        long durationNano;
        SpringState handoff;
        FloatMotion(float initial, long now) {
            this.from = initial;
            this.target = initial;
            this.startNano = now;
        }
        /**
         * Never settled while a spring handoff exists, whatever time has passed. Otherwise settled
         * once durationNano has elapsed since startNano.
         */
        @Override public boolean settled() {
            if (handoff != null) return false;
            long now = FrameClock.nanos();
            return (now - startNano) >= durationNano;
        }
    }

    /**
     * Colours never hand off to a spring, so settling depends only on elapsed time.
     */
    static final class ColorMotion implements MotionGraph.Instance {
        int from;
        int target;
        long startNano;
        long durationNano;
        ColorMotion(int initial, long now) {
            this.from = initial;
            this.target = initial;
            this.startNano = now;
        }
        @Override public boolean settled() {
            long now = FrameClock.nanos();
            return (now - startNano) >= durationNano;
        }
    }

    // --- public API: animators ---------------------------------------------

    /** Drop every running tween / spring. */
    public static void disposeAll() {
        MotionGraph.disposeAll();
    }

    /**
     * Drop every running tween / spring owned by {@code cur} or one of the
     * nodes beneath it.
     */
    public static void disposeTree(RenderNode cur) {
        if (cur == null) return;
        // An identity set keeps nodes that compare equal but are different objects as separate
        // owners.
        java.util.Set<Object> subtree =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        RenderNodeWalker.forEachNode(cur, subtree::add);
        if (subtree.isEmpty()) return;
        MotionGraph.disposeOwners(subtree);
    }

    /**
     * Animates a numeric property toward {@code target} using the transition
     * resolved for it. When the target changes mid-flight, motion hands off
     * to a spring that starts from the current value and velocity. Returns
     * {@code target} unchanged when no transition applies.
     *
     * <p>{@code classes} is forwarded to
     * {@link JsonLayoutHandler#getDynamicTransition} to resolve the transition.
     */
    public static int animateSpring(Object layer, String prop,
                                    int target, Binding transitionBinding,
                                    String[] classes, JsonLayoutHandler ctx) {
        if (transitionBinding == null || ctx == null) return target;
        Transition tr = ctx.getDynamicTransition(classes, transitionBinding.getKey());
        // Under any reduced motion level the transition is rewritten and may come back null or
        // zero-length. The next check then returns the target at once.
        if (MotionPolicy.level != MotionPolicy.Level.FULL) tr = MotionPolicy.apply(tr);
        if (tr == null || tr.durationMs() <= 0) return target;
        // The repeat index is part of the key, so each repeated copy of the same layer animates on
        // its own.
        MotionGraph.Key key = new MotionGraph.Key(layer, JsonLayoutEngine.currentRepeatIndex(), prop);
        long now = FrameClock.nanos();
        // The key must only ever hold a FloatMotion, so the same layer and prop must not also go
        // through animateTween.
        FloatMotion s = (FloatMotion) MotionGraph.get(key);
        // First sighting records the target as both ends and shows it directly, with no animation
        // in.
        if (s == null) {
            s = new FloatMotion(target, now);
            s.durationNano = tr.durationMs() * 1_000_000L;
            MotionGraph.put(key, s);
            return target;
        }
        // Refreshed on every call so a changed transition duration takes effect on the running
        // motion.
        s.durationNano = tr.durationMs() * 1_000_000L;
        if (Float.compare(s.target, target) != 0) {
            float current = floatValue(s, tr, now);
            // Hands off only while the tween is still visibly away from its old target. For
            // example, at 40 heading for 100 it hands off; at 99.8 it just restarts the tween.
            boolean movingPastCenter = Math.abs(current - s.target) > 0.5f;
            if (movingPastCenter || s.handoff != null) {
                float springV;
                float springPos;
                // When a spring is already running, its position and velocity carry over, so
                // repeated retargets stay continuous.
                if (s.handoff != null) {
                    springPos = s.handoff.value();
                    springV = s.handoff.velocity();
                } else {
                    springPos = current;
                    springV = floatVelocity(s, tr, now);
                }
                s.handoff = new SpringState(Spring.smooth(), springPos, springV, target);
            }
            // Read before target and startNano change, because floatValue depends on both.
            s.from = floatValue(s, tr, now);
            s.target = target;
            s.startNano = now;
        }
        // Once the spring settles, the handoff is cleared and the exact target is returned rather
        // than a rounded spring value.
        if (s.handoff != null) {
            float springCurrent = s.handoff.advance();
            if (s.handoff.isSettled()) s.handoff = null;
            float result = s.handoff != null ? springCurrent : target;
            if (s.handoff == null) return target;
            return Math.round(result);
        }
        long elapsed = now - s.startNano;
        // Signals activity only while tween time remains.
        if (elapsed < tr.durationMs() * 1_000_000L) {
            MotionState.transitionActive();
        }
        return Math.round(floatValue(s, tr, now));
    }

    /**
     * Tween-driven colour interpolation toward {@code target}. Returns the
     * in-progress colour while a transition is running; once
     * {@code transition.durationMs} has elapsed it returns the
     * {@code target} verbatim.
     *
     * <p>{@code classes} is forwarded to
     * {@link JsonLayoutHandler#getDynamicTransition} to resolve the transition.
     */
    public static int animateTween(Object layer, String prop, int target,
                                   Binding transitionBinding,
                                   String[] classes, JsonLayoutHandler ctx) {
        if (transitionBinding == null || ctx == null) return target;
        Transition tr = ctx.getDynamicTransition(classes, transitionBinding.getKey());
        if (MotionPolicy.level != MotionPolicy.Level.FULL) tr = MotionPolicy.apply(tr);
        if (tr == null || tr.durationMs() <= 0) return target;
        MotionGraph.Key key = new MotionGraph.Key(layer, JsonLayoutEngine.currentRepeatIndex(), prop);
        long now = FrameClock.nanos();
        ColorMotion s = (ColorMotion) MotionGraph.get(key);
        if (s == null) {
            s = new ColorMotion(target, now);
            s.durationNano = tr.durationMs() * 1_000_000L;
            MotionGraph.put(key, s);
            return target;
        }
        s.durationNano = tr.durationMs() * 1_000_000L;
        // Retargets from the colour shown right now, so a mid-flight change does not jump.
        if (s.target != target) {
            s.from = colorValue(s, tr, now);
            s.target = target;
            s.startNano = now;
        }
        long elapsed = now - s.startNano;
        if (elapsed < tr.durationMs() * 1_000_000L) {
            MotionState.transitionActive();
        }
        return colorValue(s, tr, now);
    }

    // --- internal: tween interpolation -------------------------------------

    /**
     * Approximates the tween's velocity (units per second) by sampling
     * floatValue() one millisecond either side of {@code now}. Used as the
     * initial velocity of a spring handoff.
     */
    private static float floatVelocity(FloatMotion s, Transition tr, long now) {
        // Sample the tween at two nearby points to derive its velocity.
        final long dtNs = 1_000_000L;
        // Clamped so no sample falls before the tween began. dt is then 1–2 ms; for example, 0.5
        // ms in gives t0 = start and dt = 1.5 ms.
        long t0 = Math.max(s.startNano, now - dtNs);
        long t1 = now + dtNs;
        float v0 = floatValue(s, tr, t0);
        float v1 = floatValue(s, tr, t1);
        long dt = t1 - t0;
        if (dt <= 0) return 0f;
        float secs = dt / 1_000_000_000f;
        return (v1 - v0) / secs;
    }

    private static float floatValue(FloatMotion s, Transition tr, long now) {
        // Elapsed time is truncated to whole milliseconds. For example, 90 ms of a 180 ms
        // transition gives t = 0.5.
        long elapsedMs = (now - s.startNano) / 1_000_000L;
        // At or past the duration the exact target is returned, so easing round-off never leaves a
        // residue.
        if (elapsedMs >= tr.durationMs()) return s.target;
        float t = elapsedMs / (float) tr.durationMs();
        float eased = tr.easing().apply(t);
        return s.from + (s.target - s.from) * eased;
    }

    private static int colorValue(ColorMotion s, Transition tr, long now) {
        // Same millisecond truncation and end clamp as floatValue.
        long elapsedMs = (now - s.startNano) / 1_000_000L;
        if (elapsedMs >= tr.durationMs()) return s.target;
        float t = elapsedMs / (float) tr.durationMs();
        float eased = tr.easing().apply(t);
        // Delegate to TypedTrack's premultiplied colour lerp.
        return lerpColor(s.from, s.target, eased);
    }

    /** ARGB lerp delegated to {@link TypedTrack#lerpColorPremultiplied}. */
    static int lerpColor(int a, int b, float t) {
        return TypedTrack.lerpColorPremultiplied(a, b, t);
    }

}
