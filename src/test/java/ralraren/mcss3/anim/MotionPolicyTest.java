/*
 * Tests the motion policy, which scales animation durations and strips motion according to one
 * global level and each animation's intent. It also tests the store that keeps that level in a
 * file under the game directory. The level is a static field shared by every test, so each test
 * sets it directly and the after-each hook puts it back to FULL.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MotionPolicyTest {

    private static final MotionPolicy.Intent DECO = MotionPolicy.Intent.DECORATIVE;
    private static final MotionPolicy.Intent ESSENTIAL = MotionPolicy.Intent.ESSENTIAL;

    @AfterEach
    void restore() {
        MotionPolicy.level = MotionPolicy.Level.FULL;
    }

    @Test
    void durationsShrinkByLevelAndIntent() {
        MotionPolicy.level = MotionPolicy.Level.FULL;
        assertEquals(200, MotionPolicy.resolveDurationMs(200, DECO));
        // Negative durations clamp to 0 even at FULL.
        assertEquals(0, MotionPolicy.resolveDurationMs(-5, ESSENTIAL));
        // Under REDUCED, decorative durations halve (200 becomes 100) while essential ones keep
        // their full length.
        MotionPolicy.level = MotionPolicy.Level.REDUCED;
        assertEquals(100, MotionPolicy.resolveDurationMs(200, null)); // null reads as decorative
        assertEquals(200, MotionPolicy.resolveDurationMs(200, ESSENTIAL));
        assertEquals(1, MotionPolicy.resolveDurationMs(1, DECO)); // never below 1 ms
        // OFF drops decorative motion to 0 ms but only halves essential motion (200 to 100), so
        // essential feedback still plays.
        MotionPolicy.level = MotionPolicy.Level.OFF;
        assertEquals(0, MotionPolicy.resolveDurationMs(200, DECO));
        assertEquals(100, MotionPolicy.resolveDurationMs(200, ESSENTIAL));
        assertTrue(MotionPolicy.isDisabled(DECO));
        assertFalse(MotionPolicy.isDisabled(ESSENTIAL));
        // At OFF, opacity is not suppressed for decorative intent, but a null property is.
        assertFalse(MotionPolicy.suppressesMotion(DECO, MotionProperty.OPACITY));
        assertTrue(MotionPolicy.suppressesMotion(DECO, null));
    }

    @Test
    void applyKeepsEndStatesAndOnlyTheFadeWhenMotionIsReduced() {
        Animation pop = Animation.popIn(220);
        // At FULL the very same instance comes back, not an equal copy.
        assertSame(pop, MotionPolicy.apply(pop));

        MotionPolicy.level = MotionPolicy.Level.REDUCED;
        Animation reduced = MotionPolicy.apply(pop);
        assertEquals(110, reduced.durationMs());
        assertEquals(1f, reduced.fromScale()); // the scale motion is dropped ...
        assertEquals(0f, reduced.fromOpacity()); // ... the fade stays
        // Essential intent is the last constructor argument; under REDUCED such an animation must
        // come back equal, its half scale included.
        Animation essential = new Animation(220, Easing.LINEAR, 0.5f, 1f, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, ESSENTIAL);
        assertEquals(essential, MotionPolicy.apply(essential));

        MotionPolicy.level = MotionPolicy.Level.OFF;
        Animation off = MotionPolicy.apply(pop);
        assertEquals(0, off.durationMs());
        assertEquals(1f, off.fromOpacity()); // lands on the end state at once
        assertEquals(1f, off.fromScale());
        // Transition.essential(280) under OFF halves to 140, matching the rule resolveDurationMs
        // follows for essential intent.
        assertEquals(140, MotionPolicy.apply(Transition.essential(280, Easing.EASE_OUT)).durationMs());
    }

    @Test
    void levelPersistsInTheGameDirectory() throws Exception {
        Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("config/manta/motion.json");
        MotionPolicyStore store = new MotionPolicyStore();
        store.save(MotionPolicy.Level.REDUCED);
        assertEquals(MotionPolicy.Level.REDUCED, store.load());

        MotionPolicy.installStore(store);
        MotionPolicy.setLevel(MotionPolicy.Level.OFF);
        // Setting the field directly bypasses the store, so only the saved OFF can bring the value
        // back on load.
        MotionPolicy.level = MotionPolicy.Level.FULL;
        MotionPolicy.installStore(store); // read back on the next load
        MotionPolicy.loadPersisted();
        assertEquals(MotionPolicy.Level.OFF, MotionPolicy.level);

        // An unknown level name, unparsable text and a missing file each make load return null
        // rather than throw.
        Files.writeString(file, "{\"reducedMotion\": \"SLOW\"}");
        assertNull(store.load());
        Files.writeString(file, "not json");
        assertNull(store.load());
        Files.delete(file);
        assertNull(store.load());
    }
}
