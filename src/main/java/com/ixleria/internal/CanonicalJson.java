/*
 * Turns a layout document into canonical bytes: compact UTF-8 JSON in which node keys are ordered
 * by code point, fixed-point fields are scaled by 64 to integers, values equal to their defaults
 * are dropped, and all-string resource arrays become hash-sorted reference objects. canonicalMap
 * walks the node tree recursively into TreeMaps, and writeObject and writeValue then serialize
 * those maps into a StringBuilder. canonicalizeWithSpans also records where each node object
 * starts and ends, then maps those positions to UTF-8 byte offsets. Every rejection surfaces as a
 * CanonicalException that carries a code, including StyleExpander lowering errors, which are
 * rethrown with their original code.
 */
package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Canonical JSON serialization. Fixed-point fields are rounded to ×64
 * integers within the layout-local range. Output is compact JSON with node
 * keys sorted by Unicode code point (NOT UTF-16 code unit — they differ
 * above U+FFFF), strings NFC-normalized. Rejects NaN, ±Infinity, negative
 * zero, out-of-range fixed values, non-integral bare numbers, strings
 * > 1 MiB UTF-8 and node depth of 256 or more.
 */
public final class CanonicalJson {

public static final int LAYOUT_LOCAL_SCALE = 64;
    /**
     * The arithmetic shift gives -33554432 and 33554431. Both bounds apply to the already scaled
     * integer, so a source value must lie within about ±524288.
     */
    public static final int LAYOUT_LOCAL_MIN = Integer.MIN_VALUE >> 6;
    public static final int LAYOUT_LOCAL_MAX = Integer.MAX_VALUE >> 6;

    /** Public entry. Exceptions carry a {@code code}. */
    public static byte[] canonicalize(JsonObject appJson) {
        // Styles are expanded first, so the canonical form describes the expanded document, not
        // the raw input.
        return canonicalize(parse(appJson));
    }

    public static byte[] canonicalize(StyleExpander.ExpandedDocument se) {
        StringBuilder sb = new StringBuilder();
        // The root path "/" is only a prefix for the paths used in error messages.
        TreeMap<String, JsonElement> root = canonicalMap(se.getRoot(), "/");
        // A null span list turns off span recording; the bytes are the same as those from
        // canonicalizeWithSpans.
        writeObject(root, sb, null);
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static StyleExpander.ExpandedDocument parse(JsonObject app) {
        try {
            return StyleExpander.expandStyles(app);
        } catch (StyleExpander.LowerException le) {
            throw new CanonicalException(le.code, le.getMessage());
        }
    }

    public static IndexedBytes canonicalizeWithSpans(StyleExpander.ExpandedDocument se) {
        StringBuilder sb = new StringBuilder();
        List<int[]> spans = new ArrayList<>();
        TreeMap<String, JsonElement> root = canonicalMap(se.getRoot(), "/");
        // writeObject reserves a span before it writes any children, so the spans come out in
        // pre-order with the root at index 0. Only TreeMap nodes (the root, children and template)
        // get a span; opaque nested objects do not.
        writeObject(root, sb, spans);
        // sb is UTF-16; spans hold UTF-16 positions. Convert them to UTF-8
        // byte offsets into the returned bytes. BMP chars: 1/2/3 bytes.
        // Non-BMP: 2 chars (surrogate pair) = 4 UTF-8 bytes.
        String s = sb.toString();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // For "aé", u16ToU8 is [0,1,3], because é takes two UTF-8 bytes. For a lone U+1F600 it is
        // [0,4,4].
        int[] u16ToU8 = byteOffsets(s);
        int[] startB = new int[spans.size()];
        int[] lenB = new int[spans.size()];
        for (int i = 0; i < spans.size(); i++) {
            int[] span = spans.get(i);
            startB[i] = u16ToU8[span[0]];
            // Each span end is exclusive, so the length is the difference of the two mapped
            // offsets. An end equal to the string length uses the final table entry.
            lenB[i] = u16ToU8[span[1]] - u16ToU8[span[0]];
        }
        return new IndexedBytes(bytes, startB, lenB);
    }

    /**
     * The start and length arrays are parallel, with one entry per recorded node object in
     * pre-order.
     */
    public record IndexedBytes(byte[] bytes, int[] start, int[] length) {
        public int count() { return start.length; }
        public int[] startOffsets() { return start; }
        public int[] lengths() { return length; }
    }

    /**
     * The table has length+1 entries so that an exclusive end offset at the end of the string can
     * also be looked up.
     */
    private static int[] byteOffsets(String s) {
        int[] u16ToU8 = new int[s.length() + 1];
        int b = 0;
        int i = 0;
        while (i < s.length()) {
            u16ToU8[i] = b;
            int cp = s.codePointAt(i);
            int cpLen = Character.charCount(cp);
            int cpBytes = utf8Length(cp);
            b += cpBytes;
            if (cpLen == 2) u16ToU8[i+1] = b; // low surrogate maps to the offset after the code point
            i += cpLen;
        }
        u16ToU8[s.length()] = b;
        return u16ToU8;
    }

    private static int utf8Length(int cp) {
        if (cp < 0x80) return 1;
        if (cp < 0x800) return 2;
        if (cp < 0x10000) return 3;
        return 4;
    }

    /**
     * Hashes exactly the bytes that canonicalize would return, giving 64 lowercase hex characters.
     */
    public static String sha256Hex(StyleExpander.ExpandedDocument se) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(canonicalize(se));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Masking after the shift removes sign extension: the byte -1 yields 15 for each
                // nibble, written as "ff".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    // ── internals ────────────────────────────────────────────────────────

    static String normalizeNfc(String s) { return Normalizer.normalize(s, Normalizer.Form.NFC); }

    /**
     * Scales by 64 and rounds half away from zero. 1/128 gives r=0.5, which becomes 1; -1/128
     * gives -0.5, which becomes -1; 2.5 gives 160. A tiny negative such as -0.001 rounds to 0 and
     * is accepted.
     */
    public static int toFixed(JsonPrimitive p, String path) {
        if (p.isBoolean()) throw new CanonicalException("CANON_BOOLEAN", CanonicalMessages.booleanNotNumberMessage(path));
        if (!p.isNumber()) throw new CanonicalException("CANON_NOT_A_NUMBER", CanonicalMessages.notANumberMessage(path));
        double d = p.getAsDouble();
        if (Double.isNaN(d)) throw new CanonicalException("CANON_NAN", CanonicalMessages.nanMessage(path));
        if (Double.isInfinite(d)) throw new CanonicalException("CANON_INFINITY", CanonicalMessages.infinityMessage(path));
        // Double.compare is used because == cannot tell -0.0 from 0.0; only an actual negative
        // zero in the source fails here.
        if (Double.compare(d, -0.0) == 0) throw new CanonicalException("CANON_NEGATIVE_ZERO", CanonicalMessages.negativeZeroMessage(path));
        double r = d * LAYOUT_LOCAL_SCALE;
        long l = (long) (r >= 0 ? Math.floor(r + 0.5) : Math.ceil(r - 0.5));
        // The check runs on the long before the narrowing cast, so huge inputs, which the cast
        // saturates to the long limits, are caught and never wrap.
        if (l < LAYOUT_LOCAL_MIN || l > LAYOUT_LOCAL_MAX) {
            throw new CanonicalException("CANON_OUT_OF_RANGE", CanonicalMessages.outOfRangeMessage(path));
        }
        return (int) l;
    }

    private static TreeMap<String, JsonElement> canonicalMap(JsonObject obj, String path) {
        return canonicalMap(obj, path, 0);
    }

    private static TreeMap<String, JsonElement> canonicalMap(JsonObject obj, String path, int depth) {
        // The root is depth 0, and each children element or template object adds one level.
        if (depth >= CanonicalMessages.MAX_DEPTH) {
            throw new CanonicalException("CANON_DEPTH_LIMIT",
                    CanonicalMessages.tooDeepMessage(path, String.valueOf(CanonicalMessages.MAX_DEPTH)));
        }
        TreeMap<String, JsonElement> out = new TreeMap<>(CanonicalJson::compareCodePoints);
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            // Keys are normalized before any lookup. If two source keys normalize to the same
            // string, the one iterated later replaces the earlier in the map.
            String k = normalizeNfc(e.getKey());
            JsonElement v = e.getValue();
            if (CanonicalMessages.FIXED_FIELDS.contains(k)) {
                // Fixed fields skip isDefault. requireNumber rejects objects and arrays, and
                // toFixed rejects strings and booleans.
                int fx = toFixed(requireNumber(v, path + k), path + k);
                // Default check compares the rounded fixed-point values,
                // not the source doubles.
                Long dflt = CanonicalMessages.DEFAULT_NUMBERS.get(k);
                // For a field whose default is 0, a value of 0.005 scales to 0.32, rounds to 0 and
                // is omitted.
                if (dflt != null && fx == toFixed(new JsonPrimitive(dflt), path + k)) continue;
                out.put(k, new JsonPrimitive(fx));
            } else if (!isDefault(k, v)) {
                if ("children".equals(k)) {
                    // Children must be an array of objects. Each child gets the path prefix parent
                    // path plus index, e.g. "/0/" and then "/0/1/"; the key name is not part of
                    // the path.
                    if (!v.isJsonArray()) {
                        throw new CanonicalException("CANON_CHILDREN_TYPE", CanonicalMessages.childrenNotArrayMessage(path));
                    }
                    JsonArray ja = v.getAsJsonArray();
                    List<TreeMap<String, JsonElement>> children = new ArrayList<>(ja.size());
                    for (int i = 0; i < ja.size(); i++) {
                        if (!ja.get(i).isJsonObject()) {
                            throw new CanonicalException("CANON_CHILD_TYPE", CanonicalMessages.nodeNotObjectMessage(path + i));
                        }
                        children.add(canonicalMap(ja.get(i).getAsJsonObject(), path + i + "/", depth + 1));
                    }
                    // Wrapper element so the canonical children list can sit in
                    // the TreeMap; writeValue unwraps it.
                    out.put(k, new ListNode(children));
                } else if ("template".equals(k) && v.isJsonObject()) {
                    // Only an object-valued template is canonicalized as a node; any other
                    // template value goes through the generic branch below.
                    out.put(k, new MapNode(canonicalMap(v.getAsJsonObject(), path + "template/", depth + 1)));
                } else if ("resources".equals(k) && v.isJsonArray()
                        && isAllStrings(v.getAsJsonArray())) {
                    // A resources array with any non-string element is not hashed and falls
                    // through to the generic branch with its float check.
                    out.put(k, hashAndSortRefs(v.getAsJsonArray()));
                } else {
                    if (v.isJsonPrimitive()) {
                        JsonPrimitive p = v.getAsJsonPrimitive();
                        if (p.isString()) {
                            // writeString normalizes again, so the string stored here is already
                            // in its final form.
                            out.put(k, new JsonPrimitive(normalizeNfc(p.getAsString())));
                            continue;
                        }
                        // Non-integral numbers outside the fixed-point field list
                        // are rejected. Integral ones (e.g. 0.0) fall through and
                        // serialize as integers via writeValue's getAsLong path.
                        if (p.isNumber() && isNonIntegralFloat(p)) {
                            throw new CanonicalException("CANON_BARE_FLOAT", CanonicalMessages.bareFloatMessage(path + k));
                        }
                    }
                    if (v.isJsonObject() || v.isJsonArray()) {
                        // Floats are rejected at any depth inside opaque values, but the keys of
                        // nested objects keep their source order when written.
                        checkNoBareFloats(v, path + k);
                    }
                    // The original element is kept unchanged; JSON nulls pass through and are
                    // written as null.
                    out.put(k, v);
                }
            }
        }
        return out;
    }

    /** Whether every element of an array is a JSON string. */
    private static boolean isAllStrings(JsonArray array) {
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes an array of strings to reference objects and orders them by hex
     * digest.
     */
    private static JsonArray hashAndSortRefs(JsonArray array) {
        // Each string becomes {"hash","ref"}, with hash as the hex SHA-256 of the normalized
        // string. Duplicates are kept, and because the sort is stable and equal strings share a
        // hash, duplicates end up adjacent.
        List<JsonObject> refs = new ArrayList<>();
        for (JsonElement element : array) {
            String ref = normalizeNfc(element.getAsString());
            JsonObject object = new JsonObject();
            object.addProperty("hash", sha256Hex(ref));
            object.addProperty("ref", ref);
            refs.add(object);
        }
        // The order follows the hex digest text, not the reference strings; both keys are then
        // written in insertion order, hash first.
        refs.sort(Comparator.comparing(object -> object.get("hash").getAsString()));
        JsonArray result = new JsonArray();
        refs.forEach(result::add);
        return result;
    }

    private static String sha256Hex(String input) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is a required JCA algorithm", e);
        }
    }

    /** Rejects a bare floating-point value found anywhere in the tree. */
    private static void checkNoBareFloats(JsonElement value, String path) {
        // Array elements extend the path as "[i]" and object members as "/key".
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isNumber() && isNonIntegralFloat(primitive)) {
                throw new CanonicalException(
                        "CANON_BARE_FLOAT", CanonicalMessages.bareFloatMessage(path));
            }
            return;
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                checkNoBareFloats(array.get(i), path + "[" + i + "]");
            }
            return;
        }
        if (value.isJsonObject()) {
            for (var entry : value.getAsJsonObject().entrySet()) {
                checkNoBareFloats(entry.getValue(), path + "/" + entry.getKey());
            }
        }
    }

    /**
     * 2.0 equals its rint and counts as integral; 2.5 does not. NaN and infinities are never
     * reported here.
     */
    static boolean isNonIntegralFloat(JsonPrimitive p) {
        double d = p.getAsDouble();
        return !Double.isNaN(d) && !Double.isInfinite(d) && d != Math.rint(d);
    }

    /**
     * A value counts as default only when its JSON type matches the default's kind. A numeric
     * default compares as a double, so 1.0 matches a default of 1.
     */
    private static boolean isDefault(String k, JsonElement v) {
        if (!v.isJsonPrimitive()) return false;
        JsonPrimitive p = v.getAsJsonPrimitive();
        Boolean bDefault = CanonicalMessages.DEFAULT_BOOLEANS.get(k);
        if (bDefault != null) return p.isBoolean() && p.getAsBoolean() == bDefault;
        Long nDefault = CanonicalMessages.DEFAULT_NUMBERS.get(k);
        if (nDefault != null) return p.isNumber() && p.getAsDouble() == nDefault;
        return false;
    }

    private static JsonPrimitive requireNumber(JsonElement v, String path) {
        if (!v.isJsonPrimitive()) throw new CanonicalException("CANON_NOT_A_NUMBER", CanonicalMessages.notANumberMessage(path));
        return v.getAsJsonPrimitive();
    }

    /**
     * U+FF61 sorts before U+1F600 here, but comparing UTF-16 units would put U+1F600 first,
     * because its high surrogate 0xD83D is below 0xFF61. When one key is a prefix of the other,
     * the shorter one comes first.
     */
    public static int compareCodePoints(String a, String b) {
        int[] ca = a.codePoints().toArray();
        int[] cb = b.codePoints().toArray();
        for (int i = 0; i < Math.min(ca.length, cb.length); i++) {
            if (ca[i] != cb[i]) return Integer.compare(ca[i], cb[i]);
        }
        return Integer.compare(ca.length, cb.length);
    }

    private static void writeObject(TreeMap<String, JsonElement> m, StringBuilder sb, List<int[]> spans) {
        // The slot is reserved before the contents are written, so a parent's span index is lower
        // than those of its descendants; the end is filled in after the closing brace.
        int mapIdx = -1;
        if (spans != null) {
            mapIdx = spans.size();
            spans.add(new int[]{ sb.length(), 0 });
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, JsonElement> e : m.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            writeString(e.getKey(), sb);
            sb.append(':');
            writeValue(e.getValue(), sb, spans);
        }
        sb.append('}');
        if (spans != null) spans.get(mapIdx)[1] = sb.length();
    }

    /** Pseudo-element wrapping canonicalize-internal intermediates (e.g. the
     * pre-array TreeMap) that need to be JsonElement-typed but aren't real
     * JSON. writeValue checks for these before the normal JsonElement paths. */
    static final class MapNode extends JsonElement {
        /**
         * Holds a canonical TreeMap that writeValue serializes through writeObject.
         */
        final TreeMap<String, JsonElement> node;
        MapNode(TreeMap<String, JsonElement> n) { this.node = n; }
        @Override public JsonElement deepCopy() { return this; }
    }

    /**
     * Holds children that are already canonical, which writeValue writes as an array of objects.
     */
    static final class ListNode extends JsonElement {
        final List<TreeMap<String, JsonElement>> children;
        ListNode(List<TreeMap<String, JsonElement>> c) { this.children = c; }
        @Override public JsonElement deepCopy() { return this; }
    }

    private static void writeValue(JsonElement v, StringBuilder sb, List<int[]> spans) {
        // These wrappers must be checked first, because they are neither arrays, primitives, nulls
        // nor objects and would otherwise reach the unsupported-type error.
        if (v instanceof MapNode mn) { writeObject(mn.node, sb, spans); return; }
        if (v instanceof ListNode ln) {
            sb.append('[');
            for (int i = 0; i < ln.children.size(); i++) {
                if (i > 0) sb.append(',');
                writeObject(ln.children.get(i), sb, spans);
            }
            sb.append(']'); return;
        }
        if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            sb.append('[');
            for (int i = 0; i < a.size(); i++) {
                if (i > 0) sb.append(',');
                writeValue(a.get(i), sb, spans);
            }
            sb.append(']');
        } else if (v.isJsonPrimitive()) {
            JsonPrimitive p = v.getAsJsonPrimitive();
            // Any number reaching this point is integral: fixed fields were converted to ints and
            // non-integral bare numbers were rejected.
            if (p.isString()) writeString(p.getAsString(), sb);
            else if (p.isBoolean()) sb.append(p.getAsBoolean());
            else sb.append(p.getAsLong()); // integers only at this point
        } else if (v.isJsonNull()) {
            sb.append("null");
        } else if (v.isJsonObject()) {
            // Nested opaque object (e.g. inside data:{...}). Keys are written
            // in their source order, recursively, with no int coercion.
            JsonObject o = v.getAsJsonObject();
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeString(e.getKey(), sb);
                sb.append(':');
                // Spans are not passed down, so opaque nested objects never produce span entries.
                writeValue(e.getValue(), sb, null);
            }
            sb.append('}');
        } else {
            throw new CanonicalException("CANON_UNSUPPORTED",
                    CanonicalMessages.unsupportedTypeMessage(String.valueOf(v)));
        }
    }

    /**
     * Keys and values both pass through here. The limit is checked on UTF-8 bytes after NFC
     * normalization.
     */
    private static void writeString(String s, StringBuilder sb) {
        s = normalizeNfc(s);
        int bytes = s.getBytes(StandardCharsets.UTF_8).length;
        if (bytes > CanonicalMessages.MAX_STRING_BYTES) {
            throw new CanonicalException("CANON_STRING_LIMIT",
                    CanonicalMessages.stringTooLongMessage("string", String.valueOf(bytes),
                            String.valueOf(CanonicalMessages.MAX_STRING_BYTES)));
        }
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String esc = CanonicalMessages.escapeChar(c);
            if (esc != null) { sb.append(esc); continue; }
            if (c < 0x20) {
                sb.append("\\u");
                // Takes the four nibbles from the most significant down, one hex digit each.
                for (int sh = 12; sh >= 0; sh -= 4) {
                    int nib = (c >> sh) & 0xF;
                    sb.append((char) (nib < 10 ? '0' + nib : 'a' + nib - 10));
                }
            } else sb.append(c);
        }
        sb.append('"');
    }

    /** Carries an error code for caller inspection. */
    public static final class CanonicalException extends RuntimeException {
        /**
         * Holds codes such as "CANON_NAN" or a code passed on from StyleExpander, for callers to
         * branch on.
         */
        public final String code;
        public CanonicalException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
