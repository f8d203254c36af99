package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lowers a document's JSON tree to the bundle: style expansion, the
 * breadth-first node table, every section, and the container that holds them.
 */
public final class UiLowering {

    /** A lowering violation with its stable error code. */
    public static final class LoweringException extends RuntimeException {
        public final String code;

        public LoweringException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Maximum children per node. */
    private static final int MAX_CHILDREN = 65_536;

    /**
     * Expands the styles of a raw tree; an expansion failure is rethrown as a
     * {@link LoweringException} with the same code and message.
     */
    public static StyleExpander.ExpandedDocument parseTree(JsonObject rawTree) {
        try {
            return StyleExpander.expandStyles(rawTree);
        } catch (StyleExpander.LowerException failure) {
            // The original code is kept so callers see the same stable code.
            throw new LoweringException(failure.code, failure.getMessage());
        }
    }

    /** Encodes the document's node table as the topology section bytes. */
    public static byte[] encodeTree(StyleExpander.ExpandedDocument document) {
        return TopologySectionEncoder.encode(toNodeTable(document));
    }

    /**
     * The node table of an expanded document: per-node {@code parent},
     * {@code child_start}, {@code child_count}, {@code node_type} and
     * {@code flags} columns.
     */
    public static TopologySectionEncoder.TopologyColumns toNodeTable(StyleExpander.ExpandedDocument document) {
        return buildNodeTable(document.getRoot());
    }

    /**
     * Core of {@link #toNodeTable}; walks the tree breadth-first, children in
     * document order, and enforces the child, depth and node limits.
     */
    static TopologySectionEncoder.TopologyColumns buildNodeTable(JsonObject root) {
        List<JsonObject> order = new ArrayList<>();
        List<String> orderPath = new ArrayList<>();
        List<Integer> depth = new ArrayList<>();
        List<Integer> parentIndex = new ArrayList<>();
        List<Integer> childStart = new ArrayList<>();
        List<Integer> childCount = new ArrayList<>();
        List<Integer> typeIds = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        order.add(root);
        orderPath.add("/");
        depth.add(0);
        parentIndex.add(-1);
        // order grows during the loop, so nodes are numbered breadth-first. Each node's children
        // get consecutive indices.
        for (int cursor = 0; cursor < order.size(); cursor++) {
            JsonObject node = order.get(cursor);
            String path = orderPath.get(cursor);
            // tag-free nodes lower as the default div
            typeIds.add(tagTypeId(node, path));
            List<JsonObject> children = childrenOf(node, path);
            // Exactly MAX_CHILDREN children is still allowed.
            if (children.size() > MAX_CHILDREN) {
                throw new LoweringException("LOWER_CHILD_LIMIT",
                        LoweringSpec.tooManyChildrenError(path, String.valueOf(children.size()), String.valueOf(MAX_CHILDREN)));
            }
            // Only checked when the node has children. Their depth, parent depth + 1, must stay
            // below MAX_DEPTH.
            if (!children.isEmpty() && depth.get(cursor) + 1 >= CanonicalMessages.MAX_DEPTH) {
                throw new LoweringException("LOWER_DEPTH_LIMIT",
                        LoweringSpec.nestingTooDeepError(path, String.valueOf(CanonicalMessages.MAX_DEPTH)));
            }
            // Checked before the children are appended, so order never exceeds MAX_NODES. A
            // template child counts too.
            if (order.size() + children.size() > CanonicalMessages.MAX_NODES) {
                throw new LoweringException("LOWER_NODE_LIMIT",
                        LoweringSpec.tooManyNodesError(String.valueOf(CanonicalMessages.MAX_NODES)));
            }
            // A node's children are appended together right after this, so they occupy
            // order.size() onward. A leaf records 0.
            childStart.add(children.isEmpty() ? 0 : order.size());
            childCount.add(children.size());
            flags.add(flagsFor(node, !children.isEmpty(), path));
            for (int ci = 0; ci < children.size(); ci++) {
                order.add(children.get(ci));
                orderPath.add(path + ci + "/");
                depth.add(depth.get(cursor) + 1);
                // cursor is always below the new index, which meets the topology's
                // parent-before-child rule.
                parentIndex.add(cursor);
            }
        }
        return new TopologySectionEncoder.TopologyColumns(toIntArray(parentIndex), toIntArray(childStart),
                toIntArray(childCount), toIntArray(typeIds), toIntArray(flags));
    }

    /**
     * Maps a node's tag to its node type id. Tags without a lowering yet and
     * tags without a type id are typed lowering errors.
     */
    private static int tagTypeId(JsonObject object, String path) {
        String tag = tagOf(object, path);
        if (LoweringSpec.NOT_LOWERED_YET.contains(tag)) {
            throw new LoweringException("LOWER_NOT_IMPLEMENTED", LoweringSpec.tagNotLoweredError(path, tag));
        }
        Integer typeId = LoweringSpec.TAG_TYPE_IDS.get(tag);
        if (typeId == null) {
            throw new LoweringException("LOWER_UNKNOWN_TAG", LoweringSpec.tagNoTypeIdError(path, tag));
        }
        return typeId;
    }

    /**
     * Materializes one node's flag bits: bit 0 has children, bit 1 set only
     * for a boolean {@code visible:false}, bit 2 scroll enabled — set on a
     * {@code scroll} tag or a {@code scrollKey} node unless it sets
     * {@code scrollbar:false}.
     */
    private static int flagsFor(JsonObject object, boolean hasChildren, String path) {
        int flags = hasChildren ? 1 : 0;
        JsonElement visible = object.get("visible");
        // Only a JSON boolean false sets this bit. A string "false", 0 or null leaves it clear.
        if (visible != null && visible.isJsonPrimitive() && visible.getAsJsonPrimitive().isBoolean() && !visible.getAsBoolean()) {
            flags |= 2;
        }
        String tag = tagOf(object, path);
        // scrollbarEnabled is evaluated only for scroll nodes, so a non-boolean scrollbar
        // elsewhere never throws.
        if (("scroll".equals(tag) || object.has("scrollKey")) && scrollbarEnabled(object, path)) {
            flags |= 4;
        }
        return flags;
    }

    /** A scrolling node's scrollbar flag: absent or null means enabled; otherwise it must be a boolean. */
    private static boolean scrollbarEnabled(JsonObject object, String path) {
        JsonElement scrollbar = object.get("scrollbar");
        if (scrollbar == null || scrollbar.isJsonNull()) {
            return true;
        }
        if (!scrollbar.isJsonPrimitive() || !scrollbar.getAsJsonPrimitive().isBoolean()) {
            throw new LoweringException("LOWER_SCISSOR_NOT_BOOLEAN", path + ": scrollbar is " + scrollbar + ", not a boolean");
        }
        return scrollbar.getAsBoolean();
    }

    /**
     * Normalized children in document order — the {@code children} array
     * plus a {@code template} object as the trailing child. A non-array
     * {@code children} or a non-object entry is a typed error; a
     * {@code template} that is not an object is ignored.
     */
    static List<JsonObject> childrenOf(JsonObject node, String path) {
        JsonElement children = node.get("children");
        List<JsonObject> result = new ArrayList<>();
        if (children != null) {
            if (!children.isJsonArray()) {
                throw new LoweringException("LOWER_CHILDREN_TYPE", LoweringSpec.childrenNotArrayError(path));
            }
            JsonArray array = children.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                if (!array.get(i).isJsonObject()) {
                    // The error path is the parent path followed directly by the index, e.g. "/0/"
                    // + 2 gives "/0/2".
                    throw new LoweringException("LOWER_CHILD_TYPE", LoweringSpec.childNotObjectError(path + i));
                }
                result.add(array.get(i).getAsJsonObject());
            }
        }
        JsonElement template = node.get("template");
        // The template always comes last, after every children entry. A non-object template is
        // dropped without error.
        if (template != null && template.isJsonObject()) {
            result.add(template.getAsJsonObject());
        }
        return result;
    }

    static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * A canonical number read through {@link CanonicalJson}; a missing key
     * reads as {@code 0}, and a value that is not a primitive is a canonical
     * error.
     */
    static int canonNumber(JsonObject object, String key, String path) {
        JsonElement value = object.get(key);
        if (value == null) {
            // Only absence reads as 0. A JSON null is a non-primitive and throws.
            return 0;
        }
        if (!value.isJsonPrimitive()) {
            throw new CanonicalJson.CanonicalException("CANON_NOT_A_NUMBER", CanonicalMessages.notANumberMessage(path + key));
        }
        return CanonicalJson.toFixed(value.getAsJsonPrimitive(), path + key);
    }

    /** Identity position in the already-materialized breadth-first order. */
    static int indexOfNode(List<JsonObject> order, JsonObject target) {
        for (int i = 0; i < order.size(); i++) {
            // Compared by identity, so two structurally equal nodes keep distinct positions. The
            // scan is linear.
            if (order.get(i) == target) {
                return i;
            }
        }
        throw new IllegalStateException("node not in the breadth-first order");
    }

    /**
     * Whether a node carries a flag literally equal to {@code true} (absence
     * and any other value read as false).
     */
    static boolean booleanFlag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    /**
     * A node's {@code tag}: absent means {@code div}; set, it must be a
     * string.
     */
    static String tagOf(JsonObject object, String path) {
        JsonElement tag = object.get("tag");
        if (tag == null) {
            // An absent tag defaults to div. A JSON null tag is not absent and throws.
            return "div";
        }
        if (tag.isJsonPrimitive() && tag.getAsJsonPrimitive().isString()) {
            return tag.getAsString();
        }
        throw new LoweringException("LOWER_MISSING_TAG", LoweringSpec.missingTagError(path));
    }

    /**
     * The icon key of a node whose tag is {@code icon}: qualified names pass
     * through, bare names get the {@code manta:} prefix; the key must exist in
     * {@link IconCatalog}. Non-icon nodes and icons without a string name read
     * as null.
     */
    static String iconKey(JsonObject object, String path) {
        if (!"icon".equals(tagOf(object, path))) {
            return null;
        }
        JsonElement icon = object.get("icon");
        if (icon == null || !icon.isJsonPrimitive() || !icon.getAsJsonPrimitive().isString()) {
            return null;
        }
        String name = icon.getAsString();
        // For example, "play" becomes "manta:play" and "pack:play" stays as is. Any colon counts
        // as qualified.
        String key = name.indexOf(':') < 0 ? "manta:" + name : name;
        if (!IconCatalog.CONTENT_HASH.containsKey(key)) {
            throw new LoweringException("LOWER_UNKNOWN_FLOW_VALUE",
                    LoweringSpec.unknownValueError(path + "icon", key));
        }
        return key;
    }

    /**
     * Lowers a raw tree to the complete container bytes of the bundle.
     */
    public static byte[] bundleBytes(int appVer, JsonObject rawTree) {
        // Expansion failures surface as LoweringException. Section encoders may throw their own
        // exception types.
        return bundleSections(appVer, parseTree(rawTree));
    }

    /** Encodes every section of an expanded document into the container. */
    public static byte[] bundleSections(int appVer, StyleExpander.ExpandedDocument document) {
        // LinkedHashMap hands the sections to encodeContainer in exactly this insertion order.
        Map<ContainerFormat.SectionType, byte[]> sections = new LinkedHashMap<>();
        sections.put(ContainerFormat.SectionType.TOPOLOGY, encodeTree(document));
        sections.put(ContainerFormat.SectionType.LAYOUT, layoutBytes(document));
        sections.put(ContainerFormat.SectionType.STYLE, styleBytes(document));
        sections.put(ContainerFormat.SectionType.RENDER_COMMAND, renderCommandBytes(document));
        sections.put(ContainerFormat.SectionType.HIT_SEMANTIC, hitSemanticBytes(document));
        sections.put(ContainerFormat.SectionType.STATE_DEPENDENCY, stateDependencyBytes(document));
        sections.put(ContainerFormat.SectionType.RESOURCE_HANDLE, resourceHandleBytes(document));
        sections.put(ContainerFormat.SectionType.SOURCE_MAP, sourceMapBytes(document));
        sections.put(ContainerFormat.SectionType.COST_CERTIFICATE, costCertificateBytes(document));
        sections.put(ContainerFormat.SectionType.MATERIAL, materialBytes(document));
        sections.put(ContainerFormat.SectionType.STRING_POOL, stringPoolBytes(document));
        sections.put(ContainerFormat.SectionType.VECTOR_PROGRAM, vectorProgramBytes(document));
        sections.put(ContainerFormat.SectionType.CLIP, clipBytes(document));
        return ContainerFormat.encodeContainer(appVer, sections);
    }

    /** The strings collected from the document's tree by {@link BackgroundImages}. */
    public static List<String> sectionStrings(StyleExpander.ExpandedDocument document) {
        return BackgroundImages.collectBackgroundHashes(document.getRoot());
    }

    /** Clip section bytes from an expanded document. */
    public static byte[] clipBytes(StyleExpander.ExpandedDocument document) {
        return ClipBufferEncoder.encode(clipTable(document));
    }

    /** The clip table of an expanded document: clip ids derive from scroll/scissor nesting, id 0 unclipped. */
    public static ClipBufferEncoder.ClipData clipTable(StyleExpander.ExpandedDocument document) {
        return UiTreeLowering.buildClipTable(document.getRoot()).table();
    }

    /** Material section bytes from an expanded document. */
    public static byte[] materialBytes(StyleExpander.ExpandedDocument document) {
        return DocumentLowerer.lowerToBytes(document.getRoot());
    }

    /** Vector-program section bytes from an expanded document. */
    public static byte[] vectorProgramBytes(StyleExpander.ExpandedDocument document) {
        return IconTableBuilder.encode(document.getRoot());
    }

    /** The vector-program columns of an expanded document. */
    public static VectorProgramSectionEncoder.VectorProgramColumns vectorProgramTable(StyleExpander.ExpandedDocument document) {
        return IconTableBuilder.buildIconTable(document.getRoot());
    }

    /** String-pool section bytes from an expanded document. */
    public static byte[] stringPoolBytes(StyleExpander.ExpandedDocument document) {
        return InteractionPoolBuilder.serialize(document.getRoot());
    }

    /** The string pool of an expanded document. */
    public static StringPoolEncoder.StringPool stringPoolTable(StyleExpander.ExpandedDocument document) {
        return InteractionPoolBuilder.buildPool(document.getRoot()).pool();
    }

    /** The material of an expanded document. */
    public static MaterialEncoder.Material materialTable(StyleExpander.ExpandedDocument document) {
        return DocumentLowerer.lower(document.getRoot()).material();
    }

    /** The layout of an expanded document. */
    public static LayoutSectionEncoder.Layout layoutTable(StyleExpander.ExpandedDocument document) {
        return LayoutEncoder.encodeLayout(document.getRoot());
    }

    /** Layout section bytes from an expanded document. */
    public static byte[] layoutBytes(StyleExpander.ExpandedDocument document) {
        return LayoutEncoder.encodeToBytes(document.getRoot());
    }

    /** Style section bytes from an expanded document. */
    public static byte[] styleBytes(StyleExpander.ExpandedDocument document) {
        return TreeTableEncoder.encode(document.getRoot());
    }

    /** The hit-semantic tables of an expanded document. */
    public static HitSemanticEncoder.HitSemantic hitSemanticTable(StyleExpander.ExpandedDocument document) {
        return HitDataBuilder.buildHitData(document.getRoot());
    }

    /** Hit-semantic section bytes from an expanded document. */
    public static byte[] hitSemanticBytes(StyleExpander.ExpandedDocument document) {
        return HitDataBuilder.serialize(document.getRoot());
    }

    /** Source-map section bytes from an expanded document. */
    public static byte[] sourceMapBytes(StyleExpander.ExpandedDocument document) {
        // The spans come in document order (a node, then each child's subtree); the section is breadth-first.
        CanonicalJson.IndexedBytes spans = CanonicalJson.canonicalizeWithSpans(document);
        List<JsonObject> documentOrder = new ArrayList<>();
        List<JsonObject> pending = new ArrayList<>(List.of(document.getRoot()));
        while (!pending.isEmpty()) {
            // A stack walk: children are pushed reversed, so the first child pops first. Root, A,
            // B with A's child A1 gives root, A, A1, B.
            JsonObject node = pending.removeLast();
            documentOrder.add(node);
            pending.addAll(childrenOf(node, "/").reversed());
        }
        // This uses the same breadth-first numbering as buildNodeTable, so source-map entry i
        // belongs to topology node i.
        List<JsonObject> order = new ArrayList<>(List.of(document.getRoot()));
        for (int i = 0; i < order.size(); i++) {
            order.addAll(childrenOf(order.get(i), "/"));
        }
        int[] start = new int[order.size()];
        int[] length = new int[order.size()];
        for (int i = 0; i < order.size(); i++) {
            // indexOfNode is linear per node, so this loop is quadratic in the node count.
            int span = indexOfNode(documentOrder, order.get(i));
            start[i] = spans.startOffsets()[span];
            length[i] = spans.lengths()[span];
        }
        // The first column is all zeros.
        return SourceMapEncoder.encode(new SourceMapEncoder.SourceMap(new int[order.size()], start, length));
    }

    /** The render command stream of an expanded document. */
    public static RenderCommandEncoder.RenderCommand renderCommandTable(StyleExpander.ExpandedDocument document) {
        return RenderCommandBuilder.buildRenderCommands(document.getRoot());
    }

    /** Render-command section bytes from an expanded document. */
    public static byte[] renderCommandBytes(StyleExpander.ExpandedDocument document) {
        return RenderCommandBuilder.encode(document.getRoot());
    }

    /** The state dependency index of an expanded document. */
    public static StateDependencyEncoder.StateDependency stateDependencyTable(StyleExpander.ExpandedDocument document) {
        return DependencyGraphBuilder.buildIndex(document.getRoot());
    }

    /** State-dependency section bytes from an expanded document. */
    public static byte[] stateDependencyBytes(StyleExpander.ExpandedDocument document) {
        return DependencyGraphBuilder.serialize(document.getRoot());
    }

    /** Cost-certificate section bytes from an expanded document. */
    public static byte[] costCertificateBytes(StyleExpander.ExpandedDocument document) {
        return BundleHeaders.encode(document.getRoot());
    }

    /** Resource-handle section bytes from an expanded document. */
    public static byte[] resourceHandleBytes(StyleExpander.ExpandedDocument document) {
        return IconNames.encodeResourceHandle(document.getRoot());
    }

    /** The resource handle index of an expanded document. */
    public static ResourceHandleEncoder.ResourceHandle resourceHandleTable(StyleExpander.ExpandedDocument document) {
        return IconNames.buildResourceHandle(document.getRoot());
    }

    /** Per-node class id lists of an expanded document. */
    public static List<List<String>> classesOfNode(StyleExpander.ExpandedDocument document) {
        return DependencyGraphBuilder.classesOfNode(document.getRoot());
    }
}
