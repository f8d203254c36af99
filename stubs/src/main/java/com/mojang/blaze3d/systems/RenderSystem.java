// Stand-in for Minecraft's RenderSystem: the render state the code sets (shader colour and texture, blending,
// scissor, projection). No GL is called: draws fill the pixels of the bound RenderTarget, and the projection maps
// GUI units to its clip space, which spans the whole target (by default the game's GUI projection of the window).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class RenderSystem {
    private static final Map<Integer, NativeImage> TEXTURES = new HashMap<>();
    private static final Map<Integer, RenderTarget> TARGET_TEXTURES = new HashMap<>();
    private static RenderTarget writeTarget;
    private static Matrix4f projection;
    private static VertexSorting vertexSorting = VertexSorting.ORTHOGRAPHIC_Z;
    private static int[] scissor;
    private static int shaderTexture;
    private static final float[] SHADER_COLOR = {1, 1, 1, 1};

    private RenderSystem() {
    }

    public static boolean isOnRenderThread() {
        return Minecraft.getInstance().isSameThread();
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int unit, int textureId) {
        if (unit == 0) shaderTexture = textureId;
    }

    public static void setShaderTexture(int unit, ResourceLocation location) {
        if (unit == 0) shaderTexture = Minecraft.getInstance().getTextureManager().getTexture(location).getId();
    }

    public static void bindTexture(int textureId) {
        shaderTexture = textureId;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    /** Scissor box in window pixels, origin at the bottom left as in GL. */
    public static void enableScissor(int x, int y, int width, int height) {
        RenderTarget target = getWriteTarget();
        int top = target.height - (y + height);
        scissor = new int[] {x, top, x + width, top + height};
    }

    public static void disableScissor() {
        scissor = null;
    }

    /** The scissor box as {x0, y0, x1, y1} in target pixels from the top left, within the target. */
    public static int[] getScissorBox(int width, int height) {
        if (scissor == null) return new int[] {0, 0, width, height};
        return new int[] {Math.max(0, scissor[0]), Math.max(0, scissor[1]),
                Math.min(width, scissor[2]), Math.min(height, scissor[3])};
    }

    public static Matrix4f getProjectionMatrix() {
        if (projection == null) {
            Window window = Minecraft.getInstance().getWindow();
            return new Matrix4f().setOrtho(0, (float) (window.getWidth() / window.getGuiScale()),
                    (float) (window.getHeight() / window.getGuiScale()), 0, 1000, 21000);
        }
        return projection;
    }

    /** Vertices are drawn without a model-view transform here: the identity. */
    public static Matrix4f getModelViewMatrix() {
        return new Matrix4f();
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    /** A vertex position after the projection, in pixels of the bound target (top left origin). */
    public static float[] toPixels(float[] vertex) {
        Vector4f p = getProjectionMatrix().transform(new Vector4f(vertex[0], vertex[1], vertex[2], 1));
        RenderTarget target = getWriteTarget();
        return new float[] {(p.x() / p.w() + 1) / 2 * target.width, (1 - p.y() / p.w()) / 2 * target.height};
    }

    public static void setWriteTarget(RenderTarget target) {
        writeTarget = target;
    }

    public static RenderTarget getWriteTarget() {
        return writeTarget != null ? writeTarget : Minecraft.getInstance().getMainRenderTarget();
    }

    /** Texture table keyed by texture id; TextureManager and DynamicTexture fill it. */
    public static void putTexture(int id, NativeImage image) {
        TEXTURES.put(id, image);
    }

    public static void releaseTexture(int id) {
        TEXTURES.remove(id);
    }

    public static NativeImage getTextureImage(int id) {
        return TEXTURES.get(id);
    }

    public static NativeImage getShaderTextureImage() {
        return TEXTURES.get(shaderTexture);
    }

    /** Render targets' colour buffers, keyed by their texture id. */
    public static void putTargetTexture(int id, RenderTarget target) {
        TARGET_TEXTURES.put(id, target);
    }

    public static void releaseTargetTexture(int id) {
        TARGET_TEXTURES.remove(id);
    }

    public static RenderTarget getShaderTextureTarget() {
        return TARGET_TEXTURES.get(shaderTexture);
    }
}
