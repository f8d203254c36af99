package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Derives the cost-certificate summary of a document and encodes it.
 */
final class BundleHeaders {

    /**
     * Derives the cost-certificate summary fields: counts from the node table,
     * the dependency index and the render command stream,
     * {@code perFrameDynamicCount} as the nodes carrying a per-frame key, and
     * {@code requiredFeatures} as the sorted set of 1 when any {@code repeat}
     * node is present and 3 when any per-frame value is present.
     */
    public static CostCertificateEncoder.CostCertificate buildCostCertificate(JsonObject root) {
        TopologySectionEncoder.TopologyColumns nodeTable = UiLowering.buildNodeTable(root);
        StateDependencyEncoder.StateDependency index = DependencyGraphBuilder.buildIndex(root);
        RenderCommandEncoder.RenderCommand stream = RenderCommandBuilder.buildRenderCommands(root);
        // Distinct nodes covered by a dependency entry.
        Set<Integer> dependencyNodes = new TreeSet<>();
        int maxClassCount = 0;
        for (int node : index.depNode()) {
            dependencyNodes.add(node);
        }
        for (int count : index.depCount()) {
            maxClassCount = Math.max(maxClassCount, count);
        }
        int nodeCount = nodeTable.nodeCount();
        // Nodes not named by any dependency entry; e.g. 10 nodes with entries on 3 distinct nodes
        // gives 7.
        int runtimeNodeCount = nodeCount - dependencyNodes.size();
        int perFrameDynamicCount = 0;
        boolean hasRepeat = false;
        List<JsonObject> allNodes = new ArrayList<>();
        // Child paths take the form "/", "/0/", "/0/1/", the same shape passed to childrenOf and
        // tagOf.
        collectNodes(root, "/", allNodes);
        for (JsonObject node : allNodes) {
            if (hasPerFrameKey(node)) {
                perFrameDynamicCount++;
            }
            if ("repeat".equals(UiLowering.tagOf(node, "/"))) {
                hasRepeat = true;
            }
        }
        // The sorted set keeps the feature list ascending, so 1 comes before 3 whatever order the
        // checks run in.
        SortedSet<Integer> features = new TreeSet<>();
        if (hasRepeat) {
            features.add(1);
        }
        if (perFrameDynamicCount > 0) {
            features.add(3);
        }
        int[] featureArray = new int[features.size()];
        int fi = 0;
        for (int f : features) {
            featureArray[fi++] = f;
        }
        // The fourth field is the node count only when no repeat node exists, otherwise 0; the two
        // fields before the features are always 0.
        return new CostCertificateEncoder.CostCertificate(
                runtimeNodeCount, dependencyNodes.size(), maxClassCount, hasRepeat ? 0 : nodeCount,
                countTransitions(stream.materialSlot()), countTransitions(stream.clipId()),
                perFrameDynamicCount, 0, 0, featureArray);
    }

    /** Number of adjacent unequal steps in one parallel column. */
    private static int countTransitions(int[] column) {
        int transitions = 0;
        // An empty or single-element column gives 0; e.g. [2, 2, 5, 5, 2] gives 2.
        for (int i = 1; i < column.length; i++) {
            if (column[i] != column[i - 1]) {
                transitions++;
            }
        }
        return transitions;
    }

    /** True when any per-frame key is present directly on the node. */
    private static boolean hasPerFrameKey(JsonObject node) {
        // Only the node's own top-level keys count; a per-frame key nested inside a value does
        // not.
        for (String key : LoweringSpec.PER_FRAME_KEYS) {
            if (node.has(key)) {
                return true;
            }
        }
        return false;
    }

    /** Collects every node of a tree in preorder (root, then each child's subtree in document order). */
    private static void collectNodes(JsonObject node, String path, List<JsonObject> out) {
        out.add(node);
        List<JsonObject> children = UiLowering.childrenOf(node, path);
        for (int i = 0; i < children.size(); i++) {
            collectNodes(children.get(i), path + i + "/", out);
        }
    }

    /** Builds the cost certificate and encodes it. */
    public static byte[] encode(JsonObject root) {
        return CostCertificateEncoder.encode(buildCostCertificate(root));
    }
}
