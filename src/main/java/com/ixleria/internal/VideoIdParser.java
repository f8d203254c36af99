/*
 * Pulls the 11-character video id out of YouTube links: youtu.be short links and youtube.com
 * watch, embed, v and shorts paths, over http or https, with optional www, m or music hosts.
 * Patterns are case-insensitive and must match the whole trimmed string. A bare id or any other
 * address gives an empty result.
 */
package com.ixleria.internal;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VideoIdParser
{

    private static final Pattern ID_SHAPE = Pattern.compile("^[a-zA-Z0-9_-]{11}$");

    private static final List<Pattern> PATTERNS = List.of(
        Pattern.compile("(?i)^https?://youtu\\.be/([a-zA-Z0-9_-]{11})(?:[/?#].*)?$"),
        Pattern.compile("(?i)^https?://(?:www\\.|m\\.|music\\.)?youtube\\.com/watch\\?(?:[^#]*&)?v=([a-zA-Z0-9_-]{11})(?:[&#].*)?$"),
        Pattern.compile("(?i)^https?://(?:www\\.|m\\.|music\\.)?youtube\\.com/embed/([a-zA-Z0-9_-]{11})(?:[/?#].*)?$"),
        Pattern.compile("(?i)^https?://(?:www\\.|m\\.|music\\.)?youtube\\.com/v/([a-zA-Z0-9_-]{11})(?:[/?#].*)?$"),
        Pattern.compile("(?i)^https?://(?:www\\.|m\\.|music\\.)?youtube\\.com/shorts/([a-zA-Z0-9_-]{11})(?:[/?#].*)?$")
    );

    public static Optional<String> extractVideoId(String url)
    {
        if (url == null) {
            return Optional.empty();
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return Optional.empty();
        }
        // The first pattern that matches the whole string decides the result, and its id must also
        // fit the 11-character shape.
        for (Pattern p : PATTERNS) {
            Matcher m = p.matcher(trimmed);
            if (!m.matches()) continue;
            String id = m.group(1);
            if (id != null && ID_SHAPE.matcher(id).matches()) {
                return Optional.of(id);
            }
        }
        return Optional.empty();
    }
}
