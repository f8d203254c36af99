// Stand-in for Minecraft's RenderStateShard: the named pieces of render state a RenderType is built from.
// Only the texture shard matters to the stand-in's drawing; the others carry their names.
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.resources.ResourceLocation;

/**
 * Names each piece of render state and does nothing else. Unlike Minecraft, where every shard
 * holds setup and clear callbacks that change GL state, these shards only carry a name for
 * toString. TextureStateShard ignores its blur and mipmap flags, which Minecraft applies as
 * texture filtering, and LineStateShard's width sets no line width.
 */
public abstract class RenderStateShard {
    protected final String name;

    protected static final ShaderStateShard RENDERTYPE_GUI_SHADER = new ShaderStateShard("rendertype_gui");
    protected static final ShaderStateShard RENDERTYPE_TEXT_SHADER = new ShaderStateShard("rendertype_text");
    protected static final ShaderStateShard RENDERTYPE_LINES_SHADER = new ShaderStateShard("rendertype_lines");
    protected static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    protected static final DepthTestStateShard NO_DEPTH_TEST = new DepthTestStateShard("always");
    protected static final CullStateShard NO_CULL = new CullStateShard(false);
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard(true);
    protected static final LayeringStateShard VIEW_OFFSET_Z_LAYERING = new LayeringStateShard("view_offset_z_layering");
    protected static final OutputStateShard ITEM_ENTITY_TARGET = new OutputStateShard("item_entity_target");
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) {
            super(name);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String function) {
            super("depth_test[" + function + "]");
        }
    }

    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(boolean cull) {
            super("cull[" + cull + "]");
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap[" + lightmap + "]");
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name) {
            super(name);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[color=" + color + ", depth=" + depth + "]");
        }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width[" + (width.isPresent() ? width.getAsDouble() : "window_scale") + "]");
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard() {
            super("no_texture");
        }

        protected EmptyTextureStateShard(String name) {
            super(name);
        }

        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.empty();
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]");
            this.texture = texture;
        }

        @Override
        public Optional<ResourceLocation> cutoutTexture() {
            return Optional.of(texture);
        }
    }
}
