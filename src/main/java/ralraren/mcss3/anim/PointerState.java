package ralraren.mcss3.anim;

/**
 * Published pointer STATE (hover / press) for the current frame. Elements are identified by their {@code classes}
 * array identity plus a repeat index. The state is cleared at {@link #frameBegin} so a stale value can't carry over.
 */
public final class PointerState {
    private PointerState() {}

    private static String[] hoverClasses;
    /**
     * -1 together with null classes means nothing is hovered.
     */
    private static int hoverRepeatIdx = -1;
    private static boolean pressed;
    private static boolean published;

    /** Open a frame: clear the published state. */
    public static void frameBegin() {
        // Without this clear, a frame that never publishes would keep reporting the previous
        // frame's hover.
        hoverClasses = null;
        hoverRepeatIdx = -1;
        pressed = false;
        published = false;
    }

    /**
     * Publish this frame's pointer state. {@code hoverClasses} is the {@code classes} array of the hovered element,
     * or {@code null} when nothing is hovered.
     */
    public static void publish(final String[] hoverClasses, final int hoverRepeatIdx, final boolean pressed) {
        PointerState.hoverClasses = hoverClasses;
        PointerState.hoverRepeatIdx = hoverRepeatIdx;
        PointerState.pressed = pressed;
        published = true;
    }

    /** True once pointer state was published this frame. */
    public static boolean isPublished() {
        return published;
    }

    /**
     * Is the element identified by its {@code classes} array hovered? Compared by array identity plus the
     * {@code repeatIdx} disambiguator.
     */
    public static boolean isHovered(final String[] classes, final int repeatIdx) {
        // Compares identity, not content: an equal but distinct classes array never matches, so
        // callers must pass the same array instance that was published.
        return published && hoverClasses == classes && hoverRepeatIdx == repeatIdx;
    }

    /** Is the element hovered AND pressed this frame? */
    public static boolean isPressed(final String[] classes, final int repeatIdx) {
        // pressed alone is not enough; the element must also be the hovered one.
        return pressed && isHovered(classes, repeatIdx);
    }
}
