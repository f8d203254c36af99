package com.ixleria.internal;

import java.util.List;

/**
 * The compiled schema of a data channel: the slot fields a snapshot or delta carries, the actions a client may
 * send, and the hash both peers must agree on. The size caps {@link MessageCodec} checks are derived from the
 * declared bounds, within the transport's limit.
 */
public record MessageSchema(long hash, List<FieldDef> fields, List<ActionDef> actions) {

    public enum FieldType { INT, BOOLEAN, STRING, ENUM }

    /** A slot: its type and bound (ints within min..max, strings up to maxLen UTF-8 bytes, enums by index). */
    public record FieldDef(FieldType type, long min, long max, int maxLen, List<String> enumValues) {}

    /** An action argument, bounded as a field is. */
    public record ArgDef(FieldType type, long min, long max, int maxLen, List<String> enumValues) {}

    /** An action: its handler name, arguments, the permission it needs and the passes allowed per second. */
    public record ActionDef(String name, List<ArgDef> args, String permission, int rateLimit) {}

    public MessageSchema {
        // List.copyOf rejects a null list or null elements.
        fields = List.copyOf(fields);
        actions = List.copyOf(actions);
    }

    private static int sizeOf(FieldType type, int maxLen) {
        return switch (type) {
            case INT -> 4;
            case BOOLEAN, ENUM -> 1;
            // Two bytes come before the string's maxLen bytes, so a maxLen of 30 costs 32.
            case STRING -> 2 + maxLen;
        };
    }

    /**
     * Sums are kept in a long so many large strings cannot overflow int. The result never exceeds
     * MAX_TRANSPORT_BYTES.
     */
    private static int capped(long bytes) {
        return (int) Math.min(bytes, MessageCodec.MAX_TRANSPORT_BYTES);
    }

    /** Envelope and every field at its largest. */
    public int snapshotCap() {
        long n = MessageCodec.ENVELOPE_BYTES;
        for (FieldDef f : fields) n += sizeOf(f.type(), f.maxLen());
        return capped(n);
    }

    /** Envelope, the change count, and every field changed at its largest with its index. */
    public int deltaCap() {
        long n = MessageCodec.ENVELOPE_BYTES + 2;
        // The leading 2 is the change count, and each field adds 2 for its index. Two INT fields
        // give ENVELOPE_BYTES + 2 + 2 × (2 + 4), which is ENVELOPE_BYTES + 14.
        for (FieldDef f : fields) n += 2 + sizeOf(f.type(), f.maxLen());
        return capped(n);
    }

    /** Envelope, the action index, and the largest action's arguments. */
    public int actionCap() {
        // With no actions, or only argument-less ones, the cap is the envelope plus the 2-byte
        // index.
        long largest = 0;
        for (ActionDef a : actions) {
            long n = 0;
            for (ArgDef arg : a.args()) n += sizeOf(arg.type(), arg.maxLen());
            largest = Math.max(largest, n);
        }
        return capped(MessageCodec.ENVELOPE_BYTES + 2 + largest);
    }
}
