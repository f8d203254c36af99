/*
 * Caches per-slot text widths and FormattedCharSequence visuals, computing each lazily from a
 * caller-supplied function. Both methods share one generation, and a call bearing a different one
 * clears both arrays first.
 */
package com.ixleria.internal;

import java.util.Arrays;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.util.FormattedCharSequence;

final class TextWidthCache {
    private final int[] width;
    private final FormattedCharSequence[] visual;
    private long generation;
    private int measurements;
    private int decompositions;

    TextWidthCache(final int slotCount) {
        width = new int[slotCount];
        visual = new FormattedCharSequence[slotCount];
        // -1 marks an unmeasured slot, so a measured width of zero stays cached.
        Arrays.fill(width, -1);
        generation = -1L;
    }

    int cachedWidth(final int slot, final long generation, final IntSupplier measure) {
        // A new generation invalidates every cached entry.
        if (generation != this.generation) {
            Arrays.fill(width, -1);
            Arrays.fill(visual, null);
            this.generation = generation;
        }
        // A negative result from measure is stored but measured again on the next call.
        if (width[slot] < 0) {
            width[slot] = measure.getAsInt();
            measurements++;
        }
        return width[slot];
    }

    FormattedCharSequence cachedVisual(
            final int slot,
            final long generation,
            final Supplier<FormattedCharSequence> create
    ) {
        // A new generation invalidates every cached entry.
        if (generation != this.generation) {
            Arrays.fill(width, -1);
            Arrays.fill(visual, null);
            this.generation = generation;
        }
        // A null from create is never kept, so it is created again on each call.
        if (visual[slot] == null) {
            visual[slot] = create.get();
            decompositions++;
        }
        return visual[slot];
    }
}
