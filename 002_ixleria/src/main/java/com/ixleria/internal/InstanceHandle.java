package com.ixleria.internal;

public final class InstanceHandle {

    private RenderInstance owner;

    private boolean disposed;

    void dispose() {
        this.disposed = true;
    }
}
