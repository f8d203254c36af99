// Stand-in for Minecraft's GlStateManager: the blend factor names the code passes, and texture ids from
// RenderSystem's texture table. No GL is called: what is uploaded to the bound texture is kept as its image there,
// so a draw with that texture shows those pixels.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.lwjgl.system.MemoryUtil;

public class GlStateManager {
    private static final int GL_UNPACK_ROW_LENGTH = 0x0CF2;
    private static final int GL_UNPACK_SKIP_ROWS = 0x0CF3;
    private static final int GL_UNPACK_SKIP_PIXELS = 0x0CF4;
    private static int boundTexture;
    private static int unpackRowLength;
    private static int unpackSkipRows;
    private static int unpackSkipPixels;

    public enum SourceFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    public enum DestFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    /** A new texture id from the pool the textures draw theirs from. */
    public static int _genTexture() {
        return new AbstractTexture() {}.getId();
    }

    public static void _bindTexture(int textureId) {
        boundTexture = textureId;
        RenderSystem.bindTexture(textureId);
    }

    public static void _deleteTexture(int textureId) {
        RenderSystem.releaseTexture(textureId);
    }

    /** The unpacking offsets are kept (row length, skipped rows and pixels); alignment is always 4 here. */
    public static void _pixelStore(int name, int value) {
        switch (name) {
            case GL_UNPACK_ROW_LENGTH -> unpackRowLength = value;
            case GL_UNPACK_SKIP_ROWS -> unpackSkipRows = value;
            case GL_UNPACK_SKIP_PIXELS -> unpackSkipPixels = value;
            default -> { }
        }
    }

    /** A new image of the given size for the bound texture, filled from {@code pixels} (BGRA bytes). */
    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, IntBuffer pixels) {
        RenderSystem.putTexture(boundTexture, new NativeImage(width, height, true));
        ByteBuffer bytes = MemoryUtil.memByteBuffer(MemoryUtil.memAddress(pixels), pixels.remaining() * 4);
        upload(RenderSystem.getTextureImage(boundTexture), 0, 0, width, height, bytes);
    }

    /** Replaces a rectangle of the bound texture's image with BGRA pixels read at {@code pixels}. */
    public static void _texSubImage2D(int target, int level, int offsetX, int offsetY, int width, int height,
                                      int format, int type, long pixels) {
        int rowLength = unpackRowLength > 0 ? unpackRowLength : width;
        int size = ((unpackSkipRows + height - 1) * rowLength + unpackSkipPixels + width) * 4;
        upload(RenderSystem.getTextureImage(boundTexture), offsetX, offsetY, width, height,
                MemoryUtil.memByteBuffer(pixels, size));
    }

    private static void upload(NativeImage image, int offsetX, int offsetY, int width, int height, ByteBuffer bytes) {
        int rowLength = unpackRowLength > 0 ? unpackRowLength : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((unpackSkipRows + y) * rowLength + unpackSkipPixels + x) * 4;
                int blue = bytes.get(i) & 0xFF, green = bytes.get(i + 1) & 0xFF, red = bytes.get(i + 2) & 0xFF;
                int alpha = bytes.get(i + 3) & 0xFF;
                // The image keeps ABGR: red in the low byte.
                image.setPixelRGBA(offsetX + x, offsetY + y, alpha << 24 | blue << 16 | green << 8 | red);
            }
        }
    }

    public static void _texParameter(int target, int name, int value) {
    }
}
