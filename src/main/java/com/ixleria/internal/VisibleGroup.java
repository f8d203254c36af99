/*
 * Renders its children in list order unless a visibility binding resolves to false.
 */
package com.ixleria.internal;

import java.util.List;

public final class VisibleGroup implements RenderNode {
    public final List<RenderNode> children;
    public final String[] classes;
    public final Binding visibleBinding;

    public VisibleGroup(List<RenderNode> children, String[] classes, Binding visibleBinding) {
        this.children = children != null ? List.copyOf(children) : List.of();
        this.classes = classes != null ? classes : new String[0];
        this.visibleBinding = visibleBinding;
    }

    @Override
    public void render(RenderContext ctx) {
        // Without a binding or a handler the group always renders, and a null binding result also
        // counts as visible.
        if (visibleBinding != null && ctx.handler != null) {
            Boolean v = ctx.handler.getDynamicBool(classes, visibleBinding.getKey(), true);
            if (v != null && !v) {
                return;
            }
        }
        // Counts one node visit per child before drawing them.
        PerfCounters.addCount(PerfCounters.Counter.NODE_VISIT, children.size());
        for (RenderNode c : children) {
            c.render(ctx);
        }
    }
}
