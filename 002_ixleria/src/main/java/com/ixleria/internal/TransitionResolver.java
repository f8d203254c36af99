package com.ixleria.internal;

import com.ixleria.api.anim.Transition;
import com.ixleria.api.screen.JsonLayoutEngine;
import com.ixleria.api.screen.JsonLayoutHandler;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Resolves a {@link Transition} declared for a bound property into a
 * time-aware interpolation. Per-node state is stored in
 * {@link InstanceRegistry} under a key of owner, repeat index and slot.
 *
 * <ul>
 *   <li>{@link FloatTween}: eased interpolation between two float
 *       endpoints, handing off to a spring when the target changes
 *       mid-flight.</li>
 *   <li>{@link IntTween}: eased interpolation between two int values
 *       via {@link ColorMath#blendArgb}.</li>
 * </ul>
 *
 * <p>The first observed value seeds the state; each later change of
 * the target animates from the currently displayed value to the new
 * one over {@link Transition#durationMs()}.</p>
 */
public final class TransitionResolver {

    /** Drops all stored transition state. */
    public static void reset() { InstanceRegistry.clear(); }

    /** Evicts the stored transition state owned by {@code root} and its subtree. */
    public static void release(Drawable root) {
        if (root == null) return;
        Set<Drawable> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        NodeWalker.collect(root, owners::add);
        if (owners.isEmpty()) return;
        InstanceRegistry.removeOwners(owners);
    }

    /**
     * Drives a float-backed slot identified by {@code slotSuffix}. A new
     * target animates from the currently displayed value; if the value is
     * still moving or a spring is already active, a spring takes over
     * from the current position and velocity.
     */
    public static int animateHandoff(Object owner, String slotSuffix, int claim,
                                     Binding binding, String[] context,
                                     JsonLayoutHandler handler) {
        if (binding == null || handler == null) return claim;
        Transition t = handler.getDynamicTransition(context, binding.getKey());
        if (MotionControl.level != MotionControl.MotionLevel.FULL) t = MotionControl.adjustTransition(t);
        if (t == null || t.durationMs() <= 0L) return claim;
        InstanceRegistry.InstanceKey key = new InstanceRegistry.InstanceKey(
                owner, JsonLayoutEngine.currentRepeatIndex(), slotSuffix);
        long now = FrameClock.nowNanos();
        FloatTween state = (FloatTween) InstanceRegistry.get(key);
        if (state == null) {
            // First observation seeds the state at the incoming claim;
            // nothing animates until the target changes.
            FloatTween fresh = new FloatTween(claim, now);
            fresh.durationNano = t.durationMs() * 1_000_000L;
            InstanceRegistry.put(key, fresh);
            return claim;
        }
        state.durationNano = t.durationMs() * 1_000_000L;
        if (Float.compare(state.target, (float) claim) != 0) {
            float currentDisplayed = interpolateFloat(state, t, now);
            boolean inFlight = Math.abs(currentDisplayed - state.target) > 0.5f;
            if (inFlight || state.handoff != null) {
                // Carry over the spring's internal state if we were
                // already on a spring; if we were on a mid-flight
                // tween (inFlight), seed the spring with the current
                // tween value + approximate velocity.
                float seedPos = state.handoff != null ? state.handoff.getValue() : currentDisplayed;
                float seedVel = state.handoff != null
                        ? state.handoff.getVelocity() : velocity(state, t, now);
                state.handoff = new SpringAnimator(
                        SpringSpec.bouncy(), seedPos, seedVel, claim);
            }
            state.from = interpolateFloat(state, t, now);
            state.target = claim;
            state.startNano = now;
        }
        if (state.handoff != null) {
            float pos = state.handoff.getPosition();
            if (state.handoff.isSettled()) {
                state.handoff = null;
                return claim;
            }
            return Math.round(pos);
        }
        // Report that a transition is still running this frame.
        if (now - state.startNano < t.durationMs() * 1_000_000L) {
            FrameHooks.recordTransition();
        }
        return Math.round(interpolateFloat(state, t, now));
    }

    /** Drive an int-valued tween. */
    public static int animateInt(Object owner, String slotSuffix, int claim,
                                 Binding binding, String[] context,
                                 JsonLayoutHandler handler) {
        if (binding == null || handler == null) return claim;
        Transition t = handler.getDynamicTransition(context, binding.getKey());
        if (MotionControl.level != MotionControl.MotionLevel.FULL) t = MotionControl.adjustTransition(t);
        if (t == null || t.durationMs() <= 0L) return claim;
        InstanceRegistry.InstanceKey key = new InstanceRegistry.InstanceKey(
                owner, JsonLayoutEngine.currentRepeatIndex(), slotSuffix);
        long now = FrameClock.nowNanos();
        IntTween state = (IntTween) InstanceRegistry.get(key);
        if (state == null) {
            IntTween fresh = new IntTween(claim, now);
            fresh.durationNano = t.durationMs() * 1_000_000L;
            InstanceRegistry.put(key, fresh);
            return claim;
        }
        state.durationNano = t.durationMs() * 1_000_000L;
        if (state.target != claim) {
            state.from = interpolateInt(state, t, now);
            state.target = claim;
            state.startNano = now;
        }
        if (now - state.startNano < t.durationMs() * 1_000_000L) {
            FrameHooks.recordTransition();
        }
        return interpolateInt(state, t, now);
    }

    private static float velocity(FloatTween s, Transition t, long now) {
        // Estimate the change per second from the values 1 ms either side
        // of now, clamped to the tween start.
        long step = 1_000_000L;
        long endT = Math.max(s.startNano, now - step);
        float a = interpolateFloat(s, t, endT);
        float b = interpolateFloat(s, t, now + step);
        long dt = (now + step) - Math.max(s.startNano, now - step);
        if (dt <= 0L) return 0f;
        return (b - a) / (dt / 1_000_000_000f);
    }

    private static float interpolateFloat(FloatTween s, Transition t, long now) {
        long elapsed = (now - s.startNano) / 1_000_000L;
        if (elapsed >= t.durationMs()) return s.target;
        float fraction = (float) elapsed / t.durationMs();
        float eased = t.easing().apply(fraction);
        return s.from + (s.target - s.from) * eased;
    }

    private static int interpolateInt(IntTween s, Transition t, long now) {
        long elapsed = (now - s.startNano) / 1_000_000L;
        if (elapsed >= t.durationMs()) return s.target;
        float fraction = (float) elapsed / t.durationMs();
        float eased = t.easing().apply(fraction);
        return lerpInt(s.from, s.target, eased);
    }

    /** Thin delegator to {@link ColorMath#blendArgb}. */
    static int lerpInt(int a, int b, float t) { return ColorMath.blendArgb(a, b, t); }

    static final class FloatTween implements InstanceRegistry.Instance {
        float from;
        float target;
        long startNano;
        long durationNano;
        com.ixleria.internal.SpringAnimator handoff;

        FloatTween(float f, long start) {
            from = f;
            target = f;
            startNano = start;
        }
    }

    static final class IntTween implements InstanceRegistry.Instance {
        int from;
        int target;
        long startNano;
        long durationNano;

        IntTween(int i, long start) {
            from = i;
            target = i;
            startNano = start;
        }
    }
}
