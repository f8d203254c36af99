package com.ixleria.internal;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.ApiStatus;

/**
 * Holds the currently active {@link WebVideoRuntime} for the Manta Video system.
 *
 * <p>The default current is a {@link NoopWebVideoRuntime}, so the value is never null.</p>
 */
@ApiStatus.Experimental
public final class WebVideoRuntimeRegistry {

    /**
     * Seeded with a NoopWebVideoRuntime, so getCurrent() and getStatus() have a runtime to ask
     * from the very first call.
     */
    private static final AtomicReference<WebVideoRuntime> CURRENT =
            new AtomicReference<>(new NoopWebVideoRuntime());

    /**
     * Returns the current runtime.
     */
    public static WebVideoRuntime getCurrent() {
        return CURRENT.get();
    }

    /**
     * Returns the status of the current runtime.
     */
    public static RuntimeStatus getStatus() {
        // Reads the reference once, so the status comes from whichever runtime is current at that
        // moment.
        return CURRENT.get().getStatus();
    }

}
