/*
 * Draws an SVG icon in a rectangle, choosing the image, the tint and the drawing target each
 * frame. The image starts as parsedSvg and is replaced by a registry icon when an id binding and
 * handler exist and the lookup succeeds. The tint starts as currentColorArgb, may be overridden
 * through colorBinding, then is blended toward hoverColorArgb by hover progress. The rectangle is
 * fitted with IconCache.fitTransform and inkBounds. Drawing uses a GuiGraphics from WorldGuiCache
 * when one is acquired, otherwise the surface.
 */
package com.ixleria.internal;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a {@link SvgElement.Svg} into a layout-supplied rectangle,
 * fitted via the optional ink bounds.
 *
 * <p>The {@code colorBinding}/{@code currentColorArgb} supply the
 * {@code currentColor} tint used when drawing, so an icon's hue can be
 * changed at render time.</p>
 */
public final class SvgIcon implements RenderNode {

    public final SvgElement.Svg parsedSvg;
    public final Binding svgStringBinding;
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    public final String[] classes;
    public final float opacity;
    public final int currentColorArgb;
    public final Binding colorBinding;
    /** When its alpha is non-zero, this ARGB color is blended in by hover progress. */
    private int hoverColorArgb;
    /**
     * The ink bounds, including null, are passed unchanged to fitTransform, which decides how they
     * shape the fitted rectangle.
     */
    private float[] inkBounds;
    public final Binding iconIdBinding;
    public final String defaultIconId;
    /** Pre-flattened draws used on the surface path; null for icons resolved by id. */
    public final List<BundleFormat.DrawOp> draws;

    /**
     * There is one scratch array per thread, shared by every icon on that thread; render reads it
     * right after fitTransform fills it, before any other icon can overwrite it.
     */
    private static final ThreadLocal<float[]> FIT =
        ThreadLocal.withInitial(() -> new float[4]);

    /**
     * These setters mutate an otherwise final-field node and return this so they can be chained
     * after construction.
     */
    public SvgIcon setHoverColorArgb(int hoverColorArgb) {
        this.hoverColorArgb = hoverColorArgb;
        return this;
    }

    public SvgIcon setInkBounds(float[] inkBounds) {
        this.inkBounds = inkBounds;
        return this;
    }

    /**
     * Builds an icon from a fixed parsed SVG; the draws list is used only on the surface path, in
     * place of the SVG.
     */
    public SvgIcon(SvgElement.Svg parsedSvg, List<BundleFormat.DrawOp> draws,
            int x, int y, int w, int h,
            String[] classes, float opacity,
            int currentColorArgb, Binding colorBinding) {
        this.parsedSvg = parsedSvg;
        this.svgStringBinding = null;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.classes = classes == null ? new String[0] : classes;
        this.opacity = opacity;
        this.currentColorArgb = currentColorArgb;
        this.colorBinding = colorBinding;
        this.iconIdBinding = null;
        this.defaultIconId = null;
        this.draws = draws;
    }

    /**
     * Builds an icon that can be swapped by id at render time; draws is null, so the surface path
     * always draws the resolved SVG.
     */
    public SvgIcon(SvgElement.Svg parsedSvg, Binding iconIdBinding, String defaultIconId,
            int x, int y, int w, int h,
            String[] classes, float opacity,
            int currentColorArgb, Binding colorBinding) {
        this.parsedSvg = parsedSvg;
        this.svgStringBinding = null;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.classes = classes == null ? new String[0] : classes;
        this.opacity = opacity;
        this.currentColorArgb = currentColorArgb;
        this.colorBinding = colorBinding;
        this.iconIdBinding = iconIdBinding;
        this.defaultIconId = defaultIconId;
        this.draws = null;
    }

    @Override
    public void render(RenderContext u) {
        SvgElement.Svg svg = this.parsedSvg;
        if (iconIdBinding != null && u.handler != null) {
            // The id comes from getDynamicText with the classes and an empty default; a null or
            // empty result falls back to defaultIconId. If IconRegistry returns null, parsedSvg is
            // kept.
            String id = u.handler.getDynamicText(this.classes, "");
            if (id == null || id.isEmpty()) {
                id = this.defaultIconId;
            }
            SvgElement.Svg dynamicSvg = IconRegistry.getIcon(id);
            if (dynamicSvg != null) {
                svg = dynamicSvg;
            }
        }
        if (svg == null && svgStringBinding != null && u.handler != null) {
            String svgStr = u.handler.getDynamicText(this.classes, "");
            if (svgStr == null || svgStr.isEmpty()) return;
            svg = SvgCache.load(svgStr);
            if (svg == null) return;
        }
        if (svg == null) return;

        int colorArgb = this.currentColorArgb;
        if (colorBinding != null && u.handler != null) {
            // currentColorArgb is passed as the handler's default, and a null result also keeps
            // it.
            Integer dynamic = u.handler.getDynamicColor(
                this.classes, colorBinding.key(), this.currentColorArgb);
            if (dynamic != null) {
                colorArgb = dynamic;
            }
        }

        // The unsigned shift isolates the alpha byte: 0x80FF0000 enables hover tinting, while
        // 0x00FFFFFF or the default 0 disables it.
        if (hoverColorArgb >>> 24 != 0) {
            // The hover test uses the unresolved layout rectangle, not the fitted one, with
            // half-open edges.
            boolean hover = u.mouseX >= x && u.mouseX < x + w && u.mouseY >= y && u.mouseY < y + h;
            float progress = HoverAnimator.hoverProgress(this, classes, hover);
            // Progress at or below 0.001 leaves the color untouched rather than calling lerpColor.
            if (progress > 0.001f) {
                colorArgb = MotionAnimations.lerpColor(colorArgb, hoverColorArgb, progress);
            }
        }

        float[] fit = FIT.get();
        IconCache.fitTransform(inkBounds, x, y, w, h, fit);
        // The four fitted values replace x, y, w and h in every draw call below.
        float ax = fit[0], ay = fit[1], aw = fit[2], ah = fit[3];

        GuiGraphics gi = WorldGuiCache.acquireGui(u);
        if (gi == null) {
            // With render buffers but no acquired GuiGraphics, nothing is drawn.
            if (u.surface != null && !u.hasRenderBuffers()) {
                if (draws != null) {
                    DisplayScale.draw(u.surface, draws, ax, ay, aw, ah, opacity, colorArgb);
                } else {
                    DisplayScale.draw(u.surface, svg, ax, ay, aw, ah, opacity, colorArgb);
                }
            }
            return;
        }

        try {
            DisplayScale.draw(gi, svg, ax, ay, aw, ah, opacity, colorArgb);
        } finally {
            // The GuiGraphics is released here only on the render-buffer path.
            if (u.hasRenderBuffers()) {
                WorldGuiCache.releaseGui(gi, u);
            }
        }
    }
}
