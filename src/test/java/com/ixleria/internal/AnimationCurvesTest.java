/*
 * Builds AnimationCurves from scaleIn(180) and checks that an equal animation returns the same
 * cached instance, that scale runs from 0.85 at the start to 1 at 180, that opacity follows
 * ease-out at the midpoint, and that an undeclared clip reveal stays constant.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.Animation;
import ralraren.mcss3.anim.Easing;

class AnimationCurvesTest {

    @Test
    void equalAnimationsShareCurvesThatRunFromTheirFromToTheirToValues() {
        AnimationCurves curves = AnimationCurves.of(Animation.scaleIn(180));
        assertSame(curves, AnimationCurves.of(Animation.scaleIn(180)));
        assertEquals(0.85f, curves.scale().sample(0), 1e-6f);
        assertEquals(1f, curves.scale().sample(180), 1e-6f);
        assertEquals(Easing.EASE_OUT.apply(0.5f), curves.getOpacity().sample(90), 1e-3f);
        assertTrue(curves.clipReveal().isConstant()); // undeclared channels stay put
        assertFalse(Animation.scaleIn(180).declaresClipReveal());
    }
}
