// Stand-in for Minecraft's GuiGraphics: GUI drawing with a pose stack and a scissor stack. Fills, text and blits
// go through the buffer source and are filled into the bound render target's pixels when flushed.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private boolean managed;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public void flush() {
        bufferSource.endBatch();
    }

    private void flushIfUnmanaged() {
        if (!managed) flush();
    }

    public void drawManaged(Runnable draw) {
        flush();
        managed = true;
        try {
            draw.run();
        } finally {
            managed = false;
        }
        flush();
    }

    public void setColor(float r, float g, float b, float a) {
        flushIfUnmanaged();
        RenderSystem.setShaderColor(r, g, b, a);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (x1 > x2) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        if (y1 > y2) {
            int t = y1;
            y1 = y2;
            y2 = t;
        }
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = bufferSource.getBuffer(RenderType.gui());
        vc.addVertex(m, x1, y1, 0).setColor(color);
        vc.addVertex(m, x1, y2, 0).setColor(color);
        vc.addVertex(m, x2, y2, 0).setColor(color);
        vc.addVertex(m, x2, y1, 0).setColor(color);
        flushIfUnmanaged();
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int end = font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        flushIfUnmanaged();
        return end;
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getVisualOrderText(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int end = font.drawInBatch(text, x, y, color, shadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        flushIfUnmanaged();
        return end;
    }

    /** Draws the region (u, v, width, height) of a texture of the given size at (x, y), unscaled. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /** Draws the region (u, v, uWidth, vHeight) of a texture into the box (x, y, width, height). */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
        flushIfUnmanaged();
        RenderSystem.setShaderTexture(0, texture);
        float u0 = u / textureWidth, u1 = (u + uWidth) / textureWidth;
        float v0 = v / textureHeight, v1 = (v + vHeight) / textureHeight;
        Matrix4f m = pose.last().pose();
        BufferBuilder bb = new BufferBuilder(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        bb.addVertex(m, x, y, 0).setUv(u0, v0);
        bb.addVertex(m, x, y + height, 0).setUv(u0, v1);
        bb.addVertex(m, x + width, y + height, 0).setUv(u1, v1);
        bb.addVertex(m, x + width, y, 0).setUv(u1, v0);
        BufferUploader.drawWithShader(bb.buildOrThrow());
    }

    /** The item's texture, assets/<ns>/textures/item/<path>.png, in a 16x16 box. */
    public void renderItem(ItemStack stack, int x, int y) {
        // Only the flat item texture is drawn, with no stack count or durability bar, whereas the
        // game renders the item's model, so block items and items whose texture is named otherwise
        // do not get their real look here.
        if (stack.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        blit(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png"),
                x, y, 0, 0, 16, 16, 16, 16);
    }

    /** Scissor in GUI units of the screen (the pose does not apply); nested boxes are intersected. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        flushIfUnmanaged();
        int[] box = {x1, y1, x2, y2};
        int[] top = scissors.peekLast();
        if (top != null) {
            box = new int[] {Math.max(box[0], top[0]), Math.max(box[1], top[1]), Math.min(box[2], top[2]), Math.min(box[3], top[3])};
        }
        scissors.addLast(box);
        applyScissor(box);
    }

    public void disableScissor() {
        flushIfUnmanaged();
        // Popping an empty stack does nothing here, whereas the game's scissor stack throws on
        // underflow.
        scissors.pollLast();
        int[] top = scissors.peekLast();
        if (top == null) RenderSystem.disableScissor();
        else applyScissor(top);
    }

    private void applyScissor(int[] box) {
        double scale = minecraft.getWindow().getGuiScale();
        // The box is flipped against the bound render target's height, whereas the game uses the
        // window's height.
        int targetHeight = RenderSystem.getWriteTarget().height;
        int x = (int) (box[0] * scale);
        int w = Math.max(0, (int) ((box[2] - box[0]) * scale));
        int h = Math.max(0, (int) ((box[3] - box[1]) * scale));
        RenderSystem.enableScissor(x, targetHeight - (int) (box[1] * scale) - h, w, h);
    }
}
