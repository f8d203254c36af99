/*
 * Tests the static MotionGraph registry of animation instances, which are keyed by owner, index
 * and property. It keeps one instance per key, counts active instances apart from live ones,
 * sweeps settled ones, and disposes instances by owner, by a set of owners, by a key predicate or
 * all at once. clear() empties the registry after each test.
 */
package ralraren.mcss3.anim;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.anim.MotionGraph.Key;

class MotionGraphTest {

    /**
     * An instance whose settled flag is fixed when it is made.
     */
    private record Inst(boolean settled) implements MotionGraph.Instance { }

    @AfterEach
    void clear() {
        MotionGraph.disposeAll();
    }

    @Test
    void registryKeepsOneInstancePerKeyAndSweepsSettledOnes() {
        // The factory runs only for a key that is not yet present.
        Inst first = MotionGraph.computeIfAbsent(new Key("o", 0, null), k -> new Inst(false));
        assertSame(first, MotionGraph.computeIfAbsent(new Key("o", 0, ""), k -> new Inst(true))); // null == ""
        MotionGraph.put(new Key("o", 1, "x"), new Inst(true));
        MotionGraph.put(new Key("p", 0, "x"), new Inst(true));
        // Three entries, of which only the first is unsettled.
        assertEquals(1, MotionGraph.activeCount());
        // The sweep removes the two settled entries and returns how many it removed.
        assertEquals(2, MotionGraph.sweepSettled());
        assertEquals(1, MotionGraph.liveCount());
    }

    @Test
    void disposalByOwnerOwnersAndPredicate() {
        // Three owners with property "p", plus a second entry for "a", make four entries.
        for (Object owner : new Object[] {"a", "b", "c"}) MotionGraph.put(new Key(owner, 0, "p"), new Inst(false));
        MotionGraph.put(new Key("a", 1, "q"), new Inst(false));
        // A distinct String object still matches by equals, and both of "a"'s entries go.
        assertEquals(2, MotionGraph.disposeOwner(new String("a"))); // matched by equals
        // A null set removes nothing and does not throw.
        assertEquals(0, MotionGraph.disposeOwners(null));
        // "zzz" owns nothing, so only "b"'s entry is removed.
        assertEquals(1, MotionGraph.disposeOwners(Set.<Object>of("b", "zzz")));
        // Only "c"'s entry, with property "p", is left for the predicate to remove.
        assertEquals(1, MotionGraph.removeKeys(k -> k.property().equals("p")));
        assertEquals(0, MotionGraph.liveCount());
        FocusState.focus(new String[] {"x"}, 0, FocusState.Source.KEYBOARD);
        MotionGraph.disposeAll(); // also drops focus
        assertFalse(FocusState.hasFocus());
    }
}
