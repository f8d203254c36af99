/*
 * Process-wide map from a class list and repeat index to a non-identity transform, where each key
 * also carries the session current at the time of the call.
 */
package com.ixleria.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TransformCache {

    private static final Map<CacheKey, Transform2D> CURRENT = new ConcurrentHashMap<>();

    private static volatile long currentSession = 0L;

    /**
     * Drops every entry, including other sessions' entries.
     */
    public static void setSession(long sessionId) {
        currentSession = sessionId;
        CURRENT.clear();
    }

    public static void endSession(long sessionId) {
        CURRENT.keySet().removeIf(k -> k.getSession() == sessionId);
        if (currentSession == sessionId) currentSession = 0L;
    }

    /**
     * Null and identity transforms are not stored, so lookup returns null for them, as it does for
     * unknown keys.
     */
    public static void store(String[] effectiveClasses, int repeatIdx, Transform2D transform) {
        if (effectiveClasses == null || effectiveClasses.length == 0) return;
        if (transform == null || transform.isIdentity()) return;
        CURRENT.put(makeKey(effectiveClasses, repeatIdx), transform);
    }

    public static Transform2D lookup(String[] effectiveClasses, int repeatIdx) {
        if (effectiveClasses == null || effectiveClasses.length == 0) return null;
        if (CURRENT.isEmpty()) return null;
        return CURRENT.get(makeKey(effectiveClasses, repeatIdx));
    }

    public static int size() {
        return CURRENT.size();
    }

    /**
     * Classes are joined with dots, so arrays that join to the same string share a key.
     */
    private static CacheKey makeKey(String[] classes, int repeatIdx) {
        return new CacheKey(String.join(".", classes), repeatIdx, currentSession);
    }

    record CacheKey(String classes, int repeatIdx, long session) {
    public long getSession() {
    return session;
    }
    }
}
