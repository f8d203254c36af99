/*
 * Builds a JSON snapshot of the running JVM: OS details and processor count, the Java version,
 * heap usage from the memory MXBean, and per-collector GC totals.
 */
package com.ixleria.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * OS / Java / heap / GC stats を JSON オブジェクトとして収集する helper。
 */
public final class SystemInfo {

    /**
     * 現在のシステム環境スナップショットを JSON オブジェクトとして生成する。
     * 形式:
     * <pre>{@code
     * {
     *   "os":  {"name":..., "arch":..., "availableProcessors":...},
     *   "java": {"version":...},
     *   "heapBytes": {"used":..., "committed":..., "max":...},
     *   "gc":  [{"name":..., "collections":..., "timeMs":...}, ...]
     * }
     * }</pre>
     */
    public static JsonObject collect() {
        JsonObject root = new JsonObject();

        JsonObject os = new JsonObject();
        // Missing system properties are written as ? rather than left out, so every key is always
        // present.
        os.addProperty("name", System.getProperty("os.name", "?"));
        os.addProperty("arch", System.getProperty("os.arch", "?"));
        os.addProperty("availableProcessors", Runtime.getRuntime().availableProcessors());
        root.add("os", os);

        JsonObject java = new JsonObject();
        java.addProperty("version", System.getProperty("java.version", "?"));
        root.add("java", java);

        // Heap values are bytes read once at call time; max can be -1 when the JVM defines no
        // limit.
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        JsonObject heapBytes = new JsonObject();
        heapBytes.addProperty("used", heap.getUsed());
        heapBytes.addProperty("committed", heap.getCommitted());
        heapBytes.addProperty("max", heap.getMax());
        root.add("heapBytes", heapBytes);

        JsonArray gcArr = new JsonArray();
        // Collectors are listed in the order the platform returns them; counts and times are
        // totals since JVM start, and either may be -1 if the collector does not report it.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            JsonObject g = new JsonObject();
            g.addProperty("name", gc.getName());
            g.addProperty("collections", gc.getCollectionCount());
            g.addProperty("timeMs", gc.getCollectionTime());
            gcArr.add(g);
        }
        root.add("gc", gcArr);

        return root;
    }
}
