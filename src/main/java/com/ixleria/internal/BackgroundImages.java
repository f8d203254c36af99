/*
 * Collects the distinct background image ids used across a UI tree, checking each node's image
 * settings on the way. collectBackgroundHashes visits every node through UiLowering.childrenOf and
 * passes it to resolveBackgroundImage. That method returns the node's image id, returns null when
 * the node has none, or throws a LoweringException for unsupported or mismatched settings. The
 * first exception ends the whole walk.
 */
package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class BackgroundImages {

    private static final int FIXED_POINT_SCALE = 64;

   // Breadth-first walk; each node's path is its parent's path plus its child index.
   static List<String> collectBackgroundHashes(JsonObject root) {
        // stack and paths are parallel lists: entry i of one belongs to entry i of the other, and
        // both grow while the loop is still reading them.
        List<JsonObject> stack = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        stack.add(root); paths.add("/");
        List<String> hashes = new ArrayList<>();
        for (int i = 0; i < stack.size(); i++) {
            JsonObject n = stack.get(i);
            String p = paths.get(i);
            String bg = resolveBackgroundImage(n, p);
            // The contains check keeps ids unique in first-seen order, at the cost of a linear
            // scan for each node.
            if (bg != null && !hashes.contains(bg)) hashes.add(bg);
            List<JsonObject> kids = UiLowering.childrenOf(n, p);
            // For example, the root's second child gets the path "/1/" and that child's first
            // child gets "/1/0/".
            for (int c = 0; c < kids.size(); c++) { stack.add(kids.get(c)); paths.add(p + c + "/"); }
        }
        return hashes;
    }

   static String resolveBackgroundImage(JsonObject n, String path) {
        for (String k : new String[] {"imageKey", "bgImageKey"})
            if (n.has(k)) throw new UiLowering.LoweringException("LOWER_IMAGE_BINDING_NOT_IMPLEMENTED", LoweringSpec.imageHandlerError(path, k));
        JsonElement bgEl = n.get("bgImage");
        if (bgEl == null || !bgEl.isJsonPrimitive() || !bgEl.getAsJsonPrimitive().isString()) return null;
        String bg = bgEl.getAsString();
        if (bg.isEmpty()) return null;
        JsonElement fit = n.get("bgImageFit");
        // A JSON null fit counts as absent; any other value, even an empty string, is rejected.
        if (fit != null && !fit.isJsonNull())
            throw new UiLowering.LoweringException("LOWER_IMAGE_FIT_NOT_IMPLEMENTED", LoweringSpec.bgImageFitError(path, fit.toString()));
        if (!TextureCatalog.CONTENT_HASH.containsKey(bg))
            throw new UiLowering.LoweringException("LOWER_UNKNOWN_IMAGE", LoweringSpec.imageNotInTableError(path, bg));
        int[] size = TextureCatalog.getSize(bg);
        int w = UiLowering.canonNumber(n, "w", path), h = UiLowering.canonNumber(n, "h", path);
        // The box must match the image exactly: an 8x8 texture needs w and h both equal to 512.
        if (w != size[0] * FIXED_POINT_SCALE || h != size[1] * FIXED_POINT_SCALE)
            throw new UiLowering.LoweringException("LOWER_IMAGE_FIT_NOT_IMPLEMENTED", LoweringSpec.bgImageFitError(path,
                "box " + (w / FIXED_POINT_SCALE) + "x" + (h / FIXED_POINT_SCALE) + " is not the image's " + size[0] + "x" + size[1]));
        return bg;
    }
}
