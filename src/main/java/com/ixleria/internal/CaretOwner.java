package com.ixleria.internal;

/**
 * Global caret ownership. Only one object can own the caret at a time;
 * the owner may publish its caret rectangle.
 */
public final class CaretOwner {

    /** x/y/w/h caret rectangle. */
    public record Rect(int x, int y, int w, int h) {}

    private static Object owner;
    private static Rect caret;

    // Notified whenever ownership changes.
    private static Runnable listener;

    public static void setOwner(Object o) {
        if (o == null || owner == o) return;
        owner = o;
        // Drop the previous owner's rectangle so a new owner never reports a stale caret; setting
        // the same owner again returns early and keeps it.
        caret = null;
        notifyListener();
    }

    public static void release(Object o) {
        if (o == null || owner != o) return;
        owner = null;
        caret = null;
        notifyListener();
    }

    public static void clear() {
        if (owner == null) return;
        owner = null;
        caret = null;
        notifyListener();
    }

    public static boolean isOwner(Object o) { return o != null && owner == o; }

    public static void setCaret(Object o, int x, int y, int w, int h) {
        if (o == null || owner != o) return;
        caret = new Rect(x, y, w, h);
        // Updating the rect alone does not notify the listener.
    }

    private static void notifyListener() {
        // Read once so the null check and the call see the same listener.
        Runnable l = listener;
        if (l != null) l.run();
    }
}
