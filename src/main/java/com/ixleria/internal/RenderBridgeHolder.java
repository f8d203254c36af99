/*
 * Holds the process-wide RenderBridge in an atomic reference, starting with a bridge that does
 * nothing, and lets callers swap it at any time.
 */
package com.ixleria.internal;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class RenderBridgeHolder {

    private static final AtomicReference<RenderBridge> CURRENT =
            new AtomicReference<>(new NoOpRenderBridge());

    /**
     * Rejects null and returns the bridge that was active before the swap. Installing the same
     * instance again changes nothing, and if another thread swaps between the read and the
     * compareAndSet, the loop retries.
     */
    public static RenderBridge replace(RenderBridge next) {
        Objects.requireNonNull(next, "bridge");
        for (;;) {
            RenderBridge current = CURRENT.get();
            if (current == next) {
                return current;
            }
            if (CURRENT.compareAndSet(current, next)) {
                return current;
            }
        }
    }

    public static RenderBridge get() {
        return CURRENT.get();
    }

    /**
     * Returns null for every value and key and false for every class match.
     */
    static final class NoOpRenderBridge implements RenderBridge {
        @Override public void applyClasses(String[] c) {}
        @Override public Integer getIntWithDefault(String k, int d) { return null; }
        @Override public Integer getInt(String k) { return null; }
        @Override public boolean matchesClasses(String[] c) { return false; }
        @Override public String getKey() { return null; }
        @Override public void reset() {}
        @Override public void drawText(GuiGraphics gg, Font font) {}
    }
}
