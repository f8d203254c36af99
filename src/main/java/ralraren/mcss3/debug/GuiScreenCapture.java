/*
 * Renders a Minecraft Screen into an offscreen transparent framebuffer and reads the pixels back
 * as a NativeImage, at 1 to 4 times the logical size. capture re-lays out the screen at a
 * requested size and restores its previous size afterwards, while captureVisibleContent draws the
 * screen as it stands and crops to the bounds the screen reports. Both must run on the render
 * thread, save and restore the main render target and projection around the draw, and pass
 * ownership of the returned image to the caller; savePng closes it.
 */
package ralraren.mcss3.debug;

import ralraren.mcss3.screen.JsonLayoutPlainScreen;
import ralraren.mcss3.screen.JsonLayoutScreen;

import com.ixleria.internal.AnimatedLayoutNode;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen を ARGB PNG として出力する capture 基盤。
 *
 * <p>「FBO に render → NativeImage.downloadTexture」パターンを MCSS3 画面と
 * 任意の vanilla Screen の両方に適用でき、scale 指定（1..4）で高解像度でも撮影できる。
 *
 * <p>{@link #capture(Screen, int, int, int)} は init 前に
 * {@link AnimatedLayoutNode#completeNewAnimationsFor(long)} を 1 回呼んでから layout する。
 *
 * <h3>使い方</h3>
 *
 * <pre>{@code
 *   // Screen 1080x1920 を 2 倍 scale でキャプチャ (2160x3840 画像)
 *   NativeImage img = GuiScreenCapture.capture(screen, 1080, 1920, 2);
 *   GuiScreenCapture.savePng(img, Path.of("/abs/out.png"));
 * }</pre>
 */
public final class GuiScreenCapture {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelugaExperience-GuiScreenCapture");

    private GuiScreenCapture() {
    }

    /**
     * 可視領域キャプチャの結果。
     *
     * @param image         切り出した画像（呼び出し元が close する）
     * @param logicalWidth  切り出し領域の論理幅
     * @param logicalHeight 切り出し領域の論理高さ
     * @param scale         出力解像度倍率（1..4）
     */
    public record CaptureResult(NativeImage image, int logicalWidth, int logicalHeight, int scale) {
    }

    /** scale 1 で {@link #capture(Screen, int, int, int)} を呼ぶ。 */
    public static NativeImage capture(Screen screen, int width, int height) {
        // captureAndSave goes through this overload, so the files it writes are always at scale 1.
        return capture(screen, width, height, 1);
    }

    /**
     * Render the live Screen as it is (without re-init) and crop the image to its
     * visible content bounds.
     *
     * <p>The caller must close {@link CaptureResult#image()}.</p>
     */
    public static CaptureResult captureVisibleContent(Screen screen, int scale) {
        if (screen == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) {
            LOGGER.warn("[GuiScreenCapture] captureVisibleContent() called off render thread; aborting");
            return null;
        }

        // Logical size prefers the screen's own width and height and falls back to the window's
        // GUI-scaled size while the screen still reports 0.
        int safeScale = clampScale(scale);
        int logicalW = screen.width > 0 ? screen.width : mc.getWindow().getGuiScaledWidth();
        int logicalH = screen.height > 0 ? screen.height : mc.getWindow().getGuiScaledHeight();
        if (logicalW <= 0 || logicalH <= 0) return null;

        NativeImage full = renderLiveScreen(screen, logicalW, logicalH, safeScale);
        if (full == null) return null;

        // Bounds are logical {x, y, width, height} and are multiplied by scale to reach
        // framebuffer pixels; e.g. scale 2 turns {10, 20, 100, 50} into a 200x100 crop at 20,40.
        int[] bounds = clampBounds(visibleBounds(screen, logicalW, logicalH), logicalW, logicalH);
        NativeImage cropped = crop(full,
                bounds[0] * safeScale, bounds[1] * safeScale,
                bounds[2] * safeScale, bounds[3] * safeScale);
        // The recorded width and height are the logical crop size, not the image's pixel size.
        return new CaptureResult(cropped, bounds[2], bounds[3], safeScale);
    }

    /**
     * Screen を FBO にレンダして ARGB NativeImage を返す。
     *
     * @param screen   対象 Screen
     * @param width    Screen のレイアウト幅 (GUI-scaled px)
     * @param height   Screen のレイアウト高さ
     * @param scale    出力解像度倍率 (1..4)。FBO サイズ = width*scale × height*scale。
     * @return 呼び出し元が {@link NativeImage#close()} すべき画像。失敗時 null。
     */
    public static NativeImage capture(Screen screen, int width, int height, int scale) {
        if (screen == null || width <= 0 || height <= 0) return null;
        // Clamped to the same 1..4 range as clampScale; e.g. 1080x1920 at scale 2 needs a
        // 2160x3840 framebuffer.
        if (scale < 1) scale = 1;
        if (scale > 4) scale = 4;
        int fbW = width * scale;
        int fbH = height * scale;

        Minecraft mc = Minecraft.getInstance();
        // Checked before any GL object is created, so an off-thread call returns null without
        // touching render state.
        if (!RenderSystem.isOnRenderThread()) {
            LOGGER.warn("[GuiScreenCapture] capture() called off render thread; aborting");
            return null;
        }

        // 状態保存
        RenderTarget mainTarget = mc.getMainRenderTarget();
        // Captured before the try so the finally block can restore the main target and projection
        // whatever happens.
        Matrix4f prevProj = RenderSystem.getProjectionMatrix();
        com.mojang.blaze3d.vertex.VertexSorting prevSort = RenderSystem.getVertexSorting();

        RenderTarget fbo = null;
        // Remembered because init below resizes the screen, and the finally block lays it out
        // again at this size.
        int prevScreenW = screen.width, prevScreenH = screen.height;
        try {
            // 1. FBO 作成 + bind
            fbo = new TextureTarget(fbW, fbH, true, Minecraft.ON_OSX);
            // Clear colour has zero alpha, so pixels the screen does not draw stay transparent in
            // the PNG.
            fbo.setClearColor(0f, 0f, 0f, 0f);
            fbo.clear(Minecraft.ON_OSX);
            fbo.bindWrite(true);

            // 2. 保留中のアニメーションを確定させてから、Screen を指定サイズで layout
            AnimatedLayoutNode.completeNewAnimationsFor(600L);
            screen.init(mc, width, height);

            // 3. ortho projection を論理サイズに
            RenderSystem.setProjectionMatrix(
                new Matrix4f().setOrtho(0, width, height, 0, -1000, 1000),
                VertexSorting.ORTHOGRAPHIC_Z);

            // 4. GuiGraphics で render (画面外のマウス座標 = hover なし)
            PoseStack pose = new PoseStack();
            // The ortho projection spans the logical size, so GUI coordinates fill the whole
            // scaled framebuffer and scale only raises resolution.
            GuiGraphics gg = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            // Mouse at -1073741824 on both axes lies far outside any widget, so nothing is drawn
            // as hovered.
            screen.render(gg, -1073741824, -1073741824, 0f);
            // Flushing pushes the batched geometry into the bound framebuffer before the
            // read-back.
            gg.flush();

            // 5. FBO の色テクスチャを読み出す
            NativeImage out = new NativeImage(fbW, fbH, false);
            // Reads mip level 0 of the framebuffer's colour texture into out.
            RenderSystem.bindTexture(fbo.getColorTextureId());
            out.downloadTexture(0, false);

            // Y 反転 (GL は下原点, PNG は上原点)
            out.flipY();
            return out;
        } catch (Throwable t) {
            // Any throwable yields null, and the finally block still restores state.
            LOGGER.error("[GuiScreenCapture] capture failed: {}", t.getMessage(), t);
            return null;
        } finally {
            // 状態復元
            if (fbo != null) fbo.destroyBuffers();
            // Rebinding the main target and old projection lets normal frame drawing continue
            // where it expects after the capture.
            mainTarget.bindWrite(true);
            RenderSystem.setProjectionMatrix(prevProj, prevSort);
            // A screen never laid out before (size 0) is not re-initialised; errors from this
            // re-init are swallowed so they cannot replace the return value.
            if (prevScreenW > 0 && prevScreenH > 0) {
                try { screen.init(mc, prevScreenW, prevScreenH); } catch (Throwable ignored) {}
            }
        }
    }

    /** NativeImage を指定パスへ PNG で保存し、画像を close する。 */
    public static boolean savePng(NativeImage image, Path outPath) {
        if (image == null || outPath == null) return false;
        try {
            Path parent = outPath.getParent();
            if (parent != null) {
                // Missing parent directories are created first so a fresh output path can be
                // written.
                Files.createDirectories(parent);
            }
            image.writeToFile(outPath);
            return true;
        } catch (IOException e) {
            LOGGER.error("[GuiScreenCapture] savePng failed: {}", e.getMessage());
            return false;
        } finally {
            // Closed in finally, so the image is released whether the write succeeded or not;
            // callers must not use it afterwards.
            image.close();
        }
    }

    /** capture + savePng のショートカット。 */
    public static boolean captureAndSave(Screen screen, int width, int height, Path outPath) {
        NativeImage img = capture(screen, width, height);
        if (img == null) return false;
        return savePng(img, outPath);
    }

    private static int clampScale(int scale) {
        if (scale < 1) return 1;
        return Math.min(scale, 4);
    }

    /**
     * Same draw and read-back as capture, but with no init calls, so the screen's current layout
     * and animation state is what gets captured.
     */
    private static NativeImage renderLiveScreen(Screen screen, int width, int height, int scale) {
        Minecraft mc = Minecraft.getInstance();
        RenderTarget mainTarget = mc.getMainRenderTarget();
        Matrix4f prevProj = RenderSystem.getProjectionMatrix();
        com.mojang.blaze3d.vertex.VertexSorting prevSort = RenderSystem.getVertexSorting();
        RenderTarget fbo = null;
        int fbW = width * scale, fbH = height * scale;

        try {
            fbo = new TextureTarget(fbW, fbH, true, Minecraft.ON_OSX);
            fbo.setClearColor(0f, 0f, 0f, 0f);
            fbo.clear(Minecraft.ON_OSX);
            fbo.bindWrite(true);
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0, width, height, 0, -1000, 1000),
                    VertexSorting.ORTHOGRAPHIC_Z);
            GuiGraphics gg = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            screen.render(gg, -1073741824, -1073741824, 0f);
            gg.flush();

            NativeImage out = new NativeImage(fbW, fbH, false);
            RenderSystem.bindTexture(fbo.getColorTextureId());
            out.downloadTexture(0, false);
            out.flipY();
            return out;
        } catch (Throwable t) {
            LOGGER.error("[GuiScreenCapture] live capture failed: {}", t.getMessage(), t);
            return null;
        } finally {
            if (fbo != null) fbo.destroyBuffers();
            mainTarget.bindWrite(true);
            RenderSystem.setProjectionMatrix(prevProj, prevSort);
        }
    }

    private static int[] visibleBounds(Screen screen, int width, int height) {
        if (screen instanceof JsonLayoutPlainScreen plain) {
            return plain.visibleContentBounds();
        }
        if ((Object) screen instanceof JsonLayoutScreen scoped) {
            return scoped.visibleContentBounds();
        }
        // Screens of any other type are treated as fully visible.
        return new int[]{0, 0, width, height};
    }

    private static int[] clampBounds(int[] raw, int width, int height) {
        // Worked: raw {-5, 10, 50, 0} in a 100x80 screen gives x0 0, y0 10, x1 45, y1 11, so {0,
        // 10, 45, 1}; sizes below 1 are raised to 1, and an empty result falls back to the full
        // screen.
        if (raw == null || raw.length < 4) return new int[]{0, 0, width, height};
        int x0 = Math.max(0, Math.min(width, raw[0]));
        int y0 = Math.max(0, Math.min(height, raw[1]));
        int x1 = Math.max(0, Math.min(width, raw[0] + Math.max(1, raw[2])));
        int y1 = Math.max(0, Math.min(height, raw[1] + Math.max(1, raw[3])));
        if (x1 <= x0 || y1 <= y0) return new int[]{0, 0, width, height};
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    private static NativeImage crop(NativeImage src, int x, int y, int w, int h) {
        // A full-size region returns src itself; otherwise src is closed after copying, so the
        // caller always owns exactly the image returned.
        if (x == 0 && y == 0 && w == src.getWidth() && h == src.getHeight()) return src;
        NativeImage out = new NativeImage(src.format(), w, h, false);
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) out.setPixelRGBA(xx, yy, src.getPixelRGBA(x + xx, y + yy));
        }
        src.close();
        return out;
    }
}
