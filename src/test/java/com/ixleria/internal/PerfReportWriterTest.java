/*
 * Checks that the perf report writer turns a profiler snapshot into a JSON file in a manta-perf
 * directory, holding the frame statistics and a client block. The debug flags, FrameProfiler and
 * EqualityStats are static, shared state: each test sets what it needs before recording, and the
 * teardown puts them back so the next test starts from defaults. The second test drives
 * FrameCommitter through two frames to check how videos are counted in the report.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /manta debug perf dump: the report of a known profiler run under manta-perf/. */
class PerfReportWriterTest {

    /**
     * Runs after each test, including failed ones, so flags and counters left on here do not leak
     * into other tests that read the same statics.
     */
    @AfterEach
    void restore() {
        DebugFlags.SHOW_PERF_STATS = false;
        DebugFlags.BINDING_PARITY_CHECK = false;
        FrameProfiler.reset();
        EqualityStats.reset();
    }

    @Test
    void writesTheSnapshotWithTheClientBlock() throws Exception {
        DebugFlags.SHOW_PERF_STATS = true;
        DebugFlags.BINDING_PARITY_CHECK = true;
        FrameProfiler.reset();
        EqualityStats.reset();
        // Three frames of 2 ms render each, so the report's windowFrames is 3 and the render p50
        // is 2.0 ms whatever percentile method is used.
        for (int i = 0; i < 3; i++) {
            FrameProfiler.beginFrame((Labeled) () -> "scene:static-form");
            FrameProfiler.addPhaseNanos(Phase.RENDER, 2_000_000L);
            FrameProfiler.endFrame();
        }
        // Two unequal values, expected to be counted as the one parity mismatch checked in the
        // client block below.
        EqualityStats.check("a", "b");

        Path out = PerfReportWriter.writeReport(FrameProfiler.snapshot());

        assertEquals("manta-perf", out.getParent().getFileName().toString());
        // The label's ':' is expected as '_' in the file name, after a date and a time of 8 and 6
        // digits.
        assertTrue(out.getFileName().toString().matches("perf-\\d{8}-\\d{6}-scene_static-form\\.json"), out.toString());
        JsonObject json = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals("scene:static-form", json.get("label").getAsString());
        assertEquals(3, json.get("windowFrames").getAsInt());
        assertEquals(2.0, json.getAsJsonObject("phasesMs").getAsJsonObject("render").get("p50").getAsDouble());
        JsonObject client = json.getAsJsonObject("client");
        assertEquals(2.0, client.get("guiScale").getAsDouble());
        assertEquals("en_us", client.get("locale").getAsString());
        JsonObject dirty = client.getAsJsonObject("dirty");
        assertTrue(dirty.get("parityCheckEnabled").getAsBoolean());
        assertEquals(1, dirty.getAsJsonObject("parity").get("mismatches").getAsLong());
    }

    @Test
    void countsEachVideoOnceAndTheOnesNoLongerDrawnAsOffscreen() throws Exception {
        // Video "a" is drawn only in the frame closed by flush; "b" is committed twice in the last
        // frame at two positions, yet counts once as visible, while "a" counts as offscreen.
        FrameCommitter.begin();
        FrameCommitter.commit(List.<Object>of(new VideoPlacement.Placement("a", new String[0], 0, 0, 8, 8)));
        FrameCommitter.flush();
        FrameCommitter.commit(List.<Object>of(new VideoPlacement.Placement("b", new String[0], 0, 0, 8, 8)));
        FrameCommitter.commit(List.<Object>of(new VideoPlacement.Placement("b", new String[0], 0, 20, 8, 8)));
        FrameCommitter.end();

        Path out = PerfReportWriter.writeReport(FrameProfiler.snapshot());
        JsonObject client = JsonParser.parseString(Files.readString(out)).getAsJsonObject().getAsJsonObject("client");
        assertEquals(1, client.get("videoVisible").getAsInt());
        assertEquals(1, client.get("videoOffscreen").getAsInt());
    }
}
