package com.ixleria.internal;

import com.google.gson.JsonObject;
import com.ixleria.api.screen.JsonLayoutHandler;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance of the layout runtime.
 *
 * <p>Owns ALL caches — the layout memo ({@link #getHandleCache()}), the binding cache
 * ({@link #getBindingCache()}) and the dirty tracker ({@link #getTracker()}). {@link #render},
 * {@link #dispatchClick} / {@link #dispatchDragPress} / {@link #dispatchWheel} /
 * {@link #dispatchScroll} / {@link #focusOrder} drive the v2 compile / paint / event boundary.
 * {@link #dispose} resets ALL runtime state.
 */
public final class LayoutRuntime {

    private static final Logger DISPATCH_DIAG = LoggerFactory.getLogger("Manta-Dispatch");

    private final DirtyTracker2 tracker = new DirtyTracker2();
    private final BindingCache bindingCache = new BindingCache();
    private final HandleCache handleMemo = new HandleCache();

    private boolean disposed;

    private LayoutNode.ClickTarget pointerHover;
    private boolean pointerPressed;

    public DirtyTracker2 getTracker() { return tracker; }
    public BindingCache getBindingCache() { return bindingCache; }
    public HandleCache getHandleCache() { return handleMemo; }

    /**
     * Reset ALL runtime state: publish the final perf stats, release cached render-tree
     * state, and drop the tracker / binding cache / memo.
     */
    public void dispose() {
        if (disposed) return;
        disposed = true;
        recordStats();
        // Release layout-owned state for this handle's cached layouts, then reset the
        // per-frame caches and the layout memo.
        pointerHover = null;
        for (LayoutKey key : handleMemo.snapshot()) {
            try {
                LayoutCache.CacheEntry entry = LayoutCache.lookup(key);
                if (entry == null || entry.getRenderGraph() == null) continue;
                AnimatedNode.clearForTree(entry.getRenderGraph().root);
                DynamicTransitions.release(entry.getRenderGraph().root);
            } catch (Throwable t) { /* release is best-effort per layout */ }
        }
        tracker.reset();
        bindingCache.clear();
        handleMemo.clear();
    }

    public void setPointerPressed(boolean pressed) { this.pointerPressed = pressed; }

    /**
     * Track the clickable under the pointer in the event graph and publish its classes,
     * repeat index and press state to {@link HoverState} (or a cleared state when none).
     */
    void updateHover(LayoutCache.CacheEntry entry, int mx, int my, JsonLayoutHandler handler) {
        try {
            pointerHover = (entry != null && entry.getEventGraph() != null)
                    ? entry.getEventGraph().hitClickTarget(mx, my, handler) : null;
        } catch (Throwable t) { pointerHover = null; }
        if (pointerHover == null) {
            HoverState.publish(null, -1, false);
        } else {
            HoverState.publish(pointerHover.getNode().classes,
                pointerHover.getRepeatIdx(), pointerPressed);
        }
    }

    /** One handle's finished perfbar data — published at dispose. */
    public record PerfSnapshot(String label, long totalFrames, int trackedNodes,
            long stableNodeFrames, long totalNodeFrames, double stableRatioPct,
            int cacheSize, long cacheHits, long cacheMisses, double hitRatioPct) {}

    private static volatile PerfSnapshot lastClosed;
    /** Most recently closed handle's perf snapshot (process-global). */
    public static PerfSnapshot getLastClosed() { return lastClosed; }

    // The perf label is carried into recordStats() so a close snapshot names the layout
    // that was last rendered.
    private String lastPerfLabel;

    private void recordStats() {
        if (tracker.getTotalFrames() <= 0) return;   // nothing ever rendered — no perf line
        lastClosed = new PerfSnapshot(lastPerfLabel != null ? lastPerfLabel : "?",
                tracker.getTotalFrames(), tracker.getCachedNodeCount(),
                tracker.getStableNodeFrames(), tracker.getTotalNodeFrames(),
                tracker.getStableRatio() * 100.0,
                bindingCache.size(), bindingCache.hits(), bindingCache.misses(),
                bindingCache.hitRatio() * 100.0);
    }

    /**
     * Click dispatch: compiles {@code layout}, lets a tab under the pointer take the click
     * first, and otherwise runs the event graph's click dispatch. Returns {@code true} when
     * the click was consumed.
     */
    public boolean dispatchClick(JsonObject layout, JsonLayoutHandler handler, int mx, int my, int button) {
        if (layout == null) return false;
        try {
            LayoutKey key = handleMemo.getOrBuild(layout);
            LayoutCache.CacheEntry entry = LayoutCache.compile(key, layout);
            if (entry == null) return false;
            if (entry.getRenderGraph() != null) {
                TabRef tab = TabRef.find(entry.getRenderGraph().root, mx, my);
                if (tab != null) {
                    int idx = tab.resolveIndex(mx, my);
                    if (idx >= 0) { TabIndexResolver.select(tab, idx); return true; }
                }
            }
            if (entry.getEventGraph() == null) return false;
            return entry.getEventGraph().dispatchClick(mx, my, button, handler);
        } catch (Throwable t) {
            // Failure-isolated: a compile/dispatch error returns false so the caller's
            // V2 fallback still runs.
            DISPATCH_DIAG.debug("V3 click dispatch failed; V2 fallback", t);
            return false;
        }
    }

    /**
     * Focus order of the layout's clickables, collected from the compiled event graph;
     * empty when nothing compiles or on failure.
     */
    public List<ClickableIndex.ClickableEntry> focusOrder(JsonObject layout, JsonLayoutHandler handler) {
        if (layout == null) return List.of();
        try {
            LayoutCache.CacheEntry entry = LayoutCache.compile(handleMemo.getOrBuild(layout), layout);
            if (entry == null || entry.getEventGraph() == null) return List.of();
            return ClickableIndex.collectClickables(entry.getEventGraph(), handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("focus order failed", t);
            return List.of();
        }
    }

    /**
     * Drag-press dispatch: compiles the graph for {@code layout} and runs the event graph's
     * drag walk. {@code null} when nothing draggable was hit.
     */
    public LayoutNode.DragHit dispatchDragPress(JsonObject layout, JsonLayoutHandler handler, int mx, int my) {
        if (layout == null) return null;
        try {
            LayoutKey key = handleMemo.getOrBuild(layout);
            LayoutCache.CacheEntry entry = LayoutCache.compile(key, layout);
            if (entry == null || entry.getEventGraph() == null) return null;
            return entry.getEventGraph().root.findDragTarget(mx, my, handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 drag-press dispatch failed; V2 fallback", t);
            return null;
        }
    }

    /**
     * Wheel dispatch: runs the event graph's wheel handling against the compiled graph.
     * Returns {@code true} when a wheel handler consumed the scroll.
     */
    public boolean dispatchWheel(JsonObject layout, JsonLayoutHandler handler, int mx, int my, double delta) {
        if (layout == null) return false;
        try {
            LayoutKey key = handleMemo.getOrBuild(layout);
            LayoutCache.CacheEntry entry = LayoutCache.compile(key, layout);
            if (entry == null || entry.getEventGraph() == null) return false;
            return entry.getEventGraph().root.handleWheel(mx, my, delta, handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 wheel dispatch failed; V2 fallback", t);
            return false;
        }
    }

    /**
     * Direct scroll path: hit-test the compiled render graph's scrollbox at {@code (mx, my)}
     * and scroll it through {@link ScrollOps#scrollBy}. Returns {@code false} when nothing
     * scrollable is hit or the scrollbox carries a handler offset binding, so the caller
     * can fall back to the handler path.
     */
    public boolean dispatchScroll(JsonObject layout, int mx, int my, double delta) {
        if (layout == null) return false;
        try {
            LayoutKey key = handleMemo.getOrBuild(layout);
            LayoutCache.CacheEntry entry = LayoutCache.compile(key, layout);
            if (entry == null || entry.getRenderGraph() == null) return false;
            ScrollRef scroll = ScrollRef.find(entry.getRenderGraph().root, mx, my);
            if (scroll == null) return false;
            // Handler-bound scrollbox: defer to the handler wheel path.
            if (scroll.offsetBinding != null) return false;
            // 16 px per wheel step, against the wheel direction
            ScrollOps.scrollBy(scroll, (int) Math.round(-delta * 16.0));
            return true;
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 scroll dispatch failed; V2 fallback", t);
            return false;
        }
    }

    /** Compile, track dirty bindings and paint the layout, then draw the perf HUD.
     *  Returns true when the v2 graph painted; false → caller paints V1.
     */
    public boolean render(JsonObject layout, GuiGraphics gui, int mx, int my, float pt,
                          JsonLayoutHandler handler, Font font, String perfLabel) {
        if (layout == null) return false;
        this.lastPerfLabel = perfLabel;
        try {
            long t0 = PerfCounters.wallNanos(), c0 = PerfCounters.cpuNanos();
            LayoutKey key = handleMemo.getOrBuild(layout);
            LayoutCache.CacheEntry entry = LayoutCache.compile(key, layout);
            long t1 = PerfCounters.wallNanos(), c1 = PerfCounters.cpuNanos();
            PerfCounters.addWall(PerfSource.COMPILE, t1 - t0);
            PerfCounters.addCpu(PerfSource.COMPILE, c1 - c0);
            if (entry == null || entry.getRenderGraph() == null) return false;

            // Dirty scan: the tracker reports this frame's dirty node bindings, which the
            // binding cache then tracks.
            var dirty = tracker.processFrame(entry.getManifest(), handler).dirtyNodes();
            for (BindingIndex.NodeBinding nb : dirty) bindingCache.track(nb);
            updateHover(entry, mx, my, handler);
            long t2 = PerfCounters.wallNanos(), c2 = PerfCounters.cpuNanos();
            PerfCounters.addWall(PerfSource.DIRTY_SCAN, t2 - t1);
            PerfCounters.addCpu(PerfSource.DIRTY_SCAN, c2 - c1);

            BindingOverlay overlay = new BindingOverlay(handler, bindingCache);
            RenderContext2 ctx = pt >= 1
                    ? new RenderContext2(gui, font, mx, my, overlay, -1)
                    : new RenderContext2(gui, font, mx, my, overlay, -1, null, null, true, null, null, pt);
            // Paint with this frame's RenderScope bound, then hand its state to RenderFrameHooks.
            RenderScope scope = new RenderScope();
            try (ScopeBinding.Guard ignored = RenderScope.SCOPE.bind(scope)) {
                entry.getRenderGraph().render(ctx);
                RenderFrameHooks.install(scope.state());
            }
            long t3 = PerfCounters.wallNanos(), c3 = PerfCounters.cpuNanos();
            PerfCounters.addWall(PerfSource.RENDER, t3 - t2);
            PerfCounters.addCpu(PerfSource.RENDER, c3 - c2);

            // perfbar HUD overlays
            long t4 = PerfCounters.wallNanos(), c4 = PerfCounters.cpuNanos();
            HudRenderer.drawRenderGraph(gui, font, entry.getRenderGraph());
            HudRenderer.drawEventGraph(gui, font, entry.getEventGraph());
            HudRenderer.drawStats(gui, font, perfLabel, tracker, bindingCache);
            PerfCounters.addWall(PerfSource.HUD, PerfCounters.wallNanos() - t4);
            PerfCounters.addCpu(PerfSource.HUD, PerfCounters.cpuNanos() - c4);
            return true;
        } catch (Throwable t) {
            // Failure-isolated: a compile/paint error returns false and the caller falls
            // back to the V1 path.
            DISPATCH_DIAG.debug("V3 render failed; V2 fallback", t);
            return false;
        }
    }
}
