package com.ixleria.internal;

/**
 * Places every node's box {@code {x, y, w, h}} from its declared sizes and its layout opcode.
 * Declared values arrive in LayoutLocal fixed point and are refused, not rounded, when they are not
 * whole pixels. GRID and ANCHOR nodes are refused because no operand contract exists for them.
 */
public final class BoundsTable {

    /** The layout-local fixed-point scale. */
    public static final int FIXED_POINT_SCALE = 64;

    // Operand word values of a LINEAR node.

    private static final int DIR_ROW = 0;

    /**
     * Zero, and any value not listed, means START for justify and align. Any direction other than
     * DIR_ROW lays out as a column.
     */
    private static final int JUSTIFY_CENTER = 1, JUSTIFY_END = 2, JUSTIFY_BETWEEN = 3, JUSTIFY_AROUND = 4;

    private static final int ALIGN_CENTER = 1, ALIGN_END = 2, ALIGN_STRETCH = 3;

    /** LINEAR header words, before the per-child weights: direction, gap, padding, justify, align. */
    private static final int LINEAR_PREFIX = 5;

    /** Most operands an OVERLAY carries: its declared content height. */
    private static final int MAX_OVERLAY_OPERANDS = 1;

    /** The node's declared content height, or {@code 0} where it declares none. */
    public static int contentHeight(final LayoutSectionEncoder.Layout layout, final int node) {
        // Only an OVERLAY with an operand has one; its first operand is fixed point, for example
        // 6400 gives 100. A fractional value throws.
        if (layout.opcode()[node] == LayoutSectionEncoder.OVERLAY && layout.operandCount()[node] >= 1) {
            return toWholePixels(layout.operandPool()[layout.operandStart()[node]], node, "areaH");
        }
        return 0;
    }

    // =============================================================================================
    //  rects[v*4 .. v*4+3] = {x, y, w, h}
    // =============================================================================================

    /**
     * Solves the box of every node.
     *
     * @param canvasW the root's width when both its declared w and h are 0
     * @param canvasH the root's height when both its declared w and h are 0
     */
    public static PackedRects solveLayout(
            final TopologySectionEncoder.TopologyColumns graph,
            final LayoutSectionEncoder.Layout layout,
            final int canvasW, final int canvasH
    ) {
        // Four ints per vertex; vertex v occupies rect[v*4 .. v*4+3].
        final int vertexCount = graph.getParentIndex().length;
        final int[] rect = new int[vertexCount * 4];
        // An empty graph ignores the canvas size.
        if (vertexCount == 0) return new PackedRects(rect);

        for (int v = 0; v < vertexCount; v++) {
            // LayoutLocal -> Layout is REFUSED on a fractional component — see toWholePixels below.
            rect[v * 4] = toWholePixels(layout.declaredX()[v], v, "x");
            rect[v * 4 + 1] = toWholePixels(layout.declaredY()[v], v, "y");
            rect[v * 4 + 2] = toWholePixels(layout.declaredW()[v], v, "w");
            rect[v * 4 + 3] = toWholePixels(layout.declaredH()[v], v, "h");
        }

        // Only vertex 0, and only when both sides are 0; a root with one zero side keeps it.
        if (rect[2] == 0 && rect[3] == 0) {
            // An unsized root takes the canvas size.
            rect[2] = canvasW;
            rect[3] = canvasH;
        }

        // Each node is checked against its opcode; LINEAR places its children, and the two anchor
        // opcodes copy their box onto the child their last operand names.
        for (int v = 0; v < vertexCount; v++) {
            final int opcode = layout.opcode()[v];
            final int operandStart = layout.operandStart()[v];
            final int operandCount = layout.operandCount()[v];
            final int firstChild = graph.getChildStart()[v];
            final int childCount = graph.getChildCount()[v];

            switch (opcode) {
                case LayoutSectionEncoder.LEAF -> checkNoOperands(v, operandCount);
                case LayoutSectionEncoder.LINEAR -> layoutLinear(v, rect, layout.operandPool(), operandStart, operandCount, firstChild, childCount);
                case LayoutSectionEncoder.OVERLAY -> checkOverlayOperands(v, operandCount);
                case LayoutSectionEncoder.SLOT_GRID, LayoutSectionEncoder.VIRTUAL_LIST ->
                        copyBox(v, rect, opcode, operandCount, anchorTarget(graph, layout, v));
                case LayoutSectionEncoder.GRID -> throw new LayoutException("KERNEL_OPCODE_UNFROZEN",
                        "node " + v + " uses GRID, whose operand contract A5 did not freeze because nothing "
                                + "produces one. Placing it would require inventing that contract.");
                case LayoutSectionEncoder.ANCHOR -> throw new LayoutException("KERNEL_OPCODE_UNFROZEN",
                        "node " + v + " uses ANCHOR, whose operand contract A5 did not freeze because nothing "
                                + "produces one. Placing it would require inventing that contract.");
                // Any opcode not listed is refused rather than skipped.
                default -> throw new LayoutException("KERNEL_OPCODE_UNKNOWN", "node " + v + " uses opcode " + opcode);
            }
        }
        return new PackedRects(rect);
    }

    private static void checkNoOperands(final int node, final int operandCount) {
        if (operandCount != 0) {
            throw new LayoutException("KERNEL_UNEXPECTED_OPERANDS", "node " + node + " carries " + operandCount
                    + " operands but its opcode takes none; a node's box is its own");
        }
    }

    private static void checkOverlayOperands(final int node, final int operandCount) {
        if (operandCount > MAX_OVERLAY_OPERANDS) {
            throw new LayoutException("KERNEL_UNEXPECTED_OPERANDS", "node " + node + " carries "
                    + operandCount + " operands but an OVERLAY takes at most " + MAX_OVERLAY_OPERANDS
                    + " (its declared content height); a node's box is its own");
        }
    }

    // =============================================================================================
    //  LINEAR: children laid out along one axis.
    // =============================================================================================

    private static void layoutLinear(
            final int node, final int[] rect, final int[] operand, final int operandStart, final int operandCount,
            final int firstChild, final int childCount
    ) {
        // Exactly five header words plus one weight per child, for example 8 operands for 3
        // children.
        if (operandCount != LINEAR_PREFIX + childCount) {
            throw new LayoutException("KERNEL_LINEAR_OPERANDS", "node " + node + " is a LINEAR with " + childCount
                    + " children and " + operandCount + " operands; expected " + (LINEAR_PREFIX + childCount));
        }
        final int direction = operand[operandStart];
        // Gap and padding are fixed point and must be whole pixels; direction, justify and align
        // are raw words.
        final int gap = divideWholePixels(operand[operandStart + 1], node, "gap");
        final int padding = divideWholePixels(operand[operandStart + 2], node, "padding");
        final int justifyMode = operand[operandStart + 3];
        final int alignMode = operand[operandStart + 4];

        final int boxX = rect[node * 4];
        final int boxY = rect[node * 4 + 1];
        final int boxW = rect[node * 4 + 2];
        final int boxH = rect[node * 4 + 3];

        // A childless node has nothing to place; an unsized one has no axis to place along.
        if (childCount == 0 || boxW <= 0 || boxH <= 0) return;

        final boolean roleRow = direction == DIR_ROW;
        // Negative when padding exceeds half the box. For boxW 100 and padding 10, inner is 80.
        final int inner = (roleRow ? boxW : boxH) - 2 * padding;
        final int crossInner = (roleRow ? boxH : boxW) - 2 * padding;

        // Pass 1: FIXED children take their declared size; WEIGHTED children (weight word > 0)
        // share what the fixed ones leave.
        int fixedTotal = 0, weightTotal = 0;
        for (int i = 0; i < childCount; i++) {
            // A zero or negative weight counts as fixed.
            final int weight = operand[operandStart + LINEAR_PREFIX + i];
            if (weight > 0) {
                weightTotal += weight;
            } else {
                fixedTotal += mainSize(rect, firstChild + i, roleRow);
            }
        }
        final int gaps = gap * Math.max(0, childCount - 1);
        // Clamped at 0, so weighted children get nothing once fixed sizes and gaps fill the line.
        final int weighted_space = Math.max(0, inner - fixedTotal - gaps);

        final int[] size = new int[childCount];
        int words_used = 0, last_weighted = -1;
        for (int i = 0; i < childCount; i++) {
            final int weight = operand[operandStart + LINEAR_PREFIX + i];
            if (weight > 0) {
                // 64-bit product so a large weight cannot overflow.
                size[i] = (int) ((long) weighted_space * weight / Math.max(1, weightTotal));
                words_used += size[i];
                last_weighted = i;
            } else {
                size[i] = mainSize(rect, firstChild + i, roleRow);
            }
        }
        if (last_weighted >= 0) size[last_weighted] += weighted_space - words_used;  // remainder to the
        // last weighted child: weights that fill the line exactly land flush.

        // Pass 2: one sweep places the children. Justification needs the total, so it lands
        // between the passes.
        int total = gaps;
        for (final int s : size) total += s;
        // Negative when fixed children overflow; END and CENTER then start before the padding
        // edge.
        final int free = inner - total;

        int cursor, between = 0;
        switch (justifyMode) {
            case JUSTIFY_END -> cursor = free;
            case JUSTIFY_CENTER -> cursor = free / 2;
            case JUSTIFY_BETWEEN -> {
                cursor = 0;
                // With one child, between stays 0 and the child sits at the start. Division
                // leftovers remain at the end: free 10 across 4 children gives 3 each.
                if (childCount > 1) between = free / (childCount - 1);
            }
            case JUSTIFY_AROUND -> {
                // Equal space around every item is free/N; half of it leads the first child.
                between = Math.max(0, free) / childCount;
                cursor = between / 2;
            }
            default -> cursor = 0;  // START and any other value
        }

        for (int i = 0; i < childCount; i++) {
            final int vertex = firstChild + i;
            final int s = size[i];
            final int sCross = crossSize(rect, vertex, roleRow);

            // STRETCH fills the inner cross size; otherwise the child keeps its own cross size.
            final int cSize;
            // STRETCH ignores the child's own cross size.
            if (alignMode == ALIGN_STRETCH) cSize = crossInner;
            else cSize = sCross;
            final int offset = switch (alignMode) {
                // A child larger than crossInner gets a negative offset and overhangs both sides.
                case ALIGN_CENTER -> (crossInner - cSize) / 2;
                case ALIGN_END -> crossInner - cSize;
                default -> 0;  // START
            };

            if (roleRow) {
                rect[vertex * 4] = boxX + padding + cursor;
                rect[vertex * 4 + 1] = boxY + padding + offset;
                rect[vertex * 4 + 2] = s;
                rect[vertex * 4 + 3] = cSize;
            } else {
                rect[vertex * 4] = boxX + padding + offset;
                rect[vertex * 4 + 1] = boxY + padding + cursor;
                rect[vertex * 4 + 2] = cSize;
                rect[vertex * 4 + 3] = s;
            }
            // Applied after the last child too; the cursor is not read again.
            cursor += s + gap + between;
        }
    }

    /**
     * Checks an anchor node's operand count and copies its box onto the resolved target child, if
     * there is one.
     */
    private static void copyBox(
            final int node, final int[] rect, final int opcode, final int operandCount, final int targetVertex
    ) {
        // SLOT_GRID takes 4 operands and VIRTUAL_LIST 2; the last names the target child. A wrong
        // count throws even though anchorTarget returned -1.
        final int expectedOperands = opcode == LayoutSectionEncoder.SLOT_GRID ? 4 : 2;
        if (operandCount != expectedOperands) {
            throw new LayoutException("KERNEL_VIRTUAL_OPERANDS",
                    "node " + node + " expected " + expectedOperands + " operands, got " + operandCount);
        }
        // Without a valid target no child is touched.
        if (targetVertex < 0) return;

        // Position and size both overwrite the target's declared box, which a higher-indexed
        // target then lays out from.
        rect[targetVertex * 4] = rect[node * 4];
        rect[targetVertex * 4 + 1] = rect[node * 4 + 1];
        rect[targetVertex * 4 + 2] = rect[node * 4 + 2];
        rect[targetVertex * 4 + 3] = rect[node * 4 + 3];
    }

    /**
     * Resolves an anchor node's last operand to one of its own children.
     *
     * @return the absolute target vertex, or {@code -1} when the node is no anchor, carries the wrong
     *     operand count, or names an index outside its children
     */
    public static int anchorTarget(final TopologySectionEncoder.TopologyColumns graph, final LayoutSectionEncoder.Layout layout, final int node) {
        final int opcode = layout.opcode()[node];
        if (opcode != LayoutSectionEncoder.SLOT_GRID && opcode != LayoutSectionEncoder.VIRTUAL_LIST) return -1;
        final int expectedOperands = opcode == LayoutSectionEncoder.SLOT_GRID ? 4 : 2;
        if (layout.operandCount()[node] != expectedOperands) return -1;
        // A child index relative to the first child: childStart 7 with index 2 gives vertex 9.
        final int rawIndex = layout.operandPool()[layout.operandStart()[node] + expectedOperands - 1];
        return rawIndex < 0 || rawIndex >= graph.getChildCount()[node]
                ? -1 : graph.getChildStart()[node] + rawIndex;
    }

    /**
     * The width for a row, the height for a column.
     */
    private static int mainSize(final int[] rect, final int vertex, final boolean roleRow) {
        return roleRow ? rect[vertex * 4 + 2] : rect[vertex * 4 + 3];
    }

    private static int crossSize(final int[] rect, final int vertex, final boolean roleRow) {
        return roleRow ? rect[vertex * 4 + 3] : rect[vertex * 4 + 2];
    }

    /**
     * One declared coordinate of a node resolved to whole pixels.
     *
     * @param componentLocal a declared dimension, in LayoutLocal integer units.
     * @param node the node it belongs to — for the error only.
     * @param axis which dimension is being converted — for the error only.
     * @return the whole Layout pixel count.
     * @throws LayoutException {@code KERNEL_SUBPIXEL} if {@code componentLocal} is not a whole number of
     *                         pixels at {@link #FIXED_POINT_SCALE}.
     */
    public static int toWholePixels(final int componentLocal, final int node, final String axis) {
        // Identical to divideWholePixels; only the visibility differs.
        return divideWholePixels(componentLocal, node, axis);
    }

    /**
     * Refuses a sub-pixel dimension rather than rounding it.
     */
    private static int divideWholePixels(final int value, final int node, final String axis) {
        // Java's % keeps the dividend's sign. -128 passes as -2, and -100 throws. Only exact
        // multiples pass, so the division never rounds.
        if (value % FIXED_POINT_SCALE != 0) {
            throw new LayoutException("KERNEL_SUBPIXEL", "node " + node + " " + axis + " is " + value
                    + " LayoutLocal, which is not a whole pixel at scale " + FIXED_POINT_SCALE
                    + "; rounding it would manufacture agreement with Manta 5 rather than measure it");
        }
        return value / FIXED_POINT_SCALE;
    }


    /**
     * Thrown when layout input is refused; carries the error code.
     */
    public static final class LayoutException extends RuntimeException {
        /**
         * A stable code, separate from the message text.
         */
        public final String code;

        public LayoutException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * The packed output: {@code [x, y, w, h]} per vertex.
     */
    public record PackedRects(int[] rect) {

        public int xAt(final int vertex) { return rect[vertex * 4]; }

        public int yAt(final int vertex) { return rect[vertex * 4 + 1]; }

        public int widthAt(final int vertex) { return rect[vertex * 4 + 2]; }

        public int heightAt(final int vertex) { return rect[vertex * 4 + 3]; }

        /**
         * One vertex per four ints.
         */
        public int count() { return rect.length / 4; }

        /** The backing array itself, not a copy. */
        public int[] asArray() { return rect; }
    }
}
