package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class Transform2DTest {

    private static float[] inverse(Transform2D t, float x, float y) {
        return t.inverseTransformPoint(x, y);
    }

    @Test
    void inverseUndoesTranslateScaleAndRotationAroundThePivot() {
        // This is a pure translation by (10, 20), so global (15, 25) comes from local (5, 5).
        assertArrayEquals(new float[] {5f, 5f}, inverse(new Transform2D(0, 0, 10, 20, 1, 1, 0), 15, 25), 1e-5f);
        // scaled 2x around (10,10): global (14,10) comes from local (12,10)
        assertArrayEquals(new float[] {12f, 10f}, inverse(new Transform2D(10, 10, 0, 0, 2, 2, 0), 14, 10), 1e-5f);
        // Rotation is in degrees: 90 takes local (1, 0) to global (0, 1).
        assertArrayEquals(new float[] {1f, 0f}, inverse(new Transform2D(0, 0, 0, 0, 1, 1, 90), 0, 1), 1e-5f);
        // a zero scale collapses onto the pivot instead of dividing by zero
        assertArrayEquals(new float[] {3f, 4f}, inverse(new Transform2D(3, 4, 0, 0, 0, 0, 0), 50, 60), 1e-5f);
        // the pivot alone does not make a transform
        assertTrue(new Transform2D(5, 5, 0, 0, 1, 1, 0).isIdentity());
        // A non-unit scale on either axis, or any rotation, breaks identity.
        assertFalse(new Transform2D(0, 0, 0, 0, 1, 2, 0).isIdentity());
        assertFalse(new Transform2D(0, 0, 0, 0, 1, 1, 1).isIdentity());
    }
}
