package com.ixleria.api.debug;

import com.ixleria.api.screen.JsonLayoutPlainScreen;
import com.ixleria.api.screen.JsonLayoutScreen;
import com.ixleria.internal.AnimatedNode;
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
 * Offscreen-renders a {@link Screen} into a {@link NativeImage}.
 *
 * <p>How it works:
 * <ol>
 *   <li>Bind an offscreen {@link TextureTarget} as the current target.</li>
 *   <li>Call {@code Screen.init(...)} so widgets are laid out at the requested
 *       size, set an ortho projection for that size, then
 *       {@code Screen.render(...)} draws into the bound target via a
 *       freshly-built {@link GuiGraphics}.</li>
 *   <li>{@code NativeImage.downloadTexture(0, false)} copies the RGBA bytes
 *       out and is flipped vertically.</li>
 *   <li>Restore the main target / projection / GUI size.</li>
 * </ol>
 *
 * <p>Must be called on the render thread.
 */
public final class GuiScreenCapture {
    private static final Logger LOGGER = LoggerFactory.getLogger("BelugaExperience-GuiScreenCapture");

    private GuiScreenCapture() {
    }

    /**
     * Renders {@code screen} into a new 1:1 {@link NativeImage}. Must be called
     * on the render thread.
     */
    public static NativeImage capture(Screen screen, int widthPixels, int heightPixels) {
        return capture(screen, widthPixels, heightPixels, 1);
    }

    /**
     * Result of {@link #captureVisibleContent}: the cropped image plus the
     * logical size of the cropped area (before the image is rasterised at
     * {@link #scale}x).
     */
    public record CaptureResult(NativeImage image, int logicalWidth, int logicalHeight, int scale) {
    }

    /**
     * Renders the screen at its current size and crops the result to the
     * screen's declared visible content bounds (or the whole screen if it
     * declares none).
     *
     * <p>The image is rendered at {@code requestedScale}x (clamped 1–4). The
     * {@code image} is owned by the caller (close it when done).
     */
    public static CaptureResult captureVisibleContent(Screen screen, int requestedScale) {
        if (screen == null) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!RenderSystem.isOnRenderThread()) {
            LOGGER.warn("[GuiScreenCapture] captureVisibleContent() called off render thread; aborting");
            return null;
        }
        int scale = clampScale(requestedScale);
        int width = screen.width > 0 ? screen.width : minecraft.getWindow().getGuiScaledWidth();
        int height = screen.height > 0 ? screen.height : minecraft.getWindow().getGuiScaledHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        NativeImage full = renderLiveScreen(screen, width, height, scale);
        if (full == null) {
            return null;
        }
        // visible bounds are in logical GUI px; scale them to image px.
        int[] logical = clampBounds(visibleBounds(screen, width, height), width, height);
        NativeImage cropped = crop(full, logical[0] * scale, logical[1] * scale, logical[2] * scale, logical[3] * scale);
        return new CaptureResult(cropped, logical[2], logical[3], scale);
    }

    public static NativeImage capture(Screen screen, int widthPixels, int heightPixels, int scale) {
        if (screen == null || widthPixels <= 0 || heightPixels <= 0) {
            return null;
        }
        if (scale < 1) {
            scale = 1;
        }
        if (scale > 4) {
            scale = 4;
        }
        int imageWidth = widthPixels * scale;
        int imageHeight = heightPixels * scale;
        Minecraft minecraft = Minecraft.getInstance();
        if (!RenderSystem.isOnRenderThread()) {
            LOGGER.warn("[GuiScreenCapture] capture() called off render thread; aborting");
            return null;
        }

        RenderTarget offscreen = null;
        RenderTarget savedTarget = minecraft.getMainRenderTarget();
        Matrix4f savedProjection = RenderSystem.getProjectionMatrix();
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        int savedScreenWidth = screen.width;
        int savedScreenHeight = screen.height;
        try {
            offscreen = new TextureTarget(imageWidth, imageHeight, true, Minecraft.ON_OSX);
            offscreen.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            offscreen.clear(Minecraft.ON_OSX);
            offscreen.bindWrite(true);

            AnimatedNode.completeNewAnimationsFor2(600L);

            screen.init(minecraft, widthPixels, heightPixels);

            Matrix4f ortho = new Matrix4f().setOrtho(0.0F, widthPixels, heightPixels, 0.0F, -1000.0F, 1000.0F);
            RenderSystem.setProjectionMatrix(ortho, VertexSorting.ORTHOGRAPHIC_Z);

            PoseStack poseStack = new PoseStack();
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            screen.render(graphics, -1073741824, -1073741824, 0.0F);
            graphics.flush();

            NativeImage image = new NativeImage(imageWidth, imageHeight, false);
            RenderSystem.bindTexture(offscreen.getColorTextureId());
            image.downloadTexture(0, false);
            image.flipY();
            return image;
        } catch (Throwable throwable) {
            LOGGER.error("[GuiScreenCapture] capture failed: {}", throwable.getMessage(), throwable);
            return null;
        } finally {
            if (offscreen != null) {
                offscreen.destroyBuffers();
            }
            savedTarget.bindWrite(true);
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            if (savedScreenWidth > 0 && savedScreenHeight > 0) {
                try {
                    screen.init(minecraft, savedScreenWidth, savedScreenHeight);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Writes {@code image} to {@code destination} as a PNG, closing the image. */
    public static boolean savePng(NativeImage image, Path destination) {
        if (image == null || destination == null) {
            return false;
        }
        try {
            Files.createDirectories(destination.getParent());
            image.writeToFile(destination);
            return true;
        } catch (IOException exception) {
            LOGGER.error("[GuiScreenCapture] savePng failed: {}", exception.getMessage());
            return false;
        } finally {
            image.close();
        }
    }

    /** Convenience: render + write in one call. */
    public static boolean captureAndSave(Screen screen, int widthPixels, int heightPixels, Path destination) {
        NativeImage image = capture(screen, widthPixels, heightPixels);
        if (image == null) {
            return false;
        }
        return savePng(image, destination);
    }

    private static int clampScale(int requestedScale) {
        if (requestedScale < 1) {
            return 1;
        }
        return Math.min(requestedScale, 4);
    }

    /** Renders the screen at its current layout at {@code scale}x, without re-initialising it. */
    private static NativeImage renderLiveScreen(Screen screen, int widthPixels, int heightPixels, int scale) {
        Minecraft minecraft = Minecraft.getInstance();
        RenderTarget offscreen = null;
        RenderTarget savedTarget = minecraft.getMainRenderTarget();
        Matrix4f savedProjection = RenderSystem.getProjectionMatrix();
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        int imageWidth = widthPixels * scale;
        int imageHeight = heightPixels * scale;
        try {
            offscreen = new TextureTarget(imageWidth, imageHeight, true, Minecraft.ON_OSX);
            offscreen.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            offscreen.clear(Minecraft.ON_OSX);
            offscreen.bindWrite(true);
            // Draw at LOGICAL GUI res; the ortho maps it onto the bigger
            // target, so everything renders at `scale`x resolution.
            Matrix4f ortho = new Matrix4f().setOrtho(0.0F, widthPixels, heightPixels, 0.0F, -1000.0F, 1000.0F);
            RenderSystem.setProjectionMatrix(ortho, VertexSorting.ORTHOGRAPHIC_Z);
            GuiGraphics graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            screen.render(graphics, -1073741824, -1073741824, 0.0F);
            graphics.flush();
            NativeImage image = new NativeImage(imageWidth, imageHeight, false);
            RenderSystem.bindTexture(offscreen.getColorTextureId());
            image.downloadTexture(0, false);
            image.flipY();
            return image;
        } catch (Throwable throwable) {
            LOGGER.error("[GuiScreenCapture] live capture failed: {}", throwable.getMessage(), throwable);
            return null;
        } finally {
            if (offscreen != null) {
                offscreen.destroyBuffers();
            }
            savedTarget.bindWrite(true);
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
        }
    }

    private static int[] visibleBounds(Screen screen, int widthPixels, int heightPixels) {
        if (screen instanceof JsonLayoutPlainScreen plainScreen) {
            return plainScreen.visibleContentBounds();
        }
        if (screen instanceof JsonLayoutScreen layoutScreen) {
            return layoutScreen.visibleContentBounds();
        }
        return new int[]{0, 0, widthPixels, heightPixels};
    }

    private static int[] clampBounds(int[] bounds, int widthPixels, int heightPixels) {
        if (bounds == null || bounds.length < 4) {
            return new int[]{0, 0, widthPixels, heightPixels};
        }
        int x0 = Math.max(0, Math.min(widthPixels, bounds[0]));
        int y0 = Math.max(0, Math.min(heightPixels, bounds[1]));
        int x1 = Math.max(0, Math.min(widthPixels, bounds[0] + Math.max(1, bounds[2])));
        int y1 = Math.max(0, Math.min(heightPixels, bounds[1] + Math.max(1, bounds[3])));
        if (x1 <= x0 || y1 <= y0) {
            return new int[]{0, 0, widthPixels, heightPixels};
        }
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    /** Returns a new tightly-cropped image; closes {@code source}. */
    private static NativeImage crop(NativeImage source, int left, int top, int width, int height) {
        if (left == 0 && top == 0 && width == source.getWidth() && height == source.getHeight()) {
            return source;
        }
        NativeImage cropped = new NativeImage(source.format(), width, height, false);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                cropped.setPixelRGBA(x, y, source.getPixelRGBA(left + x, top + y));
            }
        }
        source.close();
        return cropped;
    }
}
