package com.ixleria.internal;

/**
 * Contract for a browser runtime capable of creating YouTube-playing video surfaces inside
 * Minecraft windows.
 *
 * <p>Manta Video treats this as an optional capability and degrades gracefully when the runtime
 * is not available.</p>
 */
public interface WebVideoRuntime {

    /** Current availability status of this runtime. */
    RuntimeStatus getStatus();

    /**
     * Consents to install the runtime and loads it; called before availability is checked.
     *
     * <p>The default implementation is a no-op.</p>
     */
    default void prewarm() {
    }

    /**
     * Convenience check — returns {@code true} only when {@link #getStatus()} is
     * {@link RuntimeStatus#AVAILABLE}.
     */
    default boolean isAvailable() {
        // Asks getStatus() on every call, so the answer follows status changes rather than being
        // fixed once.
        return getStatus() == RuntimeStatus.AVAILABLE;
    }

    /**
     * Creates a new video surface for the given request.
     *
     * @param request surface parameters (window handle + surface id)
     * @return a new {@link VideoSurface}
     * @throws RuntimeException if the runtime is not available or surface creation fails
     */
    VideoSurface createSurface(SurfaceRequest request);

    /**
     * Returns a human-readable description of this runtime for diagnostics.
     * Default returns the simple class name.
     */
    default String describe() {
        // For an anonymous implementation getSimpleName() is an empty string, so such runtimes
        // should override this.
        return getClass().getSimpleName();
    }
}
