package com.ixleria.internal;

/**
 * Per-node dirty masks and the dependencies they are tracked against.
 */
public final class DirtyTracker {

    /** One mask per node. */
    private final int[] dirty;

    private final InstanceConfig deps;

    DirtyTracker(final int nodeCount, final InstanceConfig deps) {
        dirty = new int[nodeCount];
        this.deps = deps;
    }
}
