package com.ixleria.internal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Global registry of retained {@link Instance} objects, keyed by owner, repeat index and property.
 */
public final class InstanceRegistry {

    private static final Map<InstanceKey, Instance> INSTANCES = new ConcurrentHashMap<>();

    public static <T extends Instance> T getOrCreate(InstanceKey key,
                                                     Function<InstanceKey, T> factory) {
        @SuppressWarnings("unchecked")
        T result = (T) INSTANCES.computeIfAbsent(key, factory::apply);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Instance> T get(InstanceKey key) {
        return (T) INSTANCES.get(key);
    }

    public static void put(InstanceKey key, Instance instance) {
        INSTANCES.put(key, instance);
    }

    public static int size() {
        return INSTANCES.size();
    }

    public static void clear() {
        INSTANCES.clear();
        FocusState.clearFocus();
    }

    /**
     * Drops every entry owned by one of {@code owners} and returns how many were removed.
     */
    public static int removeOwners(Set<Object> owners) {
        if (owners == null || owners.isEmpty()) return 0;
        int before = INSTANCES.size();
        INSTANCES.keySet().removeIf(k -> owners.contains(k.getOwner()));
        return before - INSTANCES.size();
    }

    /** Removes every entry matching a predicate; returns the removed count. */
    public static int removeMatching(Predicate<InstanceKey> keyPredicate) {
        int before = INSTANCES.size();
        INSTANCES.keySet().removeIf(keyPredicate);
        return before - INSTANCES.size();
    }

    /** Compound key = node identity + loop iteration + optional property name. */
    public record InstanceKey(Object owner, int repeatIndex, String property) {
        public InstanceKey {
            // A missing property is stored as "" so it matches keys built with "".
            if (property == null) property = "";
        }

        public Object getOwner() {
            return owner;
        }

        public String getProperty() {
            return property;
        }
    }

    /** Marker interface — all retained instances implement this. */
    public interface Instance {}
}
