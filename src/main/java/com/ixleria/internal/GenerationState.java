package com.ixleria.internal;

/**
 * Liveness of one generation. It may be reclaimed once it is {@link #retire() retired} and has no outstanding lease
 * and no frame in flight. A {@link #isReclaimed() reclaimed} generation is terminal: no new lease may be acquired on it.
 */
final class GenerationState {
    private final int generation;
    private int leases;
    private int framesInFlight;
    private boolean retired;
    private boolean reclaimed;

    GenerationState(int generation) {
        if (generation < 1) {
            throw new IllegalArgumentException("a generation starts at 1 so a zeroed handle cannot pass as live");
        }
        this.generation = generation;
    }

    int getGeneration() {
        return generation;
    }

    /**
     * True once this generation has been reclaimed.
     */
    boolean isReclaimed() {
        return reclaimed;
    }

    void acquireLease() {
        if (reclaimed) {
            throw new IllegalStateException("generation " + generation + " was reclaimed; acquiring a lease on it would hand out freed state");
        }
        if (retired) {
            throw new IllegalStateException("generation " + generation + " is retired; new work must lease the current generation");
        }
        leases++;
    }

    void releaseLease() {
        if (leases == 0) {
            throw new IllegalStateException("released a lease on generation " + generation + " that was never acquired");
        }
        leases--;
    }

    void beginFrame() {
        framesInFlight++;
    }

    void endFrame() {
        if (framesInFlight == 0) {
            throw new IllegalStateException("ended a frame on generation " + generation + " that was never begun");
        }
        framesInFlight--;
    }

    void retire() {
        retired = true;
    }

    boolean isReclaimable() {
        return retired && !reclaimed && leases == 0 && framesInFlight == 0;
    }

    void reclaim() {
        if (!isReclaimable()) {
            throw new IllegalStateException("generation " + generation + " is not reclaimable: retired=" + retired + " leases=" + leases + " frames=" + framesInFlight);
        }
        reclaimed = true;
    }
}
