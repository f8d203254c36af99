package com.ixleria.internal;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Manifests for videos a page names directly (a {@code youtube} embed's {@code videoId} or {@code url}) rather
 * than through the {@link VideoManifestRegistry}.
 */
public final class ManifestFactory {

    private ManifestFactory() {}

    /**
     * A YouTube manifest whose id is the video id, with the page's title (shown for every locale) and aspect
     * ratio (e.g. {@code 16:9}) when given, thumbnails in the default quality order, inline and PiP playback
     * allowed.
     *
     * @throws IllegalArgumentException if {@code youtubeId} is not a valid video id
     */
    public static VideoManifest create(String youtubeId, String title, String aspectRatio) {
        // The id is checked first, so an invalid id throws IllegalArgumentException before any
        // manifest is built.
        VideoIds.requireValidVideoId(youtubeId);
        // The video id doubles as the manifest id. The title is stored only under en_us, so
        // LocalizedText's en_us fallback shows it for every locale. A null title gives an empty
        // map, and the caller's fallback text is shown instead. The first entry of the default
        // thumbnail order is the primary thumbnail, and the whole order is the fallback chain.
        return new VideoManifest(
                youtubeId,
                VideoManifest.TYPE_YOUTUBE,
                youtubeId,
                title == null ? Map.of() : Map.of("en_us", title),
                Map.of(),
                OptionalInt.empty(),
                Optional.ofNullable(aspectRatio),
                new VideoManifest.ThumbnailSpec(VideoManifest.TYPE_YOUTUBE,
                        VideoManifest.DEFAULT_FALLBACK_ORDER.get(0), VideoManifest.DEFAULT_FALLBACK_ORDER,
                        Optional.empty()),
                true,
                true,
                List.of());
    }
}
