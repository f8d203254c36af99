/*
 * Tests a generation store and its per-generation state. The store refuses leases until advance
 * creates generation 1 and counts leases on each generation. It reclaims a retired generation only
 * after every lease on it is released, and never reclaims the current one. A GenerationState
 * refuses new leases once retired, and refuses reclaim while a lease or a frame is still open.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class GenerationStoreTest {
    @Test
    void retiredGenerationsAreReclaimedOnlyOnceTheirLeasesAreReleased() {
        GenerationStore store = new GenerationStore() { };
        assertThrows(IllegalStateException.class, store::leaseCurrent);
        assertEquals(1, store.advance());
        assertEquals(1, store.leaseCurrent());
        assertEquals(1, store.leaseCurrent());
        assertEquals(2, store.advance());

        // Generation 1 was leased twice before advance retired it, so one release still leaves one
        // lease and nothing is reclaimed.
        store.releaseLease(1);
        assertEquals(List.of(), store.reclaimRetired());
        store.releaseLease(1);
        assertEquals(List.of(1), store.reclaimRetired());
        // reclaimed generations are dropped; the current one is never reclaimed
        assertThrows(IllegalStateException.class, () -> store.releaseLease(1));
        assertEquals(List.of(), store.reclaimRetired());
        // Generation 2 is current and was never leased, so releasing a lease or ending a frame on
        // it throws.
        assertThrows(IllegalStateException.class, () -> store.releaseLease(2));
        assertThrows(IllegalStateException.class, () -> store.endFrame(2));
    }

    @Test
    void stateRefusesLeasesAfterRetirementAndEarlyReclaim() {
        // Generation numbers start at 1, so 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> new GenerationState(0));
        GenerationState s = new GenerationState(1);
        s.acquireLease();
        s.beginFrame();
        s.retire();
        assertThrows(IllegalStateException.class, s::acquireLease);
        assertThrows(IllegalStateException.class, s::reclaim);
        s.releaseLease();
        assertThrows(IllegalStateException.class, s::reclaim); // a frame is still in flight
        s.endFrame();
        s.reclaim();
        assertThrows(IllegalStateException.class, s::acquireLease);
    }
}
