package com.ixleria.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Applies decoded messages to a slot table. A delta advancing the table must
 * be based on the exact current revision.
 *
 * <p>A gapped delta is dropped whole, never partially applied, and marks the
 * table as desynced until a snapshot resynchronizes it.
 */
public final class SlotState {

    /** Outcome of applying one message to the table. */
    public enum ApplyResult {
        /** The message was decoded and applied to the table. */
        APPLIED,
        /** A stale or duplicate delta was dropped without effect. */
        DROPPED_STALE,
        /** A replay gap or pre-resync delta desynced the table until the next snapshot. */
        DESYNCED_GAP,
        /** The message could not be decoded and was not applied. */
        REFUSED
    }

    private MessageSchema schema;
    private MessageCodec codec;
    private List<Object> slots;

    /** Highest applied revision; a negative value means there is no baseline yet. */
    private int revision = -1;
    private boolean desynced;
    private int refused;

    public SlotState(MessageSchema schema) {
        this.schema = schema;
        this.codec = new MessageCodec(schema);
        this.slots = new ArrayList<>(Collections.nCopies(schema.fields().size(), null));
    }

    /**
     * Applies a decoded snapshot, overwriting the slots with its values and
     * adopting its revision. Any snapshot clears the desynced state.
     */
    public ApplyResult applySnapshot(byte[] payload) {
        MessageCodec.SnapshotMessage snap;
        try {
            snap = codec.decodeSnapshot(payload);
        } catch (MessageCodec.CodecException error) {
            refused++;
            return ApplyResult.REFUSED;
        }
        if (snap.getValues().size() > slots.size()) {
            refused++;
            return ApplyResult.REFUSED;
        }
        for (int i = 0; i < snap.getValues().size(); i++) {
            slots.set(i, snap.getValues().get(i));
        }
        revision = snap.getRevision();
        desynced = false;
        return ApplyResult.APPLIED;
    }

    /**
     * Applies a decoded delta. Duplicates and older deltas drop silently.
     * Without a baseline, or on a forward gap, the delta drops whole and
     * desyncs the table; it is never partially applied.
     */
    public ApplyResult applyDelta(byte[] payload) {
        MessageCodec.DeltaMessage delta;
        try {
            delta = codec.decodeDelta(payload);
        } catch (MessageCodec.CodecException error) {
            refused++;
            return ApplyResult.REFUSED;
        }
        for (Integer index : delta.getChanges().keySet()) {
            if (index == null || index < 0 || index >= slots.size()) {
                refused++;
                return ApplyResult.REFUSED;
            }
        }
        if (revision < 0) {
            // No baseline yet: wait for a snapshot.
            desynced = true;
            return ApplyResult.DESYNCED_GAP;
        }
        if (delta.getRevision() <= revision) {
            return ApplyResult.DROPPED_STALE; // duplicate or wire reorder
        }
        if (delta.getRevision() != revision + 1) {
            desynced = true; // replay gap: drop whole — never partial
            return ApplyResult.DESYNCED_GAP;
        }
        for (Map.Entry<Integer, Object> change : delta.getChanges().entrySet()) {
            slots.set(change.getKey(), change.getValue());
        }
        revision = delta.getRevision();
        return ApplyResult.APPLIED;
    }

    /** The schema of this slot table. */
    public MessageSchema getSchema() {
        return schema;
    }
}
