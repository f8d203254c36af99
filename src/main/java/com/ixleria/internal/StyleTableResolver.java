package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The style-table resolver: merges each node's "style" reference into the
 * node's own keys, resolving named entries from the root "styles" table and
 * rejecting unknown references, dangling entries, and over-deep trees.
 */
final class StyleTableResolver {

    /**
     * The root table and the per-node reference differ by one letter; "styles" is read only on the
     * root, "style" on every node.
     */
    static final String STYLES_MEMBER = "styles";
    static final String STYLE_MEMBER = "style";

    /** The keys a "styles" definition may carry: the static style properties plus every hover override. */
    private static final Set<String> STYLE_DEF_KEYS;

    static {
        // A definition may carry any static style property or any hover override key, and nothing
        // else.
        java.util.Set<String> keys = new java.util.HashSet<>(LoweringSpec.STYLE_PROPERTIES);
        keys.addAll(LoweringSpec.HOVER_OVERRIDES.keySet());
        STYLE_DEF_KEYS = Set.copyOf(keys);
    }

    /**
     * Merges style references: every node's "style" member, naming an entry of
     * the root "styles" table, is resolved by copying that definition's keys
     * into the node; an inline key the definition also carries and a reference
     * to a name the table lacks are both refused; definitions no node
     * references are refused. The root's "styles" member is dropped from the
     * result.
     */
    static JsonObject resolveStyles(JsonObject root) {
        JsonElement stylesElem = root.get(STYLES_MEMBER);
        String stylesPath = "/" + STYLES_MEMBER;
        // A root without a "styles" object is refused, so even a tree that uses no styles must
        // carry an empty table.
        if (stylesElem == null || !stylesElem.isJsonObject()) {
            throw new StyleExpander.LowerException("LOWER_STYLE_TABLE", LoweringSpec.styleTableInvalidError(stylesPath, "not an object"));
        }
        JsonObject styles = stylesElem.getAsJsonObject();
        List<String> names = new ArrayList<>(styles.keySet());
        // Names are checked in code-point order, so the first error reported does not depend on
        // the member order of the JSON input.
        names.sort(CanonicalJson::compareCodePoints);
        for (String name : names) {
            JsonElement defElem = styles.get(name);
            if (!defElem.isJsonObject()) {
                throw new StyleExpander.LowerException("LOWER_STYLE_TABLE", LoweringSpec.styleTableInvalidError(stylesPath, "definition " + name + " is not an object"));
            }
            JsonObject def = defElem.getAsJsonObject();
            if (def.size() == 0) {
                throw new StyleExpander.LowerException("LOWER_STYLE_TABLE", LoweringSpec.styleTableInvalidError(stylesPath, "definition " + name + " is empty"));
            }
            List<String> defKeys = new ArrayList<>(def.keySet());
            defKeys.sort(CanonicalJson::compareCodePoints);
            for (String key : defKeys) {
                if (!STYLE_DEF_KEYS.contains(key)) {
                    throw new StyleExpander.LowerException("LOWER_STYLE_TABLE", LoweringSpec.styleTableInvalidError(stylesPath, "definition " + name + " carries " + key + ", not a style property"));
                }
                JsonElement propValue = def.get(key);
                // Only objects and arrays are refused; JSON null counts as a scalar here.
                if (propValue.isJsonObject() || propValue.isJsonArray()) {
                    throw new StyleExpander.LowerException("LOWER_STYLE_TABLE", LoweringSpec.styleTableInvalidError(stylesPath, "definition " + name + "'s " + key + " is a container, not a scalar"));
                }
            }
        }
        // Filled by resolveNode with every name some node references; read only after the whole
        // tree is walked.
        java.util.Set<String> referenced = new java.util.HashSet<>();
        // The root may itself carry a "style" member. Its "styles" member passes through
        // resolveNode unchanged and is removed below.
        JsonObject resolved = resolveNode(root, "/", 0, styles, referenced).getAsJsonObject();
        // An unused definition is reported only after every reference has been seen; with several,
        // the first in code-point order is named.
        for (String name : names) {
            if (!referenced.contains(name)) {
                throw new StyleExpander.LowerException("LOWER_STYLE_TABLE",
                        LoweringSpec.styleTableInvalidError(stylesPath, "definition " + name + " is referenced by no node"));
            }
        }
        // Only the root's own "styles" member is dropped; a "styles" key deeper in the tree stays.
        JsonObject stripped = new JsonObject();
        for (Map.Entry<String, JsonElement> e : resolved.entrySet()) {
            if (!STYLES_MEMBER.equals(e.getKey())) {
                stripped.add(e.getKey(), e.getValue());
            }
        }
        return stripped;
    }

    /**
     * Copies one node tree, inlining every "style" reference. A node naming a
     * definition takes the definition's keys in place of the member; an inline
     * key that the definition also carries is refused. "children" recurses with
     * a path naming the index, "template" with a path naming the member;
     * everything else passes through untouched.
     */
    private static JsonElement resolveNode(JsonElement node, String path,
            int depth, JsonObject styles, java.util.Set<String> referenced) {
        // Arrays, primitives, JSON null and a missing value come back as they are, so a non-object
        // "template" or child needs no special case.
        if (node == null || !node.isJsonObject()) {
            return node;
        }
        // The root is depth 0 and each "children" or "template" level adds one, so 256 levels (0
        // to 255) are accepted.
        if (depth >= 256) {
            throw new StyleExpander.LowerException("LOWER_DEPTH_LIMIT",
                    LoweringSpec.nestingTooDeepError("/", String.valueOf(256)));
        }
        JsonObject obj = node.getAsJsonObject();
        JsonObject merged = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (STYLE_MEMBER.equals(key)) {
                // The path always ends in "/", giving paths such as "/children/2/style".
                String stylePath = path + STYLE_MEMBER;
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    throw new StyleExpander.LowerException("LOWER_STYLE_REF", LoweringSpec.styleRefInvalidError(stylePath, "not a string"));
                }
                String refName = value.getAsString();
                if (!styles.has(refName)) {
                    throw new StyleExpander.LowerException("LOWER_STYLE_REF", LoweringSpec.styleRefInvalidError(stylePath, refName + " names no definition"));
                }
                JsonObject definition = styles.getAsJsonObject(refName);
                // Every node key is checked, not just those already copied, so a clash is found
                // whether "style" comes before or after the inline key.
                for (String nodeKey : obj.keySet()) {
                    if (!STYLE_MEMBER.equals(nodeKey) && definition.has(nodeKey)) {
                        throw new StyleExpander.LowerException("LOWER_STYLE_REF", LoweringSpec.styleRefInvalidError(stylePath, "the node also carries inline " + nodeKey));
                    }
                }
                // A name counts as referenced only once its reference has passed every check.
                referenced.add(refName);
                // The definition's keys take the place of "style" in the node's key order.
                for (Map.Entry<String, JsonElement> propEntry : styles.getAsJsonObject(refName).entrySet()) {
                    merged.add(propEntry.getKey(), propEntry.getValue());
                }
            } else if ("children".equals(key) && value.isJsonArray()) {
                JsonArray children = value.getAsJsonArray();
                JsonArray resolvedChildren = new JsonArray();
                for (int i = 0; i < children.size(); i++) {
                    resolvedChildren.add(resolveNode(children.get(i),
                            path + "children/" + i + "/", depth + 1, styles, referenced));
                }
                merged.add(key, resolvedChildren);
            } else if ("template".equals(key)) {
                merged.add(key, resolveNode(value, path + "template/", depth + 1, styles, referenced));
            } else {
                merged.add(key, value);
            }
        }
        return merged;
    }
}
