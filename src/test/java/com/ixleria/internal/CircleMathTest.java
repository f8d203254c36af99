/*
 * Checks CircleMath's integer helpers: isqrt gives the exact floor square root and throws on
 * negatives, scaledDirection scales a vector to a given length in whole numbers, and
 * roundJoinPoints returns flat x,y pairs around a corner whose sweep follows the sign of the bend.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CircleMathTest {
    @Test
    void isqrtIsTheExactFloor() {
        assertEquals(0, CircleMath.isqrt(0));
        assertEquals(3, CircleMath.isqrt(15));
        assertEquals(4, CircleMath.isqrt(16));
        // A double square root of 10^18 - 1 rounds up to 10^9, so this case proves the floor is
        // computed exactly.
        assertEquals(999_999_999L, CircleMath.isqrt(1_000_000_000_000_000_000L - 1));
        assertEquals(1_000_000_000L, CircleMath.isqrt(1_000_000_000_000_000_000L));
        assertThrows(IllegalArgumentException.class, () -> CircleMath.isqrt(-1));
    }

    @Test
    void scaledDirectionRoundsDown() {
        // (3,4) has length 5, so scaling to 10 gives exactly (6,8).
        assertArrayEquals(new long[] {6, 8}, CircleMath.scaledDirection(3, 4, 10));
        assertArrayEquals(new long[] {-4, 5}, CircleMath.scaledDirection(-2, 3, 5));
        // A zero vector stays zero instead of failing on a zero length.
        assertArrayEquals(new long[] {0, 0}, CircleMath.scaledDirection(0, 0, 10));
    }

    @Test
    void roundJoinSweepsTowardTheBendAndEndsOnTheOutDirection() {
        assertArrayEquals(new long[] {102, 50, 101, 51, 100, 52, 100, 52},
                CircleMath.roundJoinPoints(100, 50, 2, 0, 0, 2, 2, 4));
        // negative bend: the unit circle is mirrored
        assertArrayEquals(new long[] {102, 50, 101, 48, 100, 48, 100, 48},
                CircleMath.roundJoinPoints(100, 50, 2, 0, 0, -2, 2, 4));
        // A zero first direction yields no points at all.
        assertEquals(0, CircleMath.roundJoinPoints(0, 0, 0, 0, 1, 0, 2, 4).length);
        assertThrows(IllegalStateException.class, () -> CircleMath.roundJoinPoints(0, 0, 1, 0, 0, 1, 2, 5));
    }
}
