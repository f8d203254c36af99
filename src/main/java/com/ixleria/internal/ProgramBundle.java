package com.ixleria.internal;

/**
 * A compiled program bundle owned by a {@link RenderSession}.
 */
final class ProgramBundle {

    private boolean disposed;

    /** Releases the bundle; the session ends its frame in both generation stores after this. */
    void dispose() {
        // Only sets the flag, so a repeated call leaves the bundle disposed.
        this.disposed = true;
    }
}
