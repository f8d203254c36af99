// Stand-in for Minecraft's MultiBufferSource: vertex buffers by render type. BufferSource batches them and, on
// endBatch, fills their primitives into the bound render target with the type's texture.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : new ArrayList<>(pending.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = pending.remove(type);
            if (builder == null) return;
            NativeImage texture = type.texture()
                    .map(loc -> RenderSystem.getTextureImage(Minecraft.getInstance().getTextureManager().getTexture(loc).getId()))
                    .orElse(null);
            try {
                BufferUploader.draw(builder.buildOrThrow(), texture);
            } catch (IllegalStateException empty) {
                // nothing was drawn into this buffer
            }
        }
    }
}
