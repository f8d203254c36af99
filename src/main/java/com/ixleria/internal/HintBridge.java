/*
 * Maps each RenderBridge call onto one static call: hover classes feed HintOverlay's shared hover
 * state, number, color and click lookups go to HintToggleHelper, and drawText paints the overlay.
 */
package com.ixleria.internal;

import com.ixleria.api.hud.HintToggleHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** {@link RenderBridge} implementation that delegates to {@link HintOverlay} and {@link HintToggleHelper}. */
public final class HintBridge implements RenderBridge {
    /**
     * Only the first class with a registry entry is hovered, and this must repeat each frame or
     * render drops the hint after 50 ms.
     */
    @Override public void applyClasses(String[] classes) { HintOverlay.setHoveredAny(classes); }
    @Override public Integer getIntWithDefault(String alertKey, int selectedIndex) { return HintToggleHelper.resolveNumber(alertKey, selectedIndex); }
    @Override public Integer getInt(String alertKey) { return HintToggleHelper.resolveColor(alertKey); }
    @Override public boolean matchesClasses(String[] classes) { return HintToggleHelper.handleClick(classes); }
    /**
     * Null when no hint is active or its wiki page is empty.
     */
    @Override public String getKey() { return HintOverlay.currentWikiPage(); }
    @Override public void reset() { HintOverlay.tick(); }
    @Override public void drawText(GuiGraphics g, Font f) { HintOverlay.render(g, f); }
}
