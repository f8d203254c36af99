package com.ixleria.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the render command stream of a resolved tree: one row per node,
 * breadth-first, each row a slice of the shared command pool in the paint
 * order of a Manta 5 block.
 */
final class RenderCommandBuilder {

    private RenderCommandBuilder() {}

    /**
     * A node's commands, in order: its box ({@code ROUNDED_RECT} when it has a
     * corner radius, else {@code RECT}) when it has a background or a border,
     * its {@code bgImage} ({@code IMAGE}, operand the image's index in
     * {@link UiLowering#sectionStrings}), a {@code SLOT_OVERLAY} for a slot,
     * then its {@code TEXT_RUN} (operand the string reference) or, for an icon,
     * its {@code VECTOR} (operand the icon's op). Every command paints with
     * the node's material row, inside the node's clip.
     */
    static RenderCommandEncoder.RenderCommand buildRenderCommands(JsonObject root) {
        List<JsonObject> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // Every per-node table below is indexed by i, so each must follow the node order of this
        // walk.
        DocumentLowerer.walk(root, nodes, paths);
        MaterialEncoder.Material material = DocumentLowerer.lower(root).material();
        int[] textRefs = InteractionPoolBuilder.buildPool(root).getRefPerNode();
        int[] clipIds = UiTreeLowering.buildClipTable(root).clipIdPerNode();
        List<String> images = BackgroundImages.collectBackgroundHashes(root);
        List<String> icons = IconNames.namesOf(root);

        int n = nodes.size();
        int[] commandStart = new int[n];
        int[] commandCount = new int[n];
        List<Integer> opcodes = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        List<Integer> operands = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            JsonObject node = nodes.get(i);
            String path = paths.get(i);
            commandStart[i] = opcodes.size();
            // A fill needs a nonzero alpha byte; a border also needs a positive width.
            boolean fill = (material.bgArgb()[i] >>> 24) != 0;
            boolean border = material.borderWidth()[i] > 0 && (material.borderArgb()[i] >>> 24) != 0;
            if (fill || border) {
                // The material slot is the node's own index; the box takes no operand.
                add(opcodes, slots, operands, material.cornerRadius()[i] > 0
                        ? RenderCommandEncoder.ROUNDED_RECT : RenderCommandEncoder.RECT, i, 0);
            }
            String image = BackgroundImages.resolveBackgroundImage(node, path);
            if (image != null) {
                // An image absent from images gives indexOf -1, which encode rejects as outside
                // the u32 range.
                add(opcodes, slots, operands, RenderCommandEncoder.IMAGE, i, images.indexOf(image));
            }
            if (UiLowering.booleanFlag(node, "isSlot")) {
                add(opcodes, slots, operands, RenderCommandEncoder.SLOT_OVERLAY, i, 0);
            }
            String icon = UiLowering.iconKey(node, path);
            if (icon != null) {
                // Same rule as images: an icon missing from icons yields -1 and fails encoding.
                add(opcodes, slots, operands, RenderCommandEncoder.VECTOR, i, icons.indexOf(icon));
            } else if (textRefs[i] != 0 && !"icon".equals(UiLowering.tagOf(node, path))) {
                add(opcodes, slots, operands, RenderCommandEncoder.TEXT_RUN, i, textRefs[i]);
            }
            // Each node's slice starts at the running pool size, so slices are contiguous in node
            // order: a node 0 with a box and text covers entries 0 and 1, and node 1 starts at 2.
            commandCount[i] = opcodes.size() - commandStart[i];
        }
        return new RenderCommandEncoder.RenderCommand(commandStart, commandCount, clipIds,
                UiLowering.toIntArray(opcodes), UiLowering.toIntArray(slots), UiLowering.toIntArray(operands));
    }

    /** Builds the command stream and encodes it. */
    static byte[] encode(JsonObject root) {
        return RenderCommandEncoder.encode(buildRenderCommands(root));
    }

    private static void add(List<Integer> opcodes, List<Integer> slots, List<Integer> operands,
                            int opcode, int slot, int operand) {
        opcodes.add(opcode);
        slots.add(slot);
        operands.add(operand);
    }
}
