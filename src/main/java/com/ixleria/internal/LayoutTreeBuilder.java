/*
 * Turns an IrNode tree into an immutable LayoutNode tree for hit testing through a single
 * recursive depth-first pass. A BuildContext is shared through the recursion: it counts the nodes
 * and carries the tab and scroll lookups. Children are built before their parent, so each parent
 * can set its subtreeHasClickable flag from theirs. A $repeat node keeps only its template. A tabs
 * node gets one wrapper per TAB child. Every other node becomes an ordinary container that may
 * carry scroll, drag and wheel state.
 */
package com.ixleria.internal;

import ralraren.mcss3.ir.IrNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class LayoutTreeBuilder {

    public static LayoutTree build(IrNode root, Map<IrNode, TabView> tabsLookup,
            Map<IrNode, ScrollArea> scrollLookup) {
        var ctx = new BuildContext();
        ctx.tabsLookup = tabsLookup;
        ctx.scrollLookup = scrollLookup;
        var rootNode = buildNode(root, ctx);
        return new LayoutTree(rootNode, ctx.nodeCount);
    }

    private static LayoutNode buildNode(IrNode irNode, BuildContext ctx) {
        // The node is counted before any branch, so repeat and tabs nodes count once each.
        // Children of a $repeat after the first are never built, so they are never counted.
        ctx.nodeCount++;
        var cls = irNode.classesArray();

        // $repeat: its first child carries the template; the whole fan-out
        // is kept as one LayoutNode.
        if (irNode.tag == BlockKind.REPEAT) {
            LayoutNode repeatTemplate = null;
            boolean repeatHasClick = false;
            // A $repeat with no children gets no template, so it is built as an empty container
            // that matches no hit.
            if (!irNode.children.isEmpty()) {
                repeatTemplate = buildNode(irNode.children.get(0), ctx);
                repeatHasClick = repeatTemplate.subtreeHasClickable;
            }
            // The static count is passed as 0. With no count binding, or no handler,
            // getRepeatCount therefore yields zero instances.
            return new LayoutNode(
                irNode.box.x(), irNode.box.y(), irNode.box.w(), irNode.box.h(),
                cls, irNode.visibleBinding,
                irNode.box.xBinding(), irNode.box.yBinding(), irNode.box.wBinding(), irNode.box.hBinding(),
                false, false, repeatHasClick, List.of(),
                null, 0,
                repeatTemplate, irNode.repeatCountBinding, 0,
                irNode.repeatStride, irNode.repeatCols, irNode.repeatColStride, irNode.repeatRowStride,
                null, null);
        }

        // Tabs: one child node per TAB element; the active index is looked up in TabState.
        if (irNode.tag == BlockKind.TABS) {
            var tabChildren = new ArrayList<LayoutNode>();
            boolean anyClick = false;
            for (var tabChild : irNode.children) {
                // Children that are not TAB elements are skipped, so TabState's active index
                // refers to the position among TAB children only.
                if (tabChild.tag != BlockKind.TAB) continue;
                var tabChildNodes = new ArrayList<LayoutNode>();
                boolean tabHasClick = false;
                for (var gc : tabChild.children) {
                    var ln = buildNode(gc, ctx);
                    tabChildNodes.add(ln);
                    if (ln.subtreeHasClickable) tabHasClick = true;
                }
                // Each TAB becomes a wrapper that is not clickable itself, with no tabs, repeat or
                // scroll state. Its subtree flag is true only if one of its built children has a
                // clickable subtree.
                tabChildren.add(new LayoutNode(
                    tabChild.box.x(), tabChild.box.y(), tabChild.box.w(), tabChild.box.h(),
                    tabChild.classesArray(), tabChild.visibleBinding,
                    tabChild.box.xBinding(), tabChild.box.yBinding(), tabChild.box.wBinding(), tabChild.box.hBinding(),
                    false, false, tabHasClick, tabChildNodes));
                if (tabHasClick) anyClick = true;
                // The wrapper is counted here because buildNode is never called for the TAB
                // element itself.
                ctx.nodeCount++;
            }
            // A null map or a missing entry leaves tabsRef null. LayoutNode then hit-tests every
            // tab wrapper as an ordinary child, not just the active one.
            var frameTc = ctx.tabsLookup != null ? ctx.tabsLookup.get(irNode) : null;
            return new LayoutNode(
                irNode.box.x(), irNode.box.y(), irNode.box.w(), irNode.box.h(),
                cls, irNode.visibleBinding,
                irNode.box.xBinding(), irNode.box.yBinding(), irNode.box.wBinding(), irNode.box.hBinding(),
                false, false, anyClick, tabChildren,
                frameTc, irNode.tabBarH);
        }

        // CANVAS nodes are click targets even when the clickable flag is unset.
        boolean selfClickable = irNode.clickable || irNode.tag == BlockKind.CANVAS;

        var kids = new ArrayList<LayoutNode>();
        // The flag starts from selfClickable, so a clickable leaf with no children still marks its
        // own subtree.
        boolean anyClickInSubtree = selfClickable;

        for (var childIr : irNode.children) {
            var childNode = buildNode(childIr, ctx);
            kids.add(childNode);
            if (childNode.subtreeHasClickable) anyClickInSubtree = true;
        }

        ScrollArea scrollRef = null;
        // The scroll lookup is consulted only for SCROLL nodes or nodes with a scroll offset
        // binding. A miss leaves scrollRef null, and hit tests then apply no scroll offset.
        if (ctx.scrollLookup != null
                && (irNode.tag == BlockKind.SCROLL || irNode.scrollOffsetBinding != null)) {
            scrollRef = ctx.scrollLookup.get(irNode);
        }

        return new LayoutNode(
            irNode.box.x(), irNode.box.y(), irNode.box.w(), irNode.box.h(),
            cls, irNode.visibleBinding,
            irNode.box.xBinding(), irNode.box.yBinding(), irNode.box.wBinding(), irNode.box.hBinding(),
            irNode.isSlot, selfClickable, anyClickInSubtree, kids,
            null, 0, null, null, 0, 0, 0, 0, 0,
            irNode.dragBinding, irNode.wheelBinding, scrollRef);
    }

    /**
     * This is the mutable state of one build pass. nodeCount ends as the value stored in the
     * LayoutTree, and either lookup may be null; the builder checks for null before using it.
     */
    static final class BuildContext {
        int nodeCount = 0;
        java.util.Map<IrNode, TabView> tabsLookup;
        java.util.Map<IrNode, ScrollArea> scrollLookup;
    }
}
