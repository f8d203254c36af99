/*
 * enterScope pushes a value and returns a closeable that restores the previous one; current reads
 * the innermost.
 */
package ralraren.mcss3.util.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScopedThreadLocalTest {
    @Test
    void nestedScopesRestoreTheOuterValueAndTheOutermostCloseCleansUp() {
        ScopedThreadLocal<String> scoped = new ScopedThreadLocal<>();
        assertNull(scoped.current());
        try (var outer = scoped.enterScope("outer")) {
            var inner = scoped.enterScope("inner");
            assertEquals("inner", scoped.current());
            inner.close();
            // closing twice must not pop the outer value
            inner.close();
            assertEquals("outer", scoped.current());
        }
        assertNull(scoped.current());
        // After the outermost close the per-thread stack is removed, not left empty.
        assertNull(scoped.stack.get());
    }
}
