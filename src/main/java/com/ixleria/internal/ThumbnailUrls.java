/*
 * Builds i.ytimg.com thumbnail image URLs for one video id, one URL per requested quality in the
 * caller's order. Bad input throws IllegalArgumentException before any URL is built.
 */
package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

public final class ThumbnailUrls {

    private static final String BASE = "https://i.ytimg.com/vi/";

    public enum ThumbnailQuality {
        MAXRES,
        STANDARD,
        HIGH,
        MEDIUM,
        DEFAULT
    }

    /**
     * The id must pass the 11-character shape check, and order must be non-null, non-empty and
     * free of nulls; duplicate qualities give duplicate URLs, and the result cannot be modified.
     */
    public static List<String> thumbnailUrls(String videoId, List<ThumbnailQuality> order) {
        VideoIds.requireValidVideoId(videoId);
        if (order == null) {
            throw new IllegalArgumentException("order must not be null");
        }
        if (order.isEmpty()) {
            throw new IllegalArgumentException("order must not be empty");
        }
        List<String> urls = new ArrayList<>(order.size());
        for (ThumbnailQuality q : order) {
            if (q == null) {
                throw new IllegalArgumentException("order must not contain null");
            }
            urls.add(BASE + videoId + "/" + fileName(q));
        }
        return List.copyOf(urls);
    }

    /**
     * The switch covers every ThumbnailQuality constant, so each quality maps to exactly one file
     * name under the video's folder.
     */
    private static String fileName(ThumbnailQuality quality) {
        return switch (quality) {
            case MAXRES -> "maxresdefault.jpg";
            case STANDARD -> "sddefault.jpg";
            case HIGH -> "hqdefault.jpg";
            case MEDIUM -> "mqdefault.jpg";
            case DEFAULT -> "default.jpg";
        };
    }

}
