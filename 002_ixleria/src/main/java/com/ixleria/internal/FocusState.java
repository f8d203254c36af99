/*
 * Holds one process-wide focus target, named by a class-name array plus a repeat index, and
 * whether a focus ring should show. The ring shows only when focus arrived from keyboard input,
 * and clearing resets all three fields together.
 */
package com.ixleria.internal;

public final class FocusState {

    public enum InputSource { POINTER, KEYBOARD }

    private static volatile String[] focusClasses;
    private static volatile int focusRepeatIdx = -1;
    private static volatile boolean ringVisible = false;

    public static void setFocus(String[] classes, int repeatIdx, InputSource source) {
        focusClasses = classes;
        // A null class array means nothing is focused, so the index falls back to -1.
        focusRepeatIdx = (classes == null) ? -1 : repeatIdx;
        ringVisible = (classes != null && source == InputSource.KEYBOARD);
    }

    public static void clearFocus() {
        focusClasses = null;
        focusRepeatIdx = -1;
        ringVisible = false;
    }

    public static boolean hasFocus() {
        return focusClasses != null;
    }

    public static String[] getFocusClasses() {
        String[] classes = focusClasses;
        // The stored array is cloned so callers cannot alter the recorded focus.
        return classes == null ? null : classes.clone();
    }

    public static String getFocusKey() {
        String[] classes = focusClasses;
        if (classes == null) return null;
        // Classes {"a","b"} at index 2 give "a.b#2".
        return String.join(".", classes) + "#" + focusRepeatIdx;
    }

    public static boolean isFocused(String[] classes, int repeatIdx) {
        // Compares array identity, so callers must pass the same array instance used in setFocus,
        // not one with equal contents.
        return focusClasses != null
                && focusClasses == classes
                && focusRepeatIdx == repeatIdx;
    }

    public static boolean isRingShown(String[] classes, int repeatIdx) {
        return ringVisible && isFocused(classes, repeatIdx);
    }
}
