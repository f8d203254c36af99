package com.ixleria.internal;

/**
 * Counters for frames, page rebuilds, and rebuilt and replayed commands.
 */
public final class RebuildStats {

    private long frames;
    private long pagesRebuilt;
    private long commandsRebuilt;
    private long commandsReplayed;

    public void recordRebuild(int commandCount) {
        // Each call counts one rebuilt page regardless of commandCount.
        pagesRebuilt++;
        commandsRebuilt += commandCount;
    }

    public void recordReplay(int commandCount) { commandsReplayed += commandCount; }

    public void recordFrame() { frames++; }

    /** @return [frames, pagesRebuilt, commandsRebuilt, commandsReplayed] */
    public long[] snapshot() {
        // A new array each call; the counters are not reset.
        return new long[] {frames, pagesRebuilt, commandsRebuilt, commandsReplayed};
    }
}
