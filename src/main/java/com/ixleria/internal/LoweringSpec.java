package com.ixleria.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The vocabulary of the bundle lowering: which tags lower and to which node
 * type, the binding keys with their slot kinds and invalidation phases, the
 * style and flow properties, the operand lists of the layout opcodes, and the
 * messages of the lowering errors.
 */
public final class LoweringSpec {

    /**
     * Every table below is immutable, and a duplicate key fails class initialisation. The Map.of
     * tables stop at ten pairs (TAG_TYPE_IDS already uses nine), so growing one past ten needs
     * Map.ofEntries. A phase change spreads along PHASE_EDGES: MEASURE reaches LAYOUT, then
     * HIT_INDEX, A11Y_BOUNDS and PAINT, then COMPOSITE. That gives the mask 2 + 4 + 32 + 64 + 16 +
     * 128 = 0xF6. HIT_INDEX, A11Y_BOUNDS and COMPOSITE have no edges, so the spread ends there.
     * KEY_PHASES and SLOT_KINDS list the same 19 keys, and a new binding key needs an entry in
     * both. STYLE_PROPERTIES sets the material column order, so reordering it shifts columns, and
     * every HOVER_OVERRIDES value must appear in it. A LINEAR node has the five header operands
     * plus one weight per child, so 3 children give 8 operands.
     */
    private LoweringSpec() {}

    /** Tags of the layout format that have no lowering yet. */
    public static final Set<String> NOT_LOWERED_YET = Set.of("canvas", "tabs", "tab", "video", "vector");

    /** Node type id of every tag that lowers. */
    public static final Map<String, Integer> TAG_TYPE_IDS = Map.of(
            "div", 0, "span", 1, "flex", 2, "row", 3, "col", 4, "column", 5,
            "scroll", 6, "repeat", 7, "icon", 8);

    /** Tags whose nodes take clicks without a click flag or reference: the tab strip and its tabs. */
    public static final Set<String> HIT_TESTABLE_TAGS = Set.of("tabs", "tab");

    // Invalidation phases: a change reaches its direct phases and every phase they lead to.

    /** Bit of each phase in a dependency's phase mask. */
    public static final Map<String, Integer> PHASE_BITS = Map.of(
            "TEXT", 1, "MEASURE", 1 << 1, "LAYOUT", 1 << 2, "STYLE", 1 << 3, "PAINT", 1 << 4,
            "HIT_INDEX", 1 << 5, "A11Y_BOUNDS", 1 << 6, "COMPOSITE", 1 << 7);

    /** The phases each phase invalidates in turn. */
    public static final Map<String, List<String>> PHASE_EDGES = Map.of(
            "TEXT", List.of("PAINT"),
            "MEASURE", List.of("LAYOUT"),
            "LAYOUT", List.of("HIT_INDEX", "A11Y_BOUNDS", "PAINT"),
            "STYLE", List.of("PAINT"),
            "PAINT", List.of("COMPOSITE"));

    /** Direct phases of a class dependency: a class is what dynamic text is resolved by. */
    public static final List<String> TEXT_PHASES = List.of("TEXT");

    /** Flags that make a node size itself to its text. */
    public static final List<String> AUTO_SIZE_FLAGS = List.of("autoW", "autoH");

    /** Geometry fields that auto-size when set to {@code "auto"}. */
    public static final List<String> AUTO_SIZE_VALUED = List.of("w", "h");

    /** Direct phases of each binding key. */
    public static final Map<String, List<String>> KEY_PHASES = Map.ofEntries(
            Map.entry("textKey", List.of("TEXT")),
            Map.entry("iconKey", List.of("PAINT")),
            Map.entry("fontScaleKey", List.of("TEXT", "MEASURE")),
            Map.entry("countKey", List.of("MEASURE")),
            Map.entry("dynamicX", List.of("LAYOUT")),
            Map.entry("dynamicY", List.of("LAYOUT")),
            Map.entry("dynamicW", List.of("LAYOUT")),
            Map.entry("dynamicH", List.of("LAYOUT")),
            Map.entry("scrollKey", List.of("HIT_INDEX", "A11Y_BOUNDS", "COMPOSITE")),
            Map.entry("bgKey", List.of("STYLE")),
            Map.entry("colorKey", List.of("STYLE")),
            Map.entry("borderColorKey", List.of("STYLE")),
            Map.entry("visibleKey", List.of("PAINT", "HIT_INDEX", "A11Y_BOUNDS")),
            Map.entry("imageKey", List.of("PAINT")),
            Map.entry("bgImageKey", List.of("PAINT")),
            Map.entry("bgImageFitKey", List.of("PAINT")),
            Map.entry("transitionKey", List.of("PAINT")),
            Map.entry("animationKey", List.of("COMPOSITE")),
            Map.entry("canvasKey", List.of("PAINT")));

    /** Slot kind ({@link StateDependencyEncoder}) of each binding key. */
    public static final Map<String, Integer> SLOT_KINDS = Map.ofEntries(
            Map.entry("textKey", StateDependencyEncoder.TEXT),
            Map.entry("iconKey", StateDependencyEncoder.TEXT),
            Map.entry("fontScaleKey", StateDependencyEncoder.NUMBER),
            Map.entry("countKey", StateDependencyEncoder.NUMBER),
            Map.entry("dynamicX", StateDependencyEncoder.NUMBER),
            Map.entry("dynamicY", StateDependencyEncoder.NUMBER),
            Map.entry("dynamicW", StateDependencyEncoder.NUMBER),
            Map.entry("dynamicH", StateDependencyEncoder.NUMBER),
            Map.entry("scrollKey", StateDependencyEncoder.NUMBER),
            Map.entry("bgKey", StateDependencyEncoder.COLOR),
            Map.entry("colorKey", StateDependencyEncoder.COLOR),
            Map.entry("borderColorKey", StateDependencyEncoder.COLOR),
            Map.entry("visibleKey", StateDependencyEncoder.BOOL),
            Map.entry("imageKey", StateDependencyEncoder.IMAGE),
            Map.entry("bgImageKey", StateDependencyEncoder.IMAGE),
            Map.entry("bgImageFitKey", StateDependencyEncoder.NUMBER),
            Map.entry("transitionKey", StateDependencyEncoder.TRANSITION),
            Map.entry("animationKey", StateDependencyEncoder.ANIMATION),
            Map.entry("canvasKey", StateDependencyEncoder.CANVAS));

    /** Keys whose value is asked of the handler on every frame. */
    public static final List<String> PER_FRAME_KEYS = List.of("canvasKey", "animationKey", "transitionKey");

    /** Static style properties, in the order of the material columns. */
    public static final List<String> STYLE_PROPERTIES = List.of(
            "bg", "borderColor", "borderWidth", "borderRadius", "color", "textAlign", "fontWeight");

    /** Hover properties and the style property each one overrides. */
    public static final Map<String, String> HOVER_OVERRIDES = Map.of(
            "hoverBg", "bg", "hoverColor", "color", "hoverBorderColor", "borderColor");

    // Operands of the layout opcodes, in operand order.

    /** OVERLAY of a scroll node: its content height. */
    public static final List<String> SCROLL_OPERANDS = List.of("areaH");

    /** SLOT_GRID: the cell parameters, then the template's child index. */
    public static final List<String> SLOT_GRID_OPERANDS = List.of("cols", "colStride", "rowStride", "template");

    /** VIRTUAL_LIST: the row stride, then the template's child index. */
    public static final List<String> VIRTUAL_LIST_OPERANDS = List.of("stride", "template");

    /** LINEAR header, before one flex weight per child. */
    public static final List<String> FLOW_CONTAINER_OPERANDS = List.of("direction", "gap", "padding", "justify", "align");

    /** Tags that are flow containers. */
    public static final Set<String> FLOW_TAGS = Set.of("flex", "row", "col", "column");

    /** Properties that make any node a flow container. */
    public static final List<String> FLOW_PROPERTIES = List.of("direction", "gap", "padding", "justify", "align");

    /** Direction word of each flow tag: 0 row, 1 column. */
    public static final Map<String, Integer> FLOW_DIRECTION = Map.of("row", 0, "col", 1, "column", 1);

    /** Justify keywords and their operand words. */
    public static final Map<String, Integer> FLOW_JUSTIFY = Map.of(
            "start", 0, "center", 1, "end", 2, "space-between", 3, "between", 3, "space-around", 4, "around", 4);

    /** Align keywords and their operand words. */
    public static final Map<String, Integer> FLOW_ALIGN = Map.of("start", 0, "center", 1, "end", 2, "stretch", 3);

    // Messages of the lowering errors.

    public static String tooManyChildrenError(String path, String count, String limit) {
        // Counts and limits arrive already formatted as strings. This method only concatenates
        // them.
        return path + ": " + count + " children exceed the " + limit + " child limit";
    }

    public static String nestingTooDeepError(String path, String limit) {
        return path + ": nesting exceeds the " + limit + " level limit";
    }

    public static String tooManyNodesError(String limit) {
        return "the document exceeds the " + limit + " node limit";
    }

    public static String tagNotLoweredError(String path, String tag) {
        return path + ": tag " + tag + " has no lowering yet";
    }

    public static String tagNoTypeIdError(String path, String tag) {
        return path + ": tag " + tag + " has no node type";
    }

    /**
     * Here, and in the other messages that name a field, the field is appended straight to path.
     * path must therefore end in its own separator.
     */
    public static String missingTagError(String path) {
        return path + "tag: must be a string";
    }

    public static String childrenNotArrayError(String path) {
        return path + "children: must be an array";
    }

    public static String childNotObjectError(String path) {
        return path + ": node must be an object";
    }

    public static String unknownValueError(String path, String value) {
        return path + ": unknown value " + value;
    }

    public static String scissorNotBooleanError(String path, String value) {
        return path + "scissor: " + value + " is not a boolean";
    }

    public static String slotPointerError(String path, String field) {
        return path + ": a slot node carries no " + field + "; events belong to the container";
    }

    public static String stringTooLongError(String path, String length, String limit) {
        return path + ": a string of " + length + " UTF-8 bytes exceeds the " + limit + " limit";
    }

    public static String unpairedSurrogateError(String path, String index) {
        return path + ": unpaired surrogate at index " + index;
    }

    public static String styleRefInvalidError(String path, String reason) {
        return path + ": invalid style reference: " + reason;
    }

    public static String styleTableInvalidError(String path, String reason) {
        return path + ": invalid styles table: " + reason;
    }

    public static String iconNotVectorError(String path, String name) {
        return path + ": icon " + name + " has no vector program";
    }

    /**
     * The key is appended straight to path with no separator between them.
     */
    public static String imageHandlerError(String path, String key) {
        return path + key + ": image bindings are painted by the handler and have no lowering yet";
    }

    /**
     * The detail is placed before the fixed explanation. The path follows the same separator rule
     * as the other field messages.
     */
    public static String bgImageFitError(String path, String detail) {
        return path + "bgImage: " + detail + "; a background image lowers only unscaled, in a box of its own size";
    }

    public static String imageNotInTableError(String path, String id) {
        return path + "bgImage: " + id + " is not in the texture table";
    }
}
