package com.ixleria.internal;

import java.util.function.Supplier;

/**
 * Runs a closure with all debug/perf overlays suppressed.
 *
 * Implementation: snapshot {@link DebugFlags#SUPPRESS_OVERLAYS},
 * set true, run, restore in finally.
 */
public final class OverlaySuppressor {
    public static <T> T runWithoutOverlays(Supplier<T> block) {
        // Restoring the prior value, not false, keeps nested calls suppressed until the outermost
        // call returns.
        var prior = DebugFlags.SUPPRESS_OVERLAYS;
        DebugFlags.SUPPRESS_OVERLAYS = true;
        try {
            return block.get();
        } finally {
            DebugFlags.SUPPRESS_OVERLAYS = prior;
        }
    }
}
