/*
 * Checks that CheckerTexture.encodePng returns a 32-hex-digit name that depends on pixels only:
 * the first constructor argument does not change it, but the cell size or a colour's alpha does.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ImageWriterTest {
    @Test
    void generatedImagesAreNamedByTheirPixelsAlone() {
        String checker = new CheckerTexture("a", 2, 0xFF000000, 0xFFFFFFFF).encodePng(4, 4);
        assertTrue(checker.matches("[0-9a-f]{32}"), checker);
        assertEquals(checker, new CheckerTexture("b", 2, 0xFF000000, 0xFFFFFFFF).encodePng(4, 4));
        assertNotEquals(checker, new CheckerTexture("a", 1, 0xFF000000, 0xFFFFFFFF).encodePng(4, 4));
        assertNotEquals(checker, new CheckerTexture("a", 2, 0x80000000, 0xFFFFFFFF).encodePng(4, 4));
    }
}
