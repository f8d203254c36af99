package com.ixleria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.main.Main;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Runs the launcher once, as a user would, with the given lines as its standard input, and returns what it printed.
 * Each test class runs in its own JVM (pom: reuseForks false), so the mod starts afresh for it.
 */
public final class LauncherRun {
    private LauncherRun() {}

    /** The dev runtime: the licence checks are skipped, as in a development game. */
    public static String dev(String... lines) {
        FMLEnvironment.production = false;
        return run(lines);
    }

    /** The game as shipped (production). */
    public static String run(String... lines) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The lines are joined with a trailing newline so the last command is terminated like the
        // others.
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)));
        // Autoflush on a UTF-8 stream means the captured text is complete once main returns.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Main.main(new String[0]);
        } catch (Exception e) {
            // Checked failures are wrapped so callers need not declare them.
            throw new IllegalStateException(e);
        } finally {
            // Standard in and out are restored even when the launcher throws.
            System.setIn(in);
            System.setOut(out);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        // The captured text is echoed to the real stdout so it also appears in the test log.
        out.print(text);
        return text;
    }
}
