package com.ixleria.internal;

import com.ixleria.api.screen.JsonLayoutHandler;

/**
 * The root of a layout tree. Holds the root node and total node count.
 */
public final class LayoutTree {

    public final LayoutNode root;
    public final int nodeCount;

    public LayoutTree(LayoutNode root, int nodeCount) {
        this.root = root;
        this.nodeCount = nodeCount;
    }

    /** Hit-test: find the deepest clickable that contains (x, y), then dispatch. */
    public boolean hitTest(int x, int y, int button, JsonLayoutHandler handler) {
        if (root == null) return false;
        return root.handleClick(x, y, button, handler);
    }

    /** Hit-test: return the click target at (x, y) without dispatching it.
     *  See {@link LayoutNode#findClickTarget}. */
    public LayoutNode.ClickTarget hitTestTarget(int x, int y, JsonLayoutHandler handler) {
        if (root == null) return null;
        return root.findClickTarget(x, y, handler);
    }
}
