/*
 * Maps a toggle's on/off state to fixed ARGB colours for its track, knob, indicator and status
 * text; each resolver just picks the matching ON or OFF constant.
 */
package com.ixleria.api.hud;

public final class ToggleColors {
    private ToggleColors() {
    }

    /**
     * Every constant carries a full 0xFF alpha byte, so these colours draw opaque unless a caller
     * fades them.
     */
    public static final int TRACK_ON = 0xFF4FC3F7;
    public static final int TRACK_OFF = 0xFF555555;

    public static final int KNOB_ON = 0xFFFFFFFF;
    public static final int KNOB_OFF = 0xFFAAAAAA;

    public static final int INDICATOR_ON = 0xFF66BB6A;
    public static final int INDICATOR_OFF = 0xFF555555;

    public static final int STATUS_TEXT_ON = 0xFFFFFFFF;
    public static final int STATUS_TEXT_OFF = 0xFFAAAAAA;

    public static int trackBg(boolean on) {
        return on ? TRACK_ON : TRACK_OFF;
    }

    public static int knobBg(boolean on) {
        return on ? KNOB_ON : KNOB_OFF;
    }

    public static int indicatorBg(boolean on) {
        return on ? INDICATOR_ON : INDICATOR_OFF;
    }

    public static int statusText(boolean on) {
        return on ? STATUS_TEXT_ON : STATUS_TEXT_OFF;
    }
}
