/*
 * Checks HudText's three ways of fitting text to a width: clip keeps the head, ellipsize keeps the
 * head and adds an ellipsis, and tailFit keeps the tail.
 */
package ralraren.tsu.api;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.Test;

class HudTextTest {

    // stand-in metrics: 6 units a character (the ellipsis too), 4 for a space
    private final Font font = new Font();

    @Test
    void truncationKeepsTheHeadOrTheTail() {
        assertEquals("", HudText.clip(font, null, 10));
        // 24 units hold four 6-unit characters.
        assertEquals("abcd", HudText.clip(font, "abcdef", 24));
        assertEquals("abc", HudText.clip(font, "abcdef", 1)); // three-char floor
        assertEquals("abc", HudText.ellipsize(font, "abc", 18));
        // 18 units hold two characters plus the 6-unit ellipsis.
        assertEquals("ab\u2026", HudText.ellipsize(font, "abcdef", 18));
        assertEquals("a\u2026", HudText.ellipsize(font, "abcdef", 1)); // one-char floor
        // 6 + 4 + 6 = 16 fits exactly.
        assertEquals("a b", HudText.tailFit(font, "a b", 16));
        assertEquals("def", HudText.tailFit(font, "abcdef", 20));
        // Even one 6-unit character exceeds 5, and tailFit has no floor.
        assertEquals("", HudText.tailFit(font, "abc", 5));
    }
}
