/*
 * Interface for applying styling classes, reading int values by key, matching classes and drawing
 * text; RenderBridgeHolder holds the active implementation.
 */
package com.ixleria.internal;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface RenderBridge {
    void applyClasses(String[] classes);

    Integer getIntWithDefault(String key, int defaultValue);

    Integer getInt(String key);

    boolean matchesClasses(String[] classes);

    String getKey();

    void reset();

    void drawText(GuiGraphics gg, Font font);
}
