package com.ixleria;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The game as shipped: the integrity check refuses this build before any command is registered. */
class LicenceCheckTest {
    @Test
    void aProductionStartStopsAtTheIntegrityCheck() {
        // run() leaves the production flag as set; this class has its own JVM, so no dev setting
        // carries over.
        String out = LauncherRun.run("/manta info");
        assertTrue(out.contains("[launcher] com.ixleria.Manta failed to load: java.lang.SecurityException: "
                + "Manta: integrity verification failed (allowlist tampered)"));
        assertTrue(out.contains("0 commands registered"));
        // The info command was never registered, so its banner must be absent.
        assertFalse(out.contains("[Manta v"));
    }
}
