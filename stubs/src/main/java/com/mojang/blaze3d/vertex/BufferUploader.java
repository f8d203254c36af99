// Stand-in for Minecraft's BufferUploader: draws a finished mesh with the current shader state, here by filling
// its primitives into the render target's pixels.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        NativeImage texture = RenderSystem.getShaderTextureImage();
        boolean textured = mesh.format != DefaultVertexFormat.POSITION_COLOR;
        draw(mesh, textured ? texture : null);
    }

    /** Fills the mesh's primitives into the target RenderSystem writes to; texture may be null. */
    public static void draw(MeshData mesh, NativeImage texture) {
        var target = RenderSystem.getWriteTarget();
        float[] tint = RenderSystem.getShaderColor();
        var v = mesh.vertices;
        switch (mesh.mode) {
            case QUADS -> {
                for (int i = 0; i + 3 < v.size(); i += 4) {
                    target.fillTriangle(v.get(i), v.get(i + 1), v.get(i + 2), texture, tint);
                    target.fillTriangle(v.get(i), v.get(i + 2), v.get(i + 3), texture, tint);
                }
            }
            case TRIANGLES -> {
                for (int i = 0; i + 2 < v.size(); i += 3) target.fillTriangle(v.get(i), v.get(i + 1), v.get(i + 2), texture, tint);
            }
            case TRIANGLE_STRIP -> {
                for (int i = 0; i + 2 < v.size(); i++) target.fillTriangle(v.get(i), v.get(i + 1), v.get(i + 2), texture, tint);
            }
            case TRIANGLE_FAN -> {
                for (int i = 1; i + 1 < v.size(); i++) target.fillTriangle(v.get(0), v.get(i), v.get(i + 1), texture, tint);
            }
            case LINES -> {
                for (int i = 0; i + 1 < v.size(); i += 2) target.drawLine(v.get(i), v.get(i + 1), tint);
            }
        }
    }
}
