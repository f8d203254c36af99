package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a program store, a resource store and the instances created from them.
 */
public final class RenderContext {
    private final ProgramStore programStore = new ProgramStore();
    private final ResourceStore resourceStore = new ResourceStore();
    private final List<RenderInstance> instances = new ArrayList<>();

    public RenderContext() {
        programStore.advance();
        resourceStore.advance();
    }

    public ProgramStore getProgramStore() {
        return programStore;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    public RenderInstance createInstance(int stateId, StateDependencyEncoder.InstanceConfig config) {
        RenderInstance instance = new RenderInstance(this, programStore.leaseCurrent(), resourceStore.leaseCurrent(), stateId, config);
        instances.add(instance);
        return instance;
    }

    public RenderInstance createDefaultInstance() {
        return createInstance(0, new StateDependencyEncoder.InstanceConfig(
                new int[0], new int[0], new int[0], new int[0], new byte[0][], new int[0]));
    }

    public void reset() {
        programStore.advance();
        resourceStore.advance();
    }

    /**
     * Reclaims the generations of both stores that can be freed and returns their ids.
     */
    public List<Integer> collectReclaimable() {
        List<Integer> reclaimable = new ArrayList<>(programStore.reclaimRetired());
        reclaimable.addAll(resourceStore.reclaimRetired());
        return reclaimable;
    }

    /**
     * Drops the instance from the tracked list; removing an absent instance is a no-op.
     */
    void removeInstance(RenderInstance instance) {
        instances.remove(instance);
    }
}
