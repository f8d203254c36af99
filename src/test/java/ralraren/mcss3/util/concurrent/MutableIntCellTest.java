/*
 * addSaturating adds a delta, clamps the sum to [min, max] and returns the change actually
 * applied. Concurrent calls must neither lose an update nor pass the bound.
 */
package ralraren.mcss3.util.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class MutableIntCellTest {
    @Test
    void saturatingAddClampsAndReturnsTheAppliedDelta() {
        MutableIntCell cell = new MutableIntCell(5);
        // From 5: 5+3=8 applies 3; 8+7 clamps to 10 and applies 2; 10+1 applies 0; 10-50 clamps to
        // 0 and applies -10.
        assertEquals(3, cell.addSaturating(3, 0, 10));
        assertEquals(2, cell.addSaturating(7, 0, 10));
        assertEquals(0, cell.addSaturating(1, 0, 10));
        assertEquals(-10, cell.addSaturating(-50, 0, 10));
        assertEquals(0, cell.get());
        // no int overflow near the edges
        cell.set(Integer.MAX_VALUE - 1);
        // (MAX-1)+MAX would overflow an int; it is clamped to MAX, applying 1.
        assertEquals(1, cell.addSaturating(Integer.MAX_VALUE, 0, Integer.MAX_VALUE));
        // A min above max is rejected.
        assertThrows(IllegalArgumentException.class, () -> cell.addSaturating(1, 2, 1));
    }

    @Test
    void concurrentSaturatingAddsLoseNothingAndNeverPassTheBound() {
        MutableIntCell cell = new MutableIntCell(0);
        IntStream.range(0, 40_000).parallel().forEach(i -> cell.addSaturating(1, 0, 25_000));
        assertEquals(25_000, cell.get());
        MutableIntCell sum = new MutableIntCell(0);
        // With the cap above the call count, all 40,000 increments must land.
        IntStream.range(0, 40_000).parallel().forEach(i -> sum.addSaturating(1, 0, 100_000));
        assertEquals(40_000, sum.get());
    }
}
