/*
 * Carries the immutable per-frame inputs that render nodes receive while walking a node tree, plus
 * the CanvasSink all node draws go through. The surface is a ClippedGuiRenderer built from the
 * pose stack, buffer source, emissive flag, alpha and clip when both pose stack and buffer source
 * are set, and otherwise a ScreenCanvas over the GuiGraphics and alpha. Child contexts come from
 * copy methods: translation copies shift only the mouse position and share the surface, while clip
 * and alpha copies rebuild the surface so the new values reach the drawing. softwarePose can only
 * be set through the private constructor, so every public constructor leaves it null and copies
 * carry it forward unchanged.
 */
package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutHandler;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/** Render state bundle for RenderNode tree walk. */
public final class RenderContext {
    public final GuiGraphics g;
    public final Font font;
    public final int mouseX, mouseY;
    public final JsonLayoutHandler handler;
    /**
     * Set to -1 by both static factories.
     */
    public final int repeatIndex;
    public final PoseStack poseStack;
    public final MultiBufferSource bufferSource;
    /**
     * Reaches drawing only through a ClippedGuiRenderer; a ScreenCanvas is not given it.
     */
    public final boolean emissive;
    /**
     * Like scissorEntryMat below, it is handed only to a ClippedGuiRenderer when the surface is
     * built.
     */
    public final float[] worldClipBox;
    public final Matrix4f scissorEntryMat;
    /** Cumulative subtree alpha. */
    public final float currentAlpha;
    /** All node draws go through this. */
    public final CanvasSink surface;
    private final PoseStack softwarePose;

    public RenderContext(GuiGraphics g, Font font, int mouseX, int mouseY,
                          JsonLayoutHandler handler, int repeatIndex,
                          PoseStack poseStack, MultiBufferSource bufferSource,
                          boolean emissive, float[] worldClipBox, Matrix4f scissorEntryMat,
                          float currentAlpha, CanvasSink surface) {
        // Public entry for a caller-supplied surface; softwarePose is set to null.
        this(g, font, mouseX, mouseY, handler, repeatIndex, poseStack, bufferSource,
                emissive, worldClipBox, scissorEntryMat, currentAlpha, surface, null);
    }

    private RenderContext(GuiGraphics g, Font font, int mouseX, int mouseY,
                          JsonLayoutHandler handler, int repeatIndex,
                          PoseStack poseStack, MultiBufferSource bufferSource,
                          boolean emissive, float[] worldClipBox, Matrix4f scissorEntryMat,
                          float currentAlpha, CanvasSink surface, PoseStack softwarePose) {
        this.g = g;
        this.font = font;
        this.mouseX = mouseX; this.mouseY = mouseY;
        this.handler = handler;
        this.repeatIndex = repeatIndex;
        this.poseStack = poseStack;
        this.bufferSource = bufferSource;
        this.emissive = emissive;
        this.worldClipBox = worldClipBox;
        this.scissorEntryMat = scissorEntryMat;
        this.currentAlpha = currentAlpha;
        this.surface = surface;
        this.softwarePose = softwarePose;
    }

    /**
     * Precedence is the GuiGraphics pose, then the explicit poseStack, then softwarePose; null
     * comes back when all three are absent.
     */
    public PoseStack getPoseStack() {
        if (g != null) return g.pose();
        return poseStack != null ? poseStack : softwarePose;
    }

    /** Builds the surface from the pose/buffer pair, or from GuiGraphics otherwise. */
    public RenderContext(GuiGraphics g, Font font, int mouseX, int mouseY,
                         JsonLayoutHandler handler, int repeatIndex,
                         PoseStack poseStack, MultiBufferSource bufferSource,
                         boolean emissive, float[] worldClipBox, Matrix4f scissorEntryMat,
                         float currentAlpha) {
        // The surface is built from the same alpha, clip and emissive values stored on this
        // context, so fields and drawing agree.
        this(g, font, mouseX, mouseY, handler, repeatIndex,
             poseStack, bufferSource, emissive, worldClipBox, scissorEntryMat,
             currentAlpha, createSurface(g, poseStack, bufferSource,
                     emissive, currentAlpha, worldClipBox, scissorEntryMat));
    }

    private static CanvasSink createSurface(GuiGraphics g, PoseStack poseStack,
                                          MultiBufferSource bufferSource, boolean emissive,
                                          float currentAlpha, float[] worldClipBox,
                                          Matrix4f scissorEntryMat) {
        // Both buffers are required; with only one set, the fallback ScreenCanvas receives g as
        // given, even when it is null.
        if (poseStack != null && bufferSource != null) {
            return new ClippedGuiRenderer(poseStack, bufferSource, emissive,
                    currentAlpha, worldClipBox, scissorEntryMat);
        }
        return new ScreenCanvas(g, currentAlpha);
    }

    /** Full-alpha constructor. */
    public RenderContext(GuiGraphics g, Font font, int mouseX, int mouseY,
                         JsonLayoutHandler handler, int repeatIndex,
                         PoseStack poseStack, MultiBufferSource bufferSource,
                         boolean emissive, float[] worldClipBox, Matrix4f scissorEntryMat) {
        // Uses alpha 1.0, so the surface draws without any opacity reduction.
        this(g, font, mouseX, mouseY, handler, repeatIndex,
                poseStack, bufferSource, emissive, worldClipBox, scissorEntryMat, 1.0f);
    }

    /** GUI-only constructor. */
    public RenderContext(GuiGraphics g, Font font, int mouseX, int mouseY,
                         JsonLayoutHandler handler, int repeatIndex) {
        // With no pose stack or buffer source the surface is always a ScreenCanvas; emissive is
        // fixed to true.
        this(g, font, mouseX, mouseY, handler, repeatIndex,
             null, null, true, null, null);
    }

    /** Factory for the GUI paths. */
    public static RenderContext forGui(GuiGraphics g, Font font,
                                       int mouseX, int mouseY,
                                       JsonLayoutHandler handler) {
        // Same as the GUI-only constructor with repeatIndex -1.
        return new RenderContext(g, font, mouseX, mouseY, handler,
                -1, null, null, true, null, null);
    }

    /** Pose/buffer path without GuiGraphics or mouse position. */
    public static RenderContext forPose(PoseStack poseStack,
                                        MultiBufferSource bufferSource,
                                        Font font,
                                        JsonLayoutHandler handler,
                                        boolean emissive) {
        // Mouse -1,-1 fails the hover test of any rect whose left and top edges are at or beyond
        // zero, so those never see hover.
        return new RenderContext(null, font, -1, -1, handler, -1,
                poseStack, bufferSource, emissive, null, null);
    }

    /** True when both the pose stack and the buffer source are set. */
    public boolean hasRenderBuffers() {
        return poseStack != null && bufferSource != null;
    }

    public RenderContext translated(int dx, int dy) {
        // Subtracting the offset moves the mouse into the child's local space: mouse (50,30)
        // translated by (10,5) becomes (40,25). The surface is shared unchanged, so drawing itself
        // is not shifted here.
        return new RenderContext(g, font, mouseX - dx, mouseY - dy, handler, repeatIndex,
                poseStack, bufferSource, emissive, worldClipBox, scissorEntryMat,
                currentAlpha, surface, softwarePose);
    }

    public RenderContext translatedWithRepeat(int dx, int dy, int newRepeatIndex) {
        // Same as translated but replaces the repeat index for the child subtree.
        return new RenderContext(g, font, mouseX - dx, mouseY - dy, handler, newRepeatIndex,
                poseStack, bufferSource, emissive, worldClipBox, scissorEntryMat,
                currentAlpha, surface, softwarePose);
    }

    /** Copy with a new clip; rebuilds the surface unless neither g nor poseStack is set. */
    public RenderContext withClip(float[] worldClipBox, Matrix4f scissorEntryMat) {
        // When neither g nor poseStack is set, the existing surface is reused, so the new clip is
        // stored on the context but not built into a surface.
        boolean softwarePoseOnly = g == null && poseStack == null;
        CanvasSink nextSurface = softwarePoseOnly
                ? surface
                : createSurface(g, poseStack, bufferSource, emissive,
                        currentAlpha, worldClipBox, scissorEntryMat);
        return new RenderContext(g, font, mouseX, mouseY, handler, repeatIndex,
                poseStack, bufferSource, emissive, worldClipBox, scissorEntryMat,
                currentAlpha, nextSurface, softwarePose);
    }

    /**
     * Opacity composite: multiplies the current alpha by scale.
     * Rebuilds the surface unless neither g nor poseStack is set.
     */
    public RenderContext withAlpha(float scale) {
        // Alpha compounds down the tree: a context at 0.5 given withAlpha(0.5) yields 0.25.
        float next = currentAlpha * scale;
        boolean softwarePoseOnly = g == null && poseStack == null;
        CanvasSink nextSurface = softwarePoseOnly
                ? surface
                : createSurface(g, poseStack, bufferSource, emissive,
                        next, worldClipBox, scissorEntryMat);
        return new RenderContext(g, font, mouseX, mouseY, handler, repeatIndex,
                poseStack, bufferSource, emissive, worldClipBox, scissorEntryMat,
                next, nextSurface, softwarePose);
    }

    /** Rect fill on GuiGraphics; does nothing without it. */
    public void fillRect(int x, int y, int w, int h, int argb) {
        // GuiGraphics.fill takes corner coordinates, hence x+w and y+h; this goes straight to
        // GuiGraphics, so currentAlpha and the clip are not applied.
        if (g != null) g.fill(x, y, x + w, y + h, argb);
    }
}
