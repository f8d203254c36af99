/*
 * Drives TabHighlightAnimator on a frozen FrameClock through a first selection, a switch, a
 * finished slide and a reset, reading the highlight's x and width. The @AfterEach unfreezes the
 * clock for the next test.
 */
package ralraren.tsu.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.FrameClock;

class TabHighlightAnimatorTest {

    @AfterEach
    void cleanUp() {
        FrameClock.unfreeze();
    }

    @Test
    void firstSelectionJumpsLaterOnesEaseFromThePreviousTab() {
        TabHighlightAnimator a = new TabHighlightAnimator(1_000L);
        FrameClock.freeze(1_000_000L);
        a.update(2);
        assertEquals(2, a.prevTab());
        a.update(0);
        assertEquals(2, a.prevTab());
        // No time has passed since the switch, so the highlight still sits on tab 2: 100 + 2 * 50.
        assertEquals(200, a.highlightX(100, 50));
        FrameClock.freeze(1_000_500L);
        a.update(0); // same tab: no restart
        assertEquals(112, a.highlightX(100, 50)); // 200 - 100 * 0.875
        // 10,000 units have passed, far beyond the 1,000 duration, so the slide has ended on tab
        // 0.
        FrameClock.freeze(1_010_000L);
        assertEquals(100, a.highlightX(100, 50));
        // Tab 0 is not the last of 4 tabs, so it gets the first width.
        assertEquals(20, a.highlightW(20, 30, 4));
        a.update(3);
        assertEquals(30, a.highlightW(20, 30, 4)); // last tab
        a.reset();
        a.update(1);
        assertEquals(1, a.prevTab());
    }
}
