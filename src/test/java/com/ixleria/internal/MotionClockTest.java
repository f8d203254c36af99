/*
 * Checks that MotionClock counts whole frames, each worth DEFAULT_STEP_MILLIS, and refuses to go
 * backwards.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MotionClockTest {

    @Test
    void advancesOnlyForwardInFixedSteps() {
        MotionClock c = MotionClock.create();
        c.advance(3);
        assertEquals(3L * MotionClock.DEFAULT_STEP_MILLIS, c.elapsedMillis());
        assertThrows(IllegalArgumentException.class, () -> c.advance(-1));
        // The refused negative step left the frame count at 3.
        assertEquals(3L, c.getFrame());
    }
}
