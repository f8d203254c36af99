// Stand-in for Minecraft's TextureTarget: an offscreen colour buffer.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /**
     * The two flags are ignored here; Minecraft's TextureTarget uses useDepth to add a depth
     * buffer.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
        super(width, height);
    }
}
