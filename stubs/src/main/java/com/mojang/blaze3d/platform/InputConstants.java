// Stand-in for Minecraft's InputConstants: capturing or freeing the cursor (no native window here, so nothing
// is captured).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    public static void grabOrReleaseMouse(long window, int cursorMode, double x, double y) {
    }
}
