package com.ixleria.internal;

/**
 * A render session holding slot state, phase state, an optional program
 * bundle and its program and resource generation leases.
 */
public final class RenderSession {

    private final RenderStoreContext engine;
    private final SlotStore stateSlots;
    private final NodeDirtyMasks phaseState;
    private final BundleState bundleState;
    private final int programGeneration;
    private final int resourceGeneration;
    private ProgramBundle bundle;
    private boolean closed;

    RenderSession(RenderStoreContext engine, int programGeneration, int resourceGeneration,
                  int nodeCount, StateDependencyEncoder.StateDependency deps) {
        this.bundleState = new BundleState();
        this.engine = engine;
        this.programGeneration = programGeneration;
        this.resourceGeneration = resourceGeneration;
        this.stateSlots = new SlotStore(deps.slotKind());
        this.phaseState = new NodeDirtyMasks(nodeCount, deps);
    }

    public int getProgramGeneration() { return programGeneration; }

    /**
     * Dispose the bundle (ending its frame in both generation stores), release
     * the generation leases and remove this session from the engine. Repeated
     * calls do nothing.
     */
    public void close() {
        // Guard makes repeated close calls do nothing, so leases are released and the session is
        // removed only once.
        if (closed) return;
        if (bundle != null) {
            // The bundle is disposed before its frames are ended. Frames are ended only when a
            // bundle was attached.
            bundle.dispose();
            bundle = null;
            engine.getProgramStore().endFrame(programGeneration);
            engine.getResourceStore().endFrame(resourceGeneration);
        }
        closed = true;
        // Leases are released after the frames end, and even when no bundle was ever attached.
        engine.getProgramStore().releaseLease(programGeneration);
        engine.getResourceStore().releaseLease(resourceGeneration);
        engine.removeInstance(this);
    }

    static final class BundleState {

    }
}
