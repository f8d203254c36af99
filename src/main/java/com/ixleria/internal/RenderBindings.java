/*
 * Wraps another layout handler so that its text, number, color, bool and image answers are served
 * from a BindingCache passed in by the caller. Each getter builds a CacheKey from its own
 * arguments, and the cache calls the wrapped handler only on a miss, storing even a null result.
 * Canvas drawing, input callbacks, transitions and animations skip the cache.
 */
package com.ixleria.internal;

import ralraren.mcss3.anim.Animation;
import ralraren.mcss3.anim.Transition;
import ralraren.mcss3.screen.JsonLayoutHandler;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Delegating {@link JsonLayoutHandler} wrapper. Every dynamic getter routes
 * through {@link BindingCache} keyed on (classes, key, defaultInt/defaultBool,
 * repeatIdx); interaction callbacks are pure pass-throughs (they do not touch
 * the cache). Drawing, transitions and animations delegate untouched.
 */
public final class RenderBindings implements JsonLayoutHandler {
    private final JsonLayoutHandler inner;
    /**
     * Entries stay in this cache until its clear or invalidate drops them, so a value that changes
     * inside inner is only seen after one of those calls.
     */
    private final BindingCache cache;

    public RenderBindings(JsonLayoutHandler inner, BindingCache cache) {
        this.inner = inner;
        this.cache = cache;
    }

    @Override public String getDynamicText(String[] classes, String key) {
        // A second call with equal class contents and key in the same repeat iteration returns the
        // stored string, even a stored null, without asking inner.
        return cache.resolveText(BindingCache.CacheKey.text(classes, key), inner);
    }

    @Override public Integer getDynamicNumber(String[] classes, String key, int defaultVal) {
        return cache.resolveNumber(BindingCache.CacheKey.number(classes, key, defaultVal), inner);
    }

    @Override public Integer getDynamicColor(String[] classes, String key, int defaultVal) {
        return cache.resolveColor(BindingCache.CacheKey.color(classes, key, defaultVal), inner);
    }

    @Override public Boolean getDynamicBool(String[] classes, String key, boolean defaultVal) {
        // The default is folded into the key as 1 or 0, so true and false defaults get separate
        // entries; the cache turns it back with intArg != 0.
        return cache.resolveBool(BindingCache.CacheKey.bool(classes, key, defaultVal), inner);
    }

    @Override public ImageRef getDynamicImage(String[] classes, String key) {
        // Unlike the other getters, the cache's image path does not bump the RAW_HANDLER counter
        // when it calls inner.
        return cache.resolveImage(BindingCache.CacheKey.image(classes, key), inner);
    }

    /**
     * Canvas drawing is never cached; BindingSet marks nodes with a canvas binding as
     * cache-unsafe.
     */
    @Override public void drawCanvas(GuiGraphics g, String[] classes, String key,
                                     int x, int y, int w, int h, int mx, int my) {
        inner.drawCanvas(g, classes, key, x, y, w, h, mx, my);
    }

    /**
     * Forwarding a click does not touch any cache entry.
     */
    @Override public void onElementClick(String[] classes, int x, int y) {
        inner.onElementClick(classes, x, y);
    }

    @Override public void onElementClick(String[] classes, int x, int y, int button) {
        inner.onElementClick(classes, x, y, button);
    }

    @Override public boolean onElementWheel(String[] classes, String key,
                                            int x, int y, double dir) {
        return inner.onElementWheel(classes, key, x, y, dir);
    }

    @Override public boolean onElementDrag(String[] classes, String key, int x, int y,
                                           int relX, int relY, int width, int height, boolean initial) {
        return inner.onElementDrag(classes, key, x, y, relX, relY, width, height, initial);
    }

    @Override public void onElementDragEnd(String[] classes, String key) {
        inner.onElementDragEnd(classes, key);
    }

    /**
     * Transitions and animations come straight from inner on every call.
     */
    @Override public Transition getDynamicTransition(String[] classes, String key) {
        return inner.getDynamicTransition(classes, key);
    }

    @Override public Animation getDynamicAnimation(String[] classes, String key) {
        return inner.getDynamicAnimation(classes, key);
    }
}
