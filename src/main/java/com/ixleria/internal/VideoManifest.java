package com.ixleria.internal;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Immutable metadata of a curated YouTube video rendered by the video card.
 *
 * <p>The localized strings ({@link #title}, {@link #description}) are maps
 * keyed by locale. Duration is carried in seconds.
 */
public record VideoManifest(
	String id,
	String type,
	String youtubeId,
	Map<String, String> title,
	Map<String, String> description,
	OptionalInt durationSeconds,
	Optional<String> aspectRatio,
	ThumbnailSpec thumbnail,
	boolean allowInlinePlayback,
	boolean allowPip,
	List<String> tags
) {
	/**
	 * Map.copyOf and List.copyOf make title, description and tags unmodifiable. They throw
	 * NullPointerException for a null map or list, or for any null key, value or element. The
	 * other components are stored as given.
	 */
	public VideoManifest(String id, String type, String youtubeId, Map<String, String> title, Map<String, String> description, OptionalInt durationSeconds, Optional<String> aspectRatio, ThumbnailSpec thumbnail, boolean allowInlinePlayback, boolean allowPip, List<String> tags) {
		Map titleCopy = Map.copyOf(title);
		Map descriptionCopy = Map.copyOf(description);
		List tagsCopy = List.copyOf(tags);
		this.id = id;
		this.type = type;
		this.youtubeId = youtubeId;
		this.title = titleCopy;
		this.description = descriptionCopy;
		this.durationSeconds = durationSeconds;
		this.aspectRatio = aspectRatio;
		this.thumbnail = thumbnail;
		this.allowInlinePlayback = allowInlinePlayback;
		this.allowPip = allowPip;
		this.tags = tagsCopy;
	}

	static final String TYPE_YOUTUBE = "youtube";

	/** Canonical default fallback order, maxres first. */
	static final List<ThumbnailUrls.ThumbnailQuality> DEFAULT_FALLBACK_ORDER = List.of(
		ThumbnailUrls.ThumbnailQuality.MAXRES,
		ThumbnailUrls.ThumbnailQuality.STANDARD,
		ThumbnailUrls.ThumbnailQuality.HIGH,
		ThumbnailUrls.ThumbnailQuality.MEDIUM,
		ThumbnailUrls.ThumbnailQuality.DEFAULT
	);


	/**
	 * These getters return the same values as the record accessors.
	 */
	public String getId() {
		return id;
	}

	public String getYoutubeId() {
		return youtubeId;
	}

	public Map<String, String> getTitle() {
		return title;
	}

	public Map<String, String> getDescription() {
		return description;
	}

	public OptionalInt getDurationSeconds() {
		return durationSeconds;
	}

	public ThumbnailSpec getThumbnail() {
		return thumbnail;
	}

	/**
	 * Where to find a video thumbnail: source, preferred quality, the
	 * quality fallback order and an optional local placeholder.
	 */
	public record ThumbnailSpec(
		String source,
		ThumbnailUrls.ThumbnailQuality preferred,
		List<ThumbnailUrls.ThumbnailQuality> fallbackOrder,
		Optional<String> localPlaceholder
	) {
		public ThumbnailSpec(String source, ThumbnailUrls.ThumbnailQuality preferred, List<ThumbnailUrls.ThumbnailQuality> fallbackOrder, Optional<String> localPlaceholder) {
			// The fallback order is copied unmodifiable. A null list or a null entry throws
			// NullPointerException.
			List list = List.copyOf(fallbackOrder);
			this.source = source;
			this.preferred = preferred;
			this.fallbackOrder = list;
			this.localPlaceholder = localPlaceholder;
		}

		public List<ThumbnailUrls.ThumbnailQuality> getFallbackOrder() {
			return fallbackOrder;
		}
	}

}
