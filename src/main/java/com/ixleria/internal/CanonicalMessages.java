/*
 * Holds the shared vocabulary for canonicalization: stable diagnostic code strings, numeric
 * limits, a set of fixed fields, typed defaults, a JSON short-escape lookup and builders for
 * readable messages. A caller picks a code constant and its matching message builder separately;
 * most builders put the caller's path first and then fixed text. Nothing here holds mutable state.
 */
package com.ixleria.internal;

import java.util.Map;
import java.util.Set;

public final class CanonicalMessages {

    /** Low-level canonicalization diagnostic codes. */
    public static final String NOT_A_NUMBER_CODE = "CANON_NOT_A_NUMBER";
    public static final String BOOLEAN_AS_NUMBER_CODE = "CANON_BOOLEAN";
    public static final String INFINITY_CODE = "CANON_INFINITY";
    public static final String NAN_CODE = "CANON_NAN";
    public static final String NEGATIVE_ZERO_CODE = "CANON_NEGATIVE_ZERO";
    public static final String OUT_OF_RANGE_CODE = "CANON_OUT_OF_RANGE";
    public static final String BARE_FLOAT_CODE = "CANON_BARE_FLOAT";
    public static final String UNSUPPORTED_TYPE_CODE = "CANON_UNSUPPORTED";
    public static final String TOO_DEEP_CODE = "CANON_DEPTH_LIMIT";
    public static final String STRING_TOO_LONG_CODE = "CANON_STRING_LIMIT";
    public static final String CHILD_NOT_OBJECT_CODE = "CANON_CHILD_TYPE";
    public static final String CHILDREN_NOT_ARRAY_CODE = "CANON_CHILDREN_TYPE";

    // LayoutLocal range.
    public static final int LAYOUT_LOCAL_SCALE = 64;
    /**
     * The inclusive bounds are -2^25 and 2^25-1, the range of a signed 26-bit integer.
     */
    public static final int LAYOUT_LOCAL_MIN = -33554432;
    public static final int LAYOUT_LOCAL_MAX = 33554431;

    public static final int MAX_DEPTH = 256;
    /**
     * 1048576 is 2^20, so a string may hold up to 1 MiB of UTF-8 bytes.
     */
    public static final int MAX_STRING_BYTES = 1048576;
    public static final int MAX_NODES = 1000000;

    /** Known fixed-type fields for typed canonicalization. */
    public static final Set<String> FIXED_FIELDS = Set.of(
            "gap", "h", "padding", "w", "x", "y");

    /** Typed property defaults. */
    public static final Map<String, Long> DEFAULT_NUMBERS =
            Map.of("opacity", 1L, "rotation", 0L, "x", 0L, "y", 0L);
    /**
     * These maps and the set above are immutable, and a lookup with a null key throws
     * NullPointerException rather than returning false or null.
     */
    public static final Map<String, Boolean> DEFAULT_BOOLEANS = Map.of("visible", true);

    /** Control characters below this code point require a JSON escape sequence. */
    public static final int ESCAPE_BELOW = 0x20;

    /** JSON short escape for a character, or {@code null} when no short form exists. */
    public static String escapeChar(char c) {
        // Covers only the seven characters with a two-character JSON escape; for example, a
        // newline gives backslash followed by n.
        return switch (c) {
            case '"' -> "\\\"";
            case '\\' -> "\\\\";
            case '\b' -> "\\b";
            case '\t' -> "\\t";
            case '\n' -> "\\n";
            case '\f' -> "\\f";
            case '\r' -> "\\r";
            // Other control characters below ESCAPE_BELOW, such as U+0001, also return null, so
            // the caller must write them in another escaped form.
            default -> null;
        };
    }

    public static String bareFloatMessage(String path) {
        return path + ": bare floating point is not representable; declare the field as fixed-point";
    }

    public static String booleanNotNumberMessage(String path) {
        return path + ": boolean is not a number";
    }

    public static String nodeNotObjectMessage(String path) {
        return path + ": node must be an object";
    }

    public static String childrenNotArrayMessage(String path) {
        return path + "children: must be an array";
    }

    public static String infinityMessage(String path) {
        return path + ": Infinity is prohibited";
    }

    public static String nanMessage(String path) {
        return path + ": NaN is prohibited";
    }

    public static String negativeZeroMessage(String path) {
        return path + ": negative zero is prohibited";
    }

    public static String notANumberMessage(String path) {
        return path + ": not a number";
    }

    public static String outOfRangeMessage(String path) {
        return path + ": out of LayoutLocal range";
    }

    /**
     * Length and limit arrive as already-formatted strings and are joined as they are; for
     * example, ("a.b", "2000000", "1048576") gives "a.b: a string of 2000000 UTF-8 bytes exceeds
     * the 1048576 limit".
     */
    public static String stringTooLongMessage(String path, String length, String limit) {
        return path + ": a string of " + length + " UTF-8 bytes exceeds the " + limit + " limit";
    }

    public static String tooDeepMessage(String path, String limit) {
        return path + ": nesting exceeds the " + limit + " level limit";
    }

    /**
     * Unlike the other builders, this message has no path prefix and names only the value's type.
     */
    public static String unsupportedTypeMessage(String typeName) {
        return "unsupported value type: " + typeName;
    }
}
