/*
 * Decodes the snapshot, delta and action wire messages against one compiled schema, refusing any
 * that breaks a declared rule. Each decode follows the same order: check the size cap, read the
 * kind byte and schema hash, read the revision, then read values in schema order with their bounds
 * enforced, and finally check for the end of input. Every refusal is a CodecException whose kind
 * string tells callers why. ActionDispatcher turns these kinds into its own refusals.
 */
package com.ixleria.internal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Schema-driven binary codec for the three wire messages: snapshot, delta,
 * and action, decoded against a compiled schema and refused on a schema-hash
 * mismatch. Every declared bound is a decode refusal, size caps come from the
 * schema, and unknown kinds fail loudly.
 */
public final class MessageCodec {
    /** A snapshot or delta frame: [kind][schemaHash][revision]. */
    public static final int ENVELOPE_BYTES = 1 + 8 + 4;
    /** The transport's payload limit in bytes. */
    public static final int MAX_TRANSPORT_BYTES = 65536;

    /**
     * These kind values are the first byte of every message; kindOf and readHeader accept only
     * these three.
     */
    public static final int KIND_SNAPSHOT = 0;
    public static final int KIND_DELTA = 1;
    public static final int KIND_ACTION = 2;

    private final MessageSchema schema;

    public MessageCodec(MessageSchema schema) {
        this.schema = schema;
    }

    /**
     * This is the single factory for refusals, so every throw site carries a kind string that
     * callers can match.
     */
    static CodecException codecError(String kind, String detail) {
        return new CodecException(kind, detail);
    }

    /** A message the codec refused, tagged with the refusal kind. */
    public static final class CodecException extends RuntimeException {
        /**
         * ActionDispatcher.toRefusal matches this string literally: "VALUE_BOUNDS" becomes BOUNDS,
         * and unlisted kinds such as "KIND" or "FIELD_INDEX" become MALFORMED. Renaming a kind
         * changes how it is classified.
         */
        public final String kind;

        CodecException(String kind, String detail) {
            super(kind + ": " + detail);
            this.kind = kind;
        }
    }

    public record SnapshotMessage(long schemaHash, int revision, List<Object> values) {
        public int getRevision() { return revision; }
        public List<Object> getValues() { return values; }
    }

    public record DeltaMessage(long schemaHash, int revision, Map<Integer, Object> changes) {
        public int getRevision() { return revision; }
        public Map<Integer, Object> getChanges() { return changes; }
    }

    public record ActionMessage(long schemaHash, int lastSeenRevision, int actionIndex,
                                List<Object> args) {
        public List<Object> getArgs() { return args; }
    }

    /** Reads only the kind byte, so a consumer can route without a full decode. */
    public int kindOf(byte[] bytes) {
        // Only one byte is consumed, so the schema hash is not checked here; the full decoders
        // check it later.
        int kind = new ByteReader.Reader(bytes).readU8();
        if (kind != KIND_SNAPSHOT && kind != KIND_DELTA && kind != KIND_ACTION) {
            throw codecError("KIND", "unknown kind " + kind);
        }
        return kind;
    }

    public SnapshotMessage decodeSnapshot(byte[] bytes) {
        // The size is checked before a reader exists, so an oversized payload is refused without
        // parsing any of it.
        checkSize(bytes, schema.snapshotCap());
        ByteReader.Reader reader = new ByteReader.Reader(bytes);
        long schemaHash = readHeader(reader, KIND_SNAPSHOT);
        int revision = reader.readU32();
        // Values are read in schema field order with no per-field tag, so both peers must agree on
        // that order, which the schema hash enforces.
        List<Object> values = new ArrayList<>(schema.fields().size());
        for (MessageSchema.FieldDef field : schema.fields()) {
            values.add(readValue(reader, field.type(), field.min(), field.max(),
                    field.maxLen(), field.enumValues()));
        }
        reader.expectEnd();
        // List.copyOf hands back an unmodifiable list of the decoded values.
        return new SnapshotMessage(schemaHash, revision, List.copyOf(values));
    }

    public DeltaMessage decodeDelta(byte[] bytes) {
        checkSize(bytes, schema.deltaCap());
        ByteReader.Reader reader = new ByteReader.Reader(bytes);
        long schemaHash = readHeader(reader, KIND_DELTA);
        int revision = reader.readU32();
        int changeCount = reader.readU16();
        // A delta can name each field at most once, so a count above the field total is refused
        // before any entry is read. For example, with 5 fields a count of 6 fails here.
        if (changeCount > schema.fields().size()) {
            throw codecError("VALUE_COUNT", "more changes than fields");
        }
        Map<Integer, Object> changes = new LinkedHashMap<>();
        for (int i = 0; i < changeCount; i++) {
            int field = reader.readU16();
            if (field >= schema.fields().size()) {
                throw codecError("FIELD_INDEX", "index " + field);
            }
            // A repeated index is refused instead of letting the later value silently replace the
            // earlier one.
            if (changes.containsKey(field)) {
                throw codecError("FIELD_INDEX", "index " + field + " twice");
            }
            MessageSchema.FieldDef def = schema.fields().get(field);
            changes.put(field, readValue(reader, def.type(), def.min(), def.max(),
                    def.maxLen(), def.enumValues()));
        }
        reader.expectEnd();
        // Map.copyOf returns an unmodifiable map whose iteration order is not specified, so the
        // wire order kept by the LinkedHashMap does not carry through.
        return new DeltaMessage(schemaHash, revision, Map.copyOf(changes));
    }

    public ActionMessage decodeAction(byte[] bytes) {
        checkSize(bytes, schema.actionCap());
        ByteReader.Reader reader = new ByteReader.Reader(bytes);
        long schemaHash = readHeader(reader, KIND_ACTION);
        // The revision field sits where snapshots and deltas put theirs, which places the action
        // index at byte 13 (ENVELOPE_BYTES). ActionDispatcher.parseActionIndex relies on that
        // offset.
        int lastSeenRevision = reader.readU32();
        int actionIndex = reader.readU16();
        // The index is bounded by the schema's action count, and that action's argument list
        // drives the reads that follow.
        if (actionIndex >= schema.actions().size()) {
            throw codecError("ACTION_INDEX", "index " + actionIndex);
        }
        MessageSchema.ActionDef action = schema.actions().get(actionIndex);
        List<Object> args = new ArrayList<>(action.args().size());
        for (MessageSchema.ArgDef arg : action.args()) {
            args.add(readValue(reader, arg.type(), arg.min(), arg.max(),
                    arg.maxLen(), arg.enumValues()));
        }
        reader.expectEnd();
        return new ActionMessage(schemaHash, lastSeenRevision, actionIndex, List.copyOf(args));
    }

    /**
     * The computed-size gate: a payload larger than the schema's cap is
     * rejected whole, before any value is read.
     */
    private void checkSize(byte[] bytes, int cap) {
        // The cap is inclusive: a payload exactly at the cap is accepted.
        if (bytes.length > cap) {
            throw codecError("SIZE_CAP", bytes.length + " bytes against the computed "
                    + cap + " (CONCEPT 856, derived from the schema)");
        }
    }

    private long readHeader(ByteReader.Reader reader, int expectedKind) {
        int kind = reader.readU8();
        // The kind is checked before the hash, so a message routed to the wrong decoder reports
        // KIND, not SCHEMA_HASH.
        if (kind != expectedKind) {
            throw codecError("KIND", "kind " + kind + " where " + expectedKind + " was expected");
        }
        long hash = reader.readLong();
        if (hash != schema.hash()) {
            throw codecError("SCHEMA_HASH", "the peer compiled a different schema");
        }
        return hash;
    }

    /** Reads one value, enforcing the declared bound. */
    private static Object readValue(ByteReader.Reader reader, MessageSchema.FieldType type,
                                    long min, long max, int maxLen, List<String> enumValues) {
        // The widening to long means min and max compare without overflow. With bounds 0..10, a
        // value of 11 is refused and a value of 10 passes.
        return switch (type) {
            case INT -> {
                int value = reader.readInt();
                if (value < min || value > max) {
                    throw codecError("VALUE_BOUNDS",
                            String.format("int %d outside %d..%d", value, min, max));
                }
                yield value;
            }
            // Only the byte values 0 and 1 are accepted.
            case BOOLEAN -> {
                int byteValue = reader.readU8();
                if (byteValue != 0 && byteValue != 1) {
                    throw codecError("VALUE_BOUNDS", "boolean byte " + byteValue);
                }
                yield byteValue == 1;
            }
            case STRING -> {
                // The length is counted in UTF-8 bytes, not characters, so maxLen caps the encoded
                // size. The prefix is 16 bits wide.
                int len = reader.readU16();
                if (len > maxLen) {
                    throw codecError("VALUE_BOUNDS", len + " UTF-8 bytes against maxLen " + maxLen);
                }
                yield new String(reader.readBytes(len), StandardCharsets.UTF_8);
            }
            case ENUM -> {
                int index = reader.readU8();
                // The byte is an index into the declared values, and the name string is yielded,
                // not the index.
                if (index >= enumValues.size()) {
                    throw codecError("VALUE_BOUNDS", "enum index " + index);
                }
                yield enumValues.get(index);
            }
            default -> throw new IllegalStateException("unreachable");
        };
    }
}
