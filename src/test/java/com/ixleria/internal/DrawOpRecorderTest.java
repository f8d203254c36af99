/*
 * Compiles layout JSON with LayoutEngine.compilePage and replays it into a CanvasSink that records
 * each call as text. The exact call sequence is then compared. Reordering is switched off before
 * each test and back on after, so calls come out in declaration order. Cases cover square and
 * rounded boxes with borders and centred text, an invisible node, a repeat grid, and a scroll area
 * with its bar.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DrawOpRecorderTest {
    /** Every call as a line of text. */
    static final class Recorder implements CanvasSink {
        final List<String> calls = new ArrayList<>();

        @Override public void fillRect(float x, float y, float w, float h, int argb) {
            calls.add(String.format("fill %.0f %.0f %.0f %.0f %08x", x, y, w, h, argb));
        }
        @Override public void fillRoundedRect(float x, float y, float w, float h, float r, int argb) {
            calls.add(String.format("round %.0f %.0f %.0f %.0f r%.0f %08x", x, y, w, h, r, argb));
        }
        @Override public void strokeRoundedRect(float x, float y, float w, float h, float r, float bw, int argb) {
            calls.add(String.format("stroke %.0f %.0f %.0f %.0f r%.0f w%.0f %08x", x, y, w, h, r, bw, argb));
        }
        @Override public void fillTriangles(float[] v, int argb) {
            calls.add("mesh");
        }
        @Override public void drawText(Font font, Component text, float x, float y, int argb, boolean shadow) {
            calls.add(String.format("text %.0f %.0f %s", x, y, text.getString()));
        }
        @Override public void drawTexturedQuad(ResourceLocation t, float x, float y, float w, float h,
                                               float u0, float v0, float u1, float v1, int argb) {
            calls.add(String.format("texture %.0f %.0f %.0f %.0f %s", x, y, w, h, t));
        }
        @Override public void enableScissor(float x, float y, float w, float h) {
            calls.add(String.format("clip %.0f %.0f %.0f %.0f", x, y, w, h));
        }
        @Override public void disableScissor() {
            calls.add("unclip");
        }
    }

    private static List<String> replay(String document, int rows) {
        JsonObject doc = JsonParser.parseString(document).getAsJsonObject();
        Recorder r = new Recorder();
        LayoutEngine.compilePage(doc, 200, 100, rows).render(r, new Font(), true);
        return r.calls;
    }

    @BeforeEach
    void inDeclarationOrder() {
        // setReorder is static LayoutEngine state, which is why restoreReorder puts it back for
        // other tests.
        LayoutEngine.setReorder(false);
    }

    @AfterEach
    void restoreReorder() {
        LayoutEngine.setReorder(true);
    }

    @Test
    void boxesReplayAsTheCallsOfAManta5Block() {
        List<String> calls = replay("""
                {"children":[
                  {"x":10,"y":10,"w":40,"h":20,"bg":"#112233","borderColor":"#ffffff","borderWidth":2,
                   "text":"Hi","textAlign":"center"},
                  {"x":60,"y":10,"w":30,"h":30,"bg":"#445566","borderColor":"#778899","borderWidth":1,"borderRadius":5},
                  {"x":0,"y":0,"w":9,"h":9,"bg":"#ffffff","visible":false}]}""", 0);
        // A square border of width 2 becomes four fills. Top and bottom span the full width, and
        // the bottom sits at 10+20-2 = 28. Left and right fill the 20-2×2 = 16 rows between them,
        // with the right one at 10+40-2 = 48. Six-digit colours gain an opaque ff alpha. A rounded
        // border is one fill plus one stroke, and the invisible node draws nothing.
        assertEquals(List.of(
                "fill 10 10 40 20 ff112233",
                "fill 10 10 40 2 ffffffff", "fill 10 28 40 2 ffffffff",
                "fill 10 12 2 16 ffffffff", "fill 48 12 2 16 ffffffff",
                "text 24 16 Hi",
                "round 60 10 30 30 r5 ff445566",
                "stroke 60 10 30 30 r5 w1 ff778899"), calls);
    }

    @Test
    void aGridReplicatesItsTemplateAndAScrollDrawsItsBar() {
        List<String> calls = replay("""
                {"children":[
                  {"tag":"repeat","x":10,"y":10,"w":20,"h":10,"cols":2,"colStride":30,"rowStride":15,
                   "template":{"bg":"#010203"}},
                  {"tag":"scroll","x":100,"y":0,"w":50,"h":40,"areaH":100,
                   "children":[{"x":100,"y":0,"w":10,"h":10,"bg":"#0a0b0c"}]}]}""", 3);
        // Three items go in two columns at colStride 30 and rowStride 15, so the third lands at
        // (10, 10+15). Scroll children are clipped to the scroll box. The 4-wide bar sits at
        // 100+50-4 = 146, and its thumb height is 40×40/100 = 16.
        assertEquals(List.of(
                "fill 10 10 20 10 ff010203", "fill 40 10 20 10 ff010203", "fill 10 25 20 10 ff010203",
                "clip 100 0 50 40", "fill 100 0 10 10 ff0a0b0c", "unclip",
                "fill 146 0 4 40 40000000", "fill 146 0 4 16 ff4fc3f7"), calls);
    }
}
