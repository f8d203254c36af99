/*
 * Decodes big-endian binary icon data into SvgElement trees. readSvgBinary checks a magic/version
 * header, reads the root's viewBox, aspect ratio, id, class and style, then builds each child
 * through readNode. readNode switches on an int tag and recurses for groups, sharing
 * readTransform, readStyle, readString and readFloatArray. readIconBundle checks its own header,
 * then hands each length-prefixed entry payload to readSvgBinary. All reads go through one
 * DataInputStream in a fixed field order, so a writer must emit fields in exactly this sequence,
 * and running out of bytes surfaces as IllegalArgumentException.
 */
package com.ixleria.internal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the binary forms of an icon:
 * <ul>
 *   <li><b>MSVG v1</b> &mdash; one icon: a {@link SvgElement.Svg} tree.</li>
 *   <li><b>icon bundle v1</b> &mdash; several icons keyed by their logical
 *       name; each value is an MSVG v1 payload.</li>
 * </ul>
 *
 * <p>Envelope-level problems (truncated input, bad magic, version mismatch)
 * throw {@code IllegalArgumentException}; a single malformed bundle entry is
 * <em>skipped</em> so one bad icon does not lose the others.</p>
 *
 * <p>A literal {@code currentColor} fill/stroke value maps to
 * {@link SvgElement#CURRENT_COLOR}.</p>
 */
public final class SvgBinaryReader {

    // ---- MSVG v1 --------------------------------------------------------
    static final String MAGIC_STR = "MSVG";
    /**
     * Compared with the first big-endian int of the input; a mismatch rejects it before any other
     * field is read.
     */
    static final int MAGIC = 0x4756534D;
    /**
     * Both the single-icon header and the bundle header must carry exactly this value; no older or
     * newer version is accepted.
     */
    public static final int VERSION = 1;

    /**
     * Tags are stored as raw ints in the payload, so renumbering these constants changes how every
     * existing payload decodes.
     */
    private static final int N_GROUP = 0, N_PATH = 1, N_RECT = 2, N_CIRCLE = 3,
            N_ELLIPSE = 4, N_LINE = 5, N_POLY = 6;

    // ---- icon bundle v1 -------------------------------------------------
    static final int BUNDLE_MAGIC = 0x4256534D;

    /**
     * Reads a full MSVG payload into an {@link SvgElement.Svg} root.
     *
     * @throws IllegalArgumentException on truncated or malformed input
     */
    public static SvgElement.Svg readSvgBinary(byte[] data) {
        // Eight bytes covers only the magic and version ints; longer input can still fail later as
        // truncated.
        if (data == null || data.length < 8) {
            throw new IllegalArgumentException("svg binary too short: "
                    + (data == null ? "null" : data.length));
        }
        // DataInputStream reads ints and floats big-endian, so the writer must use the same byte
        // order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int magic = in.readInt();
            if (magic != MAGIC) {
                throw new IllegalArgumentException(
                        "bad svg binary magic: 0x" + Integer.toHexString(magic));
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IllegalArgumentException("unsupported svg binary version "
                        + version + " (this runtime = " + VERSION + ")");
            }

            float vbX = in.readFloat();
            float vbY = in.readFloat();
            float vbW = in.readFloat();
            float vbH = in.readFloat();
            // Enums are stored by ordinal, so reordering the constants of these enum types changes
            // how stored payloads decode.
            SvgElement.AspectRatio.Align align =
                    readEnum(SvgElement.AspectRatio.Align.values(), in.readInt(), "align");
            SvgElement.AspectRatio.MeetOrSlice ms =
                    readEnum(SvgElement.AspectRatio.MeetOrSlice.values(), in.readInt(), "meetOrSlice");
            String id = readString(in);
            String className = readString(in);

            SvgElement.Style attrs = readStyle(in);
            int childCount = in.readInt();
            if (childCount < 0) {
                throw new IllegalArgumentException("negative childCount " + childCount);
            }
            // Each child needs at least its 4-byte tag, so 4 × childCount is a lower bound on the
            // bytes left. For example, a count of 1,000,000 in a 100-byte payload fails here
            // before a list of that capacity is allocated. The long multiply keeps a count near
            // Integer.MAX_VALUE from overflowing.
            requireAvailable(in, 4L * childCount);
            List<SvgElement> children = new ArrayList<>(childCount);
            for (int i = 0; i < childCount; i++) {
                children.add(readNode(in));
            }
            // The payload must end exactly after the last child; this matters for bundle entries,
            // whose declared length must match the icon's encoded size.
            if (in.read() != -1) {
                throw new IllegalArgumentException("svg binary has trailing bytes");
            }

            // The two map arguments are always empty here, because the binary format stores
            // nothing for them.
            return new SvgElement.Svg(vbX, vbY, vbW, vbH,
                    new SvgElement.AspectRatio(align, ms),
                    children, attrs, Map.of(), Map.of(), id, className);
        } catch (IOException e) {
            // EOFException from any read, including the one thrown by requireAvailable, ends up
            // reported as truncation.
            throw new IllegalArgumentException("svg binary truncated", e);
        }
    }

    /**
     * Every node starts with its tag, then a transform and a style, before the fields specific to
     * its kind.
     */
    private static SvgElement readNode(DataInputStream in) throws IOException {
        int tag = in.readInt();
        switch (tag) {
            case N_GROUP: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                int count = in.readInt();
                if (count < 0) {
                    throw new IllegalArgumentException("negative group childCount " + count);
                }
                // Same 4-bytes-per-child lower bound as the root child count.
                requireAvailable(in, 4L * count);
                List<SvgElement> children = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    children.add(readNode(in));
                }
                return new SvgElement.StyledGroup(children, transform, attrs);
            }
            case N_PATH: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                String d = readString(in);
                int count = in.readInt();
                if (count < 0) {
                    throw new IllegalArgumentException("negative subpathCount " + count);
                }
                // Each subpath takes at least 5 bytes: a 4-byte array length plus the 1-byte
                // closed flag.
                requireAvailable(in, 5L * count);
                List<SvgElement.Path.Subpath> subpaths = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // A negative stored length gives a null point array here, which is passed on
                    // to Subpath unchanged.
                    float[] points = readFloatArray(in);
                    boolean closed = in.readBoolean();
                    subpaths.add(new SvgElement.Path.Subpath(points, closed));
                }
                return new SvgElement.Path(subpaths, d, transform, attrs);
            }
            case N_RECT: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                float x = in.readFloat();
                float y = in.readFloat();
                float w = in.readFloat();
                float h = in.readFloat();
                float rx = in.readFloat();
                float ry = in.readFloat();
                return new SvgElement.Rect(x, y, w, h, rx, ry, transform, attrs);
            }
            case N_CIRCLE: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                float cx = in.readFloat();
                float cy = in.readFloat();
                float r = in.readFloat();
                return new SvgElement.Circle(cx, cy, r, transform, attrs);
            }
            case N_ELLIPSE: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                float cx = in.readFloat();
                float cy = in.readFloat();
                float rx = in.readFloat();
                float ry = in.readFloat();
                return new SvgElement.Ellipse(cx, cy, rx, ry, transform, attrs);
            }
            case N_LINE: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                float x1 = in.readFloat();
                float y1 = in.readFloat();
                float x2 = in.readFloat();
                float y2 = in.readFloat();
                return new SvgElement.Line(x1, y1, x2, y2, transform, attrs);
            }
            case N_POLY: {
                SvgElement.Matrix transform = readTransform(in);
                SvgElement.Style attrs = readStyle(in);
                // As with subpaths, the point array is null when its stored length is negative.
                float[] points = readFloatArray(in);
                boolean closed = in.readBoolean();
                return new SvgElement.Polygon(points, closed, transform, attrs);
            }
            default:
                throw new IllegalArgumentException("unknown svg node tag " + tag);
        }
    }

    private static SvgElement.Matrix readTransform(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the six floats reach the constructor in the
        // order they are stored.
        return new SvgElement.Matrix(in.readFloat(), in.readFloat(), in.readFloat(),
                in.readFloat(), in.readFloat(), in.readFloat());
    }

    /** Reads a flag word followed by the fields whose bits are set. */
    private static SvgElement.Style readStyle(DataInputStream in) throws IOException {
        // Bit n set means field n is present, and present fields follow in ascending bit order.
        // For example, flags = 5 (bits 0 and 2) reads a fill int, then a stroke-width float, and
        // leaves every other field null. Bits above 19 are never tested.
        int flags = in.readInt();
        Integer fillRgba = hasFlag(flags, 0) ? in.readInt() : null;
        Integer strokeRgba = hasFlag(flags, 1) ? in.readInt() : null;
        Float strokeWidth = hasFlag(flags, 2) ? in.readFloat() : null;
        Float strokeOpacity = hasFlag(flags, 3) ? in.readFloat() : null;
        SvgElement.LineCap strokeLineCap =
                hasFlag(flags, 4) ? readEnum(SvgElement.LineCap.values(), in.readInt(), "lineCap") : null;
        SvgElement.LineJoin strokeLineJoin =
                hasFlag(flags, 5) ? readEnum(SvgElement.LineJoin.values(), in.readInt(), "lineJoin") : null;
        Float miterLimit = hasFlag(flags, 6) ? in.readFloat() : null;
        SvgElement.FillRule fillRule =
                hasFlag(flags, 7) ? readEnum(SvgElement.FillRule.values(), in.readInt(), "fillRule") : null;
        float[] strokeDashArray = hasFlag(flags, 8) ? readFloatArray(in) : null;
        Float dashOffset = hasFlag(flags, 9) ? in.readFloat() : null;
        String fillUrl = hasFlag(flags, 10) ? readString(in) : null;
        String strokeUrl = hasFlag(flags, 11) ? readString(in) : null;
        String clipPathRef = hasFlag(flags, 12) ? readString(in) : null;
        // Only the exact, case-sensitive string currentColor is replaced; any other colour string
        // passes through.
        String fillColor = hasFlag(flags, 13) ? resolveCurrentColor(readString(in)) : null;
        String strokeColor = hasFlag(flags, 14) ? resolveCurrentColor(readString(in)) : null;
        String maskRef = hasFlag(flags, 15) ? readString(in) : null;
        String filterRef = hasFlag(flags, 16) ? readString(in) : null;
        String markerRef = hasFlag(flags, 17) ? readString(in) : null;
        SvgElement.PaintOrder paintOrder =
                hasFlag(flags, 18) ? readEnum(SvgElement.PaintOrder.values(), in.readInt(), "paintOrder") : null;
        SvgElement.VectorEffect vectorEffect =
                hasFlag(flags, 19) ? readEnum(SvgElement.VectorEffect.values(), in.readInt(), "vectorEffect") : null;
        return new SvgElement.Style(
                fillRgba, strokeRgba, strokeWidth, strokeOpacity,
                strokeLineCap, strokeLineJoin, miterLimit, fillRule, strokeDashArray, dashOffset,
                fillUrl, strokeUrl, clipPathRef, fillColor, strokeColor, maskRef, filterRef, markerRef,
                paintOrder, vectorEffect);
    }

    private static boolean hasFlag(int flags, int bit) {
        // For bit 2 the mask is 1 << 2 = 4, so flags 5 has it set and flags 3 does not.
        return (flags & (1 << bit)) != 0;
    }

    /** Maps the literal {@code currentColor} keyword to {@link SvgElement#CURRENT_COLOR}. */
    private static String resolveCurrentColor(String v) {
        return "currentColor".equals(v) ? SvgElement.CURRENT_COLOR : v;
    }

    private static <E extends Enum<E>> E readEnum(E[] values, int ordinal, String field) {
        // With three constants, ordinal 3 or -1 fails with the field name in the message instead
        // of an ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException("bad " + field + " ordinal " + ordinal);
        }
        return values[ordinal];
    }

    /** @return null for a negative stored length, else the decoded UTF-8 string */
    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            // A negative length encodes null, which is distinct from length 0, the empty string.
            return null;
        }
        // Checked before allocating, so a huge stored length fails as truncation rather than
        // allocating a large buffer.
        requireAvailable(in, len);
        byte[] buf = new byte[len];
        in.readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    /** @return null for a negative stored length */
    private static float[] readFloatArray(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        // Four bytes per float; the long multiply avoids int overflow for large lengths.
        requireAvailable(in, 4L * len);
        float[] a = new float[len];
        for (int i = 0; i < len; i++) {
            a[i] = in.readFloat();
        }
        return a;
    }

    /** Fails as truncated input when fewer than {@code bytes} bytes remain. */
    private static void requireAvailable(DataInputStream in, long bytes) throws IOException {
        // The stream wraps a ByteArrayInputStream, so available() is exactly the number of unread
        // bytes.
        if (bytes > in.available()) {
            throw new EOFException();
        }
    }

    /**
     * Reads an icon bundle into a logical-name &rarr; icon map, skipping
     * entries whose payload fails to parse.
     *
     * @throws IllegalArgumentException when the bundle envelope itself is bad
     */
    public static Map<String, SvgElement.Svg> readIconBundle(byte[] data) {
        // Twelve bytes covers the magic, version and entry-count ints.
        if (data == null || data.length < 12) {
            throw new IllegalArgumentException("icon bundle too short: "
                    + (data == null ? "null" : data.length));
        }
        LinkedHashMap<String, SvgElement.Svg> out = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            int magic = in.readInt();
            if (magic != BUNDLE_MAGIC) {
                throw new IllegalArgumentException(
                        "bad icon bundle magic: 0x" + Integer.toHexString(magic));
            }
            int version = in.readInt();
            if (version != VERSION) {
                throw new IllegalArgumentException("unsupported icon bundle version " + version);
            }
            // The count is not compared with the bytes left; an overstated count ends in
            // EOFException, and the whole bundle fails as truncated.
            int count = in.readInt();
            if (count < 0) {
                throw new IllegalArgumentException("negative bundle count " + count);
            }
            for (int i = 0; i < count; i++) {
                // The name may be null when its stored length is negative; LinkedHashMap accepts a
                // null key.
                String logicalName = readString(in);
                int len = in.readInt();
                // A length above the whole bundle size is rejected before allocation; a smaller
                // length that still overruns the remaining bytes fails in readFully.
                if (len < 0 || len > data.length) {
                    throw new IllegalArgumentException("bad bundle entry length " + len);
                }
                byte[] payload = new byte[len];
                in.readFully(payload);

                // A single corrupt icon must not lose the whole bundle.
                try {
                    // Each payload is decoded on its own, so it needs its own magic and version
                    // header and no trailing bytes.
                    SvgElement.Svg icon = readSvgBinary(payload);
                    // A repeated name replaces the earlier icon but keeps that name's first
                    // position in the map.
                    out.put(logicalName, icon);
                } catch (RuntimeException ignored) {
                }
            }
            // Insertion order follows the order of successfully decoded entries in the bundle.
            return out;
        } catch (IOException e) {
            // Envelope truncation, unlike a bad entry payload, loses every icon already decoded.
            throw new IllegalArgumentException("icon bundle truncated", e);
        }
    }
}
