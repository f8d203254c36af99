package com.ixleria.internal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

/**
 * Renders its child inside an ordered list of CSS-style 2D transforms.
 * Drawn as a {@link PoseStack} push / pop wrapping the child's own render
 * call - no per-vertex math.
 *
 * <p>Multiple transforms in the list compose in the order they appear.
 */
public final class TransformGroup implements RenderNode {
    public List<TransformOp> ops;
    public float cx;
    public float cy;
    public RenderNode child;

    @Override
    public void render(RenderContext ctx) {
        if (child == null) return;
        if (ops.isEmpty()) {
            // Identity transform: pass through. No PoseStack traffic.
            child.render(ctx);
            return;
        }
        PoseStack ps = ctx.hasRenderBuffers() ? ctx.poseStack : ctx.getPoseStack();
        ps.pushPose();
        try {
            // Each op multiplies onto the current pose, so the first op in the list is outermost
            // and acts last on the child's points, as in CSS.
            for (TransformOp op : ops) {
                applyOp(ps, op, cx, cy);
            }
            child.render(ctx);
        } finally {
            // Popping in finally keeps the pose stack balanced even when the child's render
            // throws.
            ps.popPose();
        }
    }

    /**
     * Maps one CSS-style transform onto the {@link PoseStack}. Scale, rotate
     * and skew ops pivot around ({@code cx}, {@code cy}); translate and
     * matrix ops do not.
     */
    private static void applyOp(PoseStack ps, TransformOp op, float cx, float cy) {
        switch (op.getType()) {
            case TRANSLATE:
                ps.translate(op.getAmountX(), op.getAmountY(), 0);
                break;
            case TRANSLATE_X:
                ps.translate(op.getAmountX(), 0, 0);
                break;
            case TRANSLATE_Y:
                // Single-value ops read their amount from a, so TRANSLATE_Y reads it too.
                ps.translate(0, op.getAmountX(), 0);
                break;
            case SCALE:
                // Moving to the pivot, scaling, then moving back keeps (cx, cy) fixed. With cx =
                // 10 and a scale of 2, x = 15 maps to 20.
                ps.translate(cx, cy, 0);
                ps.scale(op.getAmountX(), op.getAmountY(), 1f);
                ps.translate(-cx, -cy, 0);
                break;
            case SCALE_X:
                ps.translate(cx, cy, 0);
                ps.scale(op.getAmountX(), 1f, 1f);
                ps.translate(-cx, -cy, 0);
                break;
            case SCALE_Y:
                ps.translate(cx, cy, 0);
                ps.scale(1f, op.getAmountX(), 1f);
                ps.translate(-cx, -cy, 0);
                break;
            case ROTATE:
                // Rotation about Z around the pivot.
                ps.translate(cx, cy, 0);
                ps.mulPose(Axis.ZP.rotationDegrees(op.getAmountX()));
                ps.translate(-cx, -cy, 0);
                break;
            case ROTATE_X:
            case ROTATE_Y:
                // Rotation about X or Y, projected flat: a rotation about X
                // foreshortens Y and one about Y foreshortens X, both by
                // |cos(angle)| around the pivot.
                float cosR = (float) Math.cos(Math.toRadians(op.getAmountX()));
                // Taking |cos| keeps angles past 90 from mirroring; for example 60 gives 0.5, 90
                // collapses the axis to zero, and 180 gives 1 again.
                float sx = (op.getType() == TransformType.ROTATE_X) ? 1f : Math.abs(cosR);
                float sy = (op.getType() == TransformType.ROTATE_X) ? Math.abs(cosR) : 1f;
                ps.translate(cx, cy, 0);
                ps.scale(sx, sy, 1f);
                ps.translate(-cx, -cy, 0);
                break;
            case SKEW_X:
                // Shear along X by tan(deg) (matches SVG skewX).
                // (x, y) -> (x + tan(θ) * y, y)
                float tanSkewX = (float) Math.tan(Math.toRadians(op.getAmountX()));
                ps.translate(cx, cy, 0);
                org.joml.Matrix4f skxMat = new org.joml.Matrix4f().identity();
                // JOML m10 is column 1, row 0, so x' = x + tan * y. At 45 degrees, with the pivot
                // at the origin, (0, 10) maps to (10, 10).
                skxMat.m10(tanSkewX);
                ps.mulPose(skxMat);
                ps.translate(-cx, -cy, 0);
                break;
            case SKEW_Y:
                // Shear along Y by tan(deg) (matches SVG skewY).
                // (x, y) -> (x, y + tan(θ) * x)
                float tanSkewY = (float) Math.tan(Math.toRadians(op.getAmountX()));
                ps.translate(cx, cy, 0);
                org.joml.Matrix4f skyMat = new org.joml.Matrix4f().identity();
                skyMat.m01(tanSkewY);
                ps.mulPose(skyMat);
                ps.translate(-cx, -cy, 0);
                break;
            case MATRIX:
                // Raw 2x3 affine. Sets m00/m01/m10/m11/m30/m31 on an
                // identity Matrix4f and mulPose's it.
                float[] m = op.getMatrix();
                // A null or short array makes this op a no-op, and elements past the sixth are
                // ignored.
                if (m == null || m.length < 6) break;
                org.joml.Matrix4f mat = new org.joml.Matrix4f().identity();
                // The order is SVG matrix(a, b, c, d, e, f): x' = a*x + c*y + e and y' = b*x + d*y
                // + f, with no pivot.
                mat.m00(m[0]); mat.m01(m[1]);
                mat.m10(m[2]); mat.m11(m[3]);
                mat.m30(m[4]); mat.m31(m[5]);
                ps.mulPose(mat);
                break;
        }
    }

    public enum TransformType {
        TRANSLATE, TRANSLATE_X, TRANSLATE_Y,
        SCALE, SCALE_X, SCALE_Y,
        ROTATE,
        ROTATE_X, ROTATE_Y,
        SKEW_X, SKEW_Y, MATRIX
    }

    public static final class TransformOp {
        public TransformType type;
        public float a;
        public float b;
        /** Six-element 2D affine; only used by {@link TransformType#MATRIX}. */
        public float[] matrix;

        public TransformType getType() { return type; }
        public float getAmountX() { return a; }
        /**
         * b is read only by TRANSLATE and SCALE.
         */
        public float getAmountY() { return b; }
        public float[] getMatrix() { return matrix; }
    }
}
