package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the image-bearing "islands" of a canonical document: the nodes that
 * carry an {@code imageKey} or a {@code bgImageKey} property.
 *
 * <p>The document is copied first; the image properties are stripped from the
 * copy, and every island is recorded with its breadth-first node index, the
 * node's classes, the image id and how the image fits its box.
 */
public final class IslandExtractor
{
    /**
     * Island fit: the image is contained in its box (the default).
     */
    public static final int FIT_CONTAIN = 0;

    /**
     * Island fit: the image covers its box.
     */
    public static final int FIT_COVER = 1;

    /**
     * Island fit of a {@code bgImageKey} island whose {@code bgImageFit} is
     * {@code "contain"}.
     */
    public static final int BG_FIT_CONTAIN = 2;

    static final String BG_IMAGE_FIT_BINDING = "bgImageFitKey";

    /**
     * @param document
     *            the canonical document; it is not modified
     * @return a copy of the document with the island properties removed,
     *         paired with every island found in it, in visit order
     */
    public static IslandDocument extractIslands(JsonObject document)
    {
        // Round-tripping through text gives a deep copy, so the removals below change only the
        // copy and the caller's document stays as it was.
        JsonObject clone = JsonParser.parseString(document.toString()).getAsJsonObject();
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        nodes.add(clone);
        paths.add("/");
        List<Island> islands = new ArrayList<>();
        // Breadth-first walk: a node's index is its position in visit order.
        for (int index = 0; index < nodes.size(); index++)
        {
            JsonObject node = nodes.get(index);
            String path = paths.get(index);
            Island island = extractIsland(node, index);
            if (island != null)
            {
                islands.add(island);
            }
            List<JsonObject> children = UiLowering.childrenOf(node, path);

            for (int c = 0; c < children.size(); c++)
            {
                nodes.add(children.get(c));
                // Paths nest by child position: child 2 of the root's child 0 gets "/0/2/".
                paths.add(path + c + "/");
            }
        }
        // The island list is made unmodifiable; the cloned document stays mutable for the caller.
        return new IslandDocument(clone, List.copyOf(islands));
    }

    //----------------------------------------------------------
    // Per-node extraction
    //----------------------------------------------------------

    /**
     * Removes {@code imageKey}, {@code bgImageKey} and {@code bgImageFitKey}
     * from an island node.
     *
     * @return the island rooted at {@code node}, or null when the node
     *         carries neither {@code imageKey} nor {@code bgImageKey}
     */
    private static Island extractIsland(JsonObject node, int index)
    {
        String imageKey = getString(node, "imageKey");
        String bgImageKey = getString(node, "bgImageKey");
        // Read before the removals below, because they drop it from the node.
        String fitKey = getString(node, "bgImageFitKey");
        if (imageKey == null && bgImageKey == null)
        {
            return null;
        }
        // All three properties go once either image key is present, including a bgImageFitKey on
        // an imageKey island, whose value is then dropped.
        node.remove("imageKey");
        node.remove("bgImageKey");
        node.remove("bgImageFitKey");

        List<String> classes = DependencyGraphBuilder.readClasses(node);
        // When a node has both keys, imageKey wins and the bgImageKey value is discarded.
        if (imageKey != null)
        {
            // Only "cover" changes the fit; a missing or other imageFit gives FIT_CONTAIN, never
            // BG_FIT_CONTAIN. imageFit itself stays on the node.
            int fit = "cover".equals(getString(node, "imageFit")) ? FIT_COVER : FIT_CONTAIN;
            return new Island(index, classes, "imageKey", imageKey, fit, null);
        }

        return new Island(index, classes, "bgImageKey", bgImageKey, parseFit(getString(node, "bgImageFit")), fitKey);
    }

    private static int parseFit(String fitValue)
    {
        if ("cover".equals(fitValue))
        {
            return FIT_COVER;
        }
        // An explicit "contain" (2) is kept apart from a missing or unknown value (0).
        return "contain".equals(fitValue) ? BG_FIT_CONTAIN : FIT_CONTAIN;
    }

    //----------------------------------------------------------
    // Json plumbing
    //----------------------------------------------------------

    private static String getString(JsonObject object, String key)
    {
        JsonElement value = object.get(key);
        // Numbers, booleans and JSON null read as absent, so a node whose imageKey is not a string
        // is no island and keeps the property.
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString())
        {
            return value.getAsString();
        }
        return null;
    }

    //----------------------------------------------------------
    // Data
    //----------------------------------------------------------

    /**
     * One extracted image-bearing node.
     *
     * @param node
     *            breadth-first index of the node within the document
     * @param classes
     *            the node's classes
     * @param key
     *            the property the image id came from -- {@code "imageKey"}
     *            or {@code "bgImageKey"}
     * @param name
     *            the image id
     * @param fit
     *            {@link IslandExtractor#FIT_COVER} for a {@code "cover"} fit,
     *            {@link IslandExtractor#BG_FIT_CONTAIN} for a
     *            {@code bgImageFit} of {@code "contain"},
     *            {@link IslandExtractor#FIT_CONTAIN} otherwise
     * @param fitName
     *            the node's {@code bgImageFitKey} for a {@code bgImageKey}
     *            island; null for an {@code imageKey} island
     */
    public record Island(
            int node,
            List<String> classes,
            String key,
            String name,
            int fit,
            String fitName)
    {
        public int getNode()
        {
            return node;
        }

        public List<String> getClasses()
        {
            return classes;
        }

        public String getKey()
        {
            return key;
        }

        public String getName()
        {
            return name;
        }

        public int getFit()
        {
            return fit;
        }

        public String getFitName()
        {
            return fitName;
        }
    }

    /**
     * @param document
     *            the copied document with the island properties removed
     * @param islands
     *            in visit order, possibly empty
     */
    public record IslandDocument(JsonObject document, List<Island> islands)
    {
        public JsonObject getDocument()
        {
            return document;
        }

        public List<Island> getIslands()
        {
            return islands;
        }
    }
}
