/*
 * Checks that each scenario id listed in ScenarioIds has a layout resource that compiles with no
 * warnings and yields a render graph, and that ids outside the list are refused.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.ir.compiler.JsonToIrCompiler;

/** /manta debug scene <id>: the known ids each ship a layout that compiles cleanly; other ids are refused. */
class PerfScenesTest {

    @Test
    void everySceneHasALayoutAndUnknownIdsAreRefused() throws Exception {
        // Each id maps to the resource manta:layouts/perf-<id>.json; orElseThrow fails the test
        // when the resource is absent.
        for (String id : ScenarioIds.IDS) {
            ResourceLocation loc = ResourceLocation.fromNamespaceAndPath("manta", "layouts/perf-" + id + ".json");
            try (InputStream in = Minecraft.getInstance().getResourceManager().getResource(loc).orElseThrow().open()) {
                JsonObject layout = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // The id is the assertion message, so a failure names the scene whose layout
                // produced warnings.
                assertEquals(java.util.List.of(), JsonToIrCompiler.compile(layout).warnings(), id);
                assertNotNull(LayoutCache.getEntry(layout).getRenderGraph(), id);
            }
        }
        assertFalse(ScenarioIds.isKnownId("Icons"));
        assertFalse(ScenarioIds.isKnownId("no-such-scene"));
    }
}
