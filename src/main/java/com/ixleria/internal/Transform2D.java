/*
 * Immutable 2D transform that scales about a pivot, rotates by degrees, then translates, and maps
 * global points back to local ones.
 */
package com.ixleria.internal;

public record Transform2D(float pivotX, float pivotY,
                          float tx, float ty,
                          float scaleX, float scaleY,
                          float rotDeg) {

    public static final Transform2D IDENTITY = new Transform2D(0f, 0f, 0f, 0f, 1f, 1f, 0f);
    
    /**
     * Pivot is ignored because it changes nothing when the other fields are neutral.
     */
    public boolean isIdentity() {
        return tx == 0f && ty == 0f && scaleX == 1f && scaleY == 1f && rotDeg == 0f;
    }

    /**
     * Undoes the steps in reverse order: pivot and translation, then rotation by -rotDeg, then
     * scale. A zero scale collapses that axis onto the pivot instead of dividing by zero.
     */
    public float[] inverseTransformPoint(float globalX, float globalY) {
    float dx = globalX - pivotX - tx, dy = globalY - pivotY - ty;
    if (rotDeg != 0f) {
        double rad = Math.toRadians(-rotDeg);
        float cosT = (float) Math.cos(rad), sinT = (float) Math.sin(rad);
        float rx = dx * cosT - dy * sinT;
        float ry = dx * sinT + dy * cosT;
        dx = rx;
        dy = ry;
    }
    float ux = scaleX == 0f ? 0f : dx / scaleX;
    float uy = scaleY == 0f ? 0f : dy / scaleY;
    return new float[] { ux + pivotX, uy + pivotY };
    }

    public float getPivotX() {
    return pivotX;
    }

    public float getPivotY() {
    return pivotY;
    }

    public float getTx() {
    return tx;
    }

    public float getTy() {
    return ty;
    }

    public float getScaleX() {
    return scaleX;
    }

    public float getScaleY() {
    return scaleY;
    }

    public float getRotDeg() {
    return rotDeg;
    }
}
