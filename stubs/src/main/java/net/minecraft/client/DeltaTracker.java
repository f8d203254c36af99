// Stand-in for Minecraft's DeltaTracker: the time a rendered frame covers, in ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** Real time since the last frame, in ticks (1/20 s). */
    float getRealtimeDeltaTicks();
}
