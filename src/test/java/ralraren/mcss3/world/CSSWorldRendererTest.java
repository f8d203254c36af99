package ralraren.mcss3.world;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.ir.compiler.JsonToIrCompiler;

/** A layout drawn in world space through a pose and a buffer source, directly and as a replayed capture. */
class CSSWorldRendererTest {

    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
    }

    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * Opaque ARGB: "#ff0000" and "#00ff00" read back with full alpha.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    /** 20x10: red, with a green 10x10 right half. */
    private static final String LAYOUT = """
            {"x":0,"y":0,"w":20,"h":10,"bg":"#ff0000","children":[
              {"x":10,"y":0,"w":10,"h":10,"bg":"#00ff00"}]}""";

    /** Clears the target, draws at a pose translated to (x, y) and reads the pixels back. */
    private static BufferedImage drawAt(float x, float y, Consumer<PoseStack> body, MultiBufferSource.BufferSource source) {
        MC.getMainRenderTarget().clear(false);
        PoseStack pose = new PoseStack();
        pose.translate(x, y, 0);
        body.accept(pose);
        // Buffered quads reach the target only when the batch ends; without this the image would
        // be empty.
        source.endBatch();
        return MC.getMainRenderTarget().toImage();
    }

    /** The colour at the centre of unit (x, y) (GUI scale 2). */
    private static int at(BufferedImage image, int x, int y) {
        // At GUI scale 2, unit x covers pixels 2x and 2x + 1; unit 5 samples pixel 11.
        return image.getRGB(2 * x + 1, 2 * y + 1);
    }

    private static void assertLayoutAt(BufferedImage image, int x, int y) {
        // Both colours are sampled at their outer units, so a shifted or shrunk layout fails.
        assertEquals(RED, at(image, x + 2, y + 5));
        assertEquals(RED, at(image, x + 9, y + 9));
        assertEquals(GREEN, at(image, x + 10, y));
        assertEquals(GREEN, at(image, x + 19, y + 5));
        // One unit past the left, right and bottom edges stays transparent, so nothing is drawn
        // beyond 20x10.
        assertEquals(0, at(image, x - 1, y + 5) >>> 24);
        assertEquals(0, at(image, x + 20, y + 5) >>> 24);
        assertEquals(0, at(image, x + 5, y + 10) >>> 24);
    }

    @Test
    void drawsTheLayoutAtThePoseAndReplaysACaptureAtAnother() {
        CSSWorldRenderer renderer = new CSSWorldRenderer(MC.font);
        JsonObject json = JsonParser.parseString(LAYOUT).getAsJsonObject();
        MultiBufferSource.BufferSource source = new MultiBufferSource.BufferSource();

        // The layout's origin lands at the pose's translation, (30, 20).
        assertLayoutAt(drawAt(30, 20, pose -> renderer.renderV3(json, null, pose, source), source), 30, 20);

        // The capture takes the layout's own size, 20x10.
        CapturedDraw captured = renderer.captureRender(JsonToIrCompiler.compile(json).root(), null, 20, 10);
        assertFalse(captured.isEmpty());
        // Replayed at another pose, the capture is drawn relative to that pose, not where it was
        // made.
        assertLayoutAt(drawAt(100, 60, pose -> CSSWorldRenderer.replayCapture(captured, pose, source), source), 100, 60);
    }
}
