package com.ixleria.internal;

/**
 * Live hover/press context for the rect under the cursor.
 *
 * <ul>
 *   <li>{@link #publish} records the hovered rect's classes, repeat index and press state.</li>
 *   <li>{@link #matchesHover} and {@link #matchesPressed} compare a rect against it by
 *       class-array identity and repeat index.</li>
 *   <li>{@link #reset()} clears it.</li>
 * </ul>
 */
public final class HoverState {

    private static String[] hoverClasses;
    private static int hoverRepeatIdx = -1;
    private static boolean pressed;
    private static boolean published;

    /** Resets hover state. */
    public static void reset() {
        hoverClasses = null;
        hoverRepeatIdx = -1;
        pressed = false;
        published = false;
    }

    /**
     * Publishes the hover context for a rect directly under the cursor.
     *
     * @param classes      class array of the hovered rect
     * @param repeatIdx    repeat iteration index attached to the hovered rect
     * @param pressedFlag  {@code true} if the mouse button is currently held
     */
    public static void publish(String[] classes, int repeatIdx, boolean pressedFlag) {
        hoverClasses = classes;
        hoverRepeatIdx = repeatIdx;
        pressed = pressedFlag;
        published = true;
    }

    public static boolean isPublished() {
        return published;
    }

    public static boolean matchesHover(String[] classes, int repeatIdx) {
        return published && hoverClasses == classes && hoverRepeatIdx == repeatIdx;
    }

    public static boolean matchesPressed(String[] classes, int repeatIdx) {
        return pressed && matchesHover(classes, repeatIdx);
    }
}
