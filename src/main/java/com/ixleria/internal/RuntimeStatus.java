package com.ixleria.internal;

/**
 * Runtime-detection status for a {@link WebVideoRuntime} implementation.
 */
public enum RuntimeStatus {

    /** The runtime is installed and ready to create surfaces. */
    AVAILABLE,

    /** No runtime detected. */
    NOT_INSTALLED,

    /** The current OS is not supported. */
    UNSUPPORTED_OS,

    /** Initialisation was attempted but failed. */
    INITIALIZATION_FAILED
}
