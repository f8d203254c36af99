/*
 * Computes per-node hit-testing data for a JSON UI tree and encodes it to bytes. buildHitData
 * numbers nodes breadth-first, lists those numbers in post order and reads each node's click,
 * wheel and drag reference counts from the interaction pool. It turns these into flag bits, and
 * nodes with nonzero flags get consecutive hit-order numbers in post order.
 */
package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Builds hit data from a tree of JSON nodes.
final class HitDataBuilder {

    /**
     * Appends each node's breadth-first index after those of all its descendants, so children come
     * before their parent; indexOfNode finds the node in the list built by buildHitData.
     */
    private static void collectPostOrder(JsonObject node, List<JsonObject> all, List<Integer> order) {
        for (JsonObject child : UiLowering.childrenOf(node, "/")) {
            collectPostOrder(child, all, order);
        }
        order.add(UiLowering.indexOfNode(all, node));
    }

    /**
     * Slots are never hit-testable, even when marked clickable or referenced by a click.
     */
    private static boolean isHitTestable(JsonObject node, String inst, int clickRefCount) {
        boolean declared = UiLowering.booleanFlag(node, "clickable")
                || clickRefCount != 0
                || LoweringSpec.HIT_TESTABLE_TAGS.contains(UiLowering.tagOf(node, inst));
        return declared && !UiLowering.booleanFlag(node, "isSlot");
    }

    // Bit 2: hit-testable, bit 4: has a wheel reference, bit 8: has a drag reference.
    private static int computeFlags(JsonObject node, String inst, int clickCount, int wheelCount, int dragCount) {
        // Example: a clickable node with one drag reference and no wheel reference yields 2|8 =
        // 10.
        int v = 0;
        if (isHitTestable(node, inst, clickCount)) {
            v |= 2;
        }
        if (wheelCount != 0) {
            v |= 4;
        }
        if (dragCount != 0) {
            v |= 8;
        }
        return v;
    }

    public static HitSemanticEncoder.HitSemantic buildHitData(JsonObject root) {
        // Breadth-first walk; each node's instance path is its parent's path plus its child index.
        final List<JsonObject> all = new ArrayList<>();
        final List<String> instances = new ArrayList<>();
        all.add(root);
        instances.add("/");
        for (int i = 0; i < all.size(); i++) {
            String inst = instances.get(i);
            List<JsonObject> kids = UiLowering.childrenOf(all.get(i), inst);
            for (int k = 0; k < kids.size(); k++) {
                all.add(kids.get(k));
                // The root is "/", its second child "/1/" and that child's first child "/1/0/".
                instances.add(inst + k + "/");
            }
        }

        final List<Integer> renderOrder = new ArrayList<>();
        collectPostOrder(root, all, renderOrder);

        InteractionPoolBuilder.PoolResult pools = InteractionPoolBuilder.buildPool(root);

        int[] flags = new int[all.size()];
        // Pool arrays are read at the breadth-first index i, so their positions must match the
        // numbering in all.
        for (int i = 0; i < all.size(); i++) {
            flags[i] = computeFlags(all.get(i), instances.get(i),
                    pools.getClickRefPerNode()[i],
                    pools.getWheelRefPerNode()[i],
                    pools.getDragRefPerNode()[i]);
        }

        // Number the nodes with nonzero flags in post order; nodes with flags=0 get -1.
        int[] hitOrder = new int[all.size()];
        Arrays.fill(hitOrder, -1);
        int p = 0;
        for (int node : renderOrder) {
            if (flags[node] != 0) {
                // Example: three nodes in post order with flags 2, 0 and 8 get hit orders 0, -1
                // and 1.
                hitOrder[node] = p++;
            }
        }

        int[] roleId = new int[all.size()];
        int[] labelRef = new int[all.size()];
        int[] semanticFlags = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            roleId[i] = 0;
            labelRef[i] = 0;
            // Bit 1 marks a slot; because slots are not hit-testable, a slot can carry only bits
            // 1, 4 and 8.
            semanticFlags[i] = flags[i] | (UiLowering.booleanFlag(all.get(i), "isSlot") ? 1 : 0);
        }

        return new HitSemanticEncoder.HitSemantic(
                hitOrder, roleId, semanticFlags, labelRef,
                pools.getClickRefPerNode(),
                pools.getWheelRefPerNode(),
                pools.getDragRefPerNode()
        );
    }

    public static byte[] serialize(JsonObject root) {
        return HitSemanticEncoder.encode(buildHitData(root));
    }
}
