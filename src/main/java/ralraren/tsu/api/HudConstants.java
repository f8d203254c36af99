package ralraren.tsu.api;

/** Neutral HUD layout constants (module-independent values). Shared by
 *  any HUD overlay that wants a consistent chrome.
 */
public final class HudConstants {

    /**
     * This class only holds constants and has no instances. Durations are in nanoseconds, so
     * 300_000_000L is the 300 ms entry used by HudAnimState.defaults().
     */
    private HudConstants() {}

    /** Standard HUD badge width (pixels). */
    public static final int BADGE_W = 280;

    /** Standard HUD row height (pixels). */
    public static final int ROW_H = 18;

    /** Gap between stacked HUD rows (pixels). */
    public static final int ROW_GAP = 2;

    /** Offset from the hotbar region for HUDs that want to clear it. */
    public static final int HOTBAR_TOP_OFFSET = 80;

    /** Entry animation duration (nanoseconds). */
    public static final long ENTRY_ANIM_NANOS = 300_000_000L;

    /** Exit animation duration (nanoseconds). */
    public static final long EXIT_ANIM_NANOS = 250_000_000L;

    /** Tab-switch animation duration (nanoseconds). */
    public static final long TAB_ANIM_NANOS = 150_000_000L;
}
