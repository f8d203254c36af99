/*
 * Checks how a memo picks the title it shows: its own title when it is not blank, otherwise the
 * first body line with text once heading markers are removed, cut to 40 characters.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class MemoTest {
    private static Memo memo(String title, String body) {
        return new Memo("id", title, body, List.of(), 0, false, 0L, 0L);
    }

    @Test
    void displayTitlePrefersTitleThenFirstNonBlankBodyLine() {
        assertEquals("Shopping", memo("Shopping", "# ignored").displayTitle());
        // heading markers are stripped and blank lines are skipped
        assertEquals("Plan", memo("  ", "\n   \n## Plan\nmore").displayTitle());
        // A single 55-character line is cut to its first 40 characters.
        assertEquals("x".repeat(40), memo("", "x".repeat(55)).displayTitle());
        // A null title and a body whose only text is a bare # give an empty string, not null.
        assertEquals("", memo(null, "\n#\n").displayTitle());
    }
}
