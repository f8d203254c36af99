/*
 * Loads memos, clears any screen overlay state, and opens a full memo screen.
 */
package com.ixleria.internal;

import net.minecraft.client.Minecraft;

public final class MemoLauncher {
    public static void openNewMemo() {
        MemoManager.ensureLoaded();
        ScreenState.setOverlay(ScreenState.Overlay.NONE);
        Minecraft.getInstance().setScreen(new MemoScreen());
    }
}
