/*
 * Checks how a PerfSnapshot exports to JSON: nanosecond values become milliseconds rounded to
 * three decimals, and allocation values of -1 are left out, while phase timings keep -1.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PerfSnapshotTest {
    @Test
    void exportsMillisecondsAndLeavesOutUnmeasuredValues() {
        PerfSnapshot s = new PerfSnapshot("lbl", 2, 600, 9, 1, 16_666_667L,
                Map.of(Phase.FRAME, new PerfSnapshot.PhaseStats(1_234_567L, 2_000_499L, -1L, 16_666_667L)),
                Map.of(Phase.FRAME, 100L, Phase.RENDER, -1L),
                50L, 70L, false);
        JsonObject json = s.toJson();
        // 16_666_667 ns is 16.666667 ms, rounded to 16.667.
        assertEquals(16.667, json.getAsJsonObject("hitch").get("thresholdMs").getAsDouble());
        JsonObject frame = json.getAsJsonObject("phasesMs").getAsJsonObject("frame");
        // 1_234_567 ns rounds up to 1.235 ms; 2_000_499 ns rounds to 2.000 ms.
        assertEquals(1.235, frame.get("p50").getAsDouble());
        assertEquals(2.0, frame.get("p95").getAsDouble());
        // A -1 percentile is written as -1.0 here rather than dropped.
        assertEquals(-1.0, frame.get("p99").getAsDouble());
        // Only phases in the stats map appear, so RENDER, present only in the allocation map, gets
        // no timing entry.
        assertEquals(1, json.getAsJsonObject("phasesMs").size());

        JsonObject phaseAlloc = json.getAsJsonObject("phasesAllocBytesP50");
        assertEquals(100L, phaseAlloc.get("frame").getAsLong());
        // RENDER's allocation of -1 is left out, while FRAME's 100 bytes is kept.
        assertFalse(phaseAlloc.has("render"));
        JsonObject alloc = json.getAsJsonObject("allocBytesPerFrame");
        // The last constructor argument, false, yields supported=false and no percentile keys.
        assertFalse(alloc.get("supported").getAsBoolean());
        assertFalse(alloc.has("p50"));
    }
}
