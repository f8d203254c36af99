package com.ixleria.api.hud;

/**
 * Shared layout / animation tokens for the in-game HUD overlays.
 */
public final class HudConstants {
    private HudConstants() {
    }

    /** Width of the HUD badges in pixels. */
    public static final int BADGE_W = 280;

    /** Height of one row inside a HUD badge panel. */
    public static final int ROW_H = 18;

    /** Vertical gap between consecutive rows in a HUD badge panel. */
    public static final int ROW_GAP = 2;

    /** Pixels below the centre anchor where the hotbar's top edge sits. */
    public static final int HOTBAR_TOP_OFFSET = 80;

    /** Default entrance-animation duration (ns). 300ms. */
    public static final long ENTRY_ANIM_NANOS = 300_000_000L;

    /** Default exit-animation duration (ns). 250ms. */
    public static final long EXIT_ANIM_NANOS = 250_000_000L;

    /** Tab-switch slide-driver duration (ns). 150ms. */
    public static final long TAB_ANIM_NANOS = 150_000_000L;
}
