// Stand-in for Minecraft's NativeImage: pixels held as ABGR ints (as getPixelRGBA returns them), read from and
// written to PNG through javax.imageio.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    /**
     * calloc is ignored: a Java array always starts zeroed, where the game leaves memory
     * uninitialised without calloc. Every format keeps one int per pixel.
     */
    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG; like the game, it refuses any other format. */
    public static NativeImage read(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (data.length < 8 || !java.util.Arrays.equals(data, 0, 8, png, 0, 8)) throw new IOException("Bad PNG Signature");
        BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(data));
        if (src == null) throw new IOException("Could not load image: not a readable image");
        NativeImage image = new NativeImage(src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < src.getHeight(); y++) {
            for (int x = 0; x < src.getWidth(); x++) {
                image.setPixelRGBA(x, y, argbToAbgr(src.getRGB(x, y)));
            }
        }
        return image;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private void checkOpen() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    /**
     * No format check is made here or in setPixelRGBA; the game's versions throw for an image not
     * in RGBA format.
     */
    public int getPixelRGBA(int x, int y) {
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return pixels[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        checkOpen();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        pixels[y * width + x] = abgr;
    }

    /** Copies a region of this image into the texture bound for drawing. */
    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows, int w, int h,
                       boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        checkOpen();
        // level, blur, clamp and mipmap are ignored; pixels go into the shader texture's image,
        // and nothing is copied when there is none.
        NativeImage bound = RenderSystem.getShaderTextureImage();
        if (bound != null && bound != this) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    bound.setPixelRGBA(xOffset + x, yOffset + y, getPixelRGBA(unpackSkipPixels + x, unpackSkipRows + y));
                }
            }
        }
        if (autoClose) close();
    }

    /** Reads the bound render target's colour buffer into this image, bottom row first as GL hands it over. */
    public void downloadTexture(int level, boolean opaque) {
        checkOpen();
        // Only a render target's colour buffer can be read here, where the game reads any bound
        // texture.
        BufferedImage frame = RenderSystem.getShaderTextureTarget().toImage();
        for (int y = 0; y < Math.min(height, frame.getHeight()); y++) {
            for (int x = 0; x < Math.min(width, frame.getWidth()); x++) {
                int abgr = argbToAbgr(frame.getRGB(x, frame.getHeight() - 1 - y));
                setPixelRGBA(x, y, opaque ? abgr | 0xFF000000 : abgr);
            }
        }
    }

    public void flipY() {
        checkOpen();
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int top = y * width, bottom = (height - 1 - y) * width;
            System.arraycopy(pixels, top, row, 0, width);
            System.arraycopy(pixels, bottom, pixels, top, width);
            System.arraycopy(row, 0, pixels, bottom, width);
        }
    }

    public void writeToFile(Path path) throws IOException {
        checkOpen();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) out.setRGB(i % width, i / width, argbToAbgr(pixels[i]));
        if (!ImageIO.write(out, "png", path.toFile())) throw new IOException("no PNG writer");
    }

    /** ABGR and ARGB differ by swapping red and blue, so the same swap goes both ways. */
    private static int argbToAbgr(int c) {
        return c & 0xFF00FF00 | (c & 0xFF) << 16 | c >> 16 & 0xFF;
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }
}
