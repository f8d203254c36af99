package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Resolves the "template" member: each template inherits every x/y/w/h box
 * member it does not state from the node carrying it, and templates and
 * children are resolved recursively.
 */
final class TemplateBoxResolver {
    /** The box members a template may inherit from the node carrying it. */
    private static final List<String> TEMPLATE_BOX_MEMBERS = List.of("x", "y", "w", "h");

    /**
     * Resolves the "template" members of a tree; nesting 256 levels deep or
     * more is refused.
     */
    static JsonObject resolveTemplates(JsonObject node) {
        return resolveTemplates(node, 0);
    }

    /**
     * depth rises by one for each child and for each template, so both kinds of nesting count
     * toward the limit.
     */
    private static JsonObject resolveTemplates(JsonObject node, int depth) {
        // The root is at depth 0, so depths 0 to 255 are allowed.
        if (depth >= 256) {
            throw new StyleExpander.LowerException("LOWER_DEPTH_LIMIT",
                    LoweringSpec.nestingTooDeepError("/", String.valueOf(256)));
        }
        // A new object is built. Members other than children and template are shared with the
        // input, not copied.
        JsonObject resolved = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : node.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // A children member that is not an array is copied as is, as are non-object entries
            // inside one.
            if ("children".equals(key) && value.isJsonArray()) {
                JsonArray children = new JsonArray();
                for (JsonElement child : value.getAsJsonArray()) {
                    children.add(child.isJsonObject() ? resolveTemplates(child.getAsJsonObject(), depth + 1) : child);
                }
                resolved.add(key, children);
            } else if ("template".equals(key) && value.isJsonObject()) {
                // The copy keeps the inherited members out of the input tree.
                JsonObject inherited = value.getAsJsonObject().deepCopy();
                for (String box : TEMPLATE_BOX_MEMBERS) {
                    // Members the template states, even as JSON null, win over the node's values.
                    if (!inherited.has(box) && node.has(box)) {
                        inherited.add(box, node.get(box));
                    }
                }
                // A nested template inherits from this template's box after it has been filled in.
                resolved.add(key, resolveTemplates(inherited, depth + 1));
            } else {
                resolved.add(key, value);
            }
        }
        return resolved;
    }
}
