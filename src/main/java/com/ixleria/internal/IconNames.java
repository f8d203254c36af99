package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The icons a document uses, and the resource handle table of its icons and
 * background images.
 */
final class IconNames {

    private IconNames() {}

    /**
     * The icon keys of the tree's {@code icon} nodes, breadth-first, each once
     * in order of first use; the order is the vector program's op order.
     */
    static List<String> namesOf(JsonObject tree) {
        // nodes and paths are parallel lists used as a queue: children are appended while i walks
        // forward, which gives breadth-first order.
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        nodes.add(tree);
        paths.add("/");
        List<String> names = new ArrayList<>();
        // The size is re-read on every pass because children are appended inside the loop.
        for (int i = 0; i < nodes.size(); i++) {
            String key = UiLowering.iconKey(nodes.get(i), paths.get(i));
            // A key is kept only at its first use, so later repeats do not change the order.
            if (key != null && !names.contains(key)) {
                names.add(key);
            }
            List<JsonObject> children = UiLowering.childrenOf(nodes.get(i), paths.get(i));
            for (int c = 0; c < children.size(); c++) {
                nodes.add(children.get(c));
                // A child's path is its parent's path plus its index and a slash; the third child
                // of "/0/" is "/0/2/".
                paths.add(paths.get(i) + c + "/");
            }
        }
        return names;
    }

    /**
     * One handle per resource the document draws: its icons, in
     * {@link #namesOf} order, then its background images, in
     * {@link BackgroundImages} order. Each carries its catalog content hash
     * and the first generation.
     */
    static ResourceHandleEncoder.ResourceHandle buildResourceHandle(JsonObject tree) {
        List<String> icons = namesOf(tree);
        List<String> images = BackgroundImages.collectBackgroundHashes(tree);
        // Icons take rows 0 to icons.size() - 1 and images take the rest, so row i of an image
        // reads images[i - icons.size()].
        int rows = icons.size() + images.size();
        int[] kind = new int[rows];
        int[] generation = new int[rows];
        byte[][] contentHash = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            boolean icon = i < icons.size();
            kind[i] = icon ? IconCatalog.ICON_KIND : TextureCatalog.IMAGE_KIND;
            generation[i] = 1;
            contentHash[i] = fromHex(icon
                    ? IconCatalog.CONTENT_HASH.get(icons.get(i))
                    : TextureCatalog.CONTENT_HASH.get(images.get(i - icons.size())));
        }
        return new ResourceHandleEncoder.ResourceHandle(kind, generation, contentHash);
    }

    /** Builds the resource handle table and encodes it. */
    static byte[] encodeResourceHandle(JsonObject tree) {
        return ResourceHandleEncoder.encode(buildResourceHandle(tree));
    }

    private static byte[] fromHex(String hex) {
        // Each byte takes two hex digits; the integer division drops an odd trailing digit.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
