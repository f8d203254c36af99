package ralraren.tsu.api;

import com.ixleria.internal.TooltipSettings;

/** Input handler for the hint-toggle widget:
 *  {@code hint-toggle-track} + {@code hint-toggle-knob} +
 *  {@code hint-toggle-label}.
 *
 *  <p>Click flips the {@link TooltipSettings} boolean; number / color
 *  resolvers reposition the knob and swap bg colors via {@link ToggleColors}.
 */
public final class HintToggleHelper {

    private HintToggleHelper() {}

    /** Click dispatcher. Returns true when the click was on any of the
     *  toggle-widget ids and the state was flipped. */
    public static boolean handleClick(String[] ids) {
        if (ids == null) return false;
        for (String id : ids) {
            if ("hint-toggle-track".equals(id)
                    || "hint-toggle-knob".equals(id)
                    || "hint-toggle-label".equals(id)) {
                TooltipSettings.toggle();
                return true;
            }
        }
        return false;
    }

    public static Integer resolveNumber(String id, int defaultValue) {
        if ("hint-knob-x".equals(id))
            return TooltipSettings.isEnabled() ? defaultValue + 12 : defaultValue;
        return null;
    }

    public static Integer resolveColor(String id) {
        if ("hint-toggle-bg".equals(id))
            return ToggleColors.trackBg(TooltipSettings.isEnabled());
        if ("hint-knob-bg".equals(id))
            return ToggleColors.knobBg(TooltipSettings.isEnabled());
        return null;
    }
}
