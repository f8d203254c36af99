package com.ixleria.internal;

import net.minecraft.client.Minecraft;

/**
 * Opens the perf scenario screen for a scenario id.
 */
public final class ScreenLauncher {

    public static void openScenario(final String scenarioId) {
        // This replaces the current screen and does not check the id against ScenarioIds.
        Minecraft.getInstance().setScreen(new PerfSceneScreen(scenarioId));
    }
}
