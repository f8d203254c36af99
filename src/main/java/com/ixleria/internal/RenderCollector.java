package com.ixleria.internal;

import ralraren.mcss3.util.concurrent.ScopedThreadLocal;

import java.util.ArrayList;
import java.util.List;

/**
 * What one layout render draws that outlives the frame (embedded video surfaces), collected while the render
 * walk runs inside {@link #SCOPE} and handed to {@link FrameCommitter} when it ends.
 */
public final class RenderCollector {
    public static final ScopedThreadLocal<RenderCollector> SCOPE = new ScopedThreadLocal<>();

    private final List<Object> drawn = new ArrayList<>();

    public void add(Object surface) {
        drawn.add(surface);
    }

    /** The surfaces drawn so far; the collector is empty afterwards. */
    public List<Object> drain() {
        // List.copyOf takes an unmodifiable snapshot and throws on a null element, so a null
        // passed to add makes drain fail.
        List<Object> out = List.copyOf(drawn);
        drawn.clear();
        return out;
    }
}
