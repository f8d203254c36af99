package com.ixleria.internal;

import java.util.EnumMap;
import java.util.Map;

/**
 * A {@link SpringAnimator} driven by discrete {@link WidgetState}s instead of a continuous
 * target. Styles map each state to a spring target (e.g. progress {@code 0.0} idle →
 * {@code 0.5} focused → {@code 1.0} pressed); callers advance the spring every frame and
 * interpolate their own visuals (colors, offsets, scale) from the resulting progress.
 */
public final class StateAnimator implements InstanceRegistry.Instance {

    private final Map<WidgetState, Float> targets = new EnumMap<>(WidgetState.class);
    private final SpringAnimator spring;
    private final float defaultTarget;
    private WidgetState state;

    public StateAnimator(SpringSpec spec, WidgetState initialState, float defaultTarget) {
        this.state = initialState == null ? WidgetState.IDLE : initialState;
        this.defaultTarget = defaultTarget;
        this.spring = new SpringAnimator(spec, defaultTarget);
    }

    /**
     * Maps a state to its target progress value. Unmapped states fall back to the default target
     * supplied at construction.
     */
    public StateAnimator setTarget(WidgetState state, float target) {
        if (state != null) {
            this.targets.put(state, target);
        }
        if (state == this.state) {
            this.spring.setTarget(target);
        }
        return this;
    }

    /**
     * Switches state and retargets the spring. A no-op when already in {@code state}.
     */
    public boolean setState(WidgetState state) {
        if (state == null || state == this.state) {
            return false;
        }
        this.state = state;
        this.spring.setTarget(targetFor(state));
        return true;
    }

    /**
     * Resolves and applies the current state from raw interaction flags. Priority:
     * {@code CLOSING > OPENING > DISABLED > PRESSED > HOVER > FOCUSED > IDLE}.
     */
    public boolean applyFlags(boolean disabled, boolean pressed, boolean hovered, boolean focused,
                              boolean opening, boolean closing) {
        WidgetState next = WidgetState.IDLE;
        if (focused) {
            next = WidgetState.higherPriority(next, WidgetState.FOCUSED);
        }
        if (hovered) {
            next = WidgetState.higherPriority(next, WidgetState.HOVER);
        }
        if (pressed) {
            next = WidgetState.higherPriority(next, WidgetState.PRESSED);
        }
        if (disabled) {
            next = WidgetState.higherPriority(next, WidgetState.DISABLED);
        }
        if (opening) {
            next = WidgetState.OPENING;
        }
        if (closing) {
            next = WidgetState.CLOSING;
        }
        return setState(next);
    }

    /**
     * Advances the underlying spring one frame and returns the new progress value.
     */
    public float advance() {
        return this.spring.advance();
    }

    private float targetFor(WidgetState state) {
        Float target = this.targets.get(state);
        return target != null ? target : this.defaultTarget;
    }
}
