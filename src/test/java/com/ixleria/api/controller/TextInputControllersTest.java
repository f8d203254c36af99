package com.ixleria.api.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The editing rules of the text inputs (neither has a range selection) and the toggle switch's state. */
class TextInputControllersTest {

    private static final String SMILE = "\uD83D\uDE00";  // one code point, two chars
    private static final int CTRL = GLFW.GLFW_MOD_CONTROL;

    private static void clipboard(String text) {
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
    }

    @Test
    void singleLineCountsCodePointsAndKeepsPairsWhole() {
        List<String> events = new ArrayList<>();
        TextInputController in = new TextInputController(3, "name?").onChange(() -> events.add("change"));
        assertEquals("name?", in.display());
        assertFalse(in.charTyped('\n'));
        assertFalse(in.charTyped((char) 127));
        in.charTyped('a');
        in.charTyped('b');
        in.charTyped(SMILE.charAt(0));
        assertTrue(in.charTyped(SMILE.charAt(1)));   // the low half completes the pair at the limit
        assertFalse(in.charTyped('c'));
        assertEquals("ab" + SMILE, in.value());
        assertEquals(3, in.codePointLength());
        assertTrue(in.keyPressed(GLFW.GLFW_KEY_BACKSPACE));   // the pair goes at once
        assertEquals("ab", in.value());
        assertEquals(5, events.size());

        // paste: tab and newline become spaces, other controls and lone halves go, cut at the free code points
        in.clear();
        clipboard("a\tb\u0001\uD800c" + SMILE + "de");
        assertTrue(in.keyPressed(GLFW.GLFW_KEY_V, CTRL));
        assertEquals("a b", in.value());
        TextInputController wide = new TextInputController(6, null);
        wide.keyPressed(GLFW.GLFW_KEY_V, CTRL);
        assertEquals("a bc" + SMILE + "d", wide.value());

        // Enter needs a submit handler; Esc clears a filled input, or runs its own handler
        assertFalse(in.keyPressed(GLFW.GLFW_KEY_ENTER));
        assertTrue(in.keyPressed(GLFW.GLFW_KEY_ESCAPE));
        assertEquals("", in.value());
        assertFalse(in.keyPressed(GLFW.GLFW_KEY_ESCAPE));
        in.onEscape(() -> events.add("esc")).onSubmit(() -> events.add("submit"));
        in.keyPressed(GLFW.GLFW_KEY_ESCAPE);
        in.keyPressed(GLFW.GLFW_KEY_KP_ENTER);
        assertEquals(List.of("esc", "submit"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    void multilineMovesAndEditsAtTheCaret() {
        MultilineTextInputController in = new MultilineTextInputController(8);
        in.setValue("ab\nx" + SMILE + "y");
        assertEquals(7, in.caret());
        in.keyPressed(GLFW.GLFW_KEY_HOME, 0);
        assertEquals(3, in.caret());                  // start of the current line
        in.keyPressed(GLFW.GLFW_KEY_END, 0);
        in.keyPressed(GLFW.GLFW_KEY_LEFT, 0);
        in.keyPressed(GLFW.GLFW_KEY_LEFT, 0);
        assertEquals(4, in.caret());                  // over the pair in one step
        in.setCaret(5);                               // inside the pair: rounded left
        assertEquals(4, in.caret());
        in.keyPressed(GLFW.GLFW_KEY_DELETE, 0);
        assertEquals("ab\nxy", in.value());
        in.keyPressed(GLFW.GLFW_KEY_LEFT, 0);
        in.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0);    // joins the lines
        assertEquals("abxy", in.value());
        assertEquals(2, in.caret());
        in.keyPressed(GLFW.GLFW_KEY_ENTER, 0);
        in.charTyped('z');
        assertEquals("ab\nzxy", in.value());

        // paste and insert go in at the caret, cut at the code points left (8 - 6 = 2)
        clipboard("1\u007F\r\n" + SMILE + "2");         // DEL is dropped like the other control characters
        in.keyPressed(GLFW.GLFW_KEY_V, CTRL);
        assertEquals("ab\nz1\nxy", in.value());
        in.insertAtCaret("Q");
        assertEquals("ab\nz1\nxy", in.value());
        in.keyPressed(GLFW.GLFW_KEY_C, CTRL);         // copy takes the whole text
        assertEquals("ab\nz1\nxy", Minecraft.getInstance().keyboardHandler.getClipboard());

        // plain Enter is a newline, Ctrl+Enter the submit
        AtomicBoolean submitted = new AtomicBoolean();
        in.onSubmit(() -> submitted.set(true));
        assertTrue(in.keyPressed(GLFW.GLFW_KEY_ENTER, CTRL));
        assertTrue(submitted.get());
        assertFalse(in.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0));

        // the newline's room is counted in code points too
        MultilineTextInputController pairs = new MultilineTextInputController(3);
        pairs.setValue(SMILE + SMILE);
        assertTrue(pairs.keyPressed(GLFW.GLFW_KEY_ENTER, 0));
        assertEquals(SMILE + SMILE + "\n", pairs.value());
    }

    @Test
    void toggleClicksFlipThroughTheSetterUnlessDisabled() {
        boolean[] on = {false};
        boolean[] enabled = {true};
        ToggleSwitchController t = new ToggleSwitchController("track", "knob", () -> on[0], v -> on[0] = v)
                .aliasClasses("old-track").enabledWhen(() -> enabled[0]);
        assertFalse(t.handleClick(new String[] {"other"}));
        assertFalse(t.handleClick(null));
        assertTrue(t.handleClick(new String[] {"x", "knob"}));
        assertTrue(on[0]);
        assertEquals(20 + ToggleSwitchController.KNOB_TRAVEL_PX, t.knobX(20));
        t.handleClick(new String[] {"old-track"});
        assertFalse(on[0]);
        enabled[0] = false;
        assertTrue(t.handleClick(new String[] {"track"}));   // taken, but no change
        assertFalse(on[0]);
        t.toggleOn();                                        // the API is not gated
        assertTrue(on[0]);
        // the look can follow another condition than the state
        t.withVisualState(() -> false);
        assertEquals(20, t.knobX(20));
        assertNotEquals(t.trackBg(), new ToggleSwitchController("a", "b", () -> true, v -> { }).trackBg());
    }
}
