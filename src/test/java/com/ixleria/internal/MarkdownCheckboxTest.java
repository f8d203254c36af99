/*
 * Checks that toggling the n-th Markdown task box flips only that box, counting boxes outside code
 * fences, and leaves the rest of the text unchanged.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MarkdownCheckboxTest {
    /**
     * The trailing empty string makes the text end with a newline. The fenced box and the [y] line
     * are not counted, which leaves three boxes with indices 0..2.
     */
    private static final String BODY = String.join("\n",
            "- [ ] first",
            "```",
            "- [ ] inside fence",
            "```",
            "  * [X] second",
            "+ [x]no space",
            "- [y] not a box",
            "");

    @Test
    void togglesTheNthCheckboxOutsideCodeFences() {
        assertEquals(BODY.replace("- [ ] first", "- [x] first"), MarkdownCheckbox.toggleCheckbox(BODY, 0));
        // An indented "*" item with an uppercase X counts as checked, so it toggles to a space.
        assertEquals(BODY.replace("* [X] second", "* [ ] second"), MarkdownCheckbox.toggleCheckbox(BODY, 1));
        // A box with no space after the bracket still counts as the third box.
        assertEquals(BODY.replace("+ [x]no", "+ [ ]no"), MarkdownCheckbox.toggleCheckbox(BODY, 2));
        // Index 3 is past the last box, and -1 below the first: both return the body unchanged.
        assertEquals(BODY, MarkdownCheckbox.toggleCheckbox(BODY, 3));
        assertEquals(BODY, MarkdownCheckbox.toggleCheckbox(BODY, -1));
        assertNull(MarkdownCheckbox.toggleCheckbox(null, 0));
    }
}
