/*
 * Checks that a video id is exactly 11 characters of letters, digits, underscore or hyphen.
 */
package com.ixleria.internal;

import java.util.regex.Pattern;

public final class VideoIds {

    public static final Pattern PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{11}$");

    public static boolean isValidVideoId(String candidate) {
        return candidate != null && PATTERN.matcher(candidate).matches();
    }

    /**
     * Returns the candidate unchanged so it can be used inline, and a null candidate also throws.
     */
    public static String requireValidVideoId(String candidate) {
        if (!isValidVideoId(candidate)) {
            throw new IllegalArgumentException("invalid YouTube videoId: " + candidate);
        }
        return candidate;
    }
}
