package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutEngine;

import com.mojang.blaze3d.vertex.PoseStack;

/**
 * Render-time wrapper that repeats a child subtree N times based on a binding.
 * Each repeat iteration renders the child with a translation offset:
 * {@code i * stride} when linear, or a column/row grid offset when {@code cols > 0}.
 * The count is resolved through the context's handler at each render.
 */
public final class RepeatNode implements RenderNode {

    public final RenderNode template;
    public final Binding countBinding;
    /** Fallback count used when the handler does not resolve a dynamic count. */
    public final int staticCount;
    public final String[] classes;
    /** Row stride (linear fallback — cols==0 일 때). */
    public final int stride;
    /** Column count — > 0 이면 2D grid. 0 이면 linear. */
    public final int cols;
    public final int colStride;
    public final int rowStride;

    public RepeatNode(RenderNode template, Binding countBinding,
                       int staticCount, String[] classes, int stride,
                       int cols, int colStride, int rowStride) {
        this.template = template;
        this.countBinding = countBinding;
        this.staticCount = Math.max(0, staticCount);
        this.classes = classes != null ? classes : new String[0];
        this.stride = stride;
        // A negative column count is treated as 0, which selects the linear layout.
        this.cols = Math.max(0, cols);
        this.colStride = colStride;
        this.rowStride = rowStride;
    }

    /**
     * Upper cap on runtime repeat count.
     */
    public static final int MAX_INSTANCES = 1024;

    @Override
    public void render(RenderContext ctx) {
        if (template == null) return;

        int n = staticCount;
        if (ctx.handler != null && countBinding != null) {
            // handler 가 동적 개수를 돌려주면 그 값을 사용, 아니면 staticCount 유지.
            Integer dyn = ctx.handler.getDynamicNumber(classes, countBinding.evaluate(), staticCount);
            if (dyn != null) n = dyn;
        }
        // Clamps the count to [0, MAX_INSTANCES], so a negative dynamic count draws nothing and
        // 5000 draws 1024.
        int draw = Math.max(0, Math.min(MAX_INSTANCES, n));
        for (int i = 0; i < draw; i++) {
            int stepX, stepY;
            if (cols > 0) {
                // 2D grid: 열·행 위치.
                stepX = (i % cols) * colStride;
                // With cols=3, index 4 lands in column 1, row 1, which gives the offset
                // (colStride, rowStride).
                stepY = (i / cols) * rowStride;
            } else {
                stepX = 0;
                stepY = i * stride;
            }
            // 현재 반복 인덱스를 설정하고, 끝나면 이전 값으로 되돌린다.
            int prevRepeatIdx = JsonLayoutEngine.swapCurrentRepeatIndex(i);
            PoseStack parent = ctx.hasRenderBuffers() ? ctx.poseStack : ctx.getPoseStack();
            parent.pushPose();
            try {
                // Index 0 always has a zero offset, so the translate is skipped there.
                if (stepX != 0 || stepY != 0) parent.translate(stepX, stepY, 0);
                template.render(ctx.translatedWithRepeat(stepX, stepY, i));
            } finally {
                // The pop sits in finally, so the pose stays balanced even if the child throws.
                parent.popPose();
                // Restoring the index returned by the swap keeps nested repeats correct once the
                // inner loop exits, even when rendering throws.
                JsonLayoutEngine.swapCurrentRepeatIndex(prevRepeatIdx);
            }
        }
    }
}
