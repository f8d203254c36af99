package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns a program store, a resource store and the instances created from them.
 */
public final class RenderStoreContext {
    private final LayoutDefaults programStore = new LayoutDefaults();
    private final ResourceHashDefaults resourceStore = new ResourceHashDefaults();
    private final List<RenderSession> instances = new ArrayList<>();

    /**
     * Both stores are advanced once before any session exists, so createInstance always leases a
     * generation produced by advance.
     */
    public RenderStoreContext() {
        programStore.advance();
        resourceStore.advance();
    }

    public LayoutDefaults getProgramStore() {
        return programStore;
    }

    public ResourceHashDefaults getResourceStore() {
        return resourceStore;
    }

    public RenderSession createInstance(int nodeCount, StateDependencyEncoder.StateDependency deps) {
        // Each session holds one lease per store until its close releases them and calls
        // removeInstance.
        RenderSession instance = new RenderSession(this, programStore.leaseCurrent(), resourceStore.leaseCurrent(), nodeCount, deps);
        instances.add(instance);
        return instance;
    }

    public RenderSession createDefaultInstance() {
        return createInstance(0, new StateDependencyEncoder.StateDependency(
                new int[0], new int[0], new int[0], new int[0], new byte[0][], new int[0]));
    }

    /**
     * Sessions created earlier keep the generation numbers they leased; only later sessions see
     * the new ones.
     */
    public void reset() {
        programStore.advance();
        resourceStore.advance();
    }

    /**
     * Reclaims the generations of both stores that can be freed and returns their ids.
     */
    public List<Integer> collectReclaimable() {
        // Program ids come first, then resource ids. The ids carry no store tag, so the same
        // number can appear twice.
        List<Integer> reclaimable = new ArrayList<>(programStore.reclaimRetired());
        reclaimable.addAll(resourceStore.reclaimRetired());
        return reclaimable;
    }

    /**
     * Drops the instance from the tracked list; removing an absent instance is a no-op.
     */
    void removeInstance(RenderSession instance) {
        instances.remove(instance);
    }
}
