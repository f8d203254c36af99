package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the interaction string pool plus the per-node reference tables:
 * one text / translatableKey reference per node and one reference per
 * {@code clickKey} / {@code wheelKey} / {@code dragKey} event. Strings are
 * deduplicated by {@code (value, kind)}; a reference of 0 means none.
 */
final class InteractionPoolBuilder {

    private static final int KIND_TEXT = 1;
    private static final int KIND_TRANSLATABLE = 2;
    private static final int KIND_STRING = 3;

    /** (kind, value) key used to dedup the interaction string pool. */
    record StringRef(String value, int kind) {
        public String getValue() { return value; }
        public int getKind() { return kind; }
    }

    /**
     * buildPool result: the string pool in registration order plus the
     * per-node references into it (0 = none).
     */
    record PoolResult(
            StringPoolEncoder.StringPool pool,
            int[] refPerNode,
            int[] clickRefPerNode,
            int[] wheelRefPerNode,
            int[] dragRefPerNode) {
        public StringPoolEncoder.StringPool getPool() { return pool; }
        public int[] getRefPerNode() { return refPerNode; }
        public int[] getClickRefPerNode() { return clickRefPerNode; }
        public int[] getWheelRefPerNode() { return wheelRefPerNode; }
        public int[] getDragRefPerNode() { return dragRefPerNode; }
    }

    /**
     * Numbering uses the same breadth-first scheme as DependencyGraphBuilder.indexNodes, so both
     * sides index the same nodes. Keep the two in step.
     */
    static PoolResult buildPool(JsonObject doc) {
        // Breadth-first node indexing (index = visitation order).
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        nodes.add(doc);
        paths.add("/");
        for (int i = 0; i < nodes.size(); i++) {
            String ptr = paths.get(i);
            List<JsonObject> children = UiLowering.childrenOf(nodes.get(i), ptr);
            for (int ci = 0; ci < children.size(); ci++) {
                nodes.add(children.get(ci));
                paths.add(ptr + ci + "/");
            }
        }

        // Dedup is by (value, kind), so the same text used both as text and as a clickKey takes
        // two pool entries. Ids are dense from 0 in first-registration order.
        Map<StringRef, Integer> dedup = new LinkedHashMap<>();
        int[] refPerNode = new int[nodes.size()];
        // Text / translatableKey reference per node, checked in node order
        // before any event string.
        for (int i = 0; i < nodes.size(); i++) {
            // Text references are registered first, so they receive the lowest pool ids.
            StringRef r = textOrKeyRef(nodes.get(i), paths.get(i));
            if (r == null) {
                refPerNode[i] = 0;
                continue;
            }
            // The limits are checked on every occurrence, including duplicates already in the
            // pool.
            checkStringLimit(r.getValue(), paths.get(i));
            Integer id = dedup.get(r);
            if (id == null) {
                id = dedup.size();
                dedup.put(r, id);
            }
            refPerNode[i] = id + 1; // 0 means no string
        }

        // Per-event references share the same pool; an event on a slot
        // node is rejected.
        int[] clickRefPerNode = new int[nodes.size()];
        int[] wheelRefPerNode = new int[nodes.size()];
        int[] dragRefPerNode = new int[nodes.size()];
        String[] keyFields = {"clickKey", "wheelKey", "dragKey"};
        int[][] refByField = {clickRefPerNode, wheelRefPerNode, dragRefPerNode};
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject node = nodes.get(i);
            for (int f = 0; f < keyFields.length; f++) {
                // An empty event key is an error, whereas an empty text is treated as absent.
                String key = readNonEmptyField(node, keyFields[f], paths.get(i));
                if (key == null) {
                    continue;
                }
                if (UiLowering.booleanFlag(node, "isSlot")) {
                    throw new UiLowering.LoweringException(
                        "LOWER_EVENT_ON_SLOT",
                        LoweringSpec.slotPointerError(paths.get(i) + keyFields[f], keyFields[f]));
                }
                checkStringLimit(key, paths.get(i) + keyFields[f]);
                StringRef r = new StringRef(key, KIND_STRING);
                Integer id = dedup.get(r);
                if (id == null) {
                    id = dedup.size();
                    dedup.put(r, id);
                }
                // Stored as id + 1. The first pool string is id 0, which is referenced as 1.
                refByField[f][i] = id + 1;
            }
        }

        // Lay the pool out in registration order, with the UTF-8 bytes of
        // all strings appended to one flat array.
        int n = dedup.size();
        int[] length = new int[n];
        int[] kind = new int[n];
        int[] off = new int[n];
        List<Integer> buf = new ArrayList<>();
        // Iteration follows registration order, so offsets increase. Example: "ab" then "c" gives
        // off [0,2] and length [2,1].
        for (var e : dedup.entrySet()) {
            int id = e.getValue();
            byte[] b = e.getKey().getValue().getBytes(StandardCharsets.UTF_8);
            off[id] = buf.size();
            length[id] = b.length;
            kind[id] = e.getKey().getKind();
            for (byte by : b) {
                // Each byte is stored as an unsigned 0..255 value.
                buf.add(by & 0xFF);
            }
        }
        int[] data = new int[buf.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = buf.get(i);
        }
        StringPoolEncoder.StringPool pool = new StringPoolEncoder.StringPool(off, length, kind, data);
        return new PoolResult(pool, refPerNode, clickRefPerNode, wheelRefPerNode, dragRefPerNode);
    }

    /**
     * A non-empty text wins, else a non-empty translatableKey; otherwise
     * null. A missing field is allowed, a non-string value is rejected
     * (LOWER_UNKNOWN_FLOW_VALUE).
     */
    private static StringRef textOrKeyRef(JsonObject node, String ptr) {
        // When text is non-empty, translatableKey is not read at all, and so not type-checked.
        String s = readStringField(node, "text", ptr);
        if (s != null && !s.isEmpty()) {
            return new StringRef(s, KIND_TEXT);
        }
        s = readStringField(node, "translatableKey", ptr);
        if (s != null && !s.isEmpty()) {
            return new StringRef(s, KIND_TRANSLATABLE);
        }
        return null;
    }

    /**
     * Read a string field: absent is allowed (returns null), any
     * non-string value is rejected (LOWER_UNKNOWN_FLOW_VALUE).
     */
    private static String readStringField(JsonObject node, String name, String ptr) {
        JsonElement v = node.get(name);
        if (v == null) {
            return null;
        }
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) {
            throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                LoweringSpec.unknownValueError(ptr + name, v.toString()));
        }
        return v.getAsString();
    }

    /**
     * Like {@link #readStringField}, but an empty string is rejected too
     * (LOWER_UNKNOWN_FLOW_VALUE).
     */
    private static String readNonEmptyField(JsonObject node, String name, String ptr) {
        String value = readStringField(node, name, ptr);
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                LoweringSpec.unknownValueError(ptr + name, "\"\""));
        }
        return value;
    }

    /** Rejects unpaired surrogates and strings over the per-string byte cap. */
    private static void checkStringLimit(String v, String ptr) {
        checkSurrogates(v, ptr);
        int byteLen = v.getBytes(StandardCharsets.UTF_8).length;
        // The cap is on UTF-8 bytes, not chars. Exactly 1048576 bytes is still accepted.
        if (byteLen > 1048576) {
            throw new UiLowering.LoweringException("LOWER_STRING_LIMIT",
                LoweringSpec.stringTooLongError(ptr, String.valueOf(byteLen), String.valueOf(1048576)));
        }
    }

    private static void checkSurrogates(String v, String ptr) {
        // Surrogates must be checked before getBytes. getBytes does not throw on an unpaired one;
        // it substitutes a replacement instead. The reported index is the char index of the
        // offending unit.
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= v.length() || !Character.isLowSurrogate(v.charAt(i + 1))) {
                    throw new UiLowering.LoweringException("LOWER_STRING_SURROGATE",
                        LoweringSpec.unpairedSurrogateError(ptr, String.valueOf(i)));
                }
                // This skips the low half of a valid pair.
                i++;
            } else if (Character.isLowSurrogate(c)) {
                throw new UiLowering.LoweringException("LOWER_STRING_SURROGATE",
                    LoweringSpec.unpairedSurrogateError(ptr, String.valueOf(i)));
            }
        }
    }

    /** Encodes the interaction string pool for {@code doc}. */
    public static byte[] serialize(JsonObject doc) {
        return StringPoolEncoder.encode(buildPool(doc).getPool());
    }
}
