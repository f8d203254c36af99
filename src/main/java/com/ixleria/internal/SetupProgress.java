package com.ixleria.internal;

import java.io.File;

/**
 * Progress of installing the native video runtime (MCSSChrome's runtime download and archive extraction),
 * counted in {@link RuntimeDebugCounters} for the perf report.
 */
public final class SetupProgress {

    /**
     * This class has static methods only.
     */
    private SetupProgress() {}

    /** The directory the runtime is installed in (where its helper processes run from). */
    public static void prepare(File nativeDir) {
        RuntimeDebugCounters.setNativeDir(nativeDir);
    }

    public static void beginDownload() {
        RuntimeDebugCounters.incrementDownloads();
    }

    /**
     * Each call adds to the network byte total. beginDownload counts downloads separately.
     */
    public static void addDownloaded(int bytes) {
        RuntimeDebugCounters.addNetworkBytes(bytes);
    }

    public static void beginExtract() {
        RuntimeDebugCounters.incrementExtracts();
    }

    public static void addExtracted(int bytes) {
        RuntimeDebugCounters.addDiskBytes(bytes);
    }
}
