/*
 * Holds each TabView's active index in a synchronized weak-key map; unset or null views read as 0.
 * setActiveIndex clamps to the valid range, so index 7 with 3 tabs stores 2; null or empty views
 * store nothing.
 */
package com.ixleria.internal;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class TabState {

    private static final Map<TabView, Integer> ACTIVE_INDEX = Collections.synchronizedMap(new WeakHashMap<>());

    public static int getActiveIndex(TabView tabView) {
        if (tabView == null) return 0;
        Integer index = ACTIVE_INDEX.get(tabView);
        return index == null ? 0 : index;
    }

    public static int setActiveIndex(TabView tabView, int index) {
        if (tabView == null || tabView.tabs.isEmpty()) return 0;
        int clamped = Math.max(0, Math.min(tabView.tabs.size() - 1, index));
        ACTIVE_INDEX.put(tabView, clamped);
        return clamped;
    }
}
