/*
 * Checks that the transform cache stores only non-identity transforms, keyed by class list and
 * index and scoped to a session id. After each test the cache is reset to session 0, so its static
 * state does not leak into other tests.
 */
package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TransformCacheTest {

    @AfterEach
    void clear() {
        TransformCache.setSession(0L);
    }

    @Test
    void storesNonIdentityTransformsPerSession() {
        TransformCache.setSession(1L);
        String[] cls = {"a", "b"};
        Transform2D t = new Transform2D(0, 0, 5, 0, 1, 1, 0);
        TransformCache.store(cls, 0, Transform2D.IDENTITY);
        TransformCache.store(cls, 0, null);
        TransformCache.store(new String[0], 0, t);
        // An identity transform, null and an empty class list are all refused, so nothing was
        // stored.
        assertEquals(0, TransformCache.size());
        TransformCache.store(cls, 0, t);
        // Lookup matches an equal class array, not only the same instance.
        assertSame(t, TransformCache.lookup(new String[] {"a", "b"}, 0));
        assertNull(TransformCache.lookup(cls, 1));
        TransformCache.setSession(2L); // a new session starts empty
        assertEquals(0, TransformCache.size());
        TransformCache.store(cls, 0, t);
        // Ending a session that is not current leaves the cache alone; ending the current one
        // empties it.
        TransformCache.endSession(1L);
        assertEquals(1, TransformCache.size());
        TransformCache.endSession(2L);
        assertEquals(0, TransformCache.size());
    }
}
