/*
 * Checks TabController's construction rules and its notifications: a null or empty tab list
 * throws, an unknown initial tab falls back to the first, switchTo fires onSwitch only when the
 * current tab really changes to a known one, and setCurrent changes it without firing.
 */
package com.ixleria.api.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class TabControllerTest {

    @Test
    void needsTabsAndFallsBackToTheFirst() {
        assertThrows(IllegalArgumentException.class, () -> new TabController<>(List.of(), "a"));
        assertThrows(IllegalArgumentException.class, () -> new TabController<String>(null, "a"));
        assertEquals("a", new TabController<>(List.of("a", "b"), "zzz").current());
    }

    @Test
    void switchToNotifiesOnlyRealChanges() {
        List<String> fired = new ArrayList<>();
        TabController<String> c = new TabController<>(List.of("a", "b", "c"), "b").onSwitch(fired::add);
        c.switchTo("b");
        c.switchTo("x");
        c.switchTo(null);
        c.switchTo("c");
        assertEquals(List.of("c"), fired);
        assertEquals(2, c.index());
        c.setCurrent("a"); // silent
        c.setCurrent("x"); // unknown: ignored
        assertEquals(List.of("c"), fired);
        assertEquals("a", c.current());
        // Indexes outside 0..size-1 give null rather than throwing.
        assertNull(c.tabAt(3));
        assertNull(c.tabAt(-1));
    }
}
