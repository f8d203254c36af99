/*
 * Drives the screen queue runner against the running client by writing a queue file into the game
 * directory and calling run() repeatedly. Each run opens one screen from the first entry that is
 * not a comment or blank line, and takes nothing while a test screen is showing. A run that finds
 * the queue drained renames it to queue.done.txt. The finally block closes any screen and deletes
 * the whole directory, so a failed assertion leaves nothing behind for the next run.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import org.junit.jupiter.api.Test;

class ScreenQueueRunnerTest {
    @Test
    void eachRunOpensOneQueuedScreenAndADrainedQueueIsRenamed() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Path dir = mc.gameDirectory.toPath().resolve("manta6-screen");
        Path queue = dir.resolve("queue.txt");
        Files.createDirectories(dir);
        // The comment line and the blank line are passed over; the first real entry carries a
        // "manta:" namespace prefix and a scripted click at (20, 15), and the second is a bare
        // path.
        Files.write(queue, List.of("# lab sweep", "", "manta:manta6-test/lab.json click 20 15", "manta6-test/lab.json"));
        try {
            ScreenQueueRunner.run();
            ManualTestScreen screen = assertInstanceOf(ManualTestScreen.class, mc.screen);
            // Only the entry that was not consumed stays in the file.
            assertEquals(List.of("manta6-test/lab.json"), Files.readAllLines(queue));
            assertEquals(3, LayoutEngine.screenElementCount());
            assertEquals(1, LayoutEngine.listScreenElements().length);
            // nothing is taken while a test screen is up
            ScreenQueueRunner.run();
            // The earlier run() saw the test screen still open, so the second entry is still
            // waiting.
            assertEquals(1, Files.readAllLines(queue).size());
            // A click at the scripted point is handled, while one far outside it at (90, 90) is
            // not.
            assertTrue(screen.mouseClicked(20, 15, 0));
            assertFalse(screen.mouseClicked(90, 90, 0));

            // the scripted click lands at frame 3 and the screen closes itself at frame 6
            GuiGraphics g = new GuiGraphics(mc, new MultiBufferSource.BufferSource());
            // Rendering DONE_FRAME frames advances the screen's frame count to the point where it
            // closes itself, which releases its elements.
            for (int frame = 0; frame < ManualTestScreen.DONE_FRAME; frame++) screen.render(g, 0, 0, 0);
            assertNull(mc.screen);
            assertEquals(0, LayoutEngine.screenElementCount());

            ScreenQueueRunner.run();
            assertInstanceOf(ManualTestScreen.class, mc.screen);
            mc.setScreen(null);
            // The queue is now empty, so this run renames the file instead of opening a screen.
            ScreenQueueRunner.run();
            assertFalse(Files.exists(queue));
            assertTrue(Files.exists(dir.resolve("queue.done.txt")));
        } finally {
            mc.setScreen(null);
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse path order puts children before their parents, so each directory is
                // already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
