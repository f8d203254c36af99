/*
 * Lowers JSON UI layouts into binary bundles and reads sections back by their offsets. It also
 * checks that a style table and member order leave the bytes unchanged, and that each unsupported
 * input fails with its code. PAGE has six nodes: the root, a row with two text children, and a
 * scroll holding one clickable child.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class UiLoweringTest {
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static final String PAGE = """
            {"w":200,"h":100,"bg":"#202020","children":[
              {"tag":"row","x":0,"y":0,"w":200,"h":20,"gap":4,"justify":"space-between",
               "children":[{"w":40,"h":20,"text":"Hello","color":"#ffffff","flex":1},{"w":40,"h":20,"text":"Hello"}]},
              {"tag":"scroll","x":0,"y":20,"w":200,"h":80,"areaH":300,"scrollKey":"list",
               "children":[{"x":0,"y":20,"w":200,"h":10,"clickable":true,"clickKey":"pick"}]}]}""";

    @Test
    void aSmallLayoutLowersToEverySectionAndReadsBack() {
        byte[] bundle = UiLowering.bundleBytes(1, json(PAGE));
        ByteBuffer b = ByteBuffer.wrap(bundle).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(ContainerFormat.MAGIC, b.getInt(0));
        // The header holds the magic at byte 0 and the total bundle length at byte 16.
        assertEquals(bundle.length, b.getInt(16));
        int[] offset = new int[14];
        int[] length = new int[14];
        // Reads 13 section-table rows of type, offset and length. The arrays are indexed by type
        // and sized 14, so types up to 13 fit, and every section must be non-empty.
        for (int row = 0; row < 13; row++) {
            int at = ContainerFormat.HEADER_BYTES + row * ContainerFormat.SECTION_ENTRY_BYTES;
            int type = b.getInt(at);
            offset[type] = b.getInt(at + 4);
            length[type] = b.getInt(at + 8);
            assertTrue(length[type] > 0, "section " + type + " is empty");
        }
        // TOPOLOGY: 6 nodes breadth-first; the row's children follow the scroll, which is scroll-enabled
        ByteBuffer topology = b.slice(offset[1], length[1]).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(6, topology.getInt(0));
        // Parents by node: the root has none, the row and the scroll hang off it, the two texts
        // off the row, and the clickable child off the scroll.
        assertArrayEquals(new int[] {-1, 0, 0, 1, 1, 2}, ints(topology, 4, 6));
        // Skips the count, a 12-byte record per node and a 2-byte column per node to reach the
        // flag shorts; node 2 is the scroll.
        int flags = 4 + 6 * 12 + 6 * 2;
        assertEquals(4 | 1, topology.getShort(flags + 2 * 2));
        // STRING_POOL: "Hello" once, for both texts, then the click event
        ByteBuffer pool = b.slice(offset[11], length[11]).order(ByteOrder.LITTLE_ENDIAN);
        // Two entries, because both texts share the one pooled "Hello".
        assertEquals(2, pool.getInt(0));
        // The kind column follows the count and two 4-byte columns, 4 + 2 × 8; the second kind, 2
        // bytes further on, is the click event.
        assertEquals(StringPoolEncoder.EVENT_ID, pool.getShort(4 + 2 * 8 + 2));
        // Pool bytes start after the count, two 10-byte entries and the byte-count int;
        // "Hellopick" is 9 bytes.
        assertEquals("Hellopick", new String(bundle, offset[11] + 4 + 2 * 10 + 4, 9, StandardCharsets.UTF_8));
        // SOURCE_MAP: each node's span of the canonical JSON, in node order
        byte[] canonical = CanonicalJson.canonicalize(json(PAGE));
        ByteBuffer map = b.slice(offset[8], length[8]).order(ByteOrder.LITTLE_ENDIAN);
        // After the count and one short per node come the span starts, then the span lengths.
        int[] spanStart = ints(map, 4 + 6 * 2, 6);
        int[] spanLength = ints(map, 4 + 6 * 2 + 6 * 4, 6);
        // The root's span is the whole canonical text.
        assertEquals(canonical.length, spanLength[0]);
        // Canonical keys are sorted, so the scroll's object begins with "areaH" and the first text
        // child's with "color".
        assertTrue(new String(canonical, spanStart[2], spanLength[2], StandardCharsets.UTF_8).startsWith("{\"areaH\""));
        assertTrue(new String(canonical, spanStart[3], spanLength[3], StandardCharsets.UTF_8).startsWith("{\"color\""));
        // LAYOUT: the row is a LINEAR with five header words and one weight per child
        LayoutSectionEncoder.Layout layout = UiLowering.layoutTable(UiLowering.parseTree(json(PAGE)));
        assertArrayEquals(new int[] {LayoutSectionEncoder.OVERLAY, LayoutSectionEncoder.LINEAR, LayoutSectionEncoder.OVERLAY,
                LayoutSectionEncoder.LEAF, LayoutSectionEncoder.LEAF, LayoutSectionEncoder.LEAF}, layout.opcode());
        int start = layout.operandStart()[1];
        // The last two words are the children's weights: 1 from the first child's flex and 0 for
        // the second.
        assertArrayEquals(new int[] {0, 4 * 64, 0, 3, 0, 1, 0},
                java.util.Arrays.copyOfRange(layout.operandPool(), start, start + 7));
    }

    private static int[] ints(ByteBuffer b, int at, int n) {
        int[] out = new int[n];
        // Reads n little-endian ints starting at byte offset at.
        for (int i = 0; i < n; i++) out[i] = b.getInt(at + i * 4);
        return out;
    }

    @Test
    void aStylesTableAndMemberOrderDoNotChangeTheBundle() {
        String inline = """
                {"w":50,"h":50,"children":[{"w":10,"h":10,"bg":"#ff0000","borderRadius":2,"hoverBg":"#00ff00"}]}""";
        String styled = """
                {"children":[{"h":10,"style":"chip","w":10}],"h":50,"w":50,
                 "styles":{"chip":{"hoverBg":"#00ff00","borderRadius":2,"bg":"#ff0000"}}}""";
        // The style table expands into the same node properties, so the two bundles match byte for
        // byte and the canonical texts match too.
        assertArrayEquals(UiLowering.bundleBytes(1, json(inline)), UiLowering.bundleBytes(1, json(styled)));
        assertArrayEquals(CanonicalJson.canonicalize(json(inline)), CanonicalJson.canonicalize(json(styled)));
    }

    @Test
    void whatHasNoLoweringIsRefusedWithItsCode() {
        // Each case pairs a JSON document with the code its LoweringException must carry; the
        // document doubles as the failure message.
        String[][] cases = {
                {"{\"children\":[{\"tag\":\"canvas\"}]}", "LOWER_NOT_IMPLEMENTED"},
                {"{\"children\":[{\"tag\":\"marquee\"}]}", "LOWER_UNKNOWN_TAG"},
                {"{\"bg\":\"no-such-colour\"}", "LOWER_UNKNOWN_FLOW_VALUE"},
                {"{\"tag\":\"row\",\"justify\":\"sideways\",\"children\":[{}]}", "LOWER_UNKNOWN_FLOW_VALUE"},
                {"{\"styles\":{\"a\":{\"bg\":\"#fff\"}},\"style\":\"b\"}", "LOWER_STYLE_REF"},
                {"{\"styles\":{\"a\":{\"bg\":\"#fff\"}}}", "LOWER_STYLE_TABLE"},
                {"{\"children\":[{\"isSlot\":true,\"clickKey\":\"x\"}]}", "LOWER_EVENT_ON_SLOT"},
                {"{\"bgImage\":\"manta:textures/exact/test-pattern.png\",\"w\":9,\"h\":8}", "LOWER_IMAGE_FIT_NOT_IMPLEMENTED"},
        };
        for (String[] c : cases) {
            UiLowering.LoweringException e = assertThrows(UiLowering.LoweringException.class,
                    () -> UiLowering.bundleBytes(1, json(c[0])), c[0]);
            assertEquals(c[1], e.code, c[0]);
        }
    }
}
