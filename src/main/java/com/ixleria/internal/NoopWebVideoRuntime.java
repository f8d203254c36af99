package com.ixleria.internal;

/**
 * {@link WebVideoRuntime} that always throws on {@link #createSurface(SurfaceRequest)}.
 *
 * <p>Lets the rest of the Manta Video code hold a non-null runtime reference when no real
 * backend is available.</p>
 */
public final class NoopWebVideoRuntime implements WebVideoRuntime {

    private final RuntimeStatus status;

    /** Creates a runtime reporting {@link RuntimeStatus#NOT_INSTALLED}. */
    public NoopWebVideoRuntime() {
        this(RuntimeStatus.NOT_INSTALLED);
    }

    /**
     * Creates a runtime that reports the supplied non-available status.
     *
     * @param status the status to report
     * @throws IllegalArgumentException if {@code status} is {@link RuntimeStatus#AVAILABLE}
     */
    public NoopWebVideoRuntime(final RuntimeStatus status) {
        // This runtime can never create a surface. Reporting AVAILABLE would lead callers straight
        // into the exception thrown by createSurface.
        if (status == RuntimeStatus.AVAILABLE) {
            throw new IllegalArgumentException("Noop runtime cannot report AVAILABLE");
        }
        this.status = status;
    }

    /** {@inheritDoc} */
    @Override
    public RuntimeStatus getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public VideoSurface createSurface(final SurfaceRequest request) {
        // The status goes into the message so the failure shows why no surface could be made.
        throw new UnsupportedOperationException(
                "WebVideoRuntime not available: status=" + status);
    }

    @Override
    public String describe() {
        return "NoopWebVideoRuntime(" + status + ")";
    }
}
