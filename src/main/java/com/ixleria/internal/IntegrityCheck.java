package com.ixleria.internal;

import com.ixleria.MantaAuth;

import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Integrity guard for {@link MantaAuth}. In a production runtime {@link #verify()} compares the allowlist checksum with a
 * stored constant and probes that the authorization logic rejects an unknown id and accepts {@code "manta"}. Any
 * mismatch throws a {@link SecurityException}. In a dev runtime ({@code !FMLEnvironment.production}) the checks are
 * skipped.
 */
public final class IntegrityCheck {

    /** The expected checksum of the allowlist string. */
    private static final int EXPECTED_ALLOWLIST_CHECKSUM = 1131552327;

    /** An id the authorization logic must reject. */
    private static final String PROBE_UNAUTHORIZED = "__manta_integrity_probe__";

    /**
     * volatile so that a result set by one thread is seen by the others. Two threads can both run
     * the checks before either sets it, which only repeats the work.
     */
    private static volatile boolean verified = false;

    /**
     * Verify that the authorization allowlist and {@link MantaAuth#isAuthorizedModId} have not been tampered with. Returns
     * immediately once verified, and in a dev runtime.
     *
     * @throws SecurityException if tampering is detected in a production runtime
     */
    public static void verify() {
        if (verified) return;

        // A dev runtime is marked verified without running either check, so later calls stop at
        // the first test.
        if (!FMLEnvironment.production) {
            verified = true;
            return;
        }

        // Check 1: verify allowlist data
        int currentChecksum = MantaAuth.allowlistChecksum();
        if (currentChecksum != EXPECTED_ALLOWLIST_CHECKSUM) {
            throw new SecurityException(
                "Manta: integrity verification failed (allowlist tampered). " +
                "This build has been modified. See LICENSE for terms.");
        }

        // Check 2: verify isAuthorized actually rejects an unauthorized id
        // (prevents a patched isAuthorized that returns true unconditionally)
        if (MantaAuth.isAuthorizedModId(PROBE_UNAUTHORIZED) || !MantaAuth.isAuthorizedModId("manta")) {
            throw new SecurityException(
                "Manta: integrity verification failed (authorization logic tampered). " +
                "This build has been modified. See LICENSE for terms.");
        }

        // Set only after both checks pass. A failed call leaves it false, so every later call
        // checks again and throws again.
        verified = true;
    }
}
