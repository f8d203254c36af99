/*
 * Holds a root render node with a stored node count; rendering hands the context to the root and
 * skips a null root.
 */
package com.ixleria.internal;

/** Bounds tree container; pure data + render delegate. */
public final class BoundsTree {
    public final RenderNode root;
    public final int nodeCount;

    public BoundsTree(RenderNode root, int nodeCount) {
        this.root = root;
        this.nodeCount = nodeCount;
    }

    public void render(RenderContext c) {
        if (root != null) root.render(c);
    }
}
