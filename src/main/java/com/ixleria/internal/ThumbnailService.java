package com.ixleria.internal;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thumbnail consumer service. Combines the cascade fetcher and the LRU cache.
 *
 * <ul>
 *   <li>Build candidate URL chain from manifest fields (via {@link ThumbnailUrls})</li>
 *   <li>Walk the chain via {@link ThumbnailFetcher} until success</li>
 *   <li>Cache the first successful byte array under {@code manifest.getId()}</li>
 *   <li>Return an {@link Optional} so callers can render without a thumbnail</li>
 * </ul>
 */
public final class ThumbnailService {
    private static final Logger LOGGER = LoggerFactory.getLogger("Manta-Video");

    private final ThumbnailFetcher fetcher;
    private final LruByteCache cache;

    /** Creates a service backed by the default fetcher (real HTTP) and default LRU cache. */
    public ThumbnailService() {
        this(new ThumbnailFetcher(), new LruByteCache());
    }

    /**
     * Creates a service backed by a custom fetcher + cache.
     *
     * @param fetcher cascade fetcher
     * @param cache LRU byte cache
     */
    public ThumbnailService(ThumbnailFetcher fetcher, LruByteCache cache) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        this.cache = Objects.requireNonNull(cache, "cache");
    }

    /**
     * Returns the thumbnail for {@code manifest}, from the cache if present, otherwise by walking
     * the cascade fallback chain. Successful byte arrays are cached under {@code manifest.getId()}.
     *
     * @param manifest the source manifest; non-null
     * @return future of the image bytes on success, {@link Optional#empty} when every URL failed
     */
    public CompletableFuture<Optional<byte[]>> getThumbnail(VideoManifest manifest) {
        Objects.requireNonNull(manifest, "manifest");

        // A hit returns an already completed future without touching the fetcher.
        Optional<byte[]> cached = cache.get(manifest.getId());
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached);
        }

        // The order of this list is the order the fetcher tries the URLs.
        List<String> urls = ThumbnailUrls.thumbnailUrls(
                manifest.getYoutubeId(),
                manifest.getThumbnail().getFallbackOrder());
        // The cache is only checked on entry, so two calls for the same id made before the first
        // fetch completes both fetch.
        return fetchAndCache(manifest.getId(), urls);
    }

    /**
     * Async path: walks {@code urls} via {@link ThumbnailFetcher#fetchFirstAsync(List)} and caches
     * the bytes under {@code videoId} on success.
     *
     * @param videoId cache key
     * @param urls ordered URLs to try
     * @return bytes if fetch succeeded, empty otherwise
     */
    private CompletableFuture<Optional<byte[]>> fetchAndCache(String videoId, List<String> urls) {
        return fetcher.fetchFirstAsync(urls).thenApply(result -> {
            // A failure is logged but not cached, so the next call for this id tries every URL
            // again.
            if (result.isEmpty()) {
                LOGGER.warn("Thumbnail unavailable for videoId={} (all {} URLs failed)", videoId, urls.size());
                return Optional.empty();
            }
            byte[] bytes = result.get().getBytes();
            // Keyed by manifest id, not by URL, so the source URL that succeeded is not recorded.
            cache.put(videoId, bytes);
            return Optional.of(bytes);
        });
    }
}
