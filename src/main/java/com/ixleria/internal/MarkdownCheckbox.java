/*
 * Toggles the nth Markdown task-list checkbox in a text and returns the rewritten text. Only list
 * lines such as "- [ ] item" that sit outside triple-backtick fences are counted.
 */
package com.ixleria.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarkdownCheckbox {

    private static final Pattern CHECKBOX_LINE = Pattern.compile("^(\\s*[-*+]\\s+)\\[([ xX])\\](.*)$");

    public static String toggleCheckbox(String body, int zeroBasedCheckboxIndex) {
        if (body == null || zeroBasedCheckboxIndex < 0) return body;
        // A limit of -1 keeps trailing empty strings, so the join below restores trailing newlines
        // exactly.
        String[] lines = body.split("\n", -1);
        boolean inFence = false;
        int checkboxIndex = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A fence line flips the fence state and is never counted itself; every line between
            // fences is skipped.
            if (line.trim().startsWith("```")) {
                inFence = !inFence;
                continue;
            }
            if (inFence) continue;
            Matcher matcher = CHECKBOX_LINE.matcher(line);
            if (!matcher.matches()) continue;
            if (checkboxIndex == zeroBasedCheckboxIndex) {
                String currentState = matcher.group(2);
                // A checked box, whether x or X, becomes a space, and a space becomes a lowercase
                // x.
                String toggledState = " ".equals(currentState) ? "x" : " ";
                lines[i] = matcher.group(1) + "[" + toggledState + "]" + matcher.group(3);
                return String.join("\n", lines);
            }
            checkboxIndex++;
        }
        // Reached when the body has fewer checkboxes than the index asks for, leaving the text
        // unchanged.
        return body;
    }
}
