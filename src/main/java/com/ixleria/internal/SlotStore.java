/*
 * Sizes one scalar, one reference and one assigned flag per slot from a copied kind array.
 */
package com.ixleria.internal;

/** Typed slot storage with an internal revision counter. */
public final class SlotStore {

    private final int[] kind;
    private final long[] scalars;
    private final Object[] refs;
    private final boolean[] assigned;
    private long revision;

    SlotStore(int[] slotKind) {
        this.kind = slotKind.clone();
        this.scalars = new long[slotKind.length];
        this.refs = new Object[slotKind.length];
        // Every slot starts unassigned, with a zero scalar and a null reference.
        this.assigned = new boolean[slotKind.length];
    }

}
