/*
 * Memoizes compiled layouts by LayoutKey. compile first checks a 64-entry LRU cache, then a
 * bounded set of keys that failed before. Otherwise it compiles the JSON to IR and builds a render
 * tree, an event tree and a binding set from that IR, which it stores together as one CacheEntry.
 * Warnings and failures are logged once per key. clearCache empties the cache, the failure set and
 * both log-dedup sets, so every key is compiled afresh.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.MotionProperty;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.ir.compiler.JsonToIrCompiler;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LayoutCache {

    private static final int MAX_ENTRIES = 64;
    /**
     * Access order (the true flag) makes this an LRU map, and get reorders entries, which is why
     * it is wrapped as synchronized. On the 65th put the least recently used entry is evicted
     * after its render tree is passed to AnimatedLayoutNode.clearForTree. Any error from that
     * cleanup is swallowed, so eviction still happens.
     */
    private static final Map<LayoutKey, CacheEntry> CACHE =
        Collections.synchronizedMap(new LinkedHashMap<LayoutKey, CacheEntry>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<LayoutKey, CacheEntry> eldest) {
                if (size() <= MAX_ENTRIES) return false;

                try {
                    CacheEntry stale = eldest.getValue();
                    if (stale != null && stale.getRenderGraph() != null) {
                        AnimatedLayoutNode.clearForTree(stale.getRenderGraph().root);
                    }
                } catch (Throwable ignored) {}
                return true;
            }
        });

    private static final int MAX_FAILED = 64;
    /**
     * Failed keys are bounded to 64 in LRU order. A failure that drops out of this set is
     * attempted again on its next lookup.
     */
    private static final Set<LayoutKey> FAILED = Collections.newSetFromMap(
        Collections.synchronizedMap(new LinkedHashMap<LayoutKey, Boolean>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<LayoutKey, Boolean> eldest) {
                return size() > MAX_FAILED;
            }
        }));

    /**
     * Counts only calls that missed the cache and were not in the failure set, whether or not
     * compilation then succeeded.
     */
    static final AtomicLong COMPILE_ATTEMPTS = new AtomicLong();

    /**
     * When set, this runs inside the try before compilation, so anything it throws takes the
     * failure path.
     */
    static volatile Runnable COMPILE_FAULT_INJECTION = null;

    public static volatile boolean DIAG_LOG = false;
    private static final Logger DIAG = LoggerFactory.getLogger("Manta-Cache");
    private static final Logger LOG = LoggerFactory.getLogger("Manta-V3");
    /**
     * Each of these two sets keeps a key until clearCache, so repeats for that key stay silent.
     */
    private static final Set<LayoutKey> LOGGED_FAILURES = ConcurrentHashMap.newKeySet();
    private static final Set<LayoutKey> LOGGED_WARNINGS = ConcurrentHashMap.newKeySet();

    public static CacheEntry lookup(LayoutKey key) {
        if (key == null) return null;
        return CACHE.get(key);
    }

    public static BoundsTree getRenderGraph(JsonObject jsonKey) {
        CacheEntry entry = getEntry(jsonKey);
        return entry == null ? null : entry.getRenderGraph();
    }

    public static CacheEntry getEntry(JsonObject jsonKey) {
        if (jsonKey == null) return null;
        LayoutKey key = LayoutKey.fromJson(jsonKey);
        return compile(key, jsonKey);
    }

    public static CacheEntry compile(LayoutKey key, JsonObject jsonKey) {
        if (jsonKey == null) return null;
        // A null key is derived from the JSON, so callers may pass only the JSON.
        if (key == null) key = LayoutKey.fromJson(jsonKey);

        CacheEntry hit = CACHE.get(key);
        if (hit != null) {
            if (DIAG_LOG) DIAG.info("[CACHE] HIT layout={} (size={})", key, CACHE.size());
            return hit;
        }
        // This check comes after the cache lookup, so a key cached earlier is still served even if
        // it has since failed.
        if (FAILED.contains(key)) return null;

        final LayoutKey safeKey = key;

        try {
            COMPILE_ATTEMPTS.incrementAndGet();
            MotionState.tierWork(MotionProperty.Tier.LAYOUT);
            Runnable inject = COMPILE_FAULT_INJECTION;
            if (inject != null) inject.run();

            JsonToIrCompiler.CompileResult compiled = JsonToIrCompiler.compile(jsonKey);
            IrNode irRoot = compiled.root();

            if (!compiled.warnings().isEmpty() && LOGGED_WARNINGS.add(safeKey)) {
                LOG.warn("[V3] layout#{} compiled with {} warning(s): {}",
                    safeKey, compiled.warnings().size(), compiled.warnings());
            }

            // Identity maps keep IR nodes that compare equal as separate entries. Both builders
            // get the same maps in this order, so the event tree build sees what the render build
            // recorded.
            Map<IrNode, TabView> tabs = new IdentityHashMap<>();
            Map<IrNode, ScrollArea> scrolls = new IdentityHashMap<>();
            BoundsTree renderRoot = RenderTreeBuilder.buildWithLookups(irRoot, tabs, scrolls);
            LayoutTree eventTree = LayoutTreeBuilder.build(irRoot, tabs, scrolls);
            BindingSet bindingIndex = BindingSet.build(irRoot);
            CacheEntry entry = new CacheEntry(renderRoot, eventTree, bindingIndex);

            CACHE.put(key, entry);
            // After a success, a later failure of this key is logged again.
            LOGGED_FAILURES.remove(safeKey);
            if (DIAG_LOG) DIAG.info("[CACHE] MISS layout={} -> compiled (size={}, render-nodes={}, event-nodes={})",
                safeKey, CACHE.size(), renderRoot.nodeCount, eventTree.nodeCount);
            return entry;

        } catch (Throwable t) {

            // Any Throwable, including errors and the injected fault, marks the key as failed.
            // Later calls then return null without recompiling until the key is evicted from this
            // set or cleared.
            FAILED.add(key);
            if (LOGGED_FAILURES.add(safeKey)) {
                LOG.warn("[V3] layout#{} compile failed — screen will render blank until fixed "
                    + "(recompile suppressed until /manta reload): {}", safeKey, t.toString(), t);
            }
            return null;
        }
    }

    public static void clearCache() {
        int sizeBefore = CACHE.size();
        CACHE.clear();
        FAILED.clear();
        LOGGED_FAILURES.clear();
        LOGGED_WARNINGS.clear();
        if (DIAG_LOG) {
            StringBuilder stack = new StringBuilder();
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();

            // Element 0 is getStackTrace itself. With i from 1 to 4, the log shows clearCache and
            // up to three callers.
            for (int i = 1; i < Math.min(frames.length, 5); i++) {
                stack.append("\n  at ").append(frames[i]);
            }
            DIAG.info("[CACHE] clear() removed {} entries, called from:{}",
                sizeBefore, stack.toString());
        }
    }

    /**
     * Each component is exposed both through the record accessor and a get-prefixed method that
     * returns the same field.
     */
    public record CacheEntry(
            BoundsTree renderGraph,
            LayoutTree eventGraph,
            BindingSet manifest
    ) {
        public BoundsTree getRenderGraph() { return renderGraph; }
        public LayoutTree getEventGraph() { return eventGraph; }
        public BindingSet getManifest() { return manifest; }
    }
}
