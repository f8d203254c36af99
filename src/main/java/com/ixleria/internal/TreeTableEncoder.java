package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the style tables from a resolved tree: nodes are visited
 * breadth-first, each node's style properties and hover overrides are
 * interned as property sets, and the columns are framed by
 * {@link StyleSectionEncoder}.
 */
final class TreeTableEncoder {

    /**
     * Derives the style columns from a resolved tree, one record per object
     * node in breadth-first order with the root first. A node's variant count is 0 when
     * it carries no style properties, 1 when it has a static set only, and 2
     * when a hovered set follows the static one. Identical sets intern once,
     * indexed in order of first appearance.
     */
    public static StyleSectionEncoder.StyleColumns buildTables(JsonObject tree) {
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        nodes.add(tree);
        paths.add("/");

        List<Integer> propertySetStarts = new ArrayList<>();
        List<Integer> variantCounts = new ArrayList<>();
        List<Integer> activeVariants = new ArrayList<>();
        List<Integer> propertySetIndices = new ArrayList<>();
        LinkedHashMap<String, Integer> propertySets = new LinkedHashMap<>();
        // nodes grows while it is walked, which makes the loop breadth-first. It uses the same
        // childrenOf as the topology, so record i matches node i.
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject node = nodes.get(i);
            String path = paths.get(i);
            JsonObject base = pickStyleProperties(node);
            // Each node's start is the number of indices already written. Its variants occupy the
            // next variantCount slots.
            propertySetStarts.add(propertySetIndices.size());
            // The active variant always starts at 0, the static set.
            activeVariants.add(0);
            // A node without style properties gets no hovered set, even if it carries hover
            // overrides.
            if (base.size() == 0) {
                variantCounts.add(0);
            } else {
                propertySetIndices.add(intern(base, propertySets));
                JsonObject hovered = applyHoverOverrides(node, base);
                if (hovered == null) {
                    variantCounts.add(1);
                } else {
                    propertySetIndices.add(intern(hovered, propertySets));
                    variantCounts.add(2);
                }
            }
            List<JsonObject> children = UiLowering.childrenOf(node, path);
            for (int c = 0; c < children.size(); c++) {
                nodes.add(children.get(c));
                // Paths take the form "/0/1/", the same form buildNodeTable uses, so error
                // messages name the same node.
                paths.add(path + c + "/");
            }
        }
        return new StyleSectionEncoder.StyleColumns(UiLowering.toIntArray(propertySetStarts),
                UiLowering.toIntArray(variantCounts), UiLowering.toIntArray(activeVariants),
                UiLowering.toIntArray(propertySetIndices));
    }

    /**
     * Builds the tables via {@link #buildTables} and frames them with
     * {@link StyleSectionEncoder}.
     */
    public static byte[] encode(JsonObject tree) {
        return StyleSectionEncoder.encode(buildTables(tree));
    }

    /** The node's members that are style properties, in property order. */
    private static JsonObject pickStyleProperties(JsonObject node) {
        JsonObject base = new JsonObject();
        for (String key : LoweringSpec.STYLE_PROPERTIES) {
            JsonElement value = node.get(key);
            if (value != null) {
                base.add(key, value);
            }
        }
        return base;
    }

    /**
     * Merges the node's hover overrides into a copy of the static property
     * set, or returns null when the node carries no override.
     */
    private static JsonObject applyHoverOverrides(JsonObject node, JsonObject base) {
        JsonObject overridden = null;
        for (Map.Entry<String, String> override : LoweringSpec.HOVER_OVERRIDES.entrySet()) {
            JsonElement value = node.get(override.getKey());
            if (value == null) {
                continue;
            }
            if (overridden == null) {
                // The copy is taken because base has already been interned and must stay
                // unchanged.
                overridden = base.deepCopy();
            }
            // If two overrides map to the same property, the one iterated last wins.
            overridden.add(override.getValue(), value);
        }
        return overridden;
    }

    /** Interns a set by its canonical bytes, preserving first-appearance assignment. */
    private static int intern(JsonObject set, Map<String, Integer> table) {
        // Sets with identical canonical bytes share one index.
        String key = new String(CanonicalJson.canonicalize(set), StandardCharsets.UTF_8);
        Integer existing = table.get(key);
        if (existing != null) {
            return existing;
        }
        // Because entries are never removed, indices stay dense, 0, 1, 2… in order of first
        // appearance.
        int index = table.size();
        table.put(key, index);
        return index;
    }
}
