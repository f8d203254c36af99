/*
 * Tests the static FocusState, which tracks one focused target and whether its focus ring shows.
 * Also tests PointerState, whose hover and press state lasts only until the next frameBegin. A
 * target is a class array and a repeat index. Both stores are static, so clear() empties them
 * after each test.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** FocusState and PointerState: per-element input state keyed by class-array identity. */
class FocusStateTest {

    /**
     * This one instance is reused throughout, because lookups match this reference together with
     * the repeat index.
     */
    private final String[] cls = {"btn", "primary"};

    @AfterEach
    void clear() {
        FocusState.clear();
        PointerState.frameBegin();
    }

    @Test
    void oneTargetIsFocusedAndOnlyKeyboardFocusShowsTheRing() {
        FocusState.focus(cls, 2, FocusState.Source.KEYBOARD);
        assertTrue(FocusState.isFocusRingVisible(cls, 2));
        assertFalse(FocusState.isFocused(cls.clone(), 2)); // identity, not contents
        // The same array with another repeat index does not match.
        assertFalse(FocusState.isFocused(cls, 3));
        // The key joins the classes with '.' and appends '#' and the index: {"btn","primary"} with
        // 2 gives "btn.primary#2".
        assertEquals("btn.primary#2", FocusState.currentKey());
        FocusState.focusedClasses()[0] = "changed";
        assertEquals("btn", FocusState.focusedClasses()[0]); // a copy is handed out
        // Focusing the same target again by pointer keeps the focus but hides the ring.
        FocusState.focus(cls, 2, FocusState.Source.POINTER);
        assertTrue(FocusState.isFocused(cls, 2));
        assertFalse(FocusState.isFocusRingVisible(cls, 2));
        // Null classes clear the focus entirely: no focus, an index of -1 and a null key.
        FocusState.focus(null, 5, FocusState.Source.KEYBOARD);
        assertFalse(FocusState.hasFocus());
        assertEquals(-1, FocusState.focusedRepeatIndex());
        assertNull(FocusState.currentKey());
    }

    @Test
    void pointerHoverIsPublishedPerFrame() {
        PointerState.frameBegin();
        assertFalse(PointerState.isHovered(null, -1)); // nothing published yet
        PointerState.publish(cls, 1, true);
        assertTrue(PointerState.isPressed(cls, 1));
        // Hover is also matched by array identity.
        assertFalse(PointerState.isHovered(cls.clone(), 1));
        assertFalse(PointerState.isPressed(cls, 0));
        PointerState.publish(cls, 1, false);
        // A later publish for the same target replaces pressed with false, while hover still
        // holds.
        assertTrue(PointerState.isHovered(cls, 1));
        assertFalse(PointerState.isPressed(cls, 1));
        PointerState.frameBegin();
        assertFalse(PointerState.isHovered(cls, 1));
    }
}
