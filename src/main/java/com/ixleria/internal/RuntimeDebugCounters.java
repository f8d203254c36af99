package com.ixleria.internal;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide debug counters for the native video runtime.
 *
 * <pre>
 *   NETWORK   (session) total bytes received over the network.
 *   DISK      (session) total bytes handled on disk.
 *   DOWNLOADS (session) number of native archive downloads.
 *   EXTRACTS  (session) number of native extracts.
 *   PROCESSES (live)    number of running processes whose command is under the
 *                       native dir and ends with mcss-chrome-helper.exe.
 * </pre>
 *
 * Increments are low-overhead: AtomicLong/AtomicInteger, no synchronized.
 */
public final class RuntimeDebugCounters {
    private static final AtomicLong NETWORK_BYTES = new AtomicLong();
    private static final AtomicLong DISK_BYTES = new AtomicLong();
    private static final AtomicInteger DOWNLOADS = new AtomicInteger();
    private static final AtomicInteger EXTRACTS = new AtomicInteger();

    /** Directory where the helper processes live; null until set. */
    private static volatile File nativeDir;

    // ----- mutators ---------------------------------------------------------

    public static void addNetworkBytes(long n) {
        // Zero and negative amounts are ignored, so the counters only grow.
        if (n > 0) NETWORK_BYTES.addAndGet(n);
    }

    public static void addDiskBytes(long n) {
        if (n > 0) DISK_BYTES.addAndGet(n);
    }

    public static void incrementDownloads() {
        DOWNLOADS.incrementAndGet();
    }

    public static void incrementExtracts() {
        EXTRACTS.incrementAndGet();
    }

    public static void setNativeDir(File dir) {
        nativeDir = dir;
    }

    /** Live count of mcss-chrome-helper.exe processes under the native dir; -1 if no dir is set yet. */
    public static int countChromeHelperProcesses() {
        // nativeDir is volatile and read once, so a concurrent setNativeDir cannot change it
        // mid-count.
        return countHelperProcesses(nativeDir);
    }

    // ----- accessors -------------------------------------------------------

    public static long getNetworkBytes() {
        return NETWORK_BYTES.get();
    }

    public static long getDiskBytes() {
        return DISK_BYTES.get();
    }

    public static int getDownloads() {
        return DOWNLOADS.get();
    }

    public static int getExtracts() {
        return EXTRACTS.get();
    }

    /**
     * Live count of processes whose command lives under the given dir and ends
     * with mcss-chrome-helper.exe. Returns -1 when the dir is null, its
     * canonical path cannot be resolved, or the process list is unavailable.
     */
    public static int countHelperProcesses(File dir) {
        if (dir == null) return -1;
        final String dirLower;
        try {
            // The trailing separator stops a sibling such as "native2" matching "native". Both
            // sides are lowercased, so matching ignores case.
            dirLower = dir.getCanonicalPath().toLowerCase(java.util.Locale.ROOT) + File.separator;
        } catch (IOException e) {
            return -1;
        }
        try {
            // The long count is narrowed to int.
            return (int) ProcessHandle.allProcesses()
                    .filter(handle -> {
                        try {
                            // A process whose command cannot be read maps to "" and is not
                            // counted.
                            String c = handle.info().command().map(s -> s.toLowerCase(java.util.Locale.ROOT)).orElse("");
                            return c.startsWith(dirLower) && c.endsWith("mcss-chrome-helper.exe");
                        } catch (Throwable t) {
                            return false;
                        }
                    })
                    .count();
        } catch (Throwable t) {
            // Failing to list processes reports -1, the same as an unset dir.
            return -1;
        }
    }
}
