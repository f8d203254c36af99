package com.ixleria.internal;

import net.minecraft.resources.ResourceLocation;

/**
 * Positioned textured quad with opacity support.
 * Supports both CSS opacity and per-quad alpha via vertex colors.
 */
public final class TextureNode implements RenderNode {

    /** Size mode: stretch to fill 100%×100% */
    public static final int STRETCH = 0;
    /** Size mode: cover — fill area, crop overflow (CSS object-fit: cover) */
    public static final int COVER = 1;
    /** Size mode: contain — fit inside area, letterbox (CSS object-fit: contain) */
    public static final int CONTAIN = 2;

    public final ResourceLocation tex;
    public final int x, y, w, h;
    /** 0-255 opacity from CSS */
    public final int alpha;
    /** Size mode for object-fit simulation */
    public final int sizeMode;
    /** Original image aspect ratio (width/height) — used by COVER and CONTAIN modes */
    public final float textureAspect;
    /** Optional clip rect in absolute pixel coords {clipX1, clipY1, clipX2, clipY2}.
     *  null = no clipping. */
    public final float[] clipRect;

    /**
     * Create a TextureNode.
     * @param tex Texture resource location
     * @param x Absolute X in pixels
     * @param y Absolute Y in pixels
     * @param w Width in pixels
     * @param h Height in pixels
     * @param alpha 0-255 opacity (0=invisible, 255=opaque)
     * @param sizeMode STRETCH, COVER, or CONTAIN
     * @param textureAspect Original image aspect ratio (width/height) for COVER/CONTAIN calculation
     */
    public TextureNode(ResourceLocation tex, int x, int y, int w, int h, int alpha, int sizeMode, float textureAspect) {
        this(tex, x, y, w, h, alpha, sizeMode, textureAspect, null);
    }

    /**
     * Create a TextureNode with clip rect.
     */
    public TextureNode(ResourceLocation tex, int x, int y, int w, int h, int alpha, int sizeMode, float textureAspect, float[] clipRect) {
        this.tex = tex; this.x = x; this.y = y; this.w = w; this.h = h;
        // Clamped so the shift in drawQuad keeps alpha inside the top byte, e.g. 300 becomes 255
        // and -5 becomes 0.
        this.alpha = Math.max(0, Math.min(255, alpha));
        this.sizeMode = sizeMode;
        // A zero or negative aspect becomes 1.0, so renderContain and renderCover never divide by
        // zero.
        this.textureAspect = textureAspect <= 0 ? 1.0f : textureAspect;
        this.clipRect = clipRect;
    }

    @Override public void render(RenderContext ctx) {
        // Skipping zero-sized nodes also keeps the w / h and width/height divisions below from
        // dividing by zero.
        if (tex == null || w <= 0 || h <= 0 || alpha == 0) return;
        // 누적 alpha 가 0 이하면 그리지 않는다.
        if (ctx.currentAlpha <= 0f) return;

        // Any sizeMode other than STRETCH or CONTAIN, including unknown values, renders as COVER.
        if (sizeMode == STRETCH) {
            // === Stretch: fill the entire node area, no UV crop ===
            renderStretch(ctx);
        } else if (sizeMode == CONTAIN) {
            // === Contain: fit inside area, letterbox (object-fit: contain) ===
            renderContain(ctx);
        } else {
            // === Cover: CSS object-fit: cover simulation (UV crop) ===
            renderCover(ctx);
        }
    }

    /**
     * Apply clip rect cropping to a quad's positions and UVs.
     * @return null if fully clipped, else {clippedX1, clippedY1, clippedX2, clippedY2, uSrc, vSrc, uEnd, vEnd}
     */
    private float[] computeQuad(float left, float top, float width, float height,
                                float uSrc, float vSrc, float uEnd, float vEnd) {
        float x1 = left, y1 = top, x2 = left + width, y2 = top + height;

        if (clipRect != null) {
            float cx1 = clipRect[0], cy1 = clipRect[1], cx2 = clipRect[2], cy2 = clipRect[3];
            // Clamp positions
            float outX1 = Math.max(x1, cx1), outY1 = Math.max(y1, cy1);
            float outX2 = Math.min(x2, cx2), outY2 = Math.min(y2, cy2);
            // No overlap = fully clipped
            if (outX1 >= outX2 || outY1 >= outY2) return null;
            // Each UV moves by the fraction of the quad cut away, e.g. quad x 0..100 with u 0..1
            // and clip x1 = 25 gives u 0.25.
            return new float[]{ outX1, outY1, outX2, outY2,
                    uSrc + (uEnd - uSrc) * ((outX1 - x1) / width),
                    vSrc + (vEnd - vSrc) * ((outY1 - y1) / height),
                    uSrc + (uEnd - uSrc) * ((outX2 - x1) / width),
                    vSrc + (vEnd - vSrc) * ((outY2 - y1) / height) };
        }

        return new float[]{ x1, y1, x2, y2, uSrc, vSrc, uEnd, vEnd };
    }

    private void renderStretch(RenderContext ctx) {
        float[] quad = computeQuad(x, y, w, h, 0f, 0f, 1f, 1f);
        if (quad == null) return;
        if (ctx.hasRenderBuffers()) {
            drawQuad(ctx, quad);
        } else {
            drawQuadWithAlpha(ctx, quad);
        }
    }

    private void renderContain(RenderContext ctx) {
        // Calculate drawn dimensions: fit inside area
        float drawW, drawH;
        float areaAspect = (float) w / h;
        // If the area is wider than the texture, the height fits and the width shrinks. For
        // example, w=200, h=100 and aspect 1.0 give drawW=100 and offsetX=50.
        if (areaAspect > textureAspect) {
            drawH = h;
            drawW = h * textureAspect;
        } else {
            drawW = w;
            drawH = w / textureAspect;
        }
        float offsetX = (w - drawW) / 2f;
        float offsetY = (h - drawH) / 2f;
        float drawX = x + offsetX;
        float drawY = y + offsetY;

        // Apply clip rect to the contain-adjusted position
        float[] quad = computeQuad(drawX, drawY, drawW, drawH, 0f, 0f, 1f, 1f);
        if (quad == null) return;
        if (ctx.hasRenderBuffers()) {
            drawQuad(ctx, quad);
        } else {
            drawQuadWithAlpha(ctx, quad);
        }
    }

    private void renderCover(RenderContext ctx) {
        // Calculate UV crop for object-fit: cover
        float areaAspect = (float) w / h;
        float u1, u2, v1, v2;
        // If the area is wider than the texture, top and bottom are cropped. For example, area 2.0
        // and texture 1.0 give visibleV 0.5 and v 0.25..0.75.
        if (areaAspect > textureAspect) {
            u1 = 0f; u2 = 1f;
            float visibleV = (1f / areaAspect) * textureAspect;
            float cropV = (1f - visibleV) / 2f;
            v1 = cropV; v2 = 1f - cropV;
        } else {
            v1 = 0f; v2 = 1f;
            // If the area is narrower, the sides are cropped. For example, area 0.5 and texture
            // 1.0 give visibleU 0.5 and u 0.25..0.75.
            float visibleU = (areaAspect) / textureAspect;
            float cropU = (1f - visibleU) / 2f;
            u1 = cropU; u2 = 1f - cropU;
        }

        // Apply clip rect
        float[] quad = computeQuad(x, y, w, h, u1, v1, u2, v2);
        if (quad == null) return;
        if (ctx.hasRenderBuffers()) {
            drawQuad(ctx, quad);
        } else {
            drawQuadWithAlpha(ctx, quad);
        }
    }

    /** Draw the quad through the render surface. */
    private void drawQuad(RenderContext ctx, float[] pos) {
        // Alpha sits in the top byte over white RGB. At alpha 255 the int is negative, which is
        // the expected ARGB bit pattern.
        int color = (alpha << 24) | 0xFFFFFF;
        ctx.surface.drawTexturedQuad(
            tex,
            pos[0], pos[1], pos[2] - pos[0], pos[3] - pos[1],
            pos[4], pos[5], pos[6], pos[7],
            color
        );
    }

    /** Same draw as {@link #drawQuad}, used when the context has no render buffers. */
    private void drawQuadWithAlpha(RenderContext ctx, float[] pos) {
        // Same color and call as drawQuad, so both branches in the render methods draw
        // identically.
        int color = (alpha << 24) | 0xFFFFFF;
        ctx.surface.drawTexturedQuad(
            tex,
            pos[0], pos[1], pos[2] - pos[0], pos[3] - pos[1],
            pos[4], pos[5], pos[6], pos[7],
            color
        );
    }
}
