// Stand-in for Minecraft's AbstractTexture: a texture with an id in RenderSystem's texture table.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids here come from a counter, not from OpenGL as in Minecraft.
 */
public abstract class AbstractTexture implements AutoCloseable {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    protected final int id = NEXT_ID.getAndIncrement();

    public int getId() {
        return id;
    }

    protected void setImage(NativeImage image) {
        RenderSystem.putTexture(id, image);
    }

    public void bind() {
        RenderSystem.bindTexture(id);
    }

    public void releaseId() {
        RenderSystem.releaseTexture(id);
    }

    @Override
    public void close() {
        releaseId();
    }
}
