// Stand-in for Minecraft's GlStateManager: the blend factor names the code passes, and texture ids from
// RenderSystem's texture table.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.AbstractTexture;

public class GlStateManager {
    public enum SourceFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    public enum DestFactor { ONE, ZERO, SRC_ALPHA, ONE_MINUS_SRC_ALPHA }

    /** A new texture id from the pool the textures draw theirs from. */
    public static int _genTexture() {
        return new AbstractTexture() {}.getId();
    }

    public static void _bindTexture(int textureId) {
        RenderSystem.bindTexture(textureId);
    }

    public static void _deleteTexture(int textureId) {
        RenderSystem.releaseTexture(textureId);
    }

    /** Unpacking and filtering settings do not change the stand-in's images. */
    public static void _pixelStore(int name, int value) {
    }

    public static void _texParameter(int target, int name, int value) {
    }
}
