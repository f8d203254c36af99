package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the State Section dependency index: nodes are numbered in
 * breadth-first order, and each {@code (kind, name)} key maps to the
 * indices of the nodes that depend on it plus a phase bit mask.
 *
 * <p>The artifact format itself lives in {@link StateDependencyEncoder}.</p>
 */
final class DependencyGraphBuilder {

    /** Build a populated State Section from a resolved flow tree. */
    public static StateDependencyEncoder.StateDependency buildIndex(JsonObject doc) {
        // The packed index and the node-order class list come from two separate walks of the same
        // document, so node ids agree between them.
        IndexResult r = indexNodes(doc);
        return packIndex(r.getDependents(), r.getMasks());
    }

    /**
     * The raw, unfiltered class array of every indexed node, in node
     * order.
     */
    static List<List<String>> classesOfNode(JsonObject doc) {
        return indexNodes(doc).getClassesOfNode();
    }

    /**
     * Nodes are numbered by their position in the nodes list. Path strings look like "/" for the
     * root and "/0/2/" for its first child's third child.
     */
    private static IndexResult indexNodes(JsonObject doc) {
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        nodes.add(doc);
        paths.add("/");
        Map<NodeKey, List<Integer>> deps = new LinkedHashMap<>();
        Map<NodeKey, Integer> masks = new LinkedHashMap<>();
        // nodes grows while this loop runs, because children are appended at the end. Re-reading
        // size() each pass is what makes the numbering breadth-first.
        for (int id = 0; id < nodes.size(); id++) {
            JsonObject node = nodes.get(id);
            String path = paths.get(id);
            // Keyed dependencies in sorted key order.
            List<String> keys = new TreeSet<>(LoweringSpec.KEY_PHASES.keySet()).stream().toList();
            // Iterating keys in sorted order makes the first-seen order of keys in deps, and so
            // the packed entry order, independent of map iteration order.
            for (String key : keys) {
                JsonElement lit = node.get(key);
                if (lit == null) {
                    continue;
                }
                // A present but non-string value is an error, not a skip. The reported pointer is
                // the node path plus the key, e.g. "/0/" + key.
                if (!lit.isJsonPrimitive() || !lit.getAsJsonPrimitive().isString()) {
                    throw new UiLowering.LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                        LoweringSpec.unknownValueError(path + key, lit.toString()));
                }
                NodeKey nk = new NodeKey(LoweringSpec.SLOT_KINDS.get(key), lit.getAsString());
                // Ids are appended in node order, so every dependents list is non-decreasing.
                deps.computeIfAbsent(nk, k -> new ArrayList<>()).add(id);
                // A key's mask is the OR over all its occurrences, so it covers every phase any
                // dependent needs.
                masks.merge(nk, phaseBits(LoweringSpec.KEY_PHASES.get(key)), (a, b) -> a | b);
            }
            // One mask per node is shared by all of its retained classes. Class keys use kind 0,
            // which keeps them apart from slot keys.
            int nodeMask = phaseMask(node);
            for (String c : filterClasses(node)) {
                NodeKey nk = new NodeKey(0, c);
                deps.computeIfAbsent(nk, k -> new ArrayList<>()).add(id);
                masks.merge(nk, nodeMask, (a, b) -> a | b);
            }
            List<JsonObject> children = UiLowering.childrenOf(node, path);
            for (int i = 0; i < children.size(); i++) {
                nodes.add(children.get(i));
                paths.add(path + i + "/");
            }
        }
        // Raw inverse class lookup: the unfiltered class array per node.
        List<List<String>> classesOfNode = new ArrayList<>();
        // classesOfNode is indexed by node id and ignores the retained-name filter, unlike the
        // class keys in deps.
        for (JsonObject n : nodes) {
            classesOfNode.add(readClasses(n));
        }
        return new IndexResult(deps, masks, classesOfNode);
    }

    /**
     * The node's raw {@code classes} array, read without retained-name
     * filtering; non-string entries are skipped. Absent or non-array
     * yields an empty list.
     */
    static List<String> readClasses(JsonObject node) {
        JsonElement cls = node.get("classes");
        if (cls == null || !cls.isJsonArray()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement e : cls.getAsJsonArray()) {
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                out.add(e.getAsString());
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    private static StateDependencyEncoder.StateDependency packIndex(
            Map<NodeKey, List<Integer>> deps,
            Map<NodeKey, Integer> masks) {
        List<Integer> offsets = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        List<Integer> phases = new ArrayList<>();
        List<Integer> kinds = new ArrayList<>();
        List<byte[]> names = new ArrayList<>();
        List<Integer> idList = new ArrayList<>();
        // Entries follow first-registration order. Example: A→[0,3], B→[1] gives offsets [0,2],
        // lengths [2,1] and ids [0,3,1].
        for (Map.Entry<NodeKey, List<Integer>> e : deps.entrySet()) {
            offsets.add(idList.size());
            lengths.add(e.getValue().size());
            // Every key in deps was also merged into masks in the same step, so this lookup always
            // finds a value.
            phases.add(masks.get(e.getKey()));
            kinds.add(e.getKey().getKind());
            names.add(digestNode(e.getKey()));
            idList.addAll(e.getValue());
        }
        return new StateDependencyEncoder.StateDependency(
            UiLowering.toIntArray(offsets),
            UiLowering.toIntArray(lengths),
            UiLowering.toIntArray(phases),
            UiLowering.toIntArray(kinds),
            names.toArray(new byte[0][]),
            UiLowering.toIntArray(idList));
    }

    private static List<String> filterClasses(JsonObject node) {
        JsonElement cls = node.get("classes");
        if (cls == null || !cls.isJsonArray()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement e : cls.getAsJsonArray()) {
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                String s = e.getAsString();
                if (isRetainedClass(s)) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /**
     * A name is kept if it matches any exact name, prefix or suffix. The checks are tried in that
     * order and the first hit wins.
     */
    private static boolean isRetainedClass(String name) {
        if (RetainedNames.EXACT.contains(name)) {
            return true;
        }
        for (String p : RetainedNames.PREFIX) {
            if (name.startsWith(p)) {
                return true;
            }
        }
        for (String s : RetainedNames.SUFFIX) {
            if (name.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    /** sha256(kind ‖ 0x00 ‖ name)[0:16]. */
    private static byte[] digestNode(NodeKey k) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Only the low 8 bits of the kind are hashed, so kinds must fit in a byte to yield
            // distinct digests. The 0x00 byte separates the kind from the name.
            md.update((byte) k.getKind());
            md.update((byte) 0);
            md.update(k.getName().getBytes(StandardCharsets.UTF_8));
            // Only the first 16 of the 32 SHA-256 bytes are kept.
            return Arrays.copyOf(md.digest(), 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * The phase mask for a node's class dependencies: the text phases,
     * plus {@code MEASURE} when the node auto-sizes, closed over the
     * phase edges (see {@link #phaseBits(List)}).
     */
    private static int phaseMask(JsonObject node) {
        // The list is copied so that adding MEASURE never changes TEXT_PHASES itself.
        List<String> direct = new ArrayList<>(LoweringSpec.TEXT_PHASES);
        if (hasAutoSize(node)) {
            direct.add("MEASURE");
        }
        return phaseBits(direct);
    }

    private static boolean hasAutoSize(JsonObject node) {
        for (String flag : LoweringSpec.AUTO_SIZE_FLAGS) {
            if (UiLowering.booleanFlag(node, flag)) {
                return true;
            }
        }
        // Geometry fields set to the string "auto" also auto-size.
        for (String f : LoweringSpec.AUTO_SIZE_VALUED) {
            JsonElement v = node.get(f);
            // Only the exact, case-sensitive string "auto" counts.
            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
                    && "auto".equals(v.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Closes the seed phases over PHASE_EDGES and ORs their PHASE_BITS. */
    private static int phaseBits(List<String> seeds) {
        // The reached set stops cycles in PHASE_EDGES. Seeds are included in the result even when
        // they have no edges.
        Set<String> reached = new LinkedHashSet<>(seeds);
        Deque<String> queue = new ArrayDeque<>(seeds);
        while (!queue.isEmpty()) {
            String p = queue.poll();
            for (String next : LoweringSpec.PHASE_EDGES.getOrDefault(p, List.of())) {
                if (reached.add(next)) {
                    queue.add(next);
                }
            }
        }
        int mask = 0;
        for (String p : reached) {
            // Every reachable phase must have an entry in PHASE_BITS, or unboxing here fails.
            mask |= LoweringSpec.PHASE_BITS.get(p);
        }
        return mask;
    }

    /** Encodes the State Section for {@code doc}. */
    public static byte[] serialize(JsonObject doc) {
        return StateDependencyEncoder.encode(buildIndex(doc));
    }

    /** A dependency key: slot kind (0 for classes) and name. */
    record NodeKey(int kind, String name) {
        public int getKind() { return kind; }
        public String getName() { return name; }
    }

    /**
     * The index build's output: the unfiltered dependency maps, plus the
     * raw class array per node.
     */
    record IndexResult(
            Map<NodeKey, List<Integer>> dependents,
            Map<NodeKey, Integer> masks,
            List<List<String>> classesOfNode) {
        public Map<NodeKey, List<Integer>> getDependents() { return dependents; }
        public Map<NodeKey, Integer> getMasks() { return masks; }
        public List<List<String>> getClassesOfNode() { return classesOfNode; }
    }
}
