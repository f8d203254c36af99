/*
 * Checks that the UI scale is held between MIN and MAX, that NaN becomes DEFAULT, and that
 * setScale applies the same clamp to the shared static scale.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Only in-memory paths: save() would write under the project folder.
class UiScaleConfigTest {

    @Test
    void scaleIsClampedAndNaNMapsToTheDefault() {
        assertEquals(UiScaleConfig.MIN, UiScaleConfig.clamp(0.1f));
        assertEquals(1.25f, UiScaleConfig.clamp(1.25f));
        assertEquals(UiScaleConfig.DEFAULT, UiScaleConfig.clamp(Float.NaN));
        float before = UiScaleConfig.getScale();
        try {
            UiScaleConfig.setScale(Float.POSITIVE_INFINITY);
            assertEquals(UiScaleConfig.MAX, UiScaleConfig.getScale());
        } finally {
            // Puts back the scale read before the test, so later tests see the value they started
            // with even when an assertion fails.
            UiScaleConfig.setScale(before);
        }
    }
}
