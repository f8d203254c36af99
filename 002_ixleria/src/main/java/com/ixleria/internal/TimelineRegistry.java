package com.ixleria.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of named {@link Timeline}s. The first registration of a name wins.
 */
public final class TimelineRegistry {

    private static final Map<String, Timeline> BY_NAME = new ConcurrentHashMap<>();

    public static boolean register(String name, Timeline timeline) {
        if (name == null || name.isEmpty() || timeline == null) {
            return false;
        }
        return null == BY_NAME.putIfAbsent(name, timeline);
    }
}
