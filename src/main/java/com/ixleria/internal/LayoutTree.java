/*
 * Holds the root of a built hit-test tree and its node count, and hands click dispatch and
 * click-target queries to the root, answering false or null when the root is null.
 */
package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

public final class LayoutTree {
    public final LayoutNode root;
    public final int nodeCount;

    public LayoutTree(LayoutNode root, int nodeCount) {
        this.root = root;
        this.nodeCount = nodeCount;
    }

    public boolean hitTest(int px, int py, int button, JsonLayoutHandler handler) {
        if (root == null) return false;
        return root.hitTestClick(px, py, button, handler);
    }

    /** What would be clicked (node + {@code $repeat} slot). {@code null} when nothing clickable. */
    public LayoutNode.ClickTarget hitTestTarget(int px, int py, JsonLayoutHandler handler) {
        if (root == null) return null;
        return root.hitTestClickable(px, py, handler);
    }
}
