/*
 * Tests the timing model that maps an elapsed time to a phase, an iteration index and a progress
 * fraction. Delay, iteration count, direction, fill and playback rate act as independent axes.
 * Times are in nanoseconds, and ONE is a single 1000 ns run.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;
import static ralraren.mcss3.anim.MotionTiming.Direction.*;
import static ralraren.mcss3.anim.MotionTiming.Fill.*;
import static ralraren.mcss3.anim.MotionTiming.Phase.*;

import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.MotionTiming.Sample;

class MotionTimingTest {

    private static final MotionTiming ONE = MotionTiming.of(1_000L);

    @Test
    void canonicalizesAxesAndSaturatesTheActiveSpan() {
        // Negative span and count clamp to zero, null direction and fill become NORMAL and NONE,
        // and a NaN last argument becomes 1.0.
        assertEquals(new MotionTiming(0L, 0L, 0.0, NORMAL, NONE, 1.0), new MotionTiming(0L, -5L, -2.0, null, null, Double.NaN));
        assertEquals(2_500L, ONE.withIterations(2.5).activeDurationNanos());
        assertEquals(Long.MAX_VALUE, ONE.withIterations(MotionTiming.INFINITE).activeDurationNanos());
        // (MAX/2)*4 would overflow a long, so the product saturates at Long.MAX_VALUE, the same
        // value INFINITE gives.
        assertEquals(Long.MAX_VALUE, MotionTiming.of(Long.MAX_VALUE / 2).withIterations(4).activeDurationNanos());
    }

    @Test
    void fillDecidesThePhaseOutsideTheActiveWindow() {
        MotionTiming t = ONE.withDelay(100);
        assertEquals(new Sample(IDLE, 0, 0f), t.sample(50));
        assertEquals(BEFORE, t.withFill(BACKWARDS).sample(50).phase());
        assertEquals(IDLE, t.withFill(FORWARDS).sample(50).phase());
        // With a 100 ns delay, 600 is 500 into a 1000 span, giving progress 0.5.
        assertEquals(new Sample(ACTIVE, 0, 0.5f), t.sample(600));
        assertEquals(new Sample(IDLE, 0, 1f), t.sample(1_100)); // the end instant is already past
        assertEquals(new Sample(AFTER, 0, 1f), t.withFill(BOTH).sample(5_000));
    }

    @Test
    void directionIsAppliedPerIteration() {
        MotionTiming t = ONE.withIterations(2);
        // 1250 falls 250 into the second run, so iteration 1 at 0.25; REVERSE maps 750 to 1 -
        // 0.75.
        assertEquals(new Sample(ACTIVE, 1, 0.25f), t.sample(1_250));
        assertEquals(0.25f, t.withDirection(REVERSE).sample(750).progress());
        assertEquals(0.25f, t.withDirection(ALTERNATE).sample(250).progress());
        assertEquals(0.75f, t.withDirection(ALTERNATE).sample(1_250).progress());
        assertEquals(0.75f, t.withDirection(ALTERNATE_REVERSE).sample(250).progress());
        assertEquals(0.25f, t.withDirection(ALTERNATE_REVERSE).sample(1_250).progress());
        // a finished ALTERNATE run holds the end of its reversed second iteration
        assertEquals(new Sample(AFTER, 1, 0f), t.withDirection(ALTERNATE).withFill(FORWARDS).sample(3_000));
    }

    @Test
    void fractionalCountsNegativeRatesAndZeroDurations() {
        MotionTiming t = ONE.withIterations(2.5).withFill(FORWARDS);
        // With 2.5 runs the active span ends at 2500, halfway through iteration 2, so forward fill
        // holds 0.5 there.
        assertEquals(new Sample(ACTIVE, 2, 0.25f), t.sample(2_250));
        assertEquals(new Sample(AFTER, 2, 0.5f), t.sample(2_500));
        // reverse playback counts back from the end of the active span
        MotionTiming back = ONE.withIterations(2).withPlaybackRate(-1.0);
        // At rate -1 the 2000 span is read from its end: 250 maps to 1750, which is iteration 1 at
        // 0.75.
        assertEquals(new Sample(ACTIVE, 1, 0.75f), back.sample(250));
        assertEquals(IDLE, back.sample(2_500).phase());
        MotionTiming instant = MotionTiming.of(0L).withDelay(100);
        assertEquals(IDLE, instant.sample(50).phase());
        // A zero-length run jumps straight to progress 1 at its start instant.
        assertEquals(1f, instant.sample(100).progress());
    }
}
