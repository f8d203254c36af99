package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

/**
 * Copies a document tree with NFC-normalized strings and object keys,
 * enforcing the nesting-depth and node-count limits and rejecting
 * {@code style} references and {@code styles} tables that are left after
 * the root styles table has been resolved.
 */
public final class StyleExpander {

    /** Output of {@link #expandStyles}: the expanded tree. */
    public static final class ExpandedDocument {
        private final JsonObject root;
        ExpandedDocument(JsonObject root) { this.root = root; }
        public JsonObject getRoot() { return root; }
    }

    // -----------------------------------------------------------------
    // expandStyles
    // -----------------------------------------------------------------

    /**
     * Resolves the document's root {@code styles} table when present,
     * resolves template boxes, then copies the tree with normalized
     * strings and keys.
     *
     * <p>Iterative (explicit work stack), so deep trees cannot overflow
     * the JVM stack.</p>
     */
    public static ExpandedDocument expandStyles(JsonObject doc) {
        // Styles, then templates, must be resolved before the walk, because the walk rejects any
        // remaining style or styles key.
        doc = maybeResolveStyles(doc);
        // Template boxes are resolved before the walk below.
        doc = TemplateBoxResolver.resolveTemplates(doc);
        ExpandCtx ctx = new ExpandCtx();
        JsonElement[] rootSlot = new JsonElement[1];
        Deque<Frame> stack = new ArrayDeque<>();
        // The root starts at depth 0. Its copy arrives in rootSlot through the first assignment.
        stack.push(new ValueFrame(doc, "/", 0, v -> rootSlot[0] = v));
        while (!stack.isEmpty()) {
            Frame frame = stack.pop();
            if (frame instanceof ArrayFrame arr) {
                if (arr.index >= arr.source.size()) {
                    continue; // exhausted; the parent's result is already filled in
                }
                final int ix = arr.index;
                arr.index++;
                // The frame is re-pushed under its child, so children are processed one whole
                // subtree at a time and in source order.
                stack.push(arr);
                JsonElement child = arr.source.get(ix);
                // Only objects and arrays add depth. The depth limit is checked only on
                // containers.
                int childDepth = arr.nestingDepth
                    + (child != null && (child.isJsonObject() || child.isJsonArray()) ? 1 : 0);
                String childPath = appendPointerToken(arr.path, ix);
                stack.push(new ValueFrame(child, childPath, childDepth, v -> arr.out.set(ix, v)));
            } else if (frame instanceof ObjectFrame obj) {
                if (obj.index >= obj.entries.size()) {
                    continue;
                }
                final MemberEntry entry = obj.entries.get(obj.index++);
                stack.push(obj);
                JsonElement childVal = entry.getValue();
                // A "children" array does not add a nesting level.
                int scopeDepth = childVal != null
                    && (childVal.isJsonObject() || childVal.isJsonArray())
                    && !("children".equals(entry.getKey()) && childVal.isJsonArray()) ? 1 : 0;
                int childDepth = obj.nestingDepth + scopeDepth;
                stack.push(new ValueFrame(childVal, entry.getPath(), childDepth,
                    v -> obj.out.add(entry.getKey(), v)));
            } else {
                ValueFrame valueFrame = (ValueFrame) frame;
                processValue(valueFrame, ctx, stack);
            }
        }
        return new ExpandedDocument(rootSlot[0].getAsJsonObject());
    }

    private static JsonObject maybeResolveStyles(JsonObject doc) {
        if (!doc.has("styles")) {
            return doc;
        }
        return StyleTableResolver.resolveStyles(doc);
    }

    private static void processValue(ValueFrame frame, ExpandCtx ctx, Deque<Frame> stack) {
        JsonElement input = frame.getValue();
        // A Java null, such as a missing array element, becomes JsonNull.
        if (input == null || input.isJsonNull()) {
            frame.getAssign().accept(JsonNull.INSTANCE);
            return;
        }
        if (input.isJsonPrimitive()) {
            JsonPrimitive prim = input.getAsJsonPrimitive();
            if (prim.isString()) {
                frame.getAssign().accept(new JsonPrimitive(normalizeString(prim.getAsString(), frame.getPath())));
            } else {
                frame.getAssign().accept(prim.deepCopy());
            }
            return;
        }
        boolean isArr = input.isJsonArray();
        checkDepth(frame.getNestingDepth(), frame.getPath());
        // Each container adds its child count, and the root is pre-counted as 1. Example: a root
        // with 3 members, one an array of 2, gives 1 + 3 + 2 = 6.
        int childCount = isArr ? input.getAsJsonArray().size() : input.getAsJsonObject().size();
        long total = ctx.nodeCount + childCount;
        // The check runs before any child is walked. Exactly 1000000 is still allowed.
        if (total > 1000000L) {
            throw new LowerException("LOWER_NODE_LIMIT", LoweringSpec.tooManyNodesError(String.valueOf(1000000)));
        }
        ctx.nodeCount = total;
        if (isArr) {
            JsonArray srcArr = input.getAsJsonArray();
            JsonArray out = new JsonArray();
            // Pre-populate slots so a child ValueFrame can assign by
            // index without the array being mutated to its final
            // length in a non-linear order.
            for (int i = 0; i < srcArr.size(); i++) {
                out.add(JsonNull.INSTANCE);
            }
            // JsonArray.set needs the index to be in range already, which the pre-filled slots
            // guarantee.
            frame.getAssign().accept(out);
            stack.push(new ArrayFrame(srcArr, out, frame.getPath(), frame.getNestingDepth()));
            return;
        }
        JsonObject objIn = input.getAsJsonObject();
        JsonObject objOut = new JsonObject();
        // The output object is attached to its parent before its
        // members are filled in.
        frame.getAssign().accept(objOut);
        List<MemberEntry> ordered = new ArrayList<>();
        for (var entry : objIn.entrySet()) {
            String key = normalizeString(entry.getKey(), keyPointer(frame.getPath()));
            // The check runs on the normalized key, so a key that only becomes "style" under NFC
            // is rejected as well.
            if ("style".equals(key)) {
                throw new LowerException("LOWER_STYLE_REF",
                    LoweringSpec.styleRefInvalidError(appendPointerToken(frame.getPath(), key),
                        "a reference with no styles table on the document root, or in a position expansion does not consume"));
            }
            if ("styles".equals(key)) {
                throw new LowerException("LOWER_STYLE_TABLE",
                    LoweringSpec.styleTableInvalidError(appendPointerToken(frame.getPath(), key),
                        "a styles table in a position expansion does not consume; only the document root carries one"));
            }
            ordered.add(new MemberEntry(key, entry.getValue(), appendPointerToken(frame.getPath(), key)));
        }
        stack.push(new ObjectFrame(ordered, objOut, frame.getNestingDepth()));
    }
    /** Marker for the work-stack frame kinds. */
    interface Frame {}

    /**
     * A value-bearing task: the input node to process, the destination
     * slot to write the processed output into, and the absolute
     * pointer path for diagnostics.
     */
    record ValueFrame(JsonElement value,
                      String path,
                      int nestingDepth,
                      Consumer<JsonElement> assign) implements Frame {
        public JsonElement getValue() { return value; }
        public String getPath() { return path; }
        public int getNestingDepth() { return nestingDepth; }
        public Consumer<JsonElement> getAssign() { return assign; }
    }

    /** Represents an in-progress array processing. */
    static final class ArrayFrame implements Frame {
        final JsonArray source;
        final JsonArray out;
        final String path;
        final int nestingDepth;
        int index;
        ArrayFrame(JsonArray source, JsonArray out, String path, int nestingDepth) {
            this.source = source;
            this.out = out;
            this.path = path;
            this.nestingDepth = nestingDepth;
        }
    }

    /** Represents an in-progress object processing. */
    static final class ObjectFrame implements Frame {
        final List<MemberEntry> entries;
        final JsonObject out;
        final int nestingDepth;
        int index;
        ObjectFrame(List<MemberEntry> entries, JsonObject out, int nestingDepth) {
            this.entries = entries;
            this.out = out;
            this.nestingDepth = nestingDepth;
        }
    }

    record MemberEntry(String key, JsonElement value, String path) {
        public String getKey() { return key; }
        public JsonElement getValue() { return value; }
        public String getPath() { return path; }
    }

    /** Nodes counted so far; the root counts as one. */
    private static final class ExpandCtx {
        long nodeCount = 1L;
    }

    private static String appendPointerToken(String ptr, Object tok) {
        // "~" must be escaped before "/". The reverse order would turn "/" into "~01". Example:
        // "a/b~c" becomes "a~1b~0c".
        String escaped = String.valueOf(tok).replace("~", "~0").replace("/", "~1");
        // Special-casing the root avoids a leading "//".
        return "/".equals(ptr) ? "/" + escaped : ptr + "/" + escaped;
    }

    /** Pointer for an object-key ValueFrame. */
    private static String keyPointer(String path) {
        return "/".equals(path) ? "/<key>" : path + "/<key>";
    }

    private static void checkDepth(int nestingDepth, String absPtr) {
        // Depths 0 through 255 are accepted.
        if (nestingDepth >= 256) {
            throw new LowerException("LOWER_DEPTH_LIMIT", LoweringSpec.nestingTooDeepError("/", String.valueOf(256)));
        }
    }

    /** Rejects unpaired surrogates, then normalizes to Unicode NFC. */
    private static String normalizeString(String value, String path) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))) {
                    throw new LowerException("LOWER_STRING_SURROGATE", LoweringSpec.unpairedSurrogateError(path, String.valueOf(i)));
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                throw new LowerException("LOWER_STRING_SURROGATE", LoweringSpec.unpairedSurrogateError(path, String.valueOf(i)));
            }
        }
        // Normalization runs only after the surrogate check has passed.
        return Normalizer.normalize(value, Normalizer.Form.NFC);
    }

    /** Thrown by {@link #expandStyles} on a lowering failure. */
    public static final class LowerException extends RuntimeException {
        public final String code;
        LowerException(String code, String msg) { super(msg); this.code = code; }
    }
}
