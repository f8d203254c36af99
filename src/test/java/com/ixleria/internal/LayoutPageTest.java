/*
 * Checks a page built from a JSON tree in a 100 by 100 area: which node a pointer position hits,
 * how image nodes come back to the caller as islands while slots get a hover fill, and what the
 * cost certificate built from a tree counts. Each test parses its own document, so no state is
 * shared between tests.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.Font;
import org.junit.jupiter.api.Test;

class LayoutPageTest {
    /**
     * Parses the text as a JSON object and builds the page at size 100 by 100, with an empty map
     * as the last argument.
     */
    private static LayoutPage page(String document) {
        return LayoutPage.fromJson(JsonParser.parseString(document).getAsJsonObject(), 100, 100, Map.of());
    }

    @Test
    void theInnermostClickableUnderThePointerTakesTheClickUnlessASlotHoldsIt() {
        LayoutPage page = page("""
                {"children":[
                  {"clickable":true,"classes":["outer"],"x":10,"y":10,"w":50,"h":50,
                   "children":[{"clickable":true,"classes":["inner"],"x":20,"y":20,"w":10,"h":10}]},
                  {"isSlot":true,"x":70,"y":70,"w":20,"h":20,
                   "children":[{"clickable":true,"x":72,"y":72,"w":5,"h":5}]}]}""");
        // (25, 25) lies inside both the outer box 10..60 and the inner box 20..30, and the deeper
        // inner node wins.
        assertEquals(List.of("inner"), page.hitTest(25, 25).getRoleClasses());
        // (15, 15) is inside the outer box but left of and above the inner one.
        assertEquals(List.of("outer"), page.hitTest(15, 15).getRoleClasses());
        // (5, 5) is outside every node, so there is no hit and the result is null.
        assertNull(page.hitTest(5, 5));
        // (73, 73) is on a clickable child inside the slot 70..90, yet the result is null because
        // the slot holds the click.
        assertNull(page.hitTest(73, 73));
    }

    @Test
    void islandsArePaintedByTheCallerAndSlotsFillUnderThePointer() {
        LayoutPage page = page("""
                {"children":[{"x":5,"y":5,"w":8,"h":8,"imageKey":"face","classes":["avatar"],"bg":"#000000"},
                             {"isSlot":true,"x":20,"y":0,"w":10,"h":10}]}""");
        assertEquals(1, page.getIslands().size());
        assertEquals("face", page.getIslands().get(0).getName());
        DrawOpRecorderTest.Recorder canvas = new DrawOpRecorderTest.Recorder();
        List<int[]> painted = new ArrayList<>();
        // The pointer at (25, 5) lies inside the slot box 20..30 by 0..10, which is why the slot
        // gets a hover fill. The callback records the slot index and bounds of each island.
        int[] counts = page.drawAndMeasure(canvas, new Font(), 25, 5, (slot, x, y, w, h) -> painted.add(new int[] {slot, x, y, w, h}));
        // The island comes back with index 0 and the rectangle given in the JSON: (5, 5), 8 by 8.
        assertArrayEquals(new int[] {0, 5, 5, 8, 8}, painted.get(0));
        // the background, then the island; one hover fill
        assertArrayEquals(new int[] {2, 1}, counts);
        // The background is opaque black ff000000, and the hover fill is translucent white with
        // alpha 40 over the slot's whole box.
        assertEquals(List.of("fill 5 5 8 8 ff000000", "fill 20 0 10 10 40ffffff"), canvas.calls);
    }

    @Test
    void theCostCertificateCountsDependenciesBarriersAndFallbacks() {
        var cost = BundleHeaders.buildCostCertificate(JsonParser.parseString("""
                {"children":[
                  {"tag":"repeat","countKey":"rows","stride":10,"template":{"w":10,"h":10,"bg":"#ffffff"}},
                  {"animationKey":"pulse","w":5,"h":5,"bg":"#ffffff"},
                  {"tag":"scroll","w":5,"h":5,"children":[{"w":5,"h":5,"bg":"#000000"}]}]}""").getAsJsonObject());
        // six nodes, two of them bound: the repeat's count and the animation
        assertEquals(4, cost.getStaticNodeCount());
        // The repeat's count and the animation key are the two bound values counted here.
        assertEquals(2, cost.getDynamicNodeCount());
        assertEquals(1, cost.getDirtyFanOutMax());
        // No node in this tree gives a visible upper bound, so it reads 0.
        assertEquals(0, cost.getVisibleUpperBound());
        // paint commands of nodes 2, 4 and 5: two material changes, one clip change
        assertEquals(2, cost.getMaterialBarrierCount());
        assertEquals(1, cost.getClipBarrierCount());
        // The pulse animation is the one per-frame callback.
        assertEquals(1, cost.getPerFrameCallbackCount());
        // The repeat has a count key, and the animation has a callback, so two fallback reasons
        // are listed in this order.
        assertArrayEquals(new int[] {CostCertificateEncoder.UNBOUNDED_REPEAT, CostCertificateEncoder.UNTRACKED_CALLBACK},
                cost.getFallbackReason());
    }
}
