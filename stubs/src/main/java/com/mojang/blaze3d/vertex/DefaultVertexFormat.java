// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts the code names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Each format here carries only a name, unlike Minecraft's, which list their vertex elements.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");
    public static final VertexFormat POSITION_COLOR_TEX_LIGHTMAP = new VertexFormat("position_color_tex_lightmap");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
}
