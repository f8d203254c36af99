package com.ixleria.api.hud;

import com.ixleria.internal.TooltipConfig;

/**
 * Wiring helper for host screens that render a tooltip-hint master toggle:
 * click handling plus the number and colour resolvers for the toggle's
 * track and knob.
 */
public final class HintToggleHelper {
    private HintToggleHelper() {
    }

    /**
     * Toggle the tooltip master switch when any of the clicked componentIds
     * indicates a hint-toggle interaction (track / knob / label). Returns
     * true when handled.
     */
    public static boolean handleClick(String[] componentIds) {
        if (componentIds == null) {
            return false;
        }
        // Stops at the first matching id, so one click flips the switch once even when track and
        // knob ids are both present; a second flip would undo it.
        for (String id : componentIds) {
            if ("hint-toggle-track".equals(id) || "hint-toggle-knob".equals(id)
                    || "hint-toggle-label".equals(id)) {
                TooltipConfig.toggleEnabled();
                return true;
            }
        }
        return false;
    }

    /**
     * Resolve the {@code "hint-knob-x"} number for renderers. When the toggle
     * is enabled the knob nudges right by 12 px.
     */
    public static Integer resolveNumber(String componentId, int base) {
        // With base 40 the knob sits at 52 when enabled and at 40 when disabled.
        if ("hint-knob-x".equals(componentId)) {
            return TooltipConfig.isEnabled() ? base + 12 : base;
        }
        // Null means this id is not handled here, so the renderer keeps its own value.
        return null;
    }

    /**
     * Resolve the tooltip-hint toggle tint colours for renderers.
     */
    public static Integer resolveColor(String componentId) {
        // Colours follow the current switch state on every call; unrelated ids return null.
        if ("hint-toggle-bg".equals(componentId)) {
            return ToggleColors.trackBg(TooltipConfig.isEnabled());
        }
        if ("hint-knob-bg".equals(componentId)) {
            return ToggleColors.knobBg(TooltipConfig.isEnabled());
        }
        return null;
    }
}
