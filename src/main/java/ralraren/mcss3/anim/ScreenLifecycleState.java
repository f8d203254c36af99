package ralraren.mcss3.anim;

/**
 * Published open/close phase flags of the current screen. A listener-free published value — not an event.
 * While either flag is set, the frame counts as animating.
 */
public final class ScreenLifecycleState {
    private ScreenLifecycleState() {}

    private static volatile boolean opening;
    private static volatile boolean closing;

    /** Called by the screen each frame with its current phase flags. */
    public static void set(final boolean opening, final boolean closing) {
        ScreenLifecycleState.opening = opening;
        ScreenLifecycleState.closing = closing;
        // Counts toward MotionState only when called between MotionState.frameBegin() and
        // frameEnd(); otherwise the count is wiped or lands in the next frame.
        if (opening || closing) MotionState.animActive();
    }

    /** Called when the screen closes / is disposed, so a stale phase doesn't linger. */
    public static void clear() {
        opening = false;
        // Leaves MotionState alone; the frame's activity clears at the next frameBegin().
        closing = false;
    }

    public static boolean opening() { return opening; }
    public static boolean closing() { return closing; }
}
