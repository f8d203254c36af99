package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Derives the clip rectangles ({@code (x, y, w, h)} tuples) of a document by
 * intersecting the rects of its scroll/scissor ancestors.
 */
final class UiTreeLowering {

    /** A clip table plus the per-node clip id, in breadth-first node order. */
    record ClipTable(
            ClipBufferEncoder.ClipData table,
            int[] clipIdPerNode) {
    }

    /** An integral clip rectangle, in pixels. */
    record ClipRect(int x, int y, int w, int h) {
        ClipRect intersect(ClipRect other) {
            if (other == null) {
                return this;
            }
            int x0 = Math.max(x, other.x);
            int y0 = Math.max(y, other.y);
            int x1 = Math.min(x + w, other.x + other.w);
            int y1 = Math.min(y + h, other.y + other.h);
            // Disjoint rects give a w or h of zero or less, kept unclamped. For example,
            // (0,0,10,10) with (5,5,10,10) gives (5,5,5,5).
            return new ClipRect(x0, y0, x1 - x0, y1 - y0);
        }
    }

    /**
     * Derives the clip table, where id 0 is unclipped: a node with
     * {@code scissor:true}, a {@code scroll} tag or a {@code scrollKey}
     * intersects its own rect with the enclosing clip, and each distinct
     * enclosing rect gets the next id in breadth-first order. The per-node ids
     * are returned alongside the table.
     */
    static ClipTable buildClipTable(JsonObject root) {
        List<JsonObject> order = new ArrayList<>();
        List<String> orderPath = new ArrayList<>();
        List<ClipRect> parentClip = new ArrayList<>(); // enclosing rect at this node, null = unclipped
        order.add(root);
        orderPath.add("/");
        parentClip.add(null);
        Map<ClipRect, Integer> idByRect = new LinkedHashMap<>();
        // A one-element array lets the lambda bump the counter. Pre-increment makes the first id
        // 1, leaving 0 for unclipped.
        int[] nextId = {0};
        List<Integer> clipIdPerNode = new ArrayList<>();
        // The list grows as children are appended, making this a breadth-first walk. Index i lines
        // up order, orderPath and parentClip.
        for (int i = 0; i < order.size(); i++) {
            JsonObject node = order.get(i);
            String path = orderPath.get(i);
            ClipRect inherited = parentClip.get(i);
            int clipId = inherited == null ? 0
                    : idByRect.computeIfAbsent(inherited, ignored -> ++nextId[0]);
            clipIdPerNode.add(clipId);
            // A node that does not clip passes its inherited rect to its children unchanged.
            ClipRect clip = inherited;
            if (hasScissor(node, path) || "scroll".equals(UiLowering.tagOf(node, path)) || node.has("scrollKey")) {
                ClipRect own = new ClipRect(
                        UiLowering.canonNumber(node, "x", path),
                        UiLowering.canonNumber(node, "y", path),
                        UiLowering.canonNumber(node, "w", path),
                        UiLowering.canonNumber(node, "h", path));
                clip = own.intersect(inherited);
            }
            List<JsonObject> children = UiLowering.childrenOf(node, path);
            for (int ci = 0; ci < children.size(); ci++) {
                order.add(children.get(ci));
                // The second child of the root's first child gets path "/0/1/".
                orderPath.add(path + ci + "/");
                parentClip.add(clip);
            }
        }
        return new ClipTable(toClipTable(idByRect), toIntArray(clipIdPerNode));
    }

    /** A node's {@code scissor} flag: absent or null means false; otherwise it must be a boolean. */
    private static boolean hasScissor(JsonObject node, String path) {
        JsonElement scissor = node.get("scissor");
        if (scissor == null || scissor.isJsonNull()) {
            return false;
        }
        // A string "true" or a number is rejected, not coerced.
        if (!scissor.isJsonPrimitive() || !scissor.getAsJsonPrimitive().isBoolean()) {
            throw new UiLowering.LoweringException(
                    "LOWER_SCISSOR_NOT_BOOLEAN", LoweringSpec.scissorNotBooleanError(path, scissor.toString()));
        }
        return scissor.getAsBoolean();
    }

    /** Materializes the clip-id-indexed parallel tuple columns (id k at index k-1). */
    private static ClipBufferEncoder.ClipData toClipTable(Map<ClipRect, Integer> idByRect) {
        int[] x = new int[idByRect.size()];
        int[] y = new int[idByRect.size()];
        int[] w = new int[idByRect.size()];
        int[] h = new int[idByRect.size()];
        for (Map.Entry<ClipRect, Integer> entry : idByRect.entrySet()) {
            // Ids run 1..n without gaps, so every slot is filled.
            int index = entry.getValue() - 1;
            x[index] = entry.getKey().x();
            y[index] = entry.getKey().y();
            w[index] = entry.getKey().w();
            h[index] = entry.getKey().h();
        }
        return new ClipBufferEncoder.ClipData(x, y, w, h);
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
