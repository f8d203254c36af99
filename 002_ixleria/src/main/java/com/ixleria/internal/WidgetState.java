package com.ixleria.internal;

/**
 * The discrete interaction states a theme can style. {@link #DISABLED} outranks every other
 * interactive state: a disabled widget ignores hover/press/focus entirely.
 */
public enum WidgetState {
    IDLE(0),
    FOCUSED(1),
    HOVER(2),
    PRESSED(3),
    OPENING(4),
    CLOSING(5),
    DISABLED(6);

    private final int priority;

    WidgetState(int priority) {
        this.priority = priority;
    }

    /**
     * Resolves the higher-priority of two states (tie keeps {@code a}).
     */
    public static WidgetState higherPriority(WidgetState a, WidgetState b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.priority >= b.priority ? a : b;
    }

    public static final WidgetState[] VALUES = values();
}
