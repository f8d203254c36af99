/*
 * Checks the keyword easings, the cubic-bezier, steps and linear forms, and how bad input is
 * handled. parseStrict throws IllegalArgumentException on bad input. parseLenient returns LINEAR
 * with one diagnostic.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EasingSolverTest {

    @Test
    void keywordsAreTheCssCurves() {
        // The keyword is matched ignoring case and surrounding blanks, and it resolves to the
        // shared constant itself.
        assertSame(Easing.EASE_OUT, EasingSolver.parseStrict(" Ease-Out "));
        for (Easing e : new Easing[] {Easing.LINEAR, Easing.EASE_IN, Easing.EASE_OUT, Easing.EASE_IN_OUT,
                Easing.EASE_OUT_CUBIC, Easing.EASE_OUT_BACK}) {
            // Every keyword curve starts at 0 and ends at 1, to within 1e-4.
            assertEquals(0f, e.apply(0f), 1e-4f);
            assertEquals(1f, e.apply(1f), 1e-4f);
        }
        // ease-in starts slow, ease-out starts fast, ease-in-out is symmetric; back overshoots
        assertTrue(Easing.EASE_IN.apply(0.25f) < 0.25f);
        assertTrue(Easing.EASE_OUT.apply(0.25f) > 0.25f);
        assertEquals(0.5f, Easing.EASE_IN_OUT.apply(0.5f), 1e-3f);
        // Back goes past 1 late in the curve, yet still ends at exactly 1.
        assertTrue(Easing.EASE_OUT_BACK.apply(0.8f) > 1f);
    }

    @Test
    void functionsStepsAndPointLists() {
        // Control points (0,0) and (1,1) give the identity curve, so 0.5 maps to 0.5.
        assertEquals(0.5f, EasingSolver.parseStrict("cubic-bezier(0, 0, 1, 1)").apply(0.5f), 1e-3f);
        Easing steps = EasingSolver.parseStrict("steps(4)");
        // By default the jump comes at the end of each step: 0.3 × 4 = 1.2 gives 1 step, so 1/4 =
        // 0.25.
        assertEquals(0.25f, steps.apply(0.3f), 1e-6f);
        // With start, the jump comes at the start, adding one step: 2/4 = 0.5.
        assertEquals(0.5f, EasingSolver.parseStrict("steps(4, start)").apply(0.3f), 1e-6f);
        // The three points are spread over 0, 0.5 and 1. At 0.75, halfway between 1 and 0.5, the
        // value is 0.75.
        assertEquals(0.75f, EasingSolver.parseStrict("linear(0, 1, 0.5)").apply(0.75f), 1e-6f);
    }

    @Test
    void badInputIsLinearWithADiagnosticOrRefusedWhenStrict() {
        // These are an empty string, an unknown keyword, a non-numeric step count, a one-point
        // list and non-numeric points.
        for (String bad : new String[] {"", "bounce", "steps(x)", "linear(1)", "linear(a, b)"}) {
            EasingSolver.Parsed p = EasingSolver.parseLenient(bad);
            assertSame(Easing.LINEAR, p.easing(), bad);
            assertEquals(1, p.diagnostics().size(), bad);
            assertThrows(IllegalArgumentException.class, () -> EasingSolver.parseStrict(bad), bad);
        }
        EasingSolver.Parsed zero = EasingSolver.parseLenient("steps(0)");
        // With one step and the jump at the end, 0.5 still maps to 0.
        assertEquals(0f, zero.easing().apply(0.5f), 1e-6f); // read as steps(1)
        assertEquals(1, zero.diagnostics().size());
    }
}
