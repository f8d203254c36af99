// Stand-in for Minecraft's RenderType: a vertex format, a primitive mode and the state (here: the texture) a
// batch is drawn with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Builds named render types whose only drawing state is the texture. The constructor drops buffer
 * size, crumbling, sorting and the setup and clear callbacks, and the composite builder ignores
 * every setter but setTextureState, as well as the outline flag; Minecraft applies all of that GL
 * state around each draw. Textured entity types are cached per name and texture, so asking again
 * for the same pair returns the same instance, which lets BufferSource batch them under one key.
 */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> BY_TEXTURE = new HashMap<>();
    private static final RenderType GUI = create("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
            786432, CompositeState.builder().setShaderState(RENDERTYPE_GUI_SHADER).createCompositeState(false));
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
            4194304, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 4194304, CompositeState.builder().createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
            786432, CompositeState.builder().createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 786432, CompositeState.builder().createCompositeState(true));

    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             CompositeState state) {
        return create(name, format, mode, bufferSize, false, false, state);
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static RenderType gui() {
        return GUI;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return textured("entity_translucent_emissive", texture);
    }

    private static RenderType textured(String name, ResourceLocation texture) {
        return BY_TEXTURE.computeIfAbsent(name + "/" + texture, key -> create(name, DefaultVertexFormat.NEW_ENTITY,
                VertexFormat.Mode.QUADS, 1536, true, true,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false)).createCompositeState(true)));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    /** The texture this type samples, if any. */
    public Optional<ResourceLocation> texture() {
        return Optional.empty();
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> { }, () -> { });
            this.state = state;
        }

        @Override
        public Optional<ResourceLocation> texture() {
            return state.texture.cutoutTexture();
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard texture;

        private CompositeState(EmptyTextureStateShard texture) {
            this.texture = texture;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            private EmptyTextureStateShard texture = new EmptyTextureStateShard();

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard texture) {
                this.texture = texture;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shader) {
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparency) {
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard depthTest) {
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cull) {
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmap) {
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard layering) {
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard output) {
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMask) {
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard line) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(texture);
            }
        }
    }
}
