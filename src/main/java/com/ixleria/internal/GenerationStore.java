package com.ixleria.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks numbered generations. Advancing retires every older generation; a retired generation with no lease and no
 * frame in flight is reclaimed and dropped by {@link #reclaimRetired()}.
 */
abstract class GenerationStore {
    private final Map<Integer, GenerationState> generations = new LinkedHashMap<>();
    private int current;

    public final int getCurrent() {
        return current;
    }

    /**
     * Retires every unreclaimed generation, then creates the next one, makes it current and returns it.
     */
    final int advance() {
        int next = current + 1;
        for (GenerationState state : generations.values()) {
            if (!state.isReclaimed()) {
                state.retire();
            }
        }
        generations.put(next, new GenerationState(next));
        current = next;
        return next;
    }

    /**
     * Leases the current generation and returns it; throws {@link IllegalStateException} before the first {@code advance}.
     */
    final int leaseCurrent() {
        GenerationState state = generations.get(current);
        if (state == null) {
            throw new IllegalStateException("nothing published yet; there is no generation to lease");
        }
        state.acquireLease();
        return current;
    }

    final void releaseLease(int generation) {
        this.requireGeneration(generation).releaseLease();
    }

    final void beginFrame(int generation) {
        this.requireGeneration(generation).beginFrame();
    }

    final void endFrame(int generation) {
        this.requireGeneration(generation).endFrame();
    }

    /**
     * Reclaims every reclaimable generation, drops it from the store and returns the reclaimed ids.
     */
    final List<Integer> reclaimRetired() {
        List<Integer> reclaimable = new ArrayList<>();
        for (GenerationState state : generations.values()) {
            if (state.isReclaimable()) {
                state.reclaim();
                reclaimable.add(state.getGeneration());
            }
        }
        generations.keySet().removeAll(reclaimable);
        return reclaimable;
    }

    private GenerationState requireGeneration(int generation) {
        GenerationState state = generations.get(generation);
        if (state == null) {
            throw new IllegalStateException("generation " + generation + " is not tracked by this store; it was reclaimed or never published");
        }
        return state;
    }
}
