/*
 * Turns raw action bytes plus a caller into an Outcome, and runs the matching handler only when
 * every check passes. dispatch confirms the message kind, then parseActionIndex checks size,
 * length and schema hash before reading the index; next come the index range, allowRate, the
 * permission, the full decode and the handler lookup. Codec failures become Refusal values through
 * toRefusal. The one piece of state kept between calls is the per-sender rate window map.
 */
package com.ixleria.internal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server-side dispatch for incoming actions: a malformed, bound-violating, or
 * rate-limited action is refused before any handler sees it, and an accepted
 * one reaches its handler by action name. The rate limit is checked before
 * the permission gate, and both run before the full decode.
 */
public final class ActionDispatcher {
    public static final String SERVER_SENDER = "server";

    /**
     * NONE is the only value meaning the handler ran; each other value names the stage that
     * stopped the action.
     */
    public enum Refusal {
        NONE, MALFORMED, SCHEMA_HASH, SIZE_CAP, UNKNOWN_ACTION, RATE, PERMISSION, BOUNDS, NO_HANDLER;
    }

    public record Outcome(Refusal refusal, String actionName) {}

    public interface Caller {
        /** The sender key for rate accounting; the server's own by default. */
        default Object senderKey() { return SERVER_SENDER; }
        boolean hasPermission(String permission);
        long nowMillis();
    }

    @FunctionalInterface
    public interface Handler {
        void handle(List<Object> args, Caller caller);
    }

    private MessageSchema schema;
    private MessageCodec codec;
    private List<Object> slots;
    private Map<Integer, Object> dirty;
    private Map<String, Handler> handlers;
    /** Per sender, per action: the timestamps of accepted passes within the last second. */
    private Map<Object, List<Deque<Long>>> rateWindows;
    private int revision;

    public ActionDispatcher(MessageSchema schema, Map<String, Handler> handlers) {
        this.schema = schema;
        this.codec = new MessageCodec(schema);
        this.handlers = handlers;
        this.rateWindows = new HashMap<>();
    }

    /**
     * Refusals from before the index is validated carry a null action name; later ones carry the
     * action's declared name.
     */
    public Outcome dispatch(byte[] bytes, Caller caller) {
        int actionIndex;
        try {
            if (codec.kindOf(bytes) != MessageCodec.KIND_ACTION) {
                return new Outcome(Refusal.MALFORMED, null);
            }
            actionIndex = parseActionIndex(bytes);
        } catch (MessageCodec.CodecException ex) {
            return new Outcome(toRefusal(ex), null);
        }
        // An index outside the schema's action list is refused here, before any rate slot is used.
        if (actionIndex < 0 || actionIndex >= schema.actions().size()) {
            return new Outcome(Refusal.UNKNOWN_ACTION, null);
        }
        MessageSchema.ActionDef def = schema.actions().get(actionIndex);
        // Rate is checked before permission.
        if (!allowRate(caller.senderKey(), actionIndex, def.rateLimit(), caller.nowMillis())) {
            return new Outcome(Refusal.RATE, def.name());
        }
        // A permission of exactly "any" skips the caller check. A refusal here still uses up the
        // rate slot recorded just above.
        if (!"any".equals(def.permission()) && !caller.hasPermission(def.permission())) {
            return new Outcome(Refusal.PERMISSION, def.name());
        }
        MessageCodec.ActionMessage action;
        try {
            // The full decode can still fail, for example on value bounds, after rate and
            // permission have passed.
            action = codec.decodeAction(bytes);
        } catch (MessageCodec.CodecException ex) {
            return new Outcome(toRefusal(ex), def.name());
        }
        Handler handler = handlers.get(def.name());
        if (handler == null) {
            return new Outcome(Refusal.NO_HANDLER, def.name());
        }
        // The handler runs inline, so NONE is returned only after it completes; anything it throws
        // reaches the caller of dispatch.
        handler.handle(action.getArgs(), caller);
        return new Outcome(Refusal.NONE, def.name());
    }

    /** Pulls the action index out of the header once the size and schema-hash checks pass. */
    private int parseActionIndex(byte[] bytes) {
        // The size cap is checked before the minimum length, so an oversized message reports
        // SIZE_CAP rather than a header error.
        if (bytes.length > schema.actionCap()) {
            throw new MessageCodec.CodecException("SIZE_CAP",
                    bytes.length + " bytes against " + schema.actionCap());
        }
        if (bytes.length < MessageCodec.ENVELOPE_BYTES + 2) {
            throw new MessageCodec.CodecException("TRUNCATED", "no action index");
        }
        long schemaHash = 0;
        for (int k = 0; k < 8; k++) {
            // The eight hash bytes after the kind byte are read big-endian: the first byte ends up
            // as the highest byte of schemaHash.
            schemaHash = (schemaHash << 8) | (bytes[1 + k] & 0xFFL);
        }
        if (schemaHash != schema.hash()) {
            throw new MessageCodec.CodecException("SCHEMA_HASH", "the peer compiled a different schema");
        }
        int offset = MessageCodec.ENVELOPE_BYTES;
        // The index is two bytes, little-endian: bytes 0x05 then 0x01 give 5 | 256 = 261.
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    private static Refusal toRefusal(MessageCodec.CodecException ex) {
        // Any kind not listed here, such as TRUNCATED, maps to MALFORMED.
        return switch (ex.kind) {
            case "SCHEMA_HASH" -> Refusal.SCHEMA_HASH;
            case "SIZE_CAP" -> Refusal.SIZE_CAP;
            case "ACTION_INDEX" -> Refusal.UNKNOWN_ACTION;
            case "VALUE_BOUNDS" -> Refusal.BOUNDS;
            default -> Refusal.MALFORMED;
        };
    }

    /** The declared per-second count against a sliding one-second window. */
    private boolean allowRate(Object sender, int actionIndex, int maxCount, long now) {
        // A new sender gets one empty window per declared action, so actionIndex can be used
        // directly as the list position.
        List<Deque<Long>> passes = rateWindows.computeIfAbsent(sender,
                s -> {
                    List<Deque<Long>> windows = new ArrayList<>(schema.actions().size());
                    for (int i = 0; i < schema.actions().size(); i++) {
                        windows.add(new ArrayDeque<>());
                    }
                    return windows;
                });
        Deque<Long> window = passes.get(actionIndex);
        // With maxCount 3, windows [100, 400, 900] and now 1100, 100 is dropped because the gap is
        // exactly 1000. That leaves two entries, so the call passes and 1100 is appended.
        while (!window.isEmpty() && now - window.peekFirst() >= 1000) {
            window.pollFirst();
        }
        if (window.size() >= maxCount) {
            return false;
        }
        window.addLast(now);
        return true;
    }
}
