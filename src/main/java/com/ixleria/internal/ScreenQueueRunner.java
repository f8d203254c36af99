package com.ixleria.internal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/**
 * <b>Queued sweep</b> of {@link ManualTestScreen}s. Reads {@code manta6-screen/queue.txt} in the game directory, one
 * command per line:
 * <pre>
 *   &lt;resource&gt;                      open the layout resource
 *   &lt;resource&gt; click 180 200       ...and inject a click at (x,y) at the screen's click frame
 *   &lt;resource&gt; hover 180 200       ...and pin the mouse to (x,y), overriding the real cursor
 * </pre>
 *
 * <p>Blank lines and lines starting with {@code #} are skipped. Each call consumes only the first command, writes the
 * remaining lines back to {@code queue.txt} and opens a screen for it. Once no command is left the file is renamed to
 * {@code queue.done.txt}.</p>
 */
final class ScreenQueueRunner {

    /** Screens opened since the queue was last drained. */
    private static int drained;

    /**
     * Consume at most one queued screen command and open it. A no-op when a {@link ManualTestScreen} is already up.
     */
    static void run() {
        Minecraft mc = Minecraft.getInstance();
        // Only one screen is open at a time, so the queue advances only after the current test
        // screen has closed.
        if (mc == null || mc.screen instanceof ManualTestScreen) {
            return;
        }
        Path queue = mc.gameDirectory.toPath().resolve("manta6-screen").resolve("queue.txt");
        if (!Files.isRegularFile(queue)) {
            return;
        }
        try {
            // Pop the first non-blank, non-comment line; every later line stays in the file.
            List<String> lines = new ArrayList<>(Files.readAllLines(queue, StandardCharsets.UTF_8));
            String next = null;
            // Blank and comment lines ahead of the command leave the file along with it.
            while (!lines.isEmpty() && next == null) {
                String line = lines.remove(0).trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    next = line;
                }
            }
            if (next == null) {
                // Any older queue.done.txt is replaced, and the count restarts for the next queue.
                Files.move(queue, queue.resolveSibling("queue.done.txt"), StandardCopyOption.REPLACE_EXISTING);
                log("[Manta6] screen queue drained - " + drained + " screen(s)");
                drained = 0;
                return;
            }
            // The remaining lines are saved before parsing. A command whose numbers fail to parse
            // is therefore dropped, not retried, though it is still counted.
            Files.write(queue, lines, StandardCharsets.UTF_8);
            drained++;

            String[] t = next.split("\\s+");
            int[] scriptedClick = null;
            int[] scriptedHover = null;
            // Each keyword needs two tokens after it. For example, "x click 180 200" splits into
            // four tokens, so only i=1 is checked. A repeated keyword keeps its last pair, and
            // other tokens are skipped.
            for (int i = 1; i + 2 < t.length; i++) {
                if ("click".equals(t[i])) {
                    scriptedClick = new int[]{Integer.parseInt(t[i + 1]), Integer.parseInt(t[i + 2])};
                } else if ("hover".equals(t[i])) {
                    scriptedHover = new int[]{Integer.parseInt(t[i + 1]), Integer.parseInt(t[i + 2])};
                }
            }
            // The screen's onDone closes it again.
            mc.setScreen(new ManualTestScreen(t[0], scriptedClick, scriptedHover, () -> mc.setScreen(null)));
        } catch (Exception e) {
            log("[Manta6] screen queue error: " + e.getMessage());
        }
    }

    private static void log(String line) {
        LoggerFactory.getLogger("Manta6-Screen").info(line);
        Minecraft m = Minecraft.getInstance();
        // The chat echo needs a player in a world, but the log line is always written.
        if (m != null && m.player != null) {
            m.player.displayClientMessage(Component.literal(line), false);
        }
    }
}
