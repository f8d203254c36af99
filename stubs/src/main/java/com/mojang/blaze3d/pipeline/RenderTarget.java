// Stand-in for Minecraft's RenderTarget: a colour buffer. Here it is a plain ARGB pixel array that the
// stand-in's draws fill, triangle by triangle, with alpha blending, the scissor box and nearest texture sampling.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected int[] pixels;
    private final float[] clearColor = {1, 1, 1, 0};
    private int colorTextureId = -1;

    protected RenderTarget(int width, int height) {
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.max(1, width * height)];
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r;
        clearColor[1] = g;
        clearColor[2] = b;
        clearColor[3] = a;
    }

    /**
     * The onOsx argument is ignored and only colour is filled; the game's clear also clears the
     * depth buffer when the target has one.
     */
    public void clear(boolean onOsx) {
        int argb = Math.round(clearColor[3] * 255) << 24 | Math.round(clearColor[0] * 255) << 16
                | Math.round(clearColor[1] * 255) << 8 | Math.round(clearColor[2] * 255);
        java.util.Arrays.fill(pixels, argb);
    }

    /**
     * setViewport is ignored; the game's bindWrite binds its framebuffer and, when setViewport is
     * true, sets the GL viewport to the target's size.
     */
    public void bindWrite(boolean setViewport) {
        RenderSystem.setWriteTarget(this);
    }

    public void destroyBuffers() {
        // Only the colour texture id is dropped and the pixel array stays; the game's
        // destroyBuffers deletes its framebuffer and its colour and depth textures.
        if (colorTextureId != -1) RenderSystem.releaseTargetTexture(colorTextureId);
        colorTextureId = -1;
    }

    /** The colour buffer as a texture: NativeImage.downloadTexture reads it while it is bound. */
    public int getColorTextureId() {
        // The id is made on the first request; the game creates the colour texture together with
        // the framebuffer.
        if (colorTextureId == -1) {
            colorTextureId = GlStateManager._genTexture();
            RenderSystem.putTargetTexture(colorTextureId, this);
        }
        return colorTextureId;
    }

    /** The frame as an image (ARGB). */
    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    /**
     * Fills one triangle. A vertex is {x, y, z, argb-bits, u, v} in GUI units; the projection matrix of
     * RenderSystem maps it to pixels. Colours are interpolated, the texture (ABGR) is sampled nearest.
     */
    public void fillTriangle(float[] a, float[] b, float[] c, NativeImage texture, float[] tint) {
        float[] pa = RenderSystem.toPixels(a), pb = RenderSystem.toPixels(b), pc = RenderSystem.toPixels(c);
        float area = (pb[0] - pa[0]) * (pc[1] - pa[1]) - (pb[1] - pa[1]) * (pc[0] - pa[0]);
        if (Math.abs(area) < 1e-6f) return;
        int[] clip = RenderSystem.getScissorBox(width, height);
        int minX = Math.max(clip[0], (int) Math.floor(Math.min(pa[0], Math.min(pb[0], pc[0]))));
        int maxX = Math.min(clip[2] - 1, (int) Math.ceil(Math.max(pa[0], Math.max(pb[0], pc[0]))));
        int minY = Math.max(clip[1], (int) Math.floor(Math.min(pa[1], Math.min(pb[1], pc[1]))));
        int maxY = Math.min(clip[3] - 1, (int) Math.ceil(Math.max(pa[1], Math.max(pb[1], pc[1]))));
        for (int y = minY; y <= maxY; y++) {
            float py = y + 0.5f;
            for (int x = minX; x <= maxX; x++) {
                float px = x + 0.5f;
                float w0 = ((pb[0] - px) * (pc[1] - py) - (pb[1] - py) * (pc[0] - px)) / area;
                float w1 = ((pc[0] - px) * (pa[1] - py) - (pc[1] - py) * (pa[0] - px)) / area;
                float w2 = 1.0f - w0 - w1;
                if (w0 < 0 || w1 < 0 || w2 < 0) continue;
                int ca = Float.floatToRawIntBits(a[3]), cb = Float.floatToRawIntBits(b[3]), cc = Float.floatToRawIntBits(c[3]);
                float al = (w0 * (ca >>> 24) + w1 * (cb >>> 24) + w2 * (cc >>> 24)) / 255f * tint[3];
                float r = (w0 * (ca >> 16 & 0xFF) + w1 * (cb >> 16 & 0xFF) + w2 * (cc >> 16 & 0xFF)) / 255f * tint[0];
                float g = (w0 * (ca >> 8 & 0xFF) + w1 * (cb >> 8 & 0xFF) + w2 * (cc >> 8 & 0xFF)) / 255f * tint[1];
                float bl = (w0 * (ca & 0xFF) + w1 * (cb & 0xFF) + w2 * (cc & 0xFF)) / 255f * tint[2];
                if (texture != null) {
                    float u = w0 * a[4] + w1 * b[4] + w2 * c[4];
                    float v = w0 * a[5] + w1 * b[5] + w2 * c[5];
                    int tx = Math.min(texture.getWidth() - 1, Math.max(0, (int) (u * texture.getWidth())));
                    int ty = Math.min(texture.getHeight() - 1, Math.max(0, (int) (v * texture.getHeight())));
                    int abgr = texture.getPixelRGBA(tx, ty);
                    r *= (abgr & 0xFF) / 255f;
                    g *= (abgr >> 8 & 0xFF) / 255f;
                    bl *= (abgr >> 16 & 0xFF) / 255f;
                    al *= (abgr >>> 24) / 255f;
                }
                blend(x, y, r, g, bl, al);
            }
        }
    }

    /** A one-pixel line between two vertices. */
    public void drawLine(float[] a, float[] b, float[] tint) {
        float[] pa = RenderSystem.toPixels(a), pb = RenderSystem.toPixels(b);
        int[] clip = RenderSystem.getScissorBox(width, height);
        int steps = (int) Math.ceil(Math.max(Math.abs(pb[0] - pa[0]), Math.abs(pb[1] - pa[1]))) + 1;
        int c = Float.floatToRawIntBits(a[3]);
        for (int i = 0; i < steps; i++) {
            float t = steps == 1 ? 0 : i / (float) (steps - 1);
            int x = (int) Math.floor(pa[0] + (pb[0] - pa[0]) * t);
            int y = (int) Math.floor(pa[1] + (pb[1] - pa[1]) * t);
            if (x < clip[0] || y < clip[1] || x >= clip[2] || y >= clip[3]) continue;
            blend(x, y, (c >> 16 & 0xFF) / 255f * tint[0], (c >> 8 & 0xFF) / 255f * tint[1],
                    (c & 0xFF) / 255f * tint[2], (c >>> 24) / 255f * tint[3]);
        }
    }

    private void blend(int x, int y, float r, float g, float b, float a) {
        if (a <= 0) return;
        int i = y * width + x;
        int dst = pixels[i];
        float da = (dst >>> 24) / 255f;
        float oa = a + da * (1 - a);
        float or = (r * a + (dst >> 16 & 0xFF) / 255f * da * (1 - a)) / oa;
        float og = (g * a + (dst >> 8 & 0xFF) / 255f * da * (1 - a)) / oa;
        float ob = (b * a + (dst & 0xFF) / 255f * da * (1 - a)) / oa;
        pixels[i] = Math.round(oa * 255) << 24 | Math.round(Math.min(1, or) * 255) << 16
                | Math.round(Math.min(1, og) * 255) << 8 | Math.round(Math.min(1, ob) * 255);
    }
}
