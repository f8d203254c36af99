/*
 * Runs development tooling from queue and marker files under the game directory, hooked to the
 * client's HUD render, screen render and tick events. With no level loaded, each screen render
 * drains at most one entry each from the capture, bench and compile queues. While a bench is
 * active it replays the bench page every frame, timing it, and writes a profile report once
 * warm-up plus 900 frames have passed. The bench queue only sets flags; the tick handler then
 * opens the host screen or a Manta 5 scene outside any render event. Captures draw a page into an
 * offscreen target after three probe passes, and a golden comparison records Manta 5 and Manta 6
 * draws of one document as text lines and mesh coverage.
 */
package com.ixleria.internal;

import com.google.gson.JsonObject;
import com.ixleria.Manta;
import com.ixleria.api.draw.SmoothRenderer;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.ir.compiler.JsonToIrCompiler;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.joml.Matrix4f;

/**
 * Development hooks: bench, profile, compile and capture queues driven by files under the game
 * directory, plus a Manta 5 / Manta 6 golden comparison of the same page.
 */
public final class DevInspector {

    /**
     * Holds only static state and static handlers, so it is never instantiated.
     */
    private DevInspector() {}

    /** Set once a bench run has been queued; the page is then replayed on every screen render. */
    private static boolean benching = false;
    /** Set while the current bench is being profiled, so the report knows what it is reporting. */
    private static boolean profiling = false;

    /**
     * Whether the bench page was regrouped by render type. This mode is a cost probe and its
     * output must not be read as a rendered page.
     */
    private static boolean grouped = false;

    /** Whether this run reorders painting. Written into the report heading. */
    private static boolean benchReorder = true;

    /** Set by the queue's pair= field; written into the report and its file name. */
    private static String profilePair = "";
    /** Set by the queue's engine= field; written into the report and its file name. */
    private static String profileEngine = "";
    /**
     * Wall-clock nanoseconds of each kept replay frame. The buffer is fixed at 8192 entries;
     * replaySampleCount keeps counting past that, so summarizeSamples can report the overflow as
     * truncation.
     */
    private static final long[] REPLAY_SAMPLES = new long[8192];
    /**
     * Counts every kept frame, including frames that no longer fit the buffer; set back to zero
     * whenever profiling is armed.
     */
    private static int replaySampleCount = 0;
    /**
     * How many replay frames to render before samples are kept. Set from the queue's warmup=
     * field and written in the report so a reader can tell what was discarded.
     */
    private static int profileWarmup = 0;
    /**
     * Replay frames rendered since profiling was armed, warm-up included. The report fires when
     * this reaches profileWarmup + 900, and every per-frame figure in it is divided by this count.
     */
    private static int profileFrames = 0;
    /**
     * The page name from the queue line, after any nobg: and mesh: prefixes are stripped. It is
     * assigned only when profiling is armed and is used in the report heading and its file name.
     */
    private static String profileWorkload;

    /** Set by the bench queue; consumed once on the next client tick. */
    private static boolean openBenchHost = false;
    /** Which host to open: with the background, or without it. Read with openBenchHost. */
    private static boolean openBenchHostNoBackground = false;
    /**
     * A scene id from a {@code manta5:Name} queue line; the tick handler opens it with
     * {@code PerfSceneOpener.open} instead of building a Manta 6 page.
     */
    private static String openManta5Scene = null;

    private static final int DEFAULT_CAPTURE_W = 854;
    private static final int DEFAULT_CAPTURE_H = 480;

    /** Whether the capture queue's locale notice has been logged for this pass. */
    private static boolean announced = false;

    /** When true, the current capture writes under manta6-capture/ab/ with a reorder-{on,off} tag. */
    private static boolean abMode = false;
    /** Snapshot of the reorder.off file, captured when the queue is processed. */
    private static boolean reorderOff = false;

    /**
     * Runs after the in-game HUD. It advances motion, paints the current page at scale 1, then
     * services a pending golden comparison, takes at most one capture request and renders any
     * pending capture. The queue is read before the capture pass, in that order.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        GuiGraphics g = event.getGuiGraphics();
        Font f = Minecraft.getInstance().font;
        LayoutEngine.advanceMotion();
        LayoutEngine.paintPage(new ScreenCanvas(g, 1.0F), f);
        runGoldenComparison(f);
        processCaptureQueue();
        runCapturePass(f);
    }

    /**
     * Screen-side counterpart of {@link #onRenderGui}: drains the queues and replays the bench page
     * while no level is loaded.
     */
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        // With a level loaded this handler does nothing: the bench and compile queues are not read
        // at all, and captures are left to onRenderGui.
        if (Minecraft.getInstance().level != null) return;
        LayoutEngine.advanceMotion();
        processCaptureQueue();
        processBenchQueue();
        processCompileQueue();
        FrameProfiler.endFrame();
        if (benching) {
            // ScreenCanvas's profile is reset exactly when the warm-up ends, when profileFrames
            // equals profileWarmup. The warm-up frames' canvas costs therefore do not reach the
            // report. With warmup=0 the reset happens on the very first frame.
            if (profiling && profileFrames == profileWarmup) {
                ScreenCanvas.resetProfiling();
            }
            // One wall-clock frame: the whole page drawn and its batches flushed.
            long replayStart = profiling ? System.nanoTime() : 0L;
            LayoutEngine.paintPage(new ScreenCanvas(event.getGuiGraphics(), 1.0F), Minecraft.getInstance().font);
            // Frames before the warm-up ends are timed but not stored. With warmup=100, frames 100
            // through 999 are kept, which makes 900 samples.
            if (profiling && profileFrames >= profileWarmup) {
                long elapsed = System.nanoTime() - replayStart;
                // Past 8192 samples the elapsed time is dropped, but the count still rises.
                if (replaySampleCount < REPLAY_SAMPLES.length) REPLAY_SAMPLES[replaySampleCount] = elapsed;
                replaySampleCount++;
            }
            // The per-kind profile is flushed only for kept frames. The stable counters below are
            // flushed on every bench frame.
            if (profiling && profileFrames >= profileWarmup) LayoutEngine.flushProfile();
            LayoutEngine.flushStable();
            // The pre-increment makes profileFrames count completed frames. With warmup=100, the
            // report is written after the 1000th frame. writeProfileReport clears profiling first,
            // so this condition can be met only once per run.
            if (profiling && ++profileFrames == profileWarmup + 900) {
                writeProfileReport();
            }
        }
        // Captures are also rendered here, so a capture queued on a menu screen completes with no
        // level loaded.
        runCapturePass(Minecraft.getInstance().font);
    }

    /**
     * Opens a queued Manta 5 scene or the bench host screen from the tick handler rather than from
     * inside a render event.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ScreenQueueRunner.run();
        // A queued Manta 5 scene takes precedence over the bench host. The field is cleared before
        // opening, so the scene opens once, and the tick ends there; a pending host waits for a
        // later tick.
        if (openManta5Scene != null) {
            String name = openManta5Scene;
            openManta5Scene = null;
            ScreenLauncher.openScenario(name);
            logMessage("[Manta6] Manta 5 scene opened: " + name);
            return;
        }
        // One-shot: both flags are cleared before the screen is set, so the host opens once per
        // queued bench.
        if (!openBenchHost) return;
        openBenchHost = false;
        boolean noBackground = openBenchHostNoBackground;
        openBenchHostNoBackground = false;
        Minecraft.getInstance().setScreen(noBackground ? LayoutEngine.benchScreenNoBackground() : LayoutEngine.benchScreen());
        logMessage("[Manta6] bench host opened" + (noBackground ? " (no background)" : ""));
        // Which host ran is recorded next to the results as well as in the log.
        try {
            // Replaces manta6-bench/host.txt with bg or nobg. A write failure is only logged; the
            // screen already opened stays open.
            java.nio.file.Path hof = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("manta6-bench").resolve("host.txt");
            java.nio.file.Files.createDirectories(hof.getParent());
            java.nio.file.Files.write(hof, ((noBackground ? "nobg" : "bg") + "\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            logMessage("[Manta6] could not record which host opened: " + e);
        }
    }

    /**
     * Median, p95 and p99 of the samples taken so far, and how many there were.
     * {@code [p50, p95, p99, taken, attempted]}. The last two differ when the buffer fills.
     */
    static long[] summarizeSamples(long[] source, int attempted) {
        // Only the first min(attempted, length) slots hold samples. For example, 9000 attempts
        // into an 8192-slot buffer summarise 8192 samples and report 9000 as attempted.
        int n = Math.min(attempted, source.length);
        // With no samples, every percentile and the taken count are 0, and attempted is still
        // reported.
        if (n == 0) return new long[]{0, 0, 0, 0, attempted};
        // Sorting a copy leaves the caller's buffer in arrival order.
        long[] s = java.util.Arrays.copyOf(source, n);
        java.util.Arrays.sort(s);
        // Nearest-rank percentiles use the index ceil(p*n)-1. With n=20, p50 is index 9, p95 is
        // index 18 and p99 is index 19, the maximum. With n=1, all three are the single sample.
        return new long[]{
            s[(int) Math.ceil(0.50 * n) - 1], s[(int) Math.ceil(0.95 * n) - 1],
            s[(int) Math.ceil(0.99 * n) - 1], n, attempted
        };
    }

    /**
     * Snapshots the profile counters after the profiled frames, disarms profiling and writes the
     * report to manta6-bench/profile as well as to the log.
     */
    private static void writeProfileReport() {
        // Disarmed before anything can throw, so the trigger in onScreenRender cannot fire again
        // even if the report fails.
        profiling = false;
        try {
            // Every counter is read here, before the profilers are switched off below.
            long[] times = LayoutEngine.profileTimes();
            int[] counts = LayoutEngine.profileCounts();
            long[] rr = SmoothRenderer.profileRounded();
            long[] rrw = SmoothRenderer.profileSlowPercentiles();
            // One curve per label kind, indexed like profileLabels(). As read below, each curve is
            // p50, p95, frames taken and frames attempted.
            long[][] labelCurves = new long[LayoutEngine.profileLabels().length][];
            for (int curveKind = 0; curveKind < labelCurves.length; curveKind++) {
                labelCurves[curveKind] = LayoutEngine.profileSnapshot(curveKind);
            }
            // These are read below as p50, p95 and frame count. The three ScreenCanvas arrays are
            // read as total nanoseconds and call count.
            long[] replayBatch = LayoutEngine.profileSlotSeven();
            long[] replayInner = LayoutEngine.profileSlotEight();
            long[] replayTerminal = ScreenCanvas.getEntryProfile();
            long[] replayGuiEnd = ScreenCanvas.getGuiEndProfile();
            long[] replayRestEnd = ScreenCanvas.getRestEndProfile();
            long[] stableCounters = LayoutEngine.stableCounters();
            // Turns off everything processBenchQueue switched on when it armed profiling,
            // including stable tracking.
            LayoutEngine.setProfiling(false);
            SmoothRenderer.profile(false);
            ScreenCanvas.setProfiling(false);
            LayoutEngine.setStableEnabled(false);
            String[] labels = LayoutEngine.profileLabels();
            // Built up as one list so the file and the log carry the same lines.
            List<String> out = new ArrayList<>();
            out.add("workload " + profileWorkload);
            // An empty pair or engine is written as UNRECORDED rather than left blank, so a reader
            // cannot mistake the report for one with a known binding.
            out.add("pair " + (profilePair.isEmpty() ? "UNRECORDED - this report cannot be bound to a process" : profilePair));
            out.add("engine " + (profileEngine.isEmpty() ? "UNRECORDED - do not subtract this from any residual" : profileEngine));
            out.add("frames " + profileFrames);
            out.add("reorder " + (benchReorder ? "ON" : "OFF"));
            out.add("mode " + (grouped
                ? "REGROUPED by render type - COST PROBE, paint order not preserved"
                : "as emitted - preorder depth-first"));
            // The grand total is the sum over every kind's time; the percentage column below is
            // each kind's share of it.
            long total = 0;
            for (long slotBefore : times) total += slotBefore;
            // Nanoseconds are shown as milliseconds per frame. For example, 1,800,000,000 ns with
            // profileFrames at 1000 prints 1.800 ms/frame.
            out.add(String.format("total %.3f ms/frame", total / 1e6 / profileFrames));
            for (int kind = 0; kind < times.length && kind < labels.length; kind++) {
                // Kinds never called are skipped, which also keeps the us/call division away from
                // zero.
                if (counts[kind] == 0) continue;
                // The calls/frame column uses integer division, so 1500 calls over 1000 frames
                // shows 1.
                out.add(String.format("%-16s %8.3f ms/frame  %6d calls/frame  %8.2f us/call  %5.1f%%",
                    labels[kind],
                    times[kind] / 1e6 / profileFrames,
                    counts[kind] / profileFrames,
                    times[kind] / 1e3 / counts[kind],
                    total == 0 ? 0.0 : 100.0 * times[kind] / total));
            }
            // Going by the labels used below: rr[0] is getBuffer time, rr[1] is emit time, rr[2]
            // is the rounded call count, rr[3] is the largest single getBuffer, rr[4] is the flush
            // count and rr[5] is flush time.
            long rroster_launch = rr[0] + rr[1];
            // This whole block, including the order, replay and window lines, is written only when
            // rounded rects were both drawn and timed.
            if (rr[2] > 0 && rroster_launch > 0) {
                out.add(String.format("  rounded getBuffer %8.3f ms/frame  %5.1f%%",
                    rr[0] / 1e6 / profileFrames, 100.0 * rr[0] / rroster_launch));
                out.add(String.format("  rounded emit      %8.3f ms/frame  %5.1f%%",
                    rr[1] / 1e6 / profileFrames, 100.0 * rr[1] / rroster_launch));
                out.add(String.format("  rounded gbFlush   %6d/frame  %8.3f ms/frame  = %5.1f%% of getBuffer",
                    (int) (rr[4] / profileFrames),
                    rr[5] / 1e6 / profileFrames,
                    rr[0] == 0 ? 0.0 : 100.0 * rr[5] / rr[0]));
                // rr[3]*profileFrames/rr[0] compares the worst single getBuffer with the per-frame
                // mean. For example, a 2 ms maximum against a 1 ms mean prints 200%.
                out.add(String.format("  rounded gbMax     %8.3f ms  = %5.1f%% of the frame's getBuffer",
                    rr[3] / 1e6,
                    rr[0] == 0 ? 0.0 : 100.0 * rr[3] * profileFrames / rr[0]));
                // bounds[0] is the page's order-switch count and bounds[1] is its floor. Both are
                // computed from the current font.
                int[] bounds = LayoutEngine.pageBounds(Minecraft.getInstance().font);
                int floor = bounds[1];
                out.add(String.format("  order switches    %6d  (floor %d)", bounds[0], floor));
                int[] flushes = LayoutEngine.orderFlushCounts(Minecraft.getInstance().font);
                long[] replayFrames = summarizeSamples(REPLAY_SAMPLES, replaySampleCount);
                // Curves with no frames taken are skipped. TRUNCATED marks a curve whose attempted
                // count exceeded the count kept.
                for (int curveKind = 0; curveKind < labels.length; curveKind++) {
                    long[] curve = labelCurves[curveKind];
                    if (curve[2] == 0) continue;
                    out.add(String.format(
                        "  %-16s frame p50 %6.3f  p95 %6.3f ms  ratio %4.1fx  over %d frame(s)%s",
                        labels[curveKind], curve[0] / 1e6, curve[1] / 1e6,
                        curve[0] == 0 ? 0.0 : (double) curve[1] / curve[0], curve[2],
                        curve[3] > curve[2] ? String.format(" TRUNCATED from %d", curve[3]) : ""));
                }
                // The distribution of the whole frame, inner replay plus flush.
                out.add(String.format(
                    "  replay total      p50 %6.3f  p95 %6.3f  p99 %6.3f ms  over %d frame(s)%s",
                    replayFrames[0] / 1e6, replayFrames[1] / 1e6, replayFrames[2] / 1e6,
                    replayFrames[3],
                    replayFrames[4] > replayFrames[3] ? String.format(" TRUNCATED from %d", replayFrames[4]) : ""));
                out.add(String.format(
                    "  replay batch      p50 %6.3f  p95 %6.3f ms  over %d frame(s)",
                    replayBatch[0] / 1e6, replayBatch[1] / 1e6, replayBatch[2]));
                out.add(String.format(
                    "  replay inner      p50 %6.3f  p95 %6.3f ms  over %d frame(s)",
                    replayInner[0] / 1e6, replayInner[1] / 1e6, replayInner[2]));
                // This is a difference of two percentiles. For example, a batch p95 of 3.0 ms and
                // an inner p95 of 2.2 ms print 0.800, which is not itself the p95 of any frame's
                // overhead.
                out.add(String.format(
                    "  batch overhead    p50 %6.3f  p95 %6.3f ms  = batch - inner, a GAP not a percentile",
                    (replayBatch[0] - replayInner[0]) / 1e6, (replayBatch[1] - replayInner[1]) / 1e6));
                // Means, not percentiles: each of these counters holds only a total and a call count.
                out.add(String.format(
                    "  entry flush       %8.3f ms/frame  over %d call(s)  MEAN not a percentile",
                    replayTerminal[1] == 0 ? 0.0 : replayTerminal[0] / 1e6 / replayTerminal[1],
                    replayTerminal[1]));
                // Each mean is total time over call count. It prints 0 when there were no calls.
                out.add(String.format(
                    "  gui endBatch      %8.3f ms/frame  over %d call(s)  MEAN not a percentile",
                    replayGuiEnd[1] == 0 ? 0.0 : replayGuiEnd[0] / 1e6 / replayGuiEnd[1],
                    replayGuiEnd[1]));
                out.add(String.format(
                    "  rest endBatch     %8.3f ms/frame  over %d call(s)  MEAN not a percentile",
                    replayRestEnd[1] == 0 ? 0.0 : replayRestEnd[0] / 1e6 / replayRestEnd[1],
                    replayRestEnd[1]));
                // The window runs from profileWarmup to profileFrames-1; for example, warm-up 100
                // gives 100..999. A zero warm-up adds a warning to the same line.
                out.add(String.format("  replay window     frames %d..%d   warm-up %d discarded%s",
                    profileWarmup, profileFrames - 1, profileWarmup,
                    profileWarmup == 0 ? "  NO WARM-UP ON THE QUEUE LINE - this p95 is over a different population than the residual and must not be subtracted from it" : ""));
                out.add(String.format("  order flushes     %6d  (floor %d)   by sink %d  by clip %d",
                    flushes[0], flushes[1], flushes[2], flushes[3]));
                out.add(String.format(
                    "  rounded gbFlush   p50 %6.3f  p95 %6.3f  p99 %6.3f ms  over %d sample(s)%s",
                    rrw[0] / 1e6, rrw[1] / 1e6, rrw[2] / 1e6, rrw[3],
                    rrw[4] > rrw[3] ? String.format(" TRUNCATED from %d", rrw[4]) : ""));
                // The renderer's own rounded-rect count, checked against the page's FILL_ROUNDED count.
                int rroster = (int) (rr[2] / profileFrames);
                int expected = 0;
                // Looks up the FILL_ROUNDED kind by label. If no such label exists, expected stays
                // 0 and any rounded call shows as a mismatch.
                for (int k = 0; k < labels.length && k < counts.length; k++) {
                    if ("FILL_ROUNDED".equals(labels[k])) expected = counts[k] / profileFrames;
                }
                out.add(String.format("  rounded calls     %6d/frame  page says %d%s",
                    rroster, expected,
                    rroster == expected ? "" : "   MISMATCH - something outside the page drew rounded rects, so the split is not the page's"));
            }
            // As the format strings use them: stableCounters[0] is frames, [1] is pages rebuilt,
            // [2] is commands rebuilt and [3] is commands submitted. Nothing is written when no
            // frame was counted.
            if (stableCounters[0] > 0) {
                out.add(String.format(
                    "  lab rebuilt       %d page(s), %d command(s) over %d frame(s)   NOT a CONCEPT 6.3 measurement - the only counted build sites run before arming, so this cannot go red",
                    stableCounters[1],
                    stableCounters[2], stableCounters[0]));
                out.add(String.format("  stable submitted  %d command(s) over %d frame(s)  = %.1f/frame  (Theta(page), not claimed 0)",
                    stableCounters[3], stableCounters[0],
                    (double) stableCounters[3] / stableCounters[0]));
            }
            java.nio.file.Path rDir =
                Minecraft.getInstance().gameDirectory.toPath().resolve("manta6-bench").resolve("profile");
            java.nio.file.Files.createDirectories(rDir);
            // The file name carries the workload, engine, pair and grouping of the run.
            String rName = profileWorkload.replaceAll("[^A-Za-z0-9._-]", "_")
                + (profileEngine.isEmpty() ? "" : "-" + profileEngine)
                + (profilePair.isEmpty() ? "" : "-" + profilePair)
                + (grouped ? "-grouped" : "");
            java.nio.file.Files.write(rDir.resolve(rName + ".txt"), out, java.nio.charset.StandardCharsets.UTF_8);
            out.forEach(DevInspector::logMessage);
        } catch (Exception e) {
            logMessage("[Manta6] profile write failed: " + e.getMessage());
        }
    }

    /**
     * Compiles one key from manta6-compile/queue.txt per call and writes its results under
     * manta6-compile/results.
     */
    private static void processCompileQueue() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        java.nio.file.Path dir = mc.gameDirectory.toPath().resolve("manta6-compile");
        java.nio.file.Path queue = dir.resolve("queue.txt");
        // Without a queue file there is no work. Each call compiles one non-blank line that does
        // not start with #, so a long queue is spread over successive screen renders.
        if (!java.nio.file.Files.isRegularFile(queue)) return;
        try {
            List<String> keys = new ArrayList<>(java.nio.file.Files.readAllLines(
                queue, java.nio.charset.StandardCharsets.UTF_8));
            String next = null;
            // Blank and # lines ahead of the taken key are dropped, and they are also gone from
            // the rewritten file.
            while (!keys.isEmpty() && next == null) {
                String head = keys.remove(0).trim();
                if (!head.isEmpty() && !head.startsWith("#")) next = head;
            }
            // When only blanks and comments remain, the file is renamed to queue.done.txt,
            // replacing an older one, and polling stops until a new queue appears.
            if (next == null) {
                java.nio.file.Files.move(queue, dir.resolve("queue.done.txt"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                logMessage("[Manta6] compile queue drained");
                return;
            }
            // The taken key is removed from the queue before it is compiled.
            java.nio.file.Files.write(queue, keys, java.nio.charset.StandardCharsets.UTF_8);
            List<String> results = new ArrayList<>();
            // The compileFile argument is evaluated first, and its callbacks append the ok and
            // fail lines during that call. The exit line is then inserted at index 0, so it heads
            // the file ahead of every message.
            results.add(0, "exit " + LayoutEngine.compileFile(next,
                msg -> { results.add("ok   " + msg); logMessage(msg); },
                msg -> { results.add("fail " + msg); logMessage(msg); }));
            java.nio.file.Path rdir = dir.resolve("results");
            java.nio.file.Files.createDirectories(rdir);
            // The result file is named after the key with both slash kinds turned into
            // underscores; for example, pages/menu.json gives pages_menu.json.txt. A rerun of the
            // same key overwrites it.
            java.nio.file.Files.write(
                rdir.resolve(next.replace('/', '_').replace('\\', '_') + ".txt"),
                results, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            logMessage("[Manta6] compile queue error: " + e.getMessage());
        }
    }

    private static void processBenchQueue() {
        Minecraft mc = Minecraft.getInstance();
        // The queue is not read while a bench is active. No method in this class sets benching
        // back to false, so after one bench starts, later bench queues in the session are ignored.
        if (mc == null || benching) return;
        java.nio.file.Path qf = mc.gameDirectory.toPath().resolve("manta6-bench").resolve("queue.txt");
        if (!java.nio.file.Files.isRegularFile(qf)) return;
        try {
            String line = null;
            int benchRows = 0;
            // Only the first non-blank line that does not start with # is parsed. The whole file
            // is then renamed, so any later lines never run.
            for (String raw : java.nio.file.Files.readAllLines(qf, java.nio.charset.StandardCharsets.UTF_8)) {
                String t = raw.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                // Fields are separated by whitespace: the first token names the page and the rest
                // are key=value fields, as in "menu engine=gl pair=a1 warmup=100 rows=40".
                // Unrecognised fields are ignored.
                String[] parts = t.split("\\s+");
                line = parts[0];
                for (int i = 1; i < parts.length; i++) {
                    if (parts[i].startsWith("pair=")) {
                        profilePair = parts[i].substring(5);
                    } else if (parts[i].startsWith("engine=")) {
                        profileEngine = parts[i].substring(7);
                    } else if (parts[i].startsWith("warmup=")) {
                        // An unreadable value stops the run rather than defaulting.
                        try { profileWarmup = Integer.parseInt(parts[i].substring(7)); }
                        catch (NumberFormatException nf) {
                            // Returning here skips the rename below, so the queue file stays in
                            // place unchanged.
                            logMessage("[Manta6] bench queue: unreadable " + parts[i] + ", refusing to guess"); return;
                        }
                    } else if (parts[i].startsWith("rows=")) {
                        try { benchRows = Integer.parseInt(parts[i].substring(5)); }
                        catch (NumberFormatException nf) {
                            logMessage("[Manta6] bench queue: unreadable " + parts[i] + ", refusing to guess"); return;
                        }
                    }
                }
                break;
            }
            // The file is renamed before the line is acted on, so a line whose page fails to build
            // is not retried.
            java.nio.file.Files.move(qf, qf.resolveSibling("queue.done.txt"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            if (line == null) {
                logMessage("[Manta6] bench queue was empty");
                return;
            }
            // "none" / "none-nobg" open the host screen with no page - a measurement control.
            if ("none".equals(line)) {
                // Control runs set benching but never arm profiling, so no report is written for
                // them.
                benching = true;
                openBenchHost = true;
                logMessage("[Manta6] bench host only - no page (control)");
                return;
            }
            if ("none-nobg".equals(line)) {
                benching = true;
                openBenchHost = true;
                openBenchHostNoBackground = true;
                logMessage("[Manta6] bench host only - no page, no background (control)");
                return;
            }
            // A manta5: line does not set benching, so another bench queue file is read on a later
            // screen render.
            if (line.startsWith("manta5:")) {
                String id5 = line.substring("manta5:".length());
                if (!ScenarioIds.isKnownId(id5)) {
                    logMessage("[Manta6] bench queue: no Manta 5 scene named " + id5);
                    return;
                }
                // Recorded here and opened from the tick handler.
                openManta5Scene = id5;
                logMessage("[Manta6] Manta 5 scene queued: " + id5);
                return;
            }
            // Prefixes are checked in a fixed order: "nobg:mesh:menu" builds menu with both
            // options. "mesh:nobg:menu" would leave "nobg:menu" as the page name.
            boolean nobg = line.startsWith("nobg:");
            if (nobg) line = line.substring("nobg:".length());
            // Selects the text path before the build that draws the page.
            boolean mesh = line.startsWith("mesh:");
            if (mesh) line = line.substring("mesh:".length());
            LayoutEngine.setGlyphMesh(mesh);
            // The presence of a reorder.off marker beside the queue turns reordering off for this
            // run, and the heading records the choice.
            benchReorder = !java.nio.file.Files.isRegularFile(qf.resolveSibling("reorder.off"));
            LayoutEngine.setReorder(benchReorder);
            // The page is built at the window's GUI-scaled size. benchRows is 0 when the line has
            // no rows= field.
            String err = LayoutEngine.buildPointerPage(line,
                Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight(), benchRows);
            // A failed build returns before benching is set, so neither the host screen nor
            // profiling starts.
            if (err != null) {
                logMessage("[Manta6] bench page FAILED for " + line + ": " + err);
                return;
            }
            // Recorded after the build: the text path that was actually built.
            try {
                java.nio.file.Files.write(qf.resolveSibling("textpath.txt"),
                    ((mesh ? "mesh" : "font") + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException nfe) {
                logMessage("[Manta6] could not record which text path was built: " + nfe);
            }
            benching = true;
            openBenchHost = true;
            openBenchHostNoBackground = nobg;
            // A profile.on marker beside the queue arms profiling. The counters are reset so the
            // run starts at frame 0 of its warm-up.
            profiling = java.nio.file.Files.isRegularFile(qf.resolveSibling("profile.on"));
            if (profiling) {
                LayoutEngine.setProfiling(true);
                SmoothRenderer.profile(true);
                ScreenCanvas.setProfiling(true);
                profileFrames = 0;
                replaySampleCount = 0;
                profileWorkload = line;
                logMessage("[Manta6] per-kind profiling ON for this run, engine " + profileEngine);
                logMessage("[Manta6] per-kind profiling ON for this run");
            }
            // Development-only page regrouping for cost studies; paint order is not preserved.
            grouped = java.nio.file.Files.isRegularFile(qf.resolveSibling("grouped.on"));
            if (grouped) {
                // grouped stays true for the report heading and the file name even when
                // advancePage returns false; only the log line depends on that result.
                if (LayoutEngine.advancePage()) {
                    logMessage("[Manta6] page REGROUPED by render type - cost probe, paint order is not preserved");
                }
            }
            // Stable tracking runs exactly when profiling does, and writeProfileReport switches
            // both off together.
            LayoutEngine.setStableEnabled(profiling);
            logMessage("[Manta6] bench page " + line + " - "
                + LayoutEngine.pageDrawCalls() + " draw calls, replaying every screen render");
        } catch (java.io.IOException e) {
            logMessage("[Manta6] bench queue unreadable: " + e.getMessage());
        }
    }

    private static void processCaptureQueue() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        // One request at a time: nothing new is taken while a capture is pending.
        if (LayoutEngine.hasPendingCapture()) return;
        java.nio.file.Path queue = mc.gameDirectory.toPath()
            .resolve("manta6-capture")
            .resolve("queue.txt");
        if (!java.nio.file.Files.isRegularFile(queue)) return;
        // Both markers are re-read on every call while a queue file exists. capturePath reads
        // abMode and reorderOff, so toggling a marker between captures changes where the next one
        // is written.
        abMode = java.nio.file.Files.isRegularFile(queue.resolveSibling("ab.on"));
        // Read from the marker file each time the queue is processed, mirroring abMode.
        reorderOff = java.nio.file.Files.isRegularFile(queue.resolveSibling("reorder.off"));
        LayoutEngine.setReorder(!reorderOff);
        try {
            List<String> lines = new ArrayList<>(java.nio.file.Files.readAllLines(
                queue,
                java.nio.charset.StandardCharsets.UTF_8));
            String next = null;
            // Blank and # lines ahead of the taken entry are dropped from the rewritten file, as
            // in the compile queue.
            while (!lines.isEmpty() && next == null) {
                String candidate = lines.remove(0).trim();
                if (!candidate.isEmpty() && !candidate.startsWith("#")) next = candidate;
            }
            // The file is renamed to queue.done.txt. announced is reset so the next queue
            // announces its locale again. The count is -1 when the capture directory cannot be
            // listed.
            if (next == null) {
                java.nio.file.Files.move(
                    queue,
                    queue.resolveSibling("queue.done.txt"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // The locale in effect at drain time is stated outright.
                announced = false;
                String loc = Minecraft.getInstance().options.languageCode;
                logMessage("[Manta6] capture queue drained - " + countCapturesForLocale(mc, loc)
                    + " capture(s) at locale " + loc
                    + ". If that locale is not the one the queue was written for, the pass filled the wrong cells and has to be run again.");
                return;
            }
            // The locale is announced for the first entry taken and again for the last. For
            // example, a three-line queue logs it at its first and third captures.
            if (lines.size() == 0 || !announced) {
                announced = true;
                logMessage("[Manta6] draining the capture queue at locale "
                    + Minecraft.getInstance().options.languageCode
                    + " - stop now if the queue was written for another.");
            }
            java.nio.file.Files.write(
                queue,
                lines,
                java.nio.charset.StandardCharsets.UTF_8);
            // An optional leading viewport id selects the capture size.
            int vpSep = next.indexOf(' ');
            if (vpSep > 0) {
                String vpId = next.substring(0, vpSep).trim();
                if (!LayoutEngine.selectCaptureSize(vpId)) {
                    logMessage("[Manta6] queue: " + vpId
                        + " is not a registered viewport id (compact/medium/wide)");
                    // The rejected entry is already gone from the rewritten queue, so it is
                    // dropped rather than retried.
                    return;
                }
                next = next.substring(vpSep + 1).trim();
            }
            // A `composite <path>` entry captures the page composited over its background cells.
            LayoutEngine.setCaptureComposite(false);
            if (next.startsWith("composite ")) {
                LayoutEngine.setCaptureComposite(true);
                next = next.substring("composite ".length()).trim();
            }
            JsonObject document = LayoutEngine.loadResourceJson(next);
            if (document == null) {
                logMessage("[Manta6] queue: cannot load " + next);
                return;
            }
            String rejection = LayoutEngine.queueCapture(next, document);
            if (rejection != null) {
                logMessage("[Manta6] queue: " + next + " refused: " + rejection);
            }
        } catch (Throwable ex) {
            logMessage("[Manta6] queue FAILED: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    /**
     * Each message goes to the Manta6-Capture logger and, when a player exists, to the chat as
     * well.
     */
    private static void logMessage(String message) {
        org.slf4j.LoggerFactory.getLogger("Manta6-Capture").info(message);
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal(message), false);
        }
    }

    /**
     * Does nothing unless a capture is pending. Otherwise it renders probes and the page into a
     * fresh offscreen target of the capture size, then writes the binary capture and its
     * attestation. The report lines are collected and printed only after the main target and
     * projection are restored.
     */
    private static void runCapturePass(Font font) {
        JsonObject root = LayoutEngine.takePendingCapture();
        if (root == null) return;

        String name = LayoutEngine.getPendingCaptureName();
        int width = LayoutEngine.getCaptureWidth();
        int height = LayoutEngine.getCaptureHeight();
        Minecraft mc = Minecraft.getInstance();

        List<String> out = new ArrayList<>();
        RenderTarget target = null;
        RenderTarget mainTarget = mc.getMainRenderTarget();
        // The projection and vertex sorting are saved here because the capture replaces them; the
        // finally block puts both back.
        Matrix4f savedProjection = RenderSystem.getProjectionMatrix();
        VertexSorting savedSorting = RenderSystem.getVertexSorting();

        try {
            // A new target with a depth buffer is made for each capture and destroyed in the
            // finally block.
            target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
            // Probe A: an opaque magenta clear with no drawing checks the target and the readback.
            target.setClearColor(1.0F, 0.0F, 1.0F, 1.0F);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            int sentinelInkPixels = countInkPixels(readPixels(target, width, height));
            // Each probe clears to transparent afterwards, so the next one starts from zero ink.
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);

            // The orthographic projection flips y so that (0,0) is the top-left corner, matching
            // GUI coordinates and the flipped readback. The depth range is -1000 to 1000.
            RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0.0F, (float) width, (float) height, 0.0F, -1000.0F, 1000.0F),
                VertexSorting.ORTHOGRAPHIC_Z);

            // Probe B: a plain full-target fill.
            GuiGraphics barePass = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            barePass.fill(0, 0, width, height, 0xFF00FF00);
            barePass.flush();
            int bareInkPixels = countInkPixels(readPixels(target, width, height));
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);

            // Probe B2: the same fill with the model-view z cancelled.
            float cancel = RenderSystem.getModelViewMatrix().m32();
            GuiGraphics compensatedPass = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            compensatedPass.pose().translate(0.0F, 0.0F, -cancel);
            compensatedPass.fill(0, 0, width, height, 0xFF00FF00);
            compensatedPass.flush();
            int compensatedInkPixels = countInkPixels(readPixels(target, width, height));
            target.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);

            // The page pass uses the same z cancellation as probe B2, the variant that the probe
            // results judge.
            GuiGraphics guiGraphics = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            guiGraphics.pose().translate(0.0F, 0.0F, -cancel);
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            // In composite mode the background cells are filled before the page.
            if (LayoutEngine.isCaptureComposite()) {
                for (int[] cell : LayoutEngine.sampleBackgroundCells(width, height)) {
                    guiGraphics.fill(cell[0], cell[1], cell[0] + cell[2], cell[1] + cell[3], cell[4]);
                }
                guiGraphics.flush();
            }
            int pageDraws = LayoutEngine.renderPageReduced(root, new ScreenCanvas(guiGraphics, 1.0F, height), font, width, height);
            guiGraphics.flush();

            byte[] pixels = readPixels(target, width, height);
            out.add("[Manta6] capture " + name + "  " + width + "x" + height + ", " + pageDraws + " draw call(s)");
            out.add("[Manta6] probe A opaque clear " + sentinelInkPixels + " px   B raw fill "
                + bareInkPixels + " px   B2 fill with model-view z " + cancel + " cancelled "
                + compensatedInkPixels + " px   (A and B2 MUST be " + width * height + ")");
            out.add("[Manta6] " + describeProbeResult(sentinelInkPixels, bareInkPixels, compensatedInkPixels, countInkPixels(pixels), width * height));
            out.add("[Manta6] " + describeScissorSpace(mc, width, height));
            out.add("[Manta6] blend enabled; the BLIT sets its own separate function at the call site (SRC_ALPHA/1-SRC_ALPHA, alpha ONE/1-SRC_ALPHA), because RenderType.gui()'s teardown disables blend after every rect");
            String corners = describeCorners(pixels, width, height);
            if (corners != null) out.add("[Manta6] " + corners);
            String environment = describeEnvironment();
            int[] adv = measureFontAdvances(font);
            String langDigest = LayoutEngine.digestOf(root);
            // The game time is masked to 31 bits so the int cast is never negative. With no level
            // it is 0.
            byte[] binary = LayoutEngine.composeExact(root, pixels, width, height,
                1, mc.getLanguageManager().getSelected(), Manta.VERSION, environment,
                LayoutEngine.digestIntsWithFont(adv), langDigest,
                LayoutEngine.motionNanosAsInt(),
                mc.level == null ? 0 : (int) (mc.level.getGameTime() & 0x7fffffffL), LayoutEngine.motionNanos());
            out.add("[Manta6] " + describeInk(pixels));
            out.add("[Manta6] environment " + environment);
            out.add("[Manta6] wrote " + writeBinaryCapture(mc, name, binary));
            out.add("[Manta6] sha256 " + sha256Hex(binary));
            out.add("[Manta6] attested " + writeAttestation(mc, name,
                LayoutEngine.buildDocumentReport(name, binary, width, height, 1,
                    mc.getLanguageManager().getSelected(), Manta.VERSION, environment,
                    countInkPixels(pixels), root, adv, langDigest)));
            out.add("[Manta6] lang " + describeTranslationKeys(langDigest));
            out.add("[Manta6] font advances " + LayoutEngine.digestInts(adv));
        } catch (Throwable ex) {
            out.add("[Manta6] capture FAILED: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        } finally {
            // The finally block runs whether or not the capture succeeded, so the main target and
            // projection are always back in place before the lines are printed.
            if (target != null) target.destroyBuffers();
            // Rebinding the main target restores its framebuffer and viewport.
            mainTarget.bindWrite(true);
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
        }

        for (String line : out) {
            org.slf4j.LoggerFactory.getLogger("Manta6-Capture").info(line);
            if (mc.player != null) mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(line));
        }
    }

    /**
     * Copies the target's colour texture into a byte array of four bytes per pixel, top row first.
     */
    private static byte[] readPixels(RenderTarget target, int width, int height) {
        try (com.mojang.blaze3d.platform.NativeImage image = new com.mojang.blaze3d.platform.NativeImage(width, height, false)) {
            com.mojang.blaze3d.systems.RenderSystem.bindTexture(target.getColorTextureId());
            image.downloadTexture(0, false);
            // GL rows start at the bottom; flipping makes row 0 the top, as pixelAt and
            // describeCorners expect.
            image.flipY();
            byte[] out = new byte[width * height * 4];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getPixelRGBA(x, y);
                    int index = (y * width + x) * 4;
                    // Bytes are taken from the packed int from low to high. Index+3 receives the
                    // top byte, which countInkPixels treats as alpha. Pixel (2,1) of an 854-wide
                    // image starts at byte (1*854+2)*4 = 3424.
                    out[index] = (byte) (argb & 255);
                    out[index + 1] = (byte) ((argb >>> 8) & 255);
                    out[index + 2] = (byte) ((argb >>> 16) & 255);
                    out[index + 3] = (byte) ((argb >>> 24) & 255);
                }
            }
            return out;
        }
    }

    private static int countInkPixels(byte[] rgba) {
        int ink = 0;
        // Only every fourth byte from index 3 is inspected; any non-zero alpha counts as ink.
        for (int i = 3; i < rgba.length; i += 4) if (rgba[i] != 0) ink++;
        return ink;
    }

    private static String describeProbeResult(int sentinel, int bare, int compensated, int ink, int pixels) {
        // Checks run in order and the first failure decides the message. A broken readback makes
        // every later probe meaningless.
        if (sentinel != pixels) {
            return "TARGET OR READBACK IS BROKEN - an opaque clear with no drawing at all read back "
                + sentinel + " of " + pixels + " px. Nothing below is evidence about any renderer.";
        }
        if (compensated != pixels) {
            return "DRAWS STILL DO NOT LAND - cancelling the host pass's model-view z left the fill at "
                + compensated + " of " + pixels + " px, so the depth range is not the whole story. "
                + "The buffer source and the vertex sorting are what remain untested; Manta 6 is still not implicated.";
        }
        // Reached only when both A and B2 filled the target, so this checks whether the
        // compensation mattered.
        if (bare == pixels) {
            return "capture path OK - but the RAW fill inked too, so the model-view compensation is not what made the difference";
        }
        if (ink == 0) {
            return "THE PAGE DREW NOTHING - the target reads back and a direct fill lands, so the fault is in the page or in GuiDrawSurface, not in the capture path.";
        }
        return "capture path OK - all three probes inked";
    }

    private static String describeTranslationKeys(String langDigest) {
        // An empty digest is reported as zero keys rather than skipped.
        if (langDigest.isEmpty()) {
            return "0 translation key(s) - this document carries none, which is a measurement of it and not a skipped block";
        }
        StringBuilder list = new StringBuilder();
        int actuallyKeys = 0;
        // Digest lines are read as key= and text= pairs. "key=a.b" followed by "text=Hi" gives "1
        // translation key(s): a.b -> Hi"; other lines are ignored.
        for (String entry : langDigest.split("\n")) {
            if (entry.startsWith("key=")) {
                actuallyKeys++;
                list.append(list.length() == 0 ? "" : ", ").append(entry.substring(4));
            } else if (entry.startsWith("text=")) {
                list.append(" -> ").append(entry.substring(5));
            }
        }
        return actuallyKeys + " translation key(s): " + list;
    }

    private static String describeInk(byte[] bytes) {
        int ink = countInkPixels(bytes);
        // The total is bytes/4, the pixel count of the buffer.
        return ink == 0
            ? "NOTHING WAS DRAWN - every pixel is still the transparent clear, so this buffer is evidence about the capture path and not about the renderer"
            : "ink " + ink + " / " + (bytes.length / 4) + " px";
    }

    private static String describeEnvironment() {
        StringBuilder mods = new StringBuilder();
        // Each listed mod that is present is written as id:version, joined with '+'. When none is
        // present the entry is "vanilla".
        for (String id : new String[] {"iris", "oculus", "embeddium", "sodium"}) {
            java.util.Optional<net.neoforged.fml.ModContainer> mod =
                net.neoforged.fml.ModList.get().getModContainerById(id);
            if (mod.isPresent()) {
                if (mods.length() > 0) mods.append('+');
                mods.append(id).append(':')
                    .append(mod.get().getModInfo().getVersion().toString());
            }
        }
        String modList = mods.length() == 0 ? "vanilla" : mods.toString();
        return LayoutEngine.digestFive(
            System.getProperty("os.name") + " " + System.getProperty("os.version"),
            com.mojang.blaze3d.platform.GlUtil.getVendor(),
            com.mojang.blaze3d.platform.GlUtil.getRenderer(),
            com.mojang.blaze3d.platform.GlUtil.getOpenGLVersion(),
            modList);
    }

    /**
     * Describes where a fixed clip rectangle lands in window and target GL coordinates, next to
     * the window size and GUI scale it is derived from.
     */
    private static String describeScissorSpace(Minecraft mc, int targetW, int targetH) {
        // The clip is 30,30,100x60 in GUI units, and GL measures y from the bottom. A 1080-pixel
        // window at scale 2 gives y = 1080 - 90*2 = 900 and h = 120. In a 480-high target the same
        // clip is y=390, h=60.
        int windowH = mc.getWindow().getHeight();
        double scale = mc.getWindow().getGuiScale();
        return "scissor space  window " + mc.getWindow().getWidth() + "x" + windowH
            + " guiScale " + scale
            + "   clip(30,30,100x60) -> window GL y="
            + (int) (windowH - 90.0 * scale) + " h=" + (int) (60.0 * scale)
            + " | target GL y=" + (targetH - 30 - 60) + " h=60"
            + "   (target is " + targetW + "x" + targetH + "; a window y outside 0.." + targetH
            + " rejects everything)";
    }

    private static String describeCorners(byte[] rgba, int viewportW, int viewportH) {
        int[] box = LayoutEngine.getLastImageBox();
        // Without an image box from the last render, no corner line is added.
        if (box == null) return null;
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        return "image " + x + "," + y + " " + w + "x" + h
            + "  corners TL " + pixelAt(rgba, x, y, viewportW, viewportH)
            + "  TR " + pixelAt(rgba, x + w - 1, y, viewportW, viewportH)
            + "  BL " + pixelAt(rgba, x, y + h - 1, viewportW, viewportH)
            + "  BR " + pixelAt(rgba, x + w - 1, y + h - 1, viewportW, viewportH)
            + "   (all equal = texture unresolved; TL/BL swapped = flipped)";
    }

    private static String pixelAt(byte[] rgba, int x, int y, int viewportW, int viewportH) {
        // Coordinates outside the buffer are reported as out-of-range instead of being indexed.
        if (x < 0 || y < 0 || x >= viewportW || y >= viewportH) return "out-of-range";
        int index = (y * viewportW + x) * 4;
        return (rgba[index] & 255) + "," + (rgba[index + 1] & 255) + ","
            + (rgba[index + 2] & 255) + "," + (rgba[index + 3] & 255);
    }

    /** Width of each code point of a fixed probe string, recorded with every capture. */
    private static int[] measureFontAdvances(Font font) {
        String probe = "AgWil019 あ字한é";
        // Each code point is measured on its own, so widths come from single characters and pairs
        // do not interact. The array has one entry per code point.
        return probe.codePoints()
            .map(cp -> font.width(new String(Character.toChars(cp))))
            .toArray();
    }

    private static String writeBinaryCapture(Minecraft mc, String name, byte[] packet) throws java.io.IOException {
        // The raw capture bytes are written without conversion. An existing file with the same
        // name is replaced.
        java.nio.file.Path output = capturePath(mc, name, ".m6cb");
        java.nio.file.Files.write(output, packet);
        return output.toAbsolutePath().toString();
    }

    private static String writeAttestation(Minecraft mc, String name, String json)
        throws java.io.IOException
    {
        java.nio.file.Path output = capturePath(mc, name, ".attestation.json");
        java.nio.file.Files.writeString(output, json, java.nio.charset.StandardCharsets.UTF_8);
        return output.toAbsolutePath().toString();
    }

    /**
     * Counts the captures in manta6-capture whose file name ends with the given locale, or -1 if
     * the directory cannot be listed.
     */
    private static long countCapturesForLocale(Minecraft mc, String loc) {
        // Files.list reads only the top directory, so captures under ab/ are not counted.
        // Composite and A/B names end in another tag before .m6cb, so they are not counted either.
        java.nio.file.Path dir = mc.gameDirectory.toPath().resolve("manta6-capture");
        try (java.util.stream.Stream<java.nio.file.Path> entries = java.nio.file.Files.list(dir)) {
            return entries
                .filter(p -> p.getFileName().toString().endsWith("-" + loc + ".m6cb"))
                .count();
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    private static java.nio.file.Path capturePath(Minecraft mc, String name, String extension)
        throws java.io.IOException
    {
        java.nio.file.Path directory = mc.gameDirectory.toPath().resolve("manta6-capture");
        // A/B captures go into the ab subdirectory and carry a reorderON or reorderOFF tag, so the
        // two halves of a pair do not overwrite each other.
        if (abMode) directory = directory.resolve("ab");
        java.nio.file.Files.createDirectories(directory);
        // The capture id, locale and mode flags are part of the file name.
        String configTag = LayoutEngine.getCaptureId() + "-" + Minecraft.getInstance().options.languageCode;
        if (LayoutEngine.isCaptureComposite()) configTag += "-composite";
        if (abMode) configTag += reorderOff ? "-reorderOFF" : "-reorderON";
        // The name becomes name-captureId-locale, plus -composite and the reorder tag when set.
        // Unsafe characters become underscores before the extension is appended.
        String safe = (name + "-" + configTag).replaceAll("[^A-Za-z0-9._-]", "_") + extension;
        return directory.resolve(safe);
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            // Each byte becomes two lowercase hex digits, high nibble first, giving 64 characters
            // for SHA-256.
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                text.append(Character.forDigit((b >> 4) & 15, 16));
                text.append(Character.forDigit(b & 15, 16));
            }
            return text.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return "unavailable";
        }
    }

    private static void runGoldenComparison(Font font) {
        JsonObject document = LayoutEngine.takePendingGolden();
        if (document == null) return;

        // Shaded meshes dropped during these passes are counted as the difference from this
        // snapshot.
        long shadedBefore = CanvasSink.getShadedUnsupportedCount();
        RecordingRenderer manta5 = new RecordingRenderer();
        RecordingRenderer manta6 = new RecordingRenderer();
        // Manta 5 drawn with the fringe switched off.
        RecordingRenderer manta5Geometry = new RecordingRenderer();
        // Manta 5 drawn again with the fringe restored, after the off pass: an A/B/A control.
        RecordingRenderer manta5ABControl = new RecordingRenderer();
        // Manta 6 drawn with the fringe switched off.
        RecordingRenderer manta6Geometry = new RecordingRenderer();
        String refusal = null;
        int viewportW = 0;
        int viewportH = 0;
        try {
            // Compiles the document into a node tree; its root box sets the viewport for all five
            // recorders.
            IrNode root = JsonToIrCompiler.compile(document).root();
            viewportW = root.box.width();
            viewportH = root.box.height();
            manta5.setViewport(viewportW, viewportH);
            manta6.setViewport(viewportW, viewportH);
            manta5Geometry.setViewport(viewportW, viewportH);
            manta5ABControl.setViewport(viewportW, viewportH);
            manta6Geometry.setViewport(viewportW, viewportH);
            RenderTreeBuilder.build(root).render(new RenderContext(
                null, font, -1, -1, null, -1, null, null, false, null, null, 1.0f, manta5));
            // FringeToggle.set returns the previous setting. The finally block puts it back even
            // if a fringe-off pass throws, so the fringe-on passes are unaffected.
            boolean before = FringeToggle.set(false);
            try {
                RenderTreeBuilder.build(root).render(new RenderContext(
                    null, font, -1, -1, null, -1, null, null, false, null, null, 1.0f, manta5Geometry));
                LayoutEngine.renderPageFlagged(document, manta6Geometry, font, viewportW, viewportH, false);
            } finally { FringeToggle.set(before); }
            // This second fringe-on Manta 5 pass runs after the off pass. Its coverage should
            // equal the first pass unless state carries over between passes.
            RenderTreeBuilder.build(root).render(new RenderContext(
                null, font, -1, -1, null, -1, null, null, false, null, null, 1.0f, manta5ABControl));
            LayoutEngine.renderPage(document, manta6, font, viewportW, viewportH);
        } catch (Throwable ex) {
            refusal = ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }

        List<String> out = new ArrayList<>();
        out.add("[Manta6] GOLDEN viewport " + viewportW + "x" + viewportH);
        if (refusal != null) out.add("[Manta6] one side refused: " + refusal);

        out.add("[Manta6] Manta 5 " + manta5.calls.size() + " calls, Manta 6 " + manta6.calls.size());
        out.add("[Manta6] by kind  M5 " + manta5.summarizeKinds()
            + "   M6 " + manta6.summarizeKinds());
        long dropsNow = CanvasSink.getShadedUnsupportedCount() - shadedBefore;
        if (dropsNow > 0) {
            out.add("[Manta6] WARNING " + dropsNow + " shaded mesh(es) were DROPPED by a"
                + " surface - every coverage figure above is measuring that, not either engine");
        }
        // Coverage exists only once setViewport ran, so a compile failure skips every coverage
        // line.
        if (manta5.coverage != null && manta6.coverage != null) {
            int[] asShipped = CoverageBuffer.compareCoverage(manta5.coverage, manta6.coverage);
            out.add("[Manta6] mesh coverage AS SHIPPED  M5 " + manta5.coverage.countCovered()
                + " px, M6 " + manta6.coverage.countCovered()
                + "  both " + asShipped[0]
                + ", M5 only " + asShipped[1] + ", M6 only " + asShipped[2]
                + "  agreement " + CoverageBuffer.formatPercent(asShipped) + "%");
            if (manta5Geometry.coverage != null && manta6Geometry.coverage != null) {
                int[] geometryOnly = CoverageBuffer.compareCoverage(manta5Geometry.coverage, manta6Geometry.coverage);
                out.add("[Manta6] mesh coverage GEOMETRY ONLY (both fringes off)"
                    + "  M5 " + manta5Geometry.coverage.countCovered()
                    + " px, M6 " + manta6Geometry.coverage.countCovered()
                    + "  both " + geometryOnly[0]
                    + ", M5 only " + geometryOnly[1] + ", M6 only " + geometryOnly[2]
                    + "  agreement " + CoverageBuffer.formatPercent(geometryOnly) + "%");
            }
            if (manta5ABControl.coverage != null) {
                int pass1 = manta5.coverage.countCovered();
                int pass3 = manta5ABControl.coverage.countCovered();
                // Exact comparison: any difference between the two fringe-on passes is state
                // surviving between them.
                out.add("[Manta6] A/B/A control  pass1 " + pass1 + " px, pass3 " + pass3 + " px"
                    + (pass1 == pass3
                        ? "  INDEPENDENT - the fringe-off figure is real"
                        : "  LEAKED - state survives between passes, so the fringe-off figure measures that, not geometry"));
            }
            compareMeshRuns(manta5, manta6, out);
        }

        // Compares calls pairwise up to the shorter length. For example, ten equal calls against
        // twelve report a divergence at 10 by length alone.
        int common = Math.min(manta5.calls.size(), manta6.calls.size());
        int firstDifference = -1;
        for (int index = 0; index < common; index++) {
            if (!manta5.calls.get(index).equals(manta6.calls.get(index))) {
                firstDifference = index;
                break;
            }
        }
        if (firstDifference < 0 && manta5.calls.size() == manta6.calls.size()) {
            out.add("[Manta6] IDENTICAL call sequences");
        } else if (firstDifference < 0) {
            out.add("[Manta6] the shorter sequence is a prefix of the longer; they diverge at " + common
                + " by length alone");
        } else {
            out.add("[Manta6] first divergence at call " + firstDifference);
            out.add("[Manta6]   M5 " + manta5.calls.get(firstDifference));
            out.add("[Manta6]   M6 " + manta6.calls.get(firstDifference));
        }

        // These lines go only to chat and are not logged. With no player they are discarded.
        if (Minecraft.getInstance().player != null) {
            for (String line : out) Minecraft.getInstance().player.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(line));
        }
    }

    private static String describeRect(CoverageBuffer buffer) {
        int[] box = buffer.getBoundingBox();
        // The box is read as x, y, width and height, and is printed as "x,y wxh".
        return box == null ? "(nothing)" : box[0] + "," + box[1] + " " + box[2] + "x" + box[3];
    }

    /** Whether the call before {@code index} is a mesh call, so that {@code index} continues a mesh run. */
    static boolean isMeshCall(List<String> calls, int index) {
        // Index 0 has no predecessor, so it is never a continuation.
        return index >= 1 && calls.get(index - 1).startsWith("mesh ");
    }

    private static void compareMeshRuns(RecordingRenderer manta5,
        RecordingRenderer manta6,
        List<String> out)
    {
        // Runs are paired by position; when the counts differ, no pairing is attempted.
        if (manta5.meshRuns.size() != manta6.meshRuns.size()) {
            out.add("[Manta6] mesh runs disagree: M5 " + manta5.meshRuns.size()
                + ", M6 " + manta6.meshRuns.size() + " - per-icon comparison withheld, the runs do not pair up");
            return;
        }
        for (int index = 0; index < manta5.meshRuns.size(); index++) {
            int[] counts = CoverageBuffer.compareCoverage(manta5.meshRuns.get(index), manta6.meshRuns.get(index));
            out.add("[Manta6]   icon " + index
                + "  M5 " + manta5.meshRuns.get(index).countCovered()
                + ", M6 " + manta6.meshRuns.get(index).countCovered()
                + "  both " + counts[0]
                + ", M5 only " + counts[1]
                + ", M6 only " + counts[2]
                + "  " + CoverageBuffer.formatPercent(counts) + "%");
            out.add("[Manta6]     rect  M5 " + describeRect(manta5.meshRuns.get(index))
                + "   M6 " + describeRect(manta6.meshRuns.get(index)));
        }
    }

    /**
     * Records every draw call as a line of text, and the mesh coverage of the whole page and of
     * each run of consecutive mesh calls.
     */
    static final class RecordingRenderer implements CanvasSink {
        /**
         * One formatted line per draw call; golden comparison checks these lines for equality.
         */
        final List<String> calls = new ArrayList<>();
        private int text;
        private int mesh;
        private int texture;

        /** Coverage of every mesh drawn, once a viewport is set. */
        CoverageBuffer coverage;
        private int viewportW;
        private int viewportH;

        /** Coverage per run of consecutive mesh calls. */
        final List<CoverageBuffer> meshRuns = new ArrayList<>();

        void setViewport(int w, int h) {
            viewportW = w;
            viewportH = h;
            coverage = new CoverageBuffer(w, h);
        }

        /**
         * Rects are whatever is left after text, mesh and texture, so rounded fills, strokes,
         * pushClip and popClip lines are all counted as rect.
         */
        String summarizeKinds() {
            return calls.size() - text - mesh - texture + " rect / " + text + " text / "
                + mesh + " mesh / " + texture + " texture";
        }

        /**
         * Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
         */
        private static int roundCoord(float v) {
            return Math.round(v);
        }

        @Override public void fillRect(float x, float y, float width, float height, int argb) {
            calls.add(String.format("fill %d %d %d %d %08x",
                roundCoord(x), roundCoord(y), roundCoord(width), roundCoord(height), argb));
        }

        @Override public void fillRoundedRect(float x, float y, float width, float height, float radius, int argb) {
            calls.add(String.format("round %d %d %d %d r%d %08x",
                roundCoord(x), roundCoord(y), roundCoord(width), roundCoord(height),
                roundCoord(radius), argb));
        }

        @Override public void strokeRoundedRect(
            float x,
            float y,
            float width,
            float height,
            float radius,
            float strokeWidth,
            int argb)
        {
            calls.add(String.format("stroke %d %d %d %d r%d w%d %08x",
                roundCoord(x), roundCoord(y), roundCoord(width), roundCoord(height),
                roundCoord(radius), roundCoord(strokeWidth), argb));
        }

        @Override public void fillTriangles(float[] verts, int color) {
            mesh++;
            // The triangle count is the array length divided by six; a null array counts as 0.
            calls.add("mesh " + (verts == null ? 0 : verts.length / 6) + String.format(" %08x", color));
            if (coverage != null) {
                coverage.markTriangles(verts);
                // A mesh call not preceded by another starts a new run.
                if (!isMeshCall(calls, calls.size() - 1)) meshRuns.add(new CoverageBuffer(viewportW, viewportH));
                meshRuns.get(meshRuns.size() - 1).markTriangles(verts);
            }
        }

        @Override public void fillTrianglesShaded(float[] verts, int[] vertexColors) {
            // Recorded with the first vertex's colour only; an empty colour array records colour
            // 0.
            fillTriangles(verts, vertexColors.length == 0 ? 0 : vertexColors[0]);
        }

        @Override
        public void drawText(Font font, Component text, float x, float y, int rgb, boolean shadow) {
            this.text++;
            calls.add(String.format("text %d %d %08x %s",
                roundCoord(x), roundCoord(y), rgb, text.getString()));
        }

        @Override
        public void drawText(Font font, FormattedCharSequence text, float x, float y, int rgb, boolean shadow) {
            StringBuilder line = new StringBuilder();
            // Collects the code points and drops their styles, so styled and plain text with the
            // same characters record the same line.
            text.accept((index, style, codePoint) -> {
                line.appendCodePoint(codePoint);
                return true;
            });
            this.text++;
            calls.add(String.format("text %d %d %08x %s",
                roundCoord(x), roundCoord(y), rgb, line));
        }

        @Override
        public void drawTexturedQuad(
            ResourceLocation texture,
            float x,
            float y,
            float width,
            float height,
            float u0,
            float v0,
            float u1,
            float v1,
            int color)
        {
            this.texture++;
            // Only the texture location is recorded, so two draws of the same texture at different
            // places compare equal.
            calls.add("texture " + texture);
        }

        @Override public void enableScissor(float x, float y, float width, float height) {
            calls.add(String.format("pushClip %d %d %d %d",
                roundCoord(x), roundCoord(y), roundCoord(width), roundCoord(height)));
        }

        @Override public void disableScissor() {
            calls.add("popClip");
        }
    }
}
