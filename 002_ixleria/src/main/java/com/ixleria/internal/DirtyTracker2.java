/*
 * Compares each frame's binding hashes with the last hash seen per node, splitting nodes into
 * dirty and stable lists. processFrame walks the BindingIndex and updates identity-keyed maps of
 * hashes, dirty counts and dirty streaks. It reports a redraw and the costliest dirty tier to
 * FrameHooks, and with perf stats on it logs nodes that stay dirty for long runs. State persists
 * across frames until reset.
 */
package com.ixleria.internal;

import com.ixleria.api.ir.IrNode;
import com.ixleria.api.screen.JsonLayoutEngine;
import com.ixleria.api.screen.JsonLayoutHandler;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Per-node dirty tracker keyed by binding hash. Identity-keyed map of node -> last content hash. */
public final class DirtyTracker2 {

    private static final Logger DIRTY_LOG = LoggerFactory.getLogger("Manta-Dirty");
    private static final long DIRTY_DUMP_INTERVAL_MS = 1_000L;

    public record FrameResult(
            List<BindingIndex.NodeBinding> dirtyNodes,
            List<BindingIndex.NodeBinding> stableNodes,
            int initialCount) {
        public List<BindingIndex.NodeBinding> getDirtyNodes() { return dirtyNodes; }
    }

    /**
     * Last hash per node; keyed by identity, so an equal but distinct node object starts over as
     * new.
     */
    private final Map<IrNode, Long> hashByNode = new IdentityHashMap<>();

    private final Map<IrNode, Integer> streakByNode = new IdentityHashMap<>();

    private long lastDirtyDumpMs = 0L;

    /**
     * Total dirty frames per node since the last reset; feeds the cum percentage in the log.
     */
    private final Map<IrNode, Integer> dirtyCountByNode = new IdentityHashMap<>();

    /**
     * Current run of consecutive dirty frames; a stable frame zeroes it, and the log ranks nodes
     * by it.
     */
    private final Map<IrNode, Integer> dirtyStreakByNode = new IdentityHashMap<>();
    private long totalNodeFrames = 0;
    private long stableNodeFrames = 0;
    private long totalFrames = 0;

    private static final int MAX_REPEAT_OBSERVE = 1024;

    public FrameResult processFrame(BindingIndex index, JsonLayoutHandler manifest) {
        totalFrames++;
        // totalFrames is already counted, so empty frames still lower the logged cum percentages.
        if (index == null || index.nodeBindings.isEmpty()) {
            return new FrameResult(List.of(), List.of(), 0);
        }

        List<BindingIndex.NodeBinding> dirty = new ArrayList<>();
        List<BindingIndex.NodeBinding> stable = new ArrayList<>();
        int initialCount = 0;

        for (BindingIndex.NodeBinding nb : index.nodeBindings) {
            totalNodeFrames++;
            // Cache-unsafe nodes are dirty every frame whatever their hash. Their hash is still
            // stored when they have bindings, so a node that turns cache-safe is compared with
            // that hash instead of counting as initial.
            if (nb.cacheUnsafe) {
                dirty.add(nb);
                streakByNode.put(nb.irNode, 0);
                if (!nb.bindings.isEmpty()) {

                    hashByNode.put(nb.irNode, hashBinding(nb, manifest));
                }
                dirtyCountByNode.merge(nb.irNode, 1, Integer::sum);
                dirtyStreakByNode.merge(nb.irNode, 1, Integer::sum);
                continue;
            }
            long hash = hashBinding(nb, manifest);
            Long prev = hashByNode.put(nb.irNode, hash);
            // No stored hash means first sight since construction or reset: the node counts as
            // initial and dirty, and its dirty streak restarts at 1.
            if (prev == null) {
                initialCount++;
                dirty.add(nb);
                streakByNode.put(nb.irNode, 0);
                dirtyCountByNode.merge(nb.irNode, 1, Integer::sum);
                dirtyStreakByNode.put(nb.irNode, 1);
            } else if (prev == hash) {
                stable.add(nb);
                stableNodeFrames++;
                streakByNode.merge(nb.irNode, 1, Integer::sum);

                dirtyStreakByNode.put(nb.irNode, 0);
            } else {
                dirty.add(nb);
                streakByNode.put(nb.irNode, 0);
                dirtyCountByNode.merge(nb.irNode, 1, Integer::sum);
                dirtyStreakByNode.merge(nb.irNode, 1, Integer::sum);
            }
        }

        if (DebugFlags.SHOW_PERF_STATS) {
            long nowMs = System.currentTimeMillis();
            long dt = nowMs - lastDirtyDumpMs;
            // lastDirtyDumpMs starts at 0, so the first dump comes as soon as 30 frames have been
            // processed, then at most one per second.
            if (dt >= DIRTY_DUMP_INTERVAL_MS && totalFrames >= 30) {
                lastDirtyDumpMs = nowMs;
                logTopDirtyNodes(index);
            }
        }

        if (!dirty.isEmpty() || initialCount > 0) {
            FrameHooks.recordRedraw();
        }
        if (!dirty.isEmpty()) {
            // Start from COMPOSITOR and keep the highest tier, by enum declaration order, among
            // the dirty nodes.
            AnimatableProperty.CostTier worst =
                AnimatableProperty.CostTier.COMPOSITOR;
            for (var nb : dirty) {
                var t = BindingIndex.phaseForNodeBindings(nb);
                if (t.compareTo(worst) > 0) worst = t;
            }
            FrameHooks.recordTier(worst);
        }

        return new FrameResult(dirty, stable, initialCount);
    }

    private void logTopDirtyNodes(BindingIndex index) {
        if (totalFrames == 0) return;
        int threshold = 30;
        int maxLines = 10;
        java.util.List<java.util.Map.Entry<IrNode, Integer>> sorted =
            new java.util.ArrayList<>(dirtyStreakByNode.entrySet());
        // Highest current dirty streak first, so the loop below can stop at the first streak under
        // the threshold.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        java.util.Map<IrNode, List<BindingIndex.Binding>> bindingLookup =
            new java.util.IdentityHashMap<>();
        java.util.Map<IrNode, Boolean> cacheLookup = new java.util.IdentityHashMap<>();
        // Lookups come from the current index only; a node tracked earlier but absent now logs as
        // having no bindings.
        for (BindingIndex.NodeBinding nb : index.nodeBindings) {
            bindingLookup.put(nb.irNode, nb.bindings);
            cacheLookup.put(nb.irNode, nb.cacheUnsafe);
        }

        int emitted = 0;
        for (var e : sorted) {
            if (emitted >= maxLines) break;
            int streak = e.getValue();
            if (streak < threshold) break;
            IrNode nodeKey = e.getKey();
            // Share of all frames in which the node was dirty, e.g. 45 dirty of 60 frames gives
            // 100*45/60 = 75; the max guards against division by zero.
            int cum =
                (int) (100L * dirtyCountByNode.getOrDefault(nodeKey, 0) / Math.max(1L, totalFrames));
            boolean cacheUnsafe = cacheLookup.getOrDefault(nodeKey, false);
            List<BindingIndex.Binding> bindings = bindingLookup.get(nodeKey);

            String bindingDesc;
            if (bindings == null || bindings.isEmpty()) {
                bindingDesc = cacheUnsafe ?
                    "(cacheUnsafe: animation/canvas/drag/wheel/scroll)" :
                    "(no bindings)";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bindings.size(); i++) {
                    if (i > 0) sb.append(", ");
                    BindingIndex.Binding b = bindings.get(i);
                    sb.append(b.type).append(":");
                    if (b.key != null && !b.key.isEmpty()) {
                        sb.append(b.key);
                    } else if (b.classes != null && b.classes.length > 0) {
                        sb.append(String.join(".", b.classes));
                    } else {
                        sb.append("?");
                    }
                }
                bindingDesc = sb.toString();
                if (cacheUnsafe) bindingDesc += " (cacheUnsafe)";
            }

            DIRTY_LOG.info("[persist-dirty streak={} cum={}%] {} bindings=[{}]",
                streak, cum, nodeKey.getClass().getSimpleName(), bindingDesc);
            emitted++;
        }
    }

    /**
     * Without a parent repeat the bindings are hashed once. Inside a repeat the count comes from
     * the manifest, clamped to 0..MAX_REPEAT_OBSERVE, and the bindings are hashed once per repeat
     * index, so a change in any repeated item changes the result.
     */
    private static long hashBinding(BindingIndex.NodeBinding nb, JsonLayoutHandler manifest) {
        if (nb.parentRepeat == null) {
            return BindingHasher.hash(nb.bindings, manifest);
        }

        IrNode rn = nb.parentRepeat;
        int count = 0;
        if (rn.repeatCountBinding != null && manifest != null) {
            Integer resolved = manifest.getDynamicNumber(
                    rn.classes.toArray(new String[0]),
                    rn.repeatCountBinding.getExpression(),
                    0);
            if (resolved != null) count = resolved;
        }
        // e.g. a resolved count of 5000 is cut to 1024, and -3 becomes 0, which falls back to a
        // single plain hash.
        count = Math.max(0, Math.min(MAX_REPEAT_OBSERVE, count));
        if (count == 0) {

            return BindingHasher.hash(nb.bindings, manifest);
        }
        long combined = 0xcbf29ce484222325L;
        for (int i = 0; i < count; i++) {
            int prior = JsonLayoutEngine.swapCurrentRepeatIndex(i);
            try {
                long h = BindingHasher.hash(nb.bindings, manifest);

                // Multiplication binds before XOR; the fold is order-sensitive, so the same item
                // hashes in a different order give a different value.
                combined = combined * 0x100000001b3L ^ h;
            } finally {
                // Restoring in finally leaves the engine's current repeat index as it was, even
                // when hashing throws.
                JsonLayoutEngine.swapCurrentRepeatIndex(prior);
            }
        }
        return combined;
    }

    public long getTotalFrames() { return totalFrames; }
    public long getTotalNodeFrames() { return totalNodeFrames; }
    public long getStableNodeFrames() { return stableNodeFrames; }

    public double getStableRatio() {
        return totalNodeFrames == 0 ? 0.0 : (double) stableNodeFrames / totalNodeFrames;
    }

    /**
     * Clears every map and counter, so each cache-safe node counts as initial on the next frame.
     */
    public void reset() {
        hashByNode.clear();
        streakByNode.clear();
        dirtyCountByNode.clear();
        dirtyStreakByNode.clear();
        lastDirtyDumpMs = 0L;
        totalNodeFrames = 0;
        stableNodeFrames = 0;
        totalFrames = 0;
    }

    public int getCachedNodeCount() { return hashByNode.size(); }
}
