package com.ixleria.internal;

/**
 * Options to apply when loading a YouTube video into a surface.
 *
 * @param autoplay        whether to start playback automatically
 * @param controls        whether to show the YouTube player controls
 * @param allowFullscreen whether the fullscreen button is enabled
 * @param title           human-readable title
 * @param origin          origin value passed to the runtime
 */
public record VideoOptions(
        boolean autoplay,
        boolean controls,
        boolean allowFullscreen,
        String title,
        String origin) {

    /**
     * Returns safe defaults: no autoplay, controls visible, fullscreen disabled, empty strings.
     */
    public static VideoOptions defaults() {
        // Title and origin default to empty strings rather than null.
        return new VideoOptions(false, true, false, "", "");
    }

    /**
     * Returns a copy with the title replaced ({@code null} becomes an empty string).
     *
     * @param newTitle the new title string
     * @return updated options record
     */
    public VideoOptions withTitle(final String newTitle) {
        // Only the title is normalised. The other fields are copied unchanged, and origin is
        // passed through even if null.
        return new VideoOptions(autoplay, controls, allowFullscreen, newTitle == null ? "" : newTitle, origin);
    }
}
