package com.ixleria.internal;

/**
 * Optional interface letting a profiled source supply a stable label. {@link FrameProfiler}
 * falls back to {@code getClass().getSimpleName()} for sources that don't implement it.
 */
public interface Labeled {
    /** A short, stable identifier for this source. */
    String label();
}
