package com.ixleria.internal;

import net.minecraft.resources.ResourceLocation;

/**
 * 텍스처 이미지를 {@code (x, y, w, h)} 영역에 그리는 노드.
 *
 * <p>STRETCH / COVER / CONTAIN 크기 모드와 선택적 clipRect 를 지원한다.
 */
public final class ImageNode implements AnimationNode {

    public static final int STRETCH = 0;
    public static final int COVER = 1;
    /**
     * 이미지 비율을 유지하며 {@code (x, y, w, h)} 영역 안에 전체 이미지가 보이도록
     * 그리고, 결과 영역을 중앙에 정렬한다.
     */
    public static final int CONTAIN = 2;

    public final ResourceLocation tex;
    public final int x, y, w, h;
    public final int alpha;
    public final int sizeMode;
    /** {@code textureWidth / textureHeight}. 0 이하이면 1f 로 대체. */
    public final float textureAspect;
    /** 화면 좌표 클립 영역 {@code float[]{x0, y0, x1, y1}}. {@code null} = 전체 그리기. */
    public final float[] clipRect;

    public ImageNode(ResourceLocation tex, int x, int y, int w, int h,
                     int alpha, int sizeMode, float textureAspect) {
        this(tex, x, y, w, h, alpha, sizeMode, textureAspect, null);
    }

    public ImageNode(ResourceLocation tex, int x, int y, int w, int h,
                     int alpha, int sizeMode, float textureAspect, float[] clipRect) {
        this.tex = tex;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // alpha 는 0..255 범위로 제한
        this.alpha = Math.max(0, Math.min(255, alpha));
        this.sizeMode = sizeMode;
        this.textureAspect = textureAspect <= 0 ? 1f : textureAspect;
        this.clipRect = clipRect;
    }

    @Override
    public void render(RenderContext2 ctx) {
        if (tex == null || w <= 0 || h <= 0 || alpha == 0) return;
        // 상위 opacity 가 0 이면 그리지 않음
        if (ctx.currentAlpha <= 0f) return;

        if (sizeMode == STRETCH) drawStretch(ctx);
        else if (sizeMode == CONTAIN) drawContain(ctx);
        else drawCover(ctx);
    }

    /** clipRect 적용 — screen-space 교집합 + 대응 UV 계산. {@code null} clipRect 이면 그대로 반환.
     * @return {@code {x0, y0, x1, y1, u0, v0, u1, v1}}, 교집합이 비면 {@code null} */
    private float[] computeClipRect(float drawX, float drawY, float drawW, float drawH,
                                    float u0, float v0, float u1, float v1) {
        float x0 = drawX, y0 = drawY, x1 = drawX + drawW, y1 = drawY + drawH;
        if (clipRect == null) {
            return new float[]{x0, y0, x1, y1, u0, v0, u1, v1};
        }
        float cx0 = clipRect[0], cy0 = clipRect[1], cx1 = clipRect[2], cy1 = clipRect[3];
        // 2-way intersection
        float nx0 = Math.max(x0, cx0);
        float ny0 = Math.max(y0, cy0);
        float nx1 = Math.min(x1, cx1);
        float ny1 = Math.min(y1, cy1);
        if (nx0 >= nx1 || ny0 >= ny1) return null; // empty intersection — nothing to draw

        // affine UV remap — [x0..x1]→[u0..u1] 에서 교집합 [nx0..nx1] 구간만
        float uSpan = u1 - u0, vSpan = v1 - v0;
        float nu0 = u0 + uSpan * ((nx0 - x0) / drawW);
        float nv0 = v0 + vSpan * ((ny0 - y0) / drawH);
        float nu1 = u0 + uSpan * ((nx1 - x0) / drawW);
        float nv1 = v0 + vSpan * ((ny1 - y0) / drawH);
        return new float[]{nx0, ny0, nx1, ny1, nu0, nv0, nu1, nv1};
    }

    private void drawStretch(RenderContext2 ctx) {
        float[] r = computeClipRect(x, y, w, h, 0f, 0f, 1f, 1f);
        if (r == null) return;
        if (ctx.isCompositing()) {
            drawTexturedQuad(ctx, r);
        } else {
            drawTexturedQuadAlt(ctx, r);
        }
    }

    private void drawContain(RenderContext2 ctx) {
        // 비율을 유지하며 영역 안에 들어가는 가장 큰 drawing rect 계산
        float drawW, drawH;
        if ((float) w / h > textureAspect) {
            // 영역이 이미지보다 넓음 → 높이에 맞춤
            drawH = h;
            drawW = h * textureAspect;
        } else {
            drawW = w;
            drawH = w / textureAspect;
        }
        // 중앙 정렬
        float drawX = x + (w - drawW) / 2f;
        float drawY = y + (h - drawH) / 2f;

        float[] r = computeClipRect(drawX, drawY, drawW, drawH, 0f, 0f, 1f, 1f);
        if (r == null) return;
        if (ctx.isCompositing()) {
            drawTexturedQuad(ctx, r);
        } else {
            drawTexturedQuadAlt(ctx, r);
        }
    }

    private void drawCover(RenderContext2 ctx) {
        // 영역 전체를 채우도록 비율을 유지한 채 UV 창을 좁혀 잘라낸다.
        float areaAspect = (float) w / h;
        float u0, u1, v0, v1;
        if (areaAspect > textureAspect) {
            // 영역이 더 넓음 — 이미지 위아래를 자름
            u0 = 0f;
            u1 = 1f;
            float visibleHeightWindow = 1f / areaAspect * textureAspect;
            v0 = (1f - visibleHeightWindow) / 2f;
            v1 = 1f - v0;
        } else {
            // 영역이 더 좁음 — 이미지 좌우를 자름
            v0 = 0f;
            v1 = 1f;
            float visibleWidthWindow = areaAspect / textureAspect;
            u0 = (1f - visibleWidthWindow) / 2f;
            u1 = 1f - u0;
        }
        float[] r = computeClipRect(x, y, w, h, u0, v0, u1, v1);
        if (r == null) return;
        if (ctx.isCompositing()) {
            drawTexturedQuad(ctx, r);
        } else {
            drawTexturedQuadAlt(ctx, r);
        }
    }

    /**
     * 합성 경로의 텍스처 quad 그리기.
     * <p>{@code r[0..3] = screenX0, screenY0, screenX1, screenY1}
     * (not w/h!), {@code r[4..7] = u0, v0, u1, v1}.
     * 색은 alpha 를 상위 바이트에 둔 흰색 ARGB.
     */
    private void drawTexturedQuad(RenderContext2 ctx, float[] r) {
        int a = alpha & 0xFF;
        int packedColor = (a << 24) | 0x00FFFFFF;
        ctx.surface.drawTexture(
                tex,
                r[0], r[1], r[2] - r[0], r[3] - r[1],
                r[4], r[5], r[6], r[7],
                packedColor);
    }

    /**
     * 비합성 경로 ({@code ctx.isCompositing()==false}) 의 텍스처 quad 그리기.
     * {@link #drawTexturedQuad} 와 같은 ARGB 인코딩.
     */
    private void drawTexturedQuadAlt(RenderContext2 ctx, float[] r) {
        int a = alpha & 0xFF;
        int packedColor = (a << 24) | 0x00FFFFFF;
        ctx.surface.drawTexture(
                tex,
                r[0], r[1], r[2] - r[0], r[3] - r[1],
                r[4], r[5], r[6], r[7],
                packedColor);
    }
}
