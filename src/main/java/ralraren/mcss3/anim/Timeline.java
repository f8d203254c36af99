package ralraren.mcss3.anim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A time-parameterized schedule that composes multiple named {@link FloatTrack}s at absolute start offsets on one
 * shared clock. Pure elapsed -> value, no per-frame state.
 *
 * <p>Entries are laid out with the {@link Builder}: {@link Builder#then} appends after everything so far,
 * {@link Builder#gap} moves the cursor, {@link Builder#at} places at an explicit offset, {@link Builder#here} places at
 * the cursor, and {@link Builder#stagger} places a fan of suffixed entries at fixed intervals.
 */
public final class Timeline {

    /** One track placed under a name at an absolute start offset. */
    public record Entry(String name, long startMs, FloatTrack track) {
        /** The absolute end offset = start + the track's own duration. */
        public long endMs() { return startMs + track.durationMs(); }
    }

    private final Entry[] entries;
    private final long durationMs;

    /**
     * The array is stored as passed; the Builder hands over a fresh copy. With no entries the
     * duration is 0, so isSettled(0) is already true.
     */
    Timeline(final Entry[] entries) {
        this.entries = entries;
        long latest = 0L;
        for (final Entry e : entries) latest = Math.max(latest, e.endMs());
        this.durationMs = latest;
    }

    public static Builder builder() { return new Builder(); }

    /** The value of the {@code name}d track at elapsed {@code t}: the last entry (in authoring order) under
     *  {@code name} whose start is at or before {@code t}, or the first such entry if none has started yet, sampled
     *  relative to its start. Returns {@code fallback} when no entry has the name. */
    public float sample(final String name, final long t, final float fallback) {
        Entry current = null;
        for (final Entry e : entries) {
            // The first entry with the name is always taken, and any later one that has started
            // replaces it. Authoring order, not start time, picks among started entries. A name
            // with no started entry samples its first entry at a negative local time.
            if (e.name.equals(name) && (current == null || e.startMs <= t)) current = e;
        }
        if (current == null) return fallback;
        // Local time is t − startMs. For example, start 200 and t 350 sample the track at 150.
        return current.track.sample(t - current.startMs);
    }

    /** The distinct entry names, in authoring order. */
    public List<String> names() {
        final LinkedHashSet<String> ordered = new LinkedHashSet<>();
        for (final Entry e : entries) ordered.add(e.name);
        // This returns an unmodifiable snapshot; edits to it cannot reach the timeline.
        return List.copyOf(ordered);
    }

    /** The time the whole schedule settles: the latest entry end. */
    public long durationMs() { return durationMs; }

    /** True at/after {@link #durationMs()}. */
    public boolean isSettled(final long t) { return t >= durationMs; }

    /** The number of track entries composed by this timeline. */
    public int entryCount() { return entries.length; }

    /** The composed entries in authoring order, as an immutable list. */
    public List<Entry> entries() { return List.of(entries); }

    /** Builds a {@link Timeline} from {@link FloatTrack} values placed at offsets. */
    public static final class Builder {
        private final List<Entry> list = new ArrayList<>();
        private long cursorMs = 0L;

        Builder() {}

        /** Place {@code track} under {@code name} at the absolute offset {@code startMs} (negative clamps to 0). */
        public Builder at(final long startMs, final String name, final FloatTrack track) {
            // Offsets are floored at 0 but the cursor is not moved; only then and gap move it.
            list.add(new Entry(name, Math.max(0L, startMs), track));
            return this;
        }

        /** Place {@code track} after everything so far (the cursor jumps to the latest end). */
        public Builder then(final String name, final FloatTrack track) {
            // cursorEnd also advances the cursor to that end, so a following here lines up with
            // this entry's start.
            return at(cursorEnd(), name, track);
        }

        /** Place {@code track} at the CURRENT cursor without moving it — for parallel tracks. */
        public Builder here(final String name, final FloatTrack track) {
            return at(cursorMs, name, track);
        }

        /** Move the cursor by {@code durationMs} (the cursor is clamped to >= 0). */
        public Builder gap(final long durationMs) {
            // A negative gap steps the cursor back, but never before 0.
            this.cursorMs = Math.max(0L, this.cursorMs + durationMs);
            return this;
        }

        /**
         * Staggered placement: entry {@code i} (for {@code i < memberCount}) is named {@code name + i} and starts at
         * the absolute offset {@code base + i * staggerMs}.
         */
        public Builder stagger(final String name, final FloatTrack track, final int memberCount, final long staggerMs, final long base) {
            for (int i = 0; i < memberCount; i++) {
                // i is widened to long because staggerMs is long. For example, base 100, stagger
                // 50 and count 3 place name0@100, name1@150 and name2@200. The cursor is left
                // unchanged.
                at(base + i * staggerMs, name + i, track);
            }
            return this;
        }

        private long cursorEnd() {
            long end = cursorMs;
            for (final Entry e : list) end = Math.max(end, e.endMs());
            // This side effect is what makes then move the cursor.
            cursorMs = end;
            return end;
        }

        /**
         * toArray copies the list, so later builder calls do not change a timeline already built.
         */
        public Timeline build() { return new Timeline(list.toArray(new Entry[0])); }
    }
}
