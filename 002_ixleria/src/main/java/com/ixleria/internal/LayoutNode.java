package com.ixleria.internal;

import com.ixleria.api.screen.JsonLayoutEngine;
import com.ixleria.api.screen.JsonLayoutHandler;

import java.util.List;

/**
 * Tree node of a parsed layout. Each node stores its raw geometry plus the {@link Binding}s that may
 * override it at runtime, and carries the hit-test traversals (click, drag, click target, wheel) over
 * the tree. A node with a {@link #repeatTemplate} is walked through its repeat instances instead of its
 * children.
 */
public final class LayoutNode {
    public final int x, y, w, h;
    public final String[] classes;
    public final Binding visibleBinding, xBinding, yBinding, wBinding, hBinding;
    public final boolean isSlot;
    /** True when this element itself takes clicks. */
    public final boolean selfClickable;
    /**
     * True when this node or any descendant is clickable. Used to skip subtrees without clickable
     * nodes in the click traversals.
     */
    public final boolean subtreeHasClickable;

    /**
     * Child nodes. For a tabs host, one panel per tab, of which only the active one (read through
     * {@link #tabsRef} and {@link TabIndexResolver}) is hit-tested.
     */
    public final List<LayoutNode> children;

    /** Non-null when this node is a tabs host; selects the active panel among {@link #children}. */
    public final TabRef tabsRef;
    /** Tabs host: height of the tab bar at the panel top; points on it are not passed to the panels. */
    public final int tabBarH;

    /**
     * Non-null iff this node is a repeat container. The template is walked once per instance, and the
     * traversals branch on it before they would read {@link #children}.
     */
    public final LayoutNode repeatTemplate;
    /** Dynamic repeat count; {@code null} means {@link #repeatStaticCount} is used. */
    public final Binding repeatCountBinding;
    /** Static repeat count, used when no dynamic value is available. Never negative. */
    public final int repeatStaticCount;
    /** Vertical offset between instances in stride mode. */
    public final int repeatStride;
    /** Grid column count. 0 ⇒ stride mode (vertical list). */
    public final int repeatCols;
    public final int repeatColStride, repeatRowStride;

    /** Upper bound on the repeat instance count, applied in {@link #getRepeatCount}. */
    public static final int MAX_REPEAT_INSTANCES = 1024;

    /**
     * Resolve this node's effective repeat count: the {@link #repeatCountBinding} value when the handler
     * supplies one, else {@link #repeatStaticCount}; always clamped to [0, {@link #MAX_REPEAT_INSTANCES}].
     */
    public int getRepeatCount(JsonLayoutHandler handler) {
        int n = repeatStaticCount;
        if (handler != null && repeatCountBinding != null) {
            // The static count is passed as the default, and a null reply also keeps it. With no
            // handler, the static count is used unchanged.
            Integer v = handler.getDynamicNumber(classes, repeatCountBinding.getKey(), repeatStaticCount);
            if (v != null) n = v;
        }
        // For example, a binding value of 5000 becomes 1024, and -2 becomes 0. The static count is
        // already non-negative from the constructor.
        return Math.max(0, Math.min(MAX_REPEAT_INSTANCES, n));
    }

    /** Drag-handle hit: the marker's classes, its drag key and its resolved bounds. */
    public record DragHit(String[] classes, String key, int x, int y, int w, int h) {
        public String[] getClasses() { return classes; }
        public String getKey() { return key; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getW() { return w; }
        public int getH() { return h; }
    }

    /** Clickable node found by {@link #findClickTarget} and the repeat instance it was found in. */
    public record ClickTarget(LayoutNode node, int repeatIdx) {
        public LayoutNode getNode() { return node; }
        public int getRepeatIdx() { return repeatIdx; }
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children) {
        // Defaults mean no tabs, no repeat, no drag or wheel key and no scroll source.
        this(x, y, w, h, classes, visibleBinding, xBinding, yBinding, wBinding, hBinding,
                isSlot, selfClickable, subtreeHasClickable, children, null, 0, null, null, 0, 0, 0, 0, 0, null, null, null);
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children, TabRef tabsRef, int tabBarH) {
        this(x, y, w, h, classes, visibleBinding, xBinding, yBinding, wBinding, hBinding,
                isSlot, selfClickable, subtreeHasClickable, children, tabsRef, tabBarH, null, null, 0, 0, 0, 0, 0, null, null, null);
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children, TabRef tabsRef, int tabBarH,
                      LayoutNode repeatTemplate, Binding repeatCountBinding, int repeatStaticCount,
                      int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                      Binding dragBinding, Binding wheelBinding) {
        this(x, y, w, h, classes, visibleBinding, xBinding, yBinding, wBinding, hBinding,
                isSlot, selfClickable, subtreeHasClickable, children, tabsRef, tabBarH,
                repeatTemplate, repeatCountBinding, repeatStaticCount, repeatStride, repeatCols,
                repeatColStride, repeatRowStride, dragBinding, wheelBinding, null);
    }

    public LayoutNode(int x, int y, int w, int h, String[] classes, Binding visibleBinding,
                      Binding xBinding, Binding yBinding, Binding wBinding, Binding hBinding,
                      boolean isSlot, boolean selfClickable, boolean subtreeHasClickable,
                      List<LayoutNode> children, TabRef tabsRef, int tabBarH,
                      LayoutNode repeatTemplate, Binding repeatCountBinding, int repeatStaticCount,
                      int repeatStride, int repeatCols, int repeatColStride, int repeatRowStride,
                      Binding dragBinding, Binding wheelBinding, ScrollRef scrollRef) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        // A null array becomes an empty one, so the handler is never passed null classes.
        this.classes = classes != null ? classes : new String[0];
        this.visibleBinding = visibleBinding;
        this.xBinding = xBinding; this.yBinding = yBinding; this.wBinding = wBinding; this.hBinding = hBinding;
        this.isSlot = isSlot;
        this.selfClickable = selfClickable;
        this.subtreeHasClickable = subtreeHasClickable;
        // List.copyOf gives an unmodifiable copy and throws on null elements.
        this.children = children != null ? List.copyOf(children) : List.of();
        this.tabsRef = tabsRef;
        this.tabBarH = tabBarH;
        this.repeatTemplate = repeatTemplate;
        this.repeatCountBinding = repeatCountBinding;
        // Negative counts become 0.
        this.repeatStaticCount = Math.max(0, repeatStaticCount);
        this.repeatStride = repeatStride;
        // Negative column counts become 0, which selects stride mode.
        this.repeatCols = Math.max(0, repeatCols);
        this.repeatColStride = repeatColStride;
        this.repeatRowStride = repeatRowStride;
        this.dragBinding = dragBinding;
        this.wheelBinding = wheelBinding;
        this.scrollRef = scrollRef;
    }

    /** Scroll-offset source; when set, children are hit-tested at a y shifted by the current offset. */
    public final ScrollRef scrollRef;

    /** Drag key; {@code null} when this node is no drag handle. */
    public final Binding dragBinding;
    /** Wheel key; {@code null} when this node takes no wheel input. */
    public final Binding wheelBinding;

    /**
     * Hit-test: deliver a click at {@code (mouseX, mouseY)} to the first clickable node under it.
     *
     * @return whether a node took the click.
     */
    public boolean handleClick(int mouseX, int mouseY, int button, JsonLayoutHandler handler) {
        // An invisible node prunes its entire subtree from hit-test.
        if (visibleBinding != null && handler != null) {
            // A null reply counts as visible, the same as the default of true.
            Boolean v = handler.getDynamicBool(classes, visibleBinding.getKey(), true);
            if (v != null && !v) return false;
        }
        // Inverse-transform the click point into the node's local (pre-transform) frame.
        Transform2D tr = TransformCache.lookup(classes, JsonLayoutEngine.currentRepeatIndex());
        if (tr != null) {
            float[] local = tr.inverseTransformPoint(mouseX, mouseY);
            // The inverse point is rounded to the nearest integer, so bounds checks on the local
            // frame may be off by half a pixel.
            mouseX = Math.round(local[0]);
            mouseY = Math.round(local[1]);
        }
        // Bindings resolve after the inverse transform, so the point and the box are both in the
        // local frame. The box is half-open, [px, px+pw) by [py, py+ph), so a node with zero or
        // negative width or height never hits.
        int px = BindingResolver.resolve(x, xBinding, classes, handler);
        int py = BindingResolver.resolve(y, yBinding, classes, handler);
        int pw = BindingResolver.resolve(w, wBinding, classes, handler);
        int ph = BindingResolver.resolve(h, hBinding, classes, handler);
        // The bounds check runs on every node, clickable or not.
        if (mouseX < px || mouseX >= px + pw || mouseY < py || mouseY >= py + ph) return false;

        // Slot markers never catch clicks.
        if (isSlot) return false;

        // A repeat template takes precedence: tabsRef and children are not consulted on a repeat
        // container.
        if (repeatTemplate != null) {
            // Repeat container: walk each instance with its grid/stride offset taken off the point and its
            // repeat index swapped in.
            int count = getRepeatCount(handler);
            for (int i = 0; i < count; i++) {
                int dx, dy;
                // Grid mode fills rows left to right. With 3 columns, a column stride of 40 and a
                // row stride of 20, instance 4 sits in column 1, row 1, so dx=40 and dy=20. In
                // stride mode with a stride of 18, instance 2 gets dy=36.
                if (repeatCols > 0) { dx = (i % repeatCols) * repeatColStride; dy = (i / repeatCols) * repeatRowStride; }
                else { dx = 0; dy = i * repeatStride; }
                // The previous index is restored in finally, so an early return or an exception
                // still leaves the enclosing instance's index in place for TransformCache.lookup
                // and for the remaining siblings. Nested repeats each restore their own level.
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(i);
                try {
                    if (repeatTemplate.handleClick(mouseX - dx, mouseY - dy, button, handler)) return true;
                } finally { JsonLayoutEngine.swapCurrentRepeatIndex(prev); }
            }
            return false;
        }

        if (tabsRef != null) {
            // The tab bar is not a click target.
            if (mouseY < py + tabBarH) return false;
            // The bar height is measured from the resolved top py in the local frame. An active
            // index outside the panel list means no hit.
            int ti = TabIndexResolver.activeIndex(tabsRef);
            if (ti >= 0 && ti < children.size()) {
                if (children.get(ti).handleClick(mouseX, mouseY, button, handler)) return true;
                // The host takes the click only after the active panel declined it.
                if (selfClickable && handler != null) {
                    FocusState.setFocus(classes, JsonLayoutEngine.currentRepeatIndex(), FocusState.InputSource.POINTER);
                    handler.onElementClick(classes, mouseX, mouseY, button);
                    return true;
                }
            }
            return false;
        }

        // Scroll container: shift hit coordinates by the current scroll offset.
        int hackedY = mouseY;
        // The scroll offset shifts only the y passed to children; x is unchanged. This node's own
        // onElementClick below still gets the unshifted mouseY.
        if (scrollRef != null) hackedY += scrollRef.resolveOffset(handler);
        boolean childHit = false;
        for (LayoutNode child : children) {
            // Only subtrees that contain a clickable node are searched.
            if (!child.subtreeHasClickable) continue;
            // Children are tried in list order, and the first one that takes the click ends the
            // search.
            if (child.handleClick(mouseX, hackedY, button, handler)) { childHit = true; break; }
        }
        if (childHit) return true;

        // Fallback: this node takes the click itself.
        if (selfClickable && handler != null) {
            FocusState.setFocus(classes, JsonLayoutEngine.currentRepeatIndex(), FocusState.InputSource.POINTER);
            handler.onElementClick(classes, mouseX, mouseY, button);
            return true;
        }
        return false;
    }

    /**
     * Hit-test for drag handles: walk the layout tree looking for a drag-handle node under
     * {@code (mouseX, mouseY)} whose drag the handler accepts. Children are searched before the node
     * itself.
     *
     * @return the drag-handle descriptor, or {@code null} if none.
     */
    public DragHit findDragTarget(int mouseX, int mouseY, JsonLayoutHandler handler) {
        // Invisible nodes don't catch drag hits.
        if (visibleBinding != null && handler != null) {
            Boolean v = handler.getDynamicBool(classes, visibleBinding.getKey(), true);
            if (v != null && !v) return null;
        }
        // Map the press into the node's local (pre-transform) frame, as handleClick does.
        Transform2D tr = TransformCache.lookup(classes, JsonLayoutEngine.currentRepeatIndex());
        if (tr != null) {
            float[] local = tr.inverseTransformPoint(mouseX, mouseY);
            mouseX = Math.round(local[0]);
            mouseY = Math.round(local[1]);
        }
        int px = BindingResolver.resolve(x, xBinding, classes, handler);
        int py = BindingResolver.resolve(y, yBinding, classes, handler);
        int pw = BindingResolver.resolve(w, wBinding, classes, handler);
        int ph = BindingResolver.resolve(h, hBinding, classes, handler);
        if (mouseX < px || mouseX >= px + pw || mouseY < py || mouseY >= py + ph) return null;
        if (isSlot) return null;

        if (repeatTemplate != null) {
            // Same instance positions as handleClick.
            int count = getRepeatCount(handler);
            for (int i = 0; i < count; i++) {
                int dx, dy;
                if (repeatCols > 0) { dx = (i % repeatCols) * repeatColStride; dy = (i / repeatCols) * repeatRowStride; }
                else { dx = 0; dy = i * repeatStride; }
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(i);
                try {
                    DragHit hit = repeatTemplate.findDragTarget(mouseX - dx, mouseY - dy, handler);
                    if (hit != null) return hit;
                } finally { JsonLayoutEngine.swapCurrentRepeatIndex(prev); }
            }
            return null;
        }
        if (tabsRef != null) {
            if (mouseY < py + tabBarH) return null;
            int ti = TabIndexResolver.activeIndex(tabsRef);
            // Only the active panel is searched, without the scroll shift and without the
            // clickability filter.
            if (ti >= 0 && ti < children.size()) return children.get(ti).findDragTarget(mouseX, mouseY, handler);
            return null;
        }
        int hackedY = mouseY;
        if (scrollRef != null) hackedY += scrollRef.resolveOffset(handler);
        for (LayoutNode child : children) {
            // Every child is searched here, because subtreeHasClickable tracks only clickability,
            // not drag handles.
            DragHit hit = child.findDragTarget(mouseX, hackedY, handler);
            if (hit != null) return hit;
        }
        // Drag-handle match regardless of child clickability.
        if (dragBinding != null && handler != null) {
            String axisKey = dragBinding.getKey();
            // activate=true on the press; the handler decides whether the drag starts.
            if (handler.onElementDrag(classes, axisKey, mouseX, mouseY, px, py, pw, ph, true)) {
                return new DragHit(classes, axisKey, px, py, pw, ph);
            }
            return null;
        }
        return null;
    }

    /**
     * Hit-test for clickable elements: walk the layout tree looking for the clickable node under
     * {@code (mouseX, mouseY)} without dispatching a click. Mirrors {@link #handleClick}'s traversal.
     *
     * @return the node + repeat instance index of the first selfClickable hit; null otherwise.
     */
    public ClickTarget findClickTarget(int mouseX, int mouseY, JsonLayoutHandler handler) {
        // Invisible subtrees are pruned.
        if (visibleBinding != null && handler != null) {
            Boolean v = handler.getDynamicBool(classes, visibleBinding.getKey(), true);
            if (v != null && !v) return null;
        }
        // Match handleClick - invert the cursor before deciding bounds/hit.
        Transform2D tr = TransformCache.lookup(classes, JsonLayoutEngine.currentRepeatIndex());
        if (tr != null) {
            float[] lp = tr.inverseTransformPoint(mouseX, mouseY);
            mouseX = Math.round(lp[0]);
            mouseY = Math.round(lp[1]);
        }
        int px = BindingResolver.resolve(x, xBinding, classes, handler);
        int py = BindingResolver.resolve(y, yBinding, classes, handler);
        int pw = BindingResolver.resolve(w, wBinding, classes, handler);
        int ph = BindingResolver.resolve(h, hBinding, classes, handler);
        if (mouseX < px || mouseX >= px + pw || mouseY < py || mouseY >= py + ph) return null;
        if (isSlot) return null;

        if (repeatTemplate != null) {
            // Same instance positions as handleClick; a hit carries the swapped-in repeat index.
            int count = getRepeatCount(handler);
            for (int i = 0; i < count; i++) {
                int dx, dy;
                if (repeatCols > 0) { dx = (i % repeatCols) * repeatColStride; dy = (i / repeatCols) * repeatRowStride; }
                else { dx = 0; dy = i * repeatStride; }
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(i);
                try {
                    ClickTarget deeper = repeatTemplate.findClickTarget(mouseX - dx, mouseY - dy, handler);
                    if (deeper != null) return deeper;
                } finally { JsonLayoutEngine.swapCurrentRepeatIndex(prev); }
            }
            return null;
        }

        if (tabsRef != null) {
            if (mouseY < py + tabBarH) return null;
            int ti = TabIndexResolver.activeIndex(tabsRef);
            if (ti >= 0 && ti < children.size()) return children.get(ti).findClickTarget(mouseX, mouseY, handler);
            return null;
        }

        // Shift hit coordinates by the current scroll offset (mirrors handleClick).
        int hackedY = mouseY;
        if (scrollRef != null) hackedY += scrollRef.resolveOffset(handler);
        for (LayoutNode child : children) {
            if (!child.subtreeHasClickable) continue;
            ClickTarget deeper = child.findClickTarget(mouseX, hackedY, handler);
            if (deeper != null) return deeper;
        }
        // No handler is needed here because nothing is dispatched.
        if (selfClickable) {
            // This index is read before the finally blocks above restore it, so it is the index of
            // the innermost repeat instance that holds the hit.
            return new ClickTarget(this, JsonLayoutEngine.currentRepeatIndex());
        }
        return null;
    }

    /**
     * Hit-test for wheel-bound elements. Mirrors {@link #handleClick}'s traversal but dispatches via
     * {@link JsonLayoutHandler#onElementWheel} on a node with a {@link #wheelBinding}. Children come
     * before the node itself, so a wheel-bound child wins over its wheel-bound ancestor.
     */
    public boolean handleWheel(int mouseX, int mouseY, double scrollY, JsonLayoutHandler handler) {
        // A hidden subtree must not catch scroll events.
        if (visibleBinding != null && handler != null) {
            Boolean v = handler.getDynamicBool(classes, visibleBinding.getKey(), true);
            if (v != null && !v) return false;
        }
        int px = BindingResolver.resolve(x, xBinding, classes, handler);
        int py = BindingResolver.resolve(y, yBinding, classes, handler);
        int pw = BindingResolver.resolve(w, wBinding, classes, handler);
        int ph = BindingResolver.resolve(h, hBinding, classes, handler);
        if (mouseX < px || mouseX >= px + pw || mouseY < py || mouseY >= py + ph) return false;
        if (isSlot) return false;

        if (repeatTemplate != null) {
            // Same instance positions as handleClick.
            int count = getRepeatCount(handler);
            for (int i = 0; i < count; i++) {
                int dx, dy;
                if (repeatCols > 0) { dx = (i % repeatCols) * repeatColStride; dy = (i / repeatCols) * repeatRowStride; }
                else { dx = 0; dy = i * repeatStride; }
                int prev = JsonLayoutEngine.swapCurrentRepeatIndex(i);
                try {
                    if (repeatTemplate.handleWheel(mouseX - dx, mouseY - dy, scrollY, handler)) return true;
                } finally { JsonLayoutEngine.swapCurrentRepeatIndex(prev); }
            }
            return false;
        }

        if (tabsRef != null) {
            if (mouseY < py + tabBarH) return false;
            int ti = TabIndexResolver.activeIndex(tabsRef);
            if (ti >= 0 && ti < children.size()) {
                return children.get(ti).handleWheel(mouseX, mouseY, scrollY, handler);
            }
            return false;
        }

        int hackedY = mouseY;
        if (scrollRef != null) hackedY += scrollRef.resolveOffset(handler);
        for (LayoutNode child : children) {
            // The first child that reports the wheel consumed ends the search.
            if (child.handleWheel(mouseX, hackedY, scrollY, handler)) return true;
        }
        // Wheel-binding match regardless of child clickability.
        if (wheelBinding != null && handler != null) {
            // A false return lets the enclosing loop try the next sibling or the parent's own
            // binding.
            return handler.onElementWheel(classes, wheelBinding.getKey(), mouseX, mouseY, scrollY);
        }
        return false;
    }

}
