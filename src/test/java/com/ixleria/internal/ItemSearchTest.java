/*
 * Checks ItemSearch filtering and its grid lookup. itemAt maps a point to a cell CELL wide in a
 * grid COLS cells across, and returns null past the last match or outside the grid.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ItemSearchTest {
    @Test
    void filtersByPathFullIdAndNamespaceTerms() {
        ItemSearch search = new ItemSearch();
        search.setQuery("DIAMOND");
        assertSame(Items.DIAMOND, search.itemAt(0, 0));
        // For "DIAMOND" the point CELL + 5 falls in the second cell, which holds the sword, and
        // the third cell is empty, so the uppercase query matched exactly two items.
        assertSame(Items.DIAMOND_SWORD, search.itemAt(ItemSearch.CELL + 5, 19));
        assertNull(search.itemAt(2 * ItemSearch.CELL, 0));

        // all terms must match; "@" terms test the namespace
        search.setQuery("@minecraft  diamond sword");
        assertSame(Items.DIAMOND_SWORD, search.itemAt(0, 0));
        assertNull(search.itemAt(ItemSearch.CELL, 0));
        // A full id matches just that one item.
        search.setQuery("minecraft:stone");
        assertSame(Items.STONE, search.itemAt(0, 0));
        assertNull(search.itemAt(ItemSearch.CELL, 0));
        search.setQuery("@othermod");
        assertNull(search.itemAt(0, 0));
        // Even with no matches there is one page.
        assertEquals(1, search.getPageCount());

        // empty query lists everything but air
        search.setQuery(null);
        assertSame(Items.STONE, search.itemAt(0, 0));
        assertNull(search.itemAt(-1, 0));
        assertNull(search.itemAt(ItemSearch.COLS * ItemSearch.CELL, 0));
        search.nextPage();
        assertEquals(0, search.getPage());
    }
}
