/*
 * Lays out child render nodes along one axis, as a row or a column, inside a box whose bounds may
 * come from bindings. Each render first filters children through their visibility bindings and
 * resolves their main-axis sizes. It then splits the leftover space among weighted children,
 * applies justification along the main axis and alignment across it, and draws each child.
 * Children keep their own coordinates and are moved by a pose translation plus a translated
 * context. The scratch arrays are instance state reused between calls, so two renders of one
 * instance running at once would overwrite each other's data.
 */
package com.ixleria.internal;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

public final class FlexBox implements RenderNode {
    /**
     * Any direction other than DIR_ROW lays out as a column, and unknown justify or align values
     * act as start.
     */
    public static final int DIR_ROW = 0, DIR_COL = 1;
    public static final int JUSTIFY_START = 0, JUSTIFY_CENTER = 1, JUSTIFY_END = 2, JUSTIFY_BETWEEN = 3, JUSTIFY_AROUND = 4;
    public static final int ALIGN_START = 0, ALIGN_CENTER = 1, ALIGN_END = 2, ALIGN_STRETCH = 3;

    public final int x, y, w, h;
    public final Binding xBinding, yBinding, wBinding, hBinding;
    public final int direction;
    /**
     * The gap goes only between consecutive visible children, while padding is taken off both ends
     * of each axis.
     */
    public final int gap;
    public final int padding;
    public final int justify, align;
    public final List<FlexItem> children;
    public final String[] classes;

    /**
     * Scratch arrays reused across renders while the child count stays the same.
     */
    private boolean[] scratchVisible;
    private int[] scratchEffMain;
    private int[] scratchSizes;

    public FlexBox(int x, int y, int w, int h,
                   Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                   int direction, int gap, int padding, int justify, int align,
                   List<FlexItem> children, String[] classes) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        this.direction = direction;
        this.gap = gap;
        this.padding = padding;
        this.justify = justify;
        this.align = align;
        this.children = children != null ? List.copyOf(children) : List.of();
        this.classes = classes != null ? classes : new String[0];
    }

    @Override
    public void render(RenderContext ctx) {
        int cx = DynamicValues.resolveNumber(x, xBinding, classes, ctx.handler);
        int cy = DynamicValues.resolveNumber(y, yBinding, classes, ctx.handler);
        int cw = DynamicValues.resolveNumber(w, wBinding, classes, ctx.handler);
        int ch = DynamicValues.resolveNumber(h, hBinding, classes, ctx.handler);
        // With no children or a non-positive box, nothing is drawn.
        if (children.isEmpty() || cw <= 0 || ch <= 0) return;

        boolean isRow = direction == DIR_ROW;
        int mainSize = isRow ? cw : ch;
        int crossSize = isRow ? ch : cw;
        // If padding is more than half the size, these go negative and remaining is clamped to
        // zero further down.
        int innerMain = mainSize - 2 * padding;
        int innerCross = crossSize - 2 * padding;

        int n = children.size();
        // Because children is an immutable copy, n never changes for an instance, so each scratch
        // array is allocated on the first render and reused afterwards.
        boolean[] visible = scratchVisible != null && scratchVisible.length == n
                ? scratchVisible : (scratchVisible = new boolean[n]);
        int visibleCount = 0;
        for (int i = 0; i < n; i++) {
            // Hidden children get size zero and add no gap.
            visible[i] = isVisible(children.get(i).node, ctx);
            if (visible[i]) visibleCount++;
        }

        int[] effMain = scratchEffMain != null && scratchEffMain.length == n
                ? scratchEffMain : (scratchEffMain = new int[n]);
        for (int i = 0; i < n; i++) {
            if (!visible[i]) {
                effMain[i] = 0;
                continue;
            }
            FlexItem c = children.get(i);
            effMain[i] = c.mainSizeBinding != null
                    ? DynamicValues.resolveNumber(c.mainSize, c.mainSizeBinding, classes, ctx.handler)
                    : c.mainSize;
        }

        int totalFixed = 0;
        int totalWeight = 0;
        for (int i = 0; i < n; i++) {
            if (!visible[i]) continue;
            FlexItem c = children.get(i);
            // A weighted child ignores its own main size and takes a share of the leftover space
            // instead; weights are never negative (see FlexItem).
            if (c.weight > 0) {
                totalWeight += c.weight;
            } else {
                totalFixed += effMain[i];
            }
        }
        int totalGap = gap * Math.max(0, visibleCount - 1);
        // Example: innerMain 100, fixed children of 20 and 30 plus one weighted child, gap 5 with
        // three visible: totalGap 10, remaining 100 - 50 - 10 = 40.
        int remaining = Math.max(0, innerMain - totalFixed - totalGap);

        int[] sizes = scratchSizes != null && scratchSizes.length == n
                ? scratchSizes : (scratchSizes = new int[n]);
        int allocated = 0;
        int lastFillable = -1;

        for (int i = 0; i < n; i++) {
            if (!visible[i]) {
                sizes[i] = 0;
                continue;
            }
            FlexItem c = children.get(i);
            if (c.weight > 0) {
                // The product is computed in long to avoid int overflow, and integer division
                // truncates. Example: remaining 10 with weights 1, 1, 1 gives 3, 3, 3, so 9 is
                // allocated and the last weighted child gets the extra 1 below.
                sizes[i] = (int) ((long) remaining * c.weight / Math.max(1, totalWeight));
                allocated += sizes[i];
                lastFillable = i;
            } else {
                sizes[i] = effMain[i];
            }
        }
        if (lastFillable >= 0) {
            sizes[lastFillable] += remaining - allocated;
        }

        int sumSizes = totalGap;
        // Summing every slot is correct because hidden children hold zero.
        for (int s : sizes) sumSizes += s;
        int extraSpacing = 0;
        int startOffset = 0;

        switch (justify) {
            case JUSTIFY_END:
                // The offset is negative when content overflows, which starts the first child
                // before the padding edge.
                startOffset = innerMain - sumSizes;
                break;
            case JUSTIFY_CENTER:
                startOffset = (innerMain - sumSizes) / 2;
                break;
            case JUSTIFY_BETWEEN:
                // Example: innerMain 100, sumSizes 70, four visible: 30 / 3 = 10 extra after each
                // child. Overflow is not clamped here, so the extra can be negative.
                if (visibleCount > 1) extraSpacing = (innerMain - sumSizes) / (visibleCount - 1);
                break;
            case JUSTIFY_AROUND:
                // Example: free space 30 with three visible gives 10 per child, and the run starts
                // 5 in, half a share.
                extraSpacing = Math.max(0, innerMain - sumSizes) / Math.max(1, visibleCount);
                startOffset = extraSpacing / 2;
                break;
            case JUSTIFY_START:
            default:
                break;
        }

        // Main-axis cursor, starting at the box origin plus padding and the justification offset.
        int pos = (isRow ? cx : cy) + padding + startOffset;
        for (int i = 0; i < n; i++) {
            if (!visible[i]) continue;
            FlexItem c = children.get(i);

            int sz = sizes[i];
            int innerCS = c.crossSizeBinding != null
                    ? DynamicValues.resolveNumber(c.crossSize, c.crossSizeBinding, classes, ctx.handler)
                    : c.crossSize;
            // Stretch gives every child the full inner cross size; otherwise the child's resolved
            // cross size is used.
            int csz = (align == ALIGN_STRETCH) ? innerCross : innerCS;
            int off = 0;
            switch (align) {
                case ALIGN_CENTER:
                    // Centering uses integer division and goes negative when the child is wider
                    // than the inner cross size.
                    off = (innerCross - csz) / 2;
                    break;
                case ALIGN_END:
                    off = innerCross - csz;
                    break;
                case ALIGN_STRETCH:
                case ALIGN_START:
                default:
                    off = 0;
                    break;
            }

            int newX, newY;
            if (isRow) {
                newX = pos;
                newY = cy + padding + off;
            } else {
                newX = cx + padding + off;
                newY = pos;
            }

            // The shift is the target position minus the child's original position, so a child
            // already in place is drawn untouched.
            int shiftX = newX - c.origX;
            int shiftY = newY - c.origY;
            // With render buffers the context's poseStack field is used; otherwise getPoseStack()
            // supplies the stack.
            PoseStack ps = ctx.hasRenderBuffers() ? ctx.poseStack : ctx.getPoseStack();
            ps.pushPose();
            // Push and pop sit in try/finally, so the pose is restored even if the child throws.
            try {
                if (shiftX != 0 || shiftY != 0) ps.translate(shiftX, shiftY, 0.0F);
                c.node.render(ctx.translated(shiftX, shiftY));
            } finally {
                ps.popPose();
            }

            // Advance past this child, the fixed gap and any justification spacing.
            pos += sz + gap + extraSpacing;
        }
    }

    /**
     * Maps width and height and their bindings onto main and cross by direction: a row uses width
     * as main, a column uses height.
     */
    public static FlexItem createItem(RenderNode node, int origX, int origY, int origW, int origH,
                                       int weight, int direction, Binding wBinding, Binding hBinding) {
        boolean isRow = direction == DIR_ROW;
        int main = isRow ? origW : origH;
        int cross = isRow ? origH : origW;
        Binding mainBind = isRow ? wBinding : hBinding;
        Binding crossBind = isRow ? hBinding : wBinding;
        return new FlexItem(node, origX, origY, main, cross, weight, mainBind, crossBind);
    }

    public static final class FlexItem {
        public final RenderNode node;
        public final int origX, origY;
        public final int mainSize, crossSize;
        public final int weight;
        public final Binding mainSizeBinding, crossSizeBinding;

        public FlexItem(RenderNode node, int origX, int origY, int mainSize, int crossSize,
                        int weight, Binding mainSizeBinding, Binding crossSizeBinding) {
            this.node = node;
            this.origX = origX;
            this.origY = origY;
            this.mainSize = mainSize;
            this.crossSize = crossSize;
            // A negative weight is clamped to zero, so that child is treated as fixed size.
            this.weight = Math.max(0, weight);
            this.mainSizeBinding = mainSizeBinding;
            this.crossSizeBinding = crossSizeBinding;
        }
    }

    /**
     * Without a handler every child counts as visible. An AnimatedLayoutNode is hidden by its own
     * binding resolving false, or else by whatever its child resolves to, so it can be hidden by a
     * nested VisibleGroup. A VisibleGroup checks only its own binding, and any other node type
     * counts as visible. A null binding result counts as visible.
     */
    private static boolean isVisible(RenderNode node, RenderContext ctx) {
        if (ctx.handler == null) {
            return true;
        }
        if (node instanceof AnimatedLayoutNode animated) {
            if (animated.visibleBinding != null) {
                Boolean v = ctx.handler.getDynamicBool(animated.classes, animated.visibleBinding.getKey(), true);
                if (v != null && !v) {
                    return false;
                }
            }
            return isVisible(animated.child, ctx);
        }
        if (node instanceof VisibleGroup group) {
            if (group.visibleBinding == null) {
                return true;
            }
            Boolean v = ctx.handler.getDynamicBool(group.classes, group.visibleBinding.getKey(), true);
            return v == null || v;
        }
        return true;
    }
}
