package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * A keyframe timeline: named {@link FloatTimeline} clips placed at start offsets. Immutable once
 * built.
 */
public final class Timeline {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final List<Clip> list = new ArrayList<>();
        private long cursorMs = 0;

        Builder() {
        }

        /**
         * Place {@code track} at an explicit start offset; negative offsets become zero.
         */
        public Builder add(long startMs, String name, FloatTimeline track) {
            if (startMs < 0) startMs = 0;
            list.add(new Clip(name, startMs, track));
            return this;
        }

        public Timeline build() {
            return new Timeline(list.toArray(new Clip[0]));
        }
    }

    /**
     * A named clip placed at a start offset.
     */
    public record Clip(String name, long startMs, FloatTimeline track) {
        /**
         * @return the clip's end offset (start + track duration)
         */
        public long endMs() {
            return startMs + track.endTime();
        }

        /**
         * @return the clip name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the clip start offset in milliseconds
         */
        public long getStartMs() {
            return startMs;
        }

        /**
         * @return the clip's track
         */
        public FloatTimeline getTrack() {
            return track;
        }
    }

    private final Clip[] entries;
    private final long   durationMs;

    Timeline(Clip[] entries) {
        this.entries = entries;
        long end = 0;
        for (Clip clip : entries) {
            end = Math.max(end, clip.endMs());
        }
        this.durationMs = end;
    }

    /**
     * Sample a named track at {@code timeMs}. The last matching clip that has started by
     * {@code timeMs} wins; before any has started, the first matching clip is used. Returns
     * {@code fallback} if no clip matches.
     */
    public float valueAt(String name, long timeMs, float fallback) {
        Clip chosen = null;
        for (Clip clip : entries) {
            if (!clip.getName().equals(name)) {
                continue;
            }
            if (chosen == null || clip.getStartMs() <= timeMs) {
                chosen = clip;
            }
        }
        if (chosen == null) {
            return fallback;
        }
        return chosen.getTrack().valueAt(timeMs - chosen.getStartMs());
    }

    public boolean isFinished(long timeMs) {
        return timeMs >= durationMs;
    }
}
