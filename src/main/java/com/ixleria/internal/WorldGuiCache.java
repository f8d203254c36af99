package com.ixleria.internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Decides whether a draw op should reuse the outer GuiGraphics or a
 * GuiGraphics bound to the RenderContext's MultiBufferSource.
 *
 * The buffer-bound GuiGraphics is cached across consecutive calls with the
 * same buffer source.
 */
public final class WorldGuiCache {

    /**
     * One cache slot: a new GuiGraphics is built only when the buffer source object changes.
     */
    private static GuiGraphics cachedWorldGui;
    private static MultiBufferSource cachedFor;

    /**
     * Returns a GuiGraphics ready for draw calls on the current element.
     * Caller must invoke {@link #releaseGui(GuiGraphics, RenderContext)} after
     * emitting. Returns {@code null} when the buffer source is not a
     * {@link MultiBufferSource.BufferSource}.
     */
    public static GuiGraphics acquireGui(RenderContext rc) {
        // Here no pose is pushed, and releaseGui returns early to match.
        if (!rc.hasRenderBuffers()) {
            return rc.g;
        }
        if (!(rc.bufferSource instanceof MultiBufferSource.BufferSource bs)) {
            // Cannot build a GuiGraphics without a BufferSource.
            return null;
        }
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics gg;
        // The buffer source is compared by identity, not equality.
        if (cachedWorldGui != null && cachedFor == rc.bufferSource) {
            gg = cachedWorldGui;
        } else {
            gg = new GuiGraphics(mc, bs);
            cachedWorldGui = gg;
            cachedFor = rc.bufferSource;
        }
        // Push the GuiGraphics pose and multiply it by the current
        // RenderContext matrix.
        gg.pose().pushPose();
        Matrix4f m = rc.poseStack.last().pose();
        gg.pose().mulPose(m);
        return gg;
    }

    /**
     * gg must be the non-null result of acquireGui for the same rc, or the push and pop go
     * unbalanced.
     */
    public static void releaseGui(GuiGraphics gg, RenderContext rc) {
        if (!rc.hasRenderBuffers()) return;
        gg.pose().popPose();
        gg.flush();
    }
}
