package com.ixleria.internal;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cascading thumbnail fetcher. Walks an ordered URL chain (see {@link ThumbnailUrls}) and returns
 * the first non-empty response.
 *
 * <ul>
 *   <li>The {@link UrlFetcher} is constructor-injected, so it can be replaced.</li>
 *   <li>A {@code null} or empty result moves on to the next URL.</li>
 *   <li>Exceptions thrown by the {@link UrlFetcher} are logged and the cascade continues with
 *       the next URL.</li>
 * </ul>
 */
public final class ThumbnailFetcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Manta-Video");

    /** Default per-request timeout. */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(5);

    private final UrlFetcher fetcher;
    private final Duration timeout;

    /** Creates a fetcher backed by the JDK HTTP/2 client with the default 5s per-request timeout. */
    public ThumbnailFetcher() {
        // The same duration bounds both connecting and each request.
        this(createHttpFetcher(DEFAULT_TIMEOUT), DEFAULT_TIMEOUT);
    }

    /**
     * Creates a fetcher with a custom {@link UrlFetcher} and per-request timeout.
     *
     * @param fetcher the URL → byte[] fetcher
     * @param timeout per-request timeout; must be positive
     */
    public ThumbnailFetcher(UrlFetcher fetcher, Duration timeout) {
        if (fetcher == null) {
            throw new IllegalArgumentException("fetcher must not be null");
        }
        // The JDK client builders also reject non-positive durations. Checking here reports the
        // problem when the fetcher is built, not on first use.
        if (timeout == null || timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        this.fetcher = fetcher;
        this.timeout = timeout;
    }

    /**
     * Walks the fallback chain and returns the first non-empty result.
     *
     * @param urls ordered list of URLs to try
     * @return {@link FetchResult} carrying the bytes plus the URL that succeeded; empty if every URL failed
     */
    public java.util.Optional<FetchResult> fetchFirst(List<String> urls) {
        // A null or empty chain returns immediately and skips the "exhausted" warning.
        if (urls == null || urls.isEmpty()) {
            return java.util.Optional.empty();
        }
        for (String url : urls) {
            try {
                // List order is the priority order. URLs after the first non-empty result are
                // never requested.
                byte[] bytes = fetcher.fetch(url);
                // A zero-length body counts as a miss, the same as null.
                if (bytes != null && bytes.length > 0) {
                    return java.util.Optional.of(new FetchResult(url, bytes));
                }
                LOGGER.warn("Thumbnail fetch returned empty/null for url: {}", url);
            } catch (Exception ex) {
                // One failing URL does not stop the cascade.
                LOGGER.warn("Thumbnail fetch failed for url: {} ({})", url, ex.toString());
            }
        }
        LOGGER.warn("Thumbnail fallback chain exhausted; no URL produced bytes (chain size={})", urls.size());
        return java.util.Optional.empty();
    }

    /**
     * Asynchronously walks the fallback chain on the common pool.
     */
    public CompletableFuture<java.util.Optional<FetchResult>> fetchFirstAsync(List<String> urls) {
        // With no executor, this runs on the common ForkJoinPool and blocks a pool thread for the
        // whole cascade. For example, three URLs with a 5s timeout can hold it for roughly 15s.
        return CompletableFuture.supplyAsync(() -> fetchFirst(urls));
    }

    /**
     * Builds the JDK-backed fetcher used by the default constructor.
     */
    private static UrlFetcher createHttpFetcher(Duration timeout) {
        // NORMAL follows redirects except HTTPS to HTTP. HTTP_2 is a preference; the client falls
        // back to HTTP/1.1 when the server does not offer it.
        HttpClient client = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(timeout)
                .build();
        return url -> {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(timeout)
                    .GET()
                    .build();
            HttpResponse<byte[]> resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // Only 200 counts; anything else falls through to the next candidate.
            if (resp.statusCode() != 200) {
                return null;
            }
            return resp.body();
        };
    }

    /**
     * Pluggable URL → bytes fetcher.
     */
    public interface UrlFetcher {
        /**
         * Downloads the bytes for {@code url}. Throwing or returning null both signal "fetch
         * failed"; the cascade moves to the next URL.
         *
         * @param url URL to GET
         * @return raw response bytes; {@code null} on miss
         * @throws Exception any failure mode
         */
        byte[] fetch(String url) throws Exception;
    }

    /**
     * Successful fetch result — pairs the bytes with the URL that produced them.
     *
     * @param urlUsed the URL that produced these bytes
     * @param bytes raw response bytes
     */
    public record FetchResult(String urlUsed, byte[] bytes) {
        /** Returns the fetched bytes. */
        public byte[] getBytes() {
            // Returns the stored array itself, so callers share it with this record.
            return this.bytes;
        }
    }
}
