package com.ixleria.internal;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

/**
 * Draw a GL texture at a given region using the vanilla position-tex shader.
 * All calls are wrapped in try-catch(Throwable); failures are ignored.
 */
public final class TextureDrawer {
    /**
     * Draw a GL texture as a GUI texture quad at the given region.
     * Uses RenderSystem.setShaderTexture(0, textureId) + POSITION_TEX vertex format.
     *
     * @param g         the active GuiGraphics for this frame
     * @param textureId GL texture ID
     * @param x         left of destination rectangle
     * @param y         top of destination rectangle
     * @param width     width of destination rectangle
     * @param height    height of destination rectangle
     */
    public static void drawTexture(GuiGraphics g, int textureId, int x, int y, int width, int height) {
        try {
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, textureId);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            Matrix4f m = g.pose().last().pose();
            BufferBuilder buf = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            buf.addVertex(m, x, y, 0).setUv(0.0f, 0.0f);
            buf.addVertex(m, x, y + height, 0).setUv(0.0f, 1.0f);
            buf.addVertex(m, x + width, y + height, 0).setUv(1.0f, 1.0f);
            buf.addVertex(m, x + width, y, 0).setUv(1.0f, 0.0f);
            BufferUploader.drawWithShader(buf.buildOrThrow());

            RenderSystem.disableBlend();
        } catch (Throwable e) {
        }
    }
}
