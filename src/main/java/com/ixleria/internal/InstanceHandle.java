/*
 * Holds an owning RenderSession reference and a flag that dispose sets.
 */
package com.ixleria.internal;

public final class InstanceHandle {

    private RenderSession owner;

    private boolean disposed;

    void dispose() {
        this.disposed = true;
    }
}
