/*
 * Checks LayoutCache, which compiles a layout once per object identity and reload generation and
 * counts each try in COMPILE_ATTEMPTS. A failed compile is remembered as null and not retried
 * until clearCache. The cache, counter and fault hook are static, so restore resets them after
 * each test.
 */
package com.ixleria.internal;

import static com.ixleria.internal.LayoutRenderTest.json;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The layout cache: keyed by the layout object and the reload generation. */
class LayoutCacheTest {

    private static final String LAYOUT = "{\"x\":0,\"y\":0,\"w\":20,\"h\":20,\"bg\":\"#ff0000\"}";

    @AfterEach
    void restore() {
        // Without this reset, a test that leaves the fault hook set would make every later compile
        // fail.
        LayoutCache.COMPILE_FAULT_INJECTION = null;
        LayoutCache.clearCache();
    }

    private static long attempts() {
        // The counter is shared across tests, so each test compares against its own starting
        // value.
        return LayoutCache.COMPILE_ATTEMPTS.get();
    }

    @Test
    void aLayoutObjectCompilesOnceUntilAReloadOrAClear() {
        JsonObject layout = json(LAYOUT);
        long start = attempts();
        LayoutCache.CacheEntry first = LayoutCache.getEntry(layout);
        assertSame(first, LayoutCache.getEntry(layout));
        assertSame(first.renderGraph(), LayoutCache.getRenderGraph(layout));
        // Two getEntry calls and one getRenderGraph on the same object cost a single compile.
        assertEquals(start + 1, attempts());

        // the key is the object's identity: an equal copy compiles on its own
        assertNotSame(first, LayoutCache.getEntry(json(LAYOUT)));
        assertEquals(start + 2, attempts());

        // a reload bumps the generation: the same object compiles again, once
        HandleMemo memo = new HandleMemo();
        // HandleMemo keeps returning the same key while the generation is unchanged. After
        // GenerationCounter.next it builds a new key carrying the new generation, and lookup with
        // that key finds the recompiled entry.
        LayoutKey before = memo.resolve(layout);
        assertSame(before, memo.resolve(layout));
        long gen = GenerationCounter.next();
        LayoutCache.CacheEntry reloaded = LayoutCache.getEntry(layout);
        assertNotSame(first, reloaded);
        assertSame(reloaded, LayoutCache.getEntry(layout));
        assertEquals(start + 3, attempts());
        LayoutKey after = memo.resolve(layout);
        assertNotSame(before, after);
        assertEquals(gen, after.generation());
        assertSame(reloaded, LayoutCache.lookup(after));

        LayoutCache.clearCache();
        assertNotSame(reloaded, LayoutCache.getEntry(layout));
        assertEquals(start + 4, attempts());
    }

    @Test
    void aFailedCompileIsNotRetriedUntilTheCacheIsCleared() {
        JsonObject layout = json(LAYOUT);
        // The hook throws inside the compile, so getEntry returns null instead of propagating.
        LayoutCache.COMPILE_FAULT_INJECTION = () -> {
            throw new IllegalStateException("injected");
        };
        long start = attempts();
        assertNull(LayoutCache.getEntry(layout));
        LayoutCache.COMPILE_FAULT_INJECTION = null;
        // With the hook removed the entry is still null and the attempt count stays at start + 1,
        // because the failure itself is cached.
        assertNull(LayoutCache.getEntry(layout));
        assertEquals(start + 1, attempts());

        LayoutCache.clearCache();
        assertNotNull(LayoutCache.getEntry(layout));
        assertEquals(start + 2, attempts());
    }
}
