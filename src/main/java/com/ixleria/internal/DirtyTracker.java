package com.ixleria.internal;

import ralraren.mcss3.anim.MotionProperty;
import ralraren.mcss3.anim.MotionState;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.screen.JsonLayoutEngine;
import ralraren.mcss3.screen.JsonLayoutHandler;

import com.ixleria.internal.BindingSet.Binding;
import com.ixleria.internal.BindingSet.NodeBinding;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dirty-node tracker. Each frame it hashes every node's binding values and
 * compares the hash with the previous frame's. A node whose hash changed, is
 * new, or is marked cache-unsafe is "dirty"; an unchanged node is "stable".
 *
 * <p>Usage:
 * <pre>
 *   DirtyResult result = tracker.update(bindingPlan, handler);
 *   // result.dirtyNodes  — nodes whose bindings changed
 *   // result.stableNodes — nodes whose bindings did not change
 * </pre>
 *
 * <p>Hashes are kept per {@code IrNode} identity (reference equality).
 */
public final class DirtyTracker {
    /** Logger for the periodic report of persistently dirty nodes. The report
     * lists up to 10 nodes at most once per second and only when
     * {@link DebugFlags#SHOW_PERF_STATS} is set. */
    private static final Logger DIRTY_LOG = LoggerFactory.getLogger("Manta-Dirty");

    /** Minimum interval between two dirty reports. */
    private static final long DIRTY_DUMP_INTERVAL_MS = 1000L;

    /** IR node → hash of its binding values from previous frame. */
    private final Map<IrNode, Long> hashByNode = new IdentityHashMap<>();

    /** IR node → stable streak length (consecutive frames with the same hash). */
    private final Map<IrNode, Integer> streakByNode = new IdentityHashMap<>();

    /** Last wall-clock ms when the dirty report was written. */
    private long lastDirtyDumpMs = 0L;

    /** IR node → cumulative dirty count since {@link #reset()}. */
    private final Map<IrNode, Integer> dirtyCountByNode = new IdentityHashMap<>();

    /** IR node → consecutive dirty streak length (resets to 0 on stable). */
    private final Map<IrNode, Integer> dirtyStreakByNode = new IdentityHashMap<>();

    /** Total node-frame samples seen since {@link #reset()}. */
    private long totalNodeFrames = 0L;

    /** Number of stable node-frame samples seen since {@link #reset()}. */
    private long stableNodeFrames = 0L;

    /** Total frames the tracker has observed since {@link #reset()}. */
    private long totalFrames = 0L;

    /** Upper bound on the repeat iterations folded into a repeated node's hash. */
    private static final int MAX_REPEAT_OBSERVE = 1_024;

    /**
     * Classifies each node of the binding plan as dirty or stable against the
     * previous frame's hashes, requests a redraw when anything is dirty and
     * reports the highest motion tier among the dirty nodes.
     */
    public DirtyResult update(BindingSet ib,
                              JsonLayoutHandler handler) {
        totalFrames++;
        // A null or empty plan still counts as a frame, but it requests no redraw and keeps all
        // stored hashes.
        if (ib == null || ib.nodeBindings.isEmpty()) {
            return new DirtyResult(List.of(), List.of(), 0);
        }

        List<NodeBinding> dirty = new ArrayList<>();
        List<NodeBinding> stable = new ArrayList<>();
        int newCount = 0;

        for (NodeBinding node : ib.nodeBindings) {
            totalNodeFrames++;
            if (node.cacheUnsafe) {
                // Cache-unsafe nodes are always dirty; no hash comparison.
                dirty.add(node);
                streakByNode.put(node.irNode, 0);
                // A cache-unsafe node without bindings never gets a stored hash. It is not counted
                // by getHashCount, and it counts as new if it later stops being cache-unsafe.
                if (!node.bindings.isEmpty()) {
                    // Keep the stored hash current.
                    hashByNode.put(node.irNode, hashBinding(node, handler));
                }
                dirtyCountByNode.merge(node.irNode, 1, Integer::sum);
                dirtyStreakByNode.merge(node.irNode, 1, Integer::sum);
                continue;
            }
            long currentHash = hashBinding(node, handler);
            // put stores the new hash and returns the old one in a single lookup; null means the
            // node has no stored hash.
            Long previousHash = hashByNode.put(node.irNode, currentHash);
            if (previousHash == null) {
                newCount++;
                dirty.add(node);
                streakByNode.put(node.irNode, 0);
                dirtyCountByNode.merge(node.irNode, 1, Integer::sum);
                // Put rather than merge: a node with no stored hash starts a fresh dirty streak of
                // 1.
                dirtyStreakByNode.put(node.irNode, 1);
            } else if (previousHash.longValue() == currentHash) {
                stable.add(node);
                stableNodeFrames++;
                streakByNode.merge(node.irNode, 1, Integer::sum);
                // One stable frame ends the dirty streak, so the report only shows uninterrupted
                // dirty runs.
                dirtyStreakByNode.put(node.irNode, 0);
            } else {
                dirty.add(node);
                streakByNode.put(node.irNode, 0);
                dirtyCountByNode.merge(node.irNode, 1, Integer::sum);
                dirtyStreakByNode.merge(node.irNode, 1, Integer::sum);
            }
        }

        // Periodic report of persistently dirty nodes, after a 30-frame warm-up.
        if (DebugFlags.SHOW_PERF_STATS) {
            long nowMs = System.currentTimeMillis();
            // lastDirtyDumpMs starts at 0, so the first report is written as soon as 30 frames
            // have been seen.
            if (nowMs - lastDirtyDumpMs >= DIRTY_DUMP_INTERVAL_MS && totalFrames >= 30L) {
                lastDirtyDumpMs = nowMs;
                logDirtyReport(ib);
            }
        }

        // Any dirty node requests a redraw; the highest motion tier among the
        // dirty nodes is reported as this frame's work tier.
        if (!dirty.isEmpty() || newCount > 0) {
            MotionState.redrawRequested();
        }
        if (!dirty.isEmpty()) {
            // Tiers compare by enum declaration order. The reported tier is never declared earlier
            // than COMPOSITOR.
            MotionProperty.Tier maxTier = MotionProperty.Tier.COMPOSITOR;
            for (NodeBinding n : dirty) {
                MotionProperty.Tier t = BindingSet.tierOfNode(n);
                if (t.compareTo(maxTier) > 0) {
                    maxTier = t;
                }
            }
            MotionState.tierWork(maxTier);
        }

        // initialCount is the number of nodes seen for the first time in this frame. These nodes
        // are also included in dirtyNodes.
        return new DirtyResult(dirty, stable, newCount);
    }

    /** Logs the nodes with the longest dirty streaks (at least 30 frames, at
     * most 10 nodes) together with their bindings and cumulative dirty share. */
    private void logDirtyReport(BindingSet ib) {
        if (totalFrames == 0L) return;
        final int minStreak = 30;
        // Sort dirty-streak entries descending; only the first 10 are logged.
        List<Map.Entry<IrNode, Integer>> sorted = new ArrayList<>(dirtyStreakByNode.entrySet());
        // Sorted longest streak first, so the loop can stop at the first streak below the minimum.
        sorted.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        // IrNode → bindings and cache-unsafe flag of the current plan.
        Map<IrNode, List<Binding>> bindingsByNode = new IdentityHashMap<>();
        Map<IrNode, Boolean> cacheUnsafeByNode = new IdentityHashMap<>();
        for (NodeBinding node : ib.nodeBindings) {
            bindingsByNode.put(node.irNode, node.bindings);
            cacheUnsafeByNode.put(node.irNode, node.cacheUnsafe);
        }
        int logged = 0;
        for (var entry : sorted) {
            if (logged >= 10) break;
            int streak = entry.getValue();
            // Every later entry has a shorter or equal streak.
            if (streak < minStreak) break; // only dump real outliers
            IrNode ir = entry.getKey();
            // Share of all observed frames in which this node was dirty. For example, 45 dirty
            // frames out of 90 gives 50. The 100L keeps the product in long.
            int cumulativePct = (int) (100L * dirtyCountByNode.getOrDefault(ir, 0) / Math.max(1L, totalFrames));
            boolean unsafe = cacheUnsafeByNode.getOrDefault(ir, false);
            // Streak entries are kept for nodes absent from the current plan; such nodes get no
            // bindings here and are shown as "(no bindings)".
            List<Binding> nodeBindings = bindingsByNode.get(ir);
            String bindingsDesc;
            if (nodeBindings == null || nodeBindings.isEmpty()) {
                bindingsDesc = unsafe
                        ? "(cacheUnsafe: animation/canvas/drag/wheel/scroll)"
                        : "(no bindings)";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < nodeBindings.size(); i++) {
                    if (i > 0) sb.append(", ");
                    Binding b = nodeBindings.get(i);
                    sb.append(b.type).append(":");
                    if (b.key != null && !b.key.isEmpty()) sb.append(b.key);
                    else if (b.classes != null && b.classes.length > 0) sb.append(String.join(".", b.classes));
                    else sb.append("?");
                }
                bindingsDesc = sb.toString();
                if (unsafe) bindingsDesc = bindingsDesc + " (cacheUnsafe)";
            }
            DIRTY_LOG.info("[persist-dirty streak={} cum={}%] {} bindings=[{}]",
                    streak,
                    cumulativePct,
                    ir.getClass().getSimpleName(),
                    bindingsDesc);
            logged++;
        }
    }

    /**
     * Hash of a node's currently resolved binding values. For a node inside a
     * repeat container the hash of every repeat index is folded in.
     */
    private static long hashBinding(NodeBinding node, JsonLayoutHandler handler) {
        if (node.parentRepeat == null) return BindingHasher.hashLayout(node.bindings, handler);
        // Read the container's current repeat count through the handler.
        IrNode container = node.parentRepeat;
        int frameCount = 0;
        if (container.repeatCountBinding != null && handler != null) {
            Integer d = handler.getDynamicNumber(
                    container.classes.toArray(new String[0]),
                    container.repeatCountBinding.key(), 0);
            // A null number leaves the count at 0.
            if (d != null) frameCount = d;
        }
        // Clamp the count to [0, 1024]: negative counts act as 0, and only the first 1024
        // iterations are hashed, so changes in later iterations do not make the node dirty.
        frameCount = Math.max(0, Math.min(MAX_REPEAT_OBSERVE, frameCount));
        // With no iterations the node hashes like a node outside any repeat.
        if (frameCount == 0) return BindingHasher.hashLayout(node.bindings, handler);

        // Hash the bindings once per repeat index, with the engine's current
        // repeat index set to it, and fold the results in order using the
        // 64-bit FNV offset basis and prime.
        long folded = 0xCBF29CE484222325L;
        for (int i = 0; i < frameCount; i++) {
            // Set the engine's repeat index to i so the bindings resolve for that iteration; the
            // previous index is restored in finally, so an exception from hashLayout still leaves
            // the engine's index as it was.
            int prev = JsonLayoutEngine.swapCurrentRepeatIndex(i);
            try {
                // Multiply-then-xor makes the fold order-sensitive: swapping two iterations'
                // values changes the result. With one iteration the result is (basis * prime) ^
                // h0.
                folded = (folded * 0x100000001B3L) ^ BindingHasher.hashLayout(node.bindings, handler);
            } finally {
                JsonLayoutEngine.swapCurrentRepeatIndex(prev);
            }
        }
        return folded;
    }

    /** Total frames observed since last {@link #reset()}. */
    public long getTotalFrames() { return totalFrames; }

    /** Total node-frame samples since last {@link #reset()}. */
    public long getTotalNodeFrames() { return totalNodeFrames; }

    /** Stable node-frame samples since last {@link #reset()}. */
    public long getStableNodeFrames() { return stableNodeFrames; }

    /** Ratio of stable node-frames to total — 0.0 before any node was seen. */
    public double getStableRatio() {
        // Cast before dividing so the result is not truncated to 0 by integer division.
        return totalNodeFrames == 0 ? 0.0 : (double) stableNodeFrames / totalNodeFrames;
    }

    /** Drops all stored hashes, streaks and counters. */
    public void reset() {
        hashByNode.clear();
        streakByNode.clear();
        dirtyCountByNode.clear();
        dirtyStreakByNode.clear();
        // After a reset the next report waits only for the 30-frame warm-up, not for the interval.
        lastDirtyDumpMs = 0L;
        totalNodeFrames = 0L;
        stableNodeFrames = 0L;
        totalFrames = 0L;
    }

    /** Number of distinct nodes currently tracked. */
    public int getHashCount() {
        return hashByNode.size();
    }

    /** Result of a dirty-node compare. */
    public record DirtyResult(List<NodeBinding> dirtyNodes,
                              List<NodeBinding> stableNodes,
                              int initialCount) {
        public List<NodeBinding> getDirtyNodes() { return dirtyNodes; }
    }
}
