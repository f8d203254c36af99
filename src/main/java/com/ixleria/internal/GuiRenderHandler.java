/*
 * After each GUI render, draws the picture-in-picture panels with the frame's real-time tick
 * delta, inside a frame clock scope.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.FrameClockScope;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class GuiRenderHandler
{

    private GuiRenderHandler()
    {
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event)
    {
        float dt = event.getPartialTick().getRealtimeDeltaTicks();
        // The try-with-resources closes the scope even when drawing throws.
        try (FrameClockScope scope = FrameClockScope.open()) {
            PipRenderer.renderPip(event.getGuiGraphics(), dt);
        }
    }
}
