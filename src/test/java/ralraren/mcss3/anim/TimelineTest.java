/*
 * Tests timelines built from float tracks placed at offsets, and keyed tracks that ease between
 * their keys.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimelineTest {

    @Test
    void tracksSampleAtTheirOffsetsAndThenFollowsEverything() {
        FloatTrack up = FloatTrack.fromTo(0f, 1f, 100, Easing.LINEAR);
        // here places a track at the current cursor and then places it after everything so far;
        // stagger names its copies with an index suffix and spaces them 50 ms apart, and the
        // sample at 1150 shows item2 starting at 1100.
        Timeline t = Timeline.builder()
                .here("long", FloatTrack.fromTo(0f, 10f, 500, Easing.LINEAR))
                .here("short", up)
                .then("after", up)
                .stagger("item", up, 3, 50, 1000)
                .build();
        assertEquals(500, t.entries().get(2).startMs()); // after the longest, not the last placed
        assertEquals(5f, t.sample("long", 250, -1f), 1e-4f);
        assertEquals(0f, t.sample("after", 100, -1f)); // not started: its first value
        assertEquals(0.5f, t.sample("after", 550, -1f), 1e-4f);
        assertEquals(1f, t.sample("short", 9999, -1f));
        assertEquals(0.5f, t.sample("item2", 1150, -1f), 1e-4f);
        assertEquals(-1f, t.sample("missing", 0, -1f));
        // The last stagger copy ends at 1100 + 100, so the timeline lasts 1200 and is not yet
        // settled at 1199.
        assertEquals(1200, t.durationMs());
        assertFalse(t.isSettled(1199));
    }

    @Test
    void keyedTracksEaseBetweenKeysAndRefuseUnsortedKeys() {
        FloatTrack track = FloatTrack.of(new FloatTrack.Key(0, 0f, Easing.EASE_IN), new FloatTrack.Key(100, 1f, null),
                new FloatTrack.Key(200, 3f, null));
        // The first key's EASE_IN shapes the span up to the next key, so the midpoint stays below
        // the linear 0.5.
        assertTrue(track.sample(50) < 0.5f);
        assertEquals(1f, track.sample(100), 1e-5f);
        assertEquals(3f, track.sample(500));
        assertThrows(IllegalArgumentException.class,
                () -> FloatTrack.of(new FloatTrack.Key(100, 0f, null), new FloatTrack.Key(0, 1f, null)));
        assertTrue(FloatTrack.fromTo(2f, 2f, 100, Easing.LINEAR).isConstant());
    }
}
