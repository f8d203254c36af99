package com.ixleria.internal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import org.joml.Matrix4f;

/**
 * Render-time transform applied to a child drawable. Each op carries
 * concrete parameters; the renderer composes them onto the active
 * PoseStack, renders the child, and pops on the way out.
 *
 * <p>Scale, rotate and skew ops pivot around {@code (cx, cy)}.
 * Translate and matrix ops are applied without a pivot.</p>
 */
public final class AnimationTransform implements Drawable {

    public enum OpType { TRANSLATE, TRANSLATE_X, TRANSLATE_Y, SCALE, SCALE_X, SCALE_Y, ROTATE, ROTATE_X, ROTATE_Y, SKEW_X, SKEW_Y, MATRIX }

    public static final class Op {
        public OpType type;
        public float a;
        public float b;
        /** 6-element affine matrix coefficients for {@link OpType#MATRIX}:
         *  {@code {a, b, c, d, e, f}} maps {@code [x, y]^T} to
         *  {@code [a*x + c*y + e, b*x + d*y + f]^T}. */
        public float[] matrix;

        public OpType getType() { return type; }
        public float getFirst() { return a; }
        public float getSecond() { return b; }
        public float[] getMatrix() { return matrix; }
    }

    public List<Op> ops;
    public float cx;
    public float cy;
    public Drawable child;

    @Override
    public void render(RenderContext context) {
        if (child == null) return;
        if (ops.isEmpty()) {
            // Fast-path: no transform means no push, no pop.
            child.render(context);
            return;
        }
        // Use the context's own pose stack when it has one, otherwise
        // the current stack.
        PoseStack stack = context.hasPoseStack() ? context.poseStack : context.currentStack();
        stack.pushPose();
        try {
            for (Op op : ops) applyOp(stack, op, cx, cy);
            child.render(context);
        } finally {
            stack.popPose();
        }
    }

    private static void applyOp(PoseStack stack, Op op, float cx, float cy) {
        switch (op.getType()) {
            case TRANSLATE -> stack.translate(op.getFirst(), op.getSecond(), 0f);
            case TRANSLATE_X -> stack.translate(op.getFirst(), 0f, 0f);
            case TRANSLATE_Y -> stack.translate(0f, op.getFirst(), 0f);
            case SCALE -> {
                stack.translate(cx, cy, 0f);
                stack.scale(op.getFirst(), op.getSecond(), 1f);
                stack.translate(-cx, -cy, 0f);
            }
            case SCALE_X -> {
                stack.translate(cx, cy, 0f);
                stack.scale(op.getFirst(), 1f, 1f);
                stack.translate(-cx, -cy, 0f);
            }
            case SCALE_Y -> {
                stack.translate(cx, cy, 0f);
                stack.scale(1f, op.getFirst(), 1f);
                stack.translate(-cx, -cy, 0f);
            }
            case ROTATE -> {
                stack.translate(cx, cy, 0f);
                stack.mulPose(Axis.ZP.rotationDegrees(op.getFirst()));
                stack.translate(-cx, -cy, 0f);
            }
            case ROTATE_X -> {
                // Pseudo-3D rotation around the X axis (up-down flip).
                // Approximated by scaling y with |cos(deg)|.
                float rad = (float) Math.cos(Math.toRadians(op.getFirst()));
                stack.translate(cx, cy, 0f);
                stack.scale(1f, Math.abs(rad), 1f);
                stack.translate(-cx, -cy, 0f);
            }
            case ROTATE_Y -> {
                // Pseudo-3D rotation around the Y axis (left-right flip).
                float rad = (float) Math.cos(Math.toRadians(op.getFirst()));
                stack.translate(cx, cy, 0f);
                stack.scale(Math.abs(rad), 1f, 1f);
                stack.translate(-cx, -cy, 0f);
            }
            case SKEW_X -> {
                // Shear x by tan(deg) along y: x' = x + tan(deg) * y.
                float tan = (float) Math.tan(Math.toRadians(op.getFirst()));
                stack.translate(cx, cy, 0f);
                Matrix4f shear = new Matrix4f().identity();
                shear.m10(tan);
                stack.mulPose(shear);
                stack.translate(-cx, -cy, 0f);
            }
            case SKEW_Y -> {
                // Shear y by tan(deg) along x: y' = y + tan(deg) * x.
                float tan = (float) Math.tan(Math.toRadians(op.getFirst()));
                stack.translate(cx, cy, 0f);
                Matrix4f shear = new Matrix4f().identity();
                shear.m01(tan);
                stack.mulPose(shear);
                stack.translate(-cx, -cy, 0f);
            }
            case MATRIX -> {
                // 2D affine {a, b, c, d, e, f}:
                //   x' = a*x + c*y + e
                //   y' = b*x + d*y + f
                // Ops with a missing or short matrix are skipped.
                float[] m = op.getMatrix();
                if (m == null || m.length < 6) break;
                Matrix4f mat = new Matrix4f().identity();
                mat.m00(m[0]); mat.m01(m[1]);
                mat.m10(m[2]); mat.m11(m[3]);
                mat.m30(m[4]); mat.m31(m[5]);
                stack.mulPose(mat);
            }
        }
    }
}
