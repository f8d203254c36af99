package com.ixleria.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.ArrayList;
import java.util.Map;

/**
 * Encodes a lowered {@link JsonObject} layout into a
 * {@link LayoutSectionEncoder.Layout} of flat int arrays, and from there into bytes
 * through {@link LayoutSectionEncoder#encode}.
 */
final class LayoutEncoder
{
    /**
     * Encodes a lowered layout into flat per-node arrays.
     *
     * <p>The walk is breadth-first from the root, with node handles assigned in
     * visit order. Operands are flat and positional per opcode: a flow container
     * carries direction, gap, padding, justify, align and one flex value per
     * child; a repeat container carries its cell parameters followed by the
     * index of its last child.
     *
     * @param layout
     *            the lowered layout tree
     * @return the encoded layout
     * @throws UiLowering.LoweringException
     *             when a cols or flex value is not a number or a justify/align
     *             keyword is unknown
     */
    public static LayoutSectionEncoder.Layout encodeLayout(JsonObject layout)
    {
        // Handles are indices into this list. Each node's children are appended after it is
        // visited, so the walk is breadth-first and a node's children get consecutive handles in
        // document order.
        List<JsonObject> nodes = new ArrayList<>();
        // Paths run parallel to nodes: the root is "/", its second child "/1/", that child's first
        // child "/1/0/". They are only passed into lookups and error messages.
        List<String> nodePaths = new ArrayList<>();
        nodes.add(layout);
        nodePaths.add("/");

        // Every node adds exactly one entry to each of the seven per-node lists, so a handle
        // indexes all of them alike.
        List<Integer> opcodes = new ArrayList<>();
        List<Integer> opOperandStart = new ArrayList<>();
        List<Integer> opOperandCount = new ArrayList<>();
        List<Integer> nodeX = new ArrayList<>();
        List<Integer> nodeY = new ArrayList<>();
        List<Integer> nodeW = new ArrayList<>();
        List<Integer> nodeH = new ArrayList<>();
        List<Integer> operands = new ArrayList<>();

        for (int handle = 0; handle < nodes.size(); handle++)
        {
            JsonObject node = nodes.get(handle);
            String nodePath = nodePaths.get(handle);
            List<JsonObject> children = UiLowering.childrenOf(node, nodePath);

            nodeX.add(UiLowering.canonNumber(node, "x", nodePath));
            nodeY.add(UiLowering.canonNumber(node, "y", nodePath));
            nodeW.add(UiLowering.canonNumber(node, "w", nodePath));
            nodeH.add(UiLowering.canonNumber(node, "h", nodePath));

            // Scroll is tested before the empty check, so a scroll with no children still gets an
            // overlay with its areaH operand.
            if ("scroll".equals(UiLowering.tagOf(node, nodePath)))
            {
                opcodes.add(LayoutSectionEncoder.OVERLAY);
                opOperandStart.add(operands.size());
                opOperandCount.add(LoweringSpec.SCROLL_OPERANDS.size());
                operands.add(UiLowering.canonNumber(node, "areaH", nodePath));
            }
            else if (children.isEmpty())
            {
                // A leaf records start 0 rather than the current operand count. With a count of 0,
                // the start is never read as an offset.
                opcodes.add(LayoutSectionEncoder.LEAF);
                opOperandStart.add(0);
                opOperandCount.add(0);
            }
            else if ("repeat".equals(UiLowering.tagOf(node, nodePath)))
            {
                // Repeat is tested only after the empty check, so a repeat with no children
                // encodes as a leaf and this index is never -1.
                int templateIndex = children.size() - 1;
                int cols = readIntField(node, "cols", nodePath);
                // The start is recorded before the branch because both shapes share it and both
                // end with the template index.
                opOperandStart.add(operands.size());
                // An absent, zero or negative cols selects the virtual list.
                if (cols > 0)
                {
                    opcodes.add(LayoutSectionEncoder.SLOT_GRID);
                    opOperandCount.add(LoweringSpec.SLOT_GRID_OPERANDS.size());
                    operands.add(cols);
                    operands.add(UiLowering.canonNumber(node, "colStride", nodePath));
                    operands.add(UiLowering.canonNumber(node, "rowStride", nodePath));
                }
                else
                {
                    opcodes.add(LayoutSectionEncoder.VIRTUAL_LIST);
                    opOperandCount.add(LoweringSpec.VIRTUAL_LIST_OPERANDS.size());
                    operands.add(UiLowering.canonNumber(node, "stride", nodePath));
                }
                // The template index is always the last operand: operand 3 of a slot grid, operand
                // 1 of a virtual list.
                operands.add(templateIndex);
            }
            else if (isFlowContainer(node, UiLowering.tagOf(node, nodePath)))
            {
                opcodes.add(LayoutSectionEncoder.LINEAR);
                opOperandStart.add(operands.size());
                // Five fixed operands plus one flex per child. For example, three children give 5
                // + 3 = 8 operands.
                opOperandCount.add(LoweringSpec.FLOW_CONTAINER_OPERANDS.size() + children.size());
                // A node that counts as a flow container only through its properties, not its tag,
                // gets direction 0.
                operands.add(LoweringSpec.FLOW_DIRECTION.getOrDefault(UiLowering.tagOf(node, nodePath), 0));
                operands.add(UiLowering.canonNumber(node, "gap", nodePath));
                operands.add(UiLowering.canonNumber(node, "padding", nodePath));
                operands.add(readEnumField(node, "justify", LoweringSpec.FLOW_JUSTIFY, nodePath));
                operands.add(readEnumField(node, "align", LoweringSpec.FLOW_ALIGN, nodePath));
                for (int c = 0; c < children.size(); c++)
                {
                    // The child's path is built exactly as it is when the child is queued below,
                    // so errors name the same path.
                    operands.add(readIntField(children.get(c), "flex", nodePath + c + "/"));
                }
            }
            else
            {
                // Any other container: same opcode as scroll, but no operands.
                opcodes.add(LayoutSectionEncoder.OVERLAY);
                opOperandStart.add(operands.size());
                opOperandCount.add(0);
            }
            for (int c = 0; c < children.size(); c++)
            {
                nodes.add(children.get(c));
                nodePaths.add(nodePath + c + "/");
            }
        }
        return new LayoutSectionEncoder.Layout(
                UiLowering.toIntArray(opcodes),
                UiLowering.toIntArray(opOperandStart),
                UiLowering.toIntArray(opOperandCount),
                UiLowering.toIntArray(nodeX),
                UiLowering.toIntArray(nodeY),
                UiLowering.toIntArray(nodeW),
                UiLowering.toIntArray(nodeH),
                UiLowering.toIntArray(operands));
    }

    /**
     * True for a flow tag, or for any node carrying at least one flow property whatever its tag.
     */
    private static boolean isFlowContainer(JsonObject node, String tag)
    {
        if (LoweringSpec.FLOW_TAGS.contains(tag))
        {
            return true;
        }
        for (String property : LoweringSpec.FLOW_PROPERTIES)
        {
            if (node.has(property))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An absent field reads as 0. Any present value that is not a JSON number, including a JSON
     * null or a numeric string like "3", is refused.
     */
    private static int readIntField(JsonObject node, String field, String nodePath)
    {
        JsonElement value = node.get(field);
        if (value == null)
        {
            return 0;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
        {
            return value.getAsInt();
        }
        throw new UiLowering.LoweringException(
                "LOWER_UNKNOWN_FLOW_VALUE", LoweringSpec.unknownValueError(nodePath + field, value.toString()));
    }

    /**
     * An absent field reads as 0. A non-string value or a keyword missing from the map is refused.
     */
    private static int readEnumField(JsonObject node, String field, Map<String, Integer> keywords, String nodePath)
    {
        JsonElement value = node.get(field);
        if (value == null)
        {
            return 0;
        }
        Integer code = value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? keywords.get(value.getAsString())
                : null;
        if (code == null)
        {
            throw new UiLowering.LoweringException(
                    "LOWER_UNKNOWN_FLOW_VALUE", LoweringSpec.unknownValueError(nodePath + field, value.toString()));
        }
        return code;
    }

    /**
     * Encodes a lowered layout directly to bytes
     * ({@link LayoutSectionEncoder#encode}).
     *
     * @param layout
     *            the lowered layout tree
     * @return the binary-encoded layout bytes
     * @throws UiLowering.LoweringException
     *             when a cols or flex value is not a number or a justify/align
     *             keyword is unknown
     */
    public static byte[] encodeToBytes(JsonObject layout)
    {
        return LayoutSectionEncoder.encode(encodeLayout(layout));
    }
}
