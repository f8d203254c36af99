package com.ixleria.internal;

import com.ixleria.api.ir.IrNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts an IR tree into a LayoutTree for rendering.
 */
public final class LayoutTreeBuilder {

    /**
     * Build a layout tree from the IR root node.
     */
    public static LayoutTree build(IrNode root) {
        return buildWithLookups(root, null, null);
    }

    /**
     * Build a render tree with resolved tabs and scroll lookup tables. Each IrNode
     * tagged TABS gets its {@link TabRef} from the tabs lookup; scroll elements and
     * nodes with a scroll offset binding get their {@link ScrollRef} from the scroll
     * lookup. Either table may be null.
     */
    public static LayoutTree buildWithLookups(IrNode root, java.util.Map<IrNode, TabRef> tabsLookup,
                                              java.util.Map<IrNode, ScrollRef> scrollLookup) {
        BuildContext ctx = new BuildContext();
        ctx.tabsLookup = tabsLookup;
        ctx.scrollLookup = scrollLookup;
        LayoutNode rootNode = buildNode(root, ctx);
        return new LayoutTree(rootNode, ctx.nodeCount);
    }

    static final class BuildContext {
        int nodeCount = 0;
        java.util.Map<IrNode, TabRef> tabsLookup;     // null when the caller didn't resolve
        java.util.Map<IrNode, ScrollRef> scrollLookup; // null when the caller didn't resolve
    }

    private static LayoutNode buildNode(IrNode ir, BuildContext ctx) {
        ctx.nodeCount++;

        // Cache the class array once for the returns below.
        String[] classesArr = ir.classesArray();

        if (ir.tag == ElementType.REPEAT) {
            // Build template child (or null if none)
            LayoutNode template = null;
            boolean childClickable = false;
            if (!ir.children.isEmpty()) {
                template = buildNode(ir.children.get(0), ctx);
                childClickable = template.subtreeHasClickable;
            }

            return new LayoutNode(
                    ir.box.a1QtA(), ir.box.a1UZX(), ir.box.a5rhRw(), ir.box.aB7eSe(),
                    classesArr, ir.visibleBinding,
                    ir.box.a1QtA_3(), ir.box.a1UZX_2(), ir.box.a5rhRw_3(), ir.box.aB7eSe_3(),
                    false, // isSlot
                    false, // clickable (repeat itself isn't clickable)
                    childClickable, // subtreeHasClickable
                    List.of(), // no static children
                    null, // no tabsRef
                    0,
                    template, ir.repeatCountBinding, 0,
                    ir.repeatStride, ir.repeatCols, ir.repeatColStride, ir.repeatRowStride, null, null);
        }

        if (ir.tag == ElementType.TABS) {
            List<LayoutNode> tabPanels = new ArrayList<>();
            boolean subtreeHasClickable = false;
            for (IrNode tabIr : ir.children) {
                if (tabIr.tag != ElementType.TAB) continue;
                // Each <tab> wraps its body in a panel-like LayoutNode.
                List<LayoutNode> tabChildren = new ArrayList<>();
                boolean tabClickable = false;
                for (IrNode bodyIr : tabIr.children) {
                    LayoutNode built = buildNode(bodyIr, ctx);
                    tabChildren.add(built);
                    if (built.subtreeHasClickable) tabClickable = true;
                }
                LayoutNode tabPanel = new LayoutNode(
                        tabIr.box.a1QtA(), tabIr.box.a1UZX(), tabIr.box.a5rhRw(), tabIr.box.aB7eSe(),
                        tabIr.classesArray(), tabIr.visibleBinding,
                        tabIr.box.a1QtA_3(), tabIr.box.a1UZX_2(), tabIr.box.a5rhRw_3(), tabIr.box.aB7eSe_3(),
                        false, false, tabClickable, tabChildren);
                tabPanels.add(tabPanel);
                if (tabClickable) subtreeHasClickable = true;
                ctx.nodeCount++; // tab itself counts as one build-tree node
            }
            TabRef info = ctx.tabsLookup != null ? ctx.tabsLookup.get(ir) : null;
            return new LayoutNode(
                    ir.box.a1QtA(), ir.box.a1UZX(), ir.box.a5rhRw(), ir.box.aB7eSe(),
                    classesArr, ir.visibleBinding,
                    ir.box.a1QtA_3(), ir.box.a1UZX_2(), ir.box.a5rhRw_3(), ir.box.aB7eSe_3(),
                    false, false, subtreeHasClickable, tabPanels, info, ir.tabBarH);
        }

        // Regular node: build children
        boolean clickable = ir.clickable || ir.tag == ElementType.CANVAS;
        List<LayoutNode> children = new ArrayList<>();
        boolean subtreeHasClickable = clickable;

        for (IrNode child : ir.children) {
            LayoutNode childNode = buildNode(child, ctx);
            children.add(childNode);
            if (childNode.subtreeHasClickable) subtreeHasClickable = true;
        }

        // Resolve scroll info for a <scroll> element or any node with a scroll offset binding.
        ScrollRef sr = null;
        if (ctx.scrollLookup != null && (ir.tag == ElementType.SCROLL || ir.scrollOffsetBinding != null)) {
            sr = ctx.scrollLookup.get(ir);
        }
        return new LayoutNode(
                ir.box.a1QtA(), ir.box.a1UZX(), ir.box.a5rhRw(), ir.box.aB7eSe(),
                classesArr, ir.visibleBinding,
                ir.box.a1QtA_3(), ir.box.a1UZX_2(), ir.box.a5rhRw_3(), ir.box.aB7eSe_3(),
                ir.isSlot, clickable, subtreeHasClickable, children, null, 0,
                null, null, 0, 0, 0, 0, 0, ir.dragBinding, ir.wheelBinding, sr);
    }
}
