/*
 * Stores each ScrollArea's vertical offset in a synchronized weak-key map, so entries go away once
 * the area is no longer referenced. Reads default to 0. scrollBy clamps to 0 through areaH - h;
 * for example areaH=400, h=100, offset 250 plus 100 stores 300.
 */
package com.ixleria.internal;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ScrollOffsets {

    private static final Map<ScrollArea, Integer> OFFSET_Y = Collections.synchronizedMap(new WeakHashMap<>());

    public static int getOffsetY(ScrollArea scroll) {
        if (scroll == null) return 0;
        Integer offset = OFFSET_Y.get(scroll);
        return offset == null ? 0 : offset;
    }

    public static int scrollBy(ScrollArea scroll, int deltaY) {
        if (scroll == null) return 0;
        int offset = getOffsetY(scroll) + deltaY;
        int max = Math.max(0, scroll.areaH - scroll.h);
        if (offset < 0) offset = 0;
        if (offset > max) offset = max;
        OFFSET_Y.put(scroll, offset);
        return offset;
    }
}
