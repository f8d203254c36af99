// Stand-in for Minecraft's DynamicTexture: a texture whose pixels are a NativeImage the code keeps drawing into.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
        setImage(image);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage image) {
        this.pixels = image;
        setImage(image);
    }

    public void upload() {
        setImage(pixels);
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
