package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.screen.JsonLayoutHandler;

/** Layouts compiled through LayoutCache and drawn into the stand-in render target (GUI scale 2). */
class LayoutRenderTest {

    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private static final Minecraft MC = Minecraft.getInstance();
    private BufferedImage image;

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Clears the target, renders the tree with the mouse off-screen and reads the pixels back. */
    static BufferedImage render(BoundsTree tree, JsonLayoutHandler handler) {
        // The target is shared by every render, so it is cleared to keep old pixels out of the
        // reading.
        MC.getMainRenderTarget().clear(false);
        GuiGraphics g = new GuiGraphics(MC, new MultiBufferSource.BufferSource());
        tree.render(RenderContext.forGui(g, MC.font, -1, -1, handler));
        g.flush();
        return MC.getMainRenderTarget().toImage();
    }

    /** The colour at the centre of GUI unit (x, y). */
    static int at(BufferedImage image, int x, int y) {
        // At GUI scale 2, unit x covers pixels 2x and 2x+1; for example, unit 10 reads pixel 21.
        return image.getRGB(2 * x + 1, 2 * y + 1);
    }

    private void draw(JsonObject layout, JsonLayoutHandler handler) {
        image = render(LayoutCache.getEntry(layout).renderGraph(), handler);
    }

    private int at(int x, int y) {
        return at(image, x, y);
    }

    private boolean empty(int x, int y) {
        // Only alpha is tested, so any fully transparent pixel counts as empty.
        return at(x, y) >>> 24 == 0;
    }

    /** {min x, max x, min y} in GUI units of the painted pixels. */
    private int[] ink(JsonObject layout) {
        draw(layout, null);
        int[] b = null;
        // The scan covers 400 by 160 pixels, which is 200 by 80 GUI units; ink outside that area
        // is not found.
        for (int py = 0; py < 160; py++) {
            for (int px = 0; px < 400; px++) {
                if (image.getRGB(px, py) >>> 24 == 0) continue;
                // The scan runs row by row, so the first painted pixel fixes the topmost y in
                // b[2].
                if (b == null) b = new int[] {px / 2, px / 2, py / 2};
                b[0] = Math.min(b[0], px / 2);
                b[1] = Math.max(b[1], px / 2);
            }
        }
        // null when nothing was painted.
        return b;
    }

    private void assertInkWithin(int lo, int hi, JsonObject layout) {
        int[] b = ink(layout);
        // hi is exclusive.
        assertTrue(b[0] >= lo && b[1] < hi, () -> "text drawn at " + b[0] + ".." + b[1]);
    }

    private static String row(String attrs, String children) {
        // The row box spans 10..110 by 10..30.
        return "{\"tag\":\"row\",\"x\":10,\"y\":10,\"w\":100,\"h\":20," + attrs + ",\"children\":[" + children + "]}";
    }

    private static final String RED10 = "{\"w\":10,\"h\":8,\"bg\":\"#ff0000\"}";
    private static final String GREEN20 = "{\"w\":20,\"h\":8,\"bg\":\"#00ff00\"}";

    @Test
    void flexRowPlacesChildrenByGapPaddingAndJustify() {
        draw(json(row("\"gap\":4,\"padding\":2", RED10 + "," + GREEN20)), null);
        // padding puts the first child at (12, 12); the gap leaves 22..25 empty
        assertEquals(RED, at(12, 12));
        // RED10 covers 12..21 by 12..19.
        assertEquals(RED, at(21, 19));
        assertTrue(empty(11, 12) && empty(22, 12));
        // Green starts at 12 + 10 + 4 = 26 and ends at 45.
        assertEquals(GREEN, at(26, 12));
        assertEquals(GREEN, at(45, 19));
        assertTrue(empty(46, 12));

        // inner main 96, content 34: where the first (red) and second (green) child start
        Map<String, int[]> starts = Map.of("end", new int[] {74, 88}, "center", new int[] {43, 57},
                "space-between", new int[] {12, 88}, "space-around", new int[] {27, 72});
        starts.forEach((justify, x) -> {
            draw(json(row("\"gap\":4,\"padding\":2,\"justify\":\"" + justify + "\"", RED10 + "," + GREEN20)), null);
            assertEquals(RED, at(x[0], 12), justify);
            assertTrue(empty(x[0] - 1, 12), justify);
            assertEquals(GREEN, at(x[1], 12), justify);
            assertTrue(empty(x[1] - 1, 12), justify);
        });
    }

    @Test
    void flexColumnAlignsOnTheCrossAxisAndWeightsShareTheRest() {
        String col = "{\"tag\":\"col\",\"x\":10,\"y\":10,\"w\":40,\"h\":60,\"gap\":2,\"align\":\"%s\",\"children\":["
                + RED10 + "," + RED10 + "]}";
        draw(json(col.formatted("center")), null);
        assertEquals(RED, at(25, 10));  // (40 - 10) / 2 = 15
        assertEquals(RED, at(25, 20));  // 8 high + gap 2
        assertTrue(empty(24, 10));
        // y 18..19 is the gap between the two children, which are 8 high.
        assertTrue(empty(25, 18));
        draw(json(col.formatted("end")), null);
        // end: 10 + 40 - 10 = 40, so red covers 40..49.
        assertEquals(RED, at(40, 10));
        assertEquals(RED, at(49, 10));
        assertTrue(empty(39, 10));

        // 80 left over by two fixed 10s: weight 1 gets 26, weight 2 gets 53 plus the rounding unit
        String weighted = RED10 + ",{\"w\":5,\"h\":8,\"flex\":1,\"bg\":\"#00ff00\"},"
                + "{\"w\":5,\"h\":8,\"flex\":2,\"bg\":\"#0000ff\"}," + RED10;
        draw(json(row("\"gap\":0", weighted)), null);
        // Green starts after the first red, at 10 + 10. Blue gets 54, covering 46..99.
        assertEquals(GREEN, at(20, 10));
        assertEquals(BLUE, at(46, 10));
        assertTrue(empty(45, 10));
        // The last red starts at 10 + 10 + 26 + 54 = 100, so the shares fill the row exactly.
        assertEquals(RED, at(100, 10));
        assertTrue(empty(99, 10));
    }

    @Test
    void autoSizedLabelsMeasureTheirTextAndClampToMinAndMax() {
        // "abc" is 18 wide; a right-aligned label ends 1 unit (border 0 + 1) inside its box
        String label = "{\"x\":10,\"y\":10,\"h\":12,\"text\":\"abc\",\"color\":\"#ffffff\",\"textAlign\":\"right\",%s}";
        assertInkWithin(11, 29, json(label.formatted("\"w\":\"auto\"")));  // box 10..30
        assertInkWithin(51, 69, json(label.formatted("\"w\":\"auto\",\"minW\":60")));  // box 10..70
        // maxW 12 leaves 10 for text: only the ellipsis (6) fits, right-aligned in box 10..22
        assertInkWithin(15, 21, json(label.formatted("\"w\":\"auto\",\"maxW\":12")));

        // auto height: the text sits at the box top instead of centred in 40
        String tall = "{\"x\":10,\"y\":10,\"w\":100,\"text\":\"abc\",\"color\":\"#ffffff\",%s}";
        int centredTop = ink(json(tall.formatted("\"h\":40")))[2];
        assertEquals(16, centredTop - ink(json(tall.formatted("\"h\":\"auto\"")))[2]);  // (40 - 9 + 1) / 2
    }

    @Test
    void handlerValuesRecolourResizeAndHideNodes() {
        LayoutEventTest.Recorder h = new LayoutEventTest.Recorder();
        JsonObject layout = json(row("\"gap\":4",
                "{\"w\":10,\"h\":8,\"bg\":\"#ff0000\",\"bgKey\":\"accent\",\"visibleKey\":\"showFirst\"},"
                        + "{\"w\":10,\"h\":8,\"bg\":\"#00ff00\",\"dynamicW\":\"wide\"},"
                        + "{\"w\":10,\"h\":8,\"bg\":\"#0000ff\"}"));
        // no answers: the design-time colours and sizes
        draw(layout, h);
        assertEquals(RED, at(10, 10));
        assertEquals(GREEN, at(24, 10));
        assertEquals(BLUE, at(38, 10));

        h.colors.put("accent", 0xFFFFFF00);
        h.numbers.put("wide", 30);
        draw(layout, h);
        assertEquals(0xFFFFFF00, at(10, 10));
        assertEquals(GREEN, at(53, 10));    // drawn 30 wide
        assertEquals(BLUE, at(58, 10));     // and the next sibling moved by 20
        // Green now covers 24..53, so 54..57 is the gap before blue.
        assertTrue(empty(57, 10));

        // a hidden child leaves no room and no gap
        h.bools.put("showFirst", false);
        draw(layout, h);
        // Green moves up to 10 and, still 30 wide, ends at 39; blue starts at 10 + 30 + 4 = 44.
        assertEquals(GREEN, at(10, 10));
        assertEquals(BLUE, at(44, 10));
        assertTrue(empty(43, 10));

        // nor a share of space-between: the last visible child ends at the row's end
        draw(json(row("\"justify\":\"space-between\"",
                RED10.replace("}", ",\"visibleKey\":\"showFirst\"}") + "," + GREEN20 + "," + RED10)), h);
        assertEquals(GREEN, at(10, 10));
        assertEquals(RED, at(100, 10));
        assertTrue(empty(99, 10));
    }

    @Test
    void repeatDrawsCountInstancesAndScrollShiftsItsContent() {
        LayoutEventTest.Recorder h = new LayoutEventTest.Recorder();
        JsonObject list = json("""
                {"tag":"repeat","x":10,"y":10,"w":10,"h":100,"countKey":"n","stride":12,
                 "template":{"x":10,"y":10,"w":10,"h":8,"bg":"#ff0000"}}""");
        h.numbers.put("n", 3);
        draw(list, h);
        // Instance i covers y 10 + 12i to 17 + 12i, so y 18 + 12i is the empty stride gap.
        for (int i = 0; i < 3; i++) {
            assertEquals(RED, at(10, 10 + 12 * i));
            assertTrue(empty(10, 18 + 12 * i));
        }
        // y 46 is where a fourth instance would start.
        assertTrue(empty(10, 46));

        JsonObject grid = json("""
                {"tag":"repeat","x":10,"y":10,"w":100,"h":100,"countKey":"n","cols":2,"colStride":20,"rowStride":10,
                 "template":{"x":10,"y":10,"w":8,"h":8,"bg":"#00ff00"}}""");
        draw(grid, h);
        // With two columns, instances 0 and 1 sit 20 apart and instance 2 starts the next row 10
        // below; a count of 3 leaves (30,20) empty.
        assertEquals(GREEN, at(10, 10));
        assertEquals(GREEN, at(30, 10));
        assertEquals(GREEN, at(10, 20));
        assertTrue(empty(30, 20));

        // a scroll viewport 20 high moves its content up by the bound offset and clips it
        JsonObject scroll = json("""
                {"x":10,"y":10,"w":20,"h":20,"scrollKey":"off","children":[
                  {"x":10,"y":10,"w":20,"h":10,"bg":"#ff0000"},{"x":10,"y":20,"w":20,"h":10,"bg":"#00ff00"},
                  {"x":10,"y":30,"w":20,"h":10,"bg":"#0000ff"}]}""");
        draw(scroll, h);
        // No offset answer yet: the content sits as laid out, and blue at y 30 falls outside the
        // 10..29 viewport.
        assertEquals(RED, at(15, 10));
        assertEquals(GREEN, at(15, 20));
        assertTrue(empty(15, 30));
        h.numbers.put("off", 10);
        draw(scroll, h);
        // Offset 10 moves green to y 10 and blue to y 20..29.
        assertEquals(GREEN, at(15, 10));
        assertEquals(BLUE, at(15, 29));
        assertTrue(empty(15, 30));
    }
}
