package ralraren.experience.controller;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TileGridTest {

    // 3 columns of 25x35 tiles on a 30x40 pitch (5px gaps), origin (10,20)
    private final TileGrid grid = new TileGrid(10, 20, 3, 30, 40, 25, 35);

    @Test
    void placesTilesRowMajorAndMeasuresContent() {
        // A grid with zero columns is refused when it is built.
        assertThrows(IllegalArgumentException.class, () -> new TileGrid(0, 0, 0, 1, 1, 1, 1));
        // Tile 5 is row 1, column 2 of 3, so x = 10 + 2 * 30 = 70.
        assertEquals(10 + 2 * 30, grid.tileX(5));
        // Row 1 starts at 20 + 40. The second argument, 7, moves it up by 7.
        assertEquals(20 + 40 - 7, grid.tileY(5, 7));
        assertEquals(0, grid.contentHeight(0));
        // Height counts whole rows at the 40 pitch: 3 tiles make one row (40), 4 tiles make two
        // (80).
        assertEquals(40, grid.contentHeight(3));
        assertEquals(80, grid.contentHeight(4));
    }

    @Test
    void hitTestFindsTilesAndRejectsGapsAndOutside() {
        assertEquals(4, grid.hitTest(10 + 30 + 24, 20 + 40 + 34, 0, 10)); // last pixel of tile 4
        // A scroll of 40 moves exactly one row, so the grid's top-left point is tile 3.
        assertEquals(3, grid.hitTest(10, 20, 40, 10));                   // scrolled down one row
        assertEquals(-1, grid.hitTest(10 + 25, 20, 0, 10));              // column gap
        assertEquals(-1, grid.hitTest(10, 20 + 35, 0, 10));              // row gap
        // A fractional x just left of the origin counts as outside; it is not rounded onto column
        // 0.
        assertEquals(-1, grid.hitTest(9.5, 20, 0, 10));                  // left of the grid
        assertEquals(-1, grid.hitTest(10 + 90, 20, 0, 10));              // past the last column
        assertEquals(-1, grid.hitTest(10, 20 + 40, 0, 3));               // beyond the item count
    }
}
