package com.ixleria.internal;

/**
 * A single video panel surface managed by a {@link WebVideoRuntime}.
 *
 * <p>Lifecycle: create → load → setBounds → destroy.</p>
 */
public interface VideoSurface {

    /**
     * Loads a YouTube video by its ID.
     *
     * @param youtubeId the YouTube video id
     * @param options   playback / embed options
     */
    void load(String youtubeId, VideoOptions options);

    /**
     * Moves and resizes the surface to the given viewport rectangle.
     *
     * @param x      left edge in pixels (relative to Minecraft window origin)
     * @param y      top edge in pixels (relative to Minecraft window origin)
     * @param width  width in pixels
     * @param height height in pixels
     */
    void setBounds(int x, int y, int width, int height);

    /**
     * Destroys this surface and releases all associated resources.
     */
    void destroy();

    /** Returns {@code true} if {@link #destroy()} has been called. Default: not tracked. */
    default boolean isReleased() { return false; }
}
