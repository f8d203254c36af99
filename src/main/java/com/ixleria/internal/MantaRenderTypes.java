/*
 * Defines three shared RenderType constants, for GUI quads, world text and lines, each built with
 * RenderType.create from vanilla state shards when the class loads. Extending RenderType lets
 * these static initializers use its protected shard constants, such as RENDERTYPE_GUI_SHADER,
 * NO_CULL and NO_DEPTH_TEST. All three turn off face culling. WORLD_TEXT_NO_CULL also asks for
 * sorted translucent quads, and LINES_THROUGH_BLOCKS turns off depth testing so its lines draw
 * over geometry in front of them.
 */
package com.ixleria.internal;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Custom render types for the layout engine.
 */
public final class MantaRenderTypes extends RenderType {
    /**
     * The constructor is private and no code here calls it, so no instances are made. It is still
     * needed because a subclass of RenderType must declare a constructor that calls one of
     * RenderType's own.
     */
    private MantaRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                             int bufferSize, boolean crumbling, boolean sort,
                             Runnable setupState, Runnable clearState) {
        // Passes every argument to RenderType unchanged.
        super(name, format, mode, bufferSize, crumbling, sort, setupState, clearState);
    }

    /** GUI quads with no cull */
    public static final RenderType GUI_NO_CULL = RenderType.create(
            "manta_gui_no_cull",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS,
            786432,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_GUI_SHADER)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setDepthTestState(LEQUAL_DEPTH_TEST)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );

    /**
     * Bound as the texture of WORLD_TEXT_NO_CULL. The text shader multiplies the texture sample by
     * the vertex color, so with a plain white texture each quad takes its color from its vertices.
     */
    private static final ResourceLocation WHITE_TEX =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /** World text rendering with no cull */
    public static final RenderType WORLD_TEXT_NO_CULL = RenderType.create(
            "manta_world_text_no_cull",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
            VertexFormat.Mode.QUADS,
            786432,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_TEXT_SHADER)
                    .setTextureState(new TextureStateShard(WHITE_TEX, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );

    /** Lines that render through blocks */
    public static final RenderType LINES_THROUGH_BLOCKS = RenderType.create(
            "manta_lines_through_blocks",
            DefaultVertexFormat.POSITION_COLOR_NORMAL,
            VertexFormat.Mode.LINES, 1536,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_LINES_SHADER)
                    .setLineState(new LineStateShard(OptionalDouble.empty()))
                    .setLayeringState(VIEW_OFFSET_Z_LAYERING)
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setOutputState(ITEM_ENTITY_TARGET)
                    .setDepthTestState(NO_DEPTH_TEST)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );
}
