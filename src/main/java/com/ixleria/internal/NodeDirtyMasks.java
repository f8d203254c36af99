package com.ixleria.internal;

/**
 * Per-node dirty masks and the dependencies they are tracked against.
 */
public final class NodeDirtyMasks {

    /** One mask per node. */
    private final int[] dirty;

    private final StateDependencyEncoder.StateDependency deps;

    NodeDirtyMasks(final int nodeCount, final StateDependencyEncoder.StateDependency deps) {
        // One int mask per node index, all zero at construction.
        dirty = new int[nodeCount];
        this.deps = deps;
    }
}
