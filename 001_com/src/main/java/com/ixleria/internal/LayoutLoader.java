/*
 * Compiles layout JSON into a render tree, a layout tree and a binding plan, and caches the result
 * by key in a bounded LRU map. compileLayout returns a cached entry when one exists. It returns
 * null for a key still in the failure set. Otherwise it compiles the JSON to IR and builds all
 * three structures from that same root. Warnings and failures are logged once per key, until
 * clear() empties the cache, the failure set and both log sets together.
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

public final class LayoutLoader
{
    private static final int MAX_ENTRIES = 64;

    // Access-ordered LRU; evicted layouts release the animation state held for their render tree.
    private static final Map<LayoutKey, CompiledLayout> CACHE = Collections.synchronizedMap(new LinkedHashMap<LayoutKey, CompiledLayout>(16, 0.75f, true)
    {
        // Evicts only once a put pushes the size past 64, so the 65th entry drops the least
        // recently accessed one. Errors while releasing animation state are swallowed, so the
        // eviction still happens.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<LayoutKey, CompiledLayout> en)
        {
            if (size() <= MAX_ENTRIES) return false;
            try {
                final CompiledLayout c = en.getValue();
                if (c != null && c.getRenderGraph() != null)
                {
                    AnimatedLayoutNode.clearForTree(c.getRenderGraph().root);
                }
            } catch (Throwable ignored) {}
            return true;
        }
    });

    private static final int MAX_FAILED = 64;

    /**
     * Also access-ordered, so contains() refreshes a key. Past 64 failures the oldest key drops
     * out and is compiled again on its next request.
     */
    private static final Set<LayoutKey> FAILED = Collections.newSetFromMap(Collections.synchronizedMap(
            new LinkedHashMap<LayoutKey, Boolean>(16, 0.75f, true)
            {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<LayoutKey, Boolean> eldest)
                {
                    return size() > MAX_FAILED;
                }
            }));

    /**
     * Counts only real attempts, failed ones included; cache hits and suppressed failures don't
     * increment it.
     */
    static final AtomicLong COMPILE_ATTEMPTS = new AtomicLong();

    // Hook run before each compile attempt, when set.
    static volatile Runnable COMPILE_FAULT_INJECTION = null;

    public static volatile boolean DIAG_LOG = false;
    private static final Logger DIAG = LoggerFactory.getLogger("Manta-Cache");
    private static final Logger LOG  = LoggerFactory.getLogger("Manta-V3");

    /**
     * Keys that have already been logged, so each layout logs its failure or warnings once until
     * clear().
     */
    private static final Set<LayoutKey> LOGGED_FAILURES = ConcurrentHashMap.newKeySet();
    private static final Set<LayoutKey> LOGGED_WARNINGS = ConcurrentHashMap.newKeySet();

    public static CompiledLayout getCached(final LayoutKey key)
    {
        return key == null ? null : CACHE.get(key);
    }

    public static RenderTree getRenderGraph(final JsonObject json)
    {
        final CompiledLayout c = getCompiled(json);
        return c == null ? null : c.getRenderGraph();
    }

    public static CompiledLayout getCompiled(final JsonObject json)
    {
        if (json == null) return null;
        return compileLayout(LayoutKey.fromJson(json), json);
    }

    public static CompiledLayout compileLayout(final LayoutKey key, final JsonObject json)
    {
        if (json == null) return null;
        // A null key is derived from the JSON, so callers can pass either form.
        final LayoutKey effKey = key != null ? key : LayoutKey.fromJson(json);

        final CompiledLayout cached = CACHE.get(effKey);
        if (cached != null)
        {
            if (DIAG_LOG) DIAG.info("[CACHE] HIT layout={} (size={})", effKey, CACHE.size());
            return cached;
        }

        // Known failures return null without recompiling, and the failure is not logged again.
        if (FAILED.contains(effKey)) return null;
        final LayoutKey logKey = effKey;
        try
        {
            COMPILE_ATTEMPTS.incrementAndGet();
            MotionState.tierWork(MotionProperty.Tier.LAYOUT);
            final Runnable inject = COMPILE_FAULT_INJECTION;
            // Runs inside the try, so anything it throws is handled like a compile failure and
            // marks the key as failed.
            if (inject != null) inject.run();
            final JsonToIrCompiler.CompileResult cr = JsonToIrCompiler.compile(json);
            final IrNode root = cr.root();

            if (!cr.warnings().isEmpty() && LOGGED_WARNINGS.add(logKey))
            {
                LOG.warn("[V3] layout#{} compiled with {} warning(s): {}",
                        logKey, cr.warnings().size(), cr.warnings());
            }
            final RenderTree rg;
            {
                // The same two identity maps go first to the render-tree builder and then to the
                // layout-tree builder. This keys IR nodes by identity, not equals.
                final IdentityHashMap irToAst = new IdentityHashMap<>();
                final IdentityHashMap irToVm  = new IdentityHashMap<>();

                rg = RenderTreeBuilder.buildWithLookups(root, irToAst, irToVm);
                final LayoutTree vm = LayoutTreeBuilder.build(root, irToAst, irToVm);
                final BindingPlan bp = BindingPlan.build(root);
                final CompiledLayout entry = new CompiledLayout(rg, vm, bp);
                // Stored only after all three structures are built, so an exception partway leaves
                // nothing cached. This put may evict the eldest entry.
                CACHE.put(effKey, entry);
                // A success re-arms failure logging, so a later failure for this key is reported
                // again.
                LOGGED_FAILURES.remove(logKey);
                if (DIAG_LOG)
                {
                    DIAG.info("[CACHE] MISS layout={} -> compiled (size={}, render-nodes={}, event-nodes={})",
                            effKey, CACHE.size(), rg.nodeCount, vm.nodeCount);
                }
                return entry;
            }
        }
        catch (Throwable t)
        {
            FAILED.add(effKey);
            if (LOGGED_FAILURES.add(logKey))
            {
                LOG.warn("[V3] layout#{} compile failed \u2014 screen will render blank until fixed "
                        + "(recompile suppressed until /manta reload): {}", logKey, t.toString(), t);
            }
            return null;
        }
    }

    public static void clear()
    {
        final int before = CACHE.size();
        CACHE.clear();
        FAILED.clear();
        LOGGED_FAILURES.clear();
        LOGGED_WARNINGS.clear();
        if (DIAG_LOG)
        {
            final StringBuilder callerTrail = new StringBuilder();
            final StackTraceElement[] trail = Thread.currentThread().getStackTrace();
            // Starts at 1 to skip the getStackTrace frame and stops below 5, which prints clear()
            // and at most three of its callers.
            for (int i = 1; i < Math.min(trail.length, 5); i++)
            {
                callerTrail.append("\n  at ").append(trail[i]);
            }
            DIAG.info("[CACHE] clear() removed {} entries, called from:{}", before, callerTrail);
        }
    }

    /**
     * The get-prefixed methods return the same values as the record accessors.
     */
    public record CompiledLayout(RenderTree renderGraph, LayoutTree eventGraph, BindingPlan manifest)
    {
        public RenderTree getRenderGraph() { return renderGraph; }

        public LayoutTree getEventGraph() { return eventGraph; }

        public BindingPlan getManifest() { return manifest; }
    }
}
