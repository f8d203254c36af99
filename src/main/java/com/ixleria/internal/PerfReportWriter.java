/*
 * Builds a performance report on disk from a PerfSnapshot and whatever the subsystem counters read
 * at the moment of the call. The snapshot's own JSON is the root, and one "client" object carrying
 * environment, video, SVG, motion, per-frame counter, binding-cache, CEF and mod data is attached
 * to it. Only then is the file name derived from the label and the local time, the output
 * directory created and the pretty-printed JSON written. The class keeps no state of its own, so
 * each call reflects the static counters exactly as they stand when it runs.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.FocusState;
import ralraren.mcss3.anim.MotionState;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;

/**
 * Writes a {@link PerfSnapshot} to disk as JSON, stamped with client metadata and the
 * video, SVG, motion, counter and CEF state read at export time.
 */
public final class PerfReportWriter {

    /** Subdirectory under {@link Minecraft#gameDirectory} for perf artifacts. */
    private static final String OUTPUT_SUBDIR = "manta-perf";

    /**
     * Stamps {@code snapshot} with client metadata (window, locale, version, subsystem
     * counters, mod count) under a {@code client} block and writes it to
     * {@code gameDir/manta-perf/perf-<timestamp>-<label>.json}.
     *
     * @param snapshot the snapshot to export.
     * @return path of the written file.
     * @throws IOException on directory creation or write failures.
     */
    public static Path writeReport(final PerfSnapshot snapshot) throws IOException {
        // The same client instance supplies the window and options read here and the game
        // directory that the output path is resolved against at the end.
        final Minecraft mc = Minecraft.getInstance();
        // The snapshot keys stay at the top level of the report, and everything gathered below
        // sits under the single "client" key.
        final JsonObject root = snapshot.toJson();

        // Client metadata, beside the measurement data.
        final JsonObject env = new JsonObject();
        env.addProperty("guiScale", mc.getWindow().getGuiScale());
        env.addProperty("windowWidth", mc.getWindow().getWidth());
        env.addProperty("windowHeight", mc.getWindow().getHeight());
        env.addProperty("locale", mc.options.languageCode);
        env.addProperty("mantaVersion", mantaVersion());
        // This is its own clock read with a zone offset, separate from the offset-free local time
        // used in the file name, so the two can differ slightly.
        env.addProperty("wallClock", java.time.OffsetDateTime.now().toString());
        // Video surface counters.
        env.addProperty("videoSessions", VideoCounters.sessionCount());
        env.addProperty("videoVisible", FrameCommitter.visibleCount());
        env.addProperty("videoOffscreen", FrameCommitter.offscreenCount());
        // Video-start queue counters.
        final VideoSessionInfo video = VideoSessionInfo.current();
        env.addProperty("videoStartQueueDepth", video.queueDepth());
        env.addProperty("videoStartActive", video.active());
        env.addProperty("videoStartSubmitted", video.submitted());
        env.addProperty("videoStartCoalesced", video.coalesced());
        env.addProperty("videoStartRejected", video.rejected());
        env.addProperty("videoStartCancelled", video.cancelled());
        // SVG parse, geometry cache and replay counters.
        env.addProperty("svgXmlParses", VectorGeometryCache.getXmlParses());
        env.addProperty("svgGeometryBuilds", VectorGeometryCache.getGeometryBuilds());
        env.addProperty("svgGeometryBytes", VectorGeometryCache.getGeometryBytes());
        env.addProperty("svgGeomCacheSize", VectorGeometryCache.getCacheSize());
        env.addProperty("svgGeomCacheHits", VectorGeometryCache.getHits());
        env.addProperty("svgGeomCacheMisses", VectorGeometryCache.getMisses());
        env.addProperty("svgGeomCacheEvictions", VectorGeometryCache.getEvictions());
        env.addProperty("svgReplayDraws", VectorGeometryCache.getReplayDraws());
        env.addProperty("svgReplayVertices", VectorGeometryCache.getReplayVertices());
        // Per-frame motion-driver state.
        env.addProperty("motionSettled", MotionState.isSettled());
        env.addProperty("motionActiveAnims", MotionState.lastActiveAnims());
        env.addProperty("motionActiveTransitions", MotionState.lastActiveTransitions());
        env.addProperty("motionActiveSvgAnims", MotionState.lastActiveSvgAnims());
        // Per-frame counters: instrumented ones with their last-frame values, plus an explicit
        // list of the counters with no instrumentation site, so a never-touched zero is not
        // mistaken for a measured zero.
        final JsonObject ipCounters = new JsonObject();
        // Values come from PerfCounters.getLast, meaning the frame most recently committed by
        // FrameProfiler.endFrame. While profiling is off they keep the last committed values, or
        // zero after a reset.
        for (final PerfCounters.Counter c : PerfCounters.Counter.VALUES) {
            if (PerfCounters.isInstrumented(c)) ipCounters.addProperty(c.name().toLowerCase(java.util.Locale.ROOT), PerfCounters.getLast(c));
        }
        // uninstrumentedNames selects exactly the counters that fail isInstrumented, so each
        // counter appears either as a key above or in this list, never both. Every catalog counter
        // is marked in PerfCounters' static block, so the list is currently empty.
        final JsonArray notInstrumented = new JsonArray();
        for (final String n : PerfCounters.uninstrumentedNames()) notInstrumented.add(n);
        ipCounters.add("notInstrumented", notInstrumented);
        env.add("counters", ipCounters);
        // Binding-cache flags and parity-check tallies.
        final JsonObject ccSec = new JsonObject();
        ccSec.addProperty("bypassBindingCache", DebugFlags.BYPASS_BINDING_CACHE);
        ccSec.addProperty("parityCheckEnabled", DebugFlags.BINDING_PARITY_CHECK);
        final JsonObject parity = new JsonObject();
        parity.addProperty("checks", EqualityStats.getChecks());
        parity.addProperty("mismatches", EqualityStats.getMismatches());
        ccSec.add("parity", parity);
        env.add("dirty", ccSec);

        // Motion policy and cumulative motion counters.
        env.addProperty("motionPolicy", ralraren.mcss3.anim.MotionPolicy.level.name());
        env.addProperty("motionSettledFrames", MotionState.settledFrames());
        env.addProperty("motionActiveFrames", MotionState.activeFrames());
        env.addProperty("motionAdvancesTotal", MotionState.advancesTotal());
        env.addProperty("motionRedrawsTotal", MotionState.redrawRequestsTotal());
        env.addProperty("motionAdvancesWhileSettled", MotionState.advancesWhileSettled());
        env.addProperty("motionRedrawsWhileSettled", MotionState.redrawsWhileSettled());
        env.addProperty("motionGraphLive", ralraren.mcss3.anim.MotionGraph.liveCount());
        env.addProperty("motionComposites", MotionState.lastComposites());
        env.addProperty("motionPaints", MotionState.lastPaints());
        env.addProperty("motionLayouts", MotionState.lastLayouts());
        // Focus state and compositor hit-test transform count.
        env.addProperty("focusOwned", FocusState.hasFocus());
        env.addProperty("compositorHitTransforms", TransformCache.size());
        // CEF section: browser/video session counts.
        final JsonObject browsers = new JsonObject();
        // These repeat the videoSessions, videoVisible and videoOffscreen values written earlier,
        // grouped so the CEF section is self-contained.
        browsers.addProperty("active", VideoCounters.sessionCount());
        browsers.addProperty("visible", FrameCommitter.visibleCount());
        browsers.addProperty("offscreen", FrameCommitter.offscreenCount());
        browsers.addProperty("liveSurfaces", VideoCounters.countActiveSessions());
        browsers.addProperty("playing", VideoCounters.countPlaying());
        final JsonObject cef = new JsonObject();
        cef.add("browsers", browsers);
        // Paint transport totals.
        final long[] ps = VideoCounters.totalStats();
        final JsonObject paint = new JsonObject();
        paint.addProperty("paintCount", ps[0]);
        paint.addProperty("fullFrameBytesTotal", ps[1]);
        paint.addProperty("uploadedBytesTotal", ps[2]);
        paint.addProperty("fullFrameUploads", ps[3]);
        // When no full-frame bytes were recorded the ratio is reported as 1.0 instead of dividing
        // by zero; for example 200 uploaded of 800 full-frame bytes gives 0.25.
        paint.addProperty("uploadRatio", ps[1] == 0 ? 1.0 : (double) ps[2] / ps[1]);
        paint.addProperty("partialUploadEnabled", ChromeBrowserSurface.PARTIAL_UPLOAD);
        paint.addProperty("nativePaintCount", ps[4]);
        paint.addProperty("nativeCopyBytes", ps[5]);
        paint.addProperty("jniCopyBytes", ps[6]);
        paint.addProperty("nativeDirtyBytes", ps[7]);
        paint.addProperty("nativeDirtyRectCount", ps[8]);
        // This is the same ps[2] value as uploadedBytesTotal, published under a second key.
        paint.addProperty("gpuUploadBytes", ps[2]);
        cef.add("paint", paint);
        // Resource install/extraction counters plus the helper-process count.
        final JsonObject installBlock = new JsonObject();
        installBlock.addProperty("networkBytes", RuntimeDebugCounters.getNetworkBytes());
        installBlock.addProperty("diskBytes", RuntimeDebugCounters.getDiskBytes());
        installBlock.addProperty("downloads", RuntimeDebugCounters.getDownloads());
        installBlock.addProperty("extracts", RuntimeDebugCounters.getExtracts());
        installBlock.addProperty("helperProcesses", RuntimeDebugCounters.countChromeHelperProcesses());
        cef.add("install", installBlock);
        // CEF is not yet instrumented for a helper working-set reading.
        final JsonArray cefNotInstrumented = new JsonArray();
        cefNotInstrumented.add("helperWorkingSetBytes");
        cef.add("notInstrumented", cefNotInstrumented);
        env.add("cef", cef);
        env.addProperty("modCount", countMods());

        root.add("client", env);

        // The label is made file-name safe before use, because it can come from a source's class
        // name or its Labeled implementation.
        final String safeLabel = sanitizeFileToken(snapshot.getLabel());
        // The stamp has one-second resolution, and Files.writeString with no options truncates an
        // existing file, so two reports with the same label in the same second share one name and
        // the later one replaces the earlier.
        final String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        final Path outDir = mc.gameDirectory.toPath().resolve(OUTPUT_SUBDIR);
        // Nothing happens if the directory already exists, and any IOException propagates to the
        // caller before a file is attempted.
        Files.createDirectories(outDir);
        final Path outFile = outDir.resolve("perf-" + stamp + "-" + safeLabel + ".json");
        final String json = new GsonBuilder().setPrettyPrinting().create().toJson(root);
        Files.writeString(outFile, json, StandardCharsets.UTF_8);
        return outFile;
    }

    /**
     * Returns -1 when the mod list is unavailable or the lookup throws, so the report is still
     * written.
     */
    private static int countMods() {
        try { return ModList.get().getMods().size(); } catch (Throwable t) { return -1; }
    }

    /**
     * Falls back to "?" both when no mod with id "manta" is loaded and when the lookup itself
     * throws.
     */
    private static String mantaVersion() {
        try {
            return ModList.get().getModContainerById("manta")
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("?");
        } catch (Throwable t) { return "?"; }
    }

    /**
     * A null or empty label becomes "unknown". Every character outside letters, digits, dot,
     * underscore and hyphen turns into an underscore, so "Perf Scene#2" becomes "Perf_Scene_2".
     */
    private static String sanitizeFileToken(String s) {
        if (s == null || s.isEmpty()) return "unknown";
        String cleaned = s.replaceAll("[^A-Za-z0-9._-]", "_");
        // The cut to 40 characters happens after replacement, so it measures the cleaned string
        // that actually goes into the file name.
        if (cleaned.length() > 40) cleaned = cleaned.substring(0, 40);
        return cleaned;
    }
}
