/*
 * Returns hover progress in [0, 1] for a node at the current repeat index. When pointer state is
 * not published, the caller's fallback flag decides hover; without published state or with reduced
 * motion, the result snaps to 0 or 1. Otherwise a UiStateMachine keyed by owner, repeat index and
 * "ui" is fed hover, press, focus and screen opening/closing on every call, then stepped once.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.FocusState;
import ralraren.mcss3.anim.MotionGraph;
import ralraren.mcss3.anim.MotionPolicy;
import ralraren.mcss3.anim.PointerState;
import ralraren.mcss3.anim.ScreenLifecycleState;
import ralraren.mcss3.anim.UiState;
import ralraren.mcss3.anim.UiStateMachine;
import ralraren.mcss3.screen.JsonLayoutEngine;

/**
 * Hover progress in [0, 1]; animated through the motion graph only when pointer state
 * is published and full motion is enabled.
 */
final class HoverAnimator {
    static float hoverProgress(Object owner, String[] classes, boolean fallbackHovered) {
        int index = JsonLayoutEngine.currentRepeatIndex();
        boolean published = PointerState.isPublished();
        boolean existingHover = published ? PointerState.isHovered(classes, index) : fallbackHovered;
        if (!published || MotionPolicy.level != MotionPolicy.Level.FULL) {
            return existingHover ? 1f : 0f;
        }

        boolean pressed = PointerState.isPressed(classes, index);
        // The machine is built once per key and then reused, so progress carries over between
        // frames instead of restarting.
        UiStateMachine machine = MotionGraph.computeIfAbsent(new MotionGraph.Key(owner, index, "ui"),
                key -> new UiStateMachine(null, UiState.IDLE, 0f)
                .target(UiState.HOVER, 1f)
                .target(UiState.PRESSED, 1f));
        machine.apply(
                false,
                pressed,
                existingHover,
                FocusState.isFocused(classes, index),
                ScreenLifecycleState.opening(),
                ScreenLifecycleState.closing());
        // Clamped so callers get a value in [0, 1] whatever advance returns.
        return Math.max(0f, Math.min(1f, machine.advance()));
    }
}
