package com.ixleria.internal;

import com.ixleria.api.hud.HintToggleHelper;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** {@link HintHandler} implementation that delegates to {@link HintOverlay} and {@link HintToggleHelper}. */
public final class HintBridge implements HintHandler {
    @Override public void setHoveredAny(String[] classes) { HintOverlay.setHoveredAny(classes); }
    @Override public Integer resolveNumber(String alertKey, int selectedIndex) { return HintToggleHelper.resolveNumber(alertKey, selectedIndex); }
    @Override public Integer resolveColor(String alertKey) { return HintToggleHelper.resolveColor(alertKey); }
    @Override public boolean handleClick(String[] classes) { return HintToggleHelper.handleClick(classes); }
    @Override public String currentWikiPage() { return HintOverlay.currentWikiPage(); }
    @Override public void tick() { HintOverlay.tick(); }
    @Override public void render(GuiGraphics g, Font f) { HintOverlay.render(g, f); }
}
