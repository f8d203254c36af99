/*
 * Keeps two process-wide transition flags in volatile fields, so a write on one thread is seen by
 * readers on others; both flags can be true at once.
 */
package com.ixleria.internal;

/**
 * Process-global open/close transition flags. Setting either flag records an animation frame
 * via {@link FrameHooks#recordAnimation()}.
 */
public final class TransitionState {

    private static volatile boolean opening;
    private static volatile boolean closing;

    public static void set(boolean opening, boolean closing) {
        TransitionState.opening = opening;
        TransitionState.closing = closing;
        if (opening || closing) {
            FrameHooks.recordAnimation();
        }
    }

    /**
     * Clears both flags without calling FrameHooks, as set(false, false) does.
     */
    public static void reset() {
        opening = false;
        closing = false;
    }

    public static boolean isOpening() {
        return opening;
    }

    public static boolean isClosing() {
        return closing;
    }
}
