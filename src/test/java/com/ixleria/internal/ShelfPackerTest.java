/*
 * Packs rectangles into a 10x10 area and checks each position, reading x and y back out of the
 * long that pack returns.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShelfPackerTest {
    private static void assertAt(int x, int y, long packed) {
        assertEquals(x, ShelfPacker.unpackX(packed), "x");
        assertEquals(y, ShelfPacker.unpackY(packed), "y");
    }

    @Test
    void fillsShelvesLeftToRightThenStartsANewShelfBelowTheTallest() {
        ShelfPacker packer = new ShelfPacker(10, 10);
        // Anything wider than the area, and anything of zero width, is refused with FULL.
        assertEquals(ShelfPacker.FULL, packer.pack(11, 1));
        assertEquals(ShelfPacker.FULL, packer.pack(0, 1));
        assertAt(0, 0, packer.pack(4, 3));
        assertAt(4, 0, packer.pack(4, 5));
        assertAt(8, 0, packer.pack(2, 1));
        // width exhausted: the next shelf starts at the tallest item of the first (5)
        assertAt(0, 5, packer.pack(4, 2));
        // 10x4 fits neither the rest of the shelf at y 5 nor a new shelf at 7, since 7 + 4 > 10.
        assertEquals(ShelfPacker.FULL, packer.pack(10, 4));
        // Height 3 is too tall for the 2-high shelf, so a new shelf opens at 5 + 2 = 7, and 7 + 3
        // fills the height exactly.
        assertAt(0, 7, packer.pack(3, 3));
        assertEquals(ShelfPacker.FULL, packer.pack(1, 4));
    }
}
