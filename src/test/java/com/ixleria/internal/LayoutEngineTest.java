/*
 * Checks LayoutEngine's lab and capture paths. The brigadier lab command queues a layout resource
 * as a pending golden only when it compiles. queueCapture either returns a lowering error message
 * or queues the layout for capture at the selected size. renderPageReduced draws onto a recording
 * canvas pixel by pixel. composeExact packs a capture into a little-endian binary. Pending goldens
 * and captures are handed out once: taking one clears it.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import net.minecraft.client.gui.Font;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import org.junit.jupiter.api.Test;

class LayoutEngineTest {
    @Test
    void theLabCommandQueuesAComparisonOnlyForALayoutThatCompiles() throws Exception {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // Registering under the literal "manta6" lets the command string be "manta6 <resource>".
        dispatcher.register(Commands.literal("manta6").then(LayoutEngine.buildLabCommand()));
        // image bindings have no lowering yet
        assertEquals(0, dispatcher.execute("manta6 manta:manta6-test/lab.json", new CommandSourceStack()));
        assertNull(LayoutEngine.takePendingGolden());
        // The command returns 1 on success and 0 on failure, and accepts a resource path without a
        // namespace.
        assertEquals(1, dispatcher.execute("manta6 manta6-test/plain.json", new CommandSourceStack()));
        assertEquals("Lab", LayoutEngine.takePendingGolden().getAsJsonArray("children").get(0)
                .getAsJsonObject().get("text").getAsString());
        assertNull(LayoutEngine.takePendingGolden());
        // For a resource that is not there, compileFile returns 2 and must not call its success
        // callback.
        assertEquals(2, LayoutEngine.compileFile("manta6-test/none.json", ok -> fail(ok), fail -> { }));
    }

    @Test
    void aCaptureIsQueuedOnceItCompilesAtTheSelectedSize() {
        // An unknown size name is refused. The choice is static, so it is set back to "medium" at
        // the end.
        assertFalse(LayoutEngine.selectCaptureSize("huge"));
        assertTrue(LayoutEngine.selectCaptureSize("compact"));
        JsonObject bad = JsonParser.parseString("{\"children\":[{\"tag\":\"marquee\"}]}").getAsJsonObject();
        // The unknown "marquee" tag is reported as a message that starts with its code and a
        // colon, and nothing is queued.
        assertTrue(LayoutEngine.queueCapture("bad", bad).startsWith("LOWER_UNKNOWN_TAG: "));
        assertFalse(LayoutEngine.hasPendingCapture());
        JsonObject good = JsonParser.parseString("""
                {"children":[{"x":4,"y":4,"w":8,"h":8,"bgImage":"manta:textures/exact/test-pattern.png"},
                             {"x":20,"y":0,"w":70,"h":10,"bg":"#ffffff","borderRadius":2}]}""").getAsJsonObject();
        assertNull(LayoutEngine.queueCapture("good", good));
        // Taking the capture returns the same object and clears it, while its name stays readable.
        assertSame(good, LayoutEngine.takePendingCapture());
        assertFalse(LayoutEngine.hasPendingCapture());
        assertEquals("good", LayoutEngine.getPendingCaptureName());

        DrawOpRecorderTest.Recorder canvas = new DrawOpRecorderTest.Recorder();
        LayoutEngine.renderPageReduced(good, canvas, new Font(), LayoutEngine.getCaptureWidth(), LayoutEngine.getCaptureHeight());
        assertArrayEquals(new int[] {4, 4, 8, 8}, LayoutEngine.getLastImageBox());
        assertEquals("texture 4 4 8 8 manta:textures/exact/test-pattern.png", canvas.calls.get(0));
        // reduced to pixels: the rounded box is filled pixel by pixel, its corners by their coverage
        assertTrue(canvas.calls.contains("fill 30 5 1 1 ffffffff"));
        // (20, 0) is a corner of the box with radius 2, so it is not filled opaque white.
        assertFalse(canvas.calls.contains("fill 20 0 1 1 ffffffff"));
        // After the first call, which draws the texture, every call is a 1 x 1 fill with an
        // eight-digit hex colour.
        assertTrue(canvas.calls.stream().skip(1).allMatch(c -> c.matches("fill \\d+ \\d+ 1 1 \\p{XDigit}{8}")));
        LayoutEngine.selectCaptureSize("medium");
    }

    @Test
    void anExactCaptureReadsBackItsHeaderDigestsAndPixels() throws Exception {
        JsonObject doc = LayoutEngine.loadResourceJson("manta6-test/plain.json");
        String lang = LayoutEngine.digestOf(doc);
        // The digest lists the document's translation key as "key=" and "text=" lines.
        assertEquals("key=manta6.test.title\ntext=manta6.test.title", lang);
        byte[] rgba = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] capture = LayoutEngine.composeExact(doc, rgba, 2, 1, 1, "en_us", "1.0", "env", "font", lang, 7, 9, 123L);
        // The layout is: 4-byte magic, six ints at offsets 4 to 27 echoing the numeric arguments,
        // a long at 28, then from 36 six UTF-8 strings each preceded by an int length, and finally
        // an int pixel length followed by the pixels up to the end.
        ByteBuffer b = ByteBuffer.wrap(capture).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("M6CB", new String(capture, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(new int[] {LayoutEngine.CAPTURE_VERSION, 2, 1, 1, 7, 9},
                new int[] {b.getInt(4), b.getInt(8), b.getInt(12), b.getInt(16), b.getInt(20), b.getInt(24)});
        assertEquals(123L, b.getLong(28));
        b.position(36);
        String[] strings = new String[6];
        for (int i = 0; i < strings.length; i++) {
            byte[] s = new byte[b.getInt()];
            b.get(s);
            strings[i] = new String(s, StandardCharsets.UTF_8);
        }
        // The last string is the SHA-256 hex of the document's canonical JSON.
        String canonical = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(CanonicalJson.canonicalize(doc)));
        assertArrayEquals(new String[] {"en_us", "1.0", "env", "font", lang, canonical}, strings);
        assertEquals(rgba.length, b.getInt());
        assertEquals(rgba.length, b.remaining());
    }
}
