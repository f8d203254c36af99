package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import ralraren.mcss3.screen.JsonLayoutEngine;

/**
 * Lowers the static paint of a resolved tree to the material: one row per
 * node, breadth-first, read from the node's style properties.
 */
final class DocumentLowerer {

    private DocumentLowerer() {}

    /** A lowered document: its material. */
    record LoweredDocument(MaterialEncoder.Material material) {}

    /**
     * Reads every node's {@code bg}, {@code borderColor}, {@code borderWidth},
     * {@code borderRadius}, {@code color}, {@code textAlign} and
     * {@code fontWeight}. An absent color is 0 (none); a color is a CSS color
     * or an {@code @token}. Widths and radii are whole pixels; align is
     * left 0, center 1, right 2; bold is 1. Any other value is a lowering
     * error.
     */
    static LoweredDocument lower(JsonObject root) {
        // Row i of every column is node i of the breadth-first walk, so the walk order is the
        // material's row order.
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        walk(root, nodes, paths);
        int n = nodes.size();
        int[] bg = new int[n];
        int[] border = new int[n];
        int[] borderWidth = new int[n];
        int[] radius = new int[n];
        int[] text = new int[n];
        int[] align = new int[n];
        int[] bold = new int[n];
        for (int i = 0; i < n; i++) {
            JsonObject node = nodes.get(i);
            String path = paths.get(i);
            bg[i] = color(node, "bg", path);
            border[i] = color(node, "borderColor", path);
            borderWidth[i] = pixels(node, "borderWidth", path);
            radius[i] = pixels(node, "borderRadius", path);
            text[i] = color(node, "color", path);
            // The list order is the encoded value: left 0, center 1, right 2; normal 0, bold 1.
            align[i] = keyword(node, "textAlign", List.of("left", "center", "right"), path);
            bold[i] = keyword(node, "fontWeight", List.of("normal", "bold"), path);
        }
        return new LoweredDocument(new MaterialEncoder.Material(bg, border, borderWidth, radius, text, align, bold));
    }

    /** Lowers the tree and encodes its material section. */
    static byte[] lowerToBytes(JsonObject root) {
        return MaterialEncoder.encode(lower(root).material());
    }

    private static int color(JsonObject node, String key, String path) {
        String value = string(node, key, path);
        if (value == null) {
            return 0;
        }
        // An @ value is only looked up as a token. An unknown token throws rather than being tried
        // as a CSS color.
        if (value.startsWith("@")) {
            Integer token = DesignTokens.colorValue(value.substring(1));
            if (token != null) {
                return token;
            }
        } else if (JsonLayoutEngine.isValidCSSColor(value)) {
            return JsonLayoutEngine.parseCSSColor(value);
        }
        // Every bad value throws this one code. The message names path plus key, e.g. "/0/1/bg",
        // and gives the raw JSON.
        throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                LoweringSpec.unknownValueError(path + key, node.get(key).toString()));
    }

    private static int pixels(JsonObject node, String key, String path) {
        JsonElement value = node.get(key);
        if (value == null) {
            return 0;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            double number = value.getAsDouble();
            // Only whole non-negative numbers up to Integer.MAX_VALUE pass: 2.0 does, while 2.5,
            // -1 and the string "2" throw. NaN fails every comparison.
            if (number >= 0 && number == Math.rint(number) && number <= Integer.MAX_VALUE) {
                return (int) number;
            }
        }
        throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                LoweringSpec.unknownValueError(path + key, value.toString()));
    }

    /** The keyword's index in {@code words}; absent is 0. */
    private static int keyword(JsonObject node, String key, List<String> words, String path) {
        String value = string(node, key, path);
        if (value == null) {
            return 0;
        }
        // The match is exact and case-sensitive, so "Bold" throws.
        int index = words.indexOf(value);
        if (index < 0) {
            throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                    LoweringSpec.unknownValueError(path + key, node.get(key).toString()));
        }
        return index;
    }

    private static String string(JsonObject node, String key, String path) {
        JsonElement value = node.get(key);
        if (value == null) {
            return null;
        }
        // A JSON null arrives as JsonNull, not Java null, so an explicit null throws instead of
        // reading as absent.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                    LoweringSpec.unknownValueError(path + key, value.toString()));
        }
        return value.getAsString();
    }

    /** Adds the document's nodes breadth-first from the root, and their paths ("/", "/0/", "/0/1/", ...). */
    static void walk(JsonObject root, List<JsonObject> nodes, List<String> paths) {
        nodes.add(root);
        paths.add("/");
        // The list grows while it is read, so this index loop visits every added child once, level
        // by level.
        for (int i = 0; i < nodes.size(); i++) {
            List<JsonObject> children = UiLowering.childrenOf(nodes.get(i), paths.get(i));
            for (int c = 0; c < children.size(); c++) {
                nodes.add(children.get(c));
                // A child's path is its parent's path plus its index. The root's second child is
                // "/1/", and that child's first child is "/1/0/".
                paths.add(paths.get(i) + c + "/");
            }
        }
    }
}
