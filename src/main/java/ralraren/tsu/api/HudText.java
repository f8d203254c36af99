package ralraren.tsu.api;

import net.minecraft.client.gui.Font;

/** String truncation helpers for HUD rendering — three flavours for the
 *  three visual tails (trim / ellipsize / tail-fit).
 */
public final class HudText {

    private HudText() {}

    /** Truncate {@code s} so the pixel width ≤ {@code maxW}, dropping
     *  trailing chars until it fits. A 3-char floor keeps the string
     *  from collapsing to empty at tiny widths. */
    public static String clip(Font font, String s, int maxW) {
        if (s == null) return "";
        // Strings of three chars or fewer come back unchanged even when too wide. Width is
        // measured again after each removed char.
        while (font.width(s) > maxW && s.length() > 3)
            s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Same shape as {@link #clip} but appends an ellipsis so callers can
     *  tell the string was cut. Single-char floor guards degenerate widths. */
    public static String ellipsize(Font font, String s, int maxW) {
        if (s == null) return "";
        if (font.width(s) <= maxW) return s;
        StringBuilder sb = new StringBuilder(s);
        // The ellipsis is measured together with the text. The loop stops at one char, so the
        // result can still exceed maxW.
        while (sb.length() > 1 && font.width(sb + "\u2026") > maxW)
            sb.deleteCharAt(sb.length() - 1);
        return sb + "\u2026";
    }

    /** Show the tail of {@code s} when it doesn't fit — head-truncate so the
     *  suffix stays visible. */
    public static String tailFit(Font font, String s, int maxW) {
        if (s == null) return "";
        if (font.width(s) <= maxW) return s;
        int from = 0;
        while (from < s.length() && font.width(s.substring(from)) > maxW) from++;
        return s.substring(from);
    }
}
