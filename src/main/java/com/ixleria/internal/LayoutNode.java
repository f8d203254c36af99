package com.ixleria.internal;

import ralraren.mcss3.anim.FocusState;
import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutHandler;

import java.util.List;

/**
 * All four hit tests follow the same order: visibility, transform, bounds, slot, $repeat, tabs,
 * scroll shift, children in list order, then the node itself. The first match wins, so earlier
 * children take precedence over overlapping later ones.
 */
public final class LayoutNode {
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    public final String[] classes;
    public final Binding visibleBinding;

    /** Optional runtime geometry binding for this node itself. */
    public final Binding xBinding;
    public final Binding yBinding;
    public final Binding wBinding;
    public final Binding hBinding;

    /**
     * A slot ends every hit test at itself: neither its children nor the slot is ever hit, and the
     * parent goes on to later siblings.
     */
    public final boolean isSlot;
    /** This node is itself a click target. */
    public final boolean selfClickable;
    /** True when this node or any descendant is clickable. */
    public final boolean subtreeHasClickable;
    public final List<LayoutNode> children;

    public final TabView tabsRef;
    /**
     * Height of the strip at the top of a tabs node; points inside it never reach any child.
     */
    public final int tabBarH;

    /** Prototype subtree for {@code $repeat}; {@code null} for ordinary static children. */
    public final LayoutNode repeatTemplate;
    /** Reactive instance-count binding, or {@code null}. */
    public final Binding repeatCountBinding;
    /** Fallback instance count when no dynamic value resolves. */
    public final int repeatStaticCount;
    /** Y step of the 1-D strip layout, used when {@code repeatCols} is {@code 0}. */
    public final int repeatStride;
    /** Grid column count; {@code 0} = ordinary 1-D strip layout via {@link #repeatStride}. */
    public final int repeatCols;
    /** Grid X step. */
    public final int repeatColStride;
    /** Grid Y step. */
    public final int repeatRowStride;

    /** Hard cap on how many instances {@code $repeat} will fan out. */
    public static final int MAX_REPEAT_INSTANCES = 1024;

    /** This node as a drag source (identified by its own {@code (x,y,w,h)}). */
    public final Binding dragBinding;
    /** Wheel over this node dispatches the bound slot. */
    public final Binding wheelBinding;
    /** When non-null, the scroll container this node represents, which owns the offset. */
    public final ScrollArea scrollRef;

    /** Resolve the instance count for a {@code $repeat} node, consulting {@code handler} for a
     *  reactive count when bound. Clamped to {@link #MAX_REPEAT_INSTANCES}. */
    public int getRepeatCount(JsonLayoutHandler handler) {
        // The static count is the default. A bound dynamic value replaces it, and a null result
        // keeps the static count.
        int count = repeatStaticCount;
        if (handler != null && repeatCountBinding != null) {
            Integer dynamic = handler.getDynamicNumber(classes, repeatCountBinding.key(), repeatStaticCount);
            if (dynamic != null) count = dynamic;
        }
        // Out-of-range counts are clamped rather than rejected: -3 gives 0 and 5000 gives 1024.
        return Math.max(0, Math.min(MAX_REPEAT_INSTANCES, count));
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children) {
        // Defaults every tab, $repeat, drag, wheel and scroll field to null or 0, so the node is
        // an ordinary container.
        this(x, y, w, h, classes, visibleBinding, xBinding, yBinding, wBinding, hBinding,
            isSlot, selfClickable, subtreeHasClickable, children, null, 0,
            null, null, 0, 0, 0, 0, 0,
            null, null, null);
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children, TabView tabsRef, int tabBarH) {
        // Same defaults as above, except the tab fields are set.
        this(x, y, w, h, classes, visibleBinding, xBinding, yBinding, wBinding, hBinding,
            isSlot, selfClickable, subtreeHasClickable, children, tabsRef, tabBarH,
            null, null, 0, 0, 0, 0, 0,
            null, null, null);
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children, TabView tabsRef, int tabBarH,
                      LayoutNode repeatTemplate, Binding repeatCountBinding, int repeatStaticCount,
                      int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                      Binding dragBinding, Binding wheelBinding) {
        this(x, y, w, h, classes, visibleBinding, xBinding, yBinding, wBinding, hBinding,
            isSlot, selfClickable, subtreeHasClickable, children, tabsRef, tabBarH,
            repeatTemplate, repeatCountBinding, repeatStaticCount, repeatStride,
            repeatCols, repeatColStride, repeatRowStride,
            dragBinding, wheelBinding, null);
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children, TabView tabsRef, int tabBarH,
                      LayoutNode repeatTemplate, Binding repeatCountBinding, int repeatStaticCount,
                      int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                      Binding dragBinding, Binding wheelBinding, ScrollArea scrollRef) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // A null classes array becomes empty, so lookups and handler calls always receive an
        // array.
        this.classes = classes != null ? classes : new String[0];
        this.visibleBinding = visibleBinding;
        this.xBinding = xBinding;
        this.yBinding = yBinding;
        this.wBinding = wBinding;
        this.hBinding = hBinding;
        this.isSlot = isSlot;
        this.selfClickable = selfClickable;
        this.subtreeHasClickable = subtreeHasClickable;
        // List.copyOf takes an unmodifiable copy, so later changes to the caller's list never show
        // here. It also rejects null elements.
        this.children = children != null ? List.copyOf(children) : List.of();
        this.tabsRef = tabsRef;
        this.tabBarH = tabBarH;
        this.repeatTemplate = repeatTemplate;
        this.repeatCountBinding = repeatCountBinding;
        // A negative static count is stored as 0.
        this.repeatStaticCount = Math.max(0, repeatStaticCount);
        this.repeatStride = repeatStride;
        // A negative column count becomes 0, which selects the 1-D strip layout.
        this.repeatCols = Math.max(0, repeatCols);
        this.repeatColStride = repeatColStride;
        this.repeatRowStride = repeatRowStride;
        this.dragBinding = dragBinding;
        this.wheelBinding = wheelBinding;
        this.scrollRef = scrollRef;
    }

    /** Click hit test. Dispatches the click to the first clickable node under the point
     *  (children before self), focusing it as a pointer target. Returns true if a click
     *  was dispatched. */
    public boolean hitTestClick(int px, int py, int button, JsonLayoutHandler handler) {
        if (visibleBinding != null && handler != null) {
            Boolean vis = handler.getDynamicBool(classes, visibleBinding.key(), true);
            // Only an explicit false hides the node. A null result, or no handler at all, leaves
            // it hittable.
            if (vis != null && !vis) return false;
        }

        // Map the press back into layout space when a compositor transform covers this node.
        // No transform → px/py pass through unchanged.
        var xform = TransformCache.lookup(classes, JsonLayoutEngine.currentRepeatIndex());
        // The lookup is keyed by classes and the current $repeat index, so each instance can have
        // its own transform. It is applied before the bounds test, so bounds are checked in layout
        // space.
        if (xform != null) {
            float[] layout = xform.inverseTransformPoint(px, py);
            px = Math.round(layout[0]);
            py = Math.round(layout[1]);
        }

        int rx = DynamicValues.resolveNumber(x, xBinding, classes, handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, handler);
        int rw = DynamicValues.resolveNumber(w, wBinding, classes, handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, handler);
        // Bounds are half-open. With rx 10 and rw 20, px 10 to 29 hits and 30 misses. A zero or
        // negative size never hits.
        if (px < rx || px >= rx + rw || py < ry || py >= ry + rh) {
            return false;
        }

        if (isSlot) return false;

        // $repeat node: hit-test the template once per instance, offset by its step.
        // Each instance sets $repeat.index so {{$repeat.index}} binds get the right value
        // during hit testing too.
        if (repeatTemplate != null) {
            int count = getRepeatCount(handler);
            for (int ci = 0; ci < count; ci++) {
                int offX, offY;
                if (repeatCols > 0) { // grid: per-axis step
                    // Grid with 3 columns, column step 20 and row step 18: instance 4 is at column
                    // 1, row 1, so the offset is (20, 18).
                    offX = (ci % repeatCols) * repeatColStride;
                    offY = (ci / repeatCols) * repeatRowStride;
                } else {              // 1-D strip: single step down
                    // Strip with step 16: instance 2 is offset by 32 down.
                    offX = 0; offY = ci * repeatStride;
                }
                // Sets the index for this instance and remembers the outer one. The finally block
                // restores it even on an early return or an exception, so enclosing repeats and
                // later siblings see their own index.
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(ci);
                try {
                    // The point is shifted into template space instead of moving the template.
                    // Instances are tried in index order, and the first to take the click wins.
                    if (repeatTemplate.hitTestClick(px - offX, py - offY, button, handler)) return true;
                } finally {
                    JsonLayoutEngine.swapCurrentRepeatIndex(prev);
                }
            }
            // A $repeat node never tests its own children or itself as a click target.
            return false;
        }

        if (tabsRef != null) {
            // Presses on the tab bar are not handled here.
            if (py < ry + tabBarH) return false;
            int activeTab = TabState.getActiveIndex(tabsRef);
            // Only the child at the active tab index is tested. An out-of-range index means
            // nothing in this node is hit, not even the node itself.
            if (activeTab >= 0 && activeTab < children.size()) {
                if (children.get(activeTab).hitTestClick(px, py, button, handler)) return true;
                // Self-click on tabs node itself
                if (selfClickable && handler != null) {
                    FocusState.focus(classes, JsonLayoutEngine.currentRepeatIndex(), FocusState.Source.POINTER);
                    handler.onElementClick(classes, px, py, button);
                    return true;
                }
            }
            return false;
        }

        // For scroll containers, shift the query into the scrolled content space.
        int hitY = py;
        if (scrollRef != null) {
            // Only y is shifted into content space. For example, py 50 with an offset of 120 tests
            // children at 170. x is unchanged, and a self click still reports the unshifted py.
            hitY = py + scrollRef.getScrollOffset(handler);
        }

        for (var c : children) {
            // Subtrees with nothing clickable are skipped without descending into them.
            if (c.subtreeHasClickable && c.hitTestClick(px, hitY, button, handler)) {
                return true;
            }
        }

        // Last resort: click self
        if (selfClickable && handler != null) {
            FocusState.focus(classes, JsonLayoutEngine.currentRepeatIndex(), FocusState.Source.POINTER);
            handler.onElementClick(classes, px, py, button);
            return true;
        }

        return false;
    }

    /** Drag hit test: deepest-first (children before self) descent into container bounds,
     *  returning the first node whose handler creates a drag session. */
    public DragTarget hitTestDrag(int px, int py, JsonLayoutHandler handler) {
        // Unlike the click tests, every child is visited; subtreeHasClickable is not consulted.
        if (visibleBinding != null && handler != null) {
            Boolean vis = handler.getDynamicBool(classes, visibleBinding.key(), true);
            if (vis != null && !vis) return null;
        }
        var xform = TransformCache.lookup(classes, JsonLayoutEngine.currentRepeatIndex());
        if (xform != null) {
            float[] layout = xform.inverseTransformPoint(px, py);
            px = Math.round(layout[0]);
            py = Math.round(layout[1]);
        }
        int rx = DynamicValues.resolveNumber(x, xBinding, classes, handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, handler);
        int rw = DynamicValues.resolveNumber(w, wBinding, classes, handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, handler);
        if (px < rx || px >= rx + rw || py < ry || py >= ry + rh) return null;
        if (isSlot) return null;

        if (repeatTemplate != null) {
            int count = getRepeatCount(handler);
            for (int ci = 0; ci < count; ci++) {
                int offX, offY;
                if (repeatCols > 0) { offX = (ci % repeatCols) * repeatColStride; offY = (ci / repeatCols) * repeatRowStride; }
                else { offX = 0; offY = ci * repeatStride; }
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(ci);
                try {
                    var t = repeatTemplate.hitTestDrag(px - offX, py - offY, handler);
                    if (t != null) return t;
                } finally {
                    JsonLayoutEngine.swapCurrentRepeatIndex(prev);
                }
            }
            return null;
        }

        if (tabsRef != null) {
            if (py < ry + tabBarH) return null;
            int active = TabState.getActiveIndex(tabsRef);
            // The child's result is returned as is; the tabs node is never a drag source itself.
            if (active >= 0 && active < children.size()) return children.get(active).hitTestDrag(px, py, handler);
            return null;
        }

        int hitY = py;
        if (scrollRef != null) {
            hitY = py + scrollRef.getScrollOffset(handler);
        }

        for (var c : children) {
            var t = c.hitTestDrag(px, hitY, handler);
            if (t != null) return t;
        }

        // A drag target is created only if the handler accepts the drag. The point passed is in
        // layout space and the bounds are the resolved ones.
        if (dragBinding != null && handler != null
                && handler.onElementDrag(classes, dragBinding.key(), px, py, rx, ry, rw, rh, true)) {
            return new DragTarget(classes, dragBinding.key(), rx, ry, rw, rh);
        }
        return null;
    }

    /** A resolved click: the node <em>and</em> which {@code $repeat} instance was hit. */
    public record ClickTarget(LayoutNode node, int repeatIdx) {}

    /** Origin of a drag session: the source node's classes, drag key and bounds. */
    public record DragTarget(String[] classes, String key, int x, int y, int w, int h) {}

    /** Resolves which clickable node AND which {@code $repeat} slot would receive a click at
     *  (px,py), following the same descent as {@link #hitTestClick} but returning the target
     *  instead of dispatching. Returns null when nothing clickable is under the point. */
    public ClickTarget hitTestClickable(int px, int py, JsonLayoutHandler handler) {
        if (visibleBinding != null && handler != null) {
            Boolean vis = handler.getDynamicBool(classes, visibleBinding.key(), true);
            if (vis != null && !vis) return null;
        }
        var xform = TransformCache.lookup(classes, JsonLayoutEngine.currentRepeatIndex());
        if (xform != null) {
            float[] layout = xform.inverseTransformPoint(px, py);
            px = Math.round(layout[0]);
            py = Math.round(layout[1]);
        }

        int rx = DynamicValues.resolveNumber(x, xBinding, classes, handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, handler);
        int rw = DynamicValues.resolveNumber(w, wBinding, classes, handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, handler);
        if (px < rx || px >= rx + rw || py < ry || py >= ry + rh) return null;

        if (isSlot) return null;

        if (repeatTemplate != null) {
            int count = getRepeatCount(handler);
            for (int ci = 0; ci < count; ci++) {
                int offX, offY;
                if (repeatCols > 0) { offX = (ci % repeatCols) * repeatColStride; offY = (ci / repeatCols) * repeatRowStride; }
                else { offX = 0; offY = ci * repeatStride; }
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(ci);
                try {
                    // The index in the returned target is captured while this instance's index is
                    // set, before the finally block restores the outer one.
                    ClickTarget t = repeatTemplate.hitTestClickable(px - offX, py - offY, handler);
                    if (t != null) return t;
                } finally {
                    JsonLayoutEngine.swapCurrentRepeatIndex(prev);
                }
            }
            return null;
        }

        if (tabsRef != null) {
            if (py < ry + tabBarH) return null;
            int activeTab = TabState.getActiveIndex(tabsRef);
            if (activeTab >= 0 && activeTab < children.size()) {
                // Unlike hitTestClick, the tabs node's own selfClickable is never returned here.
                return children.get(activeTab).hitTestClickable(px, py, handler);
            }
            return null;
        }

        int hitY = py;
        if (scrollRef != null) {
            hitY = py + scrollRef.getScrollOffset(handler);
        }

        for (var c : children) {
            if (!c.subtreeHasClickable) continue;
            ClickTarget t = c.hitTestClickable(px, hitY, handler);
            if (t != null) return t;
        }

        // No handler is needed here, unlike hitTestClick. The target carries the index set by the
        // nearest enclosing $repeat loop.
        if (selfClickable) {
            return new ClickTarget(this, JsonLayoutEngine.currentRepeatIndex());
        }
        return null;
    }

    /** Wheel hit test: scroll wheel over this node dispatches the bound slot
     *  via {@link JsonLayoutHandler#onElementWheel}. */
    public boolean hitTestWheel(int px, int py, double delta, JsonLayoutHandler handler) {
        if (visibleBinding != null && handler != null) {
            Boolean vis = handler.getDynamicBool(classes, visibleBinding.key(), true);
            if (vis != null && !vis) return false;
        }

        // No inverse transform is applied here, so px and py are tested exactly as given.
        int rx = DynamicValues.resolveNumber(x, xBinding, classes, handler);
        int ry = DynamicValues.resolveNumber(y, yBinding, classes, handler);
        int rw = DynamicValues.resolveNumber(w, wBinding, classes, handler);
        int rh = DynamicValues.resolveNumber(h, hBinding, classes, handler);
        if (px < rx || px >= rx + rw || py < ry || py >= ry + rh) return false;
        if (isSlot) return false;

        if (repeatTemplate != null) {
            int count = getRepeatCount(handler);
            for (int ci = 0; ci < count; ci++) {
                int offX, offY;
                if (repeatCols > 0) { offX = (ci % repeatCols) * repeatColStride; offY = (ci / repeatCols) * repeatRowStride; }
                else { offX = 0; offY = ci * repeatStride; }
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(ci);
                try {
                    if (repeatTemplate.hitTestWheel(px - offX, py - offY, delta, handler)) return true;
                } finally {
                    JsonLayoutEngine.swapCurrentRepeatIndex(prev);
                }
            }
            return false;
        }

        if (tabsRef != null) {
            if (py < ry + tabBarH) return false;
            int active = TabState.getActiveIndex(tabsRef);
            if (active >= 0 && active < children.size()) return children.get(active).hitTestWheel(px, py, delta, handler);
            return false;
        }

        int hitY = py;
        if (scrollRef != null) {
            hitY = py + scrollRef.getScrollOffset(handler);
        }

        for (var c : children) {
            // Every child is visited regardless of subtreeHasClickable.
            if (c.hitTestWheel(px, hitY, delta, handler)) return true;
        }

        if (wheelBinding != null && handler != null) {
            // The handler's return decides whether the wheel is consumed. A false result lets the
            // parent go on to later siblings and then to its own binding.
            return handler.onElementWheel(classes, wheelBinding.key(), px, py, delta);
        }
        return false;
    }
}
