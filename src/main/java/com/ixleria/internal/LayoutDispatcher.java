package com.ixleria.internal;

import ralraren.mcss3.anim.PointerState;
import ralraren.mcss3.screen.JsonLayoutHandler;
import ralraren.mcss3.util.concurrent.ScopedThreadLocal;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-screen dispatcher that routes rendering and input (click, focus order,
 * drag press, wheel, scroll) through the compiled layout trees.
 *
 * <p>Every entry point resolves the screen's layout through the handle memo,
 * then works against the bounds tree and/or the event tree. When the compiled
 * path cannot handle the request, or throws, the method returns a neutral
 * result ({@code false}, {@code null} or an empty list) so the caller can fall
 * back to its own handling. Failures are logged at DEBUG on the
 * {@code Manta-Dispatch} logger.
 *
 * <p>The dispatcher owns a {@link DirtyTracker}, a {@link BindingCache} and a
 * {@link HandleMemo}; {@link #dispose()} clears all three.
 *
 * @see DirtyTracker
 * @see BindingCache
 * @see RenderBindings
 */
public final class LayoutDispatcher {

    /** DEBUG-level diagnostics for failed dispatch and render attempts. */
    private static final Logger DISPATCH_DIAG = LoggerFactory.getLogger("Manta-Dispatch");

    /** Persistent dirty-node tracker. */
    private final DirtyTracker tracker = new DirtyTracker();

    /** Binding-key memo cache. */
    private final BindingCache bindingCache = new BindingCache();

    /** Stable resolve()-handle memo. */
    private final HandleMemo handleMemo = new HandleMemo();

    /** True after {@link #dispose()}. */
    private boolean disposed;

    /** Click target currently under the pointer, refreshed on every render. */
    private LayoutNode.ClickTarget pointerHover;

    /** Pointer press state, published together with the hover target. */
    private boolean pointerPressed;

    /** Stats of the most recently disposed dispatcher; see {@link #getLastClosed()}. */
    private static volatile FrameStats lastClosed;

    /** Label of the last render, used in the published stats. */
    private String lastPerfLabel;

    /** Snapshot of tracker and binding-cache counters. */
    public record FrameStats(String label, long totalFrames, int trackedNodes,
                             long stableNodeFrames, long totalNodeFrames,
                             double stableRatioPct, int cacheSize,
                             long cacheHits, long cacheMisses, double hitRatioPct) {
        public String getLabel() { return label; }
        public long getTotalFrames() { return totalFrames; }
        public int getTrackedNodes() { return trackedNodes; }
        public long getStableNodeFrames() { return stableNodeFrames; }
        public long getTotalNodeFrames() { return totalNodeFrames; }
        public double getStableRatioPct() { return stableRatioPct; }
        public int getCacheSize() { return cacheSize; }
        public long getCacheHits() { return cacheHits; }
        public long getCacheMisses() { return cacheMisses; }
        public double getHitRatioPct() { return hitRatioPct; }
    }

    public DirtyTracker getTracker() { return tracker; }
    public BindingCache getBindingCache() { return bindingCache; }
    public HandleMemo getHandleMemo() { return handleMemo; }

    /**
     * Publishes the final stats, releases per-tree animation state for every
     * memoized layout and clears the tracker, binding cache and handle memo.
     * Idempotent.
     */
    public void dispose() {
        // The flag is set before any work, so a repeated or re-entrant call returns at once.
        if (disposed) return;
        disposed = true;
        // Publish the stats before the tracker and binding cache are cleared.
        publishFrameStats();
        pointerHover = null;
        // Release animation state held for each memoized layout's bounds tree.
        for (LayoutKey r : handleMemo.snapshot()) {
            try {
                LayoutCache.CacheEntry a = LayoutCache.lookup(r);
                if (a != null && a.renderGraph() != null) {
                    AnimatedLayoutNode.clearForTree(a.renderGraph().root);
                    MotionAnimations.disposeTree(a.renderGraph().root);
                }
            } catch (Throwable ignored) {
                // disposal is best-effort
            }
        }
        // These are cleared only after the loop, because the loop reads the memo's snapshot.
        tracker.reset();
        bindingCache.clear();
        handleMemo.clear();
    }

    /**
     * Records whether the pointer is pressed. The flag is published with the
     * hover target through {@code PointerState.publish(...)}.
     */
    public void setPointerPressed(boolean pressed) {
        // Takes effect at the next updatePointerHover, which publishes it.
        this.pointerPressed = pressed;
    }

    /**
     * Hit-tests the event tree at the given position, stores the result as the
     * hover target and publishes it (or an empty state) to {@link PointerState}.
     */
    void updatePointerHover(LayoutCache.CacheEntry a, int mouseX, int mouseY,
                            JsonLayoutHandler handler) {
        try {
            // With no entry or no event tree, no target is hovered.
            this.pointerHover = (a == null || a.eventGraph() == null)
                    ? null
                    : a.eventGraph().hitTestTarget(mouseX, mouseY, handler);
        } catch (Throwable ignored) {
            // A hit-test fault must never break rendering.
            this.pointerHover = null;
        }

        if (this.pointerHover == null) {
            // With nothing hovered, the published state is unpressed whatever pointerPressed
            // holds.
            PointerState.publish(null, -1, false);
        } else {
            var hoverNodeClasses =
                    this.pointerHover.node().classes;
            int hoverRepeatIdx = this.pointerHover.repeatIdx();
            PointerState.publish(hoverNodeClasses, hoverRepeatIdx, pointerPressed);
        }
    }

    /**
     * The stats published by the most recently disposed dispatcher that had
     * rendered at least one frame, or {@code null} if none has been published.
     */
    public static FrameStats getLastClosed() {
        return lastClosed;
    }

    /**
     * Snapshots the current tracker and binding-cache counters into
     * {@code lastClosed}; does nothing before the first tracked frame.
     */
    private void publishFrameStats() {
        // Returning here keeps the previous stats when this dispatcher never tracked a frame.
        if (tracker.getTotalFrames() <= 0L) return; // nothing interesting yet
        // Ratios are stored as percentages, so 0.75 becomes 75.0.
        lastClosed = new FrameStats(
                lastPerfLabel == null ? "?" : lastPerfLabel,
                tracker.getTotalFrames(),
                tracker.getHashCount(),
                tracker.getStableNodeFrames(),
                tracker.getTotalNodeFrames(),
                tracker.getStableRatio() * 100.0,
                bindingCache.size(),
                bindingCache.getHits(),
                bindingCache.getMisses(),
                bindingCache.getHitRate() * 100.0);
    }

    /**
     * Dispatches a click. A tab strip on the bounds tree under the pointer
     * takes the click first and switches its active tab; otherwise the event
     * tree's click hit test decides. Returns {@code false} when nothing
     * handled the click or dispatch failed.
     */
    public boolean dispatchClick(JsonObject json, JsonLayoutHandler handler,
                                 int mouseX, int mouseY,
                                 int button) {
        if (json == null) return false;
        try {
            // compile returns the cached entry on a hit and null for a key that has already
            // failed.
            LayoutCache.CacheEntry a = LayoutCache.compile(handleMemo.resolve(json), json);
            if (a == null) return false;
            // Tab switching runs before the event-tree click walk.
            if (a.renderGraph() != null) {
                TabView tabs = TabView.findTabsAt(a.renderGraph().root, mouseX, mouseY);
                if (tabs != null) {
                    // A negative index means the point is on the strip but on no tab, so the click
                    // goes on to the event tree.
                    int idx = tabs.tabAt(mouseX, mouseY);
                    if (idx >= 0) {
                        TabState.setActiveIndex(tabs, idx);
                        // A tab switch consumes the click; event-tree handlers under the strip do
                        // not receive it.
                        return true;
                    }
                }
            }
            if (a.eventGraph() == null) return false;
            return a.eventGraph().hitTest(mouseX, mouseY, button, handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 click dispatch failed; V2 fallback", t);
            return false;
        }
    }

    /**
     * Click targets of the event tree in focus order. Empty when there is no
     * event tree or on any fault.
     */
    public List<ClickTargetCollector.ClickTarget> collectFocusOrder(JsonObject json, JsonLayoutHandler handler) {
        if (json == null) return List.of();
        try {
            LayoutCache.CacheEntry a = LayoutCache.compile(handleMemo.resolve(json), json);
            // Returns an immutable empty list.
            if (a == null || a.eventGraph() == null) return List.of();
            return ClickTargetCollector.collectClickTargets(a.eventGraph(), handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("focus order failed", t);
            return List.of();
        }
    }

    /**
     * The drag target under the press position, or {@code null} when there is
     * none or dispatch failed.
     */
    public LayoutNode.DragTarget findDragTarget(JsonObject json, JsonLayoutHandler handler,
                                                int mouseX, int mouseY) {
        if (json == null) return null;
        try {
            LayoutCache.CacheEntry a = LayoutCache.compile(handleMemo.resolve(json), json);
            if (a == null || a.eventGraph() == null) return null;
            return a.eventGraph().root.hitTestDrag(mouseX, mouseY, handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 drag-press dispatch failed; V2 fallback", t);
            return null;
        }
    }

    /**
     * Dispatches a wheel event through the event tree. Returns {@code true}
     * if a wheel handler claimed it; {@code false} when there is no event
     * tree, nothing claimed it, or dispatch failed.
     */
    public boolean dispatchWheel(JsonObject json, JsonLayoutHandler handler,
                                 int mouseX, int mouseY,
                                 double wheelDelta) {
        if (json == null) return false;
        try {
            LayoutCache.CacheEntry a = LayoutCache.compile(handleMemo.resolve(json), json);
            if (a == null || a.eventGraph() == null) return false;
            return a.eventGraph().root.hitTestWheel(mouseX, mouseY, wheelDelta, handler);
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 wheel dispatch failed; V2 fallback", t);
            return false;
        }
    }

    /**
     * Scrolls the {@link ScrollArea} of the bounds tree under the given
     * position by 16 px per wheel notch. Returns {@code false} when no scroll
     * area is hit, the area's offset is driven by a binding, or on any fault.
     */
    public boolean dispatchScroll(JsonObject json, int mouseX, int mouseY,
                                  double wheelDelta) {
        if (json == null) return false;
        try {
            LayoutCache.CacheEntry a = LayoutCache.compile(handleMemo.resolve(json), json);
            if (a == null || a.renderGraph() == null) return false;
            ScrollArea sa = ScrollArea.findScrollAt(
                    a.renderGraph().root, mouseX, mouseY);
            if (sa == null) return false;
            // A bound offset is not scrolled here.
            if (sa.offsetBinding != null) return false;

            // Positive wheel delta scrolls back; 16 px per notch.
            int deltaPx = (int) Math.round(-wheelDelta * 16);
            ScrollOffsets.scrollBy(sa, deltaPx);
            return true;
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 scroll dispatch failed; V2 fallback", t);
            return false;
        }
    }

    /**
     * Renders the compiled bounds tree. Runs the dirty tracker, invalidates
     * cached bindings of dirty nodes, updates the hover state, paints the tree
     * through a caching handler and draws the debug overlays, recording the
     * time and allocation of each phase.
     *
     * @param json          Screen layout.
     * @param gg            Graphics to draw into.
     * @param mouseX        Pointer x.
     * @param mouseY        Pointer y.
     * @param alpha         Below 1.0 it is passed on to the render context.
     * @param handler       Screen-specific handler.
     * @param font          Font used for text.
     * @param perfLabel     Label for the perf stats.
     * @return {@code true} when the frame was rendered; {@code false} to let
     *         the caller render it another way.
     */
    public boolean render(JsonObject json,
                                 GuiGraphics gg,
                                 int mouseX,
                                 int mouseY,
                                 float alpha,
                                 JsonLayoutHandler handler,
                                 Font font,
                                 String perfLabel) {
        if (json == null) return false;
        // The label is stored before compiling, so stats published later name this screen even if
        // the render fails.
        this.lastPerfLabel = perfLabel;
        try {
            // The timing covers the cache lookup as well, so a cache hit records only its lookup
            // time.
            long compileStartNanos = FrameProfiler.frameClockNanos();
            long compileStartAlloc = FrameProfiler.sampleAllocBytes();
            LayoutCache.CacheEntry a = LayoutCache.compile(handleMemo.resolve(json), json);
            long compileEndNanos = FrameProfiler.frameClockNanos();
            long compileEndAlloc = FrameProfiler.sampleAllocBytes();
            FrameProfiler.addPhaseNanos(Phase.COMPILE, compileEndNanos - compileStartNanos);
            FrameProfiler.addPhaseAllocBytes(Phase.COMPILE, compileEndAlloc - compileStartAlloc);
            if (a == null || a.renderGraph() == null) return false;
            // The tracker runs before invalidation and rendering, so bindings read during the
            // render reflect this frame's changes.
            DirtyTracker.DirtyResult result = tracker.update(a.manifest(), handler);
            // Drop cached binding results of the nodes that changed.
            for (BindingSet.NodeBinding n : result.getDirtyNodes()) {
                bindingCache.invalidate(n);
            }
            // Hover is updated before the tree is painted, and its hit test is counted in the
            // dirty-scan phase.
            updatePointerHover(a, mouseX, mouseY, handler);
            long dirtyEndNanos = FrameProfiler.frameClockNanos();
            long dirtyEndAlloc = FrameProfiler.sampleAllocBytes();
            FrameProfiler.addPhaseNanos(Phase.DIRTY_SCAN, dirtyEndNanos - compileEndNanos);
            FrameProfiler.addPhaseAllocBytes(Phase.DIRTY_SCAN, dirtyEndAlloc - compileEndAlloc);
            // Route the compiled-tree render through the caching wrapper so
            // repeated key lookups inside the tree hit the binding cache.
            RenderBindings cachingHandler = new RenderBindings(handler, bindingCache);
            // At full alpha the short constructor is used; below 1.0 the alpha is passed on.
            RenderContext ctx = alpha >= 1.0F
                    ? new RenderContext(gg, font, mouseX, mouseY, cachingHandler, -1)
                    : new RenderContext(gg, font, mouseX, mouseY, cachingHandler, -1,
                            null, null, true, null, null, alpha);
            // A fresh collector is bound for the tree walk; its records are
            // committed once the walk is done.
            RenderCollector collector = new RenderCollector();
            // try-with-resources leaves the scope even if render throws. The collector is
            // committed only when render returns normally.
            try (ScopedThreadLocal.Scope scope = RenderCollector.SCOPE.enterScope(collector)) {
                a.renderGraph().render(ctx);
                FrameCommitter.commit(collector.drain());
            }
            long renderEndNanos = FrameProfiler.frameClockNanos();
            long renderEndAlloc = FrameProfiler.sampleAllocBytes();
            FrameProfiler.addPhaseNanos(Phase.RENDER, renderEndNanos - dirtyEndNanos);
            FrameProfiler.addPhaseAllocBytes(Phase.RENDER, renderEndAlloc - dirtyEndAlloc);

            // Debug overlays; their cost is recorded as the HUD phase.
            long hudStartNanos = FrameProfiler.frameClockNanos();
            long hudStartAlloc = FrameProfiler.sampleAllocBytes();
            // Overlays are drawn after the tree walk and the commit.
            DebugOverlayRenderer.renderBoundsTree(gg, font, a.renderGraph());
            DebugOverlayRenderer.renderEventBoundsTree(gg, font, a.eventGraph());
            DebugOverlayRenderer.renderPerfStats(gg, font, perfLabel, tracker, bindingCache);
            FrameProfiler.addPhaseNanos(Phase.HUD, FrameProfiler.frameClockNanos() - hudStartNanos);
            FrameProfiler.addPhaseAllocBytes(Phase.HUD, FrameProfiler.sampleAllocBytes() - hudStartAlloc);
            return true;
        } catch (Throwable t) {
            DISPATCH_DIAG.debug("V3 render failed; V2 fallback", t);
            return false;
        }
    }

}
