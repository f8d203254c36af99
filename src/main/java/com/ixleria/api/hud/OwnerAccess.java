package com.ixleria.api.hud;

/**
 * Pure helpers behind the owner-face toggle: ring colour and
 * click-target decisions.
 */
public final class OwnerAccess {
    private OwnerAccess() {
    }

    /** Button id that toggles the owner display. */
    public static final int TOGGLE_BUTTON = 0x2328;

    /** Green ring for the public default. */
    public static final int RING_PUBLIC = 0xFF66BB6A;
    /** Red ring for the private state. */
    public static final int RING_PRIVATE = 0xFFEF5350;

    /**
     * Revealed maps to the red private ring; not revealed keeps the green public default.
     */
    public static int ringColor(boolean revealed) {
        return revealed ? RING_PRIVATE : RING_PUBLIC;
    }

    /**
     * Returns {@code true} when any of the clicked component ids is one
     * of the owner-face markers (box, canvas or face).
     */
    public static boolean isFaceClick(String[] componentIds) {
        if (componentIds == null) return false;
        // One matching id is enough; a null array or no match returns false.
        for (String id : componentIds) {
            if ("owner-face-box".equals(id) || "owner-face-canvas".equals(id) || "owner-face".equals(id)) {
                return true;
            }
        }
        return false;
    }
}
