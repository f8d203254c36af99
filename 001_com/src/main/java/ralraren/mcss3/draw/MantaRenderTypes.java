/*
 * Builds two render types with back-face culling turned off: one for flat colored GUI quads and
 * one for lit, textured text quads in the world. Extending RenderType only gives access to its
 * protected create factory and shard constants.
 */
package ralraren.mcss3.draw;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * 禁用背面剔除的 GUI 与世界文字渲染类型
 */
public final class MantaRenderTypes extends RenderType {

    /**
     * Colored quads use the GUI shader, translucent blending and a less-or-equal depth test.
     * NO_CULL keeps quads visible whichever way their winding faces, such as after a negative
     * scale.
     */
    public static final RenderType GUI_NO_CULL = create(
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
     * A plain white texture, so the text shader's sampled color leaves the vertex color in
     * control.
     */
    private static final ResourceLocation WHITE_TEX = ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    /**
     * The false and true map to affectsCrumbling and sortOnUpload, so translucent quads get sorted
     * at upload. LIGHTMAP lets world light dim the text.
     */
    public static final RenderType WORLD_TEXT_NO_CULL = create(
            "manta_world_text_no_cull",
            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
            VertexFormat.Mode.QUADS,
            786432,
            false,
            true,
            CompositeState.builder()
                    .setShaderState(RENDERTYPE_TEXT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(WHITE_TEX, false, false))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(LIGHTMAP)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)
    );

    /**
     * This constructor is private and never called.
     */
    private MantaRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                             int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                             Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }
}
