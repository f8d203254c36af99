/*
 * Toggles one task-list checkbox in markdown text by counting matching list lines outside code
 * fences and rewriting only the chosen line.
 */
package com.ixleria.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarkdownCheckboxes {
    private static final Pattern CHECKBOX_LINE =
            Pattern.compile("^(\\s*[-*+]\\s+)\\[([ xX])\\](.*)$");

    /** code fence 外で {@code ordinal} 番目 (0 始まり) の checkbox を切り替える。見つからなければ元のまま返す。 */
    public static String toggleCheckbox(String markdown, int ordinal) {
        if (markdown == null || ordinal < 0) return markdown;
        // A limit of -1 keeps trailing empty strings, so the joined result keeps the original
        // trailing newlines.
        String[] lines = markdown.split("\n", -1);
        boolean inFence = false;
        int seen = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().startsWith("```")) {
                inFence = !inFence;
                continue;
            }
            if (inFence) continue;
            Matcher matcher = CHECKBOX_LINE.matcher(lines[i]);
            if (!matcher.matches()) continue;
            if (seen == ordinal) {
                // Only a space counts as unchecked, and both x and X become a space; for example
                // "- [X] a" turns into "- [ ] a" and "* [ ] b" into "* [x] b".
                String mark = " ".equals(matcher.group(2)) ? "x" : " ";
                lines[i] = matcher.group(1) + "[" + mark + "]" + matcher.group(3);
                return String.join("\n", lines);
            }
            seen++;
        }
        return markdown;
    }
}
